/**
 * Per-racer state. The type field selects the tick branch: 0 runs walls, track objects, level
 * items and movement; 1 and 3 clamp to the track and push against the player; 2 runs the traffic
 * logic with its own spawning. Fixed-point values use 12 fraction bits, and adding 2048 before ">>
 * 12" rounds to nearest.
 */
final class Racer {
    Sprite sprite;
    int type;
    boolean active;
    int phase;
    private boolean spawnAhead;
    int[] boundsTable;
    int reloadCountdown;
    int frameIndex;
    int counter;
    int mode;
    int predSlot;
    int aiState;
    int aiPause;
    int aiVector;
    int targetSpeed;
    private int drift;
    private int stepDistance;
    int heading;
    private int anchor;
    private int heightVel;
    int velSum;
    int boosted;
    private boolean cameraFollow;
    private long speedAccum;
    int racerIndex;
    private int raceIndex;
    int posX;
    int wrapBonus;
    private int effectPause;
    int racePhase;
    int lastRacePhase;
    int mainCooldown;
    private int peakCooldown;
    int down;
    private int lastDown;
    private int jumpAngle;
    private int jumpVelocity;
    private boolean landed;
    private boolean pendingReset;
    boolean hurt;
    int maxHealth;
    boolean dead2;
    boolean pendingBulletReady;
    int currentWaypoint;
    private Racer target = null;
    int lap;
    int laneIndex;
    private int interval;
    static int sharedCounter;
    int aiConfig;
    int rightEdge;
    int rank;
    static Sprite dirSprite = null;
    static boolean musicOn;
    private int rallyIndex = -1;

