package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J23: a staged loader shows the loading screen with the tip a script chose from word.txt section 7. */
public class LoadingTipTest {
    @Test
    public void mapChangeShowsTheChosenTip() throws Exception {
        start();
        newGame();
        call(field("animRunner"), "setLoadingTip", new Object[] {new Integer(2)});
        call(field("gameState"), "loadScene", new Object[] {"/spa/0003.spa"});
        awaitState(33);
        awaitField("tipPrepared", 1);
        assertTrue(text("textBox").indexOf("\u836f\u54c1") >= 0);
        walkingAgain();
        assertEquals("the tip is shown for one load only", 0, get("showLoadingText"));
    }
}
