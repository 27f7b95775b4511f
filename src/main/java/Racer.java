/**
 * Holds one racer's driving and drawing state; the static timer, danger and bar fields are shared
 * by all racers.
 */
final class Racer
{
    int spriteSet;
    boolean hasSecondSlot;
    Sprite bodySprite;
    /** Joint offsets per animation state, read as x/y pairs. */
    short[][] frameTable = new short[12][];
    /** Racer kind; -1 when built without one. */
    int kind;
    boolean active;
    private int delay;
    int phase;
    private boolean dirty;
    int speed;
    int[] boundsTable;
    int level;
    int health;
    int attackCooldown;
    int[] thresholds;
    int[] pieces;
    int cooldown2;
    int ammo2;
    int animFrame;
    int mode;
    int accumulator2;
    int count;
    int cap;
    int gridCol;
    int delay2;
    int queued;
    int desiredSpeed;
    private int delta;
    private int aux;
    int heading;
    private int anchorX;
    private int steerDirection;
    int delay3;
    int boosted;
    private boolean isMoving;
    private boolean isDead;
    private long randomSeed;
    int index;
    private int lastRow;
    int posX;
    int anchor;
    private int pauseTimer;
    int posY;
    int altitude;
    int group;
    private int lastFrame;
    int baseY;
    private int lastLap;
    int offset;
    int facing;
    private int lastState;
    private int angle;
    /** Scale in percent used when drawing. */
    private int fade;
    private int countdown2;
    /** Slope of the segment under the car, in angle units. */
    private int pitch;
    private int accumulator;
    private boolean reloading;
    private int lastIndex;
    int ammo;
    int maxHp;
    private boolean locked;
    boolean dead;
    int barValue;
    boolean dead2;
    private boolean facingLeft;
    boolean blocked;
    int countdown;
    private int targetRow = 0;
    private Racer target = null;
    private int action = -1;
    int attackPower;
    int reloadTime;
    private int boost;
    private int animIndex;
    int effectTimer;
    boolean effectOn;
    private int bulletX;
    private int bulletY;
    private int bulletLife;
    static int finishedCount;
    int aiState;
    private int currentFrame;
    int animState;
    int distance;
    int rank;
    private int jitterChance;
    private int baseSkill;
    private int accuracy;
    private int consistency;

    Racer(int kind) { this.kind = kind; }
    Racer()         { this.kind = -1; }

    private static void startTimer(int icon, int delay, boolean pause, int priority)
    {
        // A new timer replaces the running one only when none runs (iconFrame -1) or its priority
        // number is lower; an equal priority never replaces it.
        if (iconFrame == -1 || timerPriority > priority) {
            iconFrame      = icon;
            tickCount         = 0;
            labelHeight     = delay;
            timerPaused = false;
            timerPriority = priority;
            dirSprite   = Game.sprites[1];
        }
    }

    // ── Timer system ────────────────────────────────────────────────────────────

    static void tickTimer(int dt)
    {
        if (iconFrame < 0) return;
        tickCount += dt;
        // The test is strict, so reaching exactly labelHeight does not fire yet.
        if (tickCount > labelHeight) {
            // A paused timer wraps and keeps the overshoot: period 1000, count 980, dt 50 gives
            // 1030, then 30.
            if (timerPaused) tickCount -= labelHeight;
            else             clearTimer();
        }
    }

    static void clearTimer()
    {
        iconFrame = -1;
        tickCount    = 0;
        // With iconFrame at -1, startTimer accepts any priority anyway.
        timerPriority = 100;
    }

    // ── Setup ────────────────────────────────────────────────────────────────────

