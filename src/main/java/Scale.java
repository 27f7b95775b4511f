/**
 * Exposes a single fixed scale value, 1229, through a static method.
 */
interface Scale {
    static int fixedScale() {
        return 1229;
    }

    int fixedScale = fixedScale();
}
