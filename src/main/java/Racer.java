/*
 * Holds the player's racer: its centre position and lane position in 1/256 px, its width from the
 * lane table, flag bits that turn on effects, shots and a penalty, and the ball it may hold. Each
 * frame, update moves and clamps the racer, positions a held ball, times flag changes and calls
 * updateMarkerTimers. That method advances the shots, hands hit tiles to Game.levelMap.interact
 * and, when a penalty starts, aims the bouncers at the racer. updateMarkers spawns shots and arms
 * the penalty, and drawRacer renders the racer and also sets lanePos. The shot slots, penalty
 * timer and frozen and boosting flags are static and shared with Bouncer.
 */
import javax.microedition.lcdui.Graphics;

public final class Racer {
    /**
     * Racer centre x in 1/256 px. It starts at 22528 (88 px), midway between the walls at 11 px
     * and 165 px.
     */
    public int position;
    public int lanePos; //in 256th of a pixel;
    /**
     * Added to position on each update. steer sets it, and it drops to 0 at a wall or when
     * Game.inputState is 0.
     */
    public int lateralSpeed;
    public int laneIndex;
    public int width;
    /**
     * Bit 2 shows the skid effect, bit 8 shows dust and enables shots, bit 16 arms the penalty,
     * and bit 16384 makes the racer blink.
     */
    public int flags;
    public int pendingFlags;
    public int flagTimer;
    public int tick=0;
    public int flagMode;
    public static Screen paddleFrames;
    public static Screen skidFrames;
    public static Screen dustFrames;
    public static Screen sparkFrames;

    public Sprite sparkEffect;
    public Sprite skidEffect;
    public boolean skidFlag = false;
    public boolean dustFlag = false;
    public Sprite dustEffect;

    /**
     * While a ball is held, its dx stores its offset from position rather than a velocity. update
     * places the ball, and releaseBall throws it.
     */
    public Bouncer heldBall;
    public static boolean frozen = false;
    public static boolean boosting = false;
    public boolean justFired = false;
    public int bounceOffset = 0;
    public int bounceSpeed = 0;
    /**
     * Four shot slots per side, in 1/256 px. A Y of -1 marks a free slot. Every loop here indexes
     * 0 to 3, so each array needs at least four entries.
     */
    public static int[] leftMarkerX;
    public static int[] leftMarkerY;
    public static int[] rightMarkerX;
    public static int[] rightMarkerY;
    /**
     * Counts down by one per update from 10. While it is positive, balls are forced to speed 2048
     * and show the penalty sprite state, and launch rerolls their speed.
     */
    public static int penaltyTimer = 0;


    public final int getBottomY() {
        return lanePos + 2048;
    }

