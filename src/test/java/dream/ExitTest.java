/*
 * Checks that the title menu's exit entry stops the game: it confirms entry 7, polls for up to
 * five seconds for the emulator's current MIDlet to change, then reads the canvas's running flag
 * as 0.
 */
package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J5: the title's last entry ends the run loop and the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        start();
        openTitleMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        chooseTitleEntry(7);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(get("running") == 0);
    }
}
