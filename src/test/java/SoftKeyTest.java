/*
 * Builds a copy of game.jad with ms-skPos set to 1, starts the game from it and checks that the
 * soft keys trade roles. The right key then leaves the intro and selects in the menu, while the
 * left key goes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The menus with ms-skPos=1: the soft keys swap sides, and their key bits swap too. */
public class SoftKeyTest
{
    @Test
    public void softKeysSwapWithSkPos() throws Exception
    {
        File jad = new File("target/left-handed.jad");
        // The copy is written under target, so game.jad itself, which other tests launch, keeps
        // ms-skPos 0.
        Files.writeString(jad.toPath(), Files.readString(new File("game.jad").toPath()).replace("ms-skPos: 0", "ms-skPos: 1"));
        ChaosEngineCanvas canvas = GameDriver.start(jad.getPath(), false);
        assertTrue(canvas.leftHanded);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> canvas.state == 5, 5000);
        GameDriver.frames(3);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        // With the default setting the left soft key skips the intro; here it must leave state 5
        // unchanged.
        assertEquals("the left key no longer skips", 5, canvas.state);
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 3 && !canvas.transitioning, 5000);
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> !canvas.transitioning && canvas.menuDepth == 1, 5000);
        assertSame("the right key selects", canvas.recordsMenuItems, canvas.currentMenu);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> !canvas.transitioning && canvas.menuDepth == 0, 5000);
        assertSame("the left key goes back", canvas.mainMenuItems, canvas.currentMenu);
    }
}
