/*
 * Drives the script interpreter directly on stage 0's script, without the field loop. The class
 * setup loads stage 0, its world and tables and the unit stats, as the game's loading steps do.
 * Before each test the scene is reloaded, the script halted and the overlay hidden, so nothing
 * left by an earlier test carries over. Tests set progress flags or hand in built command arrays,
 * call run, and then read back the program counter, the screen state, the message text, or the
 * camera and actor positions that the commands changed.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ScriptPlayer on stage 0's script: labels gated by flags, the door, branches and experience. */
public class ScriptRulesTest {
    /**
     * The interpreter is a singleton, so every test drives and inspects the same instance.
     */
    private final ScriptPlayer script = ScriptPlayer.getInstance();

    @BeforeClass
    public static void stageZero() {
        Game.host();
        PartyManager.getInstance().reset();
        Assets.getInstance().resetProgress();
        // As MainGameScreen's loading steps do.
        Assets.getInstance().loadStage(0);
        Assets.getInstance().loadWorld(0);
        Assets.getInstance().ensureTables();
        PartyManager.buildUnitStats(0);
    }

    @Before
    public void stageZerosScript() {
        Assets.refreshScene(0);
        script.halt();
        MainGameScreen.getInstance().showOverlay = false;
    }

    private String said() {
        return new String(MessageBox.getInstance().text);
    }

    @Test
    public void aTouchTriggerRunsOnlyWhileItsFlagsMatch() {
        // With flag 82 at 1, label 21 does not start and the counter stays at 0. With the flag at
        // 0, the label runs to a line of dialogue, which pauses the script with the screen in
        // state 6.
        Assets.progress[82] = 1;
        script.programCounter = 0;
        script.jumpToLabel((byte) 21);
        assertFalse(script.running);
        assertEquals(0, script.programCounter);
        Assets.progress[82] = 0;
        script.jumpToLabel((byte) 21);
        script.run();
        assertTrue(script.paused);
        assertEquals(6, MainGameScreen.getInstance().state);
        assertTrue(said().contains("护法在此"));
    }

    @Test
    public void theDoorOpensOnceTheElderHasSpokenAndSetsTheStageAndPlaceToLoad() {
        // With flag 81 at 0 the door's label does not start. At 1 it runs, stores stage 2 and the
        // point (120, 240) as the place to load, and starts the canvas effect.
        Assets.progress[81] = 0;
        script.jumpToLabel((byte) 20);
        assertFalse(script.running);
        Assets.progress[81] = 1;
        script.jumpToLabel((byte) 20);
        script.run();
        Assets assets = Assets.getInstance();
        assertEquals(2, assets.savedStage);
        assertEquals(120, assets.savedX);
        assertEquals(240, assets.savedY);
        assertTrue(MainCanvas.getInstance().effectActive);
    }

    @Test
    public void aTalkTakesTheBlockForTheFlagsOrEnds() {
        Assets.progress[81] = 1;
        script.jumpToLabelOrEnd((byte) 1);
        script.run();
        assertTrue(said().contains("峨眉山已在世界地图上标出"));
        // For label 9 with these flags, the call leaves the script not running and the screen back
        // in state 1.
        script.jumpToLabelOrEnd((byte) 9);
        assertFalse(script.running);
        assertEquals(1, MainGameScreen.getInstance().state);
    }

    /** Runs the given commands from the first, as the field state does each frame. */
    private void run(byte[]... commands) {
        script.scriptCommands = commands;
        // A counter of -1 makes advance step onto command 0, so run begins with the first command.
        script.programCounter = -1;
        script.advance();
        script.run();
    }

    @Test
    public void aBranchJumpsPastTheConditionThatMatchesOrFallsThrough() {
        // {30, label, kind, count, (flag, value)..., x, x, y, y, direction}, then stops to look at.
        byte[] branch = {30, 0, 5, 2, 90, 1, 91, 1, 0, 0, 0, 0, 0};
        byte[] wait = {39, 9};
        Assets.progress[90] = 0;
        Assets.progress[91] = 1;
        // Flag 90 is 0 and flag 91 is 1, so only the second condition matches, and the jump lands
        // at 1 + 2 × 1 = 3.
        run(branch, wait, wait, wait, wait);
        // The second condition (i = 1) matched: two commands per condition are skipped.
        assertEquals(3, script.programCounter);
        branch[2] = -1;
        Assets.progress[91] = 0;
        run(branch, wait, wait, wait, wait);
        // Kind -1 with nothing matching goes on with the next command.
        assertEquals(1, script.programCounter);
    }

