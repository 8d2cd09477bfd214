import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Shared helpers: image loading, byte pairs, random numbers and level-scaled stats.
 */
public final class MathUtil {
    private static final Random random = new Random();

    private MathUtil() {
    }

    /** Loads path + ".png", or gives null when the image cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Joins a high and a low byte into one value, e.g. (1, -1) gives 511. */
    public static int combine(byte high, byte low) {
        return (high << 8) | (low & 255);
    }

    /** A random value from low to high, both included. */
    public static int randomInRange(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    public static int square(int value) {
        return value * value;
    }

    /** The stat at a level: the base value plus the growth once per level. */
    public static short scaledStat(int base, int growth, int level) {
        return (short) (base + growth * level);
    }
}
