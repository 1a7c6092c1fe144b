package dream;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in headless MicroEmulator and drives its canvas the way a player does. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Game game;

    static Game start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "320", "240", "dream.MainMidlet", "--propertiesjad", "dream.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end) {
            if (MainMidlet.mid != null && Display.getDisplay(MainMidlet.mid).getCurrent() instanceof Game) {
                game = (Game) Display.getDisplay(MainMidlet.mid).getCurrent();
            }
            Thread.sleep(50);
        }
        return game;
    }

    /** From the start to the title with its menu open: music off, then confirm. */
    static void openTitleMenu() throws Exception {
        awaitState(35);
        press(RIGHT_SOFT);
        awaitState(2);
        awaitField("introTick", 20);
        press(FIRE);
        awaitField("introPhase", 1);
    }

    /** Moves the title cursor to the entry and confirms it. */
    static void chooseTitleEntry(int entry) throws Exception {
        while (get("cursorCharIndex2") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void awaitState(int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Game.nextState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, Game.nextState);
    }

    static void awaitField(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (get(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, get(name));
    }

    /** Presses and releases a key, holding it long enough for a frame to see it. */
    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(200);
        game.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static Object field(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static int get(String name) throws Exception {
        Object value = field(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }
}
