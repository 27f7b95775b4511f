import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrafficTest {

    private Racer player;

    /** The race held with no car but the player's, and no traffic yet. */
    @BeforeEach
    void clearRoad() throws Exception {
        GameHarness.clearRoad();
        player = Game.player;
    }

    /** Lets one traffic car spawn with the player at seg and v; returns it. */
    private Racer spawn(int seg, int v) {
        // Stands down traffic so the car found next is the new spawn.
        for (Racer r : Game.cars)
            if (r.kind == 2)
                r.active = false;
        player.init(1, seg, 0, -450, 0);
        player.speed = v;
        Game.trafficEnabled = true;
        // A timer at 0 lets the next frame spawn.
        Game.spawnTimer = 0;
        GameHarness.frames(1);
        // Off again so no second car comes.
        Game.trafficEnabled = false;
        for (Racer r : Game.cars)
            if (r.kind == 2 && r.active)
                return r;
        // fail throws; its generic return only lets it stand as the result.
        return fail("no traffic car");
    }

    @Test
    void aTrafficCarSpawnsDrivesAndLeaves() {
        // 227555 is 200 km/h, (200 << 12) * 10 / 36.
        Racer car = spawn(88, 227555);
        // The player is over 65 km/h: the car comes 8 segments ahead.
        assertEquals(8192, car.distanceTo(player));
        player.posX = -car.posX;   // out of its lane: the player passes it
        // Place along the track, 1024 a segment: 8192 is 8 segments.
        int y = car.index * 1024 + car.posY;
        GameHarness.frames(5);
        assertNotEquals(y, car.index * 1024 + car.posY);
        GameHarness.frames(100);
        // Within 100 more frames it has left the road.
        assertFalse(car.active);
    }

    @Test
    void trafficTakesAnOpenLaneOnItsOwnSideOfTheRoad() {
        // A fixed seed makes the 40 spawns repeat.
        Game.random = new Random(7);
        int oncoming = 0, along = 0;
        // Spawns from segment 16 come ahead into 24, where the right lane is closed; spawns from
        // 65 come behind into 64, where the left lane is closed.
        for (int seg : new int[] { 16, 65 })
            for (int i = 0; i < 20; i++) {
                // 56888 is 50 km/h, under 65, so a car going along comes behind.
                Racer car = spawn(seg, 56888);
                // Cars sit on lane centres, firstLaneX + k * laneWidth.
                assertEquals(0, (car.posX - Game.firstLaneX) % Game.laneWidth);
                // Negative speed means oncoming.
                if (car.speed < 0) {
                    oncoming++;
                    assertEquals(8192, car.distanceTo(player));
                    // From 16 the car lands in row 24, whose right lane at 750 is closed; from 65
                    // it may take 750.
                    assertTrue(car.posX > 0 && car.posX < (seg == 16 ? 750 : 751), "x " + car.posX);
                } else {
                    along++;
                    assertEquals(-1000, car.distanceTo(player));
                    // From 65 it lands in row 64, whose left lane at -750 is closed.
                    assertTrue(car.posX < 0 && car.posX > (seg == 65 ? -750 : -751), "x " + car.posX);
                }
            }
        // Both directions came more than five times.
        assertTrue(oncoming > 5 && along > 5);
    }
}
