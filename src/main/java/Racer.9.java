/**
 * One car in the race; kind 0 follows the player-only rules below, the other kinds follow the
 * simpler paths.
 */
final class Racer {
    int level;
    int desiredSpeed;
    int barValue;
    int attackCooldown;
    int effectTimer;
    int index;
    int[] thresholds;
    int[] pieces;
    int count;
    int kind;
    int group;
    int cooldown2;
    int accumulator2;
    int heading;
    int altitude;
    int baseY;
    int maxHp;
    private int aux;
    private int accumulator;
    private int anchorY;
    int rank;
    int ammo;
    boolean effectOn;
    private int lastRow;
    private int lastFrame;
    private int lastLap;
    private int steerDirection;
    private boolean locked;
    private boolean landed2;
    boolean dead2;
    int gridCol;
    int posX;
    int posY;
    int animState;
    int mode;
    private Racer target = null;
    /**
     * Static, so every racer shares one cooldown, bonusCode and hazardTime.
     */
    private static int cooldown;
    private static int bonusCode;
    private int delta;
    private int lastIndex;
    private int scale;
    private int bulletX;
    private static int hazardTime;
    int boosted;
    boolean hasSecondSlot;
    int anchor;
    short[][] frameTable = new short[12][];
    int[] boundsTable;

    final void updateCooldown(int n9) {
        // Returning without adding to cooldown keeps it at or below zero, so the next call decides
        // again.
        if ((cooldown -= n9) <= 0) {
            // Speed as a percent of attackCooldown; accumulator2 50 and attackCooldown 200 give
            // 25, which picks step 0.
            int n10 = this.accumulator2 * 100 / this.attackCooldown;
            if (!(Game.stageId != 31)) {
                cooldown += 327;
                bonusCode = Game.random(0, 2);
                Game.random(0, 2);
                return;
            }
            if (this.ammo != 0 && this.mode != 0 && this.group == 0 && this.accumulator2 > 0) {
                cooldown += 327;
                bonusCode = Game.random(0, 2);
                Game.random(0, 2);
                return;
            }
            if (n10 <= 10 && this.mode < 3) {
                bonusCode = 0;
                return;
            }
            int n11 = n10 <= 40 ? 0 : n10 <= 70 ? 1 : 2;
            // From mode 3 on, the longest step is used whatever the speed.
            int n12 = this.mode >= 3 ? 2 : n11;
            cooldown += Game.cooldownSteps[n12];
            bonusCode = Game.random(-1, 2);
        }
    }

