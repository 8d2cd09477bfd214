import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene implements Scene {
    private byte menuState;
    private byte selected;
    private byte scroll;
    private Image menuImage;
    private int blinkTimer;
    /**
     * Parallel arrays: menuIds[i] is the menu state entered when item i is chosen, menuRows[i] the
     * 13 pixel row of menuImage holding its label. Both must keep the same length; a row of -1 is
     * not drawn.
     */
    private static byte[] menuIds = { 
        1, 2, 3, 5, 6, 7, 8 
    };
    private static byte[] menuRows = { 
        0, 1, 7, 3, 4, 5, 6 
    };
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
        menuImage = null;
    }
    
    public final void load() {
        // Item 4 (label row 2) appears only when SmsPurchase.initialized is set, item 3 (row 7)
        // only when SmsPurchase.busy is set.
        if (SmsPurchase.initialized) {
            if (SmsPurchase.busy) {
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
            if (SmsPurchase.busy) {
                menuIds = new byte[] {
                    1, 2, 3, 5, 6, 7, 8 
                };
                menuRows = new byte[] {
                    0, 1, 7, 3, 4, 5, 6 
                };
            } else {
                menuIds = new byte[] {
                    1, 2, 5, 6, 7, 8
                };
                menuRows = new byte[] {
                    0, 1, 3, 4, 5, 6
                };
            }
        }
        if (MenuScreen.iconImage == null) 
            MenuScreen.getInstance().reloadImages();
        if (GameData.panelImage == null) 
            GameData.panelImage = ImageLoader.load("/u/b");
        if (GameData.panelImageAlt == null) 
            GameData.panelImageAlt = ImageLoader.load("/u/b1");
        MenuScreen.getInstance().needsPaint = true;
        GameData.getInstance().loadRecord("mn2_llv");
        // With both save slots empty the cursor starts on the first item; otherwise it starts on
        // the second, which opens the slot list, with the last used slot preselected.
        if (GameData.saveSlots[0][0] == 0 && GameData.saveSlots[1][0] == 0) 
            selected = 0;
        else {
            selected = 1;
            MenuScreen.getInstance().selection = (short) GameData.lastSlot;
        }
        menuImage = ImageLoader.load("/u/m");
        // Set through setMenuState so the list gets repainted.
        setMenuState(0);
        GameData.getInstance();
        GameData.prepare();
    }
    
    public final void paint(Graphics g) {
        Draw.fillRect(g, 0, 0, 0, 176, 208);
        switch (menuState) { 
            case 0: 
                MenuScreen.getInstance().drawSlider(g, menuIds.length, selected);
                for (byte i = 0; i < menuIds.length; i++) 
                    if (menuRows[i] != -1) 
                        Draw.drawRegion(g, menuImage, 0, 13 * menuRows[i], 73, 13, 0, 53, 18 + ((160 * i) / menuIds.length)); 
                break;        
            case 2:
                Draw.fillRect(g, 0x384d7a, 3, 4, 170, 200);
                MenuScreen.getInstance().drawIconPanel(g, 23, 176 / 2, 104);
                MenuScreen.getInstance().drawCharacterList(g);
                break; 
            case 5:
                MenuScreen.getInstance().drawVolumeMenu(g);
                break;
            case 6:
                Draw.fillRect(g, 0x384d7a, 3, 4, 170, 200);
                MenuScreen.getInstance().drawIconPanel(g, 23, 176 / 2, 104);
                MenuScreen.getInstance().drawIconPanel(g, 24, 34, 16);               
                // Label rows 4, 5 and 6 (y 52, 65, 78) match the menuRows entries for states 6, 7
                // and 8.
                Draw.drawRegion(g, menuImage, 0, 52, 73, 13, 0, 53, 18);
                Draw.drawScrollBar(g, 175 - (14 + 2), 44, 8, 133 - 8, introTexts.length - 4, scroll, 0);  
                // Five lines 25 pixels apart; the bound check keeps the last page from reading
                // past the array.
                for (byte i = 0; i < 5; i++) {
                    if (scroll + i < introTexts.length) 
                        Draw.drawString(g, introTexts[scroll + i], 176 / 2, 44 + (i * 25), 17, 0xffffff);
                }
                break;
            case 7:
                Draw.fillRect(g, 0x384d7a, 3, 4, 170, 200);
                MenuScreen.getInstance().drawIconPanel(g, 23, 176 / 2, 104);
                MenuScreen.getInstance().drawIconPanel(g, 24, 34, 16);      
                Draw.drawRegion(g, menuImage, 0, 65, 73, 13, 0, 53, 18);
                Draw.drawScrollBar(g, 175 - (14 + 2), 44, 8, 133 - 8, creditTexts.length - 4, scroll, 0);    
                for (byte i = 0; i < 5; i++) {
                    if (scroll + i < creditTexts.length) 
                        Draw.drawString(g, creditTexts[scroll + i], 3, 44 + (i * 25), 20, 0xffffff);
                }
                break;
            case 8:
                Draw.fillRect(g, 0x384d7a, 3, 4, 170, 200);
                MenuScreen.getInstance().drawIconPanel(g, 24, 34, 16);                
                MenuScreen.getInstance().drawIconPanel(g, 23, 176 / 2, 104);
                Draw.drawRegion(g, menuImage, 0, 78, 73, 13, 0, 53, 18);
                g.setColor(0);
                g.drawString("是否退出游戏？", 176 / 2, 104, 65);
                break;
        }
    }
    
    public final void update() {
        // Any key marks the screen for repaint, since most states change on a key.
        if (MainCanvas.pressedKeys != 0) 
            MenuScreen.getInstance().needsPaint = true;
        blinkTimer = ++blinkTimer > 31 ? 0 : blinkTimer;
        switch (menuState) { 
            case 0:
                if (MainCanvas.isKeyPressed(8)) {
                    // Selection wraps around at both ends.
                    selected = --selected < 0 ? (byte) (menuIds.length - 1) : selected;
                    break;
                } else if (MainCanvas.isKeyPressed(4)) {
                    selected = ++selected >= menuIds.length ? 0 : selected;
                    break;
                } else if (MainCanvas.isKeyPressed(16) || MainCanvas.isKeyPressed(128)) {
                    setMenuState(menuIds[selected]);
                    break;
                }
                break;
            case 1: 
                // Runs on the first update after the item is chosen, with no key needed; progress
                // and game data are reset before the game scene starts.
                Progress.getInstance().reset();
                GameData.getInstance().reset();
                MainCanvas.getInstance().currentScene = GameScene.getInstance();
                GameScene.getInstance().setState(0);
                break; 
            case 2: 
                if (MainCanvas.isKeyPressed(2) || MainCanvas.isKeyPressed(1)) { 
                    // Only two slots, so 1 - selection toggles between 0 and 1.
                    MenuScreen.getInstance().selection = (short) (1 - MenuScreen.getInstance().selection);
                    break;
                } else if (MainCanvas.isKeyPressed(128) || MainCanvas.isKeyPressed(16)) {
                    // Confirming an empty slot does nothing and the list stays open.
                    if (GameData.saveSlots[MenuScreen.getInstance().selection][0] != 0) {
                        switch (MenuScreen.getInstance().selection) {
                        case 0:
                            GameData.getInstance().loadRecord("mn2_l1");
                            break;
                        case 1:
                            GameData.getInstance().loadRecord("mn2_l2");
                            break;
                        }
                        MainCanvas.getInstance().currentScene = GameScene.getInstance();
                        break;
                    }
                } else if (MainCanvas.isKeyPressed(256)) {   
                    setMenuState(0);  
                    break; 
                }
                break;
            case 3:
                // Here and in state 4 the list is restored before the address is opened, and a
                // null or empty address opens nothing.
                setMenuState(0);
                if (SmsPurchase.message != null && !SmsPurchase.message.equals("")) 
                    MainCanvas.getInstance().openUrl(SmsPurchase.message);
                break;
            case 4:
                setMenuState(0);
                if (SmsPurchase.baseUrl != null 
                        && !SmsPurchase.baseUrl.equals("")) 
                    MainCanvas.getInstance().openUrl(SmsPurchase.baseUrl);
                break;
            case 5: 
                // 400 is 256 | 128 | 16, the three bits tested separately elsewhere in this class.
                if (MainCanvas.isKeyPressed(400)) {
                    setMenuState(0);
                } 
                MenuScreen.getInstance();
                // Runs every tick in this state, including the tick that leaves it.
                MenuScreen.adjustVolume();
                break;
            case 6:
                if (MainCanvas.isKeyPressed(4)) {
                    // Clamped so the last page still shows five lines: 25 intro lines allow scroll
                    // 0 to 20.
                    scroll = ++scroll > introTexts.length - 5 ? (byte) (introTexts.length - 5) : scroll;
                    break;
                } else if (MainCanvas.isKeyPressed(8)) {
                    scroll = --scroll < 0 ? 0 : scroll;
                } else if (MainCanvas.isKeyPressed(256)) {
                    setMenuState(0);
                }
                break;
            case 7: 
                if (MainCanvas.isKeyPressed(4)) {
                    scroll = ++scroll > creditTexts.length - 5 ? (byte) (creditTexts.length - 5) : scroll;
                    break;
                } else if (MainCanvas.isKeyPressed(8)) {
                    scroll = --scroll < 0 ? 0 : scroll;
                } else if (MainCanvas.isKeyPressed(256)) {
                    setMenuState(0);
                }
                break;
            case 8:
                if (MainCanvas.isKeyPressed(128) || MainCanvas.isKeyPressed(16)) {
                    MainCanvas.getInstance().quit();
                } else if (MainCanvas.isKeyPressed(256)) {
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
                // The scrolling text pages always open at the top.
                scroll = 0;
                break;
        }
        MenuScreen.getInstance().needsPaint = true; 
        menuState = (byte) state;
    }
}
