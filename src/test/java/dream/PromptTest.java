package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J9: the two-choice prompt of a map script; its answer picks the script's branch (the failing one is skipped); no menu opens over it. */
public class PromptTest {
    @Test
    public void answerReachesTheScriptAndPicksItsBranchAndNoMenuOpensMeanwhile() throws Exception {
        start();
        newGame();
        call(field("scriptAct"), "loadScene", new Object[] {"/spa/0004.spa"});
        awaitState(33);
        walkingAgain();
        assertEquals("/music/sg1.mid", field("currentMusic"));
        while (get("cameraY") == 0 && ((Integer) field(field("hero"), "posX")).intValue() < 150) {
            press(RIGHT);
        }
        awaitField(field("scriptAct"), "animStep", 2);
        assertEquals("walking in closes the message box", 0, get("messageBoxCount"));
        awaitField("menuLocked", 1); // the prompt has been drawn
        press(RIGHT_SOFT);
        assertEquals("no main menu over the prompt", 10, state());
        Thread.sleep(600);
        press(FIRE);
        awaitField("cameraY", 0);
        // The first branch wants answer 2 (the ending, keeping sg1); answer 1 skips it and runs the second.
        assertEquals("/music/sg0.mid", field("currentMusic"));
        press(RIGHT_SOFT);
        awaitState(15);
    }
}
