interface Speeds {
    /**
     * Floors of the opponents' pacing speeds, km/h in m/s: following 80, pacing 100, chasing 120.
     */
    final static int minFollowSpeed = FixedPointConstants.speed80KmhAlt;
    final static int minPaceSpeed = Geometry.speed100KmhAlt2;
    final static int minChaseSpeed = FixedPointConstants.speed120Kmh;

    final static int rallyTime = initRallyTime();
    /**
     * 5 << 12 = 20480 dt units, which is 5 s at 4096 per second.
     */
    static int initRallyTime() { return 5 << 12; }  // 5 s of close pacing

    final static int rallyTimeLong = initRallyTimeLong();
    /**
     * 8 << 12 = 32768 dt units.
     */
    static int initRallyTimeLong() { return 8 << 12; }  // 8 s of close pacing in game mode 2
}
