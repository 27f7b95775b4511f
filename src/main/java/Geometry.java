interface Geometry {
    /**
     * Each value is a share of Game.angleFull measured in degrees out of 360. Multiplying before
     * dividing keeps precision: with 1024, 40 * 1024 / 360 = 113 rather than 0.
     */
    int dialogWidth = (40 * Game.angleFull) / 360;
    int dialogHeight = (25 * Game.angleFull) / 360;
    int rowHeight = (25 * Game.angleFull) / 360;
    int columnWidth = (20 * Game.angleFull) / 360;
    /**
     * The 25-degree share minus the 20-degree share. Because each share is truncated separately,
     * this can differ by one from a direct 5-degree share.
     */
    int rowGap = rowHeight - columnWidth;
    int labelHeight = (25 * Game.angleFull) / 360;
    int labelWidth = (15 * Game.angleFull) / 360;
    int cellHeight = (25 * Game.angleFull) / 360;
    int cellWidth = (3 * Game.angleFull) / 360;
    int cellOffset = rowHeight;
    int cellInset = (2 * Game.angleFull) / 360;
    int cellMargin = (5 * Game.angleFull) / 360;

    static int viewportWidth() {
        // (120 << 12) * 10 / 36 = 491520 * 10 / 36 = 136533. The intermediate 4915200 fits easily
        // in an int.
        return (120 << 12) * 10 / 36;
    }

    int viewportWidth = viewportWidth();
    /**
     * This is evaluated at interface load. A Game.angleScale of 0 would throw ArithmeticException
     * during class initialisation.
     */
    int viewportHeight = (Game.angleFull << 12) / (Game.angleScale << 1);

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

    static int canvasHeight() {
        return 800;
    }

    int canvasHeight = canvasHeight();

    static int canvasOffset() {
        return 480;
    }

    int canvasOffset = canvasOffset();
    /**
     * This equals canvasHeight (800), and canvasCenter below is 400.
     */
    int canvasWidth = canvasHeight;

    static int canvasHalf() {
        return 443;
    }

    int canvasHalf = canvasHalf();
    int canvasCenter = canvasHeight / 2;

    int itemWidth = (19 * Game.angleFull) / 360;
    int itemHeight = (10 * Game.angleFull) / 360;
    int itemGap = (5 * Game.angleFull) / 360;
    int itemInset = (1 * Game.angleFull) / 360;

    static int frameWidth() {
        return 4096;
    }

    int frameWidth = frameWidth();

    static int frameHeight() {
        // (8000 << 12) / 1000 = 32768000 / 1000 = 32768, which is 8.0 in 12-bit fixed point.
        return (8000 << 12) / 1000;
    }

    int frameHeight = frameHeight();

    static int frameGap() {
        return 400;
    }

    int frameGap = frameGap();

    static int frameInset() {
        return 225;
    }

    int frameInset = frameInset();

    static int frameMargin() {
        return 6144;
    }

    int frameMargin = frameMargin();

    static int frameOffset() {
        return 1228;
    }

    int frameOffset = frameOffset();

    static int frameRadius() {
        return 2048;
    }

    int frameRadius = frameRadius();

    static int frameSize() {
        return 819;
    }

    int frameSize = frameSize();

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

    static int frameLarge() {
        return (100 << 12) * 10 / 36;
    }

    int frameLarge = frameLarge();

    static int frameXL() {
        return (80 << 12) * 10 / 36;
    }

    int frameXL = frameXL();

    static int frameXXL() {
        return 11377;
    }

    int frameXXL = frameXXL();

    /**
     * Half of a 1-degree share, truncated. It is 0 whenever Game.angleFull is below 720.
     */
    int frameHalfTiny = (1 * Game.angleFull / 360) >> 1;
    int frameDouble = (2 * Game.angleFull / 360);
    int frameSextuple = (6 * Game.angleFull / 360);

    static int frameQuad() {
        return 16384;
    }

    int frameQuad = frameQuad();

    static int spriteSizeA() {
        // (150 << 12) * 10 / 36 = 170666. The same formula is used for the other "* 10 / 36"
        // sizes.
        return (150 << 12) * 10 / 36;
    }

    int spriteSizeA = spriteSizeA();

    static int spriteSizeB() {
        return (80 << 12) * 10 / 36;
    }

    int spriteSizeB = spriteSizeB();

    static int spriteSizeC() {
        return 12288;
    }

    int spriteSizeC = spriteSizeC();

    static int spriteSizeD() {
        return 12288;
    }

    int spriteSizeD = spriteSizeD();

    static int spriteSizeE() {
        return 20480;
    }

    int spriteSizeE = spriteSizeE();

    static int spriteSizeF() {
        return (200 << 12) * 10 / 36;
    }

    int spriteSizeF = spriteSizeF();

    static int spriteSizeG() {
        return (300 << 12) * 10 / 36;
    }

    int spriteSizeG = spriteSizeG();

    static int spriteSizeH() {
        return 160;
    }

    int spriteSizeH = spriteSizeH();

    static int spriteSizeI() {
        return 16384;
    }

    int spriteSizeI = spriteSizeI();

    static int spriteSizeJ() {
        return 4096;
    }

    int spriteSizeJ = spriteSizeJ();

    static int spriteSizeK() {
        return 4096;
    }

    int spriteSizeK = spriteSizeK();

    static int spriteSizeL() {
        return 8192;
    }

    int spriteSizeL = spriteSizeL();

    static int spriteSizeM() {
        return 2048;
    }

    int spriteSizeM = spriteSizeM();

    static int spriteSizeN() {
        return 16384;
    }

    int spriteSizeN = spriteSizeN();

    static int spriteSizeO() {
        return 3072;
    }

    int spriteSizeO = spriteSizeO();

    static int spriteSizeP() {
        return 4096;
    }

    int spriteSizeP = spriteSizeP();

    static int spriteSizeQ() {
        return 12288;
    }

    int spriteSizeQ = spriteSizeQ();

    static int spriteSizeR() {
        return 14336;
    }

    int spriteSizeR = spriteSizeR();

    static int spriteSizeS() {
        return 16384;
    }

    int spriteSizeS = spriteSizeS();
}
