interface FixedPointConstants {
    /**
     * Values follow a 4096-per-unit fixed point, so 0x5000 = 20480 is 5.0.
     */
    final static int fullScale = initFullScale();
    static int initFullScale() { return 0x5000; }

    final static int halfScale = initHalfScale();
    /**
     * 0x800 = 2048, which is 0.5.
     */
    static int initHalfScale() { return 0x800; }

    /**
     * Depends on Units being initialized first. A cycle back into this interface would read zeros.
     */
    final static int turnFrameScale = Units.baseUnit + (Units.baseSize >> 3);
    /**
     * Integer division truncates: the product is formed before dividing by 360.
     */
    final static int angle12Degrees = 12 * Units.angleFull / 360;
    final static int largeLimit = initLargeLimit();
    /**
     * 2000 << 12 = 8192000, which is 2000.0.
     */
    static int initLargeLimit() { return 2000 << 12; }

    final static int halfUnit = initHalfUnit();
    static int initHalfUnit() { return 2048; }  // 0.5 in fixed point

    final static int launchEffectTime = initLaunchEffectTime();
    static int initLaunchEffectTime() { return 2048 * 2; }  // 1.0 in fixed point

    final static int thirtyPercent = initThirtyPercent();
    /**
     * Integer division truncates, so 6144 / 5 gives 1228, not 1228.8.
     */
    static int initThirtyPercent() { return 2048 * 3 / 5; }  // 0.3 in fixed point (0.6 * 0.5)

    final static int strikeLockTime = initStrikeLockTime();
    static int initStrikeLockTime() { return 2048; }  // 0.5 in fixed point

    final static int wallLockTime = initWallLockTime();
    static int initWallLockTime() { return 2048 * 2; }  // 1.0 in fixed point

    final static int twentyPercent = initTwentyPercent();
    /**
     * 4096 / 5 truncates to 819.
     */
    static int initTwentyPercent() { return 2048 * 2 / 5; }  // 0.2 in fixed point (0.4 * 0.5)

    final static int doubleUnit = initDoubleUnit();
    static int initDoubleUnit() { return 8192; }  // 2.0 in fixed point

    final static int firstCrashStage = initFirstCrashStage();
    /**
     * 73728 / 10 = 7372, which is 1.8 after truncation.
     */
    static int initFirstCrashStage() { return 8192 * 9 / 10; }  // 1.8 in fixed point

    /**
     * doubleUnit is already set above: 8192 * 7 / 10 = 5734.
     */
    final static int seventyOfDoubleUnit = doubleUnit * 7 / 10;

    /**
     * 8192 * 5 / 10 = 4096, which is 1.0.
     */
    final static int fiftyOfDoubleUnit = doubleUnit * 5 / 10;

    /**
     * 16384 / 10 truncates to 1638, about 0.4.
     */
    final static int twentyOfDoubleUnit = (doubleUnit << 1) / 10;

    final static int hitTime = initHitTime();
    static int initHitTime() { return 0x666; }  // 0.4 in fixed point

    final static int speed70Kmh = initSpeed70Kmh();
    /**
     * Multiply by 10/36 converts km/h to m/s. 70 << 12 = 286720, and * 10 / 36 gives 79644, about
     * 19.44 in fixed point.
     */
    static int initSpeed70Kmh() { return (70 << 12) * 10 / 36; }  // 70 km/h in m/s

    final static int speed100Kmh = initSpeed100Kmh();
    static int initSpeed100Kmh() { return (100 << 12) * 10 / 36; }  // 100 km/h in m/s

    final static int seventyPercent = initSeventyPercent();
    static int initSeventyPercent() { return 2867; }  // ~0.7 in fixed point

    final static int rivalSlideTime = initRivalSlideTime();
    static int initRivalSlideTime() { return 3686; }  // ~0.9 in fixed point

    final static int minRivalInterval = initMinRivalInterval();
    static int initMinRivalInterval() { return 1 << 12; }  // 1.0 in fixed point

    final static int maxRivalInterval = initMaxRivalInterval();
    /**
     * 32768000 / 1000 = 32768, which is 8.0.
     */
    static int initMaxRivalInterval() { return (8000 << 12) / 1000; }  // 8.0 in fixed point

    final static int thirtyPercentAlt = initThirtyPercentAlt();
    static int initThirtyPercentAlt() { return 1228; }  // ~0.3 in fixed point

