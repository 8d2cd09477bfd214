/*
 * Plays stage 0 through Game's emulator helpers, pressing keys and walking the leader, then reads
 * the game's static state to check the results. Each test starts from a fresh new game, and the
 * class's tests share one JVM and its statics. Helpers read bag rows, fill the equipment bag and
 * run the elder's script, and several tests reuse them. Purchases are faked by writing into
 * PurchaseScene.purchaseCounts, which is reset after every test.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Stage 0 as a player meets it: the opening, walking, talking, chests, the shop and quests. */
public class FieldTest {

    @Before
    public void newGame() {
        // Game.newGame quits to the main menu first when a previous test left the game in the
        // field, so each test starts from the opening.
        Game.newGame();
    }

    @After
    public void unpaid() {
        // Tests mark a purchase as owned by setting an entry to -100; the statics outlive a test,
        // so without this reset later tests would find lock picking or the flyer already owned,
        // and the unpaid check, which compares against new byte[7], would fail.
        PurchaseScene.purchaseCounts = new byte[7];
    }

    /**
     * Each bag row is {category, index, count}; returns the count of the first matching row, or 0
     * when none matches. After a new game, count(0, 6, 0) is 3.
     */
    static short count(int bag, int category, int index) {
        for (short[] row : PartyManager.inventory[bag]) {
            if (row[0] == category && row[1] == index) {
                return row[2];
            }
        }
        return 0;
    }

    /** Adds gear of kinds the party lacks until the equipment bag's last row is taken. */
    static void fillTheEquipmentBag() {
        // Stops once the last row's category is nonzero; the pairs run (1..5, 20), then (1..5,
        // 21), and so on, so no two are the same and each add takes a new row instead of stacking.
        for (int i = 0; PartyManager.inventory[1][PartyManager.inventory[1].length - 1][0] == 0; i++) {
            PartyManager.getInstance().addItem(1 + i % 5, 20 + i / 5, 1);
        }
    }

    /** Walks up to the elder and talks to him until the field takes keys again. */
    static void talkToElder() {
        // From the start at y 320, walking up stops at y 272 or earlier, in front of the elder, so
        // FIRE reaches him.
        Game.walk(Game.UP, 272);
        Game.press(Game.FIRE);
        // State 6 is the same state newGame waits for when the opening plays; waiting for it makes
        // sure the script has started before the messages are closed.
        Game.waitFor("the elder's script", () -> MainGameScreen.getInstance().state == 6);
        Game.closeMessages();
    }

    @Test
    public void aNewGameLoadsStageZeroAndPlaysItsOpening() {
        assertEquals(0, Assets.stageIndex);
        // On arrival the tip text holds this name, which shows that stage 0's data was loaded.
        assertEquals("百花村", new String(MessageBox.getInstance().tipText));
        assertEquals(240, Game.leader().posX);
        assertEquals(320, Game.leader().posY);
        // After the opening, progress[80] is 1 and only unit 0 is in the party.
        assertEquals(1, Assets.progress[80]);
        assertArrayEquals(new byte[] {0}, PartyManager.party);
    }

    @Test
    public void wallsStopTheLeaderAndTheCameraFollowsUpToTheMapEdges() {
        Game.walk(Game.UP, 0);
        // The top wall is tile row 0; the leader's feet stop a step below it.
        assertEquals(24, Game.leader().posY);
        // Walking to the top wall leaves the camera clamped at 0 rather than going negative.
        assertEquals(0, MainGameScreen.cameraY);
        Game.walk(Game.RIGHT, 480);
        // The leader stops at x 456, short of the target of 480, so the right wall held him.
        assertEquals(456, Game.leader().posX);
        // The display is 240 wide, so cameraX 240 puts the right edge of the screen at x 480.
        assertEquals(480 - 240, MainGameScreen.cameraX);
        Game.walk(Game.DOWN, 320);
        // The vertical offset here places the leader 260 pixels below the top of the 320-pixel
        // screen.
        assertEquals(Game.leader().posY + 60 - 320, MainGameScreen.cameraY);
        assertEquals(0x303030, Game.pixel(235, 100));
    }

