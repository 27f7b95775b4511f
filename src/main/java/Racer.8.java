/**
 * Game entity representing a race participant (player or opponent).
 * Handles physics, acceleration, steering, drift, sprites, and state.
 */
final class Racer {

    boolean hasSecondSlot;
    Sprite bodySprite;
    short frameTable[][] = new short[12][];
    int kind;
    private int spriteIndex;
    int variant;
    private boolean visible;
    int boundsTable[];
    int topSpeed;
    int health;
    int attackCooldown;
    int thresholds[];
    int cooldown2;
    int state;
    int mode;
    int accumulator2;
    int count;
    int cap;
    int gridCol;
    int delay2;
    int queued;
    int desiredSpeed;
    private int delta;
    int heading;
    private int anchorX;
    private int lastFrame;
    int throttle;
    int boosted;
    private boolean isMoving;
    private boolean isDead;
    private long randomSeed;
    int index;
    private int lastRow;
    int posX;
    int posY;
    int posZ;
    int trackPos;
    int group;
    private int impactForce;
    int baseY;
    private int lastLap;
    int offset;
    int facing;
    private boolean reloading;
    private int lastIndex;
    int ammo;
    int maxHp;
    private boolean locked;
    int barValue;
    boolean dead2;
    private Racer target = null;
    int attackPower;
    int reloadTime;
    private int boost;
    int effectTimer;
    boolean effectOn;
    private int bulletX;
    private int bulletY;
    private int bulletLife;
    static int unitCount;
    int animState;
    private static int phaseState;
    private static int screenY;
    private static int prevAnimState;
    static int nextId;
    static int tickCount;
    static int minDistance;
    static int resetTimer;
    private static int hazardTime;
    static int barWidth;
    static int fastSpeed;
    public static int gameTime;
    public static int coinCount = 0;
    static boolean musicOn;
    private static int pairTable[][] = {
        {4, 128},
        {256, 514},
        {2, 256},
        {128, 516},
        {4, 2},
        {256, 514},
        {2, 4},
        {128, 516}
    };
    static int flashTimer;
    private static boolean enabled = true;
    private static int scoreBonus = 0;
    private static int killBonus = 0;
    private static int lifeBonus = 0;
    private static int goldBonus = 0;
    private static int repairCount = 0;
    private static boolean isPaused;
    private static boolean isGameOver;

