/*
 * Acts as the MIDlet's entry point. startApp creates the Game canvas only the first time and then
 * shows it, pauseApp pauses play, and destroyApp stops both the frame loop and UpdateThread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSBB extends MIDlet {
    public static GloftSBB instance;
    private Game game;

    protected void startApp() {
        instance = this;
        if (game == null) {
            game = new Game();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
        Game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        Game.gameRunning = false;
        UpdateThread.stop();
    }

    /**
     * Ends the MIDlet; the title's exit choice comes here.
     */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
