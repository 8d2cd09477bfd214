import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the real Midlet in MicroEmulator's headless host (once per JVM; surefire
 * forks one JVM per test class), presses keys as a player does and waits for what follows.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static boolean started;

    private Game() {
    }

    /** Starts the emulator with the game and waits for its splash screen. */
    static void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "Midlet"});
        waitFor("the MIDlet", () -> Midlet.instance != null);
        waitFor("the splash screen", () -> MainCanvas.getInstance().scene == SplashScene.getInstance());
    }

    /** Starts the emulator with no MIDlet, for the tables, RMS and lcdui the rules need. */
    static void host() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"});
    }

    /** From the splash: answers the sound question (yes or no) and goes on to the main menu. */
    static void toMenu(boolean music) {
        start();
        waitFor("the sound question", () -> (Integer) get(SplashScene.class, null, "state") == 2);
        press(music ? FIRE : SOFT2);
        waitFor("the prompt", () -> (Integer) get(SplashScene.class, null, "state") == 4);
        press(FIRE);
        waitFor("the main menu", () -> MainCanvas.getInstance().scene == MenuScreen.getInstance());
    }

    /** Starts a new game from the main menu and plays its opening until the party can walk. */
    static void newGame() {
        start();
        if (MainCanvas.getInstance().scene == SplashScene.getInstance()) {
            toMenu(false);
        } else if (MainCanvas.getInstance().scene != MenuScreen.getInstance()) {
            quitToMenu();
        }
        if (Assets.inventoryTable[0][0] != 0 || Assets.inventoryTable[1][0] != 0) {
            // With a save the cursor starts on "load"; new game is the item above.
            press(UP);
        }
        press(FIRE);
        waitFor("the field", () -> MainCanvas.getInstance().scene == MainGameScreen.getInstance()
                && MainGameScreen.getInstance().state == 6);
        closeMessages();
    }

    /** In the field: the in-game menu's system tab, quit, confirm. */
    static void quitToMenu() {
        assertTrue("in the field", MainGameScreen.getInstance().state == 1);
        press(SOFT1);
        press(LEFT);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor("the main menu", () -> MainCanvas.getInstance().scene == MenuScreen.getInstance());
    }

    /** Presses 5 until the field takes keys again (no dialogue, no script running). */
    static void closeMessages() {
        for (int i = 0; i < 120 && !(field() && !MainGameScreen.getInstance().showOverlay); i++) {
            press(FIRE);
        }
        assertTrue("back in the field", field());
    }

    static boolean field() {
        return MainCanvas.getInstance().scene == MainGameScreen.getInstance() && MainGameScreen.getInstance().state == 1;
    }

    static Actor leader() {
        return PartyManager.entities[PartyManager.currentIndex];
    }

    /** Holds a direction until the leader passes the target on that axis or stops moving. */
    static void walk(int key, int target) {
        boolean vertical = key == UP || key == DOWN;
        boolean down = key == DOWN || key == RIGHT;
        display().keyPressed(key);
        try {
            int last = Integer.MIN_VALUE;
            long still = System.currentTimeMillis();
            while (System.currentTimeMillis() - still < 400) {
                int at = vertical ? leader().posY : leader().posX;
                if (down ? at >= target : at <= target) {
                    break;
                }
                if (at != last) {
                    last = at;
                    still = System.currentTimeMillis();
                }
                sleep(5);
            }
        } finally {
            display().keyReleased(key);
        }
        sleep(100);
    }

    /** A key press long enough for one frame to see it. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(90);
        display().keyReleased(key);
        sleep(110);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field, for state the game keeps to itself. */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(owner);
            return value instanceof Byte ? Integer.valueOf((Byte) value) : value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
