import javax.microedition.lcdui.Graphics;

/**
 * A screen that MainCanvas drives: load when it becomes current, release when it is replaced,
 * then update and render once per frame.
 */
public interface GameScreen {
    void load();

    void release();

    void update();

    void render(Graphics g);
}
