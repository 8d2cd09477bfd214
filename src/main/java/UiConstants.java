/*
 * Holds shared UI values: a six-entry colour palette and the small plain system font, whose
 * metrics are measured once when the class initialises.
 */
import javax.microedition.lcdui.Font;

public final class UiConstants {
    public static final int[] palette = new int[]{10957058, 14643968, 170341, 1829708, 1265626, 2792441};
    public static final Font font = Font.getFont(0, 0, 8);
    public static final byte fontHeight;
    public static final byte cjkCharWidth;
    public static final byte centerOffset;

    static {
        fontHeight = (byte) font.getHeight();
        cjkCharWidth = (byte) font.charWidth('\u6211');
        // Half the font height minus one: a 16-pixel font gives 7.
        centerOffset = (byte) ((fontHeight >> 1) - 1);
    }
}