    /**
     * Advances one racer by dt. The clamp and collision steps run before movement, so this tick's
     * move is never clamped until the next tick.
     */
    final void tick(int dt) {
        if (dead2) {
            if (maxHealth > dt) maxHealth -= dt; else maxHealth = 0;
            if (type == 0) {
                // Eases predSlot toward zero by a weight of 1.5*dt, capped at Game.speedScale, over
                // 4096. With dt 100 and a large timeScale the weight is 150, so 8192 drops by 300.
                predSlot += Math.min(Math.max(dt * 3 >> 1, 0), Game.speedScale) * (0 - predSlot) >> 12;
                velSum += Math.min(Math.max(dt * 3 >> 1, 0), Game.speedScale) * (0 - velSum) >> 12;
                // Continuing needs every condition at once: slowed below the threshold, almost no
                // sideways velocity, mainCooldown at zero, maxHealth run out, and not frozen.
                if (predSlot < 11377 && Math.abs(velSum) < 50
                        && mainCooldown == 0 && maxHealth == 0 && !Game.frozen) {
                    if (Game.partner.active && !Game.partner.dead2 || Game.rival.active && Game.rival.phase == 1) {
                        Game.continueRace();
                    } else {
                        Game.stateDelay = Geometry.frameSize;
                        Game.prepareStateChange();
                        Game.setState(34);
                    }
                }
            } else if (!Game.frozen) {
                // Keeps a non-player racer below 28/32 of the player's speed minus 5688. A player
                // at 16384 caps it at 8648.
                int cap = (Game.player.predSlot * 28 >> 5) - 5688;
                if (cap < predSlot) predSlot = cap;
                // A negative cap would reverse the racer, so speed and sideways velocity stop at
                // zero.
                if (predSlot <= 0) { predSlot = 0; velSum = 0; }
                if (maxHealth <= 0) {
                    hurt = false;
                    if (Game.gameMode != 9) dead2 = false;
                    else active = false;
                    if (type == 1) {
                        if (pendingBulletReady && Game.gameMode == 3) {
                            init(down, racerIndex, racePhase, 0, 0);
                            setSpriteRow(Game.player, 15);
                            predSlot = reloadCountdown;
                            this.rallyIndex = 2;
                        } else if (Game.gameMode != 9 && (Game.gameMode != 5 || Game.stageProgress >= rank + 1)) {
                            init(down, racerIndex, racePhase, 0, 0);
                        }
                    } else if (type == 3) Game.partner.active = false;
                }
            }
        } else if (maxHealth > 0) {
            maxHealth -= dt;
            if (maxHealth <= 0) hurt = false;
        }
        if (effectPause != 0) {
            // Shifts posX 20 units per tick in the sign of effectPause while counting effectPause
            // toward zero. A start of 60 moves posX by +60 over three ticks.
            posX += effectPause > 0 ? 20 : -20;
            effectPause += effectPause > 0 ? -20 : 20;
            if (effectPause == 0 && type == 3) phase = 2;
        }
        if (!Game.frozen) {
            // The half-widths are read mirrored around index 5, so rightEdge must keep 5 -
            // rightEdge and 5 + rightEdge inside boundsTable.
            int rx = boundsTable[5 + rightEdge];
            int lx = boundsTable[5 - rightEdge];
            int leftBound = posX - rx, rightBound = posX + lx;
            // laneFlags bits: 0 is lc and 1 is rc, which narrow the road by a lane. Bits 2-3 (ce)
            // and 4-5 (fe) widen it by half-lanes.
            int lc = Game.laneFlags[racerIndex] & 1,
                    ce = (Game.laneFlags[racerIndex] & 0xc) >> 2,
                    rc = (Game.laneFlags[racerIndex] >> 1) & 1,
                    fe = (Game.laneFlags[racerIndex] & 0x30) >> 4;
            if (type == 0) {
                int leftBound2 = -Game.halfTrackWidth + lc * Game.laneWidth - (ce * Game.laneWidth >> 1);
                int rightBound2 = Game.halfTrackWidth - rc * Game.laneWidth + (fe * Game.laneWidth >> 1);
                if (posX < leftBound2 + rx) {
                    if (boosted != 0) musicOn = true;
                    posX = leftBound2 + rx;
                    // A side widened by ce or fe, or a nonzero mainCooldown, gives no wall hit.
                    // The racer is still clamped.
                    if (ce == 0 && mainCooldown == 0) {
                        hitWall(null, 0x80, predSlot);
                        interval = FixedPointConstants.unitScaleB;
                        // Each hit above the threshold takes 1/16 of the speed, so 16000 becomes
                        // 15000.
                        if (mode < 5 && predSlot >= 11377)
                            predSlot -= predSlot >> 4;
                    } else if (heightVel == 0) { heading = 0; anchor = 0; }
                }
                if (posX > rightBound2 - lx) {
                    if (boosted != 0) musicOn = true;
                    posX = rightBound2 - lx;
                    if (fe == 0 && mainCooldown == 0) {
                        hitWall(null, 0x100, predSlot);
                        interval = FixedPointConstants.unitScaleB;
                        if (mode < 5 && predSlot >= 11377)
                            predSlot -= predSlot >> 4;
                    } else if (heightVel == 0) { heading = 0; anchor = 0; }
                }
                if (raceIndex != racerIndex) {
                    int z = 0, h = 0;
                    for (int k = 0; k < Game.objectsPerRow; k++) {
                        int a = racerIndex * Game.objectsPerRow + k, zz = Game.trackObjects[a];
                        // The top four bits give the object kind, 3 for a scenery obstacle and 1
                        // for a level item. The low 16 bits index its data.
                        if (((zz >> 28) & 0xf) == 3) {
                            int scale = zz & 0xffff;
                            if (Game.objectDefs[scale] != null) {
                                boolean dir = ((zz >> 17) & 3) != 0;
                                int dv = Game.objectOffset(a), lo, hi;
                                // A nonzero value in bits 17-18 mirrors the extents to the left
                                // side. lo and hi swap so that lo stays at most hi.
                                if (dir) {
                                    lo = -Game.objectDefs[scale][1] - dv - Game.halfTrackWidth + lc * Game.laneWidth;
                                    hi = -Game.objectDefs[scale][0] - dv - Game.halfTrackWidth + lc * Game.laneWidth;
                                } else {
                                    lo = Game.objectDefs[scale][0] + dv + Game.halfTrackWidth - rc * Game.laneWidth;
                                    hi = Game.objectDefs[scale][1] + dv + Game.halfTrackWidth - rc * Game.laneWidth;
                                }
                                checkObstacle(scale, a, racerIndex, leftBound, rightBound, lo, hi, true);
                            }
                        } else if (((zz >> 28) & 0xf) == 1 && !Game.frozen) {
                            int score = zz & 0xffff;
                            // Each level item is seven shorts: 0 type, 1 extents index, 2 value, 3
                            // side, 5 offset, 6 state. Setting state to 2 makes the st == 0 test
                            // skip the item from then on.
                            short t = Game.levelItems[Game.world][Game.level][score * 7],
                                    xx = Game.levelItems[Game.world][Game.level][score * 7 + 2],
                                    side = Game.levelItems[Game.world][Game.level][score * 7 + 3],
                                    yy = Game.levelItems[Game.world][Game.level][score * 7 + 5],
                                    st = Game.levelItems[Game.world][Game.level][score * 7 + 6],
                                    ph = Game.levelItems[Game.world][Game.level][score * 7 + 1];
                            int dx = yy + Game.halfTrackWidth - rc * Game.laneWidth,
                                    lo = Game.objectDefs[ph][0] + dx, hi = Game.objectDefs[ph][1] + dx;
                            if (Game.player.mode != 1 && (side == down || side == -1) && st == 0) {
                                if (t == 6) checkObstacle(ph, a, racerIndex, leftBound, rightBound, lo, hi, true);
                                else if (t == 0) {
                                    // A value of -1 means use the default: 25 for time, 400 for
                                    // score, 1 for pickups.
                                    if (xx == -1) xx = 25;
                                    // An inclusive interval-overlap test between the racer's span
                                    // and the item's span.
                                    if (leftBound <= hi && rightBound >= lo) {
                                        countEvent(t);
                                        Game.addTime(xx * Metrics.unitBase);
                                        Game.showMessage(Game.getText(1134), 36, 114);
                                        Game.levelItems[Game.world][Game.level][score * 7 + 6] = 2;
                                        Game.playSound(28, false, false);
                                    }
                                } else if (t == 1) {
                                    if (xx == -1) xx = 400;
                                    if (leftBound <= hi && rightBound >= lo) {
                                        countEvent(t);
                                        Game.addScore(xx);
                                        Game.stats[6][1] += xx;
                                        Game.totalScore += (long) xx;
                                        Game.levelItems[Game.world][Game.level][score * 7 + 6] = 2;
                                        Game.playSound(28, false, false);
                                    }
                                } else if (t == 9) {
                                    if (xx == -1) xx = 1;
                                    // h counts every type-9 item in the row, and z counts those
                                    // not touched. The bonus at the end needs z == h.
                                    h++;
                                    if (mainCooldown == 0 && leftBound <= hi && rightBound >= lo) {
                                        if (boosted != 0) musicOn = true;
                                        if (Game.gameMode == 1) predSlot >>= 1;
                                        Game.startFeedback(500, 1, 0, 3);
                                        Game.playSound(22, false, false);
                                        if (Game.gameMode == 1) {
                                            Game.bonusPoints += (long) (xx * 1000);
                                            Game.showMessage(new StringBuffer().append("+ ").append(Game.formatNumber((long) (xx * 1000), 2)).toString(), 36, 115);
                                            Game.addStat(0, 1000);
                                        } else Game.pickupCount += xx;
                                        Game.levelItems[Game.world][Game.level][score * 7 + 6] = 2;
                                    } else z++;
                                } else if (t == 10 && leftBound <= hi && rightBound >= lo) {
                                    countEvent(t);
                                    Game.levelItems[Game.world][Game.level][score * 7 + 6] = 2;
                                    Game.playSound(28, false, false);
                                }
                            }
                        }
                    }
                    if (!Game.frozen && h > 0 && Game.gameMode == 1 && mode != 1 && z == h) {
                        // Three untouched items give 300.
                        int bonus = h * 100;
                        Game.addBonus(bonus);
                        Game.totalScore += (long) bonus;
                        Game.stats[7][1] += bonus;
                    }
                }
            } else if (type == 1) clampToTrack();
            else if (type == 3) clampToTrack();
        }
        if (type == 0) {
            updateMovement(dt);
            aiConfig = 4 + rightEdge;
        } else if (type == 1) {
            if (rallyIndex != 0) { moveForward(dt); if (!dead2 && active) resolveCollision(Game.player, false); }
        } else if (type == 3) { moveSpecial(dt); if (!dead2 && active) resolveCollision(Game.player, false); }
        else if (type == 2) {
            if (active) {
                wrapBonus = posX;
                raceIndex = racerIndex;
                lastRacePhase = racePhase;
                lastDown = down;
                if (hurt) {
                    if (dead2) phase = 2; else phase = 1;
                    hurt = false;
                } else {
                    if (predSlot != targetSpeed) {
                        // The step is rounded and then clamped, so predSlot never overshoots
                        // targetSpeed.
                        int step = FixedPointConstants.acceleration * dt + 2048 >> 12;
                        if (predSlot < targetSpeed) {
                            predSlot += step;
                            if (predSlot > targetSpeed) predSlot = targetSpeed;
                        } else {
                            predSlot -= step;
                            if (predSlot < targetSpeed) predSlot = targetSpeed;
                        }
                    }
                    int goal = 0;
                    if (phase == 1) {
                        int edge;
                        if (Game.player.posX - posX < 0) {
                            edge = Game.halfTrackWidth - (Game.laneFlags[racerIndex] >> 1 & 1) * Game.laneWidth - 200;
                            // Inside 100 units of the edge, targetSpeed halves again on every
                            // tick.
                            if (posX > edge - 100) targetSpeed >>>= 1;
                        } else {
                            edge = -Game.halfTrackWidth + (Game.laneFlags[racerIndex] & 1) * Game.laneWidth + 200;
                            if (posX < edge + 100) targetSpeed >>>= 1;
                        }
                        goal = edge - posX;
                    } else if (phase == 2 || phase == 3) {
                        if (phase == 2) phase = 3;
                        if (dead2) {
                            // The XOR is non-negative when both speeds share a sign. The racer
                            // then takes half the player's speed, otherwise a quarter.
                            if ((predSlot ^ Game.player.predSlot) >= 0) predSlot = Game.player.predSlot >> 1;
                            else predSlot = Game.player.predSlot >> 2;
                            int dx = Game.player.posX - posX;
                            int x = Game.player.posX;
                            if (dx >= 0) x -= Game.player.boundsTable[5 + rightEdge];
                            else if (dx < 0) x += Game.player.boundsTable[5 + rightEdge];
                            int rate = 10 > Game.speedScale ? Game.speedScale : 10;
                            // The product is computed in long so large gaps cannot overflow before
                            // the shift.
                            posX += (int) ((long) rate * (x - posX) + 2048 >> 12);
                            if (maxHealth < FixedPointConstants.stopThreshold) { targetSpeed = 0; predSlot = 0; }
                            if (maxHealth < FixedPointConstants.leaveThreshold) phase = 5;
                        }
                    }
                    if (phase == 5) {
                        active = false;
                        if (posX > 1024) posX = 1024;
                        else if (posX < -1024) posX = -1024;
                    }
                    int blend = dt << 2;
                    blend = blend < 0 ? 0 : blend > Game.speedScale ? Game.speedScale : blend;
                    velSum += (int) ((long) blend * (goal - velSum) + 2048 >> 12);
                }
                posX += velSum * dt + 2048 >> 12;
                animate(100);
                // The divisor is 10*timeScale/1024, so timeScale must be at least 103 or it
                // becomes zero. At 1024 the divisor is 10.
                stepDistance = (int) ((long) predSlot * dt + 2048 >> 12) / (10 * Game.speedScale / 1024);
                advance(stepDistance);
                int dist = distanceTo(Game.player);
                // A racer outside the window from -1500 to 8692 of the player is retired.
                if (dist < -1500 || dist > 8692) active = false;
                if (mainCooldown != 0) {
                    // Integrates height from jumpVelocity, corrected by the slope under the racer.
                    // Gravity removes 2200 per dt unit, and touching zero counts as landing.
                    mainCooldown += ((jumpVelocity + 2048 >> 12) * dt) + 2048 >> 12;
                    mainCooldown -= Game.sin(Game.quarterTurn - jumpAngle) * stepDistance + 2048 >> 12;
                    if (mainCooldown > peakCooldown) peakCooldown = mainCooldown;
                    jumpVelocity -= dt * 2200;
                    if (mainCooldown <= 0) { landed = true; jumpVelocity = 0; mainCooldown = 0; }
                }
            } else if (Game.trafficEnabled && (Game.spawnTimer -= dt) <= 0) {
                Game.spawnTimer = FixedPointConstants.spawnInterval;
                boolean ahead = Game.random(0, 100) < 40;
                boolean playerFast = Game.player.predSlot > FixedPointConstants.maxTrafficSpeed;
                if (!Game.frozen) {
                    velSum = 0;
                    drift = 0;
                    stepDistance = 0;
                    mainCooldown = 0;
                    // Spawning behind at -1000 happens only when not ahead and the player is not
                    // over maxTrafficSpeed. Otherwise the spawn goes 8192 ahead.
                    int offset = !ahead && !playerFast ? -1000 : 8192;
                    down = Game.player.down;
                    placeRelativeTo(Game.player, offset);
                    lastRacePhase = racePhase;
                    raceIndex = racerIndex;
                    wrapBonus = posX;
                    lastDown = down;
                    spawnAhead = ahead;
                    int leftClosed = Game.laneFlags[racerIndex] & 1;
                    int rightClosed = Game.laneFlags[racerIndex] >> 1 & 1;
                    int range;
                    if (spawnAhead) range = (Game.laneCount >> 1) - leftClosed;
                    else range = (Game.laneCount >> 1) - rightClosed;
                    // range must be at least 1, or the speed formula divides by zero.
                    int pick = Game.random(1, range + 1);
                    // Speed falls linearly with pick. With max 8000, min 4000 and range 2, pick 1
                    // gives 6000.
                    predSlot = FixedPointConstants.maxTrafficSpeed
                            - pick * (FixedPointConstants.maxTrafficSpeed - FixedPointConstants.minTrafficSpeed) / range;
                    if (ahead) predSlot = FixedPointConstants.fastTrafficSpeed;
                    targetSpeed = predSlot;
                    // Mirrored worlds flip which half of the road counts as the same side.
                    boolean sameSide = Game.isMirrored(Game.world) ? ahead : !ahead;
                    int lanes = Game.laneCount;
                    // take the pick-th open lane on the chosen half of the road, else the first open one there
                    int lane = -1;
                    int remaining = pick;
                    for (int i = 0; i < lanes && !(sameSide && i > lanes >> 1); i++) {
                        // remaining is decremented before the closed-lane test, so closed lanes
                        // still use up part of pick. Closed lanes are never chosen.
                        if ((sameSide || i > lanes >> 1) && --remaining <= 0
                                && i > leftClosed - 1 && i < lanes - rightClosed) {
                            lane = i;
                            break;
                        }
                    }
                    if (lane < 0) {
                        for (int i = 0; i < Game.laneCount && (!sameSide || i <= lanes >> 1); i++) {
                            if ((sameSide || i > lanes >> 1) && i > leftClosed - 1 && i < lanes - rightClosed) {
                                lane = i;
                                break;
                            }
                        }
                    }
                    // With no open lane the racer stays inactive, but the timer has already been
                    // reset.
                    if (lane >= 0) {
                        posX = Game.firstLaneX + Game.laneWidth * lane;
                        velSum = 0;
                        phase = 0;
                        active = true;
                        dead2 = false;
                        sprite = Game.sprites[8];
                        frameIndex = Game.random(0, sprite.frameCount);
                    }
                }
            }
            if (!dead2 && active) {
                for (int i = 0; i < Game.racers.length; i++) {
                    // active is re-read on each pass, so resolving stops as soon as a collision
                    // clears it.
                    if (Game.racers[i] != null && active) resolveCollision(Game.racers[i], false);
                }
            }
        }
        if (type == 0 || type == 1) updateDirection();
    }

