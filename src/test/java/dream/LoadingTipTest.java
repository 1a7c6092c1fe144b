package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J23: a staged loader shows the loading screen with the tip a script chose from word.txt section 7: 0003's cutscene chooses tip 1 for the door to 0004. */
public class LoadingTipTest {
    @Test
    public void mapChangeShowsTheChosenTip() throws Exception {
        start();
        newGame();
        for (int i = 0; i < 80 && state() == 10; i++) {
            press(RIGHT);
        }
        awaitState(33);
        awaitText("textBox", "\u88c5\u5907");
        walkingAgain();
        assertEquals("the tip is shown for one load only", 0, get("showLoadingText"));
    }
}
