/*
 * Runs the title menu as a GameScreen whose load, update and render share one menuState. load
 * rebuilds the visible item list from two PurchaseScene flags, loads the images and data the menu
 * needs, and picks the starting selection; it must run before render, which draws from iconSheet.
 * Each update reads keys through MainCanvas and either moves the selection or enters a state
 * through setState. That state then decides what render draws and which keys are read next.
 * Leaving for play sets MainCanvas's pendingScene rather than switching scenes directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu singleton. menuState holds the id of the chosen item: 0 is the list, 1 resets the
 * party and queues the game screen, 2 chooses between two entries of Assets.inventoryTable, 3 and 4
 * open a URL, 5 is volume, 6 and 7 scroll text, 8 asks before exiting.
 */
public final class MenuScreen implements GameScreen {

    private static MenuScreen instance;

    /**
     * Label sheet; render picks the source row by multiplying the row number by 13. It is loaded
     * in load and cleared in release.
     */
    private Image iconSheet;
    private byte selectedIndex;
    private byte scrollOffset;
    /**
     * menuItemIds and menuItemRows are parallel arrays. The id is the state passed to setState on
     * confirm, and the row picks the label drawn for that item. A row of -1 is skipped when
     * drawing. load replaces both arrays before use.
     */
    private static byte[] menuItemIds = new byte[]{1, 2, 3, 5, 6, 7, 8};
    private static byte[] menuItemRows = new byte[]{0, 1, 7, 3, 4, 5, 6};
    private byte menuState;
    /**
     * Cycles from 0 to 31, advancing once per update.
     */
    private int tick;

    /**
     * Both text arrays are shown five lines at a time, in states 6 and 7; scrollOffset is the
     * index of the first visible line.
     */
    public final String[] introText = new String[]{"游戏简介：", "白发魔女暗渡六", "道轮回转世，萨", "兀教护法十魂妄", "图借神器五毒鼎", "重新崛起，道高", "一尺魔高一丈，", "正道面临前所未", "有的挑战……    ", "", "操作说明：", "方向键上下左右", "数字键2468：  ", "控制移动", "", "中心键（5键）：", "对话、开锁", "", "0键:查看任务", "", "9键:飞行模式", "", "左软键:确定/菜单", "", "右软键:返回"};
    public final String[] creditsText = new String[]{"<游戏名称>", "魔女传Ⅱ-六道轮回", "版本：1.00", "", "<客服电话>", "000-00000000-000", "<客服邮箱>", "support@studio.example", "", "<监制>", "张三", "<策划>", "李四", "<系统关卡>", "王五", "<程序>", "赵六", "<美术>", "钱七", "孙八", "周九", "<音乐>", "示例声社", "<测试>", "吴十", "郑一"};

    private MenuScreen() {
    }

    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * Drops the label sheet and the shared cover image. load reloads the cover only when it is
     * null.
     */
    public final void release() {
        this.iconSheet = null;
        SplashScene.coverImage = null;
    }

    /**
     * Item 4 appears only when PurchaseScene.paused is set, and item 3 only when
     * PurchaseScene.running is set. The list therefore has six to eight entries and always starts
     * with ids 1 and 2 at positions 0 and 1.
     */
    public final void load() {
        if (PurchaseScene.paused) {
            if (PurchaseScene.running) {
                menuItemIds = new byte[]{1, 2, 4, 3, 5, 6, 7, 8};
                menuItemRows = new byte[]{0, 1, 2, 7, 3, 4, 5, 6};
            } else {
                menuItemIds = new byte[]{1, 2, 4, 5, 6, 7, 8};
                menuItemRows = new byte[]{0, 1, 2, 3, 4, 5, 6};
            }
        } else if (PurchaseScene.running) {
            menuItemIds = new byte[]{1, 2, 3, 5, 6, 7, 8};
            menuItemRows = new byte[]{0, 1, 7, 3, 4, 5, 6};
        } else {
            menuItemIds = new byte[]{1, 2, 5, 6, 7, 8};
            menuItemRows = new byte[]{0, 1, 3, 4, 5, 6};
        }

        // Shared images load only when absent, so they persist between visits unless release or
        // other code clears them.
        if (SplashScene.coverImage == null) {
            SplashScene.coverImage = MathUtil.loadImage("/l/cv");
        }
        if (InventoryScreen.iconImage == null) {
            InventoryScreen.getInstance().reloadImages();
        }
        if (Assets.bannerImage == null) {
            Assets.bannerImage = MathUtil.loadImage("/u/b");
        }
        if (Assets.frameImage == null) {
            Assets.frameImage = MathUtil.loadImage("/u/b1");
        }
        InventoryScreen.getInstance().dirty = true;
        Assets.getInstance().loadGame("mn2_llv");
        // When both inventoryTable entries have 0 in field 0, the selection starts on item 0, id
        // 1. Otherwise it starts on item 1, id 2, with the entry cursor on Assets.savedSlot.
        if (Assets.inventoryTable[0][0] == 0 && Assets.inventoryTable[1][0] == 0) {
            this.selectedIndex = 0;
            InventoryScreen.getInstance().itemCursor = 0;
        } else {
            this.selectedIndex = 1;
            InventoryScreen.getInstance().itemCursor = (short) Assets.savedSlot;
        }
        this.iconSheet = MathUtil.loadImage("/u/m");
        // The menu always reopens at the list, and setState also marks InventoryScreen dirty.
        this.setState(0);
        Assets.getInstance();
        Assets.loadNumberImages();
    }

