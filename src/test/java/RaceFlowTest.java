import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 17: a decided race gives way to a new one in the same mode, built as at the start. */
class RaceFlowTest {

    @Test
    void aCrashOutAndAFinishEachGiveWayToANewRollingStart() throws Exception {
        GameHarness.clearRoad();
        Game.gameMode = 3;
        GameHarness.cross(5, -450);   // the score item in lane 1 pays 400
        GameHarness.cross(52, 450);   // the crate in lane 4 goes
        assertEquals(0, Game.trackObjects[52 * Game.objectsPerRow]);
        Racer crashed = Game.player;
        GameHarness.cross(13, 900);   // the barrier, with no partner or rival on the road
        assertTrue(crashed.crashed);
        assertNewRace(crashed);

        Racer finished = Game.player;
        // One lap past the lap limit: the race is finished.
        finished.init(Game.lapLimit + 1, 50, 0, -450, 0);
        // 100 km/h, (100 << 12) * 10 / 36.
        finished.speed = 113777;
        assertNewRace(finished);
    }

    /** Runs frames until the race of old gives way, then checks the new one and its score item. */
    private static void assertNewRace(Racer old) throws Exception {
        // A new race puts a new Racer in Game.player; 500 frames at most.
        for (int i = 0; i < 500 && Game.player == old; i++)
            GameHarness.frames(1);
        assertNotSame(old, Game.player);
        assertEquals(3, Game.gameMode);
        assertTrue(Game.waiting && !Game.raceStarted && !Game.frozen && !Game.raceOver && !Game.gameOver);
        assertEquals(0, Game.player.currentLap);
        assertEquals(1, Game.player.mode);   // rolling to the line
        assertEquals(0, Game.totalScore);
        // The crate taken in the old race is back: the track is rebuilt.
        assertEquals(0x30000006, Game.trackObjects[52 * Game.objectsPerRow]);
        GameHarness.clearRoad();
        // The score item pays 400 again in the new race.
        GameHarness.cross(5, -450);
        assertEquals(400, Game.totalScore);
    }
}
