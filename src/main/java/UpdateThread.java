/**
 * Runs game updates on a thread that the constructor starts. While the volatile running flag is
 * true, the thread polls Game.needsUpdate. Once the game is running and loadProgress is not
 * negative, it drops to minimum priority, yields, calls Game.updateFrame, swallows any exception
 * and clears needsUpdate. stop() ends the loop.
 */
public final class UpdateThread implements Runnable {
    public static volatile boolean running;

    public UpdateThread()
    {
        running = true;
        new Thread(this).start();
    }

    public static void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            if (Game.needsUpdate)   {
                if (Game.gameRunning && Game.loadProgress >= 0) /* Game started */
                {
                    try {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        Thread.yield();

                        if (Game.needsUpdate) {
                            Game.updateFrame();
                        }
                    }
                    catch (Exception e) {
                    }
                    Game.needsUpdate = false;
                }
            } else {
                Thread.yield();
            }
        }
    }
}
