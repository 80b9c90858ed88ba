/*
 * Exercises the main menu and its submenus on one shared canvas opened once for the class, and
 * puts the canvas back on the root menu after each test, since the class sets no test order. Most
 * tests press keys through the driver and read the canvas's menu fields, the shown page text or
 * the sound flags. The last two call the static text wrapper and the packed resource reader
 * directly, without going through any menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menus, the local high-score table, help, sound, about, hiding, and the About page's key
 * sequence.
 */
public class MenuTest
{
    /**
     * Opened once in start and kept across tests; home resets its menu position after each test.
     */
    private static ChaosEngineCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = GameDriver.toMenu();
    }

    /** Each test starts and ends on the main menu; a game is quit from its pause menu. */
    @After
    public void home()
    {
        // State 4 follows a started game, as in hidingPausesUntilAKey; that game is quit before
        // the menu depth is unwound.
        if (canvas.state == 4)
        {
            GameDriver.quitGame();
        }

        // Each back leaves one submenu level, and the loop stops at depth 0, the root.
        while (canvas.menuDepth > 0)
        {
            GameDriver.back();
        }
    }

    @Test
    public void selectionMovesInAWindowOfFourAndBackRestoresIt()
    {
        // Six root items are shown in a window of four. Four presses down select item 4 and scroll
        // the window to start at 1, because item 4 must fall inside the window of items 1 to 4.
        assertEquals(6, canvas.currentMenu.length);
        assertEquals(4, canvas.visibleCount);
        assertFalse("no back at the root", canvas.backShown);
        for (int i = 0; i < 4; i++) GameDriver.tap(GameDriver.DOWN);
        assertEquals(4, canvas.selectedIndex);
        assertEquals(1, canvas.firstVisibleIndex);
        // Four presses up reach item 0 and pull the window back to 0. A fifth press leaves the
        // selection at 0, so it does not wrap to the end.
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.UP);
        assertEquals(0, canvas.firstVisibleIndex);
        GameDriver.tap(GameDriver.UP);
        assertEquals(0, canvas.selectedIndex);

        GameDriver.choose(GameDriver.text(2));
        assertEquals(GameDriver.text(2), canvas.titleText);
        assertEquals(GameDriver.text(12), canvas.currentMenu[0]);
        assertTrue("back shown in a submenu", canvas.backShown);
        // The key is held for three frames before release. The fade-out has already begun during
        // the hold, and the return to the root is checked only after the fade ends.
        canvas.keyPressed(GameDriver.RIGHT_SOFT);
        GameDriver.frames(3);
        assertTrue("back fades out first", canvas.transitioning);
        canvas.keyReleased(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !canvas.transitioning, 5000);
        // Back restores the root array itself and reselects the item that opened the submenu.
        assertSame(canvas.mainMenuItems, canvas.currentMenu);
        assertEquals(GameDriver.text(2), canvas.currentMenu[canvas.selectedIndex]);
    }

    @Test
    public void localTableListsTheTenScores()
    {
        // Item 3 opens a submenu of exactly texts 24 and 25. The first shows the table as a page
        // with no menu items.
        GameDriver.choose(GameDriver.text(3));
        assertArrayEquals(new String[] {GameDriver.text(24), GameDriver.text(25)}, canvas.currentMenu);
        GameDriver.choose(GameDriver.text(24));
        assertSame(canvas.emptyItems, canvas.currentMenu);
        String page = GameDriver.page();
        // Rows 1 and 10 are both checked, so the page lists ten rows in this format.
        assertTrue(page, page.contains("1. AAA: 0"));
        assertTrue(page, page.contains("10. AAA: 0"));
    }

    @Test
    public void helpHasThreePagesThatScroll()
    {
        GameDriver.choose(GameDriver.text(2));
        for (int topic = 0; topic < 3; topic++)
        {
            GameDriver.choose(canvas.optionsItems[topic]);
            // The expected line count comes from wrapping texts 43 to 45 to the page's width, 240
            // less three times the width of tooltipBase. The shown page must split into exactly
            // that many lines.
            assertEquals(ChaosEngineCanvas.wrapText(GameDriver.text(43 + topic), 240 - 3 * canvas.tooltipBase.width, GameScreen.smallFont).length, GameDriver.page().split("\n").length);
            assertEquals(canvas.optionsItems[topic], canvas.titleText);
            GameDriver.back();
        }

        GameDriver.choose(canvas.optionsItems[0]);
        int lines = GameDriver.page().split("\n").length;
        // Scrolling needs more lines than the view holds. One press down sets the scroll to 1, and
        // two presses up stop it at 0, so it does not go negative.
        assertTrue("page 43 is longer than the view", lines > canvas.visibleLines);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(1, GameDriver.field(canvas, "messageScroll"));
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.UP);
        assertEquals(0, GameDriver.field(canvas, "messageScroll"));
    }

    @Test
    public void soundTogglesMusicAndEffects()
    {
        // Waits until music is playing so the toggle has something to stop. Turning music off must
        // end the player within two seconds, and turning it back on must restart it within ten
        // before effects are toggled.
        GameDriver.waitFor(GameScreen::hasPlayer, 10000);
        GameDriver.choose(GameDriver.text(4));
        assertEquals("Music on", canvas.currentMenu[0]);
        GameDriver.choose(canvas.currentMenu[0]);
        assertFalse(GameScreen.soundOn);
        assertEquals("Music off", canvas.currentMenu[0]);
        GameDriver.waitFor(() -> !GameScreen.hasPlayer(), 2000);
        GameDriver.choose(canvas.currentMenu[0]);
        assertTrue(GameScreen.soundOn);
        GameDriver.waitFor(GameScreen::hasPlayer, 10000);
        GameDriver.choose(canvas.currentMenu[1]);
        assertFalse(GameScreen.effectsOn);
        assertEquals("Effects off", canvas.currentMenu[1]);
        GameDriver.choose(canvas.currentMenu[1]);
        assertTrue(GameScreen.effectsOn);
    }

    @Test
    public void aboutShowsTheVersionAndItsKeySequenceTogglesLevelSelect()
    {
        GameDriver.choose(GameDriver.text(5));
        // The About page ends with the version line.
        assertTrue(GameDriver.page(), GameDriver.page().endsWith("version 1.0.0"));
        boolean before = GameScreen2.levelSelect;
        // The six keys are 7, left, right, 7, right, 3. Each full entry flips levelSelect, so the
        // test ends with the flag as it began.
        int[] sequence = {javax.microedition.lcdui.Canvas.KEY_NUM7, GameDriver.LEFT, GameDriver.RIGHT,
                javax.microedition.lcdui.Canvas.KEY_NUM7, GameDriver.RIGHT, javax.microedition.lcdui.Canvas.KEY_NUM3};
        for (int key : sequence) GameDriver.tap(key);
        assertEquals(!before, GameScreen2.levelSelect);
        // A wrong key part way restarts the sequence.
        GameDriver.tap(sequence[0]);
        GameDriver.tap(GameDriver.DOWN);
        // Only five of the six keys follow the broken start, so the flag stays as it was; the next
        // full entry then flips it back to its starting value.
        for (int i = 1; i < sequence.length; i++) GameDriver.tap(sequence[i]);
        assertEquals(!before, GameScreen2.levelSelect);
        for (int key : sequence) GameDriver.tap(key);
        assertEquals(before, GameScreen2.levelSelect);
    }

    @Test
    public void hidingPausesUntilAKey()
    {
        GameDriver.waitFor(GameScreen::hasPlayer, 10000);
        // hideNotify is called directly, as the platform would call it. The pause takes hold
        // within three frames and stops the music player.
        canvas.hideNotify();
        GameDriver.frames(3);
        assertTrue(canvas.pausedScreen);
        assertFalse(GameScreen.hasPlayer());
        GameDriver.frames(10);
        assertTrue("stays paused", canvas.pausedScreen);
        // The key that ends the pause is used up by it, so the menu stays on the root instead of
        // choosing an item.
        GameDriver.tap(GameDriver.FIRE);
        assertFalse(canvas.pausedScreen);
        assertSame("the key only resumes", canvas.mainMenuItems, canvas.currentMenu);
        GameDriver.waitFor(GameScreen::hasPlayer, 10000);

        // In play, after a move, the host's way: MicroEmulator calls pauseApp on iconify.
        Entity a = GameDriver.newGame(0).playerA;
        // A moves right just before pauseApp. Its x is sampled after ten frames and again after
        // ten more, and it must not change, so the game stays frozen while paused.
        GameDriver.tap(GameDriver.RIGHT);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        GameDriver.frames(10);
        int x = a.pixelX;
        GameDriver.frames(10);
        assertTrue("the move from before the hide does not resume", canvas.pausedScreen);
        assertEquals("the game waits", x, a.pixelX);
        GameDriver.tap(GameDriver.FIRE);
        assertFalse(canvas.pausedScreen);
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndInsideLongWords()
    {
        javax.microedition.lcdui.Font font = GameScreen.smallFont;
        // The limit is the width of "one two th", so "three" cannot follow "one two" and the first
        // break falls at the space. No line may be wider than the limit.
        String[] lines = ChaosEngineCanvas.wrapText("one two three four five six seven", font.stringWidth("one two th"), font);
        assertEquals("one two", lines[0]);
        for (String line : lines) assertTrue(line, font.stringWidth(line) <= font.stringWidth("one two th"));
        assertArrayEquals(new String[] {"ab", "cd"}, ChaosEngineCanvas.wrapText("ab\ncd", 200, font));
        // A word wider than the limit is cut, here after five letters, and joining the pieces
        // gives the word back without loss.
        String[] cut = ChaosEngineCanvas.wrapText("abcdefghijklmnop", font.stringWidth("abcde"), font);
        assertEquals("abcde", cut[0]);
        assertEquals("abcdefghijklmnop", String.join("", cut));
    }

    @Test
    public void packedFileReadsEntriesInAnyOrder()
    {
        // The packed file is selected before any read. The entries are then read out of order and
        // one of them again, and the repeat must return the same bytes.
        ChaosEngineCanvas.selectResourceFile("/res_0.bin");
        byte[] later = ChaosEngineCanvas.readResource("tooltips.png");
        byte[] earlier = ChaosEngineCanvas.readResource("glu.png");
        byte[] againLater = ChaosEngineCanvas.readResource("tooltips.png");
        assertArrayEquals(later, againLater);
        assertEquals(120, new Sprite("glu.png").width);
        assertEquals(16, new Sprite("tooltips.png").width);
        // Byte 1 of a PNG file is the letter P of its signature, so this confirms the entry begins
        // with image data.
        assertTrue(earlier.length > 8 && earlier[1] == 'P');
        // A name that is not in the file reads as null.
        assertNull(ChaosEngineCanvas.readResource("brand0.png"));
        ChaosEngineCanvas.closeResource(true);
    }
}
