import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Battles: a chaser's random battle, the scripted boss, fleeing, and a fallen party. */
public class BattleTest {

    @Before
    public void newGame() {
        Game.newGame();
    }

    @After
    public void unpaid() {
        PurchaseScene.purchaseCounts = new byte[7];
    }

    /** Around the wall to the chaser's patrol, until it catches the leader. */
    static void meetTheChaser() {
        Game.walk(Game.UP, 300);
        Game.walk(Game.RIGHT, 340);
        Game.walk(Game.DOWN, 540);
        Game.walk(Game.LEFT, 0);
        Game.waitFor("the battle", () -> MainGameScreen.getInstance().state == 3);
        assertTrue(!BattleScreen.getInstance().bossBattle);
    }

    /** Up past the elder and right onto the boss's trigger, through the hero's line. */
    static void meetTheBoss() {
        Game.walk(Game.UP, 100);
        Game.walk(Game.RIGHT, 480);
        for (int i = 0; i < 20 && MainGameScreen.getInstance().state != 3; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(3, MainGameScreen.getInstance().state);
        assertTrue(BattleScreen.getInstance().bossBattle);
    }

    /** Attacks (the ring opens on attack) and closes every message until the battle ends. */
    static void fight() {
        fightUntil(() -> MainGameScreen.getInstance().state != 3);
    }

    static void fightUntil(java.util.concurrent.Callable<Boolean> done) {
        try {
            for (int i = 0; i < 600 && !done.call(); i++) {
                Game.press(Game.FIRE);
            }
            assertTrue("the battle went that far", done.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void heroTurn() {
        Game.waitFor("the hero's turn", () -> BattleScreen.getInstance().screenState == 2 && BattleScreen.getInstance().subState == 1);
    }

    @Test
    public void aRandomBattleIsWonForGoldAndExperience() {
        meetTheChaser();
        fight();
        Game.waitFor("the field", Game::field);
        // Every monster drops 50..100 gold; its experience is kept toward the next level.
        assertTrue(PartyManager.gold >= 1050);
        assertTrue(PartyManager.counters[0] > 0 || PartyManager.unitLevels[0] > 1);
    }

    @Test
    public void ownedDoubleExperienceDoublesTheReward() {
        PurchaseScene.purchaseCounts[1] = -100;
        meetTheChaser();
        BattleScreen battle = BattleScreen.getInstance();
        int level = PartyManager.unitLevels[0];
        fightUntil(() -> battle.battleOver && battle.screenState == 5);
        int expected = 0;
        for (short[] monster : battle.unitStats) {
            int gap = level - monster[1];
            int share = gap > 4 ? 20 : gap < -1 ? 120 : 100 - 20 * gap;
            expected += (short) (((2 * monster[1] - 1) * (monster[1] + 80) + 160) * share / 1600);
        }
        assertEquals(2 * expected, MathUtil.combine(battle.actionQueue[0][2], battle.actionQueue[0][3]));
        fight();
        Game.waitFor("the field", Game::field);
    }

    @Test
    public void poisonThatKillsTheLastMonsterAtItsTurnWinsTheBattle() {
        meetTheChaser();
        BattleScreen battle = BattleScreen.getInstance();
        heroTurn();
        short[][][] monsters = (short[][][]) Game.get(BattleScreen.class, battle, "unitBuffs");
        for (short[][] buffs : monsters) {
            buffs[1] = new short[] {-100, 1};
        }
        // The hero only drinks potions (items, the first, on himself) while the poison works; the
        // last death ends the battle before the hero's next turn.
        for (int i = 0; i < 20 && !(battle.battleOver && battle.screenState == 5); i++) {
            if (battle.screenState == 2 && battle.subState == 1) {
                assertTrue("a monster stands", java.util.Arrays.stream(monsters).anyMatch(m -> m[0][0] != -1));
                Game.press(Game.LEFT);
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
                Game.press(Game.FIRE);
            }
            Game.sleep(500);
        }
        assertTrue(battle.battleOver && battle.screenState == 5);
        fight();
        Game.waitFor("the field", Game::field);
    }

    @Test
    public void theBossIsFoughtOnceAndTheScriptGoesOn() {
        meetTheBoss();
        fight();
        Game.closeMessages();
        assertEquals(1, Assets.progress[82]);
        assertEquals(3 + 2, FieldTest.count(0, 6, 0));
        // Its trigger is spent: stepping on it again starts nothing.
        Game.walk(Game.LEFT, 360);
        Game.walk(Game.RIGHT, 480);
        assertTrue(Game.field());
    }

    @Test
    public void fleeingFailsAgainstTheBoss() {
        meetTheBoss();
        heroTurn();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the flee message", () -> MainGameScreen.getInstance().showOverlay);
        while (MainGameScreen.getInstance().showOverlay) {
            Game.press(Game.FIRE);
        }
        assertEquals(3, MainGameScreen.getInstance().state);
        fight();
        Game.closeMessages();
    }

    @Test
    public void aFallenPartyIsOfferedRevivalAndOtherwiseTheGameEndsWithNoSlotToLoad() {
        PartyManager.currentHp[0] = 1;
        meetTheBoss();
        // The battle shop: three of its first item, which leaves 3 in the shared item cursor.
        heroTurn();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT2);
        Game.press(Game.SOFT2);
        assertEquals(3, InventoryScreen.getInstance().itemCursor);
        // Fleeing always fails against the boss, so only the boss acts.
        for (int i = 0; i < 60 && BattleScreen.getInstance().screenState != 6; i++) {
            if (BattleScreen.getInstance().screenState == 2 && BattleScreen.getInstance().subState == 1) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
        }
        assertEquals(6, BattleScreen.getInstance().screenState);
        assertEquals(1, PurchaseScene.getInstance().mode);
        Game.press(Game.SOFT2);
        Game.waitFor("the end", () -> BattleScreen.getInstance().screenState == 7);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> MainCanvas.getInstance().scene == MenuScreen.getInstance());
        // With no save, the load list's select is ignored and the menu goes on.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT2);
        Game.press(Game.UP);
        assertSame(MenuScreen.getInstance(), MainCanvas.getInstance().scene);
        assertEquals(0, Game.get(MenuScreen.class, MenuScreen.getInstance(), "selectedIndex"));
    }
}
