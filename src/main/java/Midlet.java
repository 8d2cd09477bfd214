import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the main canvas and runs its frame loop on one thread. When the host pauses
 * and later resumes the MIDlet, the canvas is told it was hidden and shown again, so the loop and
 * the music stop and go on.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    private Thread loop;

    public void startApp() {
        instance = this;
        // The canvas stays current while paused; showing it again would make the host send it a
        // hide after the show.
        if (loop == null) {
            Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
            loop = new Thread(MainCanvas.getInstance());
            loop.start();
        } else {
            MainCanvas.getInstance().showNotify();
        }
    }

    public void pauseApp() {
        MainCanvas.getInstance().hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
