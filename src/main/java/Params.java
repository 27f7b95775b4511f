interface Params {
    /**
     * Timers are in the racers' dt units (4096 = 1 s) unless noted.
     */
    final static int coastDecel = initCoastDecel();
    /**
     * (40 << 12) * 10 / 36 = 45511, which is 40 km/h as 11.1 m/s in 4096ths. Multiplying before
     * dividing keeps the fraction.
     */
    static int initCoastDecel() { return (40 << 12) * 10 / 36; }  // 40 km/h lost per second after the race

    final static int exhaustPuffLife = initExhaustPuffLife();
    static int initExhaustPuffLife() { return 2048; }  // 0.5 s life of an exhaust puff

    final static int recoveryTime = initRecoveryTime();
    static int initRecoveryTime() { return 4096; }  // 1 s

    final static int recoveryWindow = initRecoveryWindow();
    /**
     * This is half of recoveryTime, so puffs cover only the first half of the recovery.
     */
    static int initRecoveryWindow() { return 2048; }  // 0.5 s of puffs after the timer is reloaded

    final static int steerLockTime = initSteerLockTime();
    /**
     * This equals brakeLockTime, so either lock lasts the same 0.5 s.
     */
    static int initSteerLockTime() { return 2048; }  // 0.5 s: steering ends a wall lock this short

    /**
     * A crashed player brakes once the crash bar, which starts at doubleUnit, is below 1 s.
     */
    final static int autoBrakeTime = FixedPointConstants.fiftyOfDoubleUnit;

    final static int driftCooldown = initDriftCooldown();
    static int initDriftCooldown() { return 4096; }  // 1 s

    final static int brakeLockTime = initBrakeLockTime();
    static int initBrakeLockTime() { return 2048; }  // 0.5 s

    /**
     * The contact code writes strikeLockTime (0.5 s) into the same lock.
     */
    final static int crashLockTime = FixedPointConstants.halfUnit;

    final static int offRoadIconTime = initOffRoadIconTime();
    static int initOffRoadIconTime() { return 2048; }  // 0.5 s showing of the off-road icon

    final static int shortHintDelay = Tuning.delay500Ms;  // ms
    final static int longHintDelay = Tuning.delay1000Ms;  // ms
}
