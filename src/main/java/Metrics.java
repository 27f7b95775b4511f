/**
 * Defines sprite dimensions as whole multiples of unitBase, 4096, so each is an integer count in
 * 12-bit fixed point; spriteWidth, for example, is 35 × 4096 = 143360.
 */
interface Metrics {
    static int unitBase() {
        return 4096;
    }

    static int unitBaseScaled() {
        // 25 << 12 = 102400, that is 25 × 4096.
        return 25 << 12;
    }

    int unitBase = unitBase();
    int unitBaseScaled = unitBaseScaled();

    int spriteWidth = 35 * unitBase;
    int spriteHeight = 40 * unitBase;
    int spriteWidthSmall = 35 * unitBase;
    int spriteMargin = 10 * unitBase;
    int spriteOffset = 5 * unitBase;
    int spriteGap = 5 * unitBase;
    int spriteStep = unitBase;
    int spriteInset = 5 * unitBase;
    int spriteDouble = unitBase << 1;
    int spriteBase = unitBase;
    int spriteDoubleBase = unitBase << 1;
    int spriteLarge = 35 * unitBase;
    int spriteFrame = unitBase << 1;
    int spriteFrameDouble = unitBase << 1;
    int spriteFrameBase = unitBase;

    static int fortyPercent() {
        return 1638;
    }

    int fortyPercent = fortyPercent();
}
