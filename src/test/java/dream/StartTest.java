package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** J1: the MIDlet starts in MicroEmulator, shows the splash and the music question, then the title. */
public class StartTest {
    static Game game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "320", "240", "dream.MainMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end) {
            if (MainMidlet.mid != null && Display.getDisplay(MainMidlet.mid).getCurrent() instanceof Game) {
                game = (Game) Display.getDisplay(MainMidlet.mid).getCurrent();
            }
            Thread.sleep(50);
        }
    }

    /** Waits up to ten seconds for the game to reach the state. */
    static void awaitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Game.nextState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, Game.nextState);
    }

    /** Presses and releases a key, holding it long enough for a frame to see it. */
    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(250);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    static int intField(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(game);
    }

    @Test
    public void startReachesTheTitleAndItsMenuMoves() throws Exception {
        assertTrue("the Game canvas is current", game != null);
        awaitState(35);
        press(-6);
        awaitState(2);
        long end = System.currentTimeMillis() + 10000;
        while (intField("introTick") < 20 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        press(-5);
        Thread.sleep(1500);
        assertEquals("the menu is open", 1, intField("introPhase"));
        press(-2);
        press(-2);
        assertEquals(2, intField("cursorCharIndex2"));
        press(-1);
        assertEquals(1, intField("cursorCharIndex2"));
    }
}
