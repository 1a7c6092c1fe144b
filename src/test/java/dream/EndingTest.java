package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J25: the ending script's playEnd shows the closing splash, then the game starts over to its title. */
public class EndingTest {
    @Test
    public void endingSplashThenTheGameStartsOver() throws Exception {
        start();
        newGame();
        call(field("scriptAct"), "playScript", new Object[] {"/gut/80.gut"});
        awaitState(32);
        awaitField("shakeOn", 1);
        assertNotNull("the ending's faces are up", field("faceImage2"));
        long end = System.currentTimeMillis() + 30000;
        while (state() != 35 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("back through the start to the music question", 35, state());
        press(RIGHT_SOFT);
        awaitState(2);
    }
}
