import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 7: the AI racers (kind 1). The first test runs the race as Game starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpponentTest {

    @BeforeAll
    static void race() throws Exception {
        GameHarness.hold(0);
    }

    /** Segments a car has covered since the start of the race. */
    static int progress(Racer car) {
        // With 100 segments a lap, row 3 of lap 2 gives 203.
        return car.currentLap * Game.segmentCount + car.index;
    }

    @Test
    @Order(1)
    void opponentsDriveAndTheRanksFollowTheRace() {
        // A copy, because Game.racers is reordered by rank as the race runs.
        Racer[] start = Game.racers.clone();
        int[] from = Arrays.stream(start).mapToInt(OpponentTest::progress).toArray();
        boolean reordered = false;
        for (int f = 0; f < 150; f++) {
            // The player steers against its heading, which keeps it on the road.
            GameHarness.frames(1, Game.player.heading > 0 ? Game.keyLeft : Game.keyRight);
            for (int i = 0; i < Game.racers.length; i++) {
                // Game.racers is kept sorted by rank.
                assertEquals(i, Game.racers[i].rank);
                // The grid side-steps the barriers of rows 13 and 17 and the rock of row 24.
                Racer car = Game.racers[i];
                assertFalse(car.kind == 1 && car.crashed, "crashed at row " + car.index + ", x " + car.posX);
                // a.distanceTo(b) is how far a is ahead of b, so no racer is behind the one after
                // it.
                assertTrue(i == 0 || Game.racers[i - 1].distanceTo(Game.racers[i]) >= 0);
            }
            // Set once the order has changed in any frame.
            reordered |= !Arrays.equals(start, Game.racers);
        }
        assertTrue(reordered);
        for (int i = 0; i < start.length; i++)
            assertTrue(progress(start[i]) - from[i] >= 5, "racer " + i + " stood still");
    }

    /**
     * The player and one opponent on lap 2 (ahead of the rest, which leave the road with the
     * traffic) at a segment, x across the road and a speed in km/h each; returns the opponent.
     */
    static Racer pair(int playerSegment, int playerX, int playerKmh, int segment, int x, int kmh) {
        Racer ai = null;
        // The first AI car is kept; every other AI and traffic car is stood down.
        for (Racer car : Game.cars)
            if (car.kind == 1 && ai == null)
                ai = car;
            else if (car.kind == 1 || car.kind == 2)
                car.active = car.crashed = false;
        // No new traffic while the pair runs.
        Game.trafficEnabled = false;
        put(Game.player, playerSegment, playerX, playerKmh);
        put(ai, segment, x, kmh);
        Game.setPhase(2);
        return ai;
    }

    static void put(Racer car, int segment, int x, int kmh) {
        car.init(2, segment, 0, x, 0);
        // km/h to speed units, kmh / 3.6 in steps of 1/4096: 250 km/h gives (250 << 12) * 10 / 36
        // = 284444.
        car.speed = (kmh << 12) * 10 / 36;
    }

    /** The speed of an opponent three segments behind the flat-out player, in percent of the player's. */
    static int paceIn(int mode) {
        Game.gameMode = mode;
        try {
            // The player at row 88 and 250 km/h, the opponent three rows behind at the same speed,
            // lanes apart.
            Racer ai = pair(88, 450, 250, 85, -450, 250);
            GameHarness.frames(10);
            return ai.speed * 100 / Game.player.speed;
        } finally {
            // Restores mode 0 even when the race throws.
            Game.gameMode = 0;
        }
    }

    @Test
    void opponentsPaceThePlayerByGameMode() {
        // Mode 0 lets an opponent behind close in faster than the player; mode 3 holds it back.
        assertTrue(paceIn(0) >= 115);
        assertTrue(paceIn(3) <= 80);
    }

    @Test
    void anOpponentSideStepsTheCarAheadInItsLaneAndOvertakes() {
        // The opponent starts two rows behind, in the player's lane, 80 km/h faster.
        Racer ai = pair(90, -450, 120, 88, -450, 200), p = Game.player;
        // Runs until the opponent is level or ahead, or 150 frames pass.
        for (int f = 0; f < 150 && ai.distanceTo(p) < 0; f++) {
            GameHarness.frames(1);
            assertFalse(p.crashed);
        }
        // At least 240 apart across the road: it went round the player, not through.
        assertTrue(Math.abs(ai.posX - p.posX) >= 240, "went through at x " + ai.posX);
        assertSame(ai, Game.racers[0]);
        assertEquals(1, p.rank);
    }

    @Test
    void anOpponentSideStepsABarrierAheadInItsLane() {
        // Starts at x -850, inside the barrier of row 17, three rows short of it.
        Racer ai = pair(5, -450, 150, 14, -850, 150);
        boolean crashed = false;
        for (int f = 0; f < 40; f++) {
            GameHarness.frames(1);
            crashed |= ai.crashed;
        }
        assertFalse(crashed, "crashed into the barrier of row 17 at x -1000..-800");
        // It got past row 17.
        assertTrue(ai.index > 17);
    }

    /**
     * Into the left lane closed at 63 to 68 with a barrier in its first row: the opponent, put
     * inside the new edge, steps away from the barrier and not into the wall.
     */
    @Test
    void anOpponentMeetingANarrowerRoadStepsAwayFromTheBarrierAtItsEdge() {
        Game.trackObjects[63 * Game.objectsPerRow] = 3 << 28 | 0x20000;   // the barrier, -700..-500
        try {
            Racer ai = pair(61, 450, 150, 62, -880, 150);
            for (int f = 0; f < 20 && ai.index < 63; f++)
                GameHarness.frames(1);
            // One more frame, in which the opponent meets row 63.
            GameHarness.frames(1);
            // The edge of the narrowed road, one lane in from the left, plus boundsTable[5] and
            // 60.
            assertEquals(-Game.halfTrackWidth + Game.laneWidth + ai.boundsTable[5] + 60, ai.posX);
        } finally {
            // Clears the barrier again so the shared track is left without it.
            Game.trackObjects[63 * Game.objectsPerRow] = 0;
        }
    }
}
