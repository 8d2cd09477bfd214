/*
 * An in-game shop that sells items by sending text messages, with one or more messages per item.
 * begin loads the item ids and mode, update reacts to keys in the current state and returns false
 * when the caller should leave, and render draws the state. The states run as 0 list, 1 price and
 * confirm, 2 already owned, 3 success, 4 send failed and 5 sending. setState prepares the message
 * command and description lines when entering 1 or 2. sendPurchase sends through sendSms, counts
 * progress in purchaseCounts, grants the item once itemLimits is reached and saves.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseScene {
    /**
     * Display names indexed by item id 0..6.
     */
    private static final String[] itemNames = {
        "\u5f00\u542f\u573a\u666f",
        "\u53cc\u500d\u7ecf\u9a8c",
        "200000\u91d1\u94b1",
        "\u5f00\u7bb1\u672f",
        "\u98de\u884c\u5668",
        "\u5168\u4f53\u6ee1\u8840\u590d\u6d3b",
        "\u83b7\u5f97\u6781\u54c1\u5957\u88c5"
    };
    
    private static final String[] alreadyOwnedText = {
        "\u8be5\u670d\u52a1\u5df2\u5f00\u542f",
        "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70"
    };
    
    private static PurchaseScene instance = null;
    
    /**
     * Messages sent so far per item id. -100 marks a permanently owned item, and consumables drop
     * back to 0 after being granted.
     */
    public static byte[] purchaseCounts = new byte[7];
    public static final byte[] codes = {1, 2, 3, 4, 6};
    public static final byte[] codeTwo = {2};
    public static final byte[] codeZero = {0};
    public static final byte[] codeThree = {3};
    public static final byte[] codeFour = {4};
    public static final byte[] codeFive = {5};
    public static boolean running;
    public static boolean paused;
    public static String message;
    public static String homeUrl;
    private static String[] priceLines;
    /**
     * Messages needed per item id; each message costs 2 in the price lines.
     */
    public static final byte[] itemLimits = {2, 1, 1, 1, 1, 1, 2};
    
    public static String subscriberId;
    private static String smsNumber;
    private static String smsCommand;
    
    public byte state;
    
    /**
     * Index into items, not an item id.
     */
    public static byte cursor;
    
    public byte itemCount;
    private static byte[] items;
    public byte mode;
    
    public static String[] menuItems;
    
    private static boolean commandEnabled = true;
    /**
     * Only state 0 honours this flag, and update sets it again on every call.
     */
    private boolean needsRepaint = true;
    private boolean sendSucceeded = false;

    private PurchaseScene() {
    }

    public static PurchaseScene getInstance() {
        if (instance == null) {
            instance = new PurchaseScene();
        }
        return instance;
    }
    
    public static boolean isSmsSupported() {
        try {
            ((MessageConnection)null).send((Message)null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmulator() {

        try {
            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                return true;
            } else if (Class.forName("emulator.Emulator") != null) {
                return true;
            } else if (Class.forName("java.applet.Applet") != null) {
                return true;
            }
        } catch (ClassNotFoundException e) {
        }

        return false;
    }

    private synchronized int sendSms(String text) {
        sendSucceeded = false;
        String address = new StringBuffer().append("sms://").append(smsNumber).toString();
        try {
            MessageConnection connection = (MessageConnection)Connector.open(address);
            TextMessage textMessage = (TextMessage)connection.newMessage("text");
            textMessage.setAddress(address);
            textMessage.setPayloadText(text);
            connection.send(textMessage);
            // Set only after send returns, so sendPurchase can require both this flag and the
            // return value of 1.
            sendSucceeded = true;
            connection.close();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static void buildPriceLines() {
        // The first line shows twice the item's message count as the total price, and the second
        // shows the count. For item 0 with limit 2, that is 4 and 2.
        priceLines = new String[]{
            new StringBuffer().append("\u53ea\u9700\u4fe1\u606f\u8d39").append(2 * itemLimits[items[cursor]]).append("\u5143").toString(),
            new StringBuffer().append("\u9700\u53d1\u9001").append(itemLimits[items[cursor]]).append("\u6761\u77ed\u4fe1").toString(),
            "2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)",
            "\u5ba2\u670d\u7535\u8bdd:",
            "010-55500000-000"
        };
    }

    private static void prepareCommand(byte item) {
        buildPriceLines();
        // When commandEnabled is false, smsCommand keeps whatever the previous item built.
        if (commandEnabled) {
            String carrierName;
            // subscribers of these SMS centres use the alternative number and prefix
            if (!"".equals(subscriberId) && subscriberId != null) {
                if (subscriberId.indexOf("1380023") >= 0 || subscriberId.indexOf("1380073") >= 0 || subscriberId.indexOf("1380074") >= 0) {
                    smsNumber = "10600002";
                    carrierName = "SERVICE_ID_2";
                } else {
                    smsNumber = "106000001";
                    carrierName = "SERVICE_ID_1";
                }
            } else {
                smsNumber = "106000001";
                carrierName = "SERVICE_ID_1";
            }

            String productCode;
            // Item ids map to two-digit product codes; any other id appends nothing.
            switch(item) {
            case 0:
                productCode = "02";
                break;
            case 1:
                productCode = "05";
                break;
            case 2:
                productCode = "06";
                break;
            case 3:
                productCode = "07";
                break;
            case 4:
                productCode = "08";
                break;
            case 5:
                productCode = "09";
                break;
            case 6:
                productCode = "10";
                break;
            default:
                productCode = "";
                break;
            }

            // Command is the service prefix, three fixed digit pairs, then the product code; item
            // 3 ends in 07.
            smsCommand = new StringBuffer().append(carrierName).append("45").append("01").append("14").append(productCode).toString();
        }
    }

    public static void reset() {
        paused = true;
        message = "http://bbs.studio.example/wap/";
        running = false;
        homeUrl = "";
        commandEnabled = true;
        SplashScene.setState(1);
    }

    /**
     * Mode 0 opens on the item list; any other mode jumps straight to confirming the first item.
     */
    public final void begin(byte[] itemList, int mode) {
        this.mode = (byte)mode;
        cursor = 0;
        items = itemList;
        itemCount = (byte) items.length;
        needsRepaint = true;
        switch(mode) {
        case 0:
            setState(0);
            break;
        default:
            setState(1);
        }

    }

    public final boolean update() {
        needsRepaint = true;
        switch(state) {
        case 0:
            if (MainCanvas.consumeKey(8)) {
                // Wraps around: with 3 items, moving up from 0 lands on 2.
                cursor = --cursor < 0 ? (byte)(itemCount - 1) : cursor;
            } else if (MainCanvas.consumeKey(4)) {
                cursor = ++cursor >= itemCount ? 0 : cursor;
            } else if (MainCanvas.consumeKey(144)) {
                // Items 1, 3 and 4 check ownership, and 2, 5 and 6 always go to confirm. Item 0
                // has no case, so selecting it in the list does nothing.
                switch(items[cursor]) {
                case 1:
                case 3:
                case 4:
                    // permanent items that are already owned show the "already active" screen
                    if (purchaseCounts[items[cursor]] < 0) {
                        setState(2);
                    } else {
                        setState(1);
                    }
                    break;
                case 2:
                case 5:
                case 6:
                    setState(1);
                    break;
                default:
                    break;
                }
            } else if (MainCanvas.consumeKey(256)) {
                // Leaves the shop by switching the main screen to its state 1.
                MainGameScreen.getInstance().setState(1);
            }
            break;
        case 1:
            if (MainCanvas.consumeKey(128)) {
                setState(5);
            } else if (MainCanvas.consumeKey(256)) {
                if (mode == 0) {
                    setState(0);
                } else {
                    // false tells the caller to close the shop, used when not opened from the
                    // list.
                    return false;
                }
            }
            break;
        case 2:
        case 3:
            if (MainCanvas.consumeKey(400)) {
                if (mode == 0) {
                    setState(0);
                } else {
                    return false;
                }
            }
            break;
        case 4:
            if (MainCanvas.consumeKey(128)) {
                setState(5);
            } else if (MainCanvas.consumeKey(256)) {
                if (mode == 0) {
                    setState(0);
                } else {
                    return false;
                }
            }
            break;
        case 5:
            // The send happens on the update after entering state 5, so the sending screen is
            // drawn once before the blocking send.
            sendPurchase();
        }

        return true;
    }

    private void setState(int newState) {
        switch(newState) {
        case 0:
            MainGameScreen.getInstance().requestRedraw();
            break;
        case 1:
            // Falls through so confirm gets both the command and the menu text, while the owned
            // screen gets only the menu.
            prepareCommand(items[cursor]);
        case 2:
            setMenu(items[cursor]);
            break;
        default:
            break;
        }

        state = (byte)newState;
    }

    public final void render(Graphics graphics) {
        byte index;
        switch(state) {
        case 0:
            // Redraws the list only once per update call.
            if (!needsRepaint) {
                return;
            }

            needsRepaint = false;
            InventoryScreen.getInstance().paintLevelBar(graphics, itemCount, cursor);

            for(index = 0; index < itemCount; ++index) {
                // Each name is centred in its row of paintLevelBar, 160 * index / itemCount below y 72.
                Painter.drawLabel(graphics, itemNames[items[index]], 120, 80 - UiConstants.centerOffset + 160 * index / itemCount, 17, 16777215);
            }
            break;
        case 1:
            Painter.fillColorRect(graphics, 0, 0, 0, 176, 208);

            for(index = 0; index < menuItems.length; ++index) {
                Painter.drawLabel(graphics, menuItems[index], 88, 29 - UiConstants.centerOffset + 25 * index, 17, 16439945);
            }

            // Partial progress shows sent and remaining counts: limit 2 with 1 sent shows 1
            // remaining. A negative count, meaning owned, draws neither block.
            if (purchaseCounts[items[cursor]] > 0) {
                Painter.drawLabel(graphics, new StringBuffer().append("\u5df2\u6210\u529f\u53d1\u9001").append(purchaseCounts[items[cursor]]).append("\u6761\u77ed\u4fe1").toString(), 88, 104 - UiConstants.centerOffset, 17, 16439945);
                Painter.drawLabel(graphics, new StringBuffer().append("\u8fd8\u9700\u53d1\u9001").append(itemLimits[items[cursor]] - purchaseCounts[items[cursor]]).append("\u6761\u77ed\u4fe1").toString(), 88, 104 - UiConstants.centerOffset + 25, 17, 16711680);
                Painter.drawLabel(graphics, "2\u5143\u6bcf/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)", 88, 104 - UiConstants.centerOffset + 50, 17, 16439945);
            } else if (purchaseCounts[items[cursor]] == 0) {
                for(index = 0; index < priceLines.length; ++index) {
                    Painter.drawLabel(graphics, priceLines[index], 88, 104 - UiConstants.centerOffset + 25 * index, 17, 16711680);
                }
            }

            Painter.drawChoiceLabels(graphics);
            break;
        case 2:
            Painter.fillColorRect(graphics, 0, 0, 0, 176, 208);

            for(index = 0; index < menuItems.length; ++index) {
                Painter.drawLabel(graphics, menuItems[index], 88, 29 - UiConstants.centerOffset + 25 * index, 17, 16439945);
            }

            for(index = 0; index < alreadyOwnedText.length; ++index) {
                // Anchor 65 is HCENTER | BASELINE, so these lines sit higher than the top-anchored
                // labels.
                Painter.drawLabel(graphics, alreadyOwnedText[index], 88, 104 - UiConstants.centerOffset + 25 * index, 65, 16439945);
            }

            Painter.drawLabel(graphics, "\u8fd4\u56de", 2, 202 - UiConstants.fontHeight, 20, 65280);
            break;
        case 3:
            Painter.fillColorRect(graphics, 0, 0, 0, 176, 208);
            Painter.drawLabel(graphics, "\u8d2d\u4e70\u6210\u529f!", 88, 96 - UiConstants.centerOffset, 17, 16439945);
            Painter.drawLabel(graphics, "\u8bf7\u6ce8\u610f\u5b58\u76d8", 88, 121 - UiConstants.centerOffset, 17, 16711680);
            Painter.drawLabel(graphics, "\u8fd4\u56de", 2, 202 - UiConstants.fontHeight, 20, 65280);
            break;
        case 4:
            Painter.fillColorRect(graphics, 0, 0, 0, 176, 208);
            Painter.drawLabel(graphics, "\u53d1\u9001\u5931\u8d25", 88, 96 - UiConstants.centerOffset, 17, 16439945);
            Painter.drawLabel(graphics, "\u662f\u5426\u91cd\u65b0\u53d1\u9001\uff1f", 88, 121 - UiConstants.centerOffset, 17, 16711680);
            Painter.drawChoiceLabels(graphics);
            break;
        case 5:
            Painter.fillColorRect(graphics, 0, 0, 0, 176, 208);
            Painter.drawLabel(graphics, "\u53d1\u9001\u4e2d", 88, 96 - UiConstants.centerOffset, 17, 16439945);
        }

    }

    /**
     * Description lines for the confirm and owned screens, indexed by item id.
     */
    private static void setMenu(int id) {
        switch(id) {
        case 0:
            menuItems = new String[]{"\u6fc0\u6d3b\u6240\u6709\u5173\u5361", "\u6c38\u4e45\u6709\u6548"};
            break;
        case 1:
            menuItems = new String[]{"\u6253\u602a\u5feb\u901f\u5347\u7ea7", "\u6c38\u4e45\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c"};
            break;
        case 2:
            menuItems = new String[]{"\u83b7\u5f97200000\u91d1\u94b1"};
            break;
        case 3:
            menuItems = new String[]{"\u4e0a\u9501\u5b9d\u7bb1\u968f\u610f\u5f00", "\u6c38\u4e45\u83b7\u5f97\u5f00\u7bb1\u672f"};
            break;
        case 4:
            menuItems = new String[]{"\u83b7\u5f97\u4ee3\u6b65\u7af9\u873b\u8713", "\u8d2d\u4e70\u540e\u6309<9>\u4f7f\u7528"};
            break;
        case 5:
            menuItems = new String[]{"\u5168\u4f53\u6ee1\u8840\u590d\u6d3b"};
            break;
        case 6:
            menuItems = new String[]{"\u6781\u54c1\u88c5\u5907\u5927\u793c", "\u75af\u72c215\u4ef6\u5957\u88c5"};
        }

    }

    private void sendPurchase() {
        // Failure goes to state 4, where the key 128 retries through state 5; nothing is counted
        // or saved.
        if (sendSms(smsCommand) != 1 || !sendSucceeded) {
            setState(4);
        } else {
            purchaseCounts[items[cursor]]++;
            // Multi-message items return to confirm until the count reaches the limit.
            if (purchaseCounts[items[cursor]] < itemLimits[items[cursor]]) {
                setState(1);
            } else {
                if (items[cursor] != 1 && items[cursor] != 4 && items[cursor] != 3 && items[cursor] != 0) {
                    if (items[cursor] == 6) {
                        PartyManager.getInstance().addItem(1, 51, 1);
                        PartyManager.getInstance().addItem(1, 52, 1);
                        PartyManager.getInstance().addItem(1, 53, 1);
                        PartyManager.getInstance().addItem(2, 8, 3);
                        PartyManager.getInstance().addItem(3, 15, 1);
                        PartyManager.getInstance().addItem(3, 29, 1);
                        PartyManager.getInstance().addItem(3, 41, 1);
                        PartyManager.getInstance().addItem(4, 9, 3);
                        PartyManager.getInstance().addItem(5, 9, 3);
                        // Consumables reset to 0 so they can be bought again.
                        purchaseCounts[items[cursor]] = 0;
                    } else if (items[cursor] == 5) {
                        purchaseCounts[items[cursor]] = 0;
                        BattleScreen.getInstance().resetBattle();
                    } else if (items[cursor] == 2) {
                        PartyManager.getInstance();
                        PartyManager.addGold(200000);
                        purchaseCounts[items[cursor]] = 0;
                    }
                } else {
                    // permanent items are marked as owned
                    purchaseCounts[items[cursor]] = -100;
                    switch(items[cursor]) {
                    case 4:
                        PartyManager.getInstance().beginFlying();
                    default:
                        break;
                    }
                }

                setState(3);
            }

            // Saves after every successful message, so partial progress survives a restart.
            Assets.saveMain();
        }
    }
}
