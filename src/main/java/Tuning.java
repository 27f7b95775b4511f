/**
 * Values the racers tune their play with. Ten of the names they read (doubleUnit, maxScale and
 * the like) are FixedPointConstants', and the angle shares are Geometry's. Timers are in the
 * racers' dt units (4096 = 1 s), speeds are km/h in 4096-based m/s, and angles are shares of
 * Game.angleFull.
 */
interface Tuning extends FixedPointConstants, Geometry {
    /**
     * The bar's stages are ordered: DrawTest sets crashBar just above firstCrashStage, then just
     * above this one.
     */
    final static int secondCrashStage = seventyOfDoubleUnit;  // second crash stage of the bar
    final static int minScale = halfOfScale;  // drift puff scale at its start, as in the twin puff renderer

    final static int explodeLength = initExplodeLength();
    static int initExplodeLength() { return 4096; }  // 1 s of the harrow's explosion
    /**
     * A barrier hit lasts exactly as long as the harrow's explosion, 4096 (1 s).
     */
    final static int hitBarTime = explodeLength;

    final static int startCooldown = initStartCooldown();
    static int initStartCooldown() { return 4096; }  // 1 s before the first body shake

    final static int delay500Ms = initDelay500Ms();
    /**
     * Unlike the dt timers in this interface, this one and delay1000Ms are in milliseconds.
     */
    static int initDelay500Ms() { return 500; }  // ms: counted down by Game.frameTime

    final static int delay1000Ms = initDelay1000Ms();
    static int initDelay1000Ms() { return 1000; }  // ms, on flagged segments

    /**
     * Five puffs of Params.exhaustPuffLife (0.5 s) fit in five intervals, so no live puff is
     * replaced.
     */
    final static int slotInterval = initSlotInterval();
    /**
     * 5 × 512 = 2560 (0.625 s), which is at least the 2048 (0.5 s) a puff lives.
     */
    static int initSlotInterval() { return 512; }  // 0.125 s

    final static int rumbleSpeed = speed150Kmh;  // 150 km/h
    final static int strongRumbleSpeed = speed200Kmh;  // 200 km/h
    final static int rumbleInterval = quarterUnit;  // 0.25 s
    final static int smokeInterval = twentyPercent;  // 0.2 s between drift smoke puffs

    /**
     * A drift starts at 100 km/h. It slides by 3 degrees a tick up to 40 degrees, past the
     * camera's 25-degree band (fullDriftOffset), and counter-steering holds it at 15 or more.
     */
    final static int minDriftSpeed = speed100KmhAlt;
    final static int maxDriftAngle = angle40Degrees;
    final static int minDriftAngle = angle15Degrees;
    final static int driftSteerStep = angle3Degrees;
    final static int fullDriftOffset = driftCameraBand;

    /**
     * The steering limit is 25 degrees at 120 km/h and falls by 5 to 20 degrees at 300 km/h.
     */
    final static int steerLimitHigh = angle20Degrees;
    /**
     * High and Low name the speed end: 20 degrees at high speed, 25 at low, so steerLimitHigh is
     * the smaller angle.
     */
    final static int steerLimitLow = angle25Degrees;
    /**
     * Low minus High, the 5 degrees shed across the span from 120 to 300 km/h.
     */
    final static int steerLimitRange = angle25Minus20Degrees;

    final static int draftDelay = initDraftDelay();
    static int initDraftDelay() { return 4096; }  // 1 s in the slipstream before the draft counts

    final static int draftDuration = initDraftDuration();
    /**
     * 3 << 12 = 12288, three 4096 seconds.
     */
    static int initDraftDuration() { return 3 << 12; }  // 3 s

    final static int draftBonusRate = initDraftBonusRate();
    /**
     * 4 << 12 = 16384, which is 4.0 in fixed point.
     */
    static int initDraftBonusRate() { return 4 << 12; }  // 4 points a tick, in fixed point

    final static int cameraSwayStep = angle2Degrees;  // 2 degrees a tick
    final static int driftSwayStep = angle2Degrees;  // 2 degrees a tick
    final static int driftSwayMax = angle6Degrees;  // 6 degrees

    /**
     * Lean steps at 1, 5, 10 and 19 degrees between the car and the camera. Only a drift lets
     * the camera fall 25 degrees behind (fullDriftOffset), so lean 4 comes with a drift.
     */
    final static int leanThreshold1 = angle1Degree;
    final static int leanThreshold2 = angle5Degrees;
    final static int leanThreshold3 = angle10Degrees;
    final static int leanThreshold4 = angle19Degrees;

    final static int impactVibeBase = initImpactVibeBase();
    static int initImpactVibeBase() { return 200; }  // ms of vibration for the lightest impact

    final static int impactVibeScale = initImpactVibeScale();
    /**
     * A full-force impact vibrates 200 + 300 = 500 ms.
     */
    static int initImpactVibeScale() { return 300; }  // ms added at full impact force

    final static int edgeWarningInterval = initEdgeWarningInterval();
    static int initEdgeWarningInterval() { return 4096; }  // 1 s
}
