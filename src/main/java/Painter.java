/*
 * Draws the game's shared UI pieces through static helpers on a caller-supplied MIDP Graphics:
 * slanted bars, rounded buttons, framed panels with mirrored corner images, clipped sprite cells
 * and image-based numbers. drawNumber, drawScoreRow, drawBarChart and drawStatBars all use
 * drawImageClipped and the digit strips in Assets.numberImages, with glyphMetrics giving each
 * strip's cell size and spacing. Clipped drawing changes the clip rectangle and then resets it to
 * a fixed large area, so callers should not rely on a clip they set before calling in.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    /**
     * One row per digit set: [0] is the width of each digit cell in the strip image, [1] the glyph
     * height, [2] the horizontal advance between drawn digits.
     */
    public static final byte[][] glyphMetrics = {{11, 14, 10}, {7, 8, 7}, {6, 7, 5}};

    /** Draws a diagonal striped bar using the given base and fill shades. */
    public static void drawStripedBar(Graphics g, int x, int y, int baseColor, int fillColor, int fillWidth, int maxWidth) {
        // Each of the five rows moves its black line one pixel left and one pixel down, which
        // slants the outline; rows 2 to 4 overlay the base-colour fill. For example, row 1 spans
        // x+2 to x+maxWidth+4 at y-1, and row 5 spans x-2 to x+maxWidth at y+3.
        for (int row = 1; row <= 5; row++) {
            g.setColor(0);
            g.drawLine((x - 2 + 5 - row), (y - 1 + row - 1), (x - 2 + 5 - row + maxWidth + 2), (y - 1 + row - 1));
            if (row > 1 && row < 5) {
                g.setColor(baseColor);
                g.drawLine((x + 3 - row + 1), (y + row - 1 - 1), (x + 3 - row + fillWidth + 1), (y + row - 1 - 1));
            }
        }
        // A one-pixel highlight in the fill colour is drawn last, on top of the second row.
        g.setColor(fillColor);
        g.drawLine(x + 1, y + 1, x + 1 + fillWidth, y + 1);
    }

    /** Draws a level progress bar with current/max text for the given rank. */
    public static void drawScoreRow(Graphics g, int x, int y, byte rank) {
        int value = PartyManager.counters[rank];
        int max = PartyManager.getInstance().expForLevel(rank);
        // Source x 60 is the cell just after the ten 6-pixel digit cells of set 2. The current
        // value is right-anchored before that cell (anchor 24) and the maximum is left-anchored
        // five pixels after it (anchor 20).
        drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, x + 2 + 50, y);
        drawNumber(g, value, x + 2 + 50, y, 2, 24);
        drawNumber(g, max, x + 2 + 50 + 5, y, 2, 20);
        y += 8;
        // The bar is scaled to 100 pixels, e.g. 30 of 120 gives 25. Only a negative result is
        // clamped.
        int width = value * 100 / max;
        if (width < 0) width = 0;
        for (int row = 1; row <= 5; row++) {
            g.setColor(0);
            g.drawLine((x - 2 + 5 - row), (y - 1 + row - 1), (x - 2 + 5 - row + 100 + 2), (y - 1 + row - 1));
            if (row > 1 && row < 5) {
                g.setColor(14130025);
                g.drawLine((x + 3 - row + 1), (y + row - 1 - 1), (x + 3 - row + width + 1), (y + row - 1 - 1));
            }
        }
        g.setColor(16776960);
        g.drawLine(x + 1, y + 1, x + 1 + width, y + 1);
    }

    /** Draws three horizontal bars of differing shades stacked vertically. */
    public static void drawTripleBar(Graphics g, int x, int y, int width, int height) {
        // Integer thirds, with the last band taking the remainder: a height of 10 gives bands of
        // 3, 3 and 4.
        fillColorRect(g, 13276078, x, y, width, height / 3);
        fillColorRect(g, 12742046, x, y + height / 3, width, height / 3);
        fillColorRect(g, 10573194, x, y + (height / 3 << 1), width, height - (height / 3 << 1));
    }

    /** Draws a framed panel border with fill shade set by style. */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
        // Style 6 gets a darker fill, styles 8 and 9 get no fill, and every other style, 7
        // included, gets the default fill.
        if (style == 6) {
            fillBlock(g, x + 3, y + 3, width - 6, height - 6, 2368074);
        } else if (style != 7 && (style == 8 || style == 9)) {
        } else {
            fillBlock(g, x + 3, y + 3, width - 6, height - 6, 3689850);
        }
        // Style 9 has its own border colours; every other style uses the default pair. The outer
        // and inner rectangles share the second colour.
        switch (style) {
            case 9:
                g.setColor(14998347);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(11038016);
                g.drawRect(x + 2, y + 2, width - 5, height - 5);
                g.drawRect(x, y, width - 1, height - 1);
                break;
            default:
                g.setColor(14000423);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(4067851);
                g.drawRect(x + 2, y + 2, width - 5, height - 5);
                g.drawRect(x, y, width - 1, height - 1);
                break;
        }
        // One corner image is reused for all four corners: 8192 and 16384 mirror it horizontally
        // and vertically, 24576 does both. Each corner pairs with an anchor (20, 24, 36, 40) so
        // the image sits inside that corner. Styles 2 to 5 draw only the top pair, the bottom
        // pair, or one diagonal pair.
        switch (style) {
            case 1:
            case 8:
                drawImageOrDirect(g, Assets.bannerImage, 0, x, y, 20);
                drawImageOrDirect(g, Assets.bannerImage, 8192, x + width, y, 24);
                drawImageOrDirect(g, Assets.bannerImage, 16384, x, y + height, 36);
                drawImageOrDirect(g, Assets.bannerImage, 24576, x + width, y + height, 40);
                break;
            case 2:
                drawImageOrDirect(g, Assets.bannerImage, 0, x, y, 20);
                drawImageOrDirect(g, Assets.bannerImage, 8192, x + width, y, 24);
                break;
            case 3:
                drawImageOrDirect(g, Assets.bannerImage, 16384, x, y + height, 36);
                drawImageOrDirect(g, Assets.bannerImage, 24576, x + width, y + height, 40);
                break;
            case 4:
                drawImageOrDirect(g, Assets.bannerImage, 0, x, y, 20);
                drawImageOrDirect(g, Assets.bannerImage, 24576, x + width, y + height, 40);
                break;
            case 5:
                drawImageOrDirect(g, Assets.bannerImage, 8192, x + width, y, 24);
                drawImageOrDirect(g, Assets.bannerImage, 16384, x, y + height, 36);
                break;
            case 9:
                drawImageOrDirect(g, Assets.frameImage, 0, x, y, 20);
                drawImageOrDirect(g, Assets.frameImage, 8192, x + width, y, 24);
                drawImageOrDirect(g, Assets.frameImage, 16384, x, y + height, 36);
                drawImageOrDirect(g, Assets.frameImage, 24576, x + width, y + height, 40);
                break;
        }
    }

    /** Draws the Yes/No labels at the bottom corners. */
    public static void drawChoiceLabels(Graphics g) {
        // Both labels end at y 314: one is left-anchored at the screen's left edge, the other
        // right-anchored at x 240.
        drawLabel(g, "是", 0, 314 - UiConstants.fontHeight, 20, 65280);
        drawLabel(g, "否", 240, 314 - UiConstants.fontHeight, 24, 65280);
    }

    /** Draws a rounded button panel with fill and border shades keyed by style. */
    private static void drawButton(Graphics g, int x, int y, int width, int height, int style) {
        // Layers are drawn from the outside in: an outer rounded fill, the same fill one pixel
        // smaller (leaving the outer colour as a right and bottom edge), a rectangle border, an
        // inset rounded fill, and a top highlight one eighth of the width long.
        int palette0 = 3689850, palette1 = 14000423, palette2 = 4067851, palette3 = 16777215;
        switch (style) {
            case 3:
                palette0 = 11894529;
                palette1 = 11894529;
                palette2 = 16240996;
                palette3 = 16777215;
                g.setColor(14956343);
                fillRounded(g, x, y, width, height);
                g.setColor(palette2);
                fillRounded(g, x, y, width - 1, height - 1);
                g.setColor(palette1);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(palette0);
                fillRounded(g, x + 2, y + 2, width - 4, height - 4);
                g.setColor(palette3);
                g.drawLine(x + 3, y, x + 3 + (width >> 3), y);
                break;
            case 2:
                palette0 = 14000423;
                g.setColor(3689850);
                fillRounded(g, x, y, width, height);
                g.setColor(palette2);
                fillRounded(g, x, y, width - 1, height - 1);
                g.setColor(palette1);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(palette0);
                fillRounded(g, x + 2, y + 2, width - 4, height - 4);
                g.setColor(palette3);
                g.drawLine(x + 3, y, x + 3 + (width >> 3), y);
                break;
            // Style 6 skips the outermost layer, so no edge colour shows on the right or bottom.
            case 6:
                palette0 = 14956343;
                palette1 = 14000423;
                palette2 = 4067851;
                palette3 = 16777215;
                g.setColor(palette2);
                fillRounded(g, x, y, width - 1, height - 1);
                g.setColor(palette1);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(palette0);
                fillRounded(g, x + 2, y + 2, width - 4, height - 4);
                g.setColor(palette3);
                g.drawLine(x + 3, y, x + 3 + (width >> 3), y);
                break;
            case 1:
                palette0 = 14956343;
                palette1 = 11894529;
                palette2 = 16240996;
                palette3 = 16777215;
                // falls through to draw with the highlighted palette
            default:
                g.setColor(palette0);
                fillRounded(g, x, y, width, height);
                g.setColor(palette2);
                fillRounded(g, x, y, width - 1, height - 1);
                g.setColor(palette1);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(palette0);
                fillRounded(g, x + 2, y + 2, width - 4, height - 4);
                g.setColor(palette3);
                g.drawLine(x + 3, y, x + 3 + (width >> 3), y);
                break;
        }
    }

    /** Fills a rectangle in the given color. */
    public static void fillBlock(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Fills a rounded-corner rectangle using two overlapping fills. */
    private static void fillRounded(Graphics g, int x, int y, int width, int height) {
        // The two rectangles overlap everywhere except the four corner pixels, which stay
        // unpainted.
        g.fillRect(x, y + 1, width, height - 2);
        g.fillRect(x + 1, y, width - 2, height);
    }

    /** Draws the image, using Nokia direct graphics when a flip/rotate transform is given. */
    public static void drawImageOrDirect(Graphics g, Image image, int transform, int x, int y, int anchor) {
        // Untransformed images go through the standard Graphics call; any transform needs the
        // Nokia DirectGraphics wrapper.
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, transform);
    }

    /** Draws a clipped region of the image, optionally flipped, at the given position. */
    public static void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width <= 0 || height <= 0) return;
        // The clip is set to the destination rectangle, and the image is offset by the source
        // position so only that region shows at (x, y).
        g.setClip(x, y, width, height);
        if (transform == 0) {
            g.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            // Because the whole image is flipped, the source rectangle is mirrored as well: in a
            // 60-pixel-wide image, srcX 10 with width 5 becomes 45.
            if ((transform & 8192) != 0) {
                srcX = image.getWidth() - srcX - width;
            }
            if ((transform & 16384) != 0) {
                srcY = image.getHeight() - srcY - height;
            }
            DirectUtils.getDirectGraphics(g).drawImage(image, x - srcX, y - srcY, 0, transform);
        }
        // The clip is reset to 1000 by 1000 instead of the previous clip.
        g.setClip(0, 0, 1000, 1000);
    }

    /** Draws an integer using the digit images of the given set with the given anchor. */
    public static void drawNumber(Graphics g, int value, int x, int y, int set, int anchor) {
        int remaining;
        // Digits are always drawn right to left from x, so x is first moved to the right edge.
        // LEFT anchors (0, 20, 6, 36) add one full advance per digit, HCENTER anchors (3, 17, 33)
        // add half an advance per digit, and VCENTER and BOTTOM anchors raise y. RIGHT anchors
        // (10, 40), 24 and any unlisted value leave x as the right edge.
        switch (anchor) {
            case 0:
            case 20:
                remaining = value;
                do {
                    x += glyphMetrics[set][2];
                } while ((remaining /= 10) != 0);
                break;
            case 3:
                remaining = value;
                do {
                    // The advance is halved by shifting, so centring is approximate: with advance
                    // 5, three digits move x by 6 instead of 7.5.
                    x += glyphMetrics[set][2] >> 1;
                } while ((remaining /= 10) != 0);
                y -= glyphMetrics[set][1] >> 1;
                break;
            case 6:
                remaining = value;
                do {
                    x += glyphMetrics[set][2];
                } while ((remaining /= 10) != 0);
                y -= glyphMetrics[set][1] >> 1;
                break;
            case 10:
                y -= glyphMetrics[set][1] >> 1;
                break;
            case 17:
                remaining = value;
                do {
                    x += glyphMetrics[set][2] >> 1;
                } while ((remaining /= 10) != 0);
                break;
            case 33:
                remaining = value;
                do {
                    x += glyphMetrics[set][2] >> 1;
                } while ((remaining /= 10) != 0);
                y -= glyphMetrics[set][1];
                break;
            case 36:
                remaining = value;
                do {
                    x += glyphMetrics[set][2];
                } while ((remaining /= 10) != 0);
                y -= glyphMetrics[set][1];
                break;
            case 40:
                y -= glyphMetrics[set][1];
                break;
        }
        // The loop runs at least once, so 0 draws one digit. For value 305, advance 5 and anchor
        // 20 at x 10, x becomes 25, and the digits 5, 0 and 3 are drawn at 20, 15 and 10. Each
        // digit is taken from the strip at digit times cell width.
        do {
            x -= glyphMetrics[set][2];
            g.setClip(x, y, glyphMetrics[set][0], glyphMetrics[set][1]);
            g.drawImage(Assets.numberImages[set], x - value % 10 * glyphMetrics[set][0], y, 20);
        } while ((value /= 10) != 0);
        // The clip is reset to a 240 by 320 area, not to drawImageClipped's 1000 by 1000.
        g.setClip(0, 0, 240, 320);
    }

    /** Draws a vertical or horizontal value-progress bar depending on style. */
    public static void drawBarChart(Graphics g, int x, int y, int width, int height, int max, int value, int style) {
        int distX = 0, distY = 0;
        if (value < 0) {
            return;
        }
        // A style-0 button forms the track, and a style-1 button marks the position of value among
        // max steps. Labels show value+1 and max.
        drawButton(g, x, y, width, height, 0);
        switch (style) {
            default:
                // Vertical marker: with height 46, max 4 and value 2, it sits 40*2/4 = 20 pixels
                // down and is 40/4+3 = 13 tall, labelled 3 and 4 below the track.
                drawButton(g, x + 2, y + 2 + (height - 6) * 10000 * value / max / 10000, (width - 4), (height - 6) / max + 1 + 2, 1);
                drawNumber(g, value + 1, (x + (width >> 1) - 3), (y + height + 2), 2, 24);
                drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, (x + (width >> 1) - 3), (y + height + 2));
                drawNumber(g, max, (x + (width >> 1) + 2), (y + height + 2), 2, 20);
                break;
            case 1:
                // Horizontal marker: the same scaling runs along the width, and the labels sit to
                // the right, vertically centred with anchors 10 and 6.
                drawButton(g, x + 2 + (width - 6) * 1000 * value / max / 1000, y + 2, (width - 6) / max + 1 + 2, (height - 4), 1);
                drawNumber(g, value + 1, (x + width + 2 + 10), (y + (height >> 1)), 2, 10);
                drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, (x + width + 2 + 15), (y + (height >> 1) - 3));
                drawNumber(g, max, (x + width + 2 + 15 + 5), (y + (height >> 1)), 2, 6);
                break;
        }
    }

    /** Draws the background image and three stat bars with current/max values for the given member. */
    public static void drawStatBars(Graphics g, Image image, int x, int y, int member) {
        g.drawImage(image, x, y, 0);
        for (int i = 0; i < 3; i++) {
            // Palette entries come in pairs per stat: [2i] is the base shade and [2i+1] the fill
            // shade.
            int base = UiConstants.palette[i << 1];
            int fill = UiConstants.palette[(i << 1) + 1];
            // The bar length is current/maximum scaled to 50 pixels: current 30 of maximum 60
            // gives 25. Argument 0 of getStat is used as the current value and argument 1 as the
            // maximum.
            int maxVal = PartyManager.getInstance().getStat(member, 0, i) * 50;
            drawStripedBar(g, x + 13 + 2, y + 8 + 13 * i, base, fill, maxVal / PartyManager.getInstance().getStat(member, 1, i), 50);
            // Rows are 13 pixels apart; the numbers sit on the row's top line and the bar sits 8
            // pixels below it.
            drawImageClipped(g, Assets.numberImages[2], 60, 0, 5, 7, 0, (x + 13 + 2 + 23), (y + 13 * i));
            drawNumber(g, PartyManager.getInstance().getStat(member, 0, i), x + 13 + 2 + 23, y + 13 * i, 2, 24);
            drawNumber(g, PartyManager.getInstance().getStat(member, 1, i), x + 13 + 2 + 23 + 5, y + 13 * i, 2, 20);
        }
    }

    /** Sets the color and fills a rectangle in the given color. */
    public static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /** Draws colored text. */
    public static void drawLabel(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws text with a one-pixel outline in the given outline color. */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        g.setFont(UiConstants.font);
        // The eight one-pixel neighbours are drawn in the outline colour first, so the centred
        // text drawn last in the text colour stays on top.
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
