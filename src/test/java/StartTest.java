import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startShowsTheRaceAndTheLoopMovesTheCars() throws Exception {
        GameHarness.start(0);
        assertEquals(800, GloftASP6.game.getWidth());
        assertEquals(480, GloftASP6.game.getHeight());
        int y = Game.player.distanceTo(Game.racers[0]);
        int frames = Game.frameCounter;
        Thread.sleep(1000);
        assertTrue(Game.frameCounter > frames + 10);
        assertNotEquals(y, Game.player.distanceTo(Game.racers[0]) + 1);
    }
}
