/*
 * Drives one game through three levels with GameDriver taps and walks: the shop after the first
 * level, a chapter end with a paid revive after the second, and the finish after the third. The
 * tests run in name order and share the static canvas and game. Each test starts where the one
 * before stopped, so test2 and test3 fail when run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The branches after a level: the shop, the chapter end, the revive, the finish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
    /**
     * These are static so that the state one test reaches carries into the next.
     */
    private static ChaosEngineCanvas canvas;
    private static GameScreen2 game;

    @Test
    public void test1TheShopOpensAfterAnEvenLevelAndSellsWhatGoldCovers() throws Exception
    {
        canvas = GameDriver.toMenu();
        GameDriver.choose(GameDriver.text(5));
        for (int key : new int[] {Canvas.KEY_NUM7, GameDriver.LEFT, GameDriver.RIGHT, Canvas.KEY_NUM7, GameDriver.RIGHT, Canvas.KEY_NUM3}) GameDriver.tap(key);
        GameDriver.back();
        GameDriver.openSlot(7, 0);
        game = GameDriver.game();
        GameDriver.tap(Canvas.KEY_NUM1);
        for (int i = 0; i < 4; i++) GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.FIRE);
        while (game.cursor < 5) GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.untilStage(5);
        assertEquals(1, game.level);
        // The walk to (64, 48) is not asserted; untilStage(7) is what checks that the level ended.
        assertTrue(GameDriver.walkTo(240, 208) && GameDriver.walkTo(64, 208));
        GameDriver.walkTo(64, 48);
        GameDriver.untilStage(7);
        // The left soft key moves on from stage 7 to the shop at stage 11.
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.untilStage(11);
        Entity a = game.playerA;
        assertTrue(game.shopPlayer == a);
        // Health 20 below the maximum and 1000 gold give known starting figures: the top row heals
        // 15 for 150, leaving maxHp - 5 and 850.
        a.hp = a.maxHp - 20;
        a.gold = 1000;
        while (game.cursor > 0) GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(a.maxHp - 5, a.hp);
        assertEquals(850, a.gold);
        // The first tap heals the last 5 for 150, down to 700 gold; the second, at full health,
        // changes neither hp nor gold.
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals("health stops at the maximum", a.maxHp, a.hp);
        assertEquals(700, a.gold);
        GameDriver.tap(GameDriver.DOWN);
        // The second row adds one ammo for 325, taking gold from 700 to 375.
        int ammo = a.ammo;
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(ammo + 1, a.ammo);
        assertEquals(375, a.gold);
        GameDriver.tap(GameDriver.DOWN);
        // With 375 gold the next row cannot be bought, so Fire on it leaves lives as they were.
        assertFalse("a life is greyed", game.canAfford);
        int lives = a.lives;
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(lives, a.lives);
        // The row below ends A's turn and hands the shop to B, whose row 3 leaves the shop and
        // starts level 2.
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        assertTrue("B shops next", game.shopPlayer == game.playerB);
        while (game.cursor < 3) GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.untilStage(5);
        assertEquals(2, game.level);
    }

    @Test
    public void test2AChapterEndsAndThePartnerCanBeRevived()
    {
        Entity b = game.playerB;
        // A walks the level at full health, so that chance hits do not cut the walk short.
        game.playerA.hp = game.playerA.maxHp;
        // With 1 hp and no spare lives, one hit knocks B out, and the chapter end then offers a
        // revive.
        b.hp = 1;
        b.lives = 0;
        int power = game.playerA.power;
        assertTrue(GameDriver.walkTo(112, 272) && GameDriver.walkTo(112, 240) && GameDriver.walkTo(208, 240) && GameDriver.walkTo(208, 304));
        // The node count must be zero before the walk over the bridge is tried.
        assertEquals(0, game.nodeCount);
        assertTrue("the bridge is down", GameDriver.walkTo(208, 240) && GameDriver.walkTo(336, 240));
        // B, on its last life with 1 hp, stands in the emitter post's line of fire beside A.
        assertTrue(GameDriver.walkTo(352, 240));
        b.moveTo(352, 208, false, 0);
        GameDriver.waitFor(() -> b.knockedOut, 10000);
        // A knockout leaves B in state 3 with lives at -1, one below the 0 set above.
        assertEquals(3, b.state);
        assertEquals(-1, b.lives);
        assertTrue(GameDriver.walkTo(336, 240) && GameDriver.walkTo(336, 48));
        GameDriver.walkTo(528, 48);
        GameDriver.untilStage(7);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.untilStage(12);
        assertTrue(game.chapterEnd);
        // A's power is reset to 0 at the chapter end.
        assertEquals(0, game.playerA.power);
        // Fire moves past the chapter screen to a second stage-12 screen that offers B's revive
        // for 400 gold.
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.untilStage(12);
        assertTrue(game.canRevive);
        assertTrue(String.join(" ", game.messageLines), String.join(" ", game.messageLines).startsWith(GameDriver.text(68) + " is down. Pay 400"));
        int gold = b.gold;
        // Paying brings lives from -1 back to 0 and clears the knockout; the next Fire starts
        // level 3.
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.untilStage(12);
        assertEquals(0, b.lives);
        assertEquals(gold - 400, b.gold);
        assertFalse(b.knockedOut);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.untilStage(5);
        assertEquals(3, game.level);
        assertTrue("B is back in play", b.activeState && b.state != 3);
    }

    @Test
    public void test3TheLastExitFinishesTheGame()
    {
        // Reaching stage 7 at this exit sets gameFinished and starts the outro instead of another
        // level.
        GameDriver.walkTo(240, 48);
        GameDriver.untilStage(7);
        assertTrue(game.gameFinished);
        assertTrue(game.outroActive);
        int y = game.outroScrollY;
        // Ten frames are enough for outroScrollY to fall.
        GameDriver.frames(10);
        assertTrue("the outro scrolls", game.outroScrollY < y);
        // The first left soft key closes the outro; the second leads to canvas state 7, where the
        // final score is the sum of both players' scores.
        GameDriver.tap(GameDriver.LEFT_SOFT);
        assertFalse(game.outroActive);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 7, 5000);
        assertEquals(game.playerA.score + game.playerB.score, game.finalScore);
    }
}