    final static int fortyPercent = initFortyPercent();
    static int initFortyPercent() { return 1638; }  // ~0.4 in fixed point

    final static int eightyPercentAlt = initEightyPercentAlt();
    static int initEightyPercentAlt() { return 3276; }  // ~0.8 in fixed point

    final static int tenPercent = initTenPercent();
    static int initTenPercent() { return 409; }  // ~0.1 in fixed point

    final static int quarterUnit = initQuarterUnit();
    static int initQuarterUnit() { return 1024; }  // 0.25 in fixed point

    final static int tenPercentAlt = initTenPercentAlt();
    static int initTenPercentAlt() { return 409; }  // ~0.1 in fixed point

    final static int threeQuarterUnit = initThreeQuarterUnit();
    static int initThreeQuarterUnit() { return 3072; }  // 0.75 in fixed point

    final static int fiftyUnits = initFiftyUnits();
    static int initFiftyUnits() { return 50 << 12; }            // 50.0 in fixed point

    /**
     * Division happens before multiplication and truncates. For example, 4096 gives 40 * 70 =
     * 2800, not 2867.
     */
    final static int seventyOfScale = Units.baseSize / 100 * 70;

    final static int halfOfScale = Units.baseSize >> 1;

    final static int puffMaxScale = Units.baseSize;

    final static int speed80Kmh = initSpeed80Kmh();
    static int initSpeed80Kmh() { return (80 << 12) * 10 / 36; }  // 80 km/h in m/s

    final static int speed30Kmh = initSpeed30Kmh();
    static int initSpeed30Kmh() { return (30 << 12) * 10 / 36; }  // 30 km/h in m/s

    final static int maxScale = initMaxScale();
    static int initMaxScale() { return 20480; }

    final static int speed65Kmh = initSpeed65Kmh();
    static int initSpeed65Kmh() { return (65 << 12) * 10 / 36; }  // 65 km/h in m/s

    final static int speed45Kmh = initSpeed45Kmh();
    static int initSpeed45Kmh() { return (45 << 12) * 10 / 36; }  // 45 km/h in m/s

    final static int speedMinus60Kmh = initSpeedMinus60Kmh();
    /**
     * The negation is applied after truncation: -(2457600 / 36) = -68266.
     */
    static int initSpeedMinus60Kmh() { return -((60 << 12) * 10 / 36); }  // -60 km/h in m/s

    final static int eightyPercent = initEightyPercent();
    static int initEightyPercent() { return 3276; } // ~0.8 in fixed point

    final static int twentyPercentAlt = initTwentyPercentAlt();
    static int initTwentyPercentAlt() { return 819; }  // 0.2 in fixed point

    final static int speed100KmhAlt = initSpeed100KmhAlt();
    static int initSpeed100KmhAlt() { return (100 << 12) * 10 / 36; }  // 100 km/h in m/s

    final static int speed80KmhAlt = initSpeed80KmhAlt();
    static int initSpeed80KmhAlt() { return (80 << 12) * 10 / 36; }  // 80 km/h in m/s

    final static int speed120Kmh = initSpeed120Kmh();
    static int initSpeed120Kmh() { return (120 << 12) * 10 / 36; }  // 120 km/h in m/s

    final static int eightUnits = initEightUnits();
    static int initEightUnits() { return (8000 << 12) / 1000; }  // 8.0 in fixed point

    final static int twentyUnits = initTwentyUnits();
    static int initTwentyUnits() { return (20000 << 12) / 1000; }  // 20.0 in fixed point

    /**
     * Traffic. The lane speeds and the two hit-timer thresholds reuse the values declared above;
     * fastTrafficSpeed is negative because cars spawned ahead come the other way.
     */
    final static int acceleration = speed30Kmh;  // km/h gained or lost per second
    final static int maxTrafficSpeed = speed65Kmh;  // fastest lane, below the player's top speed
    final static int minTrafficSpeed = speed45Kmh;  // slowest lane
    final static int fastTrafficSpeed = speedMinus60Kmh;  // oncoming cars
    final static int stopThreshold = eightyPercent;  // 0.8 s left of a hit car's crash bar
    final static int leaveThreshold = twentyPercentAlt;  // 0.2 s left of it

    final static int spawnInterval = initSpawnInterval();
    static int initSpawnInterval() { return 2 << 12; }  // 2 s between traffic spawns

    final static int chaseDelay = initChaseDelay();
    static int initChaseDelay() { return 2 << 12; }  // 2 s the partner keeps beside the player
}
