/**
 * Moves one ball in 1/256-pixel units. x and y are its centre, dx and dy its per-frame velocity,
 * and halfSize half of its square hitbox. Each frame, updatePosition picks a sprite state, moves
 * the ball and bounces it off the left, right or top wall. reflect flips the velocity from a mask
 * of blocked sides, and launch turns it back off the racer. Bounces raise speed and then call
 * clampSpeed, which limits the angle and rescales dx and dy so their length equals speed. The
 * class reads and writes shared static state in Game and Racer, such as hitState, difficulty and
 * penaltyTimer.
 */
public final class Bouncer {

    public boolean isLocked = false;
    public Sprite sprite;
    public boolean sb;
    public int bounceCount;
    public int x;
    public int y;

    /**
     * Hit-animation countdown: a bounce sets it to 6, and updatePosition counts it down while
     * showing sprite state 4, then 3, then 0.
     */
    public int animFrame = 0;
    public boolean isPlayer;
    public int prevX;
    public int prevY;
    public int dx;
    public int dy;
    /**
     * 0x900 for balls built by the first constructor. Kinds 0xC00 and 0xC01 get fixed sprite
     * states 2 and 6 and a speed 256 higher in clampSpeed, and reflect ignores 0xC01.
     */
    public int kind;
    public int halfSize;
    /**
     * Target length of (dx, dy) in 1/256 px per frame. clampSpeed keeps it at least 768, and
     * updatePosition caps it at 2048.
     */
    public int speed;

    public Bouncer(int startX, int startY, int startDx, int startDy) {
        x = startX;
        prevX = startX;
        y = startY;
        prevY = startY;
        dx = startDx;
        dy = startDy;
        kind = 0x900;
        halfSize = kind >> 1;
        // Demo or bonus play uses 1408. The first ball after Game.firstSpawn is set gets 1024 + 5
        // × difficulty and clears the flag, so difficulty 4 gives 1044. Later balls use
        // Game.randomSpeed().
        if (Game.demoMode || LevelMap.hasBonus) {
            speed = 1408;
        } else {
            if (Game.firstSpawn) {
                speed = 1024 + 5 * Game.difficulty;
                Game.firstSpawn = false;
            } else {
                speed = Game.randomSpeed();
            }

        }
        isPlayer = false;
        // A ball created with zero velocity stays at rest, because clampSpeed would turn dy = 0
        // into 1024 and start it moving.
        if (dx != 0 || dy != 0) {
            clampSpeed();
        }
        sprite = new Sprite(Game.spriteTemplate);
    }
    /**
     * Copies position, velocity, kind and speed. prevX and prevY take the copied position, the
     * flags and counters keep their defaults, and the copy gets its own Sprite from the template.
     */
    public Bouncer(Bouncer copy) {
        x = copy.x;
        y = copy.y;
        prevX = x;
        prevY = y;
        dx = copy.dx;
        dy = copy.dy;
        kind = copy.kind;
        halfSize = copy.halfSize;
        speed = copy.speed;
        sprite = new Sprite(Game.spriteTemplate);
    }

    private int getBottomEdge() {
        return y + halfSize;
    }