    /**
     * Keeps Game.cameraX and anchor within a band of each other. The mode depends on boosted
     * and heightVel.
     */
    private void updateCamera() {
        int dB = anchor - Game.cameraX;
        if (boosted != 0) {
            if (cameraFollow) {
                if (dB > Geometry.cellHeight) Game.cameraX = anchor - Geometry.cellHeight;
                else if (dB < -Geometry.cellHeight) Game.cameraX = anchor + Geometry.cellHeight;
            } else if (boosted == -1) {
                Game.cameraX = anchor + Geometry.cellHeight;
                if (Game.cameraX > 0) Game.cameraX = 0;
            } else {
                Game.cameraX = anchor - Geometry.cellHeight;
                if (Game.cameraX < 0) Game.cameraX = 0;
            }
        } else if (heightVel == 0) {
            // anchor drifts 5 units per call toward the camera and stops exactly on it.
            if (dB > 0) { anchor -= 5; if (anchor < Game.cameraX) anchor = Game.cameraX; }
            else if (dB < 0) { anchor += 5; if (anchor > Game.cameraX) anchor = Game.cameraX; }
        } else {
            if (dB > Geometry.cellMargin) Game.cameraX = anchor - Geometry.cellMargin;
            else if (dB < -Geometry.cellMargin) Game.cameraX = anchor + Geometry.cellMargin;
            else Game.cameraX += dB / 8;
        }
    }

    /**
     * Lowers a positive j by k and floors it at zero. Zero or negative j comes back unchanged.
     */
    private static int decay(int j, int k) {
        if (j > 0) { j -= k; if (j <= 0) j = 0; } return j;
    }

}
