import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts under the host, asks about sound, runs the intro and shows the main menu.
 */
public class StartupTest {

    @Test
    public void startsToTheMainMenu() {
        Phone.start();
        MenuScreen prompt = Phone.waitForMenu(8);
        assertEquals("Yes", prompt.titles[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MidiPlayer.isSoundEnabled());
        MenuScreen main = Phone.waitForMenu(0);
        // no career yet, so the resume entry is gone; the JAD's "static" keeps more games
        assertEquals("Career", main.getItem(0).text.lines[0]);
        assertEquals(9, main.getItemCount());
        Phone.paint();
    }
}