    @Test
    public void aGiftLineWithAnEmptyFirstTextClosesOnOnePressOnceShown() {
        run(new byte[] {5, 6, 0, 1});
        assertTrue(MainGameScreen.getInstance().showOverlay);
        // The frames are rendered before the key bits are set, so the box has been drawn for a
        // second when update reads the press, and that one update closes the overlay.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // A second of frames at 25 a second.
        for (int i = 0; i < 25; i++) {
            MessageBox.getInstance().render(g);
        }
        MainCanvas.keys |= 144;
        MessageBox.getInstance().update();
        assertFalse(MainGameScreen.getInstance().showOverlay);
    }

    @Test
    public void aPanAndAWalkReachTheirPointsInTheirStepsThenTheScriptGoesOn() {
        byte[] wait = {39, 9};
        MainGameScreen.cameraX = 60;
        MainGameScreen.cameraY = 60;
        // Command 1 centres the camera on (240, 260) in 8 steps.
        run(new byte[] {1, 0, (byte) 240, 1, 4, 8}, wait);
        // Coordinates are two bytes, high first: (0, 240) is 240 and (1, 4) is 256 + 4 = 260. The
        // first run made step 1, so seven more reach step 8, and centring on the 240 by 320 view
        // gives 240 − 120 = 120 and 260 − 160 = 100.
        for (int i = 1; i < 8; i++) {
            assertEquals(0, script.programCounter);
            script.run();
        }
        assertEquals(120, MainGameScreen.cameraX);
        assertEquals(100, MainGameScreen.cameraY);
        assertEquals(1, script.programCounter);
        // Command 10 shows actor -2 at (336, 272), then walks it to (264, 272) in 18 steps.
        Sprite companion = PartyManager.entities[1];
        // Actor -2 is the sprite in entities[1]. It is hidden first so the test can see the
        // command show it.
        companion.setVisible(false);
        // In the same two-byte form, (1, 80) is 336, (1, 8) is 264 and (1, 16) is 272. The first
        // command, with step count 0, is done within the first run, and the second takes 18 steps.
        run(new byte[] {10, -2, 1, 80, 1, 16, 2, 0, 1}, new byte[] {10, -2, 1, 8, 1, 16, 2, 18, 1}, wait);
        assertFalse(companion.hidden);
        for (int i = 1; i < 18; i++) {
            assertEquals(1, script.programCounter);
            script.run();
        }
        assertEquals(264, companion.posX);
        assertEquals(272, companion.posY);
        assertEquals(2, script.programCounter);
        // Command 41 centres the camera on actor -2 at once.
        run(new byte[] {41, -2, 0}, wait);
        // The camera goes straight to the actor's point minus half the view: (264 − 120, 272 −
        // 160) = (144, 112).
        assertEquals(264 - 120, MainGameScreen.cameraX);
        assertEquals(272 - 160, MainGameScreen.cameraY);
    }

    @Test
    public void experienceRaisesLevelsAndTeachesSkills() {
        // Starting from level 1 with a counter of 0, the 920 points for levels 2 to 6 leave 80.
        // Level 7 must therefore cost more than 80, because levelling stops at 6.
        PartyManager.unitLevels[0] = 1;
        PartyManager.counters[0] = 0;
        run(new byte[] {19, 0, 1});
        // 1000 points: levels 2..6 cost 24 + 76 + 156 + 264 + 400; hero 0 learns skill 3 at 3.
        assertEquals(6, PartyManager.unitLevels[0]);
        assertEquals(1000 - 920, PartyManager.counters[0]);
        assertEquals(1 + 5 + 1, script.pendingEventCount);
        assertEquals(2, script.pendingEvents[3][0]);
        assertEquals(3, script.pendingEvents[3][2]);
        assertEquals(PartyManager.unitStats[0][7], PartyManager.currentHp[0]);
    }
}
