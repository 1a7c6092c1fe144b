package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9, J8 and J7: the first map's cutscene brings the elder and talks to its last line; the cursor finds him; confirm talks to him. */
public class CutsceneTest {
    @Test
    public void dialogueRunsToItsLastLineThenTheCursorStandsOverTheNpc() throws Exception {
        start();
        openTitleMenu();
        chooseTitleEntry(0);
        awaitState(32);
        Object runner = field("animRunner");
        awaitField(runner, "speechState", 2);
        assertEquals("the speaker's name from head_des", "\u6751\u957f", field(runner, "speakerName"));
        for (int line = 1; line < 3; line++) {
            press(FIRE);
            Thread.sleep(300);
            assertEquals(line, ((Integer) field(runner, "lineIndex")).intValue());
        }
        press(FIRE);
        awaitState(10);
        awaitField("levelComplete", 1);

        Object elder = activeEntry("unitId", 1);
        assertTrue("the cutscene created the elder", elder != null);
        assertEquals(Boolean.FALSE, field(elder, "blinkFlag"));
        while (((Integer) field(field("hero"), "posX")).intValue() < 210) {
            press(RIGHT);
        }
        assertTrue("the cursor stands over the nearest NPC", ((Boolean) field(elder, "blinkFlag")).booleanValue());

        // Confirm talks to him: the talk steps the map script gave him, then walking again.
        press(FIRE);
        awaitField("awaitingAnim", 1);
        awaitField(runner, "speechState", 2);
        for (int presses = 0; get("awaitingAnim") == 1 && presses < 10; presses++) {
            press(FIRE);
        }
        assertEquals("the talk has ended", 0, get("awaitingAnim"));
    }
}
