interface SpriteIds {
    /**
     * Ids for Game.drawFrame, in the same id space as a car's spriteSet. They start at 20, so the
     * cars' spriteSets must stay below 20.
     */
    final static int shadow = id(20);
    final static int shadowAlt = id(21);
    final static int deadShadow = id(22);
    final static int deadShadowAlt = id(23);
    final static int wreck = id(24);
    final static int alienLeft = id(25);
    final static int alienRight = id(26);
    final static int bulletBody = id(27);
    final static int bulletFlame = id(28);

    /**
     * Because id is a method call, these fields are not compile-time constants, so other classes
     * read them at run time instead of inlining them.
     */
    static int id(int n) { return n; }
}
