import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton full-screen canvas that runs the frame loop, swaps scenes and keeps held keys as a
 * static bitmask.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    private boolean running = true;
    private long elapsedMs;
    private volatile boolean paused = false;
    public GameScreen scene;
    public GameScreen pendingScene;
    public boolean fastMode = false;
    public static int keys;
    public boolean effectActive = false;
    public int[] effectParams = new int[5];
    private static MainCanvas instance;

    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    private MainCanvas() {
        this.setFullScreenMode(true);
        init();
    }

    /** Installs the first screen, checks the platform and initializes the assets. */
    private void init() {
        setScene(SplashScene.getInstance());
        if (PurchaseScene.isEmulator() || PurchaseScene.isSmsSupported()) {
            running = false;
        }
        PurchaseScene.subscriberId = System.getProperty("wireless.messaging.sms.smsc");
        Assets.loadMain();
    }

    /** Pauses the game loop and stops music when the app is backgrounded. */
    public final void hideNotify() {
        paused = true;
        Sound.stopMusic();
        // Clearing held keys keeps a key pressed before the focus change from staying set
        // afterwards.
        keys = 0;
    }

    /** Resumes the game loop and restarts music when the app is foregrounded. */
    public final void showNotify() {
        paused = false;
        Sound.playTrack(Sound.track);
        keys = 0;
    }

    /** Opens a URL via the platform handler, exiting the app if the platform requires it. */
    public final void openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled.
            if (Midlet.instance.platformRequest(url)) {
                requestExit();
            } else {
                hideNotify();
            }
        } catch (Exception ex) {
        }
    }

    /** Requests the main loop to stop and the app to exit. */
    public final void requestExit() {
        Sound.stopMusic();
        running = false;
    }

    /** Runs the main tick loop at ~25 FPS, repainting and sleeping remaining frame time. */
    private void gameLoop() {
        long lastTime = 0;
        while (running) {
            if (paused) continue;
            long frameStart = System.currentTimeMillis();
            updateScene();
            this.repaint();
            this.serviceRepaints();
            long frameMs = System.currentTimeMillis() - frameStart;
            elapsedMs += frameMs;
            // elapsedMs counts only frame work time, not sleep, so GC runs after 7 s of
            // accumulated work, which is at least 7 s of wall time.
            if (elapsedMs > 7000L) {
                System.gc();
                elapsedMs = 0;
            }
            // Frames are padded to 40 ms (25 FPS), e.g. a 15 ms frame sleeps 25 ms; fastMode skips
            // the sleep.
            if (!fastMode && frameMs < 40L) {
                try {
                    Thread.sleep(40L - frameMs);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Switches to a pending scene if queued, then ticks the current scene. */
    private void updateScene() {
        // Swaps happen at frame start, so the old scene's onExit runs before the new scene's
        // onEnter and update never sees a half-switched scene.
        if (pendingScene != null) {
            if (scene != null) {
                scene.release();
                scene = null;
            }
            scene = pendingScene;
            pendingScene = null;
            scene.load();
            pendingScene = null;
        }
        scene.update();
    }

    /** Draws the current scene and any active transition overlay. */
    private void renderScene(Graphics g) {
        scene.render(g);
        if (effectActive) {
            drawEffect(g);
        }
    }

    /** Draws the transition overlay effect according to the current effect parameters. */
    private void drawEffect(Graphics g) {
        // Grid of square cells effectParams[0] px wide: row steps along x over 8 columns, col
        // steps along y over effectParams[1] cells.
        g.setColor(0);
        int shade = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < effectParams[1]; col++) {
                // Step 1 starts each square at full size and shrinks it as effectParams[4] grows;
                // step -1 starts at 0 and grows it.
                switch (effectParams[2]) {
                    case -1:
                        shade = 0;
                        break;
                    case 1:
                        shade = effectParams[0];
                        break;
                }
                // Each pattern offsets the shade by the cell's distance along one edge or
                // diagonal, then clamps it to 0..cell size, so squares change in a sweep.
                switch (effectParams[3]) {
                    case 0:
                        shade = shade + (col - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 1:
                        shade = shade + (effectParams[1] - col - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 2:
                        shade = shade + (row - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 3:
                        shade = shade + (8 - row - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 4:
                        shade = shade + ((row + col >> 1) - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 5:
                        shade = shade + ((8 - row + col >> 1) - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 6:
                        shade = shade + ((row + effectParams[1] - col >> 1) - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                    case 7:
                        shade = shade + ((8 - row + effectParams[1] - col >> 1) - effectParams[4]) * effectParams[2];
                        shade = shade < 0 ? 0 : (shade > effectParams[0] ? effectParams[0] : shade);
                        break;
                }
                // Squares are centred in their cell, e.g. cell 30 and shade 10 gives a 10 px
                // inset.
                g.fillRect(effectParams[0] * row + (effectParams[0] - shade >> 1), effectParams[0] * col + (effectParams[0] - shade >> 1), shade, shade);
            }
        }
        // The offset grows 2 per frame and frames are drawn at 0, 2, …, 40, so the effect lasts 21
        // frames.
        effectParams[4] += 2;
        if (effectParams[4] > 40) {
            effectActive = false;
        }
    }

    /** Keeps digit, soft, '*' and '#' key codes; maps any other key to its game action. */
    private int mapKey(int keyCode) {
        // -6 and -7 are the FullCanvas soft-key codes; digits, '#' (35) and '*' (42) keep raw
        // codes so they stay distinct from game actions.
        if ((keyCode >= 48 && keyCode <= 57)
                || Math.abs(keyCode) == Math.abs(-6)
                || Math.abs(keyCode) == Math.abs(-7)
                || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        return this.getGameAction(keyCode);
    }

    /** Immediately installs and activates a new scene. */
    private void setScene(GameScreen scene) {
        this.scene = scene;
        this.scene.load();
    }

    /** Forces GC and zeroes the elapsed-time counter used for periodic GC. */
    public final void resetTimer() {
        System.gc();
        elapsedMs = 0;
    }

    /** Configures and starts a full-screen transition effect. */
    public final void startEffect(int step) {
        effectParams[0] = 30;
        // 319 / 30 + 1 = 11 cells, 330 px, enough to cover a 320 px tall screen.
        effectParams[1] = 319 / effectParams[0] + 1;
        effectParams[2] = step;
        effectParams[3] = MathUtil.randomInRange(0, 7);
        effectParams[4] = 0;
        effectActive = true;
    }

    /** Converts a key code to its bitmask flag in keys. */
    private static int keyToBit(int keyCode) {
        // Keypad 2/4/6/8/5 share bits with game actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5,
        // 6, 8); '0', '9' and both soft keys get their own bits.
        switch (keyCode) {
            case -7:
                return 0x100;
            case -6:
                return 0x80;
            case 1:
            case 50:
                return 0x08;
            case 2:
            case 52:
                return 0x02;
            case 5:
            case 54:
                return 0x01;
            case 6:
            case 56:
                return 0x04;
            case 8:
            case 53:
                return 0x10;
            case 48:
                return 0x20;
            case 57:
                return 0x40;
        }
        if (Math.abs(keyCode) == Math.abs(-6)) return 0x80;
        if (Math.abs(keyCode) == Math.abs(-7)) return 0x100;
        return 0;
    }

    public final void keyPressed(int keyCode) {
        // Press sets and release clears the same bit, so keys mirrors the keys held now; unmapped
        // keys give 0 and change nothing.
        synchronized (MainCanvas.class) {
            keys = keys | keyToBit(mapKey(keyCode));
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (MainCanvas.class) {
            keys = keys & ~keyToBit(mapKey(keyCode));
        }
    }

    /** Returns whether any key in the given bitmask is currently held down. */
    public static boolean isKeyDown(int mask) {
        if ((keys & mask) != 0) {
            return true;
        }
        return false;
    }

    /** If any key in the given bitmask is held down, clears the mask's bits and returns true. */
    public static synchronized boolean consumeKey(int mask) {
        if (isKeyDown(mask)) {
            // Clears every bit in the mask, so a held key is reported once until it is pressed
            // again.
            keys &= ~mask;
            return true;
        }
        return false;
    }

    /** Thread entry point: resets purchase state, runs the main loop, then destroys the MIDlet. */
    public final void run() {
        PurchaseScene.reset();
        gameLoop();
        // Reached only after running turns false; the MIDlet is destroyed and its static reference
        // cleared.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    public final void paint(Graphics g) {
        g.setFont(UiConstants.font);
        renderScene(g);
    }
}
