/*
 * Runs a turn-based battle screen as a lazily created singleton that the caller drives with update
 * and render once per frame. screenState picks the phase. A ten-step loader builds party sprites
 * and stats from PartyManager, monsters from random templates or boss files, images, and a
 * y-sorted sprite list. State 1 grows every living unit's gauge until one passes 800; then
 * updatePlayerMenu runs a party member's menu, targeting and animations in state 2, or
 * updateUnitTurn runs a monster's automatic turn in state 3. Monster HP lives in unitStats and
 * party HP in PartyManager.currentHp, while unitBuffs and enemyBuffs hold per-unit effects whose
 * slot 0 value -1 marks a defeated unit. When one side is wiped out, setScreen(5) fills
 * actionQueue with experience, level-ups and loot, state 5 shows them one message at a time, and
 * release frees everything before control returns to MainGameScreen.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state sits in fields of one shared instance, so the sub-state machines in update and
 * the drawing code in render read and write the same arrays. frameCounter in particular is reused
 * as loader step, phase counter, display timer or flag, depending on screenState and subState.
 */
public final class BattleScreen implements GameScreen {
    /**
     * Holds the x and y of effectSprites[0], saved when a skill's first effect phase starts. When
     * the second phase is played per target, the sprite is put back at the first target even if
     * the first phase moved it to a fixed screen point.
     */
    private short[] stepCounts = new short[2];
    /**
     * contains scans this table to choose how a skill animation id plays. A listed id plays once
     * on effectSprites[0] at a fixed point with showEffect set; any other id plays on each
     * target's own effect sprite.
     */
    public static final byte[] emptyBytes = new byte[0];
    /**
     * Maps Assets.stageIndex to the number used in the background path that loadImages builds.
     * With 50 entries, stageIndex must stay within 0 to 49; for example stageIndex 9 reads entry 3
     * and loads /f/bg3.
     */
    private final byte[] tierTable = new byte[]{1, 1, 1, 2, 2, 2, 2, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
    public Image background;
    private boolean showEffect = false;
    /**
     * Labels used by drawMenu. Entry 0 marks a locked skill row, entries 1 and 2 prefix the
     * required level and the MP cost, and entries 3 to 7 are fallback descriptions picked by a
     * skill's targeting type when its own description is null or empty.
     */
    public final String[] skillLabels = new String[]{"", "", "", "\u5df1\u8eab\u589e\u76ca\u6280\u80fd", "\u5355\u4f53\u4f24\u5bb3\u6280\u80fd", "\u7fa4\u4f53\u4f24\u5bb3\u6280\u80fd", "\u5355\u4f53\u589e\u76ca\u6280\u80fd", "\u7fa4\u4f53\u589e\u76ca\u6280\u80fd", ""};
    private String hint = "";
    /**
     * Top-level phase: 0 loading, 1 gauges filling, 2 party turn, 3 monster turn, 5 result
     * messages, 6 and 8 hand input and drawing to PurchaseScene, 7 waits for a key to leave to the
     * menu. Inside this class it changes only through setScreen, which also zeroes subState and
     * frameCounter.
     */
    public byte screenState = 0;
    /**
     * Step within the current screenState. During state 2 it is normally changed through setState,
     * which resets frameCounter. The flee path writes it directly so that frameCounter keeps the
     * flee outcome as a flag.
     */
    public byte subState = 0;
    /**
     * Outcome of the latest single hit or per-turn HP change. [0] is the drawDamage kind (0 plain
     * number, 1 critical, 2 miss) and [1] the amount. renderBattle or renderResult draws it while
     * the matching sub-state counts frames.
     */
    public short[] lastResult = new short[2];
    /**
     * Shared counter. It is the loader step in state 0, the animation phase (0, 1, then 2 and up)
     * in effect sub-states, a 20-frame display timer, the flee outcome in sub-state 8, and the
     * height that damage numbers have risen.
     */
    public int frameCounter = 0;
    private Image buffIcon;
    public Image[] portraits;
    public Image[] icons;
    public Image attackIcon;
    public boolean battleOver;
    /**
     * Result messages built by buildActionList, one row of four bytes each. [0] is the type (0
     * experience, 1 level up, 2 new skill, 3 item added, 4 item that addItem refused, 5 gold) and
     * the other bytes are its arguments. actionCount counts the filled rows, and subState walks
     * them in state 5.
     */
    public byte[][] actionQueue;
    public byte actionCount = 0;
    /**
     * Render-driven tick that cycles 0 to 31 in drawBattleBackground. animTick >> 4 (0 or 1) makes
     * the selected markers bob by a pixel, the upper half 16 to 31 shows buff icons so they blink,
     * and odd values trigger the special-attack shake in sub-state 12.
     */
    public byte animTick = 0;
    /**
     * Per-monster and per-hero marker flags, sized 3 so that each side holds at most three units.
     * drawUnits rebuilds both each frame from the current sub-state before drawing the gauge
     * markers.
     */
    public boolean[] selectedUnit = new boolean[3];
    public boolean[] highlighted = new boolean[3];
    public boolean bossBattle = false;
    /**
     * bossIds must be set, with bossBattle true, before the loader reaches frame 6. bossFlags
     * holds each boss's experience multiplier, and bossScripts holds its reward rows of (kind, id,
     * amount).
     */
    public byte[] bossIds;
    public byte[] bossFlags;
    public short[][][] bossScripts;
    // The unit* fields below hold the monsters, the enemy* fields the party.
    public String[] unitNames;
    /**
     * Per-monster stats: [0] template or boss id, [1] level, [2] gauge speed and attack, [3]
     * percent chance of a plain attack, [4] hit, [5] crit, [6] magic attack, [7] magic defense,
     * [8] current HP, [9] max HP, [10] plain-attack power, [11] defense, [12] skill power, [13]
     * row in Assets.levelStats.
     */
    public short[][] unitStats;
    /**
     * Per-party-member stats from PartyManager.buildUnitStats. Index [1] drives gauge speed and
     * attack, [7] and [8] cap HP and MP, [9] feeds the charge meter, and [4], [5], [6], [11] to
     * [14] enter the damage formulas.
     */
    public short[][] enemyStats;
    /**
     * Turn gauges. applyFatigue raises them each frame in state 1, a unit acts once its gauge
     * passes 800, and the gauge is reset to 0 after the unit acts.
     */
    public short[] unitFatigue;
    public short[] enemyFatigue;
    public Sprite2 skillMenu;
    public Sprite[] monsterUnits;
    public Sprite[] heroUnits;
    public Sprite[] allSprites;
    /**
     * Home positions of monsters and party members. Sprites that step forward to attack are put
     * back here when the swing ends.
     */
    public short[][] unitPos;
    public short[][] enemyPos;
    /**
     * One effect sprite per possible target, sized to the larger side. Entry 0 also plays effects
     * at a fixed screen point. The sprites sit in allSprites and stay invisible until a skill
     * shows them.
     */
    public Sprite[] effectSprites;
    /**
     * Targets of the action in progress, one row per target. [0] is the side (0 a party member in
     * heroUnits, 1 a monster), [1] the index on that side, [2] the drawDamage kind and [3] the
     * amount. targetCount gives the number of valid rows.
     */
    public short[][] pendingTargets;
    public byte targetCount = 0;
    /**
     * Per-unit effects as [unit][slot][value, turns left]. Slot 0 value -1 marks a defeated unit.
     * Slot 1 is a percentage of max HP added each turn, negative for damage. Slots 2 and 5 to 6
     * are percentage multipliers, where 0 means none, and slots 3 and 4 are flat additions to hit
     * and crit.
     */
    private short[][][] unitBuffs;
    private short[][][] enemyBuffs;
    /**
     * Index into heroUnits of the party member taking the turn, or of the one a monster is
     * hitting. unitIndex is the acting or targeted monster.
     */
    public byte enemyIndex = 0;
    public byte unitIndex = 0;
    /**
     * True when the acting member's PartyManager.minStepRecord has reached 100. It unlocks menu
     * option 7, and renderBattle animates that option while it is set.
     */
    public boolean canUseSkill = false;
    /**
     * Shared limit for two lists. In the skill list it is the number of unlocked skill rows; in
     * the item list it is the count of inventory entries before the first empty one.
     */
    public byte maxSkillIndex;
    public byte menuY = 93;
    /**
     * Scroll state of the skill list. cursorIndex c selects stageValues row c + 1, and the item
     * list reuses cursorIndex as the inventory row.
     */
    private byte menuLen;
    private byte scrollTop;
    private byte cursorIndex;
    private static BattleScreen instance;
    /**
     * Monster formation offsets from the screen centre (120, 160), indexed [count - 1][slot]; two
     * monsters sit at (65, 160) and (55, 210). Entry [2][1] is also the fixed point (45, 181)
     * where full-screen party effects play.
     */
    private final byte[][][] gridOffsets = {{{-60, 20}}, {{-55, 0}, {-65, 50}}, {{-50, -20}, {-75, 20}, {-50, 60}}};
    /**
     * Party formation offsets, mirrored to the right of centre. For a party of two, member 1
     * stands at (185, 210).
     */
    private final byte[][][] positionTable = {{{60, 20}}, {{55, 0}, {65, 50}}, {{50, -20}, {75, 20}, {50, 60}}};
    /**
     * Per-member icon list rebuilt by updateBuffFlags: [0] is the count (0 to 3) and [1..count]
     * are frame numbers in the 14-pixel-wide buffIcon strip.
     */
    private byte[][] iconSlots;
    /**
     * Offset by which every sprite is currently displaced by the shake. It must be subtracted
     * again before new offsets are applied or the special attack ends.
     */
    private byte[] shakeOffset = new byte[2];
    /**
     * Set for the duration of the special attack. It replaces the background with a black fill and
     * goes with the sprite shake.
     */
    private boolean effectActive = false;

    private BattleScreen() {
    }

    /**
     * Creates the single instance on first use. Battle data persists between calls until release
     * clears it.
     */
    public static BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    /**
     * Applies the percentage in buff slot 2, where 0 means none: a stat of 40 with a buff of 50
     * gives 40 * 50 / 100 = 20. applyFatigue uses the same pair for gauge growth, and
     * updateUnitTurn uses it in the hit roll.
     */
    private int getAttack(int i) {
        if (this.unitBuffs[i][2][0] == 0) {
            return this.unitStats[i][2];
        }
        return (this.unitStats[i][2] * this.unitBuffs[i][2][0]) / 100;
    }

    /**
     * Flat hit value, the buff in slot 3 added to stat 4. A party attack subtracts it from its
     * percent chance to land.
     */
    private int getHit(int i) {
        return this.unitBuffs[i][3][0] + this.unitStats[i][4];
    }

    /**
     * Flat crit chance in percent, the buff in slot 4 added to stat 5. It is compared against a
     * roll from 0 to 99.
     */
    private int getCrit(int i) {
        return this.unitBuffs[i][4][0] + this.unitStats[i][5];
    }

    /**
     * Stat 6 scaled by the percentage in buff slot 5, where 0 means unmodified. Every monster
     * damage formula uses this value as its attack factor.
     */
    private int getMagicAttack(int i) {
        if (this.unitBuffs[i][5][0] == 0) {
            return this.unitStats[i][6];
        }
        return (this.unitStats[i][6] * this.unitBuffs[i][5][0]) / 100;
    }

    /**
     * Stat 7 scaled by the percentage in slot 6, where 0 means unmodified. It is the divisor in
     * party normal hits, skills and the special attack.
     */
    private int getMagicDefense(int i) {
        if (this.unitBuffs[i][6][0] == 0) {
            return this.unitStats[i][7];
        }
        return (this.unitStats[i][7] * this.unitBuffs[i][6][0]) / 100;
    }

    /**
     * Party-side version of getAttack, reading enemyStats[i][1] and buff slot 2. Its result drives
     * the party's plain-attack hit chance.
     */
    private int getEnemyAttack(int i) {
        if (this.enemyBuffs[i][2][0] == 0) {
            return this.enemyStats[i][1];
        }
        return (this.enemyStats[i][1] * this.enemyBuffs[i][2][0]) / 100;
    }

    /**
     * Party-side flat hit, slot 3 plus enemyStats[i][2]. It is subtracted from a monster's hit
     * chance.
     */
    private int getEnemyHit(int i) {
        return this.enemyBuffs[i][3][0] + this.enemyStats[i][2];
    }

    /**
     * Party-side crit chance, slot 4 plus enemyStats[i][3], compared against a 0 to 99 roll.
     */
    private int getEnemyCrit(int i) {
        return this.enemyBuffs[i][4][0] + this.enemyStats[i][3];
    }

    /**
     * enemyStats[i][4] scaled by buff slot 5. It is the attack factor for party hits, skills and
     * the special attack.
     */
    private int getEnemyMagicAttack(int i) {
        if (this.enemyBuffs[i][5][0] == 0) {
            return this.enemyStats[i][4];
        }
        return (this.enemyStats[i][4] * this.enemyBuffs[i][5][0]) / 100;
    }

    /**
     * enemyStats[i][6] scaled by buff slot 6. It lowers the damage of monster skills and normal
     * hits.
     */
    private int getEnemyMagicDefense(int i) {
        if (this.enemyBuffs[i][6][0] == 0) {
            return this.enemyStats[i][6];
        }
        return (this.enemyStats[i][6] * this.enemyBuffs[i][6][0]) / 100;
    }

    /**
     * Scans the member's stageValues rows from the last down and stops at the first whose required
     * level ([0]) is at most the member's level. For required levels {0, 1, 5, 10} at level 7, row
     * 2 matches, so maxSkillIndex is 2 and only cursor rows 0 and 1 (skills 1 and 2) can be cast.
     * If no row qualifies, the pass at row 0 sets it to 0.
     */
    private void updateUnitLevel(int i) {
        for (byte length = (byte) (Assets.stageValues[PartyManager.party[i]].length - 1); length >= 0; length--) {
            if (Assets.stageValues[PartyManager.party[i]][length][0] <= PartyManager.unitLevels[PartyManager.party[i]]) {
                this.maxSkillIndex = length;
                return;
            } else if (length == 0) {
                this.maxSkillIndex = 0;
            }
        }
    }

    /**
     * Draws a rising combat number above a sprite. The y of posY - 60 - frameCounter climbs one
     * pixel per frame as the caller's counter grows, and i3 shifts x, with -15 used for monsters.
     * Kind 0 is a plain number, 1 a critical with the larger digit set, 2 a miss image with no
     * number, and 3 a number with another glyph. Any other kind, such as 4, draws nothing.
     */
    private void drawDamage(Graphics graphics, Sprite sprite, int i, int i2, int i3) {
        switch (i) {
            case 0:
                // A negative per-turn HP change arrives here as kind 0, so only its size is
                // printed, next to the glyph.
                if (i2 < 0) {
                    i2 = -i2;
                }
                Painter.drawImageClipped(graphics, Assets.numberImages[1], 83, 0, 7, 7, 0, (sprite.posX + i3) - 7, (sprite.posY - 60) - this.frameCounter);
                Painter.drawNumber(graphics, i2, sprite.posX + i3, (sprite.posY - 60) - this.frameCounter, 1, 0);
                return;
            case 1:
                Painter.drawImageClipped(graphics, Assets.numberImages[0], 132, 0, 12, 14, 0, (sprite.posX + i3) - 16, (sprite.posY - 60) - this.frameCounter);
                Painter.drawNumber(graphics, i2, (sprite.posX + i3) - 4, (sprite.posY - 60) - this.frameCounter, 0, 0);
                return;
            case 2:
                Painter.drawImageClipped(graphics, Assets.numberImages[0], 144, 0, 39, 14, 0, (sprite.posX + i3) - 17, (sprite.posY - 60) - this.frameCounter);
                return;
            case 3:
                Painter.drawImageClipped(graphics, Assets.numberImages[1], 76, 0, 7, 8, 0, (sprite.posX + i3) - 7, (sprite.posY - 60) - this.frameCounter);
                Painter.drawNumber(graphics, i2, sprite.posX + i3, (sprite.posY - 60) - this.frameCounter, 1, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Drops references to images, sprites and per-battle arrays so that they can be collected.
     * Boss arrays are cleared only in boss battles, so bossIds must be supplied again before the
     * next one. Afterwards the screen must go through the state 0 loader again before any unit
     * array is touched.
     */
    public final void release() {
        this.background = null;
        this.buffIcon = null;
        if (this.portraits != null) {
            for (int i = 0; i < this.portraits.length; i++) {
                this.portraits[i] = null;
            }
            this.portraits = null;
        }
        if (this.icons != null) {
            for (int i2 = 0; i2 < this.icons.length; i2++) {
                this.icons[i2] = null;
            }
            this.icons = null;
        }
        this.attackIcon = null;
        this.actionQueue = null;
        if (this.bossBattle) {
            this.bossIds = null;
            this.bossFlags = null;
            this.bossScripts = null;
        }
        this.unitNames = null;
        this.unitStats = null;
        this.enemyStats = null;
        this.unitFatigue = null;
        this.enemyFatigue = null;
        this.skillMenu = null;
        if (this.monsterUnits != null) {
            for (int i3 = 0; i3 < this.monsterUnits.length; i3++) {
                this.monsterUnits[i3] = null;
            }
            this.monsterUnits = null;
        }
        if (this.heroUnits != null) {
            for (int i4 = 0; i4 < this.heroUnits.length; i4++) {
                this.heroUnits[i4] = null;
            }
            this.heroUnits = null;
        }
        if (this.allSprites != null) {
            for (int i5 = 0; i5 < this.allSprites.length; i5++) {
                this.allSprites[i5] = null;
            }
            this.allSprites = null;
        }
        this.unitPos = null;
        this.enemyPos = null;
        this.effectSprites = null;
        this.unitBuffs = null;
        this.enemyBuffs = null;
    }

    /**
     * Does nothing; all battle resources are built step by step by the state 0 loader inside
     * update.
     */
    public final void load() {
    }

    /**
     * Draws by screenState: the loading page, the party turn, the monster turn, a plain black page
     * in state 7, the purchase scene in states 6 and 8, and otherwise only the battlefield. Any
     * open message box is drawn last, on top.
     */
    public final void render(Graphics graphics) {
        switch (this.screenState) {
            case 0:
                Painter.fillBlock(graphics, 0, 0, 240, 320, 0);
                Painter.drawLabel(graphics, "\u9b54\u5973\u4f20II-\u516d\u9053\u8f6e\u56de", 120, 5, 17, 16439945);
                graphics.setColor(16777215);
                // Characters per line of the tip text, found by integer division of 230 pixels by
                // the glyph width. With a width of 12 that gives 19, so character 20 lands on row
                // 1, column 1.
                byte b = (byte) (230 / UiConstants.cjkCharWidth);
                for (byte b2 = 0; b2 < MainGameScreen.tipTexts[MainGameScreen.tipIndex].length; b2 = (byte) (b2 + 1)) {
                    graphics.drawChar(MainGameScreen.tipTexts[MainGameScreen.tipIndex][b2], (UiConstants.cjkCharWidth * (b2 % b)) + 5, UiConstants.fontHeight + 10 + (UiConstants.fontHeight * (b2 / b)), 20);
                }
                // The loader advances frameCounter once per frame up to 10, so this shows 0% to
                // 100% in steps of 10.
                Painter.drawLabel(graphics, new StringBuffer().append("").append(this.frameCounter * 10).append("%").toString(), 235, 317 - UiConstants.fontHeight, 24, 3689850);
                break;
            case 2:
                renderBattle(graphics);
                break;
            case 3:
                renderResult(graphics);
                break;
            case 7:
                Painter.fillBlock(graphics, 0, 0, 240, 320, 0);
                Painter.drawLabel(graphics, "", 120, 160, 65, 16777215);
                break;
            case 6:
            case 8:
                PurchaseScene.getInstance().render(graphics);
                break;
            default:
                drawBattleBackground(graphics);
                break;
        }
        if (MainGameScreen.getInstance().showOverlay) {
            MessageBox.getInstance().render(graphics);
        }
    }

    /**
     * Advances animTick, then draws the backdrop, the y-sorted sprites, any centre effect, the top
     * hint bar, the gauge markers and the bottom party panel. The order sets the layering, so
     * later items cover earlier ones.
     */
    private void drawBattleBackground(Graphics graphics) {
        // Wraps at 31, so animTick >> 4 toggles between 0 and 1 every 16 rendered frames.
        if (this.animTick + 1 > 31) {
            this.animTick = (byte) 0;
        } else {
            this.animTick = (byte) (this.animTick + 1);
        }
        if (this.effectActive) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.drawImage(this.background, 0, 30, 0);
        }
        drawSprites(graphics);
        // The centre effect is drawn again after all sprites so that it lies over every unit. It
        // is made visible only for this call, so the sorted pass in drawSprites skips it.
        if (this.showEffect) {
            this.effectSprites[0].setVisible(true);
            this.effectSprites[0].renderAbsolute(graphics);
            this.effectSprites[0].setVisible(false);
        }
        Painter.drawPanel(graphics, 0, 0, 240, 30, 0);
        Painter.drawLabel(graphics, this.hint, 6, 15 - UiConstants.centerOffset, 20, 16777215);
        drawUnits(graphics);
        Painter.drawPanel(graphics, 0, 250, 240, 70, 1);
        // Buff icons appear only while animTick is 16 to 31, which makes them blink with a
        // 32-frame period.
        if (this.animTick > 15) {
            updateBuffFlags();
            drawBuffIcons(graphics);
        }
        // Portraits and stat bars are spaced 73 pixels apart, one column per party slot.
        for (byte b = 0; b < PartyManager.party.length; b = (byte) (b + 1)) {
            graphics.drawImage(this.portraits[b], 22 + (73 * b), 253, 0);
            Painter.drawStatBars(graphics, InventoryScreen.gemImage, 12 + (73 * b), 275, PartyManager.party[b]);
        }
    }

    /**
     * Draws the icons that updateBuffFlags listed for each living member in a row 14 pixels per
     * icon. The start shifts 7 pixels left per extra icon to keep the row centred: one icon at
     * column + 36, two at + 29, three at + 22.
     */
    private void drawBuffIcons(Graphics graphics) {
        for (byte b = 0; b < this.heroUnits.length; b = (byte) (b + 1)) {
            if (this.enemyBuffs[b][0][0] != -1) {
                for (byte b2 = 1; b2 <= this.iconSlots[b][0]; b2 = (byte) (b2 + 1)) {
                    switch (this.iconSlots[b][0]) {
                        case 1:
                            Painter.drawImageClipped(graphics, this.buffIcon, 14 * this.iconSlots[b][b2], 0, 14, 13, 0, (73 * b) + 36, 240);
                            break;
                        case 2:
                            Painter.drawImageClipped(graphics, this.buffIcon, 14 * this.iconSlots[b][b2], 0, 14, 13, 0, (73 * b) + 29 + ((b2 - 1) * 14), 240);
                            break;
                        case 3:
                            Painter.drawImageClipped(graphics, this.buffIcon, 14 * this.iconSlots[b][b2], 0, 14, 13, 0, (73 * b) + 22 + ((b2 - 1) * 14), 240);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the marker flags for this frame from the current sub-state, then draws each living
     * unit's marker along the gauge bar. In sub-states 3 to 5 of the party turn, the chosen
     * monster is marked. In target sub-states, every pendingTargets row is marked. Otherwise only
     * the acting member is marked, and outside state 2 nothing is.
     */
    private void drawUnits(Graphics graphics) {
        Painter.drawPanel(graphics, 65, 60, 110, 8, 0);
        switch (this.screenState) {
            case 2:
                graphics.setColor(65280);
                switch (this.subState) {
                    case 3:
                    case 4:
                    case 5:
                        for (byte b4 = 0; b4 < this.monsterUnits.length; b4 = (byte) (b4 + 1)) {
                            this.selectedUnit[b4] = false;
                        }
                        this.selectedUnit[this.unitIndex] = true;
                        break;
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        for (byte b = 0; b < this.heroUnits.length; b = (byte) (b + 1)) {
                            this.highlighted[b] = false;
                        }
                        for (byte b2 = 0; b2 < this.monsterUnits.length; b2 = (byte) (b2 + 1)) {
                            this.selectedUnit[b2] = false;
                        }
                        for (byte b3 = 0; b3 < this.targetCount; b3 = (byte) (b3 + 1)) {
                            switch (this.pendingTargets[b3][0]) {
                                case 0:
                                    this.highlighted[this.pendingTargets[b3][1]] = true;
                                    break;
                                case 1:
                                    this.selectedUnit[this.pendingTargets[b3][1]] = true;
                                    // For monster targets, the acting member stays marked too, so
                                    // the caster remains visible while it aims.
                                    this.highlighted[this.enemyIndex] = true;
                                    break;
                            }
                        }
                        break;
                    default:
                        for (byte b5 = 0; b5 < this.monsterUnits.length; b5 = (byte) (b5 + 1)) {
                            this.selectedUnit[b5] = false;
                        }
                        for (byte b6 = 0; b6 < this.heroUnits.length; b6 = (byte) (b6 + 1)) {
                            this.highlighted[b6] = false;
                        }
                        this.highlighted[this.enemyIndex] = true;
                        break;
                }
                break;
            default:
                for (byte b7 = 0; b7 < this.heroUnits.length; b7 = (byte) (b7 + 1)) {
                    this.highlighted[b7] = false;
                }
                for (byte b8 = 0; b8 < this.monsterUnits.length; b8 = (byte) (b8 + 1)) {
                    this.selectedUnit[b8] = false;
                }
                break;
        }
        // turn gauge markers, position grows with accumulated fatigue
        for (byte b9 = 0; b9 < this.monsterUnits.length; b9 = (byte) (b9 + 1)) {
            if (this.unitBuffs[b9][0][0] != -1) {
                // Clamping at 800 keeps the marker inside the bar: 800 >> 3 is 100 pixels past x
                // 70, and a gauge of 400 sits at x 120.
                short s = this.unitFatigue[b9] > 800 ? 800 : this.unitFatigue[b9];
                if (this.selectedUnit[b9]) {
                    // A selected monster uses icons[5] and bobs one pixel with animTick; an
                    // unselected one uses icons[4] at a fixed y.
                    graphics.drawImage(this.icons[5], 70 + (s >> 3), 70 + (this.animTick >> 4) + -2, 17);
                } else {
                    graphics.drawImage(this.icons[4], 70 + (s >> 3), 68, 17);
                }
            }
        }
        for (byte b10 = 0; b10 < this.heroUnits.length; b10 = (byte) (b10 + 1)) {
            if (this.enemyBuffs[b10][0][0] != -1) {
                short s2 = this.enemyFatigue[b10] > 800 ? (short) 800 : this.enemyFatigue[b10];
                if (this.highlighted[b10]) {
                    // A rounded block is drawn behind a marked member's icon. The colour set
                    // earlier in this method applies only while screenState is 2.
                    graphics.fillRoundRect(64 + (s2 >> 3), 70 + (this.animTick >> 4) + -27, 12, 16, 10, 10);
                    graphics.drawImage(this.icons[PartyManager.party[b10]], 70 + (s2 >> 3), 70 + (this.animTick >> 4) + -10, 33);
                } else {
                    graphics.drawImage(this.icons[PartyManager.party[b10]], 70 + (s2 >> 3), 60, 33);
                }
            }
        }
    }

    /**
     * Adds each living unit's speed to its gauge, scaled by the slot 2 buff when it is set. A unit
     * takes the turn once its gauge passes 800 and also beats the highest gauge already chosen
     * this frame (s). Monsters are checked first and the test is strict, so a member must exceed
     * the highest qualifying monster, and a tie goes to the monster.
     */
    private void applyFatigue() {
        short s = 0;
        for (byte b = 0; b < this.monsterUnits.length; b = (byte) (b + 1)) {
            if (this.unitBuffs[b][0][0] != -1) {
                if (this.unitBuffs[b][2][0] != 0) {
                    short[] sArr = this.unitFatigue;
                    sArr[b] = (short) (sArr[b] + ((this.unitStats[b][2] * this.unitBuffs[b][2][0]) / 100));
                } else {
                    short[] sArr2 = this.unitFatigue;
                    sArr2[b] = (short) (sArr2[b] + this.unitStats[b][2]);
                }
                // Several units may pass 800 in the same frame. Each new leader calls setScreen
                // again, so the last and highest one decides between states 3 and 2.
                if (this.unitFatigue[b] > 800 && this.unitFatigue[b] > s) {
                    s = this.unitFatigue[b];
                    setScreen((byte) 3);
                    this.unitIndex = b;
                }
            }
        }
        for (byte b2 = 0; b2 < this.heroUnits.length; b2 = (byte) (b2 + 1)) {
            if (this.enemyBuffs[b2][0][0] != -1) {
                if (this.enemyBuffs[b2][2][0] != 0) {
                    short[] sArr3 = this.enemyFatigue;
                    sArr3[b2] = (short) (sArr3[b2] + ((this.enemyStats[b2][1] * this.enemyBuffs[b2][2][0]) / 100));
                } else {
                    short[] sArr4 = this.enemyFatigue;
                    sArr4[b2] = (short) (sArr4[b2] + ((byte) this.enemyStats[b2][1]));
                }
                if (this.enemyFatigue[b2] > 800 && this.enemyFatigue[b2] > s) {
                    s = this.enemyFatigue[b2];
                    setScreen((byte) 2);
                    this.enemyIndex = b2;
                }
            }
        }
    }

    /**
     * Advances and draws every sprite in allSprites order, which sortSprites keeps sorted by y so
     * that lower units cover higher ones.
     */
    private void drawSprites(Graphics graphics) {
        for (int i = 0; i < this.allSprites.length; i++) {
            this.allSprites[i].updateAnimation();
            this.allSprites[i].renderAbsolute(graphics);
        }
    }

    /**
     * Selection sort on posY, ascending. Attacking sprites move, so it runs after every party or
     * monster update. The + 1 added to posY when a sprite steps up to its target places the
     * attacker in front of that target.
     */
    private void sortSprites() {
        for (byte b = 0; b < this.allSprites.length - 1; b = (byte) (b + 1)) {
            byte b2 = b;
            for (byte b3 = (byte) (b + 1); b3 < this.allSprites.length; b3 = (byte) (b3 + 1)) {
                if (this.allSprites[b3].posY < this.allSprites[b2].posY) {
                    b2 = b3;
                }
            }
            if (b2 != b) {
                Sprite sprite = this.allSprites[b];
                this.allSprites[b] = this.allSprites[b2];
                this.allSprites[b2] = sprite;
            }
        }
    }

    /**
     * Runs one frame of the current phase. While a message box is open it is updated at the end,
     * unless InventoryScreen has a confirmation pending. State 7 and the last loader step return
     * early and skip that update.
     */
    public final void update() {
        // Any pressed key marks the inventory view for redraw.
        if (MainCanvas.keys != 0) {
            InventoryScreen.getInstance().dirty = true;
        }
        switch (this.screenState) {
            case 0:
                // loading runs one step per frame
                switch (this.frameCounter) {
                    case 0:
                        MainCanvas.getInstance().fastMode = true;
                        MainCanvas.getInstance().effectActive = false;
                        MainGameScreen.getInstance().showOverlay = false;
                        Sound.stopMusic();
                        break;
                    case 1:
                        System.gc();
                        break;
                    // Non-boss battles draw monster templates from Assets.statValues, which must
                    // be loaded before initRandomUnits runs in the next step. initHeroes must run
                    // first because initSprites sizes its arrays from both sides.
                    case 5:
                        if (!this.bossBattle && Assets.statValues == null) {
                            Assets.getInstance().loadMdStats();
                        }
                        initHeroes();
                        break;
                    case 6:
                        if (this.bossBattle) {
                            initUnitsFromBoss();
                        } else {
                            initRandomUnits();
                        }
                        break;
                    case 7:
                        loadImages();
                        break;
                    case 8:
                        initSprites();
                        break;
                    case 9:
                        // Flattens monsters, party members and effect sprites into one list, then
                        // sorts it by y so that drawSprites can paint it in a single pass.
                        this.allSprites = new Sprite[this.monsterUnits.length + this.heroUnits.length + this.effectSprites.length];
                        byte b = 0;
                        for (int i = 0; i < this.monsterUnits.length; i++) {
                            this.allSprites[b] = this.monsterUnits[i];
                            b = (byte) (b + 1);
                        }
                        for (int i2 = 0; i2 < this.heroUnits.length; i2++) {
                            this.allSprites[b] = this.heroUnits[i2];
                            b = (byte) (b + 1);
                        }
                        for (int i3 = 0; i3 < this.effectSprites.length; i3++) {
                            this.allSprites[b] = this.effectSprites[i3];
                            b = (byte) (b + 1);
                        }
                        sortSprites();
                        System.gc();
                        break;
                    // Step 10 returns before the increment; setScreen has already zeroed
                    // frameCounter for state 1.
                    case 10:
                        MainCanvas.getInstance().fastMode = false;
                        setScreen((byte) 1);
                        Sound.playTrack((byte) 3);
                        return;
                }
                this.frameCounter++;
                break;
            case 1:
                applyFatigue();
                break;
            case 2:
                updatePlayerMenu();
                break;
            case 3:
                updateUnitTurn();
                break;
            case 5:
                if (!MainGameScreen.getInstance().showOverlay) {
                    // battleOver is true when every monster fell. The queued reward rows are then
                    // shown one per update in which no message box is open.
                    if (this.battleOver) {
                        if (this.subState < this.actionCount) {
                            switch (this.actionQueue[this.subState][0]) {
                                case 0:
                                    int randomInRange = MathUtil.combine(this.actionQueue[this.subState][2], this.actionQueue[this.subState][3]);
                                    if (this.bossBattle) {
                                        // computeActions stores the experience before the boss
                                        // multiplier, so the display multiplies by 10 to match the
                                        // amount actually added.
                                        randomInRange *= 10;
                                    }
                                    MessageBox.getInstance().show(new StringBuffer().append(Assets.heroNames[this.actionQueue[this.subState][1]]).append("").toString().toCharArray(), new StringBuffer().append("").append(randomInRange).toString().toCharArray());
                                    break;
                                case 1:
                                    MessageBox.getInstance().show(new StringBuffer().append(Assets.heroNames[this.actionQueue[this.subState][1]]).append("").toString().toCharArray(), new StringBuffer().append("").append(this.actionQueue[this.subState][2]).append("").toString().toCharArray());
                                    break;
                                case 2:
                                    MessageBox.getInstance().show(new StringBuffer().append(Assets.heroNames[this.actionQueue[this.subState][1]]).append("").toString().toCharArray(), Assets.stageNames[this.actionQueue[this.subState][1]][this.actionQueue[this.subState][2]].toCharArray());
                                    break;
                                case 3:
                                    MessageBox.getInstance().show("".toCharArray(), new StringBuffer().append(GameData.nameTable[this.actionQueue[this.subState][1]][this.actionQueue[this.subState][2]]).append("").append(this.actionQueue[this.subState][3]).toString().toCharArray());
                                    break;
                                case 4:
                                    MessageBox.getInstance().show("\u80cc\u5305\u5df2\u6ee1,\u65e0\u6cd5\u83b7\u5f97\uff1a".toCharArray(), new StringBuffer().append(GameData.nameTable[this.actionQueue[this.subState][1]][this.actionQueue[this.subState][2]]).append("").append(this.actionQueue[this.subState][3]).toString().toCharArray());
                                    break;
                                case 5:
                                    MessageBox.getInstance().show("".toCharArray(), new StringBuffer().append("").append(MathUtil.combine(this.actionQueue[this.subState][1], this.actionQueue[this.subState][2])).toString().toCharArray());
                                    break;
                            }
                            this.subState = (byte) (this.subState + 1);
                        } else {
                            // After the last row, the fade starts and resources are released. A
                            // boss battle then hands control back to the script player through
                            // MainGameScreen state 6; an ordinary battle returns to state 1.
                            MainCanvas.getInstance().startEffect(1);
                            release();
                            if (this.bossBattle) {
                                MainGameScreen.getInstance().setState(6);
                                Sound.stopMusic();
                                Sound.playTrack((byte) 1);
                                ScriptPlayer.getInstance().advance();
                            } else {
                                MainGameScreen.getInstance().setState(1);
                                Sound.stopMusic();
                                Sound.playTrack((byte) 1);
                            }
                        }
                    } else {
                        // The party lost. Sub-state 0 shows a message, 1 opens the purchase scene
                        // in state 6, and 2, which is reached when that scene ends, moves to state
                        // 7.
                        switch (this.subState) {
                            case 0:
                                MessageBox.getInstance().show(1, "".toCharArray());
                                this.subState = (byte) 1;
                                break;
                            case 1:
                                PurchaseScene.getInstance().begin(PurchaseScene.codeFive, 1);
                                setScreen((byte) 6);
                                break;
                            case 2:
                                setScreen((byte) 7);
                                break;
                        }
                    }
                }
                break;
            case 6:
                // When PurchaseScene.update reports that it is finished, control comes back to
                // state 5 at sub-state 2, so the next update moves on to state 7.
                if (!PurchaseScene.getInstance().update()) {
                    setScreen((byte) 5);
                    this.subState = (byte) 2;
                }
                break;
            case 7:
                // Waits for key code 144. The battle, the loaded stats and the world are then
                // cleared, and MenuScreen becomes the pending scene; the early return skips the
                // message box update.
                if (MainCanvas.consumeKey(144)) {
                    release();
                    Sound.stopMusic();
                    Assets.getInstance();
                    Assets.clearStats();
                    Assets.getInstance().clearWorld();
                    MainCanvas.getInstance().pendingScene = MenuScreen.getInstance();
                    InventoryScreen.getInstance().dirty = true;
                }
                return;
            case 8:
                if (!PurchaseScene.getInstance().update()) {
                    setScreen((byte) 2);
                }
                break;
            default:
                break;
        }
        if (InventoryScreen.getInstance().confirmPending) {
            return;
        }
        if (MainGameScreen.getInstance().showOverlay) {
            MessageBox.getInstance().update();
        }
    }

    /**
     * Runs one frame of a monster's automatic turn. Sub-state 0 ticks its effects, 1 chooses a
     * plain attack or a skill, 3 and 4 play the swing and apply the hit, 5 plays a skill in three
     * phases, 2 shows a per-turn HP change, and 6 ends the turn.
     */
    private void updateUnitTurn() {
        switch (this.subState) {
            case 0:
                // Buffs in slots 2 to 6 lose one turn each. When none is left the value drops to
                // 0, which every stat getter reads as no buff.
                for (byte b = 2; b < this.unitBuffs[this.unitIndex].length; b = (byte) (b + 1)) {
                    if (this.unitBuffs[this.unitIndex][b][0] != 0) {
                        short[] sArr = this.unitBuffs[this.unitIndex][b];
                        sArr[1] = (short) (sArr[1] - 1);
                        if (this.unitBuffs[this.unitIndex][b][1] <= 0) {
                            this.unitBuffs[this.unitIndex][b][0] = 0;
                        }
                    }
                }
                if (this.unitBuffs[this.unitIndex][1][0] != 0) {
                    this.lastResult[0] = 0;
                    // The slot 1 effect is a percentage of max HP. For example, max HP 200 with
                    // -10 gives 200 * -10 / 100 = -20, added to current HP. The result is clamped
                    // to 0 to max, and reaching 0 marks the monster defeated before it can act.
                    this.lastResult[1] = (short) ((this.unitStats[this.unitIndex][9] * this.unitBuffs[this.unitIndex][1][0]) / 100);
                    short[] sArr2 = this.unitStats[this.unitIndex];
                    sArr2[8] = (short) (sArr2[8] + this.lastResult[1]);
                    if (this.unitStats[this.unitIndex][8] <= 0) {
                        this.unitStats[this.unitIndex][8] = 0;
                        this.unitBuffs[this.unitIndex][0][0] = -1;
                    } else if (this.unitStats[this.unitIndex][8] > this.unitStats[this.unitIndex][9]) {
                        this.unitStats[this.unitIndex][8] = this.unitStats[this.unitIndex][9];
                    }
                    short[] sArr3 = this.unitBuffs[this.unitIndex][1];
                    sArr3[1] = (short) (sArr3[1] - 1);
                    if (this.unitBuffs[this.unitIndex][1][1] <= 0) {
                        this.unitBuffs[this.unitIndex][1][1] = 0;
                        this.unitBuffs[this.unitIndex][1][0] = 0;
                    }
                    this.frameCounter = 0;
                    this.subState = (byte) 2;
                    this.monsterUnits[this.unitIndex].setAnimation(4);
                    break;
                }
                this.subState = (byte) 1;
                break;
            case 1:
                // Stat 3 is the percent chance of a plain attack; on any other roll the monster
                // uses its levelStats skill.
                if (MathUtil.randomInRange(0, 99) < this.unitStats[this.unitIndex][3]) {
                    this.enemyIndex = (byte) MathUtil.randomInRange(0, this.heroUnits.length - 1);
                    // Starts at a random member and steps forward cyclically to the first living
                    // one. The step count is bounded by the party size, so a wiped party cannot
                    // loop forever.
                    for (byte b2 = 0; b2 < this.heroUnits.length && this.enemyBuffs[this.enemyIndex][0][0] == -1; b2 = (byte) (b2 + 1)) {
                        this.enemyIndex = (byte) (this.enemyIndex + 1);
                        if (this.enemyIndex >= this.heroUnits.length) {
                            this.enemyIndex = (byte) 0;
                        }
                    }
                    // The attacker moves to the target's spot one pixel lower, so that after
                    // sorting it is drawn in front of the target.
                    this.monsterUnits[this.unitIndex].setPosition(this.heroUnits[this.enemyIndex].posX, this.heroUnits[this.enemyIndex].posY + 1);
                    this.monsterUnits[this.unitIndex].setAnimation(1);
                    this.subState = (byte) 3;
                    break;
                }
                // levelStats[skill][1] selects the targeting: 3 hits one random living member, 4
                // hits every living member. Each target's damage is fixed now and applied when the
                // effect ends.
                switch (Assets.levelStats[this.unitStats[this.unitIndex][13]][1]) {
                    case 3:
                        this.targetCount = (byte) 1;
                        this.pendingTargets[0][0] = 0;
                        this.pendingTargets[0][1] = (byte) MathUtil.randomInRange(0, this.heroUnits.length - 1);
                        byte b3 = 0;
                        for (; b3 < this.heroUnits.length && this.enemyBuffs[this.pendingTargets[0][1]][0][0] == -1; b3 = (byte) (b3 + 1)) {
                            short[] sArr4 = this.pendingTargets[0];
                            sArr4[1] = (short) (sArr4[1] + 1);
                            if (this.pendingTargets[0][1] >= this.heroUnits.length) {
                                this.pendingTargets[0][1] = (short) 0;
                            }
                        }
                        // no living target found: the skill hits nobody
                        if (b3 < this.heroUnits.length) {
                            this.effectSprites[0].setPosition(this.heroUnits[this.pendingTargets[0][1]].posX, this.heroUnits[this.pendingTargets[0][1]].posY + 1);
                            this.pendingTargets[0][2] = 0;
                            // Damage = magic attack * stat 12 / (target magic defense +
                            // enemyStats[13] * enemyStats[12] / 100), then scaled by 90 to 110
                            // percent. For 50 * 20 = 1000 over 30 + 10 * 50 / 100 = 35, the result
                            // is 28, which becomes 25 to 30.
                            this.pendingTargets[0][3] = (short) ((((getMagicAttack(this.unitIndex) * this.unitStats[this.unitIndex][12]) / (getEnemyMagicDefense(this.pendingTargets[0][1]) + ((this.enemyStats[this.pendingTargets[0][1]][13] * this.enemyStats[this.pendingTargets[0][1]][12]) / 100))) * MathUtil.randomInRange(90, 110)) / 100);
                        }
                        break;
                    case 4:
                        this.targetCount = (byte) 0;
                        for (byte b4 = 0; b4 < this.heroUnits.length; b4 = (byte) (b4 + 1)) {
                            if (this.enemyBuffs[b4][0][0] != -1) {
                                this.pendingTargets[this.targetCount][0] = 0;
                                this.pendingTargets[this.targetCount][1] = (short) b4;
                                this.pendingTargets[this.targetCount][2] = 0;
                                this.pendingTargets[this.targetCount][3] = (short) ((((getMagicAttack(this.unitIndex) * this.unitStats[this.unitIndex][12]) / (getEnemyMagicDefense(b4) + ((this.enemyStats[b4][13] * this.enemyStats[b4][12]) / 100))) * MathUtil.randomInRange(90, 110)) / 100);
                                this.effectSprites[this.targetCount].setPosition(this.heroUnits[b4].posX, this.heroUnits[b4].posY + 1);
                                this.targetCount = (byte) (this.targetCount + 1);
                            }
                        }
                        break;
                }
                this.monsterUnits[this.unitIndex].setAnimation(3);
                this.subState = (byte) 5;
                this.frameCounter = 0;
                break;
            case 2:
                this.frameCounter++;
                // The per-turn HP number stays on screen for 20 frames before the turn goes on.
                if (this.frameCounter > 20) {
                    this.frameCounter = 0;
                    if (this.unitBuffs[this.unitIndex][0][0] == -1) {
                        this.monsterUnits[this.unitIndex].setAnimation(5);
                        // Finds the first living monster and returns to the gauges. If the scan
                        // reaches the last index without one, all monsters are defeated, and the
                        // party wins with battleOver true.
                        for (byte b5 = 0; b5 < this.monsterUnits.length; b5 = (byte) (b5 + 1)) {
                            if (this.unitBuffs[b5][0][0] != -1) {
                                setScreen((byte) 1);
                                break;
                            }
                            if (b5 == this.monsterUnits.length - 1) {
                                this.battleOver = true;
                                setScreen((byte) 5);
                            }
                        }
                    } else {
                        this.subState = (byte) 1;
                    }
                }
                break;
            case 3:
                if (this.monsterUnits[this.unitIndex].isLastFrame()) {
                    this.monsterUnits[this.unitIndex].setAnimation(2);
                    // Hit chance in percent = attack + 65 - the target's hit. An attack of 10
                    // against a hit of 15 lands on rolls 0 to 59, which is 60 percent.
                    if (MathUtil.randomInRange(0, 99) < (getAttack(this.unitIndex) + 65) - getEnemyHit(this.enemyIndex)) {
                        this.heroUnits[this.enemyIndex].setAnimation(4);
                        if (MathUtil.randomInRange(0, 99) < getCrit(this.unitIndex)) {
                            this.lastResult[0] = 1;
                            // A critical divides magic attack * stat 10 by the target's
                            // enemyStats[12] + 1, so the target's magic defense is left out. Party
                            // HP is floored at 0.
                            this.lastResult[1] = (short) ((((getMagicAttack(this.unitIndex) * this.unitStats[this.unitIndex][10]) / (this.enemyStats[this.enemyIndex][12] + 1)) * MathUtil.randomInRange(90, 110)) / 100);
                            short[] sArr5 = PartyManager.currentHp;
                            byte b6 = PartyManager.party[this.enemyIndex];
                            sArr5[b6] = (short) (sArr5[b6] - this.lastResult[1]);
                            if (PartyManager.currentHp[PartyManager.party[this.enemyIndex]] < 0) {
                                PartyManager.currentHp[PartyManager.party[this.enemyIndex]] = 0;
                            }
                        } else {
                            this.lastResult[0] = 0;
                            // A normal hit divides by enemyStats[12] plus the target's buffed
                            // magic defense, then scales by 90 to 110 percent.
                            this.lastResult[1] = (short) ((((getMagicAttack(this.unitIndex) * this.unitStats[this.unitIndex][10]) / (this.enemyStats[this.enemyIndex][12] + getEnemyMagicDefense(this.enemyIndex))) * MathUtil.randomInRange(90, 110)) / 100);
                            short[] sArr6 = PartyManager.currentHp;
                            byte b7 = PartyManager.party[this.enemyIndex];
                            sArr6[b7] = (short) (sArr6[b7] - this.lastResult[1]);
                            if (PartyManager.currentHp[PartyManager.party[this.enemyIndex]] < 0) {
                                PartyManager.currentHp[PartyManager.party[this.enemyIndex]] = 0;
                            }
                        }
                    } else {
                        // A miss leaves HP untouched; drawDamage kind 2 shows the miss image.
                        this.heroUnits[this.enemyIndex].setAnimation(0);
                        this.lastResult[0] = 2;
                        this.lastResult[1] = 0;
                    }
                    this.subState = (byte) 4;
                    this.frameCounter = 0;
                }
                break;
            case 4:
                this.frameCounter++;
                if (this.monsterUnits[this.unitIndex].isLastFrame()) {
                    this.monsterUnits[this.unitIndex].setAnimation(0);
                    this.monsterUnits[this.unitIndex].setPosition(this.unitPos[this.unitIndex][0], this.unitPos[this.unitIndex][1]);
                    // Party HP at exactly 0 marks the member defeated, which is why every damage
                    // path clamps negative HP to 0.
                    if (PartyManager.currentHp[PartyManager.party[this.enemyIndex]] == 0) {
                        this.heroUnits[this.enemyIndex].setAnimation(5);
                        this.enemyBuffs[this.enemyIndex][0][0] = -1;
                    } else {
                        this.heroUnits[this.enemyIndex].setAnimation(0);
                        if (this.lastResult[1] != 0) {
                            // A member who took damage gains charge of enemyStats[9] - level / 6,
                            // capped at 100. For example 20 - 30 / 6 = 15 per hit. At 100 the
                            // special attack is unlocked.
                            PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] = (short) (PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] + (this.enemyStats[this.enemyIndex][9] - (PartyManager.unitLevels[PartyManager.party[this.enemyIndex]] / 6)));
                            if (PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] > 100) {
                                PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] = (short) 100;
                            }
                        }
                    }
                    this.frameCounter = 0;
                    this.subState = (byte) 6;
                }
                break;
            case 5:
                // Phase 0 waits for the cast animation. It then saves effectSprites[0]'s position
                // and starts animation id * 2, either once at the centre with showEffect or on
                // every target's effect sprite.
                if (this.frameCounter == 0) {
                    if (this.monsterUnits[this.unitIndex].isLastFrame()) {
                        this.monsterUnits[this.unitIndex].setAnimation(0);
                        this.frameCounter++;
                        this.stepCounts[0] = (short) this.effectSprites[0].posX;
                        this.stepCounts[1] = (short) this.effectSprites[0].posY;
                        if (contains(Assets.levelStats[this.unitStats[this.unitIndex][13]][0] << 1)) {
                            this.effectSprites[0].setPosition(120, 160);
                            this.effectSprites[0].setAnimation(Assets.levelStats[this.unitStats[this.unitIndex][13]][0] << 1);
                            this.effectSprites[0].setVisible(true);
                            this.showEffect = true;
                        } else {
                            for (byte b8 = 0; b8 < this.targetCount; b8 = (byte) (b8 + 1)) {
                                this.effectSprites[b8].setAnimation(Assets.levelStats[this.unitStats[this.unitIndex][13]][0] << 1);
                                this.effectSprites[b8].setVisible(true);
                            }
                        }
                    }
                    break;
                }
                // Phase 1 starts when the first animation of effectSprites[0] ends. Targets play
                // their hurt animation while animation id * 2 + 1 runs, either once at the centre
                // or per target from the saved position.
                if (this.frameCounter == 1) {
                    if (this.effectSprites[0].isLastFrame()) {
                        this.showEffect = false;
                        this.frameCounter++;
                        if (contains((Assets.levelStats[this.unitStats[this.unitIndex][13]][0] << 1) + 1)) {
                            for (byte b12 = 0; b12 < this.targetCount; b12 = (byte) (b12 + 1)) {
                                this.effectSprites[b12].setVisible(false);
                                this.heroUnits[this.pendingTargets[b12][1]].setAnimation(4);
                            }
                            this.effectSprites[0].setAnimation((Assets.levelStats[this.unitStats[this.unitIndex][13]][0] << 1) + 1);
                            this.effectSprites[0].setVisible(true);
                            this.showEffect = true;
                            this.effectSprites[0].setPosition(120, 160);
                        } else {
                            this.effectSprites[0].setPosition(this.stepCounts[0], this.stepCounts[1]);
                            for (byte b13 = 0; b13 < this.targetCount; b13 = (byte) (b13 + 1)) {
                                this.effectSprites[b13].setAnimation((Assets.levelStats[this.unitStats[this.unitIndex][13]][0] << 1) + 1);
                                this.effectSprites[b13].setVisible(true);
                                this.heroUnits[this.pendingTargets[b13][1]].setAnimation(4);
                            }
                        }
                    }
                    break;
                }
                // From phase 2 onward, frameCounter keeps climbing so that renderResult can float
                // the numbers. When the second animation ends, every target's charge, damage,
                // possible debuff and defeat are applied together.
                this.frameCounter++;
                if (this.effectSprites[0].isLastFrame()) {
                    this.showEffect = false;
                    short s = this.unitStats[this.unitIndex][13];
                    short s2 = Assets.levelStats[s][2];
                    for (byte b9 = 0; b9 < this.targetCount; b9 = (byte) (b9 + 1)) {
                        byte b10 = PartyManager.party[this.pendingTargets[b9][1]];
                        this.effectSprites[b9].setVisible(false);
                        PartyManager.minStepRecord[b10] = (short) (PartyManager.minStepRecord[b10] + (this.enemyStats[this.pendingTargets[b9][1]][9] - (PartyManager.unitLevels[b10] / 6)));
                        if (PartyManager.minStepRecord[b10] > 100) {
                            PartyManager.minStepRecord[b10] = (short) 100;
                        }
                        short[] sArr7 = PartyManager.currentHp;
                        sArr7[b10] = (short) (sArr7[b10] - this.pendingTargets[b9][3]);
                        // The debuff lands when a 0 to 99 roll falls below levelStats[skill][3].
                        if (MathUtil.randomInRange(0, 99) < Assets.levelStats[s][3]) {
                            // A bfValues row is (turns, pair count, then slot and value pairs).
                            // The row {3, 2, 2, 50, 6, 70} sets slot 2 to 50 and slot 6 to 70 on
                            // the target, each for 3 turns.
                            for (byte b11 = 0; b11 < Assets.bfValues[s2][1]; b11 = (byte) (b11 + 1)) {
                                this.enemyBuffs[this.pendingTargets[b9][1]][Assets.bfValues[s2][2 + (b11 << 1)]][0] = Assets.bfValues[s2][3 + (b11 << 1)];
                                this.enemyBuffs[this.pendingTargets[b9][1]][Assets.bfValues[s2][2 + (b11 << 1)]][1] = Assets.bfValues[s2][0];
                            }
                        }
                        if (PartyManager.currentHp[b10] <= 0) {
                            PartyManager.currentHp[b10] = 0;
                            this.enemyBuffs[this.pendingTargets[b9][1]][0][0] = -1;
                            this.heroUnits[this.pendingTargets[b9][1]].setAnimation(5);
                        } else {
                            this.heroUnits[this.pendingTargets[b9][1]].setAnimation(0);
                        }
                    }
                    this.subState = (byte) 6;
                    this.frameCounter = 0;
                }
                break;
            case 6:
                // The monster's gauge restarts at 0, so it must fill past 800 again before this
                // monster acts next.
                this.unitFatigue[this.unitIndex] = 0;
                // The loop continues only while members are defeated. Reaching the last index that
                // way means the whole party fell, and state 5 runs with battleOver false.
                for (int i = 0; i < this.enemyBuffs.length && this.enemyBuffs[i][0][0] == -1; i++) {
                    if (i == this.enemyBuffs.length - 1) {
                        this.battleOver = false;
                        setScreen((byte) 5);
                        return;
                    }
                }
                setScreen((byte) 1);
                break;
        }
        sortSprites();
    }

    /**
     * Runs one frame of a party member's turn. Sub-state 0 ticks effects, 1 is the command menu,
     * and 3 to 5 are the plain attack. 7, 10 and 11 are skills, 13 to 15 items, 16, 6 and 12 the
     * special attack, 8 fleeing, and 9 the end-of-turn check.
     */
    private void updatePlayerMenu() {
        switch (this.subState) {
            case 0:
                // Effect slots 2 to 6 lose one turn; expired ones fall back to 0.
                for (byte b = 2; b < this.enemyBuffs[this.enemyIndex].length; b = (byte) (b + 1)) {
                    if (this.enemyBuffs[this.enemyIndex][b][0] != 0) {
                        short[] sArr = this.enemyBuffs[this.enemyIndex][b];
                        sArr[1] = (short) (sArr[1] - 1);
                        if (this.enemyBuffs[this.enemyIndex][b][1] <= 0) {
                            this.enemyBuffs[this.enemyIndex][b][0] = 0;
                        }
                    }
                }
                // Without a slot 1 effect the menu opens at once. The menu sprite is centred, and
                // the special option is enabled only when the charge has reached 100.
                if (this.enemyBuffs[this.enemyIndex][1][0] == 0) {
                    this.skillMenu.setVisible(true);
                    this.skillMenu.setPosition(120, 160);
                    if (PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] >= 100) {
                        this.canUseSkill = true;
                    } else {
                        this.canUseSkill = false;
                    }
                    setHint(2);
                    setState(1);
                    break;
                }
                this.lastResult[0] = 0;
                // The per-turn change is a percentage of max HP enemyStats[7]. HP is clamped to 0
                // to max, and 0 marks the member defeated before the 20-frame display in sub-state
                // 2.
                this.lastResult[1] = (short) ((this.enemyStats[this.enemyIndex][7] * this.enemyBuffs[this.enemyIndex][1][0]) / 100);
                short[] sArr2 = PartyManager.currentHp;
                byte b2 = PartyManager.party[this.enemyIndex];
                sArr2[b2] = (short) (sArr2[b2] + this.lastResult[1]);
                if (PartyManager.currentHp[PartyManager.party[this.enemyIndex]] <= 0) {
                    PartyManager.currentHp[PartyManager.party[this.enemyIndex]] = 0;
                    this.enemyBuffs[this.enemyIndex][0][0] = -1;
                } else if (PartyManager.currentHp[PartyManager.party[this.enemyIndex]] > this.enemyStats[this.enemyIndex][7]) {
                    PartyManager.currentHp[PartyManager.party[this.enemyIndex]] = this.enemyStats[this.enemyIndex][7];
                }
                short[] sArr3 = this.enemyBuffs[this.enemyIndex][1];
                sArr3[1] = (short) (sArr3[1] - 1);
                if (this.enemyBuffs[this.enemyIndex][1][1] <= 0) {
                    this.enemyBuffs[this.enemyIndex][1][0] = 0;
                }
                setState(2);
                break;
            case 1:
                if (MainCanvas.consumeKey(8)) {
                    // skillMenu.animation is the highlighted option, from 2 to 7. Each key code
                    // moves along a fixed map between options, and option 7 is reached only from 3
                    // by key code 8 while canUseSkill is true.
                    switch (this.skillMenu.animation) {
                        case 2:
                        case 4:
                        case 5:
                            setHint(3);
                            break;
                        case 3:
                            if (this.canUseSkill) {
                                setHint(7);
                            }
                            break;
                        case 6:
                            setHint(2);
                            break;
                    }
                } else if (MainCanvas.consumeKey(4)) {
                    switch (this.skillMenu.animation) {
                        case 2:
                        case 4:
                        case 5:
                            setHint(6);
                            break;
                        case 3:
                            setHint(2);
                            break;
                        case 7:
                            setHint(3);
                            break;
                    }
                } else if (MainCanvas.consumeKey(2)) {
                    switch (this.skillMenu.animation) {
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            setHint(4);
                            break;
                        case 5:
                            setHint(2);
                            break;
                    }
                } else if (MainCanvas.consumeKey(1)) {
                    switch (this.skillMenu.animation) {
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            setHint(5);
                            break;
                        case 4:
                            setHint(2);
                            break;
                    }
                } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    switch (this.skillMenu.animation) {
                        case 2:
                            // A plain attack preselects the last living monster and lists its
                            // name, level and HP in the hint.
                            for (byte b3 = (byte) (this.monsterUnits.length - 1); b3 >= 0; b3 = (byte) (b3 - 1)) {
                                if (this.unitBuffs[b3][0][0] != -1) {
                                    this.unitIndex = b3;
                                    break;
                                }
                            }
                            setState(3);
                            break;
                        case 3:
                            this.cursorIndex = (byte) 0;
                            this.scrollTop = (byte) 0;
                            // Works out how many skill rows the member's level unlocks before the
                            // list opens.
                            updateUnitLevel(this.enemyIndex);
                            setState(7);
                            break;
                        case 4:
                            PartyManager.getInstance();
                            // The item list shows the sorted category 0 inventory. Its length is
                            // the index of the first entry with id 0, or the full array length
                            // when none is empty.
                            PartyManager.sortInventory(0);
                            this.maxSkillIndex = (byte) PartyManager.inventory[0].length;
                            for (byte b3 = 0; b3 < PartyManager.inventory[0].length; b3 = (byte) (b3 + 1)) {
                                if (PartyManager.inventory[0][b3][0] == 0) {
                                    this.maxSkillIndex = b3;
                                    break;
                                }
                            }
                            this.cursorIndex = (byte) 0;
                            setState(13);
                            break;
                        case 5:
                            InventoryScreen.getInstance().open(1, 0);
                            setState(17);
                            break;
                        case 6:
                            // Fleeing fails in every boss battle. Otherwise it succeeds on a roll
                            // below 40, which is stored in frameCounter as 1; a failure is stored
                            // as 2. subState is set directly so that flag survives until sub-state
                            // 8 reads it.
                            if (this.bossBattle || MathUtil.randomInRange(0, 99) >= 40) {
                                MessageBox.getInstance().show(1, new char[0]);
                                this.frameCounter = 2;
                            } else {
                                MessageBox.getInstance().show(1, new char[0]);
                                this.frameCounter = 1;
                            }
                            this.subState = (byte) 8;
                            break;
                        case 7:
                            setState(16);
                            this.targetCount = (byte) 0;
                            // The special attack targets every living monster and waits for
                            // confirmation in sub-state 16.
                            for (byte b4 = 0; b4 < this.monsterUnits.length; b4 = (byte) (b4 + 1)) {
                                if (this.unitBuffs[b4][0][0] != -1) {
                                    this.pendingTargets[this.targetCount][0] = 1;
                                    this.pendingTargets[this.targetCount][1] = (short) b4;
                                    this.targetCount = (byte) (this.targetCount + 1);
                                }
                            }
                            break;
                    }
                }
                break;
            case 2:
                this.frameCounter++;
                if (this.frameCounter > 20) {
                    this.frameCounter = 0;
                    if (this.enemyBuffs[this.enemyIndex][0][0] == -1) {
                        this.heroUnits[this.enemyIndex].setAnimation(5);
                        for (byte b5 = 0; b5 < this.heroUnits.length; b5 = (byte) (b5 + 1)) {
                            if (this.enemyBuffs[b5][0][0] != -1) {
                                setScreen((byte) 1);
                                break;
                            }
                            if (b5 == this.heroUnits.length - 1) {
                                this.battleOver = false;
                                setScreen((byte) 5);
                            }
                        }
                        break;
                    }
                    this.skillMenu.setVisible(true);
                    this.skillMenu.setPosition(120, 160);
                    if (PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] >= 100) {
                        this.canUseSkill = true;
                    } else {
                        this.canUseSkill = false;
                    }
                    setHint(2);
                    setState(1);
                }
                break;
            case 3:
                if (MainCanvas.consumeKey(8)) {
                    // Steps the target forward cyclically, skipping defeated monsters. The loop
                    // runs at most once per monster, so with one living monster it settles back on
                    // it.
                    for (byte b5 = 0; b5 < this.monsterUnits.length; b5 = (byte) (b5 + 1)) {
                        this.unitIndex = (byte) (this.unitIndex + 1);
                        if (this.unitIndex >= this.monsterUnits.length) {
                            this.unitIndex = (byte) 0;
                        }
                        if (this.unitBuffs[this.unitIndex][0][0] != -1) {
                            this.hint = new StringBuffer().append(this.unitNames[this.unitIndex]).append("").append(this.unitStats[this.unitIndex][1]).append("").append(this.unitStats[this.unitIndex][8]).append("]").toString();
                            break;
                        }
                    }
                } else if (MainCanvas.consumeKey(4)) {
                    for (byte b6 = 0; b6 < this.monsterUnits.length; b6 = (byte) (b6 + 1)) {
                        this.unitIndex = (byte) (this.unitIndex - 1);
                        if (this.unitIndex < 0) {
                            this.unitIndex = (byte) (this.monsterUnits.length - 1);
                        }
                        if (this.unitBuffs[this.unitIndex][0][0] != -1) {
                            this.hint = new StringBuffer().append(this.unitNames[this.unitIndex]).append("").append(this.unitStats[this.unitIndex][1]).append("").append(this.unitStats[this.unitIndex][8]).append("]").toString();
                            break;
                        }
                    }
                } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    // The member walks to the chosen monster, one pixel lower so that it sorts in
                    // front, and swings in sub-state 4.
                    this.heroUnits[this.enemyIndex].setPosition(this.monsterUnits[this.unitIndex].posX, this.monsterUnits[this.unitIndex].posY + 1);
                    this.heroUnits[this.enemyIndex].setAnimation(1);
                    setState(4);
                } else if (MainCanvas.consumeKey(256)) {
                    setState(1);
                }
                break;
            case 4:
                if (this.heroUnits[this.enemyIndex].isLastFrame()) {
                    this.heroUnits[this.enemyIndex].setAnimation(2);
                    // Hit chance = the member's attack + 65 - the monster's hit.
                    if (MathUtil.randomInRange(0, 99) < (getEnemyAttack(this.enemyIndex) + 65) - getHit(this.unitIndex)) {
                        this.monsterUnits[this.unitIndex].setAnimation(4);
                        if (MathUtil.randomInRange(0, 99) < getEnemyCrit(this.enemyIndex)) {
                            this.lastResult[0] = 1;
                            // A critical multiplies magic attack by enemyStats[11] + 1 and divides
                            // by the monster's stat 11 alone. A normal hit divides by that stat
                            // plus the monster's buffed magic defense, then scales by 90 to 110
                            // percent.
                            this.lastResult[1] = (short) ((((getEnemyMagicAttack(this.enemyIndex) * (this.enemyStats[this.enemyIndex][11] + 1)) / this.unitStats[this.unitIndex][11]) * MathUtil.randomInRange(90, 110)) / 100);
                            short[] sArr4 = this.unitStats[this.unitIndex];
                            sArr4[8] = (short) (sArr4[8] - this.lastResult[1]);
                            if (this.unitStats[this.unitIndex][8] < 0) {
                                this.unitStats[this.unitIndex][8] = 0;
                            }
                        } else {
                            this.lastResult[0] = 0;
                            this.lastResult[1] = (short) ((((getEnemyMagicAttack(this.enemyIndex) * (this.enemyStats[this.enemyIndex][11] + 1)) / (getMagicDefense(this.unitIndex) + this.unitStats[this.unitIndex][11])) * MathUtil.randomInRange(90, 110)) / 100);
                            short[] sArr5 = this.unitStats[this.unitIndex];
                            sArr5[8] = (short) (sArr5[8] - this.lastResult[1]);
                            if (this.unitStats[this.unitIndex][8] < 0) {
                                this.unitStats[this.unitIndex][8] = 0;
                            }
                        }
                    } else {
                        this.monsterUnits[this.unitIndex].setAnimation(0);
                        this.lastResult[0] = 2;
                        this.lastResult[1] = 0;
                    }
                    setState(5);
                }
                break;
            case 5:
                this.frameCounter++;
                if (this.heroUnits[this.enemyIndex].isLastFrame()) {
                    this.heroUnits[this.enemyIndex].setAnimation(0);
                    this.heroUnits[this.enemyIndex].setPosition(this.enemyPos[this.enemyIndex][0], this.enemyPos[this.enemyIndex][1]);
                    // Monster HP of exactly 0 marks it defeated. The check for a won battle then
                    // happens in sub-state 9.
                    if (this.unitStats[this.unitIndex][8] == 0) {
                        this.monsterUnits[this.unitIndex].setAnimation(5);
                        this.unitBuffs[this.unitIndex][0][0] = -1;
                    } else {
                        this.monsterUnits[this.unitIndex].setAnimation(0);
                    }
                    setState(9);
                }
                break;
            case 6:
                if (MainCanvas.consumeKey(256)) {
                    setState(16);
                    break;
                }
                if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                    for (byte b7 = 0; b7 < this.targetCount; b7 = (byte) (b7 + 1)) {
                        this.pendingTargets[b7][2] = 0;
                        // Special damage = enemyStats[5] * (1 + level / 5) * magic attack / (the
                        // target's magic defense + stat 11), with no random spread. For 5 * (1 +
                        // 20 / 5) * 40 = 1000 over 20 + 5, the result is 40.
                        this.pendingTargets[b7][3] = (short) ((this.enemyStats[this.enemyIndex][5] * (1 + (PartyManager.unitLevels[PartyManager.party[this.enemyIndex]] / 5)) * getEnemyMagicAttack(this.enemyIndex)) / (getMagicDefense(this.pendingTargets[b7][1]) + this.unitStats[this.pendingTargets[b7][1]][11]));
                        this.effectSprites[b7].setPosition(this.monsterUnits[this.pendingTargets[b7][1]].posX, this.monsterUnits[this.pendingTargets[b7][1]].posY + 1);
                    }
                    // Using the special empties the charge. effectActive turns the backdrop black
                    // and starts the shake that sub-state 12 undoes at the end.
                    PartyManager.minStepRecord[PartyManager.party[this.enemyIndex]] = (short) 0;
                    this.heroUnits[this.enemyIndex].setAnimation(3);
                    this.effectActive = true;
                    setState(12);
                    this.stepCounts[0] = (short) this.effectSprites[0].posX;
                    this.stepCounts[1] = (short) this.effectSprites[0].posY;
                }
                break;
            case 7:
                if (MainGameScreen.getInstance().showOverlay) {
                    MessageBox.getInstance().update();
                } else if (MainCanvas.consumeKey(4)) {
                    this.cursorIndex = (byte) (this.cursorIndex + 1);
                    // Cursor row c maps to stageValues row c + 1, so the highest cursor value is
                    // length - 2.
                    if (this.cursorIndex > Assets.stageValues[PartyManager.party[this.enemyIndex]].length - 2) {
                        this.cursorIndex = (byte) (Assets.stageValues[PartyManager.party[this.enemyIndex]].length - 2);
                    }
                } else if (MainCanvas.consumeKey(8)) {
                    this.cursorIndex = (byte) (this.cursorIndex - 1);
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = (byte) 0;
                    }
                } else if (MainCanvas.consumeKey(16)) {
                    // Casting needs an unlocked row (c + 1 not above maxSkillIndex) and current MP
                    // of at least the row's cost at index 5. Otherwise the press does nothing or
                    // shows a message.
                    if (this.cursorIndex + 1 <= this.maxSkillIndex) {
                        if (PartyManager.currentMp[PartyManager.party[this.enemyIndex]] >= Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][5]) {
                            // Column 3 selects targets: 0 the caster, 1 one member starting with
                            // the caster, 2 every living member, 3 one monster starting with the
                            // last living one, 4 every living monster.
                            switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][3]) {
                                case 0:
                                case 1:
                                    this.targetCount = (byte) 1;
                                    this.pendingTargets[0][0] = 0;
                                    this.pendingTargets[0][1] = (short) this.enemyIndex;
                                    break;
                                case 2:
                                    this.targetCount = (byte) 0;
                                    for (byte b8 = 0; b8 < this.heroUnits.length; b8 = (byte) (b8 + 1)) {
                                        if (this.enemyBuffs[b8][0][0] != -1) {
                                            this.pendingTargets[this.targetCount][0] = 0;
                                            this.pendingTargets[this.targetCount][1] = (short) b8;
                                            this.targetCount = (byte) (this.targetCount + 1);
                                        }
                                    }
                                    break;
                                case 3:
                                    this.targetCount = (byte) 1;
                                    this.pendingTargets[0][0] = 1;
                                    for (byte b8 = (byte) (this.monsterUnits.length - 1); b8 >= 0; b8 = (byte) (b8 - 1)) {
                                        if (this.unitBuffs[b8][0][0] != -1) {
                                            this.pendingTargets[0][1] = (short) b8;
                                            break;
                                        }
                                    }
                                    break;
                                case 4:
                                    this.targetCount = (byte) 0;
                                    for (byte b9 = 0; b9 < this.monsterUnits.length; b9 = (byte) (b9 + 1)) {
                                        if (this.unitBuffs[b9][0][0] != -1) {
                                            this.pendingTargets[this.targetCount][0] = 1;
                                            this.pendingTargets[this.targetCount][1] = (short) b9;
                                            this.targetCount = (byte) (this.targetCount + 1);
                                        }
                                    }
                                    break;
                            }
                            setState(10);
                        } else {
                            MessageBox.getInstance().show(1, new char[0]);
                        }
                    }
                } else if (MainCanvas.consumeKey(256)) {
                    setState(1);
                }
                break;
            case 8:
                if (!MainGameScreen.getInstance().showOverlay) {
                    switch (this.frameCounter) {
                        case 1:
                            MainCanvas.getInstance().startEffect(1);
                            MainGameScreen.getInstance().setState(1);
                            Sound.stopMusic();
                            release();
                            Sound.playTrack((byte) 1);
                            return;
                        case 2:
                            this.enemyFatigue[this.enemyIndex] = 0;
                            setScreen((byte) 1);
                            break;
                    }
                }
                break;
            case 9:
                for (int i2 = 0; i2 < this.unitBuffs.length && this.unitBuffs[i2][0][0] == -1; i2++) {
                    if (i2 == this.unitBuffs.length - 1) {
                        this.battleOver = true;
                        setScreen((byte) 5);
                        return;
                    }
                }
                this.enemyFatigue[this.enemyIndex] = 0;
                setScreen((byte) 1);
                break;
            case 10:
                if (MainCanvas.consumeKey(8)) {
                    // Only single-target rows (types 1 and 3) let the target be moved; for the
                    // other types the keys have no effect here.
                    switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][3]) {
                        case 1:
                            for (byte b10 = 0; b10 < this.heroUnits.length; b10 = (byte) (b10 + 1)) {
                                short[] sArr6 = this.pendingTargets[0];
                                sArr6[1] = (short) (sArr6[1] + 1);
                                if (this.pendingTargets[0][1] > this.heroUnits.length - 1) {
                                    this.pendingTargets[0][1] = (short) 0;
                                }
                                if (this.enemyBuffs[this.pendingTargets[0][1]][0][0] != -1) {
                                    break;
                                }
                            }
                            this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                            break;
                        case 3:
                            for (byte b11 = 0; b11 < this.monsterUnits.length; b11 = (byte) (b11 + 1)) {
                                short[] sArr7 = this.pendingTargets[0];
                                sArr7[1] = (short) (sArr7[1] + 1);
                                if (this.pendingTargets[0][1] > this.monsterUnits.length - 1) {
                                    this.pendingTargets[0][1] = (short) 0;
                                }
                                if (this.unitBuffs[this.pendingTargets[0][1]][0][0] != -1) {
                                    break;
                                }
                            }
                            this.hint = new StringBuffer().append(this.unitNames[this.pendingTargets[0][1]]).append("").append(this.unitStats[this.pendingTargets[0][1]][1]).append("").append(this.unitStats[this.pendingTargets[0][1]][8]).append("]").toString();
                            break;
                    }
                } else if (MainCanvas.consumeKey(4)) {
                    switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][3]) {
                        case 1:
                            for (byte b12 = 0; b12 < this.heroUnits.length; b12 = (byte) (b12 + 1)) {
                                short[] sArr8 = this.pendingTargets[0];
                                sArr8[1] = (short) (sArr8[1] - 1);
                                if (this.pendingTargets[0][1] < 0) {
                                    this.pendingTargets[0][1] = (short) (this.heroUnits.length - 1);
                                }
                                if (this.enemyBuffs[this.pendingTargets[0][1]][0][0] != -1) {
                                    break;
                                }
                            }
                            this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                            break;
                        case 3:
                            for (byte b13 = 0; b13 < this.monsterUnits.length; b13 = (byte) (b13 + 1)) {
                                short[] sArr9 = this.pendingTargets[0];
                                sArr9[1] = (short) (sArr9[1] - 1);
                                if (this.pendingTargets[0][1] < 0) {
                                    this.pendingTargets[0][1] = (short) (this.monsterUnits.length - 1);
                                }
                                if (this.unitBuffs[this.pendingTargets[0][1]][0][0] != -1) {
                                    break;
                                }
                            }
                            this.hint = new StringBuffer().append(this.unitNames[this.pendingTargets[0][1]]).append("").append(this.unitStats[this.pendingTargets[0][1]][1]).append("").append(this.unitStats[this.pendingTargets[0][1]][8]).append("]").toString();
                            break;
                    }
                } else if (MainCanvas.consumeKey(256)) {
                    setState(7);
                } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    // Support skills (types 0 to 2) set an amount of skill power + enemyStats[14].
                    // A heal row (effect kind 2) is shown as drawDamage kind 3; a buff row (kind
                    // 3) uses kind 4, which draws no number. MP is spent at this point, before the
                    // animation.
                    switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][3]) {
                        case 0:
                        case 1:
                        case 2:
                            for (byte b14 = 0; b14 < this.targetCount; b14 = (byte) (b14 + 1)) {
                                switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][1]) {
                                    case 2:
                                        this.pendingTargets[b14][2] = 3;
                                        break;
                                    case 3:
                                        this.pendingTargets[b14][2] = 4;
                                        break;
                                    default:
                                        break;
                                }
                                this.pendingTargets[b14][3] = (short) (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][4] + this.enemyStats[this.enemyIndex][14]);
                                this.effectSprites[b14].setPosition(this.heroUnits[this.pendingTargets[b14][1]].posX, this.heroUnits[this.pendingTargets[b14][1]].posY + 1);
                            }
                            short[] sArr10 = PartyManager.currentMp;
                            byte b15 = PartyManager.party[this.enemyIndex];
                            sArr10[b15] = (short) (sArr10[b15] - Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][5]);
                            break;
                        case 3:
                        case 4:
                            for (byte b16 = 0; b16 < this.targetCount; b16 = (byte) (b16 + 1)) {
                                this.pendingTargets[b16][2] = 0;
                                // Offensive skills deal (power + enemyStats[14]) * magic attack /
                                // the target's magic defense, then 90 to 110 percent. With 40 * 50
                                // / 25 = 80, the result is 72 to 88.
                                this.pendingTargets[b16][3] = (short) ((((Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][4] + this.enemyStats[this.enemyIndex][14]) * getEnemyMagicAttack(this.enemyIndex)) / getMagicDefense(this.pendingTargets[b16][1])) * MathUtil.randomInRange(90, 110) / 100);
                                this.effectSprites[b16].setPosition(this.monsterUnits[this.pendingTargets[b16][1]].posX, this.monsterUnits[this.pendingTargets[b16][1]].posY + 1);
                            }
                            short[] sArr11 = PartyManager.currentMp;
                            byte b17 = PartyManager.party[this.enemyIndex];
                            sArr11[b17] = (short) (sArr11[b17] - Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][5]);
                            break;
                    }
                    this.heroUnits[this.enemyIndex].setAnimation(3);
                    setState(11);
                }
                break;
            case 11:
                if (this.frameCounter == 0) {
                    if (this.heroUnits[this.enemyIndex].isLastFrame()) {
                        this.stepCounts[0] = (short) this.effectSprites[0].posX;
                        this.stepCounts[1] = (short) this.effectSprites[0].posY;
                        this.heroUnits[this.enemyIndex].setAnimation(0);
                        this.frameCounter++;
                        // Phase 0 waits for the cast pose and saves effectSprites[0]'s position. A
                        // centre-played effect goes to the formation's fixed point; otherwise each
                        // target's own effect sprite plays.
                        if (contains(Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][2] << 1)) {
                            this.showEffect = true;
                            this.effectSprites[0].setAnimation(Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][2] << 1);
                            this.effectSprites[0].setPosition(120 + this.gridOffsets[2][1][0], 160 + this.gridOffsets[2][1][1] + 1);
                        } else {
                            for (byte b18 = 0; b18 < this.targetCount; b18 = (byte) (b18 + 1)) {
                                this.effectSprites[b18].setVisible(true);
                                this.effectSprites[b18].setAnimation(Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][2] << 1);
                            }
                        }
                    }
                    break;
                }
                if (this.frameCounter == 1) {
                    if (this.effectSprites[0].isLastFrame()) {
                        this.showEffect = false;
                        if (contains((Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][2] << 1) + 1)) {
                            for (byte b23 = 0; b23 < this.targetCount; b23 = (byte) (b23 + 1)) {
                                this.effectSprites[b23].setVisible(false);
                                switch (this.pendingTargets[b23][0]) {
                                    case 1:
                                        this.monsterUnits[this.pendingTargets[b23][1]].setAnimation(4);
                                        break;
                                }
                            }
                            this.showEffect = true;
                            this.effectSprites[0].setAnimation((Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][2] << 1) + 1);
                            this.effectSprites[0].setPosition(120 + this.gridOffsets[2][1][0], 160 + this.gridOffsets[2][1][1] + 1);
                        } else {
                            this.effectSprites[0].setPosition(this.stepCounts[0], this.stepCounts[1]);
                            for (byte b24 = 0; b24 < this.targetCount; b24 = (byte) (b24 + 1)) {
                                this.effectSprites[b24].setAnimation((Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][2] << 1) + 1);
                                this.effectSprites[b24].setVisible(true);
                                switch (this.pendingTargets[b24][0]) {
                                    case 1:
                                        this.monsterUnits[this.pendingTargets[b24][1]].setAnimation(4);
                                        break;
                                }
                            }
                        }
                        this.frameCounter++;
                    }
                    break;
                }
                // When the final animation ends, the result is applied by effect kind in column 1.
                // Kind 1 damages monsters and may debuff them; in boss battles, bfValues row 1 is
                // never applied to them. Kind 2 heals members up to max HP. Kind 3 gives members
                // the buff row with the chance in column 7.
                this.frameCounter++;
                if (this.effectSprites[0].isLastFrame()) {
                    this.showEffect = false;
                    for (byte b19 = 0; b19 < this.targetCount; b19 = (byte) (b19 + 1)) {
                        this.effectSprites[b19].setVisible(false);
                        switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][1]) {
                            case 1:
                                short[] sArr12 = this.unitStats[this.pendingTargets[b19][1]];
                                sArr12[8] = (short) (sArr12[8] - this.pendingTargets[b19][3]);
                                if (this.unitStats[this.pendingTargets[b19][1]][8] <= 0) {
                                    this.unitStats[this.pendingTargets[b19][1]][8] = 0;
                                    this.unitBuffs[this.pendingTargets[b19][1]][0][0] = -1;
                                    this.monsterUnits[this.pendingTargets[b19][1]].setAnimation(5);
                                } else {
                                    this.monsterUnits[this.pendingTargets[b19][1]].setAnimation(0);
                                }
                                if (MathUtil.randomInRange(0, 99) < Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][7]) {
                                    short s3 = Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][6];
                                    if (!this.bossBattle || s3 != 1) {
                                        for (byte b20 = 0; b20 < Assets.bfValues[s3][1]; b20 = (byte) (b20 + 1)) {
                                            this.unitBuffs[this.pendingTargets[b19][1]][Assets.bfValues[s3][2 + (b20 << 1)]][0] = Assets.bfValues[s3][3 + (b20 << 1)];
                                            this.unitBuffs[this.pendingTargets[b19][1]][Assets.bfValues[s3][2 + (b20 << 1)]][1] = Assets.bfValues[s3][0];
                                        }
                                    }
                                }
                                break;
                            case 2:
                                short[] sArr13 = PartyManager.currentHp;
                                byte b21 = PartyManager.party[this.pendingTargets[b19][1]];
                                sArr13[b21] = (short) (sArr13[b21] + this.pendingTargets[b19][3]);
                                if (PartyManager.currentHp[PartyManager.party[this.pendingTargets[b19][1]]] > this.enemyStats[this.pendingTargets[b19][1]][7]) {
                                    PartyManager.currentHp[PartyManager.party[this.pendingTargets[b19][1]]] = this.enemyStats[this.pendingTargets[b19][1]][7];
                                }
                                break;
                            case 3:
                                if (MathUtil.randomInRange(0, 99) < Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][7]) {
                                    short s4 = Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][6];
                                    for (byte b22 = 0; b22 < Assets.bfValues[s4][1]; b22 = (byte) (b22 + 1)) {
                                        this.enemyBuffs[this.pendingTargets[b19][1]][Assets.bfValues[s4][2 + (b22 << 1)]][0] = Assets.bfValues[s4][3 + (b22 << 1)];
                                        this.enemyBuffs[this.pendingTargets[b19][1]][Assets.bfValues[s4][2 + (b22 << 1)]][1] = Assets.bfValues[s4][0];
                                    }
                                }
                                break;
                        }
                    }
                    setState(9);
                }
                break;
            case 12:
                // The special attack uses stageValues row 0 for its animation ids and, unlike
                // skills, takes HP off in phase 1, when the second animation starts.
                if (this.frameCounter == 0) {
                    if (this.heroUnits[this.enemyIndex].isLastFrame()) {
                        this.heroUnits[this.enemyIndex].setAnimation(0);
                        if (!contains(Assets.stageValues[PartyManager.party[this.enemyIndex]][0][2] << 1)) {
                            for (byte b25 = 0; b25 < this.targetCount; b25 = (byte) (b25 + 1)) {
                                this.effectSprites[b25].setAnimation(Assets.stageValues[PartyManager.party[this.enemyIndex]][0][2] << 1);
                                this.effectSprites[b25].setVisible(true);
                            }
                        } else {
                            this.effectSprites[0].setAnimation(Assets.stageValues[PartyManager.party[this.enemyIndex]][0][2] << 1);
                            this.showEffect = true;
                            this.effectSprites[0].setPosition(120 + this.gridOffsets[2][1][0], 160 + this.gridOffsets[2][1][1] + 1);
                        }
                        this.frameCounter++;
                    }
                } else if (this.frameCounter == 1) {
                    if (this.effectSprites[0].isLastFrame()) {
                        this.showEffect = false;
                        if (contains((Assets.stageValues[PartyManager.party[this.enemyIndex]][0][2] << 1) + 1)) {
                            for (byte b26 = 0; b26 < this.targetCount; b26 = (byte) (b26 + 1)) {
                                this.effectSprites[b26].setVisible(false);
                                this.monsterUnits[this.pendingTargets[b26][1]].setAnimation(4);
                                short[] sArr14 = this.unitStats[this.pendingTargets[b26][1]];
                                sArr14[8] = (short) (sArr14[8] - this.pendingTargets[b26][3]);
                                if (this.unitStats[this.pendingTargets[b26][1]][8] <= 0) {
                                    this.unitStats[this.pendingTargets[b26][1]][8] = 0;
                                    this.unitBuffs[this.pendingTargets[b26][1]][0][0] = -1;
                                }
                            }
                            this.effectSprites[0].setAnimation((Assets.stageValues[PartyManager.party[this.enemyIndex]][0][2] << 1) + 1);
                            this.effectSprites[0].setPosition(120 + this.gridOffsets[2][1][0], 160 + this.gridOffsets[2][1][1] + 1);
                            this.showEffect = true;
                        } else {
                            this.effectSprites[0].setPosition(this.monsterUnits[this.pendingTargets[0][1]].posX, this.monsterUnits[this.pendingTargets[0][1]].posY + 1);
                            for (byte b27 = 0; b27 < this.targetCount; b27 = (byte) (b27 + 1)) {
                                this.effectSprites[b27].setVisible(true);
                                this.effectSprites[b27].setAnimation((Assets.stageValues[PartyManager.party[this.enemyIndex]][0][2] << 1) + 1);
                                this.monsterUnits[this.pendingTargets[b27][1]].setAnimation(4);
                                short[] sArr15 = this.unitStats[this.pendingTargets[b27][1]];
                                sArr15[8] = (short) (sArr15[8] - this.pendingTargets[b27][3]);
                                if (this.unitStats[this.pendingTargets[b27][1]][8] <= 0) {
                                    this.unitStats[this.pendingTargets[b27][1]][8] = 0;
                                    this.unitBuffs[this.pendingTargets[b27][1]][0][0] = -1;
                                }
                            }
                        }
                        this.frameCounter++;
                    }
                } else {
                    // Once the last animation ends, sprites stay down or return to idle. The
                    // current shake offset is subtracted from every sprite so that positions match
                    // their unshaken values before the turn ends.
                    this.frameCounter++;
                    if (this.effectSprites[0].isLastFrame()) {
                        this.showEffect = false;
                        for (byte b28 = 0; b28 < this.targetCount; b28 = (byte) (b28 + 1)) {
                            this.effectSprites[b28].setVisible(false);
                            if (this.unitBuffs[this.pendingTargets[b28][1]][0][0] == -1) {
                                this.monsterUnits[this.pendingTargets[b28][1]].setAnimation(5);
                            } else {
                                this.monsterUnits[this.pendingTargets[b28][1]].setAnimation(0);
                            }
                        }
                        for (byte b29 = 0; b29 < this.allSprites.length; b29 = (byte) (b29 + 1)) {
                            this.allSprites[b29].move(-this.shakeOffset[0], -this.shakeOffset[1]);
                        }
                        this.shakeOffset[0] = 0;
                        this.shakeOffset[1] = 0;
                        this.effectActive = false;
                        setState(9);
                    }
                }
                // screen shake on every other tick while the special attack plays
                if (this.animTick % 2 == 1) {
                    for (byte b30 = 0; b30 < this.allSprites.length; b30 = (byte) (b30 + 1)) {
                        this.allSprites[b30].move(-this.shakeOffset[0], -this.shakeOffset[1]);
                    }
                    this.shakeOffset[0] = (byte) MathUtil.randomInRange(-2, 2);
                    this.shakeOffset[1] = (byte) MathUtil.randomInRange(-2, 2);
                    for (byte b31 = 0; b31 < this.allSprites.length; b31 = (byte) (b31 + 1)) {
                        this.allSprites[b31].move(this.shakeOffset[0], this.shakeOffset[1]);
                    }
                }
                break;
            case 13:
                if (MainCanvas.consumeKey(8)) {
                    this.cursorIndex = (byte) (this.cursorIndex - 1);
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = (byte) 0;
                    }
                } else if (MainCanvas.consumeKey(4)) {
                    this.cursorIndex = (byte) (this.cursorIndex + 1);
                    // The cursor is kept below the item count; with an empty list it stays at 0.
                    if (this.cursorIndex >= this.maxSkillIndex) {
                        this.cursorIndex = this.maxSkillIndex - 1 >= 0 ? (byte) (this.maxSkillIndex - 1) : (byte) 0;
                    }
                } else if (MainCanvas.consumeKey(256)) {
                    setState(1);
                    this.cursorIndex = (byte) 0;
                } else if (MainCanvas.consumeKey(144) && this.maxSkillIndex > 0) {
                    this.pendingTargets[0][0] = 0;
                    this.pendingTargets[0][1] = (short) this.enemyIndex;
                    this.targetCount = (byte) 1;
                    this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                    setState(14);
                }
                break;
            case 14:
                if (MainCanvas.consumeKey(8)) {
                    // Cycles through living members only; items can be used only on the party.
                    for (byte b29 = 0; b29 < this.heroUnits.length; b29 = (byte) (b29 + 1)) {
                        short[] sArr16 = this.pendingTargets[0];
                        sArr16[1] = (short) (sArr16[1] + 1);
                        if (this.pendingTargets[0][1] > this.heroUnits.length - 1) {
                            this.pendingTargets[0][1] = (short) 0;
                        }
                        if (this.enemyBuffs[this.pendingTargets[0][1]][0][0] != -1) {
                            break;
                        }
                    }
                    this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                } else if (MainCanvas.consumeKey(4)) {
                    for (byte b30 = 0; b30 < this.heroUnits.length; b30 = (byte) (b30 + 1)) {
                        short[] sArr17 = this.pendingTargets[0];
                        sArr17[1] = (short) (sArr17[1] - 1);
                        if (this.pendingTargets[0][1] < 0) {
                            this.pendingTargets[0][1] = (short) (this.heroUnits.length - 1);
                        }
                        if (this.enemyBuffs[this.pendingTargets[0][1]][0][0] != -1) {
                            break;
                        }
                    }
                    this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    this.heroUnits[this.enemyIndex].setAnimation(3);
                    this.effectSprites[0].setPosition(this.heroUnits[this.pendingTargets[0][1]].posX, this.heroUnits[this.pendingTargets[0][1]].posY + 1);
                    setState(15);
                } else if (MainCanvas.consumeKey(256)) {
                    setState(13);
                }
                break;
            case 15:
                if (this.frameCounter == 0) {
                    if (this.heroUnits[this.enemyIndex].isLastFrame()) {
                        this.heroUnits[this.enemyIndex].setAnimation(0);
                        this.effectSprites[0].setAnimation(0);
                        this.effectSprites[0].setVisible(true);
                        this.frameCounter++;
                    }
                    break;
                }
                if (this.frameCounter == 1) {
                    if (this.effectSprites[0].isLastFrame()) {
                        this.effectSprites[0].setAnimation(1);
                        // Looks up the item's effect row by its category and id. [7] is the
                        // amount, and [5] chooses the effect.
                        short[] sArr18 = GameData.effectTable[PartyManager.inventory[0][this.cursorIndex][0]][PartyManager.inventory[0][this.cursorIndex][1]];
                        this.pendingTargets[0][3] = sArr18[7];
                        // -3 clears the slot 6 effect, -2 clears slot 2 when below 100 and a
                        // negative slot 3, and -1 clears a negative slot 1. 3 restores HP up to
                        // enemyStats[7], and 4 restores MP up to enemyStats[8]. Clearing effects
                        // shows kind 4, which draws no number.
                        switch (sArr18[5]) {
                            case -3:
                                this.pendingTargets[0][2] = 4;
                                if (this.enemyBuffs[this.pendingTargets[0][1]][6][0] < 100) {
                                    this.enemyBuffs[this.pendingTargets[0][1]][6][0] = 0;
                                    this.enemyBuffs[this.pendingTargets[0][1]][6][1] = 0;
                                }
                                break;
                            case -2:
                                this.pendingTargets[0][2] = 4;
                                if (this.enemyBuffs[this.pendingTargets[0][1]][2][0] < 100) {
                                    this.enemyBuffs[this.pendingTargets[0][1]][2][0] = 0;
                                    this.enemyBuffs[this.pendingTargets[0][1]][2][1] = 0;
                                }
                                if (this.enemyBuffs[this.pendingTargets[0][1]][3][0] < 0) {
                                    this.enemyBuffs[this.pendingTargets[0][1]][3][0] = 0;
                                    this.enemyBuffs[this.pendingTargets[0][1]][3][1] = 0;
                                }
                                break;
                            case -1:
                                this.pendingTargets[0][2] = 4;
                                if (this.enemyBuffs[this.pendingTargets[0][1]][1][0] < 0) {
                                    this.enemyBuffs[this.pendingTargets[0][1]][1][0] = 0;
                                    this.enemyBuffs[this.pendingTargets[0][1]][1][1] = 0;
                                }
                                break;
                            case 3:
                                this.pendingTargets[0][2] = 3;
                                short[] sArr19 = PartyManager.currentHp;
                                byte b31 = PartyManager.party[this.pendingTargets[0][1]];
                                sArr19[b31] = (short) (sArr19[b31] + this.pendingTargets[0][3]);
                                if (PartyManager.currentHp[PartyManager.party[this.pendingTargets[0][1]]] > this.enemyStats[this.pendingTargets[0][1]][7]) {
                                    PartyManager.currentHp[PartyManager.party[this.pendingTargets[0][1]]] = this.enemyStats[this.pendingTargets[0][1]][7];
                                }
                                break;
                            case 4:
                                this.pendingTargets[0][2] = 3;
                                short[] sArr20 = PartyManager.currentMp;
                                byte b32 = PartyManager.party[this.pendingTargets[0][1]];
                                sArr20[b32] = (short) (sArr20[b32] + this.pendingTargets[0][3]);
                                if (PartyManager.currentMp[PartyManager.party[this.pendingTargets[0][1]]] > this.enemyStats[this.pendingTargets[0][1]][8]) {
                                    PartyManager.currentMp[PartyManager.party[this.pendingTargets[0][1]]] = this.enemyStats[this.pendingTargets[0][1]][8];
                                }
                                break;
                            default:
                                this.pendingTargets[0][2] = 4;
                                break;
                        }
                        this.frameCounter++;
                    }
                    break;
                }
                this.frameCounter++;
                if (this.effectSprites[0].isLastFrame()) {
                    this.effectSprites[0].setVisible(false);
                    // One unit of the item at the cursor row is consumed after its animation. The
                    // row was fixed when the list opened, because the inventory was sorted then.
                    PartyManager.getInstance().removeItem(PartyManager.inventory[0][this.cursorIndex][0], PartyManager.inventory[0][this.cursorIndex][1], 1);
                    setState(9);
                }
                break;
            case 16:
                if (MainCanvas.consumeKey(256)) {
                    setState(1);
                } else if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                    setState(6);
                }
                break;
            case 17:
                // InventoryScreen takes all input here until MainGameScreen.showHud turns off, and
                // then the command menu comes back.
                InventoryScreen.getInstance().handleBuyOnlyInput();
                if (!MainGameScreen.getInstance().showHud) {
                    setState(1);
                }
                break;
            default:
                break;
        }
        sortSprites();
    }

    /**
     * Moves the menu highlight to option i, by playing animation i on skillMenu, and sets the
     * matching hint line.
     */
    private void setHint(int i) {
        this.skillMenu.setAnimation(i);
        switch (i) {
            case 2:
                this.hint = "";
                return;
            case 3:
                this.hint = "使用技能攻击";
                return;
            case 4:
                this.hint = "选择使用物品";
                return;
            case 5:
                this.hint = "";
                return;
            case 6:
                this.hint = "";
                return;
            case 7:
                this.hint = "使用神力攻击";
                return;
            default:
                return;
        }
    }

    /**
     * Enters party sub-state i with frameCounter at 0, which every phased and timed sub-state
     * needs. Entering the menu (1) restores the hint for the option that is still highlighted, and
     * target states put the current target's name and level in the hint.
     */
    private void setState(int i) {
        switch (i) {
            case 1:
                setHint(this.skillMenu.animation);
                break;
            case 2:
                this.hint = "";
                break;
            case 3:
                this.hint = new StringBuffer().append(this.unitNames[this.unitIndex]).append("").append(this.unitStats[this.unitIndex][1]).append("").append(this.unitStats[this.unitIndex][8]).append("]").toString();
                break;
            case 4:
            case 5:
                this.hint = "";
                break;
            case 6:
                this.hint = "";
                break;
            case 7:
                this.hint = "按上下键选择技能";
                break;
            case 10:
                // Sub-state 10's hint depends on the skill's effect kind: a single monster target
                // shows its name, level and HP, and a single member shows name and level.
                switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][1]) {
                    case 1:
                        if (this.targetCount == 1) {
                            this.hint = new StringBuffer().append(this.unitNames[this.pendingTargets[0][1]]).append("").append(this.unitStats[this.pendingTargets[0][1]][1]).append("").append(this.unitStats[this.pendingTargets[0][1]][8]).append("]").toString();
                            break;
                        } else {
                            this.hint = "";
                            break;
                        }
                    case 2:
                        if (this.targetCount == 1) {
                            this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                            break;
                        } else {
                            this.hint = "";
                            break;
                        }
                    case 3:
                        if (this.targetCount == 1) {
                            this.hint = new StringBuffer().append(Assets.heroNames[PartyManager.party[this.pendingTargets[0][1]]]).append("").append(PartyManager.unitLevels[PartyManager.party[this.pendingTargets[0][1]]]).append("]").toString();
                            break;
                        } else {
                            this.hint = "";
                            break;
                        }
                }
                break;
            case 11:
            case 12:
                this.hint = "";
                break;
            case 13:
                this.hint = "";
                break;
            case 17:
                this.hint = "";
                break;
        }
        this.subState = (byte) i;
        this.frameCounter = 0;
    }

    /**
     * Draws the party turn. The battlefield is skipped only for the full-screen item list and the
     * inventory (13 and 17). Monster HP bars appear while targets are being chosen, and the rest
     * is drawn by sub-state.
     */
    private void renderBattle(Graphics graphics) {
        if (this.subState != 13 && this.subState != 17) {
            drawBattleBackground(graphics);
        }
        switch (this.subState) {
            case 1:
            case 3:
            case 6:
            case 10:
                for (byte b = 0; b < this.monsterUnits.length; b = (byte) (b + 1)) {
                    if (this.unitBuffs[b][0][0] != -1) {
                        // Bar fill = (HP * 50 / max HP) >> 1, from 0 to 25 pixels wide. HP 30 of
                        // 60 gives 25 >> 1 = 12.
                        Painter.drawStripedBar(graphics, this.unitPos[b][0] + -30, this.unitPos[b][1] + -50, UiConstants.palette[0], UiConstants.palette[1], ((this.unitStats[b][8] * 50) / this.unitStats[b][9]) >> 1, 25);
                    }
                }
                break;
        }
        switch (this.subState) {
            case 0:
                return;
            case 1:
                this.skillMenu.renderFrame(graphics, 0, 0);
                if (this.canUseSkill) {
                    this.frameCounter++;
                    // While the special is ready, its highlight cycles through sequences[1] at
                    // half speed. With four frames, frameCounter runs 0 to 6, and frameCounter >>
                    // 1 shows each frame for two renders.
                    if (this.frameCounter > (this.skillMenu.sequences[1].length - 1) << 1) {
                        this.frameCounter = 0;
                    }
                    this.skillMenu.renderFrame(graphics, 1, this.frameCounter >> 1);
                }
                this.skillMenu.renderAbsolute(graphics);
                return;
            case 2:
                drawDamage(graphics, this.heroUnits[this.enemyIndex], this.lastResult[0], this.lastResult[1], 0);
                return;
            case 3:
                this.frameCounter++;
                // The target arrow's counter loops 0 to 7, so >> 2 nudges it one pixel every four
                // frames.
                if (this.frameCounter > 7) {
                    this.frameCounter = 0;
                }
                graphics.drawImage(this.attackIcon, this.monsterUnits[this.unitIndex].posX + (this.frameCounter >> 2), this.monsterUnits[this.unitIndex].posY - 30, 0);
                return;
            case 4:
            default:
                return;
            case 5:
                drawDamage(graphics, this.monsterUnits[this.unitIndex], this.lastResult[0], this.lastResult[1], -15);
                return;
            case 6:
                this.frameCounter++;
                if (this.frameCounter > 7) {
                    this.frameCounter = 0;
                }
                for (byte b2 = 0; b2 < this.targetCount; b2 = (byte) (b2 + 1)) {
                    graphics.drawImage(this.attackIcon, this.monsterUnits[this.pendingTargets[b2][1]].posX + (this.frameCounter >> 2), this.monsterUnits[this.pendingTargets[b2][1]].posY - 30, 0);
                }
                return;
            case 7:
                drawMenu(graphics);
                return;
            case 8:
            case 9:
                return;
            case 10:
                this.frameCounter++;
                if (this.frameCounter > 7) {
                    this.frameCounter = 0;
                }
                for (byte b3 = 0; b3 < this.targetCount; b3 = (byte) (b3 + 1)) {
                    switch (this.pendingTargets[b3][0]) {
                        case 0:
                            Painter.drawImageOrDirect(graphics, this.attackIcon, 8192, this.heroUnits[this.pendingTargets[b3][1]].posX + -25 + (this.frameCounter >> 2), this.heroUnits[this.pendingTargets[b3][1]].posY - 30, 0);
                            break;
                        case 1:
                            graphics.drawImage(this.attackIcon, this.monsterUnits[this.pendingTargets[b3][1]].posX + (this.frameCounter >> 2), this.monsterUnits[this.pendingTargets[b3][1]].posY - 30, 0);
                            break;
                    }
                }
                return;
            case 11:
                // Numbers appear only from phase 2, once the last animation has started and the
                // amounts are final.
                if (this.frameCounter > 1) {
                    for (byte b4 = 0; b4 < this.targetCount; b4 = (byte) (b4 + 1)) {
                        switch (this.pendingTargets[b4][0]) {
                            case 0:
                                drawDamage(graphics, this.heroUnits[this.pendingTargets[b4][1]], this.pendingTargets[b4][2], this.pendingTargets[b4][3], 0);
                                break;
                            case 1:
                                drawDamage(graphics, this.monsterUnits[this.pendingTargets[b4][1]], this.pendingTargets[b4][2], this.pendingTargets[b4][3], -15);
                                break;
                        }
                    }
                    return;
                }
                return;
            case 12:
                if (this.frameCounter > 1) {
                    for (byte b5 = 0; b5 < this.targetCount; b5 = (byte) (b5 + 1)) {
                        drawDamage(graphics, this.monsterUnits[this.pendingTargets[b5][1]], this.pendingTargets[b5][2], this.pendingTargets[b5][3], -15);
                    }
                    return;
                }
                return;
            case 13:
                InventoryScreen.getInstance().paintItemInfo(graphics, this.cursorIndex);
                return;
            case 14:
                this.frameCounter++;
                if (this.frameCounter > 7) {
                    this.frameCounter = 0;
                }
                Painter.drawImageOrDirect(graphics, this.attackIcon, 8192, this.heroUnits[this.pendingTargets[0][1]].posX + -25 + (this.frameCounter >> 2), this.heroUnits[this.pendingTargets[0][1]].posY - 30, 0);
                return;
            case 15:
                if (this.frameCounter > 1) {
                    drawDamage(graphics, this.heroUnits[this.pendingTargets[0][1]], this.pendingTargets[0][2], this.pendingTargets[0][3], 0);
                    return;
                }
                return;
            case 16:
                // Confirmation panel for the special attack, titled with the member's stageNames
                // row 0. Sub-state 16 accepts or cancels it.
                Painter.drawPanel(graphics, 55, 115, 130, 90, 0);
                Painter.drawPanel(graphics, 60, 147, 120, 54, 7);
                Painter.drawPanel(graphics, 60, 120, 120, 26, 6);
                Painter.drawLabel(graphics, Assets.stageNames[PartyManager.party[this.enemyIndex]][0], 120, 133 - UiConstants.centerOffset, 17, 16777215);
                Painter.drawLabel(graphics, "", 65, 173, 36, 16777215);
                Painter.drawLabel(graphics, "强大群体伤害", 65, 175, 20, 16777215);
                return;
        }
    }

    /**
     * Draws the monster's turn over the battlefield. Sub-state 2 shows a monster's own per-turn HP
     * change, 4 the result of its swing, and 5 the skill amounts on each member from phase 2 on.
     */
    private void renderResult(Graphics graphics) {
        drawBattleBackground(graphics);
        switch (this.subState) {
            case 0:
            case 1:
            case 3:
                return;
            case 2:
                drawDamage(graphics, this.monsterUnits[this.unitIndex], this.lastResult[0], this.lastResult[1], -15);
                return;
            case 4:
                drawDamage(graphics, this.heroUnits[this.enemyIndex], this.lastResult[0], this.lastResult[1], 0);
                return;
            case 5:
                if (this.frameCounter > 1) {
                    for (byte b = 0; b < this.targetCount; b = (byte) (b + 1)) {
                        drawDamage(graphics, this.heroUnits[this.pendingTargets[b][1]], this.pendingTargets[b][2], this.pendingTargets[b][3], 0);
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds one sprite, portrait, stat row, home position, gauge and effect table per party
     * member. HP and MP are clamped to the rebuilt maximums and the charge to 100, so values
     * carried over from outside the battle stay in range.
     */
    private void initHeroes() {
        this.heroUnits = new Sprite[PartyManager.party.length];
        this.iconSlots = new byte[this.heroUnits.length][4];
        this.enemyStats = new short[PartyManager.party.length][];
        this.portraits = new Image[PartyManager.party.length];
        this.enemyPos = new short[PartyManager.party.length][2];
        this.enemyFatigue = new short[PartyManager.party.length];
        this.enemyBuffs = new short[PartyManager.party.length][7][2];
        for (int i2 = 0; i2 < PartyManager.party.length; i2++) {
            byte b = PartyManager.party[i2];
            // Places member i at positionTable[party size - 1][i] from the centre. For two
            // members, member 0 sits at (175, 160).
            this.enemyPos[i2][0] = (short) (this.positionTable[this.heroUnits.length - 1][i2][0] + 120);
            this.enemyPos[i2][1] = (short) (this.positionTable[this.heroUnits.length - 1][i2][1] + 160);
            this.heroUnits[i2] = Sprite2.load(new StringBuffer().append("").append(b).toString());
            this.portraits[i2] = MathUtil.loadImage(new StringBuffer().append("/f/p").append(b).toString());
            this.heroUnits[i2].setPosition(this.enemyPos[i2][0], this.enemyPos[i2][1]);
            short[][] sArr = this.enemyStats;
            PartyManager.getInstance();
            sArr[i2] = PartyManager.buildUnitStats(b);
            if (PartyManager.currentHp[b] > this.enemyStats[i2][7]) {
                PartyManager.currentHp[b] = this.enemyStats[i2][7];
            }
            if (PartyManager.currentMp[b] > this.enemyStats[i2][8]) {
                PartyManager.currentMp[b] = this.enemyStats[i2][8];
            }
            if (PartyManager.minStepRecord[b] > 100) {
                PartyManager.minStepRecord[b] = (short) 100;
            }
        }
    }

    /**
     * Loads the stage backdrop chosen through tierTable and six icons. icons[4] and icons[5] serve
     * as the monster markers and lower entries as the members' markers, indexed by party id.
     */
    private void loadImages() {
        this.background = MathUtil.loadImage(new StringBuffer().append("/f/bg").append(this.tierTable[Assets.stageIndex]).append("").toString());
        this.icons = new Image[6];
        for (byte b = 0; b < 6; b = (byte) (b + 1)) {
            this.icons[b] = MathUtil.loadImage(new StringBuffer().append("/f/t").append(b).toString());
        }
        this.skillMenu = Sprite2.load("menu");
        this.attackIcon = MathUtil.loadImage("/f/arrow");
        this.buffIcon = MathUtil.loadImage("/f/buff");
    }

    /**
     * Sizes effectSprites and pendingTargets to the larger side, so that every target of an
     * all-target action has its own row and sprite. The extra sprites are created from the first
     * loaded one.
     */
    private void initSprites() {
        this.effectSprites = new Sprite2[this.monsterUnits.length > this.heroUnits.length ? this.monsterUnits.length : this.heroUnits.length];
        this.pendingTargets = new short[this.effectSprites.length][4];
        this.effectSprites[0] = Sprite2.load("skill");
        this.effectSprites[0].setVisible(false);
        for (int i = 1; i < this.effectSprites.length; i++) {
            this.effectSprites[i] = Sprite.create(this.effectSprites[0]);
            this.effectSprites[i].setVisible(false);
        }
    }

    /**
     * Allocates every per-monster array from bossIds.length before loadBossData fills them. That
     * length also selects the formation row, so it must be 1 to 3.
     */
    private void initUnitsFromBoss() {
        this.unitStats = new short[this.bossIds.length][14];
        this.monsterUnits = new Sprite2[this.bossIds.length];
        this.unitPos = new short[this.bossIds.length][2];
        this.unitFatigue = new short[this.bossIds.length];
        this.unitBuffs = new short[this.bossIds.length][7][2];
        this.unitNames = new String[this.bossIds.length];
        this.bossFlags = new byte[this.bossIds.length];
        this.bossScripts = new short[this.bossIds.length][][];
        loadBossData();
    }

    private void initRandomUnits() {
        // Draws 0 to 100 to pick the monster count by party size. A party of one gets 1 monster
        // below 70 and else 2. A party of two gets 1 below 10, 2 below 60, else 3. A party of
        // three gets 1 below 5, 2 below 25, else 3.
        byte randomInRange = (byte) MathUtil.randomInRange(0, 100);
        int i = 0;
        switch (PartyManager.party.length) {
            case 1:
                i = randomInRange < 70 ? 1 : 2;
                break;
            case 2:
                if (randomInRange < 10) {
                    i = 1;
                } else if (randomInRange < 60) {
                    i = 2;
                } else {
                    i = 3;
                }
                break;
            case 3:
                if (randomInRange < 5) {
                    i = 1;
                } else if (randomInRange < 25) {
                    i = 2;
                } else {
                    i = 3;
                }
                break;
        }
        short s = 0;
        for (byte b = 0; b < PartyManager.party.length; b = (byte) (b + 1)) {
            s += PartyManager.unitLevels[PartyManager.party[b]];
        }
        // Monster levels centre on the party's average level with integer division. Members at
        // levels 6 and 9 average 7, giving monsters from level 6 to 8 before clamping to the asset
        // limits.
        short length = (short) (s / PartyManager.party.length);
        this.monsterUnits = new Sprite2[i];
        this.unitPos = new short[i][2];
        this.unitFatigue = new short[i];
        this.unitBuffs = new short[i][7][2];
        this.unitStats = new short[i][14];
        this.unitNames = new String[i];
        for (byte b2 = 0; b2 < i; b2 = (byte) (b2 + 1)) {
            // Starting gauges of 0, 16 and 32 stagger the monsters, so they never start tied.
            this.unitFatigue[b2] = (short) (b2 << 4);
            this.unitPos[b2][0] = (short) (this.gridOffsets[i - 1][b2][0] + 120);
            this.unitPos[b2][1] = (short) (this.gridOffsets[i - 1][b2][1] + 160);
            boolean shared = false;
            short randomInRange2 = (short) MathUtil.randomInRange(0, Assets.statValues.length - 1);
            this.unitStats[b2][0] = randomInRange2;
            // reuse the sprite of an earlier unit with the same template
            for (byte b3 = 0; b3 < b2; b3 = (byte) (b3 + 1)) {
                if (this.unitStats[b2][0] == this.unitStats[b3][0]) {
                    this.monsterUnits[b2] = Sprite.create(this.monsterUnits[b3]);
                    shared = true;
                    break;
                }
            }
            if (!shared) {
                this.monsterUnits[b2] = Sprite2.load(new StringBuffer().append("").append(Assets.statValues[this.unitStats[b2][0]][0]).toString());
            }
            this.monsterUnits[b2].setPosition(this.unitPos[b2][0], this.unitPos[b2][1]);
            byte randomInRange3 = (byte) MathUtil.randomInRange(length - 1, length + 1);
            // The random level is clamped into Assets.minMonsterLevel to Assets.maxMonsterLevel.
            // Scaled stats are then computed from the template's base and growth pairs at that
            // level, and HP starts full.
            this.unitStats[b2][1] = randomInRange3 < Assets.minMonsterLevel ? (short) Assets.minMonsterLevel : randomInRange3 > Assets.maxMonsterLevel ? (short) Assets.maxMonsterLevel : (short) randomInRange3;
            this.unitStats[b2][2] = Assets.statValues[randomInRange2][1];
            this.unitStats[b2][3] = Assets.statValues[randomInRange2][2];
            this.unitStats[b2][4] = Assets.statValues[randomInRange2][3];
            this.unitStats[b2][5] = Assets.statValues[randomInRange2][4];
            this.unitStats[b2][6] = MathUtil.scaledStat(Assets.statValues[randomInRange2][5], Assets.statValues[randomInRange2][6], this.unitStats[b2][1]);
            this.unitStats[b2][7] = MathUtil.scaledStat(Assets.statValues[randomInRange2][7], Assets.statValues[randomInRange2][8], this.unitStats[b2][1]);
            this.unitStats[b2][9] = MathUtil.scaledStat(Assets.statValues[randomInRange2][9], Assets.statValues[randomInRange2][10], this.unitStats[b2][1]);
            this.unitStats[b2][8] = this.unitStats[b2][9];
            this.unitStats[b2][10] = MathUtil.scaledStat(Assets.statValues[randomInRange2][11], Assets.statValues[randomInRange2][12], this.unitStats[b2][1]);
            this.unitStats[b2][11] = MathUtil.scaledStat(Assets.statValues[randomInRange2][13], Assets.statValues[randomInRange2][14], this.unitStats[b2][1]);
            this.unitStats[b2][12] = MathUtil.scaledStat(Assets.statValues[randomInRange2][15], Assets.statValues[randomInRange2][16], this.unitStats[b2][1]);
            this.unitStats[b2][13] = Assets.statValues[randomInRange2][17];
            this.unitNames[b2] = Assets.rawStatNames[randomInRange2];
            this.monsterUnits[b2].setAnimation(0);
        }
    }

    /**
     * Reads each boss from /d/boss<id>.hy in a fixed order: a UTF name, a byte level, a byte
     * experience multiplier, one short that is skipped, a scene id, four plain stats, six (base,
     * growth) pairs scaled by level, a skill row, then a count and that many rows of three shorts.
     * An IOException ends reading for that boss: later fields keep array defaults, the stream
     * stays open, and its position and animation are not set.
     */
    private void loadBossData() {
        for (byte b = 0; b < this.bossIds.length; b = (byte) (b + 1)) {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/d/boss").append(this.bossIds[b]).append(".hy").toString()));
            try {
                this.unitNames[b] = dataInputStream.readUTF();
                this.unitStats[b][1] = (short) dataInputStream.readByte();
                this.bossFlags[b] = dataInputStream.readByte();
                dataInputStream.readShort();
                this.unitStats[b][0] = (short) this.bossIds[b];
                this.monsterUnits[b] = Assets.getInstance().loadScene(dataInputStream.readShort());
                this.unitStats[b][2] = dataInputStream.readShort();
                this.unitStats[b][3] = dataInputStream.readShort();
                this.unitStats[b][4] = dataInputStream.readShort();
                this.unitStats[b][5] = dataInputStream.readShort();
                this.unitStats[b][6] = (short) MathUtil.scaledStat(dataInputStream.readShort(), dataInputStream.readShort(), this.unitStats[b][1]);
                this.unitStats[b][7] = (short) MathUtil.scaledStat(dataInputStream.readShort(), dataInputStream.readShort(), this.unitStats[b][1]);
                this.unitStats[b][9] = (short) MathUtil.scaledStat(dataInputStream.readShort(), dataInputStream.readShort(), this.unitStats[b][1]);
                this.unitStats[b][8] = this.unitStats[b][9];
                this.unitStats[b][10] = (short) MathUtil.scaledStat(dataInputStream.readShort(), dataInputStream.readShort(), this.unitStats[b][1]);
                this.unitStats[b][11] = (short) MathUtil.scaledStat(dataInputStream.readShort(), dataInputStream.readShort(), this.unitStats[b][1]);
                this.unitStats[b][12] = (short) MathUtil.scaledStat(dataInputStream.readShort(), dataInputStream.readShort(), this.unitStats[b][1]);
                this.unitStats[b][13] = dataInputStream.readShort();
                this.bossScripts[b] = new short[dataInputStream.readShort()][3];
                for (short s = 0; s < this.bossScripts[b].length; s = (short) (s + 1)) {
                    for (byte b2 = 0; b2 < 3; b2 = (byte) (b2 + 1)) {
                        this.bossScripts[b][s][b2] = dataInputStream.readShort();
                    }
                }
                dataInputStream.close();
                this.unitFatigue[b] = (short) (b << 4);
                this.unitPos[b][0] = (short) (this.gridOffsets[this.bossIds.length - 1][b][0] + 120);
                this.unitPos[b][1] = (short) (this.gridOffsets[this.bossIds.length - 1][b][1] + 160);
                this.monsterUnits[b].setPosition(this.unitPos[b][0], this.unitPos[b][1]);
                this.monsterUnits[b].setAnimation(0);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Switches the top-level phase and restarts subState and frameCounter. Entering state 5 builds
     * the result rows at once, so experience, items and gold are awarded at that moment.
     */
    public final void setScreen(byte b) {
        switch (b) {
            case 1:
                this.hint = "";
                break;
            case 2:
            case 3:
                this.hint = "";
                break;
            case 5:
                buildActionList();
                break;
        }
        this.screenState = b;
        this.frameCounter = 0;
        this.subState = (byte) 0;
    }

    /**
     * Draws three rows of the skill list with the info panel for the highlighted row. scrollTop =
     * cursor - 1, clamped to 0 and menuLen - 3, so the cursor stays in the middle row: with
     * menuLen 6 and cursor 4, scrollTop is 3 and rows 3 to 5 show.
     */
    private void drawMenu(Graphics graphics) {
        this.menuLen = (byte) (Assets.stageValues[PartyManager.party[this.enemyIndex]].length - 1);
        this.scrollTop = (byte) (this.cursorIndex - 1);
        if (this.scrollTop <= 0) {
            this.scrollTop = (byte) 0;
        } else if (this.scrollTop > this.menuLen - 3) {
            this.scrollTop = (byte) (this.menuLen - 3);
        }
        Painter.drawPanel(graphics, 55, this.menuY - 5, 130, 144, 0);
        Painter.drawPanel(graphics, 60, this.menuY + 81, 120, 54, 7);
        Painter.drawBarChart(graphics, 170, this.menuY, 8, 73, this.menuLen, this.cursorIndex, 0);
        byte b = this.scrollTop;
        while (b < this.scrollTop + 3) {
            // skills above the unlocked level are shown greyed out
            if (b >= this.maxSkillIndex) {
                Painter.drawPanel(graphics, 60, this.menuY + ((b - this.scrollTop) * 27), 106, 26, this.cursorIndex == b ? 7 : 6);
                Painter.drawLabel(graphics, this.skillLabels[0], 113, this.menuY + 13 - UiConstants.centerOffset + ((b - this.scrollTop) * 27), 17, 11184810);
            } else {
                Painter.drawPanel(graphics, 60, this.menuY + ((b - this.scrollTop) * 27), 106, 26, this.cursorIndex == b ? 7 : 6);
                Painter.drawLabel(graphics, Assets.stageNames[PartyManager.party[this.enemyIndex]][b + 1], 113, this.menuY + 13 - UiConstants.centerOffset + ((b - this.scrollTop) * 27), 17, 16777215);
            }
            b = (byte) (b + 1);
        }
        // For a locked row, the required level is shown. Otherwise the MP cost is shown, with
        // either the row's own description or a generic label chosen by targeting type: 0 to 3, 1
        // to 6, 2 to 7, 3 to 4, 4 to 5.
        if (this.cursorIndex + 1 > this.maxSkillIndex) {
            Painter.drawLabel(graphics, new StringBuffer().append(this.skillLabels[1]).append(Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][0]).append("").toString(), 65, this.menuY + 81 + 27 - UiConstants.centerOffset, 20, 16777215);
            return;
        }
        Painter.drawLabel(graphics, new StringBuffer().append(this.skillLabels[2]).append(Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][5]).toString(), 65, this.menuY + 26 + 81, 36, 16777215);
        if (Assets.stageDescriptions[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1] == null || Assets.stageDescriptions[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1].equals("")) {
            switch (Assets.stageValues[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1][3]) {
                case 0:
                    Painter.drawLabel(graphics, this.skillLabels[3], 65, this.menuY + 28 + 81, 20, 16777215);
                    return;
                case 1:
                    Painter.drawLabel(graphics, this.skillLabels[6], 65, this.menuY + 28 + 81, 20, 16777215);
                    return;
                case 2:
                    Painter.drawLabel(graphics, this.skillLabels[7], 65, this.menuY + 28 + 81, 20, 16777215);
                    return;
                case 3:
                    Painter.drawLabel(graphics, this.skillLabels[4], 65, this.menuY + 28 + 81, 20, 16777215);
                    return;
                case 4:
                    Painter.drawLabel(graphics, this.skillLabels[5], 65, this.menuY + 28 + 81, 20, 16777215);
                    return;
                default:
                    return;
            }
        } else {
            Painter.drawLabel(graphics, Assets.stageDescriptions[PartyManager.party[this.enemyIndex]][this.cursorIndex + 1], 65, this.menuY + 28 + 81, 20, 16777215);
        }
    }

    /**
     * Starts a fresh table of 40 rows. Experience, level, skill and loot rows added by the two
     * passes must fit within that capacity.
     */
    private void buildActionList() {
        this.actionQueue = new byte[40][4];
        this.actionCount = (byte) 0;
        computeActions();
        addBossActions();
    }

    /**
     * Gives each living member experience for every monster, applies level-ups and records a row
     * for each event. A defeated member still gets an experience row, with a zero amount.
     */
    private void computeActions() {
        short s;
        short s2;
        for (byte b = 0; b < this.heroUnits.length; b = (byte) (b + 1)) {
            if (this.enemyBuffs[b][0][0] != -1) {
                byte b2 = PartyManager.party[b];
                int i2 = 0;
                // experience shrinks as the level gap to each foe grows
                for (byte b3 = 0; b3 < this.monsterUnits.length; b3 = (byte) (b3 + 1)) {
                    // The modifier depends on the gap between the member's and the monster's
                    // level. At a gap of 0 it is 100. It is 60 when the member is two levels
                    // higher and 120 when one level lower. Beyond a gap of 4 it stays at 20, and
                    // below -1 at 120.
                    if ((s2 = (short) (PartyManager.unitLevels[b2] - this.unitStats[b3][1])) > 4) {
                        s = 20;
                    } else if (s2 < -1) {
                        s = 120;
                    } else {
                        s = (short) ((s2 * -20) + 100);
                    }
                    if (this.bossBattle) {
                        i2 += (short) ((((((this.unitStats[b3][1] * 2) - 1) * (this.unitStats[b3][1] + 80)) + 160) * s * this.bossFlags[b3]) / 16000);
                    } else {
                        // Experience per monster = ((2L - 1)(L + 80) + 160) * modifier / 1600. At
                        // level 10 and modifier 100: (19 * 90 + 160) * 100 / 1600 = 116.
                        i2 += (short) ((((((this.unitStats[b3][1] * 2) - 1) * (this.unitStats[b3][1] + 80)) + 160) * s) / 1600);
                    }
                }
                int i3 = i2;
                // A negative PurchaseScene.purchaseCounts[1] doubles the experience.
                if (PurchaseScene.purchaseCounts[1] < 0) {
                    i3 *= 2;
                }
                this.actionQueue[this.actionCount][0] = (byte) 0;
                this.actionQueue[this.actionCount][1] = PartyManager.party[b];
                // The amount is stored as a high and a low byte, so only its low 16 bits reach the
                // message. The boss multiplier of 10 is applied after storing, which is why state
                // 5 multiplies again for display.
                this.actionQueue[this.actionCount][2] = (byte) ((i3 >> 8) & 255);
                this.actionQueue[this.actionCount][3] = (byte) (i3 & 255);
                this.actionCount = (byte) (this.actionCount + 1);
                if (this.bossBattle) {
                    i3 *= 10;
                }
                // At level 100 the experience counter is zeroed instead of growing.
                if (PartyManager.unitLevels[b2] == 100) {
                    PartyManager.counters[b2] = 0;
                } else {
                    int[] iArr = PartyManager.counters;
                    iArr[b2] = iArr[b2] + i3;
                }
                boolean leveledUp = false;
                // Spends the counter one level at a time while it covers PartyManager.expForLevel,
                // so one large gain can raise several levels. Each level adds a row, and the loop
                // stops at level 100.
                while (true) {
                    PartyManager.getInstance();
                    int expForLevel = PartyManager.expForLevel(b2);
                    if (PartyManager.counters[b2] < expForLevel || PartyManager.unitLevels[b2] >= 100) {
                        break;
                    }
                    int[] iArr2 = PartyManager.counters;
                    iArr2[b2] = iArr2[b2] - expForLevel;
                    leveledUp = true;
                    PartyManager.unitLevels[b2]++;
                    this.actionQueue[this.actionCount][0] = (byte) 1;
                    this.actionQueue[this.actionCount][1] = (byte) b2;
                    this.actionQueue[this.actionCount][2] = (byte) PartyManager.unitLevels[b2];
                    this.actionCount = (byte) (this.actionCount + 1);
                    // Looks for a skill row that unlocks at exactly the new level. The early break
                    // on a higher level relies on rows being in ascending order of required level.
                    for (byte b4 = 1; b4 < Assets.stageValues[b2].length; b4 = (byte) (b4 + 1)) {
                        if (Assets.stageValues[b2][b4][0] == PartyManager.unitLevels[b2]) {
                            this.actionQueue[this.actionCount][0] = (byte) 2;
                            this.actionQueue[this.actionCount][1] = (byte) b2;
                            this.actionQueue[this.actionCount][2] = b4;
                            this.actionCount = (byte) (this.actionCount + 1);
                            break;
                        } else if (Assets.stageValues[b2][b4][0] > PartyManager.unitLevels[b2]) {
                            break;
                        }
                    }
                }
                // After any level-up the member's stats are rebuilt and HP and MP refilled to the
                // new maximums.
                if (leveledUp) {
                    PartyManager.getInstance();
                    PartyManager.buildUnitStats(b2);
                    PartyManager.currentHp[b2] = (short) PartyManager.unitStats[b2][7];
                    PartyManager.currentMp[b2] = (short) PartyManager.unitStats[b2][8];
                }
            } else {
                this.actionQueue[this.actionCount][0] = (byte) 0;
                this.actionQueue[this.actionCount][1] = PartyManager.party[b];
                this.actionQueue[this.actionCount][2] = (byte) 0;
                this.actionQueue[this.actionCount][3] = (byte) 0;
                this.actionCount = (byte) (this.actionCount + 1);
            }
        }
    }

    /**
     * In a boss battle, every script row is granted: kind 8 adds gold, and any other kind adds an
     * item through addAction. In other battles, each Assets.statGrid row drops when a 0 to 99 roll
     * falls below its chance in column 3.
     */
    private void addBossActions() {
        if (this.bossBattle) {
            for (byte b = 0; b < this.bossScripts.length; b = (byte) (b + 1)) {
                for (byte b2 = 0; b2 < this.bossScripts[b].length; b2 = (byte) (b2 + 1)) {
                    if (this.bossScripts[b][b2][0] != 8) {
                        addAction(this.bossScripts[b][b2][0], this.bossScripts[b][b2][1], this.bossScripts[b][b2][2]);
                    } else {
                        short s = this.bossScripts[b][b2][2];
                        PartyManager.getInstance();
                        PartyManager.addGold(s);
                        // Gold is stored as high and low bytes in columns 1 and 2, which state 5
                        // recombines for its message.
                        this.actionQueue[this.actionCount][1] = (byte) ((s >> 8) & 255);
                        this.actionQueue[this.actionCount][2] = (byte) (s & 255);
                        this.actionQueue[this.actionCount][0] = (byte) 5;
                        this.actionCount = (byte) (this.actionCount + 1);
                    }
                }
            }
            return;
        }
        for (byte b3 = 0; b3 < Assets.statGrid.length; b3 = (byte) (b3 + 1)) {
            byte randomInRange = (byte) MathUtil.randomInRange(0, 99);
            if (randomInRange < Assets.statGrid[b3][3]) {
                if (Assets.statGrid[b3][0] != 8) {
                    // The amount grows with the roll: base * roll / chance + base. With a base of
                    // 10 and a chance of 50, a roll of 25 gives 10 * 25 / 50 + 10 = 15.
                    addAction(Assets.statGrid[b3][0], Assets.statGrid[b3][1], (Assets.statGrid[b3][2] * randomInRange) / Assets.statGrid[b3][3] + Assets.statGrid[b3][2]);
                } else {
                    int i = (Assets.statGrid[b3][2] * randomInRange) / Assets.statGrid[b3][3] + Assets.statGrid[b3][2];
                    PartyManager.getInstance();
                    PartyManager.addGold(i);
                    this.actionQueue[this.actionCount][0] = (byte) 5;
                    this.actionQueue[this.actionCount][1] = (byte) ((i >> 8) & 255);
                    this.actionQueue[this.actionCount][2] = (byte) (i & 255);
                    this.actionCount = (byte) (this.actionCount + 1);
                }
            }
        }
    }

    /**
     * Tries to add the item through PartyManager.addItem. It records a type 3 row on success and a
     * type 4 row when the add is refused, with kind, id and count each cast to a byte.
     */
    private void addAction(int i, int i2, int i3) {
        if (PartyManager.getInstance().addItem(i, i2, i3)) {
            this.actionQueue[this.actionCount][0] = (byte) 3;
            this.actionQueue[this.actionCount][1] = (byte) i;
            this.actionQueue[this.actionCount][2] = (byte) i2;
            this.actionQueue[this.actionCount][3] = (byte) i3;
            this.actionCount = (byte) (this.actionCount + 1);
            return;
        }
        this.actionQueue[this.actionCount][0] = (byte) 4;
        this.actionQueue[this.actionCount][1] = (byte) i;
        this.actionQueue[this.actionCount][2] = (byte) i2;
        this.actionQueue[this.actionCount][3] = (byte) i3;
        this.actionCount = (byte) (this.actionCount + 1);
    }

    /**
     * Rebuilds each living member's icon list. Icon 0 means a negative slot 1 (HP lost each turn),
     * icon 1 a slot 2 percentage between 1 and 99, and icon 2 a reduced slot 6. The count in [0]
     * is at most 3.
     */
    private void updateBuffFlags() {
        for (byte b = 0; b < this.heroUnits.length; b = (byte) (b + 1)) {
            this.iconSlots[b][0] = 0;
            if (this.enemyBuffs[b][0][0] != -1) {
                if (this.enemyBuffs[b][1][0] < 0) {
                    byte[] bArr = this.iconSlots[b];
                    bArr[0] = (byte) (bArr[0] + 1);
                    this.iconSlots[b][this.iconSlots[b][0]] = 0;
                }
                if (this.enemyBuffs[b][2][0] != 0 && this.enemyBuffs[b][2][0] < 100) {
                    byte[] bArr2 = this.iconSlots[b];
                    bArr2[0] = (byte) (bArr2[0] + 1);
                    this.iconSlots[b][this.iconSlots[b][0]] = 1;
                }
                if (this.enemyBuffs[b][6][0] != 0 && this.enemyBuffs[b][6][0] < 100) {
                    byte[] bArr3 = this.iconSlots[b];
                    bArr3[0] = (byte) (bArr3[0] + 1);
                    this.iconSlots[b][this.iconSlots[b][0]] = 2;
                }
            }
        }
    }

    /**
     * Reports whether id i is listed in emptyBytes, which selects the fixed-point way of playing
     * an effect.
     */
    private static boolean contains(int i) {
        for (byte b = 0; b < emptyBytes.length; b = (byte) (b + 1)) {
            if (i == emptyBytes[b]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Revives every member with full HP and MP and a full charge, sets each to idle and returns to
     * the gauge phase. Monster state and gauges are kept as they were.
     */
    public final void resetBattle() {
        for (byte b = 0; b < this.heroUnits.length; b = (byte) (b + 1)) {
            this.enemyBuffs[b][0][0] = 0;
            this.heroUnits[b].setAnimation(0);
            PartyManager.currentHp[PartyManager.party[b]] = this.enemyStats[b][7];
            PartyManager.currentMp[PartyManager.party[b]] = this.enemyStats[b][8];
            PartyManager.minStepRecord[PartyManager.party[b]] = (short) 100;
        }
        setScreen((byte) 1);
    }
}
