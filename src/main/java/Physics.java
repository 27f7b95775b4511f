interface Physics extends FixedPointConstants {
    /**
     * Scale of the curve radius in moveForward: radius = curveRadiusScale * 1024 / |curve|, 5242
     * track units at curve 50, close to the bend the turn draws. It stays below 512, so
     * curveRadiusScale << 22 and curveRadiusScale * step << 12 fit in an int.
     */
    final static int curveRadiusScale = initCurveRadiusScale();
    /**
     * 256 << 22 is 2^30. At 512 the shift would reach 2^31 and wrap negative.
     */
    static int initCurveRadiusScale() { return 256; }

    final static int minSpeed = speed80Kmh;  // floor of the target speed in a curve, km/h in m/s
    final static int maxCameraSteer = Geometry.angle40Degrees;  // 40 degrees in Game.angleFull units

    /**
     * The steering limit falls from maxSteer at 120 km/h to maxSteer - steerRange = minSteer at
     * 300 km/h; these are Tuning's steerLimit values.
     */
    final static int minSteer = Tuning.steerLimitHigh;
    /**
     * minSteer must equal maxSteer - steerRange, or the fall will not end at minSteer.
     */
    final static int maxSteer = Tuning.steerLimitLow;
    final static int steerRange = Tuning.steerLimitRange;
}
