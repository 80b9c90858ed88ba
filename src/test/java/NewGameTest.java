/*
 * Runs a new game from slot selection to quitting through five tests in name order, all sharing
 * the canvas opened by the first. The first two check the budget spent at character select and the
 * start of a chosen level. The third walks the level across its two floor layers. The fourth opens
 * the pause menu over the running game and quits it. The last confirms that a slot now holding a
 * save asks before it is overwritten. Each test starts where the previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and the level select: the slots, character select, a level of two layers and
 * the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest
{
    /**
     * Set in the first test; the later tests depend on it and on the screen it was left in.
     */
    private static ChaosEngineCanvas canvas;

    @Test
    public void test1CharacterSelectSpendsAndRefundsTheBudget() throws Exception
    {
        canvas = GameDriver.toMenu();
        GameDriver.openSlot(7, 0);
        // Before any save every slot is labelled with text 10; test5 checks that slot 0 no longer
        // is.
        for (String slot : canvas.newGameSlots) assertEquals(GameDriver.text(10), slot);
        GameScreen2 game = GameDriver.game();
        // Substage 8 is character select with a budget of 6000. Picking the first character costs
        // 2750 and moves the cursor off it to 1.
        assertEquals(8, game.subStage);
        assertEquals(6000, game.budget);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(0, game.firstChoice);
        assertEquals(6000 - 2750, game.budget);
        assertEquals("the cursor leaves the pick", 1, game.cursor);
        GameDriver.tap(GameDriver.LEFT);
        // Left from 1 would land on the pick at 0, so the cursor stays at 1.
        assertEquals("and cannot land on it", 1, game.cursor);
        // The first right soft key undoes the pick and refunds the 2750. The second leaves
        // character select for the slot list, which is awaited as state 3 with no overlay.
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(-1, game.firstChoice);
        assertEquals(6000, game.budget);
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 3 && !canvas.overlayShown, 5000);
        assertSame("back to the slot list", canvas.newGameSlots, canvas.currentMenu);
    }

    @Test
    public void test2LevelSelectStartsALaterLevelWithTheRestAsGold()
    {
        while (canvas.menuDepth > 0) GameDriver.back();
        // The About page's key sequence turns levelSelect on, as asserted right after.
        GameDriver.choose(GameDriver.text(5));
        int[] sequence = {Canvas.KEY_NUM7, GameDriver.LEFT, GameDriver.RIGHT, Canvas.KEY_NUM7, GameDriver.RIGHT, Canvas.KEY_NUM3};
        for (int key : sequence) GameDriver.tap(key);
        assertTrue(GameScreen2.levelSelect);
        GameDriver.back();
        GameDriver.openSlot(7, 0);
        GameScreen2 game = GameDriver.game();
        // With levelSelect on, the keys 1, 1 and 7 at character select leave the level set to 1.
        GameDriver.tap(Canvas.KEY_NUM1);
        GameDriver.tap(Canvas.KEY_NUM1);
        GameDriver.tap(Canvas.KEY_NUM7);
        assertEquals(1, game.level);
        GameDriver.tap(GameDriver.FIRE);
        while (game.cursor < 5) GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(6000 - 2750 - 2500, game.budget);
        GameDriver.tap(GameDriver.FIRE);
        game = GameDriver.untilStage(5);
        assertEquals(1, game.level);
        assertEquals(500, game.playerA.typeId);
        assertEquals(505, game.playerB.typeId);
        // The 750 left over becomes gold split evenly, 375 for each player.
        assertEquals(375, game.playerA.gold);
        assertEquals(375, game.playerB.gold);
        // Starting the game writes slot 0 and records its time.
        assertTrue(canvas.slotSaved[0]);
        assertNotEquals(-1L, canvas.slotTimes[0]);
    }

    @Test
    public void test3LayersChangeOnlyOverRamps()
    {
        GameScreen2 game = GameDriver.game();
        Entity a = game.playerA;
        // The units of group 7 wait out of play, out of the quake's reach, until the spawn zone.
        GameDriver.tap(Canvas.KEY_NUM0);
        assertTrue(game.quakeActive);
        GameDriver.frames(30);
        int waiting = 0;
        for (Entity e = Entity.firstEntity; e != null; e = e.nextEntity) if (e.typeId == 35 && e.groupId == 7 && e.state == 99) waiting++;
        assertEquals(2, waiting);
        // Reaching 224, 208 passes the spawn zone, after which no unit of group 7 is still
        // waiting.
        assertTrue(GameDriver.walkTo(240, 208) && GameDriver.walkTo(224, 208));
        for (Entity e = Entity.firstEntity; e != null; e = e.nextEntity) if (e.typeId == 35 && e.groupId == 7) assertTrue(e.state != 99);
        // lane is 0 on the ground and becomes 1 after A climbs the ramp at x 224.
        assertEquals(0, a.lane);
        assertTrue("up the ramp", GameDriver.walkTo(224, 100));
        assertEquals(1, a.lane);
        GameDriver.hold(GameDriver.LEFT, 60);
        // Walking left on the raised floor stops A 8 to 11 pixels right of x 96, the edge of
        // column 3 in 32-pixel tiles, and lane stays 1.
        assertTrue("the raised floor ends at column 3: " + a.pixelX, a.pixelX >= 96 + 8 && a.pixelX < 96 + 12);
        assertEquals(1, a.lane);
        assertTrue("down the ramp", GameDriver.walkTo(224, 100) && GameDriver.walkTo(224, 208));
        assertEquals(0, a.lane);
        assertTrue(GameDriver.walkTo(64, 208) && GameDriver.walkTo(64, 112));
        // From the ground, walking right toward the same edge stops A more than 7 pixels short of
        // x 96, so the raised floor blocks like a wall where there is no ramp.
        GameDriver.hold(GameDriver.RIGHT, 30);
        assertTrue("the raised floor is a cliff from the side: " + a.pixelX, a.pixelX < 96 - 7);
    }

    @Test
    public void test4PauseMenuResumesAndQuitsTheGame()
    {
        GameScreen2 game = GameDriver.game();
        // In play, the left soft key opens the pause menu in state 3 with the in-game layout. B's
        // x must not change over ten frames.
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 3, 2000);
        assertTrue(canvas.inGameLayout);
        assertSame(canvas.pauseMenuItems, canvas.currentMenu);
        // frameCount is sampled so that once back returns to play, state 4, the count can be seen
        // moving again.
        int frame = ChaosEngineCanvas.frameCount;
        int x = game.playerB.pixelX;
        GameDriver.frames(10);
        assertEquals("the game waits", x, game.playerB.pixelX);
        GameDriver.back();
        GameDriver.waitFor(() -> canvas.state == 4, 2000);
        assertTrue(ChaosEngineCanvas.frameCount > frame);

        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 3, 2000);
        GameDriver.choose(GameDriver.text(4));
        assertSame(canvas.toggleItems, canvas.currentMenu);
        GameDriver.back();
        GameDriver.choose(GameDriver.text(2));
        assertSame(canvas.optionsItems, canvas.currentMenu);
        // The key sequence on the help page titled string 12 turns on the cheat keys.
        GameDriver.choose(GameDriver.text(12));
        Entity a = game.playerA;
        Entity b = game.playerB;
        int[] before = {a.lives, a.score, b.lives, b.score};
        // Key 1 before the sequence leaves the lives unchanged. After it, the presses that follow
        // add one life and 200 points to each player in total.
        GameDriver.tap(Canvas.KEY_NUM1);
        assertEquals("off until the sequence", before[0], a.lives);
        for (int key : new int[] {Canvas.KEY_NUM7, GameDriver.LEFT, GameDriver.RIGHT, Canvas.KEY_NUM7, GameDriver.RIGHT, Canvas.KEY_NUM3}) GameDriver.tap(key);
        GameDriver.tap(Canvas.KEY_NUM1);
        // 7 also starts the sequence: the first press is taken by it, the second gives the points.
        GameDriver.tap(Canvas.KEY_NUM7);
        GameDriver.tap(Canvas.KEY_NUM7);
        GameDriver.tap(Canvas.KEY_NUM3);
        GameDriver.tap(Canvas.KEY_NUM9);
        assertEquals(before[0] + 1, a.lives);
        assertEquals(before[1] + 200, a.score);
        assertEquals(before[2] + 1, b.lives);
        assertEquals(before[3] + 200, b.score);
        // Two backs return from the help page to the pause menu. Text 22 there opens a confirming
        // submenu, and fire drops the game screen and shows the root menu.
        GameDriver.back();
        GameDriver.back();
        GameDriver.choose(GameDriver.text(22));
        assertTrue("asks first", canvas.inSubmenu);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> canvas.gameScreen == null && !canvas.transitioning, 5000);
        assertSame(canvas.mainMenuItems, canvas.currentMenu);
    }

    @Test
    public void test5AnOccupiedSlotAsksFirst()
    {
        // Texts 1 and 7 lead to the slot list. Slot 0 holds the save from test2, so its label is
        // no longer text 10, and choosing it shows confirmSaveMenu.
        GameDriver.choose(GameDriver.text(1));
        GameDriver.choose(GameDriver.text(7));
        assertNotEquals(GameDriver.text(10), canvas.currentMenu[0]);
        GameDriver.choose(canvas.currentMenu[0]);
        assertSame(canvas.confirmSaveMenu, canvas.currentMenu);
        // Back from the confirmation returns to the slot list. Choosing slot 0 again and
        // confirming with fire reaches character select, stage 8, in slot 0.
        GameDriver.back();
        assertSame(canvas.newGameSlots, canvas.currentMenu);
        GameDriver.choose(canvas.currentMenu[0]);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.untilStage(8);
        assertEquals(0, canvas.selectedSlot);
    }
}
