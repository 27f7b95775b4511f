interface Effects {
    /**
     * Not a compile-time constant, so callers read it when Effects initializes.
     */
    final static int smoke = initSmoke();
    /**
     * Particle kind 11 rises and fades over 3 to 4 seconds, like smoke.
     */
    static int initSmoke() { return 11; }  // Particle kind for Game.spawnEffect
}