    private void setKind(int mode)
    {
        // Sets the sound, boost level and effect for modes 3 to 7; the second-slot timer is set
        // only when hasSecondSlot.
        this.mode = mode;
        int duration = 0;
        int gain = 0;
        if (this.mode == 3) {
            Game.playSound(30, false, false);
            Game.boostLevel = 30;
            Game.startFeedback(3000, 0, 1, 2);
            duration = Game.itemStat(3, 7);
            gain = Game.itemStat(3, 5);
            if (this.hasSecondSlot) {
                this.effectTimer = Game.itemStat(3, 8);
                // Converts milliseconds to seconds in 20.12 fixed point, e.g. 500 ms becomes (500
                // << 12) / 1000 = 2048, half of 4096.
                this.effectTimer = (this.effectTimer << 12) / 1000;
                this.effectOn = true;
            }
        } else if (this.mode == 4) {
            Game.playSound(30, false, false);
            Game.boostLevel = 50;
            Game.startFeedback(3000, 0, 1, 3);
            duration = Game.itemStat(4, 7);
            gain = Game.itemStat(4, 5);
            if (this.hasSecondSlot) {
                this.effectTimer = Game.itemStat(4, 8);
                this.effectTimer = (this.effectTimer << 12) / 1000;
                this.effectOn = true;
            }
        } else if (this.mode == 5) {
            Game.playSound(30, false, false);
            Game.boostLevel = 70;
            Game.startFeedback(3000, 0, 1, 3);
            duration = Game.itemStat(5, 7);
            gain = Game.itemStat(5, 5);
            if (this.hasSecondSlot) {
                this.effectTimer = Game.itemStat(5, 8);
                this.effectTimer = (this.effectTimer << 12) / 1000;
                this.effectOn = true;
            }
        } else if (this.mode == 6) {
            Game.playSound(32, false, false);
            Game.boostLevel = 120;
            Game.startFeedback(3000, 0, 1, 3);
            duration = Game.itemStat(6, 7);
            // Mode 6 takes its gain from the integer part of topSpeed, dropping the 12 fraction
            // bits; mode 7 instead shifts its stat up by 12.
            gain = Game.topSpeed >> 12;
            if (this.hasSecondSlot) {
                this.effectTimer = Game.itemStat(6, 8);
                this.effectTimer = (this.effectTimer << 12) / 1000;
                this.effectOn = true;
            }
        } else if (this.mode == 7) {
            Game.playSound(30, false, false);
            Game.boostLevel = 120;
            Game.startFeedback(3000, 0, 1, 3);
            duration = Game.itemStat(7, 7);
            gain = Game.itemStat(7, 5) << 12;
            if (this.hasSecondSlot) {
                this.effectTimer = Game.itemStat(7, 8);
                this.effectTimer = (this.effectTimer << 12) / 1000;
                this.effectOn = true;
            }
        }

        // Mode 7 alone keeps its raw duration; the others stretch with speedPercent, e.g. 2000 ms
        // at 150 becomes 3000.
        if (this.mode != 7) {
            duration = duration * Game.speedPercent / 100;
            if (this.hasSecondSlot) {
                this.effectTimer = this.effectTimer * Game.speedPercent / 100;
            }
        }

        // Gain spread over the duration in 20.12: gain 30 over 2000 ms gives (30 << 12) / 2000 =
        // 61. The burn time is the duration in 20.12 seconds: 2000 ms gives 8192.
        this.reloadTime = (gain << 12) / duration;
        this.attackPower = (duration << 12) / 1000;
        this.boost = 0;
        // Modes below 3 use palette 0; higher modes are capped at the last palette of sprite 3, so
        // setPalette never gets an out-of-range index.
        this.animIndex = this.mode - 3;
        if (this.animIndex < 0)
            this.animIndex = 0;
        else if (this.animIndex > Game.sprites[3].paletteCount - 1)
            this.animIndex = Game.sprites[3].paletteCount - 1;
    }

