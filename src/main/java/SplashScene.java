/*
 * Draws the boot screens on a fixed 176 by 208 area. Both render and update switch on the static
 * state, which setState can preset before the scene runs. load fetches the logo and cover images
 * and skips the large logo once state is 1 or more; release drops them all, including the static
 * cover image. One timer field serves two purposes: it steps by 40 toward 2000 in the timed states
 * and acts as a 0 to 31 blink counter on the final screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boot sequence run by a static state: -1, 0 and 1 each show a logo in turn, 2 waits for a sound
 * choice and jumps to 4, and 4 hands over to MenuScreen on any key.
 */
public final class SplashScene implements GameScreen {
    /**
     * Static, so it outlives the instance and can be set through setState before load runs.
     */
    private static int state;
    private static SplashScene instance;
    public int timer = 0;
    public Image introLogo;
    public Image logoLarge;
    public Image logoSmall;
    public Image logoCorner;
    public static Image coverImage;
    
    private SplashScene() {
    }
    
    public static SplashScene getInstance() {
        if (instance == null) {
            instance = new SplashScene(); 
        }
        return instance;
    }
    
    public final void release() { 
        introLogo = null;
        logoLarge = null;
        logoSmall = null; 
        coverImage = null;
        logoCorner = null;
    }
    
    public final void load() {
        if (state < 1) {
            logoLarge = MathUtil.loadImage("/l/l1");
        }
        logoSmall = MathUtil.loadImage("/l/l");
        logoCorner = MathUtil.loadImage("/l/c");
        coverImage = MathUtil.loadImage("/l/cv");
        InventoryScreen.getInstance().loadImages();
    }   
    
    public static void setState(int state) {
        SplashScene.state = state;
    }
    
    public final void render(Graphics g) {
        switch (state) {
        case -1:
            Painter.fillColorRect(g, 0xffffff, 0, 0, 176, 208);
            Painter.drawImageOrDirect(g, introLogo, 0, 176 / 2, 208 / 2, 3);
            return;
        case 0: 
            Painter.fillColorRect(g, 0xffffff, 0, 0, 176, 208);
            Painter.drawImageOrDirect(g, logoLarge, 0, 176 / 2, 208 / 2, 3);
            return;
        case 1:
            Painter.fillColorRect(g, 0xffffff, 0, 0, 176, 208);
            Painter.drawImageOrDirect(g, logoSmall, 0, 176 / 2, 208 / 2, 3);
            Painter.drawImageOrDirect(g, logoCorner, 0, 176 / 2, 208, 33);
            return;
        case 2:
            Painter.fillColorRect(g, 0, 0, 0, 176, 208);
            Painter.drawLabel(g, "是否开启音乐", 176 / 2, 208 / 2, 65, 0xfada89);
            Painter.drawChoiceLabels(g);
            return;
        case 3:
            Painter.drawImageOrDirect(g, coverImage, 0, 176 / 2, 208 / 2, 3); 
            return;
        case 4:
            Painter.fillColorRect(g, 0, 0, 0, 176, 208);
            Painter.drawImageOrDirect(g, coverImage, 0, 176 / 2, 208 / 2, 3); 
            // The timer runs 0 to 31 in state 4, so the prompt shows while the timer is 0 to 15
            // and is hidden from 16 to 31.
            if (((timer >> 4) % 2) == 0) {
                Painter.drawOutlinedText(g, "-按任意键继续-", 176 / 2, 208 - 4, 65, 0xff0000, 0xffffff);
                // A second pass draws the same text in black, clipped to the bottom strip; the
                // clip is then restored to the full screen.
                g.setClip(0, 208 - UiConstants.fontHeight - 4, 176, UiConstants.fontHeight + 4);
                Painter.drawLabel(g, "-按任意键继续-", 176 / 2, 208 - 4, 65, 0);
                g.setClip(0, 0, 176, 208);
            }
            return;
        }
    }
    
    public final void update() {
        switch (state) {
        case -1: 
            timer += 1000 / 25;
            // Adding 40 on each update reaches 2000 after 50 updates, and the timer is reset for
            // the next state.
            if (timer >= 2000) {
                timer = 0;
                state++;
            }
            return;
        case 0: 
            timer += 1000 / 25;
            if (timer >= 2000) {
                timer = 0;
                state++;
            }
            return;
        case 1: 
            timer += 1000 / 25;
            if (timer >= 2000) {
                timer = 0;
                state++;
            }
            return;
        case 2:
            if (MainCanvas.consumeKey(16) || MainCanvas.consumeKey(128)) {
                // Confirm (16 or 128) stores 2 and back (256) stores 0; both start track 2 and
                // jump to state 4, so this path never enters state 3.
                Sound.soundEnabled = 2;
                Sound.playTrack((byte) 2);
                state = 4;
            } else if (MainCanvas.consumeKey(256)) {
                Sound.soundEnabled = 0;
                Sound.playTrack((byte) 2);
                state = 4;
            }
            return;
        case 3: 
            timer += 1000 / 25;
            // Uses > instead of >=, so this state lasts 51 updates.
            if (timer > 2000) {
                timer = 0;
                state++;
            }
            return;
        case 4: 
            // Any key sets pendingScene; the prompt blinks until one is pressed.
            timer = ++timer > 31 ? 0 : timer;
            if (MainCanvas.keys != 0) {
                // Cleared so MenuScreen does not read the same press on its first update.
                MainCanvas.keys = 0;
                MainCanvas.getInstance().pendingScene = MenuScreen.getInstance();
            }
            return;
        }
    }    
}