    /**
     * sides selects the blocked-side pattern. cellWidth and cellHeight are used to decide whether
     * a corner hit flips x or y. The offsets convert to map-relative coordinates and are undone
     * at the end.
     */
    public final void reflect(int sides, int cellWidth, int cellHeight) {
        if (kind == 0xC01) {
            return;
        }
        // The direction is read before any flip, so every case below reacts to the incoming
        // travel.
        byte direction = getDirection();
        // Shifts to an origin at 11 px, 22 px, the same origin Racer uses for tile lookups, so the
        // modulo tests measure the edge offset inside a cell. The shift is undone after
        // clampSpeed.
        x -= 2816;
        y -= 5632;
        // Each reflection restarts the hit animation, raises hitState from 0 to 1 and adds 16 +
        // difficulty / 2 to speed (21 at difficulty 10) before the rescale.
        bounceCount = 0;
        animFrame = 6;
        if (Game.hitState == 0) {
            Game.hitState = 1;
        }
        speed += 16 + (Game.difficulty >> 1);
        switch (sides) {
            // In the one-bit masks 1, 2, 4 and 8, one travel direction is a corner hit. That case
            // flips dx when the horizontal edge offset in its cell is at least the vertical one,
            // so offsets 1000 and 500 flip dx. Directions that have no case leave the velocity
            // unchanged.
            case 1:
                switch (direction) {
                    case 1: //  DOWN | RIGHT:
                        if (getLeftEdge() % cellWidth >= getTopEdge() % cellHeight)
                            dx = -dx;
                        else
                            dy = -dy;
                        break;

                    case 2: // DOWN | LEFT:
                        dy = -dy;
                        break;

                    case 4: // UP   | RIGHT:
                        dx = -dx;
                        break;
                }
            break;
            case 2:
                switch (direction) {
                    case 1: // DOWN | RIGHT:
                        dy = -dy;
                        break;

                    case 2: // DOWN   | LEFT:
                        if (getRightEdge() % cellWidth >= getTopEdge() % cellHeight)
                            dx = -dx;
                        else
                            dy = -dy;
                        break;

                    case 8: // UP   | LEFT:
                        dx = -dx;
                        break;
                }
                break;

            // Two-bit masks flip one axis per direction. Mask 3 flips dy for downward travel and
            // dx for upward travel, and masks 5, 0xA and 0xC pair the directions in the same way.
            case 3:
                switch (direction) {
                    case 1:
                    case 2:
                        dy = -dy;
                        break;

                    case 4:
                    case 8:
                        dx = -dx;
                        break;
                }
                break;

            case 4:
                switch (direction) {
                    case 1: // DOWN | RIGHT:
                        dx = -dx;
                        break;

                    case 4: // UP   | RIGHT:
                        if (getLeftEdge() % cellWidth >= getBottomEdge() % cellHeight)
                            dx = -dx;
                        else
                            dy = -dy;
                        break;

                    case 8: // UP   | LEFT:
                        dy = -dy;
                        break;
                }
                break;

            case 5:
                switch (direction) {
                    case 1: // DOWN | RIGHT:
                    case 4: // UP   | RIGHT:
                        dx = -dx;
                        break;

                    case 2: // DOWN | LEFT:
                    case 8: // UP   | LEFT:
                        dy = -dy;
                        break;
                }
                break;
            // Masks 6 and 9, and every mask with three or four bits, send the ball straight back
            // on both axes.
            case 0x6:
            case 0x7:
            case 0x9:
            case 0xB:
            case 0xD:
            case 0xE:
            case 0xF:
                dx = -dx;
                dy = -dy;
                break;

            case 0x8:
                switch (direction) {
                    case 2: // DOWN | LEFT:
                        dx = -dx;
                        break;

                    case 4: // UP   | RIGHT:
                        dy = -dy;
                        break;

                    case 8: // UP   | LEFT:
                        if (getRightEdge() % cellWidth >= getBottomEdge() % cellHeight)
                            dx = -dx;
                        else
                            dy = -dy;
                        break;
                }
                break;

            case 0xA:
                switch (direction) {
                    case 1: //DOWN | RIGHT:
                    case 4: //UP | RIGHT:
                        dy = -dy;
                        break;

                    case 2: //DOWN | LEFT:
                    case 8: //UP | LEFT:
                        dx = -dx;
                        break;
                }
                break;

            case 0xC:
                switch (direction) {
                    case 1: //DOWN | RIGHT:
                    case 2: //DOWN | LEFT:
                        dx = -dx;
                        break;

                    case 4: //UP | RIGHT:
                    case 8: //UP | LEFT:
                        dy = -dy;
                        break;
                }
                break;
        }
        // Masks with no case, such as 0, still get the speed increase and the rescale.
        clampSpeed();
        x += 2816;
        y += 5632;
    }

