/*
 * Runs the splash once for the whole class, waits for the logo's colour, answers yes to music and
 * reaches the main menu. The tests then open the menu items by their ids and check volume,
 * scrolling, the forum link and the host's pause and resume. They share one emulator, so each test
 * starts by waiting for the item list (menu state 0) and undoes any state it changes. Private menu
 * fields are read by reflection through Game.get.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The splash with its sound question, and the main menu's items. */
public class MainMenuTest {

    @BeforeClass
    public static void splash() {
        Game.start();
        // State 1 shows the logo on white; then the sound question on black.
        Game.waitFor("the logo", () -> (Integer) Game.get(SplashScene.class, null, "state") == 1);
        // The logo colour at this pixel shows that the first splash frame was drawn before the
        // question is answered.
        Game.waitFor("the logo drawn", () -> Game.pixel(88, 104) == 0x204080);
        Game.toMenu(true);
    }

    @Before
    public void backToList() {
        // The emulator is shared, so a test that left a sub-screen open must be back at the item
        // list before the next one begins.
        Game.waitFor("the item list", () -> menuState() == 0);
    }

    private static int menuState() {
        return (Integer) Game.get(MenuScreen.class, MenuScreen.getInstance(), "menuState");
    }

    private static int selected() {
        return (Integer) Game.get(MenuScreen.class, MenuScreen.getInstance(), "selectedIndex");
    }

    /** Moves the cursor to the item that opens the given menu state and chooses it. */
    private static void choose(int state) {
        // menuItemIds is static, so the owner passed is null. DOWN is pressed at most once per
        // item until the selected id equals the wanted state; if no id matches, FIRE picks
        // whatever is selected after a full lap.
        byte[] ids = (byte[]) Game.get(MenuScreen.class, null, "menuItemIds");
        for (int i = 0; i < ids.length && ids[selected()] != state; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    private static boolean paused() {
        // The canvas keeps its pause flag private, so it is read by reflection.
        return (Boolean) Game.get(MainCanvas.class, MainCanvas.getInstance(), "paused");
    }

    @Test
    public void yesToMusicSetsTheVolumeAndPlaysTheMenuTrack() {
        // Answering yes sets the volume to 2 and starts track 2 at the menu.
        assertEquals(2, Sound.soundEnabled);
        assertEquals(2, Sound.track);
        assertSame(MenuScreen.getInstance(), MainCanvas.getInstance().scene);
    }

    @Test
    public void helpScrollsWithinItsText() {
        choose(6);
        Game.waitFor("the help", () -> menuState() == 6);
        assertEquals(0, Game.get(MenuScreen.class, MenuScreen.getInstance(), "scrollOffset"));
        for (int i = 0; i < 30; i++) {
            Game.press(Game.DOWN);
        }
        // 25 lines, five to a page: the last page starts at line 20.
        assertEquals(20, Game.get(MenuScreen.class, MenuScreen.getInstance(), "scrollOffset"));
        // One UP step moves back exactly one line, from 20 to 19.
        Game.press(Game.UP);
        assertEquals(19, Game.get(MenuScreen.class, MenuScreen.getInstance(), "scrollOffset"));
        Game.press(Game.SOFT2);
    }

    @Test
    public void creditsOpenAtTheTopAndScroll() {
        choose(7);
        Game.waitFor("the credits", () -> menuState() == 7);
        assertEquals(0, Game.get(MenuScreen.class, MenuScreen.getInstance(), "scrollOffset"));
        Game.press(Game.DOWN);
        // A single DOWN press moves the credits by one line.
        assertEquals(1, Game.get(MenuScreen.class, MenuScreen.getInstance(), "scrollOffset"));
        Game.press(Game.SOFT2);
    }

    @Test
    public void volumeStepsBetweenZeroAndEight() {
        choose(5);
        Game.waitFor("the volume", () -> menuState() == 5);
        Game.press(Game.RIGHT);
        // RIGHT raises the volume by one, from 2 to 3.
        assertEquals(3, Sound.soundEnabled);
        for (int i = 0; i < 8; i++) {
            Game.press(Game.LEFT);
        }
        // Eight LEFT presses from 3 reach 0 after three, and the other five are held at 0.
        assertEquals(0, Sound.soundEnabled);
        for (int i = 0; i < 10; i++) {
            Game.press(Game.RIGHT);
        }
        // Ten RIGHT presses from 0 stop at 8, so the upper bound holds.
        assertEquals(8, Sound.soundEnabled);
        Game.press(Game.SOFT2);
        Game.waitFor("the item list", () -> menuState() == 0);
        // Restored because yesToMusicSetsTheVolumeAndPlaysTheMenuTrack expects 2 and the tests
        // share the static field in any order.
        Sound.soundEnabled = 2;
    }

    @Test
    public void theForumLinkGoesToTheHostAndTheGameWaitsUntilItIsShownAgain() throws Exception {
        choose(4);
        // The game hid itself for the browser: keys do nothing until the host resumes it.
        Game.waitFor("the game to wait for the browser", MainMenuTest::paused);
        assertEquals(0, menuState());
        int at = selected();
        Game.press(Game.DOWN);
        // While paused, DOWN leaves the selection where it was.
        assertEquals(at, selected());
        MIDletBridgeAccess.pause();
        // Only the host's pause and resume clear the wait; afterwards keys work again.
        MIDletBridgeAccess.resume();
        Game.press(Game.DOWN);
        // The cursor wraps, so DOWN from the last item goes to item 0.
        assertEquals((at + 1) % ((byte[]) Game.get(MenuScreen.class, null, "menuItemIds")).length, selected());
    }

    @Test
    public void pausingTheHostStopsTheLoopAndResumingGoesOn() throws Exception {
        MIDletBridgeAccess.pause();
        // The host's pause sets the canvas flag at once, and key presses are dropped.
        assertTrue(paused());
        int at = selected();
        Game.press(Game.DOWN);
        assertEquals(at, selected());
        MIDletBridgeAccess.resume();
        assertFalse(paused());
        Game.press(Game.UP);
        // UP wraps, so from item 0 it goes to the last item, length - 1.
        assertEquals(at == 0 ? ((byte[]) Game.get(MenuScreen.class, null, "menuItemIds")).length - 1 : at - 1, selected());
    }
}
