/*
 * Maps Nokia's flip bits onto a drawRegion transform, but drops rotations (90, 180, 270), which
 * the real DirectGraphics applies.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * flipped horizontally (8192), vertically (16384) or both (24576) through Graphics.drawRegion.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL | FLIP_VERTICAL:
                transform = Sprite.TRANS_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
