/**
 * Extending FixedPointConstants lets its names appear here unqualified.
 */
interface Session extends FixedPointConstants {
    /**
     * A crashed rival or partner whose nitro top speed is below this stops at once.
     */
    final static int crashStopSpeed = Geometry.speed300Kmh;  // 300 km/h in m/s
}
