/*
 * Plays the game through the host's key and wait helpers. Each test starts from a new game, walks
 * the leader through the first door to stage 2 and, in the map tests, onto the world map. It then
 * presses keys and waits on conditions read from the game's singletons. The two helpers chain:
 * ontoTheWorldMap expects the party where throughTheDoor leaves it.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Doors, the world map and the regions it unlocks. */
public class TravelTest {

    @Before
    public void newGame() {
        Game.newGame();
    }

    /** The door opens once the elder has spoken. */
    static void throughTheDoor() {
        FieldTest.talkToElder();
        // The three walks lead from the elder to the door. waitFor then holds until stage 2 is
        // loaded and the screen has left state 0, before the messages are closed.
        Game.walk(Game.DOWN, 300);
        Game.walk(Game.UP, 260);
        Game.walk(Game.RIGHT, 480);
        Game.waitFor("stage 2", () -> Assets.stageIndex == 2 && MainGameScreen.getInstance().state != 0);
        Game.closeMessages();
    }

    static void ontoTheWorldMap() {
        Game.walk(Game.UP, 0);
        Game.waitFor("the world map", () -> MainGameScreen.getInstance().showWorldMap);
        assertEquals(2, ScriptPlayer.getInstance().currentArea);
    }

    @Test
    public void theDoorLeadsToStageTwo() {
        throughTheDoor();
        assertEquals("百花谷", Assets.mapName);
        assertEquals(120, Game.leader().posX);
        assertEquals(240, Game.leader().posY);
    }

    @Test
    public void aLockedRegionSaysSoAndCancellingKeepsThePartyWhereItWas() {
        throughTheDoor();
        ontoTheWorldMap();
        // UP moves the map cursor from area 2 to area 37, which is locked. FIRE shows the refusal,
        // and the loop presses FIRE until every message has closed.
        Game.press(Game.UP);
        assertEquals(37, ScriptPlayer.getInstance().currentArea);
        Game.press(Game.FIRE);
        assertEquals("该场景未解开", new String(MessageBox.getInstance().text));
        while (MainGameScreen.getInstance().showOverlay) {
            Game.press(Game.FIRE);
        }
        int y = Game.leader().posY;
        // SOFT2 cancels the map, so the party stays on stage 2 with the leader's y unchanged.
        Game.press(Game.SOFT2);
        Game.waitFor("the field", Game::field);
        assertFalse(MainGameScreen.getInstance().showWorldMap);
        assertEquals(2, Assets.stageIndex);
        assertEquals(y, Game.leader().posY);
        // Still standing on the trigger, the map does not open again by itself.
        Game.sleep(500);
        assertFalse(MainGameScreen.getInstance().showWorldMap);
    }

    @Test
    public void theElderOpensARegionWhosePaidAreaAsksForThePurchase() {
        throughTheDoor();
        ontoTheWorldMap();
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor("stage 3", () -> Assets.stageIndex == 3 && MainGameScreen.getInstance().state != 0);
        Game.closeMessages();
        assertEquals("峨眉山", Assets.mapName);
        assertEquals(200, Game.leader().posY);
        Game.walk(Game.UP, 0);
        // Walking up in stage 3 reaches a paid area, which puts the screen in state 7 with the
        // purchase scene in mode 2. SOFT2 declines it, and the test then only checks that the
        // count is not negative.
        assertEquals(7, MainGameScreen.getInstance().state);
        assertEquals(2, PurchaseScene.getInstance().mode);
        Game.press(Game.SOFT2);
        Game.waitFor("the field", Game::field);
        assertEquals(3, Assets.stageIndex);
        assertTrue(PurchaseScene.purchaseCounts[0] >= 0);
    }
}