    public final void render(Graphics graphics) {
        // Exceptions from drawing the cover are swallowed, so a failed cover draw does not stop
        // the rest of the frame.
        try {
            Painter.drawImageOrDirect(graphics, SplashScene.coverImage, 0, 120, 160, 3);
        } catch (Exception ignored) {
        }

        // The default branch sits between cases 0 and 2, so states 1, 3 and 4 draw only the cover.
        switch (this.menuState) {
            case 0:
                InventoryScreen.getInstance().paintLevelBar(graphics, this.menuItemIds.length, this.selectedIndex);

                for (byte i = 0; i < this.menuItemIds.length; ++i) {
                    if (this.menuItemRows[i] != -1) {
                        // Items are spread evenly over 160 pixels from y 74. With seven items,
                        // item 3 sits at 74 + 480 / 7 = 142 by integer division.
                        Painter.drawImageClipped(graphics, this.iconSheet, 0, 13 * this.menuItemRows[i], 73, 13, 0, 85, 74 + 160 * i / this.menuItemIds.length);
                    }
                }
                return;
            default:
                return;
            case 2:
                Painter.fillColorRect(graphics, 3689850, 35, 60, 170, 200);
                InventoryScreen.getInstance().paintFrame(graphics, 23, 120, 160);
                InventoryScreen.getInstance().paintPartyList(graphics);
                return;
            case 5:
                InventoryScreen.getInstance().paintVolume(graphics);
                return;
            case 6:
                Painter.fillColorRect(graphics, 3689850, 35, 60, 170, 200);
                InventoryScreen.getInstance().paintFrame(graphics, 23, 120, 160);
                InventoryScreen.getInstance().paintFrame(graphics, 24, 66, 72);
                Painter.drawImageClipped(graphics, this.iconSheet, 0, 52, 73, 13, 0, 85, 74);
                // The bar is given length - 4 positions, which equals the number of scroll offsets
                // from 0 to length - 5; for the 25 intro lines that is 21.
                Painter.drawBarChart(graphics, 191, 100, 8, 125, this.introText.length - 4, this.scrollOffset, 0);

                for (byte i = 0; i < 5; ++i) {
                    if (this.scrollOffset + i < this.introText.length) {
                        Painter.drawLabel(graphics, this.introText[this.scrollOffset + i], 120, 100 + i * 25, 17, 16777215);
                    }
                }
                return;
            case 7:
                Painter.fillColorRect(graphics, 3689850, 35, 60, 170, 200);
                InventoryScreen.getInstance().paintFrame(graphics, 23, 120, 160);
                InventoryScreen.getInstance().paintFrame(graphics, 24, 66, 72);
                Painter.drawImageClipped(graphics, this.iconSheet, 0, 65, 73, 13, 0, 85, 74);
                Painter.drawBarChart(graphics, 191, 100, 8, 125, this.creditsText.length - 4, this.scrollOffset, 0);

                for (byte i = 0; i < 5; ++i) {
                    if (this.scrollOffset + i < this.creditsText.length) {
                        Painter.drawLabel(graphics, this.creditsText[this.scrollOffset + i], 35, 100 + i * 25, 20, 16777215);
                    }
                }
                return;
            case 8:
                Painter.fillColorRect(graphics, 3689850, 35, 60, 170, 200);
                InventoryScreen.getInstance().paintFrame(graphics, 24, 66, 72);
                InventoryScreen.getInstance().paintFrame(graphics, 23, 120, 160);
                Painter.drawImageClipped(graphics, this.iconSheet, 0, 78, 73, 13, 0, 85, 74);
                graphics.setColor(0);
                // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE, which centres the question on
                // x 120 with its baseline at y 160.
                graphics.drawString("是否退出游戏？", 120, 160, 65);
        }
    }

