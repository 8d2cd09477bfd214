import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the main canvas and runs its frame loop on one thread.
 */
public class Midlet extends MIDlet {
    public static Midlet instance;
    private Thread loop;

    public void startApp() {
        instance = this;
        Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
        // startApp runs again after each resume, but the frame loop is started only once.
        if (loop == null) {
            loop = new Thread(MainCanvas.getInstance());
            loop.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
