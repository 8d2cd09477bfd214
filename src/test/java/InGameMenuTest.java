/*
 * Plays the in-game menu from a new game, opening its tabs with SOFT1 and moving between them with
 * LEFT and RIGHT. The tests check that equipping rebuilds the stats, that items and potions are
 * used up correctly and that list cursors reach every row. A save made in the field is then
 * reloaded through the main menu. The tests share the emulator and PartyManager's statics, and the
 * helper leaves each test back in the field.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The in-game menu: equipment, items, saving, and loading from the main menu. */
public class InGameMenuTest {

    @Before
    public void newGame() {
        Game.newGame();
    }

    /**
     * SOFT2 backs out one layer at a time, at most six presses, and stops as soon as the field
     * takes keys.
     */
    static void backToTheField() {
        for (int i = 0; i < 6 && !Game.field(); i++) {
            Game.press(Game.SOFT2);
        }
        Game.waitFor("the field", Game::field);
    }

    @Test
    public void removingAndEquippingTheWeaponRebuildsTheStats() {
        // Stat 11 is 1 with the starting weapon, item (1, 0), equipped.
        assertEquals(1, PartyManager.unitStats[0][11]);
        Game.press(Game.SOFT1);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(2, InventoryScreen.getInstance().state);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Removing the weapon empties slot 0 to {0, 0}, puts the weapon into bag 1 and lowers stat
        // 11 to 0.
        assertArrayEquals(new byte[] {0, 0}, PartyManager.equipmentSlots[0][0]);
        assertEquals(1, FieldTest.count(1, 1, 0));
        assertEquals(0, PartyManager.unitStats[0][11]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Three FIRE presses choose the weapon again from the bag, which fills the slot and brings
        // stat 11 back to 1.
        assertArrayEquals(new byte[] {1, 0}, PartyManager.equipmentSlots[0][0]);
        assertEquals(0, FieldTest.count(1, 1, 0));
        assertEquals(1, PartyManager.unitStats[0][11]);
        Game.press(Game.FIRE);
        backToTheField();
    }

    @Test
    public void aPotionFromTheItemsTabRestoresHp() {
        // HP is lowered first so that the potion's 50 HP is fully seen.
        PartyManager.currentHp[0] = 10;
        Game.press(Game.SOFT1);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(3, InventoryScreen.getInstance().state);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(10 + 50, PartyManager.currentHp[0]);
        assertEquals(3 - 1, FieldTest.count(0, 6, 0));
        // One that names its owner is used up too, and the list comes back.
        GameData.effectTable[6][0][0] = 1;
        try {
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
            Game.press(Game.FIRE);
        } finally {
            GameData.effectTable[6][0][0] = 0;
        }
        assertEquals(10 + 50 + 50, PartyManager.currentHp[0]);
        assertEquals(3 - 2, FieldTest.count(0, 6, 0));
        // SubState 0 shows the item list came back after the second potion.
        assertEquals(0, InventoryScreen.getInstance().subState);
        // A full equipment bag lists all its rows, past the two of the bag shown before.
        FieldTest.fillTheEquipmentBag();
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // The cursor reaches row 3 of the filled equipment bag.
        assertEquals(3, InventoryScreen.getInstance().itemCursor);
        backToTheField();
    }

    @Test
    public void aSavedGameIsLoadedFromTheMainMenu() {
        // Opening the chest on the left wall adds 1000 gold and sets flag 6, which the load must
        // later bring back.
        Game.walk(Game.LEFT, 0);
        Game.press(Game.FIRE);
        Game.closeMessages();
        int x = Game.leader().posX;
        Game.press(Game.SOFT1);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Menu system tab, save, then a slot confirm; the message box reports success.
        assertEquals("存档成功!", new String(MessageBox.getInstance().text));
        Game.press(Game.FIRE);
        backToTheField();
        // Walking 40 pixels past the saved x makes a correct load visible, because it puts the
        // leader back at x.
        Game.walk(Game.RIGHT, x + 40);
        Game.quitToMenu();
        // The cursor starts on "load", and on the slot saved last.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the loaded stage", () -> MainCanvas.getInstance().scene == MainGameScreen.getInstance() && MainGameScreen.getInstance().state != 0);
        Game.closeMessages();
        assertEquals(x, Game.leader().posX);
        assertEquals(320, Game.leader().posY);
        // 1000 starting gold plus the chest's 1000, as saved.
        assertEquals(2000, PartyManager.gold);
        assertTrue(Assets.unlocked[6]);
    }
}
