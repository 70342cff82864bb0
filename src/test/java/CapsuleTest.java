/*
 * Tests capsules from a running game: each one is dropped onto the paddle with Game.dropItem, the
 * test waits until every slot is empty, and then checks the effect under the Game.class lock.
 * Power-ups are checked through the paddle's lane index and flags and the balls' kind, size and
 * count. Missed capsules are shown to fall off the field, including through a pause. Fire is then
 * driven both with direct ticks and with key presses to use the pull, the catch and the laser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CapsuleTest {
    private static boolean noCapsules() {
        synchronized (Game.class) {
            for (Sprite2 c : Game.capsules) {
                if (c != null) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Drops a capsule of this kind onto the paddle and waits until it is caught. */
    private static void catchCapsule(int kind, BooleanSupplier effect) {
        synchronized (Game.class) {
            // The capsule starts 6 px left of the paddle and 1 px above lanePos, so it is caught
            // almost at once.
            Game.dropItem(kind, Game.player.position - (6 << 8), Game.player.lanePos - 256);
        }
        Emulator.waitFor("capsule " + kind, CapsuleTest::noCapsules);
        synchronized (Game.class) {
            assertTrue("capsule " + kind, effect.getAsBoolean());
        }
    }

    /** Sends the ball from the paddle up into the field. */
    private static Bouncer freeBall() {
        synchronized (Game.class) {
            Bouncer ball = Game.player.heldBall;
            Game.player.heldBall = null;
            ball.y = 120 << 8;
            ball.dx = 256;
            ball.dy = -ball.speed;
            return ball;
        }
    }

    @Test
    public void aCaughtCapsuleChangesThePaddleOrTheBalls() {
        Emulator.play();
        // Kind k becomes frame 1 + k % 8. Kind 1 gives frame 2, a wider paddle, so the lane index
        // goes from 2 to 3; kind 2 gives frame 3 and narrows it back to 2.
        catchCapsule(1, () -> Game.player.laneIndex == 3);
        catchCapsule(2, () -> Game.player.laneIndex == 2);
        catchCapsule(3, () -> (Game.player.flags & 8) != 0);
        // Kind 6 gives frame 7, the big ball 0xC00 with half size 0x600; kind 7 gives frame 8, the
        // fire ball.
        catchCapsule(6, () -> Game.bouncers[0].kind == 0xC00 && Game.bouncers[0].halfSize == 0x600);
        catchCapsule(7, () -> Game.bouncers[0].kind == 0xC01);
        // Kind 8 gives frame 1, which duplicates only balls that are not held, so the ball is
        // freed first.
        Bouncer ball = freeBall();
        catchCapsule(8, () -> Game.ballCount == 2 && Game.bouncers[1].dx == -ball.dx);
    }

    @Test
    public void aMissedCapsuleFallsOffAndIsDropped() {
        Emulator.play();
        synchronized (Game.class) {
            // Kinds 0 and 30 drop nothing, while kind 1 fills a slot.
            Game.dropItem(0, 20 << 8, 150 << 8);
            Game.dropItem(30, 20 << 8, 150 << 8);
            assertTrue(noCapsules());
            Game.dropItem(1, 20 << 8, 150 << 8);
            assertTrue(!noCapsules());
        }
        Emulator.waitFor("the capsule off the field", CapsuleTest::noCapsules);
        // The lane index is still 2, so the missed capsule applied no effect.
        assertEquals(2, Game.player.laneIndex);

        // one that passed row 187 as play paused stays below the field through the pause
        Sprite2 c;
        synchronized (Game.class) {
            Game.dropItem(1, 20 << 8, 190 << 8);
            c = Game.capsules[0];
            Game.pause();
        }
        for (int i = 0; i < 40; i++) {
            Emulator.canvas.repaint();
            Emulator.canvas.serviceRepaints();
        }
        assertTrue((c.posY >> 8) > 204);
    }

    @Test
    public void fireUsesThePullTheCatchAndTheLaser() {
        Emulator.play();
        Bouncer ball = freeBall();
        catchCapsule(5, () -> (Game.player.flags & 16) != 0);
        synchronized (Game.class) {
            // in the far top corner, above the bricks, moving away; its squared distance to the
            // paddle passes the int range
            ball.x = 20 << 8;
            ball.y = 24 << 8;
            ball.dx = ball.dy = -512;
            Game.player.position = 145 << 8;
            // Holding the lock while calling updateFrame runs exactly one tick with fire pressed.
            // The release afterwards cannot undo the keyHit that tick has already consumed.
            Emulator.canvas.keyPressed(Canvas.KEY_NUM5);
            Game.updateFrame();
            Emulator.canvas.keyReleased(Canvas.KEY_NUM5);
            assertTrue("the ball turned to the paddle", ball.dx > 0 && ball.dy > 0);
            assertEquals(9, Racer.penaltyTimer);
            // back over the paddle, falling onto it
            ball.x = Game.player.position;
            ball.y = 120 << 8;
            ball.dx = 0;
        }
        catchCapsule(4, () -> (Game.player.flags & 2) != 0);
        Emulator.waitFor("the caught ball", () -> Game.player.heldBall == ball);
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor("the released ball", () -> Game.player.heldBall == null && ball.dy < 0);

        catchCapsule(3, () -> (Game.player.flags & 8) != 0);
        int bricks = Emulator.tiles();
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.waitFor("the recoil", () -> Game.player.bounceOffset != 0);
        // 44800 is 175 << 8, the paddle's resting lanePos.
        Emulator.waitFor("the paddle at rest", () -> Game.player.bounceOffset == 0 && Game.player.lanePos == 44800);
        Emulator.waitFor("a brick broken by a marker", () -> Emulator.tiles() < bricks);
    }
}
