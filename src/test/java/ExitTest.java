/*
 * Drives the exit question from the main menu: right soft opens menu type 6, and right soft there
 * goes back to menu 0; on the second try left soft ends the MIDlet and must leave record "G"
 * readable.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit asks first; yes saves the progress record and destroys the MIDlet.
 */
public class ExitTest {

    @Test
    public void exitAsksThenSavesAndQuits() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(6);
        Phone.press(Phone.LEFT_SOFT);
        // Waits up to 50 × 100 ms for the MIDlet's context to become null.
        for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(GameMidlet.midlet) != null; i++) {
            Phone.pause(100);
        }
        assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
        assertNotNull(GameMidlet.readRecord("G"));
    }
}