    @Test
    public void theElderGivesAnItemExperienceACompanionAQuestAndARegion() {
        talkToElder();
        // The new game starts with 3 of item (6, 0), and the elder adds 2 more.
        assertEquals(3 + 2, count(0, 6, 0));
        assertEquals(6, PartyManager.unitLevels[0]);
        // Unit 1 joins the party and its actor is shown on the map.
        assertArrayEquals(new byte[] {0, 1}, PartyManager.party);
        assertFalse(PartyManager.entities[1].hidden);
        assertEquals(1, Assets.progress[1]);
        assertEquals(-1, Assets.progress[4]);
        // Talking again gives the other line.
        Game.press(Game.FIRE);
        Game.waitFor("the second line", () -> MainGameScreen.getInstance().showOverlay);
        assertTrue(new String(MessageBox.getInstance().text).contains("峨眉山已在世界地图上标出"));
        Game.closeMessages();
        // The level is still 6 after the second talk, so the experience is given only once.
        assertEquals(6, PartyManager.unitLevels[0]);
    }

    @Test
    public void chestsGiveTheirItemOrGoldOnce() {
        // The chest below the start is reached by walking down to y 400, and FIRE opens it.
        Game.walk(Game.DOWN, 400);
        Game.press(Game.FIRE);
        assertEquals(1, count(0, 6, 1));
        // Flag 5 records the chest as opened; the second FIRE below finds it open and the count
        // stays at 1.
        assertTrue(Assets.unlocked[5]);
        Game.closeMessages();
        Game.press(Game.FIRE);
        assertEquals(1, count(0, 6, 1));
        Game.walk(Game.UP, 320);
        Game.walk(Game.LEFT, 0);
        Game.press(Game.FIRE);
        // The party starts with 1000 gold, and the chest on the left wall adds 1000.
        assertEquals(1000 + 1000, PartyManager.gold);
        assertTrue(Assets.unlocked[6]);
        Game.closeMessages();
    }

    @Test
    public void aLockedChestAsksForLockPickingUntilItIsOwned() {
        Game.walk(Game.UP, 260);
        Game.walk(Game.LEFT, 0);
        Game.press(Game.FIRE);
        // Without lock picking, the chest opens state 7, the same state the purchase screen test
        // reaches with SOFT2.
        assertEquals(7, MainGameScreen.getInstance().state);
        assertFalse(Assets.unlocked[10]);
        Game.press(Game.SOFT2);
        Game.waitFor("the field", Game::field);
        // Setting -100 marks lock picking as owned, so the next FIRE opens the chest with no
        // prompt.
        PurchaseScene.purchaseCounts[3] = -100;
        Game.press(Game.FIRE);
        assertTrue(Assets.unlocked[10]);
        // The chest's item is equipment, so it goes to bag 1 rather than bag 0.
        assertEquals(1, count(1, 1, 2));
        Game.closeMessages();
    }

