/*
 * Checks that a saved game comes back field by field from the host's record store. The test sets
 * the party, bags, gold, levels, counters, stage, flags and unlocks, saves them under one record
 * name, wipes them with reset and resetProgress, then loads and compares. It then loads the
 * summary record and checks the slot number and the row it fills. A last test checks that a slot
 * these tests never write does not load. The class setup hosts the game and builds the tables
 * once, before any test.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The slot record and the slot summary, written to and read back from the host's RMS. */
public class ProgressRecordTest {

    @BeforeClass
    public static void host() {
        Game.host();
        Assets.getInstance().ensureTables();
    }

    @Test
    public void aSavedSlotLoadsBackTheSameGame() {
        Assets assets = Assets.getInstance();
        PartyManager party = PartyManager.getInstance();
        party.reset();
        assets.resetProgress();
        Actor leader = new Actor(null, null, null, null);
        leader.load(0, new short[] {176, 288}, new byte[] {9, 64, -1});
        party.setParty(new byte[] {0, 1});
        party.addItem(6, 2, 4);
        party.addItem(2, 7, 1);
        PartyManager.gold = 4321;
        PartyManager.unitLevels[1] = 9;
        PartyManager.counters[0] = 77;
        Assets.stageIndex = 3;
        Assets.progress[4] = -1;
        Assets.unlocked[10] = true;
        assertTrue(assets.saveGame("mn2_l2"));
        // The bags are copied because the reset below may rewrite the live arrays in place, and
        // comparing against those would prove nothing.
        short[][][] bags = {PartyManager.inventory[0].clone(), PartyManager.inventory[1].clone()};

        party.reset();
        assets.resetProgress();
        // With a fresh table, anything found in it later must have been written by the loads that
        // follow.
        Assets.inventoryTable = new byte[2][7];
        assertTrue(assets.loadGame("mn2_l2"));
        assertEquals(3, assets.savedStage);
        assertEquals(176, assets.savedX);
        assertEquals(288, assets.savedY);
        assertEquals(9, assets.savedDirection);
        assertArrayEquals(new byte[] {0, 1}, PartyManager.party);
        assertEquals(4321, PartyManager.gold);
        assertEquals(9, PartyManager.unitLevels[1]);
        assertEquals(77, PartyManager.counters[0]);
        assertEquals(-1, Assets.progress[4]);
        assertTrue(Assets.unlocked[10]);
        assertArrayEquals(bags[0], PartyManager.inventory[0]);
        assertArrayEquals(bags[1], PartyManager.inventory[1]);

        // The summary the main menu shows: the slot saved last, members and levels.
        assertTrue(assets.loadGame("mn2_llv"));
        assertEquals(1, Assets.savedSlot);
        // Row 1 is checked for two members, 0 and 1, with unit 1's level 9 among the figures that
        // follow, while row 0 stays zero.
        assertArrayEquals(new byte[] {2, 0, 1, 1, 9, 0, 0}, Assets.inventoryTable[1]);
        assertEquals(0, Assets.inventoryTable[0][0]);
    }

    @Test
    public void anEmptySlotDoesNotLoad() {
        assertFalse(Assets.getInstance().loadGame("mn2_l1"));
    }
}
