/*
 * Leaves the title idle until the demo starts on its own and releases its ball, then presses key
 * 1, which maps to K_BACK, and checks that the game returns to the title with no demo running and
 * a score of 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DemoTest {
    @Test
    public void anIdleTitlePlaysTheDemoUntilAKey() {
        Emulator.title();
        Emulator.waitFor("the demo", () -> Game.demoMode && Game.phase == 24);
        Emulator.waitFor("the ball released by itself", () -> Game.player.heldBall == null);
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.waitFor("the title", () -> Game.phase == Game.TITLE && !Game.demoMode);
        assertEquals(0, Game.score);
    }
}