    public final void update() {
        // Any pending key marks InventoryScreen dirty before the state's own handling consumes it.
        if (MainCanvas.keys != 0) {
            InventoryScreen.getInstance().dirty = true;
        }

        this.tick = ++this.tick > 31 ? 0 : this.tick;
        switch (this.menuState) {
            case 0:
                if (MainCanvas.consumeKey(8)) {
                    // Key 8 moves back and key 4 moves forward, both wrapping: back from item 0
                    // goes to the last item, and forward from the last goes to item 0.
                    this.selectedIndex = --this.selectedIndex < 0 ? (byte) (this.menuItemIds.length - 1) : this.selectedIndex;
                    return;
                }

                if (MainCanvas.consumeKey(4)) {
                    this.selectedIndex = ++this.selectedIndex >= this.menuItemIds.length ? 0 : this.selectedIndex;
                    return;
                }

                // Either confirm key enters the state stored as the selected item's id.
                if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    this.setState(this.menuItemIds[this.selectedIndex]);
                    return;
                }
                break;
            case 1:
                // This runs on the update after the item is chosen. It resets the party and
                // progress, queues MainGameScreen in pendingScene and sets that screen's state to
                // 0; menuState stays at 1.
                PartyManager.getInstance().reset();
                Assets.getInstance().resetProgress();
                MainCanvas.getInstance().pendingScene = MainGameScreen.getInstance();
                MainGameScreen.getInstance().setState(0);
                return;
            case 2:
                if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(1)) {
                    // Toggles between entries 0 and 1, since 1 - 0 = 1 and 1 - 1 = 0.
                    InventoryScreen.getInstance().itemCursor = (short) (1 - InventoryScreen.getInstance().itemCursor);
                    return;
                }

                if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                    // An entry with 0 in field 0 ignores the confirm key, and the menu stays in
                    // state 2.
                    if (Assets.inventoryTable[InventoryScreen.getInstance().itemCursor][0] != 0) {
                        switch (InventoryScreen.getInstance().itemCursor) {
                            case 0:
                                Assets.getInstance().loadGame("mn2_l1");
                                break;
                            case 1:
                                Assets.getInstance().loadGame("mn2_l2");
                        }

                        MainCanvas.getInstance().pendingScene = MainGameScreen.getInstance();
                        return;
                    }
                    break;
                }

                if (MainCanvas.consumeKey(256)) {
                    this.setState(0);
                    return;
                }
                break;
            case 3:
                // The menu returns to the list before the link opens, and nothing opens when the
                // string is null or empty. State 4 does the same with PurchaseScene.message.
                this.setState(0);
                if (PurchaseScene.homeUrl != null && !PurchaseScene.homeUrl.equals("")) {
                    MainCanvas.getInstance().openUrl(PurchaseScene.homeUrl);
                    return;
                }
                break;
            case 4:
                this.setState(0);
                if (PurchaseScene.message != null && !PurchaseScene.message.equals("")) {
                    MainCanvas.getInstance().openUrl(PurchaseScene.message);
                    return;
                }
                break;
            case 5:
                if (MainCanvas.consumeKey(400)) {
                    this.setState(0);
                }

                // InventoryScreen.adjustVolume handles volume input every frame, including the
                // frame that leaves this state.
                InventoryScreen.getInstance();
                InventoryScreen.adjustVolume();
                return;
            case 6:
                if (MainCanvas.consumeKey(4)) {
                    // The offset is clamped to length - 5 so the last page still shows five lines:
                    // at most 20 for the 25 intro lines and 21 for the 26 credit lines. Key 8
                    // stops the offset at 0.
                    this.scrollOffset = ++this.scrollOffset > this.introText.length - 5 ? (byte) (this.introText.length - 5) : this.scrollOffset;
                    return;
                }

                if (MainCanvas.consumeKey(8)) {
                    this.scrollOffset = --this.scrollOffset < 0 ? 0 : this.scrollOffset;
                    return;
                }

                if (MainCanvas.consumeKey(256)) {
                    this.setState(0);
                    return;
                }
                break;
            case 7:
                if (MainCanvas.consumeKey(4)) {
                    this.scrollOffset = ++this.scrollOffset > this.creditsText.length - 5 ? (byte) (this.creditsText.length - 5) : this.scrollOffset;
                    return;
                }

                if (MainCanvas.consumeKey(8)) {
                    this.scrollOffset = --this.scrollOffset < 0 ? 0 : this.scrollOffset;
                    return;
                }

                if (MainCanvas.consumeKey(256)) {
                    this.setState(0);
                    return;
                }
                break;
            case 8:
                // Either confirm key asks MainCanvas to exit; key 256 cancels back to the list.
                if (!MainCanvas.consumeKey(128) && !MainCanvas.consumeKey(16)) {
                    if (MainCanvas.consumeKey(256)) {
                        this.setState(0);
                    }
                } else {
                    MainCanvas.getInstance().requestExit();
                }
                return;
        }
    }

    /**
     * States 6, 7 and 9 reset scrollOffset and then fall through. Every state change marks
     * InventoryScreen dirty and stores the state as a byte.
     */
    private void setState(int state) {
        switch (state) {
            case 6:
            case 7:
            case 9:
                this.scrollOffset = 0;
            default:
                InventoryScreen.getInstance().dirty = true;
                this.menuState = (byte) state;
        }
    }
}
