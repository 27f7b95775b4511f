/**
 * Exposes two int constants set through static methods: ratioHigh 2867, ratioLow 2048.
 */
interface ScaleConstants {
    final static int ratioHigh = initRatioHigh();

    static int initRatioHigh() {
        return 2867;
    }

    final static int ratioLow = initRatioLow();

    static int initRatioLow() {
        return 2048;
    }
}
