/*
 * Tests what happens when the player and another racer touch: side swipes, strikes, rear-end hits,
 * head-on hits and a car that steers round the player. Before each test the road is cleared and
 * the player is put at segment 5, x -450, at 150 km/h. Other cars are placed relative to the
 * player by place, or for the oncoming case drawn from the traffic spawner. Each test then runs a
 * few frames and checks the crash, hit and speed flags.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ContactTest {

    private Racer player, ai, car;

    /** The race held with the player alone at segment 5, x -450 and 150 km/h. */
    @BeforeEach
    void clearRoad() throws Exception {
        GameHarness.clearRoad();
        player = Game.player;
        player.init(1, 5, 0, -450, 0);
        // 150 km/h as (150 << 12) * 10 / 36, the conversion DriveTest.place uses.
        player.speed = 170666;
        ai = Game.cars[0];
        car = Game.cars[8];
    }

    /** Puts a car dy ahead of the player at x, driving at v, and lets it in as its spawner does. */
    private static Racer place(Racer r, int dy, int x, int v) {
        r.init(Game.player.currentLap, Game.player.index, Game.player.posY, x, dy);
        r.speed = r.desiredSpeed = v;
        r.active = true;
        return r;
    }

    @Test
    void aCarHitInNitroFiveCrashesThenComesBackOnTheRoad() {
        // 50 ahead of the player and 50 to its right, close enough to touch on the first frame.
        place(ai, 100, -400, 150000);
        player.mode = 5;
        player.burnTime = 3 << 12;
        int kills = Game.killCount;
        GameHarness.frames(1);
        assertTrue(ai.crashed);
        assertEquals(kills + 1, Game.killCount);
        GameHarness.frames(60);
        assertFalse(ai.crashed);
        assertTrue(ai.active);
    }

    @Test
    void sideContactPushesTheCarsApart() {
        place(ai, 100, -400, 170666);
        GameHarness.frames(1);
        assertTrue(ai.wasHit && player.wasHit);
        // The cars start 50 apart and must end at least 240 apart.
        assertTrue(ai.posX - player.posX >= 240, ai.posX + " beside " + player.posX);
    }

    @Test
    void theFifthStrikeTakesTheCarBesideOut() {
        int kills = Game.killCount;
        place(ai, 100, -650, 170666);
        for (int i = 0; i < 5; i++) {
            assertFalse(ai.crashed, "strike " + i);
            // Each strike puts the car back 100 ahead and 200 left of the player, so every strike
            // has the same contact geometry.
            ai.index = player.index;
            ai.posY = player.posY + 100;
            ai.posX = ai.lastPosX = player.posX - 200;
            GameHarness.frames(1, Game.keyStrikeLeft);
        }
        assertTrue(ai.crashed);
        assertEquals(kills + 1, Game.killCount);
    }

    @Test
    void runningIntoACarsRearSlowsThePlayerAndShovesTheCarAhead() {
        // 56888 is 50 km/h, so the player closes at 100 km/h. The car starts 600 ahead and is 500
        // ahead after the frame.
        place(car, 600, -450, 56888);
        GameHarness.frames(1);
        assertEquals(500, car.distanceTo(player));
        // Three quarters of 170666 is 127999, and the check allows 1000 above that.
        assertTrue(player.speed < 170666 * 3 / 4 + 1000, "player at " + player.speed);
        assertTrue(car.speed > 100000, "car at " + car.speed);
        // 80 km/h or more faster than the car: it is wrecked.
        assertTrue(car.crashed);
    }

    @Test
    void aCarRunningIntoThePlayersRearIsSetBackAndSlowed() {
        // 280000 is about 246 km/h, closing on the player's 60000 (about 53 km/h).
        place(ai, -600, -450, 280000);
        player.speed = 60000;
        GameHarness.frames(1);
        assertTrue(player.wasHit && ai.wasHit);
        assertTrue(ai.speed <= 280000 * 3 / 4, "car at " + ai.speed);
        assertTrue(ai.distanceTo(player) <= -500);
    }

    /** A car the traffic sends the other way, 1024 ahead of the player in its lane. */
    private Racer oncoming() {
        // Up to 50 single-frame tries. Each one enables traffic with the spawn timer at zero and
        // then turns traffic off again, until slot 8 comes in driving backwards.
        for (int i = 0; i < 50 && !(car.active && car.speed < 0); i++) {
            car.active = false;
            Game.trafficEnabled = true;
            Game.spawnTimer = 0;
            GameHarness.frames(1);
            Game.trafficEnabled = false;
        }
        assertTrue(car.speed < 0);
        car.currentLap = player.currentLap;
        car.index = player.index + 1;
        car.posY = player.posY;
        car.posX = player.posX;
        return car;
    }

    @Test
    void headOnAt150KmhWrecksBothCarsAt100OnlySlowsThePlayer() throws Exception {
        oncoming();
        GameHarness.frames(4);
        assertTrue(car.crashed && player.crashed);

        // Resets the road, then repeats the case at 100 km/h (113777).
        clearRoad();
        player.speed = 113777;
        oncoming();
        GameHarness.frames(4);
        assertFalse(player.crashed);
        assertTrue(player.wasHit);
        assertTrue(player.speed < 113777 / 2, "player at " + player.speed);
    }

    @Test
    void aCarClosingFromBehindStepsAsideWithin3072() {
        // 3500 behind is outside the 3072 range, so after two frames the car still holds the
        // player's lane.
        place(ai, -3500, -450, 170666);
        GameHarness.frames(2);
        assertEquals(-450, ai.posX);

        place(ai, -2000, -450, 170666);
        GameHarness.frames(6);
        assertTrue(Math.abs(ai.posX - player.posX) >= 240, ai.posX + " behind " + player.posX);
        assertFalse(player.wasHit || ai.wasHit);
    }
}
