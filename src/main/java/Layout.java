/**
 * Gathers layout sizes and margins as interface constants. Most come from same-named static
 * methods, and a few are derived from Geometry, Game and other fields when the interface
 * initialises.
 */
interface Layout {
    static int bannerHeight() {
        return 400;
    }

    static int buttonHeight() {
        return 380;
    }

    static int buttonSpacing() {
        return 380 - 20;
    }

    static int gridCell() {
        return 400;
    }

    static int menuHeight() {
        return 400;
    }

    static int tabHeight() {
        return 752;
    }

    static int iconSize() {
        return 465;
    }

    static int listRowHeight() {
        return 477;
    }

    int bannerHeight = bannerHeight();
    int buttonHeight = buttonHeight();
    int buttonSpacing = buttonSpacing();
    int gridCell = gridCell();
    int menuHeight = menuHeight();
    int tabHeight = tabHeight();
    int iconSize = iconSize();
    /**
     * Half of angleFull plus a quarter of that half gives five eighths of angleFull.
     */
    int markerMinX = (Game.angleFull >> 1) + ((Game.angleFull >> 1) >> 2);
    /**
     * This subtracts 1/128 of angleFull from the full value.
     */
    int markerMaxX = Game.angleFull - (Game.angleFull >> 7);
    int listRowHeight = listRowHeight();

    /**
     * 480 - 50 = 430.
     */
    int aimEdgeY = Geometry.screenHeight - 50;

    static int leftMargin() {
        return 400;
    }

    static int rightMargin() {
        return 760;
    }

    static int headerHeight() {
        return 330;
    }

    static int footerHeight() {
        return 400;
    }

    int leftMargin = leftMargin();
    int rightMargin = rightMargin();
    /**
     * 400 - (760 >> 1) = 400 - 380 = 20.
     */
    int bottomMargin = leftMargin - (rightMargin >> 1);
    int headerHeight = headerHeight();
    int footerHeight = footerHeight();
    int gameWidth = Game.gameWidth;
    int gameHeight = Game.gameHeight;

    int contentWidth = Units.baseSize + 22;

    static int topMargin() {
        return 370;
    }

    int topMargin = topMargin();
}
