/*
 * Tests brick rules by calling LevelMap.interact directly under the Game.class lock while the
 * running game's own ticks carry on. Each test first loads a level through Emulator. Effects that
 * unfold over time, such as chains, bombs, blasts and timers, are checked by polling with
 * Emulator.waitFor until the expected tiles, queue or timer state appears. Results are read back
 * through tileAt, the items and timers arrays, the score and the frame delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each rule is met as a ball meets a brick: LevelMap.interact at map coordinates (levels start
 * at row 2), while the Game's own ticks drive the queue, bombs, blasts and timers.
 */
public class BrickRulesTest {
    /**
     * The lock keeps a tick from running in the middle of the call.
     */
    private static int hit(int x, int y) {
        synchronized (Game.class) {
            return Game.levelMap.interact(x, y, false, 0, false, true);
        }
    }

    private static byte tile(int x, int y) {
        synchronized (Game.class) {
            return Game.levelMap.tileAt(x, y);
        }
    }

    @Test
    public void twoHitDurableDirectionalAndGrowingBricks() {
        Emulator.level(3);
        hit(0, 2);
        assertEquals(6, tile(0, 2));
        hit(0, 2);
        assertEquals(0, tile(0, 2));
        assertEquals(900, Game.score);
        hit(6, 2);
        assertEquals(11, tile(6, 2));
        hit(6, 2);
        assertEquals(6, tile(6, 2));
        // With the third argument true, a single call clears tile (9,2) and returns 1.
        synchronized (Game.class) {
            assertEquals(1, Game.levelMap.interact(9, 2, true, 0, false, false));
        }
        assertEquals(0, tile(9, 2));
        // The loop makes 24 hits (i from 1 to 24). Each one returns 4 and leaves the brick in
        // place; the 25th hit clears it.
        for (int i = 1; i < 25; i++) {
            assertEquals(4, hit(5, 3));
        }
        assertEquals(4, tile(5, 3));
        hit(5, 3);
        assertEquals(0, tile(5, 3));

        Emulator.level(4);
        // 12 breaks from the left, 13 from the right, 14 from above and 15 from below
        int[][] sides = { { 1, 0 }, { 0, 1 }, { 2, 0 }, { 0, 2 } };
        for (int x = 0; x < 4; x++) {
            synchronized (Game.class) {
                assertEquals(4, Game.levelMap.interact(x, 2, false, sides[x][0], false, true));
                assertEquals(12 + x, Game.levelMap.tileAt(x, 2));
                Game.levelMap.interact(x, 2, false, sides[x][1], false, true);
                assertEquals(0, Game.levelMap.tileAt(x, 2));
            }
        }
        synchronized (Game.class) {
            // The cell at (0,4) empties while the count of non-empty tiles stays the same, so
            // another cell must have been filled in its place.
            int before = Emulator.tiles();
            Game.levelMap.interact(0, 4, false, 0, false, true);
            assertEquals(before, Emulator.tiles());
            assertEquals(0, Game.levelMap.tileAt(0, 4));
        }
    }

    @Test
    public void aChainBrickSetsOffItsNeighboursThroughTheQueue() {
        Emulator.level(3);
        hit(3, 3);
        Emulator.waitFor("the chain", () -> tile(0, 3) == 0 && tile(0, 2) == 0 && tile(0, 4) == 0);
        assertEquals(0, tile(4, 2));
        assertEquals(4, tile(5, 3));
        for (int x = 7; x < 11; x++) {
            assertEquals(3, tile(x, 3));
        }
        Emulator.waitFor("the effects dropped", () -> {
            synchronized (Game.class) {
                return java.util.Arrays.asList(Game.effects).stream().allMatch(s -> s == null);
            }
        });
    }

