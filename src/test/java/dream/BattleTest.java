/*
 * Drives one running game, started once for the whole class, through map-monster battles. It
 * checks the damage formula, the gold, experience and level paid by a win, escape, and a companion
 * who joins the party and fights. Every test starts from the hero walking (state 10 with
 * levelComplete 1). Each battle is begun by encounter, played by fight until state 11 ends, and
 * waited out through state 14 and walkingAgain. The game is never restarted, so gold, hero level,
 * party and position carry over from test to test.
 */
package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Renderer;

/** J10, J12 and J26: a map monster starts a battle; attacks win it and pay gold and experience; escape ends it; a companion joins and fights. */
public class BattleTest {
    /**
     * Runs once, so all tests share the same emulator and the same game already on its first map.
     */
    @BeforeClass
    public static void startNewGame() throws Exception {
        start();
        newGame();
    }

    /**
     * Waits out any loader or cutscene a previous test left behind, so each test begins with the
     * hero free to walk.
     */
    @Before
    public void walking() throws Exception {
        walkingAgain();
    }

    @Test
    public void damageIsStrengthLessHalfTheGuardAtLeastOneAndHalvedWhenDefending() {
        // Strength 14 against guard 8 gives 14 - 8/2 = 10, and defending halves that to 5;
        // strength 3 against guard 40 goes below zero and is raised to 1, and halving keeps it at
        // 1.
        assertEquals(10, Renderer.damage(14, 8, false));
        assertEquals(5, Renderer.damage(14, 8, true));
        assertEquals(1, Renderer.damage(3, 40, false));
        assertEquals(1, Renderer.damage(3, 40, true));
    }

    @Test
    public void aWinPaysGoldAndExperienceLevelsTheHeroUpAndTellsOfPoisonOnTheMap() throws Exception {
        Object hero = field("hero");
        int gold = gold();
        Object monster = encounter(false);
        assertEquals(1, ((Integer) field(hero, "level")).intValue());
        set(hero, "aiDelay", new Byte((byte) 2));
        // Command 0 attacks on every turn until the battle ends; state 14 follows the battle
        // before the map returns.
        fight(0);
        awaitState(14);
        walkingAgain();
        // The poison message shows over the map, then closes on its own time.
        Object popup = field("animRunner");
        assertEquals("\u6797\u98ce\u4e2d\u6bd2\u4e86\uff01", call(field(popup, "textLinesList"), "get", new Object[] {new Integer(0)}));
        // The popup goes to textState 1 and then back to 0 without any key press, after which its
        // line list has been dropped.
        awaitField(popup, "textState", 1);
        awaitField(popup, "textState", 0);
        assertEquals(null, field(popup, "textLinesList"));
        assertTrue(((Boolean) field("unnamed.Renderer", "won")).booleanValue());
        // Compares against the gold read before the battle, so the check holds whatever earlier
        // tests earned.
        assertTrue("gold from the enemies", gold() >= gold + 10);
        // A level-1 wolf or snake gives 63 or 66 experience; level 1 needs 38.
        assertEquals(2, ((Integer) field(hero, "level")).intValue());
        // After a won battle the monster is no longer marked engaged, so it cannot start the same
        // battle again.
        assertFalse(((Boolean) field(monster, "engaged")).booleanValue());
    }

    @Test
    public void escapeEndsTheBattle() throws Exception {
        Object monster = encounter(false);
        // Command 4 escapes; the flags below are set on both the renderer class and the monster
        // that was fled.
        fight(4);
        awaitState(14);
        walkingAgain();
        assertTrue(((Boolean) field("unnamed.Renderer", "escaped")).booleanValue());
        assertTrue(((Boolean) field(monster, "escapedFrom")).booleanValue());
    }

    @Test
    public void companionsJoinThroughTheScriptsAndFightBesideTheHero() throws Exception {
        // Through 0003's east door (a monster met on the walk would start a battle): 0004's first
        // cutscene, where Su Qing joins (addGroup).
        set(field("hero"), "posX", new Integer(608));
        set(field("hero"), "posY", new Integer(142));
        // Placing the hero on the door cell starts the map change; levelComplete drops to 0 and
        // walkingAgain confirms through the new map's cutscene.
        awaitField("levelComplete", 0);
        walkingAgain();
        assertEquals(2, ((Integer) call(field("teamUnits"), "size", new Object[0])).intValue());
        Object companion = call(field("teamUnits"), "get", new Object[] {new Integer(1)});
        // The second team unit is the one the cutscene added, with unit id 1002.
        assertEquals(new Integer(1002), field(companion, "unitId"));
        set(field("hero"), "posX", new Integer(30));
        set(field("hero"), "posY", new Integer(120));
        awaitField("levelComplete", 0);
        walkingAgain();
        // Both counts are taken after the companion joined, so any rise comes from the battle
        // below.
        int heroExp = experience(field("hero"));
        int companionExp = experience(companion);
        encounter(false);
        // The battle party holds both team units, not the hero alone.
        assertEquals("both heroes fight", 2, ((Integer) call(field(field("battleContext"), "party"), "size", new Object[0])).intValue());
        fight(0);
        awaitState(14);
        walkingAgain();
        assertTrue(((Boolean) field("unnamed.Renderer", "won")).booleanValue());
        assertTrue("the hero gains experience", experience(field("hero")) > heroExp);
        assertTrue("the companion gains experience", experience(companion) > companionExp);
    }

    /** Experience as one count: levels weigh more than any experience within one. */
    static int experience(Object unit) throws Exception {
        // Level 2 with 5 exp gives 200005, which beats level 1 with 99999 exp at 199999, as long
        // as exp stays below 100000.
        return ((Integer) field(unit, "level")).intValue() * 100000 + ((Integer) field(unit, "exp")).intValue();
    }

    /**
     * Gold sits in the item stock as the entry whose id is -1; its second value is the amount, and
     * 0 is returned when no such entry exists.
     */
    static int gold() throws Exception {
        Object stock = field("allItems");
        for (int i = 0; i < ((Integer) call(stock, "size", new Object[0])).intValue(); i++) {
            int[] entry = (int[]) call(stock, "get", new Object[] {new Integer(i)});
            if (entry[0] == -1) {
                return entry[1];
            }
        }
        return 0;
    }
}
