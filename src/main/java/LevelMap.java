/*
 * Holds one level's cell grid and runs its play rules. loadLevel reads the grid's placement, tiles
 * and hidden items from a resource. draw paints changed cells into a shared background image.
 * collide and sweepHit turn a bouncer's box into cell hits that interact applies. Hits feed
 * delayed effects kept in shared state: a ring queue of chain removals drained by processQueue,
 * per-cell cycling timers advanced by updateTimers, a pending blast grown by updateBlast, and
 * armed bombs detonated by updateBombs. Tile changes set dirty so the next draw repaints only
 * cells that differ from drawnTiles. Positions use 256 units per pixel, and each cell is 14 by 7
 * pixels (3584 by 1792 units).
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    // Ring buffer of (x, y, countdown) triples for chained tile removals.
    public byte[] chainQueue;
    /**
     * Byte indices into chainQueue, kept in 0..255 by masking. chainTail is where the next triple
     * is written and chainHead is the first one not yet consumed; equal values mean nothing is
     * queued.
     */
    public static int chainHead, chainTail;
    /**
     * Indexed [x][y] in local cells, with 0 meaning an empty cell.
     */
    public byte[][] tiles;
    /**
     * Value last painted for each cell, compared by draw to find cells that need repainting.
     */
    public byte[][] drawnTiles;
    /**
     * Hidden item code per cell, passed to Game.dropItem when the cell is cleared; updateBlast
     * also reads these codes to rebuild tiles.
     */
    public byte[][] items;                  
    /**
     * Hits left on kind-4 cells, set to 25 by loadLevel.
     */
    public static byte[][] durability;      
    /**
     * World cell of the grid's top-left cell; interact, tileAt and the chain queue take world
     * cells and subtract this to get local cells.
     */
    public static int originX, originY;        
    public static int width, height;            
    public static int tileCount = 0;
    /**
     * Recounted by draw; kinds 4, 16 and 17 are not counted as targets.
     */
    public static int targetCount;
    public static int pieceCount;
    public static boolean dirty;
    public static boolean hasBonus;
    /**
     * One slot per cycling cell: -1 means free, otherwise the ticks since the cell was hit.
     * trackedPositions holds the matching local cell.
     */
    public int[] timers;
    public int[][] trackedPositions;          
    /**
     * Set by draw while kind-19 cells exist and no kind-18 cell remains; cleared by updateBombs
     * after detonation.
     */
    public static boolean alarm;
    /**
     * Counts updateBombs calls since the last detonation.
     */
    public static int tick;

    /**
     * -1 means no blast. Kinds 20..22 give 0..2 and kind 24 gives 4. blastX and blastY are the
     * local centre cell, and blastRadius grows each updateBlast call.
     */
    public static byte pendingKind;
    public static byte blastRadius;
    public static byte blastY;
    public static byte blastX;

    public static Screen assets;
    /**
     * Shared frame renderer for tile graphics, created once from assets by the first constructor
     * call.
     */
    public static Sprite sprites;

    /**
     * Cell chosen for each box corner by sampleNeighbors: 0 top-left, 1 top-right, 2 bottom-left,
     * 3 bottom-right. cornerHit holds that cell's kind, or 0.
     */
    public int[] cornerX = { 0, 0, 0, 0 };
    public int[] cornerY = { 0, 0, 0, 0 };
    public byte[] cornerHit = { 0, 0, 0, 0 };
    /**
     * Copy of the corner cells taken at the last sample that overlapped, used by collide for the
     * actual hits.
     */
    public int[] savedX = { 0, 0, 0, 0 };
    public int[] savedY = { 0, 0, 0, 0 };
    public byte[] savedHit = { 0, 0, 0, 0 };
    /**
     * 3 by 3 probe grid stored row-major (index = column + 3 * row), filled by sampleNeighbors.
     */
    public byte[] neighborHit = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public int[] neighborX = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public int[] neighborY = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Per-corner search order over the probe grid: the corner slot first, then its two edge
     * neighbours, then the centre slot 4.
     */
    public byte[] scanOrderA = { 0, 1, 3, 4 };
    public byte[] scanOrderB = { 2, 1, 5, 4 };
    public byte[] scanOrderC = { 6, 7, 3, 4 };
    public byte[] scanOrderD = { 8, 5, 7, 4 };
    /**
     * Probe offsets from relX/relY: 256 for the near edge, then halfSize and kind, which
     * sampleNeighbors writes on each call.
     */
    public int[] probeOffsets = { 256, 0, 0 };
    
    /**
     * Decremented once per draw; kind-28 hits set it to 10 to space out their sound.
     */
    public static int cooldown;
 
    public Image background;
    /**
     * Snapshot of the bare background under the grid; it is null after loadLevel, which makes the
     * next draw rebuild it.
     */
    public Image tileCache;

    /**
     * Appends (tx, ty, 2) unless that cell is already live between head and tail, and returns
     * whether anything was written. tx of -1 writes a sentinel without the duplicate check;
     * processQueue stops at the sentinel, so it closes one wave of removals.
     */
    private boolean enqueue(int tx, int ty) {
        int physHead;

        // Skip positions that are already waiting in the queue.
        if (tx != -1 && chainHead != chainTail) {
            // Unwrapped case: live triples sit from the head up to the tail.
            if (chainHead < chainTail) {
                physHead = chainHead;
                while (physHead < chainTail) {
                    if (chainQueue[physHead] == tx && chainQueue[physHead + 1] == ty) return false;
                    physHead += 3;
                }
            } else {
                physHead = chainHead;
                // Wrapped case: the live span runs from the head past index 255 and back round to
                // the tail. Adding 255 to the tail unrolls it so the scan can walk one increasing
                // index and mask each entry's start. The row is the byte after that start, where
                // enqueue wrote it.
                while (physHead <= 255 + chainTail) {
                    if (chainQueue[physHead & 255] == tx && chainQueue[(physHead & 255) + 1] == ty) return false;
                    physHead += 3;
                }
            }
        }

        chainQueue[chainTail] = (byte) tx;
        chainQueue[chainTail + 1] = (byte) ty;
        // A countdown of 2 is the value processQueue acts on.
        chainQueue[chainTail + 2] = 2;
        // The mask wraps the tail into 0..255, and the 259-byte array lets a triple that starts at
        // 255 fit whole. Example: a tail of 252 becomes 255, and 255 becomes 2.
        chainTail = (chainTail + 3) & 0xFF;

        return true;
    }

    /**
     * Places kind in an empty cell near a random start. r grows from 0, and for each r the
     * row-major scan takes the first empty cell within r columns and r rows of the start. Example:
     * start (3,2) already filled; at r=1 the scan tries (2,1) first. If no empty cell lies within
     * min(height,width)-1 of the start, nothing is placed.
     */
    public final void spawnTile(int kind) {
        int startX = Math.abs(Game.random.nextInt() % width);
        int startY = Math.abs(Game.random.nextInt() % height);

        for (int r = 0; r < Math.min(height, width); r++)
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (Math.abs(startX - x) <= r && Math.abs(startY - y) <= r && tiles[x][y] == 0) {
                        tiles[x][y] = (byte) kind;
                        dirty = true;
                        return;
                    }
    }

    private void cycleTile(int index, int period) {
        int next;

        // Rerolls only on ticks that are multiples of period, so a larger period slows the
        // cycling.
        if (timers[index] % period != 0) return;

        byte old = tiles[trackedPositions[index][0]][trackedPositions[index][1]];
        next = 25 + Math.abs(Game.random.nextInt() % 3);
        // A repeat moves to the next kind in the 25..27 cycle. Example: old 27 and a draw of 27
        // give (2+1)%3 = 0, so 25.
        if (next == old) next = 25 + Math.abs((next - 25 + 1) % 3);
        tiles[trackedPositions[index][0]][trackedPositions[index][1]] = (byte) next;
        dirty = true;
    }

    /**
     * Tests a bouncer against the grid, backs it out of overlap, applies hits and reflects it,
     * returning true when it touched a cell. The box runs from relX+256 to relX+b.kind on each
     * axis, matching the probes of sampleNeighbors.
     */
    public final boolean collide(Bouncer b) {
        int cellX;
        int moveX, moveY;
        int relX, relY;
        byte nx;

        int[] cellIds = new int[4];
        // Measured from the playfield's world origin (11 and 22 pixels in units) to the box's
        // top-left.
        relX = b.x - b.halfSize - 2816;
        relY = b.y - b.halfSize - 5632;
        moveX = b.x - b.prevX;
        moveY = b.y - b.prevY;
        // Previous position is updated first, so the next call's move covers only motion since
        // this call.
        b.prevX = b.x;
        b.prevY = b.y;

        cellX = (relX + b.kind) / 3584;
        // Coarse test that the box spans the grid's cells before any sampling.
        if (cellX >= originX && (relX + 256) / 3584 < originX + width && (relY + 256 + b.kind) / 1792 >= originY && relY / 1792 < originY + height) {
            sampleNeighbors(b, relX, relY);

            // For each hit corner, quadrant records which quarter of its cell that corner was in
            // one velocity step earlier. interact reads this as history for kinds 12 to 15.
            if (cornerHit[0] != 0) cellIds[0] = quadrant(relX - b.dx + 256, relY - b.dy + 256, cornerX[0] * 3584 + 1792, cornerY[0] * 1792 + 896);
            if (cornerHit[1] != 0) cellIds[1] = quadrant(relX - b.dx + b.kind, relY - b.dy + 256, cornerX[1] * 3584 + 1792, cornerY[1] * 1792 + 896);
            if (cornerHit[2] != 0) cellIds[2] = quadrant(relX - b.dx + 256, relY - b.dy + b.kind, cornerX[2] * 3584 + 1792, cornerY[2] * 1792 + 896);
            if (cornerHit[3] != 0) cellIds[3] = quadrant(relX - b.dx + b.kind, relY - b.dy + b.kind, cornerX[3] * 3584 + 1792, cornerY[3] * 1792 + 896);

            // sideMask here is the shared static just written by sampleNeighbors.
            if (sideMask == 0) return false;

            byte side = sideMask;
            int depth = 0;

            // Step back along the movement by halving it until no overlap remains.
            if (b.kind != 3073 && sideMask != 0) {
                while (moveX != 0 || moveY != 0) {
                    // Binary search on the move: each step goes backward while the last sample
                    // overlapped and forward once it cleared, with the step halved each time.
                    // Example: a move of 6 steps by 3, then 1, then 0, when the loop ends.
                    nx = (byte) (sideMask != 0 ? -1 : 1);
                    moveX /= 2;
                    moveY /= 2;
                    b.x += moveX * nx;
                    b.y += moveY * nx;
                    relX += moveX * nx;
                    relY += moveY * nx;

                    // Saves the latest overlapping sample before resampling, because the final
                    // position may be clear.
                    if (sideMask != 0) {
                        side = sideMask;
                        for (byte i = 0; i < 4; i++) {
                            savedX[i] = cornerX[i];
                            savedY[i] = cornerY[i];
                            savedHit[i] = cornerHit[i];
                        }
                    }
                    sampleNeighbors(b, relX, relY);
                }
            }

            // Captures the end position when it still overlaps.
            if (sideMask != 0) {
                side = sideMask;
                for (byte i = 0; i < 4; i++) {
                    savedX[i] = cornerX[i];
                    savedY[i] = cornerY[i];
                    savedHit[i] = cornerHit[i];
                }
            }

            b.prevX = b.x;
            b.prevY = b.y;

            // Corners on the same cell as an earlier checked corner are skipped, so a cell under
            // two neighbouring corners takes one hit. Each interact result is added to
            // bounceCount.
            if (savedHit[0] > 0) b.bounceCount += interact(savedX[0], savedY[0], false, cellIds[0], b.isPlayer, true);
            if (savedHit[1] > 0 && (savedX[0] != savedX[1] || savedY[0] != savedY[1])) b.bounceCount += interact(savedX[1], savedY[1], false, cellIds[1], b.isPlayer, true);
            if (savedHit[2] > 0 && (savedX[0] != savedX[2] || savedY[0] != savedY[2])) b.bounceCount += interact(savedX[2], savedY[2], false, cellIds[2], b.isPlayer, true);
            if (savedHit[3] > 0 && (savedX[1] != savedX[3] || savedY[1] != savedY[3]) && (savedX[2] != savedX[3] || savedY[2] != savedY[3])) b.bounceCount += interact(savedX[3], savedY[3], false, cellIds[3], b.isPlayer, true);

            // reflect gets the saved corner bits along with the cell width and height in units.
            if (b.kind != 3072 || b.kind != 3073 || b.bounceCount >= 4) b.reflect(side, 3584, 1792);

            return true;
        }

        return false;
    }

    /**
     * Corner bits shared by sampleNeighbors and sweepHit: 8 top-left, 4 top-right, 2 bottom-left,
     * 1 bottom-right. Every sample overwrites it, so read it before sampling again.
     */
    public static byte sideMask;

    /**
     * Tests the bouncer box against a rectangle in the same units. Its origin offsets are 10 and
     * 19 pixels, not collide's 11 and 22. Returns true once the bouncer has reflected.
     */
    public final boolean sweepHit(Bouncer b, int x0, int y0,
                                  int w, int h) {
        int relX = b.x - b.halfSize - 2560;
        int relY = b.y - b.halfSize - 4864;
        int overlap = 0;

        // Rejects early when the box spans miss the rectangle on either axis.
        if (relX + b.kind < x0 || relX + 256 >= x0 + w) return false;
        if (relY + 256 + b.kind < y0 || relY >= y0 + h) return false;

        // One bit per corner of the bouncer that lies inside the rectangle.
        sideMask = (byte) ((relX + 256 >= x0 && relX + 256 <= x0 + w && relY + 256 >= y0 && relY + 256 <= y0 + h) ? 8 : 0);
        sideMask |= (byte) ((relX + b.kind >= x0 && relX + b.kind <= x0 + w && relY + 256 >= y0 && relY + 256 <= y0 + h) ? 4 : 0);
        sideMask |= (byte) ((relX + 256 >= x0 && relX + 256 <= x0 + w && relY + b.kind >= y0 && relY + b.kind <= y0 + h) ? 2 : 0);
        sideMask |= (byte) ((relX + b.kind >= x0 && relX + b.kind <= x0 + w && relY + b.kind >= y0 && relY + b.kind <= y0 + h) ? 1 : 0);

        if (sideMask == 0) return false;

        // With all four corners inside, the bouncer steps back one pixel length along its velocity
        // and the test repeats until fewer corners are inside. Example: dx=3, dy=4 and dist 5 give
        // steps of 768/5 = 153 and 1024/5 = 204.
        if (sideMask == 15) {
            // A zero-length velocity here gives dist 0, and the division below would throw.
            int dist = Game.isqrt(b.dx * b.dx + b.dy * b.dy);
            int stepX = (b.dx << 8) / dist;
            int stepY = (b.dy << 8) / dist;
            b.x -= stepX;
            b.y -= stepY;
            sweepHit(b, x0, y0, w, h);
            return true;
        }

        b.reflect(sideMask, w, h);
        return true;
    }

    /**
     * Copies background to g, then updates background's tiles, so this call's tile changes reach
     * the screen on the next draw. After a load it snapshots the empty grid area into tileCache
     * and draws every tile. Later, while dirty, it repaints only cells that differ from
     * drawnTiles. It also recounts cells, ticks cooldown and sets alarm.
     */
    public final void draw(Graphics g, boolean forceFull) {
        Screen.graphics = g;
        int bombCount = 0;
        int activeBombCount = 0;

        if (cooldown > 0) cooldown--;

        // Phase 24 clips to rows 19..186. A forced or requested full redraw covers the whole
        // 176x204 and clears Game.fullRedraw. Otherwise drawing starts at row 17.
        if (Game.phase == 24) {
            g.setClip(0, 19, 176, 168);
            g.drawImage(background, 0, 0, 0);
        } else if (forceFull || Game.fullRedraw) {
            g.setClip(0, 0, 176, 204);
            g.drawImage(background, 0, 0, 0);
            Game.fullRedraw = false;
        } else {
            g.setClip(0, 17, 176, 187);
            g.drawImage(background, 0, 0, 0);
        }

        // Screen pixel of the grid's top-left cell: 14 and 7 pixels per cell plus the 11 and 22
        // pixel margins.
        int rx = originX * 14 + 11;
        int ry = originY * 7 + 22;

        if (tileCache == null) {
            tileCache = Image.createImage(width * 14, height * 7);
            drawnTiles = new byte[width][height];
            targetCount = 0;
            pieceCount = 0;
            tileCount = 0;

            // Sprites draw through Screen.graphics, which now points into background, so tiles are
            // baked into it; it is set back to g at the end.
            Screen.graphics = background.getGraphics();
            Graphics cg = tileCache.getGraphics();
            cg.setClip(0, 0, width * 14, height * 7);
            // Copies the area under the grid before any tile is drawn, so tileCache holds the
            // empty playfield.
            cg.drawImage(background, -rx, -ry, 0);

            int src, v;

            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    src = tiles[x][y] & 0xFF;

                    if (src > 0 && src != 4 && src != 17 && src != 16) {
                        targetCount++;
                        pieceCount++;
                        tileCount++;
                    }

                    // Map tile kinds to sprite frames.
                    v = src;
                    // Frame is v - 1. Example: kind 26 gives v 21 and frame 20, kind 23 gives
                    // frame 1, and kind 24 gives frame 9.
                    if (src == 20 || src == 21 || src == 22 || src == 24) v = 10;
                    else if (src == 23) v = 2;
                    else if (src == 25 || src == 26 || src == 27) v = src - 5;
                    else if (src == 28 || src == 29) v = 9;

                    if (v > 0) {
                        Screen.graphics.setClip(0, 0, 176, 204);
                        sprites.setFrame(v - 1);
                        sprites.draw(-rx - x * 14, -ry - y * 7, 0, false);
                    }

                    // The first build stores the mapped v here.
                    drawnTiles[x][y] = (byte) v;
                }

            dirty = false;
        } else if (dirty) {
            // pieceCount counts every nonzero cell, targetCount leaves out 4, 16 and 17, and
            // tileCount is not recomputed on this path.
            targetCount = 0;
            pieceCount = 0;
            Screen.graphics = background.getGraphics();
            int src;

            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    src = tiles[x][y] & 0xFF;
                    int last = drawnTiles[x][y] & 0xFF;

                    if (src > 0) {
                        pieceCount++;
                        if (src != 4 && src != 17 && src != 16) targetCount++;
                    }

                    // These counts feed the alarm check at the end.
                    if (src == 19) bombCount++;
                    else if (src == 18) activeBombCount++;

                    if (src != last) {
                        // The raw kind is stored before the frame mapping below changes src.
                        drawnTiles[x][y] = (byte) src;

                        if (src == 0) {
                            // Restore the empty cell from the cached background.
                            Screen.graphics.setClip(rx + x * 14, ry + y * 7, 14, 7);
                            // The clip limits the copy to this 14x7 cell; drawing the whole cache
                            // at rx, ry lines it up so only that cell's empty pixels come through.
                            Screen.graphics.drawImage(tileCache, rx, ry, 0);
                        } else {
                            Screen.graphics.setClip(0, 0, 176, 204);
                            if (src == 20 || src == 21 || src == 22 || src == 24) src = 10;
                            else if (src == 23) src = 2;
                            else if (src == 25 || src == 26 || src == 27) src -= 5;
                            else if (src == 28 || src == 29) src = 9;

                            sprites.setFrame(src - 1);
                            sprites.draw(-rx - x * 14, -ry - y * 7, 0, true);
                        }
                    }
                }

            dirty = false;
        }

        Screen.graphics = g;
        // Kind-19 cells remain and no kind-18 cell is left.
        if (bombCount > 0 && activeBombCount == 0) alarm = true;
    }

    /**
     * Takes a world cell and enqueues every nonzero, non-4 cell in the (2*radius+1) square,
     * clipped to the grid. Returns true if any new entry was written. Called from processQueue,
     * the centre is still live in the queue, so enqueue rejects it.
     */
    private boolean queueNeighbors(int x, int y, int radius) {
        boolean queued = false;
        int lx = x - originX, ly = y - originY;

        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++)
                if (lx + dx >= 0 && lx + dx < width && ly + dy >= 0 && ly + dy < height && tiles[lx + dx][ly + dy] != 0 && tiles[lx + dx][ly + dy] != 4) queued |= enqueue(lx + dx + originX, ly + dy + originY);

        return queued;
    }

    /**
     * Each call bumps tick. The first call adds a frame-22 sprite on each kind-19 cell; calls 2 to
     * 17 do nothing more. From tick 18, every kind-19 cell is cleared with an item drop, an effect
     * sprite and 300 points, then alarm is cleared and tick resets.
     */
    public final void updateBombs() {
        tick++;

        if (tick == 1) {
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (tiles[x][y] == 19) {
                        Sprite s = new Sprite(assets);
                        s.setFrame(22);
                        // World units of the cell's top-left: cells are 3584 by 1792 units, plus
                        // the 2816/5632 playfield margin.
                        s.setPosition((x + originX) * 3584 + 2816, (y + originY) * 1792 + 5632);
                        Game.addSprite(s);
                    }
        } else if (tick >= 18) {
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (tiles[x][y] == 19) {
                        // Items drop 1280 units (5 pixels) to the right and one cell below the
                        // cleared cell.
                        Game.dropItem(items[x][y], (x + originX) * 3584 + 2816 + 1280, (y + originY + 1) * 1792 + 5632);
                        items[x][y] = 0;
                        tiles[x][y] = 0;
                        dirty = true;

                        Sprite s = new Sprite(Game.itemAssets);
                        s.setPosition((x + originX) * 3584 + 2816, (y + originY) * 1792 + 5632);
                        Game.addSprite(s);
                        Game.score += 300;
                    }

            alarm = false;
            tick = 0;
        }
    }

    /**
     * Maps a world cell to its kind and returns 0 outside the grid, so probes off the map read as
     * empty.
     */
    public final byte tileAt(int x, int y) {
        int lx = x - originX, ly = y - originY;
        if (lx < 0 || lx >= width || ly < 0 || ly >= height) return 0;
        return tiles[lx][ly];
    }

    /**
     * Applies one hit to world cell (x, y) and returns what the caller adds to bounceCount. Kinds
     * 1, 2, 3, 6, 9, 11, 16, 17 and 23 return 1. Kind 4 and directional blocks that stay whole
     * return 4. All other kinds return 0. force breaks multi-hit kinds at once. history is a
     * quadrant from collide.
     */
    public final int interact(int x, int y, boolean force, int history, boolean isPlayer, boolean silent) {
        int result = 0;
        // In silent mode, force is also set when ball 0 has kind 3072 or more, or a penalty is
        // running, as long as the marker is not busy.
        if (silent) force = force || ((Game.bouncers[0].kind >= 3072 || Racer.penaltyTimer > 0) && !Racer.markerBusy);

        // The cell must lie inside the grid; unlike tileAt, there is no range check here.
        switch (tiles[x - originX][y - originY]) {
            // Falls through, so kind 6 scores 600 + 300 = 900.
            case 6:
                Game.score += 600;
            case 1:
            case 9:
            case 16:
            case 17:
                // Kind 16 respawns another 16 elsewhere through spawnTile.
                if (tiles[x - originX][y - originY] == 16) {
                    spawnTile(16);
                    Game.score += 15;
                } else if (tiles[x - originX][y - originY] == 17) Game.score += 15;
                else Game.score += 300;

                Game.dropItem(items[x - originX][y - originY], x * 3584 + 2816 + 1280,
                        (y + 1) * 1792 + 5632);
                tiles[x - originX][y - originY] = 0;
                items[x - originX][y - originY] = 0;
                dirty = true;

                Sprite s = new Sprite(Game.effectAssets);
                s.setFrame(0);
                s.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                Game.addSprite(s);
                result++;
                Game.addTime(-2);
                break;
            // Without force these step down: 23 becomes 11, while 11 and 2 become 6, which the
            // next hit clears.
            case 2:
            case 11:
            case 23:
                if (force) {
                    if (tiles[x - originX][y - originY] == 2) Game.score += 600;
                    else Game.score += 900;

                    Game.dropItem(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    items[x - originX][y - originY] = 0;
                    tiles[x - originX][y - originY] = 0;
                    dirty = true;
                    Sprite s2 = new Sprite(Game.effectAssets);
                    s2.setFrame(0);
                    s2.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(s2);
                    result++;
                    Game.addTime(-2);
                } else {
                    if (tiles[x - originX][y - originY] == 23) tiles[x - originX][y - originY] = 11;
                    else tiles[x - originX][y - originY] = 6;

                    dirty = true;
                    result++;
                    Game.addTime(-2);
                }
                break;
            // A chain tile is queued and then followed by a sentinel, so processQueue removes it
            // as its own wave.
            case 3:
                enqueue(x, y);
                enqueue(-1, -1);
                return 1;
            case 4:
                // Starts at 25 from loadLevel. Without force the cell survives while durability
                // stays above 0, so the 25th hit breaks it. With Game.unlimited only force breaks
                // it.
                durability[x - originX][y - originY]--;

                if (!force && (durability[x - originX][y - originY] > 0 || Game.unlimited)) {
                    Sprite s3 = new Sprite(assets);
                    s3.setFrame(6);
                    s3.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(s3);
                } else {
                    Game.dropItem(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    Sprite s3 = new Sprite(Game.effectAssets);
                    s3.setFrame(0);
                    s3.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(s3);
                    tiles[x - originX][y - originY] = 0;
                    items[x - originX][y - originY] = 0;
                    dirty = true;
                    Game.score += 900;
                }
                Game.addTime(-2);
                return 4;
            // Arms a bomb: kind 18 becomes 19, which feeds draw's alarm and is cleared by
            // updateBombs.
            case 18:
                tiles[x - originX][y - originY] = 19;
                dirty = true;
                Game.addTime(-2);
                break;
            case 25:
            case 26:
            case 27:
                // A cell that is already tracked is ignored, so its timer is not restarted.
                // Otherwise it takes the first free slot, and with all 20 slots busy the hit is
                // dropped.
                for (int i = 0; i < 20; i++)
                    if (timers[i] >= 0 && trackedPositions[i][0] == x - originX && trackedPositions[i][1] == y - originY) return result;

                for (int i = 0; i < 20; i++)
                    if (timers[i] < 0) {
                        timers[i] = 0;
                        trackedPositions[i][0] = x - originX;
                        trackedPositions[i][1] = y - originY;
                        break;
                    }
                break;
            case 28:
                // Only non-player hits sound, at most once every 10 draws.
                if (cooldown == 0 && !isPlayer) {
                    Game.playSound(3, true);
                    cooldown = 10;
                }
                break;
            case 29:
                if (!isPlayer) Game.triggerBlast();
                break;
            // Bit 0 of history is the right half and values 2 and 3 are the lower half. So 12
            // breaks only from the left, 13 from the right, 14 from the top and 15 from the
            // bottom. Example: kind 14 with history 3 adds 4 and stays.
            case 12:
            case 13:
            case 14:
            case 15:
                // Directional blocks only break when hit from the matching side.
                if (!force && (tiles[x - originX][y - originY] != 12 || (history & 0x01) != 0) && (tiles[x - originX][y - originY] != 13 || (history & 0x01) == 0) && (tiles[x - originX][y - originY] != 14 || history >= 2) && (tiles[x - originX][y - originY] != 15 || history <= 1)) result += 4;
                else {
                    Game.dropItem(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    Sprite s4 = new Sprite(Game.effectAssets);
                    s4.setFrame(0);
                    s4.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(s4);
                    tiles[x - originX][y - originY] = 0;
                    items[x - originX][y - originY] = 0;
                    dirty = true;
                    Game.score += 750;
                }
                Game.addTime(-2);
                break;
            case 20:
            case 21:
            case 22:
            case 24:
                // Kinds 20..22 give 0..2 and 24 gives 4, and updateBlast acts on it.
                pendingKind = (byte) (tiles[x - originX][y - originY] - 20);
                blastX = (byte) (x - originX);
                blastY = (byte) (y - originY);
                blastRadius = 1;
                Game.dropItem(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                tiles[x - originX][y - originY] = 0;
                dirty = true;
                Sprite s5 = new Sprite(Game.effectAssets);
                s5.setFrame(0);
                s5.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                Game.addSprite(s5);
                tiles[x - originX][y - originY] = 0;
                items[x - originX][y - originY] = 0;
                dirty = true;
                Game.addTime(-2);
                Game.score += 300;
                break;
        }
        return result;
    }

    public LevelMap() {
        // Built from whatever assets holds at the first construction and then shared by every
        // instance.
        if (sprites == null) sprites = new Sprite(assets);
        chainQueue = new byte[259];
    }

    /**
     * Reads one level and resets shared per-level state. The resource holds a header with origin
     * and size in cells, then a width*height tile grid and an item grid of the same size, both
     * row-major. Any exception leaves tiles null.
     */
    public final void loadLevel(int index) {
        for (int i = 0; i < 4; i++) {
            Racer.rightMarkerY[i] = -1;
            Racer.leftMarkerY[i] = -1;
        }

        targetCount = 1;
        pendingKind = -1;
        hasBonus = false;
        alarm = false;
        tick = 0;
        // Dropping the cache makes the next draw rebuild tileCache and drawnTiles.
        tileCache = null;
        System.gc();
        trackedPositions = new int[20][2];
        timers = new int[20];
        Game.frameDelay = 100;

        // Marks every cycling slot free.
        for (int i = 0; i < 20; i++) timers[i] = -1;

        try {
            InputStream in = getClass().getResourceAsStream("/levels.dat");
            // Skips the 2-byte prefix, 4 bytes per level set, and the level's own offset.
            in.skip(2 + Game.levelSet * 4 + Game.levelOffsets[index]);
            byte[] buf = new byte[5];
            in.read(buf);

            // Header bytes are read unsigned, giving sizes up to 255.
            originX = buf[0] & 0xFF;
            originY = buf[1] & 0xFF;
            width = buf[2] & 0xFF;
            height = buf[3] & 0xFF;
            buf = new byte[width * height];
            in.read(buf);
            tiles = new byte[width][height];
            durability = new byte[width][height];
            tileCount = 0;

            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    // The file is row-major and the arrays are [x][y].
                    tiles[x][y] = buf[x + y * width];
                    if (tiles[x][y] != 0) tileCount++;

                    if (tiles[x][y] == 4) durability[x][y] = 25;
                    else durability[x][y] = 0;
                }

            in.read(buf);
            items = new byte[width][height];

            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    items[x][y] = buf[x + y * width];
                    if (items[x][y] != 0) tileCount++;

                    // Each item 21 lowers frameDelay by 10, but not below 20: starting from 100,
                    // eight such items reach 20.
                    if (items[x][y] == 21) {
                        hasBonus = true;
                        if (Game.frameDelay > 20) Game.frameDelay -= 10;
                    }
                }

            in.close();
        } catch (Exception e) {
            tiles = null;
        }
        System.gc();
    }

    /**
     * Probes a 3x3 grid of cells at the box's near edge, middle and far edge on each axis. Each
     * corner then takes the first occupied cell in its scan order, and that corner's bit is set in
     * sideMask.
     */
    private void sampleNeighbors(Bouncer b, int relX, int relY) {
        probeOffsets[1] = b.halfSize;
        probeOffsets[2] = b.kind;

        for (int py = 0; py < 3; py++) {
            int prefix = py * 3;
            for (int px = 0; px < 3; px++) {
                int idx = px + prefix;
                neighborX[idx] = (relX + probeOffsets[px]) / 3584;
                neighborY[idx] = (relY + probeOffsets[py]) / 1792;
                neighborHit[idx] = tileAt(neighborX[idx], neighborY[idx]);
            }
        }

        // Corner samples are replaced by the midpoint of their two edge neighbours.
        neighborX[0] = neighborX[1] + neighborX[3] >> 1;
        // + binds tighter than >>, so each value is (a + b) >> 1. Example: cells 4 and 5 give 4.
        neighborY[0] = neighborY[1] + neighborY[3] >> 1;
        neighborHit[0] = tileAt(neighborX[0], neighborY[0]);

        neighborX[2] = neighborX[1] + neighborX[5] >> 1;
        neighborY[2] = neighborY[1] + neighborY[5] >> 1;
        neighborHit[2] = tileAt(neighborX[2], neighborY[2]);

        neighborX[6] = neighborX[3] + neighborX[7] >> 1;
        neighborY[6] = neighborY[3] + neighborY[7] >> 1;
        neighborHit[6] = tileAt(neighborX[6], neighborY[6]);

        neighborX[8] = neighborX[5] + neighborX[7] >> 1;
        neighborY[8] = neighborY[5] + neighborY[7] >> 1;
        neighborHit[8] = tileAt(neighborX[8], neighborY[8]);

        sideMask = 0;
        int i;

        // If none of the four slots is occupied, the corner keeps the centre slot's cell with a
        // hit of 0 and its bit stays clear.
        i = 0;
        while (i < 4) {
            byte slot = scanOrderA[i];
            cornerX[0] = neighborX[slot];
            cornerY[0] = neighborY[slot];
            cornerHit[0] = neighborHit[slot];

            if (cornerHit[0] != 0) {
                sideMask = 8;
                break;
            }
            i++;
        }

        i = 0;
        while (i < 4) {
            byte slot = scanOrderB[i];
            cornerX[1] = neighborX[slot];
            cornerY[1] = neighborY[slot];
            cornerHit[1] = neighborHit[slot];

            if (cornerHit[1] != 0) {
                sideMask |= 4;
                break;
            }
            i++;
        }

        i = 0;
        while (i < 4) {
            byte slot = scanOrderC[i];
            cornerX[2] = neighborX[slot];
            cornerY[2] = neighborY[slot];
            cornerHit[2] = neighborHit[slot];

            if (cornerHit[2] != 0) {
                sideMask |= 2;
                break;
            }
            i++;
        }

        i = 0;
        while (i < 4) {
            byte slot = scanOrderD[i];
            cornerX[3] = neighborX[slot];
            cornerY[3] = neighborY[slot];
            cornerHit[3] = neighborHit[slot];

            if (cornerHit[3] != 0) {
                sideMask |= 1;
                // Returning here ends the method just as break would.
                return;
            }
            i++;
        }
    }

    /**
     * Returns 0..3 for the point's quarter around (px, py): +1 when it lies right of px and +2
     * when below py. Example: x > px and y <= py give 1.
     */
    private static int quadrant(int x, int y, int px, int py) {
        int q = 0;
        if (y > py) q += 2;
        if (x > px) q++;
        return q;
    }

    /**
     * Advances each active slot by one tick. Rerolls happen every 2 ticks below 20, every 4 below
     * 40, every 6 below 60 and every 10 below 80. At 80 the slot is freed.
     */
    public final void updateTimers() {
        for (int i = 0; i < 20; i++) {
            if (timers[i] < 0) continue;

            timers[i]++;

            if (timers[i] < 20) cycleTile(i, 2);
            else if (timers[i] >= 20 && timers[i] < 40) cycleTile(i, 4);
            else if (timers[i] >= 40 && timers[i] < 60) cycleTile(i, 6);
            else if (timers[i] >= 60 && timers[i] < 80) cycleTile(i, 10);
            else {
                timers[i] = -1;

                // Only a cell that ended as kind 27 is removed, with 1500 points; kinds 25 and 26
                // stay.
                if (tiles[trackedPositions[i][0]][trackedPositions[i][1]] == 27) {
                    Game.dropItem(items[trackedPositions[i][0]][trackedPositions[i][1]], (trackedPositions[i][0] + originX) * 3584 + 2816 + 1280, (trackedPositions[i][1] + originY + 1) * 1792 + 5632);
                    tiles[trackedPositions[i][0]][trackedPositions[i][1]] = 0;
                    items[trackedPositions[i][0]][trackedPositions[i][1]] = 0;
                    dirty = true;

                    Sprite s = new Sprite(Game.itemAssets);
                    s.setPosition((trackedPositions[i][0] + originX) * 3584 + 2816, (trackedPositions[i][1] + originY) * 1792 + 5632);
                    Game.addSprite(s);
                    Game.score += 1500;
                }
            }
        }
    }

    /**
     * Walks from chainHead until a sentinel whose x is -1. Each triple with countdown 2 is
     * removed: its cell is cleared, its item dropped, a sprite added and 150 points given. Every
     * triple passed is decremented. The head then moves past the sentinel, consuming the wave.
     * Cells queued along the way go after the tail behind a new sentinel, so the next call removes
     * them.
     */
    public final void processQueue() {
        boolean more = false;
        int index = chainHead;
        while (chainQueue[index] != -1) {
            if (chainQueue[index + 2] == 2) {
                byte x = chainQueue[index];
                byte y = chainQueue[index + 1];

                // The centre is kind 3 itself, so queueNeighbors runs at least once and queues
                // every nonzero, non-4 neighbour. Repeated calls are rejected by the duplicate
                // check. Neighbours that are kind 3 spread the chain on the next wave.
                if (tiles[x - originX][y - originY] == 3) {
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            if (x + dx - originX >= 0 && x + dx - originX < width && y + dy - originY >= 0 && y + dy - originY < height && tiles[x + dx - originX][y + dy - originY] == 3) more |= queueNeighbors(x, y, 1);
                }

                // Kinds 20 to 22 removed by the chain start a blast here too.
                if (tiles[x - originX][y - originY] == 20 || tiles[x - originX][y - originY] == 21 || tiles[x - originX][y - originY] == 22) {
                    pendingKind = (byte) (tiles[x - originX][y - originY] - 20);
                    blastX = (byte) (x - originX);
                    blastY = (byte) (y - originY);
                    blastRadius = 1;
                }

                tiles[x - originX][y - originY] = 0;
                dirty = true;

                Game.dropItem(items[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);

                Sprite s = new Sprite(Game.itemAssets);
                s.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                Game.addSprite(s);

                Game.score += 150;
                items[x - originX][y - originY] = 0;
            }

            chainQueue[index + 2]--;
            index = (index + 3) & 0xFF;
        }

        // +3 steps past the sentinel that ended the walk.
        chainHead = (index + 3) & 0xFF;
        if (more) enqueue(-1, -1);
    }

    /**
     * Advances a pending blast by one step per call.
     */
    public final void updateBlast() {
        if (pendingKind < 0) return;

        Game.addTime(-2);

        if (pendingKind != 4) {
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    if (Math.abs(blastX - x) <= blastRadius && Math.abs(blastY - y) <= blastRadius) {
                        // Item codes 30+10k to 39+10k rebuild a tile, where k is pendingKind.
                        // Example: with k=1, item 43 gives offset 3 and so kind 3, and offset 8
                        // empties the cell.
                        if (items[x][y] >= 30 + 10 * pendingKind && items[x][y] < 30 + 10 * (pendingKind + 1)) {
                            switch (items[x][y] - (30 + 10 * pendingKind)) {
                                case 0:
                                    tiles[x][y] = 1;
                                    break;
                                case 1:
                                    tiles[x][y] = 2;
                                    break;
                                case 2:
                                    tiles[x][y] = 23;
                                    break;
                                case 3:
                                    tiles[x][y] = 3;
                                    break;
                                case 4:
                                    tiles[x][y] = 12;
                                    break;
                                case 5:
                                    tiles[x][y] = 13;
                                    break;
                                case 6:
                                    tiles[x][y] = 14;
                                    break;
                                case 7:
                                    tiles[x][y] = 15;
                                    break;
                                case 8:
                                    tiles[x][y] = 0;
                                    break;
                            }

                            items[x][y] = 0;
                            dirty = true;
                        } else if (items[x][y] >= 60 + 10 * pendingKind && items[x][y] < 60 + 10 * (pendingKind +
                                1)) {
                            switch (items[x][y] - (60 + 10 * pendingKind)) {
                                case 0:
                                    tiles[x][y] = 9;
                                    items[x][y] = 14;
                                    break;
                                case 1:
                                    tiles[x][y] = 9;
                                    items[x][y] = 13;
                                    break;
                                case 2:
                                    tiles[x][y] = 9;
                                    items[x][y] = 8;
                                    break;
                                case 3:
                                    tiles[x][y] = 9;
                                    items[x][y] = 6;
                                    break;
                            }

                            dirty = true;
                        }
                    }

            // The square grows by one cell per call.
            blastRadius++;
        } else {
            // Horizontal sweep: clears two cells on each side per step.
            if (blastX - blastRadius >= 0) tiles[blastX - blastRadius][blastY] = 0;
            // Example: blastX 5 at radius 1 clears columns 4, 3, 6 and 7, and at radius 3 clears
            // 2, 1, 8 and 9. Items are left in place.
            if (blastX - blastRadius - 1 >= 0) tiles[blastX - blastRadius - 1][blastY] = 0;
            if (blastX + blastRadius < width) tiles[blastX + blastRadius][blastY] = 0;
            if (blastX + blastRadius + 1 < width) tiles[blastX + blastRadius + 1][blastY] = 0;

            dirty = true;
            blastRadius += 2;
        }

        // The blast ends once the radius exceeds both width and height; kind 4 gets there twice as
        // fast.
        if (blastRadius > width && blastRadius > height) pendingKind = -1;
    }
}
