/*
 * Checks in one test that settings, the high-score table and a save slot written during play
 * survive a restart, and that loading the slot restores the level and both players. The test
 * starts from a cleared store. Player state is compared through the int arrays writeState returns,
 * captured before the restart and again after loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Saving, Load game and the stored settings: the slot is written after character select and at each
 * new level; settings, scores and slots survive a restart, and Load game restores the level and
 * both players.
 */
public class PersistenceTest
{
    private static int[] state(Entity player) throws Exception
    {
        // Writes to a discarded in-memory stream; only the returned array is compared.
        return player.writeState(new DataOutputStream(new ByteArrayOutputStream()));
    }

    @Test
    public void settingsScoresAndSlotsSurviveARestart() throws Exception
    {
        // The store is cleared first so every slot starts empty and the restart reads only what
        // this test wrote.
        GameDriver.clearStore();
        ChaosEngineCanvas canvas = GameDriver.toMenu(GameDriver.start("game.jad", true));
        GameDriver.choose(GameDriver.text(4));
        GameDriver.choose(canvas.currentMenu[0]);
        GameDriver.choose(canvas.currentMenu[1]);
        assertFalse(GameScreen.soundOn || GameScreen.effectsOn);
        GameDriver.back();

        GameScreen2 game = GameDriver.newGame(1);
        assertTrue("written after character select", canvas.slotSaved[1]);
        assertEquals(0, canvas.slotLevels[1]);
        // The top score is set directly on the canvas, so finding it after the restart shows it
        // was stored by then.
        canvas.highScores[0] = 1234;
        canvas.highScoreNames[0] = "TESTR";
        assertTrue(GameDriver.walkTo(272, 368) && GameDriver.walkTo(272, 250) && GameDriver.walkTo(368, 250));
        GameDriver.walkTo(368, 112);
        GameDriver.walkTo(432, 60);
        GameDriver.untilStage(7);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        // Waits for substage 1 or 3 of the new level, by which point the slot holds level 1.
        GameDriver.waitFor(() -> game.subStage == 1 || game.subStage == 3, 10000);
        assertEquals("written when the level starts", 1, canvas.slotLevels[1]);
        int[] a = state(game.playerA);
        int[] b = state(game.playerB);
        // Entries 2 and 3 of the two states must have sums above 0 and above 250, so that matching
        // after the load shows real state was kept.
        assertTrue("something to keep", a[2] + b[2] > 0 && a[3] + b[3] > 250);
        assertArrayEquals(a, canvas.slotDataA[1]);

        canvas = GameDriver.toMenu(GameDriver.restart());
        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.effectsOn);
        assertEquals(1234, canvas.highScores[0]);
        assertEquals("TESTR", canvas.highScoreNames[0]);
        GameDriver.choose(GameDriver.text(1));
        GameDriver.choose(GameDriver.text(8));
        assertEquals(GameDriver.text(10), canvas.currentMenu[0]);
        assertNotEquals(GameDriver.text(10), canvas.currentMenu[1]);
        // Slot 0 is empty, so choosing it shows page text 11 and nothing loads. Slot 1 is then
        // selected by index.
        GameDriver.choose(canvas.currentMenu[0]);
        assertSame(canvas.emptyItems, canvas.currentMenu);
        assertEquals(GameDriver.text(11), GameDriver.page());
        GameDriver.back();
        GameDriver.select(1);
        GameScreen2 loaded = GameDriver.untilStage(5);
        assertEquals(1, loaded.level);
        assertArrayEquals(a, state(loaded.playerA));
        assertArrayEquals(b, state(loaded.playerB));
    }
}
