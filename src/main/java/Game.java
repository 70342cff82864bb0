/*
 * Runs the game on one canvas whose static fields hold all play state. The constructor starts an
 * UpdateThread and the canvas's own thread. run loads everything, then for each frame raises
 * needsUpdate, spins until it is cleared, repaints, and sleeps out the rest of frameDelay.
 * updateFrame and paint both lock Game.class, so a tick never overlaps a paint. Key events set
 * bits in inputState (held keys) and keyHit (keys pressed since the last tick). updateFrame
 * consumes keyHit and dispatches on phase to the title, the menu, the pause, the demo or play;
 * play moves the paddle, balls, capsules and effects and advances levels.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The canvas and the game's shared state. Its thread loads the resources, then every frameDelay
 * ms asks UpdateThread for one updateFrame tick and paints the result.
 */
public final class Game extends Canvas implements Runnable {
    // held and newly pressed keys, one bit each
    static final int K_UP = 1, K_DOWN = 2, K_LEFT = 4, K_RIGHT = 8, K_FIRE = 16, K_BACK = 32;
    // phases besides 24 (playing) and 25 (paused)
    static final int TITLE = 1, MENU = 2;
    // sprite sets in /sprites, then the character map; one load step more for the rest
    static final int SETS = 9, LOAD_STEPS = SETS + 1;
    // title ticks without a key before the demo starts
    static final int DEMO_IDLE = 50;
    /**
     * The index into LABELS is the title's choice. Entry 1 is neither drawn nor selectable while
     * MenuScreen.enabled is false.
     */
    static final byte[][] LABELS = { "PLAY".getBytes(), "MORE GAMES".getBytes(), "EXIT".getBytes() };
    static final byte[] LOADING = "LOADING".getBytes(), PAUSED = "PAUSED".getBytes();

    /**
     * This is volatile because the run thread busy-waits on it while another thread clears it.
     */
    public static volatile boolean needsUpdate;
    /**
     * This is cleared by GloftSBB.destroyApp. Both the frame loop and its inner wait loop test it,
     * so neither thread is left spinning.
     */
    public static volatile boolean gameRunning;
    /**
     * This counts up from -10 by one per sprite set and is then set to 0 once loading is complete.
     * paint shows the bar for as long as it is negative; after 4 sets it is -6 and the bar is 130
     * * 4 / 10 = 52 px wide.
     */
    public static int loadProgress = -LOAD_STEPS;
    /**
     * This is the milliseconds per frame. addTime keeps it at 20 or above, and toTitle puts it
     * back to 100.
     */
    public static int frameDelay = 100;

    public static int phase;
    public static Racer player;
    /**
     * Only the first ballCount entries are live. play compacts survivors to the front each tick,
     * and powerUp never grows the count past the array's 8 slots.
     */
    public static Bouncer[] bouncers = new Bouncer[8];
    public static int ballCount;
    public static LevelMap levelMap;
    public static int levelSet;
    public static int[] levelOffsets;
    public static int score;
    public static int difficulty;
    public static int[] laneWidths = { 30, 34, 40, 52, 64 };
    public static int scale = 1;
    public static Random random = new Random();
    /**
     * These are the bits of keys held now; keyReleased clears them. In the demo, play overwrites
     * this field with its own choice.
     */
    public static int inputState;
    public static boolean firstSpawn;
    public static boolean demoMode;
    public static boolean unlimited;
    public static boolean fullRedraw;

    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static byte[] scaledPixels = new byte[7168];

    public static Screen spriteTemplate;
    public static Screen effectAssets;
    public static Screen itemAssets;
    public static Screen textRenderer;

    public static int hitState;
    public static int lastSoundId;
    public static int[] soundIds = { 2 };
    public static int soundIndex;

