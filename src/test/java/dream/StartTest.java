package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J1: the MIDlet starts in MicroEmulator, shows the splash and the music question, then the title. */
public class StartTest {
    @Test
    public void startReachesTheTitleAndItsMenuMoves() throws Exception {
        assertNotNull("the Game canvas is current", start());
        awaitState(35);
        press(LEFT_SOFT);
        awaitState(2);
        assertEquals("music on", 1, get("musicOn"));
        awaitField("introTick", 20);
        press(FIRE);
        awaitField("introPhase", 1);
        press(DOWN);
        press(DOWN);
        assertEquals(2, get("cursorCharIndex2"));
        press(UP);
        assertEquals(1, get("cursorCharIndex2"));
    }
}