    @Test
    public void aChainStartedNearTheQueueWrapClearsAllItsBricksAndScoresEachOnce() {
        Emulator.level(3);
        int score = Game.score;
        synchronized (Game.class) {
            // Setting head equal to tail keeps the queue empty but moves where the chain's entries
            // are written, starting at index 249.
            LevelMap.chainHead = LevelMap.chainTail = 249;
            hit(3, 3);
        }
        Emulator.waitFor("the chain's end", () -> {
            synchronized (Game.class) {
                return LevelMap.chainHead == LevelMap.chainTail;
            }
        });
        for (int x = 0; x < 5; x++) {
            for (int y = 2; y < 5; y++) {
                assertEquals(0, tile(x, y));
            }
        }
        // 14 bricks at 150 points each come to 2100, which shows that each brick was scored only
        // once.
        assertEquals(score + 14 * 150, Game.score);
    }

    @Test
    public void bombsGoOffWhenAllAreArmedOrTheTriggerIsHit() {
        Emulator.level(4);
        hit(0, 3);
        assertEquals(19, tile(0, 3));
        hit(1, 5);
        assertEquals(28, tile(1, 5));
        hit(5, 5);
        Emulator.waitFor("the armed bomb", () -> tile(0, 3) == 0);
        assertEquals(18, tile(2, 3));
        for (int x = 2; x < 11; x += 2) {
            hit(x, 3);
        }
        Emulator.waitFor("every bomb", () -> tile(2, 3) + tile(4, 3) + tile(6, 3) + tile(8, 3) + tile(10, 3) == 0);
        // Six bombs at 300 points each come to at least 1800.
        assertTrue(Game.score >= 6 * 300);
    }

    @Test
    public void aBlastTurnsItemsIntoBricksAndASweepClearsItsRow() {
        Emulator.level(5);
        hit(4, 3);
        Emulator.waitFor("the blast", () -> LevelMap.pendingKind < 0);
        byte[] kinds = { 1, 2, 23, 3, 12, 13, 14, 15 };
        for (int x = 0; x < kinds.length; x++) {
            assertEquals(kinds[x], tile(x, 2));
        }
        assertEquals(0, tile(1, 3));
        byte[][] capsules = { { 8, 0, 14 }, { 9, 0, 13 }, { 10, 0, 8 }, { 0, 1, 6 } };
        for (byte[] c : capsules) {
            // Each row gives a column, an item row and the expected item. The tile is read at row
            // + 2 while items is indexed from row 0, because levels start at row 2.
            assertEquals(9, tile(c[0], c[1] + 2));
            assertEquals(c[2], Game.levelMap.items[c[0]][c[1]]);
        }
        assertEquals(40, Game.levelMap.items[6][1]);
        hit(5, 5);
        Emulator.waitFor("the sweep", () -> LevelMap.pendingKind < 0);
        for (int x = 0; x < 11; x++) {
            assertEquals(0, tile(x, 5));
        }
    }

    @Test
    public void timerBricksCycleAndOnlyAFinal27Clears() {
        Emulator.level(6);
        hit(0, 2);
        hit(0, 2);
        hit(1, 2);
        int[] timers = Game.levelMap.timers;
        assertEquals(-1, timers[2]);
        Emulator.waitFor("a reroll", () -> tile(0, 2) != 25);
        Emulator.waitFor("the last stage", () -> {
            synchronized (Game.class) {
                if (timers[0] <= 70 || timers[0] >= 80) {
                    return false;
                }
                // tiles[x][0] is the cell that tileAt reads at (x, 2). Forcing 27 and 26 here lets
                // the test check that only the 27 clears.
                Game.levelMap.tiles[0][0] = 27;
                Game.levelMap.tiles[1][0] = 26;
                return true;
            }
        });
        int score = Game.score;
        Emulator.waitFor("the timers' end", () -> timers[0] < 0 && timers[1] < 0);
        assertEquals(0, tile(0, 2));
        assertEquals(26, tile(1, 2));
        // Only the tile that ended as 27 clears, for 1500 points; the 26 stays.
        assertEquals(score + 1500, Game.score);
    }

    @Test
    public void aBonusLevelFixesTheBallSpeedAndShortensTheTick() {
        Emulator.level(7);
        assertTrue(LevelMap.hasBonus);
        assertEquals(70, Game.frameDelay);
        assertEquals(1408, Game.bouncers[0].speed);
        Emulator.level(0);
        assertFalse(LevelMap.hasBonus);
        assertEquals(100, Game.frameDelay);
    }
}
