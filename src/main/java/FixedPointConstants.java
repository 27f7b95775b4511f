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
    final static int compositeWeight = Units.baseUnit + (Units.baseSize >> 3);
    /**
     * Integer division truncates: the product is formed before dividing by 360.
     */
    final static int angleDegrees = 12 * Units.angleFull / 360;
    final static int largeLimit = initLargeLimit();
    /**
     * 2000 << 12 = 8192000, which is 2000.0.
     */
    static int initLargeLimit() { return 2000 << 12; }

    final static int halfUnitA = initHalfUnitA();
    static int initHalfUnitA() { return 2048; }  // 0.5 in fixed point

    final static int unitScale = initUnitScale();
    static int initUnitScale() { return 2048 * 2; }  // 1.0 in fixed point

    final static int thirtyPercentA = initThirtyPercentA();
    /**
     * Integer division truncates, so 6144 / 5 gives 1228, not 1228.8.
     */
    static int initThirtyPercentA() { return 2048 * 3 / 5; }  // 0.3 in fixed point (0.6 * 0.5)

    final static int halfUnitB = initHalfUnitB();
    static int initHalfUnitB() { return 2048; }  // 0.5 in fixed point

    final static int unitScaleB = initUnitScaleB();
    static int initUnitScaleB() { return 2048 * 2; }  // 1.0 in fixed point

    final static int twentyPercentA = initTwentyPercentA();
    /**
     * 4096 / 5 truncates to 819.
     */
    static int initTwentyPercentA() { return 2048 * 2 / 5; }  // 0.2 in fixed point (0.4 * 0.5)

    final static int doubleUnit = initDoubleUnit();
    static int initDoubleUnit() { return 8192; }  // 2.0 in fixed point

    final static int ninetyPercentA = initNinetyPercentA();
    /**
     * 73728 / 10 = 7372, which is 1.8 after truncation.
     */
    static int initNinetyPercentA() { return 8192 * 9 / 10; }  // 1.8 in fixed point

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

    final static int fortyPercentA = initFortyPercentA();
    static int initFortyPercentA() { return 0x666; }  // 0.4 in fixed point

    final static int speed70Kmh = initSpeed70Kmh();
    /**
     * Multiply by 10/36 converts km/h to m/s. 70 << 12 = 286720, and * 10 / 36 gives 79644, about
     * 19.44 in fixed point.
     */
    static int initSpeed70Kmh() { return (70 << 12) * 10 / 36; }  // 70 km/h in m/s

    final static int speed100Kmh = initSpeed100Kmh();
    static int initSpeed100Kmh() { return (100 << 12) * 10 / 36; }  // 100 km/h in m/s

    final static int seventyPercentB = initSeventyPercentB();
    static int initSeventyPercentB() { return 2867; }  // ~0.7 in fixed point

    final static int ninetyPercentB = initNinetyPercentB();
    static int initNinetyPercentB() { return 3686; }  // ~0.9 in fixed point

    final static int unitScaleC = initUnitScaleC();
    static int initUnitScaleC() { return 1 << 12; }  // 1.0 in fixed point

    final static int distance8000 = initDistance8000();
    /**
     * 32768000 / 1000 = 32768, which is 8.0.
     */
    static int initDistance8000() { return (8000 << 12) / 1000; }  // 8.0 in fixed point

    final static int thirtyPercentB = initThirtyPercentB();
    static int initThirtyPercentB() { return 1228; }  // ~0.3 in fixed point

    final static int fortyPercentB = initFortyPercentB();
    static int initFortyPercentB() { return 1638; }  // ~0.4 in fixed point

    final static int eightyPercentA = initEightyPercentA();
    static int initEightyPercentA() { return 3276; }  // ~0.8 in fixed point

    final static int tenPercentA = initTenPercentA();
    static int initTenPercentA() { return 409; }  // ~0.1 in fixed point

    final static int quarterUnit = initQuarterUnit();
    static int initQuarterUnit() { return 1024; }  // 0.25 in fixed point

    final static int tenPercentB = initTenPercentB();
    static int initTenPercentB() { return 409; }  // ~0.1 in fixed point

    final static int threeQuarterUnit = initThreeQuarterUnit();
    static int initThreeQuarterUnit() { return 3072; }  // 0.75 in fixed point

    final static int fiftyPercentB = initFiftyPercentB();
    static int initFiftyPercentB() { return 50 << 12; }            // 50.0 in fixed point

    /**
     * Division happens before multiplication and truncates. For example, 4096 gives 40 * 70 =
     * 2800, not 2867.
     */
    final static int seventyOfScale = Units.baseSize / 100 * 70;

    final static int halfOfScale = Units.baseSize >> 1;

    final static int doubleHalfScale = Units.baseSize;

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

    final static int eightyPercentB = initEightyPercentB();
    static int initEightyPercentB() { return 3276; } // ~0.8 in fixed point

    final static int twentyPercentC = initTwentyPercentC();
    static int initTwentyPercentC() { return 819; }  // 0.2 in fixed point

    final static int speed100KmhAlt = initSpeed100KmhAlt();
    static int initSpeed100KmhAlt() { return (100 << 12) * 10 / 36; }  // 100 km/h in m/s

    final static int speed80KmhAlt = initSpeed80KmhAlt();
    static int initSpeed80KmhAlt() { return (80 << 12) * 10 / 36; }  // 80 km/h in m/s

    final static int speed120Kmh = initSpeed120Kmh();
    static int initSpeed120Kmh() { return (120 << 12) * 10 / 36; }  // 120 km/h in m/s

    final static int distance8000Alt = initDistance8000Alt();
    static int initDistance8000Alt() { return (8000 << 12) / 1000; }  // 8.0 in fixed point

    final static int distance20000 = initDistance20000();
    static int initDistance20000() { return (20000 << 12) / 1000; }  // 20.0 in fixed point

    /**
     * Traffic. The lane speeds and the two hit-timer thresholds reuse the values declared above;
     * fastTrafficSpeed is negative because cars spawned ahead come the other way.
     */
    final static int acceleration = speed30Kmh;  // km/h gained or lost per second
    final static int maxTrafficSpeed = speed65Kmh;  // fastest lane, below the player's top speed
    final static int minTrafficSpeed = speed45Kmh;  // slowest lane
    final static int fastTrafficSpeed = speedMinus60Kmh;  // oncoming cars
    final static int stopThreshold = eightyPercentB;  // 0.8 s left of a hit car's crash bar
    final static int leaveThreshold = twentyPercentC;  // 0.2 s left of it

    final static int spawnInterval = initSpawnInterval();
    static int initSpawnInterval() { return 2 << 12; }  // 2 s between traffic spawns

    final static int chaseDelay = initChaseDelay();
    static int initChaseDelay() { return 2 << 12; }  // 2 s the partner keeps beside the player
}
