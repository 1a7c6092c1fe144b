package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J19 and J20: the elder's talk opens his shop; a buy's quantity is capped by gold and the gold
 * and stock change; short of gold the buy is refused and purchase prompt 4 is offered, which the
 * unpaid stand-in fails: the failure text shows and the charge stays locked; back closes the shop.
 */
public class ShopTest {
    @Test
    public void buyCappedByGoldThenShortOfGoldThePurchaseFails() throws Exception {
        start();
        newGame();
        assertEquals("the elder's gift", 300, stock(-1));
        while (((Integer) field(field("hero"), "posX")).intValue() < 210) {
            press(RIGHT);
        }
        press(FIRE);
        awaitField("awaitingAnim", 1);
        for (int presses = 0; get("awaitingAnim") == 1 && presses < 10; presses++) {
            press(FIRE);
        }
        awaitField("shopOpen", 1);
        Object shop = field("scriptAct");
        awaitField(shop, "loadStep", 1);

        // Tab 0 holds the medicines; the healing herb (its first row) costs 20: fifteen at most with 300 gold.
        int herbs = stock("defaultList", 0);
        press(FIRE);
        awaitField("dialogStep", 1);
        press(LEFT);
        assertEquals("down from one, the most the gold pays for", 15, get("dialogStep"));
        press(RIGHT);
        assertEquals("a sixteenth would cost more than the gold", 1, get("dialogStep"));
        press(LEFT);
        assertEquals(15, get("dialogStep"));
        press(FIRE);
        awaitField("animStep", 0);
        assertEquals(0, stock(-1));
        assertEquals(herbs + 15, stock("defaultList", 0));

        // With no gold left the buy is refused and purchase prompt 4 (money) is offered.
        press(FIRE);
        Thread.sleep(400);
        assertEquals("the price dialog says the gold is short", 0, get("boldFlag"));
        press(FIRE);
        awaitField("boxMax", 2);
        assertEquals(4, get("pendingEvent"));
        assertEquals(0, stock(-1));
        assertEquals(herbs + 15, stock("defaultList", 0));
        press(LEFT_SOFT);
        awaitField("boxDirty", 1);
        assertTrue(text("textBox").startsWith("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"));
        assertFalse("charge 4 stays locked", ((Boolean) call(game, "isChargeActive", new Object[] {new Integer(4)})).booleanValue());
        assertEquals(0, stock(-1));
        press(RIGHT_SOFT);
        awaitField("boxVisible", 0);

        // Back closes the price dialog, then the shop, and the hero walks again.
        press(RIGHT_SOFT);
        awaitField("animStep", 0);
        press(RIGHT_SOFT);
        awaitField("shopOpen", 0);
        walkingAgain();
    }

    /** The count held of an allItems id (-1 is the gold), 0 when none. */
    private static int stock(int id) throws Exception {
        return stock("allItems", id);
    }

    /** The count held of an id in a stock list (defaultList: medicines, allItems: gold and equipment), 0 when none. */
    private static int stock(String list, int id) throws Exception {
        Object items = field("dream.Game", list);
        Object[] entries = (Object[]) field(items, "items");
        int total = 0;
        for (int i = 0; i < ((Integer) field(items, "size")).intValue(); i++) {
            int[] entry = (int[]) entries[i];
            if (entry[0] == id) {
                total += entry[1];
            }
        }
        return total;
    }
}