    @Test
    public void theShopkeeperSellsForGold() {
        Game.walk(Game.RIGHT, 480);
        // The shopkeeper's greeting, then the shop: buy, the first item, one of it, confirm.
        for (int i = 0; i < 10 && !MainGameScreen.getInstance().showHud; i++) {
            Game.press(Game.FIRE);
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Gold going from 1000 to 900 shows that the first item cost 100.
        Game.waitFor("the purchase", () -> PartyManager.gold == 900);
        // The bought item stacks on the 3 already owned.
        assertEquals(3 + 1, count(0, 6, 0));
        Game.press(Game.FIRE);
        // Selling from a full equipment bag: every row can be reached.
        fillTheEquipmentBag();
        Game.press(Game.SOFT2);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // Three DOWN presses move the equipment list's cursor to row 3; a list cut to fewer rows
        // could not reach it.
        assertEquals(3, InventoryScreen.getInstance().cursor);
        // SOFT2 is pressed at most five times while the shop HUD is up, which backs out of each
        // layer however deep the list left it.
        for (int i = 0; i < 5 && MainGameScreen.getInstance().showHud; i++) {
            Game.press(Game.SOFT2);
        }
        Game.waitFor("the field", Game::field);
    }

    @Test
    public void questsShowOnKeyZeroAndInTheMenu() {
        talkToElder();
        Game.press('0');
        assertTrue(MainGameScreen.getInstance().showOverlay);
        // Two quests are listed, so key 0 shows text 2 * 2 + 1: the hint for that much progress.
        assertEquals("出村东之门到百花谷，再由世界地图前往峨眉山。", new String(MessageBox.getInstance().text));
        Game.closeMessages();
        // SOFT1 opens the in-game menu, three RIGHT presses move to its fourth tab, and FIRE opens
        // the quest list, state 4.
        Game.press(Game.SOFT1);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertEquals(4, InventoryScreen.getInstance().state);
        // Quest 4, then quest 1, which matches the "two quests" the key 0 hint counted.
        assertArrayEquals(new byte[] {4, 1}, InventoryScreen.getInstance().itemList);
        Game.press(Game.FIRE);
        // Each quest has two texts, and the entry shows the second: for quest 4, (4 << 1) + 1 = 9.
        assertEquals(Assets.texts[(4 << 1) + 1], new String(MessageBox.getInstance().text));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT2);
        Game.press(Game.SOFT2);
        Game.waitFor("the field", Game::field);
    }

    @Test
    public void flyingAsksForTheFlyerUntilItIsOwned() {
        // With no flyer, key 9 opens the purchase prompt (state 7) instead of flying.
        Game.press('9');
        assertEquals(7, MainGameScreen.getInstance().state);
        assertFalse(PartyManager.flying);
        Game.press(Game.SOFT2);
        Game.waitFor("the field", Game::field);
        // Marking the flyer as owned lets the next key 9 take off.
        PurchaseScene.purchaseCounts[4] = -100;
        Game.press('9');
        assertTrue(PartyManager.flying);
        // While flying, the leader's actor is hidden.
        assertTrue(Game.leader().hidden);
        // A flyer passes over the elder, 8 pixels a frame, and lands on free ground.
        Game.walk(Game.UP, 200);
        // The elder stopped the walking leader at y 272, so getting to 200 or less shows the flyer
        // passed over him.
        assertTrue(Game.leader().posY <= 200);
        Game.press(Game.FIRE);
        // FIRE lands the flyer, which clears the flying flag and shows the leader again.
        assertFalse(PartyManager.flying);
        assertFalse(Game.leader().hidden);
    }

    @Test
    public void thePurchaseScreenAnswersUnpaid() {
        // In the field, SOFT2 opens the purchase screen at its first state.
        Game.press(Game.SOFT2);
        assertEquals(7, MainGameScreen.getInstance().state);
        assertEquals(0, PurchaseScene.getInstance().state);
        Game.press(Game.FIRE);
        assertEquals(1, PurchaseScene.getInstance().state);
        // SOFT1 sends the purchase from state 1.
        Game.press(Game.SOFT1);
        // The emulator has no sms connection: the send fails and nothing is owned.
        Game.waitFor("the failed send", () -> PurchaseScene.getInstance().state == 4);
        assertArrayEquals(new byte[7], PurchaseScene.purchaseCounts);
        // SOFT2 returns from the failure to state 0, and a second SOFT2 leaves for the field.
        Game.press(Game.SOFT2);
        assertEquals(0, PurchaseScene.getInstance().state);
        Game.press(Game.SOFT2);
        Game.waitFor("the field", Game::field);
    }
}
