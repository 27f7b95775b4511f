import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

class StartTest {

    /** Job 1: startApp shows the game's canvas full screen at 800x480, and its loop drives every racer on. */
    @Test
    void startShowsTheRaceAndTheLoopMovesTheCars() throws Exception {
        GameHarness.start(0);
        // Positions before a second of the loop runs.
        int[] before = trackPositions();
        Thread.sleep(1000);
        // The canvas is on screen at 800x480.
        assertSame(GloftASP6.game, Display.getDisplay(GloftASP6.instance).getCurrent());
        assertTrue(GloftASP6.game.isShown());
        assertEquals(800, GloftASP6.game.getWidth());
        assertEquals(480, GloftASP6.game.getHeight());
        int[] after = trackPositions();
        for (int i = 0; i < after.length; i++)
            assertTrue(after[i] > before[i], "racer " + i + " stood still");
    }

    /** Where each racer is along the race, from the start of lap 0. */
    private static int[] trackPositions() {
        int[] at = new int[Game.racers.length];
        for (int i = 0; i < at.length; i++)
            at[i] = Game.cars[i].distanceTo(new Racer());
        return at;
    }
}