    /**
     * Renders only for laneIndex 0 to 4: a three-colour bar, tiled middle frames, end caps, then
     * spark, skid and dust effects. showBottom picks lane position 6144 (24 px) and the alternate
     * frame set.
     */
    public final void drawRacer(Graphics graphics, boolean showBottom) {
        // With bit 16384, tick advances only in phase 24. In each 104-tick cycle, ticks 0–11 and
        // 52–63 flash (hidden when tick % 6 < 3), ticks 12–51 are hidden and ticks 64–103 are
        // drawn.
        if ((flags & 16384) != 0) {
            if (Game.phase == 24) {
                tick++;
            }
            if (tick % 104 < 12) {
                if ((tick % 6) < 3) {
                    return;
                }
            } else if (tick % 104 < 52) {
                return;
            } else if (tick % 104 < 64) {
                if ((tick % 6) < 3) {
                    return;
                }
            }
        }
        graphics.setColor(0xffffff);
        int offset;
        // justFired is set by updateMarkers. The first frame applies bounceSpeed even with
        // bounceOffset at 0, which starts the bounce. The speed is then reversed, so the bounce
        // keeps going while bounceOffset is nonzero and stops when it is back at 0.
        if (justFired) {
            // With bounceSpeed -3 from updateMarkers, the offset becomes -768, so lanePos 44800
            // becomes 45568 (3 px lower) for one frame. The next frame adds 3 and returns it to 0.
            justFired = false;
            bounceOffset += bounceSpeed;
            bounceSpeed = -bounceSpeed;
            offset = bounceOffset << 8;
        } else if (bounceOffset != 0) {
            bounceOffset += bounceSpeed;
            offset = bounceOffset << 8;
        } else {
            offset = 0;
        }

        // In phases 33 and 34 without showBottom, lanePos is left unchanged.
        if (showBottom) {
            lanePos = 6144 - offset;
        } else if (Game.phase != 33 && Game.phase != 34) {
            lanePos = 44800 - offset;
        }

        drawMarkers(graphics);
        int col1 = 0x12ffff;
        int col2 = 0x0444ff;
        int col3 = 0x12ffff;
        // The colours swap only at a rest position, so the bar changes colour while it is bouncing
        // or displaced.
        if (lanePos == 44800 || (lanePos == 6144 && showBottom)) {
            col1 = 0x0444ff;
            col2 = 0x12ffff;
            col3 = 0x0444ff;
        }
        Screen.graphics = graphics;
        int tmpGfxX;
        // minX and maxX are the pixel x of the two ends, derived from position >> 8 and the lane
        // width. When showBottom is set, y2 moves the lines down by 6 × scale px.
        if (laneIndex>=0 && laneIndex<5) {
            paddleFrames.frameOffset = 0;
            int minX = (position >> 8) - (Game.laneWidths[laneIndex] >> 1);
            int maxX = minX + Game.laneWidths[laneIndex];
            int laneS = lanePos >> 8;
            int y2 = 0;
            if (showBottom) {
                y2 = 6 * Game.scale;
            }
            //connecting line
            if (lanePos == 6144) {
                graphics.setColor(col1);
                graphics.drawLine(minX + 6, laneS + y2 + 2, maxX - 6, laneS + y2 + 2);
                graphics.setColor(col2);
                graphics.drawLine(minX + 6, laneS + 1 + y2 + 2, maxX - 6, laneS + 1 + y2 + 2);
                graphics.setColor(col3);
                graphics.drawLine(minX + 6, laneS + 2 + y2 + 2, maxX - 6, laneS + 2 + y2 + 2);
            } else {
                graphics.setColor(col1);
                graphics.drawLine(minX + 6, laneS + y2, maxX - 6, laneS + y2);
                graphics.setColor(col2);
                graphics.drawLine(minX + 6, laneS + 1 + y2, maxX - 6, laneS + 1 + y2);
                graphics.setColor(col3);
                graphics.drawLine(minX + 6, laneS + 2 + y2, maxX - 6, laneS + 2 + y2);
            }
            // Lane 0 has no middle tiles. Other lanes draw (width − 30 × scale) / 3 + 1 tiles
            // every 3 px from minX; width 60 at scale 1 gives 11 tiles over 33 px. Inner caps
            // follow.
            if (laneIndex != 0) {
                tmpGfxX = minX;
                int laneTiles = (Game.laneWidths[laneIndex] - 30 * Game.scale) / 3;
                for (int ix = 0; ix < laneTiles+1; ix++) {
                    if (showBottom) {
                        paddleFrames.drawFrame(Screen.graphics, 5, tmpGfxX + ix * 3, laneS, 0, 0, 0);
                    } else {
                        paddleFrames.drawFrame(Screen.graphics, 4, tmpGfxX + ix * 3, laneS, 0, 0, 0);
                    }
                }
                if (showBottom) {
                    paddleFrames.drawFrame(Screen.graphics, 8, minX, laneS, 0, 0, 0);
                    paddleFrames.drawFrame(Screen.graphics, 9, maxX, laneS, 0, 0, 0);
                } else {
                    paddleFrames.drawFrame(Screen.graphics, 6, minX, laneS, 0, 0, 0);
                    paddleFrames.drawFrame(Screen.graphics, 7, maxX, laneS, 0, 0, 0);
                }
            }
            // The end caps are drawn last so they sit over the tiles.
            if (showBottom) {
                paddleFrames.drawFrame(Screen.graphics, 2, minX, laneS, 0, 0, 0);
                paddleFrames.drawFrame(Screen.graphics, 3, maxX, laneS, 0, 0, 0);
            } else {
                paddleFrames.drawFrame(Screen.graphics, 0, minX, laneS, 0, 0, 0);
                paddleFrames.drawFrame(Screen.graphics, 1, maxX, laneS, 0, 0, 0);
            }
            //draw Spark
            if(lateralSpeed>0) {
                sparkEffect.setState(1);
                sparkEffect.setPosition(minX << 8, laneS << 8);
                sparkEffect.animate(0, 0, 0, true);
            }
            if(lateralSpeed<0) {
                sparkEffect.setState(0);
                sparkEffect.setPosition(maxX << 8, laneS << 8);
                sparkEffect.animate(0, 0, 0, true);
            }
            //draw Skid
            if((flags &2)!=0) {
                if(skidFlag) {
                    skidEffect.resetFrame=true;
                    skidEffect.setState(1);
                    skidFlag=false;
                } else {
                    skidEffect.resetFrame=false;
                    skidEffect.setState(0);
                }
                skidEffect.setPosition(minX << 8, (laneS-Game.scale + y2) << 8);
                skidEffect.animate(0, 0, 0, true);
                skidEffect.setPosition((maxX-12*Game.scale+12) << 8, (laneS-Game.scale + y2) << 8);
                skidEffect.animate(0, 0, 1, true);

                // In sprite state 2 from frame 3 on, each side draws a four-colour beam (width −
                // 30 × scale) / 3 × scale px long, starting 12 px inside its end; before frame 3
                // nothing is drawn. Any other state draws beams from minX + 12 to maxX − 12.
                if (skidEffect.state ==2) {
                    if (skidEffect.frame >= 3) {
                        tmpGfxX = (Game.laneWidths[laneIndex] - 30 * Game.scale) / 3 * Game.scale;
                        if (tmpGfxX > 0) {
                            graphics.setColor(0xfa2237);
                            graphics.drawLine(minX + 12, laneS - 1, minX + 12 + tmpGfxX, laneS - 1 + y2);
                            graphics.setColor(0xfa2237);
                            graphics.drawLine(maxX - 12 - (tmpGfxX), laneS - 1, maxX - 12, laneS - 1 + y2);
                            graphics.setColor(0xff9664);
                            graphics.drawLine(minX + 12, laneS, minX + 12 + tmpGfxX, laneS + y2);
                            graphics.setColor(0xff9664);
                            graphics.drawLine(maxX - 12 - (tmpGfxX), laneS, maxX - 12, laneS + y2);
                            graphics.setColor(0xfcdaff);
                            graphics.drawLine(minX + 12, laneS + 1, minX + 12 + tmpGfxX, laneS + 1 + y2);
                            graphics.setColor(0xfcdaff);
                            graphics.drawLine(maxX - 12 - (tmpGfxX), laneS + 1, maxX - 12, laneS + 1 + y2);
                            graphics.setColor(0xc13239);
                            graphics.drawLine(minX + 12, laneS + 2, minX + 12 + tmpGfxX, laneS + 2 + y2);
                            graphics.setColor(0xc13239);
                            graphics.drawLine(maxX - 12 - (tmpGfxX), laneS + 2, maxX - 12, laneS + 2 + y2);
                        }
                    }
                } else {
                    graphics.setColor(0xfa2237);
                    graphics.drawLine(minX + 12, laneS - 1, maxX - 12, laneS - 1 + y2);

                    graphics.setColor(0xff9664);
                    graphics.drawLine(minX + 12, laneS, maxX - 12, laneS + y2);

                    graphics.setColor(0xfcdaff);
                    graphics.drawLine(minX + 12, laneS + 1, maxX - 12, laneS + 1 + y2);

                    graphics.setColor(0xc13239);
                    graphics.drawLine(minX + 12, laneS + 2, maxX - 12, laneS + 2 + y2);
                }
            }
            //draw dust
            if((flags &8)!=0) {
                if(dustFlag) {
                    dustEffect.resetFrame=true;
                    dustEffect.setState(1);
                    dustFlag=false;
                } else {
                    dustEffect.resetFrame=false;
                    dustEffect.setState(0);
                }
                dustEffect.setPosition((minX+3*Game.scale) << 8, (laneS-4*Game.scale + y2) << 8);
                dustEffect.animate(0, 0, 0, true);
                dustEffect.setPosition((maxX-12*Game.scale+9) << 8, (laneS-4*Game.scale + y2) << 8);
                dustEffect.animate(0, 0, 1, true);
            }
        }
    }

