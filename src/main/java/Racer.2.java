/**
 * A racer on the track: contact with other racers and track objects, hit reactions and sideways
 * steering.
 */
final class Racer {
    int kind;
    boolean active;
    private int delay;
    int phase;
    private boolean dirty;
    /**
     * Entries 5 + animState and 5 - animState give a racer's left and right extents around posX,
     * and entry 11 its depth.
     */
    int[] boundsTable;
    int mode;
    int accumulator2;
    int stepCount;
    int stepLimit;
    int laneOffset;
    int heading;
    private int anchorX;
    int delay3;
    int boosted;
    private long lastTick;
    int index;
    private int lastRow;
    int posX;
    int anchor;
    private int pauseTimer;
    int posY;
    int altitude;
    int group;
    int baseY;
    private int accumulator;
    int ammo;
    private boolean locked;
    boolean dead;
    int barValue;
    boolean dead2;
    private boolean facingLeft;
    private int targetRow = 0;
    private Racer target = null;
    private int action = -1;
    int attackPower;
    int effectTimer;
    boolean effectOn;
    private int bulletX;
    int score;
    int animState;
    static Sprite sharedSprite = null;
    /**
     * Set when a boosted racer is pushed off the edge of an object.
     */
    static boolean musicOn;
    // Reactions to a side hit as {player flags, racer flags}; odd rows apply while the strike key is held.
    private static int[][] pairTable = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    static int cameraX;

    // True when the two racers touch sideways.
    private boolean overlaps(Racer other) {
        // Both racers' extents are read at this racer's animState.
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        int otherLeft = other.boundsTable[5 + this.animState];
        int otherRight = other.boundsTable[5 - this.animState];
        // Equal posX always counts as touching, as does an anchor on the opposite side of the
        // other's anchor from posX, meaning the two have crossed.
        return this.posX == other.posX
                || this.posX > other.posX && (this.anchor < other.anchor || this.posX - ownLeft < other.posX + otherRight)
                || this.posX < other.posX && (this.anchor > other.anchor || this.posX + ownRight > other.posX - otherLeft);
    }