    private void updatePhysics(int n17) {
        int n18;
        int n19;
        int n20;
        int n21;
        if (Game.heldKey != -1) {
            this.locked = false;
        }
        // Keep the previous position, segment and lap before this frame moves the car.
        this.anchor = this.posX;
        this.altitude = this.posY;
        this.anchorY = this.index;
        this.lastLap = this.baseY;
        int n22 = 0;
        if (this.ammo != 0) {
            switch (Game.terrainType(this.maxHp, this.index, 3)) {
                case 0:
                    n22 = 20;
                    break;
                case 1:
                    n22 = 30;
                    break;
                case 2:
                    n22 = 0;
                    break;
                case 5:
                    n22 = 40;
            }
        }
        // level 1000 with a 20 percent terrain cut and flat pitch gives 800.
        int n23 = this.level * (100 - n22) / 100 * (100 + (360 * Game.segmentPitch[this.index] >> 11 << 2)) / 100;
        int n24 = 0;
        if (this.ammo != 0) {
            switch (Game.terrainType(this.maxHp, this.index, 3)) {
                case 0:
                    n24 = 10;
                    break;
                case 1:
                    n24 = 20;
                    break;
                case 2:
                    n24 = 0;
                    break;
                case 5:
                    n24 = -50;
            }
        }
        if (this.mode == 3) {
            n21 = Game.itemStat(3, 9);
        } else if (this.mode == 4) {
            n21 = Game.itemStat(4, 9);
        } else if (this.mode == 5) {
            n21 = Game.itemStat(5, 9);
        } else if (this.mode == 6) {
            n21 = Game.itemStat(6, 9);
        } else if (this.mode == 7) {
            n21 = Game.statScale * Game.itemStat(7, 9) + 2048 >> 12;
        } else {
            n21 = 0;
        }
        // cooldown2 of 0 or 1 starts the span at 0 and never reads thresholds[0] as a lower bound.
        n20 = this.cooldown2 <= 1 ? 0 : this.thresholds[this.cooldown2 - 1];
        // Span 4000 minus 1000, pieces 30 and n24 10 give 3000 * 90 / 3000 = 90.
        int n26 = (this.thresholds[this.cooldown2] - n20) * (100 - n24 + n21) / (this.pieces[this.cooldown2] * 100);
        if (this.kind == 1 && this.mode >= 3) {
            if (Game.difficulty == 2) {
                n26 += n26 >> 2;
            } else {
                // Scales with standings.length - rank - 1; with 8 entries and rank 5, n26 triples.
                n26 += n26 * (Game.standings.length - this.rank - 1);
            }
        }
        int n27 = n26;
        if (this.kind == 1 || this.kind == 3) {
            if (this.dead2 && this.gridCol < Session.gridLimit) {
                this.desiredSpeed = 0;
                this.accumulator2 = 0;
            }
            n23 = n23 * this.scale / 100;
        }
        if (Game.segmentCurve[this.index] != 0 && (this.kind == 0 && this.boosted == 0 && (Game.segmentCurve[this.index] > 0 && this.steerDirection < 0 || Game.segmentCurve[this.index] < 0 && this.steerDirection > 0) || this.kind == 1 || this.kind == 2 || this.kind == 3) && this.accumulator2 >= Physics.minSpeed) {
            // Eases the target down by about 1/800: 80000 becomes 79900, but never below minSpeed.
            this.desiredSpeed = this.accumulator2 - (this.accumulator2 / 100 >> 3);
            if (this.desiredSpeed < Physics.minSpeed) {
                this.desiredSpeed = Physics.minSpeed;
            }
        }
        if (this.desiredSpeed == 0) {
            // Coasting loses n23 * n17 in 12-bit fixed point, only half of it unless boosted; mode
            // 1 does not decay.
            this.delta = this.boosted != 0 ? -(n23 * n17 + 2048 >> 12) : -(n23 * n17 + 2048 >> 12 >> 1);
            if (this.mode == 1) {
                this.delta = 0;
            }
            this.accumulator2 += this.delta;
            if (this.kind != 0 && this.accumulator2 > this.attackCooldown) {
                this.accumulator2 = this.attackCooldown;
            }
            if (this.accumulator2 < 0) {
                this.accumulator2 = 0;
            }
        } else if (this.desiredSpeed < this.accumulator2) {
            this.delta = n17 * n27;
            if (this.kind == 1) {
                // kind 1 brakes eight times as hard. The other kinds brake 1.75 times when
                // steering against the curve and 0.75 times off a curve.
                this.accumulator2 -= this.delta << 3;
            } else {
                if (Game.segmentCurve[this.index] != 0 && this.boosted == 0) {
                    if (this.kind == 0 && Game.segmentCurve[this.index] > 0 && this.steerDirection < 0 || Game.segmentCurve[this.index] < 0 && this.steerDirection > 0) {
                        this.accumulator2 -= this.delta + (this.delta >> 1) + (this.delta >> 2);
                    } else {
                        this.accumulator2 -= this.delta;
                    }
                } else {
                    this.accumulator2 -= (this.delta >> 1) + (this.delta >> 2);
                }
            }
            // Braking never drops below the target.
            if (this.accumulator2 < this.desiredSpeed) {
                this.accumulator2 = this.desiredSpeed;
            }
        } else {
            if (this.accumulator2 == 0 && this.mode != 1 && this.kind == 0) {
                // Fires only when the player starts from a standstill.
                Game.playSound(19, false, false);
            }
            if (hazardTime > 0) {
                hazardTime -= n17;
            }
            this.accumulator2 += n17 * n27;
            if (this.accumulator2 > this.desiredSpeed) {
                this.accumulator2 = this.desiredSpeed;
            }
        }
        // Speed above the cap only counts for a third.
        int n28 = this.accumulator2 > (250 << 12) * 10 / 36 ? (250 << 12) * 10 / 36 + (this.accumulator2 - (250 << 12) * 10 / 36) / 3 : this.accumulator2;
        // Above the cap of 284444, 314444 counts as 284444 + 10000 = 294444.
        if (this.kind == 0) {
            n18 = this.heading;
            // The product is taken in long so n28 * n17 cannot overflow before the 12-bit shift.
            this.aux = (int) ((long) n28 * (long) n17 + 2048L >> 12) / (10 * Game.speedScale / 1024);
            int n29 = Game.sin(Game.quarterTurn - n18);
            int n30 = this.aux;
            int n31 = (int) ((long) n29 * (long) n30 + 2048L >> 12);
            if (this.boosted != 0 && this.heading != 0) {
                // A boosted turn uses a fixed sideways step of 17066, or 5688 at heading ±2,
                // signed by heading.
                int n32 = (int) ((long) 17066 * (long) n17 + 2048L >> 12) / (10 * Game.speedScale / 1024);
                if (this.heading == 2 || this.heading == -2) {
                    n32 = (int) ((long) 5688 * (long) n17 + 2048L >> 12) / (10 * Game.speedScale / 1024);
                }
                n31 = this.heading > 0 ? n32 : -n32;
            }
            // Sideways motion stops while bulletX is positive, and for the player while dead2.
            if (this.bulletX <= 0 && (this != Game.player || !this.dead2)) {
                this.posX += n31;
            }
            // A negative heading is shifted by a full turn so sine gets a non-negative angle.
            int n33 = Game.sin(n18 < 0 ? n18 + Game.angleFull : n18) * this.aux + 2048 >> 12;
            if (this.boosted != 0) {
                n33 = this.aux;
            }
            this.aux = n33;
            n19 = Game.segmentPitch[this.index];
            this.moveForward(this.aux);
            this.lastRow = Game.segmentPitch[this.index];
        } else {
            n18 = this.heading;
            this.aux = (int) ((long) n28 * (long) n17 + 2048L >> 12) / (10 * Game.speedScale / 1024);
            int n33 = Game.sin(Game.quarterTurn - n18);
            int n34 = this.aux;
            int n35 = (int) ((long) n33 * (long) n34 + 2048L >> 12);
            int n36 = Game.sin(n18 < 0 ? n18 + Game.angleFull : n18) * this.aux + 2048 >> 12;
            if (this.kind != 3) {
                this.posX += n35;
            }
            n19 = Game.segmentPitch[this.index];
            this.moveForward(n36);
            this.lastRow = Game.segmentPitch[this.index];
        }
        this.landed2 = false;
        if (this.group == 0) {
            // A pitch drop of more than 4 degrees under the car while moving launches it; group
            // then holds the height above the road.
            if ((n20 = n19 - this.lastRow) > 4 * Game.angleFull / 360 && this.aux > 0) {
                this.accumulator = Game.sin(Game.quarterTurn - n19) * this.aux / n17;
                this.group = ((this.accumulator + 2048 >> 12) * n17 + 2048 >> 12) - (Game.sin(Game.quarterTurn - this.lastRow) * this.posY + 2048 >> 12);
                this.lastFrame = this.group;
                if (this.kind == 0 && this.hasSecondSlot) {
                    this.effectOn = true;
                    this.effectTimer = Session.unitScale;
                }
            }
        } else {
            this.group += (this.accumulator + 2048 >> 12) * n17 + 2048 >> 12;
            this.group -= Game.sin(Game.quarterTurn - this.lastRow) * this.aux + 2048 >> 12;
            if (this.group > this.lastFrame) {
                this.lastFrame = this.group;
            }
            // Gravity takes 2200 * n17 from the vertical speed every frame in the air.
            this.accumulator -= 2200 * n17;
            if (this.group <= 0) {
                this.landed2 = true;
                // A hard landing bounces back at a third of the impact speed, when dead2 and still
                // moving or on flat road; group 1 keeps it airborne.
                if (this.dead2 && this.accumulator2 > 0 && this.accumulator < -Game.speedScale * 1200) {
                    this.accumulator = -(this.accumulator / 3);
                    this.group = 1;
                } else if (this.accumulator < -Game.speedScale * 1200 && this.lastRow == 0) {
                    this.accumulator = -(this.accumulator / 3);
                    this.group = 1;
                } else {
                    this.accumulator = 0;
                    this.group = 0;
                }
                if (this.kind == 0 && this.hasSecondSlot) {
                    this.effectOn = false;
                    this.effectTimer = 0;
                }
            }
        }
        // Record contact with the left or right road edge.
        this.lastIndex = this.ammo;
        this.ammo = 0;
        // The left edge uses boundsTable[5 + animState] and the right uses boundsTable[5 -
        // animState].
        int n37 = this.posX - this.boundsTable[5 + this.animState];
        int n38 = this.posX + this.boundsTable[5 - this.animState];
        // Wall bit 0 narrows the left side by shoulderWidth and bit 1 the right; ammo 1 means
        // partly over the edge, 2 fully past it.
        if (n37 < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth) {
            this.maxHp = 1;
            this.ammo = n38 < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth ? 2 : 1;
        }
        // Checked after the left edge, so the right side wins when both hold.
        if (n38 > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth) {
            this.maxHp = 2;
            this.ammo = n37 > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth ? 2 : 1;
        }
    }

