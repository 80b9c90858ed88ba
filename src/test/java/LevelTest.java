/*
 * Drives one level of a new game through four tests that must run in name order, because they
 * share the static game, A's position and the entities left by earlier tests. Each test steers
 * player A with the driver's key and walk helpers, then reads entity fields and game counters to
 * check what the level did. The last test reaches the results stage and moves on to level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A whole level and its results: pickups, the zone that wakes a group, the rock pole, the node,
 * the exit and the results, then the next level directly.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
    /**
     * Set by the first test and reused by the later ones, which expect A to stand where the
     * previous test left it.
     */
    private static GameScreen2 game;

    /**
     * Walks the entity list from its head and returns the first entity of the given type within 15
     * pixels of the point on both axes, or null when none matches. The tolerance finds an entity
     * near its placed position even after it has shifted a little.
     */
    private static Entity find(int typeId, int x, int y)
    {
        for (Entity e = Entity.firstEntity; e != null; e = e.nextEntity)
        {
            if (e.typeId == typeId && Math.abs(e.pixelX - x) < 16 && Math.abs(e.pixelY - y) < 16) return e;
        }

        return null;
    }

    @Test
    public void test1ShotsFlyTheirRangeAndPickupsGiveTheirDue() throws Exception
    {
        GameDriver.toMenu();
        game = GameDriver.newGame(0);
        Entity a = game.playerA;
        // walkTo returns false when A does not arrive, so each walk is asserted before the test
        // relies on A's position.
        assertTrue(GameDriver.walkTo(200, 336));
        GameDriver.hold(GameDriver.RIGHT, 1);
        GameDriver.hold(GameDriver.FIRE, 2);
        // Searches back from the tail for the newest type 110 entity whose parent is A, which is
        // the one the fire press just created.
        Entity shot = Entity.lastEntity;
        while (shot != null && (shot.typeId != 110 || shot.parent != a)) shot = shot.prevEntity;
        assertNotNull(shot);
        int lastX = shot.pixelX;
        // An entity still in the list either has a successor or is the tail. Once it is unlinked
        // both checks fail, so the loop ends with lastX holding its last position.
        while (shot.nextEntity != null || shot == Entity.lastEntity)
        {
            lastX = shot.pixelX;
            GameDriver.frames(1);
        }

        // The range is the table value at index 1 for weapon 0, level 0, in 32-pixel tiles. The
        // flight must end within the last 12 pixels of that distance; for example, a value of 5
        // gives 160 and allows 149 to 160 pixels.
        int range = Entity.weaponLevels[0][0][1] * 32;
        assertTrue("flew " + (lastX - a.pixelX), lastX - a.pixelX <= range && lastX - a.pixelX > range - 12);

        assertEquals(0, a.weaponLevel);
        // The pickup on this tile matches A's weapon, so it raises the level to 1 and sets the
        // parameter from index 2 of that level's row.
        assertTrue(GameDriver.walkTo(304, 368));
        assertEquals("a weapon of A's own raises its level", 1, a.weaponLevel);
        assertEquals(Entity.weaponLevels[0][1][2], a.weaponParam);
        // Ammo is sampled before the next pickup so the assertion counts exactly one added.
        int ammo = a.ammo;
        assertTrue(GameDriver.walkTo(432, 368));
        assertEquals(ammo + 1, a.ammo);
    }

    @Test
    public void test2TheNodeCountsDownAndTheZoneWakesItsGroup()
    {
        // The entity starts in state 99, which the zone later clears to 0.
        Entity hidden = find(65, 176, 48);
        assertEquals(99, hidden.state);
        assertEquals(1, game.nodeCount);
        // The walk takes A across the level's only node, so the count drops from 1 to 0 and the
        // type 63 entity on that tile switches to state 1.
        assertTrue(GameDriver.walkTo(272, 368) && GameDriver.walkTo(272, 272));
        assertEquals(0, game.nodeCount);
        assertEquals(1, find(63, 272, 272).state);
        assertTrue(GameDriver.walkTo(112, 272) && GameDriver.walkTo(112, 176));
        assertEquals("the zone in the gap woke group 5", 0, hidden.state);
        Entity a = game.playerA;
        // A stops beside the hidden entity and is set to 10 hp so the gain from touching it can be
        // measured: two frames to the right give 12.
        assertTrue(GameDriver.walkTo(112, 48) && GameDriver.walkTo(158, 48));
        a.hp = 10;
        GameDriver.hold(GameDriver.RIGHT, 2);
        assertEquals(10 + 2, a.hp);
        // Taken means unlinked: it has no successor and is not the tail.
        assertTrue("taken", hidden.nextEntity == null && hidden != Entity.lastEntity);
        // Restores full health so the later tests start unhurt.
        a.hp = a.maxHp;
    }

    @Test
    public void test3TheRockPoleFallsToShots()
    {
        // The type 62 entity starts in state 0 and reaches state 5 after enough hits.
        Entity pole = find(62, 176, 112);
        assertEquals(0, pole.state);
        assertTrue(GameDriver.walkTo(208, 48) && GameDriver.walkTo(208, 112));
        // Ten frames left against the pole must leave A right of x 192, the edge of the pole's
        // tile.
        GameDriver.hold(GameDriver.LEFT, 10);
        assertTrue("the pole blocks its tile", game.playerA.pixelX > 192);
        // Forty frames of fire bring the pole to state 5, and the same walk left then passes x
        // 192.
        GameDriver.hold(GameDriver.FIRE, 40);
        assertEquals(5, pole.state);
        GameDriver.hold(GameDriver.LEFT, 10);
        assertTrue("the fallen pole lets A by", game.playerA.pixelX < 192);
    }

    @Test
    public void test4TheExitEndsTheLevelWithItsResults()
    {
        Entity a = game.playerA;
        Entity b = game.playerB;
        assertTrue(GameDriver.walkTo(208, 112) && GameDriver.walkTo(368, 112));
        // This walk may stop short because the exit ends the level, so its result is not asserted.
        GameDriver.walkTo(432, 60);
        // The statistics read below are those of the results stage. They are reset once the next
        // level starts, as the last two asserts check.
        GameScreen2 results = GameDriver.untilStage(7);
        assertFalse(results.gameOver);
        assertTrue(a.shots > 0 && a.hits > 0);
        assertTrue(b.shots > 0 && b.kills > 0);
        // Checks both ways that B having kills goes with a score of at least 25.
        assertEquals(b.kills > 0 ? true : false, b.score >= 25);
        assertTrue(b.gold > 125);
        // The left soft key on the results leads straight to stage 5 of level 1.
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.untilStage(5);
        assertEquals("the next level directly", 1, game.level);
        assertEquals(0, a.shots);
        assertEquals(0, b.hits);
    }
}
