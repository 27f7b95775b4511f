/**
 * Holds fixed integer constants for angles, speeds, screen sizes and fixed-point amounts as
 * implicitly public static final interface fields. Angles are degrees converted to Game.angleFull
 * units, speeds are km/h values divided by 3.6 in 12-bit fixed point, and oneUnit is 4096, so 2048
 * and 6144 read as 0.5 and 1.5 of it. Many fields are set from a static method of the same name.
 * That makes them ordinary fields computed when the interface initialises, not compile-time
 * constants copied into other classes.
 */
interface Geometry {
    /**
     * Multiplying before dividing by 360 keeps precision, and the division truncates, so each
     * angle is the whole number of angleFull units at or below the exact fraction.
     */
    int angle40Degrees = (40 * Game.angleFull) / 360;
    int angle25DegreesAlt = (25 * Game.angleFull) / 360;
    int angle25Degrees = (25 * Game.angleFull) / 360;
    int angle20Degrees = (20 * Game.angleFull) / 360;
    /**
     * This is the difference of two separately truncated values, so it can be one unit away from
     * computing a 5-degree angle directly.
     */
    int angle25Minus20Degrees = angle25Degrees - angle20Degrees;
    int angle25DegreesAlt2 = (25 * Game.angleFull) / 360;
    int angle15Degrees = (15 * Game.angleFull) / 360;
    int driftCameraBand = (25 * Game.angleFull) / 360;
    int angle3Degrees = (3 * Game.angleFull) / 360;
    /**
     * This aliases angle25Degrees and holds the same value as the other 25-degree fields.
     */
    int angle25DegreesAlt3 = angle25Degrees;
    int sideHitAngle = (2 * Game.angleFull) / 360;
    int steerCameraBand = (5 * Game.angleFull) / 360;

    static int speed120KmhAlt() {
        // Shifting by 12 gives fixed point, and multiplying by 10 then dividing by 36 divides by
        // 3.6: 120 << 12 = 491520, times 10 = 4915200, divided by 36 = 136533.
        return (120 << 12) * 10 / 36;
    }

    int speed120KmhAlt = speed120KmhAlt();
    /**
     * The result is angleFull divided by twice angleScale, kept in 12-bit fixed point by the shift
     * before dividing.
     */
    int pi = (Game.angleFull << 12) / (Game.angleScale << 1);

    static int viewportOffset() {
        return 240;
    }

    int viewportOffset = viewportOffset();

    static int viewportHalf() {
        return 200;
    }

    int viewportHalf = viewportHalf();

    static int viewportQuarter() {
        return 120;
    }

    int viewportQuarter = viewportQuarter();

    static int screenWidth() {
        return 800;
    }

    int screenWidth = screenWidth();

    static int screenHeight() {
        return 480;
    }

    int screenHeight = screenHeight();
    /**
     * This equals screenWidth (800), and canvasCenter below is 400.
     */
    int canvasWidth = screenWidth;

    static int aimTipY() {
        return 443;
    }

    int aimTipY = aimTipY();
    int canvasCenter = screenWidth / 2;

    int angle19Degrees = (19 * Game.angleFull) / 360;
    int angle10Degrees = (10 * Game.angleFull) / 360;
    int angle5Degrees = (5 * Game.angleFull) / 360;
    int angle1Degree = (1 * Game.angleFull) / 360;

    static int oneUnit() {
        return 4096;
    }

    int oneUnit = oneUnit();

    static int eightUnitsAlt() {
        // (8000 << 12) / 1000 = 32768, which is 8 × 4096.
        return (8000 << 12) / 1000;
    }

    int eightUnitsAlt = eightUnitsAlt();

    static int frameGap() {
        return 400;
    }

    int frameGap = frameGap();

    static int frameInset() {
        return 225;
    }

    int frameInset = frameInset();

    static int oneAndHalfUnits() {
        return 6144;
    }

    int oneAndHalfUnits = oneAndHalfUnits();

    static int thirtyPercentAlt2() {
        return 1228;
    }

