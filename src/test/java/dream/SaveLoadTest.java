/*
 * Drives one game end to end through GameDriver's reflection helpers: it checks that charge 1
 * starts locked, swaps in a sender that answers paid, buys the save through the options' save row,
 * saves to slot 1, then plays a script that ends the game and loads the slot from the title. Each
 * key press is followed by a wait on a field or state, because the game reacts on its own thread.
 * The hero's position, read once saving is done, is the value compared after loading.
 */
package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J21 and J22: save stays behind charge 1; with the sender set to paid (here only) the options'
 * save row buys it and then saves to a slot; after the game starts over, the title's load entry
 * gives back party, gold, map, position and script progress.
 */
public class SaveLoadTest {
    @Test
    public void saveBehindChargeOneThenLoadFromTheTitle() throws Exception {
        start();
        newGame();
        // Checked while the unpaid stub sender is still in place, so the later true can only come
        // from the purchase.
        assertFalse(charge(1));
        set(game, "smsSender", create("dream.PaidSmsSender"));
        press(LEFT_SOFT);
        awaitState(16);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // boxMax reaching 2 marks the purchase prompt as drawn, so pendingEvent is read only after
        // that.
        awaitField("boxMax", 2);
        assertEquals("the save row offers purchase prompt 1", 1, get("pendingEvent"));
        press(LEFT_SOFT);
        awaitField("boxDirty", 1);
        assertTrue(charge(1));
        press(RIGHT_SOFT);
        awaitField("boxVisible", 0);

        press(FIRE);
        awaitField("langIndex", 1);
        press(FIRE);
        // No field is polled for the write, so a fixed sleep is used; index 0 of the static
        // saveExists array is slot 1.
        Thread.sleep(400);
        assertTrue("slot 1 saved", ((boolean[]) field("dream.Game", "saveExists"))[0]);
        press(RIGHT_SOFT);
        awaitField("saveMenuOpen", 0);
        press(RIGHT_SOFT);
        walkingAgain();
        Object hero = field("hero");
        int x = ((Integer) field(hero, "posX")).intValue();
        int y = ((Integer) field(hero, "posY")).intValue();

        // The game ends and starts over; the title's load entry lists the slot and loads it.
        call(field("scriptAct"), "playScript", new Object[] {"/gut/80.gut"});
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 seconds for state 35. If that runs out, the test goes on and fails at the
        // next wait instead.
        while (state() != 35 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        openTitleMenu();
        // The slot list is opened once and backed out of, so that loadFromSave is seen to drop to
        // 0 before the real load.
        chooseTitleEntry(1);
        awaitField("langIndex", 1);
        press(RIGHT_SOFT);
        awaitField("loadFromSave", 0);
        chooseTitleEntry(1);
        awaitField("langIndex", 1);
        press(FIRE);
        awaitState(1);
        walkingAgain();
        assertEquals("/spa/0003.spa", field("spritePath"));
        hero = field("hero");
        assertEquals(1001, ((Integer) field(hero, "unitId")).intValue());
        assertEquals(x, ((Integer) field(hero, "posX")).intValue());
        assertEquals(y, ((Integer) field(hero, "posY")).intValue());
        assertEquals("the party", 1, ((Integer) field(field("partyUnits"), "size")).intValue());
        assertEquals("the gold", 300, gold());
        assertEquals("the hero has his script id again", 1, ((Integer) field(hero, "spawnMode")).intValue());
        assertTrue("the cutscene is not played again", get("levelComplete") == 1 && state() == 10);
        assertEquals("the slots are closed", 0, get("loadMenuOpen"));
    }

    private static boolean charge(int id) throws Exception {
        return ((Boolean) call(game, "isChargeActive", new Object[] {new Integer(id)})).booleanValue();
    }

    private static int gold() throws Exception {
        Object items = field("dream.Game", "allItems");
        Object[] entries = (Object[]) field(items, "items");
        for (int i = 0; i < ((Integer) field(items, "size")).intValue(); i++) {
            if (((int[]) entries[i])[0] == -1) {
                return ((int[]) entries[i])[1];
            }
        }
        // Returns -1 when there is no gold entry at all, which keeps it apart from holding 0 gold.
        return -1;
    }
}