    /**
     * Returns false and changes nothing when dy < 0 with fromAbove, or dy > 0 without it; a dy of
     * 0 passes either way. Otherwise dx becomes aimDx × 5/4 (800 gives 1000) and dy is negated.
     * speed rises by 12 + difficulty / 2, or is rerolled during a penalty, and then the velocity
     * is rescaled.
     */
    public final boolean launch(int aimDx, boolean fromAbove) {
        if (dy < 0 && fromAbove) {
            return false;
        }
        if (dy > 0 && !fromAbove) {
            return false;
        }
        dx = aimDx * 5 / 4;
        dy = -dy;

        if (Game.hitState == 0) {
            Game.hitState = 1;
        }
        speed += 12 + (Game.difficulty >> 1);
        if (Racer.penaltyTimer > 0) {
            speed = Game.randomSpeed();
        }
        clampSpeed();
        return true;
    }

    /**
     * Keeps speed at least 768 and dy nonzero, then limits |dx| to 4 × |dy|. For dx 5000 and dy
     * 1000 the ratio is 1280 > 1024, so dx becomes 4000. Finally (dx, dy) is scaled to length
     * speed, or speed + 256 for kinds 3072 and 3073.
     */
    public final void clampSpeed() {
        if (speed < 768) {
            speed = 768;
        }
        if (dy == 0)
            dy = 1024;
        if (Math.abs((dx << 8) / dy) > 1024) {
            dx = Game.sign(dx) * (Math.abs(dy) * 1024 >> 8);
        }
        // For dx 4000, dy 1000 and speed 1024, dist = isqrt(17000000) = 4123, which gives dx 993
        // and dy 248. Integer division rounds toward zero.
        int dist = Game.isqrt(dx * dx + dy * dy);
        if (kind == 3072 || kind == 3073) {
            dx = (speed + 256) * dx / dist;
            dy = (speed + 256) * dy / dist;
        } else {
            dx = speed * dx / dist;
            dy = speed * dy / dist;
        }
    }

    /**
     * Drawing stops once the ball's pixel y reaches 187 + (kind >> 8), which is 196 for kind
     * 0x900. The last animate argument is false only in phase 25.
     */
    public final void draw() {
        if((y >> 8) < (187 + (kind >> 8)) ){
            sprite.setPosition(x, y);
            if (Game.phase == 25) {
                sprite.animate(0, 0, 0, false);
            } else {
                sprite.animate(0, 0, 0, true);
            }
        }
    }

    /**
     * Maps the velocity signs to 1, 2, 4 or 8. A zero dx counts as left, and a zero dy counts as
     * up.
     */
    private byte getDirection() {
        if (dx > 0) {
            if (dy > 0) {
                return 1; // DOWN | RIGHT
            }

            return 4; // UP | RIGHT
        }

        if (dy > 0) {
            return 2; // DOWN | LEFT
        }

        return 8; // UP | LEFT
    }

    /**
     * Overlap test against the racer's box, which runs from lanePos to getBottomY and is 8 px
     * tall. Boxes that only touch still count, and a hit plays sound -2.
     */
    public final boolean collidesWith(Racer racer) {
        int lx = Math.max(getLeftEdge(), racer.getLeftEdge());
        int ty = Math.max(getTopEdge(), racer.lanePos);
        int rx = Math.min(getRightEdge(), racer.getRightEdge());
        int by = Math.min(getBottomEdge(), racer.getBottomY());

        if (lx > rx) return false;
        if (ty > by) return false;
        Game.playSfx(-2);
        return true;
    }
    private int getLeftEdge() {
        return x - halfSize;
    }

    private int getRightEdge() {
        return x + halfSize;
    }

    private int getTopEdge() {
        return y - halfSize;
    }

