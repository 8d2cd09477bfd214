/*
 * Calls PartyManager directly, with no key presses, after resetting the party and rebuilding unit
 * 0's stats. It checks how addItem stacks or inserts rows in sort order, how removeItem clears a
 * row, how a full bag grows, and how equipping and unequipping rebuild the stats from the items'
 * effects. Each row is {category, index, count}. After a reset, bag 0 holds {6, 0, 3} and {6, 6,
 * 3}.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bags and the equipment, on a party fresh from PartyManager.reset. */
public class PartyRulesTest {
    /**
     * One shared PartyManager instance; its state is static, so freshParty resets it before every
     * test.
     */
    private final PartyManager party = PartyManager.getInstance();

    @Before
    public void freshParty() {
        // The tables are loaded before the reset, which then rebuilds unit 0's stats from the
        // equipped items' effects.
        Assets.getInstance().ensureTables();
        party.reset();
        PartyManager.buildUnitStats(0);
    }

    @Test
    public void addingStacksOnAMatchingRowOrTakesAFreeRowInSortOrder() {
        // (6, 3) has no matching row, so it is inserted between (6, 0) and (6, 6). (6, 0, 1)
        // stacks to 4, and category 1 goes to bag 1.
        assertTrue(party.addItem(6, 3, 2));
        assertTrue(party.addItem(6, 0, 1));
        assertTrue(party.addItem(1, 5, 1));
        assertArrayEquals(new short[] {6, 0, 4}, PartyManager.inventory[0][0]);
        assertArrayEquals(new short[] {6, 3, 2}, PartyManager.inventory[0][1]);
        assertArrayEquals(new short[] {6, 6, 3}, PartyManager.inventory[0][2]);
        assertArrayEquals(new short[] {1, 5, 1}, PartyManager.inventory[1][0]);
    }

    @Test
    public void removingNeedsEnoughOnOneRowAndClearsARowThatEmpties() {
        // 4 is more than the row's 3, so the call fails and leaves the row as it was.
        assertFalse(party.removeItem(6, 0, 4));
        assertArrayEquals(new short[] {6, 0, 3}, PartyManager.inventory[0][0]);
        assertTrue(party.removeItem(6, 0, 3));
        // The emptied row is dropped and the rows below move up, leaving the old last row {0, 0,
        // 0}.
        assertArrayEquals(new short[] {6, 6, 3}, PartyManager.inventory[0][0]);
        assertArrayEquals(new short[] {0, 0, 0}, PartyManager.inventory[0][1]);
        // The token (category 7) is kept in and taken from bag 0.
        party.addItem(7, 0, 1);
        assertTrue(party.removeItem(7, 0, 1));
        assertEquals(0, FieldTest.count(0, 7, 0));
    }

    @Test
    public void equipmentSortsByHigherCategoryThenLowerIndex() {
        party.addItem(1, 5, 1);
        party.addItem(3, 2, 1);
        party.addItem(1, 2, 1);
        // Category 3 comes before category 1; within category 1, index 2 comes before index 5.
        assertArrayEquals(new short[] {3, 2, 1}, PartyManager.inventory[1][0]);
        assertArrayEquals(new short[] {1, 2, 1}, PartyManager.inventory[1][1]);
        assertArrayEquals(new short[] {1, 5, 1}, PartyManager.inventory[1][2]);
    }

    @Test
    public void aFullBagGrowsByTenRows() {
        // Two starting rows plus 28 new items fill all 30 rows.
        for (int i = 1; i <= 28; i++) {
            party.addItem(6, 6 + i, 1);
        }
        assertEquals(30, PartyManager.inventory[0].length);
        // Adding a new item to a full bag grows it by ten rows, to 40, and the item is stored.
        assertTrue(party.addItem(6, 99, 1));
        assertEquals(40, PartyManager.inventory[0].length);
        assertEquals(1, FieldTest.count(0, 6, 99));
    }

    @Test
    public void equippingAndRemovingRebuildTheStatsFromTheItemsEffects() {
        // HP before any change, as a baseline for the armour checks.
        short hp = PartyManager.unitStats[0][7];
        assertEquals(1, PartyManager.unitStats[0][11]);
        // Removing weapon (1, 0) lowers stat 11 to 0 and returns the weapon to bag 1.
        party.unequipItem(0, 1, 0);
        assertEquals(0, PartyManager.unitStats[0][11]);
        assertEquals(1, FieldTest.count(1, 1, 0));
        // Weapon 10 adds 2 to stat 11; armour 0 adds 20 HP, beside the armour already worn.
        party.addItem(1, 10, 1);
        party.equipItem(0, 1, 10);
        assertEquals(2, PartyManager.unitStats[0][11]);
        assertEquals(0, FieldTest.count(1, 1, 10));
        party.addItem(3, 1, 1);
        party.equipItem(0, 3, 1);
        // Equipping armour (3, 1) returns armour (3, 0) to the bag, and HP stays at its baseline.
        assertEquals(hp, PartyManager.unitStats[0][7]);
        assertEquals(1, FieldTest.count(1, 3, 0));
        party.unequipItem(0, 3, 1);
        // Removing (3, 1) as well lowers HP by 20 from the baseline.
        assertEquals(hp - 20, PartyManager.unitStats[0][7]);
    }
}
