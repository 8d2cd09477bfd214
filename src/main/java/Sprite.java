/*
 * Base class for animated objects drawn from a shared image. partRects describes image parts;
 * frames lists each frame's parts with a flip flag and an offset; sequences lists the frame
 * indices of each animation. load sets the position and flag bits from a byte record, then hands
 * the record to the subclass's applyData. updateAnimation and nextFrame step frameIndex through
 * sequences[animation], and the render methods place each part relative to posX and posY.
 * setVariant and applyDirection map a direction and a variant onto animation numbers 0 to 15.
 * create builds the subclass matching a template's kind around the template's arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    /**
     * In create, the exact values 2, 8, 16, 32, 64 and 128 each pick a subclass; any other value
     * gives Sprite2.
     */
    public short kind;
    public int frameIndex;
    // bounding box relative to the position
    public short boxTop, boxLeft, boxRight, boxBottom;
    // collision boxes relative to the position
    public short hitTop = 0, hitLeft = -6, hitRight = 6, hitBottom = -6;
    /**
     * The overlap tests treat each Top field as the larger y offset and each Bottom field as the
     * smaller. The default hit box therefore spans x from -6 to 6 and y from -6 to 0. The alt box
     * is a second target box, tested by hitsAltBox.
     */
    public short altTop = 0, altLeft = -6, altRight = 6, altBottom = -6;
    public boolean alwaysShown;
    public boolean paused;
    /**
     * Index into sequences; setVariant also writes it.
     */
    public int animation;
    public Image image;
    public byte[][] partRects;
    public byte[][][] frames;
    public byte[][] sequences;
    public boolean hidden = false;
    /**
     * frameTick counts updateAnimation calls since the last advance, and frameDelay is how many
     * calls each frame lasts.
     */
    public byte frameTick = 0;
    /**
     * setVariant derives variant (0 to 3) and group (4 to 7) from the animation number.
     */
    public byte frameDelay = 1, variant, group, rangeX = 4, rangeY = 20, extraFlag;
    public short spanY = 12, spanX = 6;
    public boolean collidable, dynamic;

    public int posX, posY;

    public Sprite(Image img, byte[][] rects, byte[][][] frameData, byte[][] sequenceData) {
        image = img;
        partRects = rects;
        frames = frameData;
        sequences = sequenceData;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Bits of data[1]: 2 sets alwaysShown, 4 hidden, 8 collidable, 32 dynamic and 128 paused; bits
     * 1, 16 and 64 are not read here. data[0] is the starting animation. applyData receives the
     * whole record after these fields are set.
     */
    public final void load(int i, short[] position, byte[] data) {
        this.setPosition(position[0], position[1]);
        this.animation = data[0];
        this.alwaysShown = (data[1] & 2) != 0;
        this.hidden = (data[1] & 4) != 0;
        this.collidable = (data[1] & 8) != 0;
        this.dynamic = (data[1] & 32) != 0;
        this.paused = (data[1] & 128) != 0;
        this.applyData(data);
    }

    public abstract void applyData(byte[] data);

    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * A frame advances every frameDelay calls; with a delay of 3 it advances on the third call,
     * the sixth, and so on. If frameIndex is already past the end of the sequence, for example
     * after animation changed without setAnimation, the tick is forced to frameDelay so the index
     * wraps on this call.
     */
    public final void updateAnimation() {
        ++this.frameTick;
        if (this.frameIndex >= this.sequences[this.animation].length) {
            this.frameTick = this.frameDelay;
        }
        if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            this.nextFrame();
        }

    }

    public final void setAnimation(int animIndex) {
        this.animation = animIndex;
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    /**
     * True on or past the last index of the current sequence. An empty sequence makes the bound
     * -1, so the result is then always true.
     */
    public final boolean isLastFrame() {
        if (this.frameIndex >= this.sequences[this.animation].length - 1) {
            return true;
        }

        return false;
    }

    /**
     * Stores value as the animation and, for 0 to 15, sets variant to value mod 4 and group to 4 +
     * value / 4; for example, 9 gives variant 1 and group 6. Any other value changes only
     * animation.
     */
    public final void setVariant(int value) {
        this.animation = value;
        switch (this.animation) {
            case 0:
                this.variant = 0;
                this.group = 4;
                return;
            case 1:
                this.variant = 1;
                this.group = 4;
                return;
            case 2:
                this.variant = 2;
                this.group = 4;
                return;
            case 3:
                this.variant = 3;
                this.group = 4;
                return;
            case 4:
                this.variant = 0;
                this.group = 5;
                return;
            case 5:
                this.variant = 1;
                this.group = 5;
                return;
            case 6:
                this.variant = 2;
                this.group = 5;
                return;
            case 7:
                this.variant = 3;
                this.group = 5;
                return;
            case 8:
                this.variant = 0;
                this.group = 6;
                return;
            case 9:
                this.variant = 1;
                this.group = 6;
                return;
            case 10:
                this.variant = 2;
                this.group = 6;
                return;
            case 11:
                this.variant = 3;
                this.group = 6;
                return;
            case 12:
                this.variant = 0;
                this.group = 7;
                return;
            case 13:
                this.variant = 1;
                this.group = 7;
                return;
            case 14:
                this.variant = 2;
                this.group = 7;
                return;
            case 15:
                this.variant = 3;
                this.group = 7;
                return;
            default:
        }
    }

    public final void setDirection(int direction) {
        this.applyDirection(direction, this.variant);
    }

    /**
     * For direction 4 to 7 and currentVariant 0 to 3, this selects animation (direction - 4) * 4 +
     * currentVariant. group thus becomes equal to direction and the variant is kept; direction 6
     * with variant 2 gives 10. Any other pair changes nothing.
     */
    public final void applyDirection(int direction, int currentVariant) {
        switch (currentVariant) {
            case 0:
                switch (direction) {
                    case 4:
                        this.setVariant(0);
                        return;
                    case 5:
                        this.setVariant(4);
                        return;
                    case 6:
                        this.setVariant(8);
                        return;
                    case 7:
                        this.setVariant(12);
                        return;
                    default:
                        return;
                }
            case 1:
                switch (direction) {
                    case 4:
                        this.setVariant(1);
                        return;
                    case 5:
                        this.setVariant(5);
                        return;
                    case 6:
                        this.setVariant(9);
                        return;
                    case 7:
                        this.setVariant(13);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (direction) {
                    case 4:
                        this.setVariant(2);
                        return;
                    case 5:
                        this.setVariant(6);
                        return;
                    case 6:
                        this.setVariant(10);
                        return;
                    case 7:
                        this.setVariant(14);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (direction) {
                    case 4:
                        this.setVariant(3);
                        return;
                    case 5:
                        this.setVariant(7);
                        return;
                    case 6:
                        this.setVariant(11);
                        return;
                    case 7:
                        this.setVariant(15);
                        return;
                    default:
                }
            default:
        }
    }

    /**
     * Wraps to 0 after the last frame of the current sequence.
     */
    public final void nextFrame() {
        this.frameIndex = ++this.frameIndex >= this.sequences[this.animation].length ? 0 : this.frameIndex;
    }

    public void render(Graphics g) {
        // Sequence bytes are read unsigned, so frame indices run from 0 to 255.
        int frameIdx = this.sequences[this.animation][this.frameIndex] & 255;
        int flipRef = 0;

        int x;
        int y;
        short flipFlag;
        for (int i = 0; i < this.frames[frameIdx].length; ++i) {
            // Adds the part offset to the position and subtracts the camera, giving screen
            // coordinates.
            x = this.posX + this.frames[frameIdx][i][2] - MainGameScreen.cameraX;
            y = this.posY + this.frames[frameIdx][i][3] - MainGameScreen.cameraY;
            flipFlag = this.frames[frameIdx][i][1];
            // mirrored parts are shifted back by their size
            switch (flipFlag) {
                // Flag 1 shifts y back by part entry 0, flag 2 shifts x back by entry 1, and flag
                // 3 does both, passing 24576 = 16384 + 8192. An unknown flag draws unshifted with
                // the previous part's flip value.
                case 0:
                    flipRef = 0;
                    break;
                case 1:
                    flipRef = 16384;
                    y -= this.partRects[this.frames[frameIdx][i][0]][0];
                    break;
                case 2:
                    flipRef = 8192;
                    x -= this.partRects[this.frames[frameIdx][i][0]][1];
                    break;
                case 3:
                    flipRef = 24576;
                    x -= this.partRects[this.frames[frameIdx][i][0]][1];
                    y -= this.partRects[this.frames[frameIdx][i][0]][0];
                    break;
                default:
                    break;
            }

            // Entries 2 and 3 of the part rectangle are read unsigned (0 to 255), and entries 1
            // and 0 are read signed; renderAbsolute and renderFrame pass the same arguments in the
            // same order.
            Painter.drawImageClipped(g, this.image, this.partRects[this.frames[frameIdx][i][0]][2] & 255, this.partRects[this.frames[frameIdx][i][0]][3] & 255, this.partRects[this.frames[frameIdx][i][0]][1], this.partRects[this.frames[frameIdx][i][0]][0], flipRef, x, y);
        }

    }

    /**
     * Only the four arrays are passed, by reference, so the new sprite shares the template's image
     * and animation data. This call copies neither position nor flags.
     */
    public static Sprite create(Sprite template) {
        switch (template.kind) {
            case 2:
                return new PlatformSprite(template.image, template.partRects, template.frames, template.sequences);
            case 8:
                return new GuardSprite(template.image, template.partRects, template.frames, template.sequences);
            case 16:
                return new ChaserSprite(template.image, template.partRects, template.frames, template.sequences);
            case 32:
                return new TurretSprite(template.image, template.partRects, template.frames, template.sequences);
            case 64:
                return new Actor(template.image, template.partRects, template.frames, template.sequences);
            case 128:
                return new Unit(template.image, template.partRects, template.frames, template.sequences);
            default:
                return new Sprite2(template.image, template.partRects, template.frames, template.sequences);
        }
    }

    /**
     * Hidden sprites count as off screen unless alwaysShown is set. Otherwise the bounding box is
     * tested against a 240 by 320 view at the camera. The comparisons are strict, so a box that
     * only touches an edge is off screen.
     */
    public final boolean isOnScreen() {
        if (this.hidden && !this.alwaysShown) {
            return false;
        }
        if (this.boxRight + this.posX > MainGameScreen.cameraX && this.boxLeft + this.posX < MainGameScreen.cameraX + 240 && this.boxBottom + this.posY < MainGameScreen.cameraY + 320 && this.boxTop + this.posY > MainGameScreen.cameraY) {
            return true;
        }

        return false;
    }

    public final void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    /**
     * Places this sprite's hit box at (x2, y2) instead of posX and posY, and tests it against the
     * other sprite's bounding box. A caller can thus test a position before moving there. Edges
     * that only touch do not count.
     */
    public final boolean hitsBox(int x2, int y2, Sprite other) {
        return this.hitBottom + y2 < other.boxTop + other.posY && this.hitTop + y2 > other.boxBottom + other.posY && this.hitLeft + x2 < other.boxRight + other.posX && this.hitRight + x2 > other.boxLeft + other.posX;
    }

    /**
     * The same test, against the other sprite's alt box.
     */
    public final boolean hitsAltBox(int x2, int y2, Sprite other) {
        return this.hitBottom + y2 < other.altTop + other.posY && this.hitTop + y2 > other.altBottom + other.posY && this.hitLeft + x2 < other.altRight + other.posX && this.hitRight + x2 > other.altLeft + other.posX;
    }

    public abstract void update();

    public abstract void onHit();

    /**
     * Like render but without the camera offset, and it returns early for hidden sprites, which
     * render does not check.
     */
    public final void renderAbsolute(Graphics g) {
        if (this.hidden) {
            return;
        }
        int frameIdx = this.sequences[this.animation][this.frameIndex] & 255;
        int flipRef = 0;

        int x;
        int y;
        short flipFlag;
        for (int i = 0; i < this.frames[frameIdx].length; ++i) {
            x = this.posX + this.frames[frameIdx][i][2];
            y = this.posY + this.frames[frameIdx][i][3];
            flipFlag = this.frames[frameIdx][i][1];
            switch (flipFlag) {
                case 0:
                    flipRef = 0;
                    break;
                case 1:
                    flipRef = 16384;
                    y -= this.partRects[this.frames[frameIdx][i][0]][0];
                    break;
                case 2:
                    flipRef = 8192;
                    x -= this.partRects[this.frames[frameIdx][i][0]][1];
                    break;
                case 3:
                    flipRef = 24576;
                    x -= this.partRects[this.frames[frameIdx][i][0]][1];
                    y -= this.partRects[this.frames[frameIdx][i][0]][0];
                    break;
                default:
                    break;
            }

            Painter.drawImageClipped(g, this.image, this.partRects[this.frames[frameIdx][i][0]][2] & 255, this.partRects[this.frames[frameIdx][i][0]][3] & 255, this.partRects[this.frames[frameIdx][i][0]][1], this.partRects[this.frames[frameIdx][i][0]][0], flipRef, x, y);
        }

    }

    /**
     * Draws the given frame of the given sequence at the raw position, without reading or changing
     * animation, frameIndex or frameTick.
     */
    public final void renderFrame(Graphics g, int sequenceIndex, int frameOffset) {
        if (this.hidden) {
            return;
        }
        int frameIdx = this.sequences[sequenceIndex][frameOffset] & 255;
        int flipRef = 0;

        int x;
        int y;
        short flipFlag;
        for (int i = 0; i < this.frames[frameIdx].length; ++i) {
            x = this.posX + this.frames[frameIdx][i][2];
            y = this.posY + this.frames[frameIdx][i][3];
            flipFlag = this.frames[frameIdx][i][1];
            switch (flipFlag) {
                case 0:
                    flipRef = 0;
                    break;
                case 1:
                    flipRef = 16384;
                    y -= this.partRects[this.frames[frameIdx][i][0]][0];
                    break;
                case 2:
                    flipRef = 8192;
                    x -= this.partRects[this.frames[frameIdx][i][0]][1];
                    break;
                case 3:
                    flipRef = 24576;
                    x -= this.partRects[this.frames[frameIdx][i][0]][1];
                    y -= this.partRects[this.frames[frameIdx][i][0]][0];
                    break;
                default:
                    break;
            }

            Painter.drawImageClipped(g, this.image, this.partRects[this.frames[frameIdx][i][0]][2] & 255, this.partRects[this.frames[frameIdx][i][0]][3] & 255, this.partRects[this.frames[frameIdx][i][0]][1], this.partRects[this.frames[frameIdx][i][0]][0], flipRef, x, y);
        }

    }
}
