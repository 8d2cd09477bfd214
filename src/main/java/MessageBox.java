/*
 * A singleton dialog box that types its text out one character per frame, splits it into pages and
 * waits for a confirm key between pages. Each show overload sets the mode, text, colour and
 * characters per row and page, then raises MainGameScreen's showOverlay flag. Each frame, render
 * calls advance before drawing by mode, and update handles the key that either finishes typing the
 * page or turns it, clearing showOverlay after the last page. A separate timed tip is stored by
 * show(char[], int) and drawn by drawBox, which counts MainGameScreen's frameCounter down and
 * hides the popup at zero.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    private static MessageBox instance = null;
    
    public char[] text;
    public char[] secondLine;
    public char[] tipText;
    
    /**
     * pageIndex counts pages already confirmed. charIndex is an absolute index into text:
     * characters from charsPerPage * pageIndex up to charIndex are on screen.
     */
    public int pageIndex;
    public int charIndex;
    public int charsPerPage;
    public int charsPerRow;
    
    /**
     * 0 while the page is still typing, 1 once it is complete and waiting for a key.
     */
    public int phase = 0;
    /**
     * Cycles 0..10 during phase 1; the continue arrow shows only on values 6 to 10.
     */
    public int blinkTimer = 0;
    public int color = 0xFFFF;
    public byte mode = 0;
    private int tipColor;

    private MessageBox() {
    }

    public static MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }

    public final void render(Graphics graphics) {
        advance();
        switch(mode) {
        // These modes draw the frame image loaded by show above the text box, then fall through.
        case -3:
        case -2:
        case -1:
        case 14:
        case 21:
            if (InventoryScreen.frameImage != null) {
                Painter.drawImageOrDirect(graphics, InventoryScreen.frameImage, 0, 0, 148, 36);
            }
            // these modes also show the paged dialog text below the image
        case 0:
        case 2:
        case 3:
            Painter.drawPanel(graphics, 0, 148, 176, 60, 1);
            graphics.setColor(color);
            // Index of the first character on the current page.
            int start = charsPerPage * pageIndex;

            for(int index = start; index < charIndex; ++index) {
                // Column is the offset modulo charsPerRow and row the offset divided by it, 25
                // pixels apart. If cjkCharWidth were 12, charsPerRow is 146 / 12 = 12, so offset
                // 13 lands in column 1 of row 1.
                graphics.drawChar(text[index], 15 + (index - start) % charsPerRow * UiConstants.cjkCharWidth, 165 - UiConstants.centerOffset + 25 * ((index - start) / charsPerRow), 20);
            }

            // blinking arrow once the page is fully shown
            if (phase == 1 && blinkTimer > 5) {
                graphics.setColor(0xFF00);
                graphics.fillTriangle(88, 203, 83, 200, 93, 200);
            }
            break;
        case 4:
            Painter.drawPanel(graphics, 0, 79, 176, 50, 1);
            graphics.setColor(color);
            // Mode 4 centres text and secondLine on two rows; anchor 17 is HCENTER | TOP.
            graphics.drawChars(text, 0, text.length, 88, 92 - UiConstants.centerOffset, 17);
            graphics.drawChars(secondLine, 0, secondLine.length, 88, 116 - UiConstants.centerOffset, 17);
            break;
        case 6:
            Painter.drawPanel(graphics, 1, 57, 174, 94, 1);
            graphics.setColor(color);

            // Mode 6 draws the whole text at once, wrapping rows fontHeight apart, with no paging.
            for(short index = 0; index < text.length; ++index) {
                graphics.drawChar(text[index], 8 + index % charsPerRow * UiConstants.cjkCharWidth, 64 + UiConstants.fontHeight * (index / charsPerRow), 20);
            }
            break;
        case 1:
            Painter.drawPanel(graphics, 0, 89, 176, 30, 1);
            graphics.setColor(color);
            graphics.drawChars(text, 0, text.length, 88, 104 - UiConstants.centerOffset, 17);
            break;
        // Same single centred line as mode 1, on a slightly narrower panel.
        case 5:
            Painter.drawPanel(graphics, 1, 89, 174, 30, 1);
            graphics.setColor(color);
            graphics.drawChars(text, 0, text.length, 88, 104 - UiConstants.centerOffset, 17);
            break;
        default:
            break;
        }

    }

    private void advance() {
        switch(phase) {
        case 0:
            // Types no further than the end of the text, so an empty text is one finished page.
            if (charIndex < text.length) {
                ++charIndex;
            }
            // A page ends on each multiple of charsPerPage or at the end of the text: with 24 per
            // page, phase turns 1 after the 24th character.
            if (charIndex % charsPerPage == 0 || charIndex == text.length) {
                phase = 1;
            }
            break;
        case 1:
            ++blinkTimer;
            // The timer wraps from 11 to 0, so the blink cycle is 11 frames.
            blinkTimer = blinkTimer > 10 ? 0 : blinkTimer;
        }

    }

    public final void update() {
        if (MainCanvas.consumeKey(144)) {
            switch(phase) {
            case 0:
                // Skips to the next page boundary. At a page start with charIndex 24 and 24 per
                // page, it becomes 48; mid-page at 30 it also becomes 48.
                charIndex += charsPerPage - charIndex % charsPerPage;
                charIndex = charIndex > text.length ? text.length : charIndex;
                phase = 1;
                break;
            case 1:
                // Only the last page closes the overlay; pageIndex still advances and phase
                // returns to 0.
                if (charIndex == text.length) {
                    MainGameScreen.getInstance().showOverlay = false;
                }

                ++pageIndex;
                phase = 0;
            }
        }

    }

    /**
     * Modes not listed here, such as 3, keep the previous colour.
     */
    public final void show(int mode, char[] text) {
        this.mode = (byte) mode;
        switch(mode) {
        case 0:
            color = 16777215;
            break;
        case 1:
            color = 16777215;
            break;
        case 2:
            color = 16711680;
            break;
        case 5:
            color = 16777215;
            break;
        case 6:
            color = 16777215;
            this.text = text;
            phase = 1;
            pageIndex = 0;
            // Mode 6 starts fully revealed in phase 1 and uses 160-pixel rows, so one confirm
            // closes it.
            charIndex = text.length;
            blinkTimer = 0;
            charsPerRow = 160 / UiConstants.cjkCharWidth;
            charsPerPage = charsPerRow << 1;
            MainGameScreen.getInstance().showOverlay = true;
            return;
        case 14:
            color = 16777215;
            InventoryScreen.frameImage = MathUtil.loadImage("/u/3");
            break;
        case 21:
            color = 16777215;
            InventoryScreen.frameImage = MathUtil.loadImage("/u/5");
            break;
        case -3:
        case -2:
        case -1:
            color = 16777215;
            // Image number is -mode - 1: mode -1 loads /u/0 and mode -3 loads /u/2.
            InventoryScreen.frameImage = MathUtil.loadImage(new StringBuffer().append("/u/").append(-mode - 1).toString());
        }

        this.text = text;
        pageIndex = 0;
        charIndex = 0;
        phase = 0;
        blinkTimer = 0;
        // Rows are 146 pixels wide and a page holds two rows.
        charsPerRow = 146 / UiConstants.cjkCharWidth;
        charsPerPage = charsPerRow << 1;
        MainGameScreen.getInstance().showOverlay = true;
    }

    /**
     * render draws both lines in full, but advance and update still page through text, so
     * confirming closes the box once charIndex reaches text's length.
     */
    public final void show(char[] text, char[] second) {
        mode = (byte)4;
        pageIndex = 0;
        charIndex = 0;
        phase = 0;
        blinkTimer = 0;
        this.text = text;
        secondLine = second;
        color = 16777215;
        charsPerRow = 146 / UiConstants.cjkCharWidth;
        charsPerPage = charsPerRow << 1;
        MainGameScreen.getInstance().showOverlay = true;
    }

    /**
     * Shows a timed tip for duration calls of drawBox, independent of the dialog state.
     */
    public final void show(char[] text, int duration) {
        tipColor = 16777215;
        tipText = text;
        MainGameScreen.getInstance().frameCounter = duration;
        MainGameScreen.getInstance().showPopup = true;
    }

    public final void drawBox(Graphics graphics) {
        Painter.drawPanel(graphics, 44, 6, 88, 30, 1);
        graphics.setColor(tipColor);
        graphics.drawChars(tipText, 0, tipText.length, 88, 21 - UiConstants.centerOffset, 17);
        // Counts one frame per draw and clamps at zero when hiding.
        MainGameScreen.getInstance().frameCounter--;
        if (MainGameScreen.getInstance().frameCounter <= 0) {
            MainGameScreen.getInstance().frameCounter = 0;
            MainGameScreen.getInstance().showPopup = false;
        }

    }
}
