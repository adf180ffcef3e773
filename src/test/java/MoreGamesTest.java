/*
 * Rewrites the running emulator's JAD keys MoreGames_Impl and MoreGames_WAP_URI by reflection and
 * checks what the game derives from them. Building the main menu sets GameController.moreGamesMode
 * and the menu's item count. In wap mode the More games item asks a question, and accepting it
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The JAD's MoreGames_Impl decides whether the main menu offers more games and how: off, a static
 * page, or a question that opens MoreGames_WAP_URI and quits.
 */
public class MoreGamesTest {

    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    /**
     * Climbs to the superclass declaring "jad", removes both keys, then puts back only the
     * non-null values, so null means absent.
     */
    static void jad(String impl, String url) throws Exception {
        Class type = MIDletBridge.getMicroEmulator().getClass();
        while (!hasJad(type)) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField("jad");
        field.setAccessible(true);
        Attributes attributes = ((java.util.jar.Manifest) field.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        attributes.remove(new Attributes.Name("MoreGames_Impl"));
        attributes.remove(new Attributes.Name("MoreGames_WAP_URI"));
        if (impl != null) {
            attributes.putValue("MoreGames_Impl", impl);
        }
        if (url != null) {
            attributes.putValue("MoreGames_WAP_URI", url);
        }
    }

    static boolean hasJad(Class type) {
        try {
            type.getDeclaredField("jad");
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     * Building the main menu sets moreGamesMode; the menu has 8 items when it is "off" and 9
     * otherwise.
     */
    static String mainMenuMode(String impl, String url) throws Exception {
        jad(impl, url);
        MenuScreen main = MenuScreen.getText(35);
        assertEquals(GameController.moreGamesMode.equals("off") ? 8 : 9, main.getItemCount());
        return GameController.moreGamesMode;
    }

    @Test
    public void modesFollowTheJad() throws Exception {
        // Impl is matched ignoring case; "wap" without a non-blank URL is off, "wapstatic" falls
        // back to static, and "banner" is off.
        assertEquals("off", mainMenuMode(null, null));
        assertEquals("off", mainMenuMode("banner", "http://localhost/more"));
        assertEquals("static", mainMenuMode("STATIC", null));
        assertEquals("off", mainMenuMode("wap", " "));
        assertEquals("wap", mainMenuMode("wap", "http://localhost/more"));
        assertEquals("static", mainMenuMode("WapStatic", ""));
        assertEquals("wap", mainMenuMode("wapstatic", "http://localhost/more"));
    }

    @Test
    public void wapAsksThenOpensThePageAndQuits() throws Exception {
        jad("wap", "http://localhost/more");
        // event 8 rebuilds the main menu, which reads the JAD again
        GameMidlet.enqueue(8, null);
        Phone.pause(500);
        // Item 4 is More games; its question is accepted with left soft.
        Phone.choose(Phone.waitForMenu(0), 4);
        MenuScreen page = Phone.waitForMenu(11);
        assertEquals("Open the more games page?", page.getItem(0).text.lines[0]);
        Phone.press(Phone.LEFT_SOFT);
        // Waits up to 100 × 100 ms for the MIDlet's context to become null.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(GameMidlet.midlet) != null; i++) {
            Phone.pause(100);
        }
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
        assertEquals(2, GameMidlet.mode);
    }
}
