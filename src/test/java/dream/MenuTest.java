package dream;

import static dream.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J14, J15, J17: the main menu over the map and its equipment and item screens, from the stock the first cutscene gives. */
public class MenuTest {
    static Object hero;

    @BeforeClass
    public static void startNewGame() throws Exception {
        start();
        newGame();
        hero = field("hero");
    }

    /** Right soft on the map, then the menu's entry once its frames have slid in. */
    static void openEntry(int entry) throws Exception {
        press(RIGHT_SOFT);
        awaitState(15);
        awaitField("barVisible", 0);
        while (get("lastPos") != entry) {
            press(DOWN);
        }
        press(FIRE);
        awaitState(17 + entry);
    }

    /** Back out of a screen and the main menu, whose frames slide out, to walking. */
    static void backToWalking() throws Exception {
        press(RIGHT_SOFT);
        awaitState(15);
        press(RIGHT_SOFT);
        awaitState(10);
    }

    static int heroInt(String name) throws Exception {
        return ((Integer) field(hero, name)).intValue();
    }

    /** The count of an item held in a stock list (defaultList or allItems), 0 when none. */
    static int stock(String list, int id) throws Exception {
        Object items = field(list);
        for (int i = 0; i < ((Integer) field(items, "size")).intValue(); i++) {
            int[] item = (int[]) ((Object[]) field(items, "items"))[i];
            if (item[0] == id) {
                return item[1];
            }
        }
        return 0;
    }

    @Test
    public void equippingTheWeaponRaisesAttackAndTakesItFromStockAndUnequippingGivesItBack() throws Exception {
        int attack = heroInt("attack");
        assertEquals(1, stock("allItems", 0));
        openEntry(0);
        press(FIRE);
        awaitField("animStep", 1);
        // the weapon slot lists what fits the hero (the wooden sword, not the other hero's knife)
        assertEquals(1, ((Integer) field(field("currentList"), "size")).intValue());
        press(FIRE);
        awaitField("animStep", 0);
        assertEquals(attack + 5, heroInt("attack"));
        assertEquals(0, ((int[]) field(hero, "buffTargets"))[0]);
        assertEquals(0, stock("allItems", 0));
        // the list now starts with unequip
        press(FIRE);
        awaitField("animStep", 1);
        press(UP);
        press(FIRE);
        awaitField("animStep", 0);
        assertEquals(attack, heroInt("attack"));
        assertEquals(1, stock("allItems", 0));
        backToWalking();
    }

    @Test
    public void theAmuletNeedsLevelTwo() throws Exception {
        openEntry(0);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitField("animStep", 1);
        press(FIRE);
        Thread.sleep(300);
        assertEquals(1, get("animStep"));
        assertEquals(-3, ((int[]) field(hero, "buffTargets"))[2]);
        assertEquals(1, stock("allItems", 5));
        press(RIGHT_SOFT);
        awaitField("animStep", 0);
        backToWalking();
    }

    @Test
    public void aMedicineRestoresHp() throws Exception {
        set(hero, "hp", new Integer(20));
        int herbs = stock("defaultList", 0);
        openEntry(2);
        press(FIRE);
        awaitField("animStep", 1);
        press(FIRE);
        awaitField("animStep", 2);
        press(FIRE);
        awaitField("animStep", 0);
        assertEquals(70, heroInt("hp"));
        assertEquals(herbs - 1, stock("defaultList", 0));
        backToWalking();
    }

    @Test
    public void sellingAnItemPaysATenthOfItsPrice() throws Exception {
        int gold = stock("allItems", -1);
        int tonics = stock("defaultList", 1);
        openEntry(2);
        press(DOWN);
        press(FIRE);
        awaitField("animStep", 1);
        press(DOWN);
        press(FIRE);
        awaitField("animStep", 2);
        press(FIRE);
        awaitField("animStep", 0);
        assertEquals(gold + 3, stock("allItems", -1));
        assertEquals(tonics - 1, stock("defaultList", 1));
        backToWalking();
    }
}
