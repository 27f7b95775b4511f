/**
 * Two mutable static booleans visible program-wide: enabled starts true, debugMode starts false.
 */
final class FeatureFlags {
    public static boolean enabled = true;
    public static boolean debugMode = false;
}
