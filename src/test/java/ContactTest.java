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
        player.accumulator2 = 170666;
        ai = Game.cars[0];
        car = Game.cars[8];
    }

    /** Puts a car dy ahead of the player at x, driving at v, and lets it in as its spawner does. */
    private static Racer place(Racer r, int dy, int x, int v) {
        r.init(Game.player.baseY, Game.player.index, Game.player.posY, x, dy);
        r.accumulator2 = r.desiredSpeed = v;
        r.active = true;
        return r;
    }

    @Test
    void aCarHitInNitroFiveCrashesThenComesBackOnTheRoad() {
        place(ai, 100, -400, 150000);
        player.mode = 5;
        player.attackPower = 3 << 12;
        int kills = Game.killCount;
        GameHarness.frames(1);
        assertTrue(ai.dead2);
        assertEquals(kills + 1, Game.killCount);
        GameHarness.frames(60);
        assertFalse(ai.dead2);
        assertTrue(ai.active);
    }

    @Test
    void sideContactPushesTheCarsApart() {
        place(ai, 100, -400, 170666);
        GameHarness.frames(1);
        assertTrue(ai.dead && player.dead);
        assertTrue(ai.posX - player.posX >= 240, ai.posX + " beside " + player.posX);
    }

    @Test
    void theFifthStrikeTakesTheCarBesideOut() {
        int kills = Game.killCount;
        place(ai, 100, -650, 170666);
        for (int i = 0; i < 5; i++) {
            assertFalse(ai.dead2, "strike " + i);
            ai.index = player.index;
            ai.posY = player.posY + 100;
            ai.posX = ai.anchor = player.posX - 200;
            GameHarness.frames(1, Game.keyStrikeLeft);
        }
        assertTrue(ai.dead2);
        assertEquals(kills + 1, Game.killCount);
    }

    @Test
    void runningIntoACarsRearSlowsThePlayerAndShovesTheCarAhead() {
        place(car, 600, -450, 56888);
        GameHarness.frames(1);
        assertEquals(500, car.distanceTo(player));
        assertTrue(player.accumulator2 < 170666 * 3 / 4 + 1000, "player at " + player.accumulator2);
        assertTrue(car.accumulator2 > 100000, "car at " + car.accumulator2);
        // 80 km/h or more faster than the car: it is wrecked.
        assertTrue(car.dead2);
    }

    @Test
    void aCarRunningIntoThePlayersRearIsSetBackAndSlowed() {
        place(ai, -600, -450, 280000);
        player.accumulator2 = 60000;
        GameHarness.frames(1);
        assertTrue(player.dead && ai.dead);
        assertTrue(ai.accumulator2 <= 280000 * 3 / 4, "car at " + ai.accumulator2);
        assertTrue(ai.distanceTo(player) <= -500);
    }

    /** A car the traffic sends the other way, 1024 ahead of the player in its lane. */
    private Racer oncoming() {
        for (int i = 0; i < 50 && !(car.active && car.accumulator2 < 0); i++) {
            car.active = false;
            Game.trafficEnabled = true;
            Game.spawnTimer = 0;
            GameHarness.frames(1);
            Game.trafficEnabled = false;
        }
        assertTrue(car.accumulator2 < 0);
        car.baseY = player.baseY;
        car.index = player.index + 1;
        car.posY = player.posY;
        car.posX = player.posX;
        return car;
    }

    @Test
    void headOnAt150KmhWrecksBothCarsAt100OnlySlowsThePlayer() throws Exception {
        oncoming();
        GameHarness.frames(4);
        assertTrue(car.dead2 && player.dead2);

        clearRoad();
        player.accumulator2 = 113777;
        oncoming();
        GameHarness.frames(4);
        assertFalse(player.dead2);
        assertTrue(player.dead);
        assertTrue(player.accumulator2 < 113777 / 2, "player at " + player.accumulator2);
    }

    @Test
    void aCarClosingFromBehindStepsAsideWithin3072() {
        place(ai, -3500, -450, 170666);
        GameHarness.frames(2);
        assertEquals(-450, ai.posX);

        place(ai, -2000, -450, 170666);
        GameHarness.frames(6);
        assertTrue(Math.abs(ai.posX - player.posX) >= 240, ai.posX + " behind " + player.posX);
        assertFalse(player.dead || ai.dead);
    }
}