    public final void updateFlags()
    {
        // Both flag words are rebuilt from zero on every call, so no bit survives from the
        // previous frame.
        this.drawFlags = 0;
        this.extraFlags = 0;
        int partRow;
        if (this.kind == 1) {
            this.drawFlags |= 0x40000;
            if (this.mode >= 3) {
                // This assigns rather than ORs, so for kind 1 in modes 3 and up the 0x40000 bit
                // set just above is dropped.
                this.drawFlags = 32;
            }

            if (Game.hintsEnabled && Game.itemCount(Game.selectedItem) == 0) {
                this.drawFlags |= 0x10000;
            }
        } else if (this.kind == 0) {
            this.drawFlags |= 0x40000;
            if (this.group == 0 && dangerLevel > 0 && !this.dead2) {
                this.extraFlags |= 2;
            }

            this.extraFlags |= 2048;
            this.extraFlags |= 128;
            if (this.boosted != 0) {
                this.drawFlags |= 1;
            }

            if (this.group == 0 && this.boosted == 0 && !this.dead2 && Game.gameState != 33) {
                this.drawFlags |= 0x10;
            }

            if (this.mode == 0) {
                this.drawFlags |= 0x2000;
            }

            if (Game.itemCount(Game.selectedItem) == 0) {
                this.drawFlags |= 0x10000;
            }

            if (this.attackPower > 0) {
                this.drawFlags |= 0x20;
            }

            if (this.attackPower > 0 && this.group == 0) {
                this.drawFlags |= 0x4000;
                if (this.mode == 6) {
                    this.drawFlags |= 0x8000;
                }
            }

            if (Game.radarEnabled && this.accumulator2 > 0 && this.group == 0 && this.kind == 0 && !this.dead2) {
                this.drawFlags |= 0x20000;
            }

            if (Game.tutorialStep == 8) {
                this.drawFlags |= 0x40;
            }

            // This reduces to dead2 or aiState 0, 1, 7 or 8, the states case 19 maps to part
            // frames.
            if (!this.dead2 && (this.aiState == 1 || this.aiState == 0 || this.aiState == 7 || this.aiState == 8) || this.dead2) {
                partRow = Game.racerConfig[this.spriteSet][11];
                byte variant = Game.carVariants[this.spriteSet];
                if (Game.partTable[partRow][variant][5] != -1) {
                    this.drawFlags |= 0x100;
                }
            }
        }

        // Advance the bonus animation and stop it after its last frame
        if (this.kind == 0 && (fastSpeed >= 0 && !hasSecondSlot && ++fastSpeed >= Game.sprites[5].frameCount(6))) {
            fastSpeed = -1;
        }
    }