    final int distanceTo(Racer racer) {
        // Laps and segments count 1024 units each; one lap ahead on 100 segments at the same spot
        // gives 102400.
        return ((this.baseY - racer.baseY) * Game.segmentCount + (this.index - racer.index) << 10) + (this.posY - racer.posY);
    }

    private static int wrappedOffset(int n39, int n40, int n41, int n42) {
        int n43 = n39 - n41;
        // Takes the shorter way round the loop: with 100 segments, 95 against 5 gives -10
        // segments, not 90.
        if (Math.abs(n43) > Game.segmentCount >> 1) {
            if (n43 > 0) {
                n43 -= Game.segmentCount;
            } else {
                n43 += Game.segmentCount;
            }
        }
        return (n43 << 10) + n40 - n42;
    }

    private int clampedLimit() {
        int n44 = 0;
        if (this.ammo != 0) {
            switch (Game.terrainType(this.maxHp, this.index, 3)) {
                case 0:
                    n44 = 0;
                    break;
                case 1:
                    n44 = 10;
                    break;
                case 2:
                    n44 = 0;
                    break;
                case 5:
                    n44 = 20;
            }
        }
        // mode 0 always gives 0; otherwise the threshold is cut by the terrain percent.
        int n45 = (this.mode > 0 ? this.thresholds[this.cooldown2] : 0) * (100 - n44) / 100;
        return Math.min(n45, this.thresholds[this.cooldown2]);
    }
}
