/*
 * Runs the in-game pause menu and the shop screens on one shared singleton. In the pause menu,
 * handleInput and paint drive five tabs: character stats, equipment, item bags, a text list
 * filtered from Assets.progress, and a system page for saving, volume and quitting. For shops,
 * open, handleShopInput or handleBuyOnlyInput, and paintShop drive either a buy-and-sell shop or a
 * buy-only shop. Both halves reuse the same cursor fields (state, subState, tabIndex, memberIndex,
 * cursor, itemCursor, subCursor), so what each field means depends on the active screen. Input
 * handlers run first and set dirty when a key is down; painters skip work while dirty is false and
 * clear it after drawing. Several painters also compute listSize and scrollOffset, which the next
 * input call uses as the bound for cursor movement.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryScreen {

    /**
     * Three portrait images, one per unit id 0 to 2; the painters index this array with
     * PartyManager.party[memberIndex].
     */
    public static Image[] portraits;
    /**
     * The one shared instance, created by getInstance on first use.
     */
    private static InventoryScreen instance;

    /**
     * state is the top-level page. In the pause menu, 0 is the tab bar and 1 to 5 are the entered
     * tabs (tabIndex + 1). In the buy-and-sell shop, 0 is the buy or sell choice, 1 and 2 are the
     * buy and sell lists, and 3 and 4 are their quantity dialogs. subState is a nested step inside
     * the current page, and cursor, tabIndex and memberIndex change meaning with the page.
     */
    public byte state, tabIndex, memberIndex, cursor, subState;
    /**
     * Set when the pause-menu tab changes; paintItemList rebuilds itemList from Assets.progress
     * only while this is true, then clears it.
     */
    private boolean listDirty = true;
    /**
     * Secondary cursors whose role depends on the page: a quantity in the discard and shop
     * dialogs, the selected save slot, a two-way option, a target party slot, or a row in
     * itemList.
     */
    public short subCursor, itemCursor;
    /**
     * Holds byte indices into another array. For the equipment candidate list these are rows of
     * PartyManager.inventory[1]; for the text list they are entry numbers of Assets.progress and
     * Assets.texts. It is null when no candidate is left.
     */
    public byte[] itemList;
    /**
     * Eight icon strips loaded from numbered resources; drawIcon cuts one cell out of a strip, so
     * loadImages must run before any painter that uses it.
     */
    public Image[] labelImages;
    /**
     * Shared sprite sheets: gemImage is passed to the stat bars, arrowImage supplies the side
     * arrows and comparison marks, and iconImage holds the five equipment-slot icons.
     */
    public static Image frameImage, gemImage, arrowImage, iconImage;
    /**
     * Strip of 14 by 15 cells, one per unit id, drawn in the save-slot party rows.
     */
    public static Image shadowImage;
    /**
     * softKeyImage holds two 14 by 11 cells for the soft-key corner boxes; moneyImage is drawn
     * inside the gold and price panels.
     */
    public static Image softKeyImage, moneyImage;
    /**
     * Animation counter that cycles 0 to 31. Painters use (animFrame >> 3) % 2 to switch between
     * two arrow frames every 8 ticks: ticks 0 to 7 give 0, and 8 to 15 give 1.
     */
    public byte animFrame;
    /**
     * unitStats indices shown in the six-cell stat grid of the detail page, in display order. The
     * fourth entry, stat 13, is shown with 35 added, the same offset used for equipment modifier
     * kind 15.
     */
    private final byte[] statOrder = new byte[]{4, 14, 6, 13, 2, 3};
    /**
     * Repaint flag. Handlers set it whenever a key is down, and setState and open also set it.
     * Each painter returns at once while it is false and clears it after a full draw.
     */
    public boolean dirty = true;
    /**
     * Row count of the list last painted. Painters write it (bag lists, sell list, item info,
     * target chooser) and input handlers read it back as the cursor bound, so an inventory change
     * shows up in the bound only after the next paint.
     */
    public byte listSize = 0;
    /**
     * First visible row of the current list window, recomputed by each painter from its own
     * cursor.
     */
    public byte scrollOffset = 0;
    /**
     * Per-unit x and y offsets subtracted from the point (72, 115) to place each portrait inside
     * the 45 by 54 clip box; unit 0 is drawn at (44, 73).
     */
    public static final byte[][] portraitOffsets = new byte[][]{{28, 42}, {22, 41}, {24, 47}};
    /**
     * Written only by open; see its description for the meanings.
     */
    public byte menuIndex, menuKind;
    /**
     * Price of the pending shop transaction. The shop handlers recompute it at the end of each
     * call in a quantity state, as quantity times the item's price field times 100 when buying or
     * 25 when selling.
     */
    public int totalPrice;
    /**
     * True while the insufficient-gold prompt is open, so the overlay branch of the buy handlers
     * reads the next key as accept or decline instead of a plain dismiss.
     */
    public boolean confirmPending = false;

    private InventoryScreen() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; both the
     * pause menu and the shops keep their state in it.
     */
    public static InventoryScreen getInstance() {
        if (instance == null) instance = new InventoryScreen();
        return instance;
    }

    /**
     * Loads every image this screen uses, resets the menu cursors and requests a collection. It
     * also allocates labelImages, which reloadImages writes into.
     */
    public final void loadImages() {
        dirty = true;

        shadowImage = MathUtil.loadImage("/u/sh");
        softKeyImage = MathUtil.loadImage("/u/yn");
        moneyImage = MathUtil.loadImage("/u/mon");

        labelImages = new Image[8];
        // Strips are named by their index, so drawIcon type n reads the strip loaded for index n.
        for (byte i = 0; i < labelImages.length; i++) {
            labelImages[i] = MathUtil.loadImage("/u/w" + i);
        }
        arrowImage = MathUtil.loadImage("/u/arrow");
        iconImage = MathUtil.loadImage("/u/ic");
        gemImage = MathUtil.loadImage("/u/jqs");

        portraits = new Image[3];
        // Portraits are loaded by unit id, matching the three rows of portraitOffsets.
        for (byte i = 0; i < 3; i++) {
            portraits[i] = MathUtil.loadImage("/u/" + i);
        }

        // Cursors go back to the first tab with no sub-step.
        resetState();
        // A hint to the virtual machine after the large allocations above; it does not guarantee a
        // collection.
        System.gc();
    }

    /**
     * Reloads the portraits, the icon, gem and shadow images, and three of the eight label strips.
     * It writes into the existing labelImages array, so loadImages must have run first. The other
     * five strips and the arrow, soft-key and money images keep their current objects.
     */
    public final void reloadImages() {
        portraits = new Image[3];
        for (byte i = 0; i < 3; i++) {
            portraits[i] = MathUtil.loadImage("/u/" + i);
        }

        iconImage = MathUtil.loadImage("/u/ic");
        gemImage = MathUtil.loadImage("/u/jqs");
        shadowImage = MathUtil.loadImage("/u/sh");

        // Only strips 2, 4 and 6 are loaded again; the others keep the images loaded earlier.
        byte[] indices = new byte[]{2, 4, 6};
        for (byte i = 0; i < indices.length; i++) {
            labelImages[indices[i]] = MathUtil.loadImage("/u/w" + indices[i]);
        }
    }

    /**
     * Handles one frame of pause-menu input by dispatching on state and then on subState. Most
     * branches break after the first key they act on, so one call performs one action. A few
     * branches of the item-use step return from the method instead. Changes go to the cursor
     * fields, to party data through PartyManager, to save data through Assets, or to
     * MainGameScreen's overlay flag.
     */
    public final void handleInput() {
        // Any held key marks the screen for repaint, even when no branch below acts on it.
        if (MainCanvas.keys != 0) {
            dirty = true;
        }

        // Advanced before dispatch so arrow animation keeps running on every page; after 31 it
        // wraps to 0.
        animFrame = (byte) (++animFrame > 31 ? 0 : animFrame);

        // States 1 to 5 are entered from state 0 through setState(tabIndex + 1); state 0 itself
        // only moves between tabs or leaves the menu.
        switch (this.state) {
            case 0:
                if (MainCanvas.consumeKey(2)) {
                    // Key codes 2 and 1 step the tab with wraparound: from tab 0, key code 2 gives
                    // -1, which becomes 4.
                    this.tabIndex = (byte) (--this.tabIndex < 0 ? 4 : this.tabIndex);
                    // A tab change makes paintItemList rebuild its list the next time the
                    // text-list tab is drawn.
                    listDirty = true;
                    break;
                }

                if (MainCanvas.consumeKey(1)) {
                    this.tabIndex = (byte) (++this.tabIndex > 4 ? 0 : this.tabIndex);
                    listDirty = true;
                    break;
                }

                // Key code 148 opens the highlighted tab; setState also clears every cursor, so
                // the tab starts at its top row.
                if (MainCanvas.consumeKey(148)) {
                    this.setState(this.tabIndex + 1);
                    break;
                }

                // Leaving the menu hands control back to MainGameScreen by setting its state to 1.
                if (MainCanvas.consumeKey(256)) {
                    MainGameScreen.getInstance().setState(1);
                    itemList = null;
                    break;
                }
                break;
            case 1:
                if (MainCanvas.consumeKey(2)) {
                    // Party slots wrap in both directions; with three members, stepping back from
                    // slot 0 gives slot 2.
                    memberIndex = (byte) (--memberIndex < 0 ? PartyManager.party.length - 1 : memberIndex);
                    break;
                }

                if (MainCanvas.consumeKey(1)) {
                    memberIndex = (byte) (++memberIndex > PartyManager.party.length - 1 ? 0 : memberIndex);
                    break;
                }

                // Either key code 8 or 256 returns to the tab bar, keeping tabIndex and
                // memberIndex.
                if (MainCanvas.consumeKey(8) || MainCanvas.consumeKey(256)) {
                    this.setState(0);
                    break;
                }
                break;
            case 2:
                // Equipment page steps: subState 0 picks a slot, 1 is the equip or remove choice
                // for an occupied slot, 2 is the prompt for an empty slot, and 3 is the candidate
                // list.
                switch (subState) {
                    case 0:
                        if (MainCanvas.consumeKey(2)) {
                            memberIndex = (byte) (--memberIndex < 0 ? PartyManager.party.length - 1 : memberIndex);
                            break;
                        }

                        if (MainCanvas.consumeKey(1)) {
                            memberIndex = (byte) (++memberIndex > PartyManager.party.length - 1 ? 0 : memberIndex);
                            break;
                        }

                        // Key code 8 moves up through the five slots; stepping above slot 0 leaves
                        // the page instead.
                        if (MainCanvas.consumeKey(8)) {
                            cursor--;
                            if (cursor < 0) {
                                this.setState(0);
                                break;
                            }
                            break;
                        }

                        if (MainCanvas.consumeKey(4)) {
                            // The slot cursor stops at 4, the last of the five slot rows drawn by
                            // paintCharacter.
                            cursor = (byte) (++cursor > 4 ? 4 : cursor);
                            break;
                        }

                        if (MainCanvas.consumeKey(256)) {
                            this.setState(0);
                            break;
                        }

                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            // A zero type in the slot marks it empty. The remove option is then
                            // skipped and the single equip prompt of subState 2 is shown.
                            if (PartyManager.equipmentSlots[PartyManager.party[memberIndex]][cursor][0] == 0) {
                                itemCursor = 0;
                                subState = 2;
                                break;
                            }
                            // itemCursor starts on the first option of the two-option menu.
                            itemCursor = 0;
                            subState = 1;
                        }
                        break;
                    case 1:
                        // While a message is showing, only the dismiss keys in the branch after
                        // this block are read.
                        if (!MainGameScreen.getInstance().showOverlay) {
                            if (MainCanvas.consumeKey(8) || MainCanvas.consumeKey(4)) {
                                // Toggles between option 0 (equip) and option 1 (remove).
                                itemCursor = (short) (byte) (1 - itemCursor);
                                break;
                            }

                            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                switch (itemCursor) {
                                    case 0:
                                        // collect the carried equipment that fits the selected slot and member
                                        subCursor = 0;
                                        // Bag 1 holds equipment. An entry qualifies when its type
                                        // equals the slot plus 1, its owner field effect[0] is 0
                                        // or equals the unit id plus 1, and the unit's level
                                        // reaches effect[1]. Example: slot 2 accepts only type 3
                                        // items.
                                        for (byte i = 0; i < PartyManager.inventory[1].length; i++) {
                                            if ((byte) (cursor + 1) == (byte) PartyManager.inventory[1][i][0]
                                                    && (GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] == 0
                                                    || PartyManager.party[memberIndex] == GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] - 1)
                                                    && PartyManager.unitLevels[PartyManager.party[memberIndex]] >= GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][1]) {
                                                subCursor++;
                                            }
                                        }

                                        // The first pass only counted matches in subCursor; the
                                        // second pass repeats the same test to fill an array of
                                        // exactly that size.
                                        if (subCursor > 0) {
                                            itemList = new byte[subCursor];
                                            subCursor = 0;
                                            for (byte i = 0; i < PartyManager.inventory[1].length; i++) {
                                                if ((byte) (cursor + 1) == (byte) PartyManager.inventory[1][i][0]
                                                        && (GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] == 0
                                                        || PartyManager.party[memberIndex] == GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] - 1)
                                                        && PartyManager.unitLevels[PartyManager.party[memberIndex]] >= GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][1]) {
                                                    itemList[subCursor] = i;
                                                    subCursor++;
                                                }
                                            }

                                            // subCursor changes from a counter to the list cursor,
                                            // starting at the first candidate.
                                            subCursor = 0;
                                            subState = 3;
                                            break;
                                        }
                                        // When no candidate fits, the message is shown and
                                        // subState stays 1; dismissing it goes through the overlay
                                        // branch and returns to slot selection.
                                        MessageBox.getInstance().show(5, "无可用装备".toCharArray());
                                        break;
                                    case 1:
                                        // Removes the piece in the selected slot, passing the
                                        // slot's stored type and id to PartyManager, then returns
                                        // to slot selection.
                                        PartyManager.getInstance().unequipItem(PartyManager.party[memberIndex], PartyManager.equipmentSlots[PartyManager.party[memberIndex]][cursor][0], PartyManager.equipmentSlots[PartyManager.party[memberIndex]][cursor][1]);
                                        subState = 0;
                                        break;
                                }
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                subState = 0;
                                break;
                            }
                            break;
                        }

                        // Dismissing a message in this step also returns to slot selection.
                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            subState = 0;
                            break;
                        }
                        break;
                    case 2:
                        // Empty slot: a single confirm builds the same candidate list as option 0
                        // of subState 1.
                        if (!MainGameScreen.getInstance().showOverlay) {
                            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                subCursor = 0;
                                for (byte i = 0; i < PartyManager.inventory[1].length; i++) {
                                    if ((byte) (cursor + 1) == PartyManager.inventory[1][i][0]
                                            && (GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] == 0
                                            || PartyManager.party[memberIndex] == GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] - 1)
                                            && PartyManager.unitLevels[PartyManager.party[memberIndex]] >= GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][1]) {
                                        subCursor++;
                                    }
                                }

                                if (subCursor > 0) {
                                    itemList = new byte[subCursor];
                                    subCursor = 0;
                                    for (byte i = 0; i < PartyManager.inventory[1].length; i++) {
                                        if ((byte) (cursor + 1) == (byte) PartyManager.inventory[1][i][0]
                                                && (GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] == 0
                                                || PartyManager.party[memberIndex] == GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] - 1)
                                                && PartyManager.unitLevels[PartyManager.party[memberIndex]] >= GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][1]) {
                                            itemList[subCursor] = i;
                                            subCursor++;
                                        }
                                    }

                                    subCursor = 0;
                                    subState = 3;
                                    break;
                                }
                                // Same no-candidate message; the overlay branch after this block
                                // then returns to slot selection.
                                MessageBox.getInstance().show(5, "无可用装备".toCharArray());
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                subState = 0;
                                break;
                            }
                            break;
                        }

                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            subState = 0;
                            break;
                        }
                        break;
                    case 3:
                        if (!MainGameScreen.getInstance().showOverlay) {
                            if (MainCanvas.consumeKey(8)) {
                                // Key code 8 stops at the first candidate instead of wrapping.
                                subCursor = (short) (--subCursor < 0 ? 0 : subCursor);
                                break;
                            }

                            // The cursor stops at the last candidate; the null check covers a list
                            // that an earlier equip has emptied.
                            if (MainCanvas.consumeKey(4) && itemList != null) {
                                subCursor = (short) (++subCursor > itemList.length - 1 ? itemList.length - 1 : subCursor);
                                break;
                            }

                            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                if (itemList != null) {
                                    byte temp = 0;

                                    // Equips the highlighted candidate onto the current member,
                                    // using that bag row's type and id.
                                    PartyManager.getInstance().equipItem(PartyManager.party[memberIndex], (byte) PartyManager.inventory[1][itemList[subCursor]][0], (byte) PartyManager.inventory[1][itemList[subCursor]][1]);

                                    // the inventory changed, so rebuild the candidate list
                                    for (byte i = 0; i < PartyManager.inventory[1].length; i++) {
                                        if ((byte) (cursor + 1) == (byte) PartyManager.inventory[1][i][0]
                                                && (GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] == 0
                                                || PartyManager.party[memberIndex] == GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] - 1)
                                                && PartyManager.unitLevels[PartyManager.party[memberIndex]] >= GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][1]) {
                                            temp++;
                                        }
                                    }

                                    // Reuses the two-pass build with temp as the counter, so
                                    // subCursor keeps its position.
                                    if (temp > 0) {
                                        itemList = new byte[temp];
                                        temp = 0;
                                        for (byte i = 0; i < PartyManager.inventory[1].length; i++) {
                                            if ((byte) (cursor + 1) == (byte) PartyManager.inventory[1][i][0]
                                                    && (GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] == 0
                                                    || PartyManager.party[memberIndex] == GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][0] - 1)
                                                    && PartyManager.unitLevels[PartyManager.party[memberIndex]] >= GameData.effectTable[(byte) PartyManager.inventory[1][i][0]][(byte) PartyManager.inventory[1][i][1]][1]) {
                                                itemList[temp] = i;
                                                temp++;
                                            }
                                        }
                                        // If the list shrank below the cursor, the cursor moves to
                                        // the new last row. Example: a cursor on row 3 of a list
                                        // that is now two long moves to row 1.
                                        if (subCursor > itemList.length - 1) {
                                            subCursor = (short) (itemList.length - 1);
                                        }
                                    } else {
                                        // With nothing left to equip, a null itemList makes
                                        // paintSellList draw empty rows.
                                        itemList = null;
                                        subCursor = 0;
                                    }

                                    // subState stays 3, so after the message the player can choose
                                    // again from the refreshed list.
                                    MessageBox.getInstance().show(5, "装备成功".toCharArray());
                                    break;
                                }
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                subState = 0;
                                break;
                            }
                            break;
                        }

                        // Unlike the other steps, dismissing a message here keeps subState 3.
                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            break;
                        }
                        break;
                }
                break;
            case 3:
                // Item bags page: cursor picks bag 0 or bag 1, itemCursor the row, and subState
                // moves through the action menu (1), the target choice (2) and the discard
                // quantity (3).
                switch (this.subState) {
                    case 0:
                        if (!MainGameScreen.getInstance().showOverlay) {
                            // Switching bags resets the row to 0, because the other bag may be
                            // shorter.
                            if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(1)) {
                                cursor = (byte) (1 - cursor);
                                itemCursor = 0;
                                break;
                            }

                            if (MainCanvas.consumeKey(8)) {
                                // At the top row, key code 8 leaves the page.
                                if (itemCursor == 0) {
                                    this.setState(0);
                                    break;
                                }
                                itemCursor--;
                                break;
                            }

                            if (MainCanvas.consumeKey(4)) {
                                // listSize comes from the last paintEquipMenu call; with an empty
                                // bag it is 0 and the cursor does not move.
                                if (listSize > 0) {
                                    itemCursor = (short) (++itemCursor >= listSize ? listSize - 1 : itemCursor);
                                    break;
                                }
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                this.setState(0);
                                break;
                            }

                            // Both bags open the same two-option action menu with option 0
                            // selected; paintSubMenu shows a different first label per bag.
                            if ((MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) && listSize > 0) {
                                switch (cursor) {
                                    case 0:
                                        subCursor = 0;
                                        subState = 1;
                                        break;
                                    case 1:
                                        subCursor = 0;
                                        subState = 1;
                                        break;
                                }
                                break;
                            }
                            break;
                        }

                        if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            break;
                        }
                        break;
                    case 1:
                        if (!MainGameScreen.getInstance().showOverlay) {
                            if (MainCanvas.consumeKey(8) || MainCanvas.consumeKey(4)) {
                                // Toggles between option 0 (use or equip) and option 1 (discard).
                                subCursor = (short) (byte) (1 - subCursor);
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                subState = 0;
                                break;
                            }

                            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                switch (subCursor) {
                                    case 0: {
                                        // Field [5] is the first modifier kind: negative values
                                        // mark battle-only items, 3 restores currentHp and 4
                                        // restores currentMp. Field [0] is the owner.
                                        short[] effect = GameData.effectTable[PartyManager.inventory[cursor][itemCursor][0]][PartyManager.inventory[cursor][itemCursor][1]];
                                        // Battle-only items stop here; the method returns without
                                        // changing any state.
                                        switch (effect[5]) {
                                            case -3:
                                            case -2:
                                            case -1:
                                                MessageBox.getInstance().show(5, "仅限战斗中使用".toCharArray());
                                                return;
                                            default:
                                                // An effect[0] of 0 lets any member be the target; 1
                                                // to 3 name a single unit, id effect[0] - 1, which
                                                // must be in the party.
                                                switch (effect[0]) {
                                                    case 0:
                                                        subState = 2;
                                                        subCursor = 0;
                                                        return;
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                        // Searches the party for the owner unit. The failure
                                                        // message is shown on the last index only after
                                                        // every earlier slot has missed; an empty party
                                                        // skips the loop and returns with no change.
                                                        for (byte i = 0; i < PartyManager.party.length; i++) {
                                                            if (PartyManager.party[i] == effect[0] - 1) {
                                                                subState = 2;
                                                                subCursor = 0;
                                                                return;
                                                            }
                                                            if (i == PartyManager.party.length - 1) {
                                                                MessageBox.getInstance().show(5, "无适用对象".toCharArray());
                                                                return;
                                                            }
                                                        }
                                                        return;
                                                    default:
                                                        return;
                                                }
                                        }
                                    }
                                    // Discard starts at quantity 1; paintItemDetail shows
                                    // subCursor as the count.
                                    case 1:
                                        subState = 3;
                                        subCursor = 1;
                                        break;
                                }
                                break;
                            }
                            break;
                        }

                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            subState = 0;
                            break;
                        }
                        break;
                    case 2:
                        if (!MainGameScreen.getInstance().showOverlay) {
                            // Reads the selected item's record on each call; effect[0] decides
                            // whether the target is chosen or fixed.
                            short[] effect = GameData.effectTable[PartyManager.inventory[cursor][itemCursor][0]][PartyManager.inventory[cursor][itemCursor][1]];
                            // The keys after this switch are still read when the switch breaks
                            // without acting, so cancel works for both target modes.
                            switch (effect[0]) {
                                case 0:
                                    if (MainCanvas.consumeKey(8)) {
                                        // Here subCursor is a party slot, and it wraps in both
                                        // directions.
                                        subCursor = (short) (--subCursor < 0 ? PartyManager.party.length - 1 : subCursor);
                                        break;
                                    }

                                    if (MainCanvas.consumeKey(4)) {
                                        subCursor = (short) (++subCursor > PartyManager.party.length - 1 ? 0 : subCursor);
                                        break;
                                    }

                                    if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                        // The level requirement effect[1] is checked against the
                                        // chosen member; if the member is below it, a message is
                                        // shown and nothing is used.
                                        if (effect[1] > PartyManager.unitLevels[PartyManager.party[subCursor]]) {
                                            MessageBox.getInstance().show(5, "等级不足！".toCharArray());
                                            break;
                                        }
                                        // cursor is the bag: bag 0 items are consumed, bag 1 items
                                        // are equipped.
                                        switch (cursor) {
                                            case 0:
                                                switch (effect[5]) {
                                                    case 3:
                                                        // Restores effect[7] points and caps the result at
                                                        // stat 7. Example: HP 40, restore 30, cap 60 gives
                                                        // 70, which is cut to 60.
                                                        PartyManager.currentHp[PartyManager.party[subCursor]] += effect[7];
                                                        if (PartyManager.currentHp[PartyManager.party[subCursor]] > PartyManager.unitStats[PartyManager.party[subCursor]][7]) {
                                                            PartyManager.currentHp[PartyManager.party[subCursor]] = PartyManager.unitStats[PartyManager.party[subCursor]][7];
                                                        }
                                                        break;
                                                    case 4:
                                                        // Same rule for MP, capped at stat 8.
                                                        PartyManager.currentMp[PartyManager.party[subCursor]] += effect[7];
                                                        if (PartyManager.currentMp[PartyManager.party[subCursor]] > PartyManager.unitStats[PartyManager.party[subCursor]][8]) {
                                                            PartyManager.currentMp[PartyManager.party[subCursor]] = PartyManager.unitStats[PartyManager.party[subCursor]][8];
                                                        }
                                                        break;
                                                }
                                                // One unit is removed whatever effect[5] is, and the
                                                // cursors return to the first row.
                                                PartyManager.getInstance().removeItem(PartyManager.inventory[cursor][itemCursor][0], PartyManager.inventory[cursor][itemCursor][1], 1);
                                                subState = 0;
                                                subCursor = 0;
                                                itemCursor = 0;
                                                break;
                                            case 1:
                                                // Equipment from bag 1 goes to the chosen member;
                                                // subState stays 2 until the message is dismissed.
                                                PartyManager.getInstance().equipItem(PartyManager.party[subCursor], PartyManager.inventory[cursor][itemCursor][0], PartyManager.inventory[cursor][itemCursor][1]);
                                                MessageBox.getInstance().show(5, "装备成功！".toCharArray());
                                                break;
                                        }
                                        break;
                                    }
                                    break;
                                // Owner-locked items: the target is unit effect[0] - 1, so no
                                // chooser keys are read.
                                case 1:
                                case 2:
                                case 3:
                                    if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                        // The level check reads the owner unit's level directly by
                                        // unit id, not through a party slot.
                                        if (effect[1] > PartyManager.unitLevels[effect[0] - 1]) {
                                            MessageBox.getInstance().show(5, "等级不足！".toCharArray());
                                            break;
                                        }
                                        switch (cursor) {
                                            case 0:
                                                switch (effect[5]) {
                                                    case 3:
                                                        // Same restore and cap as above, applied to the
                                                        // owner unit id.
                                                        PartyManager.currentHp[effect[0] - 1] += effect[7];
                                                        if (PartyManager.currentHp[effect[0] - 1] > PartyManager.unitStats[effect[0] - 1][7]) {
                                                            PartyManager.currentHp[effect[0] - 1] = PartyManager.unitStats[effect[0] - 1][7];
                                                        }
                                                        break;
                                                    case 4:
                                                        PartyManager.currentMp[effect[0] - 1] += effect[7];
                                                        if (PartyManager.currentMp[effect[0] - 1] > PartyManager.unitStats[effect[0] - 1][8]) {
                                                            PartyManager.currentMp[effect[0] - 1] = PartyManager.unitStats[effect[0] - 1][8];
                                                        }
                                                        break;
                                                }
                                                PartyManager.getInstance().removeItem(PartyManager.inventory[cursor][itemCursor][0], PartyManager.inventory[cursor][itemCursor][1], 1);
                                                subState = 0;
                                                subCursor = 0;
                                                itemCursor = 0;
                                                break;
                                            case 1:
                                                // Equips onto the owner unit id.
                                                PartyManager.getInstance().equipItem(effect[0] - 1, PartyManager.inventory[cursor][itemCursor][0], PartyManager.inventory[cursor][itemCursor][1]);
                                                MessageBox.getInstance().show(5, "装备成功！".toCharArray());
                                                break;
                                        }
                                        break;
                                    }
                                    break;
                            }

                            // Key code 256 cancels the target step and returns to the top of the
                            // list.
                            if (MainCanvas.consumeKey(256)) {
                                subState = 0;
                                subCursor = 0;
                                itemCursor = 0;
                                break;
                            }
                            break;
                        }

                        // Dismissing any message from the target step resets to the first row of
                        // the list.
                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            subState = 0;
                            subCursor = 0;
                            itemCursor = 0;
                            break;
                        }
                        break;
                    case 3:
                        if (!MainGameScreen.getInstance().showOverlay) {
                            if (MainCanvas.consumeKey(2)) {
                                // Quantity wraps between 1 and the stack count in inventory field
                                // 2. Example: with 5 in the stack, stepping down from 1 gives 5.
                                subCursor = --subCursor < 1 ? PartyManager.inventory[cursor][itemCursor][2] : subCursor;
                                break;
                            }

                            if (MainCanvas.consumeKey(1)) {
                                // Stepping up past the stack count wraps back to 1.
                                subCursor = (short) (++subCursor > PartyManager.inventory[cursor][itemCursor][2] ? 1 : subCursor);
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                subCursor = 0;
                                subState = 0;
                                break;
                            }

                            if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                                // Removes the chosen quantity; the overlay branch after this block
                                // then returns to the list.
                                PartyManager.getInstance().removeItem(PartyManager.inventory[cursor][itemCursor][0], PartyManager.inventory[cursor][itemCursor][1], subCursor);
                                MessageBox.getInstance().show(5, "丢弃物品成功！".toCharArray());
                                break;
                            }
                            break;
                        }

                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            subCursor = 0;
                            subState = 0;
                            itemCursor = 0;
                            break;
                        }
                }
                break;
            case 4:
                // Text list page: cursor is the row in itemList, and listSize comes from
                // paintItemList.
                if (!MainGameScreen.getInstance().showOverlay) {
                    if (MainCanvas.consumeKey(8)) {
                        // At row 0, key code 8 leaves the page.
                        if (cursor <= 0) {
                            this.setState(0);
                            break;
                        }
                        cursor--;
                        break;
                    }

                    if (MainCanvas.consumeKey(4) && listSize > 0) {
                        cursor = (byte) (++cursor > listSize - 1 ? listSize - 1 : cursor);
                        break;
                    }

                    // Opens the entry's second text. Texts are stored in pairs, title at 2n and
                    // body at 2n + 1, so entry 7 shows text 15 here while the list shows text 14.
                    if ((MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) && cursor < listSize) {
                        MessageBox.getInstance().show(2, Assets.texts[(itemList[cursor] << 1) + 1].toCharArray());
                        break;
                    }

                    if (MainCanvas.consumeKey(256)) {
                        this.setState(0);
                        break;
                    }
                    break;
                }

                // While the message is open, this page calls MessageBox.update itself.
                MessageBox.getInstance().update();

                // Once the message has closed, the main screen is asked to redraw under it.
                if (!MainGameScreen.getInstance().showOverlay) {
                    MainGameScreen.getInstance().requestRedraw();
                }
                break;
            case 5:
                // System page: subState 0 is the three-entry list, 1 the save slots, 2 the volume
                // control and 3 the quit prompt.
                switch (subState) {
                    case 0:
                        if (MainCanvas.consumeKey(8)) {
                            if (cursor == 0) {
                                this.setState(0);
                                break;
                            }
                            cursor--;
                            break;
                        }

                        if (MainCanvas.consumeKey(4)) {
                            // Three entries, rows 0 to 2; going up past row 0 leaves the page.
                            cursor = (byte) (++cursor > 2 ? 2 : cursor);
                            break;
                        }

                        if (MainCanvas.consumeKey(256)) {
                            this.setState(0);
                            break;
                        }

                        if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                            switch (cursor) {
                                case 0:
                                    subState = 1;
                                    // Preselects the slot recorded in save data, or slot 0 when
                                    // that record cannot be read.
                                    restoreCursor();
                                    break;
                                case 1:
                                    subState = 2;
                                    break;
                                case 2:
                                    subState = 3;
                                    // subState stays 3 until the quit prompt is answered.
                                    MessageBox.getInstance().show(5, "是否退出游戏?".toCharArray());
                                    break;
                            }
                            break;
                        }
                        break;
                    case 1:
                        if (!MainGameScreen.getInstance().showOverlay) {
                            if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(1)) {
                                // There are two save slots, so key codes 2 and 1 both toggle
                                // between 0 and 1.
                                itemCursor = (short) (byte) (1 - itemCursor);
                                break;
                            }

                            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                // A slot whose field 0 is 0 is treated as empty and is written at
                                // once without asking.
                                if (Assets.inventoryTable[itemCursor][0] == 0) {
                                    String slotName = "";
                                    switch (itemCursor) {
                                        case 0:
                                            slotName = "mn2_l1";
                                            break;
                                        case 1:
                                            slotName = "mn2_l2";
                                            break;
                                    }

                                    if (Assets.getInstance().saveGame(slotName)) {
                                        MessageBox.getInstance().show(5, "存档成功!".toCharArray());
                                    } else {
                                        MessageBox.getInstance().show(5, "存档失败!".toCharArray());
                                    }
                                    // subCursor 0 marks the message as a plain result, which the
                                    // overlay branch after this block only dismisses.
                                    subCursor = 0;
                                    break;
                                }

                                // slot already used: ask before overwriting
                                MessageBox.getInstance().show(5, "是否覆盖存档？".toCharArray());
                                // subCursor 1 marks the message as the overwrite question, so the
                                // next confirm saves.
                                subCursor = 1;
                                break;
                            }

                            if (MainCanvas.consumeKey(256)) {
                                subState = 0;
                                break;
                            }
                            break;
                        }
                        // Reached only while a message is open; subCursor tells which kind of
                        // message it is.
                        switch (subCursor) {
                            case 0:
                                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                    MainGameScreen.getInstance().showOverlay = false;
                                    break;
                                }
                                break;
                            case 1:
                                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                                    // Overwrite confirmed: the message closes and the slot is
                                    // written under the same record name as a first save.
                                    MainGameScreen.getInstance().showOverlay = false;
                                    String slotName = "";
                                    switch (itemCursor) {
                                        case 0:
                                            slotName = "mn2_l1";
                                            break;
                                        case 1:
                                            slotName = "mn2_l2";
                                            break;
                                    }

                                    if (Assets.getInstance().saveGame(slotName)) {
                                        MessageBox.getInstance().show(5, "存档成功!".toCharArray());
                                    } else {
                                        MessageBox.getInstance().show(5, "存档失败!".toCharArray());
                                    }
                                    subCursor = 0;
                                    break;
                                }

                                // Declining closes the message and leaves the slot unchanged.
                                if (MainCanvas.consumeKey(256)) {
                                    MainGameScreen.getInstance().showOverlay = false;
                                    break;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Key code 400 closes the volume control; adjustVolume still runs in the
                        // same call.
                        if (MainCanvas.consumeKey(400)) {
                            subState = 0;
                        }
                        InventoryScreen.adjustVolume();

                        break;
                    case 3:
                        // Key code 144 accepts quitting: the overlay closes and the canvas is
                        // given MenuScreen as its pending scene.
                        if (MainCanvas.consumeKey(144)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            MainCanvas.getInstance().pendingScene = MenuScreen.getInstance();
                            break;
                        }

                        // Key code 256 declines and returns to the system list.
                        if (MainCanvas.consumeKey(256)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            subState = 0;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Steps the volume level Sound.soundEnabled between 0 and 8 with key codes 1 and 2, and passes
     * the current track to Sound.playTrack after each change. At a limit the key is consumed and
     * nothing else happens.
     */
    public static void adjustVolume() {
        if (MainCanvas.consumeKey(1)) {
            if (Sound.soundEnabled >= 8) {
                return;
            }
            Sound.soundEnabled++;
            Sound.playTrack(Sound.track);
        } else if (MainCanvas.consumeKey(2)) {
            if (Sound.soundEnabled <= 0) {
                return;
            }
            Sound.soundEnabled--;
            Sound.playTrack(Sound.track);
        }
    }

    /**
     * Returns every menu cursor to its first value; listDirty, itemList and the shop fields are
     * left as they are.
     */
    private void resetState() {
        state = 0;
        tabIndex = 0;
        memberIndex = 0;
        cursor = 0;
        itemCursor = 0;
        subCursor = 0;
        subState = 0;
    }

    /**
     * Asks Assets to load the record named here; on success Assets.savedSlot becomes the
     * highlighted save slot.
     */
    private void restoreCursor() {
        if (Assets.getInstance().loadGame("mn2_llv")) {
            itemCursor = (short) Assets.savedSlot;
        } else {
            itemCursor = 0;
        }
    }

    /**
     * Switches page and clears cursor, itemCursor, subCursor and subState, but keeps tabIndex and
     * memberIndex, so going back to the tab bar keeps the last tab and member.
     */
    private void setState(int state) {
        switch (state) {
            case 0:
                // Returning to the tab bar also asks MainGameScreen to redraw.
                MainGameScreen.getInstance().requestRedraw();
                break;
        }
        this.state = (byte) state;
        cursor = 0;
        itemCursor = 0;
        subCursor = 0;
        subState = 0;
        dirty = true;
    }

    /**
     * Draws the pause menu when dirty is set. In state 0 the highlighted tab is previewed with the
     * same painter its page uses, and those painters leave out selection marks while state is 0.
     */
    public final void paint(Graphics g) {
        if (!dirty) {
            return;
        }

        switch (state) {
            case 0:
                // tabIndex + 1 equals the state that tab opens, so the preview and the opened page
                // share a painter.
                switch (tabIndex + 1) {
                    case 1:
                        paintCharacterDetail(g);
                        break;
                    case 2:
                        paintCharacter(g);
                        break;
                    case 3:
                        paintEquipMenu(g);
                        break;
                    case 4:
                        paintItemList(g);
                        break;
                    case 5:
                        paintMainMenu(g);
                        break;
                }
                break;
            case 1:
                paintCharacterDetail(g);
                break;
            case 2:
                // Equipment page: slots, the two-option menu, the empty-slot prompt, then the
                // candidate list.
                switch (subState) {
                    case 0:
                        paintCharacter(g);
                        break;
                    case 1:
                        paintOptionMenu(g);
                        break;
                    case 2:
                        paintSaveConfirm(g);
                        break;
                    case 3:
                        paintSellList(g);
                        break;
                }
                break;
            case 3:
                paintEquipMenu(g);
                break;
            case 4:
                paintItemList(g);
                break;
            case 5:
                paintMainMenu(g);
                break;
        }
        dirty = false;
    }

    /**
     * System page: the three-entry list, the save slots, or the volume bars. During the quit
     * prompt (subState 3) nothing is drawn here.
     */
    private void paintMainMenu(Graphics g) {
        switch (subState) {
            case 0:
                Painter.fillColorRect(g, 3689850, 33, 59, 174, 202);
                paintFrame(g, 12, 120, 160);
                paintTabs(g);
                // The row highlight appears only once the page is entered; rows are 37 pixels
                // apart.
                if (state != 0) {
                    paintFrame(g, 4, 97, 114 + 37 * cursor);
                }
                for (byte i = 0; i < 3; i++) {
                    drawIcon(g, 2, i, 108, 116 + 37 * i);
                }
                break;
            case 1:
                Painter.fillColorRect(g, 3689850, 33, 59, 174, 202);
                paintFrame(g, 13, 120, 160);
                paintTabs(g);
                paintPartyList(g);
                break;
            case 2:
                paintVolume(g);
        }
    }

    /**
     * Draws the two save slots side by side, 85 pixels apart. A slot with data shows its number, a
     * mark on the slot in Assets.savedSlot and one row per stored unit; an empty slot shows a
     * placeholder label. The highlight style follows itemCursor.
     */
    public final void paintPartyList(Graphics g) {
        for (byte i = 0; i < 2; i++) {
            Painter.fillColorRect(g, 2368074, 40 + 85 * i, 90, 76, 136);
            if (itemCursor == i) {
                paintFrame(g, 22, 78 + 85 * i, 159);
            } else {
                paintFrame(g, 21, 78 + 85 * i, 159);
            }
            // Field 0 of each slot is the number of unit rows. Rows follow as pairs, unit id at 2j
            // + 1 and a number at 2j + 2, so row 1 reads fields 3 and 4.
            if (Assets.inventoryTable[i][0] != 0) {
                if (Assets.savedSlot == i) {
                    drawIcon(g, 2, 3, 47 + 85 * i, 97);
                }
                drawIcon(g, 2, 0, 63 + 85 * i, 97);
                Painter.drawNumber(g, i + 1, 90 + 85 * i, 99, 1, 0);
                for (byte j = 0; j < Assets.inventoryTable[i][0]; j++) {
                    // The unit id selects a 15-pixel-high cell of shadowImage and the name cell in
                    // strip 6.
                    Painter.drawImageClipped(g, shadowImage, 0, Assets.inventoryTable[i][(j << 1) + 1] * 15, 14, 15, 0, 45 + 85 * i, 122 + j * 34);
                    drawIcon(g, 6, Assets.inventoryTable[i][(j << 1) + 1], 63 + 85 * i, 117 + j * 34);
                    drawIcon(g, 3, 0, 63 + 85 * i, 131 + j * 34);
                    Painter.drawNumber(g, Assets.inventoryTable[i][(j << 1) + 2], 90 + 85 * i, 134 + j * 34, 1, 0);
                }
            } else {
                Painter.drawLabel(g, "<空>", 78 + 85 * i, 159, 65, 16777215);
            }
        }
    }

    /**
     * Draws the text list: up to five rows from itemList, a scroll thumb and a position counter.
     * It first rebuilds itemList when listDirty is set.
     */
    private void paintItemList(Graphics g) {
        if (listDirty) {
            listSize = 0;
            for (byte i = 1; i < 80; i++) {
                // An entry counts when its progress value is between 1 and 98 or exactly -1; entry
                // 0 is never checked.
                if ((Assets.progress[i] > 0 && Assets.progress[i] < 99) || Assets.progress[i] == -1) {
                    listSize++;
                }
            }

            // Allocated with the exact count from the first pass; with no qualifying entries the
            // array is empty and every row shows the empty marker.
            itemList = new byte[listSize];
            byte temp = listSize;

            // filled from the end, so the newest entry comes first
            for (byte i = 1; i < 80; i++) {
                // Example: if only entries 3 and 10 qualify, the list becomes {10, 3}.
                if ((Assets.progress[i] > 0 && Assets.progress[i] < 99) || Assets.progress[i] == -1) {
                    temp--;
                    itemList[temp] = i;
                }
            }
            listDirty = false;
        }

        Painter.fillColorRect(g, 3689850, 33, 59, 174, 202);
        paintFrame(g, 11, 120, 160);
        paintTabs(g);
        // Keeps the cursor on the third visible row where possible.
        scrollOffset = (byte) (cursor - 2);
        // Clamped to 0 at the top and to listSize - 5 at the end; the upper clamp is skipped when
        // there are fewer than five entries. Example: 12 entries and cursor 11 give 9, clamped to
        // 7, so rows 7 to 11 show and the highlight is on row 4.
        scrollOffset = (byte) (scrollOffset <= 0 ? 0 : (scrollOffset > listSize - 5 && listSize - 5 >= 0) ? listSize - 5 : scrollOffset);
        if (state != 0) {
            paintFrame(g, 7, 66, 95 + (cursor - scrollOffset) * 28);
        }
        // The thumb and counter need at least two entries, which also keeps the divisor listSize -
        // 1 above 0; the thumb travels 106 pixels.
        if (listSize > 1) {
            paintFrame(g, 8, 191, 103 + cursor * 106 / (listSize - 1));
            Painter.drawNumber(g, cursor + 1, 187, 221, 2, 10);
            Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 187, 218);
            Painter.drawNumber(g, listSize, 192, 221, 2, 6);
        }
        for (byte i = 0; i < 5; i++) {
            g.setColor(16777215);
            if (listSize > 0) {
                if (scrollOffset + i < listSize) {
                    // Entries at -1 are drawn in one colour and the other counted entries in
                    // another.
                    if (Assets.progress[itemList[i + scrollOffset]] == -1) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(16439945);
                    }
                    // Titles are the even texts: 2n for entry n.
                    g.drawString(Assets.texts[itemList[i + scrollOffset] << 1], 120, 103 - UiConstants.centerOffset + i * 28, 17);
                } else {
                    g.setColor(16777215);
                    g.drawString("空", 120, 103 - UiConstants.centerOffset + i * 28, 17);
                }
            } else {
                g.setColor(16777215);
                g.drawString("空", 120, 103 - UiConstants.centerOffset + i * 28, 17);
            }
        }
    }

    /**
     * Two-option action menu of the item page. The first label depends on the bag (icon 2 for bag
     * 0, icon 3 for bag 1), the second is icon 4, and the highlight sits 37 pixels lower for
     * option 1.
     */
    private void paintSubMenu(Graphics g) {
        Painter.fillColorRect(g, 3689850, 54, 89, 132, 142);
        paintFrame(g, 3, 120, 160);
        paintFrame(g, 4, 97, 133 + 37 * subCursor);
        switch (cursor) {
            case 0:
                drawIcon(g, 4, 2, 109, 136);
                break;
            case 1:
                drawIcon(g, 4, 3, 109, 136);
                break;
        }
        drawIcon(g, 4, 4, 109, 173);
    }

    /**
     * Draws the target step of the item page: the candidate members and what the item would
     * change. For consumables it shows current and resulting HP or MP; for equipment it shows the
     * level requirement and, for each modifier, the current stat and the stat after the swap.
     */
    private void paintEquipStats(Graphics g) {
        Painter.fillColorRect(g, 3689850, 55, 90, 130, 140);
        paintFrame(g, 10, 120, 160);
        // Nothing but the panel is drawn when the selected row is empty.
        if (PartyManager.inventory[cursor][itemCursor][0] != 0) {
            short[] effect = GameData.effectTable[PartyManager.inventory[cursor][itemCursor][0]][PartyManager.inventory[cursor][itemCursor][1]];
            byte temp = 0;
            switch (effect[0]) {
                case 0:
                    // Items any member can use list the whole party; listSize is overwritten with
                    // the party size for this step.
                    listSize = (byte) PartyManager.party.length;
                    for (byte i = 0; i < listSize; i++) {
                        // Rows are centred around y 123 and spaced 25 pixels apart. With three
                        // members (listSize - 1 >> 1) is 1, giving rows at 98, 123 and 148; with
                        // two it is 0, giving 123 and 148.
                        paintFrame(g, 19, 97, 123 - ((listSize - 1 >> 1) - i) * 25);
                    }
                    paintFrame(g, 4, 97, 123 - ((listSize - 1 >> 1) - subCursor) * 25);
                    for (byte i = 0; i < listSize; i++) {
                        drawIcon(g, 6, PartyManager.party[i], 102, 126 - ((listSize - 1 >> 1) - i) * 25);
                    }
                    // temp is the unit id whose stats are previewed.
                    temp = PartyManager.party[subCursor];
                    break;
                case 1:
                case 2:
                case 3:
                    listSize = 1;
                    // Owner-locked items show only the owner unit.
                    temp = (byte) (effect[0] - 1);
                    paintFrame(g, 19, 97, 123);
                    paintFrame(g, 4, 97, 123);
                    drawIcon(g, 6, temp, 102, 126);
                    break;
            }
            short value = 0;
            short startingVal = 0;
            switch (cursor) {
                case 0:
                    switch (effect[5]) {
                        case 3:
                            startingVal = PartyManager.currentHp[temp];
                            value = (short) (PartyManager.currentHp[temp] + effect[7]);
                            // The preview uses the same cap as the use code, so a full bar shows
                            // no change.
                            value = value > PartyManager.unitStats[temp][7] ? PartyManager.unitStats[temp][7] : value;
                            break;
                        case 4:
                            startingVal = PartyManager.currentMp[temp];
                            value = (short) (PartyManager.currentMp[temp] + effect[7]);
                            value = value > PartyManager.unitStats[temp][8] ? PartyManager.unitStats[temp][8] : value;
                            break;
                    }
                    // For effect[5] of 3 or 4 this selects icon 9 or icon 10 of strip 3.
                    drawIcon(g, 3, 6 + effect[5], 80, 178);
                    Painter.drawNumber(g, startingVal, 120, 181, 1, 8);
                    Painter.drawNumber(g, value, 140, 181, 1, 0);
                    // Arrow kind 2 marks a rise, 3 a fall and 4 no change.
                    if (startingVal < value) {
                        paintArrows(g, 2, 0, 130, 184);
                    } else if (startingVal > value) {
                        paintArrows(g, 3, 0, 130, 184);
                    } else {
                        paintArrows(g, 4, 0, 130, 184);
                    }
                    break;
                case 1:
                    drawIcon(g, 3, 0, 67, 178);
                    Painter.drawNumber(g, effect[1], 100, 181, 1, 0);
                    switch (effect[0]) {
                        case 1:
                        case 2:
                        case 3:
                            drawIcon(g, 6, temp, 115, 178);
                            drawIcon(g, 4, 5, 150, 178);
                            break;
                    }

                    int temp1 = 0;
                    // temp2 is the item type, which is the slot number plus 1, so the piece
                    // currently worn sits in slot temp2 - 1.
                    byte temp2 = (byte) PartyManager.inventory[cursor][itemCursor][0];
                    // effect[4] is the number of modifiers; modifier k has its kind at 5 + 3k and
                    // its amount at 7 + 3k.
                    for (byte temp3 = 0; temp3 < effect[4]; temp3++) {
                        // Each kind maps to an icon of strip 3 and to the unitStats index it
                        // changes; kind 6 changes stat 7, the same entry that caps HP.
                        switch (effect[5 + temp3 * 3]) {
                            case 6:
                                temp1 = 9;
                                startingVal = PartyManager.unitStats[temp][7];
                                break;
                            case 7:
                                temp1 = 10;
                                startingVal = PartyManager.unitStats[temp][8];
                                break;
                            case 8:
                                temp1 = 11;
                                startingVal = PartyManager.unitStats[temp][9];
                                break;
                            case 9:
                                temp1 = 8;
                                startingVal = PartyManager.unitStats[temp][1];
                                break;
                            case 10:
                                temp1 = 6;
                                startingVal = PartyManager.unitStats[temp][2];
                                break;
                            case 11:
                                temp1 = 7;
                                startingVal = PartyManager.unitStats[temp][3];
                                break;
                            case 13:
                                temp1 = 2;
                                startingVal = PartyManager.unitStats[temp][11];
                                break;
                            case 14:
                                temp1 = 4;
                                startingVal = PartyManager.unitStats[temp][12];
                                break;
                            case 15:
                                temp1 = 5;
                                // Kind 15 shows stat 13 plus 35, the same offset the detail page
                                // uses.
                                startingVal = (short) (PartyManager.unitStats[temp][13] + 35);
                                break;
                            case 16:
                                temp1 = 3;
                                startingVal = PartyManager.unitStats[temp][14];
                                break;
                        }

                        short finalVal;
                        // replacing an equipped piece removes its bonus first
                        if (PartyManager.equipmentSlots[temp][temp2 - 1][0] != 0) {
                            // Example: current 50, the worn piece gives 10 and the new one 15, so
                            // 50 - 10 + 15 = 55.
                            finalVal = (short) (startingVal - GameData.effectTable[temp2][PartyManager.equipmentSlots[temp][temp2 - 1][1]][7 + temp3 * 3] + effect[7 + temp3 * 3]);
                        } else {
                            finalVal = (short) (startingVal + effect[7 + temp3 * 3]);
                        }

                        drawIcon(g, 3, temp1, 67, 193 + 15 * temp3);
                        Painter.drawNumber(g, startingVal, 120, 196 + 15 * temp3, 1, 8);
                        Painter.drawNumber(g, finalVal, 140, 196 + 15 * temp3, 1, 0);
                        if (startingVal < finalVal) {
                            paintArrows(g, 2, 0, 130, 199 + 15 * temp3);
                        } else if (startingVal > finalVal) {
                            paintArrows(g, 3, 0, 130, 199 + 15 * temp3);
                        } else {
                            paintArrows(g, 4, 0, 130, 199 + 15 * temp3);
                        }
                    }
            }
        }
    }

    /**
     * Discard quantity dialog: shows subCursor, with animated arrows when the stack holds more
     * than one unit.
     */
    private void paintItemDetail(Graphics g) {
        Painter.fillColorRect(g, 3689850, 55, 90, 130, 140);
        paintFrame(g, 10, 120, 160);
        drawIcon(g, 4, 4, 108, 140);
        // Field 2 is the stack count; with a single unit the quantity cannot change, so no arrows
        // are drawn.
        if (PartyManager.inventory[cursor][itemCursor][2] > 1) {
            paintArrows(g, 1, (animFrame >> 3) % 2, 90 + (animFrame >> 3) % 2 * 5, 160);
            paintArrows(g, 0, (animFrame >> 3) % 2, 150 - (animFrame >> 3) % 2 * 5, 160);
        }
        Painter.drawNumber(g, subCursor, 120, 160, 1, 3);
    }

    /**
     * Item page painter. subState 0 draws the bag tabs, a three-row list, a summary of the
     * selected item and the gold; later steps draw their dialog instead.
     */
    private void paintEquipMenu(Graphics g) {
        switch (subState) {
            case 0:
                listSize = (byte) PartyManager.inventory[cursor].length;
                for (byte i = 0; i < PartyManager.inventory[cursor].length; i++) {
                    if (PartyManager.inventory[cursor][i][0] == 0) {
                        // listSize is written by this painter, not by input. handleInput state 3
                        // clamps itemCursor against the value from the last paint. The size is the
                        // index of the first entry whose type is 0, or the length of a full bag.
                        listSize = i;
                        break;
                    }
                }
                // Keeps the cursor on the middle of three rows, with the offset clamped to 0 and
                // listSize - 3. Example: 8 rows and cursor 7 give 6, clamped to 5.
                scrollOffset = (byte) (itemCursor - 1);
                scrollOffset = (byte) (scrollOffset <= 0 ? 0 : scrollOffset > listSize - 3 ? listSize - 3 : scrollOffset);

                Painter.fillColorRect(g, 3689850, 33, 59, 174, 202);
                Painter.fillColorRect(g, 3689850, 63, 185, 114, 46);
                paintFrame(g, 9, 120, 160);
                paintTabs(g);
                // Bag and row highlights appear only inside the page, not in the tab-bar preview.
                if (state != 0) {
                    paintFrame(g, 6, 64 + 74 * cursor, 92);
                    paintFrame(g, 7, 66, 113 + (itemCursor - scrollOffset) * 25);
                }
                for (byte i = 0; i < 2; i++) {
                    drawIcon(g, 1, i, 72 + i * 74, 92);
                }
                if (listSize > 1) {
                    // The thumb travels 60 pixels; at least two rows are needed so that listSize -
                    // 1 is not 0.
                    paintFrame(g, 8, 191, 117 + itemCursor * 60 / (listSize - 1));
                    Painter.drawNumber(g, itemCursor + 1, 187, 187, 2, 10);
                    Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 187, 184);
                    Painter.drawNumber(g, listSize, 192, 187, 2, 6);
                }
                g.setColor(16777215);
                for (byte i = 0; i < 3; i++) {
                    g.setColor(16777215);
                    if (listSize > 0) {
                        if (scrollOffset + i < listSize) {
                            // Each row shows the name from nameTable by the entry's type and id,
                            // followed by the stack count.
                            g.drawString(GameData.nameTable[PartyManager.inventory[cursor][scrollOffset + i][0]][PartyManager.inventory[cursor][scrollOffset + i][1]] + "×" + PartyManager.inventory[cursor][scrollOffset + i][2], 120, 122 - UiConstants.centerOffset + i * 25, 17);
                        } else {
                            g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                        }
                    } else {
                        g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                    }
                }
                // The summary uses itemCursor, so it describes the highlighted row.
                if (listSize > 0) {
                    short[] effect = GameData.effectTable[PartyManager.inventory[cursor][itemCursor][0]][PartyManager.inventory[cursor][itemCursor][1]];
                    switch (cursor) {
                        case 0:
                            switch (effect[5]) {
                                case -3:
                                case -2:
                                case -1:
                                    drawIcon(g, 7, 0, 81, 202);
                                    // Battle-only items show three cells of strip 7; the middle
                                    // cell is 1 - effect[5], so -1 gives cell 2 and -3 gives cell
                                    // 4.
                                    drawIcon(g, 7, 1 - effect[5], 107, 202);
                                    drawIcon(g, 7, 1, 133, 202);
                                    break;
                                case 3:
                                    drawIcon(g, 3, 12, 81, 202);
                                    Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 205);
                                    Painter.drawNumber(g, effect[7], 118, 205, 2, 0);
                                    break;
                                case 4:
                                    drawIcon(g, 3, 13, 81, 202);
                                    Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 205);
                                    Painter.drawNumber(g, effect[7], 118, 205, 2, 0);
                                    break;
                            }
                            break;
                        case 1:
                            drawIcon(g, 3, 0, 67, 197);
                            Painter.drawNumber(g, effect[1], 100, 200, 1, 0);
                            switch (effect[0]) {
                                case 1:
                                case 2:
                                case 3:
                                    drawIcon(g, 6, effect[0] - 1, 115, 197);
                                    drawIcon(g, 4, 5, 150, 197);
                                    break;
                            }
                            int temp = 0;
                            // Up to effect[4] modifiers, each in its own 58-pixel column.
                            for (byte i = 0; i < effect[4]; i++) {
                                switch (effect[5 + i * 3]) {
                                    case 6:
                                        temp = 9;
                                        break;
                                    case 7:
                                        temp = 10;
                                        break;
                                    case 8:
                                        temp = 11;
                                        break;
                                    case 9:
                                        temp = 8;
                                        break;
                                    case 10:
                                        temp = 6;
                                        break;
                                    case 11:
                                        temp = 7;
                                        break;
                                    case 13:
                                        temp = 2;
                                        break;
                                    case 14:
                                        temp = 4;
                                        break;
                                    case 15:
                                        temp = 5;
                                        break;
                                    case 16:
                                        temp = 3;
                                        break;
                                }
                                drawIcon(g, 3, temp, 67 + 58 * i, 212);
                                Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 95 + 58 * i, 215);
                                Painter.drawNumber(g, effect[7 + i * 3], 102 + 58 * i, 215, 2, 0);
                            }
                            break;
                    }
                }
                Painter.drawNumber(g, PartyManager.gold, 120, 244, 2, 3);
                break;
            case 1:
                paintSubMenu(g);
                break;
            case 2:
                // The target step is drawn only while no message covers it.
                if (!MainGameScreen.getInstance().showOverlay) {
                    paintEquipStats(g);
                    break;
                }
                break;
            case 3:
                paintItemDetail(g);
                break;
        }
    }

    /**
     * Cuts one cell out of a label strip. The strip type selects the image and cell size, and the
     * cell's top edge is index times the cell height. Example: type 3 with index 5 reads the 25 by
     * 13 cell at y 65. Type 8 reads the right-hand 23 pixels of strip 5.
     */
    private void drawIcon(Graphics g, int iconType, int index, int x, int y) {
        switch (iconType) {
            case 0:
            case 1:
            case 2:
            case 4:
                // Types 0, 1, 2 and 4 share the 23 by 11 cell size, each read from its own strip.
                Painter.drawImageClipped(g, labelImages[iconType], 0, 11 * index, 23, 11, 0, x, y);
                break;
            case 3:
                Painter.drawImageClipped(g, labelImages[3], 0, 13 * index, 25, 13, 0, x, y);
                break;
            case 5:
                Painter.drawImageClipped(g, labelImages[5], 0, 11 * index, 47, 11, 0, x, y);
                break;
            case 6:
                Painter.drawImageClipped(g, labelImages[6], 0, 11 * index, 35, 11, 0, x, y);
                break;
            case 7:
                Painter.drawImageClipped(g, labelImages[7], 0, 13 * index, 26, 13, 0, x, y);
                break;
            case 8:
                Painter.drawImageClipped(g, labelImages[5], 24, 11 * index, 23, 11, 0, x, y);
                break;
        }
    }

    /**
     * Draws the equipment candidate list: three rows from itemList, the member's name and level,
     * and, for each modifier of the highlighted candidate, the current stat against the stat after
     * replacing the piece in the slot.
     */
    private void paintSellList(Graphics g) {
        scrollOffset = (byte) (subCursor - 1);
        // The offset is forced to 0 when the list is null; otherwise it keeps the cursor on the
        // middle row and is clamped to length - 3.
        scrollOffset = (byte) (scrollOffset <= 0 || itemList == null ? 0 : scrollOffset > itemList.length - 3 ? itemList.length - 3 : scrollOffset);
        int temp1 = 0;
        short startingVal = 0;
        short finalVal;
        Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
        Painter.fillColorRect(g, 3689850, 63, 185, 114, 46);
        paintFrame(g, 5, 120, 160);
        paintFrame(g, 7, 66, 113 + (subCursor - scrollOffset) * 25);
        paintTabs(g);
        drawIcon(g, 3, 0, 135, 90);
        // Shows the level that the candidate filter compared against the item requirements.
        Painter.drawNumber(g, PartyManager.unitLevels[PartyManager.party[memberIndex]], 162, 93, 1, 0);
        drawIcon(g, 6, PartyManager.party[memberIndex], 70, 91);
        g.setColor(16777215);
        for (byte i = 0; i < 3; i++) {
            g.setColor(16777215);
            if (itemList != null) {
                if (scrollOffset + i < itemList.length) {
                    // Names come from nameTable[cursor + 1], because every candidate's type equals
                    // the slot plus 1.
                    g.drawString(GameData.nameTable[cursor + 1][PartyManager.inventory[1][itemList[scrollOffset + i]][1]] + "×" + PartyManager.inventory[1][itemList[scrollOffset + i]][2], 120, 122 - UiConstants.centerOffset + i * 25, 17);
                } else {
                    g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                }
            } else {
                g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
            }
            if (itemList != null) {
                if (itemList.length > 1) {
                    paintFrame(g, 8, 191, 117 + subCursor * 60 / (itemList.length - 1));
                }
                Painter.drawNumber(g, subCursor + 1, 183, 187, 2, 10);
                Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 183, 184);
                Painter.drawNumber(g, itemList.length, 188, 187, 2, 6);
            }
        }

        if (itemList != null) {
            // Record of the piece now in the slot; its amounts are read only when the slot is
            // occupied.
            short[] effect = GameData.effectTable[PartyManager.equipmentSlots[PartyManager.party[memberIndex]][cursor][0]][PartyManager.equipmentSlots[PartyManager.party[memberIndex]][cursor][1]];
            // Record of the highlighted candidate, reached through itemList into bag 1.
            short[] itemEffect = GameData.effectTable[PartyManager.inventory[1][itemList[subCursor]][0]][PartyManager.inventory[1][itemList[subCursor]][1]];

            for (byte i = 0; i < itemEffect[4]; i++) {
                switch (itemEffect[5 + i * 3]) {
                    case 6:
                        temp1 = 9;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][7];
                        break;
                    case 7:
                        temp1 = 10;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][8];
                        break;
                    case 8:
                        temp1 = 11;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][9];
                        break;
                    case 9:
                        temp1 = 8;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][1];
                        break;
                    case 10:
                        temp1 = 6;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][2];
                        break;
                    case 11:
                        temp1 = 7;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][3];
                        break;
                    case 13:
                        temp1 = 2;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][11];
                        break;
                    case 14:
                        temp1 = 4;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][12];
                        break;
                    case 15:
                        temp1 = 5;
                        startingVal = (short) (PartyManager.unitStats[PartyManager.party[memberIndex]][13] + 35);
                        break;
                    case 16:
                        temp1 = 3;
                        startingVal = PartyManager.unitStats[PartyManager.party[memberIndex]][14];
                        break;
                }

                if (PartyManager.equipmentSlots[PartyManager.party[memberIndex]][cursor][0] != 0) {
                    // Example: current 30, the worn piece gives 5 and the candidate 12, so 12 - 5
                    // + 30 = 37, shown with a rising mark.
                    finalVal = (short) (itemEffect[7 + i * 3] - effect[7 + i * 3] + startingVal);
                } else {
                    finalVal = (short) (itemEffect[7 + i * 3] + startingVal);
                }

                drawIcon(g, 3, temp1, 67, 193 + i * 18);
                Painter.drawNumber(g, startingVal, 105, 200 + i * 18, 1, 3);
                Painter.drawNumber(g, finalVal, 152, 200 + i * 18, 1, 3);
                if (startingVal < finalVal) {
                    paintArrows(g, 2, 0, 128, 200 + i * 18);
                } else if (startingVal > finalVal) {
                    paintArrows(g, 3, 0, 128, 200 + i * 18);
                } else {
                    paintArrows(g, 4, 0, 128, 200 + i * 18);
                }
            }
        }
    }

    /**
     * Single-option prompt for an empty slot, highlighted on its only row.
     */
    private void paintSaveConfirm(Graphics g) {
        Painter.fillColorRect(g, 3689850, 55, 89, 130, 142);
        paintFrame(g, 16, 120, 160);
        paintFrame(g, 4, 97, 152);
        drawIcon(g, 4, 3, 109, 155);
    }

    /**
     * Two-option menu for an occupied slot; itemCursor 0 or 1 moves the highlight by 37 pixels.
     */
    private void paintOptionMenu(Graphics g) {
        Painter.fillColorRect(g, 3689850, 55, 89, 130, 142);
        paintFrame(g, 3, 120, 160);
        paintFrame(g, 4, 97, 133 + 37 * itemCursor);
        for (byte i = 0; i < 2; i++) {
            drawIcon(g, 4, i, 109, 136 + 37 * i);
        }
    }

    /**
     * Equipment page painter for slot selection and the tab preview: portrait, name, level, five
     * slot rows with their item names, and gold. Inside the page it adds the slot highlight and,
     * when there is more than one member, the member arrows.
     */
    private void paintCharacter(Graphics g) {
        Painter.fillColorRect(g, 3689850, 33, 59, 174, 202);
        // The portrait is clipped to a 45 by 54 box; the clip is then reset to the full 240 by 320
        // area so later drawing is not cut off.
        g.setClip(50, 88, 45, 54);
        Painter.drawImageOrDirect(g, portraits[PartyManager.party[memberIndex]], 0, 72 - portraitOffsets[PartyManager.party[memberIndex]][0], 115 - portraitOffsets[PartyManager.party[memberIndex]][1], 0);
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case 0:
                paintFrame(g, 1, 120, 160);
                break;
            case 2:
                paintFrame(g, 15, 120, 160);
                if (PartyManager.party.length > 1) {
                    // The arrows move 1 pixel back and forth with animFrame.
                    paintArrows(g, 1, (animFrame >> 3) % 2, 43 - (animFrame >> 3) % 2, 120);
                    paintArrows(g, 0, (animFrame >> 3) % 2, 101 + (animFrame >> 3) % 2, 120);
                }
                break;
        }
        paintTabs(g);
        drawIcon(g, 6, PartyManager.party[memberIndex], 56, 147);
        drawIcon(g, 3, 0, 48, 166);
        Painter.drawNumber(g, PartyManager.unitLevels[PartyManager.party[memberIndex]], 80, 168, 1, 0);
        if (state == 2) {
            paintFrame(g, 2, 112, 95 + cursor * 29);
        }
        g.setColor(16777215);
        for (byte i = 0; i < 5; i++) {
            // Slot icons are 20-pixel-high cells of iconImage, one per slot.
            Painter.drawImageClipped(g, iconImage, 0, 20 * i, 21, 20, 0, 111, 93 + i * 29);
            // A zero type marks an empty slot.
            if (PartyManager.equipmentSlots[PartyManager.party[memberIndex]][i][0] == 0) {
                g.drawString("空", 165, 104 - UiConstants.centerOffset + 29 * i, 17);
            } else {
                g.drawString(GameData.nameTable[PartyManager.equipmentSlots[PartyManager.party[memberIndex]][i][0]][PartyManager.equipmentSlots[PartyManager.party[memberIndex]][i][1]], 165, 104 - UiConstants.centerOffset + 29 * i, 17);
            }
        }
        Painter.drawNumber(g, PartyManager.gold, 120, 244, 2, 3);
    }

    /**
     * Detail page painter: portrait, name, level, stat bars, a score row, six stats in a
     * two-column grid, two further stats and gold. Inside the page it adds member arrows when the
     * party has more than one member.
     */
    private void paintCharacterDetail(Graphics g) {
        Painter.fillColorRect(g, 3689850, 33, 59, 174, 202);
        Painter.fillColorRect(g, 2368074, 43, 166, 154, 66);
        g.setClip(50, 88, 45, 54);
        Painter.drawImageOrDirect(g, portraits[PartyManager.party[memberIndex]], 0, 72 - portraitOffsets[PartyManager.party[memberIndex]][0], 115 - portraitOffsets[PartyManager.party[memberIndex]][1], 0);
        g.setClip(0, 0, 240, 320);
        switch (this.state) {
            case 0:
                paintFrame(g, 0, 120, 160);
                break;
            case 1:
                paintFrame(g, 14, 120, 160);
                if (PartyManager.party.length > 1) {
                    paintArrows(g, 1, (animFrame >> 3) % 2, 43 - (animFrame >> 3) % 2, 120);
                    paintArrows(g, 0, (animFrame >> 3) % 2, 101 + (animFrame >> 3) % 2, 120);
                }
                break;
        }

        paintTabs(g);
        drawIcon(g, 6, PartyManager.party[memberIndex], 56, 147);
        drawIcon(g, 3, 0, 118, 94);
        Painter.drawNumber(g, PartyManager.unitLevels[PartyManager.party[memberIndex]], 167, 96, 1, 0);
        // Painter.drawStatBars and Painter.drawScoreRow are given the unit id and draw from it.
        Painter.drawStatBars(g, gemImage, 118, 115, PartyManager.party[memberIndex]);
        drawIcon(g, 3, 1, 50, 168);
        Painter.drawScoreRow(g, 80, 168, PartyManager.party[memberIndex]);
        // Cell i sits in column i % 2 and row i >> 1; for i = 3 that is column 1, row 1, at x 137
        // and y 200.
        for (byte i = 0; i < 6; i++) {
            drawIcon(g, 3, i + 2, 50 + i % 2 * 87, 184 + (i >> 1) * 16);
            if (i == 3) {
                Painter.drawNumber(g, PartyManager.unitStats[PartyManager.party[memberIndex]][statOrder[i]] + 35, 80 + i % 2 * 87, 187 + (i >> 1) * 16, 2, 0);
            } else {
                Painter.drawNumber(g, PartyManager.unitStats[PartyManager.party[memberIndex]][statOrder[i]], 80 + i % 2 * 87, 187 + (i >> 1) * 16, 2, 0);
            }
        }
        // Stats 11 and 12 go in the right-hand column, each after a fixed glyph from
        // numberImages[1].
        for (byte i = 0; i < 2; i++) {
            Painter.drawImageClipped(g, Assets.numberImages[1], 76, 0, 7, 8, 0, 100, 186 + i * 16);
            Painter.drawNumber(g, PartyManager.unitStats[PartyManager.party[memberIndex]][11 + i], 110, 186 + i * 16, 1, 0);
        }
        Painter.drawNumber(g, PartyManager.gold, 120, 244, 2, 3);
    }

    /**
     * Five tab labels, 33 pixels apart, lined up with the tab panels drawn by paintPanelFrame.
     */
    private void paintTabs(Graphics g) {
        for (byte i = 0; i < 5; i++) {
            drawIcon(g, 0, i, 42 + 33 * i, 71);
        }
    }

    /**
     * menuKind picks the shop layout (0 buy and sell, 1 buy only) and menuIndex picks which stock
     * list in Assets.shopData to show.
     */
    public final void open(int kind, int index) {
        // Cursors restart at the top of the shop.
        resetState();
        dirty = true;
        menuKind = (byte) kind;
        menuIndex = (byte) index;
        // showHud is raised while the shop is open; both shop handlers clear it when the shop is
        // left with key code 256.
        MainGameScreen.getInstance().showHud = true;
    }

    /**
     * Draws the shop for menuKind 0 or 1. Kind 0 has a buy or sell choice, a buy list and a sell
     * list, each list with its quantity dialog drawn over it. Kind 1 has a single buy list with
     * its dialog.
     */
    public final void paintShop(Graphics g) {
        // States 3 and 4 redraw on every call, because their arrows animate and this painter
        // advances animFrame for them.
        if (!dirty && (state == 0 || state == 1 || state == 2)) {
            return;
        }

        switch (menuKind) {
            case 0:
                switch (state) {
                    case 0:
                        Painter.fillColorRect(g, 3689850, 55, 90, 130, 140);
                        paintFrame(g, 3, 120, 160);
                        // tabIndex 0 or 1 places the highlight on the buy or sell option.
                        paintFrame(g, 4, 97, 133 + 37 * this.tabIndex);
                        for (byte i = 0; i < 2; i++) {
                            drawIcon(g, 5, i, 97, 136 + 37 * i);
                        }
                        break;
                    case 1:
                    case 3: {
                        Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
                        Painter.fillColorRect(g, 3689850, 64, 187, 112, 44);
                        paintFrame(g, 17, 120, 160);
                        drawIcon(g, 5, 0, 97, 70);

                        // The category highlight is clipped to the 39 by 11 tab area; here
                        // memberIndex is the category.
                        g.setClip(74 + memberIndex * 54, 92, 39, 11);
                        paintFrame(g, 6, 74 + memberIndex * 54, 92);
                        g.setClip(0, 0, 240, 320);

                        for (byte i = 0; i < 2; i++) {
                            drawIcon(g, 1, i, 83 + i * 54, 92);
                        }

                        // The buy list length is the stock list length, which is also the bound
                        // handleShopInput uses.
                        listSize = (byte) Assets.shopData[memberIndex][menuIndex].length;
                        scrollOffset = (byte) (cursor - 1);
                        // Three-row window; the upper clamp is skipped when the stock has fewer
                        // than three items.
                        scrollOffset = (byte) (scrollOffset <= 0 ? 0 : scrollOffset > listSize - 3 && listSize - 3 >= 0 ? listSize - 3 : scrollOffset);
                        paintFrame(g, 7, 66, 113 + 25 * (cursor - scrollOffset));
                        if (listSize > 1) {
                            paintFrame(g, 8, 191, 117 + cursor * 60 / (listSize - 1));
                            Painter.drawNumber(g, cursor + 1, 187, 187, 2, 10);
                            Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 187, 184);
                            Painter.drawNumber(g, listSize, 192, 187, 2, 6);
                        }
                        g.setColor(16777215);
                        for (byte i = 0; i < 3; i++) {
                            g.setColor(16777215);
                            if (listSize > 0) {
                                if (scrollOffset + i < listSize) {
                                    g.drawString(GameData.nameTable[Assets.shopData[memberIndex][menuIndex][scrollOffset + i][0]][Assets.shopData[memberIndex][menuIndex][scrollOffset + i][1]], 120, 122 - UiConstants.centerOffset + i * 25, 17);
                                } else {
                                    g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                                }
                            } else {
                                g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                            }
                        }
                        short[] effect = GameData.effectTable[Assets.shopData[memberIndex][menuIndex][cursor][0]][Assets.shopData[memberIndex][menuIndex][cursor][1]];
                        drawIcon(g, 5, 2, 72, 191);
                        // The buy price is the item's price field times 100; a field of 3 shows
                        // 300.
                        Painter.drawNumber(g, effect[11] * 100, 162, 196, 2, 10);
                        Painter.drawNumber(g, PartyManager.gold, 145, 245, 2, 10);
                        // Category 0 shows consumable effects; category 1 shows equipment
                        // requirements and modifiers.
                        switch (memberIndex) {
                            case 0:
                                switch (effect[5]) {
                                    case -3:
                                    case -2:
                                    case -1:
                                        drawIcon(g, 7, 0, 81, 207);
                                        drawIcon(g, 7, 1 - effect[5], 107, 207);
                                        drawIcon(g, 7, 1, 133, 207);
                                        break;
                                    case 3:
                                        drawIcon(g, 3, 12, 81, 207);
                                        Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 210);
                                        Painter.drawNumber(g, effect[7], 118, 210, 2, 0);
                                        break;
                                    case 4:
                                        drawIcon(g, 3, 13, 81, 207);
                                        Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 210);
                                        Painter.drawNumber(g, effect[7], 118, 210, 2, 0);
                                        break;
                                }
                                break;
                            case 1:
                                drawIcon(g, 3, 0, 67, 202);
                                Painter.drawNumber(g, effect[1], 100, 205, 1, 0);
                                switch (effect[0]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        drawIcon(g, 6, effect[0] - 1, 115, 203);
                                        drawIcon(g, 4, 5, 150, 203);
                                        break;
                                }
                                int temp = 0;
                                for (byte i = 0; i < effect[4]; i++) {
                                    switch (effect[5 + i * 3]) {
                                        case 6:
                                            temp = 9;
                                            break;
                                        case 7:
                                            temp = 10;
                                            break;
                                        case 8:
                                            temp = 11;
                                            break;
                                        case 9:
                                            temp = 8;
                                            break;
                                        case 10:
                                            temp = 6;
                                            break;
                                        case 11:
                                            temp = 7;
                                            break;
                                        case 13:
                                            temp = 2;
                                            break;
                                        case 14:
                                            temp = 4;
                                            break;
                                        case 15:
                                            temp = 5;
                                            break;
                                        case 16:
                                            temp = 3;
                                            break;
                                    }
                                    drawIcon(g, 3, temp, 67 + 58 * i, 216);
                                    Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 95 + 58 * i, 219);
                                    Painter.drawNumber(g, effect[7 + i * 3], 102 + 58 * i, 219, 2, 0);
                                }
                                break;
                        }
                        switch (state) {
                            case 3:
                                // Advanced here rather than in the shop handlers, so the arrows
                                // move on each frame this dialog is drawn.
                                animFrame = (byte) (++animFrame > 31 ? 0 : animFrame);
                                Painter.fillColorRect(g, 3689850, 55, 90, 130, 140);
                                paintFrame(g, 18, 120, 160);
                                drawIcon(g, 5, 0, 96, 106);
                                // The dialog shows the quantity held in itemCursor and the total
                                // computed by the shop handler.
                                Painter.drawNumber(g, itemCursor, 120, 144, 1, 3);
                                Painter.drawNumber(g, totalPrice, 139, 185, 2, 10);
                                paintArrows(g, 1, (animFrame >> 3) % 2, 90 + (animFrame >> 3) % 2 * 5, 144);
                                paintArrows(g, 0, (animFrame >> 3) % 2, 150 - (animFrame >> 3) % 2 * 5, 144);
                        }
                        break;
                    }
                    case 2:
                    case 4: {
                        Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
                        Painter.fillColorRect(g, 3689850, 64, 187, 112, 44);
                        paintFrame(g, 17, 120, 160);
                        drawIcon(g, 5, 1, 97, 70);

                        g.setClip(74 + memberIndex * 54, 92, 39, 11);
                        paintFrame(g, 6, 74 + memberIndex * 54, 92);
                        g.setClip(0, 0, 240, 320);

                        for (byte i = 0; i < 2; i++) {
                            drawIcon(g, 1, i, 83 + i * 54, 92);
                        }

                        // The sell list length is the index of the first empty entry in the chosen
                        // bag, or the bag's length when it is full.
                        listSize = (byte) PartyManager.inventory[memberIndex].length;
                        for (byte i = 0; i < PartyManager.inventory[memberIndex].length; i++) {
                            if (PartyManager.inventory[memberIndex][i][0] == 0) {
                                listSize = i;
                                break;
                            }
                        }
                        scrollOffset = (byte) (cursor - 1);
                        // Sell window offset: cursor - 1, clamped to 0 and listSize - 3.
                        scrollOffset = (byte) (scrollOffset <= 0 ? 0 : scrollOffset > listSize - 3 ? listSize - 3 : scrollOffset);
                        paintFrame(g, 7, 66, 113 + 25 * (cursor - scrollOffset));
                        if (listSize > 1) {
                            paintFrame(g, 8, 191, 117 + cursor * 60 / (listSize - 1));
                            Painter.drawNumber(g, cursor + 1, 187, 187, 2, 10);
                            Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 187, 184);
                            Painter.drawNumber(g, listSize, 192, 187, 2, 6);
                        }
                        g.setColor(16777215);
                        for (byte i = 0; i < 3; i++) {
                            if (listSize > 0) {
                                if (scrollOffset + i < listSize) {
                                    g.drawString(GameData.nameTable[PartyManager.inventory[memberIndex][scrollOffset + i][0]][PartyManager.inventory[memberIndex][scrollOffset + i][1]] + "×" + PartyManager.inventory[memberIndex][scrollOffset + i][2], 120, 122 - UiConstants.centerOffset + i * 25, 17);
                                } else {
                                    g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                                }
                            } else {
                                g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                            }
                        }
                        // An empty selected row ends the call before dirty is cleared, so the next
                        // call draws again.
                        if (PartyManager.inventory[memberIndex][cursor][0] == 0) {
                            return;
                        }
                        short[] effect = GameData.effectTable[PartyManager.inventory[memberIndex][cursor][0]][PartyManager.inventory[memberIndex][cursor][1]];
                        drawIcon(g, 5, 3, 72, 191);
                        // The sell price is a quarter of the buy price; a price field of 4 shows
                        // 100 instead of 400.
                        Painter.drawNumber(g, effect[11] * 25, 162, 196, 2, 10);
                        Painter.drawNumber(g, PartyManager.gold, 145, 245, 2, 10);
                        switch (memberIndex) {
                            case 0:
                                switch (effect[5]) {
                                    case -3:
                                    case -2:
                                    case -1:
                                        drawIcon(g, 7, 0, 81, 207);
                                        drawIcon(g, 7, 1 - effect[5], 107, 207);
                                        drawIcon(g, 7, 1, 133, 207);
                                        break;
                                    case 3:
                                        drawIcon(g, 3, 12, 81, 207);
                                        Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 210);
                                        Painter.drawNumber(g, effect[7], 118, 210, 2, 0);
                                        break;
                                    case 4:
                                        drawIcon(g, 3, 13, 81, 207);
                                        Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 210);
                                        Painter.drawNumber(g, effect[7], 118, 210, 2, 0);
                                        break;
                                }
                                break;
                            case 1:
                                drawIcon(g, 3, 0, 67, 202);
                                Painter.drawNumber(g, effect[1], 100, 205, 1, 0);
                                switch (effect[0]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        drawIcon(g, 6, effect[0] - 1, 115, 203);
                                        drawIcon(g, 4, 5, 150, 203);
                                        break;
                                }
                                int temp = 0;
                                for (byte i = 0; i < effect[4]; i++) {
                                    switch (effect[5 + i * 3]) {
                                        case 6:
                                            temp = 9;
                                            break;
                                        case 7:
                                            temp = 10;
                                            break;
                                        case 8:
                                            temp = 11;
                                            break;
                                        case 9:
                                            temp = 8;
                                            break;
                                        case 10:
                                            temp = 6;
                                            break;
                                        case 11:
                                            temp = 7;
                                            break;
                                        case 13:
                                            temp = 2;
                                            break;
                                        case 14:
                                            temp = 4;
                                            break;
                                        case 15:
                                            temp = 5;
                                            break;
                                        case 16:
                                            temp = 3;
                                            break;
                                    }
                                    drawIcon(g, 3, temp, 67 + 58 * i, 216);
                                    Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 95 + 58 * i, 219);
                                    Painter.drawNumber(g, effect[7 + i * 3], 102 + 58 * i, 219, 2, 0);
                                }
                                break;
                        }
                        break;
                    }
                }
                // The sell quantity dialog is drawn after the list so it covers it.
                switch (state) {
                    case 4:
                        animFrame = (byte) (++animFrame > 31 ? 0 : animFrame);
                        Painter.fillColorRect(g, 3689850, 55, 90, 130, 140);
                        paintFrame(g, 18, 120, 160);
                        drawIcon(g, 5, 1, 96, 106);
                        Painter.drawNumber(g, itemCursor, 120, 144, 1, 3);
                        Painter.drawNumber(g, totalPrice, 139, 185, 2, 10);
                        paintArrows(g, 1, (animFrame >> 3) % 2, 90 + (animFrame >> 3) % 2 * 5, 144);
                        paintArrows(g, 0, (animFrame >> 3) % 2, 150 - (animFrame >> 3) % 2 * 5, 144);
                        break;
                }
                dirty = false;

                return;
            // Buy-only layout: one stock list, consumable details only, and the quantity dialog in
            // state 3.
            case 1: {
                Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
                Painter.fillColorRect(g, 3689850, 64, 187, 112, 44);
                paintFrame(g, 20, 120, 160);

                // handleBuyOnlyInput never changes memberIndex after open resets it to 0, so this
                // is the length of shopData[0][menuIndex].
                listSize = (byte) Assets.shopData[memberIndex][menuIndex].length;
                scrollOffset = (byte) (cursor - 1);
                scrollOffset = (byte) (scrollOffset <= 0 ? 0 : scrollOffset > listSize - 3 && listSize - 3 >= 0 ? listSize - 3 : scrollOffset);
                paintFrame(g, 7, 66, 113 + 25 * (cursor - scrollOffset));
                if (listSize > 1) {
                    paintFrame(g, 8, 191, 117 + cursor * 60 / (listSize - 1));
                    Painter.drawNumber(g, cursor + 1, 187, 187, 2, 10);
                    Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 187, 184);
                    Painter.drawNumber(g, listSize, 192, 187, 2, 6);
                }
                g.setColor(16777215);
                for (byte i = 0; i < 3; i++) {
                    if (listSize > 0) {
                        if (scrollOffset + i < listSize) {
                            g.drawString(GameData.nameTable[Assets.shopData[memberIndex][menuIndex][scrollOffset + i][0]][Assets.shopData[memberIndex][menuIndex][scrollOffset + i][1]], 120, 122 - UiConstants.centerOffset + i * 25, 17);
                        } else {
                            g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                        }
                    } else {
                        g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                    }
                }
                short[] effect = GameData.effectTable[Assets.shopData[memberIndex][menuIndex][cursor][0]][Assets.shopData[memberIndex][menuIndex][cursor][1]];
                drawIcon(g, 5, 2, 72, 191);
                Painter.drawNumber(g, effect[11] * 100, 162, 196, 2, 10);

                drawIcon(g, 8, 0, 109, 84);
                Painter.drawNumber(g, PartyManager.gold, 145, 245, 2, 10);
                switch (effect[5]) {
                    case -3:
                    case -2:
                    case -1:
                        drawIcon(g, 7, 0, 81, 207);
                        drawIcon(g, 7, 1 - effect[5], 107, 207);
                        drawIcon(g, 7, 1, 133, 207);
                        break;
                    case 3:
                        drawIcon(g, 3, 12, 81, 207);
                        Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 210);
                        Painter.drawNumber(g, effect[7], 118, 210, 2, 0);
                        break;
                    case 4:
                        drawIcon(g, 3, 13, 81, 207);
                        Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 210);
                        Painter.drawNumber(g, effect[7], 118, 210, 2, 0);
                        break;
                }
                switch (state) {
                    case 3:
                        animFrame = (byte) (++animFrame > 31 ? 0 : animFrame);
                        Painter.fillColorRect(g, 3689850, 55, 90, 130, 140);
                        paintFrame(g, 18, 120, 160);
                        drawIcon(g, 5, 0, 96, 106);
                        Painter.drawNumber(g, itemCursor, 120, 144, 1, 3);
                        Painter.drawNumber(g, totalPrice, 139, 185, 2, 10);
                        paintArrows(g, 1, (animFrame >> 3) % 2, 90 + (animFrame >> 3) % 2 * 5, 144);
                        paintArrows(g, 0, (animFrame >> 3) % 2, 150 - (animFrame >> 3) % 2 * 5, 144);
                }
                dirty = false;
                return;
            }
        }
        // Reached only for a menuKind other than 0 or 1.
        dirty = false;
    }

    /**
     * Shop input for menuKind 0, run before paintShop. States: 0 buy or sell, 1 buy list, 2 sell
     * list, 3 buy quantity, 4 sell quantity. The quantity states recompute totalPrice at the end
     * of each call.
     */
    public final void handleShopInput() {
        if (MainCanvas.keys != 0) {
            dirty = true;
        }

        switch (state) {
            case 0:
                // Toggles between buy and sell and resets the category for the list that follows.
                if (MainCanvas.consumeKey(8) || MainCanvas.consumeKey(4)) {
                    tabIndex = (byte) (1 - tabIndex);
                    memberIndex = 0;
                    break;
                }
                // Leaves the shop by clearing showHud; state is left unchanged.
                if (MainCanvas.consumeKey(256)) {
                    MainGameScreen.getInstance().showHud = false;
                    break;
                }
                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    // setState keeps memberIndex, so it is reset afterwards to start on category
                    // 0.
                    this.setState(tabIndex + 1);
                    memberIndex = 0;
                    break;
                }
                break;
            case 1:
                // In shop mode memberIndex is not a party slot. It is the category tab, 0 or 1,
                // and indexes both Assets.shopData and PartyManager.inventory. Switching tabs
                // resets cursor, because the other list may be shorter.
                if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(1)) {
                    memberIndex = (byte) (1 - memberIndex);
                    cursor = 0;
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    // The cursor stops at 0 instead of wrapping.
                    cursor = (byte) (--cursor < 0 ? 0 : cursor);
                    break;
                }
                if (MainCanvas.consumeKey(4)) {
                    // The bound is the stock list length of the current category.
                    cursor = (byte) (++cursor >= Assets.shopData[memberIndex][menuIndex].length ? Assets.shopData[memberIndex][menuIndex].length - 1 : cursor);
                    break;
                }
                if (MainCanvas.consumeKey(256)) {
                    this.setState(0);
                    break;
                }
                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    // Assigned directly instead of through setState, so cursor keeps the chosen
                    // row; the quantity starts at 1.
                    this.state = 3;
                    itemCursor = 1;
                    break;
                }
                break;
            case 2:
                if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(1)) {
                    memberIndex = (byte) (1 - memberIndex);
                    cursor = 0;
                    break;
                }
                if (MainCanvas.consumeKey(8)) {
                    cursor = (byte) (--cursor < 0 ? 0 : cursor);
                    break;
                }
                if (MainCanvas.consumeKey(4)) {
                    // listSize is the sell list size from the last paintShop call.
                    if (listSize > 0) {
                        cursor = (byte) (++cursor > listSize - 1 ? listSize - 1 : cursor);
                    }
                    break;
                }
                if (MainCanvas.consumeKey(256)) {
                    this.setState(0);
                    break;
                }
                // Empty rows cannot be sold.
                if ((MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128))
                        && PartyManager.inventory[memberIndex][cursor][0] != 0) {
                    this.state = 4;
                    itemCursor = 1;
                    break;
                }
                break;
            case 3:
                // Quantity keys are read only while no message is open.
                if (!MainGameScreen.getInstance().showOverlay) {
                    if (MainCanvas.consumeKey(2)) {
                        // The buy quantity wraps within 1 to 99.
                        itemCursor = (short) (--itemCursor < 1 ? 99 : itemCursor);
                    } else if (MainCanvas.consumeKey(1)) {
                        itemCursor = (short) (++itemCursor > 99 ? 1 : itemCursor);
                    } else if (MainCanvas.consumeKey(256)) {
                        state = 1;
                    } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                        // totalPrice was computed at the end of the previous call for the current
                        // quantity, and the quantity cannot change in the same call as a confirm,
                        // so this check matches the total the dialog shows.
                        if (totalPrice <= PartyManager.gold) {
                            // Gold is deducted only when addItem reports success; a full bag shows
                            // a message and costs nothing.
                            if (PartyManager.getInstance().addItem(Assets.shopData[memberIndex][menuIndex][cursor][0], Assets.shopData[memberIndex][menuIndex][cursor][1], itemCursor)) {
                                PartyManager.getInstance();
                                PartyManager.addGold(-totalPrice);
                                MessageBox.getInstance().show(5, "购买成功！".toCharArray());
                            } else {
                                MessageBox.getInstance().show(5, "背包空间不足，无法购买！".toCharArray());
                            }
                        } else {
                            // Not enough gold: the prompt is shown, and confirmPending makes the
                            // overlay branch treat the next key as an answer.
                            MessageBox.getInstance().show(6, "金钱不足!是否立刻获得200000金币?左软键:是,右软键:否".toCharArray());
                            confirmPending = true;
                        }
                    }
                } else {
                    // While the insufficient-gold prompt is open, key code 256 declines and
                    // returns to the list, and key code 128 accepts.
                    if (confirmPending) {
                        if (MainCanvas.consumeKey(256)) {
                            MainGameScreen.getInstance().showOverlay = false;
                            confirmPending = false;
                            state = 1;
                        } else if (MainCanvas.consumeKey(128)) {
                            confirmPending = false;
                            MainGameScreen.getInstance().showOverlay = false;
                            MainGameScreen.getInstance().showHud = false;
                            // Accepting closes the prompt and the shop, starts PurchaseScene,
                            // switches MainGameScreen to its state 7 and halts the script player.
                            PurchaseScene.getInstance().begin(PurchaseScene.codeTwo, 2);
                            MainGameScreen.getInstance().setState(7);
                            ScriptPlayer.getInstance().halt();
                        }
                    } else if (MainCanvas.consumeKey(400)) {
                        // Plain messages such as a purchase result close on key code 400 and
                        // return to the buy list.
                        MainGameScreen.getInstance().showOverlay = false;
                        state = 1;
                    }
                }
                // Example: quantity 3 with a price field of 4 gives 3 times 4 times 100 = 1200.
                totalPrice = itemCursor * GameData.effectTable[Assets.shopData[memberIndex][menuIndex][cursor][0]][Assets.shopData[memberIndex][menuIndex][cursor][1]][11] * 100;
                break;
            case 4:
                if (!MainGameScreen.getInstance().showOverlay) {
                    if (MainCanvas.consumeKey(2)) {
                        // The sell quantity wraps between 1 and the stack count in field 2.
                        itemCursor = --itemCursor < 1 ? PartyManager.inventory[memberIndex][cursor][2] : itemCursor;
                    } else if (MainCanvas.consumeKey(1)) {
                        itemCursor = (short) (++itemCursor > PartyManager.inventory[memberIndex][cursor][2] ? 1 : itemCursor);
                    } else if (MainCanvas.consumeKey(256)) {
                        state = 2;
                    } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                        // Removes the chosen quantity and adds totalPrice to the gold; the state
                        // stays 4 until the message is dismissed, and the cursor goes to row 0.
                        PartyManager.getInstance().removeItem(PartyManager.inventory[memberIndex][cursor][0], PartyManager.inventory[memberIndex][cursor][1], itemCursor);
                        PartyManager.getInstance();
                        PartyManager.addGold(totalPrice);
                        MessageBox.getInstance().show(5, "卖出成功！".toCharArray());
                        cursor = 0;
                    }
                } else {
                    // Dismissing the sale message returns to the sell list.
                    if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                        MainGameScreen.getInstance().showOverlay = false;
                        state = 2;
                    }
                }
                // Recomputed only for a non-empty row; if row 0 is empty after a sale, totalPrice
                // keeps its last value. Example: quantity 2 with a price field of 4 gives 2 times
                // 4 times 25 = 200.
                if (PartyManager.inventory[memberIndex][cursor][0] != 0) {
                    totalPrice = itemCursor * GameData.effectTable[PartyManager.inventory[memberIndex][cursor][0]][PartyManager.inventory[memberIndex][cursor][1]][11] * 25;
                }
                break;
        }
    }

    /**
     * Input for the buy-only shop (menuKind 1). State 0 is the stock list and state 3 the quantity
     * dialog; there is no sell side.
     */
    public final void handleBuyOnlyInput() {
        if (MainCanvas.keys != 0) {
            dirty = true;
        }

        switch (state) {
            case 0:
                if (MainCanvas.consumeKey(8)) {
                    cursor = (byte) (--cursor < 0 ? 0 : cursor);
                    break;
                }
                if (MainCanvas.consumeKey(4)) {
                    cursor = (byte) (++cursor >= Assets.shopData[memberIndex][menuIndex].length ? Assets.shopData[memberIndex][menuIndex].length - 1 : cursor);
                    break;
                }
                // Leaves the shop by clearing showHud.
                if (MainCanvas.consumeKey(256)) {
                    MainGameScreen.getInstance().showHud = false;
                    break;
                }
                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    // The quantity dialog starts at 1 and cursor keeps the chosen row.
                    state = 3;
                    itemCursor = 1;
                    break;
                }
                break;
            case 3:
                if (!MainGameScreen.getInstance().showOverlay) {
                    if (MainCanvas.consumeKey(2)) {
                        itemCursor = (short) (--itemCursor < 1 ? 99 : itemCursor);
                    } else if (MainCanvas.consumeKey(1)) {
                        itemCursor = (short) (++itemCursor > 99 ? 1 : itemCursor);
                    } else if (MainCanvas.consumeKey(256)) {
                        state = 0;
                    } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                        if (totalPrice <= PartyManager.gold) {
                            if (PartyManager.getInstance().addItem(Assets.shopData[memberIndex][menuIndex][cursor][0], Assets.shopData[memberIndex][menuIndex][cursor][1], itemCursor)) {
                                PartyManager.getInstance();
                                PartyManager.addGold(-totalPrice);
                                MessageBox.getInstance().show(5, "购买成功！".toCharArray());
                            } else {
                                MessageBox.getInstance().show(5, "背包空间不足，无法购买！".toCharArray());
                            }
                        } else {
                            MessageBox.getInstance().show(6, "金钱不足!是否立刻获得200000金币?左软键:是,右软键:否".toCharArray());
                            confirmPending = true;
                        }
                    }
                } else {
                    if (confirmPending) {
                        if (MainCanvas.consumeKey(256)) {
                            confirmPending = false;
                            MainGameScreen.getInstance().showOverlay = false;
                            state = 0;
                        } else if (MainCanvas.consumeKey(128)) {
                            confirmPending = false;
                            MainGameScreen.getInstance().showOverlay = false;
                            MainGameScreen.getInstance().showHud = false;
                            // Accepting the gold prompt here starts PurchaseScene and sets
                            // BattleScreen's screen to 8, instead of changing MainGameScreen's
                            // state.
                            PurchaseScene.getInstance().begin(PurchaseScene.codeTwo, 2);
                            BattleScreen.getInstance().setScreen((byte) 8);
                        }
                    } else if (MainCanvas.consumeKey(400)) {
                        MainGameScreen.getInstance().showOverlay = false;
                        state = 0;
                    }
                }
                // Same total as the buy-and-sell shop: quantity times price field times 100.
                totalPrice = itemCursor * GameData.effectTable[Assets.shopData[memberIndex][menuIndex][cursor][0]][Assets.shopData[memberIndex][menuIndex][cursor][1]][11] * 100;
                break;
        }
    }

    /**
     * Draws an 11-pixel mark centred on (x, y). Kinds 0 and 1 are the two-frame side arrows from
     * the second row of arrowImage, with frame selecting a 9-pixel cell; kind 0 passes transform
     * 8192 where kind 1 passes 0. Kinds 2, 3 and 4 are the rise, fall and no-change marks at x 0,
     * 11 and 22.
     */
    private static void paintArrows(Graphics g, int kind, int frame, int x, int y) {
        switch (kind) {
            case 0:
                Painter.drawImageClipped(g, arrowImage, 9 * frame, 11, 9, 11, 8192, x - 5, y - 5);
                break;
            case 1:
                Painter.drawImageClipped(g, arrowImage, 9 * frame, 11, 9, 11, 0, x - 5, y - 5);
                break;
            case 2:
                Painter.drawImageClipped(g, arrowImage, 0, 0, 11, 11, 0, x - 5, y - 5);
                break;
            case 3:
                Painter.drawImageClipped(g, arrowImage, 11, 0, 11, 11, 0, x - 5, y - 5);
                break;
            case 4:
                Painter.drawImageClipped(g, arrowImage, 22, 0, 11, 11, 0, x - 5, y - 5);
                break;
        }
    }

    /**
     * Sets dirty and returns every menu cursor to 0, as resetState does, without touching the shop
     * fields or the lists.
     */
    public final void reset() {
        dirty = true;
        resetState();

        state = 0;
        tabIndex = 0;
        memberIndex = 0;
        cursor = 0;
        itemCursor = 0;
        subCursor = 0;
        subState = 0;
    }

    /**
     * Draws a column of markers, one per level, spread over 160 pixels, plus a highlight on the
     * current one. Example: 4 levels put markers at y 72, 112, 152 and 192, and current 2
     * highlights 152. levels must be at least 1, because the highlight position divides by it.
     */
    public final void paintLevelBar(Graphics g, int levels, int current) {
        Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
        paintFrame(g, 23, 120, 160);
        for (byte i = 0; i < levels; i++) {
            paintFrame(g, 24, 66, 72 + 160 * i / levels);
        }
        paintFrame(g, 7, 66, 72 + 160 * current / levels);
    }

    /**
     * Volume screen: eight bars lit for indices below Sound.soundEnabled, and side arrows that are
     * hidden at 0 and at 8.
     */
    public final void paintVolume(Graphics g) {
        Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
        paintFrame(g, 23, 120, 160);
        Painter.drawLabel(g, "音量控制", 120, 159, 33, 16439945);
        for (int i = 0; i < 8; i++) {
            // Bar i is (1 + i) times 2 pixels high and starts at 161 + (7 - i) times 2, so every
            // bar ends at y 177 and the bars grow from left to right.
            Painter.fillBlock(g, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < Sound.soundEnabled ? 16776960 : 0);
        }
        if (Sound.soundEnabled != 0) {
            paintArrows(g, 1, (animFrame >> 3) % 2, 70 + (animFrame >> 3) % 2 * 5, 147);
        }
        if (Sound.soundEnabled != 8) {
            paintArrows(g, 0, (animFrame >> 3) % 2, 170 - (animFrame >> 3) % 2 * 5, 147);
        }
    }

    /**
     * Draws a list of bag 0 around a cursor passed in by the caller; the parameter hides the
     * cursor field. The selected item's effect summary follows, and dirty is cleared only when the
     * selected row holds an item.
     */
    public final void paintItemInfo(Graphics g, int cursor) {
        if (!dirty) {
            return;
        }

        Painter.fillColorRect(g, 3689850, 35, 60, 170, 200);
        Painter.fillColorRect(g, 3689850, 64, 187, 112, 44);
        paintFrame(g, 25, 120, 160);
        drawIcon(g, 1, 0, 109, 84);
        // listSize becomes the index of the first empty entry in bag 0, or its length when full.
        listSize = (byte) PartyManager.inventory[0].length;
        for (byte i = 0; i < PartyManager.inventory[0].length; i++) {
            if (PartyManager.inventory[0][i][0] == 0) {
                listSize = i;
                break;
            }
        }
        // Three-row window around the given cursor, using the same clamps as the buy list in
        // paintShop.
        scrollOffset = (byte) (cursor - 1);
        scrollOffset = (byte) (scrollOffset <= 0 ? 0 : scrollOffset > listSize - 3 && listSize - 3 >= 0 ? listSize - 3 : scrollOffset);
        paintFrame(g, 7, 66, 113 + 25 * (cursor - scrollOffset));
        if (listSize > 1) {
            paintFrame(g, 8, 191, 117 + cursor * 60 / (listSize - 1));
            Painter.drawNumber(g, cursor + 1, 187, 187, 2, 10);
            Painter.drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, 187, 184);
            Painter.drawNumber(g, listSize, 192, 187, 2, 6);
        }
        g.setColor(16777215);
        for (byte i = 0; i < 3; i++) {
            if (listSize > 0) {
                if (scrollOffset + i < listSize) {
                    g.drawString(GameData.nameTable[PartyManager.inventory[0][scrollOffset + i][0]][PartyManager.inventory[0][scrollOffset + i][1]] + "×" + PartyManager.inventory[0][scrollOffset + i][2], 120, 122 - UiConstants.centerOffset + i * 25, 17);
                } else {
                    g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
                }
            } else {
                g.drawString("空", 120, 122 - UiConstants.centerOffset + i * 25, 17);
            }
        }
        if (PartyManager.inventory[0][cursor][0] == 0) {
            return;
        }
        short[] effect = GameData.effectTable[PartyManager.inventory[0][cursor][0]][PartyManager.inventory[0][cursor][1]];
        switch (effect[5]) {
            case -3:
            case -2:
            case -1:
                drawIcon(g, 7, 0, 81, 202);
                drawIcon(g, 7, 1 - effect[5], 107, 202);
                drawIcon(g, 7, 1, 133, 202);
                break;
            case 3:
                drawIcon(g, 3, 12, 81, 202);
                Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 205);
                Painter.drawNumber(g, effect[7], 118, 205, 2, 0);
                break;
            case 4:
                drawIcon(g, 3, 13, 81, 202);
                Painter.drawImageClipped(g, Assets.numberImages[2], 65, 0, 5, 7, 0, 113, 205);
                Painter.drawNumber(g, effect[7], 118, 205, 2, 0);
                break;
        }
        dirty = false;
    }

    /**
     * Draws a panel layout or highlight centred on (x, y), chosen by type. Tab pages use
     * paintPanelFrame with their tab number, list layouts add three 25-pixel rows, a summary box
     * and a scroll track, types 2, 4, 6 and 7 are highlight bars 83, 46, 38 and 108 pixels wide,
     * and types 8, 19 and 24 are single cells.
     */
    public final void paintFrame(Graphics g, int type, int x, int y) {
        switch (type) {
            case 0:
                // Types 0 and 14 differ only in the portrait panel's style argument, 8 or 9; types
                // 1 and 15 pair the same way.
                paintPanelFrame(g, 0, x, y);
                Painter.drawPanel(g, x - 71, y - 72, 46, 54, 8);
                Painter.drawPanel(g, x - 80, y + 4, 160, 70, 8);
                Painter.drawPanel(g, x - 69, y - 17, 42, 19, 6);
                Painter.drawPanel(g, x - 5, y - 69, 77, 19, 6);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                return;
            case 1:
                paintPanelFrame(g, 1, x, y);
                Painter.drawPanel(g, x - 71, y - 72, 46, 54, 8);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                for (byte i = 0; i < 2; i++) {
                    Painter.drawPanel(g, x - 74, y - 16 + i * 20, 52, 18, 6);
                }
                for (byte i = 0; i < 5; i++) {
                    Painter.drawPanel(g, x - 12, y - 69 + i * 29, 91, 24, 6);
                }
                return;
            case 2:
                Painter.drawTripleBar(g, x, y, 83, 17);
                return;
            case 3:
                Painter.drawPanel(g, x - 67, y - 72, 134, 144, 8);
                for (byte i = 0; i < 2; i++) {
                    Painter.drawPanel(g, x - 27, y - 31 + i * 37, 54, 25, 6);
                }
                return;
            case 4:
                Painter.drawTripleBar(g, x, y, 46, 17);
                return;
            case 5:
                paintPanelFrame(g, 1, x, y);
                for (byte i = 0; i < 2; i++) {
                    Painter.drawPanel(g, x - 62 + 74 * i, y - 72, 50, 19, 6);
                }
                for (byte i = 0; i < 3; i++) {
                    Painter.drawPanel(g, x - 58, y - 51 + 25 * i, 116, 25, 6);
                }
                Painter.drawPanel(g, x - 58, y + 25, 116, 48, 8);
                // The narrow panel at x + 67 is the scroll track beside the three-row list; type 8
                // thumbs are drawn inside it.
                Painter.drawPanel(g, x + 67, y - 49, 8, 70, 6);
                return;
            case 6:
                Painter.drawTripleBar(g, x, y, 38, 11);
                return;
            case 7:
                Painter.drawTripleBar(g, x, y, 108, 17);
                return;
            // Scroll thumb: an 8 by 8 cell centred on (x, y).
            case 8:
                Painter.drawPanel(g, x - 4, y - 4, 8, 8, 7);
                return;
            case 9:
                paintPanelFrame(g, 2, x, y);
                for (byte i = 0; i < 2; i++) {
                    Painter.drawPanel(g, x - 60 + 74 * i, y - 72, 46, 19, 6);
                }
                for (byte i = 0; i < 3; i++) {
                    Painter.drawPanel(g, x - 58, y - 51 + 25 * i, 116, 25, 6);
                }
                Painter.drawPanel(g, x - 58, y + 25, 116, 48, 8);
                Painter.drawPanel(g, x + 67, y - 49, 8, 70, 6);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                return;
            case 10:
                Painter.drawPanel(g, x - 67, y - 72, 134, 144, 8);
                return;
            case 11:
                paintPanelFrame(g, 3, x, y);
                Painter.drawPanel(g, x + 67, y - 61, 8, 114, 6);
                for (byte i = 0; i < 5; i++) {
                    Painter.drawPanel(g, x - 58, y - 69 + i * 28, 116, 25, 6);
                }
                return;
            case 12:
                paintPanelFrame(g, 4, x, y);
                for (byte i = 0; i < 3; i++) {
                    Painter.drawPanel(g, x - 27, y - 50 + 37 * i, 54, 25, 6);
                }
                return;
            case 13:
                paintPanelFrame(g, 4, x, y);
                return;
            case 14:
                paintPanelFrame(g, 0, x, y);
                Painter.drawPanel(g, x - 71, y - 72, 46, 54, 9);
                Painter.drawPanel(g, x - 80, y + 4, 160, 70, 8);
                Painter.drawPanel(g, x - 69, y - 17, 42, 19, 6);
                Painter.drawPanel(g, x - 5, y - 69, 77, 19, 6);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                return;
            case 15:
                paintPanelFrame(g, 1, x, y);
                Painter.drawPanel(g, x - 71, y - 72, 46, 54, 9);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                for (byte i = 0; i < 2; i++) {
                    Painter.drawPanel(g, x - 74, y - 16 + i * 20, 52, 18, 6);
                }
                for (byte i = 0; i < 5; i++) {
                    Painter.drawPanel(g, x - 12, y - 69 + i * 29, 91, 24, 6);
                }
                return;
            case 16:
                Painter.drawPanel(g, x - 67, y - 72, 134, 144, 8);
                Painter.drawPanel(g, x - 27, y - 12, 54, 24, 6);
                return;
            case 17:
                Painter.drawPanel(g, x - 87, y - 101, 174, 202, 8);
                paintPanelBox(g, x, y);
                for (byte i = 0; i < 3; i++) {
                    Painter.drawPanel(g, x - 58, y - 51 + 25 * i, 116, 25, 6);
                }
                Painter.drawPanel(g, x - 58, y + 25, 116, 48, 8);
                Painter.drawPanel(g, x + 67, y - 49, 8, 70, 6);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                Painter.drawImageOrDirect(g, moneyImage, 0, x, y + 31, 0);
                Painter.drawPanel(g, x - 29, y - 93, 58, 19, 6);
                for (byte i = 0; i < 2; i++) {
                    Painter.drawPanel(g, x - 50 + 54 * i, y - 72, 46, 19, 6);
                }
                return;
            case 18:
                Painter.drawPanel(g, x - 67, y - 72, 134, 144, 8);
                Painter.drawPanel(g, x - 33, y + 15, 66, 19, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 28, y + 18, 0);
                return;
            case 19:
                Painter.drawPanel(g, x - 4, y - 4, 54, 25, 6);
                return;
            case 20:
                Painter.drawPanel(g, x - 87, y - 101, 174, 202, 8);
                paintPanelBox(g, x, y);
                for (byte i = 0; i < 3; i++) {
                    Painter.drawPanel(g, x - 58, y - 51 + 25 * i, 116, 25, 6);
                }
                Painter.drawPanel(g, x - 58, y + 25, 116, 48, 8);
                Painter.drawPanel(g, x + 67, y - 49, 8, 70, 6);
                Painter.drawPanel(g, x - 40, y + 75, 80, 18, 6);
                Painter.drawImageOrDirect(g, moneyImage, 0, x - 36, y + 78, 0);
                Painter.drawImageOrDirect(g, moneyImage, 0, x, y + 31, 0);
                Painter.drawPanel(g, x - 23, y - 80, 46, 20, 6);
                return;
            // Save slot boxes: type 21 is unselected and type 22 is the same box drawn with style
            // 9.
            case 21:
                Painter.drawPanel(g, x - 39, y - 71, 78, 142, 8);
                return;
            case 22:
                Painter.drawPanel(g, x - 39, y - 71, 78, 142, 9);
                return;
            case 23:
                Painter.drawPanel(g, x - 87, y - 101, 174, 202, 8);
                paintPanelBox(g, x, y);
                return;
            case 24:
                Painter.drawPanel(g, x - 4, y - 4, 116, 25, 6);
                return;
            case 25:
                Painter.drawPanel(g, x - 87, y - 101, 174, 202, 8);
                paintPanelBox(g, x, y);
                for (byte i = 0; i < 3; i++) {
                    Painter.drawPanel(g, x - 58, y - 51 + 25 * i, 116, 25, 6);
                }
                Painter.drawPanel(g, x - 58, y + 25, 116, 48, 8);
                Painter.drawPanel(g, x + 67, y - 49, 8, 70, 6);
                Painter.drawPanel(g, x - 23, y - 80, 46, 20, 6);
                return;
        }
    }

    /**
     * Draws the outer 174 by 202 frame, five tab panels 33 pixels apart, a highlight bar on
     * selectedTab and the soft-key boxes. Example: at x 120, the bar for tab 2 starts at 120 - 78
     * + 66 = 108.
     */
    private void paintPanelFrame(Graphics g, int selectedTab, int x, int y) {
        Painter.drawPanel(g, x - 87, y - 101, 174, 202, 8);
        for (byte i = 0; i < 5; i++) {
            Painter.drawPanel(g, x - 82 + 33 * i, y - 93, 31, 18, 6);
        }
        Painter.drawTripleBar(g, x - 78 + 33 * selectedTab, y - 90, 24, 11);
        paintPanelBox(g, x, y);
    }

    /**
     * Two 21 by 21 boxes in the lower corners, each holding one 14 by 11 cell of softKeyImage, the
     * top cell on the left and the lower cell on the right.
     */
    private static void paintPanelBox(Graphics g, int x, int y) {
        Painter.drawPanel(g, x - 80, y + 75, 21, 21, 6);
        Painter.drawPanel(g, x + 58, y + 75, 21, 21, 6);
        Painter.drawImageClipped(g, softKeyImage, 0, 0, 14, 11, 0, x - 76, y + 80);
        Painter.drawImageClipped(g, softKeyImage, 0, 11, 14, 11, 0, x + 62, y + 80);
    }
}
