import javax.microedition.lcdui.Image;

public final class Unit extends Sprite {
    public byte kind;
    public byte variant2;
    public short cost;

    public Unit(Image image, byte[][] partRects, byte[][][] frames, byte[][] boxes) {
        super(image, partRects, frames, boxes);
        frameDelay = 5;
    }

    /** Reads fields from record data and sets fixed collision boxes. */
    public final void applyData(byte[] data) {
        // data needs at least 6 bytes, and data[2] must be a valid index into Assets.unlocked.
        extraFlag = data[2];
        kind = data[3];
        variant2 = data[4];
        // Masked so the byte reads as unsigned 0–255, e.g. byte -1 gives cost 255.
        cost = (short) (data[5] & 0xFF);
        if (Assets.unlocked[extraFlag]) {
            variant = 1;
        } else {
            variant = 0;
        }
        hitTop = 5;
        hitLeft = -12;
        hitRight = 12;
        hitBottom = -12;
        altTop = 0;
        altLeft = -7;
        altRight = 7;
        altBottom = -7;
        boxTop = 5;
        boxLeft = -12;
        boxRight = 12;
        boxBottom = -12;
        super.kind = 128;
    }

    /** Selects variant 1 if this unit's flag is set, else variant 0. */
    public final void update() {
        // Rechecked on each update so the variant follows the flag after applyData.
        if (Assets.unlocked[extraFlag]) {
            setVariant(1);
        } else {
            setVariant(0);
        }
    }

    /** Advances the animation. */
    public final void onHit() {
        updateAnimation();
    }
}
