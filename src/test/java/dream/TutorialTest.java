/*
 * One new game serves the class, and each test first waits until the hero is walking. Each test
 * moves the hero by writing posX and posY, which trips a map script. The first script starts the
 * tutorial battle at state 11; the second shows state 32 before its battle. Both battles are
 * passed to GameDriver's fight with 0, and both tests wait for state 32 again before checking the
 * outcome.
 */
package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J10 and J11: map scripts start battles: the tutorial (teachInitWar .. teachEndWar) and startRealWar. */
public class TutorialTest {
    @BeforeClass
    public static void startNewGame() throws Exception {
        start();
        newGame();
    }

    @Before
    public void walking() throws Exception {
        walkingAgain();
    }

    @Test
    public void theTutorialTeachesAnAttackThenHandsTheBattleOver() throws Exception {
        Object hero = field("hero");
        set(hero, "posX", new Integer(320));
        set(hero, "posY", new Integer(200));
        awaitState(11);
        Object battle = field("battleContext");
        // The tutorial text is read only once the battle menu is at 0.
        awaitField(battle, "menu", 0);
        assertEquals("\u5148\u9009\u201c\u653b\u51fb\u201d\uff0c\u6253\u90a3\u53ea\u91ce\u72fc\uff01", tutorText(battle));
        press(FIRE);
        awaitField(battle, "battleState", 1);
        press(DOWN);
        // The cursor stays at 0 after DOWN because the tutorial lets only attack be chosen.
        assertEquals("only attack can be chosen", 0, ((Integer) field(battle, "cursor")).intValue());
        press(FIRE);
        press(FIRE);
        // The result is discarded. The call only waits until the next tutorial line has loaded.
        tutorText(battle);
        press(FIRE);
        fight(0);
        awaitState(32);
        assertTrue(((Boolean) field("unnamed.Renderer", "won")).booleanValue());
        walkingAgain();
    }

    @Test
    public void aScriptStartsABattleAndGoesOnWhenItIsWon() throws Exception {
        Object hero = field("hero");
        set(hero, "posX", new Integer(580));
        set(hero, "posY", new Integer(420));
        awaitState(32);
        // Up to 20 FIRE presses page through the dialog, stopping as soon as the state leaves 32.
        for (int i = 0; i < 20 && state() == 32; i++) {
            press(FIRE);
        }
        awaitState(11);
        assertNotNull(field(field("battleContext"), "enemies"));
        fight(0);
        awaitState(32);
        assertTrue(((Boolean) field(field("animRunner"), "routeReady")).booleanValue());
        walkingAgain();
    }

    /** Waits for the battle's tutorial line: setText makes the TextLine before it loads its text. */
    private static String tutorText(Object battle) throws Exception {
        // After 20 seconds the empty string is returned, so the caller's assertEquals fails with a
        // readable message.
        long end = System.currentTimeMillis() + 20000;
        String text = "";
        while (text.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object line = field(battle, "tutorText");
            // A null line and blank chars both count as not loaded yet; trim drops any padding.
            text = line == null ? "" : new String((char[]) call(line, "getChars", new Object[0])).trim();
        }
        return text;
    }
}
