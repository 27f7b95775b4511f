/**
 * Exposes one int constant, 1638, set through a static initializer method.
 */
interface AngleConstants {
    final static int stationApproachRate = initStationApproachRate();

    static int initStationApproachRate() {
        return 1638;
    }
}
