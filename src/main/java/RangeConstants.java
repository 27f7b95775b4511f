/**
 * Exposes one int constant computed at initialization: (10000 << 12) / 1000 = 40960.
 */
interface RangeConstants {
    final static int maxRange = initMaxRange();

    static int initMaxRange() {
        return (10000 << 12) / 1000;
    }
}
