final class Racer {

    boolean          hasSecondSlot;
    short[][]        frameTable = new short[12][];
    int              kind;
    boolean          active;
    int              phase;          // movement state, drives the switch in update() / updateMovement()
    private boolean  reversed;
    int              speed;          // countdown until dead2 is raised again
    int[]            boundsTable;    // half widths, indexed around 5 by facing
    int              gridCol;
    int              count;
    int[]            pieces;
    int              level;
    int              variant;
    int              maxSpeed;
    int              desiredSpeed;
    private int      aux;
    int              offset2;
    int              boosted;
    int              ammo2;
    int              index;          // current track row
    private int      lastRow;        // obstacles are only scanned while index differs from this
    int              posX;           // lateral position (0 = centre of the track)
    int              anchor;         // saved posX at the start of a slide
    private int      pauseTimer;
    int              posY;
    int              altitude;       // saved posY at the start of a slide
    int              group;          // extra height added to the projected top
    int              baseY;
    int              offset;         // projected screen X
    int              drawY;          // projected screen Y including group
    private int      lastState;      // projected screen Y without group
    private int      angle;          // perspective scale (12-bit fixed point)
    private int      fade;           // perspective scale in percent
    private int      countdown2;
    int              ammo;
    boolean          dead;
    boolean          dead2;
    int              countdown;      // multi-purpose countdown timer (ms)
    private Racer    target = null;
    int              facing;
    static int       nextId;
    private static boolean frozen;
    static Sprite    iconFrames = null;
    private int      rallyIndex = -1;
    private static boolean enabled = true;

