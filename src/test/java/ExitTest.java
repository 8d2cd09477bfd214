/*
 * Declines music at the splash, so the volume starts at 0, then moves the menu cursor up once and
 * opens menu state 8. It backs out of that state with SOFT2 to the item list (state 0), and two
 * FIRE presses then end the MIDlet, which shows as Midlet.instance becoming null.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** No to music, then the main menu's exit, which ends the MIDlet. */
public class ExitTest {

    @Test
    public void noToMusicThenExitEndsTheGame() {
        Game.toMenu(false);
        assertEquals(0, Sound.soundEnabled);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(8, Game.get(MenuScreen.class, MenuScreen.getInstance(), "menuState"));
        Game.press(Game.SOFT2);
        assertEquals(0, Game.get(MenuScreen.class, MenuScreen.getInstance(), "menuState"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", () -> Midlet.instance == null);
        assertNull(Midlet.instance);
    }
}
