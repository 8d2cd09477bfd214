/*
 * Runs the title menu as a singleton screen: load decides which entries exist from two
 * PurchaseScene flags, update moves the selection and changes menuState, and render draws whatever
 * sub-screen menuState names. Each entry is a pair kept at the same index in menuIds, the state
 * entered when it is confirmed, and menuRows, the row of the 13-pixel-tall label strip in
 * menuImage. The sub-screens cover a new game, a two-slot save list, opening a stored address,
 * volume, two scrolling text pages and an exit prompt. Every state change goes through
 * setMenuState, which resets the text scroll where needed and sets InventoryScreen's dirty flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene implements GameScreen {
    /**
     * Current sub-screen: 0 is the list itself, any other value is the menuIds entry that was
     * confirmed.
     */
    private byte menuState;
    /**
     * Index into menuIds and menuRows, not a menu id; update wraps it at both ends.
     */
    private byte selected;
    /**
     * First visible line of the intro or credit page, clamped to 0 through length minus 5 so the
     * five visible lines stay inside the array.
     */
    private byte scroll;
    private Image menuImage;
    /**
     * Counts 0 to 31 and wraps, advanced once per update.
     */
    private int blinkTimer;
    /**
     * Default entry list, replaced by load; the id at index i is the state entered and the row at
     * index i is that entry's label row.
     */
    private static byte[] menuIds = { 
        1, 2, 3, 5, 6, 7, 8 
    };
    private static byte[] menuRows = { 
        0, 1, 7, 3, 4, 5, 6 
    };
    /**
     * Created lazily by getInstance and then reused.
     */
    private static MenuScene instance;
    public final String[] introTexts = { 
        "游戏简介：", 
        "白发魔女暗渡六", 
        "道轮回转世，萨", 
        "兀教护法十魂妄", 
        "图借神器五毒鼎", 
        "重新崛起，道高", 
        "一尺魔高一丈，", 
        "正道面临前所未", 
        "有的挑战……    ", 
        "", 
        "操作说明：", 
        "方向键上下左右", 
        "数字键2468：  ", 
        "控制移动", 
        "", 
        "中心键（5键）：", 
        "对话、开锁", 
        "", 
        "0键:查看任务", 
        "", 
        "9键:飞行模式", 
        "", 
        "左软键:确定/菜单", 
        "", 
        "右软键:返回" 
    };
    public final String[] creditTexts = { 
        "<游戏名称>", 
        "魔女传Ⅱ-六道轮回", 
        "版本：1.00", 
        "", 
        "<客服电话>", 
        "000-00000000-000", 
        "<客服邮箱>", 
        "support@studio.example", 
        "", 
        "<监制>", 
        "张三", 
        "<策划>", 
        "李四", 
        "<系统关卡>", 
        "王五", 
        "<程序>", 
        "赵六", 
        "<美术>", 
        "钱七", 
        "孙八", 
        "周九", 
        "<音乐>", 
        "示例乐团", 
        "<测试>", 
        "吴甲", 
        "郑乙" 
    };
    
    private MenuScene() {
    }
    
    public static MenuScene getInstance() {
        if (instance == null) {
            instance = new MenuScene();
        }
        return instance; 
    }    
    
    public final void release() {
        // Only the menu label strip is dropped; the shared images in Assets and InventoryScreen
        // stay loaded.
        menuImage = null;
    }
    
    public final void load() {
        // Item 4 (label row 2) appears only when PurchaseScene.paused is set, item 3 (row 7)
        // only when PurchaseScene.running is set.
        if (PurchaseScene.paused) {
            if (PurchaseScene.running) {
                // Both flags set: eight entries, with id 4 placed before id 3.
                menuIds = new byte[] {
                    1, 2, 4, 3, 5, 6, 7, 8 
                };
                menuRows = new byte[] {
                    0, 1, 2, 7, 3, 4, 5, 6 
                };
            } else {
                menuIds = new byte[] {
                    1, 2, 4, 5, 6, 7, 8 
                };
                menuRows = new byte[] {
                    0, 1, 2, 3, 4, 5, 6 
                };
            }
        } else {
            if (PurchaseScene.running) {
                menuIds = new byte[] {
                    1, 2, 3, 5, 6, 7, 8 
                };
                menuRows = new byte[] {
                    0, 1, 7, 3, 4, 5, 6 
                };
            } else {
                // Neither flag set: six entries, so the list spacing in render widens to 160/6 =
                // 26 pixels.
                menuIds = new byte[] {
                    1, 2, 5, 6, 7, 8
                };
                menuRows = new byte[] {
                    0, 1, 3, 4, 5, 6
                };
            }
        }
        // Shared images are loaded only when absent, so re-entering the menu reuses them.
        if (InventoryScreen.iconImage == null) 
            InventoryScreen.getInstance().reloadImages();
        if (Assets.bannerImage == null) 
            Assets.bannerImage = MathUtil.loadImage("/u/b");
        if (Assets.frameImage == null) 
            Assets.frameImage = MathUtil.loadImage("/u/b1");
        InventoryScreen.getInstance().dirty = true;
        // Runs before the inventoryTable check below, which picks the starting selection.
        Assets.getInstance().loadGame("mn2_llv");
        // With data in column 0 of either slot, the list opens on index 1 (id 2, the save list)
        // and the save cursor starts at Assets.savedSlot; otherwise it opens on index 0.
        if (Assets.inventoryTable[0][0] == 0 && Assets.inventoryTable[1][0] == 0) 
            selected = 0;
        else {
            selected = 1;
            InventoryScreen.getInstance().itemCursor = (short) Assets.savedSlot;
        }
        menuImage = MathUtil.loadImage("/u/m");
        // Opens on the list and sets the dirty flag.
        setMenuState(0);
        Assets.getInstance();
        Assets.loadNumberImages();
    }
    
    public final void render(Graphics g) {
        Painter.fillColorRect(g, 0, 0, 0, 176, 208);
        switch (menuState) { 
            case 0: 
                InventoryScreen.getInstance().paintLevelBar(g, menuIds.length, selected);
                for (byte i = 0; i < menuIds.length; i++) 
                    if (menuRows[i] != -1) 
                        Painter.drawImageClipped(g, menuImage, 0, 13 * menuRows[i], 73, 13, 0, 53, 18 + ((160 * i) / menuIds.length)); 
                break;        
            case 2:
                Painter.fillColorRect(g, 0x384d7a, 3, 4, 170, 200);
                InventoryScreen.getInstance().paintFrame(g, 23, 176 / 2, 104);
                InventoryScreen.getInstance().paintPartyList(g);
                break; 
            case 5:
                InventoryScreen.getInstance().paintVolume(g);
                break;
            case 6:
                Painter.fillColorRect(g, 0x384d7a, 3, 4, 170, 200);
                InventoryScreen.getInstance().paintFrame(g, 23, 176 / 2, 104);
                InventoryScreen.getInstance().paintFrame(g, 24, 34, 16);               
                // Title label from row 4 (y 52), the same row menuRows uses for id 6.
                Painter.drawImageClipped(g, menuImage, 0, 52, 73, 13, 0, 53, 18);
                // Scroll bar at x 159, running down from y 44 with a height of 125.
                Painter.drawBarChart(g, 175 - (14 + 2), 44, 8, 133 - 8, introTexts.length - 4, scroll, 0);  
                // Five lines, 25 pixels apart from y 44; the bound check stops reads past the end
                // of the array.
                for (byte i = 0; i < 5; i++) {
                    if (scroll + i < introTexts.length) 
                        Painter.drawLabel(g, introTexts[scroll + i], 176 / 2, 44 + (i * 25), 17, 0xffffff);
                }
                break;
            case 7:
                Painter.fillColorRect(g, 0x384d7a, 3, 4, 170, 200);
                InventoryScreen.getInstance().paintFrame(g, 23, 176 / 2, 104);
                InventoryScreen.getInstance().paintFrame(g, 24, 34, 16);      
                Painter.drawImageClipped(g, menuImage, 0, 65, 73, 13, 0, 53, 18);
                Painter.drawBarChart(g, 175 - (14 + 2), 44, 8, 133 - 8, creditTexts.length - 4, scroll, 0);    
                for (byte i = 0; i < 5; i++) {
                    if (scroll + i < creditTexts.length) 
                        Painter.drawLabel(g, creditTexts[scroll + i], 3, 44 + (i * 25), 20, 0xffffff);
                }
                break;
            case 8:
                Painter.fillColorRect(g, 0x384d7a, 3, 4, 170, 200);
                InventoryScreen.getInstance().paintFrame(g, 24, 34, 16);                
                InventoryScreen.getInstance().paintFrame(g, 23, 176 / 2, 104);
                Painter.drawImageClipped(g, menuImage, 0, 78, 73, 13, 0, 53, 18);
                g.setColor(0);
                // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE, so the prompt is centered on
                // the screen's middle.
                g.drawString("是否退出游戏？", 176 / 2, 104, 65);
                break;
        }
    }
    
    public final void update() {
        // Any pressed key sets the dirty flag, before the state handling.
        if (MainCanvas.keys != 0) 
            InventoryScreen.getInstance().dirty = true;
        blinkTimer = ++blinkTimer > 31 ? 0 : blinkTimer;
        switch (menuState) { 
            case 0:
                // Key 8 moves up and key 4 moves down, each wrapping around; 16 or 128 confirms
                // and enters the state stored for that entry.
                if (MainCanvas.consumeKey(8)) {
                    selected = --selected < 0 ? (byte) (menuIds.length - 1) : selected;
                    break;
                } else if (MainCanvas.consumeKey(4)) {
                    selected = ++selected >= menuIds.length ? 0 : selected;
                    break;
                } else if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                    setMenuState(menuIds[selected]);
                    break;
                }
                break;
            case 1: 
                // Clears party and progress, then schedules MainGameScreen; menuState stays 1, so
                // this block runs again on any further update of this scene.
                PartyManager.getInstance().reset();
                Assets.getInstance().resetProgress();
                MainCanvas.getInstance().pendingScene = MainGameScreen.getInstance();
                MainGameScreen.getInstance().setState(0);
                break; 
            case 2: 
                if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(1)) { 
                    // Key 2 or 1 flips the cursor between slot 0 and slot 1.
                    InventoryScreen.getInstance().itemCursor = (short) (1 - InventoryScreen.getInstance().itemCursor);
                    break;
                } else if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                    // A slot whose column 0 is 0 ignores the confirm, and the screen stays on the
                    // save list.
                    if (Assets.inventoryTable[InventoryScreen.getInstance().itemCursor][0] != 0) {
                        switch (InventoryScreen.getInstance().itemCursor) {
                        case 0:
                            Assets.getInstance().loadGame("mn2_l1");
                            break;
                        case 1:
                            Assets.getInstance().loadGame("mn2_l2");
                            break;
                        }
                        MainCanvas.getInstance().pendingScene = MainGameScreen.getInstance();
                        break;
                    }
                } else if (MainCanvas.consumeKey(256)) {   
                    setMenuState(0);  
                    break; 
                }
                break;
            case 3:
                setMenuState(0);
                // Returns to the list before opening, so the address opens only once and not on
                // every update; a null or empty homeUrl only returns.
                if (PurchaseScene.homeUrl != null && !PurchaseScene.homeUrl.equals("")) 
                    MainCanvas.getInstance().openUrl(PurchaseScene.homeUrl);
                break;
            case 4:
                setMenuState(0);
                if (PurchaseScene.message != null 
                        && !PurchaseScene.message.equals("")) 
                    MainCanvas.getInstance().openUrl(PurchaseScene.message);
                break;
            case 5: 
                // adjustVolume still runs on the update that leaves this screen.
                if (MainCanvas.consumeKey(400)) {
                    setMenuState(0);
                } 
                InventoryScreen.getInstance();
                InventoryScreen.adjustVolume();
                break;
            case 6:
                if (MainCanvas.consumeKey(4)) {
                    // With 25 intro lines the top line stops at 20.
                    scroll = ++scroll > introTexts.length - 5 ? (byte) (introTexts.length - 5) : scroll;
                    break;
                } else if (MainCanvas.consumeKey(8)) {
                    scroll = --scroll < 0 ? 0 : scroll;
                } else if (MainCanvas.consumeKey(256)) {
                    setMenuState(0);
                }
                break;
            case 7: 
                if (MainCanvas.consumeKey(4)) {
                    // With 26 credit lines the top line stops at 21.
                    scroll = ++scroll > creditTexts.length - 5 ? (byte) (creditTexts.length - 5) : scroll;
                    break;
                } else if (MainCanvas.consumeKey(8)) {
                    scroll = --scroll < 0 ? 0 : scroll;
                } else if (MainCanvas.consumeKey(256)) {
                    setMenuState(0);
                }
                break;
            case 8:
                if (MainCanvas.consumeKey(128) || MainCanvas.consumeKey(16)) {
                    // Confirm asks the canvas to exit; back returns to the list.
                    MainCanvas.getInstance().requestExit();
                } else if (MainCanvas.consumeKey(256)) {
                    setMenuState(0);
                }
                break;   
        }
    }
    
    private void setMenuState(int state) {
        switch (state) {
            case 6:
            case 7:
            case 9:
                // The text pages start at their first line each time they are opened.
                scroll = 0;
                break;
        }
        InventoryScreen.getInstance().dirty = true; 
        menuState = (byte) state;
    }
}