    static int level;
    static int choice;
    /**
     * This counts title ticks in a row with no key pressed.
     */
    static int idle;
    /**
     * There are eight fixed slots. dropItem does nothing once all eight are full.
     */
    static Sprite2[] capsules = new Sprite2[8];
    /**
     * This is a ring of 16 short-lived sprites. Each one is shown for 4 ticks, and when the ring
     * is full nextEffect overwrites the oldest.
     */
    static Sprite[] effects = new Sprite[16];
    static int[] effectTicks = new int[16];
    static int nextEffect;

    /**
     * Presses collect here between ticks, and updateFrame reads and clears them at its start. This
     * keeps a press and release that both fall between two ticks from being lost, since
     * keyReleased clears only inputState.
     */
    private static int keyHit;
    /**
     * This holds the whole pack read by loadPack, and it is null after closePack.
     */
    private static byte[] pack;

    public Game() {
        setFullScreenMode(true);
        // gameRunning must be set before either thread starts, or run's loop would end at once.
        gameRunning = true;
        new UpdateThread();
        new Thread(this).start();
    }

    public final void run() {
        try {
            // If loading fails the thread just returns, so loadProgress stays negative and paint
            // keeps showing the loading bar.
            load();
        } catch (IOException e) {
            return;
        }
        while (gameRunning) {
            long start = System.currentTimeMillis();
            // This hands one tick to the other thread and waits for it to finish. Testing
            // gameRunning as well lets the wait end when the MIDlet is destroyed.
            needsUpdate = true;
            while (needsUpdate && gameRunning) {
                Thread.yield();
            }
            repaint();
            // serviceRepaints blocks until paint has run, so the frame budget below counts
            // painting time too.
            serviceRepaints();
            // For example, with start = 1000, frameDelay 100 and now = 1030, this sleeps 70 ms. If
            // a frame overruns, it still sleeps 1 ms.
            long wait = start + frameDelay - System.currentTimeMillis();
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void load() throws IOException {
        // Every sprite set and the character map must be read before closePack drops the pack
        // bytes. Entries 0 to 8 are the sets and entry 9 is the map.
        loadPack("/sprites", true);
        Screen[] sets = new Screen[SETS];
        for (int i = 0; i < SETS; i++) {
            sets[i] = new Screen();
            sets[i].load(readPackEntry(i, false), 0);
            sets[i].enableCache();
            loadProgress++;
            // Repainting after each set moves the loading bar forward one step.
            repaint();
            serviceRepaints();
        }
        Screen.charMap = readPackEntry(SETS, false);
        closePack();
        Racer.paddleFrames = sets[0];
        Racer.skidFrames = sets[1];
        Racer.dustFrames = sets[2];
        Racer.sparkFrames = sets[3];
        LevelMap.assets = sets[4];
        spriteTemplate = sets[5];
        effectAssets = sets[6];
        itemAssets = sets[7];
        textRenderer = sets[8];
        textRenderer.updateLineGap();
        Racer.leftMarkerX = new int[4];
        Racer.leftMarkerY = new int[4];
        Racer.rightMarkerX = new int[4];
        Racer.rightMarkerY = new int[4];
        // 176 by 204 is the play-field size. play uses 204 as the bottom edge, and paint clips to
        // the same rectangle.
        bufferImage = Image.createImage(176, 204);
        bufferGraphics = bufferImage.getGraphics();
        levelMap = new LevelMap();
        levelMap.background = Image.createImage(176, 204);
        // /levels.dat: a 16-bit little-endian level count, then records of 5 header bytes
        // (origin, size, one spare) and width * height tile bytes and item bytes
        byte[] d = readAll(Game.class.getResourceAsStream("/levels.dat"));
        // The count is little-endian: the bytes 0x03, 0x01 give 3 + 256 = 259 levels.
        levelOffsets = new int[(d[0] & 0xff) | (d[1] & 0xff) << 8];
        for (int i = 0, o = 0; i < levelOffsets.length; i++) {
            levelOffsets[i] = o;
            // Offsets are relative to the data after the 2-byte count, and bytes 2 and 3 of a
            // record are its width and height. For example, width 11 and height 8 give a record of
            // 5 + 2 * 88 = 181 bytes.
            o += 5 + 2 * (d[2 + o + 2] & 0xff) * (d[2 + o + 3] & 0xff);
        }
        MenuScreen.initialize();
        toTitle();
        // loadProgress is set last, after the title state is ready, so paint stops drawing the bar
        // only once there is something to show.
        loadProgress = 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // This reads until read returns 0 or -1 (end of stream), then closes the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Answers whether the pack exists; with open it is read whole for readPackEntry. A pack is a
     * run of entries, each a little-endian 32-bit length and that many bytes.
     */
    public static boolean loadPack(String name, boolean open) {
        // A missing resource gives null here, so the method answers false. With open false it only
        // tests that the pack exists and closes the stream.
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            return false;
        }
        try {
            if (open) {
                pack = readAll(in);
            } else {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static byte[] readPackEntry(int index, boolean flag) {
        int o = 0;
        int len = 0;
        // Each call walks the entries from the start. For entries of 10 and then 20 bytes with
        // index 1: the first pass reads length 10 and leaves o = 4; the second moves o to 14,
        // reads length 20 there and leaves o = 18, so bytes 18 to 37 are copied. The pack must be
        // open, and an index past the last entry throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i <= index; i++) {
            o += len;
            len = (pack[o++] & 0xff) | (pack[o++] & 0xff) << 8 | (pack[o++] & 0xff) << 16 | (pack[o++] & 0xff) << 24;
        }
        byte[] entry = new byte[len];
        System.arraycopy(pack, o, entry, 0, len);
        return entry;
    }

    public static void closePack() {
        pack = null;
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        inputState |= bit;
        keyHit |= bit;
    }

    protected final void keyReleased(int keyCode) {
        inputState &= ~keyBit(keyCode);
    }

    /**
     * The number keys are checked before the game actions. Any other key, such as 1 or a soft key,
     * counts as K_BACK.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return K_UP;
            case KEY_NUM8: return K_DOWN;
            case KEY_NUM4: return K_LEFT;
            case KEY_NUM6: return K_RIGHT;
            case KEY_NUM5: return K_FIRE;
        }
        switch (getGameAction(keyCode)) {
            case UP: return K_UP;
            case DOWN: return K_DOWN;
            case LEFT: return K_LEFT;
            case RIGHT: return K_RIGHT;
            case FIRE: return K_FIRE;
        }
        return K_BACK;
    }

    protected final void hideNotify() {
        pause();
    }

    /**
     * This takes the same class lock as updateFrame. It affects only phase 24, so pausing from the
     * title or the menu does nothing.
     */
    public static synchronized void pause() {
        if (phase == 24) {
            phase = 25;
            fullRedraw = true;
        }
    }

    public static synchronized void updateFrame() {
        int k = keyHit;
        keyHit = 0;
        if (phase == TITLE) {
            title(k);
        } else if (phase == MENU) {
            int key = 0;
            // bits 1, 2, 4, 8, 16, 32 give the menu's keys 1 to 6
            for (; k != 0; k >>= 1) {
                key++;
            }
            if (MenuScreen.handleKey(key)) {
                toTitle();
            }
            // The value is passed once to platformRequest, any failure is ignored, and the value
            // is then cleared so the request is not repeated.
            if (MenuScreen.selectedValue != null) {
                try {
                    GloftSBB.instance.platformRequest(MenuScreen.selectedValue);
                } catch (Exception e) {
                }
                MenuScreen.selectedValue = null;
            }
        } else if (phase == 25) {
            // Any key, including K_BACK, resumes play.
            if (k != 0) {
                phase = 24;
            }
        } else if (demoMode && k != 0) {
            toTitle();
        } else if (phase == 24) {
            // Using held keys or newly pressed ones lets a tap that is already released before
            // this tick still steer or fire.
            play(inputState | k);
        }
    }

    private static void title(int k) {
        if (k == 0) {
            // With frameDelay reset to 100 by toTitle, 50 idle ticks start the demo after about 5
            // seconds.
            if (++idle >= DEMO_IDLE) {
                startGame(true);
            }
            return;
        }
        idle = 0;
        if ((k & K_UP) != 0) {
            choice--;
        }
        if ((k & K_DOWN) != 0) {
            choice++;
        }
        // This skips the hidden entry in the direction of travel. Moving down from 0 goes 1, then
        // 2; moving up from 2 goes 1, then 0.
        if (choice == 1 && !MenuScreen.enabled) {
            choice += (k & K_UP) != 0 ? -1 : 1;
        }
        // choice lies between -1 and 3 here, so adding 3 keeps the remainder non-negative. For
        // example, -1 becomes 2 and 3 becomes 0.
        choice = (choice + 3) % 3;
        if ((k & K_FIRE) != 0) {
            if (choice == 0) {
                startGame(false);
            } else if (choice == 1) {
                MenuScreen.setData(LOADING);
                phase = MENU;
            } else {
                GloftSBB.instance.exit();
            }
        }
    }

    static void toTitle() {
        phase = TITLE;
        choice = 0;
        demoMode = false;
        inputState = 0;
        idle = 0;
        score = 0;
        // The level data and addTime may have changed the frame time during play, so it is
        // restored here.
        frameDelay = 100;
    }

    static void startGame(boolean demo) {
        demoMode = demo;
        inputState = 0;
        // Each game gets a new Racer, so nothing from the previous game's paddle carries over.
        player = new Racer();
        phase = 24;
        startLevel(0);
    }

    /**
     * Past the last level loadLevel leaves tiles null, and play ends on the title.
     */
    static void startLevel(int n) {
        // difficulty follows the level index.
        level = difficulty = n;
        Graphics bg = levelMap.background.getGraphics();
        // This paints a grey border with a dark field inset at 11,22 and 154 by 182.
        bg.setColor(0x606060);
        bg.fillRect(0, 0, 176, 204);
        bg.setColor(0x000030);
        bg.fillRect(11, 22, 154, 182);
        levelMap.loadLevel(n);
        if (levelMap.tiles == null) {
            toTitle();
            return;
        }
        firstSpawn = true;
        // Capsules still falling from the previous level are removed.
        for (int i = 0; i < capsules.length; i++) {
            capsules[i] = null;
        }
        newBall();
    }

    /**
     * Ends the power-ups and puts a new ball on the paddle, where fire releases it.
     */
    static void newBall() {
        player.flags = player.pendingFlags = player.flagMode = 0;
        // This is the middle of the five lane widths. Power-ups 2 and 3 keep the index between 0
        // and 4.
        player.laneIndex = 2;
        Racer.penaltyTimer = 0;
        for (int i = 0; i < 4; i++) {
            Racer.leftMarkerY[i] = Racer.rightMarkerY[i] = -1;
        }
        // The new ball starts at the paddle's position with zero velocity and becomes both
        // bouncers[0] and the held ball. Setting ballCount to 1 drops every other ball.
        player.heldBall = bouncers[0] = new Bouncer(player.position, player.lanePos, 0, 0);
        ballCount = 1;
    }

    /**
     * keys holds the held keys and those pressed since the last tick; in the demo the paddle
     * follows the ball and fire releases it.
     */
    private static void play(int keys) {
        if (demoMode) {
            // The dead zone is 2048 units, which is 8 px at 1/256 px. For example, d = 3000 steers
            // right and d = 1000 does not steer. Writing inputState too keeps the held-key state
            // in step with the demo's choice.
            int d = bouncers[0].x - player.position;
            keys = inputState = (player.heldBall != null ? K_FIRE : 0) | (d > 2048 ? K_RIGHT : d < -2048 ? K_LEFT : 0);
        }
        if ((keys & K_LEFT) != 0) {
            player.steer(false);
        }
        if ((keys & K_RIGHT) != 0) {
            player.steer(true);
        }
        if ((keys & K_FIRE) != 0) {
            player.updateMarkers();
            if (player.heldBall != null) {
                player.releaseBall();
            }
        }
        player.update();
        int live = 0;
        for (int i = 0; i < ballCount; i++) {
            Bouncer b = bouncers[i];
            // A held ball rides the paddle and is skipped here.
            if (b != player.heldBall) {
                b.updatePosition();
                levelMap.collide(b);
                // Only a falling ball (dy > 0) that touches the paddle is handled. Under flag 2,
                // if no ball is held yet, the ball is caught and dx keeps its offset from the
                // paddle.
                if (b.dy > 0 && b.collidesWith(player)) {
                    if ((player.flags & 2) != 0 && player.heldBall == null) {
                        player.heldBall = b;
                        b.dx = b.x - player.position;
                    } else {
                        // The launch value grows with the hit's distance from the paddle's centre
                        // and equals speed at half the paddle's width. For example, an offset of
                        // 2048 with speed 1024 and width 8192 gives 512.
                        b.launch((b.x - player.position) * 2 * b.speed / player.width, true);
                    }
                }
            }
            // A ball whose pixel row has reached 204 has left the field and is dropped. The
            // survivors are packed to the front in their original order.
            if ((b.y >> 8) < 204) {
                bouncers[live++] = b;
            }
        }
        ballCount = live;
        if (live == 0) {
            newBall();
        }
        // The queue is empty when the head equals the tail.
        if (LevelMap.chainHead != LevelMap.chainTail) {
            levelMap.processQueue();
        }
        levelMap.updateTimers();
        levelMap.updateBlast();
        if (LevelMap.alarm) {
            levelMap.updateBombs();
        }
        for (int i = 0; i < capsules.length; i++) {
            Sprite2 c = capsules[i];
            if (c == null) {
                continue;
            }
            // Capsules are moved in paint; here they are only caught, applying the effect for
            // their frame, or removed once they are below row 204.
            if (c.overlaps(player)) {
                powerUp(c.frameIndex);
                capsules[i] = null;
            } else if ((c.posY >> 8) > 204) {
                capsules[i] = null;
            }
        }
        for (int i = 0; i < effects.length; i++) {
            // A slot with a tick count of 0 is already empty and is left alone.
            if (effectTicks[i] > 0 && --effectTicks[i] == 0) {
                effects[i] = null;
            }
        }
        // Clearing the last target starts the next level. Past the final level, startLevel returns
        // to the title.
        if (LevelMap.targetCount == 0) {
            startLevel(level + 1);
        }
        if (lastSoundId != 0) {
            playSfx(lastSoundId);
        }
        if (hitState != 0) {
            playSfx(1);
        }
        // Both sound requests are cleared each tick, so each plays at most once per tick.
        lastSoundId = hitState = 0;
    }

    /**
     * Capsule frames 1 to 8: more balls, wider paddle, narrower paddle, laser, catch, pull, big
     * ball and fire ball.
     */
    private static void powerUp(int effect) {
        switch (effect) {
            case 1:
                // n fixes how many balls are duplicated, so the new balls are not copied again in
                // the same pass. Each free ball gets a mirrored twin until all 8 slots are used: 3
                // free balls become 6, and 5 become 8.
                for (int i = 0, n = ballCount; i < n && ballCount < bouncers.length; i++) {
                    if (bouncers[i] != player.heldBall) {
                        Bouncer b = bouncers[ballCount++] = new Bouncer(bouncers[i]);
                        b.dx = -b.dx;
                    }
                }
                break;
            case 2:
                if (player.laneIndex < 4) {
                    player.laneIndex++;
                }
                break;
            case 3:
                if (player.laneIndex > 0) {
                    player.laneIndex--;
                }
                break;
            case 4:
                player.addFlags(8);
                break;
            case 5:
                player.addFlags(2);
                break;
            case 6:
                player.addFlags(16);
                break;
            // dropItem only makes frames 1 to 8, so only 7 and 8 reach this case. Both kinds give
            // halfSize 0x600, because 0xC01 >> 1 is 0x600.
            default:
                for (int i = 0; i < ballCount; i++) {
                    bouncers[i].kind = effect == 7 ? 0xC00 : 0xC01;
                    bouncers[i].halfSize = bouncers[i].kind >> 1;
                }
        }
    }

    /**
     * Kind 0 drops nothing and kinds 30 and up are blast data; any other kind falls as a capsule.
     */
    public static void dropItem(int kind, int x, int y) {
        if (kind <= 0 || kind >= 30) {
            return;
        }
        for (int i = 0; i < capsules.length; i++) {
            if (capsules[i] == null) {
                Sprite2 c = capsules[i] = new Sprite2(itemAssets);
                c.posX = x;
                c.posY = y;
                // The capsule's frame is 1 + kind % 8. For example, kind 9 gives frame 2 (a wider
                // paddle) and kind 8 gives frame 1.
                c.updateFrame(c.frameIndex = 1 + kind % 8);
                return;
            }
        }
    }

    public static void addSprite(Sprite s) {
        effects[nextEffect] = s;
        effectTicks[nextEffect] = 4;
        nextEffect = (nextEffect + 1) % effects.length;
    }

    public static void addTime(int t) {
        // A negative t shortens the frame time, but never below 20 ms. For example, 100 plus -30
        // gives 70.
        frameDelay += t;
        if (frameDelay < 20) {
            frameDelay = 20;
        }
    }

    public static void triggerBlast() {
        // Once alarm is set, play runs updateBombs on every tick.
        LevelMap.alarm = true;
    }

    public static void playSfx(int id) {
        playSound(id, false);
    }

    public static void playSound(int id, boolean force) {
        try {
            // This plays a tone at note 72 + 2 * id for 60 ms at volume 80, so id 1 plays note 74.
            // Any failure is silent.
            Manager.playTone(72 + 2 * id, 60, 80);
        } catch (Exception e) {
        }
    }

    public static int randomSpeed() {
        // nextInt() % 384 lies between -383 and 383, so the result ranges from 1024 to 1407.
        return 1024 + Math.abs(random.nextInt() % 384);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public static int isqrt(long v) {
        // The root is taken as a double and truncated toward zero.
        return (int) Math.sqrt(v);
    }

    protected final void paint(Graphics g) {
        // Painting holds the same lock as updateFrame, so it always sees the state of one whole
        // tick.
        synchronized (Game.class) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (loadProgress < 0) {
                g.setColor(0xffffff);
                g.drawRect(21, 100, 133, 6);
                // At -10 the inner bar is 0 px wide, and at -1 it is 130 * 9 / 10 = 117 px.
                g.fillRect(23, 102, 130 * (LOAD_STEPS + loadProgress) / LOAD_STEPS, 3);
            } else if (phase == MENU) {
                MenuScreen.paint(g);
            } else if (phase == TITLE) {
                for (int i = 0, y = 90; i < 3; i++) {
                    // With the menu entry hidden, EXIT moves up from row 130 to row 110.
                    if (i != 1 || MenuScreen.enabled) {
                        textRenderer.drawString(g, i == choice ? 1 : 0, 88, y, LABELS[i], 2);
                        y += 20;
                    }
                }
            } else {
                levelMap.draw(g, false);
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i] != null) {
                        effects[i].draw(0, 0, 0, false);
                    }
                }
                for (int i = 0; i < capsules.length; i++) {
                    if (capsules[i] != null) {
                        // Capsules move only while the phase is 24, so a paused capsule stays in
                        // place.
                        capsules[i].advance(phase == 24);
                    }
                }
                player.drawRacer(g, false);
                for (int i = 0; i < ballCount; i++) {
                    bouncers[i].draw();
                }
                // The score and PAUSED are drawn last and clipped to the field, so they sit on top
                // of the sprites.
                g.setClip(0, 0, 176, 204);
                textRenderer.drawString(g, 0, 88, 6, Integer.toString(score).getBytes(), 2);
                if (phase == 25) {
                    textRenderer.drawString(g, 1, 88, 100, PAUSED, 2);
                }
            }
        }
    }
}
