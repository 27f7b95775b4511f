final class Racer {
    boolean hasSecondSlot;
    int kind;
    boolean active;
    int[] boundsTable;
    int count;
    int[] thresholds;
    int cooldown2;
    int mode;
    int cap;
    int aheadCap;
    int accumulator2;
    int desiredSpeed;
    int delay3;
    int index;
    int posX;
    int positionY;
    int baseY;
    int barValue;
    boolean dead2;
    private boolean facingLeft;
    boolean blocked;
    private Racer target = null;
    private int action = -1;
    int attackPower;
    private int boost;
    int effectTimer;
    boolean effectOn;
    int animState;
    static int barWidth;
    static int spanWidth;
    static int labelWidth;
    static int minDistance;
    static int fastSpeed;
    int distance;
    int rank;
    private int drag;
    private int power;
    public static int gameTime;
    private int rallyIndex = -1;

    /**
     * Runs one frame for this racer. Distances and speeds use 12-bit fixed point, so 4096 is one
     * whole unit, and "+ 2048 >> 12" rounds a product back down to whole units. All paths except
     * an inactive racer end in updatePhysics, so position and speed settle once per frame.
     */
    private void update(int elapsedMs) {
        if (!this.active) {
            return;
        }
        // While the game is waiting, the racer copies the player's current speed and clears delay3
        // so it starts level with the player. No AI runs in this state.
        if (Game.waiting) {
            this.accumulator2 = this.desiredSpeed = Game.player.accumulator2;
            this.delay3 = 0;
            this.updatePhysics(elapsedMs);
            return;
        }
        // A racer in the dead2 state only drifts sideways toward the player and then returns,
        // skipping all pacing logic.
        if (this.dead2) {
            this.updatePhysics(elapsedMs);
            int offset = Game.player.posX - this.posX;
            int goalX = Game.player.posX;
            // The goal sits one half-width, boundsTable[5 + animState], to the side of the player
            // that this racer is on. The else branch always runs when offset is negative.
            if (offset >= 0) {
                goalX -= Game.player.boundsTable[5 + this.animState];
            } else if (offset < 0) {
                goalX += Game.player.boundsTable[5 + this.animState];
            }
            int delta = goalX - this.posX;
            final int NAIL_ESCAPE_SPEED = 10;
            // The step is capped at Game.speedScale. The move is step * delta / 4096, rounded. For
            // example, step 10 and delta 4096 gives (40960 + 2048) >> 12 = 10.
            int step = NAIL_ESCAPE_SPEED > Game.speedScale ? Game.speedScale : NAIL_ESCAPE_SPEED;
            this.posX = this.posX + (0 + (int) ((long) step * delta + 2048 >> 12));
            return;
        }

        // Boost only builds while mode is 3 or higher. Any lower mode clears it.
        if (this.mode >= 3) {
            this.boost += Game.boostStep;
        } else {
            this.boost = 0;
        }

        // The guard on attackPower > 0 makes mode drop to 2 only once, on the frame the timer runs
        // out.
        if (this.attackPower > 0) {
            this.attackPower -= elapsedMs;
            if (this.attackPower <= 0) {
                this.mode = 2;
            }
        }

        if (this.hasSecondSlot && this.effectTimer > 0) {
            this.effectTimer -= elapsedMs;
            if (this.effectTimer <= 0) {
                this.effectOn = false;
            }
        }

        // Move the gear index cooldown2 up while accumulator2 has reached the next threshold,
        // stopping at thresholds.length - 1. Then move it down while accumulator2 is below the
        // previous threshold, never going under 1. Both loops are needed so a large speed change
        // in one frame crosses several gears.
        while (this.cooldown2 < this.thresholds.length - 1 && this.accumulator2 >= this.thresholds[this.cooldown2]) {
            ++this.cooldown2;
        }
        while (this.cooldown2 > 1 && this.accumulator2 < this.thresholds[this.cooldown2 - 1]) {
            --this.cooldown2;
        }

        int speed = this.gearSpeed();
        // Speed is a percentage of the gear speed. For example, speed 200 and power 90 give 180.
        // With drag 95, the loss is 200 * 5 / 100 = 10, leaving 170.
        this.desiredSpeed = this.power * speed / 100;
        if (Game.dragEnabled) {
            int dragLoss = speed * (100 - this.drag) / 100;
            this.desiredSpeed -= dragLoss;
        }

        this.chooseMove(100);

        if (this.active && !this.dead2) {
            Racer player;
            int playerLimit = (player = Game.player).count;
            int playerCap = player.cap;
            int playerAheadCap = player.aheadCap;
            int playerSpeed;
            if ((playerSpeed = player.accumulator2) > playerCap) {
                playerSpeed = playerCap;
            }

            // gameTime is a percentage, and 100 leaves the player's figures unscaled. playerSpeed
            // is clamped to the unscaled cap before scaling.
            if (gameTime != 100) {
                playerLimit = playerLimit * gameTime / 100;
                playerCap = playerCap * gameTime / 100;
                playerAheadCap = playerAheadCap * gameTime / 100;
                playerSpeed = playerSpeed * gameTime / 100;
            }

            int cappedSpeed;
            // cappedSpeed is the player's raw speed clamped to the scaled cap, and it is not
            // scaled itself. This differs from playerSpeed whenever gameTime is not 100.
            if ((cappedSpeed = player.accumulator2) > playerCap) {
                cappedSpeed = playerCap;
            }

            int dist = this.distanceTo(player);
            if (Game.gameMode == 3) {
                if (this.rank < Game.player.rank && dist > 14336) {
                    Game.racers[this.rank].moveSegment(Game.player, 14);
                }

                if (this.dead2) {
                    Game.setPhase(2);
                }

                // Player mode 3 to 7 lowers every pacing percentage by 3, 6, 9, 12 and 12 points.
                // Any other mode lowers it by 0.
                int slowdown = 0;
                if (Game.player.mode == 3) {
                    slowdown = 3;
                } else if (Game.player.mode == 4) {
                    slowdown = 6;
                } else if (Game.player.mode == 5) {
                    slowdown = 9;
                } else if (Game.player.mode == 6) {
                    slowdown = 12;
                } else if (Game.player.mode == 7) {
                    slowdown = 12;
                }

                switch (this.rallyIndex) {
                    case 1:
                        this.rallyIndex = 2;
                        break;
                    case 2:
                        if (!Game.player.dead2) {
                            // Follow at (80 - slowdown)% of the player's speed, with a floor of
                            // Speeds.minFollowSpeed. Setting accumulator2 to the same value makes
                            // the speed take effect at once instead of ramping.
                            this.desiredSpeed = playerSpeed * (80 - slowdown) / 100;
                        }

                        if (this.desiredSpeed < Speeds.minFollowSpeed) {
                            this.desiredSpeed = Speeds.minFollowSpeed;
                        }

                        this.accumulator2 = this.desiredSpeed;
                        this.mode = 2;
                        if (dist > 0) {
                            final int LEFT_RESPONSE = 5688;
                            // Game.speedScale must be at least 103, or the divisor 10 * speedCap /
                            // 1024 is 0. For example, elapsedMs 16 gives (5688 * 16 + 2048) >> 12
                            // = 22, and speedCap 1024 divides that by 10, giving 2.
                            int step = (int) ((long) LEFT_RESPONSE * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
                            if (Game.player.posX > this.posX) {
                                this.posX += step;
                                // Each sideways step is clamped at the player's posX so it never
                                // overshoots and oscillates.
                                if (Game.player.posX < this.posX) {
                                    this.posX = Game.player.posX;
                                }
                            } else if (Game.player.posX < this.posX) {
                                this.posX -= step;
                                if (Game.player.posX > this.posX) {
                                    this.posX = Game.player.posX;
                                }
                            }
                        }

                        // Once within 0 to 4096 (one unit), switch to close pacing in state 4.
                        if (dist >= 0 && dist <= 4096) {
                            this.rallyIndex = 4;
                        }
                        break;
                    case 4:
                        // (40 << 12) * 10 / 36 is 45511 after integer division. Both this racer
                        // and the player must be above it, and no bar may be running, before a
                        // sideways move is made. The step is larger when dist is over 2048.
                        if (this.barValue <= 0
                                && this.accumulator2 > (40 << 12) * 10 / 36
                                && Game.player.accumulator2 > (40 << 12) * 10 / 36
                                && dist > -this.boundsTable[11]
                                && dist < 4096) {
                            int step;
                            if (dist <= 2048) {
                                step = (int) ((long) 11377 * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
                            } else {
                                step = (int) ((long) 13653 * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
                            }
                            if (Game.player.posX > this.posX) {
                                this.posX += step;
                                if (Game.player.posX < this.posX) {
                                    this.posX = Game.player.posX;
                                }
                            } else if (Game.player.posX < this.posX) {
                                this.posX -= step;
                                if (Game.player.posX > this.posX) {
                                    this.posX = Game.player.posX;
                                }
                            }
                        }

                        // The bands are tested in order. If boundsTable[11] is 1024 or more, the
                        // -1024 band is never reached. In the bands where accumulator2 is also
                        // set, the speed changes immediately.
                        if (dist > 4096) {
                            this.desiredSpeed = cappedSpeed * (75 - slowdown) / 100;
                            if (this.desiredSpeed < Speeds.minFollowSpeed) {
                                this.desiredSpeed = Speeds.minFollowSpeed;
                            }
                            Game.setPhase(2);
                        } else if (dist >= 2048) {
                            this.desiredSpeed = cappedSpeed * (70 - slowdown) / 100;
                            this.distance = 0;
                        } else if (dist >= 0) {
                            this.desiredSpeed = cappedSpeed * (65 - slowdown) / 100;
                        } else if (dist >= -this.boundsTable[11]) {
                            this.desiredSpeed = this.accumulator2 = cappedSpeed * (96 - slowdown) / 100;
                        } else if (dist >= -1024) {
                            this.desiredSpeed = this.accumulator2 = cappedSpeed * (102 - slowdown) / 100;
                        } else if (dist < -3072) {
                            // fell too far behind: put back on the track next to the player
                            this.init(this.baseY, this.index, this.positionY, 0, 0);
                            this.moveSegment(Game.player, 15);
                            this.accumulator2 = player.accumulator2 * (80 - slowdown) / 100;
                            this.rallyIndex = 2;
                        } else {
                            this.desiredSpeed = this.accumulator2 = cappedSpeed * (120 - slowdown) / 100;
                        }

                        // Operator precedence makes this (accumulator2 + minPaceSpeed) >> 1, the
                        // average of the two. For example, 100 and 300 give 200.
                        if (this.desiredSpeed < Speeds.minPaceSpeed) {
                            this.desiredSpeed = this.accumulator2 = this.accumulator2 + Speeds.minPaceSpeed >> 1;
                        }

                        // The cap uses the player's unscaled count, not playerLimit.
                        if (this.desiredSpeed > player.count) {
                            this.desiredSpeed = player.count;
                        }

                        applyRate(-1, this.desiredSpeed);
                        this.mode = 2;
                        this.distance += elapsedMs;
                        break;
                    default:
                        break;
                }
            } else if (Game.gameMode == 0 || Game.gameMode == 2 || Game.gameMode == 8 || Game.gameMode == 5
                    || Game.gameMode == 6 || Game.gameMode == 7 || Game.gameMode == 9) {
                if (this.action != -1) {
                    this.desiredSpeed = this.accumulator2;
                } else {
                    // Racers are regrouped in blocks of segmentStep segments: 11 in race type 8,
                    // otherwise 8. The same value times 1024 is used as a distance threshold.
                    int segmentStep = Game.gameMode == 8 ? 11 : 8;
                    if (this.rallyIndex != 3 && this.rank > Game.player.rank + 1 && dist < -segmentStep) {
                        Game.racers[this.rank].moveSegment(Game.racers[this.rank - 1], -segmentStep);
                    }

                    if (this.rank < Game.player.rank - 1
                            && dist > 15360
                            && dist < Game.trackSpacing
                            && Game.racers[this.rank + 1].distanceTo(player) > segmentStep * 1024) {
                        Racer next = Game.racers[this.rank + 1];
                        Racer leader = player;
                        // Only pull this racer ahead when the next racer is still behind the
                        // player, measured by track index and positionY.
                        if (wrappedOffset(next.index, next.positionY, leader.index, leader.positionY) > 0) {
                            Game.racers[this.rank].moveSegment(Game.racers[this.rank + 1], segmentStep);
                        }
                    }

                    if (Game.player.dead2) {
                        this.desiredSpeed = this.accumulator2;
                        // dist is this racer's distance, so the test gives the same result for
                        // every i. When it passes, each racer behind the player is pulled back
                        // from the one ahead by -(2 + 5k) << 1. Here k = 0 gives -4 and k = 1
                        // gives -14.
                        for (int i = Game.player.rank + 1; i < Game.racers.length; i++) {
                            if (dist < -1024) {
                                Game.racers[i].moveSegment(Game.racers[i - 1], -(2 + 5 * (i - Game.player.rank - 1)) << 1);
                            }
                        }
                    }

                    int leadLimit = 0;
                    if (Game.gameMode == 0 || Game.gameMode == 6) {
                        if (Game.player.baseY == 1) {
                            leadLimit = 3;
                        } else if (Game.player.baseY == 2) {
                            leadLimit = 1;
                        }
                    }

                    if (Game.gameMode == 5) {
                        if (Game.leaderIndex < 2) {
                            leadLimit = 0;
                        } else if (Game.leaderIndex < 5) {
                            leadLimit = 1;
                        } else {
                            leadLimit = 3;
                        }
                    }

                    // leadRank only grows here. It is reset to the player's rank further down,
                    // once a regroup has run.
                    if (Game.player.rank > Game.leadRank) {
                        Game.leadRank = Game.player.rank;
                    }

                    if (this.dead2) {
                        Game.setPhase(2);
                    }

                    boolean holdBack = false;
                    if (Game.gameMode == 5) {
                        // This needs Game.leaderIndex to be at least 1. Hold back when the player
                        // is at leaderIndex - 1 within the first places and the gap is at most 20%
                        // of the scale.
                        if (Game.leaderIndex <= 3 && Game.racers[Game.leaderIndex - 1] == Game.player) {
                            int scale = Game.scaleFor(Game.rivalCount);
                            int percent;
                            if ((percent = Game.gap * 100 / scale) <= 20) {
                                holdBack = true;
                            }
                        }
                    } else if (Game.gameMode != 8
                            && (this.baseY - 1 < 0 ? 0 : this.baseY - 1) * Game.trackSpacing + this.index > Game.trackEnd * 22 / 25) {
                        this.rallyIndex = 2;
                        holdBack = true;
                    }

                    int rallyTime = Game.gameMode == 2 ? Speeds.rallyTimeLong : Speeds.rallyTime;
                    int slowdown = 0;
                    if (Game.player.mode == 3) {
                        slowdown = 3;
                    } else if (Game.player.mode == 4) {
                        slowdown = 6;
                    } else if (Game.player.mode == 5) {
                        slowdown = 9;
                    } else if (Game.player.mode == 6) {
                        slowdown = 12;
                    } else if (Game.player.mode == 7) {
                        slowdown = 12;
                    }

                    switch (this.rallyIndex) {
                        case 1: {
                            if (Game.gameMode == 9) {
                                this.rallyIndex = 4;
                                break;
                            }

                            // The share falls with rank and is clamped to 0..speedCap. For
                            // example, a clampedShare of 2048 adds (2048 * 920 + 2048) >> 12 = 460
                            // points, so the target is 540% of playerSpeed. There is a floor of
                            // 30% of playerLimit.
                            int share = Game.speedScale * (Game.racers.length - this.rank) / Game.racers.length;
                            int clampedShare = share < 0 ? 0 : share > Game.speedScale ? Game.speedScale : share;
                            this.desiredSpeed = playerSpeed * (80 + (int) ((long) clampedShare * 920 + 2048 >> 12)) / 100;
                            if (this.desiredSpeed <= playerLimit * 30 / 100) {
                                this.desiredSpeed = playerLimit * 30 / 100;
                            }

                            this.mode = 4;
                            if (Game.gameMode == 2) {
                                if (dist >= 10240) {
                                    this.rallyIndex = 2;
                                }
                                break;
                            }

                            // The bound rank + 1 < length - 1 keeps both i + 1 in the loop below
                            // and the kind check inside the array. Only kind 1 racers are moved
                            // and re-paced.
                            if (this.rank + 1 < Game.racers.length - 1
                                    && Game.racers[this.rank + 1].kind == 1
                                    && this.distanceTo(Game.racers[this.rank + 1]) >= segmentStep * 1024) {
                                if (dist > 10240) {
                                    for (int i = this.rank; i >= 0; i--) {
                                        int step = Game.gameMode == 8 ? 11 : 8;
                                        if (Game.racers[i + 1].kind == 1) {
                                            Game.racers[i].moveSegment(Game.racers[i + 1], step);
                                        }

                                        if (Game.racers[i].kind == 1) {
                                            Game.racers[i].desiredSpeed = Game.racers[i].accumulator2 = Game.player.accumulator2 * 80 / 100;
                                            // The floor compares against this racer's count >> 3
                                            // but assigns the player's count >> 3.
                                            if (Game.racers[i].desiredSpeed < Game.racers[i].count >> 3) {
                                                Game.racers[i].desiredSpeed = Game.racers[i].accumulator2 = Game.player.count >> 3;
                                            }

                                            Game.racers[i].mode = 2;
                                        }
                                    }
                                }

                                this.rallyIndex = 2;

                                int i;
                                // Find the first racer still in state 1 among indexes below length
                                // - 1. If that racer is the one at length - 2, it is moved to
                                // state 2 as well.
                                for (i = 0; i < Game.racers.length - 1 && Game.racers[i].rallyIndex != 1; i++) {
                                }

                                if (i == Game.racers.length - 2) {
                                    Game.racers[i].rallyIndex = 2;
                                }
                            }
                            break;
                        }
                        case 2:
                            if (!Game.player.dead2) {
                                this.desiredSpeed = playerSpeed * (80 - slowdown) / 100;
                            }

                            if (this.desiredSpeed < Speeds.minFollowSpeed) {
                                this.desiredSpeed = Speeds.minFollowSpeed;
                            }

                            this.accumulator2 = this.desiredSpeed;
                            this.mode = 2;
                            if (holdBack) {
                                this.distance = 0;
                                break;
                            }

                            // When the player leads within leadLimit and this racer is more than
                            // 1024 behind, the field is reassigned. In race type 8, index 1 chases
                            // and the rest follow. Otherwise racers ahead of the player go to
                            // state 5, and racers behind it chase in state 3 and are pulled back
                            // by -(1 + 5k). Here k = 0 gives -1 and k = 1 gives -6.
                            if (Game.player.rank <= leadLimit) {
                                if (dist < -1024) {
                                    for (int i = 0; i < Game.racers.length; i++) {
                                        if (Game.gameMode == 8) {
                                            if (Game.racers[i] != Game.player) {
                                                if (i == 1) {
                                                    Game.racers[i].rallyIndex = 3;
                                                } else {
                                                    Game.racers[i].rallyIndex = 2;
                                                }
                                            }
                                        } else if (i < Game.player.rank) {
                                            Game.racers[i].rallyIndex = 5;
                                        } else if (i > Game.player.rank) {
                                            Game.racers[i].rallyIndex = 3;
                                            if (dist < -2048) {
                                                Game.racers[i].moveSegment(Game.racers[i - 1], -(1 + 5 * (i - Game.player.rank - 1)));
                                            }
                                        }
                                    }
                                }
                                break;
                            }

                            // Once the rally timer runs out, a regroup happens if the player leads
                            // or has fallen at least 2 places behind leadRank. distance is cleared
                            // whenever dist < -1024, whether or not the regroup ran.
                            if (this.distance >= rallyTime) {
                                if (dist < -1024) {
                                    if (Game.player.rank <= leadLimit || Game.gameMode != 8 && Game.leadRank - Game.player.rank >= 2) {
                                        for (int i = 0; i < Game.racers.length; i++) {
                                            if (i < Game.player.rank) {
                                                if (Game.player.rank > leadLimit) {
                                                    Game.racers[i].rallyIndex = 5;
                                                } else {
                                                    Game.racers[i].rallyIndex = 3;
                                                }
                                            } else if (i > Game.player.rank) {
                                                Game.racers[i].rallyIndex = 3;
                                                if (dist < -2) {
                                                    Game.racers[i].moveSegment(Game.racers[i - 1], -(2 + 5 * (i - Game.player.rank - 1)));
                                                }
                                            }
                                        }

                                        Game.leadRank = Game.player.rank;
                                    }

                                    this.distance = 0;
                                }
                                break;
                            }

                            if (dist >= 0 && dist <= 4096) {
                                Game.setPhase(5);
                                this.rallyIndex = 4;
                            }
                            break;
                        case 3:
                            // The chase percentage is higher when dist is 1024 or less, and
                            // highest below -2048. It is lower while the player's attackPower
                            // runs. If the player is dead2, the racer runs at playerLimit.
                            if (!Game.player.dead2) {
                                if (Game.player.attackPower > 0) {
                                    if (Game.gameMode != 8 && dist <= 1024) {
                                        if (dist < -2048) {
                                            this.desiredSpeed = playerSpeed * (125 - slowdown) / 100;
                                        } else {
                                            this.desiredSpeed = playerSpeed * (105 - slowdown) / 100;
                                        }
                                    } else {
                                        this.desiredSpeed = playerSpeed * (103 - slowdown) / 100;
                                    }
                                } else if (Game.gameMode != 8 && dist <= 1024) {
                                    this.desiredSpeed = playerSpeed * (130 - slowdown) / 100;
                                } else {
                                    this.desiredSpeed = playerSpeed * (115 - slowdown) / 100;
                                }
                            } else {
                                this.desiredSpeed = playerLimit;
                            }

                            // Racers ahead of the player are held to playerAheadCap so a chase
                            // never runs away from it.
                            if (this.rank < Game.player.rank && this.desiredSpeed > playerAheadCap) {
                                this.desiredSpeed = playerAheadCap;
                            }

                            if (this.desiredSpeed < Speeds.minChaseSpeed) {
                                this.desiredSpeed = Speeds.minChaseSpeed;
                            }

                            this.accumulator2 = this.desiredSpeed;
                            this.mode = 4;
                            // In holdBack, the speed target stays but accumulator2 drops to the
                            // player's speed and the racer returns to following in state 2.
                            if (holdBack) {
                                this.accumulator2 = playerSpeed;
                                this.rallyIndex = 2;
                            } else if (Game.player.rank > leadLimit && dist > 4096) {
                                if (Game.gameMode != 0 && Game.gameMode != 8 && Game.gameMode != 6 && Game.gameMode != 5) {
                                    this.distance = 0;
                                }
                                this.accumulator2 = playerSpeed;
                                Game.setPhase(4);
                            }

                            if (Game.gameMode == 9 && dist > 0 && dist < 1024) {
                                this.distance = 0;
                                this.accumulator2 = playerSpeed;
                                Game.setPhase(4);
                            }
                            break;
                        case 4: {
                            Racer leader;
                            if (this.barValue <= 0
                                    && this.accumulator2 > (40 << 12) * 10 / 36
                                    && Game.player.accumulator2 > (40 << 12) * 10 / 36
                                    && dist > -this.boundsTable[11]
                                    && dist < 4096
                                    && (this == findByRank(Game.player.rankIndex())
                                    || this == findByRank((leader = Game.player).rank >= Game.racers.length + 1 ? -1 : leader.rank + 1))) {
                                int step;
                                if (dist <= 2048) {
                                    step = (int) ((long) 11377 * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
                                } else {
                                    step = (int) ((long) 13653 * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
                                }

                                int oldX = this.posX;
                                if (Game.player.posX > this.posX) {
                                    this.posX += step;
                                    if (Game.player.posX < this.posX) {
                                        this.posX = Game.player.posX;
                                    }
                                } else if (Game.player.posX < this.posX) {
                                    this.posX -= step;
                                    if (Game.player.posX > this.posX) {
                                        this.posX = Game.player.posX;
                                    }
                                }

                                // undo the sidestep when it runs into someone
                                if (this.findNearestTarget() != -1) {
                                    this.posX = oldX;
                                }
                            }

                            if (Game.gameMode == 2 && dist <= -4096) {
                                this.rallyIndex = 3;
                                this.distance = 0;
                            } else if (dist > 4096) {
                                this.desiredSpeed = cappedSpeed * (80 - slowdown) / 100;
                                if (this.desiredSpeed < Speeds.minFollowSpeed) {
                                    this.desiredSpeed = Speeds.minFollowSpeed;
                                }

                                if (this == findByRank(Game.player.rankIndex())) {
                                    this.distance = 0;
                                    if (Game.gameMode != 9) {
                                        Game.setPhase(2);
                                    }
                                    break;
                                }
                            } else if (dist >= 2048) {
                                this.desiredSpeed = cappedSpeed * (75 - slowdown) / 100;
                                this.distance = 0;
                            } else if (dist >= 0) {
                                this.desiredSpeed = cappedSpeed * (70 - slowdown) / 100;
                                if (Game.player.mode >= 3) {
                                    // Adding half of rallyTime each frame ends close pacing after
                                    // about two frames while the player is in mode 3 or higher.
                                    this.distance += rallyTime >> 1;
                                }
                            } else if (dist >= -this.boundsTable[11]) {
                                this.accumulator2 = cappedSpeed;
                                this.desiredSpeed = cappedSpeed;
                                if (Game.player.mode >= 3) {
                                    // Setting distance to rallyTime makes the check after
                                    // "distance += elapsedMs" pass in this same frame when
                                    // elapsedMs is positive.
                                    this.distance = rallyTime;
                                }
                            } else if (dist >= -1024) {
                                this.desiredSpeed = this.accumulator2 = cappedSpeed * (102 - slowdown) / 100;
                                if (Game.player.mode >= 3) {
                                    this.distance = rallyTime;
                                }
                            } else {
                                this.desiredSpeed = this.accumulator2 = cappedSpeed * (120 - slowdown) / 100;
                                if (Game.player.mode >= 3) {
                                    this.distance = rallyTime;
                                }
                            }

                            if (this.desiredSpeed < Speeds.minPaceSpeed) {
                                this.desiredSpeed = this.accumulator2 = this.accumulator2 + Speeds.minPaceSpeed >> 1;
                            }

                            if (this.desiredSpeed > player.count) {
                                this.desiredSpeed = player.count;
                            }

                            applyRate(-1, this.desiredSpeed);
                            this.mode = 2;
                            this.distance += elapsedMs;
                            // Race type 9 never leaves close pacing on the timer.
                            if (this.distance > rallyTime && Game.gameMode != 9) {
                                Game.setPhase(2);
                            }
                            break;
                        }
                        case 5:
                            this.desiredSpeed = playerSpeed * (95 - slowdown) / 100;
                            this.mode = 2;
                            if (this.desiredSpeed < Speeds.minChaseSpeed) {
                                this.desiredSpeed = Speeds.minChaseSpeed;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // keep inside the road, leaving out lanes that are closed on either edge
        int leftClosed = Game.laneFlags[this.index] & 1;
        int minX = -Game.halfTrackWidth + leftClosed * Game.laneWidth + this.boundsTable[5 + this.animState];
        int rightClosed = Game.laneFlags[this.index] >> 1 & 1;
        int maxX = Game.halfTrackWidth - rightClosed * Game.laneWidth - this.boundsTable[5 + this.animState];
        if (this.posX < minX) {
            this.posX = minX;
        }

        // maxX is applied last, so it wins if the closed lanes make minX greater than maxX.
        if (this.posX > maxX) {
            this.posX = maxX;
        }

        this.updatePhysics(elapsedMs);
    }
}