    int thirtyPercentAlt2 = thirtyPercentAlt2();

    static int halfUnitAlt() {
        return 2048;
    }

    int halfUnitAlt = halfUnitAlt();

    static int crashOutDelay() {
        return 819;
    }

    int crashOutDelay = crashOutDelay();

    static int frameHalf() {
        return 120;
    }

    int frameHalf = frameHalf();

    static int frameQuarter() {
        return 266;
    }

    int frameQuarter = frameQuarter();

    static int frameTiny() {
        return 57;
    }

    int frameTiny = frameTiny();

    static int speed100KmhAlt2() {
        return (100 << 12) * 10 / 36;
    }

    int speed100KmhAlt2 = speed100KmhAlt2();

    static int crashImpactSpeed() {
        // This uses the same formula as speed80KmhAlt2, so both are 3276800 / 36 = 91022.
        return (80 << 12) * 10 / 36;
    }

    int crashImpactSpeed = crashImpactSpeed();

    static int speed10Kmh() {
        // This equals the speed formula for 10 km/h: 409600 / 36 = 11377.78, truncated to 11377.
        return 11377;
    }

    int speed10Kmh = speed10Kmh();

    /**
     * The shift halves the already truncated one-degree value, so the rounding loss can reach a
     * whole unit.
     */
    int angleHalfDegree = (1 * Game.angleFull / 360) >> 1;
    int angle2Degrees = (2 * Game.angleFull / 360);
    int angle6Degrees = (6 * Game.angleFull / 360);

    static int fourUnits() {
        return 16384;
    }

    int fourUnits = fourUnits();

    static int speed150Kmh() {
        return (150 << 12) * 10 / 36;
    }

    int speed150Kmh = speed150Kmh();

    static int speed80KmhAlt2() {
        return (80 << 12) * 10 / 36;
    }

    int speed80KmhAlt2 = speed80KmhAlt2();

    static int threeUnits() {
        return 12288;
    }

    int threeUnits = threeUnits();

    static int threeUnitsAlt() {
        return 12288;
    }

    int threeUnitsAlt = threeUnitsAlt();

    static int fiveUnits() {
        return 20480;
    }

    int fiveUnits = fiveUnits();

    static int speed200Kmh() {
        return (200 << 12) * 10 / 36;
    }

    int speed200Kmh = speed200Kmh();

    static int speed300Kmh() {
        return (300 << 12) * 10 / 36;
    }

    int speed300Kmh = speed300Kmh();

    static int spriteSizeH() {
        return 160;
    }

    int spriteSizeH = spriteSizeH();

    static int fourUnitsAlt() {
        return 16384;
    }

    int fourUnitsAlt = fourUnitsAlt();

    static int oneUnitAlt() {
        return 4096;
    }

    int oneUnitAlt = oneUnitAlt();

    static int oneUnitAlt2() {
        return 4096;
    }

    int oneUnitAlt2 = oneUnitAlt2();

    static int twoUnits() {
        return 8192;
    }

    int twoUnits = twoUnits();

    static int halfUnitAlt2() {
        return 2048;
    }

    int halfUnitAlt2 = halfUnitAlt2();

    static int fourUnitsAlt2() {
        return 16384;
    }

    int fourUnitsAlt2 = fourUnitsAlt2();

    static int threeQuarterUnitAlt() {
        // 3072 is 0.75 × 4096.
        return 3072;
    }

    int threeQuarterUnitAlt = threeQuarterUnitAlt();

    static int oneUnitAlt3() {
        return 4096;
    }

    int oneUnitAlt3 = oneUnitAlt3();

    static int threeUnitsAlt2() {
        return 12288;
    }

    int threeUnitsAlt2 = threeUnitsAlt2();

    static int threeAndHalfUnits() {
        // 14336 is 3.5 × 4096.
        return 14336;
    }

    int threeAndHalfUnits = threeAndHalfUnits();

    static int fourUnitsAlt3() {
        return 16384;
    }

    int fourUnitsAlt3 = fourUnitsAlt3();
}