    /**
     * While flag 8 is set, draws each live shot below 22 px (the top wall) as three 6-px vertical
     * lines, yellow between two red.
     */
    private void drawMarkers(Graphics graphics) {
        if ((flags & 8) != 0) {
            for (int i = 0; i < 4; ++i) {
                int markerY = leftMarkerY[i] >> 8;
                if (leftMarkerY[i] > 0 && markerY > 22) {
                    int markerX = leftMarkerX[i] >> 8;
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(markerX, markerY, markerX, markerY + 5);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(markerX + 1, markerY, markerX + 1, markerY + 5);
                    graphics.drawLine(markerX - 1, markerY, markerX - 1, markerY + 5);
                }
                markerY = rightMarkerY[i] >> 8;
                if (rightMarkerY[i] > 0 && markerY > 22) {
                    int markerX = rightMarkerX[i] >> 8;
                    graphics.setColor(255, 255, 0);
                    graphics.drawLine(markerX, markerY, markerX, markerY + 5);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(markerX + 1, markerY, markerX + 1, markerY + 5);
                    graphics.drawLine(markerX - 1, markerY, markerX - 1, markerY + 5);
                }
            }
        }
    }

    public static boolean markerBusy = false;
    public static long lastSpawnTime = 0;
    /**
     * With flag 8, fills a free slot (both sides -1) with one shot, plays sound -2 and starts the
     * racer bounce. The 200 ms gate is refreshed on each spawn, so at most one shot starts per 200
     * ms. sideToggle alternates sides, so a slot holds either a left or a right shot.
     */
    public final void updateMarkers() {
        if ((flags & 8) != 0) {
            for (int i = 0; i < 4; ++i) {
                if (leftMarkerY[i] == -1 && rightMarkerY[i] == -1 && ((System.currentTimeMillis() - lastSpawnTime > 200))) {
                    Game.playSfx(-2);
                    lastSpawnTime = System.currentTimeMillis();
                    int minX = (position >> 8) - (Game.laneWidths[laneIndex] >> 1);
                    int maxX = minX + Game.laneWidths[laneIndex];
                    // The shift applies to the sum: (minX + 5) << 8.
                    leftMarkerX[i] = minX + 5 << 8;
                    rightMarkerX[i] = maxX - 8 << 8;
                    sideToggle = !sideToggle;
                    leftMarkerY[i] = -1;
                    rightMarkerY[i] = -1;
                    if (sideToggle) {
                        leftMarkerY[i] = lanePos - 6;
                    } else {
                        // Right shots start 10 px (2560) lower than left ones.
                        rightMarkerY[i] = lanePos - 6 + 2560;
                    }
                    justFired = true;
                    bounceSpeed = -3;
                }
            }
        }
        // Flag 16 arms a 10-frame penalty. It does not arm while flag 2 is set and the player
        // holds a ball.
        if ((flags & 16) != 0) {
            if (penaltyTimer == 0) {
                if ((flags & 2) != 0) {
                    if (Game.player.heldBall != null) {
                        return;
                    }
                }
                penaltyTimer = 10;
            }
        }
    }

