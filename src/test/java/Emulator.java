import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;

/**
 * Starts GloftSBB once in MicroEmulator's Headless host, as the program runs, and drives its
 * Game canvas with keys. Changes to game state are made under the lock that ticks and paints hold.
 */
final class Emulator {
    static Game canvas;

    static synchronized void start() {
        // Started once per JVM; later tests reuse the running MIDlet.
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
                    "--propertiesjad", "src/test/resources/test.jad", "GloftSBB" });
            // loadProgress reaches 0 only after loading ends, so the canvas is ready here.
            waitFor("the title", () -> Game.loadProgress >= 0 && Game.phase == Game.TITLE);
            canvas = (Game) Display.getDisplay(GloftSBB.instance).getCurrent();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms for up to 60 s and fails the test on timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void press(int keyCode) {
        // Presses and releases back to back; keyHit keeps the tap for the next tick.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void title() {
        start();
        synchronized (Game.class) {
            // Runs under the lock so no tick runs halfway through the reset.
            Game.toTitle();
        }
    }

    /** Chooses "play" on the title; the new ball waits on the paddle. */
    static void play() {
        title();
        press(Canvas.KEY_NUM5);
        waitFor("play", () -> Game.phase == 24 && Game.player.heldBall != null);
    }

    /** Plays level index n with its ball on the paddle. */
    static void level(int n) {
        play();
        synchronized (Game.class) {
            Game.startLevel(n);
        }
    }

    static int tiles() {
        int count = 0;
        for (byte[] column : Game.levelMap.tiles) {
            for (byte tile : column) {
                count += tile != 0 ? 1 : 0;
            }
        }
        return count;
    }
}
