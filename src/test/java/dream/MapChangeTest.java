package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J8: walking into a map script's door changes the map (state 33), its cutscene changes the music and its message box opens; the other door leads back, where the elder stands again. */
public class MapChangeTest {
    @Test
    public void doorsLeadToTheSecondMapAndBack() throws Exception {
        start();
        newGame();
        Object hero = field("hero");
        for (int i = 0; i < 80 && state() == 10; i++) {
            press(RIGHT);
        }
        walkingAgain();
        assertEquals("/map/0004.j11", field("currentLevelName"));
        assertEquals(new Integer(72), field(hero, "posX"));
        assertEquals("/music/sg1.mid", field("currentMusic"));
        assertEquals("0004's message box greets the hero", 1, get("messageBoxCount"));
        for (int i = 0; i < 40 && state() == 10; i++) {
            press(LEFT);
        }
        walkingAgain();
        assertEquals("/map/0003.j11", field("currentLevelName"));
        assertEquals(new Integer(136), field(hero, "posX"));
        Thread.sleep(300); // the map script gives the talk in the frame after the elder's cutscene
        Object elder = activeEntry("spawnMode", 7);
        assertNotNull("the elder (script id 7) stands in 0003 again", elder);
        assertEquals(new Integer(232), field(elder, "posX"));
        assertEquals(new Integer(142), field(elder, "posY"));
        assertNotNull("with his talk", field(elder, "mapData"));
        // Script conditions about an id on neither list answer false.
        assertEquals(Boolean.FALSE, call(field("scriptAct"), "isAtPosition", new Object[] {new Integer(99), new Integer(0), new Integer(1)}));
        assertEquals(Boolean.FALSE, call(field("scriptAct"), "isObjectEnabled", new Object[] {new Integer(99)}));
    }
}
