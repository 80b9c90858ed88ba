/*
 * Checks player movement, the partner's behaviour, the fire rate and the HUD pixels in one level-0
 * game started once for the class. The tests share that game and A's position. Each test moves A
 * or reads its state through the driver before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The players in a level: A under the keys, B by the computer, the HUD; walls and layers. */
public class PlayTest
{
    private static GameScreen2 game;

    @BeforeClass
    public static void start() throws Exception
    {
        GameDriver.toMenu();
        game = GameDriver.newGame(0);
    }

    /** Holds a key and returns how far A moved, as {dx, dy}. */
    private static int[] walk(int key, int frames)
    {
        int x = game.playerA.pixelX;
        int y = game.playerA.pixelY;
        GameDriver.hold(key, frames);
        return new int[] {game.playerA.pixelX - x, game.playerA.pixelY - y};
    }

    @Test
    public void playerAWalksEightWaysAndStopsAtWalls()
    {
        assertEquals(0, game.level);
        assertTrue(GameDriver.walkTo(200, 336));
        // Each row holds a key and the expected signs of dx and dy. The row index is also the
        // direction value A must take, going clockwise from up.
        int[][] keys = {{GameDriver.UP, 0, -1}, {Canvas.KEY_NUM3, 1, -1}, {GameDriver.RIGHT, 1, 0}, {Canvas.KEY_NUM9, 1, 1},
                {GameDriver.DOWN, 0, 1}, {Canvas.KEY_NUM7, -1, 1}, {GameDriver.LEFT, -1, 0}, {Canvas.KEY_NUM1, -1, -1}};
        for (int direction = 0; direction < 8; direction++)
        {
            int[] moved = walk(keys[direction][0], 4);
            assertEquals("direction " + direction, direction, game.playerA.direction);
            assertEquals("dx " + direction, keys[direction][1], Integer.signum(moved[0]));
            assertEquals("dy " + direction, keys[direction][2], Integer.signum(moved[1]));
        }

        // The left wall is column 0; A's hitbox starts 8 pixels left of its centre.
        walk(GameDriver.LEFT, 80);
        // Column 0 ends at x 32, and the hitbox reaches 8 pixels left of A's centre, so A stops
        // with its centre at 40 to 43. Ten more frames left move it 0 pixels.
        assertTrue("at the wall: " + game.playerA.pixelX, game.playerA.pixelX >= 40 && game.playerA.pixelX < 44);
        int[] moved = walk(GameDriver.LEFT, 10);
        assertEquals(0, moved[0]);
    }

    @Test
    public void partnerFollowsAndFiresAtUnits()
    {
        assertTrue(GameDriver.walkTo(80, 368));
        GameDriver.frames(40);
        assertTrue(GameDriver.walkTo(430, 368));
        GameDriver.frames(60);
        Entity b = game.playerB;
        // The gap is the sum of the x and y distances. After A walks right and waits 60 frames, B
        // must be within 120 pixels and must have fired.
        int gap = Math.abs(b.pixelX - game.playerA.pixelX) + Math.abs(b.pixelY - game.playerA.pixelY);
        assertTrue("B came along: " + gap, gap < 120);
        assertTrue("B fired", b.shots > 0);
    }

    @Test
    public void playerAFiresWithTheWeaponsDelay()
    {
        int shots = game.playerA.shots;
        GameDriver.hold(GameDriver.FIRE, 40);
        int fired = game.playerA.shots - shots;
        // The delay is the weapon level's value at index 0 less the character stat at [0][4][0],
        // with a floor of 1 frame. Over 40 frames about 40 / delay shots fire, within 2 either
        // way; for example, a delay of 8 expects 3 to 7.
        int delay = Math.max(1, Entity.weaponLevels[game.playerA.weaponIndex][game.playerA.weaponLevel][0] - Entity.characterStats[0][4][0]);
        assertTrue("fired " + fired, fired >= 40 / delay - 2 && fired <= 40 / delay + 2);
    }

    @Test
    public void hudShowsBothPlayers() throws Exception
    {
        // Paints the game into a 240 by 320 image and samples pixels on the row 19 below the view
        // and the row under it.
        Image image = Image.createImage(240, 320);
        Graphics graphics = image.getGraphics();
        game.paint(graphics);
        int[] pixel = new int[1];
        int y = game.viewHeight + 19;
        // A's first health third and B's, both full; then A's first ammo pip.
        image.getRGB(pixel, 0, 1, 25, y + 1, 1, 1);
        // The mask drops the alpha byte before the RGB is compared. B's bar is sampled 25 pixels
        // in from x 136, as A's is from x 0.
        assertEquals(0x008200, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 104 + 32 + 25, y + 1, 1, 1);
        assertEquals(0x008200, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 102, y, 1, 1);
        assertEquals(14192712, pixel[0] & 0xffffff);
    }
}
