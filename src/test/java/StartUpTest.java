/*
 * Launches game.jad and follows the start by canvas state: 0 at first, 2 with music track 0
 * playing, 5 after Fire, then 6 and 3 with the main menu showing. It then opens the Quit entry,
 * backs out, opens it again and confirms, after which the midlet is no longer running. The tests
 * run in name order and share the static canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start through the logos, the splash and the intro, and Quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest
{
    private static ChaosEngineCanvas canvas;

    @Test
    public void test1LogosThenSplashWithTheFirstTrack() throws Exception
    {
        GameDriver.launch("game.jad", false);
        // The launched midlet creates the canvas, so the test waits for the static instance before
        // reading it.
        GameDriver.waitFor(() -> ChaosEngineCanvas.instance != null && ChaosEngineCanvas.instance.state == 0, 20000);
        canvas = ChaosEngineCanvas.instance;
        GameDriver.waitFor(() -> canvas.state == 2, 10000);
        GameDriver.frames(3);
        assertEquals(0, canvas.musicTrack);
        // The wait checks that both the canvas and GameScreen report track 0 as the one playing.
        GameDriver.waitFor(() -> canvas.currentMusicTrack == 0 && GameScreen.currentTrack == 0, 10000);
    }

    @Test
    public void test2IntroScrollsThenFlashesIntoTheMainMenu()
    {
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> canvas.state == 5, 5000);
        // Any key but the left soft key leaves the intro running.
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(5, canvas.state);
        // The intro ends by itself within 30 seconds, passing through state 6 before the menu at
        // state 3.
        GameDriver.waitFor(() -> canvas.state == 6, 30000);
        GameDriver.waitFor(() -> canvas.state == 3, 2000);
        assertEquals(GameDriver.text(0), canvas.titleText);
        assertEquals(GameDriver.text(1), canvas.currentMenu[canvas.selectedIndex]);
    }

    @Test
    public void test3QuitAsksThenEndsTheMidlet()
    {
        GameDriver.choose(GameDriver.text(6));
        assertTrue(canvas.inSubmenu);
        // Backing out of the Quit prompt returns to the main menu with Quit still selected.
        GameDriver.back();
        assertEquals(GameDriver.text(6), canvas.currentMenu[canvas.selectedIndex]);
        GameDriver.choose(GameDriver.text(6));
        // Fire on the prompt confirms it, which stops the canvas from running.
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> !canvas.running, 5000);
        assertFalse(canvas.running);
    }
}
