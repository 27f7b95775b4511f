final class Racer {

    final void advance(int dt) {
        if (!active) {
            return;
        }
        // Phase 0 waits on the road for contact and phase 2 is being pushed away. Other phases do
        // nothing here.
        if (phase == 0) {
            if (isTouching(Game.player, false)) {
                // Player mode 5 or above shoves the harrow aside without taking a hit. Lower modes
                // take the hit and move to phase 1.
                if (Game.player.mode >= 5) {
                    phase = 2;
                    countdown2 = 100;
                    barValue = Tuning.hitBarTime;
                } else {
                    Game.triggerHit();
                    Game.player.notifyHit(this, 16, Game.player.accumulator2);
                    phase = 1;
                }
            } else {
                int gap = distanceTo(Game.player);
                if (gap < 0) {
                    active = false;
                }
            }
            // Other racers are checked every phase-0 frame. Null slots and the player are skipped.
            for (int i = 0; i < Game.racers.length; i++) {
                if (Game.racers[i] != null && Game.player != Game.racers[i] && isTouching(Game.racers[i], false)) {
                    Game.racers[i].notifyHit(this, 16, Game.racers[i].accumulator2);
                }
            }
        } else if (phase == 2) {
            if (barValue > 0) {
                barValue -= dt;
            }
            copyFrom(Game.player, countdown2);
            // drift off towards the side of the road the harrow was pushed to
            if (posX > 0) {
                // The harrow closes the gap to its target by clamp(dt, 0, maxStep)/4096 of the
                // remaining distance each frame. The target lies 200 units past the road edge,
                // pulled in one lane when bit 1 (right) or bit 0 (left) of segmentLanes is set.
                posX += Math.min(Math.max(dt, 0), Game.speedScale) * (Game.halfTrackWidth - (Game.laneFlags[index] >> 1 & 1) * Game.laneWidth + 200 - posX) >> 12;
            } else {
                posX += Math.min(Math.max(dt, 0), Game.speedScale) * (-Game.halfTrackWidth + (Game.laneFlags[index] & 1) * Game.laneWidth - 200 - posX) >> 12;
            }
            // countdown2 is the offset ahead of the player. It falls by dt*200/4096, truncated, so
            // a frame with dt below 21 does not move it. Going from 100 to below -1000 takes about
            // 22528 of accumulated dt.
            countdown2 -= dt * 200 >> 12;
            if (countdown2 < -1000) {
                active = false;
            }
        }
    }

    static void refreshHarrows() {
        addHarrow(false);
    }

    static void addHarrow(boolean bl) {
        if (!Game.harrow.active || Game.harrow.dead2) {
            Racer harrow = Game.harrow;
            // The harrow is placed chooseHarrowIndex segments ahead of the player and wraps into
            // the next or previous lap.
            harrow.moveSegment(Game.player, chooseHarrowIndex());
            int leftLanes = Game.laneFlags[harrow.index] & 1;
            int rightLanes = Game.laneFlags[harrow.index] >> 1 & 1;
            // If the closed-lane bits cover every lane, the method returns with the harrow moved
            // but active left unchanged.
            if (leftLanes + rightLanes >= Game.laneCount) {
                return;
            }
            if (bl) {
                // The random x excludes closed lanes plus one extra lane of margin on each side.
                harrow.posX = Game.random(-Game.halfTrackWidth + leftLanes * Game.laneWidth + Game.laneWidth, Game.halfTrackWidth - rightLanes * Game.laneWidth - Game.laneWidth);
            } else {
                new StringBuffer().append("AddHarrow _segYOn=").append(harrow.posY).append(" _segOn=").append(harrow.index).append(" _lapOn=")
                        .append(harrow.baseY);
                int lane = 0;
                // Otherwise the harrow sits in the outermost open lane on the left or the right.
                if (Game.random(0, 2) == 0) {
                    lane = leftLanes;
                } else {
                    lane = Game.laneCount - rightLanes - 1;
                }
                harrow.posX = Game.firstLaneX + Game.laneWidth * lane;
            }
            harrow.active = true;
            harrow.dead2 = false;
            // The spawn position is recorded as the anchor and the last position.
            harrow.anchor = harrow.posX;
            harrow.altitude = harrow.posY;
            harrow.lastRow = harrow.index;
            harrow.lastLap = harrow.baseY;
            harrow.phase = 0;
        }
    }

    static final int chooseHarrowIndex() {
        int result = 70;
        // Mode 2 uses 45 plus the track's position in trackIds and falls back to 70 if the track
        // is absent. Mode 7 uses 11 plus a random offset.
        if (Game.gameMode == 2) {
            for (int i = 0; i < Game.trackIds.length; i++) {
                if (Game.currentTrack == Game.trackIds[i]) {
                    return 45 + i;
                }
            }
        } else if (Game.gameMode == 7) {
            result = 11 + Game.random(0, 6);
        }
        return result;
    }

    final void init(int lap, int segment, int segmentY, int x, int step) {
        // The fields reset here are static, so initialising a kind 0 racer resets state shared by
        // all racers.
        if (kind == 0) {
            animFrame = 0;
            phaseState = 2;
            bonusCode = 0;
            cooldown = Tuning.startCooldown;
            globalCounter = 0;
        }
        heading = 0;
        anchorX = 0;
        posX = x;
        anchor = posX;
        sway = 0;
        baseY = lap;
        index = segment;
        posY = segmentY;
        // heading and anchorX are cleared first, so turning accumulates from zero. lastLap,
        // altitude and lastRow record the position after this step.
        moveForward(step);
        lastLap = baseY;
        altitude = posY;
        lastRow = index;
        group = 0;
        accumulator = 0;
        countdown2 = 0;
        accumulator2 = 0;
        delta = 0;
        aux = 0;
        mode = 2;
        desiredSpeed = attackCooldown;
        cooldown2 = 1;
        isMoving = false;
        dead2 = false;
        blocked = false;
        barValue = 0;
        distance = 0;
        tick = 0;
        boosted = 0;
        paused = false;
        screenY = Tuning.defaultScreenY;
        phase = -1;
        level = 0;
        lastIndex = level;
        if (kind == 3 && kind == 2) {
            active = false;
        } else {
            active = true;
        }
        dirty = false;
        delay = 10;
        if (Game.gameMode == 2 && kind == 1) {
            // This doubles the delay from 10 to 20.
            delay <<= 1;
        }
        phaseState = 4;
        screenY = Game.segmentFlags[index] ? Tuning.altScreenY : Tuning.defaultScreenY;
        bulletY = 0;
        enabled = true;
    }

    private void applyDamage() {
        if (kind == 1 || kind == 3) {
            // The damage column follows player modes 3 to 7. Any other mode uses the mode 2 entry.
            // delay never goes below 0.
            int dmg = Game.itemStat(2, 6);
            if (Game.player.mode == 3) {
                dmg = Game.itemStat(3, 6);
            } else if (Game.player.mode == 4) {
                dmg = Game.itemStat(4, 6);
            } else if (Game.player.mode == 5) {
                dmg = Game.itemStat(5, 6);
            } else if (Game.player.mode == 6) {
                dmg = Game.itemStat(6, 6);
            } else if (Game.player.mode == 7) {
                dmg = Game.itemStat(7, 6);
            }
            delay -= dmg;
            if (delay < 0) {
                delay = 0;
            }
        }
    }

    public final void setSpriteRow(Sprite model, int row) {
        // A row holds 31 points as x,y pairs, so 62 shorts. -999 marks a point with no data. row
        // must be below 12.
        frameTable[row] = new short[62];
        for (int i = 0; i < frameTable[row].length; ++i) {
            frameTable[row][i] = -999;
        }
        for (int i = 0; i < model.pointCount(row); i++) {
            int id = model.pointId(row, i);
            // Point ids of 31 or more have no slot and are dropped.
            if (id >= 31) {
                continue;
            }
            frameTable[row][id << 1] = (short)(model.pointX(row, i));
            frameTable[row][(id << 1) + 1] = (short)(model.pointY(row, i));
        }
    }

    final void loadSprite() {
        if (Game.sprites[Game.racerConfig[spriteSet][4]] == null) {
            Game.sprites[Game.racerConfig[spriteSet][4]] = Game.loadModel(Game.racerConfig[spriteSet][4], 0, false, false);
        }
        bodySprite = Game.sprites[Game.racerConfig[spriteSet][4]];
    }

    static void buildScene() {
        int modelId = Game.racerConfig[Game.player.spriteSet][4];
        // These flags record whether the player's model is also used as model 8, by a rival, or as
        // model 15. It is only released when none applies.
        boolean sharedWithSpecial = false;
        if (Game.altModelMode) {
            sharedWithSpecial = modelId == 8;
            Game.sprites[8].setPersistent(true);
            Game.sprites[8].markParts(4, 4);
            Game.sprites[8].markParts(11, 11);
        }
        boolean sharedWithRival = false;
        int rivals = Game.racerCount(Game.gameMode) - 1;
        for (int i = 0; i < rivals; i++) {
            int rivalModel = Game.racerConfig[Game.racers[i].spriteSet][4];
            sharedWithRival = sharedWithRival | rivalModel == modelId;
            Game.loadRacerModel(0 + Game.racers[i].spriteSet, rivalModel, 0, -1, -1, 15);
        }
        boolean sharedWithDefault = false;
        if (Game.sprites[15] == Game.sprites[modelId]) {
            sharedWithDefault = true;
        }
        if (Game.sprites[15] == null) {
            Game.sprites[15] = Game.loadModel(15, 0, false, false);
        }
        Game.sprites[15].setPersistent(true);
        Game.sprites[15].setFrame(0, -1);
        if (Game.player.hasSecondSlot) {
            Game.sprites[modelId].setColor(Game.player.ammo2);
            Game.sprites[modelId].reset();
            Game.sprites[modelId].keepParts(0, 3);
            Game.sprites[modelId].keepParts(5, 10);
            Game.sprites[modelId].applyColor(Game.player.ammo2);
            Game.sprites[modelId].cache = null;
            Game.sprites[modelId].recolorParts(Game.player.ammo2, 4, 4);
            Game.sprites[modelId].recolorParts(Game.player.ammo2, 11, 11);
        } else {
            Game.sprites[modelId].setColor(Game.player.ammo2);
            Game.sprites[modelId].reset();
            Game.sprites[modelId].keepParts(0, 3);
            Game.sprites[modelId].keepParts(5, 10);
            Game.sprites[modelId].applyColor(Game.player.ammo2);
            Game.sprites[modelId].cache = null;
            Game.sprites[modelId].recolorParts(Game.player.ammo2, 4, 4);
        }
        Game.sprites[Game.racerConfig[Game.player.spriteSet][6]] = Game.loadModel(Game.racerConfig[Game.player.spriteSet][6], 1, true, true);
        if (!sharedWithSpecial && !sharedWithRival && !sharedWithDefault) {
            Game.sprites[modelId].release(true);
        }
    }

    /**
     * The slots are nulled after unloading so loadSprite reloads the body model.
     */
    final void releaseSprites() {
        if (Game.sprites[Game.racerConfig[spriteSet][6]] != null) {
            Game.unloadModel(Game.racerConfig[spriteSet][6]);
            Game.sprites[Game.racerConfig[spriteSet][6]] = null;
        }
        if (Game.sprites[Game.racerConfig[spriteSet][4]] != null) {
            Game.unloadModel(Game.racerConfig[spriteSet][4]);
            Game.sprites[Game.racerConfig[spriteSet][4]] = null;
        }
    }

    public final void initSlot(int slot) {
        Game.racers[slot].kind = 1;
        Game.setupRacer(true, Game.racerConfig[Game.racers[slot].spriteSet][7], Game.racers[slot]);
        Game.racers[slot].active = true;
        Game.racers[slot].phase = 0;
        // accuracyTable holds four entries per slot: jitter chance, base skill, accuracy and
        // consistency. For example, slot 2 reads 0, 100, 75, 93.
        Game.racers[slot].baseSkill = accuracyTable[(slot << 2) + 1];
        Game.racers[slot].jitterChance = accuracyTable[slot << 2];
        int jitter = 0;
        int chance = Game.random(0, 100);
        if (chance < jitterChance) {
            jitter = Game.random(-10, 11);
        }
        // accuracy is the table value plus an optional -10..10 jitter, then clamped to 0..100.
        Game.racers[slot].accuracy = accuracyTable[(slot << 2) + 2] + jitter;
        Game.racers[slot].accuracy = Game.racers[slot].accuracy < 0 ? 0 : Game.racers[slot].accuracy;
        Game.racers[slot].accuracy = Game.racers[slot].accuracy > 100 ? 100 : Game.racers[slot].accuracy;
        Game.racers[slot].consistency = accuracyTable[(slot << 2) + 3];
    }

    /**
     * pct is a percentage change: 20 turns 50 into 60, and -100 gives 0. Integer division
     * truncates.
     */
    public final void scaleSizes(int pct) {
        count = (pct + 100) * count / 100;
        cap = (pct + 100) * cap / 100;
        gridCol = (pct + 100) * gridCol / 100;
        delay2 = (pct + 100) * delay2 / 100;
    }

    /**
     * Only one wrap is applied, so |i| must be below segmentCount.
     */
    private void moveSegment(Racer rr, int i) {
        baseY = rr.baseY;
        index = rr.index + i;
        if (index < 0) {
            baseY--;
            index += Game.segmentCount;
        } else if (index >= Game.segmentCount) {
            baseY++;
            index -= Game.segmentCount;
        }
    }

    private void copyFrom(Racer rr, int step) {
        index = rr.index;
        posY = rr.posY;
        moveForward(step);
    }

    final void moveForward(int step) {
        // on curved segments the step is scaled by the racer's distance from the curve's centre
        if (Game.segmentCurve[index] != 0 && kind != 2) {
            int unit = Physics.unitScale << 10;
            // The (x + 2048) >> 12 pattern rounds a 12-bit fixed-point value to the nearest
            // integer. radius is (unitScale << 22) / |curve|, rounded.
            int radius = (unit << 12) / Math.abs(Game.segmentCurve[index]) + 2048 >> 12;
            // A positive curve adds posX and a negative one subtracts it. A racer on the outside
            // of the bend gets a larger radius and so a shorter step. The zero check avoids
            // dividing when the racer sits on the centre.
            int laneRadius = radius + (Game.segmentCurve[index] > 0 ? posX : -posX);
            if (laneRadius != 0) {
                // The step is multiplied by unitScale before dividing by laneRadius to keep
                // precision, then divided back out.
                int scaled = radius * ((Physics.unitScale * step << 12) / laneRadius) / Physics.unitScale;
                step = scaled + 2048 >> 12;
            }
        }
        if (kind == 0 && level != 2 && pauseTimer <= 0) {
            // The turn is curve * step / 1024 * 2252 / 4096, rounded. For example, curve 1024 over
            // a full 1024 step gives 563.
            int turn = Game.segmentCurve[index] * step / 1024 * 2252 + 2048 >> 12;
            if (Game.steeringLocked || boosted != 0 || mode == 1) {
                turn = 0;
            }
            // A step that crosses segment boundaries is split so each segment's curvature only
            // counts for the distance travelled in it. The first part uses the current segment,
            // whole segments go through the loop, and the remainder uses the next segment. The
            // segment wraps to 0 at segmentCount.
            if (posY + step < 1024) {
                if (boosted == 0) {
                    heading += turn;
                    anchorX += turn;
                    Game.cameraX += turn;
                }
            } else {
                int firstPart = 1024 - posY;
                turn = Game.segmentCurve[index] * firstPart / 1024 * 2252 + 2048 >> 12;
                if (boosted == 0) {
                    heading += turn;
                    anchorX += turn;
                    Game.cameraX += turn;
                }
                int remaining = step - firstPart;
                int segment = index;
                while (remaining > 1024) {
                    segment++;
                    if (segment == Game.segmentCount) {
                        segment = 0;
                    }
                    turn = Game.segmentCurve[segment] * 2252 + 2048 >> 12;
                    if (boosted == 0) {
                        heading += turn;
                        anchorX += turn;
                        Game.cameraX += turn;
                    }
                    remaining -= 1024;
                }
                if (remaining > 0) {
                    segment++;
                    if (segment == Game.segmentCount) {
                        segment = 0;
                    }
                    turn = Game.segmentCurve[segment] * remaining / 1024 * 2252 + 2048 >> 12;
                    if (boosted == 0) {
                        heading += turn;
                        anchorX += turn;
                        Game.cameraX += turn;
                    }
                }
            }
            int maxCamera = Physics.maxCameraSteer;
            // The speed thresholds are 12-bit fixed point scaled by 10/36: 120 gives 136533 and
            // 300 gives 341333.
            int lowSpeed = (120 << 12) * 10 / 36;
            int highSpeed = (300 << 12) * 10 / 36;
            int limit;
            // the steering limit shrinks as speed rises
            if (accumulator2 > highSpeed) {
                limit = Physics.minSteer;
            } else {
                // The limit falls linearly from maxSteer at lowSpeed to maxSteer - steerRange at
                // highSpeed.
                limit = Physics.maxSteer - Physics.steerRange * (accumulator2 - lowSpeed) / (highSpeed - lowSpeed);
            }
            // heading is always clamped. anchorX and cameraSteer are only clamped while not
            // boosted, matching when they accumulate.
            if (heading > limit) {
                heading = limit;
            } else if (heading < -limit) {
                heading = -limit;
            }
            if (boosted == 0) {
                if (anchorX > limit) {
                    anchorX = limit;
                } else if (anchorX < -limit) {
                    anchorX = -limit;
                }
            }
            if (this != Game.player || !dead2) {
                updateSteering();
            }
            if (boosted == 0) {
                if (Game.cameraX > maxCamera) {
                    Game.cameraX = maxCamera;
                } else if (Game.cameraX < -maxCamera) {
                    Game.cameraX = -maxCamera;
                }
            }
        }
        // posY stays in 0..1023 within a segment. The overflow carries into index, and wrapping
        // past the last segment advances baseY. Only kind 0 updates the running curve and height
        // totals.
        posY += step;
        int curve = Game.segmentCurve[index];
        int height = Game.segmentHeight[index];
        while (posY >= 1024) {
            if (kind == 0) {
                Game.totalCurve += curve;
                Game.totalHeight += height;
            }
            posY -= 1024;
            if (++index >= Game.segmentCount) {
                baseY++;
                index = 0;
            }
        }
        // Negative steps walk back through segments, and wrapping below 0 decrements baseY.
        while (posY < 0) {
            if (kind == 0) {
                Game.totalCurve -= curve;
                Game.totalHeight -= height;
            }
            posY += 1024;
            if (--index < 0) {
                index = Game.segmentCount - 1;
                baseY--;
            }
        }
    }

    private static Racer findByRank(int rank) {
        // Valid ranks are 1 to racers.length - 1. Entries of racers must be non-null.
        if (rank < 1 || rank > Game.racers.length - 1) {
            return null;
        }
        for (int i = 0; i < Game.racers.length; i++) {
            if (Game.racers[i].rank == rank) {
                return Game.racers[i];
            }
        }
        return null;
    }

    private int rankIndex() {
        // Converts the rank to a 0-based index, with -1 when unranked.
        if (rank <= 0) {
            return -1;
        }
        return rank - 1;
    }

    static void resetSlots() {
        for (int i = 0; i < 5; i++) {
            barValues[i] = 0;
        }
        nextUnitId = 0;
        spawnIndex = 0;
    }

    /**
     * The five bars form a ring. While spawn is true, a new bar replaces the oldest one every
     * slotInterval, with a random horizontal offset of up to spread either side. The interval
     * timer only runs while spawn is true.
     */
    static void updateSlots(int dt, int value, int spread, boolean spawn) {
        for (int i = 0; i < 5; ++i) {
            if (barValues[i] > 0) {
                barValues[i] -= dt;
            }
        }
        if (spawn) {
            if (nextUnitId > 0) {
                nextUnitId -= dt;
            }
            if (nextUnitId <= 0) {
                barValues[spawnIndex] = value;
                barMax[spawnIndex] = value;
                nextUnitId = Tuning.slotInterval;
                labelX[spawnIndex] = Game.random(-spread, spread + 1);
                labelY[spawnIndex] = 0;
                spawnIndex = (spawnIndex + 1) % 5;
            }
        }
    }

    int spriteSet;
    boolean hasSecondSlot;
    Sprite bodySprite;
    short[][] frameTable = new short[12][];
    int kind;
    boolean active;
    private int delay;
    int phase;
    private boolean dirty;
    int[] thresholds;
    int bonus;
    int chargeStage;
    int attackCooldown;
    int[] boundsTable;
    int cooldown2;
    int ammo2;
    int mode2;
    int mode;
    int accumulator2;
    int count;
    int cap;
    int gridCol;
    int delay2;
    int desiredSpeed;
    private int delta;
    private int aux;
    int heading;
    private int anchorX;
    int tick;
    int boosted;
    private boolean paused;
    private long lastTime;
    int index;
    private int lastRow;
    int posX;
    int anchor;
    private int sway;
    int posY;
    int altitude;
    int group;
    int baseY;
    private int lastLap;
    private int countdown2;
    private int accumulator;
    private int lastIndex;
    int level;
    boolean isMoving;
    int barValue;
    boolean dead2;
    boolean blocked;
    private Racer target = null;
    private int bulletY;
    private int pauseTimer;
    int animFrame;
    private static int phaseState;
    private static int screenY;
    private static int bonusCode;
    private static int cooldown;
    static int globalCounter;
    int distance;
    int rank;
    private int jitterChance;
    static Sprite dirSprite = null;
    static Sprite hudFrames = null;
    private static int[] accuracyTable = {
            0, 100, 88, 93,
            0, 100, 88, 93,
            0, 100, 75, 93,
            0, 100, 75, 93,
            0, 100, 60, 95,
            0, 100, 60, 95,
            0, 100, 50, 95
    };
    private static int[] barValues = new int[5];
    private static int[] barMax = new int[5];
    private static int[] labelX = new int[5];
    private static int[] labelY = new int[5];
    private static int nextUnitId = 0;
    private static int spawnIndex = 0;
    private static boolean enabled = true;
}
