/**
 * One placed view of a Screen's sprite set. Positions are in 1/256 px; draw paints the set frame
 * and animate plays animation state, frame by frame, on Screen.graphics.
 */
public final class Sprite {
    public int state;
    public int frame;
    public boolean resetFrame;

    private Screen screen;
    private int x;
    private int y;
    private int fixedFrame;
    private int timer;

    public Sprite(Screen s) {
        screen = s;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final void setFrame(int f) {
        fixedFrame = f;
    }

    public final int getFrameWidth() {
        // Sets the shared Screen's frameIndex as a side effect.
        screen.frameIndex = fixedFrame;
        return screen.getWidth();
    }

    public final int getFrameHeight() {
        screen.frameIndex = fixedFrame;
        return screen.getHeight();
    }

    public final void draw(int camX, int camY, int transform, boolean flag) {
        // Positions are in 1/256 px, while camX and camY are in whole px.
        screen.drawFrame(Screen.graphics, fixedFrame, (x >> 8) - camX, (y >> 8) - camY, transform, 0, 0);
    }

    /**
     * With advance, each frame stays for its spec value in calls, and the last one wraps to 0.
     */
    public final void animate(int camX, int camY, int transform, boolean advance) {
        screen.drawSpecFrame(Screen.graphics, state, frame, (x >> 8) - camX, (y >> 8) - camY, transform, 0, 0);
        // timer counts calls. Past the group's last frame, the frame wraps to 0.
        if (advance && --timer <= 0) {
            if (++frame >= screen.getGroupSize(state)) {
                frame = 0;
            }
            timer = screen.getSpecValue(state, frame);
        }
    }

    public final void setState(int s) {
        // Setting the same state again keeps the running frame unless resetFrame is set.
        if (s != state || resetFrame) {
            state = s;
            frame = 0;
            timer = screen.getSpecValue(s, 0);
        }
    }
}