    // Resolves contact with another racer; with probeOnly set it only reports whether they touch.
    private boolean collideWithRacer(Racer other, boolean probeOnly) {
        // Inactive racers, and crashed racers other than kind 0, never collide.
        if (!this.active || this.dead2 && this.kind != 0) {
            return false;
        }
        // For other, kind 0 is still tested when inactive or crashed.
        if (this == other || (!other.active || other.dead2) && other.kind != 0) {
            return false;
        }
        // Racers whose group values differ by more than 100 never interact.
        if (Math.abs(this.group - other.group) > 100) {
            return false;
        }
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        int ownDepth = this.boundsTable[11];
        int otherLeft = other.boundsTable[5 + this.animState];
        int otherRight = other.boundsTable[5 - this.animState];
        int otherDepth = other.boundsTable[11];
        int otherX = other.posX;
        int gap = trackDistance(this.index, this.posY, other.index, other.posY);
        int lastGap = trackDistance(this.lastRow, this.altitude, other.lastRow, other.altitude);
        // A probe ignores racers more than one 3072 span away: for equal dirty values the gap must
        // lie in [-3072, 0], for differing values in [0, 3072].
        if ((probeOnly && (gap > 0 || gap < -3072)) && this.dirty == other.dirty
                || ((probeOnly) && (gap < 0 || gap > 3072)) && this.dirty != other.dirty) {
            return false;
        }
        // In probe mode a gap on the far side is moved by one 3072 span, so a racer across the
        // wrap still tests as near; for example a same-side gap of -1000 becomes 2072.
        if ((probeOnly && (gap < 0 && this.dirty == other.dirty || gap > 0 && this.dirty != other.dirty))) {
            if (gap < 0) {
                gap += 3072;
            } else {
                gap -= 3072;
            }
        }
        int impact = Math.abs(other.accumulator2 - this.accumulator2);
        // Four cases follow, tried in order on the current gap and lastGap: overlap already within
        // the other's depth is side contact, crossing into that depth from lastGap >= 0 is a rear
        // or head-on hit, and the last two cases mirror these using this racer's own depth.
        if (lastGap >= 0 && lastGap - otherDepth < 0 && gap - otherDepth < 0) {
            if (!overlaps(other)) {
                return false;
            }
            if (!probeOnly) {
                if (this.anchor < other.anchor) {
                    this.posX = otherX - otherLeft - ownRight;
                    if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.mode < 5) {
                            // Index into pairTable: kind 1 uses row 6 or 4, kind 3 row 2 or 0,
                            // plus one while the matching strike key is held; kind 1 on the left
                            // with the key held gives row 7, so the player gets 128 and this racer
                            // 516 (0x200 | 4).
                            int reaction = 0;
                            if (this.kind == 1) {
                                reaction = 6;
                            } else {
                                reaction = 2;
                            }
                            if (Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) {
                                reaction++;
                            }
                            other.react(this, pairTable[reaction][0], impact);
                            react(other, pairTable[reaction][1], impact);
                            // Checked after react, because a held strike adds 0x200, which can
                            // crash this racer and set dead2; a racer downed by the strike does
                            // not set bulletX.
                            if ((Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) && !this.dead2) {
                                Game.player.bulletX = FixedPointConstants.halfUnitB;
                            }
                        } else {
                            notifyHit(other, this, impact);
                        }
                    }
                } else {
                    this.posX = otherX + otherRight + ownLeft;
                    if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.mode < 5) {
                            int reaction = 0;
                            if (this.kind == 1) {
                                reaction = 4;
                            } else {
                                reaction = 0;
                            }
                            if (Game.isKeyDown(Game.keyStrikeRight) || Game.strikeRightHeld) {
                                reaction++;
                            }
                            other.react(this, pairTable[reaction][0], impact);
                            react(other, pairTable[reaction][1], impact);
                            if ((Game.isKeyDown(Game.keyStrikeRight) || Game.strikeRightHeld) && !this.dead2) {
                                Game.player.bulletX = FixedPointConstants.halfUnitB;
                            }
                        } else {
                            notifyHit(other, this, impact);
                        }
                    }
                }
            }
            return true;
        }
        if (lastGap >= 0 && gap - otherDepth > -3072 && gap - otherDepth < 0) {
            if (!overlaps(other)) {
                return false;
            }
            // dirty == !other.dirty means the two dirty values differ; this is the head-on case,
            // and both sides take the summed accumulator2 values.
            if (!probeOnly && this.dirty == !other.dirty) {
                // The sum is taken before kind 2 halves its own accumulator2, so the halving does
                // not lower the impact passed to react.
                int combinedImpact = other.accumulator2 + this.accumulator2;
                if (this.kind == 2) {
                    this.accumulator2 >>= 1;
                    if (other.mode < 5) {
                        if (other.kind == 0) {
                            Game.trigger(7);
                        }
                        if ((!Game.partner.active || Game.partner.dead2)
                                && (!Game.rival.active || Game.rival.phase != 1)) {
                            Game.showText(1118);
                        }
                        other.react(this, 32, combinedImpact);
                    } else {
                        // When other has mode 5 or higher only a kill is registered for it; this
                        // racer still reacts.
                        Game.registerKill();
                    }
                    react(other, 32, combinedImpact);
                } else {
                    other.react(this, 32, combinedImpact);
                    react(other, 1, combinedImpact);
                }
                return true;
            }
            if (!probeOnly) {
                // Moves this racer by the overlap, otherDepth - gap, which is positive here since
                // gap < otherDepth.
                moveForward(otherDepth - gap);
                this.accumulator2 += (impact >> 1);
                if (other.mode < 5) {
                    other.react(this, 1, impact);
                    // applyDamage runs before delay is read; a non-positive delay afterwards makes
                    // kinds 1 and 3 crash instead of only slowing.
                    applyDamage();
                    if (this.delay <= 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.kind == 0) {
                            Game.registerKill();
                            Game.spawnHitEffect(this, 16);
                        }
                        react(other, 16, impact);
                    } else {
                        react(other, 8, impact);
                    }
                } else {
                    this.delay = 0;
                    notifyHit(other, this, impact);
                }
            }
            return true;
        }
        // Mirror of the first case, judged by this racer's own depth.
        if (lastGap <= 0 && lastGap > -ownDepth && gap > -ownDepth) {
            if (!overlaps(other)) {
                return false;
            }
            if (!probeOnly) {
                if (this.anchor < other.anchor) {
                    this.posX = otherX - otherLeft - ownRight;
                    if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.mode < 5) {
                            int reaction = 0;
                            if (this.kind == 1) {
                                reaction = 6;
                            } else {
                                reaction = 2;
                            }
                            if (Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) {
                                reaction++;
                            }
                            other.react(this, pairTable[reaction][0], impact);
                            react(other, pairTable[reaction][1], impact);
                            if ((Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) && !this.dead2) {
                                Game.player.bulletX = FixedPointConstants.halfUnitB;
                            }
                        } else {
                            notifyHit(other, this, impact);
                        }
                    }
                } else {
                    this.posX = otherX + otherRight + ownLeft;
                    if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.mode < 5) {
                            int reaction = 0;
                            if (this.kind == 1) {
                                reaction = 4;
                            } else {
                                reaction = 0;
                            }
                            if (Game.isKeyDown(Game.keyStrikeRight) || Game.strikeRightHeld) {
                                reaction++;
                            }
                            other.react(this, pairTable[reaction][0], impact);
                            react(other, pairTable[reaction][1], impact);
                            if ((Game.isKeyDown(Game.keyStrikeRight) || Game.strikeRightHeld) && !this.dead2) {
                                Game.player.bulletX = FixedPointConstants.halfUnitB;
                            }
                        } else {
                            notifyHit(other, this, impact);
                        }
                    }
                }
            }
            return true;
        }
        if (lastGap <= 0 && gap < 3072 && gap > -ownDepth) {
            if (!overlaps(other)) {
                return false;
            }
            if (!probeOnly) {
                if (other.mode < 5) {
                    // Moves by -gap - ownDepth, which is negative here because gap > -ownDepth,
                    // clearing the overlap from the other direction.
                    moveForward(-gap - ownDepth);
                    other.react(this, 8, impact);
                    react(other, 1, impact);
                } else {
                    notifyHit(other, this, impact);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The victim always gets flag 16 and crashes; a kill and effect are counted only when the
     * hitter is kind 0 and the victim not kind 2.
     */
    private static void notifyHit(Racer hitter, Racer victim, int impact) {
        if (hitter.kind == 0 && victim.kind != 2) {
            Game.registerKill();
            Game.spawnHitEffect(victim, 16);
        }
        victim.react(hitter, 16, impact);
    }

    // Checks the track objects of the current row against this racer's span.
    private void scanTargets() {
        if (this.kind != 1 && this.kind != 3) {
            return;
        }
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        int left = this.posX - ownLeft;
        int right = this.posX + ownRight;
        // Bit 0 of rowBorders marks a left border and bit 1 a right border, each narrowing the
        // track by borderWidth.
        int leftBorder = Game.laneFlags[this.index] & 1;
        int rightBorder = Game.laneFlags[this.index] >> 1 & 1;
        // While lastRow still equals index the scan is skipped, so each row's objects are checked
        // once.
        if (this.lastRow == this.index) {
            return;
        }
        for (int column = 0; column < Game.objectsPerRow; column++) {
            int cellIndex = this.index * Game.objectsPerRow + column;
            int cell = Game.trackObjects[cellIndex];
            // The top four bits of a cell hold its type.
            if ((cell >> 28 & 0xf) == 3) {
                int objectId = cell & 0xffff;
                if (Game.objectDefs[objectId] == null) {
                    continue;
                }
                // Either flip bit mirrors the object: its span is negated with its ends swapped
                // and measured from the left border instead of the right.
                int flipBits = cell >> 17 & 3;
                boolean mirrored = flipBits != 0;
                int offset = Game.objectOffset(cellIndex);
                int objLeft = 0;
                int objRight = 0;
                if (mirrored) {
                    objLeft = -Game.objectDefs[objectId][1] - offset - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                    objRight = -Game.objectDefs[objectId][0] - offset - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                } else {
                    objLeft = Game.objectDefs[objectId][0] + offset + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                    objRight = Game.objectDefs[objectId][1] + offset + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                }
                triggerTerrain(objectId, cellIndex, this.index, left, right, objLeft, objRight, true);
                continue;
            }
            // Only in game mode 6 with triggers enabled, and never for kind 3.
            if (this.kind != 3 && (cell >> 28 & 0xf) == 1
                    && Game.gameMode == 6 && !Game.triggersDisabled) {
                int entry = cell & 0xffff;
                // Level entries are seven shorts: 0 armed, 1 object definition, 3 row, 5 x, 6
                // state.
                short armed = Game.levelItems[Game.world][Game.level][entry * 7];
                short entryRow = Game.levelItems[Game.world][Game.level][entry * 7 + 3];
                short entryX = Game.levelItems[Game.world][Game.level][entry * 7 + 5];
                short entryState = Game.levelItems[Game.world][Game.level][entry * 7 + 6];
                short entryDef = Game.levelItems[Game.world][Game.level][entry * 7 + 1];
                int entryPos = entryX + Game.halfTrackWidth - leftBorder * Game.laneWidth;
                int entryLeft = Game.objectDefs[entryDef][0] + entryPos;
                int entryRight = Game.objectDefs[entryDef][1] + entryPos;
                // Row -1 matches any baseY; the entry moves from state 0 to 3 only when armed and
                // overlapping the racer's span.
                if ((entryRow == this.baseY || entryRow == -1) && entryState == 0 && armed == 1
                        && right >= entryLeft && left <= entryRight) {
                    Game.levelItems[Game.world][Game.level][entry * 7 + 6] = 3;
                }
            }
        }
    }

    // Handles a track object spanning [objLeft, objRight] against the racer's span [left, right].
    private final void triggerTerrain(int objectId, int cellIndex, int row, int left, int right, int objLeft, int objRight, boolean fromScan) {
        // Both depths non-negative means the spans overlap, touching ends included; objRight 1000
        // and left 900 give depthFromRight 100.
        int depthFromRight = objRight - left;
        int depthFromLeft = right - objLeft;
        if (depthFromRight < 0 || depthFromLeft < 0) {
            return;
        }
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        // Column 3 of the definition selects the behaviour; unlisted values do nothing.
        switch (Game.objectDefs[objectId][3]) {
            case 0:
                // Within 150 of an edge the racer is pushed out on that side and its anchor reset;
                // deeper overlap is a crash. With objRight 1000 and depthFromRight 100 the racer's
                // left edge lands at 1000. If both depths are under 150 the right side wins.
                if (depthFromRight < 150) {
                    this.posX = objRight + ownLeft;
                    this.anchor = this.posX;
                    react(null, 128, this.accumulator2);
                    if (this.boosted != 0)
                        musicOn = true;
                } else if (depthFromLeft < 150) {
                    this.posX = objLeft - ownRight;
                    this.anchor = this.posX;
                    react(null, 256, this.accumulator2);
                    if (this.boosted != 0)
                        musicOn = true;
                } else {
                    Game.onCrash();
                    react(null, 16, this.accumulator2);
                    return;
                }
                break;

            case 4:
                Game.onCrash();
                react(null, 16, this.accumulator2);
                return;

            case 1:
                short linkedId;
                Game.activateObject(linkedId = Game.objectLinks[objectId], row);
                break;

            case 3:
                Game.applyEffect(Game.objectDefs[objectId][4]);
                break;

            case 8:
                Game.clearCell(cellIndex);
                break;

            // Like case 0, but the cell is cleared afterwards whether the racer was pushed out or
            // crashed.
            case 9:
                if (depthFromRight < 150) {
                    this.posX = objRight + ownLeft;
                    this.anchor = this.posX;
                    react(null, 128, this.accumulator2);
                    if (this.boosted != 0)
                        musicOn = true;
                } else if (depthFromLeft < 150) {
                    this.posX = objLeft - ownRight;
                    this.anchor = this.posX;
                    react(null, 256, this.accumulator2);
                    if (this.boosted != 0)
                        musicOn = true;
                } else {
                    Game.onCrash();
                    react(null, 16, this.accumulator2);
                }
                Game.clearCell(cellIndex);
                break;
        }
    }

    /**
     * Only types 0 and 1 are counted; type 1 also fires the goal event in game mode 6.
     */
    private static void countEvent(int type) {
        switch (type) {
            case 0:
                Game.eventTotal++;
                Game.eventCountZero++;
                break;

            case 1:
                Game.eventTotal++;
                Game.eventCountOne++;
                switch (Game.gameMode) {
                    case 6:
                        Game.onGoalEvent();
                        break;
                }
                break;
        }
    }

    // Applies the effects of a hit given as bit flags; flag 0x10 makes the racer crash.
    private void react(Racer source, int flags, int impact) {
        // A crashed racer takes no further hits, so a crash's effects apply once.
        if (this.dead2) {
            return;
        }
        int feedbackLength;
        // Any hit sets dead, even one that does not crash.
        this.dead = true;
        // Kind 2 turns a hit at or above frameXL into a crash unless the flags are exactly 2 or 4.
        if (this.kind == 2 && impact >= Geometry.frameXL && flags != 2 && flags != 4) {
            if (source.kind == 0) {
                Game.spawnHitEffect(this, 16);
            }
            flags = 16;
        }
        // Only the first set flag among 0x20, 1, 2, 4, 0x80 and 0x100 applies; 0x200 and 0x10 are
        // handled separately below.
        if ((flags & 0x20) != 0) {
            feedbackLength = 1000;
            if (this.kind == 0) {
                Game.startFeedback(feedbackLength, 1, 0, 3);
            }
            if (this.mode < 5 && impact >= Geometry.frameXL) {
                flags = 16;
            }
            // With accumulator2 above 11377, 0x20 keeps a quarter and flag 1 drops a quarter:
            // 20000 becomes 5000 or 15000.
            if (this.mode < 5 && this.accumulator2 > 11377) {
                this.accumulator2 >>= 2;
            }
            this.barValue = FixedPointConstants.fortyPercentA;
        } else if ((flags & 1) != 0) {
            feedbackLength = 500;
            if (this.kind == 0) {
                Game.startFeedback(feedbackLength, 1, 0, 2);
            }
            if (this.mode < 5 && this.accumulator2 > 11377) {
                this.accumulator2 = this.accumulator2 - (this.accumulator2 >> 2);
            }
            this.barValue = FixedPointConstants.fortyPercentA;
        } else if ((flags & 2) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                knockPlayer(0, FixedPointConstants.fortyPercentA >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                this.heading = Geometry.cellInset;
                this.anchorX = Geometry.cellInset;
                Game.cameraX = this.anchorX - Geometry.cellMargin;
            } else {
                // Racers other than the player are pushed aside through pauseTimer; flags 2 and 4
                // use opposite signs.
                this.pauseTimer = 40;
            }
            this.barValue = FixedPointConstants.fortyPercentA;
        } else if ((flags & 4) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                knockPlayer(1, FixedPointConstants.fortyPercentA >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                this.heading = -Geometry.cellInset;
                this.anchorX = -Geometry.cellInset;
                Game.cameraX = this.anchorX + Geometry.cellMargin;
            } else {
                this.pauseTimer = -40;
            }
            this.barValue = FixedPointConstants.fortyPercentA;
        } else if ((flags & 0x80) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                knockPlayer(0, FixedPointConstants.fortyPercentA >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                this.heading = 0;
                this.anchorX = 0;
            }
            this.barValue = FixedPointConstants.fortyPercentA;
        } else if ((flags & 0x100) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                knockPlayer(1, FixedPointConstants.fortyPercentA >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                this.heading = 0;
                this.anchorX = 0;
            }
            this.barValue = FixedPointConstants.fortyPercentA;
        }
        if ((flags & 0x200) != 0) {
            applyDamage();
            if (this.delay <= 0 && (this.kind == 1 || this.kind == 3)) {
                this.pauseTimer = 0;
                Game.registerKill();
                flags |= 16;
                if (source.kind == 0) {
                    Game.spawnHitEffect(this, 16);
                }
            } else if (this.delay > 0 && (this.kind == 1 || this.kind == 3)) {
                // -513 is ~0x200, so a racer that survives the damage has that bit cleared before
                // the flags go to spawnHitEffect.
                flags &= -513;
                if (source.kind == 0) {
                    Game.spawnHitEffect(this, flags);
                }
            }
        }
        if ((flags & 0x10) != 0) {
            this.dead2 = true;
            if (this.kind == 0 && this.ammo != 0) {
                this.locked = false;
            }
            this.barValue = FixedPointConstants.doubleUnit;
            // Doubles posX, negates it and divides by barValue with 12 fractional bits; the result
            // is negative for posX > 0.
            this.delay3 = (-(this.posX << 1) << 12) / this.barValue;
            // group is set only when it was 0; the player gets 400 << 12 >> 1 = 819200, others 400
            // << 12 << 1 = 3276800.
            if (this.group == 0)
                if (this.kind == 0) {
                    this.accumulator = 400 << 12 >> 1;
                    this.group = 1;
                } else {
                    this.accumulator = 400 << 12 << 1;
                    this.group = 1;
                }
            this.mode = 2;
            this.attackPower = 0;
            this.effectTimer = 0;
            this.effectOn = false;
            if (this.kind == 0) {
                Game.deathCount++;
                Game.startFeedback(2000, 0, 2, 3);
                this.facingLeft = this.posX <= 0;
            } else if (this.kind == 1) {
                this.facingLeft = Game.player.posX > this.posX;
            } else if (this.kind == 3 && !this.dead2 && this.active)
                notifyHit(Game.player, this, impact);
            // Sound 36 plays when the player crashes or when another racer is crashed by the
            // player.
            if (this.kind == 0 || this.kind != 0 && source != null && source.kind == 0)
                Game.playSound(36, false, false);
        } else if (this.kind == 0) {
            if ((flags & 1) != 0 || (flags & 0x20) != 0 || (flags & 8) != 0) {
                // Below frameXXL these hits play no sound.
                if (Math.abs(impact) >= Geometry.frameXXL) {
                    if ((flags & 8) != 0) {
                        Game.playSound(22, false, false);
                    } else {
                        Game.playSound(23, false, false);
                    }
                    return;
                }
            } else if (cameraX > 0) {
                // cameraX is shared by all racers: other hits play a sound only once it has run
                // out, then it restarts at hitCooldown.
                cameraX -= Game.frameTime;
            } else {
                cameraX = Game.hitCooldown;
                if ((flags & 0x80) != 0 || (flags & 0x100) != 0) {
                    Game.playSound(22, false, false);
                } else {
                    Game.playSound(23, false, false);
                }
            }
        }
    }

    // Picks a sideways move from the targets and obstacles ahead and applies it.
    private void chooseMove(int tick) {
        boolean skip = Math.abs(Game.random.nextInt() % 100) > 100;
        // Kind 2 does not steer in phases 1, 2 or 3.
        if (this.kind == 2 && (this.phase == 2 || this.phase == 3 || this.phase == 1)
                || skip) {
            return;
        }
        int shift = 35;
        this.action = -1;
        // action is -1 for none, 0 or 1 for a sideways step, 3 to follow target; shift is 60 for
        // the current row, 45 for the next, 35 two rows ahead.
        int nearest = findNearestTarget();

        int nextRowMove = -1;
        if (nearest != -1) {
            this.action = nearest;
            this.targetRow = this.index;
            shift = 60;
        } else if (this.target != null) {
            if (this.index > this.target.index
                    || this.index == this.target.index && this.posY > this.target.posY + 100) {
                this.target = null;
            } else {
                this.action = 3;
                this.targetRow = -1;
            }
        }
        int move = scanObstacles();
        boolean sameSideTarget = this.target != null && this.target.dirty == this.dirty;
        if (this.index < this.targetRow && move == -1) {
            this.action = scanObstacles();
            if (this.targetRow == this.index + 1) {
                shift = 45;
            }
            if (this.action == -1) {
                this.action = 3;
            }
        } else if (this.index > this.targetRow || this.index == 0 || !sameSideTarget) {
            nextRowMove = scanObstacles();
            int secondRowMove = scanObstacles();
            if (move != -1) {
                this.action = move;
                this.targetRow = this.index;
                shift = 60;
            } else if (nextRowMove != -1) {
                this.action = nextRowMove;
                this.targetRow = this.index + 1;
                shift = 45;
            } else if (secondRowMove != -1) {
                this.action = secondRowMove;
                this.targetRow = this.index + 2;
                shift = 35;
            } else {
                this.action = -1;
            }
        }
        if (this.action == 0) {
            // Action 0 lowers posX when dirty matches the player's and raises it otherwise; action
            // 1 is the reverse.
            if (this.dirty == Game.player.dirty) {
                this.posX -= shift;
            } else {
                this.posX += shift;
            }
            // Clamps to the track edge, moved in by borderWidth where the row has a border and by
            // a further tenth of borderWidth; halfTrackWidth 1000, borderWidth 200 and a left
            // border give a minimum of -780.
            if (this.posX < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10) {
                this.posX = -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10;
            } else if (this.posX > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10) {
                this.posX = Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10;
            }
            // Every sideways step costs 11377 of accumulator2, the same amount react uses as its
            // slow-down threshold.
            this.accumulator2 -= 11377;
        } else if (this.action == 1) {
            if (this.dirty == Game.player.dirty) {
                this.posX += shift;
            } else {
                this.posX -= shift;
            }
            if (this.posX < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10) {
                this.posX = -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10;
            } else if (this.posX > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10) {
                this.posX = Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10;
            }
            this.accumulator2 -= 11377;
        }
        // With no action the row target is cleared, so the next call starts afresh.
        if (this.action == -1) {
            this.targetRow = -1;
        }
    }
}
