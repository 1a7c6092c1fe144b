package dream;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator, in the emulator's own MIDlet class loader as a
 * player's start does, and drives its canvas the way a player does. The game's classes live in
 * that loader, so their state is read by reflection.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Canvas game;

    static Canvas start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240", "dream.MainMidlet",
            "--propertiesjad", "dream.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof MIDlet && Display.getDisplay((MIDlet) midlet).getCurrent() instanceof Canvas) {
                game = (Canvas) Display.getDisplay((MIDlet) midlet).getCurrent();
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

    static int state() throws Exception {
        return get("nextState");
    }

    static void awaitState(int state) throws Exception {
        awaitField("nextState", state);
    }

    static void awaitField(Object target, String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (((Number) field(target, name)).intValue() != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, ((Number) field(target, name)).intValue());
    }

    static void awaitField(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (get(name) != value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, value, get(name));
    }

    /** Presses and releases a key through the emulator, holding it long enough for a frame to see it. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** A field of the game canvas, static or not. */
    static Object field(String name) throws Exception {
        return field(game, name);
    }

    /** A field of an object of the game's, or a static field when target is a class name. */
    static Object field(Object target, String name) throws Exception {
        Class type = target instanceof String ? game.getClass().getClassLoader().loadClass((String) target) : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A new object of one of the game's classes, made in the game's class loader. */
    static Object create(String className) throws Exception {
        return game.getClass().getClassLoader().loadClass(className).newInstance();
    }

    /** From the title menu through the new-game loader onto the first map, past its cutscene. */
    static void newGame() throws Exception {
        openTitleMenu();
        chooseTitleEntry(0);
        awaitState(32);
        walkingAgain();
    }

    /** Waits out loaders and transitions and confirms through any cutscene until the hero walks. */
    static void walkingAgain() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(state() == 10 && get("levelComplete") == 1) && System.currentTimeMillis() < end) {
            if (state() == 32) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(10, state());
        assertEquals(1, get("levelComplete"));
    }

    static int get(String name) throws Exception {
        Object value = field(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    static Object call(Object target, String name, Object[] args) throws Exception {
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The text held by one of the game's TextLine fields. */
    static String text(String textLineField) throws Exception {
        return new String((char[]) call(field(textLineField), "getChars", new Object[0]));
    }

    /** Waits until the TextLine field holds the fragment: the game may flag a text as shown before it loads it. */
    static void awaitText(String textLineField, String fragment) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (text(textLineField).indexOf(fragment) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(fragment, true, text(textLineField).indexOf(fragment) >= 0);
    }

    /** The map NPC (activeEntries) whose int field holds the value, or null. */
    static Object activeEntry(String name, int value) throws Exception {
        Object entries = field("activeEntries");
        Object found = null;
        for (int i = 0; i < ((Integer) call(entries, "size", new Object[0])).intValue(); i++) {
            Object entry = call(entries, "get", new Object[] {new Integer(i)});
            if (((Integer) field(entry, name)).intValue() == value) {
                found = entry;
            }
        }
        return found;
    }

    /**
     * Brings the first map monster in sight of the given kind (-2 special, else normal) to the hero and waits for the
     * battle. The hero stays put, away from the spawn boxes, where another monster (0003's special one brings the boss,
     * who can't be fled) could meet him first or between tests.
     */
    static Object encounter(boolean special) throws Exception {
        Object actors = field("actorList");
        for (int i = 0; ; i++) {
            Object monster = call(actors, "get", new Object[] {new Integer(i)});
            if ((((Integer) field(monster, "spawnMode")).intValue() == -2) == special
                    && !((Boolean) field(monster, "alertOn")).booleanValue() && !((Boolean) field(monster, "alertPhase")).booleanValue()) {
                set(monster, "posX", field(field("hero"), "posX"));
                set(monster, "posY", field(field("hero"), "posY"));
                awaitState(11);
                return monster;
            }
        }
    }

    /** Fights on in the battle with the given command (0 attack, 3 defend, 4 escape) on the first target, through the result panel. */
    static void fight(int command) throws Exception {
        Object battle = field("battleContext");
        long end = System.currentTimeMillis() + 60000;
        while (state() == 11 && System.currentTimeMillis() < end) {
            int battleState = ((Integer) field(battle, "battleState")).intValue();
            if (battleState == 1 && ((Integer) field(battle, "menu")).intValue() == 0) {
                while (((Integer) field(battle, "cursor")).intValue() != command) {
                    press(DOWN);
                }
                press(FIRE);
            } else if (battleState == 1 || battleState == 3) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
    }
}