    private void drawFrames(int drawFlags, int screenX, int screenY) {
        Sprite vSprite = this.bodySprite;
        boolean flipX = false;
        int state;
        // A dead racer with a recorded frame draws that frame, mirrored unless facingLeft.
        if (this.dead2 && this.currentFrame >= 0) {
            state = this.currentFrame;
            flipX = !this.facingLeft;
        } else {
            state = this.aiState;
        }

        // A state with no joint table draws nothing at all.
        if (this.frameTable == null || state >= this.frameTable.length || this.frameTable[state] == null) {
            return;
        }

        short[] joints = this.frameTable[state];
        int partCount = vSprite.partCount(state);

        for (int part = 0; part < partCount; ++part) {
            int jx = 0;
            int jy = 0;
            int jointIdx = vSprite.partAt(state, part);
            // Only joints below 31 have an offset pair at 2 * joint, so a table row needs 62
            // entries to cover joint 30; other joints sit at the racer's screen point.
            if (jointIdx < 31) {
                int t = jointIdx << 1;
                jx = this.scaleByPercent(joints[t]);
                jy = this.scaleByPercent(joints[t + 1]);
                if (flipX) {
                    jx = -jx;
                }
            }

            int px = screenX + jx;
            int py = screenY + jy;
            switch (jointIdx) {
                case 0, 1 -> {
                    if (this.kind == 0 && fastSpeed >= 0 && !this.hasSecondSlot) {
                        Game.sprites[5].drawAnimFrame(Game.graphics, 6, fastSpeed, px, py, this.boosted == 1 ? 0 : 1, 0, 0);
                    }
                    if ((drawFlags & 0x10000) != 0) {
                        if (this.kind == 1) {
                            Game.sprites[5].drawFrameScaled(Game.graphics, Game.racerConfig[this.spriteSet][13], px, py, 0, this.fade);
                        } else {
                            Game.sprites[5].drawFrame(Game.graphics, Game.racerConfig[this.spriteSet][13], px, py, 0, 0, 0);
                        }
                    }
                    if ((drawFlags & 0x2000) != 0) {
                        Game.sprites[5].drawFrame(Game.graphics, Game.racerConfig[this.spriteSet][13], px, py, 0, 0, 0);
                    }
                }
                case 8, 9 -> {
                    if ((drawFlags & 0x20) != 0) {
                        int frame = this.boost / 58;
                        int frames = Game.sprites[3].frameCount(0);
                        // Kind 0 plays sprite 3 once through boost / 58; past its last frame, and
                        // always for other kinds, sprite 2 loops via the modulo.
                        if (this.kind == 0 && frame < frames) {
                            Game.sprites[3].setPalette(this.animIndex);
                            Game.sprites[3].drawAnimFrame(Game.graphics, 0, frame % frames, px, py, 0, 0, 0);
                        } else {
                            int trailFrames = Game.sprites[2].frameCount(0);
                            Game.sprites[2].setPalette(this.animIndex);
                            if (this.kind == 0) {
                                Game.sprites[2].drawFrame(Game.graphics, frame % trailFrames, px, py, 0, 0, 0);
                            } else {
                                // Rounds the 20.12 angle to a percent: 4096 gives 100.
                                Game.sprites[2].drawFrameScaled(Game.graphics, frame % trailFrames, px, py, 0, this.angle * 100 + 2048 >> 12);
                            }
                        }
                    }
                }
                case 10 -> {
                    if ((drawFlags & 2) != 0) {
                        this.drawTrail(px, py);
                    }
                    if ((drawFlags & 0x20000) != 0) {
                        int frames = Game.sprites[5].frameCount(5);
                        Game.sprites[5].drawAnimFrame(Game.graphics, 5, Game.frameCounter % frames, px, py, 0, 0, 0);
                    }
                    if ((drawFlags & 0x10) != 0) {
                        this.drawHealthBars(px, py);
                    }
                }
                case 11 -> {
                    if ((drawFlags & 2) != 0) {
                        this.drawTrail(px, py);
                    }
                    if ((drawFlags & 0x20000) != 0) {
                        int frames = Game.sprites[5].frameCount(5);
                        Game.sprites[5].drawAnimFrame(Game.graphics, 5, Game.frameCounter % frames, px, py, 1, 0, 0);
                    }
                    if ((drawFlags & 0x10) != 0) {
                        this.drawHealthBars(px, py);
                    }
                }
                case 14 -> {
                    if ((drawFlags & 0x40) != 0) {
                        int frames = Game.sprites[5].frameCount(9);
                        Game.sprites[5].drawAnimFrame(Game.graphics, 9, Game.frameCounter % frames, px, py, 0, 0, 0);
                    }
                }
                case 16, 17, 18 -> {
                    if ((drawFlags & 1) != 0) {
                        int negHeading = -this.heading;
                        int dx = px - this.offset;
                        int skew = 50 * Game.sin(Game.quarterTurn - negHeading) / Game.sin(negHeading) + (dx >> 1);
                        for (int i = 0; i < 5; ++i) {
                            if (barValues[i] > 0) {
                                // Progress of this particle in 20.12 fixed point
                                int progress = ((barMax[i] - barValues[i]) << 12) / barMax[i];
                                int perspective = Game.scaleUnit + Math.abs(Game.sin(Game.quarterTurn - (this.anchorX - Game.cameraX))) * 3;
                                // Interpolates from minScale toward maxScale by progress; adding
                                // 2048 before each shift rounds to nearest.
                                int scale = Tuning.minScale + ((Tuning.maxScale - Tuning.minScale) * progress * (perspective + 2048 >> 12) + 2048 >> 12);
                                // Scale in 20.12 to percent, e.g. 4096 gives 100 and 2048 gives
                                // 50.
                                int percent = scale * 100 + 2048 >> 12;
                                int ox = skew * progress;
                                // The particle falls 110 pixels over its full progress: half-way
                                // (2048) gives 55.
                                int oy = progress * 110;
                                Game.sprites[5].drawFrameScaled(Game.graphics, 0, labelX[i] + px + (ox + 2048 >> 12), labelY[i] + py + (oy + 2048 >> 12), 0, percent);
                            }
                        }
                    }
                    if ((drawFlags & 0x4000) != 0) {
                        int frames = Game.sprites[3].frameCount(1);
                        int frame;
                        // This layer stops after its last frame; the 0x8000 layer below loops.
                        if ((frame = this.boost / 58) < frames) {
                            Game.sprites[3].setPalette(this.animIndex);
                            Game.sprites[3].drawAnimFrame(Game.graphics, 1, frame % frames, px, py, 0, 0, 0);
                        }
                    }
                    if ((drawFlags & 0x8000) != 0) {
                        int frames = Game.sprites[3].frameCount(2);
                        int frame = this.boost / 58;
                        Game.sprites[3].setPalette(this.animIndex);
                        Game.sprites[3].drawAnimFrame(Game.graphics, 2, frame % frames, px, py, 0, 0, 0);
                    }
                }
                case 19 -> {
                    if ((drawFlags & 0x100) != 0) {
                        int partRow = Game.racerConfig[this.spriteSet][11];
                        byte variant = Game.carVariants[this.spriteSet];
                        short partFrame = Game.partTable[partRow][variant][5];
                        byte palette = Game.carPalettes[this.spriteSet];
                        int frameOffset = 0;
                        int flags = 0;
                        if (!this.dead2) {
                            switch (state) {
                                case 0: frameOffset = 0; break;
                                case 1: frameOffset = 1; break;
                                case 7: frameOffset = 1; flags = 1; break;
                                case 8: frameOffset = 0; flags = 1; break;
                                default: break;
                            }
                        } else {
                            switch (state) {
                                case 0: frameOffset = 0; flags = this.facingLeft ? 0 : 1; break;
                                case 1: frameOffset = 1; flags = this.facingLeft ? 0 : 1; break;
                                default: frameOffset = 0; flags = 2 | (this.facingLeft ? 0 : 1); break;
                            }
                        }
                        // Two frames per part after the first 12: part frame 3 with offset 1 gives
                        // frame 19.
                        int frame = 12 + (partFrame << 1) + frameOffset;
                        Game.sprites[76].setPalette(palette);
                        // Draws unscaled when scaling is off or fade is exactly 100, skipping the
                        // scaled path.
                        if (!Game.scalingEnabled || this.fade == 100) {
                            Game.sprites[76].drawFrame(Game.graphics, frame, px, py, flags, 0, 0);
                        } else {
                            Game.sprites[76].drawFrameScaled(Game.graphics, frame, px, py, flags, this.fade);
                        }
                    }
                }
                case 30 -> {
                    if ((drawFlags & 0x40000) != 0) {
                        int flags = 0;
                        // A dead racer in any state but 0 or 1 gets flag 2, matching the default
                        // case in case 19.
                        if (this.dead2 && state != 1 && state != 0) {
                            flags = 2;
                        }
                        Game.sprites[1].drawFrameScaled(Game.graphics, 56, px, py, flags, this.fade);
                    }
                }
                case 12, 13 -> {
                    if ((drawFlags & 2) != 0) {
                        int negHeading = -this.heading;
                        int dx = px - this.offset;
                        int skew = 50 * Game.sin(Game.quarterTurn - negHeading) / Game.sin(negHeading) + (dx >> 1);
                        Game.graphics.setColor(colorPairs[2][0]);
                        // Fills eight columns, -4 to 3, then outlines both edges in the second
                        // colour.
                        for (int lineX = -4; lineX < 4; ++lineX) {
                            Game.drawLine(Game.graphics, px + lineX, py, px + lineX + skew, py + 110);
                        }
                        Game.graphics.setColor(colorPairs[2][1]);
                        Game.drawLine(Game.graphics, px - 4, py, px - 4 + skew, py + 110);
                        Game.drawLine(Game.graphics, px + 4, py, px + 4 + skew, py + 110);
                    }
                }
                default -> {}
            }
        }

    }

