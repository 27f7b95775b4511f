/**
 * Exposes one int constant, 260, assigned through a static initializer method.
 */
interface LimitConstants {
    final static int maxLimit = initMaxLimit();

    static int initMaxLimit() {
        return 260;
    }
}