    /**
     * Returns -1 when nothing overlaps, otherwise 0 or 1 for the side of the last overlapping
     * obstacle found. posX is always clamped to the row's drivable edges first, even when the scan
     * is skipped.
     */
    private int scanObstacles() {
        int result = -1;
        // facing indexes the table from 5 in both directions, so 5 - facing and 5 + facing must
        // both lie inside boundsTable. The left edge uses one entry and the right edge uses the
        // mirrored one.
        int halfW  = boundsTable[5 + facing];
        int halfW2 = boundsTable[5 - facing];
        int left   = posX - halfW;
        int right  = posX + halfW2;

        // cellFlags bit 0 narrows the left edge by a cell and bit 1 narrows the right edge by a
        // cell. Bits 2-3 widen the left edge and bits 4-5 widen the right edge, each by half
        // cells.
        int startIdx = (Game.laneFlags[index]     ) & 0x01;
        int extraA   = (Game.laneFlags[index] & 0x0C) >> 2;
        int endIdx   = (Game.laneFlags[index] >> 1) & 0x01;
        int extraB   = (Game.laneFlags[index] & 0x30) >> 4;

        // With halfSize 1000, cellSize 200, startIdx 1 and extraA 1, trackLeft is -1000 + 200 -
        // 100 = -900.
        int trackLeft  = -Game.halfTrackWidth + startIdx * Game.laneWidth - (extraA * Game.laneWidth >> 1);
        int trackRight =  Game.halfTrackWidth - endIdx   * Game.laneWidth + (extraB * Game.laneWidth >> 1);

        if (posX < trackLeft  + halfW)  posX = trackLeft  + halfW;
        if (posX > trackRight - halfW2) posX = trackRight - halfW2;

        // Obstacles are scanned only while index differs from lastRow.
        if (index != lastRow) {
            for (int s = 0; s < Game.objectsPerRow; s++) {
                int seg = Game.trackObjects[index * Game.objectsPerRow + s];

                // The top nibble of a segment selects its type: 3 is a shape, 1 is a tile record.
                // The low 16 bits index the shape or tile.
                if (((seg >> 28) & 0xF) == 3) {
                    int segFlip = (seg >> 17) & 3;
                    boolean flipped = segFlip != 0;

                    int shapeIdx = seg & 0xFFFF;
                    if (Game.objectDefs[shapeIdx] == null) continue;

                    int objLeft, objRight;
                    // A non-zero flip in bits 17-18 mirrors the shape about the centre, so its
                    // edges swap and change sign.
                    if (flipped) {
                        objLeft  = -Game.objectDefs[shapeIdx][1] - Game.halfTrackWidth + startIdx * Game.laneWidth;
                        objRight = -Game.objectDefs[shapeIdx][0] - Game.halfTrackWidth + startIdx * Game.laneWidth;
                    } else {
                        objLeft  =  Game.objectDefs[shapeIdx][0] + Game.halfTrackWidth - startIdx * Game.laneWidth;
                        objRight =  Game.objectDefs[shapeIdx][1] + Game.halfTrackWidth - startIdx * Game.laneWidth;
                    }

                    int overlapLeft  = objRight - left;
                    int overlapRight = right - objLeft;

                    if (overlapLeft > 0 && overlapRight > 0) {
                        // overlapLeft > overlapRight gives 0, and overlapLeft < overlapRight falls
                        // to the final else and gives 1. This branch is reached only when both are
                        // equal, and the reversed flags break the tie.
                        if (overlapLeft > overlapRight) {
                            result = 0;
                        } else if (overlapRight <= overlapLeft) {
                            if (reversed == Game.player.reversed) {
                                result = 0;
                            } else {
                                result = 1;
                            }
                        } else {
                            result = 1;
                        }
                    }
                } else if (((seg >> 28) & 0xF) == 1 && !Game.frozen) {
                    int tileIdx = seg & 0xFFFF;
                    // Tile records are 7 shorts long. Only fields 0, 3, 5 and 6 are read here.
                    short tileA    = Game.levelItems[Game.world][Game.level][tileIdx * 7];
                    short tileMode = Game.levelItems[Game.world][Game.level][tileIdx * 7 + 3];
                    short tileB    = Game.levelItems[Game.world][Game.level][tileIdx * 7 + 5];
                    short tileC    = Game.levelItems[Game.world][Game.level][tileIdx * 7 + 6];

                    int objLeft  = Game.halfTrackWidth + tileB;
                    // Tile obstacles have a fixed width of 370.
                    int objRight = objLeft + 370;

                    // A tile blocks only when field 0 is 9 and field 6 is 0. Field 3 must also
                    // equal baseY, or be -1 to match any baseY.
                    if ((tileMode == baseY || tileMode == -1) && tileC == 0 && tileA == 9) {
                        int overlapLeft  = objRight - left;
                        int overlapRight = right - objLeft;

                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft > overlapRight) {
                                result = 0;
                            } else if (overlapRight <= overlapLeft) {
                                if (reversed == Game.player.reversed) {
                                    result = 0;
                                } else {
                                    result = 1;
                                }
                            } else {
                                result = 1;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks the closest candidate under distance 4096 and stores it in target. When nothing
     * qualifies, target keeps its previous value. Comparisons are strict, so on a tie the
     * candidate checked first wins. Returns that candidate's rankTarget result, or 2 when it is
     * closer than 100.
     */
    private int findNearestTarget() {
        int bestPriority = -1;
        int bestDist     = 4096;

        // Check player (only when the player is not ahead)
        if (kind == 1 && distanceTo(Game.player) <= 0) {
            int priority = rankTarget(Game.player);
            if (priority != -1) {
                int dist = Math.abs(distanceTo(Game.player));
                if (dist < bestDist) {
                    bestPriority = priority;
                    bestDist     = dist;
                    target       = Game.player;
                }
            }
        }

        // Check partner
        if (kind != 3) {
            int priority = rankTarget(Game.partner);
            if (priority != -1) {
                int dist = Math.abs(distanceTo(Game.partner));
                if (dist < bestDist) {
                    bestPriority = priority;
                    bestDist     = dist;
                    target       = Game.partner;
                }
            }
        }

        // Check other racers
        if (rallyIndex != 1) {
            for (int i = 0; i < Game.racers.length; i++) {
                // The player is handled by the dedicated check above.
                if (Game.racers[i] != this && (Game.racers[i] != Game.player)) {
                    Racer other = Game.racers[i];
                    int priority = rankTarget(other);
                    if (priority != -1) {
                        int dist = Math.abs(distanceTo(other));
                        if (dist < bestDist) {
                            bestPriority = priority;
                            bestDist     = dist;
                            target       = other;
                        }
                    }
                }
            }
        }

        // Check boss
        if (Game.hasBoss && kind != 2 && Game.boss != null && Game.boss != this) {
            int priority = rankTarget(Game.boss);
            if (priority != -1) {
                int dist = Math.abs(distanceTo(Game.boss));
                if (dist < bestDist) {
                    bestPriority = priority;
                    bestDist     = dist;
                    target       = Game.boss;
                }
            }
        }

        // Only reachable after a candidate was chosen, because bestDist starts at 4096.
        if (bestDist < 100) {
            bestPriority = 2;
        }

        return bestPriority;
    }

    /**
     * -1 when resolveCollision rejects the other racer. 0 when it has moved right of its anchor,
     * otherwise 1. With no sideways movement, some side and flag combinations give 0.
     */
    private int rankTarget(Racer other) {
        int result = -1;
        if (resolveCollision(other, true)) {
            if (other.anchor < other.posX) {
                result = 0;
            } else {
                if (other.anchor <= other.posX) {
                    // no sideways movement: decide by our side and the reversed flag
                    if (posX > other.posX) {
                        if (reversed != Game.player.reversed) {
                            return 0;
                        }
                    } else if (reversed == Game.player.reversed) {
                        return 0;
                    }
                }
                result = 1;
            }
        }
        return result;
    }

    /**
     * Does nothing once the game is over, while the player's dead2 is raised, or while the partner
     * is already active.
     */
    static void launchOpponent() {
        if (Game.gameOver) return;
        Racer player = Game.player;
        if (player.dead2) return;
        Racer partner = Game.partner;

        if (!partner.active) {
            partner.init(player.baseY, player.index, player.posY, player.posX, -1500);
            partner.active      = true;
            // Overrides whatever posX init set, so the partner starts at the centre at the
            // player's speed in follow phase 2.
            partner.posX       = 0;
            partner.level = player.level;
            partner.desiredSpeed = player.level;
            partner.phase       = 2;
            Game.playSound(37, false, false);
        }
    }

    private void updateMovement(int dt) {
        if (!active) return;

        if (Game.frozen || pauseTimer != 0) {
            // Frozen or paused partners drive at 80% of the player's speed: player level 1000
            // gives 800.
            level = desiredSpeed = Game.player.level * 80 / 100;
            boosted = 0;
            updatePhysics(dt);
            return;
        }

        if (dead2) {
            updatePhysics(dt);

            int diff   =  Game.player.posX - posX;
            int target =  Game.player.posX;
            // Aims for the player's near edge, using the player's bounds with this racer's facing.
            if      (diff >= 0) target -= Game.player.boundsTable[5 + facing];
            else if (diff <  0) target += Game.player.boundsTable[5 + facing];

            int rate = 10 > Game.speedScale ? Game.speedScale : 10;

            // Closes rate/4096 of the gap with rounding. With rate 10, a 1000 gap moves 2, and
            // gaps under about 205 do not move at all.
            posX += (int) ((long) rate * (target - posX) + 2048 >> 12);
            return;
        }

        Racer player    = Game.player;
        // Maximum lateral step per call. dt 40 gives (11377*40 + 2048) >> 12 = 111, and with
        // speedScale 4096 that is divided by 40, giving a step of 2.
        int   lerpT = (int) ((long) 11377 * dt + 2048 >> 12) / (10 * Game.speedScale / 1024);
        int   playerLevel     = player.level;
        int   playerX  = player.posX;
        int   playerSpeedCap  = player.maxSpeed;

        boolean hasApproaching = false;
        // True if any active kind-1 racer without dead2, this one included, is within 1000 of the
        // player in either direction.
        for (int i = 0; i < Game.racers.length; i++) {
            if (Game.racers[i] != null && Game.racers[i].kind == 1 &&
                    Game.racers[i].active && !Game.racers[i].dead2 &&
                    Math.abs(Game.racers[i].distanceTo(player)) < 1000) {
                hasApproaching = true;
                break;
            }
        }

        boolean playerIsDead      = player.dead2;
        boolean playerHasStock = player.ammo == 2;
        // The speed limit is 100 km/h on stage 7 and 70 km/h elsewhere.
        boolean speedOk        = (Game.stage  == 7)
                ? (player.level <= Geometry.speed100Kmh)
                : (player.level <= Geometry.speed70Kmh);

        int xDist = Math.abs(posX - player.posX);
        int zDist = Math.abs(distanceTo(player));

        // --- Player held: stay beside the player ---
        if (playerIsDead) {
            level = desiredSpeed = player.level;

            // Holds station 300 to the side the partner is already on.
            int targetX = (posX < playerX) ? (playerX - 300) : (playerX + 300);

            updatePhysics(dt);

            int lerp2 = distanceTo(player);
            // The clamp to [0, speedScale] keeps the factor at li2/4096 of the gap, at most the
            // whole gap.
            int li2   = dt * 2;
            if (li2 < 0) li2 = 0;
            else if (li2 > Game.speedScale) li2 = Game.speedScale;

            copyFrom(player, lerp2 + (int) ((long) li2 * -lerp2 + 2048 >> 12));

            posX = Game.approach(posX, targetX, AngleConstants.ratioMid);
            return;
        }

        // Chasing continues while out of formation or leaving in phase 3; otherwise the turn ends.
        if ((xDist > 300 && !playerHasStock) || (zDist > 150 || !speedOk || phase == 3)) {
            switch (phase) {
            case 1: {
                int targetX = playerX;

                // While countdown is still non-negative, the partner keeps 250 to its current
                // side. After that it heads straight for the player's X.
                if (countdown >= 0) {
                    countdown -= dt;
                    targetX = (posX > playerX) ? (playerX + 250) : (playerX - 250);
                }

                int clamped = clampPosX(targetX);
                // Steps by at most lerpT without overshooting the clamped target.
                if (posX > clamped) {
                    posX -= lerpT;
                    if (posX < clamped) posX = clamped;
                } else if (posX < clamped) {
                    posX += lerpT;
                    if (posX > clamped) posX = clamped;
                }

                if (!dead) {
                    // Locks onto the player's row and position when the player is within the
                    // partner's cap.
                    if (playerLevel <= playerSpeedCap) {
                        level = playerLevel;
                        desiredSpeed = level;
                        updatePhysics(dt);
                        index        = player.index;
                        posY   = player.posY;
                        aux = player.aux;
                    } else {
                        level = playerSpeedCap;
                        desiredSpeed = level;
                        updatePhysics(dt);
                    }
                } else {
                    countdown = Geometry.chaseDelay;
                    updatePhysics(dt);
                }

                int lerp2 = distanceTo(player);

                // A positive distance to the player is removed by moving by its negative.
                if (lerp2 > 0) {
                    moveForward(-lerp2);
                }
                if (hasApproaching || lerp2 < 0) {
                    phase = 2;
                }
                break;
            }

            case 2: {
                int mode    = 10;

                // When crowded or already within 250 laterally, the aim point shifts from 10 to
                // -250, which slows the approach.
                if (hasApproaching || Math.abs(posX - playerX) < 250) {
                    mode = -250;
                }

                int followOffset = distanceTo(player);

                if (!dead) {
                    // With followOffset -100 and mode 10, level is player + 11377*110/250 = player
                    // + 5005. With mode -250 it is player - 6826.
                    if (followOffset < -3000)        level = playerLevel + 11377;
                    else if (followOffset < -1200)   level = playerSpeedCap;
                    else if (followOffset < -250)    level = playerLevel + 11377;
                    else                             level = playerLevel + 11377 * (mode - followOffset) / 250;

                    // More than 3000 behind, the boost is allowed past the cap.
                    if (level > playerSpeedCap && followOffset > -3000) {
                        level = playerSpeedCap;
                    }
                    desiredSpeed = level;
                }

                // Aims 300 toward the centre side of the player.
                int targetX    = playerX + ((playerX < 0) ? 300 : -300);
                int targetXRaw = targetX;
                int clamped    = clampPosX(targetXRaw);

                if (posX > clamped) {
                    posX -= lerpT;
                    if (posX < clamped) posX = clamped;
                } else if (posX < clamped) {
                    posX += lerpT;
                    if (posX > clamped) posX = clamped;
                }

                updatePhysics(dt);

                int lerp2 = distanceTo(player);

                // Once level with the player, the partner either stays 10 behind or, when clear of
                // traffic and laterally apart, snaps level and restarts phase 1.
                if (lerp2 >= 0) {
                    if (mode < 0 || Math.abs(posX - playerX) < 150) {
                        moveForward(-lerp2 - 10);
                    } else {
                        moveForward(-lerp2);
                        countdown = Geometry.chaseDelay;
                        phase    = 1;
                    }
                }
                break;
            }

            case 3:
                // Deceleration is fixed per call and does not scale with dt.
                level -= 22755;
                if (level < 0) level = 0;
                if (countdown > 0) countdown -= dt;
                if (countdown <= 0) {
                    level    = 0;
                    countdown = 0;
                    Game.partner.active = false;
                }
                break;

            default:
                break;
            }
            return;
        }

        Game.endTurn();
    }

    /**
     * Does nothing if the rival is already active. Otherwise the rival enters phase 1 from (-40,
     * -40).
     */
    static void spawnRival() {
        Racer rival = Game.rival;
        if (rival.active) return;

        rival.active   = true;
        rival.phase  = 1;
        rival.posX  = -40;
        rival.posY  = -40;
        rival.anchor = rival.posX;
        rival.altitude   = rival.posY;
        rival.group   = 0;
        rival.countdown = Geometry.ninetyPercentB;
        rival.dead2  = true;
        rival.speed   = 0;

        // The sound plays only when the player's row is free and sound is not muted.
        if (!Game.occupied[Game.player.index]) {
            if (!Game.silent) Game.playSound(35, false, false);
        }
    }

    final void draw() {
        // Nothing is drawn while lane 2's row is occupied.
        if (Game.occupied[Game.lanes[2]]) return;

        if (Game.gameState != 33) {
            iconFrames.paint(Game.graphics, 0, Game.frameCounter & 1, posX, posY, 0, 0, 0);
        } else {
            iconFrames.paint(Game.graphics, 0, posX, posY, 0, 0, 0);
        }

        if (dead2) {
            iconFrames.paint(Game.graphics, 2, posX, posY, 0, 0, 0);
        }
    }

    final void update(int dt) {
        if (!active) return;
        if (Game.gameOver) return;

        // Freezing sends the rival out through phase 2 once; repeated frozen calls do not restart
        // the slide.
        if (Game.frozen) {
            if (phase != 2) {
                phase       = 2;
                anchor  = posX;
                altitude    = posY;
                countdown   = Geometry.ninetyPercentB;
                countdown2  = 0;
            }
        } else {
            if ((Game.keys & 0x800) == 0) {
                // Only the values 0 and 1 are toggled; other group values stay as they are.
                if (group == 0) group = 1;
            } else {
                if (group == 1) group = 0;
            }
        }

        // Check occupancy of the next rows
        boolean occupied = false;
        int occSrc = Game.player.index;

        // Checks the 7 rows from the player's row, wrapping by racerCount. With segmentCount 0 no
        // row counts as occupied.
        for (int occC = 0; !occupied && occC < 7; occC++) {
            int occRow = (occSrc + occC) % Game.segmentCount;
            boolean rowOccupied = Game.occupied[occRow];
            for (int k = 0; k < Game.objectsPerRow; k++) {
                if (rowOccupied) { occupied = true; break; }
            }
        }

        if (countdown > 0) {
            countdown -= dt;
            if (countdown < 0) countdown = 0;
        }

        int screenY = Game.barY[2];
        int dstX    = screenY + (Game.barHeight[2] >> 1);
        int dstY    = (Game.barY[3] + (Game.barHeight[3] >> 1)) - dstX;
        // The home X is bar 2's middle plus zoom/1024 of the way to bar 3's middle. Middles 100
        // and 300 with zoom 512 give 200.
        int fDstX   = dstX + ((dstY * Game.zoom) >> 10);

        switch (phase) {
        // --- circle around the home point ---
        case 0:
            if (occupied) {
                phase       = 3;
                anchor  = posX;
                altitude    = posY;
                countdown   = Geometry.ninetyPercentB;
                countdown2  = 0;
            } else {
                index  += dt >> 2;
                // The mask wraps index correctly only when ((trackLength >> 1) << 4) is a power of
                // two.
                index  &= ((Game.trackLength >> 1) << 4) - 1;
                posX  = fDstX + ((10 *
                           ((Game.cosLookup(Game.trackOffset - (index >> 2))
                          * Game.cosLookup(index >> 1) + 2048) >> 12) + 2048) >> 12);
                posY  = 30 + ((10 *
                           Game.cosLookup(Game.trackOffset - (index >> 1)) + 2048) >> 12);
            }
            break;

        // --- slide from the anchor to the home point ---
        case 1:
            // Linear slide: countdown ninetyPercentB places the rival at the anchor and 0 places
            // it at home.
            posX  = fDstX + ((anchor - fDstX) * countdown / Geometry.ninetyPercentB);
            posY  = 30 + ((altitude - 30) * countdown / Geometry.ninetyPercentB);

            // An interruption leaves from the current position, which is stored as the new anchor.
            if (occupied) {
                anchor  = posX;
                altitude    = posY;
                phase       = 3;
                countdown   = Geometry.ninetyPercentB;
                countdown2  = 0;
            } else if (countdown == 0) {
                index    = 0;
                countdown2 = 1;
                phase      = 0;
            }
            break;

        // --- slide out to (-40, -40), then deactivate ---
        case 2:
            posX  = -40 + ((anchor - -40) * countdown / Geometry.ninetyPercentB);
            posY  = -40 + ((altitude - -40) * countdown / Geometry.ninetyPercentB);

            if (countdown <= 0) Game.rival.active = false;
            break;

        // --- slide out to (-40, -40) until the rows are free again ---
        case 3:
            posX  = -40 + ((anchor - -40) * countdown / Geometry.ninetyPercentB);
            posY  = -40 + ((altitude - -40) * countdown / Geometry.ninetyPercentB);

            // Returns home from wherever the slide reached. countdown2 is not reset here.
            if (!occupied) {
                anchor  = posX;
                altitude    = posY;
                countdown   = Geometry.ninetyPercentB;
                phase       = 1;
            }
            break;

        default:
            break;
        }

        // dead2 is raised for exactly one update each time the random interval runs out.
        speed -= dt;
        dead2 = false;
        if (speed <= 0) {
            dead2 = true;
            speed = Game.random(Geometry.unitScaleC, Geometry.distance8000);
        }
    }

    final void clearBounds() {
        boundsTable = null;
    }

    /**
     * Returns false when the point is at or behind the camera. In that case none of the projected
     * fields are updated.
     */
    final boolean projectToScreen(int frame) {
        int depth = ((Game.depthScale[frame] * posY) + 2048 >> 12) + Game.depthBase[frame];
        if (depth <= 0) return false;

        // Horizontal screen projection
        int scaledX  = posX + ((Game.lateralX[frame] * posY) + 2048 >> 12) + Game.lateralBase[frame];
        int screenX  = Geometry.canvasCenter + (scaledX * Game.focal) / depth;

        // Vertical screen projection
        int worldY;
        if (kind == 0) {
            worldY = -(Game.horizon + Game.cameraHeight);   // kind 0 uses the flat horizon offset
        } else {
            worldY = ((Game.heightScale[frame] * posY) + 2048 >> 12) + Game.heightBase[frame];
        }
        int screenY0 = Game.screenBaseY - (worldY * Game.focal) / depth;

        int screenY;
        if (group == 0) {
            screenY = screenY0;
        } else {
            screenY = Game.screenBaseY - ((worldY + group) * Game.focal) / depth;
        }

        int persp = (Game.cameraZ << 12) / depth;

        offset  = screenX;
        drawY = screenY;
        lastState        = screenY0;
        angle     = persp;
        // 12-bit scale to percent: persp 4096 gives 100, and 2048 gives 50.
        fade = (persp * 100 + 2048) >> 12;

        return true;
    }

}