    public static boolean sideToggle = false;

    private void resetSpeed() {
        lateralSpeed = 0;
    }

    public final int getLeftEdge() {
        return position - (width >> 1);
    }

    /**
     * maxSpeed shrinks as the lane widens, so width 60 gives 2560 − 360 = 2200. From rest a press
     * gives ±512 and later presses add ±1024, so pressing against the motion slows it first: 1536
     * followed by a left press gives 512.
     */
    public final void steer(boolean right) {
        int maxSpeed = 2560 - Game.laneWidths[laneIndex] * 6;

        if (right) {
            if (lateralSpeed == 0)
                lateralSpeed = 512;
            else
                lateralSpeed += 1024;
            if (lateralSpeed > maxSpeed) {
                lateralSpeed = maxSpeed;
            }
        } else {
            if (lateralSpeed == 0)
                lateralSpeed = -512;
            else
                lateralSpeed -= 1024;
            if (lateralSpeed < -maxSpeed) {
                lateralSpeed = -maxSpeed;
            }
        }
    }

    /**
     * sparkFrames, skidFrames and dustFrames are read here, so frame sets assigned later don't
     * reach this racer's effect sprites.
     */
    public Racer() {
        position = 22528;
        lanePos = 44800; //in 256th of a pixel;
        laneIndex = 2;
        width = Game.laneWidths[laneIndex] << 8;
        sparkEffect = new Sprite(sparkFrames);
        skidEffect = new Sprite(skidFrames);
        dustEffect = new Sprite(dustFrames);
        skidFlag = false;
        dustFlag = false;
        tick=0;
    }

