/**
 * Holds one car's state and advances it each frame. Kind 0 is steered from keys and touch in
 * updateMovement, kind 1 is paced against the player in updateOpponent, kind 2 moves as traffic
 * inside tick, and kind 3 is steered by updatePartner; the rival and harrow have their own update
 * methods. tick ages crash and push timers, handles walls and row objects, then dispatches by
 * kind, and most paths end in updatePhysics, which moves the car through moveForward. Drawing
 * needs projectToScreen first, then updateFlags and drawRacer. Many static fields are shared by
 * all instances. Values mostly carry 12 fraction bits, and a row is 1024 units long.
 */
final class Racer
{
    /**
     * Row into Game.racerConfig, carVariants and carPalettes. In racerConfig, column 4 names the
     * body model, 6 an overlay model, 7 the value computeProgress and initSlot look up, 11 a
     * partTable row and 13 a frame of sprite 5 drawn at joints 0 and 1.
     */
    int spriteSet;
    /**
     * When set, nitro starts also arm effectTimer, the drift entry delay drops to 1250, the lean
     * eases back to 0 after the finish, and drawing switches to the alternate shadow, wreck and
     * body frames.
     */
    boolean hasSecondSlot;
    /**
     * Set by loadSprite from racerConfig column 4, or to Game.sprites[8] when a kind 2 car spawns.
     * drawRacer, drawDeath and the back-buffer draw in updateMovement all use it.
     */
    Sprite bodySprite;
    /** Joint offsets per animation state, read as x/y pairs. */
    short[][] frameTable = new short[12][];
    /** Racer kind; -1 when built without one. */
    int kind;
    /**
     * Inactive racers are skipped by collideWithRacer and return early from the update methods.
     * init sets it false for kinds 2 and 3 and true for the others, so those two kinds wait to be
     * spawned.
     */
    boolean active;
    /**
     * Starts at 10 in init, or 20 for kind 1 in gameMode 2. applyDamage lowers it by an item stat
     * and floors it at 0; once it reaches 0, a side strike or a rear hit crashes a kind 1 or kind
     * 3 racer.
     */
    private int hitPoints;
    /**
     * Its meaning depends on the owner: the rival's slide states 0 to 3, the harrow's states 0 to
     * 2, the partner's chase states 1 to 3, traffic states 0 to 5, and kind 4's drawing states.
     * init sets -1.
     */
    int phase;
    /**
     * Set only for traffic, from the side it spawns on. collideWithRacer treats two racers with
     * different values as a head-on meeting, and chooseMove and scanObstacles swap their side
     * choice when it differs from the player's.
     */
    private boolean oncoming;
    /**
     * The rival counts it down and reloads it with a random interval, raising crashed for one
     * update each time it runs out.
     */
    int blinkTimer;
    /**
     * Half-widths read around index 5 as 5 + animState and 5 - animState, so leans of ±4 need
     * entries 1 to 9; entry 11 is the length used as depth by collisions and pacing.
     */
    int[] boundsTable;
    /**
     * Base coasting loss in updatePhysics, cut by terrain, scaled by the row's pitch and, for
     * kinds 1 and 3, by baseSkill.
     */
    int brakeDecel;
    /**
     * Base steering rate in updateMovement, lowered by the surface penalty and doubled while
     * drifting.
     */
    int grip;
    /**
     * desiredSpeed after init, the cap on coasting speed for kinds other than 0, the speed of a
     * respawned kind 1, and the base of updateShake's speed percentage.
     */
    int topGearSpeed;
    /**
     * Ascending speed thresholds. Gear g spans gearSpeeds[g - 1] to gearSpeeds[g], and the last
     * entry is the top speed that nitro modes swap for their own.
     */
    int[] gearSpeeds;
    /**
     * Per-gear divisor in updatePhysics: a larger entry makes the same speed span take longer to
     * cross.
     */
    int[] gearTimes;
    /**
     * Kept between 1 and gearSpeeds.length - 1 by the up and down walks; init starts it at 1, and
     * a stationary car returns to 1.
     */
    int gear;
    /**
     * Palette picked on bodySprite before drawing. For kind 2 it is a random value below the
     * sprite's frameCount.
     */
    int color;
    /**
     * Palette picked on the shared bodyFrames sprite before its overlay frame is drawn.
     */
    int animFrame;
    /**
     * 0 after braking and gives desiredSpeed 0; 1 blocks input and coasting loss; 2 is normal
     * driving; 3 to 7 are set by startNitro. react returns a crashing racer to 2.
     */
    int mode;
    /**
     * The code compares it with values of the form (v << 12) * 10 / 36, so 11377 matches v = 10.
     * updatePhysics moves it toward desiredSpeed each step.
     */
    int speed;
    /**
     * Top speeds for nitro modes 3 to 7, swapped in for the last gear threshold by updateMovement.
     * The player's mode 3 to 5 values also serve as caps in updateOpponent and updatePartner.
     */
    int mode3TopSpeed;
    int mode4TopSpeed;
    int mode5TopSpeed;
    int mode6TopSpeed;
    int mode7TopSpeed;
    /**
     * Target speed. updatePhysics accelerates toward it at the gear's rate, or coasts down by
     * coastRate when it is 0.
     */
    int desiredSpeed;
    /**
     * Speed change of the last updatePhysics step. updateMovement compares speed with speed -
     * delta to decide whether the speed readout needs redrawing.
     */
    private int delta;
    /**
     * Forward distance of the last step, rounded and divided by the time scale. The jump code
     * multiplies it by the slope, and the partner copies the player's value.
     */
    private int forwardStep;
    /**
     * Travel angle used for the sideways step in updatePhysics. During a drift, the values ±1 and
     * ±2 instead select the size of the fixed drift side step.
     */
    int heading;
    /**
     * Angle the body is drawn at. Its difference from Game.cameraSteer sets animState and the lean
     * frames.
     */
    private int bodyAngle;
    /**
     * -1 for left input, 1 for right and 0 for none, refreshed every updateMovement tick.
     */
    private int steerDirection;
    /**
     * Sideways velocity. Traffic integrates it into posX and blends it toward a goal; crashes set
     * it and the crashed kind 0 eases it to 0.
     */
    int sideSpeed;
    /**
     * -1 or 1 while drifting and 0 otherwise. A -1 drift starts only on a positive segmentCurve,
     * and a 1 drift only on a negative one.
     */
    int driftDirection;
    /**
     * True from drift start until bodyAngle first passes the slide limit; meanwhile the angle
     * grows by a full driftSteerStep each tick.
     */
    private boolean enteringDrift;
    /**
     * Set once the slide is eased back toward the next segment's curve. It blocks trimming until
     * the drift ends.
     */
    private boolean trimLocked;
    /**
     * Time steering has been held, in dt units. A fresh key press, a drift end, braking a drift or
     * released steering reset it.
     */
    private long steerHeldTime;
    /**
     * Segment index on the track, kept in 0 to segmentCount - 1 by moveForward and moveSegment.
     */
    int index;
    /**
     * index at the start of the last updatePhysics step, or where init, traffic spawning or
     * addHarrow put it. Row scans run only while index differs from it, so once per row entered.
     */
    private int lastRow;
    /**
     * Sideways position with 0 at the track centre and the edges at ±halfTrackWidth. For the
     * rival, posX and posY are screen coordinates instead.
     */
    int posX;
    /**
     * posX at the start of the last step. Collisions compare it between two racers to tell which
     * side each came from.
     */
    int lastPosX;
    /**
     * Signed push still to apply. tick moves posX by 20 per call in its sign until it reaches 0,
     * so ±40 takes two calls.
     */
    private int pushTimer;
    /**
     * Position within the current segment, 0 to 1023.
     */
    int posY;
    int lastPosY;
    /**
     * Height above the road, 0 on the ground. A crash or bounce sets it to 1 to start a hop.
     */
    int jumpHeight;
    /**
     * Highest jumpHeight of the current jump. updateMovement derives the landing vibration
     * strength from it.
     */
    private int peakHeight;
    /**
     * Lap count, changed when moveForward or moveSegment wraps index past either end.
     */
    int currentLap;
    private int lastLap;
    /**
     * Screen results of projectToScreen, read by drawRacer, drawFrames and drawDeath.
     */
    int projectedX;
    /**
     * Screen y of the racer, raised by jumpHeight when airborne.
     */
    int projectedY;
    /**
     * Screen y of the road under the racer, where shadows are drawn. The kind 0 draw adds
     * shakeOffset to it on each uncrashed draw.
     */
    private int projectedGroundY;
    /**
     * Projection scale with 12 fraction bits, 4096 at the reference depth. Kinds 1 to 4 pass it to
     * Game.drawFrame.
     */
    private int projectedScale;
    /** Scale in percent used when drawing. */
    private int scalePercent;
    /**
     * Offset ahead of the player for the harrow in phase 2. The rival sets it to 0 or 1.
     */
    private int aheadOffset;
    /** Slope of the segment under the car, in angle units. */
    private int pitch;
    /**
     * Vertical speed with 12 fraction bits, reduced by 2200 * dt per airborne step.
     */
    private int verticalSpeed;
    /**
     * True only for the physics step in which the racer touched down. updateMovement reads it for
     * the landing vibration and sound.
     */
    private boolean landed;
    /**
     * offRoad of the previous step. updateMovement uses the change to 2 to start flashTimer.
     */
    private int lastOffRoad;
    /**
     * 0 on the road, 1 partly past an edge, 2 fully past it. updatePhysics sets it after each
     * move.
     */
    int offRoad;
    /**
     * 1 for the left edge and 2 for the right. It picks the terrain type and the off-road icon.
     */
    int offRoadSide;
    /**
     * True while off road and moving. When it is false, the end of updateMovement stops sound 20.
     */
    private boolean movingOffRoad;
    /**
     * Set by react on any hit. tick clears it when crashBar runs out, and the partner and traffic
     * check it to skip their own steering.
     */
    boolean wasHit;
    /**
     * Countdown after a hit. Ordinary hits load hitTime and a crash loads doubleUnit; drawDeath
     * picks its stage from the remaining value.
     */
    int crashBar;
    /**
     * Set by a 0x10 hit in react. For kinds other than 0, tick clears it when crashBar reaches 0.
     * The rival uses it as a one-update blink.
     */
    boolean crashed;
    /**
     * Direction the wreck faces. drawFrames and drawDeath mirror the frames when it is false.
     */
    private boolean facingLeft;
    /**
     * Read by tick for kind 1 in gameMode 3: a blocked racer that recovers is respawned 15 rows
     * ahead of the player.
     */
    boolean blocked;
    /**
     * General countdown: the rival's slide progress and the partner's delay in phases 1 and 3.
     */
    int countdown;
    /**
     * Row the current sideways action aims at; -1 means none.
     */
    private int targetRow = 0;
    /**
     * Racer being followed or avoided. chooseMove drops it once this racer has passed it.
     */
    private Racer target = null;
    /**
     * Move chosen by chooseMove: -1 none, 0 and 1 sideways, 2 a racer closer than 100, 3 keep
     * following.
     */
    private int action = -1;
    /**
     * Remaining nitro burn in 20.12 seconds, set by startNitro. Mode falls back to 2 when it runs
     * out.
     */
    int burnTime;
    /**
     * Nitro drained per unit of frame time: the gain spread over the burn, with 12 fraction bits.
     */
    int burnRate;
    /**
     * Time since the burn began, in frame time or boostStep units. drawFrames divides it by 58 to
     * pick flame frames.
     */
    private int burnElapsed;
    /**
     * Palette of sprites 2 and 3 for the flame: mode - 3, clamped to the palettes sprite 3 has.
     */
    private int nitroPalette;
    /**
     * Second-slot effect time in 20.12 seconds. effectOn clears when it reaches 0, and steering
     * input or a lean cancels it.
     */
    int effectTimer;
    boolean effectOn;
    /**
     * While positive, updateMovement drops all input and updatePhysics applies no sideways step. A
     * side strike or a landing sets it.
     */
    private int crashLock;
    /**
     * Set when braking ends a drift. While positive, brake and nitro requests are dropped.
     */
    private int brakeLock;
    /**
     * Set by a wall hit. While positive, moveForward applies no curve turn to kind 0, and steering
     * can clear it once it has fallen to steerLockTime.
     */
    private int wallLock;
    static int finishedCount;
    /**
     * Animation state used as the frameTable row. For kind 0, tick sets 4 + animState, so leans -4
     * to 4 use rows 0 to 8.
     */
    int pose;
    /**
     * Frame drawDeath last chose. While crashed, drawFrames places effects by this row instead of
     * pose; -1 means none.
     */
    private int currentFrame;
    /**
     * Lean step from -4 to 4. It also offsets every boundsTable read.
     */
    int animState;
    /**
     * Time spent in the current pacing state of updateOpponent, compared with rallyTime.
     */
    int rallyTimer;
    /**
     * Race position. updateOpponent also uses it directly as an index into Game.racers.
     */
    int rank;
    /**
     * Percent chance that initSlot adds random jitter to accuracy.
     */
    private int jitterChance;
    /**
     * Percent applied to coastRate for kinds 1 and 3; 100 leaves coasting as it is.
     */
    private int baseSkill;
    /**
     * Percent of the gear limit that updateOpponent uses as desiredSpeed, clamped to 0 to 100.
     */
    private int accuracy;
    /**
     * With dragEnabled, 100 - consistency percent of the gear limit is taken off desiredSpeed.
     */
    private int consistency;

    /**
     * Fixes kind for a new racer; initSlot can still change it to 1 later.
     */
    Racer(int kind) { this.kind = kind; }
    /**
     * -1 matches no branch in tick's dispatch or in drawRacer.
     */
    Racer()         { this.kind = -1; }

    /**
     * Sets the single icon timer drawn over kind 0. pause sets timerLoops, so the timer wraps
     * instead of clearing. react uses priority 8 and off-road icons use 10, so a hit icon replaces
     * an off-road one but not the reverse.
     */
    private static void startTimer(int icon, int period, boolean pause, int priority)
    {
        // A new timer replaces the running one only when none runs (timerIcon -1) or its priority
        // number is lower; an equal priority never replaces it.
        if (timerIcon == -1 || timerPriority > priority) {
            timerIcon      = icon;
            timerElapsed         = 0;
            timerPeriod     = period;
            timerLoops = pause;
            timerPriority = priority;
            // dirSprite is pointed back at sprite 1 whenever a timer is accepted; drawDeath also
            // draws kind 0's middle crash stage from it.
            dirSprite   = Game.sprites[1];
        }
    }

    // ── Timer system ────────────────────────────────────────────────────────────

    static void tickTimer(int dt)
    {
        // drawRacer turns timerElapsed / timerPeriod into a layer of dirSprite frame timerIcon, so
        // the icon animates through its layers as this runs.
        if (timerIcon < 0) return;
        timerElapsed += dt;
        // The test is strict, so reaching exactly timerPeriod does not fire yet.
        if (timerElapsed > timerPeriod) {
            // A looping timer wraps and keeps the overshoot: period 1000, elapsed 980, dt 50 gives
            // 1030, then 30.
            if (timerLoops) timerElapsed -= timerPeriod;
            else             clearTimer();
        }
    }

    /**
     * Resets the icon timer. timerPeriod and timerLoops keep their old values until the next
     * accepted startTimer.
     */
    static void clearTimer()
    {
        timerIcon = -1;
        timerElapsed    = 0;
        // With timerIcon at -1, startTimer accepts any priority anyway.
        timerPriority = 100;
    }

    // ── Setup ────────────────────────────────────────────────────────────────────

