/*
 * Runs byte-coded scene scripts: loadScene reads a scene's command rows and string table from
 * bundled .hy resources, and run() interprets the rows against the camera, sprites, party,
 * inventory and the Assets.progress flags. Most commands end in one of three ways. advance() moves
 * programCounter on and lets run() keep looping; pause() leaves the command in place so
 * updateTimedStep ticks it once per run() call until it advances; halt() stops both. Timed
 * commands keep their per-step values in scriptRegisters: the starting command fills them and the
 * tick reads them. programCounter is -1 after loading, so it must be moved onto a row before run()
 * executes anything; the jump and seek methods here do that by matching progress flags.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptPlayer {
    /**
     * Created on the first getInstance() call and shared from then on.
     */
    private static ScriptPlayer instance;
    /**
     * One row per command. Element 0 is the opcode and the rest are its operands, laid out per
     * opcode as executeCommand reads them; loadCommands caps each row at 255 bytes.
     */
    public byte[][] scriptCommands;
    public String[] scriptData;
    /**
     * Message text for opcode 2, indexed by an operand masked to 0..255; loadScene replaces it for
     * every scene.
     */
    public String[] readableStrings;
    /**
     * Names for positive speaker codes in showMessage, indexed by speaker minus one; loadScene
     * loads them only while this is null.
     */
    public String[] playerNames;
    /**
     * Row of scriptCommands being executed or waited on; loadCommands leaves it at -1.
     */
    public int programCounter;
    /**
     * Together with running this gives three states: running true keeps run() looping, paused true
     * hands the current row to updateTimedStep, and both false means halted, so updateTimedStep
     * returns at once.
     */
    public boolean paused = false;
    public boolean running = true;
    // scratch values kept by the command that is waiting on a timed step
    private int[] scriptRegisters = new int[10];
    /**
     * Rows of [kind, unit, value], where kind 0 is experience gained, 1 a new level and 2 a newly
     * learned entry; gainExperience fills them and the opcode 19 tick shows them in order.
     */
    public byte[][] pendingEvents;
    public byte pendingEventCount = 0;
    public Assets assets = Assets.getInstance();
    /**
     * Set true when the world map is left by confirming a destination; opcode 47 consumes it to
     * continue the script instead of finishing the action.
     */
    public boolean skipPending = false;
    /**
     * World-map cursor, one of the area ids handled in rollRandomEvent; opcode 48 starts it at
     * Assets.stageIndex.
     */
    public byte currentArea;

    private ScriptPlayer() {
    }

    public static ScriptPlayer getInstance() {
        if (instance == null) {
            instance = new ScriptPlayer();
        }
        return instance;
    }

    /**
     * Clearing the names and data here is what makes the next loadScene read them again, since
     * loadScene skips them while they are non-null.
     */
    public final void reset() {
        scriptCommands = null;
        scriptData = null;
        readableStrings = null;
        playerNames = null;
    }

    /**
     * Besides stepping to the next row, this puts MainGameScreen into state 6 and restores the
     * running flags, so it is also how a paused command resumes the loop.
     */
    public final void advance() {
        MainGameScreen.getInstance().setState(6);
        this.paused = false;
        this.running = true;
        this.programCounter++;
    }

    /**
     * Leaves programCounter untouched, so a later caller decides where execution continues.
     */
    public final void halt() {
        this.running = false;
        this.paused = false;
    }

    /**
     * programCounter stays on the current row so updateTimedStep can keep ticking it.
     */
    private void pause() {
        this.paused = true;
        this.running = false;
    }

    /**
     * Executes rows back to back until one pauses or halts, then gives the paused row one tick; a
     * row that advances during that tick only runs on the next call.
     */
    public final void run() {
        while (this.running) {
            this.executeCommand();
        }
        this.updateTimedStep();
    }

    /**
     * Advances one frame of whichever timed command paused at programCounter; the opcode values
     * here must match the ones in executeCommand that call pause().
     */
    private void updateTimedStep() {
        if (!this.paused) {
            return;
        }
        // Opcodes without a case here stay paused forever unless outside code changes the flags.
        switch (this.scriptCommands[this.programCounter][0]) {
            case 1:
            case 41:
                // Each tick moves by the remaining distance over the remaining steps, with Java
                // integer division. With target 100, camera 0 and 4 steps the moves are 100/4,
                // 75/3, 50/2 and 25/1, each 25, so the last step, dividing by 1, lands exactly on
                // the target unless the clamp below holds it back.
                this.scriptRegisters[3] = (this.scriptRegisters[0] - MainGameScreen.cameraX) / this.scriptRegisters[2];
                this.scriptRegisters[4] = (this.scriptRegisters[1] - MainGameScreen.cameraY) / this.scriptRegisters[2];
                MainGameScreen.cameraX += this.scriptRegisters[3];
                MainGameScreen.cameraY += this.scriptRegisters[4];
                // Keeps cameraX within 0 to map width minus 240 and cameraY within 0 to map height
                // minus 320; on a map narrower than 240 the upper bound is negative and wins over
                // 0.
                MainGameScreen.cameraX = MainGameScreen.cameraX < 0 ? 0 : MainGameScreen.cameraX > MapManager.getInstance().width - 240 ? MapManager.getInstance().width - 240 : MainGameScreen.cameraX;
                MainGameScreen.cameraY = MainGameScreen.cameraY < 0 ? 0 : MainGameScreen.cameraY > MapManager.getInstance().height - 320 ? MapManager.getInstance().height - 320 : MainGameScreen.cameraY;
                // Register 2 counts down from a nonzero step count and the command advances when
                // it reaches 0.
                this.scriptRegisters[2]--;
                if (this.scriptRegisters[2] == 0) {
                    this.advance();
                }
                break;
            case 2:
                // Effects were started by spawnActor through showMessage; when animation 8 reaches
                // its last frame it switches to animation 10 from frame 0, so the effect keeps
                // playing until the message closes.
                if (MainGameScreen.getInstance().showEffects) {
                    if (this.assets.gameScene.animation == 8) {
                        if (this.assets.gameScene.frameIndex == this.assets.gameScene.sequences[8].length - 1) {
                            this.assets.gameScene.animation = 10;
                            this.assets.gameScene.frameIndex = 0;
                        }
                        this.assets.gameScene.updateAnimation();
                    }
                }
                // The message is done once the overlay is gone; clearing showEffects hides the
                // effect before the script moves on.
                if (!MainGameScreen.getInstance().showOverlay) {
                    MainGameScreen.getInstance().showEffects = false;
                    this.advance();
                }
                break;
            case 5:
            case 46:
                // Item and gold messages only wait for the overlay to close.
                if (!MainGameScreen.getInstance().showOverlay) {
                    this.advance();
                }
                break;
            case 10:
                // Per-tick delta is the remaining distance over the remaining ticks. With posX 40,
                // target 100 and 3 ticks left it is -(40-100)/3 = 20, then -(60-100)/2 = 20 and
                // -(80-100)/1 = 20.
                this.scriptRegisters[6] = -(this.assets.spriteObjects[this.scriptRegisters[0]].posX - this.scriptRegisters[1]) / this.scriptRegisters[4];
                this.scriptRegisters[7] = -(this.assets.spriteObjects[this.scriptRegisters[0]].posY - this.scriptRegisters[2]) / this.scriptRegisters[4];
                this.assets.spriteObjects[this.scriptRegisters[0]].move(this.scriptRegisters[6], this.scriptRegisters[7]);
                // Register 5 holds keepCamera: 0 makes the camera follow the sprite on every tick.
                if (this.scriptRegisters[5] == 0) {
                    MainGameScreen.getInstance();
                    MainGameScreen.clampCamera(this.assets.spriteObjects[this.scriptRegisters[0]].posX, this.assets.spriteObjects[this.scriptRegisters[0]].posY);
                }
                // Register 4 is the remaining tick count, so a count of 1 finishes after one tick.
                this.scriptRegisters[4]--;
                if (this.scriptRegisters[4] <= 0) {
                    // Register 3 holds the facing passed in; -1 means no facing was applied, so
                    // the sprite is not set back to direction 4.
                    if (this.scriptRegisters[3] != -1) {
                        this.assets.spriteObjects[this.scriptRegisters[0]].setDirection(4);
                    }
                    this.advance();
                }
                break;
            case 13:
                // Waits until the effect animation is on its last frame; the frame still advances
                // on the tick that ends the command.
                if (this.assets.gameScene.frameIndex == this.assets.gameScene.sequences[this.assets.gameScene.animation].length - 1) {
                    MainGameScreen.getInstance().showEffects = false;
                    this.advance();
                }
                this.assets.gameScene.updateAnimation();
                break;
            case 19:
                if (!MainGameScreen.getInstance().showOverlay) {
                    // Register 0 is the index of the next event row to show, reset to 0 by
                    // gainExperience; one row is shown each time the previous message has closed.
                    if (this.scriptRegisters[0] < this.pendingEventCount) {
                        switch (this.pendingEvents[this.scriptRegisters[0]][0]) {
                            case 0: 
                                // Kind 0 shows the raw amount times 1000, matching what
                                // gainExperience added: an amount of 3 shows 3000.
                                MessageBox.getInstance().show(Assets.heroNames[this.pendingEvents[this.scriptRegisters[0]][1]].toCharArray(), (new StringBuffer()).append("").append(this.pendingEvents[this.scriptRegisters[0]][2] * 1000).toString().toCharArray());
                                break;
                            case 1: 
                                MessageBox.getInstance().show(Assets.heroNames[this.pendingEvents[this.scriptRegisters[0]][1]].toCharArray(), (new StringBuffer()).append("").append(this.pendingEvents[this.scriptRegisters[0]][2]).append("").toString().toCharArray());
                                break;
                            case 2: 
                                // Both lookups use the unit from column 1; column 2 is the index
                                // found in stageValues for the new level.
                                MessageBox.getInstance().show((new StringBuffer()).append(Assets.heroNames[this.pendingEvents[this.scriptRegisters[0]][1]]).append(" 习得新技能：").toString().toCharArray(), Assets.stageNames[this.pendingEvents[this.scriptRegisters[0]][1]][this.pendingEvents[this.scriptRegisters[0]][2]].toCharArray());
                        }
                        this.scriptRegisters[0]++;
                    } else {
                        // After the last row the rows and the array are dropped, so gainExperience
                        // allocates a new one next time.
                        for (byte i = 0; i < this.pendingEvents.length; i++) {
                            this.pendingEvents[i] = null;
                        }
                        this.pendingEvents = null;
                        this.advance();
                    }
                }
                break;
            case 30:
                // Used by opcode 30 after branchOnCondition starts effect -1: once the effect
                // ends, the screen goes to state 0 and the script halts with programCounter reset
                // to 0.
                if (!MainCanvas.getInstance().effectActive) {
                    MainGameScreen.getInstance().setState(0);
                    this.programCounter = 0;
                    this.halt();
                }
                break;
            case 31:
                // Fixed per-tick pan by registers 0 and 1 from storeArguments, clamped like the
                // eased pan above.
                MainGameScreen.cameraX += this.scriptRegisters[0];
                MainGameScreen.cameraY += this.scriptRegisters[1];
                MainGameScreen.cameraX = MainGameScreen.cameraX < 0 ? 0 : MainGameScreen.cameraX > MapManager.getInstance().width - 240 ? MapManager.getInstance().width - 240 : MainGameScreen.cameraX;
                MainGameScreen.cameraY = MainGameScreen.cameraY < 0 ? 0 : MainGameScreen.cameraY > MapManager.getInstance().height - 320 ? MapManager.getInstance().height - 320 : MainGameScreen.cameraY;
                this.scriptRegisters[2]--;
                // The advance test is < 0, so a count of n pans n+1 ticks: 3 counts 3, 2, 1, 0 and
                // advances on the fourth tick.
                if (this.scriptRegisters[2] < 0) {
                    this.advance();
                }
                break;
            case 32:
                // Constant per-tick step from registers 1 and 2, unlike the computed delta of
                // opcode 10; the finish matches opcode 10.
                this.assets.spriteObjects[this.scriptRegisters[0]].move(this.scriptRegisters[1], this.scriptRegisters[2]);
                if (this.scriptRegisters[5] == 0) {
                    MainGameScreen.getInstance();
                    MainGameScreen.clampCamera(this.assets.spriteObjects[this.scriptRegisters[0]].posX, this.assets.spriteObjects[this.scriptRegisters[0]].posY);
                }
                this.scriptRegisters[4]--;
                if (this.scriptRegisters[4] <= 0) {
                    if (this.scriptRegisters[3] != -1) {
                        this.assets.spriteObjects[this.scriptRegisters[0]].setDirection(4);
                    }
                    this.advance();
                }
                break;
            case 33:
                // Waits for the current effect to end, then marks one active again before
                // continuing.
                if (!MainCanvas.getInstance().effectActive) {
                    MainCanvas.getInstance().effectActive = true;
                    this.advance();
                }
                break;
            case 39:
                // Opcode 39 waits this many ticks: a value of 3 advances on the third tick, and 0
                // or a negative value advances on the first.
                this.scriptRegisters[0]--;
                if (this.scriptRegisters[0] <= 0) {
                    this.advance();
                }
                break;
            case 43:
                // While the inventory screen's HUD is shown, each tick passes input to it; the
                // script resumes when the HUD closes.
                if (!MainGameScreen.getInstance().showHud) {
                    this.advance();
                } else {
                    InventoryScreen.getInstance().handleShopInput();
                }
                break;
            case 48:
                // While the world map is shown, rollRandomEvent handles the input; once it is
                // closed without seekMatchingBlock moving on, the script waits for the effect and
                // then halts at row 0.
                if (!MainGameScreen.getInstance().showWorldMap) {
                    if (!MainCanvas.getInstance().effectActive) {
                        MainGameScreen.getInstance().setState(0);
                        this.programCounter = 0;
                        this.halt();
                    }
                } else {
                    this.rollRandomEvent();
                }
        }
    }

    /**
     * Name and data tables are read only once and kept across scenes; the string table and
     * commands of scene id are read every time, from files named s and c followed by the id.
     */
    public final void loadScene(int id) {
        if (this.playerNames == null) {
            this.playerNames = this.readStringArray("n");
        }
        if (this.scriptData == null) {
            this.scriptData = this.readStringArray("d");
        }
        this.loadStringTable((new StringBuffer()).append("s").append(id).toString());
        this.loadCommands((new StringBuffer()).append("c").append(id).toString());
    }

    /**
     * File layout: a 4-byte int count followed by that many modified-UTF-8 strings. An IOException
     * part way leaves the remaining entries null.
     */
    private void loadStringTable(String path) {
        try {
            DataInputStream dataInputStream;
            int count = (dataInputStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/s/").append(path).append(".hy").toString()))).readInt();
            this.readableStrings = new String[count];
            for (int i = 0; i < count; i++) {
                this.readableStrings[i] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * File layout: a 4-byte int row count, then for each row one unsigned length byte and that
     * many signed bytes.
     */
    private void loadCommands(String path) {
        // Reset before reading so that the next advance() lands on row 0.
        this.programCounter = -1;
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/s/").append(path).append(".hy").toString()));
            this.scriptCommands = new byte[dataInputStream.readInt()][];
            for (int i = 0; i < this.scriptCommands.length; i++) {
                // Read unsigned so a row can hold up to 255 bytes, where a signed byte would give
                // a negative array size from 128 up.
                int length = dataInputStream.readUnsignedByte();
                this.scriptCommands[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    this.scriptCommands[i][j] = dataInputStream.readByte();
                }
            }

            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Same layout as loadStringTable except that the count is a single unsigned byte, so at most
     * 255 strings; any exception returns null or a partly filled array.
     */
    private String[] readStringArray(String path) {
        String[] strings = null;
        try {
            DataInputStream dataInputStream;
            int count = (dataInputStream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/s/").append(path).append(".hy").toString()))).readUnsignedByte();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = dataInputStream.readUTF();
            }

            dataInputStream.close();
            System.gc();
        } catch (Exception e) {
        }

        return strings;
    }

    /**
     * Label rows have the form [35, label, n, then n pairs of progress index and value]. The first
     * label row whose pairs all equal Assets.progress is chosen, and execution resumes on the row
     * after it; with no match, nothing changes.
     */
    public final void jumpToLabel(byte label) {
        int matched = 0;
        for (int i = 0; i < this.scriptCommands.length; i++) {
            if (this.scriptCommands[i][0] == 35 && this.scriptCommands[i][1] == label) {
                matched = 1;
                for (int j = 0; j < this.scriptCommands[i][2]; j++) {
                    // Pair j sits at offsets 2j+3 and 2j+4, so for n = 2 the pairs are at 3,4 and
                    // 5,6. A label with n = 0 matches at once.
                    if (Assets.progress[this.scriptCommands[i][(j << 1) + 3]] != this.scriptCommands[i][(j << 1) + 4]) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0) {
                    // Flying party movement is stopped before the script takes over.
                    if (PartyManager.flying) {
                        PartyManager.getInstance().stopFlying();
                    }
                    this.programCounter = i;
                    this.advance();
                    break;
                }
            }
        }
    }

    /**
     * Same matching as jumpToLabel but on rows with opcode 37, and with no match the current
     * action is finished through finishAction.
     */
    public final void jumpToLabelOrEnd(byte label) {
        int matched = 0;
        for (int i = 0; i < this.scriptCommands.length; i++) {
            if (this.scriptCommands[i][0] == 37 && this.scriptCommands[i][1] == label) {
                matched = 1;
                for (int j = 0; j < this.scriptCommands[i][2]; j++) {
                    if (Assets.progress[this.scriptCommands[i][(j << 1) + 3]] != this.scriptCommands[i][(j << 1) + 4]) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0) {
                    this.programCounter = i;
                    this.advance();
                    return;
                }
            }
        }
        finishAction();
    }

    /**
     * Looks for a row with opcode 30 and this label and puts programCounter one before it, so
     * advance() lands on that row and run() executes it. The loop does not stop at a match, so
     * with several matches the last one wins.
     */
    public final void jumpToExit(byte label) {
        for (int i = 0; i < this.scriptCommands.length; i++) {
            if (this.scriptCommands[i][0] == 30 && this.scriptCommands[i][1] == label) {
                this.programCounter = i - 1;
                this.advance();
            }
        }
    }

    /**
     * Decodes the row at programCounter and dispatches to its handler. Operands are signed bytes,
     * and 16-bit values are built from two bytes with MathUtil.combine.
     */
    private void executeCommand() {
        switch (this.scriptCommands[this.programCounter][0]) {
            case 1:
                // Layout [1, xHigh/xLow pair, yHigh/yLow pair, steps]; a steps value of 0 jumps
                // the camera at once.
                this.setCameraOrWait(MathUtil.combine(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2]), MathUtil.combine(this.scriptCommands[this.programCounter][3], this.scriptCommands[this.programCounter][4]), this.scriptCommands[this.programCounter][5]);
                break;
            case 2:
                // The & 255 makes the string index 0..255 instead of -128..127.
                this.showMessage(this.scriptCommands[this.programCounter][1], this.readableStrings[this.scriptCommands[this.programCounter][2] & 255]);
                break;
            case 4:
                this.finishAction();
                break;
            case 5:
                // Layout [5, category, index, count], passed straight to PartyManager.addItem.
                this.giveItem((int)this.scriptCommands[this.programCounter][1], (int)this.scriptCommands[this.programCounter][2], (int)this.scriptCommands[this.programCounter][3]);
                break;
            case 9:
                this.setActorState(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2], this.scriptCommands[this.programCounter][3]);
                break;
            case 10:
                // Layout [10, actor, x pair, y pair, direction, steps, keepCamera].
                this.moveActorTo(this.scriptCommands[this.programCounter][1], MathUtil.combine(this.scriptCommands[this.programCounter][2], this.scriptCommands[this.programCounter][3]), MathUtil.combine(this.scriptCommands[this.programCounter][4], this.scriptCommands[this.programCounter][5]), this.scriptCommands[this.programCounter][6], this.scriptCommands[this.programCounter][7], this.scriptCommands[this.programCounter][8]);
                break;
            case 11:
                // The offset is signed, so scripts can jump backwards.
                this.jumpRelative(this.scriptCommands[this.programCounter][1]);
                break;
            case 13:
                this.spawnActor(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2]);
                break;
            case 15:
                this.activateActor(this.scriptCommands[this.programCounter][1]);
                break;
            case 17:
                this.wakeActor(this.scriptCommands[this.programCounter][1]);
                break;
            case 18:
                this.setActorFlag(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2]);
                break;
            case 19:
                this.gainExperience(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2]);
                break;
            case 20:
                break;
            case 30:
                // Layout [30, label, kind, n, n condition pairs, x pair, y pair, flag]. With n = 2
                // the pairs fill bytes 4..7, x is at 8,9, y at 10,11 and the flag at 12, which is
                // why each later offset is n*2 plus a constant.
                byte[][] conditions = new byte[this.scriptCommands[this.programCounter][3]][2];
                for (int i = 0; i < this.scriptCommands[this.programCounter][3]; i++) {
                    conditions[i][0] = this.scriptCommands[this.programCounter][4 + (i << 1)];
                    conditions[i][1] = this.scriptCommands[this.programCounter][5 + (i << 1)];
                }
                this.branchOnCondition(this.scriptCommands[this.programCounter][2], conditions, MathUtil.combine(this.scriptCommands[this.programCounter][(this.scriptCommands[this.programCounter][3] << 1) + 4], this.scriptCommands[this.programCounter][(this.scriptCommands[this.programCounter][3] << 1) + 5]), MathUtil.combine(this.scriptCommands[this.programCounter][(this.scriptCommands[this.programCounter][3] << 1) + 6], this.scriptCommands[this.programCounter][(this.scriptCommands[this.programCounter][3] << 1) + 7]), this.scriptCommands[this.programCounter][(this.scriptCommands[this.programCounter][3] << 1) + 8]);
                break;
            case 31:
                this.storeArguments(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2], this.scriptCommands[this.programCounter][3]);
                break;
            case 32:
                this.moveActor(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2], this.scriptCommands[this.programCounter][3], this.scriptCommands[this.programCounter][4], this.scriptCommands[this.programCounter][5], this.scriptCommands[this.programCounter][6]);
                break;
            case 33:
                this.setTimer((int)this.scriptCommands[this.programCounter][1]);
                break;
            case 36:
                this.setGlobal(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2]);
                break;
            case 39:
                this.setRegister(this.scriptCommands[this.programCounter][1]);
                break;
            case 40:
                // Layout [40, n, n party ids]; the party is replaced in one call and the script
                // continues.
                byte[] partyIds = new byte[this.scriptCommands[this.programCounter][1]];
                for (byte i = 0; i < partyIds.length; i++) {
                    partyIds[i] = this.scriptCommands[this.programCounter][2 + i];
                }
                PartyManager.getInstance().setParty(partyIds);
                this.advance();
                break;
            case 41:
                // Like opcode 1 but centres on an actor's current sprite position; findActorIndex
                // falls back to sprite 0 for an unknown id.
                int actorIndex = this.findActorIndex(this.scriptCommands[this.programCounter][1]);
                this.setCameraOrWait(this.assets.spriteObjects[actorIndex].posX, this.assets.spriteObjects[actorIndex].posY, this.scriptCommands[this.programCounter][2]);
                break;
            case 42:
                // Layout [42, actor, x pair, y pair, animation, data].
                this.placeActor(this.scriptCommands[this.programCounter][1], MathUtil.combine(this.scriptCommands[this.programCounter][2], this.scriptCommands[this.programCounter][3]), MathUtil.combine(this.scriptCommands[this.programCounter][4], this.scriptCommands[this.programCounter][5]), this.scriptCommands[this.programCounter][6], this.scriptCommands[this.programCounter][7]);
                break;
            case 43:
                this.applyReward((int)this.scriptCommands[this.programCounter][1]);
                break;
            case 44:
                byte[] bossIds = new byte[this.scriptCommands[this.programCounter][1]];
                for (byte i = 0; i < bossIds.length; i++) {
                    bossIds[i] = this.scriptCommands[this.programCounter][2 + i];
                }
                this.startBossBattle(bossIds);
                break;
            case 45:
                this.incrementGlobal(this.scriptCommands[this.programCounter][1]);
                break;
            case 46:
                this.showScore((int)this.scriptCommands[this.programCounter][1]);
                break;
            case 47:
                // Continues only when the world map was just left by confirming a destination;
                // otherwise the script ends here.
                if (this.skipPending) {
                    this.skipPending = false;
                    this.advance();
                } else {
                    this.finishAction();
                }
                break;
            case 48:
                // Remembers the current stage as the map cursor and waits; the opcode 48 tick then
                // runs rollRandomEvent.
                MainGameScreen.getInstance().showWorldMap = true;
                this.currentArea = (byte)Assets.stageIndex;
                this.pause();
                break;
            case 49:
                // Every party member gets the same position and animation.
                for (byte i = 0; i < PartyManager.party.length; i++) {
                    PartyManager.entities[PartyManager.party[i]].setPosition(MathUtil.combine(this.scriptCommands[this.programCounter][1], this.scriptCommands[this.programCounter][2]), MathUtil.combine(this.scriptCommands[this.programCounter][3], this.scriptCommands[this.programCounter][4]));
                    PartyManager.entities[PartyManager.party[i]].setAnimation(this.scriptCommands[this.programCounter][5]);
                }
                this.advance();
                break;
            case 50:
                // The menu is handed to MainCanvas to show and the script halts.
                MainCanvas.getInstance().pendingScene = MenuScreen.getInstance();
                this.halt();
        }
    }

    /**
     * The battle screen is set up before MainGameScreen switches to state 3, and the script halts
     * rather than waits, so another call has to restart it after the battle.
     */
    private void startBossBattle(byte[] bossIds) {
        BattleScreen.getInstance().bossIds = bossIds;
        BattleScreen.getInstance().bossBattle = true;
        BattleScreen.getInstance().screenState = 0;
        BattleScreen.getInstance().subState = 0;
        BattleScreen.getInstance().frameCounter = 0;
        MainGameScreen.getInstance().setState(3);
        this.halt();
    }

    /**
     * The paused tick for opcode 43 drives the screen's input until its HUD closes.
     */
    private void applyReward(int rewardId) {
        InventoryScreen.getInstance().open(0, rewardId);
        this.pause();
    }

    /**
     * Either message is shown and the script waits for it to close; the first message names the
     * item from GameData.nameTable by category and index, followed by the count.
     */
    private void giveItem(int category, int index, int count) {
        if (PartyManager.getInstance().addItem(category, index, count)) {
            MessageBox.getInstance().show("".toCharArray(), (new StringBuffer()).append(GameData.nameTable[category][index]).append("").append(count).toString().toCharArray());
        } else {
            MessageBox.getInstance().show("".toCharArray(), "".toCharArray());
        }
        this.pause();
    }

    /**
     * The byte operand is scaled by 100, so 5 adds and shows 500, and the range is -12800 to
     * 12700.
     */
    private void showScore(int amount) {
        PartyManager.getInstance();
        PartyManager.addGold(amount * 100);
        MessageBox.getInstance().show("".toCharArray(), (new StringBuffer()).append("").append(amount * 100).toString().toCharArray());
        this.pause();
    }

    /**
     * Only a sprite that is collidable and whose extraFlag equals actorId is used; if none
     * matches, it returns without advancing, so programCounter stays on this row.
     */
    private void placeActor(int actorId, int x, int y, int animation, byte data) {
        Sprite sprite = null;
        for (byte i = 0; i < Assets.getInstance().spriteObjects.length; i++) {
            if (Assets.getInstance().spriteObjects[i].collidable && Assets.getInstance().spriteObjects[i].extraFlag == actorId) {
                sprite = Assets.getInstance().spriteObjects[i];
                break;
            }
            // Reached only after the last sprite failed the test.
            if (i == Assets.getInstance().spriteObjects.length - 1) {
                return;
            }
        }

        sprite.setAnimation(animation);
        // The actor id is packed into the data array after the data byte, next to two zero bytes.
        sprite.applyData(new byte[]{0, 0, data, (byte)actorId});
        // A position of (0, 0) means keep the sprite where it is.
        if (x != 0 || y != 0) {
            sprite.setPosition(x, y);
        }
        this.advance();
    }

    /**
     * Seeds the countdown that the opcode 39 tick decrements.
     */
    private void setRegister(byte value) {
        this.scriptRegisters[0] = value;
        this.pause();
    }

    /**
     * Chooses a message style from the speaker code, prefixes a speaker name when there is one,
     * then either waits for the message or also plays an effect over the speaker's sprite.
     */
    private void showMessage(byte speaker, String text) {
        byte style = 0;
        // Codes -6 and -5 map to styles 1 and 2; -4 to -1, 14 and 21 keep their own value; every
        // other code, 1 included, ends with style 0.
        switch (speaker) {
            case -6: 
                style = 1;
                break;
            case -5: 
                style = 2;
                break;
            case -4: 
            case -3: 
            case -2: 
            case -1: 
            case 14: 
            case 21: 
                style = speaker;
                break;
            case 1: 
                style = 0;
        }

        // Positive codes use playerNames[speaker - 1] and codes -1 to -3 use heroNames[-speaker -
        // 1]. Code 2 takes playerNames[1] and code -2 heroNames[1]; code -4 and lower show the
        // text alone.
        if (speaker > 0) {
            MessageBox.getInstance().show(style, (new StringBuffer()).append(getInstance().playerNames[speaker - 1]).append(":").append(text).toString().toCharArray());
        } else if (speaker < 0 && speaker > -4) {
            MessageBox.getInstance().show(style, (new StringBuffer()).append(Assets.heroNames[-speaker - 1]).append(":").append(text).toString().toCharArray());
        } else {
            MessageBox.getInstance().show(style, text.toCharArray());
        }

        // Style 0 means a speaker sprite exists, so spawnActor plays animation 8 over it and
        // pauses; the opcode 2 tick later swaps in animation 10 and waits for the overlay.
        if (style != 0) {
            this.pause();
        } else {
            this.spawnActor(speaker, (byte)8);
        }
    }

    /**
     * Sets up the party's follow route, returns MainGameScreen to state 1 and halts the script.
     */
    private void finishAction() {
        PartyManager.getInstance().setupFollowRoute();
        MainGameScreen.getInstance().setState(1);
        this.halt();
    }

    /**
     * Places the shared gameScene animation 10 left and 27 above the actor sprite and shows it.
     * Register 0 keeps the sprite index, and the pause lets opcode 13 wait out the animation.
     */
    private void spawnActor(byte actorId, byte animation) {
        this.assets.ensureGameScene();
        this.scriptRegisters[0] = this.findActorIndex(actorId);
        this.assets.gameScene.frameDelay = 2;
        this.assets.gameScene.setAnimation(animation);
        this.assets.gameScene.setPosition(this.assets.spriteObjects[this.scriptRegisters[0]].posX - 10, this.assets.spriteObjects[this.scriptRegisters[0]].posY - 27);
        MainGameScreen.getInstance().showEffects = true;
        this.pause();
    }

    /**
     * Sets the animation, optionally centres the camera and shows the sprite, all in one step with
     * no wait.
     */
    private void setActorState(byte actorId, byte animation, byte keepCamera) {
        this.scriptRegisters[0] = this.findActorIndex(actorId);
        this.assets.spriteObjects[this.scriptRegisters[0]].setAnimation(animation);
        if (keepCamera == 0) {
            MainGameScreen.getInstance();
            MainGameScreen.clampCamera(this.assets.spriteObjects[this.scriptRegisters[0]].posX, this.assets.spriteObjects[this.scriptRegisters[0]].posY);
        }
        this.assets.spriteObjects[this.scriptRegisters[0]].setVisible(true);
        this.advance();
    }

    /**
     * Sets the sprite's hidden field to true and continues at once.
     */
    private void activateActor(byte actorId) {
        this.scriptRegisters[0] = this.findActorIndex(actorId);
        this.assets.spriteObjects[this.scriptRegisters[0]].hidden = true;
        this.advance();
    }

    /**
     * Register layout for the timed case: 0 sprite index, 1 and 2 target x and y, 3 direction, 4
     * steps, 5 keepCamera, read each tick by the opcode 10 case of updateTimedStep.
     */
    private void moveActorTo(byte actorId, int x, int y, byte direction, byte steps, byte keepCamera) {
        int index = this.findActorIndex(actorId);
        this.scriptRegisters[0] = index;
        this.assets.spriteObjects[this.scriptRegisters[0]].setVisible(true);
        // Zero steps teleports: the sprite is placed, faced with mode 4 and optionally followed by
        // the camera, then the script continues without waiting.
        if (steps == 0) {
            this.assets.spriteObjects[index].setPosition(x, y);
            if (direction != -1) {
                this.assets.spriteObjects[index].applyDirection(4, direction);
            }
            if (keepCamera == 0) {
                MainGameScreen.getInstance();
                MainGameScreen.clampCamera(x, y);
            }
            this.advance();
        } else {
            this.scriptRegisters[1] = x;
            this.scriptRegisters[2] = y;
            this.scriptRegisters[3] = direction;
            this.scriptRegisters[4] = steps;
            this.scriptRegisters[5] = keepCamera;
            if (direction != -1) {
                // Timed moves face with mode 5 while walking; the tick sets direction 4 when the
                // move ends.
                this.assets.spriteObjects[this.scriptRegisters[0]].applyDirection(5, direction);
            }
            this.pause();
        }
    }

    /**
     * advance() adds one after the offset, so from row 10 an offset of 3 lands on row 14, 0 goes
     * to the next row and -1 repeats this row.
     */
    private void jumpRelative(byte offset) {
        this.programCounter += offset;
        this.advance();
    }

    /**
     * Aims the camera so that (x, y) sits 120 right and 160 down from its corner: at once when
     * steps is 0, otherwise over steps ticks through registers 0 to 2.
     */
    private void setCameraOrWait(int x, int y, byte steps) {
        if (steps == 0) {
            MainGameScreen.cameraX = x - 120;
            MainGameScreen.cameraY = y - 160;
            MainGameScreen.cameraX = MainGameScreen.cameraX < 0 ? 0 : MainGameScreen.cameraX > MapManager.getInstance().width - 240 ? MapManager.getInstance().width - 240 : MainGameScreen.cameraX;
            MainGameScreen.cameraY = MainGameScreen.cameraY < 0 ? 0 : MainGameScreen.cameraY > MapManager.getInstance().height - 320 ? MapManager.getInstance().height - 320 : MainGameScreen.cameraY;
            this.advance();
        } else {
            this.scriptRegisters[0] = x - 120;
            this.scriptRegisters[1] = y - 160;
            this.scriptRegisters[2] = steps;
            this.pause();
        }
    }

    /**
     * Adds amount*1000 to the unit's counter, applies as many level-ups as the counter covers and
     * records a row per event; the paused opcode 19 tick then shows the rows one message at a
     * time.
     */
    private void gainExperience(byte unit, byte amount) {
        // Room for ten rows in total: the experience row plus level-up and new-entry rows.
        this.pendingEvents = new byte[10][3];
        this.pendingEventCount = 0;
        PartyManager.counters[unit] += amount * 1000;
        this.pendingEvents[this.pendingEventCount][0] = 0;
        this.pendingEvents[this.pendingEventCount][1] = unit;
        this.pendingEvents[this.pendingEventCount][2] = amount;
        ++this.pendingEventCount;
        boolean leveledUp = false;
        // Each pass subtracts the cost of the next level, so one large gain can raise several
        // levels; if expForLevel gave 1500 and the counter were 2000, one level would be gained
        // and 500 would carry over.
        while (true) {
            PartyManager.getInstance();
            int needed = PartyManager.expForLevel(unit);
            if (PartyManager.counters[unit] < needed) {
                break;
            }
            PartyManager.counters[unit] -= needed;
            PartyManager.unitLevels[unit]++;
            leveledUp = true;
            this.pendingEvents[this.pendingEventCount][0] = 1;
            this.pendingEvents[this.pendingEventCount][1] = unit;
            this.pendingEvents[this.pendingEventCount][2] = (byte)PartyManager.unitLevels[unit];
            ++this.pendingEventCount;
            // Scans stageValues[unit] from entry 1 for one whose first value equals the new level
            // and stops at the first larger value, so the entries are read as sorted by that
            // value.
            for (byte level = 1; level < Assets.stageValues[unit].length; level++) {
                if (Assets.stageValues[unit][level][0] == PartyManager.unitLevels[unit]) {
                    this.pendingEvents[this.pendingEventCount][0] = 2;
                    this.pendingEvents[this.pendingEventCount][1] = unit;
                    this.pendingEvents[this.pendingEventCount][2] = level;
                    ++this.pendingEventCount;
                    break;
                }
                if (Assets.stageValues[unit][level][0] > PartyManager.unitLevels[unit]) {
                    break;
                }
            }
        }

        // Stats are rebuilt once after all level-ups, and HP and MP are refilled from stat columns
        // 7 and 8.
        if (leveledUp) {
            PartyManager.getInstance();
            PartyManager.buildUnitStats(unit);
            PartyManager.currentHp[unit] = PartyManager.unitStats[unit][7];
            PartyManager.currentMp[unit] = PartyManager.unitStats[unit][8];
        }

        // Starts the display at row 0 for the opcode 19 tick.
        this.scriptRegisters[0] = 0;
        this.pause();
    }

    private void setActorFlag(byte actorId, byte visibleFlag) {
        PartyManager.getInstance();
        PartyManager.removePartyMember(actorId);
        // A flag of 0 keeps the sprite visible after the member leaves the party; any other value
        // hides it.
        this.assets.spriteObjects[this.findActorIndex(actorId)].setVisible(visibleFlag == 0);
        this.advance();
    }

    /**
     * Adds the member to the party and shows the sprite.
     */
    private void wakeActor(byte actorId) {
        PartyManager.getInstance().addPartyMember(actorId);
        this.assets.spriteObjects[this.findActorIndex(actorId)].setVisible(true);
        this.advance();
    }

    /**
     * Tests conditions in order against Assets.progress. A kind of 9 first opens the purchase
     * scene if purchaseCounts[0] is not negative, and with no match any kind other than -1 stores
     * a destination and starts effect -1.
     */
    private void branchOnCondition(byte kind, byte[][] conditions, int x, int y, byte flag) {
        if (kind == 9 && PurchaseScene.purchaseCounts[0] >= 0) {
            PurchaseScene.getInstance().begin(PurchaseScene.codeZero, 2);
            MainGameScreen.getInstance().setState(7);
            this.halt();
        } else {
            for (int i = 0; i < conditions.length; i++) {
                if (Assets.progress[conditions[i][0]] == conditions[i][1]) {
                    if (kind != -1) {
                        // advance() adds one after this, so a match at i lands 2i+1 rows ahead:
                        // from row 10, i = 0 goes to 11 and i = 1 to 13.
                        this.programCounter += i * 2;
                        this.advance();
                        return;
                    }

                    // With kind -1 a match ends the action instead of branching.
                    this.finishAction();
                    return;
                }
            }

            // With kind -1 and no match the script just moves on.
            if (kind == -1) {
                this.advance();
            } else {
                // Saves x, y, flag and kind in Assets and pauses on this row, so the opcode 30
                // tick halts with programCounter 0 once the effect ends.
                this.assets.savedX = x;
                this.assets.savedY = y;
                this.assets.savedDirection = flag;
                this.assets.savedStage = kind;
                this.setTimer(-1);
                this.pause();
            }
        }
    }

    /**
     * Registers match moveActorTo, but 1 and 2 hold fixed per-tick steps that the opcode 32 tick
     * adds unchanged; the move always waits, even with 0 steps.
     */
    private void moveActor(byte actorId, byte stepX, byte stepY, byte direction, byte steps, byte keepCamera) {
        this.scriptRegisters[0] = this.findActorIndex(actorId);
        this.scriptRegisters[1] = stepX;
        this.scriptRegisters[2] = stepY;
        this.scriptRegisters[3] = direction;
        this.scriptRegisters[4] = steps;
        this.scriptRegisters[5] = keepCamera;
        this.assets.spriteObjects[this.scriptRegisters[0]].setVisible(true);
        if (direction != -1) {
            this.assets.spriteObjects[this.scriptRegisters[0]].applyDirection(5, direction);
        }

        this.pause();
    }

    /**
     * Feeds the opcode 31 camera pan: registers 0 and 1 are per-tick steps and register 2 the
     * count.
     */
    private void storeArguments(byte first, byte second, byte third) {
        this.scriptRegisters[0] = first;
        this.scriptRegisters[1] = second;
        this.scriptRegisters[2] = third;
        this.pause();
    }

    /**
     * Both opcode 33 and branchOnCondition use this; the pause hands waiting to the tick of
     * whichever row is current.
     */
    private void setTimer(int effectId) {
        MainCanvas.getInstance().startEffect(effectId);
        this.pause();
    }

    /**
     * Linear search on extraFlag; the first match wins.
     */
    private int findActorIndex(int actorId) {
        for (int i = 0; i < this.assets.spriteObjects.length; i++) {
            if (this.assets.spriteObjects[i].extraFlag == actorId) {
                return i;
            }
        }

        // An id with no sprite falls back to index 0, so callers act on the first sprite instead
        // of failing.
        return 0;
    }

    /**
     * Finds the first opcode 34 row whose conditions all match Assets.progress and resumes after
     * it; with no match, finishAction ends the action.
     */
    public final void seekMatchingBlock() {
        int matched = 0;
        for (int i = 0; i < this.scriptCommands.length; i++) {
            if (this.scriptCommands[i][0] == 34) {
                matched = 1;
                // Unlike the label rows, the count is at offset 1 and the pairs start at offset 2.
                for (int j = 0; j < this.scriptCommands[i][1]; j++) {
                    if (Assets.progress[this.scriptCommands[i][(j << 1) + 2]] != this.scriptCommands[i][(j << 1) + 3]) {
                        matched = 0;
                        break;
                    }
                }

                if (matched != 0) {
                    // Moves to the row after the match and sets the flags by hand, so, unlike
                    // advance(), MainGameScreen's state is not changed.
                    this.programCounter = i;
                    this.paused = false;
                    this.running = true;
                    ++this.programCounter;
                    return;
                }
            }
        }

        this.finishAction();
    }

    /**
     * Progress flags written here and by incrementGlobal are what the label, branch and block
     * searches test.
     */
    private void setGlobal(byte index, byte value) {
        Assets.progress[index] = value;
        this.advance();
    }

    /**
     * Byte increment, so 127 wraps to -128.
     */
    private void incrementGlobal(byte index) {
        Assets.progress[index]++;
        this.advance();
    }

    /**
     * Moves the world-map cursor with keys, then on cancel or confirm closes the map and picks
     * where the script goes next. It does nothing while an overlay is shown.
     */
    private void rollRandomEvent() {
        if (!MainGameScreen.getInstance().showOverlay) {
            // Links are two-way: 2 and 37 by keys 8 and 4, 2 and 3 by keys 2 and 1, 3 and 17 by
            // keys 8 and 4, 3 and 31 by keys 4 and 8, 17 and 37 by keys 1 and 2. Each link is
            // undone by the other key.
            switch (this.currentArea) {
                case 2: 
                    if (MainCanvas.consumeKey(8)) {
                        this.currentArea = 37;
                    } else if (MainCanvas.consumeKey(2)) {
                        this.currentArea = 3;
                    }
                    break;
                case 3: 
                    if (MainCanvas.consumeKey(8)) {
                        this.currentArea = 17;
                    } else if (MainCanvas.consumeKey(4)) {
                        this.currentArea = 31;
                    } else if (MainCanvas.consumeKey(1)) {
                        this.currentArea = 2;
                    }
                    break;
                case 17: 
                    if (MainCanvas.consumeKey(1)) {
                        this.currentArea = 37;
                    } else if (MainCanvas.consumeKey(4)) {
                        this.currentArea = 3;
                    }
                    break;
                case 31: 
                    if (MainCanvas.consumeKey(8)) {
                        this.currentArea = 3;
                    }
                    break;
                case 37: 
                    if (MainCanvas.consumeKey(4)) {
                        this.currentArea = 2;
                    } else if (MainCanvas.consumeKey(2)) {
                        this.currentArea = 17;
                    }
                    break;
                default:
                    break;
            }

            // Keys 16 or 128 confirm and key 256 cancels. Cancelling clears skipPending, so opcode
            // 47 then finishes the action rather than continuing.
            if (!MainCanvas.consumeKey(16) && !MainCanvas.consumeKey(128)) {
                if (MainCanvas.consumeKey(256)) {
                    this.skipPending = false;
                    MainGameScreen.getInstance().releaseWorldMap();
                    MainGameScreen.getInstance().showWorldMap = false;
                    this.seekMatchingBlock();
                }
            } else if (this.currentArea == Assets.stageIndex) {
                this.skipPending = true;
                MainGameScreen.getInstance().releaseWorldMap();
                MainGameScreen.getInstance().showWorldMap = false;
                this.seekMatchingBlock();
            } else {
                // Other areas go through branchOnCondition with no conditions, which stores the
                // area as the saved stage with position (0, 0) and starts effect -1. Area 2 is
                // always open; the rest need a negative progress flag: 4 for area 3, 21 for 17, 28
                // for 31 and 40 for 37.
                switch (this.currentArea) {
                    case 2: 
                        this.skipPending = true;
                        MainGameScreen.getInstance().releaseWorldMap();
                        this.branchOnCondition((byte)2, new byte[][]{}, 0, 0, (byte)0);
                        MainGameScreen.getInstance().showWorldMap = false;
                        break;
                    case 3: 
                        // Without the flag a message is shown and the map stays open.
                        if (Assets.progress[4] < 0) {
                            this.skipPending = true;
                            MainGameScreen.getInstance().releaseWorldMap();
                            this.branchOnCondition((byte)3, new byte[][]{}, 0, 0, (byte)0);
                            MainGameScreen.getInstance().showWorldMap = false;
                        } else {
                            MessageBox.getInstance().show(1, "该场景未解开".toCharArray());
                        }
                        break;
                    case 17: 
                        if (Assets.progress[21] < 0) {
                            this.skipPending = true;
                            MainGameScreen.getInstance().releaseWorldMap();
                            this.branchOnCondition((byte)17, new byte[][]{}, 0, 0, (byte)0);
                            MainGameScreen.getInstance().showWorldMap = false;
                        } else {
                            MessageBox.getInstance().show(1, "该场景未解开".toCharArray());
                        }
                        break;
                    case 31: 
                        if (Assets.progress[28] < 0) {
                            this.skipPending = true;
                            MainGameScreen.getInstance().releaseWorldMap();
                            this.branchOnCondition((byte)31, new byte[][]{}, 0, 0, (byte)0);
                            MainGameScreen.getInstance().showWorldMap = false;
                        } else {
                            MessageBox.getInstance().show(1, "该场景未解开".toCharArray());
                        }
                        break;
                    case 37: 
                        if (Assets.progress[40] < 0) {
                            this.skipPending = true;
                            MainGameScreen.getInstance().releaseWorldMap();
                            this.branchOnCondition((byte)37, new byte[][]{}, 0, 0, (byte)0);
                            MainGameScreen.getInstance().showWorldMap = false;
                        } else {
                            MessageBox.getInstance().show(1, "该场景未解开".toCharArray());
                        }
                }
            }
        }
    }
}