    private int clampPosX(int x)
    {
        int margin = this.boundsTable[5];
        // Lane flag bit 0 narrows the left edge by one lane and bit 1 the right. Half width 1000,
        // lane 300, margin 50 and flags 1 give -650 to 950.
        int minX = -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + margin;
        int maxX = Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - margin;
        if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }

        return x;
    }

    private final int scaleByPercent(int base)
    {
        // The player is scaled only when scaling is enabled, others always; a fade within 2 of 100
        // leaves the value as it is.
        if ((Game.scalingEnabled || this != Game.player) && Math.abs(this.fade - 100) > 2) {
            // base << 12 times fade must stay below 2^31; base 5000 at fade 110 already overflows.
            int scaled = (base << 12) * this.fade / 100;
            // Rounds to a whole unit twice: base 10 at fade 50 gives 20480, then 5.
            scaled = (scaled + (Game.scaleUnit >> 1) >> 12 << 12) + 2048 >> 12;
            base = scaled;
        }

        return base;
    }

    final void setRallyIndex(int idx)
    {
        this.rallyIndex = idx;
    }

    private static void propagateTarget(int goalIdx, int myGoal)
    {
        for (int i = 0; i >= 0; --i) {
            if (Game.racers[0].kind == 1 && !Game.racers[0].dead2 && myGoal >= 0) {
                Game.racers[0].desiredSpeed = myGoal;
            }
        }
    }

    final int computeProgress()
    {
        int position = 0;

        // Scans row 23 from entry 21 down to 0 for the car's column 7 value; no match leaves
        // position 0.
        for (int i = 0; i < 22; ++i) {
            if (Game.partTable[23][21 - i][5] == Game.racerConfig[this.spriteSet][7]) {
                position = i;
                break;
            }
        }

        // Maps position 0..21 onto 0..10: 21 gives 10 and 11 gives 5.
        int progress = position * 10 / 21;
        return progress;
    }

    public static int gameTime;
    public static int coinCount = 0;

    // ── Static fields ───────────────────────────────────────────────────────────

    private int rallyIndex     = -1;
    static Sprite bodyFrames = null;
    static Sprite dirSprite = null;
    static Sprite hudFrames = null;
    static Sprite iconFrames = null;

    static boolean musicOn;

    private static int[][] pairTable = {
    { 4, 128 }, { 256, 514 }, { 2, 256 }, { 128, 516 },
    { 4, 2 }, { 256, 514 }, { 2, 4 }, { 128, 516 },
    };

    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelStep;
    static int trackStart;
    static int trackEnd;
    static int trackLength;
    static int dangerLevel;
    private static int dangerMax;
    static int dangerTimer;
    private static int iconFrame;
    static int tickCount;
    /** Countdown to the next surface rumble. */
    static int rumbleTimer;
    private static int labelHeight;
    private static int timerPriority;
    static int fastSpeed;

    // ── Static data fields ───────────────────────────────────────────────────────

    int drawFlags;
    int extraFlags;

    private static int[]   accuracyTable = {
        0,100,88,93,   0,100,88,93,   0,100,75,93,   0,100,75,93,
        0,100,60,95,   0,100,60,95,   0,100,50,95,
    };

    private static int[][] colorPairs = {
        {10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752},
    };

    static int cameraX, cameraY;
    private static int[]   barValues = new int[5];
    private static int[]   barMax = new int[5];
    private static int[]   labelX = new int[5];
    private static int[]   labelY = new int[5];
    private static int     nextUnitId   = 0;
    private static int     spawnIndex  = 0;
    private static boolean enabled    = true;
    private static int     scoreBonus   = 0;
    private static int     killBonus  = 0;
    private static int     lifeBonus   = 0;
    private static int     goldBonus  = 0;
    private static int     repairCount  = 0;

    private static boolean isPaused;
    private static boolean isGameOver;
    private static boolean timerPaused;
}