    private void startNitro(int mode)
    {
        // updateMovement calls this. Each of modes 3 to 7 plays a sound, sets Game.boostLevel and
        // feedback, and reads that mode's item stats 7 (duration in ms), 5 (gain) and, with a
        // second slot, 8 (effect time in ms).
        this.mode = mode;
        int duration = 0;
        int gain = 0;
        // Modes 3, 4 and 5 differ only in boostLevel 30, 50 and 70 and in the last feedback
        // argument.
        if (this.mode == 3) {
            Game.playSound(30, false, false);
            Game.boostLevel = 30;
            Game.startFeedback(3000, 0, 1, 2);
            duration = Game.itemStat(3, 7);
            gain = Game.itemStat(3, 5);
            if (this.hasSecondSlot) {
                this.effectTimer = Game.itemStat(3, 8);
                // Converts ms to 20.12 seconds: 500 ms becomes 2048.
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
            // Mode 6 is the only one that plays sound 32.
            Game.playSound(32, false, false);
            Game.boostLevel = 120;
            Game.startFeedback(3000, 0, 1, 3);
            duration = Game.itemStat(6, 7);
            // Mode 6 takes its gain from the integer part of fullTankBurn, dropping the 12 fraction
            // bits; mode 7 instead shifts its stat up by 12.
            gain = Game.fullTankBurn >> 12;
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

        // Mode 7 alone keeps its raw duration; the others stretch with burnPercent, e.g. 2000 ms
        // at 150 becomes 3000.
        if (this.mode != 7) {
            // burnPercent stretches both values: 2000 ms at 150 gives 3000 ms, and a 500 ms effect
            // already stored as 2048 becomes 3072.
            duration = duration * Game.burnPercent / 100;
            if (this.hasSecondSlot) {
                this.effectTimer = this.effectTimer * Game.burnPercent / 100;
            }
        }

        // Gain spread over the duration in 20.12: gain 30 over 2000 ms gives (30 << 12) / 2000 =
        // 61. The burn time is the duration in 20.12 seconds: 2000 ms gives 8192.
        this.burnRate = (gain << 12) / duration;
        this.burnTime = (duration << 12) / 1000;
        this.burnElapsed = 0;
        // Mode 3 takes palette 0 and mode 7 palette 4, each clamped to sprite 3's last palette.
        this.nitroPalette = this.mode - 3;
        if (this.nitroPalette < 0)
            this.nitroPalette = 0;
        else if (this.nitroPalette > Game.sprites[3].paletteCount - 1)
            this.nitroPalette = Game.sprites[3].paletteCount - 1;
    }

    /**
     * Rebuilds both flag sets on every call. drawRacer passes extraFlags to a drawFrames pass
     * before the body and drawFlags to one after it. Each bit enables an effect at certain joints:
     * 1 drift smoke, 2 trail, 0x10 puffs, 0x20 flame, 0x100 a car part, 0x2000 and 0x10000 frames
     * at joints 0 and 1, 0x4000 and 0x8000 nitro bursts, 0x20000 a looping frame from sprite 5,
     * 0x40 a tutorial loop, and 0x40000 frame 56 of sprite 1.
     */
    public final void updateFlags()
    {
        this.drawFlags = 0;
        this.extraFlags = 0;
        int partRow;
        if (this.kind == 1) {
            this.drawFlags |= 0x40000;
            if (this.mode >= 3) {
                // This is an assignment, not an OR: from mode 3 on, kind 1 keeps only the flame
                // bit and loses 0x40000.
                this.drawFlags = 32;
            }

            // For kind 1, 0x10000 also needs hintsEnabled; kind 0 gets it whenever the selected
            // item's count is 0.
            if (Game.hintsEnabled && Game.itemCount(Game.selectedItem) == 0) {
                this.drawFlags |= 0x10000;
            }
        } else if (this.kind == 0) {
            this.drawFlags |= 0x40000;
            // In the pre-body pass this draws the trail at joints 10 to 13 while dangerLevel is
            // positive and the car is on the ground and not crashed.
            if (this.jumpHeight == 0 && dangerLevel > 0 && !this.crashed) {
                this.extraFlags |= 2;
            }

            this.extraFlags |= 2048;
            this.extraFlags |= 128;
            if (this.driftDirection != 0) {
                this.drawFlags |= 1;
            }

            // Exhaust puffs need the ground, no drift, no crash and a gameState other than 33.
            if (this.jumpHeight == 0 && this.driftDirection == 0 && !this.crashed && Game.gameState != 33) {
                this.drawFlags |= 0x10;
            }

            // Mode 0 adds the racerConfig column 13 frame at joints 0 and 1.
            if (this.mode == 0) {
                this.drawFlags |= 0x2000;
            }

            if (Game.itemCount(Game.selectedItem) == 0) {
                this.drawFlags |= 0x10000;
            }

            // The flame at joints 8 and 9 runs for the whole burn, even in the air; the bursts at
            // joints 16 to 18 also need the ground.
            if (this.burnTime > 0) {
                this.drawFlags |= 0x20;
            }

            if (this.burnTime > 0 && this.jumpHeight == 0) {
                this.drawFlags |= 0x4000;
                if (this.mode == 6) {
                    this.drawFlags |= 0x8000;
                }
            }

            if (Game.radarEnabled && this.speed > 0 && this.jumpHeight == 0 && this.kind == 0 && !this.crashed) {
                this.drawFlags |= 0x20000;
            }

            // Tutorial step 8 adds the looping sprite 5 animation 9 at joint 14.
            if (Game.tutorialStep == 8) {
                this.drawFlags |= 0x40;
            }

            // Crashed or pose 0, 1, 7 or 8: the states case 19 maps to part frames.
            if (this.crashed || this.pose == 1 || this.pose == 0 || this.pose == 7 || this.pose == 8) {
                // The part is drawn only when the partTable entry for this car's row and variant
                // holds a frame other than -1.
                partRow = Game.racerConfig[this.spriteSet][11];
                byte variant = Game.carVariants[this.spriteSet];
                if (Game.partTable[partRow][variant][5] != -1) {
                    this.drawFlags |= 0x100;
                }
            }
        }

        // Advance the bonus animation and stop it after its last frame
        if (this.kind == 0 && (driftAnimFrame >= 0 && !hasSecondSlot && ++driftAnimFrame >= Game.sprites[5].frameCount(6))) {
            // -1 marks the animation idle. updateMovement restarts it at 0 on drift entry only
            // when it is -1 and tutorialFlags[3] is 0.
            driftAnimFrame = -1;
        }
    }

    /**
     * Walks every part of bodySprite for the chosen state. Each part's joint id below 31 picks a
     * scaled x/y pair from frameTable, and the switch draws the effect tied to that joint when its
     * bit is set. Joint 8 reads joints[16] and joints[17].
     */
    private void drawFrames(int drawFlags, int screenX, int screenY) {
        Sprite body = this.bodySprite;
        boolean flipX = false;
        int state;
        // A crashed racer with a recorded frame draws that frame, mirrored unless facingLeft.
        if (this.crashed && this.currentFrame >= 0) {
            // currentFrame is whatever drawDeath chose most recently, so effects follow the wreck
            // frame.
            state = this.currentFrame;
            flipX = !this.facingLeft;
        } else {
            state = this.pose;
        }

        // A state whose frameTable row is missing, or that is 12 or more, draws nothing.
        if (this.frameTable == null || state >= this.frameTable.length || this.frameTable[state] == null) {
            return;
        }

        short[] joints = this.frameTable[state];
        int partCount = body.partCount(state);

        for (int part = 0; part < partCount; ++part) {
            int jx = 0;
            int jy = 0;
            int jointIdx = body.partAt(state, part);
            // Joint ids of 31 or more keep offset 0, and the switch has no case for them.
            if (jointIdx < 31) {
                int pairIdx = jointIdx << 1;
                jx = this.scaleByPercent(joints[pairIdx]);
                jy = this.scaleByPercent(joints[pairIdx + 1]);
                if (flipX) {
                    // Only x is mirrored; y offsets stay as they are.
                    jx = -jx;
                }
            }

            int px = screenX + jx;
            int py = screenY + jy;
            switch (jointIdx) {
                case 0, 1 -> {
                    // The drift animation comes from sprite 5 animation 6, mirrored with transform
                    // 1 unless driftDirection is 1.
                    if (this.kind == 0 && driftAnimFrame >= 0 && !this.hasSecondSlot) {
                        Game.sprites[5].drawAnimFrame(Game.graphics, 6, driftAnimFrame, px, py, this.driftDirection == 1 ? 0 : 1, 0, 0);
                    }
                    // Kind 1 scales the racerConfig column 13 frame by scalePercent; kind 0 draws
                    // it unscaled.
                    if ((drawFlags & 0x10000) != 0) {
                        if (this.kind == 1) {
                            Game.sprites[5].drawFrameScaled(Game.graphics, Game.racerConfig[this.spriteSet][13], px, py, 0, this.scalePercent);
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
                        // One flame frame per 58 units of burnElapsed: 116 shows frame 2.
                        int frame = this.burnElapsed / 58;
                        int frames = Game.sprites[3].frameCount(0);
                        // Kind 0 plays sprite 3 once through burnElapsed / 58; past its last frame,
                        // and always for other kinds, sprite 2 loops via the modulo.
                        if (this.kind == 0 && frame < frames) {
                            Game.sprites[3].setPalette(this.nitroPalette);
                            // frame % frames equals frame here, since frame < frames was just
                            // checked.
                            Game.sprites[3].drawAnimFrame(Game.graphics, 0, frame % frames, px, py, 0, 0, 0);
                        } else {
                            int trailFrames = Game.sprites[2].frameCount(0);
                            Game.sprites[2].setPalette(this.nitroPalette);
                            if (this.kind == 0) {
                                Game.sprites[2].drawFrame(Game.graphics, frame % trailFrames, px, py, 0, 0, 0);
                            } else {
                                // Rounds the 20.12 scale to a percent: 4096 gives 100.
                                Game.sprites[2].drawFrameScaled(Game.graphics, frame % trailFrames, px, py, 0, this.projectedScale * 100 + 2048 >> 12);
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
                        this.drawPuffs(px, py);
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
                        this.drawPuffs(px, py);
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
                        int dx = px - this.projectedX;
                        // sin(-heading) over sin(quarterTurn + heading) acts as the tangent of
                        // -heading, so each streak slants 50 units per unit of tangent, plus half
                        // the joint's x offset from projectedX.
                        int skew = 50 * Game.sin(negHeading) / Game.sin(Game.quarterTurn - negHeading) + (dx >> 1);
                        // These five puff slots are the ones drawPuffs uses; a slot with no life
                        // left is skipped.
                        for (int i = 0; i < 5; ++i) {
                            if (puffLife[i] > 0) {
                                // Progress of this particle in 20.12 fixed point
                                int progress = ((puffMaxLife[i] - puffLife[i]) << 12) / puffMaxLife[i];
                                int perspective = Game.scaleUnit + Math.abs(Game.sin(this.bodyAngle - Game.cameraSteer)) * 3;
                                // A puff grows from minScale toward maxScale as it ages, and grows
                                // more when the body is turned away from the camera.
                                int scale = Tuning.minScale + ((Tuning.maxScale - Tuning.minScale) * progress * (perspective + 2048 >> 12) + 2048 >> 12);
                                int percent = scale * 100 + 2048 >> 12;
                                int ox = skew * progress;
                                // At progress 4096 a puff has drifted skew to the side and 110
                                // down.
                                int oy = progress * 110;
                                // ox and oy are rounded from 12 fraction bits when added to the
                                // puff position.
                                Game.sprites[5].drawFrameScaled(Game.graphics, 0, puffX[i] + px + (ox + 2048 >> 12), puffY[i] + py + (oy + 2048 >> 12), 0, percent);
                            }
                        }
                    }
                    if ((drawFlags & 0x4000) != 0) {
                        int frames = Game.sprites[3].frameCount(1);
                        int frame;
                        // This burst plays once; past its last frame nothing is drawn.
                        if ((frame = this.burnElapsed / 58) < frames) {
                            Game.sprites[3].setPalette(this.nitroPalette);
                            Game.sprites[3].drawAnimFrame(Game.graphics, 1, frame % frames, px, py, 0, 0, 0);
                        }
                    }
                    if ((drawFlags & 0x8000) != 0) {
                        int frames = Game.sprites[3].frameCount(2);
                        // Unlike the burst above, animation 2 loops through the modulo for the
                        // whole burn.
                        int frame = this.burnElapsed / 58;
                        Game.sprites[3].setPalette(this.nitroPalette);
                        Game.sprites[3].drawAnimFrame(Game.graphics, 2, frame % frames, px, py, 0, 0, 0);
                    }
                }
                case 19 -> {
                    if ((drawFlags & 0x100) != 0) {
                        int partRow = Game.racerConfig[this.spriteSet][11];
                        byte variant = Game.carVariants[this.spriteSet];
                        // partFrame selects a pair of frames in sprite 76 from frame 12 on:
                        // partFrame 3 gives 18 or 19 depending on frameOffset.
                        short partFrame = Game.partTable[partRow][variant][5];
                        byte palette = Game.carPalettes[this.spriteSet];
                        int frameOffset = 0;
                        int flags = 0;
                        if (!this.crashed) {
                            // Upright states 7 and 8 reuse frames 1 and 0, mirrored with transform
                            // 1.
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
                                // A wreck in states other than 0 and 1 gets transform bit 2 as
                                // well as the side bit.
                                default: frameOffset = 0; flags = 2 | (this.facingLeft ? 0 : 1); break;
                            }
                        }
                        int frame = 12 + (partFrame << 1) + frameOffset;
                        Game.sprites[76].setPalette(palette);
                        // Draws unscaled when scaling is off or scalePercent is exactly 100,
                        // skipping the scaled path.
                        if (!Game.scalingEnabled || this.scalePercent == 100) {
                            Game.sprites[76].drawFrame(Game.graphics, frame, px, py, flags, 0, 0);
                        } else {
                            Game.sprites[76].drawFrameScaled(Game.graphics, frame, px, py, flags, this.scalePercent);
                        }
                    }
                }
                case 30 -> {
                    if ((drawFlags & 0x40000) != 0) {
                        int flags = 0;
                        // A crashed racer in any state but 0 or 1 gets flag 2, matching the default
                        // case in case 19.
                        if (this.crashed && state != 1 && state != 0) {
                            flags = 2;
                        }
                        // Frame 56 of sprite 1 is scaled by scalePercent whatever the kind.
                        Game.sprites[1].drawFrameScaled(Game.graphics, 56, px, py, flags, this.scalePercent);
                    }
                }
                case 12, 13 -> {
                    if ((drawFlags & 2) != 0) {
                        int negHeading = -this.heading;
                        int dx = px - this.projectedX;
                        int skew = 50 * Game.sin(negHeading) / Game.sin(Game.quarterTurn - negHeading) + (dx >> 1);
                        Game.graphics.setColor(colorPairs[2][0]);
                        // Eight one-pixel streaks from -4 to 3 fill the trail in the first colour;
                        // two edge streaks at -4 and +4 use the second colour.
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

    /**
     * Keeps x inside the row's drivable span, narrowed by a closed lane on each bordered side and
     * by boundsTable[5] on both sides. halfTrackWidth 1000, laneWidth 200, a left border and
     * margin 100 give -700 to 900.
     */
    private int clampPosX(int x)
    {
        int margin = this.boundsTable[5];
        int minX = -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + margin;
        int maxX = Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - margin;
        if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }

        return x;
    }

    /**
     * Scales a joint offset for drawFrames by this racer's scalePercent, from the offset's value
     * in frameTable.
     */
    private final int scaleByPercent(int base)
    {
        // The player is scaled only when scaling is enabled, others always; a scalePercent within 2
        // of 100 leaves the value as it is.
        if ((Game.scalingEnabled || this != Game.player) && Math.abs(this.scalePercent - 100) > 2) {
            // base << 12 times scalePercent must stay below 2^31; base 5000 at 110 already
            // overflows.
            int scaled = (base << 12) * this.scalePercent / 100;
            // Rounds to a whole unit twice: base 10 at scalePercent 50 gives 20480, then 5.
            scaled = (scaled + (Game.scaleUnit >> 1) >> 12 << 12) + 2048 >> 12;
            base = scaled;
        }

        return base;
    }

    /**
     * Sets the pacing state directly. tick skips updateOpponent for kind 1 while it is 0, and
     * findNearestTarget ignores the field of racers while it is 1.
     */
    final void setRallyState(int idx)
    {
        this.rallyState = idx;
    }

    /**
     * Both callers pass -1 for goalIdx. Only racers[0] changes, and only when it is an uncrashed
     * kind 1; a negative targetSpeed is ignored.
     */
    private static void propagateTarget(int goalIdx, int targetSpeed)
    {
        if (Game.racers[0].kind == 1 && !Game.racers[0].crashed && targetSpeed >= 0) {
            Game.racers[0].desiredSpeed = targetSpeed;
        }
    }

    /**
     * Searches partTable[23] from index 21 down to 0 for the column 5 entry equal to racerConfig
     * column 7, then scales the step count i to 0 to 10 as i * 10 / 21. A match at
     * partTable[23][11] gives i = 10 and progress 4; no match gives 0.
     */
    final int computeProgress()
    {
        int position = 0;

        for (int i = 0; i < 22; ++i) {
            if (Game.partTable[23][21 - i][5] == Game.racerConfig[this.spriteSet][7]) {
                position = i;
                break;
            }
        }

        int progress = position * 10 / 21;
        return progress;
    }

    /**
     * Percent applied to the player's caps and speed in updateOpponent; 100 leaves them as they
     * are.
     */
    public static int pacePercent;
    /**
     * updateMovement pins it at 12000 while crashed and otherwise counts it down by frame time,
     * zeroing it above speed200Kmh.
     */
    public static int coinCount = 0;

    // ── Fields ──────────────────────────────────────────────────────────────────

    private int rallyState     = -1;
    /**
     * Sprites shared by all instances: bodyFrames holds the overlay drawn over the body, dirSprite
     * the icon timer and middle crash stage, shadowFrames the shadows, and rivalFrames the rival.
     */
    static Sprite bodyFrames = null;
    static Sprite dirSprite = null;
    static Sprite shadowFrames = null;
    static Sprite rivalFrames = null;

    /**
     * Set when a drifting racer is pushed off the edge of an object.
     */
    static boolean driftInterrupted;

    // Reactions to a side hit as {player flags, racer flags}; odd rows apply while the strike key is held.
    private static int[][] sideHitFlags = {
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
    /**
     * While positive, updateFlags makes a grounded, uncrashed kind 0 draw its trail before the
     * body.
     */
    static int dangerLevel;
    private static int dangerMax;
    static int dangerTimer;
    /**
     * Frame of dirSprite drawn over kind 0 by drawRacer, or -1 when no icon timer runs.
     */
    private static int timerIcon;
    /**
     * Time into the current icon period, reset when a timer is accepted or cleared.
     */
    static int timerElapsed;
    /** Countdown to the next surface rumble. */
    static int rumbleTimer;
    /**
     * Length of one icon period; drawRacer divides timerElapsed by it to choose a layer.
     */
    private static int timerPeriod;
    /**
     * Lower numbers win: a running timer is replaced only by a call with a lower priority number.
     */
    private static int timerPriority;
    /**
     * Frame of sprite 5 animation 6 drawn at joints 0 and 1, or -1 when idle. One value serves all
     * racers.
     */
    static int driftAnimFrame;
    /**
     * drawRacer drops a lean of 1 when this is -1, and a lean of -1 when this is 1, drawing the
     * straight frame instead.
     */
    private static int mapMinX;
    /**
     * Vertical jitter set by updateShake and added to kind 0's drawn y.
     */
    private static int shakeOffset;
    /**
     * Counts down by dt in updateMovement. While positive, drawRacer shows layer fortyPercent -
     * barWidth of fortyPercent from sprite 0 frame 0.
     */
    static int barWidth;
    /**
     * Counts body draws into the back buffer. updateMovement resets it to 0 on a new row once
     * hintTimer is spent and speed exceeds a quarter of topGearSpeed.
     */
    private static int phaseState;
    /**
     * Counts down by frame time while phaseState is 3 or more. init sets the longer delay on a
     * bending row.
     */
    private static int hintTimer;
    /**
     * Static, so every racer shares one shakeTimer, shakeOffset and driftCooldownTimer.
     */
    private static int shakeTimer;
    /**
     * init resets it for kind 0.
     */
    static int globalCounter;
    /**
     * Accumulates dt after the finish and times the lean steps there.
     */
    static int leanTimer;
    /**
     * Lean of the previous tick, so the new lean can move only one step from it.
     */
    private static int prevAnimState;
    /**
     * Repeating countdown. Each time it drops below 0 while the car's edge is past x 0 on the
     * warned side, trigger 2 fires.
     */
    static int edgeWarningTimer;
    /**
     * Repeating countdown during a drift. Each expiry spawns a smoke effect unless the player is
     * in mode 6.
     */
    static int smokeTimer;
    /**
     * Set to recoveryTime on braking, drift entry, a standing start and released steering. Puffs
     * spawn while it is still within recoveryWindow of that value.
     */
    static int recoveryTimer;
    /**
     * Set when a drift ends and counted down only while updatePhysics accelerates.
     */
    private static int driftCooldownTimer;
    /**
     * Reloaded with flashInterval, or counted down, only on the frame offRoad changes to 2 when
     * the frame counter is a multiple of 8.
     */
    static int flashTimer;

    // ── Fields and tables ────────────────────────────────────────────────────────

    int drawFlags;
    /**
     * Built by updateFlags and drawn in the pass before the body.
     */
    int extraFlags;

    /**
     * Four entries per slot, read by initSlot as jitter chance, base skill, accuracy and
     * consistency; slot 2 reads 0, 100, 75 and 93.
     */
    private static int[]   accuracyTable = {
        0,100,88,93,   0,100,88,93,   0,100,75,93,   0,100,75,93,
        0,100,60,95,   0,100,60,95,   0,100,50,95,
    };

    // Colour pairs; the last one is used to draw the trail
    private static int[][] colorPairs = {
        {10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752},
    };

    /**
     * hitSoundTimer spaces out minor hit sounds; one timer serves every racer.
     */
    static int hitSoundTimer, cameraY;
    /**
     * Five puff slots in a ring. Life counts down by dt, maxLife keeps the starting value so
     * progress can be computed, and x, y are offsets from the draw point.
     */
    private static int[]   puffLife = new int[5];
    private static int[]   puffMaxLife = new int[5];
    private static int[]   puffX = new int[5];
    private static int[]   puffY = new int[5];
    /**
     * Time until the next puff may spawn.
     */
    private static int     puffSpawnTimer   = 0;
    /**
     * Slot the next puff overwrites, wrapping from 4 back to 0.
     */
    private static int     nextPuff  = 0;
    /**
     * Cleared once sound 34 plays after the finish; init sets it again.
     */
    private static boolean finishSoundPending    = true;
    /**
     * Per-tick inputs as 0 or 1, copied from keys and touch at the start of updateMovement and
     * zeroed by locks.
     */
    private static int     brakeInput   = 0;
    private static int     leftKeyInput  = 0;
    private static int     rightKeyInput   = 0;
    private static int     leftTouchInput  = 0;
    private static int     rightTouchInput  = 0;

    /**
     * Whether the drift sound 21 and the off-road sound 20 are playing, recomputed from the
     * looping sound at the start of updateMovement.
     */
    private static boolean driftSoundOn;
    private static boolean offRoadSoundOn;
    /**
     * Set from startTimer's pause argument: a looping timer wraps instead of clearing.
     */
    private static boolean timerLoops;

    /*
     * A racer on the track: contact with other racers and track objects, hit reactions and sideways
     * steering.
     */
    // True when the two racers touch sideways.
    private boolean overlaps(Racer other) {
        // Both racers' widths are read with this racer's animState. With posX 100 against
        // other.posX 0, ownLeft 50 and otherRight 60 give 50 < 60, so they touch.
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        int otherLeft = other.boundsTable[5 + this.animState];
        int otherRight = other.boundsTable[5 - this.animState];
        // Equal posX always counts as touching, as does a lastPosX on the opposite side of the
        // other's lastPosX from posX, meaning the two have crossed.
        return this.posX == other.posX
                || this.posX > other.posX && (this.lastPosX < other.lastPosX || this.posX - ownLeft < other.posX + otherRight)
                || this.posX < other.posX && (this.lastPosX > other.lastPosX || this.posX + ownRight > other.posX - otherLeft);
    }

    // Resolves contact with another racer; with probeOnly set it only reports whether they touch.
    private boolean collideWithRacer(Racer other, boolean probeOnly) {
        // Sorts contact into four zones by gap now and lastGap one step ago: came from ahead and
        // still level; came from ahead and the other closed on the rear; came from behind and
        // still level; came from further behind and closed on the other. Level zones push this
        // racer beside the other, rear zones move it along the track. True means contact even when
        // probeOnly blocks the changes.
        if (!this.active || this.crashed && this.kind != 0) {
            return false;
        }
        // A crashed or inactive kind 0 is still hit; other kinds are skipped when inactive or
        // crashed.
        if (this == other || (!other.active || other.crashed) && other.kind != 0) {
            return false;
        }
        // Racers whose jumpHeight values differ by more than 100 never interact.
        if (Math.abs(this.jumpHeight - other.jumpHeight) > 100) {
            return false;
        }
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        int ownDepth = this.boundsTable[11];
        int otherLeft = other.boundsTable[5 + this.animState];
        int otherRight = other.boundsTable[5 - this.animState];
        int otherDepth = other.boundsTable[11];
        int otherX = other.posX;
        // A positive gap means this racer is further along. wrappedOffset takes the shorter way
        // round the lap.
        int gap = wrappedOffset(this.index, this.posY, other.index, other.posY);
        int lastGap = wrappedOffset(this.lastRow, this.lastPosY, other.lastRow, other.lastPosY);
        // A probe ignores racers more than one 3072 span away: for equal oncoming values the gap
        // must lie in [-3072, 0], for differing values in [0, 3072].
        if ((probeOnly && (gap > 0 || gap < -3072)) && this.oncoming == other.oncoming
                || ((probeOnly) && (gap < 0 || gap > 3072)) && this.oncoming != other.oncoming) {
            return false;
        }
        // A probe shifts a racer within one span into contact range so the zone tests below report
        // it: a gap of -1000 between same-direction racers becomes 2072.
        if ((probeOnly && (gap < 0 && this.oncoming == other.oncoming || gap > 0 && this.oncoming != other.oncoming))) {
            if (gap < 0) {
                gap += 3072;
            } else {
                gap -= 3072;
            }
        }
        // The speed difference is the impact for side and rear contacts; head-on contact uses the
        // sum instead.
        int impact = Math.abs(other.speed - this.speed);
        if (lastGap >= 0 && lastGap - otherDepth < 0 && gap - otherDepth < 0) {
            if (!overlaps(other)) {
                return false;
            }
            if (!probeOnly) {
                if (this.lastPosX < other.lastPosX) {
                    // Placed flush on the left of the other: otherX 0, otherLeft 100 and ownRight
                    // 80 give posX -180.
                    this.posX = otherX - otherLeft - ownRight;
                    if (other.kind == 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.mode < 5) {
                            // Index into sideHitFlags: kind 1 uses row 6 or 4, kind 3 row 2 or 0,
                            // plus one while the matching strike key is held; kind 1 on the left
                            // with the key held gives row 7, so the player gets 128 and this racer
                            // 516 (0x200 | 4).
                            int reaction = 0;
                            if (this.kind == 1) {
                                reaction = 6;
                            } else {
                                reaction = 2;
                            }
                            // Holding the left strike adds one row, giving the kind 0 racer and
                            // this one the stronger reaction pair.
                            if (Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) {
                                reaction++;
                            }
                            // The kind 0 racer reacts with column 0 of the row and this racer with
                            // column 1.
                            other.react(this, sideHitFlags[reaction][0], impact);
                            react(other, sideHitFlags[reaction][1], impact);
                            // Checked after react, because a held strike adds 0x200, which can
                            // crash this racer and set crashed; a racer downed by the strike does
                            // not set crashLock.
                            if ((Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) && !this.crashed) {
                                Game.player.crashLock = FixedPointConstants.strikeLockTime;
                            }
                        } else {
                            // From mode 5 on, the kind 0 racer wrecks this one outright through
                            // notifyHit.
                            notifyHit(other, this, impact);
                        }
                    }
                } else {
                    // Placed flush on the right: otherX 0, otherRight 100 and ownLeft 80 give posX
                    // 180.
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
                            other.react(this, sideHitFlags[reaction][0], impact);
                            react(other, sideHitFlags[reaction][1], impact);
                            if ((Game.isKeyDown(Game.keyStrikeRight) || Game.strikeRightHeld) && !this.crashed) {
                                Game.player.crashLock = FixedPointConstants.strikeLockTime;
                            }
                        } else {
                            notifyHit(other, this, impact);
                        }
                    }
                }
            }
            return true;
        }
        // This racer came from ahead, and the other has closed to within otherDepth of its rear
        // within one 3072 span.
        if (lastGap >= 0 && gap - otherDepth > -3072 && gap - otherDepth < 0) {
            if (!overlaps(other)) {
                return false;
            }
            // oncoming == !other.oncoming means the two oncoming values differ; this is the head-on
            // case, and both sides take the summed speed values.
            if (!probeOnly && this.oncoming == !other.oncoming) {
                // The sum is taken before kind 2 halves its own speed, so the halving does
                // not lower the impact passed to react.
                int combinedImpact = other.speed + this.speed;
                // Kind 2 loses half its speed whether or not the other is in mode 5.
                if (this.kind == 2) {
                    this.speed >>= 1;
                    if (other.mode < 5) {
                        if (other.kind == 0) {
                            Game.trigger(7);
                        }
                        // Text 1118 shows only while no partner is active and uncrashed and no
                        // rival is in phase 1.
                        if ((!Game.partner.active || Game.partner.crashed)
                                && (!Game.rival.active || Game.rival.phase != 1)) {
                            Game.showText(1118);
                        }
                        other.react(this, 32, combinedImpact);
                    } else {
                        // With the other in mode 5 or above, only a kill is counted and the other
                        // takes no reaction.
                        Game.registerKill();
                    }
                    react(other, 32, combinedImpact);
                } else {
                    other.react(this, 32, combinedImpact);
                    // A head-on without kind 2: the other gets flag 0x20 and this racer flag 1,
                    // both with the summed speed.
                    react(other, 1, combinedImpact);
                }
                return true;
            }
            if (!probeOnly) {
                // Moves this racer forward until the gap equals otherDepth: gap 300 with depth 500
                // moves it 200.
                moveForward(otherDepth - gap);
                // Half the speed difference is added, so the racer that was run into is pushed
                // ahead faster.
                this.speed += (impact >> 1);
                if (other.mode < 5) {
                    other.react(this, 1, impact);
                    // applyDamage runs before hitPoints is read; a non-positive hitPoints
                    // afterwards makes kinds 1 and 3 crash instead of only slowing.
                    applyDamage();
                    if (this.hitPoints <= 0 && (this.kind == 1 || this.kind == 3)) {
                        if (other.kind == 0) {
                            Game.registerKill();
                            Game.spawnHitEffect(this, 16);
                        }
                        react(other, 16, impact);
                    } else {
                        react(other, 8, impact);
                    }
                } else {
                    // From mode 5 on, hitPoints drops straight to 0 and notifyHit crashes this
                    // racer.
                    this.hitPoints = 0;
                    notifyHit(other, this, impact);
                }
            }
            return true;
        }
        // Came from behind within ownDepth and still within it: a side contact, resolved as in the
        // first zone.
        if (lastGap <= 0 && lastGap > -ownDepth && gap > -ownDepth) {
            if (!overlaps(other)) {
                return false;
            }
            if (!probeOnly) {
                if (this.lastPosX < other.lastPosX) {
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
                            other.react(this, sideHitFlags[reaction][0], impact);
                            react(other, sideHitFlags[reaction][1], impact);
                            if ((Game.isKeyDown(Game.keyStrikeLeft) || Game.strikeLeftHeld) && !this.crashed) {
                                Game.player.crashLock = FixedPointConstants.strikeLockTime;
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
                            other.react(this, sideHitFlags[reaction][0], impact);
                            react(other, sideHitFlags[reaction][1], impact);
                            if ((Game.isKeyDown(Game.keyStrikeRight) || Game.strikeRightHeld) && !this.crashed) {
                                Game.player.crashLock = FixedPointConstants.strikeLockTime;
                            }
                        } else {
                            notifyHit(other, this, impact);
                        }
                    }
                }
            }
            return true;
        }
        // Came from further behind and is now within ownDepth: this racer ran into the other.
        if (lastGap <= 0 && gap < 3072 && gap > -ownDepth) {
            if (!overlaps(other)) {
                return false;
            }
            if (!probeOnly) {
                if (other.mode < 5) {
                    // Moves back to exactly ownDepth behind: gap -100 with depth 500 moves it
                    // -400.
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
     * Crashes victim with flag 0x10. A kill and hit effect are counted only when the hitter is
     * kind 0 and the victim is not kind 2.
     */
    private static void notifyHit(Racer hitter, Racer victim, int impact) {
        if (hitter.kind == 0 && victim.kind != 2) {
            Game.registerKill();
            Game.spawnHitEffect(victim, 16);
        }
        victim.react(hitter, 16, impact);
    }

    // Checks the track objects of the current row against this racer's span.
    private void scanRowObjects() {
        // Kinds 1 and 3 only; kind 0 handles its row objects inside tick.
        if (this.kind != 1 && this.kind != 3) {
            return;
        }
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        int left = this.posX - ownLeft;
        int right = this.posX + ownRight;
        // Bit 0 of laneFlags marks a left border and bit 1 a right border, each narrowing the
        // track by laneWidth.
        int leftBorder = Game.laneFlags[this.index] & 1;
        int rightBorder = Game.laneFlags[this.index] >> 1 & 1;
        // Returns before the loop when no new row was entered since the last physics step.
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
                // Either bit 17 or bit 18 mirrors the object to the left side, measured from the
                // left border.
                int flipBits = cell >> 17 & 3;
                boolean mirrored = flipBits != 0;
                int offset = Game.objectOffset(cellIndex);
                int objLeft = 0;
                int objRight = 0;
                if (mirrored) {
                    // Mirroring negates and swaps the extents. Extents -400 to -200 with offset 0,
                    // halfTrackWidth 1000 and no border span 600 to 800 unmirrored and -800 to
                    // -600 mirrored.
                    objLeft = -Game.objectDefs[objectId][1] - offset - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                    objRight = -Game.objectDefs[objectId][0] - offset - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                } else {
                    objLeft = Game.objectDefs[objectId][0] + offset + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                    objRight = Game.objectDefs[objectId][1] + offset + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                }
                triggerTerrain(objectId, cellIndex, this.index, left, right, objLeft, objRight, true);
                continue;
            }
            // For kinds other than 3, level entries count only in gameMode 6 while triggers are
            // enabled.
            if (this.kind != 3 && (cell >> 28 & 0xf) == 1
                    && Game.gameMode == 6 && !Game.triggersDisabled) {
                int entry = cell & 0xffff;
                // Level entries are seven shorts: 0 type, 1 object definition, 3 lap, 5 x, 6
                // state.
                short entryType = Game.levelItems[Game.world][Game.level][entry * 7];
                short entryLap = Game.levelItems[Game.world][Game.level][entry * 7 + 3];
                short entryX = Game.levelItems[Game.world][Game.level][entry * 7 + 5];
                short entryState = Game.levelItems[Game.world][Game.level][entry * 7 + 6];
                short entryDef = Game.levelItems[Game.world][Game.level][entry * 7 + 1];
                int entryPos = entryX + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                int entryLeft = Game.objectDefs[entryDef][0] + entryPos;
                int entryRight = Game.objectDefs[entryDef][1] + entryPos;
                // Lap -1 matches any currentLap; the entry moves from state 0 to 3 only when of
                // type 1 and overlapping the racer's span.
                if ((entryLap == this.currentLap || entryLap == -1) && entryState == 0 && entryType == 1
                        && right >= entryLeft && left <= entryRight) {
                    // State 3 stops the entry from matching again, here and in tick, since both
                    // require state 0.
                    Game.levelItems[Game.world][Game.level][entry * 7 + 6] = 3;
                }
            }
        }
    }

    // Handles a track object spanning [objLeft, objRight] against the racer's span [left, right].
    private final void triggerTerrain(int objectId, int cellIndex, int row, int left, int right, int objLeft, int objRight, boolean fromScan) {
        // depthFromRight is how far the object's right edge reaches past the racer's left edge,
        // and depthFromLeft the reverse; either negative means no overlap. objectDefs[objectId][3]
        // picks the behaviour: 0 and 9 push out or crash, 4 crashes, 1 activates a linked object,
        // 3 applies effect [4], and 8 clears the cell.
        int depthFromRight = objRight - left;
        int depthFromLeft = right - objLeft;
        if (depthFromRight < 0 || depthFromLeft < 0) {
            return;
        }
        int ownLeft = this.boundsTable[5 + this.animState];
        int ownRight = this.boundsTable[5 - this.animState];
        switch (Game.objectDefs[objectId][3]) {
            case 0:
                // Within 150 of an edge the racer is pushed out on that side and its lastPosX reset;
                // deeper overlap is a crash. With objRight 1000 and depthFromRight 100 the racer's
                // left edge lands at 1000. If both depths are under 150 the right side wins.
                if (depthFromRight < 150) {
                    this.posX = objRight + ownLeft;
                    this.lastPosX = this.posX;
                    react(null, 128, this.speed);
                    if (this.driftDirection != 0)
                        driftInterrupted = true;
                } else if (depthFromLeft < 150) {
                    this.posX = objLeft - ownRight;
                    this.lastPosX = this.posX;
                    react(null, 256, this.speed);
                    if (this.driftDirection != 0)
                        driftInterrupted = true;
                } else {
                    Game.onCrash();
                    react(null, 16, this.speed);
                    return;
                }
                break;

            case 4:
                Game.onCrash();
                react(null, 16, this.speed);
                return;

            case 1:
                Game.activateObject(Game.objectLinks[objectId], row);
                break;

            case 3:
                Game.applyEffect(Game.objectDefs[objectId][4]);
                break;

            case 8:
                Game.clearCell(cellIndex);
                break;

            case 9:
                if (depthFromRight < 150) {
                    this.posX = objRight + ownLeft;
                    this.lastPosX = this.posX;
                    react(null, 128, this.speed);
                    if (this.driftDirection != 0)
                        driftInterrupted = true;
                } else if (depthFromLeft < 150) {
                    this.posX = objLeft - ownRight;
                    this.lastPosX = this.posX;
                    react(null, 256, this.speed);
                    if (this.driftDirection != 0)
                        driftInterrupted = true;
                } else {
                    Game.onCrash();
                    react(null, 16, this.speed);
                }
                // Case 9 clears its cell after the push or crash, so it acts only once.
                Game.clearCell(cellIndex);
                break;
        }
    }

    /**
     * Only types 0 and 1 change counters; other types, such as 10 from tick, pass through.
     */
    private static void countEvent(int type) {
        switch (type) {
            case 0:
                Game.eventTotal++;
                Game.timeItemCount++;
                break;

            case 1:
                Game.eventTotal++;
                Game.scoreItemCount++;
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
        // The first set bit among 0x20, 1, 2, 4, 0x80 and 0x100 chooses the feedback, a speed cut
        // or a sideways kick, and sets crashBar. 0x200 then applies damage and can add 0x10. 0x10
        // turns the hit into a crash; otherwise kind 0 plays a hit sound.
        if (this.crashed) {
            return;
        }
        int feedbackLength;
        // Any hit sets wasHit, even one that does not crash.
        this.wasHit = true;
        // Kind 2 turns a hit at or above crashImpactSpeed into a crash unless the flags are exactly
        // 2 or 4.
        if (this.kind == 2 && impact >= Geometry.crashImpactSpeed && flags != 2 && flags != 4) {
            if (source.kind == 0) {
                Game.spawnHitEffect(this, 16);
            }
            flags = 16;
        }
        if ((flags & 0x20) != 0) {
            feedbackLength = 1000;
            if (this.kind == 0) {
                Game.startFeedback(feedbackLength, 1, 0, 3);
            }
            // A head-on at crashImpactSpeed or more crashes a racer below mode 5.
            if (this.mode < 5 && impact >= Geometry.crashImpactSpeed) {
                flags = 16;
            }
            // With speed above 11377, 0x20 keeps a quarter and flag 1 drops a quarter:
            // 20000 becomes 5000 or 15000.
            if (this.mode < 5 && this.speed > Geometry.speed10Kmh) {
                this.speed >>= 2;
            }
            this.crashBar = FixedPointConstants.hitTime;
        } else if ((flags & 1) != 0) {
            feedbackLength = 500;
            if (this.kind == 0) {
                Game.startFeedback(feedbackLength, 1, 0, 2);
            }
            if (this.mode < 5 && this.speed > Geometry.speed10Kmh) {
                this.speed = this.speed - (this.speed >> 2);
            }
            this.crashBar = FixedPointConstants.hitTime;
        } else if ((flags & 2) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                // Icon 0 shows for half the hit time at priority 8; flag 4 uses icon 1.
                startTimer(0, FixedPointConstants.hitTime >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                // Kind 0 is kicked to sideHitAngle, with the camera held steerCameraBand off the
                // body.
                this.heading = Geometry.sideHitAngle;
                this.bodyAngle = Geometry.sideHitAngle;
                Game.cameraSteer = this.bodyAngle - Geometry.steerCameraBand;
            } else {
                // Racers other than the player are pushed aside through pushTimer; flags 2 and 4
                // use opposite signs.
                this.pushTimer = 40;
            }
            this.crashBar = FixedPointConstants.hitTime;
        } else if ((flags & 4) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                startTimer(1, FixedPointConstants.hitTime >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                this.heading = -Geometry.sideHitAngle;
                this.bodyAngle = -Geometry.sideHitAngle;
                Game.cameraSteer = this.bodyAngle + Geometry.steerCameraBand;
            } else {
                this.pushTimer = -40;
            }
            this.crashBar = FixedPointConstants.hitTime;
        } else if ((flags & 0x80) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                startTimer(0, FixedPointConstants.hitTime >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                // Wall hits from 0x80 and 0x100 straighten kind 0 instead of turning it.
                this.heading = 0;
                this.bodyAngle = 0;
            }
            this.crashBar = FixedPointConstants.hitTime;
        } else if ((flags & 0x100) != 0) {
            feedbackLength = 400;
            if (this.kind == 0) {
                startTimer(1, FixedPointConstants.hitTime >> 1, false, 8);
                Game.startFeedback(feedbackLength, 1, 0, 2);
                this.heading = 0;
                this.bodyAngle = 0;
            }
            this.crashBar = FixedPointConstants.hitTime;
        }
        if ((flags & 0x200) != 0) {
            applyDamage();
            // Damage crashes kinds 1 and 3 once hitPoints has reached 0.
            if (this.hitPoints <= 0 && (this.kind == 1 || this.kind == 3)) {
                this.pushTimer = 0;
                Game.registerKill();
                flags |= 16;
                if (source.kind == 0) {
                    Game.spawnHitEffect(this, 16);
                }
            } else if (this.hitPoints > 0 && (this.kind == 1 || this.kind == 3)) {
                // -513 is every bit except 0x200, so spawnHitEffect gets the remaining flags
                // without it.
                flags &= -513;
                if (source.kind == 0) {
                    Game.spawnHitEffect(this, flags);
                }
            }
        }
        if ((flags & 0x10) != 0) {
            // A crash loads crashBar with doubleUnit, stops nitro and the effect, and drops mode
            // to 2.
            this.crashed = true;
            if (this.kind == 0 && this.offRoad != 0) {
                this.movingOffRoad = false;
            }
            this.crashBar = FixedPointConstants.doubleUnit;
            // Doubles posX, negates it and divides by crashBar with 12 fractional bits; the result
            // is negative for posX > 0.
            this.sideSpeed = (-(this.posX << 1) << 12) / this.crashBar;
            // jumpHeight is set only when it was 0; the player gets verticalSpeed 400 << 12 >> 1 =
            // 819200, others 400 << 12 << 1 = 3276800.
            if (this.jumpHeight == 0)
                if (this.kind == 0) {
                    // Kind 0 hops with a quarter of the other kinds' launch speed.
                    this.verticalSpeed = 400 << 12 >> 1;
                    this.jumpHeight = 1;
                } else {
                    this.verticalSpeed = 400 << 12 << 1;
                    this.jumpHeight = 1;
                }
            this.mode = 2;
            this.burnTime = 0;
            this.effectTimer = 0;
            this.effectOn = false;
            if (this.kind == 0) {
                Game.deathCount++;
                Game.startFeedback(2000, 0, 2, 3);
                // A kind 0 wreck faces left when it sits at or left of the centre.
                this.facingLeft = this.posX <= 0;
            } else if (this.kind == 1) {
                // A kind 1 wreck faces toward the player's side.
                this.facingLeft = Game.player.posX > this.posX;
            } else if (this.kind == 3 && !this.crashed && this.active)
                notifyHit(Game.player, this, impact);
            // Sound 36 plays for a kind 0 crash, or when a kind 0 source wrecks another kind.
            if (this.kind == 0 || this.kind != 0 && source != null && source.kind == 0)
                Game.playSound(36, false, false);
        } else if (this.kind == 0) {
            // Flags 1, 0x20 and 8 come from racer contacts: sound 22 for flag 8, and 23 for the
            // others.
            if ((flags & 1) != 0 || (flags & 0x20) != 0 || (flags & 8) != 0) {
                // Below speed10Kmh these hits play no sound.
                if (Math.abs(impact) >= Geometry.speed10Kmh) {
                    if ((flags & 8) != 0) {
                        Game.playSound(22, false, false);
                    } else {
                        Game.playSound(23, false, false);
                    }
                    return;
                }
            } else if (hitSoundTimer > 0) {
                // hitSoundTimer is shared by all racers: other hits play a sound only once it has
                // run out, then it restarts at hitCooldown.
                hitSoundTimer -= Game.frameTime;
            } else {
                // The first minor hit after the timer runs out plays a sound and restarts the
                // spacing.
                hitSoundTimer = Game.hitCooldown;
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
        // Kind 2 in phases 1 to 3 is steered by tick's traffic code instead.
        if (this.kind == 2 && (this.phase == 2 || this.phase == 3 || this.phase == 1)
                || skip) {
            return;
        }
        // Picks at most one sideways action per call: a racer found by findNearestTarget first,
        // else the current target, else obstacles in this row, the next or the one after. shift is
        // 60, 45 or 35, larger the nearer the cause.
        int shift = 35;
        this.action = -1;
        int targetMove = findNearestTarget();

        int nextRowMove = -1;
        if (targetMove != -1) {
            this.action = targetMove;
            this.targetRow = this.index;
            shift = 60;
        } else if (this.target != null) {
            // The target is dropped once this racer is on a later row, or more than 100 past it in
            // the same row.
            if (this.index > this.target.index
                    || this.index == this.target.index && this.posY > this.target.posY + 100) {
                this.target = null;
            } else {
                this.action = 3;
                this.targetRow = -1;
            }
        }
        int move = scanObstacles(this.index);
        boolean sameSideTarget = this.target != null && this.target.oncoming == this.oncoming;
        // While heading for a target row ahead with this row clear, the target row's obstacles
        // decide, with action 3 if it is clear.
        if (this.index < this.targetRow && move == -1) {
            this.action = scanObstacles(this.targetRow);
            if (this.targetRow == this.index + 1) {
                shift = 45;
            }
            if (this.action == -1) {
                this.action = 3;
            }
        } else if (this.index > this.targetRow || this.index == 0 || !sameSideTarget) {
            // Otherwise this row and the next two are scanned, and the nearest row with an
            // obstacle wins.
            nextRowMove = scanObstacles(this.index + 1);
            int secondRowMove = scanObstacles(this.index + 2);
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
        // Actions 0 and 1 move by shift in opposite directions, swapped when heading differently
        // from the player.
        if (this.action == 0) {
            // Action 0 lowers posX when oncoming matches the player's and raises it otherwise;
            // action 1 is the reverse.
            if (this.oncoming == Game.player.oncoming) {
                this.posX -= shift;
            } else {
                this.posX += shift;
            }
            // Clamps to the track edge, moved in by laneWidth where the row has a border and by
            // a further tenth of laneWidth; halfTrackWidth 1000, laneWidth 200 and a left
            // border give a minimum of -780.
            if (this.posX < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10) {
                // The same clamp follows both actions, keeping the racer a tenth of a lane inside
                // the drivable edge.
                this.posX = -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10;
            } else if (this.posX > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10) {
                this.posX = Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10;
            }
            // Every sideways step costs 11377 of speed, the same amount react uses as its
            // slow-down threshold.
            this.speed -= Geometry.speed10Kmh;
        } else if (this.action == 1) {
            if (this.oncoming == Game.player.oncoming) {
                this.posX += shift;
            } else {
                this.posX -= shift;
            }
            if (this.posX < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10) {
                this.posX = -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth + Game.laneWidth / 10;
            } else if (this.posX > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10) {
                this.posX = Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth - Game.laneWidth / 10;
            }
            this.speed -= Geometry.speed10Kmh;
        }
        if (this.action == -1) {
            this.targetRow = -1;
        }
    }

    /**
     * Returns -1 when nothing in row overlaps, otherwise 0 or 1 for the side of the last overlapping
     * obstacle found. posX is always clamped to the row's drivable edges first, even when the scan
     * is skipped.
     */
    private int scanObstacles(int row) {
        int result = -1;
        // animState indexes the table from 5 in both directions, so 5 - animState and 5 + animState must
        // both lie inside boundsTable. The left edge uses one entry and the right edge uses the
        // mirrored one.
        int ownLeft  = boundsTable[5 + animState];
        // Both edges are taken from the racer's lean, as elsewhere in the class.
        int ownRight = boundsTable[5 - animState];

        // laneFlags bit 0 narrows the left edge by a lane and bit 1 narrows the right edge by a
        // lane. Bits 2-3 widen the left edge and bits 4-5 widen the right edge, each by half
        // lanes.
        int leftBorder = (Game.laneFlags[index]     ) & 0x01;
        // Widening bits count half lanes: 2 widens that side by a whole lane.
        int leftHalfLanes   = (Game.laneFlags[index] & 0x0C) >> 2;
        int rightBorder   = (Game.laneFlags[index] >> 1) & 0x01;
        int rightHalfLanes   = (Game.laneFlags[index] & 0x30) >> 4;

        // With halfTrackWidth 1000, laneWidth 200, leftBorder 1 and leftHalfLanes 1, trackLeft is
        // -1000 + 200 - 100 = -900.
        int trackLeft  = -Game.halfTrackWidth + leftBorder * Game.laneWidth - (leftHalfLanes * Game.laneWidth >> 1);
        int trackRight =  Game.halfTrackWidth - rightBorder   * Game.laneWidth + (rightHalfLanes * Game.laneWidth >> 1);

        // posX is clamped here before any obstacle test, so a call can move the racer even when
        // the row is not scanned.
        if (posX < trackLeft  + ownLeft)  posX = trackLeft  + ownLeft;
        if (posX > trackRight - ownRight) posX = trackRight - ownRight;
        int left   = posX - ownLeft;
        int right  = posX + ownRight;

        // Runs only once a new row has been entered. row is wrapped with segmentCount, so row 102
        // of 100 segments reads row 2.
        if (index != lastRow) {
            for (int column = 0; column < Game.objectsPerRow; column++) {
                int cell = Game.trackObjects[row % Game.segmentCount * Game.objectsPerRow + column];

                // The top nibble of a cell selects its type: 3 is an object, 1 is a level entry.
                // The low 16 bits index the object or entry.
                if (((cell >> 28) & 0xF) == 3) {
                    int flipBits = (cell >> 17) & 3;
                    boolean mirrored = flipBits != 0;

                    int objectId = cell & 0xFFFF;
                    if (Game.objectDefs[objectId] == null) continue;

                    int objLeft, objRight;
                    if (mirrored) {
                        // Obstacle extents here leave out objectOffset and measure both cases from
                        // the left border.
                        objLeft  = -Game.objectDefs[objectId][1] - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                        objRight = -Game.objectDefs[objectId][0] - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                    } else {
                        objLeft  =  Game.objectDefs[objectId][0] + Game.halfTrackWidth - leftBorder * Game.laneWidth;
                        objRight =  Game.objectDefs[objectId][1] + Game.halfTrackWidth - leftBorder * Game.laneWidth;
                    }

                    int overlapLeft  = objRight - left;
                    int overlapRight = right - objLeft;

                    if (overlapLeft > 0 && overlapRight > 0) {
                        // overlapLeft > overlapRight gives 0, and overlapLeft < overlapRight falls
                        // to the final else and gives 1. This branch is reached only when both are
                        // equal, and the oncoming flags break the tie.
                        if (overlapLeft > overlapRight) {
                            result = 0;
                        } else if (overlapRight <= overlapLeft) {
                            if (oncoming == Game.player.oncoming) {
                                result = 0;
                            } else {
                                result = 1;
                            }
                        } else {
                            result = 1;
                        }
                    }
                } else if (((cell >> 28) & 0xF) == 1 && !Game.frozen) {
                    int entry = cell & 0xFFFF;
                    // Level entries are 7 shorts long. Only fields 0, 3, 5 and 6 are read here.
                    short entryType    = Game.levelItems[Game.world][Game.level][entry * 7];
                    short entryLap = Game.levelItems[Game.world][Game.level][entry * 7 + 3];
                    short entryX    = Game.levelItems[Game.world][Game.level][entry * 7 + 5];
                    short entryState    = Game.levelItems[Game.world][Game.level][entry * 7 + 6];

                    // An entry's left edge is halfTrackWidth + entryX, with no border correction.
                    int objLeft  = Game.halfTrackWidth + entryX;
                    // Entry obstacles have a fixed width of 370.
                    int objRight = objLeft + 370;

                    // An entry blocks only when field 0 is 9 and field 6 is 0. Field 3 must also
                    // equal currentLap, or be -1 to match any lap.
                    if ((entryLap == currentLap || entryLap == -1) && entryState == 0 && entryType == 9) {
                        int overlapLeft  = objRight - left;
                        int overlapRight = right - objLeft;

                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft > overlapRight) {
                                result = 0;
                            } else if (overlapRight <= overlapLeft) {
                                if (oncoming == Game.player.oncoming) {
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
     * Probes the player, the partner, the other racers and the boss with rankTarget, and keeps the
     * nearest by |distanceTo| under 4096. target is set to that racer, and keeps its earlier value
     * when none qualifies. A best distance under 100 returns 2.
     */
    private int findNearestTarget() {
        int bestMove = -1;
        int bestDist     = 4096;

        // Check player (only when the player is not ahead)
        if (kind == 1 && distanceTo(Game.player) <= 0) {
            // Only kind 1 considers the player, and only when not ahead of it.
            int move = rankTarget(Game.player);
            if (move != -1) {
                int dist = Math.abs(distanceTo(Game.player));
                if (dist < bestDist) {
                    bestMove = move;
                    bestDist     = dist;
                    target       = Game.player;
                }
            }
        }

        // Check partner
        if (kind != 3) {
            // Kind 3 skips the partner check.
            int move = rankTarget(Game.partner);
            if (move != -1) {
                int dist = Math.abs(distanceTo(Game.partner));
                if (dist < bestDist) {
                    bestMove = move;
                    bestDist     = dist;
                    target       = Game.partner;
                }
            }
        }

        // Check other racers
        if (rallyState != 1) {
            // The field of racers is skipped while rallyState is 1.
            for (int i = 0; i < Game.racers.length; i++) {
                if (Game.racers[i] != this && (Game.racers[i] != Game.player)) {
                    Racer other = Game.racers[i];
                    int move = rankTarget(other);
                    if (move != -1) {
                        int dist = Math.abs(distanceTo(other));
                        if (dist < bestDist) {
                            bestMove = move;
                            bestDist     = dist;
                            target       = other;
                        }
                    }
                }
            }
        }

        // Check boss
        if (Game.hasBoss && kind != 2 && Game.boss != null && Game.boss != this) {
            // The boss is checked only when the game has one and this racer is neither kind 2 nor
            // the boss.
            int move = rankTarget(Game.boss);
            if (move != -1) {
                int dist = Math.abs(distanceTo(Game.boss));
                if (dist < bestDist) {
                    bestMove = move;
                    bestDist     = dist;
                    target       = Game.boss;
                }
            }
        }

        // Closer than 100 overrides the side choice with action 2.
        if (bestDist < 100) {
            bestMove = 2;
        }

        return bestMove;
    }

    /**
     * -1 when collideWithRacer rejects the other racer. 0 when it has moved right of its lastPosX,
     * otherwise 1. With no sideways movement, some side and flag combinations give 0.
     */
    private int rankTarget(Racer other) {
        // A probe only: collideWithRacer is called with probeOnly set, so nothing moves.
        int result = -1;
        if (collideWithRacer(other, true)) {
            if (other.lastPosX < other.posX) {
                result = 0;
            } else {
                if (other.lastPosX <= other.posX) {
                    // no sideways movement: decide by our side and the oncoming flag
                    if (posX > other.posX) {
                        if (oncoming != Game.player.oncoming) {
                            return 0;
                        }
                    } else if (oncoming == Game.player.oncoming) {
                        return 0;
                    }
                }
                result = 1;
            }
        }
        return result;
    }

    /**
     * Does nothing once the game is over, while the player's crashed flag is raised, or while the
     * partner is already active.
     */
    static void launchPartner() {
        // The partner appears on the player's row, 1500 behind, at the player's speed, in chase
        // phase 2, with sound 37.
        if (Game.gameOver) return;
        Racer player = Game.player;
        if (player.crashed) return;
        Racer partner = Game.partner;

        if (!partner.active) {
            partner.init(player.currentLap, player.index, player.posY, player.posX, -1500);
            partner.active      = true;
            // init copied the player's posX; the partner starts at the centre instead.
            partner.posX       = 0;
            partner.speed = player.speed;
            partner.desiredSpeed = player.speed;
            partner.phase       = 2;
            Game.playSound(37, false, false);
        }
    }

    /**
     * Per-tick control of the kind 3 partner. Frozen or pushed, it runs at 80 percent; crashed, it
     * drifts toward the player's side; with the player crashed, it keeps pace 300 to the side;
     * otherwise phases 1 to 3 chase or leave. Already close beside the player with nothing forcing
     * a chase, it is handed to Game.dismissPartner.
     */
    private void updatePartner(int dt) {
        if (!active) return;

        if (Game.frozen || pushTimer != 0) {
            // Frozen or pushed partners drive at 80% of the player's speed: player speed 1000
            // gives 800.
            speed = desiredSpeed = Game.player.speed * 80 / 100;
            driftDirection = 0;
            updatePhysics(dt);
            return;
        }

        if (crashed) {
            updatePhysics(dt);

            int diff   =  Game.player.posX - posX;
            int aimX =  Game.player.posX;
            // Aims for the player's near edge, using the player's bounds with this racer's animState.
            if      (diff >= 0) aimX -= Game.player.boundsTable[5 + animState];
            else if (diff <  0) aimX += Game.player.boundsTable[5 + animState];

            // Moves min(10, speedScale) / 4096 of the way each tick: 4096 away moves 10.
            int rate = 10 > Game.speedScale ? Game.speedScale : 10;

            posX += (int) ((long) rate * (aimX - posX) + 2048 >> 12);
            return;
        }

        Racer player    = Game.player;
        // dt 16 with speedScale 1024 gives (11377 * 16 + 2048) >> 12 = 44, then 44 / 10 = 4 per
        // tick.
        int   maxStep = (int) ((long) Geometry.speed10Kmh * dt + 2048 >> 12) / (10 * Game.speedScale / 1024);
        int   playerSpeed     = player.speed;
        int   playerX  = player.posX;
        int   playerSpeedCap  = player.mode4TopSpeed;

        boolean opponentNear = false;
        // True if any active kind-1 racer not crashed, this one included, is within 1000 of the
        // player in either direction.
        for (int i = 0; i < Game.racers.length; i++) {
            if (Game.racers[i] != null && Game.racers[i].kind == 1 &&
                    Game.racers[i].active && !Game.racers[i].crashed &&
                    Math.abs(Game.racers[i].distanceTo(player)) < 1000) {
                opponentNear = true;
                break;
            }
        }

        boolean playerIsDead      = player.crashed;
        // The player fully off the road lets a sideways gap over 300 pass without forcing the
        // chase.
        boolean playerHasStock = player.offRoad == 2;
        // The dismissal speed limit rises to speed100Kmh on stage 7.
        boolean speedOk        = (Game.stage  == 7)
                ? (player.speed <= FixedPointConstants.speed100Kmh)
                : (player.speed <= FixedPointConstants.speed70Kmh);

        // xDist and zDist are the sideways and along-track gaps that decide below whether the
        // partner is still in formation.
        int xDist = Math.abs(posX - player.posX);
        int zDist = Math.abs(distanceTo(player));

        // --- Player held: stay beside the player ---
        if (playerIsDead) {
            speed = desiredSpeed = player.speed;

            // Holds 300 to whichever side the partner is already on.
            int targetX = (posX < playerX) ? (playerX - 300) : (playerX + 300);

            updatePhysics(dt);

            int gap = distanceTo(player);
            // The clamp to [0, speedScale] keeps the factor at catchUpRate/4096 of the gap, at most
            // the whole gap.
            int catchUpRate   = dt * 2;
            if (catchUpRate < 0) catchUpRate = 0;
            else if (catchUpRate > Game.speedScale) catchUpRate = Game.speedScale;

            // Placed on the player's row, then at the gap less rate/4096 of it: gap -1000 with
            // rate 32 ends at -992.
            copyFrom(player, gap + (int) ((long) catchUpRate * -gap + 2048 >> 12));

            posX = Game.approach(posX, targetX, AngleConstants.stationApproachRate);
            return;
        }

        // Chasing continues while out of formation or leaving in phase 3; otherwise the partner is
        // dismissed.
        if ((xDist > 300 && !playerHasStock) || (zDist > 150 || !speedOk || phase == 3)) {
            switch (phase) {
            case 1: {
                int targetX = playerX;

                // During the countdown the partner holds 250 to its own side; afterwards it aims
                // straight at the player's x.
                if (countdown >= 0) {
                    countdown -= dt;
                    targetX = (posX > playerX) ? (playerX + 250) : (playerX - 250);
                }

                int clamped = clampPosX(targetX);
                // Steps by at most maxStep without overshooting the clamped target.
                if (posX > clamped) {
                    posX -= maxStep;
                    if (posX < clamped) posX = clamped;
                } else if (posX < clamped) {
                    posX += maxStep;
                    if (posX > clamped) posX = clamped;
                }

                if (!wasHit) {
                    // Locks onto the player's row and position when the player is within the
                    // player's mode4TopSpeed.
                    if (playerSpeed <= playerSpeedCap) {
                        speed = playerSpeed;
                        desiredSpeed = speed;
                        updatePhysics(dt);
                        index        = player.index;
                        posY   = player.posY;
                        forwardStep = player.forwardStep;
                    } else {
                        speed = playerSpeedCap;
                        desiredSpeed = speed;
                        updatePhysics(dt);
                    }
                } else {
                    // A hit restarts the countdown and skips speed matching for this tick.
                    countdown = FixedPointConstants.chaseDelay;
                    updatePhysics(dt);
                }

                int gap = distanceTo(player);

                // A partner that got ahead is pulled back level with the player.
                if (gap > 0) {
                    moveForward(-gap);
                }
                // An opponent nearby, or falling behind, moves the chase to phase 2.
                if (opponentNear || gap < 0) {
                    phase = 2;
                }
                break;
            }

            case 2: {
                int aimOffset    = 10;

                // Close to the player or with an opponent near, aimOffset -250 makes the speed
                // formula hold the partner behind.
                if (opponentNear || Math.abs(posX - playerX) < 250) {
                    aimOffset = -250;
                }

                int followOffset = distanceTo(player);

                if (!wasHit) {
                    // With followOffset -100 and aimOffset 10, speed is player + 11377*110/250 =
                    // player + 5005. With aimOffset -250 it is player - 6826.
                    if (followOffset < -3000)        speed = playerSpeed + Geometry.speed10Kmh;
                    else if (followOffset < -1200)   speed = playerSpeedCap;
                    else if (followOffset < -250)    speed = playerSpeed + Geometry.speed10Kmh;
                    else                             speed = playerSpeed + Geometry.speed10Kmh * (aimOffset - followOffset) / 250;

                    // The cap does not apply in the far catch-up band below -3000.
                    if (speed > playerSpeedCap && followOffset > -3000) {
                        speed = playerSpeedCap;
                    }
                    desiredSpeed = speed;
                }

                // Aims 300 toward the centre from the player: player x -500 gives -200.
                int targetX    = playerX + ((playerX < 0) ? 300 : -300);
                int clamped    = clampPosX(targetX);

                if (posX > clamped) {
                    posX -= maxStep;
                    if (posX < clamped) posX = clamped;
                } else if (posX < clamped) {
                    posX += maxStep;
                    if (posX > clamped) posX = clamped;
                }

                updatePhysics(dt);

                int gap = distanceTo(player);

                if (gap >= 0) {
                    // With aimOffset negative or already within 150 sideways, the partner is kept
                    // 10 behind; otherwise it lines up level and returns to phase 1.
                    if (aimOffset < 0 || Math.abs(posX - playerX) < 150) {
                        moveForward(-gap - 10);
                    } else {
                        moveForward(-gap);
                        countdown = FixedPointConstants.chaseDelay;
                        phase    = 1;
                    }
                }
                break;
            }

            case 3:
                // Phase 3 brakes by 22755 per tick and deactivates the partner when countdown runs
                // out.
                speed -= 22755;
                if (speed < 0) speed = 0;
                if (countdown > 0) countdown -= dt;
                if (countdown <= 0) {
                    speed    = 0;
                    countdown = 0;
                    Game.partner.active = false;
                }
                break;

            default:
                break;
            }
            return;
        }

        // In formation on every count: the partner is handed back to Game.dismissPartner.
        Game.dismissPartner();
    }

    /**
     * Brings the rival in at (-40, -40) in phase 1, so updateRival slides it to its home point
     * over rivalSlideTime. blinkTimer 0 makes the next update start a blink.
     */
    static void spawnRival() {
        Racer rival = Game.rival;
        if (rival.active) return;

        rival.active   = true;
        rival.phase  = 1;
        rival.posX  = -40;
        rival.posY  = -40;
        rival.lastPosX = rival.posX;
        rival.lastPosY   = rival.posY;
        rival.jumpHeight   = 0;
        rival.countdown = FixedPointConstants.rivalSlideTime;
        rival.crashed  = true;
        rival.blinkTimer   = 0;

        // Sound 35 plays only when the player's row is not covered and the game is not silent.
        if (!Game.coveredRows[Game.player.index]) {
            if (!Game.silent) Game.playSound(35, false, false);
        }
    }

    final void drawRival() {
        // Nothing is drawn while the row in rows[2] is covered.
        if (Game.coveredRows[Game.rows[2]]) return;

        // Outside gameState 33, the two animation frames alternate with the frame counter.
        if (Game.gameState != 33) {
            rivalFrames.drawAnimFrame(Game.graphics, 0, Game.frameCounter & 1, posX, posY, 0, 0, 0);
        } else {
            rivalFrames.drawFrame(Game.graphics, 0, posX, posY, 0, 0, 0);
        }

        // crashed marks a blink, drawn as frame 2 over the body.
        if (crashed) {
            rivalFrames.drawFrame(Game.graphics, 2, posX, posY, 0, 0, 0);
        }
    }

    /**
     * Moves the rival on screen by phase: 0 circles the home point, 1 slides home, 2 slides off to
     * (-40, -40) and deactivates, 3 slides off and waits for clear rows. A frozen game forces
     * phase 2, and covered rows near the player send phases 0 and 1 to 3.
     */
    final void updateRival(int dt) {
        if (!active) return;
        if (Game.gameOver) return;

        if (Game.frozen) {
            if (phase != 2) {
                phase       = 2;
                lastPosX  = posX;
                lastPosY    = posY;
                countdown   = FixedPointConstants.rivalSlideTime;
                aheadOffset  = 0;
            }
        } else {
            // Key bit 0x800 released raises jumpHeight from 0 to 1; held, it returns 1 to 0.
            if ((Game.keys & 0x800) == 0) {
                // Only the values 0 and 1 are toggled; other jumpHeight values stay as they are.
                if (jumpHeight == 0) jumpHeight = 1;
            } else {
                if (jumpHeight == 1) jumpHeight = 0;
            }
        }

        // Check occupancy of the next rows
        boolean occupied = false;
        int playerRow = Game.player.index;

        // Checks the 7 rows from the player's row, wrapping by segmentCount. With objectsPerRow 0 no
        // row counts as occupied.
        for (int rowOffset = 0; !occupied && rowOffset < 7; rowOffset++) {
            // Rows wrap: playerRow 98 with 100 segments checks 98, 99 and 0 to 4.
            int row = (playerRow + rowOffset) % Game.segmentCount;
            boolean rowOccupied = Game.coveredRows[row];
            for (int k = 0; k < Game.objectsPerRow; k++) {
                if (rowOccupied) { occupied = true; break; }
            }
        }

        if (countdown > 0) {
            countdown -= dt;
            if (countdown < 0) countdown = 0;
        }

        // Home lies between the middles of bars 2 and 3.
        int bar2Top = Game.barY[2];
        int bar2Middle    = bar2Top + (Game.barHeight[2] >> 1);
        int barSpan    = (Game.barY[3] + (Game.barHeight[3] >> 1)) - bar2Middle;
        // The home X is bar 2's middle plus rivalHomeShare/1024 of the way to bar 3's middle.
        // Middles 100 and 300 with rivalHomeShare 512 give 200.
        int homeX   = bar2Middle + ((barSpan * Game.rivalHomeShare) >> 10);

        switch (phase) {
        // --- circle around the home point ---
        case 0:
            if (occupied) {
                phase       = 3;
                lastPosX  = posX;
                lastPosY    = posY;
                countdown   = FixedPointConstants.rivalSlideTime;
                aheadOffset  = 0;
            } else {
                // index serves as an angle accumulator here: dt 40 adds 10.
                index  += dt >> 2;
                // angleFull is a power of two, so the mask wraps index after eight turns, a whole
                // number of turns for both index >> 2 and index >> 1.
                index  &= ((Game.angleFull >> 1) << 4) - 1;
                // posX swings up to 10 either side of homeX, by sin(index >> 2) times the cosine
                // of index >> 1; posY swings between 20 and 40.
                posX  = homeX + ((10 *
                           ((Game.sin(index >> 2)
                          * Game.sin(Game.quarterTurn - (index >> 1)) + 2048) >> 12) + 2048) >> 12);
                posY  = 30 + ((10 *
                           Game.sin(index >> 1) + 2048) >> 12);
            }
            break;

        // --- slide from the last position to the home point ---
        case 1:
            // Linear slide: countdown rivalSlideTime places the rival at its last position and 0
            // places it at home.
            posX  = homeX + ((lastPosX - homeX) * countdown / FixedPointConstants.rivalSlideTime);
            posY  = 30 + ((lastPosY - 30) * countdown / FixedPointConstants.rivalSlideTime);

            // An interruption leaves from the current position, which is stored as the new last
            // position.
            if (occupied) {
                lastPosX  = posX;
                lastPosY    = posY;
                phase       = 3;
                countdown   = FixedPointConstants.rivalSlideTime;
                aheadOffset  = 0;
            } else if (countdown == 0) {
                // Arrival restarts the circle angle at 0.
                index    = 0;
                aheadOffset = 1;
                phase      = 0;
            }
            break;

        // --- slide out to (-40, -40), then deactivate ---
        case 2:
            // The same linear slide as phase 1, but toward (-40, -40).
            posX  = -40 + ((lastPosX - -40) * countdown / FixedPointConstants.rivalSlideTime);
            posY  = -40 + ((lastPosY - -40) * countdown / FixedPointConstants.rivalSlideTime);

            // Once the slide ends, Game.rival is deactivated.
            if (countdown <= 0) Game.rival.active = false;
            break;

        // --- slide out to (-40, -40) until the rows are free again ---
        case 3:
            posX  = -40 + ((lastPosX - -40) * countdown / FixedPointConstants.rivalSlideTime);
            posY  = -40 + ((lastPosY - -40) * countdown / FixedPointConstants.rivalSlideTime);

            // Returns home from wherever the slide reached. aheadOffset is not reset here.
            if (!occupied) {
                lastPosX  = posX;
                lastPosY    = posY;
                countdown   = FixedPointConstants.rivalSlideTime;
                phase       = 1;
            }
            break;

        default:
            break;
        }

        // crashed is raised for exactly one update each time the random interval runs out.
        blinkTimer -= dt;
        crashed = false;
        if (blinkTimer <= 0) {
            crashed = true;
            // The next blink comes after a random interval from minRivalInterval to
            // maxRivalInterval.
            blinkTimer = Game.random(FixedPointConstants.minRivalInterval, FixedPointConstants.maxRivalInterval);
        }
    }

    /**
     * Drops the bounds table. tick, the collision code and updatePhysics all read it, so a new
     * table must be set before this racer is updated again.
     */
    final void clearBounds() {
        boundsTable = null;
    }

    /**
     * Projects this racer for a depth slice; each slice maps posY linearly to depth, side offset
     * and height. A depth of 0 or less returns false and leaves the projected fields as they were.
     * persp 4096 gives scalePercent 100, and 2048 gives 50.
     */
    final boolean projectToScreen(int slice) {
        int depth = ((Game.depthScale[slice] * posY) + 2048 >> 12) + Game.depthBase[slice];
        if (depth <= 0) return false;

        // Horizontal screen projection
        int scaledX  = posX + ((Game.lateralScale[slice] * posY) + 2048 >> 12) + Game.lateralBase[slice];
        // Side offset over depth times focal, centred on canvasCenter.
        int screenX  = Geometry.canvasCenter + (scaledX * Game.focal) / depth;

        // Vertical screen projection
        int worldY;
        if (kind == 0) {
            worldY = -(Game.horizon + Game.cameraHeight);   // kind 0 uses the flat horizon offset
        } else {
            worldY = ((Game.heightScale[slice] * posY) + 2048 >> 12) + Game.heightBase[slice];
        }
        int groundY = Game.screenBaseY - (worldY * Game.focal) / depth;

        int screenY;
        if (jumpHeight == 0) {
            screenY = groundY;
        } else {
            // A jump lifts the screen y by jumpHeight at the same depth, while groundY keeps the
            // shadow on the road.
            screenY = Game.screenBaseY - ((worldY + jumpHeight) * Game.focal) / depth;
        }

        int persp = (Game.cameraZ << 12) / depth;

        projectedX  = screenX;
        projectedY = screenY;
        projectedGroundY        = groundY;
        projectedScale     = persp;
        scalePercent = (persp * 100 + 2048) >> 12;

        return true;
    }

	/**
	 * Draws by kind from the projected fields. Kind 0 draws the car with shadow, overlays, crash
	 * stages and icon timer; kind 1 an opponent with its facing frame and rank label; kind 2 a
	 * frame by direction; kind 3 a body with flame; kind 4 a marker or an explosion.
	 */
	final void drawRacer() {
		switch (kind) {
			case 0: {
				int x = projectedX;
				int y = projectedY;
				if (barWidth > 0) {
					// The bar grows as barWidth falls: it shows layer fortyPercent - barWidth of
					// fortyPercent.
					drawScaled(Game.sprites[0], 0, x, y, 0, Tuning.fortyPercent - barWidth, Tuning.fortyPercent);
				}
				// shakeOffset lands once on y and, in the crashed branch, a second time for
				// drawDeath.
				y += shakeOffset;
				int lean = animState;
				// Frame 4 is the straight body; leans -4 to 4 map to frames 0 to 8.
				int frame = lean + 4;
				if (animState == 1 && mapMinX == -1 || animState == -1 && mapMinX == 1) {
					animState = 0;
					frame = 4;
					lean = 0;
				}
				int overlayFrame = lean + 4;
				int cameraGap = bodyAngle - Game.cameraSteer;
				if (cameraGap < 0) {
					cameraGap = -cameraGap;
				}
				// Steering overlay while a turn key is held
				if (!hasSecondSlot && driftDirection != 0 && cameraGap == Geometry.driftCameraBand) {
					// Frames 9 and 11 show steering with the drift, and 12 and 10 steering against
					// it.
					if ((Game.isKeyDown(Game.keyLeft) || Game.leftTouched) && driftDirection == -1) {
						overlayFrame = 9;
					} else if ((Game.isKeyDown(Game.keyRight) || Game.rightTouched) && driftDirection == 1) {
						overlayFrame = 11;
					} else if ((Game.isKeyDown(Game.keyLeft) || Game.leftTouched) && driftDirection == 1) {
						overlayFrame = 12;
					} else if ((Game.isKeyDown(Game.keyRight) || Game.rightTouched) && driftDirection == -1) {
						overlayFrame = 10;
					}
				}
				// First pass: effects that sit behind the body.
				drawFrames(extraFlags, x, y);
				if (Game.gameState == 33) {
					int raceFrame = 0;
					if (Game.player.crashed) {
						raceFrame = posX > 0 ? 2 : 1;
					}
					// Sprite 96 frame 0, or frame 1 or 2 by side once the player has crashed.
					Game.sprites[96].drawFrame(Game.graphics, raceFrame, x, y, 0, 0, 0);
				}
				if (crashed) {
					drawRaceOverlay(x, y);
					drawDeath(x, y + shakeOffset);
					// The bar shows only in the last third of doubleUnit. Its value, doubleUnit -
					// crashBar, shrinks from a third of doubleUnit toward zero.
					if (crashBar > Tuning.doubleUnit - Tuning.doubleUnit / 3) {
						drawScaled(Game.sprites[1], 6, x, y, 0, Tuning.doubleUnit - crashBar, Tuning.doubleUnit / 3);
					}
				} else {
					// With options[3] at 0, sprite 5's ground frame at frame + 74 is drawn under a
					// grounded car.
					if (Game.options[3] == 0 && jumpHeight == 0) {
						Game.sprites[5].drawFrame(Game.graphics, frame + 74, x, y, 0, 0, 0);
					}
					drawRaceOverlay(x, y);
					// Runs on every draw, so projectedGroundY moves by shakeOffset each frame this
					// branch is taken.
					projectedGroundY += shakeOffset;
					// The second slot uses shadow frames 9 above the normal ones.
					shadowFrames.drawFrame(Game.graphics, frame + (hasSecondSlot ? 9 : 0), x, projectedGroundY, 0, 0, 0);
					// Leaning away from straight cancels the second-slot effect.
					if (hasSecondSlot && effectOn && frame != 4) {
						effectTimer = 0;
					}
					// Alternates 0 and 1 on successive frames. It stays 0 while speed is
					// zero or the HUD is hidden.
					int flash = Game.frameCounter & 1;
					if (speed == 0 || Game.noHud) {
						flash = 0;
					}
					bodySprite.pickPalette(color);
					bodyFrames.pickPalette(animFrame);
					// The scaled path runs only while showBodies is set and the scale is not 100.
					if (Game.showBodies && scalePercent != 100) {
						if (effectOn && frame == 4 && !Game.paused) {
							// The body below is then drawn with frame 11 as well, not only the
							// shadow.
							frame = 11;
							shadowFrames.drawFrameScaled(Game.graphics, 11, x, projectedGroundY, 0, scalePercent);
						} else {
							shadowFrames.drawFrameScaled(Game.graphics, frame + (hasSecondSlot ? 9 : 0), x, projectedGroundY, 0, scalePercent);
						}
						bodySprite.drawFrameScaled(Game.graphics, frame, x, y, 0, scalePercent);
						bodyFrames.drawAnimFrameScaled(Game.graphics, overlayFrame, flash, x, y, 0, scalePercent);
					} else {
						bodySprite.drawFrame(Game.graphics, frame, x, y, 0, 0, 0);
						bodyFrames.drawAnimFrame(Game.graphics, overlayFrame, flash, x, y, 0, 0, 0);
					}
					// In mode 0 the racerConfig column 6 model is drawn on top with the same
					// frame.
					if (mode == 0) {
						if (Game.showBodies && scalePercent != 100) {
							Game.sprites[Game.racerConfig[spriteSet][6]].drawFrameScaled(Game.graphics, frame, x, y, 0, scalePercent);
						} else {
							Game.sprites[Game.racerConfig[spriteSet][6]].drawFrame(Game.graphics, frame, x, y, 0, 0, 0);
						}
					}
				}
				// Second pass: effects drawn over the body.
				drawFrames(drawFlags, x, y);
				if (timerIcon >= 0) {
					// The icon advances through its layers as timerElapsed approaches timerPeriod.
					drawScaled(dirSprite, timerIcon, x, y, 0, timerElapsed, timerPeriod);
				}
				return;
			}
			case 1: {
				int x = projectedX;
				int y = projectedY;
				int scale = projectedScale;
				int spriteIndex = Game.racerConfig[spriteSet][4];
				if (crashed) {
					drawDeath(x, y);
				} else {
					// Every branch here sets pose 4; they differ only in animState, which shifts
					// drawFrames' offsets and the collision widths. A negative segment leaves pose
					// and animState as they were.
					updateAi: {
						if (scale < Tuning.turnFrameScale) {
							pose = 4;
						} else {
							// Segment is measured from the first row of the view.
							int segment = index - Game.baseSegment[0];
							if (segment < 0) {
								break updateAi;
							}
							int angleDiff = Game.trackAngle[segment] - Game.viewHeading;
							int sideGap = posX - Game.player.posX;
							if (Math.abs(angleDiff) < Tuning.angle12Degrees) {
								// The facing threshold widens with track segment. Segment 10 needs
								// |sideGap| of at least 800.
								if (Math.abs(sideGap) < 600 + segment * 20) {
									pose = 4;
								} else {
									pose = 4;
									animState = sideGap < 0 ? 1 : -1;
								}
							} else {
								pose = 4;
								animState = angleDiff < 0 ? 1 : -1;
							}
						}
						if (hasSecondSlot) {
							pose = 4;
						}
					}
					drawFrames(extraFlags, projectedX, projectedY);
					int frame = 4;
					boolean mirrored = false;
					if (scale >= Tuning.turnFrameScale) {
						// Unlike the block above, a negative segment is wrapped here.
						int segment = index - Game.baseSegment[0];
						if (segment < 0) {
							segment += Game.segmentCount;
						}
						int angleDiff = Game.trackAngle[segment] - Game.viewHeading;
						int sideGap = posX - Game.player.posX;
						if (Math.abs(angleDiff) < Tuning.angle12Degrees) {
							if (Math.abs(sideGap) >= 600 + segment * 20) {
								frame = 0;
								// Side-on frame 0, mirrored when the racer is left of the player.
								mirrored = sideGap < 0;
							} else {
								frame = 4;
								mirrored = false;
							}
						} else {
							frame = 0;
							mirrored = angleDiff < 0;
						}
					}
					if (hasSecondSlot) {
						// The alternate shadow is mirrored with transform 1, the others with 2.
						Game.drawFrame(SpriteIds.shadowAlt, scale, x, projectedGroundY, mirrored ? 1 : 0);
					} else {
						Game.drawFrame(SpriteIds.shadow, scale, x, projectedGroundY, mirrored ? 2 : 0);
					}
					Game.drawFrame(spriteSet, scale, x, y, mirrored ? 2 : 0);
					if (Game.gameMode != 9) {
						int height = Game.sprites[spriteIndex].frameHeight(frame);
						// The label is shown when rank is at most two below the player's rank, or
						// when the racer is on another lap and the player's lap is nonzero.
						if (rank - Game.player.rank >= -2 || currentLap != Game.player.currentLap && Game.player.currentLap != 0) {
							// The label sits 23 pixels above the sprite's scaled height: height 40
							// at scale 2048 puts it 43 above y.
							int labelY = y - (height * scale + 2048 >> 12) - 23;
							if (Game.gameMode != 2 && Game.gameMode != 3) {
								// Modes other than 2 and 3 show the rank number; those two show
								// mark frame 17.
								Game.drawNumber(Game.sprites[55], 8, rank, x - 5, labelY);
							} else {
								int markFrame = 17;
								if (Game.gameMode == 8) {
									markFrame = blinkTimer == 0 ? 17 : 16;
								}
								Game.sprites[55].drawFrame(Game.graphics, markFrame, x - 8, labelY, 0, 0, 0);
							}
						}
					}
					drawFrames(drawFlags, projectedX, projectedY);
				}
				if (!Game.paused && (Game.gameMode == 3 || Game.gameMode == 2)) {
					// Kind 1 gets aim markers in modes 2 and 3 even while crashed.
					drawAim(x, y, scale);
				}
				return;
			}
			case 2: {
				int x = projectedX;
				int y = projectedY;
				int scale = projectedScale;
				if (crashed) {
					drawDeath(x, y);
					return;
				}
				int frameId = SpriteIds.alienRight;
				// A negative desiredSpeed picks the left-facing frame.
				if (desiredSpeed < 0) {
					frameId = SpriteIds.alienLeft;
				}
				Game.drawFrame(frameId, scale, x, y, 0);
				return;
			}
			case 3: {
				int x = projectedX;
				int y = projectedY;
				int scale = projectedScale;
				if (crashed) {
					drawDeath(x, y);
					return;
				}
				Game.drawFrame(SpriteIds.shadow, scale, x, y, 0);
				Game.drawFrame(SpriteIds.bulletBody, scale, x, y, 0);
				// The flame frame sits 2 pixels right of the body.
				Game.drawFrame(SpriteIds.bulletFlame, scale, x + 2, y, 0);
				if (!Game.paused) {
					drawAim(x, y, scale);
				}
				return;
			}
			case 4: {
				int x = projectedX;
				int y = projectedY;
				int scale = projectedScale;
				if (phase == 0) {
					// (scale >> 2) + scale is 1.25 times scale: scale 4096 draws at 125 percent.
					Game.sprites[31].drawFrameScaled(Game.graphics, 0, x, y, 0, 100 * ((scale >> 2) + scale) + 2048 >> 12);
					int height = Game.sprites[31].frameHeight(0);
					int labelY = y - (height * scale + 2048 >> 12) - 23;
					Game.sprites[55].drawFrame(Game.graphics, 18, x - 8, labelY, 0, 0, 0);
					return;
				}
				if (phase == 2 && crashBar > 0) {
					// Explosion layers follow explodeLength - crashBar, mirrored when posX is 0 or
					// less.
					drawScaled(Game.sprites[1], 13, x, y, posX > 0 ? 0 : 1, Tuning.explodeLength - crashBar, Tuning.explodeLength);
				}
				return;
			}
			case 6:
				return;
			default:
				return;
		}
	}

	// Draws the layer of a frame matching value/max; returns true when clamped to the last layer
	private static boolean drawScaled(Sprite sprite, int frame, int x, int y, int transform, int value, int max) {
		boolean onTop = false;
		int layerCount = sprite.frameCount(frame);
		int layer = value * layerCount / max;
		if (layer > layerCount - 1) {
			layer = layerCount - 1;
			onTop = true;
		}
		sprite.drawAnimFrame(Game.graphics, frame, layer, x, y, transform, 0, 0);
		return onTop;
	}

	private final void drawRaceOverlay(int x, int y) {
		if (Game.gameState == 33) {
			int frame = 3;
			if (Game.player.crashed) {
				frame = posX > 0 ? 5 : 4;
			}
			Game.sprites[96].drawFrame(Game.graphics, frame, x, y, 0, 0, 0);
		}
	}

	private final void drawPuffs(int x, int y) {
		for (int i = 0; i < 5; i++) {
			if (puffLife[i] > 0) {
				int maxScale = Tuning.puffMaxScale;
				// Elapsed fraction of the puff's life in 4096ths. With max 100 and value 25 this is
				// (75 << 12) / 100 = 3072, about 0.75.
				int progress = (puffMaxLife[i] - puffLife[i] << 12) / puffMaxLife[i];
				int minScale = Tuning.halfOfScale;
				int spread = (maxScale - Tuning.halfOfScale) * progress;
				int zoom = Game.scaleUnit + Math.abs(Game.sin(bodyAngle - Game.cameraSteer)) * 3;
				int barScale = minScale + (spread * (zoom + 2048 >> 12) + 2048 >> 12);
				// Parabolic lift of the puff over its lifetime
				int curve = (int) ((long) progress * (progress - Tuning.seventyPercent) + 2048 >> 12);
				int parabola = (int) (((long) curve << 12 << 1) / Game.scaleUnit + 1L) >> 1;
				int lift = -(int) ((long) parabola * Tuning.fiftyUnits + 2048 >> 12);
				int rise = lift + 2048 >> 12;
				int viewPitch = Game.viewPitch;
				int shiftX = rise * Game.sin(viewPitch) / Game.sin(Game.quarterTurn - Game.viewPitch);
				int percent = barScale * 100 + 2048 >> 12;
				Game.sprites[5].drawFrameScaled(Game.graphics, 0, puffX[i] + x + shiftX, puffY[i] + y + rise, 0, percent);
			}
		}
	}

	private void drawDeath(int x, int y) {
		int frame = -1;
		int overlayFrame = -1;
		boolean drawShadow = false;
		boolean useBody;
		// Death has three stages, chosen by crashBar: above firstCrashStage, above secondCrashStage
		// (only without a second slot), and the rest. For kinds with no case, frame stays -1.
		if (crashBar > Tuning.firstCrashStage) {
			useBody = true;
			if (kind == 0) {
				frame = 0;
				overlayFrame = 0;
			} else if (kind == 1) {
				frame = 0;
				drawShadow = true;
			} else if (kind == 3) {
				frame = 2;
				drawShadow = true;
			} else if (kind == 2) {
				useBody = false;
			}
		} else if (crashBar > Tuning.secondCrashStage && !hasSecondSlot) {
			if (kind == 0) {
				frame = 27;
				overlayFrame = 13;
			} else if (kind == 1) {
				frame = 27;
			} else if (kind == 3) {
				frame = 27;
			}
			useBody = false;
		} else {
			useBody = true;
			if (kind == 0) {
				frame = 9;
				overlayFrame = 13;
			} else if (kind == 1) {
				frame = 9;
			} else if (kind == 3) {
				frame = 9;
			} else if (kind == 2) {
				useBody = false;
			}
		}
		currentFrame = frame;
		int transform = facingLeft ? 0 : 1;
		if (bodySprite != null && color >= 0) {
			bodySprite.pickPalette(color);
		}
		if (useBody) {
			if (kind == 0) {
				bodySprite.drawFrame(Game.graphics, frame, x, y, transform, 0, 0);
				if (!hasSecondSlot || frame != 9) {
					int layers = bodySprite.layerCount(frame);
					int overlayTransform = bodySprite.layerFlags(frame, layers - 1) & 1 | transform;
					if (!hasSecondSlot && frame == 9 && posX <= 0) {
						overlayTransform = 0;
					}
					int flash = Game.frameCounter & 1;
					if (speed == 0) {
						flash = 0;
					}
					bodyFrames.pickPalette(animFrame);
					bodyFrames.drawAnimFrame(Game.graphics, overlayFrame, flash, x, y, overlayTransform, 0, 0);
				}
			}
			if (kind == 1) {
				if (drawShadow) {
					if (hasSecondSlot) {
						Game.drawFrame(SpriteIds.deadShadowAlt, projectedScale, x, projectedGroundY, transform);
					} else {
						Game.drawFrame(SpriteIds.deadShadow, projectedScale, x, projectedGroundY, transform);
					}
				}
				if (!hasSecondSlot) {
					Game.drawFrame(SpriteIds.wreck, projectedScale, x, y, transform);
					return;
				}
				bodySprite.drawFrame(Game.graphics, 9, x, y, transform, 0, 0);
				return;
			}
			if (kind == 3) {
				if (drawShadow) {
					if (hasSecondSlot) {
						Game.drawFrame(SpriteIds.deadShadowAlt, projectedScale, x, projectedGroundY, transform);
					} else {
						Game.drawFrame(SpriteIds.deadShadow, projectedScale, x, projectedGroundY, transform);
					}
				}
				Game.drawFrame(SpriteIds.wreck, projectedScale, x, y, transform);
				return;
			}
			if (kind == 2) {
				Game.drawFrame(SpriteIds.wreck, projectedScale, x, y, transform);
				return;
			}
		} else {
			if (kind == 0) {
				dirSprite.drawFrame(Game.graphics, frame, x, y, transform, 0, 0);
				return;
			}
			if (!hasSecondSlot && (kind == 1 || kind == 2)) {
				Game.drawFrame(SpriteIds.wreck, projectedScale, x, y, transform);
				return;
			}
			if (hasSecondSlot) {
				bodySprite.drawFrame(Game.graphics, 9, x, y, transform, 0, 0);
				return;
			}
			if (kind == 3) {
				Game.drawFrame(SpriteIds.wreck, projectedScale, x, y, transform);
			}
		}
	}

	// Marker pointing at an off-screen or distant racer
	private void drawAim(int x, int y, int scale) {
		if (kind != 3 && kind != 1) {
			return;
		}
		int distance = distanceTo(Game.player);
		if (kind == 1) {
			Game.graphics.setColor(16711680);
		} else if (kind == 3) {
			Game.graphics.setColor(255);
		}
		if (!Game.debugOff && Game.gameState != 33) {
			if (distance > -300) {
				if (distance < 1000) {
					if (x >= Geometry.canvasWidth) {
						Game.fillTriangle(788, Layout.aimEdgeY + 6, 788, Layout.aimEdgeY - 6, 800, Layout.aimEdgeY);
						return;
					}
					if (x <= 0) {
						Game.fillTriangle(12, Layout.aimEdgeY + 6, 12, Layout.aimEdgeY - 6, 0, Layout.aimEdgeY);
					}
				}
				return;
			}
			if (scale > Game.scaleUnit << 1) {
				// project onto the screen
				x = (x << 13) / scale;
			}
			Game.fillTriangle(x, Geometry.aimTipY, x + 6, Geometry.aimTipY - 6, x - 6, Geometry.aimTipY - 6);
		}
	}

	private final void drawTrail(int x, int y) {
		int negHeading = -heading;
		int dx = x - projectedX;
		// Slant of the trail, from the heading angle and half of the horizontal offset from the
		// racer.
		int skew = 50 * Game.sin(negHeading) / Game.sin(Game.quarterTurn - negHeading) + (dx >> 1);
		Game.graphics.setColor(colorPairs[2][0]);
		for (int i = -4; i < 4; i++) {
			Game.drawLine(Game.graphics, x + i, y, x + i + skew, y + 110);
		}
		Game.graphics.setColor(colorPairs[2][1]);
		Game.drawLine(Game.graphics, x - 4, y, x - 4 + skew, y + 110);
		Game.drawLine(Game.graphics, x + 4, y, x + 4 + skew, y + 110);
	}

    private void updateOpponent(int elapsedMs) {
        if (!this.active) {
            return;
        }
        // While the game is waiting, the racer copies the player's current speed and clears
        // sideSpeed so it starts level with the player. No AI runs in this state.
        if (Game.waiting) {
            this.speed = this.desiredSpeed = Game.player.speed;
            this.sideSpeed = 0;
            this.updatePhysics(elapsedMs);
            return;
        }
        // A racer in the crashed state only drifts sideways toward the player and then returns,
        // skipping all pacing logic.
        if (this.crashed) {
            this.updatePhysics(elapsedMs);
            int offset = Game.player.posX - this.posX;
            int goalX = Game.player.posX;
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
            this.posX = this.posX + (int) ((long) step * delta + 2048 >> 12);
            return;
        }

        // burnElapsed only builds while mode is 3 or higher. Any lower mode clears it.
        if (this.mode >= 3) {
            this.burnElapsed += Game.boostStep;
        } else {
            this.burnElapsed = 0;
        }

        // The guard on burnTime > 0 makes mode drop to 2 only once, on the frame the timer runs
        // out.
        if (this.burnTime > 0) {
            this.burnTime -= elapsedMs;
            if (this.burnTime <= 0) {
                this.mode = 2;
            }
        }

        if (this.hasSecondSlot && this.effectTimer > 0) {
            this.effectTimer -= elapsedMs;
            if (this.effectTimer <= 0) {
                this.effectOn = false;
            }
        }

        // Move the gear index up while speed has reached the next threshold,
        // stopping at gearSpeeds.length - 1. Then move it down while speed is below the
        // previous threshold, never going under 1. Both loops are needed so a large speed change
        // in one frame crosses several gears.
        while (this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
            ++this.gear;
        }
        while (this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
            --this.gear;
        }

        int speed = this.gearSpeedLimit();
        // Speed is a percentage of the gear speed. For example, speed 200 and accuracy 90 give 180.
        // With consistency 95, the loss is 200 * 5 / 100 = 10, leaving 170.
        this.desiredSpeed = this.accuracy * speed / 100;
        if (Game.dragEnabled) {
            int dragLoss = speed * (100 - this.consistency) / 100;
            this.desiredSpeed -= dragLoss;
        }

        this.chooseMove(100);

        if (this.active && !this.crashed) {
            Racer player = Game.player;
            int playerLimit = player.mode3TopSpeed;
            int playerCap = player.mode4TopSpeed;
            int playerAheadCap = player.mode5TopSpeed;
            int playerSpeed;
            if ((playerSpeed = player.speed) > playerCap) {
                playerSpeed = playerCap;
            }

            // pacePercent is a percentage, and 100 leaves the player's figures unscaled.
            // playerSpeed is clamped to the unscaled cap before scaling.
            if (pacePercent != 100) {
                playerLimit = playerLimit * pacePercent / 100;
                playerCap = playerCap * pacePercent / 100;
                playerAheadCap = playerAheadCap * pacePercent / 100;
                playerSpeed = playerSpeed * pacePercent / 100;
            }

            int cappedSpeed;
            // cappedSpeed is the player's raw speed clamped to the scaled cap, and it is not
            // scaled itself. This differs from playerSpeed whenever pacePercent is not 100.
            if ((cappedSpeed = player.speed) > playerCap) {
                cappedSpeed = playerCap;
            }

            int dist = this.distanceTo(player);
            if (Game.gameMode == 3) {
                if (this.rank < Game.player.rank && dist > 14336) {
                    Game.racers[this.rank].moveSegment(Game.player, 14);
                }

                if (this.crashed) {
                    Game.setPhase(2);
                }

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

                switch (this.rallyState) {
                    case 1:
                        this.rallyState = 2;
                        break;
                    case 2:
                        if (!Game.player.crashed) {
                            // Follow at (80 - slowdown)% of the player's speed, with a floor of
                            // Speeds.minFollowSpeed. Setting speed to the same value makes
                            // the speed take effect at once instead of ramping.
                            this.desiredSpeed = playerSpeed * (80 - slowdown) / 100;
                        }

                        if (this.desiredSpeed < Speeds.minFollowSpeed) {
                            this.desiredSpeed = Speeds.minFollowSpeed;
                        }

                        this.speed = this.desiredSpeed;
                        this.mode = 2;
                        if (dist > 0) {
                            final int SIDESTEP_SPEED = 5688;
                            // Game.speedScale must be at least 103, or the divisor 10 * speedCap /
                            // 1024 is 0. For example, elapsedMs 16 gives (5688 * 16 + 2048) >> 12
                            // = 22, and speedCap 1024 divides that by 10, giving 2.
                            int step = (int) ((long) SIDESTEP_SPEED * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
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

                        if (dist >= 0 && dist <= 4096) {
                            this.rallyState = 4;
                        }
                        break;
                    case 4:
                        // (40 << 12) * 10 / 36 is 45511 after integer division. Both this racer
                        // and the player must be above it, and no crash bar may be running, before
                        // a sideways move is made. The step is larger when dist is over 2048.
                        if (this.crashBar <= 0
                                && this.speed > (40 << 12) * 10 / 36
                                && Game.player.speed > (40 << 12) * 10 / 36
                                && dist > -this.boundsTable[11]
                                && dist < 4096) {
                            int step;
                            if (dist <= 2048) {
                                step = (int) ((long) Geometry.speed10Kmh * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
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
                        // -1024 band is never reached. In the bands where speed is also
                        // set, the speed changes immediately.
                        if (dist > 4096) {
                            this.desiredSpeed = cappedSpeed * (75 - slowdown) / 100;
                            if (this.desiredSpeed < Speeds.minFollowSpeed) {
                                this.desiredSpeed = Speeds.minFollowSpeed;
                            }
                            Game.setPhase(2);
                        } else if (dist >= 2048) {
                            this.desiredSpeed = cappedSpeed * (70 - slowdown) / 100;
                            this.rallyTimer = 0;
                        } else if (dist >= 0) {
                            this.desiredSpeed = cappedSpeed * (65 - slowdown) / 100;
                        } else if (dist >= -this.boundsTable[11]) {
                            this.desiredSpeed = this.speed = cappedSpeed * (96 - slowdown) / 100;
                        } else if (dist >= -1024) {
                            this.desiredSpeed = this.speed = cappedSpeed * (102 - slowdown) / 100;
                        } else if (dist < -3072) {
                            // fell too far behind: put back on the track next to the player
                            this.init(this.currentLap, this.index, this.posY, 0, 0);
                            this.moveSegment(Game.player, 15);
                            this.speed = player.speed * (80 - slowdown) / 100;
                            this.rallyState = 2;
                        } else {
                            this.desiredSpeed = this.speed = cappedSpeed * (120 - slowdown) / 100;
                        }

                        // Operator precedence makes this (speed + minPaceSpeed) >> 1, the
                        // average of the two. For example, 100 and 300 give 200.
                        if (this.desiredSpeed < Speeds.minPaceSpeed) {
                            this.desiredSpeed = this.speed = this.speed + Speeds.minPaceSpeed >> 1;
                        }

                        // The cap uses the player's unscaled mode3TopSpeed, not playerLimit.
                        if (this.desiredSpeed > player.mode3TopSpeed) {
                            this.desiredSpeed = player.mode3TopSpeed;
                        }

                        propagateTarget(-1, this.desiredSpeed);
                        this.mode = 2;
                        this.rallyTimer += elapsedMs;
                        break;
                    default:
                        break;
                }
            } else if (Game.gameMode == 0 || Game.gameMode == 2 || Game.gameMode == 8 || Game.gameMode == 5
                    || Game.gameMode == 6 || Game.gameMode == 7 || Game.gameMode == 9) {
                if (this.action != -1) {
                    this.desiredSpeed = this.speed;
                } else {
                    int segmentStep = Game.gameMode == 8 ? 11 : 8;
                    if (this.rallyState != 3 && this.rank > Game.player.rank + 1 && dist < -segmentStep) {
                        Game.racers[this.rank].moveSegment(Game.racers[this.rank - 1], -segmentStep);
                    }

                    if (this.rank < Game.player.rank - 1
                            && dist > 15360
                            && dist < Game.pullBackRange
                            && Game.racers[this.rank + 1].distanceTo(player) > segmentStep * 1024) {
                        Racer next = Game.racers[this.rank + 1];
                        // Only pull this racer ahead when the next racer is still behind the
                        // player, measured by track index and posY.
                        if (wrappedOffset(next.index, next.posY, player.index, player.posY) > 0) {
                            Game.racers[this.rank].moveSegment(Game.racers[this.rank + 1], segmentStep);
                        }
                    }

                    if (Game.player.crashed) {
                        this.desiredSpeed = this.speed;
                        for (int i = Game.player.rank + 1; i < Game.racers.length; i++) {
                            if (dist < -1024) {
                                Game.racers[i].moveSegment(Game.racers[i - 1], -(2 + 5 * (i - Game.player.rank - 1)) << 1);
                            }
                        }
                    }

                    int leadLimit = 0;
                    if (Game.gameMode == 0 || Game.gameMode == 6) {
                        if (Game.player.currentLap == 1) {
                            leadLimit = 3;
                        } else if (Game.player.currentLap == 2) {
                            leadLimit = 1;
                        }
                    }

                    if (Game.gameMode == 5) {
                        if (Game.targetPlace < 2) {
                            leadLimit = 0;
                        } else if (Game.targetPlace < 5) {
                            leadLimit = 1;
                        } else {
                            leadLimit = 3;
                        }
                    }

                    // worstRank only grows here. It is reset to the player's rank further down,
                    // once a regroup has run.
                    if (Game.player.rank > Game.worstRank) {
                        Game.worstRank = Game.player.rank;
                    }

                    if (this.crashed) {
                        Game.setPhase(2);
                    }

                    boolean holdBack = false;
                    if (Game.gameMode == 5) {
                        // This needs Game.targetPlace to be at least 1. Hold back when the player
                        // is at targetPlace - 1 within the first places and the gap is at most 20%
                        // of the scale.
                        if (Game.targetPlace <= 3 && Game.racers[Game.targetPlace - 1] == Game.player) {
                            int scale = Game.fieldSpread(Game.opponentCount);
                            if (Game.gap * 100 / scale <= 20) {
                                holdBack = true;
                            }
                        }
                    } else if (Game.gameMode != 8
                            && (this.currentLap - 1 < 0 ? 0 : this.currentLap - 1) * Game.segmentCount + this.index > Game.trackEnd * 22 / 25) {
                        this.rallyState = 2;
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

                    switch (this.rallyState) {
                        case 1: {
                            if (Game.gameMode == 9) {
                                this.rallyState = 4;
                                break;
                            }

                            int share = Game.speedScale * (Game.racers.length - this.rank) / Game.racers.length;
                            int clampedShare = share < 0 ? 0 : share > Game.speedScale ? Game.speedScale : share;
                            this.desiredSpeed = playerSpeed * (80 + (int) ((long) clampedShare * 920 + 2048 >> 12)) / 100;
                            if (this.desiredSpeed <= playerLimit * 30 / 100) {
                                this.desiredSpeed = playerLimit * 30 / 100;
                            }

                            this.mode = 4;
                            if (Game.gameMode == 2) {
                                if (dist >= 10240) {
                                    this.rallyState = 2;
                                }
                                break;
                            }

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
                                            Game.racers[i].desiredSpeed = Game.racers[i].speed = Game.player.speed * 80 / 100;
                                            // The floor compares against this racer's mode3TopSpeed
                                            // >> 3 but assigns the player's mode3TopSpeed >> 3.
                                            if (Game.racers[i].desiredSpeed < Game.racers[i].mode3TopSpeed >> 3) {
                                                Game.racers[i].desiredSpeed = Game.racers[i].speed = Game.player.mode3TopSpeed >> 3;
                                            }

                                            Game.racers[i].mode = 2;
                                        }
                                    }
                                }

                                this.rallyState = 2;

                                int i;
                                for (i = 0; i < Game.racers.length - 1 && Game.racers[i].rallyState != 1; i++) {
                                }

                                if (i == Game.racers.length - 2) {
                                    Game.racers[i].rallyState = 2;
                                }
                            }
                            break;
                        }
                        case 2:
                            if (!Game.player.crashed) {
                                this.desiredSpeed = playerSpeed * (80 - slowdown) / 100;
                            }

                            if (this.desiredSpeed < Speeds.minFollowSpeed) {
                                this.desiredSpeed = Speeds.minFollowSpeed;
                            }

                            this.speed = this.desiredSpeed;
                            this.mode = 2;
                            if (holdBack) {
                                this.rallyTimer = 0;
                                break;
                            }

                            if (Game.player.rank <= leadLimit) {
                                if (dist < -1024) {
                                    for (int i = 0; i < Game.racers.length; i++) {
                                        if (Game.gameMode == 8) {
                                            if (Game.racers[i] != Game.player) {
                                                if (i == 1) {
                                                    Game.racers[i].rallyState = 3;
                                                } else {
                                                    Game.racers[i].rallyState = 2;
                                                }
                                            }
                                        } else if (i < Game.player.rank) {
                                            Game.racers[i].rallyState = 5;
                                        } else if (i > Game.player.rank) {
                                            Game.racers[i].rallyState = 3;
                                            if (dist < -2048) {
                                                Game.racers[i].moveSegment(Game.racers[i - 1], -(1 + 5 * (i - Game.player.rank - 1)));
                                            }
                                        }
                                    }
                                }
                                break;
                            }

                            // Once the rally timer runs out, a regroup happens if the player leads
                            // or has fallen at least 2 places behind worstRank. rallyTimer is
                            // cleared whenever dist < -1024, whether or not the regroup ran.
                            if (this.rallyTimer >= rallyTime) {
                                if (dist < -1024) {
                                    if (Game.player.rank <= leadLimit || Game.gameMode != 8 && Game.worstRank - Game.player.rank >= 2) {
                                        for (int i = 0; i < Game.racers.length; i++) {
                                            if (i < Game.player.rank) {
                                                if (Game.player.rank > leadLimit) {
                                                    Game.racers[i].rallyState = 5;
                                                } else {
                                                    Game.racers[i].rallyState = 3;
                                                }
                                            } else if (i > Game.player.rank) {
                                                Game.racers[i].rallyState = 3;
                                                if (dist < -2048) {
                                                    Game.racers[i].moveSegment(Game.racers[i - 1], -(2 + 5 * (i - Game.player.rank - 1)));
                                                }
                                            }
                                        }

                                        Game.worstRank = Game.player.rank;
                                    }

                                    this.rallyTimer = 0;
                                }
                                break;
                            }

                            if (dist >= 0 && dist <= 4096) {
                                Game.setPhase(5);
                                this.rallyState = 4;
                            }
                            break;
                        case 3:
                            // The chase percentage is higher when dist is 1024 or less, and
                            // highest below -2048. It is lower while the player's burnTime
                            // runs. If the player is crashed, the racer runs at playerLimit.
                            if (!Game.player.crashed) {
                                if (Game.player.burnTime > 0) {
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

                            if (this.rank < Game.player.rank && this.desiredSpeed > playerAheadCap) {
                                this.desiredSpeed = playerAheadCap;
                            }

                            if (this.desiredSpeed < Speeds.minChaseSpeed) {
                                this.desiredSpeed = Speeds.minChaseSpeed;
                            }

                            this.speed = this.desiredSpeed;
                            this.mode = 4;
                            // In holdBack, the speed target stays but speed drops to the
                            // player's speed and the racer returns to following in state 2.
                            if (holdBack) {
                                this.speed = playerSpeed;
                                this.rallyState = 2;
                            } else if (Game.player.rank > leadLimit && dist > 4096) {
                                if (Game.gameMode != 0 && Game.gameMode != 8 && Game.gameMode != 6 && Game.gameMode != 5) {
                                    this.rallyTimer = 0;
                                }
                                this.speed = playerSpeed;
                                Game.setPhase(4);
                            }

                            if (Game.gameMode == 9 && dist > 0 && dist < 1024) {
                                this.rallyTimer = 0;
                                this.speed = playerSpeed;
                                Game.setPhase(4);
                            }
                            break;
                        case 4: {
                            if (this.crashBar <= 0
                                    && this.speed > (40 << 12) * 10 / 36
                                    && Game.player.speed > (40 << 12) * 10 / 36
                                    && dist > -this.boundsTable[11]
                                    && dist < 4096
                                    && (this == findByRank(Game.player.rankIndex())
                                    || this == findByRank(Game.player.rank >= Game.racers.length + 1 ? -1 : Game.player.rank + 1))) {
                                int step;
                                if (dist <= 2048) {
                                    step = (int) ((long) Geometry.speed10Kmh * elapsedMs + 2048 >> 12) / (10 * Game.speedScale / 1024);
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
                                this.rallyState = 3;
                                this.rallyTimer = 0;
                            } else if (dist > 4096) {
                                this.desiredSpeed = cappedSpeed * (80 - slowdown) / 100;
                                if (this.desiredSpeed < Speeds.minFollowSpeed) {
                                    this.desiredSpeed = Speeds.minFollowSpeed;
                                }

                                if (this == findByRank(Game.player.rankIndex())) {
                                    this.rallyTimer = 0;
                                    if (Game.gameMode != 9) {
                                        Game.setPhase(2);
                                    }
                                    break;
                                }
                            } else if (dist >= 2048) {
                                this.desiredSpeed = cappedSpeed * (75 - slowdown) / 100;
                                this.rallyTimer = 0;
                            } else if (dist >= 0) {
                                this.desiredSpeed = cappedSpeed * (70 - slowdown) / 100;
                                if (Game.player.mode >= 3) {
                                    this.rallyTimer += rallyTime >> 1;
                                }
                            } else if (dist >= -this.boundsTable[11]) {
                                this.speed = cappedSpeed;
                                this.desiredSpeed = cappedSpeed;
                                if (Game.player.mode >= 3) {
                                    // Setting rallyTimer to rallyTime makes the check after
                                    // "rallyTimer += elapsedMs" pass in this same frame when
                                    // elapsedMs is positive.
                                    this.rallyTimer = rallyTime;
                                }
                            } else if (dist >= -1024) {
                                this.desiredSpeed = this.speed = cappedSpeed * (102 - slowdown) / 100;
                                if (Game.player.mode >= 3) {
                                    this.rallyTimer = rallyTime;
                                }
                            } else {
                                this.desiredSpeed = this.speed = cappedSpeed * (120 - slowdown) / 100;
                                if (Game.player.mode >= 3) {
                                    this.rallyTimer = rallyTime;
                                }
                            }

                            if (this.desiredSpeed < Speeds.minPaceSpeed) {
                                this.desiredSpeed = this.speed = this.speed + Speeds.minPaceSpeed >> 1;
                            }

                            if (this.desiredSpeed > player.mode3TopSpeed) {
                                this.desiredSpeed = player.mode3TopSpeed;
                            }

                            propagateTarget(-1, this.desiredSpeed);
                            this.mode = 2;
                            this.rallyTimer += elapsedMs;
                            if (this.rallyTimer > rallyTime && Game.gameMode != 9) {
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

        if (this.posX > maxX) {
            this.posX = maxX;
        }

        this.updatePhysics(elapsedMs);
    }

    final void updateHarrow(int dt) {
        if (!active) {
            return;
        }
        if (phase == 0) {
            if (collideWithRacer(Game.player, false)) {
                if (Game.player.mode >= 5) {
                    phase = 2;
                    aheadOffset = 100;
                    crashBar = Tuning.hitBarTime;
                    // The contact marked it crashed, which would let addHarrow replace it at once.
                    crashed = false;
                } else {
                    Game.triggerHit();
                    Game.player.react(this, 16, Game.player.speed);
                    phase = 1;
                }
            } else {
                int gap = distanceTo(Game.player);
                if (gap < 0) {
                    active = false;
                }
            }
            for (int i = 0; i < Game.racers.length; i++) {
                if (Game.racers[i] != null && Game.player != Game.racers[i] && collideWithRacer(Game.racers[i], false)) {
                    Game.racers[i].react(this, 16, Game.racers[i].speed);
                }
            }
        } else if (phase == 2) {
            if (crashBar > 0) {
                crashBar -= dt;
            }
            copyFrom(Game.player, aheadOffset);
            // drift off towards the side of the road the harrow was pushed to
            if (posX > 0) {
                posX += Math.min(Math.max(dt, 0), Game.speedScale) * (Game.halfTrackWidth - (Game.laneFlags[index] >> 1 & 1) * Game.laneWidth + 200 - posX) >> 12;
            } else {
                posX += Math.min(Math.max(dt, 0), Game.speedScale) * (-Game.halfTrackWidth + (Game.laneFlags[index] & 1) * Game.laneWidth - 200 - posX) >> 12;
            }
            // aheadOffset is the offset ahead of the player. It falls by dt*200/4096, truncated, so
            // a frame with dt below 21 does not move it. Going from 100 to below -1000 takes about
            // 22528 of accumulated dt.
            aheadOffset -= dt * 200 >> 12;
            if (aheadOffset < -1000) {
                active = false;
            }
        }
    }

    static void refreshHarrows() {
        addHarrow(false);
    }

    static void addHarrow(boolean randomX) {
        if (!Game.harrow.active || Game.harrow.crashed) {
            Racer harrow = Game.harrow;
            harrow.moveSegment(Game.player, chooseHarrowIndex());
            int leftClosed = Game.laneFlags[harrow.index] & 1;
            int rightClosed = Game.laneFlags[harrow.index] >> 1 & 1;
            if (leftClosed + rightClosed >= Game.laneCount) {
                return;
            }
            if (randomX) {
                harrow.posX = Game.random(-Game.halfTrackWidth + leftClosed * Game.laneWidth + Game.laneWidth, Game.halfTrackWidth - rightClosed * Game.laneWidth - Game.laneWidth);
            } else {
                int lane = 0;
                if (Game.random(0, 2) == 0) {
                    lane = leftClosed;
                } else {
                    lane = Game.laneCount - rightClosed - 1;
                }
                harrow.posX = Game.firstLaneX + Game.laneWidth * lane;
            }
            harrow.active = true;
            harrow.crashed = false;
            // The spawn position is recorded as the last position.
            harrow.lastPosX = harrow.posX;
            harrow.lastPosY = harrow.posY;
            harrow.lastRow = harrow.index;
            harrow.lastLap = harrow.currentLap;
            harrow.phase = 0;
        }
    }

    static final int chooseHarrowIndex() {
        int result = 70;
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
        if (kind == 0) {
            animState = 0;
            phaseState = 2;
            shakeOffset = 0;
            shakeTimer = Tuning.startCooldown;
            globalCounter = 0;
        }
        heading = 0;
        bodyAngle = 0;
        posX = x;
        lastPosX = posX;
        pushTimer = 0;
        currentLap = lap;
        index = segment;
        posY = segmentY;
        // heading and bodyAngle are cleared first, so turning accumulates from zero. lastLap,
        // lastPosY and lastRow record the position after this step.
        moveForward(step);
        lastLap = currentLap;
        lastPosY = posY;
        lastRow = index;
        jumpHeight = 0;
        verticalSpeed = 0;
        aheadOffset = 0;
        speed = 0;
        delta = 0;
        forwardStep = 0;
        mode = 2;
        desiredSpeed = topGearSpeed;
        gear = 1;
        wasHit = false;
        crashed = false;
        blocked = false;
        crashBar = 0;
        rallyTimer = 0;
        sideSpeed = 0;
        driftDirection = 0;
        enteringDrift = false;
        hintTimer = Tuning.delay500Ms;
        phase = -1;
        offRoad = 0;
        lastOffRoad = offRoad;
        if (kind == 3 || kind == 2) {
            active = false;
        } else {
            active = true;
        }
        oncoming = false;
        hitPoints = 10;
        if (Game.gameMode == 2 && kind == 1) {
            // This doubles hitPoints from 10 to 20.
            hitPoints <<= 1;
        }
        phaseState = 4;
        hintTimer = Game.segmentBend[index] ? Tuning.delay1000Ms : Tuning.delay500Ms;
        brakeLock = 0;
        finishSoundPending = true;
    }

    private void applyDamage() {
        if (kind == 1 || kind == 3) {
            // The damage column follows player modes 3 to 7. Any other mode uses the mode 2 entry.
            // hitPoints never goes below 0.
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
            hitPoints -= dmg;
            if (hitPoints < 0) {
                hitPoints = 0;
            }
        }
    }

    public final void setSpriteRow(Sprite model, int row) {
        frameTable[row] = new short[62];
        for (int i = 0; i < frameTable[row].length; ++i) {
            frameTable[row][i] = -999;
        }
        for (int i = 0; i < model.partCount(row); i++) {
            int id = model.partAt(row, i);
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
            Game.loadRacerModel(Game.racers[i].spriteSet, rivalModel, 0, -1, -1, 15);
        }
        boolean sharedWithDefault = false;
        if (Game.sprites[15] == Game.sprites[modelId]) {
            sharedWithDefault = true;
        }
        if (Game.sprites[15] == null) {
            Game.sprites[15] = Game.loadModel(15, 0, false, false);
        }
        Game.sprites[15].setPersistent(true);
        Game.sprites[15].pickPalette(0, -1);
        if (Game.player.hasSecondSlot) {
            Game.sprites[modelId].setColor(Game.player.color);
            Game.sprites[modelId].reset();
            Game.sprites[modelId].keepParts(0, 3);
            Game.sprites[modelId].keepParts(5, 10);
            Game.sprites[modelId].applyColor(Game.player.color);
            Game.sprites[modelId].cache = null;
            Game.sprites[modelId].recolorParts(Game.player.color, 4, 4);
            Game.sprites[modelId].recolorParts(Game.player.color, 11, 11);
        } else {
            Game.sprites[modelId].setColor(Game.player.color);
            Game.sprites[modelId].reset();
            Game.sprites[modelId].keepParts(0, 3);
            Game.sprites[modelId].keepParts(5, 10);
            Game.sprites[modelId].applyColor(Game.player.color);
            Game.sprites[modelId].cache = null;
            Game.sprites[modelId].recolorParts(Game.player.color, 4, 4);
        }
        Game.sprites[Game.racerConfig[Game.player.spriteSet][6]] = Game.loadModel(Game.racerConfig[Game.player.spriteSet][6], 1, true, true);
        if (!sharedWithSpecial && !sharedWithRival && !sharedWithDefault) {
            Game.sprites[modelId].release(true);
        }
    }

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
        Game.racers[slot].baseSkill = accuracyTable[(slot << 2) + 1];
        Game.racers[slot].jitterChance = accuracyTable[slot << 2];
        int jitter = 0;
        int chance = Game.random(0, 100);
        if (chance < jitterChance) {
            jitter = Game.random(-10, 11);
        }
        Game.racers[slot].accuracy = accuracyTable[(slot << 2) + 2] + jitter;
        Game.racers[slot].accuracy = Game.racers[slot].accuracy < 0 ? 0 : Game.racers[slot].accuracy;
        Game.racers[slot].accuracy = Game.racers[slot].accuracy > 100 ? 100 : Game.racers[slot].accuracy;
        Game.racers[slot].consistency = accuracyTable[(slot << 2) + 3];
    }

    public final void scaleNitroSpeeds(int pct) {
        mode3TopSpeed = (pct + 100) * mode3TopSpeed / 100;
        mode4TopSpeed = (pct + 100) * mode4TopSpeed / 100;
        mode5TopSpeed = (pct + 100) * mode5TopSpeed / 100;
        mode6TopSpeed = (pct + 100) * mode6TopSpeed / 100;
    }

    /**
     * Only one wrap is applied, so |segmentOffset| must be below segmentCount.
     */
    private void moveSegment(Racer other, int segmentOffset) {
        currentLap = other.currentLap;
        index = other.index + segmentOffset;
        if (index < 0) {
            currentLap--;
            index += Game.segmentCount;
        } else if (index >= Game.segmentCount) {
            currentLap++;
            index -= Game.segmentCount;
        }
    }

    private void copyFrom(Racer other, int step) {
        index = other.index;
        posY = other.posY;
        moveForward(step);
    }

    final void moveForward(int step) {
        // on curved segments the step is scaled by the racer's distance from the curve's centre
        if (Game.segmentCurve[index] != 0 && kind != 2) {
            int unit = Physics.curveRadiusScale << 10;
            // The (x + 2048) >> 12 pattern rounds a 12-bit fixed-point value to the nearest
            // integer. radius is (curveRadiusScale << 22) / |curve|, rounded.
            int radius = (unit << 12) / Math.abs(Game.segmentCurve[index]) + 2048 >> 12;
            int laneRadius = radius + (Game.segmentCurve[index] > 0 ? posX : -posX);
            if (laneRadius != 0) {
                // The step is multiplied by curveRadiusScale before dividing by laneRadius to keep
                // precision, then divided back out.
                int scaled = radius * ((Physics.curveRadiusScale * step << 12) / laneRadius) / Physics.curveRadiusScale;
                step = scaled + 2048 >> 12;
            }
        }
        if (kind == 0 && offRoad != 2 && wallLock <= 0) {
            int turn = Game.segmentCurve[index] * step / 1024 * 2252 + 2048 >> 12;
            if (Game.steeringLocked || driftDirection != 0 || mode == 1) {
                turn = 0;
            }
            if (posY + step < 1024) {
                if (driftDirection == 0) {
                    heading += turn;
                    bodyAngle += turn;
                    Game.cameraSteer += turn;
                }
            } else {
                int firstPart = 1024 - posY;
                turn = Game.segmentCurve[index] * firstPart / 1024 * 2252 + 2048 >> 12;
                if (driftDirection == 0) {
                    heading += turn;
                    bodyAngle += turn;
                    Game.cameraSteer += turn;
                }
                int remaining = step - firstPart;
                int segment = index;
                while (remaining > 1024) {
                    segment++;
                    if (segment == Game.segmentCount) {
                        segment = 0;
                    }
                    turn = Game.segmentCurve[segment] * 2252 + 2048 >> 12;
                    if (driftDirection == 0) {
                        heading += turn;
                        bodyAngle += turn;
                        Game.cameraSteer += turn;
                    }
                    remaining -= 1024;
                }
                if (remaining > 0) {
                    segment++;
                    if (segment == Game.segmentCount) {
                        segment = 0;
                    }
                    turn = Game.segmentCurve[segment] * remaining / 1024 * 2252 + 2048 >> 12;
                    if (driftDirection == 0) {
                        heading += turn;
                        bodyAngle += turn;
                        Game.cameraSteer += turn;
                    }
                }
            }
            int maxCamera = Physics.maxCameraSteer;
            int lowSpeed = FixedPointConstants.speed120Kmh;
            int highSpeed = Geometry.speed300Kmh;
            int limit;
            // the steering limit shrinks as speed rises
            if (speed > highSpeed) {
                limit = Physics.minSteer;
            } else {
                limit = Physics.maxSteer - Physics.steerRange * (speed - lowSpeed) / (highSpeed - lowSpeed);
            }
            // heading is always clamped. bodyAngle and cameraSteer are only clamped while not
            // drifting, matching when they accumulate.
            if (heading > limit) {
                heading = limit;
            } else if (heading < -limit) {
                heading = -limit;
            }
            if (driftDirection == 0) {
                if (bodyAngle > limit) {
                    bodyAngle = limit;
                } else if (bodyAngle < -limit) {
                    bodyAngle = -limit;
                }
            }
            if (this != Game.player || !crashed) {
                updateCamera();
            }
            if (driftDirection == 0) {
                if (Game.cameraSteer > maxCamera) {
                    Game.cameraSteer = maxCamera;
                } else if (Game.cameraSteer < -maxCamera) {
                    Game.cameraSteer = -maxCamera;
                }
            }
        }
        // posY stays in 0..1023 within a segment. The overflow carries into index, and wrapping
        // past the last segment advances currentLap. Only kind 0 updates the running curve and
        // height totals.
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
                currentLap++;
                index = 0;
            }
        }
        // Negative steps walk back through segments, and wrapping below 0 decrements currentLap.
        while (posY < 0) {
            if (kind == 0) {
                Game.totalCurve -= curve;
                Game.totalHeight -= height;
            }
            posY += 1024;
            if (--index < 0) {
                index = Game.segmentCount - 1;
                currentLap--;
            }
        }
    }

    private static Racer findByRank(int rank) {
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
        if (rank <= 0) {
            return -1;
        }
        return rank - 1;
    }

    static void clearPuffs() {
        for (int i = 0; i < 5; i++) {
            puffLife[i] = 0;
        }
        puffSpawnTimer = 0;
        nextPuff = 0;
    }

    /**
     * The five puffs form a ring. While spawn is true, a new puff replaces the oldest one every
     * slotInterval, with a random horizontal offset of up to spread either side. The interval
     * timer only runs while spawn is true.
     */
    static void updatePuffs(int dt, int value, int spread, boolean spawn) {
        for (int i = 0; i < 5; ++i) {
            if (puffLife[i] > 0) {
                puffLife[i] -= dt;
            }
        }
        if (spawn) {
            if (puffSpawnTimer > 0) {
                puffSpawnTimer -= dt;
            }
            if (puffSpawnTimer <= 0) {
                puffLife[nextPuff] = value;
                puffMaxLife[nextPuff] = value;
                puffSpawnTimer = Tuning.slotInterval;
                puffX[nextPuff] = Game.random(-spread, spread + 1);
                puffY[nextPuff] = 0;
                nextPuff = (nextPuff + 1) % 5;
            }
        }
    }

    /*
     * Per-racer state. The kind field selects the tick branch: 0 runs walls, track objects, level
     * items and movement; 1 and 3 scan the row's objects and push against the player; 2 runs the traffic
     * logic with its own spawning. Fixed-point values use 12 fraction bits, and adding 2048 before ">>
     * 12" rounds to nearest.
     */

    final void tick(int dt) {
        if (crashed) {
            if (crashBar > dt) crashBar -= dt; else crashBar = 0;
            if (kind == 0) {
                // Eases speed toward zero by a weight of 1.5*dt, capped at Game.speedScale, over
                // 4096. With dt 100 and a large timeScale the weight is 150, so 8192 drops by 300.
                speed += Math.min(Math.max(dt * 3 >> 1, 0), Game.speedScale) * (0 - speed) >> 12;
                sideSpeed += Math.min(Math.max(dt * 3 >> 1, 0), Game.speedScale) * (0 - sideSpeed) >> 12;
                // Continuing needs every condition at once: slowed below the threshold, almost no
                // sideways velocity, jumpHeight at zero, crashBar run out, and not frozen.
                if (speed < Geometry.speed10Kmh && Math.abs(sideSpeed) < 50
                        && jumpHeight == 0 && crashBar == 0 && !Game.frozen) {
                    if (Game.partner.active && !Game.partner.crashed || Game.rival.active && Game.rival.phase == 1) {
                        Game.continueRace();
                    } else {
                        Game.stateDelay = Geometry.crashOutDelay;
                        Game.prepareStateChange();
                        Game.setState(34);
                    }
                }
            } else if (!Game.frozen) {
                int cap = (Game.player.speed * 28 >> 5) - 5688;
                if (cap < speed) speed = cap;
                if (speed <= 0) { speed = 0; sideSpeed = 0; }
                if (crashBar <= 0) {
                    wasHit = false;
                    if (Game.gameMode != 9) crashed = false;
                    else active = false;
                    if (kind == 1) {
                        if (blocked && Game.gameMode == 3) {
                            init(currentLap, index, posY, 0, 0);
                            moveSegment(Game.player, 15);
                            speed = topGearSpeed;
                            this.rallyState = 2;
                        } else if (Game.gameMode != 9 && (Game.gameMode != 5 || Game.stageProgress >= rank + 1)) {
                            init(currentLap, index, posY, 0, 0);
                        }
                    } else if (kind == 3) Game.partner.active = false;
                }
            }
        } else if (crashBar > 0) {
            crashBar -= dt;
            if (crashBar <= 0) wasHit = false;
        }
        if (pushTimer != 0) {
            // Shifts posX 20 units per tick in the sign of pushTimer while counting pushTimer
            // toward zero. A start of 60 moves posX by +60 over three ticks.
            posX += pushTimer > 0 ? 20 : -20;
            pushTimer += pushTimer > 0 ? -20 : 20;
            if (pushTimer == 0 && kind == 3) phase = 2;
        }
        if (!Game.frozen) {
            // The half-widths are read mirrored around index 5, so animState must keep 5 -
            // animState and 5 + animState inside boundsTable.
            int leftHalfWidth = boundsTable[5 + animState];
            int rightHalfWidth = boundsTable[5 - animState];
            int leftBound = posX - leftHalfWidth, rightBound = posX + rightHalfWidth;
            // laneFlags bits: 0 is leftBorder and 1 is rightBorder, which narrow the road by a
            // lane. Bits 2-3 (leftWidening) and 4-5 (rightWidening) widen it by half-lanes.
            int leftBorder = Game.laneFlags[index] & 1,
                    leftWidening = (Game.laneFlags[index] & 0xc) >> 2,
                    rightBorder = (Game.laneFlags[index] >> 1) & 1,
                    rightWidening = (Game.laneFlags[index] & 0x30) >> 4;
            if (kind == 0) {
                int roadLeft = -Game.halfTrackWidth + leftBorder * Game.laneWidth - (leftWidening * Game.laneWidth >> 1);
                int roadRight = Game.halfTrackWidth - rightBorder * Game.laneWidth + (rightWidening * Game.laneWidth >> 1);
                if (posX < roadLeft + leftHalfWidth) {
                    if (driftDirection != 0) driftInterrupted = true;
                    posX = roadLeft + leftHalfWidth;
                    // A side widened by leftWidening or rightWidening, or a nonzero jumpHeight,
                    // gives no wall hit. The racer is still clamped.
                    if (leftWidening == 0 && jumpHeight == 0) {
                        react(null, 0x80, speed);
                        wallLock = FixedPointConstants.wallLockTime;
                        if (mode < 5 && speed >= Geometry.speed10Kmh)
                            speed -= speed >> 4;
                    } else if (steerDirection == 0) { heading = 0; bodyAngle = 0; }
                }
                if (posX > roadRight - rightHalfWidth) {
                    if (driftDirection != 0) driftInterrupted = true;
                    posX = roadRight - rightHalfWidth;
                    if (rightWidening == 0 && jumpHeight == 0) {
                        react(null, 0x100, speed);
                        wallLock = FixedPointConstants.wallLockTime;
                        if (mode < 5 && speed >= Geometry.speed10Kmh)
                            speed -= speed >> 4;
                    } else if (steerDirection == 0) { heading = 0; bodyAngle = 0; }
                }
                if (lastRow != index) {
                    int untouchedCones = 0, coneCount = 0;
                    for (int k = 0; k < Game.objectsPerRow; k++) {
                        int cellIndex = index * Game.objectsPerRow + k, cell = Game.trackObjects[cellIndex];
                        if (((cell >> 28) & 0xf) == 3) {
                            int objectId = cell & 0xffff;
                            if (Game.objectDefs[objectId] != null) {
                                boolean mirrored = ((cell >> 17) & 3) != 0;
                                int objectOffset = Game.objectOffset(cellIndex), lo, hi;
                                if (mirrored) {
                                    lo = -Game.objectDefs[objectId][1] - objectOffset - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                                    hi = -Game.objectDefs[objectId][0] - objectOffset - Game.halfTrackWidth + leftBorder * Game.laneWidth;
                                } else {
                                    lo = Game.objectDefs[objectId][0] + objectOffset + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                                    hi = Game.objectDefs[objectId][1] + objectOffset + Game.halfTrackWidth - rightBorder * Game.laneWidth;
                                }
                                triggerTerrain(objectId, cellIndex, index, leftBound, rightBound, lo, hi, true);
                            }
                        } else if (((cell >> 28) & 0xf) == 1 && !Game.frozen) {
                            int entry = cell & 0xffff;
                            // Each level item is seven shorts: 0 type, 1 extents index, 2 value, 3
                            // lap, 5 offset, 6 state. Setting state to 2 makes the entryState == 0
                            // test skip the item from then on.
                            short entryType = Game.levelItems[Game.world][Game.level][entry * 7],
                                    entryValue = Game.levelItems[Game.world][Game.level][entry * 7 + 2],
                                    entryLap = Game.levelItems[Game.world][Game.level][entry * 7 + 3],
                                    entryX = Game.levelItems[Game.world][Game.level][entry * 7 + 5],
                                    entryState = Game.levelItems[Game.world][Game.level][entry * 7 + 6],
                                    entryDef = Game.levelItems[Game.world][Game.level][entry * 7 + 1];
                            int dx = entryX + Game.halfTrackWidth - rightBorder * Game.laneWidth,
                                    lo = Game.objectDefs[entryDef][0] + dx, hi = Game.objectDefs[entryDef][1] + dx;
                            if (Game.player.mode != 1 && (entryLap == currentLap || entryLap == -1) && entryState == 0) {
                                if (entryType == 6) triggerTerrain(entryDef, cellIndex, index, leftBound, rightBound, lo, hi, true);
                                else if (entryType == 0) {
                                    if (entryValue == -1) entryValue = 25;
                                    if (leftBound <= hi && rightBound >= lo) {
                                        countEvent(entryType);
                                        Game.addTime(entryValue * Metrics.unitBase);
                                        Game.showMessage(Game.getText(1134), 36, 114);
                                        Game.levelItems[Game.world][Game.level][entry * 7 + 6] = 2;
                                        Game.playSound(28, false, false);
                                    }
                                } else if (entryType == 1) {
                                    if (entryValue == -1) entryValue = 400;
                                    if (leftBound <= hi && rightBound >= lo) {
                                        countEvent(entryType);
                                        Game.addScore(entryValue);
                                        Game.stats[6][1] += entryValue;
                                        Game.totalScore += entryValue;
                                        Game.levelItems[Game.world][Game.level][entry * 7 + 6] = 2;
                                        Game.playSound(28, false, false);
                                    }
                                } else if (entryType == 9) {
                                    if (entryValue == -1) entryValue = 1;
                                    // coneCount counts every type-9 item in the row, and
                                    // untouchedCones counts those not touched. The bonus at the end
                                    // needs untouchedCones == coneCount.
                                    coneCount++;
                                    if (jumpHeight == 0 && leftBound <= hi && rightBound >= lo) {
                                        if (driftDirection != 0) driftInterrupted = true;
                                        if (Game.gameMode == 1) speed >>= 1;
                                        Game.startFeedback(500, 1, 0, 3);
                                        Game.playSound(22, false, false);
                                        if (Game.gameMode == 1) {
                                            Game.bonusPoints += entryValue * 1000;
                                            Game.showMessage("+ " + Game.formatNumber(entryValue * 1000, 2), 36, 115);
                                            Game.addStat(0, 1000);
                                        } else Game.pickupCount += entryValue;
                                        Game.levelItems[Game.world][Game.level][entry * 7 + 6] = 2;
                                    } else untouchedCones++;
                                } else if (entryType == 10 && leftBound <= hi && rightBound >= lo) {
                                    countEvent(entryType);
                                    Game.levelItems[Game.world][Game.level][entry * 7 + 6] = 2;
                                    Game.playSound(28, false, false);
                                }
                            }
                        }
                    }
                    if (!Game.frozen && coneCount > 0 && Game.gameMode == 1 && mode != 1 && untouchedCones == coneCount) {
                        int bonus = coneCount * 100;
                        Game.addBonus(bonus);
                        Game.totalScore += bonus;
                        Game.stats[7][1] += bonus;
                    }
                }
            } else if (kind == 1) scanRowObjects();
            else if (kind == 3) scanRowObjects();
        }
        if (kind == 0) {
            updateMovement(dt);
            pose = 4 + animState;
        } else if (kind == 1) {
            if (rallyState != 0) { updateOpponent(dt); if (!crashed && active) collideWithRacer(Game.player, false); }
        } else if (kind == 3) { updatePartner(dt); if (!crashed && active) collideWithRacer(Game.player, false); }
        else if (kind == 2) {
            if (active) {
                lastPosX = posX;
                lastRow = index;
                lastPosY = posY;
                lastLap = currentLap;
                if (wasHit) {
                    if (crashed) phase = 2; else phase = 1;
                    wasHit = false;
                } else {
                    if (speed != desiredSpeed) {
                        // The step is rounded and then clamped, so speed never overshoots
                        // desiredSpeed.
                        int step = FixedPointConstants.acceleration * dt + 2048 >> 12;
                        if (speed < desiredSpeed) {
                            speed += step;
                            if (speed > desiredSpeed) speed = desiredSpeed;
                        } else {
                            speed -= step;
                            if (speed < desiredSpeed) speed = desiredSpeed;
                        }
                    }
                    int goal = 0;
                    if (phase == 1) {
                        int edge;
                        if (Game.player.posX - posX < 0) {
                            edge = Game.halfTrackWidth - (Game.laneFlags[index] >> 1 & 1) * Game.laneWidth - 200;
                            // Inside 100 units of the edge, desiredSpeed halves again on every
                            // tick.
                            if (posX > edge - 100) desiredSpeed >>>= 1;
                        } else {
                            edge = -Game.halfTrackWidth + (Game.laneFlags[index] & 1) * Game.laneWidth + 200;
                            if (posX < edge + 100) desiredSpeed >>>= 1;
                        }
                        goal = edge - posX;
                    } else if (phase == 2 || phase == 3) {
                        if (phase == 2) phase = 3;
                        if (crashed) {
                            if ((speed ^ Game.player.speed) >= 0) speed = Game.player.speed >> 1;
                            else speed = Game.player.speed >> 2;
                            int dx = Game.player.posX - posX;
                            int x = Game.player.posX;
                            if (dx >= 0) x -= Game.player.boundsTable[5 + animState];
                            else if (dx < 0) x += Game.player.boundsTable[5 + animState];
                            int rate = 10 > Game.speedScale ? Game.speedScale : 10;
                            posX += (int) ((long) rate * (x - posX) + 2048 >> 12);
                            if (crashBar < FixedPointConstants.stopThreshold) { desiredSpeed = 0; speed = 0; }
                            if (crashBar < FixedPointConstants.leaveThreshold) phase = 5;
                        }
                    }
                    if (phase == 5) {
                        active = false;
                        if (posX > 1024) posX = 1024;
                        else if (posX < -1024) posX = -1024;
                    }
                    int blend = dt << 2;
                    blend = blend < 0 ? 0 : blend > Game.speedScale ? Game.speedScale : blend;
                    sideSpeed += (int) ((long) blend * (goal - sideSpeed) + 2048 >> 12);
                }
                posX += sideSpeed * dt + 2048 >> 12;
                chooseMove(100);
                forwardStep = (int) ((long) speed * dt + 2048 >> 12) / (10 * Game.speedScale / 1024);
                moveForward(forwardStep);
                int dist = distanceTo(Game.player);
                if (dist < -1500 || dist > 8692) active = false;
                if (jumpHeight != 0) {
                    // Integrates height from verticalSpeed, corrected by the slope under the racer.
                    // Gravity removes 2200 per dt unit, and touching zero counts as landing.
                    jumpHeight += ((verticalSpeed + 2048 >> 12) * dt) + 2048 >> 12;
                    jumpHeight -= Game.sin(pitch) * forwardStep + 2048 >> 12;
                    if (jumpHeight > peakHeight) peakHeight = jumpHeight;
                    verticalSpeed -= dt * 2200;
                    if (jumpHeight <= 0) { landed = true; verticalSpeed = 0; jumpHeight = 0; }
                }
            } else if (Game.trafficEnabled && (Game.spawnTimer -= dt) <= 0) {
                Game.spawnTimer = FixedPointConstants.spawnInterval;
                boolean ahead = Game.random(0, 100) < 40;
                boolean playerFast = Game.player.speed > FixedPointConstants.maxTrafficSpeed;
                if (!Game.frozen) {
                    sideSpeed = 0;
                    delta = 0;
                    forwardStep = 0;
                    jumpHeight = 0;
                    int offset = !ahead && !playerFast ? -1000 : 8192;
                    currentLap = Game.player.currentLap;
                    copyFrom(Game.player, offset);
                    lastPosY = posY;
                    lastRow = index;
                    lastPosX = posX;
                    lastLap = currentLap;
                    oncoming = ahead;
                    int leftClosed = Game.laneFlags[index] & 1;
                    int rightClosed = Game.laneFlags[index] >> 1 & 1;
                    int range;
                    if (oncoming) range = (Game.laneCount >> 1) - leftClosed;
                    else range = (Game.laneCount >> 1) - rightClosed;
                    int pick = Game.random(1, range + 1);
                    speed = FixedPointConstants.maxTrafficSpeed
                            - pick * (FixedPointConstants.maxTrafficSpeed - FixedPointConstants.minTrafficSpeed) / range;
                    if (ahead) speed = FixedPointConstants.fastTrafficSpeed;
                    desiredSpeed = speed;
                    boolean sameSide = Game.isMirrored(Game.world) ? ahead : !ahead;
                    int lanes = Game.laneCount;
                    // take the pick-th open lane on the chosen half of the road, else the first open one there
                    int lane = -1;
                    int remaining = pick;
                    for (int i = 0; i < lanes && !(sameSide && i > lanes >> 1); i++) {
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
                    if (lane >= 0) {
                        posX = Game.firstLaneX + Game.laneWidth * lane;
                        sideSpeed = 0;
                        phase = 0;
                        active = true;
                        crashed = false;
                        bodySprite = Game.sprites[8];
                        color = Game.random(0, bodySprite.frameCount);
                    }
                }
            }
            if (!crashed && active) {
                for (int i = 0; i < Game.racers.length; i++) {
                    if (Game.racers[i] != null && active) collideWithRacer(Game.racers[i], false);
                }
            }
        }
        if (kind == 0 || kind == 1) updateFlags();
    }

    /**
     * Keeps Game.cameraSteer and bodyAngle within a band of each other. The mode depends on
     * driftDirection and steerDirection.
     */
    private void updateCamera() {
        int gap = bodyAngle - Game.cameraSteer;
        if (driftDirection != 0) {
            if (enteringDrift) {
                if (gap > Geometry.driftCameraBand) Game.cameraSteer = bodyAngle - Geometry.driftCameraBand;
                else if (gap < -Geometry.driftCameraBand) Game.cameraSteer = bodyAngle + Geometry.driftCameraBand;
            } else if (driftDirection == -1) {
                Game.cameraSteer = bodyAngle + Geometry.driftCameraBand;
                if (Game.cameraSteer > 0) Game.cameraSteer = 0;
            } else {
                Game.cameraSteer = bodyAngle - Geometry.driftCameraBand;
                if (Game.cameraSteer < 0) Game.cameraSteer = 0;
            }
        } else if (steerDirection == 0) {
            // bodyAngle drifts 5 units per call toward the camera and stops exactly on it.
            if (gap > 0) { bodyAngle -= 5; if (bodyAngle < Game.cameraSteer) bodyAngle = Game.cameraSteer; }
            else if (gap < 0) { bodyAngle += 5; if (bodyAngle > Game.cameraSteer) bodyAngle = Game.cameraSteer; }
        } else {
            if (gap > Geometry.steerCameraBand) Game.cameraSteer = bodyAngle - Geometry.steerCameraBand;
            else if (gap < -Geometry.steerCameraBand) Game.cameraSteer = bodyAngle + Geometry.steerCameraBand;
            else Game.cameraSteer += gap / 8;
        }
    }

    /**
     * Lowers a positive value by amount and floors it at zero. Zero or negative value comes back
     * unchanged.
     */
    private static int decay(int value, int amount) {
        if (value > 0) { value -= amount; if (value <= 0) value = 0; } return value;
    }

    /*
     * Game entity representing a race participant (player or opponent).
     * Handles physics, acceleration, steering, drift, sprites, and state.
     */


    private void updateMovement(int dt)
    {
        driftSoundOn = SoundPlayer.isPlaying(0) && Game.loopingSound == 21;
        offRoadSoundOn = SoundPlayer.isPlaying(0) && Game.loopingSound == 20;
        // A crashed racer pins the countdown at 12000 every tick. Otherwise it runs down by frame
        // time and is zeroed outright above 200 km/h.
        if(crashed)
            coinCount = 12000;
        // movingOffRoad tracks whether a racer with offRoad set is moving. The check at the end of
        // the method uses it to stop sound 20 once the racer stands still.
        if(offRoad != 0 && speed == 0)
            movingOffRoad = false;
        if(offRoad != 0 && speed != 0)
            movingOffRoad = true;
        if(coinCount > 0)
        {
            coinCount -= Game.frameTime;
            if(speed > Geometry.speed200Kmh)
                coinCount = 0;
        }
        if(speed > Tuning.rumbleSpeed)
        {
            rumbleTimer -= dt;
            if(rumbleTimer < 0)
            {
                rumbleTimer += Tuning.rumbleInterval;
                Game.trigger(speed <= Tuning.strongRumbleSpeed ? 0 : 1);
            }
        }
        if(barWidth > 0)
            barWidth -= dt;
        if(Game.raceOver)
        {
            sideSpeed = 0;
            effectTimer = 0;
            speed -= (Params.coastDecel * dt >> 12);
            if(speed < 0)
                speed = 0;
            desiredSpeed = speed;
            updatePhysics(dt);
            leanTimer += dt;
            int recenterStep = speed == 0 ? 0 : (int)((long)9102 * dt + 2048L >> 12) / (10 * Game.speedScale / 1024);
            if(recenterStep != 0)
            {
                if(posX < 0)
                {
                    posX += recenterStep;
                    if(posX > 0)
                        posX = 0;
                } else
                if(posX > 0)
                {
                    posX -= recenterStep;
                    if(posX < 0)
                        posX = 0;
                }
            }
            if(!crashed)
            {
                if(currentLap <= Game.lapLimit && Game.gameMode == 8)
                {
                    mode = 0;
                    animState = 0;
                    clearPuffs();
                } else
                {
                    mode = 0;
                    if(speed > (60 << 12) * 10 / 36)
                    {
                        if(!hasSecondSlot && animState == 0)
                        {
                            // leanTimer accumulates dt. The lean starts after 1228 units and then
                            // steps every 819 units.
                            if(leanTimer > 1228)
                            {
                                int playerSegment = Game.player.index;
                                int curveSum = 0;
                                for(int seg = playerSegment; seg < playerSegment + 5; seg++)
                                    curveSum += Game.segmentCurve[seg];

                                if(curveSum > 0)
                                    animState = -2;
                                else
                                    animState = 2;
                                leanTimer = 0;
                            }
                        } else
                        if(leanTimer > 819)
                        {
                            leanTimer = 0;
                            if(animState < 0)
                            {
                                if(!hasSecondSlot && animState > -4)
                                    animState--;
                                else
                                if(hasSecondSlot && animState < 0)
                                    animState++;
                            } else
                            if(animState > 0)
                                if(!hasSecondSlot && animState < 4)
                                    animState++;
                                else
                                if(hasSecondSlot && animState > 0)
                                    animState--;
                        }
                        if(jumpHeight == 0)
                            updatePuffs(dt, Params.exhaustPuffLife, 1, animState != 0 || recoveryTimer > Params.recoveryTime - Params.recoveryWindow);
                    } else
                    {
                        clearPuffs();
                    }
                }
            }
            if(speed == 0)
                gear = 1;
            else
            {
                if(gear <= 0)
                    gear = 1;
                // Gear selection walks gear one step at a time from last tick's gear. It
                // moves up while speed reaches gearSpeeds[gear] and down while speed is below
                // gearSpeeds[gear - 1]. The result stays between 1 and gearSpeeds.length - 1,
                // so a large speed change is still followed within one tick. A non-positive gear
                // restarts from 1.
                for(; gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]; gear++);
                for(; gear > 1 && speed < gearSpeeds[gear - 1]; gear--);
            }
            if(Game.driftDisplayTimer > 0)
            {
                Game.driftDisplayTimer = 0;
                Game.trigger(4);
                Game.driftScore = 0;
            }
            if(burnTime > 0)
            {
                burnElapsed += Game.frameTime;
                burnTime -= dt;
                Game.nitro -= Game.frameTime * burnRate;
            }
            // Nothing in this method sets finishSoundPending back, so sound 34 plays on the first
            // finishing tick only.
            if(finishSoundPending && !Game.silent)
            {
                Game.playSound(34, false, false);
                finishSoundPending = false;
            }
            return;
        }
        if(phaseState >= 3 && hintTimer >= 0)
            hintTimer -= Game.frameTime;
        boolean onGround = jumpHeight == 0;
        brakeInput = Game.isKeyDown(Game.brakeKey) ? 1 : 0;
        brakeInput |= Game.brakeTouched ? 1 : 0;
        leftKeyInput = Game.isKeyDown(Game.keyLeft) ? 1 : 0;
        leftTouchInput = Game.leftTouched ? 1 : 0;
        rightKeyInput = Game.isKeyDown(Game.keyRight) ? 1 : 0;
        rightTouchInput = Game.rightTouched ? 1 : 0;
        if(wallLock <= Params.steerLockTime && wallLock > 0 && (leftKeyInput > 0 || leftTouchInput > 0 || rightKeyInput > 0) || rightTouchInput > 0)
            wallLock = 0;
        wallLock = decay(wallLock, dt);
        crashLock = decay(crashLock, dt);
        brakeLock = decay(brakeLock, dt);
        if(leftKeyInput != 0 && rightKeyInput != 0 || leftTouchInput != 0 && rightTouchInput != 0)
        {
            leftKeyInput = 0;
            rightKeyInput = 0;
            leftTouchInput = 0;
            rightTouchInput = 0;
        }
        // crashLock is set on impact; while it runs, all input is dropped.
        if(crashLock > 0 || mode == 1 || Game.raceOver)
        {
            brakeInput = 0;
            leftKeyInput = 0;
            leftTouchInput = 0;
            rightKeyInput = 0;
            rightTouchInput = 0;
            if(mode == 1 || Game.raceOver)
                brakeInput = 0;
        }
        // brakeLock is set when braking ends a drift. It blocks braking and nitro
        // requests.
        if(brakeLock > 0)
        {
            brakeInput = 0;
            Game.nitroRequested = false;
            Game.brakeTouched = false;
        }
        if(crashed && crashBar < Params.autoBrakeTime)
            brakeInput = 1;
        // steerHeldTime measures how long steering has been held. A fresh press restarts it, and a
        // drift needs it to exceed entryDelay.
        if(Game.isKeyPressed(Game.keyLeft) || Game.isKeyPressed(Game.keyRight))
            steerHeldTime = 0L;
        if(leftKeyInput > 0 || rightKeyInput > 0 || leftTouchInput > 0 || rightTouchInput > 0)
            steerHeldTime += dt;
        if(driftDirection == 0)
        {
            int entryDelay = 0;
            if(Game.quickDrift)
                entryDelay = 1500;
            else
                entryDelay = 2000;
            if(hasSecondSlot)
                entryDelay = 1250;
            if(Game.driftEnabled && speed >= Tuning.minDriftSpeed && jumpHeight == 0 && steerHeldTime > entryDelay && Game.segmentCurve[index] != 0)
            {
                if((leftKeyInput > 0 || leftTouchInput > 0) && Game.segmentCurve[index] > 0)
                {
                    driftDirection = -1;
                    enteringDrift = true;
                    trimLocked = false;
                    heading = 0;
                } else
                if((rightKeyInput > 0 || rightTouchInput > 0) && Game.segmentCurve[index] < 0)
                {
                    driftDirection = 1;
                    enteringDrift = true;
                    trimLocked = false;
                    heading = 0;
                }
                if(driftDirection != 0)
                {
                    if(Game.tutorialFlags[3] == 0 && driftAnimFrame == -1)
                        driftAnimFrame = 0;
                    if(Game.driftDisplayTimer <= 0)
                        Game.showDriftLabel(0);
                    Game.driftDisplayTimer = 4096;
                }
            }
            if(!Game.raceOver && Game.driftDisplayTimer > 0)
            {
                Game.driftDisplayTimer -= dt;
                if(Game.driftDisplayTimer <= 0)
                {
                    Game.trigger(4);
                    Game.lastDriftScore = Game.driftScore;
                    Game.driftScore = 0;
                }
            }
        } else
        if(driftInterrupted || speed < Tuning.minDriftSpeed || crashed || driftDirection != 0 && Game.segmentCurve[index] == 0 || driftDirection == -1 && Game.segmentCurve[index] < 0 || driftDirection == 1 && Game.segmentCurve[index] > 0)
        {
            // The drift ends on low speed, a straight segment, a curve that has changed direction,
            // or a crash.
            driftDirection = 0;
            enteringDrift = false;
            trimLocked = false;
            heading = bodyAngle = 0;
            driftCooldownTimer = Params.driftCooldown;
            driftAnimFrame = -1;
            steerHeldTime = 0L;
            driftInterrupted = false;
            if(driftSoundOn)
            {
                Game.stopSound(21);
                driftSoundOn = false;
            }
        }
        if(driftDirection != 0)
        {
            if(!driftSoundOn)
            {
                Game.playSound(21, false, false);
                driftSoundOn = true;
            }
            Game.driftScore += 8;
            if(Game.gameMode == 4)
            {
                Game.driftTime += Game.frameTime;
                if(Game.driftScore > 4000)
                {
                    String driftMessage = Game.getText(1095);
                    if(!Game.message.equals(driftMessage))
                    {
                        Game.message = driftMessage;
                        Game.messageTimer = 30;
                    }
                } else
                if(Game.driftScore > 2500)
                {
                    String driftMessage = Game.getText(1094);
                    if(!Game.message.equals(driftMessage))
                    {
                        Game.message = driftMessage;
                        Game.messageTimer = 30;
                    }
                } else
                if(Game.driftScore > 1000)
                {
                    String driftMessage = Game.getText(1093);
                    if(!Game.message.equals(driftMessage))
                    {
                        Game.message = driftMessage;
                        Game.messageTimer = 30;
                    }
                }
            }
            smokeTimer -= dt;
            if(smokeTimer < 0)
            {
                smokeTimer += Tuning.smokeInterval;
                if(Game.player.mode != 6)
                    Game.spawnEffect(Effects.smoke);
            }
        }
        // steerDirection is -1, 0 or 1. Any steering input cancels a running
        // effectTimer.
        if(leftKeyInput > 0 || leftTouchInput > 0)
        {
            steerDirection = -1;
            if(effectTimer > 0)
                effectTimer = 0;
        } else
        if(rightKeyInput > 0 || rightTouchInput > 0)
        {
            steerDirection = 1;
            if(effectTimer > 0)
                effectTimer = 0;
        } else
        {
            steerDirection = 0;
        }
        int surfacePenalty = 0;
        if(offRoad != 0)
            switch(Game.terrainType(offRoadSide, index, 3))
            {
            default:
                break;

            case 0:
            case 1:
                surfacePenalty = 5;
                break;

            case 2:
                surfacePenalty = 0;
                break;

            case 5:
                surfacePenalty = 10;
                break;
            }
        // Grip after the surface penalty is doubled, scaled by dt with rounding (+2048 >> 12),
        // then halved. For example, grip 1000 with penalty 5 and dt 410: 950 << 1 = 1900, then
        // (1900 * 410 + 2048) >> 12 = 190, then >> 1 = 95.
        int steerRate = (int)((long)((grip * (100 - surfacePenalty)) / 100 << 1) * dt + 2048L >> 12) >> 1;
        if(driftDirection != 0)
            steerRate <<= 1;
        int steerStep = steerDirection * steerRate;
        // With no steering or no speed, bodyAngle closes half the gap to heading each tick, and the
        // camera moves by the same amount. Because >> rounds toward negative infinity, a gap of -1
        // closes fully but a gap of +1 stays.
        if(driftDirection == 0 && (steerStep == 0 || speed == 0))
        {
            int diff = heading - bodyAngle;
            bodyAngle += diff >> 1;
            Game.cameraSteer += diff >> 1;
            steerHeldTime = 0L;
        } else
        {
            if(steerStep == 0 || enteringDrift)
                recoveryTimer = Params.recoveryTime;
            if(driftDirection != 0)
            {
                // Drift steering. While enteringDrift is set, the slide angle grows by a full
                // driftSteerStep until it passes min(|curve|, maxDriftAngle). After that the
                // player trims it in quarter steps. The right-curve branch below mirrors this with
                // the signs flipped.
                int curve = 0;
                if((curve = Game.segmentCurve[index]) < 0)
                {
                    if(enteringDrift)
                    {
                        int limit = -curve >= Tuning.maxDriftAngle ? Tuning.maxDriftAngle : -curve;
                        if(bodyAngle > limit)
                        {
                            bodyAngle = limit;
                            enteringDrift = false;
                        } else
                        {
                            bodyAngle += Tuning.driftSteerStep;
                        }
                    } else
                    {
                        // If the slide is wider than the next segment's curve needs, it is eased
                        // back in half steps and clamped to that curve. trimLocked then stays set,
                        // so player trimming is ignored until a new drift starts or the drift ends.
                        int nextCurve = -Game.segmentCurve[(index + 1) % Game.segmentCount];
                        if(bodyAngle > nextCurve)
                        {
                            trimLocked = true;
                            bodyAngle -= Tuning.driftSteerStep >> 1;
                            if(bodyAngle < nextCurve)
                                bodyAngle = nextCurve;
                        } else
                        if(!trimLocked)
                        {
                            heading = 2;
                            if(leftKeyInput == 1 || leftTouchInput == 1)
                            {
                                bodyAngle -= Tuning.driftSteerStep >> 2;
                                if(bodyAngle < Tuning.minDriftAngle)
                                    bodyAngle = Tuning.minDriftAngle;
                                heading = -1;
                            } else
                            {
                                if(rightKeyInput == 1 || rightTouchInput == 1)
                                {
                                    bodyAngle += Tuning.driftSteerStep >> 2;
                                    heading = 1;
                                }
                                bodyAngle += Tuning.driftSteerStep >> 2;
                                if(bodyAngle > Tuning.maxDriftAngle)
                                    bodyAngle = Tuning.maxDriftAngle;
                            }
                        }
                    }
                } else
                if(curve > 0)
                {
                    if(enteringDrift)
                    {
                        int limit = curve >= Tuning.maxDriftAngle ? Tuning.maxDriftAngle : curve;
                        if(bodyAngle < -limit)
                        {
                            bodyAngle = -limit;
                            enteringDrift = false;
                        } else
                        {
                            bodyAngle -= Tuning.driftSteerStep;
                        }
                    } else
                    {
                        int nextCurve = -Game.segmentCurve[(index + 1) % Game.segmentCount];
                        if(bodyAngle < nextCurve)
                        {
                            trimLocked = true;
                            bodyAngle += Tuning.driftSteerStep >> 1;
                            if(bodyAngle > nextCurve)
                                bodyAngle = nextCurve;
                        } else
                        if(!trimLocked)
                        {
                            heading = -2;
                            if(rightKeyInput == 1 || rightTouchInput == 1)
                            {
                                bodyAngle += Tuning.driftSteerStep >> 2;
                                if(bodyAngle > -Tuning.minDriftAngle)
                                    bodyAngle = -Tuning.minDriftAngle;
                                heading = 1;
                            } else
                            {
                                if(leftKeyInput == 1 || leftTouchInput == 1)
                                {
                                    bodyAngle -= Tuning.driftSteerStep >> 2;
                                    heading = -1;
                                }
                                bodyAngle -= Tuning.driftSteerStep >> 2;
                                if(bodyAngle < -Tuning.maxDriftAngle)
                                    bodyAngle = -Tuning.maxDriftAngle;
                            }
                        }
                    }
                }
            } else
            {
                bodyAngle += steerStep;
                heading += steerStep;
                int lowSpeed = FixedPointConstants.speed120Kmh;
                int highSpeed = Geometry.speed300Kmh;
                int limit = 0;
                if(speed > highSpeed)
                    limit = Tuning.steerLimitHigh;
                else
                    limit = Tuning.steerLimitLow - (Tuning.steerLimitRange * (speed - lowSpeed)) / (highSpeed - lowSpeed);
                heading = heading >= -limit ? heading <= limit ? heading : limit : -limit;
                bodyAngle = bodyAngle >= -limit ? bodyAngle <= limit ? bodyAngle : limit : -limit;
            }
        }
        // The nitro burn drains Game.nitro by burnRate per unit of frame time until burnTime
        // runs out.
        if(burnTime > 0)
        {
            burnElapsed += Game.frameTime;
            burnTime -= dt;
            Game.nitro -= Game.frameTime * burnRate;
        }
        if(hasSecondSlot && effectTimer >= 0)
        {
            effectTimer -= dt;
            if(effectTimer <= 0)
                effectOn = false;
        }
        if((Game.gameMode == 1 || Game.gameMode == 4 || Game.gameMode == 3 || Game.gameMode == 8) && mode == 1 && index >= 0 && currentLap == 1)
        {
            mode = 2;
            Game.nitroHint = 1;
            Game.nitroBlink = false;
        }
        if(!Game.timingPressed)
        {
            if(!crashed && mode != 1 && (Game.gameMode != 9 || Game.raceStarted))
                if(Game.nitroRequested && gear != 0)
                {
                    int level3Fuel = Game.itemStat(3, 5) << 12;
                    int level4Fuel = Game.itemStat(4, 5) << 12;
                    int level5Fuel = Game.itemStat(5, 5) << 12;
                    int fuel = Game.nitro;
                    if(burnTime > 0)
                        fuel -= (burnTime * 1000 >> 12) * burnRate;
                    if(fuel == Game.nitroFull)
                    {
                        Game.nitro = fuel;
                        startNitro(6);
                    } else
                    if(fuel >= level3Fuel && burnTime <= 0)
                    {
                        Game.nitro = fuel;
                        Game.nitroCount++;
                        startNitro(3);
                    } else
                    if(fuel >= level4Fuel && mode == 3)
                    {
                        Game.nitro = fuel;
                        Game.nitroCount++;
                        startNitro(4);
                    } else
                    if(fuel >= level5Fuel && mode == 4)
                    {
                        Game.nitro = fuel;
                        Game.nitroCount++;
                        startNitro(5);
                    }
                    Game.nitroRequested = false;
                } else
                if(burnTime <= 0)
                {
                    if(mode == 6)
                    {
                        Game.addScore(1000);
                        Game.stats[7][1] += 1000;
                        Game.totalScore += 1000L;
                        Game.nitroCount++;
                        Game.perfectNitroCount++;
                    }
                    mode = 2;
                    effectTimer = 0;
                    effectOn = false;
                }
        } else
        {
            int span = Layout.markerMaxX - Layout.markerMinX;
            int aimPercent = Game.getSetting(5);
            int tolerance = Game.getSetting(6);
            // Error is the distance between the marker and the aim point, both measured from
            // markerMinX, taken as a percentage of the span.
            int error = Math.abs(aimPercent * span / 100 - (Game.markerX - Layout.markerMinX));
            int errorPercent = (error * 100) / span;
            if(errorPercent < tolerance)
            {
                Game.timingBonus = 4096 - ((errorPercent << 12) / tolerance);
                startNitro(7);
            }
            Game.timingPressed = false;
        }
        int oldGear = gear;
        if(brakeInput > 0)
            if(driftDirection != 0)
            {
                brakeLock = Params.brakeLockTime;
                driftDirection = 0;
                steerHeldTime = 0L;
                if(mode > 2)
                {
                    mode = 2;
                    burnTime = 0;
                    effectTimer = 0;
                    effectOn = false;
                }
            } else
            {
                if(mode > 2)
                {
                    burnTime = 0;
                    effectTimer = 0;
                    effectOn = false;
                }
                if(mode != 0)
                {
                    if((Game.brakeTouched || Game.reverseTouched) && Game.player.speed > 0 && !Game.silent)
                        Game.playSound(34, false, false);
                    recoveryTimer = Params.recoveryTime;
                    mode = 0;
                }
            }
        if(speed == 0)
            gear = 1;
        else
        {
            if(gear <= 0)
                gear = 1;
            for(; gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]; gear++);
            for(; gear > 1 && speed < gearSpeeds[gear - 1]; gear--);
        }
        // Airborne racers keep their current speed. In nitro modes 3 to 7, the top threshold
        // is swapped for that mode's own top value.
        if(!onGround && !crashed)
            desiredSpeed = speed;
        else
        if(mode >= 2)
        {
            desiredSpeed = gearSpeedLimit();
            if(mode == 3)
                desiredSpeed = (desiredSpeed + mode3TopSpeed) - gearSpeeds[gearSpeeds.length - 1];
            else
            if(mode == 4)
                desiredSpeed = (desiredSpeed + mode4TopSpeed) - gearSpeeds[gearSpeeds.length - 1];
            else
            if(mode == 5)
                desiredSpeed = (desiredSpeed + mode5TopSpeed) - gearSpeeds[gearSpeeds.length - 1];
            else
            if(mode == 6)
                desiredSpeed = (desiredSpeed + mode6TopSpeed) - gearSpeeds[gearSpeeds.length - 1];
            else
            if(mode == 7)
                desiredSpeed = (desiredSpeed + mode7TopSpeed) - gearSpeeds[gearSpeeds.length - 1];
        } else
        {
            desiredSpeed = 0;
        }
        if(offRoad != 0 && mode != 0 && mode != 5 && onGround)
        {
            int slowdown = Game.terrainType(offRoadSide, index, 2);
            // Surface slowdown is a percentage; offRoad 1 applies half of it.
            if(offRoad == 1)
                desiredSpeed = (desiredSpeed * (100 - slowdown / 2)) / 100;
            else
                desiredSpeed = (desiredSpeed * (100 - slowdown)) / 100;
            updateShake(dt);
        }
        if(mode > 0 && speed == 0)
            recoveryTimer = Params.recoveryTime;
        if(recoveryTimer > 0)
        {
            if(driftDirection == 0)
                recoveryTimer -= dt;
            if(mode < 2 && speed < (50 << 12) * 10 / 36)
                recoveryTimer = 0;
        }
        if(!Game.raceOver && Game.gameMode == 2)
        {
            Game.prevDraftDistance = Game.draftDistance;
            Racer draftTarget = null;
            for(int n = 0; n < Game.racers.length; n++)
            {
                if(Game.racers[n].kind != 1)
                    continue;
                draftTarget = Game.racers[n];
                break;
            }

            Game.draftDistance = distanceTo(draftTarget);
            if(Game.prevDraftDistance <= 0 && Game.draftDistance > 0)
                Game.draftDelay = Tuning.draftDelay;
            else
            if(Game.draftTimer > 0 && Game.draftDistance <= 0)
            {
                if(Game.draftTimer > 0)
                {
                    int bonus = Game.draftBonus + 2048 >> 12;
                    Game.totalScore += bonus;
                    Game.stats[7][1] += bonus;
                    Game.showMessage("+ " + bonus, 36, 112);
                    Game.draftTimer = 0;
                    Game.draftBonus = 0;
                }
            } else
            if(Game.draftTimer > 0 && Game.draftDistance > 0)
                Game.draftBonus += Tuning.draftBonusRate;
            else
            if(Game.draftDistance > 0)
            {
                if(Game.draftDelay > 0)
                    Game.draftDelay -= dt;
                if(Game.draftDelay <= 0)
                {
                    Game.draftDelay = 0;
                    Game.draftTimer = Tuning.draftDuration;
                    Game.draftBonus += Tuning.draftBonusRate;
                }
            }
        }
        updatePhysics(dt);
        if(lastLap != currentLap)
            Game.hudDirty |= 1;
        boolean stillOnGround = jumpHeight == 0;
        if(speed > 0 && stillOnGround)
        {
            if(offRoad == 2)
            {
                startTimer(4, Params.offRoadIconTime, false, 10);
                if(!offRoadSoundOn)
                {
                    Game.playSound(20, false, false);
                    offRoadSoundOn = true;
                }
            } else
            if(offRoad == 1)
                startTimer(offRoadSide != 1 ? 3 : 2, Params.offRoadIconTime, false, 10);
            else
            if(offRoadSoundOn)
            {
                Game.stopSound(20);
                offRoadSoundOn = false;
            }
        }
        if(offRoad == 2 && lastOffRoad != offRoad && (Game.frameCounter & 7) == 0)
            if(flashTimer <= 0)
                flashTimer = Game.flashInterval;
            else
                flashTimer -= Game.frameTime;
        int doubledSpeed = speed << 1;
        int doubledPrev = (speed - delta) << 1;
        if(doubledSpeed + 2048 >> 12 != doubledPrev + 2048 >> 12)
            Game.hudDirty |= 0x20;
        if(posX >= Game.halfTrackWidth + Game.roadMargin)
            posX = Game.halfTrackWidth + Game.roadMargin;
        else
        if(posX <= -(Game.halfTrackWidth + Game.roadMargin))
            posX = -(Game.halfTrackWidth + Game.roadMargin);
        if(oldGear != gear)
            Game.hudDirty |= 0x100;
        Game.updateTrack(index);
        int curveOffset = -Game.segmentCurve[Game.player.index] * 3;
        // Outside a drift, cameraMode 1 and 3 sway toward three times the player's curve, 2 and 4
        // sway back to 0, and any other mode eases the sway to 0.
        if(driftDirection == 0)
        {
            if(Game.cameraMode == 1)
            {
                Game.cameraSway -= Tuning.cameraSwayStep;
                if(Game.cameraSway <= curveOffset)
                    Game.cameraSway = curveOffset;
            } else
            if(Game.cameraMode == 2)
            {
                Game.cameraSway += Tuning.cameraSwayStep << 1;
                if(Game.cameraSway >= 0)
                    Game.cameraSway = 0;
            } else
            if(Game.cameraMode == 3)
            {
                Game.cameraSway += Tuning.cameraSwayStep;
                if(Game.cameraSway >= curveOffset)
                    Game.cameraSway = curveOffset;
            } else
            if(Game.cameraMode == 4)
            {
                Game.cameraSway -= Tuning.cameraSwayStep << 1;
                if(Game.cameraSway <= 0)
                    Game.cameraSway = 0;
            } else
            if(Game.cameraSway > 0)
            {
                Game.cameraSway -= Tuning.cameraSwayStep;
                if(Game.cameraSway <= 0)
                    Game.cameraSway = 0;
            } else
            if(Game.cameraSway < 0)
            {
                Game.cameraSway += Tuning.cameraSwayStep;
                if(Game.cameraSway >= 0)
                    Game.cameraSway = 0;
            }
        } else
        {
            // During a drift, the camera sways only while the slide is exactly fullDriftOffset
            // from the camera and the matching steering key is held. Otherwise the sway eases
            // back to 0.
            int offsetFromCamera = bodyAngle - Game.cameraSteer;
            if(offsetFromCamera < 0)
                offsetFromCamera = -offsetFromCamera;
            if(leftKeyInput == 1 && offsetFromCamera == Tuning.fullDriftOffset)
            {
                Game.cameraSway -= Tuning.driftSwayStep;
                if(Game.cameraSway < -Tuning.driftSwayMax)
                    Game.cameraSway = -Tuning.driftSwayMax;
            } else
            if(rightKeyInput == 1 && offsetFromCamera == Tuning.fullDriftOffset)
            {
                Game.cameraSway += Tuning.driftSwayStep;
                if(Game.cameraSway > Tuning.driftSwayMax)
                    Game.cameraSway = Tuning.driftSwayMax;
            } else
            if(Game.cameraSway > 0)
            {
                Game.cameraSway -= Tuning.driftSwayStep;
                if(Game.cameraSway <= 0)
                    Game.cameraSway = 0;
            } else
            if(Game.cameraSway < 0)
            {
                Game.cameraSway += Tuning.driftSwayStep;
                if(Game.cameraSway >= 0)
                    Game.cameraSway = 0;
            }
        }
        Game.cameraHeading = Game.cameraSteer + Game.cameraSway;
        int slideOffset = bodyAngle - Game.cameraSteer;
        prevAnimState = animState;
        animState = 0;
        if(slideOffset <= -Tuning.leanThreshold4)
            animState = -4;
        else
        if(slideOffset <= -Tuning.leanThreshold3)
            animState = -3;
        else
        if(slideOffset <= -Tuning.leanThreshold2)
            animState = -2;
        else
        if(slideOffset <= -Tuning.leanThreshold1)
            animState = -1;
        else
        if(slideOffset >= Tuning.leanThreshold4)
            animState = 4;
        else
        if(slideOffset >= Tuning.leanThreshold3)
            animState = 3;
        else
        if(slideOffset >= Tuning.leanThreshold2)
            animState = 2;
        else
        if(slideOffset >= Tuning.leanThreshold1)
            animState = 1;
        // lean changes by at most one step per tick
        if(animState < prevAnimState)
            animState = prevAnimState - 1;
        else
        if(animState > prevAnimState)
            animState = prevAnimState + 1;
        if(hasSecondSlot && effectTimer > 0)
            animState = 0;
        int maxLean = 3;
        if(driftDirection == -1 || driftDirection == 1)
            maxLean = 4;
        if(animState > maxLean)
            animState = maxLean;
        if(animState < -maxLean)
            animState = -maxLean;
        if(landed)
        {
            int force = 0;
            if((force = (peakHeight << 12) / 300) > Game.speedScale)
                force = Game.speedScale;
            Game.vibrate(Tuning.impactVibeBase + (Tuning.impactVibeScale * force >> 12), 0, 1, (force * 6) >> 12);
            Game.playSound(31, false, false);
            if(!crashed)
            {
                Game.trigger(3);
                crashLock = Params.crashLockTime;
            }
        }
        if(stillOnGround)
        {
            int surfaceType = 2;
            if(offRoad != 0)
                surfaceType = Game.terrainType(offRoadSide, index, 3);
            if(surfaceType == 2)
                updatePuffs(dt, Params.exhaustPuffLife, 1, speed > 0 && (recoveryTimer > Params.recoveryTime - Params.recoveryWindow || animState == 0 && desiredSpeed < speed >> 1));
            else
                updatePuffs(dt, Params.exhaustPuffLife, 1, speed > 0);
        } else
        {
            clearPuffs();
        }
        if(!crashed)
            updateControls();
        int bound = boundsTable[5 - animState];
        int edge = posX + bound;
        boolean mirrored = Game.isMirrored(Game.mirrorOption);
        if(mode != 1 && (edge < 0 && mirrored || edge > 0 && !mirrored) && (edgeWarningTimer -= dt) < 0)
        {
            edgeWarningTimer += Tuning.edgeWarningInterval;
            Game.trigger(2);
        }
        int drawX = projectedX;
        int drawY = projectedY;
        if(Game.backBuffer != null)
        {
            int pixels[] = Game.pixels;
            if(index != lastRow && phaseState >= 3 && hintTimer < 0 && speed > topGearSpeed / 4)
            {
                phaseState = 0;
                hintTimer = Game.segmentBend[index] ? Params.longHintDelay : Params.shortHintDelay;
            }
            Sprite sprite = bodySprite;
            sprite.draw(pixels, 4, drawX, drawY, 0, false);
            phaseState++;
        }
        if(speed > 0 && jumpHeight != 0)
            updateShake(dt);
        if(driftDirection == 0 && driftSoundOn)
        {
            Game.stopSound(21);
            driftSoundOn = false;
        }
        if(offRoad != 0 && !movingOffRoad && offRoadSoundOn)
        {
            Game.stopSound(20);
            offRoadSoundOn = false;
        }
    }

    private void updateControls()
    {
        // A nitro press is a one-shot request: one that could not fire this tick is dropped, not
        // kept for a later tick. Touch steering and braking are held states and stay set.
        Game.nitroRequested = false;
    }


    final void updateShake(int dt) {
        // Returning without adding to shakeTimer keeps it at or below zero, so the next call
        // decides again.
        if ((shakeTimer -= dt) <= 0) {
            // Speed as a percent of topGearSpeed; speed 50 and topGearSpeed 200 give
            // 25, which picks step 0.
            int speedPercent = this.speed * 100 / this.topGearSpeed;
            if (Game.stageId == 31) {
                shakeTimer += 327;
                shakeOffset = Game.random(0, 2);
                Game.random(0, 2);
                return;
            }
            if (this.offRoad != 0 && this.mode != 0 && this.jumpHeight == 0 && this.speed > 0) {
                shakeTimer += 327;
                shakeOffset = Game.random(0, 2);
                Game.random(0, 2);
                return;
            }
            if (speedPercent <= 10 && this.mode < 3) {
                shakeOffset = 0;
                return;
            }
            int speedStep = speedPercent <= 40 ? 0 : speedPercent <= 70 ? 1 : 2;
            int stepIndex = this.mode >= 3 ? 2 : speedStep;
            shakeTimer += Game.cooldownSteps[stepIndex];
            shakeOffset = Game.random(-1, 2);
        }
    }

    private void updatePhysics(int dt) {
        int headingAngle;
        int prevPitch;
        int spanStart;
        int nitroAccelBonus;
        if (Game.heldKey != -1) {
            this.movingOffRoad = false;
        }
        this.lastPosX = this.posX;
        this.lastPosY = this.posY;
        this.lastRow = this.index;
        this.lastLap = this.currentLap;
        int coastTerrainCut = 0;
        if (this.offRoad != 0) {
            switch (Game.terrainType(this.offRoadSide, this.index, 3)) {
                case 0:
                    coastTerrainCut = 20;
                    break;
                case 1:
                    coastTerrainCut = 30;
                    break;
                case 2:
                    coastTerrainCut = 0;
                    break;
                case 5:
                    coastTerrainCut = 40;
            }
        }
        // brakeDecel 1000 with a 20 percent terrain cut and flat pitch gives 800.
        int coastRate = this.brakeDecel * (100 - coastTerrainCut) / 100 * (100 + (360 * Game.segmentPitch[this.index] >> 11 << 2)) / 100;
        int accelTerrainCut = 0;
        if (this.offRoad != 0) {
            switch (Game.terrainType(this.offRoadSide, this.index, 3)) {
                case 0:
                    accelTerrainCut = 10;
                    break;
                case 1:
                    accelTerrainCut = 20;
                    break;
                case 2:
                    accelTerrainCut = 0;
                    break;
                case 5:
                    accelTerrainCut = -50;
            }
        }
        if (this.mode == 3) {
            nitroAccelBonus = Game.itemStat(3, 9);
        } else if (this.mode == 4) {
            nitroAccelBonus = Game.itemStat(4, 9);
        } else if (this.mode == 5) {
            nitroAccelBonus = Game.itemStat(5, 9);
        } else if (this.mode == 6) {
            nitroAccelBonus = Game.itemStat(6, 9);
        } else if (this.mode == 7) {
            nitroAccelBonus = Game.statScale * Game.itemStat(7, 9) + 2048 >> 12;
        } else {
            nitroAccelBonus = 0;
        }
        // gear of 0 or 1 starts the span at 0 and never reads gearSpeeds[0] as a lower bound.
        spanStart = this.gear <= 1 ? 0 : this.gearSpeeds[this.gear - 1];
        // Span 4000 minus 1000, gearTimes 30 and accelTerrainCut 10 give 3000 * 90 / 3000 = 90.
        int accelRate = (this.gearSpeeds[this.gear] - spanStart) * (100 - accelTerrainCut + nitroAccelBonus) / (this.gearTimes[this.gear] * 100);
        if (this.kind == 1 && this.mode >= 3) {
            if (Game.difficulty == 2) {
                accelRate += accelRate >> 2;
            } else {
                // Scales with standings.length - rank - 1; with 8 entries and rank 5, accelRate
                // triples.
                accelRate += accelRate * (Game.standings.length - this.rank - 1);
            }
        }
        if (this.kind == 1 || this.kind == 3) {
            if (this.crashed && this.mode5TopSpeed < Session.crashStopSpeed) {
                this.desiredSpeed = 0;
                this.speed = 0;
            }
            coastRate = coastRate * this.baseSkill / 100;
        }
        if (Game.segmentCurve[this.index] != 0 && (this.kind == 0 && this.driftDirection == 0 && (Game.segmentCurve[this.index] > 0 && this.steerDirection < 0 || Game.segmentCurve[this.index] < 0 && this.steerDirection > 0) || this.kind == 1 || this.kind == 2 || this.kind == 3) && this.speed >= Physics.minSpeed) {
            this.desiredSpeed = this.speed - (this.speed / 100 >> 3);
            if (this.desiredSpeed < Physics.minSpeed) {
                this.desiredSpeed = Physics.minSpeed;
            }
        }
        if (this.desiredSpeed == 0) {
            // Coasting loses coastRate * dt in 12-bit fixed point, only half of it unless drifting;
            // mode 1 does not decay.
            this.delta = this.driftDirection != 0 ? -(coastRate * dt + 2048 >> 12) : -(coastRate * dt + 2048 >> 12 >> 1);
            if (this.mode == 1) {
                this.delta = 0;
            }
            this.speed += this.delta;
            if (this.kind != 0 && this.speed > this.topGearSpeed) {
                this.speed = this.topGearSpeed;
            }
            if (this.speed < 0) {
                this.speed = 0;
            }
        } else if (this.desiredSpeed < this.speed) {
            this.delta = dt * accelRate;
            if (this.kind == 1) {
                this.speed -= this.delta << 3;
            } else {
                if (Game.segmentCurve[this.index] != 0 && this.driftDirection == 0) {
                    if (this.kind == 0 && Game.segmentCurve[this.index] > 0 && this.steerDirection < 0 || Game.segmentCurve[this.index] < 0 && this.steerDirection > 0) {
                        this.speed -= this.delta + (this.delta >> 1) + (this.delta >> 2);
                    } else {
                        this.speed -= this.delta;
                    }
                } else {
                    this.speed -= (this.delta >> 1) + (this.delta >> 2);
                }
            }
            if (this.speed < this.desiredSpeed) {
                this.speed = this.desiredSpeed;
            }
        } else {
            if (this.speed == 0 && this.mode != 1 && this.kind == 0) {
                Game.playSound(19, false, false);
            }
            if (driftCooldownTimer > 0) {
                driftCooldownTimer -= dt;
            }
            this.speed += dt * accelRate;
            if (this.speed > this.desiredSpeed) {
                this.speed = this.desiredSpeed;
            }
        }
        // Speed above the cap only counts for a third.
        int effectiveSpeed = this.speed > (250 << 12) * 10 / 36 ? (250 << 12) * 10 / 36 + (this.speed - (250 << 12) * 10 / 36) / 3 : this.speed;
        if (this.kind == 0) {
            headingAngle = this.heading;
            // The product is taken in long so effectiveSpeed * dt cannot overflow before the 12-bit
            // shift.
            this.forwardStep = (int) ((long) effectiveSpeed * dt + 2048L >> 12) / (10 * Game.speedScale / 1024);
            int sinHeading = Game.sin(headingAngle < 0 ? headingAngle + Game.angleFull : headingAngle);
            int travel = this.forwardStep;
            int sideStep = (int) ((long) sinHeading * travel + 2048L >> 12);
            if (this.driftDirection != 0 && this.heading != 0) {
                // A drifting turn uses a fixed sideways step of 17066, or 5688 at heading ±2,
                // signed by heading.
                int driftSideStep = (int) ((long) 17066 * dt + 2048L >> 12) / (10 * Game.speedScale / 1024);
                if (this.heading == 2 || this.heading == -2) {
                    driftSideStep = (int) ((long) 5688 * dt + 2048L >> 12) / (10 * Game.speedScale / 1024);
                }
                sideStep = this.heading > 0 ? driftSideStep : -driftSideStep;
            }
            // Sideways motion stops while crashLock is positive, and for the player while crashed.
            if (this.crashLock <= 0 && (this != Game.player || !this.crashed)) {
                this.posX += sideStep;
            }
            // Forward by sin(quarterTurn - heading); sideways (above) by sin(heading), shifted if negative.
            int n33 = Game.sin(Game.quarterTurn - headingAngle) * this.forwardStep + 2048 >> 12;
            if (this.driftDirection != 0) {
                n33 = this.forwardStep;
            }
            this.forwardStep = n33;
            prevPitch = Game.segmentPitch[this.index];
            this.moveForward(this.forwardStep);
            this.pitch = Game.segmentPitch[this.index];
        } else {
            headingAngle = this.heading;
            this.forwardStep = (int) ((long) effectiveSpeed * dt + 2048L >> 12) / (10 * Game.speedScale / 1024);
            int n33 = Game.sin(headingAngle < 0 ? headingAngle + Game.angleFull : headingAngle);
            int travel = this.forwardStep;
            int sideStep = (int) ((long) n33 * travel + 2048L >> 12);
            int forwardStep = Game.sin(Game.quarterTurn - headingAngle) * this.forwardStep + 2048 >> 12;
            if (this.kind != 3) {
                this.posX += sideStep;
            }
            prevPitch = Game.segmentPitch[this.index];
            this.moveForward(forwardStep);
            this.pitch = Game.segmentPitch[this.index];
        }
        this.landed = false;
        if (this.jumpHeight == 0) {
            // A pitch drop of more than 4 degrees under the car while moving launches it;
            // jumpHeight then holds the height above the road.
            if (prevPitch - this.pitch > 4 * Game.angleFull / 360 && this.forwardStep > 0) {
                this.verticalSpeed = Game.sin(prevPitch) * this.forwardStep / dt;
                this.jumpHeight = ((this.verticalSpeed + 2048 >> 12) * dt + 2048 >> 12) - (Game.sin(this.pitch) * this.posY + 2048 >> 12);
                this.peakHeight = this.jumpHeight;
                if (this.kind == 0 && this.hasSecondSlot) {
                    this.effectOn = true;
                    this.effectTimer = Session.launchEffectTime;
                }
            }
        } else {
            this.jumpHeight += (this.verticalSpeed + 2048 >> 12) * dt + 2048 >> 12;
            this.jumpHeight -= Game.sin(this.pitch) * this.forwardStep + 2048 >> 12;
            if (this.jumpHeight > this.peakHeight) {
                this.peakHeight = this.jumpHeight;
            }
            // Gravity takes 2200 * dt from the vertical speed every frame in the air.
            this.verticalSpeed -= 2200 * dt;
            if (this.jumpHeight <= 0) {
                this.landed = true;
                // A hard landing bounces back at a third of the impact speed, when crashed and
                // still moving or on flat road; jumpHeight 1 keeps it airborne.
                if (this.crashed && this.speed > 0 && this.verticalSpeed < -Game.speedScale * 1200) {
                    this.verticalSpeed = -(this.verticalSpeed / 3);
                    this.jumpHeight = 1;
                } else if (this.verticalSpeed < -Game.speedScale * 1200 && this.pitch == 0) {
                    this.verticalSpeed = -(this.verticalSpeed / 3);
                    this.jumpHeight = 1;
                } else {
                    this.verticalSpeed = 0;
                    this.jumpHeight = 0;
                }
                if (this.kind == 0 && this.hasSecondSlot) {
                    this.effectOn = false;
                    this.effectTimer = 0;
                }
            }
        }
        // Record contact with the left or right road edge.
        this.lastOffRoad = this.offRoad;
        this.offRoad = 0;
        int leftEdge = this.posX - this.boundsTable[5 + this.animState];
        int rightEdge = this.posX + this.boundsTable[5 - this.animState];
        // Wall bit 0 narrows the left side by shoulderWidth and bit 1 the right; offRoad 1 means
        // partly over the edge, 2 fully past it.
        if (leftEdge < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth) {
            this.offRoadSide = 1;
            this.offRoad = rightEdge < -Game.halfTrackWidth + (Game.laneFlags[this.index] & 1) * Game.laneWidth ? 2 : 1;
        }
        if (rightEdge > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth) {
            this.offRoadSide = 2;
            this.offRoad = leftEdge > Game.halfTrackWidth - (Game.laneFlags[this.index] >> 1 & 1) * Game.laneWidth ? 2 : 1;
        }
    }

    final int distanceTo(Racer racer) {
        return ((this.currentLap - racer.currentLap) * Game.segmentCount + (this.index - racer.index) << 10) + (this.posY - racer.posY);
    }

    private static int wrappedOffset(int segment, int segmentPos, int otherSegment, int otherSegmentPos) {
        int segmentGap = segment - otherSegment;
        if (Math.abs(segmentGap) > Game.segmentCount >> 1) {
            if (segmentGap > 0) {
                segmentGap -= Game.segmentCount;
            } else {
                segmentGap += Game.segmentCount;
            }
        }
        return (segmentGap << 10) + segmentPos - otherSegmentPos;
    }

    private int gearSpeedLimit() {
        int terrainCut = 0;
        if (this.offRoad != 0) {
            switch (Game.terrainType(this.offRoadSide, this.index, 3)) {
                case 0:
                    terrainCut = 0;
                    break;
                case 1:
                    terrainCut = 10;
                    break;
                case 2:
                    terrainCut = 0;
                    break;
                case 5:
                    terrainCut = 20;
            }
        }
        int limit = (this.mode > 0 ? this.gearSpeeds[this.gear] : 0) * (100 - terrainCut) / 100;
        return Math.min(limit, this.gearSpeeds[this.gear]);
    }
}