    public final void updatePosition() {
        if (Racer.penaltyTimer <= 0 && !Racer.frozen) {
            Racer.frozen = false;
            // With no penalty or freeze, kinds 0xC00 and 0xC01 and player balls show fixed states.
            // Other balls run the hit animation: from animFrame 6 they show state 4 for three
            // updates, state 3 for three, then state 0.
            if (kind == 0xC00 || kind == 0xC01) {
                if (kind == 0xC00) {
                    sprite.setState(2);
                    if (Game.player.heldBall != null) {
                        Game.player.heldBall.sprite.setState(2);
                    }
                } else {
                    sprite.setState(6);
                    if (Game.player.heldBall != null) {
                        Game.player.heldBall.sprite.setState(6);
                    }
                }
                animFrame = 0;
            } else {
                if (isPlayer) {
                    sprite.setState(7);
                    if (Game.player.heldBall != null) {
                        Game.player.heldBall.sprite.setState(7);
                    }
                    animFrame = 0;
                } else {
                    if (animFrame == 0) {
                        sprite.setState(0);
                        if (Game.player.heldBall != null) {
                            Game.player.heldBall.sprite.setState(0);
                        }
                    } else {
                        if (animFrame == 6) {
                            sprite.setState(4);
                        } else if (animFrame == 3) {
                            sprite.setState(3);
                        }
                        animFrame--;
                    }
                }
            }
        } else {
            // During a penalty or freeze, the ball shows state 5 while boosting and state 1
            // otherwise, and any hit animation is cancelled.
            if (Racer.boosting) {
                sprite.setState(5);
                if (Game.player.heldBall != null) {
                    Game.player.heldBall.sprite.setState(5);
                }
            } else {
                sprite.setState(1);
                if (Game.player.heldBall != null) {
                    Game.player.heldBall.sprite.setState(1);
                }
            }
            animFrame = 0;
        }
        // Outside demo mode, a zero velocity component gets 10 and the frame ends without a move,
        // so a purely horizontal or vertical path is nudged off-axis first.
        if (!Game.demoMode) {
            if (dy == 0) {
                dy += 10;
                return;
            }

            if (dx == 0) {
                dx += 10;
                return;
            }

        }
        // Speed is capped at 2048 (8 px per frame) and forced to that value during a penalty,
        // where clampSpeed rescales at once. Otherwise the cap only takes effect at the next
        // rescale.
        if (speed > 2048 || Racer.penaltyTimer > 0) {
            speed = 2048;
        }
        if (Racer.penaltyTimer > 0) {
            clampSpeed();
        }

        y += Game.sign(y) * dy;
        x += Game.sign(x) * dx;

        // Walls sit at 2816 on the left (11 px), 42240 on the right (165 px) and 5632 at the top
        // (22 px); nothing checks the bottom here. A hit snaps the edge onto the wall, flips that
        // axis, adds 12 + difficulty / 2 to speed, records the current sound id for non-player
        // balls and rescales. The left and right cases return, so at most one wall is handled per
        // frame.
        if (x - halfSize <= 0x0B00) {
            animFrame = 6;
            x = 0xB00 + halfSize;

            dx = -dx;
            speed += 12 + (Game.difficulty >> 1);
            if (!isPlayer) {
                Game.lastSoundId = Game.soundIds[Game.soundIndex];
            }
            clampSpeed();
            return;
        }

        if (x + halfSize >= 42240) { //0xA500
            animFrame = 6;
            x = 42240 - halfSize;

            dx = -dx;
            speed += 12 + (Game.difficulty >> 1);
            if (Game.hitState == 0) {
                Game.hitState = 1;
            }
            if (!isPlayer) {
                Game.lastSoundId = Game.soundIds[Game.soundIndex];
            }
            clampSpeed();
            return;
        }

        if (y - halfSize <= 0x1600) {
            animFrame = 6;
            y = 0x1600 + halfSize;

            dy = -dy;
            speed += 12 + (Game.difficulty >> 1);
            if (Game.hitState == 0) {
                Game.hitState = 1;
            }
            if (!isPlayer) {
                Game.lastSoundId = Game.soundIds[Game.soundIndex];
            }
            clampSpeed();
        }
    }

}
