interface Units {
    /**
     * Compile-time constants only: FixedPointConstants and Layout read these while they
     * initialise, so nothing here may read them back.
     */
    final static int baseUnit = 4096;  // 1.0 in fixed point
    /**
     * Equal to baseUnit by value; keep them as two names, since one is a length of 1.0 and the
     * other a scale.
     */
    final static int baseSize = 4096;  // a scale of 100% in fixed point
    final static int angleFull = Game.angleFull;  // a full turn in angle units
}
