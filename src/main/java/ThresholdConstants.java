/**
 * Holds int size, delay and count values, most set by static methods when the interface is first
 * initialized, in declaration order. shiftedLimit reads stepSize through the qualified name before
 * stepSize is assigned, so it gets the default 0 plus 63, giving 63; moving stepSize above it
 * would make it 168. Derived examples: smallCount is 53 * 4 = 212, bufferSize 1024 * 5 * 4 =
 * 20480.
 */
interface ThresholdConstants {
    final static int maxLength = initMaxLength();
    static int initMaxLength() { return 480; }

    final static int maxHeight = initMaxHeight();
    static int initMaxHeight() { return 460; }

    final static int minLength = initMinLength();
    static int initMinLength() { return 400; }

    final static int shiftedLimit = ThresholdConstants.stepSize + 63;

    final static int shortDelay = initShortDelay();
    static int initShortDelay() { return 53; }

    final static int minWidth = initMinWidth();
    static int initMinWidth() { return 400; }

    final static int minDepth = initMinDepth();
    static int initMinDepth() { return 400; }

    final static int minGap = initMinGap();
    static int initMinGap() { return 400; }

    final static int stepSize = initStepSize();
    static int initStepSize() { return 105; }

    final static int minSpan = initMinSpan();
    static int initMinSpan() { return 400; }

    final static int smallCount = initSmallCount();
    static int initSmallCount() { return 53 * 4; }

    final static int windowSize = initWindowSize();
    static int initWindowSize() { return 819; }

    final static int bufferSize = initBufferSize();
    static int initBufferSize() { return 1024 * 5 * 4; }
}
