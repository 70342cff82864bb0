/*
 * Plays a level through the Emulator helper and checks that a released ball breaks a brick and
 * scores, that held keys move the paddle, that a lost ball is replaced while its shot in flight
 * hits nothing, that clearing levels moves on and that the last one ends on the title, and
 * pausing. Game state is read and written under the Game class lock, and Emulator.waitFor polls
 * each condition until it holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    @Test
    public void aReleasedBallBreaksABrickAndScores() {
        Emulator.play();
        int bricks = Emulator.tiles();
        // Key 5 releases the ball; a score above 0 signals a broken brick, and the tile count is
        // then compared under the lock.
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor("a broken brick", () -> Game.score > 0);
        synchronized (Game.class) {
            assertTrue(Emulator.tiles() < bricks);
        }
    }

    @Test
    public void theHeldKeysSteerThePaddle() {
        Emulator.play();
        int start = Game.player.position;
        // keyPressed with no release keeps the key held, so the paddle moves until its left edge
        // reaches 11 << 8, which the wait's label calls the left wall.
        Emulator.canvas.keyPressed(Canvas.KEY_NUM4);
        Emulator.waitFor("the paddle at the left wall", () -> Game.player.getLeftEdge() == 11 << 8);
        Emulator.canvas.keyReleased(Canvas.KEY_NUM4);
        assertTrue(Game.player.position < start);
    }

    @Test
    public void aFallenBallPutsANewBallOnThePaddle() {
        Emulator.play();
        Bouncer fallen = Game.bouncers[0];
        synchronized (Game.class) {
            // Flag 8 and lane 4 are set first so the checks after the new ball can see them reset
            // to 0 and 2.
            Game.player.addFlags(8);
            Game.player.laneIndex = 4;
        }
        // fire releases the ball and fires a shot; the ball falls while the shot is in flight
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor("a shot", () -> {
            synchronized (Game.class) {
                boolean shot = Racer.leftMarkerY[0] > 0 || Racer.rightMarkerY[0] > 0;
                if (shot) {
                    // The ball is moved down to y 210 << 8 only once a shot marker is above 0, so
                    // it falls while the shot is still in flight.
                    fallen.y = 210 << 8;
                }
                return shot;
            }
        });
        Emulator.waitFor("a new ball", () -> Game.player.heldBall != null && Game.player.heldBall != fallen);
        assertEquals(1, Game.ballCount);
        assertNotSame(fallen, Game.bouncers[0]);
        assertEquals(0, Game.player.flags);
        assertEquals(2, Game.player.laneIndex);
        int bricks = Emulator.tiles();
        // held fire moves a shot that is still in flight; the lost ball's shot must not hit
        Emulator.canvas.keyPressed(Canvas.KEY_NUM5);
        // Fire is held until both markers are below 0, and an unchanged tile count then shows the
        // old shot broke nothing.
        Emulator.waitFor("no shot in flight", () -> {
            synchronized (Game.class) {
                return Racer.leftMarkerY[0] < 0 && Racer.rightMarkerY[0] < 0;
            }
        });
        Emulator.canvas.keyReleased(Canvas.KEY_NUM5);
        assertEquals(bricks, Emulator.tiles());
    }

    @Test
    public void aClearedLevelLoadsTheNextAndTheLastEndsOnTheTitle() {
        Emulator.play();
        synchronized (Game.class) {
            // Zeroing every column and marking the map dirty clears the level, so level index 1
            // must load with tiles.
            for (byte[] column : Game.levelMap.tiles) {
                java.util.Arrays.fill(column, (byte) 0);
            }
            LevelMap.dirty = true;
        }
        Emulator.waitFor("level 2", () -> Game.level == 1 && Emulator.tiles() > 0);
        synchronized (Game.class) {
            // An index equal to the number of level offsets is one past the last level, which must
            // end on the title.
            Game.startLevel(Game.levelOffsets.length);
        }
        Emulator.waitFor("the title", () -> Game.phase == Game.TITLE);
    }

    @Test
    public void pauseHoldsPlayUntilAKey() {
        Emulator.play();
        // pauseApp sets phase 25 at once, so it is checked without a wait; any key, here 1, brings
        // back phase 24.
        GloftSBB.instance.pauseApp();
        assertEquals(25, Game.phase);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor("play again", () -> Game.phase == 24);
    }
}
