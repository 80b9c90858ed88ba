/*
 * Plays one session through GameDriver's key taps and checks the game's state after each step. The
 * tests run in name order and share the static canvas. The first test starts the emulator and
 * plays, the second quits that game and loses a new one, and the third finishes the name entry
 * that the second leaves on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The two abilities; game over, its results and name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest
{
    /**
     * Set only by the first test; the later tests depend on the screen their predecessor leaves
     * behind.
     */
    private static ChaosEngineCanvas canvas;

    @Test
    public void test1BothAbilitiesSpendOneAmmoEach() throws Exception
    {
        canvas = GameDriver.toMenu();
        GameScreen2 game = GameDriver.newGame(0);
        Entity a = game.playerA;
        Entity b = game.playerB;
        assertEquals(20, a.specialType);
        assertEquals(21, b.specialType);
        // One SPECIAL tap fires A's ability and must cost one ammo, leaving 2.
        GameDriver.tap(GameDriver.SPECIAL);
        assertEquals(2, a.ammo);
        assertTrue("the quake runs", game.quakeActive);
        assertTrue("A's token blinks", game.playerAPowerFlash);
        // Thirty frames let the quake and the flash end; after that, no listed entity may keep
        // typeId 35.
        GameDriver.frames(30);
        assertFalse(game.quakeActive);
        assertFalse(game.playerAPowerFlash);
        for (Entity e = Entity.firstEntity; e != null; e = e.nextEntity)
        {
            assertTrue("the quake fells every unit", e.typeId != 35);
        }

        // Counts shots before the partner key is held for one frame, so the burst's new shots can
        // be measured.
        int shots = Entity.shotCount;
        canvas.keyPressed(GameDriver.PARTNER);
        GameDriver.frames(1);
        canvas.keyReleased(GameDriver.PARTNER);
        GameDriver.waitFor(() -> b.ammo == 2, 1000);
        assertTrue("eight burst shots", Entity.shotCount >= shots + 7);
        // Two taps take A's ammo from 2 to 1 to 0, so the later tap must start nothing.
        GameDriver.tap(GameDriver.SPECIAL);
        GameDriver.tap(GameDriver.SPECIAL);
        assertEquals(0, a.ammo);
        GameDriver.frames(30);
        GameDriver.tap(GameDriver.SPECIAL);
        assertEquals(0, a.ammo);
        assertFalse("no ammo, no quake", game.quakeActive);
    }

    @Test
    public void test2LosingTheLastLifeEndsTheGame()
    {
        GameDriver.quitGame();
        GameScreen2 game = GameDriver.newGame(1);
        Entity a = game.playerA;
        // B fells the first unit; A, on its last life, walks into the gunner's fire.
        GameDriver.waitFor(() -> game.playerB.score > 0, 20000);
        // With lives at 0 the next death is the last one, and it leaves lives at -1.
        a.lives = 0;
        // Only the first walk must arrive; A may die during the second.
        assertTrue(GameDriver.walkTo(368, 250));
        GameDriver.walkTo(368, 150);
        GameDriver.waitFor(() -> a.isDead, 20000);
        assertEquals(-1, a.lives);
        GameDriver.untilStage(10);
        assertTrue(game.gameOver);
        assertEquals(GameDriver.text(47), game.hudText);
        GameDriver.untilStage(7);
        assertTrue(game.gameOver);
        // A table with a tie: the new score ranks below the one already there.
        int score = game.playerA.score + game.playerB.score;
        // Ties the second row, so the new score must rank below it and land in row 2.
        canvas.highScores[0] = score + 100;
        canvas.highScores[1] = score;
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 7 && !canvas.overlayShown && !canvas.transitioning, 5000);
        assertEquals(score, game.finalScore);
    }

    @Test
    public void test3NameEntryCyclesCharactersAndInsertsTheScore()
    {
        // Reflection returns the canvas's own array, so later taps show up in it.
        char[] name = (char[]) GameDriver.field(canvas, "nameChars");
        assertEquals("AAAAA", new String(name));
        // UP steps back through A-Z, space, 0-9 and wraps: from 'A' to '9', nine more taps to '0',
        // then ' ', then 'Z'.
        GameDriver.tap(GameDriver.UP);
        assertEquals('9', name[0]);
        for (int i = 0; i < 9; i++) GameDriver.tap(GameDriver.UP);
        assertEquals('0', name[0]);
        GameDriver.tap(GameDriver.UP);
        assertEquals(' ', name[0]);
        GameDriver.tap(GameDriver.UP);
        assertEquals('Z', name[0]);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(' ', name[0]);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals('0', name[0]);
        // LEFT at the first cell stays there; RIGHT then moves to cell 1, where DOWN turns 'A'
        // into 'B'.
        GameDriver.tap(GameDriver.LEFT);
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals('B', name[1]);
        for (int i = 0; i < 5; i++) GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals("the cursor stops at the last cell", "0BAAB", new String(name));
        // After FIRE, the tied row 1 keeps its score and the new entry lands in row 2.
        int score = canvas.highScores[1];
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> canvas.state == 3 && !canvas.transitioning, 5000);
        assertEquals(score, canvas.highScores[1]);
        assertEquals(score, canvas.highScores[2]);
        assertEquals("0BAAB", canvas.highScoreNames[2]);
        assertEquals("AAA", canvas.highScoreNames[3]);
        assertEquals("0BAAB", ChaosEngineCanvas.lastName);
    }
}