    private void tick(int dt)
    {
        // These static flags are shared by every Racer. They are resynced each tick from the
        // looping sound, so the start and stop calls below run only on a change.
        isPaused = SoundPlayer.isPlayerReady(0) && Game.loopingSound == 21;
        isGameOver = SoundPlayer.isPlayerReady(0) && Game.loopingSound == 20;
        // A dead2 racer pins the countdown at 12000 every tick. Otherwise it runs down by frame
        // time and is zeroed outright above 200 km/h.
        if(dead2)
            coinCount = 12000;
        // locked tracks whether a racer with ammo set is moving. The check at the end of the
        // method uses it to stop sound 20 once the racer stands still.
        if(ammo != 0 && accumulator2 == 0)
            locked = false;
        if(ammo != 0 && accumulator2 != 0)
            locked = true;
        if(coinCount > 0)
        {
            coinCount -= Game.frameTime;
            // speeds are km/h converted to fixed-point m/s
            if(accumulator2 > (200 << 12) * 10 / 36)
                coinCount = 0;
        }
        if(accumulator2 > Tuning.rumbleSpeed)
        {
            tickCount -= dt;
            if(tickCount < 0)
            {
                // Adding the interval, rather than resetting, keeps the remainder, so the rumble
                // rate does not depend on dt.
                tickCount += Tuning.rumbleInterval;
                Game.trigger(accumulator2 <= Tuning.strongRumbleSpeed ? 0 : 1);
            }
        }
        if(barWidth > 0)
            barWidth -= dt;
        // After the race, the racer coasts and recentres and no input is read. The early return
        // skips everything below.
        if(Game.raceOver)
        {
            throttle = 0;
            effectTimer = 0;
            accumulator2 -= (Params.coastDecel * dt >> 12);
            if(accumulator2 < 0)
                accumulator2 = 0;
            desiredSpeed = accumulator2;
            updatePhysics(dt);
            unitCount += dt;
            // The recentring step per tick is 9102 * dt rounded, divided by 10 * speedScale /
            // 1024. With dt 4096 and speedScale 4096 that is 9102 / 40 = 227. posX is clamped at 0
            // so it never overshoots the centre.
            int recenterStep = accumulator2 == 0 ? 0 : (int)((long)9102 * dt + 2048L >> 12) / (10 * Game.speedScale / 1024);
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
            if(!dead2)
            {
                if(baseY <= Game.lapLimit && Game.gameMode == 8)
                {
                    mode = 0;
                    animState = 0;
                    resetSlots();
                } else
                {
                    mode = 0;
                    if(accumulator2 > (60 << 12) * 10 / 36)
                    {
                        if(!hasSecondSlot && animState == 0)
                        {
                            // unitCount accumulates dt. The lean starts after 1228 units and then
                            // steps every 819 units.
                            if(unitCount > 1228)
                            {
                                int playerSlot = Game.player.index;
                                int total = 0;
                                for(int seg = playerSlot; seg < playerSlot + 5; seg++)
                                    total += Game.segmentCurve[seg];

                                // A positive curve sum over the next five segments leans the racer
                                // to -2, and a negative or zero sum leans it to 2.
                                if(total > 0)
                                    animState = -2;
                                else
                                    animState = 2;
                                unitCount = 0;
                            }
                        } else
                        if(unitCount > 819)
                        {
                            unitCount = 0;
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
                        if(group == 0)
                            updateSlots(dt, Params.exhaustRate, 1, animState != 0 || resetTimer > Params.recoveryTime - Params.recoveryWindow);
                    } else
                    {
                        resetSlots();
                    }
                }
            }
            if(accumulator2 == 0)
                cooldown2 = 1;
            else
            {
                if(cooldown2 <= 0)
                    cooldown2 = 1;
                // Gear selection walks cooldown2 one step at a time from last tick's gear. It
                // moves up while speed reaches thresholds[cooldown2] and down while speed is below
                // thresholds[cooldown2 - 1]. The result stays between 1 and thresholds.length - 1,
                // so a large speed change is still followed within one tick. A non-positive gear
                // restarts from 1.
                for(; cooldown2 < thresholds.length - 1 && accumulator2 >= thresholds[cooldown2]; cooldown2++);
                for(; cooldown2 > 1 && accumulator2 < thresholds[cooldown2 - 1]; cooldown2--);
            }
            if(Game.driftDisplayTimer > 0)
            {
                Game.driftDisplayTimer = 0;
                Game.trigger(4);
                Game.driftScore = 0;
            }
            if(attackPower > 0)
            {
                boost += Game.frameTime;
                attackPower -= dt;
                Game.nitro -= Game.frameTime * reloadTime;
            }
            // Nothing in this method sets enabled back, so sound 34 plays on the first finishing
            // tick only.
            if(enabled && !Game.silent)
            {
                Game.playSound(34, false, false);
                enabled = false;
            }
            return;
        }
        if(phaseState >= 3 && screenY >= 0)
            screenY -= Game.frameTime;
        boolean controlled = group == 0;
        scoreBonus = Game.isKeyDown(Game.brakeKey) ? 1 : 0;
        scoreBonus = Game.brakeTouched ? 1 : 0;
        killBonus = Game.isKeyDown(Game.keyLeft) ? 1 : 0;
        goldBonus = Game.leftTouched ? 1 : 0;
        lifeBonus = Game.isKeyDown(Game.keyRight) ? 1 : 0;
        repairCount = Game.rightTouched ? 1 : 0;
        if(bulletLife <= Params.steerLockTime && bulletLife > 0 && (killBonus > 0 || goldBonus > 0 || lifeBonus > 0) || repairCount > 0)
            bulletLife = 0;
        bulletLife = decay(bulletLife, dt);
        bulletX = decay(bulletX, dt);
        bulletY = decay(bulletY, dt);
        // Opposite steering inputs held together cancel all steering for this tick.
        if(killBonus != 0 && lifeBonus != 0 || goldBonus != 0 && repairCount != 0)
        {
            killBonus = 0;
            lifeBonus = 0;
            goldBonus = 0;
            repairCount = 0;
        }
        // bulletX is the crash lock set on impact; while it runs, all input is dropped.
        if(bulletX > 0 || mode == 1 || Game.raceOver)
        {
            scoreBonus = 0;
            killBonus = 0;
            goldBonus = 0;
            lifeBonus = 0;
            repairCount = 0;
            if(mode == 1 || Game.raceOver)
                scoreBonus = 0;
        }
        // bulletY is the brake lock set when braking ends a drift. It blocks braking and nitro
        // requests.
        if(bulletY > 0)
        {
            scoreBonus = 0;
            Game.nitroRequested = false;
            Game.brakeTouched = false;
        }
        if(dead2 && barValue < Params.autoBrakeTime)
            scoreBonus = 1;
        // randomSeed measures how long steering has been held. A fresh press restarts it, and a
        // drift needs it to exceed entryDelay.
        if(Game.isKeyPressed(Game.keyLeft) || Game.isKeyPressed(Game.keyRight))
            randomSeed = 0L;
        if(killBonus > 0 || lifeBonus > 0 || goldBonus > 0 || repairCount > 0)
            randomSeed += dt;
        if(boosted == 0)
        {
            int entryDelay = 0;
            if(Game.quickDrift)
                entryDelay = 1500;
            else
                entryDelay = 2000;
            if(hasSecondSlot)
                entryDelay = 1250;
            if(Game.driftEnabled && accumulator2 >= Tuning.minDriftSpeed && group == 0 && randomSeed > (long)entryDelay && Game.segmentCurve[index] != 0)
            {
                // A drift starts only when steering into the curve: left input on a positive
                // curve, or right input on a negative one.
                if((killBonus > 0 || goldBonus > 0) && Game.segmentCurve[index] > 0)
                {
                    boosted = -1;
                    isMoving = true;
                    isDead = false;
                    heading = 0;
                } else
                if((lifeBonus > 0 || repairCount > 0) && Game.segmentCurve[index] < 0)
                {
                    boosted = 1;
                    isMoving = true;
                    isDead = false;
                    heading = 0;
                }
                if(boosted != 0)
                {
                    if(Game.tutorialFlags[3] == 0 && fastSpeed == -1)
                        fastSpeed = 0;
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
        if(musicOn || accumulator2 < Tuning.minDriftSpeed || dead2 || boosted != 0 && Game.segmentCurve[index] == 0 || boosted == -1 && Game.segmentCurve[index] < 0 || boosted == 1 && Game.segmentCurve[index] > 0)
        {
            // The drift ends on low speed, a straight segment, a curve that has changed direction,
            // or dead2.
            boosted = 0;
            isMoving = false;
            isDead = false;
            heading = anchorX = 0;
            hazardTime = Params.driftCooldown;
            fastSpeed = -1;
            randomSeed = 0L;
            musicOn = false;
            if(isPaused)
            {
                Game.stopSound(21);
                isPaused = false;
            }
        }
        if(boosted != 0)
        {
            if(!isPaused)
            {
                Game.playSound(21, false, false);
                isPaused = true;
            }
            // The drift score grows by a fixed 8 per tick, not by elapsed time.
            Game.driftScore += 8;
            if(Game.gameMode == 4)
            {
                Game.driftTime += Game.frameTime;
                if(Game.driftScore > 4000)
                {
                    String s = Game.getText(1095);
                    // The message is only reassigned when it changes, so messageTimer is not
                    // restarted every tick.
                    if(!Game.message.equals(s))
                    {
                        Game.message = s;
                        Game.messageTimer = 30;
                    }
                } else
                if(Game.driftScore > 2500)
                {
                    String s1 = Game.getText(1094);
                    if(!Game.message.equals(s1))
                    {
                        Game.message = s1;
                        Game.messageTimer = 30;
                    }
                } else
                if(Game.driftScore > 1000)
                {
                    String s2 = Game.getText(1093);
                    if(!Game.message.equals(s2))
                    {
                        Game.message = s2;
                        Game.messageTimer = 30;
                    }
                }
            }
            minDistance -= dt;
            if(minDistance < 0)
            {
                // Smoke puffs use the same remainder-keeping interval timer as the rumble.
                minDistance += Tuning.smokeInterval;
                if(Game.player.mode != 6)
                    Game.spawnEffect(Effects.smoke);
            }
        }
        // lastFrame is the steering direction: -1, 0 or 1. Any steering input cancels a running
        // effectTimer.
        if(killBonus > 0 || goldBonus > 0)
        {
            lastFrame = -1;
            if(effectTimer > 0)
                effectTimer = 0;
        } else
        if(lifeBonus > 0 || repairCount > 0)
        {
            lastFrame = 1;
            if(effectTimer > 0)
                effectTimer = 0;
        } else
        {
            lastFrame = 0;
        }
        int surfacePenalty = 0;
        if(ammo != 0)
            switch(Game.terrainType(maxHp, index, 3))
            {
            default:
                break;

            case 0: // '\0'
            case 1: // '\001'
                surfacePenalty = 5;
                break;

            case 2: // '\002'
                surfacePenalty = 0;
                break;

            case 5: // '\005'
                surfacePenalty = 10;
                break;
            }
        // Grip after the surface penalty is doubled, scaled by dt with rounding (+2048 >> 12),
        // then halved. For example, health 1000 with penalty 5 and dt 410: 950 << 1 = 1900, then
        // (1900 * 410 + 2048) >> 12 = 190, then >> 1 = 95.
        int steerRate = (int)((long)((health * (100 - surfacePenalty)) / 100 << 1) * dt + 2048L >> 12) >> 1;
        if(boosted != 0)
            steerRate <<= 1;
        int steerStep = lastFrame * steerRate;
        // With no steering or no speed, anchorX closes half the gap to heading each tick, and the
        // camera moves by the same amount. Because >> rounds toward negative infinity, a gap of -1
        // closes fully but a gap of +1 stays.
        if(boosted == 0 && (steerStep == 0 || accumulator2 == 0))
        {
            int diff = heading - anchorX;
            anchorX += diff >> 1;
            Game.cameraX += diff >> 1;
            randomSeed = 0L;
        } else
        {
            // Holding still or entering a drift keeps the recovery timer topped up.
            if(steerStep == 0 || isMoving)
                resetTimer = Params.recoveryTime;
            if(boosted != 0)
            {
                // Drift steering. While isMoving is set, the slide angle grows by a full
                // driftSteerStep until it passes min(|curve|, maxDriftAngle). After that the
                // player trims it in quarter steps. The right-curve branch below mirrors this with
                // the signs flipped.
                int curve = 0;
                if((curve = Game.segmentCurve[index]) < 0)
                {
                    if(isMoving)
                    {
                        int limit = -curve >= Tuning.maxDriftAngle ? Tuning.maxDriftAngle : -curve;
                        if(anchorX > limit)
                        {
                            anchorX = limit;
                            isMoving = false;
                        } else
                        {
                            anchorX += Tuning.driftSteerStep;
                        }
                    } else
                    {
                        // If the slide is wider than the next segment's curve needs, it is eased
                        // back in half steps and clamped to that curve. isDead then stays set, so
                        // player trimming is ignored until a new drift starts or the drift ends.
                        int nextCurve = -Game.segmentCurve[(index + 1) % Game.segmentCount];
                        if(anchorX > nextCurve)
                        {
                            isDead = true;
                            anchorX -= Tuning.driftSteerStep >> 1;
                            if(anchorX < nextCurve)
                                anchorX = nextCurve;
                        } else
                        if(!isDead)
                        {
                            // heading records the trim for this tick: 2 means no input, -1 means
                            // counter-steer (held at minDriftAngle at most), and 1 means steering
                            // into the slide (a half step outward in total).
                            heading = 2;
                            if(killBonus == 1 || goldBonus == 1)
                            {
                                anchorX -= Tuning.driftSteerStep >> 2;
                                if(anchorX < Tuning.minDriftAngle)
                                    anchorX = Tuning.minDriftAngle;
                                heading = -1;
                            } else
                            {
                                if(lifeBonus == 1 || repairCount == 1)
                                {
                                    anchorX += Tuning.driftSteerStep >> 2;
                                    heading = 1;
                                }
                                anchorX += Tuning.driftSteerStep >> 2;
                                if(anchorX > Tuning.maxDriftAngle)
                                    anchorX = Tuning.maxDriftAngle;
                            }
                        }
                    }
                } else
                if(curve > 0)
                {
                    if(isMoving)
                    {
                        int limit = curve >= Tuning.maxDriftAngle ? Tuning.maxDriftAngle : curve;
                        if(anchorX < -limit)
                        {
                            anchorX = -limit;
                            isMoving = false;
                        } else
                        {
                            anchorX -= Tuning.driftSteerStep;
                        }
                    } else
                    {
                        int nextCurve = -Game.segmentCurve[(index + 1) % Game.segmentCount];
                        if(anchorX < nextCurve)
                        {
                            isDead = true;
                            anchorX += Tuning.driftSteerStep >> 1;
                            if(anchorX > nextCurve)
                                anchorX = nextCurve;
                        } else
                        if(!isDead)
                        {
                            heading = -2;
                            if(lifeBonus == 1 || repairCount == 1)
                            {
                                anchorX += Tuning.driftSteerStep >> 2;
                                if(anchorX > -Tuning.minDriftAngle)
                                    anchorX = -Tuning.minDriftAngle;
                                heading = 1;
                            } else
                            {
                                if(killBonus == 1 || goldBonus == 1)
                                {
                                    anchorX -= Tuning.driftSteerStep >> 2;
                                    heading = -1;
                                }
                                anchorX -= Tuning.driftSteerStep >> 2;
                                if(anchorX < -Tuning.maxDriftAngle)
                                    anchorX = -Tuning.maxDriftAngle;
                            }
                        }
                    }
                }
            } else
            {
                anchorX += steerStep;
                heading += steerStep;
                // 120 km/h gives 491520 * 10 / 36 = 136533, and 300 km/h gives 341333, both in
                // 12-bit fixed point.
                int lowSpeed = (120 << 12) * 10 / 36;
                int highSpeed = (300 << 12) * 10 / 36;
                int limit = 0;
                // The limit falls linearly from steerLimitLow at 120 km/h to steerLimitLow -
                // steerLimitRange at 300 km/h. Below 120 km/h the speed term is negative, so the
                // limit rises above steerLimitLow.
                if(accumulator2 > highSpeed)
                    limit = Tuning.steerLimitHigh;
                else
                    limit = Tuning.steerLimitLow - (Tuning.steerLimitRange * (accumulator2 - lowSpeed)) / (highSpeed - lowSpeed);
                // Clamp to [-limit, limit].
                heading = heading >= -limit ? heading <= limit ? heading : limit : -limit;
                anchorX = anchorX >= -limit ? anchorX <= limit ? anchorX : limit : -limit;
            }
        }
        // The nitro burn drains Game.nitro by reloadTime per unit of frame time until attackPower
        // runs out.
        if(attackPower > 0)
        {
            boost += Game.frameTime;
            attackPower -= dt;
            Game.nitro -= Game.frameTime * reloadTime;
        }
        if(hasSecondSlot && effectTimer >= 0)
        {
            effectTimer -= dt;
            if(effectTimer <= 0)
                effectOn = false;
        }
        if((Game.gameMode == 1 || Game.gameMode == 4 || Game.gameMode == 3 || Game.gameMode == 8) && mode == 1 && index >= 0 && baseY == 1)
        {
            mode = 2;
            Game.nitroHint = 1;
            Game.nitroBlink = false;
        }
        if(!Game.timingPressed)
        {
            if(!dead2 && mode != 1 && (Game.gameMode != 9 || Game.raceStarted))
                if(Game.nitroRequested && cooldown2 != 0)
                {
                    Racer instance = this;
                    int fuel_level = Game.itemStat(3, 5) << 12;
                    int light_level = Game.itemStat(4, 5) << 12;
                    int full_level = Game.itemStat(5, 5) << 12;
                    int fuel = Game.nitro;
                    // The fuel still needed for the burn that is running is charged before any new
                    // level is checked. Game.nitro is only written back when a level actually
                    // fires.
                    if(instance.attackPower > 0)
                        fuel -= (instance.attackPower * 1000 >> 12) * instance.reloadTime;
                    // Level order: a full tank gives kind 6; otherwise level 3 needs no burn in
                    // progress, and levels 4 and 5 only chain from mode 3 and mode 4. The request
                    // is consumed even when nothing fires.
                    if(fuel == Game.nitroFull)
                    {
                        Game.nitro = fuel;
                        instance.setKind(6);
                    } else
                    if(fuel >= fuel_level && instance.attackPower <= 0)
                    {
                        Game.nitro = fuel;
                        Game.nitroCount++;
                        instance.setKind(3);
                    } else
                    if(fuel >= light_level && instance.mode == 3)
                    {
                        Game.nitro = fuel;
                        Game.nitroCount++;
                        instance.setKind(4);
                    } else
                    if(fuel >= full_level && instance.mode == 4)
                    {
                        Game.nitro = fuel;
                        Game.nitroCount++;
                        instance.setKind(5);
                    }
                    Game.nitroRequested = false;
                } else
                if(attackPower <= 0)
                {
                    // When a burn ends in mode 6, 1000 points are awarded and counted as a perfect
                    // nitro.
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
            Racer instance1 = this;
            int span = Layout.panelWidth - Layout.halfWidth;
            int aimPercent = Game.getSetting(5);
            int tolerance = Game.getSetting(6);
            // Error is the distance between the marker and the aim point, both measured from
            // halfWidth, taken as a percentage of the span.
            int error = Math.abs(aimPercent * span / 100 - (Game.markerX - Layout.halfWidth));
            int errorPercent = (error * 100) / span;
            // timingBonus falls linearly from 4096 at zero error to 0 at the tolerance. For
            // example, tolerance 20 and errorPercent 5 give 4096 - (5 << 12) / 20 = 3072.
            if(errorPercent < tolerance)
            {
                Game.timingBonus = 4096 - ((errorPercent << 12) / tolerance);
                instance1.setKind(7);
            }
            Game.timingPressed = false;
        }
        // The gear is captured before braking so that a gear change can flag the HUD afterwards.
        int oldGear = cooldown2;
        if(scoreBonus > 0)
            if(boosted != 0)
            {
                // Braking during a drift ends the drift and cancels any nitro mode above 2.
                bulletY = Params.brakeLockTime;
                boosted = 0;
                if(mode > 2)
                {
                    mode = 2;
                    attackPower = 0;
                    effectTimer = 0;
                    effectOn = false;
                }
            } else
            {
                if(mode > 2)
                {
                    attackPower = 0;
                    effectTimer = 0;
                    effectOn = false;
                }
                if(mode != 0)
                {
                    if((Game.brakeTouched || Game.reverseTouched) && Game.player.accumulator2 > 0 && !Game.silent)
                        Game.playSound(34, false, false);
                    resetTimer = Params.recoveryTime;
                    mode = 0;
                }
            }
        if(accumulator2 == 0)
            cooldown2 = 1;
        else
        {
            if(cooldown2 <= 0)
                cooldown2 = 1;
            for(; cooldown2 < thresholds.length - 1 && accumulator2 >= thresholds[cooldown2]; cooldown2++);
            for(; cooldown2 > 1 && accumulator2 < thresholds[cooldown2 - 1]; cooldown2--);
        }
        // Uncontrolled racers keep their current speed. In nitro modes 3 to 7, the top threshold
        // is swapped for that mode's own top value.
        if(!controlled && !dead2)
            desiredSpeed = accumulator2;
        else
        if(mode >= 2)
        {
            desiredSpeed = clampedLimit();
            if(mode == 3)
                desiredSpeed = (desiredSpeed + count) - thresholds[thresholds.length - 1];
            else
            if(mode == 4)
                desiredSpeed = (desiredSpeed + cap) - thresholds[thresholds.length - 1];
            else
            if(mode == 5)
                desiredSpeed = (desiredSpeed + gridCol) - thresholds[thresholds.length - 1];
            else
            if(mode == 6)
                desiredSpeed = (desiredSpeed + delay2) - thresholds[thresholds.length - 1];
            else
            if(mode == 7)
                desiredSpeed = (desiredSpeed + queued) - thresholds[thresholds.length - 1];
        } else
        {
            desiredSpeed = 0;
        }
        if(ammo != 0 && mode != 0 && mode != 5 && controlled)
        {
            int slowdown = Game.terrainType(maxHp, index, 2);
            // Surface slowdown is a percentage; ammo 1 applies half of it.
            if(ammo == 1)
                desiredSpeed = (desiredSpeed * (100 - slowdown / 2)) / 100;
            else
                desiredSpeed = (desiredSpeed * (100 - slowdown)) / 100;
            updateCooldown(dt);
        }
        if(mode > 0 && accumulator2 == 0)
            resetTimer = Params.recoveryTime;
        // The recovery timer is frozen while drifting and dropped at once at low speed in modes 0
        // and 1.
        if(resetTimer > 0)
        {
            if(boosted == 0)
                resetTimer -= dt;
            if(mode < 2 && accumulator2 < (50 << 12) * 10 / 36)
                resetTimer = 0;
        }
        if(!Game.raceOver && Game.gameMode == 2)
        {
            Game.prevDraftDistance = Game.draftDistance;
            Racer instance2 = null;
            for(int n = 0; n < Game.racers.length; n++)
            {
                if(Game.racers[n].kind != 1)
                    continue;
                instance2 = Game.racers[n];
                break;
            }

            // Draft state machine: entering the slipstream starts draftDelay; staying inside
            // counts it down and then activates the draft; an active draft accrues draftBonus;
            // leaving while active pays out. Only the first racer with kind 1 is measured.
            Game.draftDistance = distanceTo(instance2);
            if(Game.prevDraftDistance <= 0 && Game.draftDistance > 0)
                Game.draftDelay = Tuning.draftDelay;
            else
            if(Game.draftTimer > 0 && Game.draftDistance <= 0)
            {
                if(Game.draftTimer > 0)
                {
                    // The payout is rounded from 12-bit fixed point; for example, 10240 gives
                    // (10240 + 2048) >> 12 = 3.
                    int bonus = Game.draftBonus + 2048 >> 12;
                    Game.totalScore += bonus;
                    Game.stats[7][1] += bonus;
                    Game.showMessage((new StringBuffer()).append("+ ").append(bonus).toString(), 36, 112);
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
        if(lastLap != baseY)
            Game.hudDirty |= 1;
        boolean stillControlled = group == 0;
        if(accumulator2 > 0 && stillControlled)
        {
            if(ammo == 2)
            {
                spawnParticles(4, Params.boostEffectRate, false, 10);
                if(!isGameOver)
                {
                    Game.playSound(20, false, false);
                    isGameOver = true;
                }
            } else
            if(ammo == 1)
                spawnParticles(maxHp != 1 ? 3 : 2, Params.boostEffectRate, false, 10);
            else
            if(isGameOver)
            {
                Game.stopSound(20);
                isGameOver = false;
            }
        }
        // The flash timer only advances on every eighth frame.
        if(ammo == 2 && lastIndex != ammo && (Game.frameCounter & 7) == 0)
            if(flashTimer <= 0)
                flashTimer = Game.flashInterval;
            else
                flashTimer -= Game.frameTime;
        // The HUD speed is refreshed only when speed * 2, rounded to an integer, changes. delta is
        // this tick's speed change.
        int doubledSpeed = accumulator2 << 1;
        int doubledPrev = (accumulator2 - delta) << 1;
        if(doubledSpeed + 2048 >> 12 != doubledPrev + 2048 >> 12)
            Game.hudDirty |= 0x20;
        // posX is kept within the road half width plus the margin on both sides.
        if(posX >= Game.halfTrackWidth + Game.roadMargin)
            posX = Game.halfTrackWidth + Game.roadMargin;
        else
        if(posX <= -(Game.halfTrackWidth + Game.roadMargin))
            posX = -(Game.halfTrackWidth + Game.roadMargin);
        if(oldGear != cooldown2)
            Game.hudDirty |= 0x100;
        Game.updateTrack(index);
        int curveOffset = -Game.segmentCurve[Game.player.index] * 3;
        // Outside a drift, cameraMode 1 and 3 sway toward three times the player's curve, 2 and 4
        // sway back to 0, and any other mode eases the offset to 0.
        if(boosted == 0)
        {
            if(Game.cameraMode == 1)
            {
                Game.cameraOffset -= Tuning.cameraSwayStep;
                if(Game.cameraOffset <= curveOffset)
                    Game.cameraOffset = curveOffset;
            } else
            if(Game.cameraMode == 2)
            {
                Game.cameraOffset += Tuning.cameraSwayStep << 1;
                if(Game.cameraOffset >= 0)
                    Game.cameraOffset = 0;
            } else
            if(Game.cameraMode == 3)
            {
                Game.cameraOffset += Tuning.cameraSwayStep;
                if(Game.cameraOffset >= curveOffset)
                    Game.cameraOffset = curveOffset;
            } else
            if(Game.cameraMode == 4)
            {
                Game.cameraOffset -= Tuning.cameraSwayStep << 1;
                if(Game.cameraOffset <= 0)
                    Game.cameraOffset = 0;
            } else
            if(Game.cameraOffset > 0)
            {
                Game.cameraOffset -= Tuning.cameraSwayStep;
                if(Game.cameraOffset <= 0)
                    Game.cameraOffset = 0;
            } else
            if(Game.cameraOffset < 0)
            {
                Game.cameraOffset += Tuning.cameraSwayStep;
                if(Game.cameraOffset >= 0)
                    Game.cameraOffset = 0;
            }
        } else
        {
            // During a drift, the camera sways only while the slide is exactly fullDriftOffset
            // from the camera and the matching steering key is held. Otherwise the offset eases
            // back to 0.
            int offsetFromCamera = anchorX - Game.cameraX;
            if(offsetFromCamera < 0)
                offsetFromCamera = -offsetFromCamera;
            if(killBonus == 1 && offsetFromCamera == Tuning.fullDriftOffset)
            {
                Game.cameraOffset -= Tuning.driftSwayStep;
                if(Game.cameraOffset < -Tuning.driftSwayMax)
                    Game.cameraOffset = -Tuning.driftSwayMax;
            } else
            if(lifeBonus == 1 && offsetFromCamera == Tuning.fullDriftOffset)
            {
                Game.cameraOffset += Tuning.driftSwayStep;
                if(Game.cameraOffset > Tuning.driftSwayMax)
                    Game.cameraOffset = Tuning.driftSwayMax;
            } else
            if(Game.cameraOffset > 0)
            {
                Game.cameraOffset -= Tuning.driftSwayStep;
                if(Game.cameraOffset <= 0)
                    Game.cameraOffset = 0;
            } else
            if(Game.cameraOffset < 0)
            {
                Game.cameraOffset += Tuning.driftSwayStep;
                if(Game.cameraOffset >= 0)
                    Game.cameraOffset = 0;
            }
        }
        Game.cameraTarget = Game.cameraX + Game.cameraOffset;
        // Lean comes from the slide offset relative to the camera and changes by at most one step
        // per tick.
        int animate = anchorX - Game.cameraX;
        prevAnimState = animState;
        animState = 0;
        if(animate <= -Tuning.leanThreshold4)
            animState = -4;
        else
        if(animate <= -Tuning.leanThreshold3)
            animState = -3;
        else
        if(animate <= -Tuning.leanThreshold2)
            animState = -2;
        else
        if(animate <= -Tuning.leanThreshold1)
            animState = -1;
        else
        if(animate >= Tuning.leanThreshold4)
            animState = 4;
        else
        if(animate >= Tuning.leanThreshold3)
            animState = 3;
        else
        if(animate >= Tuning.leanThreshold2)
            animState = 2;
        else
        if(animate >= Tuning.leanThreshold1)
            animState = 1;
        // lean changes by at most one step per tick
        if(animState < prevAnimState)
            animState = prevAnimState - 1;
        else
        if(animState > prevAnimState)
            animState = prevAnimState + 1;
        if(hasSecondSlot && effectTimer > 0)
            animState = 0;
        // The lean is capped at 3, or at 4 while drifting.
        int maxLean = 3;
        if(boosted == -1 || boosted == 1)
            maxLean = 4;
        if(animState > maxLean)
            animState = maxLean;
        if(animState < -maxLean)
            animState = -maxLean;
        if(reloading)
        {
            int force = 0;
            // Impact force is scaled to 12-bit fixed point by /300 and capped at speedScale; for
            // example, 150 gives 2048.
            if((force = (impactForce << 12) / 300) > Game.speedScale)
                force = Game.speedScale;
            Game.vibrate(Tuning.impactVibeBase + (Tuning.impactVibeScale * force >> 12), 0, 1, (force * 6) >> 12);
            Game.playSound(31, false, false);
            if(!dead2)
            {
                Game.trigger(3);
                bulletX = Params.crashLockTime;
            }
        }
        if(stillControlled)
        {
            int exhaustMode = 2;
            if(ammo != 0)
                exhaustMode = Game.terrainType(maxHp, index, 3);
            if(exhaustMode == 2)
                updateSlots(dt, Params.exhaustRate, 1, accumulator2 > 0 && (resetTimer > Params.recoveryTime - Params.recoveryWindow || animState == 0 && desiredSpeed < accumulator2 >> 1));
            else
                updateSlots(dt, Params.exhaustRate, 1, accumulator2 > 0);
        } else
        {
            resetSlots();
        }
        if(!dead2)
            updateControls();
        // animState is clamped to -4..4 just above, so the index runs from 1 to 9, and boundsTable
        // needs at least 10 entries.
        int bound = boundsTable[5 - animState];
        int edge = posX + bound;
        boolean mirrored = Game.isMirrored(Game.mirrorOption);
        // Edge warnings repeat every edgeWarningInterval while the racer stays past the edge on
        // the side set by mirroring.
        if(mode != 1 && (edge < 0 && mirrored || edge > 0 && !mirrored) && (nextId -= dt) < 0)
        {
            nextId += Tuning.edgeWarningInterval;
            Game.trigger(2);
        }
        int drawX = offset;
        int drawY = facing;
        Racer instance3 = this;
        if(Game.backBuffer != null)
        {
            int pixels[] = Game.pixels;
            if(instance3.index != instance3.lastRow && phaseState >= 3 && screenY < 0 && instance3.accumulator2 > instance3.attackCooldown / 4)
            {
                phaseState = 0;
                screenY = Game.segmentFlags[instance3.index] ? Params.longHintDelay : Params.shortHintDelay;
            }
            Sprite sprite = instance3.bodySprite;
            sprite.draw(pixels, 4, drawX, drawY, 0, false);
            Game.backBuffer.getWidth();
            Game.backBuffer.getHeight();
            Game.backBuffer.getHeight();
            phaseState++;
        }
        if(accumulator2 > 0 && group != 0)
            updateCooldown(dt);
        // Looping sounds are stopped once a drift ends or once the racer on a surface stops
        // moving.
        if(boosted == 0 && isPaused)
        {
            Game.stopSound(21);
            isPaused = false;
        }
        if(ammo != 0 && !locked && isGameOver)
        {
            Game.stopSound(20);
            isGameOver = false;
        }
    }
}