    /**
     * Throws the held ball back upward. Its horizontal speed is set by where it sits on the
     * racer: the centre gives 0 and the edges give about ±speed.
     */
    public final void releaseBall() {
        // Setting dy to +speed lets launch accept fromAbove and then negate dy to point upward,
        // which requires a non-null heldBall. For width 15360 (60 px), a ball 3840 right of centre
        // and speed 1024, the aim is 512, and launch turns it into 640 before clampSpeed.
        heldBall.dy = heldBall.speed;
        heldBall.launch((heldBall.x - position) * 2 * heldBall.speed / width, true);
        heldBall = null;
    }

    public final int getRightEdge() {
        return position + (width >> 1);
    }

    /**
     * Ignored if any bit of i is already set. Otherwise i goes into both flags and pendingFlags,
     * the timer restarts, and flagMode becomes 1 for i ≥ 0x20 or 2 otherwise.
     */
    public final void addFlags(int i) {
        if ((i & flags) != 0) {
            return;
        }
        pendingFlags |= i;
        flags |= i;
        if (i >= 0x20) {
            flagMode = 1;
        } else {
            flagMode = 2;
        }
        flagTimer = 0;
    }

    public final void update() {
        if (heldBall != null) {
            // Keeps the held ball inside the playfield walls at 2816 and 42240 (11 px and 165
            // px).
            if ((position + heldBall.dx) + heldBall.halfSize >= 42240) {
                // The right clamp leaves the ball edge 1 px (256) inside the wall, while the left
                // clamp puts it exactly on the wall.
                heldBall.dx = 42240 - position - heldBall.halfSize - 256;
            }
            if ((position + heldBall.dx) - heldBall.halfSize < 2816) {
                heldBall.dx = 2816 - position + heldBall.halfSize;
            }
            heldBall.x = position + heldBall.dx;

            // A ball of kind 3072/3073 rides 2 px above the racer when no penalty or freeze is
            // active, and 2 px lower otherwise.
            if ((heldBall.kind == 3072 || heldBall.kind == 3073) && penaltyTimer <= 0 && !frozen) {
                if (heldBall.kind == 3072) {
                    heldBall.sprite.setState(2);
                } else {
                    heldBall.sprite.setState(6);
                }
                heldBall.y = lanePos - heldBall.halfSize - 512;
            } else {
                heldBall.y = lanePos - heldBall.halfSize + 512;
            }
        } //end if held ball

        // On every 11th update while flagMode is set, flags is reloaded from pendingFlags. Mode 2
        // steps to mode 1 for another round unless pending bit 1 is set; otherwise the mode ends
        // at 0.
        if (flagMode != 0 && ++flagTimer > 10) {
            flagTimer = 0;
            if (flagMode == 2 && (pendingFlags & 0x1) == 0) {
                flagMode = 1;
            } else {
                flagMode = 0;
            }
            flags = pendingFlags;
        }

        position += lateralSpeed;
        // width is refreshed before the wall clamp, so a lane change is checked against the walls
        // in the same frame.
        width = (Game.laneWidths[laneIndex] << 8);

        // A wall hit puts the edge on the 11 px or 165 px wall and stops lateral motion.
        if (position - (width >> 1) < 2816) {
            position = 2816 + (width >> 1);
            resetSpeed();
        }
        if (position + (width >> 1) > 42240) {
            position = 42240 - (width >> 1);
            resetSpeed();
        }
        // With no input (inputState 0), the racer stops after this frame's move.
        if (Game.inputState == 0) {
            if (lateralSpeed != 0) {
                lateralSpeed = 0;
            }
        }
        updateMarkerTimers();
    }
    private static void updateMarkerTimers() {

        // Point every bouncer at the player, keeping its speed

        if (penaltyTimer == 10) {
            for (int i = 0; i < Game.ballCount; ++i) { //Loop over all bouncers
                // Runs once per arming, while penaltyTimer is still 10 and before the decrement.
                // Each bouncer keeps its speed but heads for the racer's centre x and top edge: an
                // offset of (3000, 4000) at distance 5000 and speed 1000 gives (600, 800). A
                // bouncer exactly on that point is skipped to avoid dividing by zero.
                int toPlayerX = Game.player.position - Game.bouncers[i].x;
                int toPlayerY = Game.player.lanePos - Game.bouncers[i].y;
                int distance = Game.isqrt((long) toPlayerX * toPlayerX + (long) toPlayerY * toPlayerY);
                int currentSpeed = Game.isqrt((Game.bouncers[i].dx) * (Game.bouncers[i].dx) + (Game.bouncers[i].dy) * (Game.bouncers[i].dy));
                if (distance == 0) {
                    continue;
                }

                toPlayerX = (toPlayerX * currentSpeed) / distance;
                toPlayerY = (toPlayerY * currentSpeed) / distance;

                Game.bouncers[i].dx = toPlayerX;
                Game.bouncers[i].dy = toPlayerY;
            }
        }

        if (penaltyTimer > 0) {
            --penaltyTimer;
        }

        // Each live shot moves up 7 px per update, then its tile is found on a 14 × 7 px grid with
        // its origin at 11 px, 22 px; x 50 px and y 60 px give tile (2, 5). A positive tile value
        // ends the shot, with interact's third argument false for value 4 and true otherwise, and
        // markerBusy is raised around the call. Non-positive Y values are reset to -1.
        for (int marker = 0; marker < 4; ++marker) {
            if (leftMarkerY[marker] > 0) {
                //update marker position
                leftMarkerY[marker] = leftMarkerY[marker] - 7 * 256;

                int tileX = (leftMarkerX[marker] - 11 * 256) / (14 * 256);
                int tileY = (leftMarkerY[marker] - 22 * 256) / (7 * 256);

                byte value = Game.levelMap.tileAt(tileX, tileY);

                markerBusy = true;
                if (value > 0 && value != 4) {
                    Game.levelMap.interact(tileX, tileY, true, 0, false, false);
                    leftMarkerY[marker] = -1;
                } else if (value > 0 && value == 4) {
                    Game.levelMap.interact(tileX, tileY, false, 0, false, false);
                    leftMarkerY[marker] = -1;
                }
                markerBusy = false;
            } else {
                leftMarkerY[marker] = -1;
            }
            if (rightMarkerY[marker] > 0) {
                //update marker position
                rightMarkerY[marker] = rightMarkerY[marker] - 7 * 256;
                int tileX = (rightMarkerX[marker] - 11 * 256) / (14 * 256);
                int tileY = (rightMarkerY[marker] - 22 * 256) / (7 * 256);

                byte value = Game.levelMap.tileAt(tileX, tileY);

                markerBusy = true;
                if (value > 0 && value != 4) {
                    Game.levelMap.interact(tileX, tileY, true, 0, false, false);
                    rightMarkerY[marker] = -1;
                } else if (value > 0 && value == 4) {
                    Game.levelMap.interact(tileX, tileY, false, 0, false, false);
                    rightMarkerY[marker] = -1;
                }
                markerBusy = false;
            } else {
                rightMarkerY[marker] = -1;
            }
        }
    }

}
