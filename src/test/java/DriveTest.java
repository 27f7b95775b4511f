import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 4: the player's car (kind 0) driven with the keys, alone on the track of Game. */
class DriveTest {

    @BeforeAll
    static void race() throws Exception {
        GameHarness.hold(0);
        GameHarness.frames(50);
    }

    /**
     * Puts the player alone on lap 1 at a segment, x across the road, at a speed in km/h, with no
     * nitro burning.
     */
    static Racer place(int segment, int x, int kmh) {
        for (Racer car : Game.cars)
            if (car.kind == 1 || car.kind == 2)
                car.active = car.crashed = false;
        Game.trafficEnabled = false;
        Game.cameraSteer = Game.cameraSway = 0;
        Game.player.init(1, segment, 0, x, 0);
        // km/h to 4096-based m/s: 180 km/h gives (180 << 12) * 10 / 36 = 204800, which is 50 m/s.
        Game.player.speed = (kmh << 12) * 10 / 36;
        Game.player.burnTime = 0;
        return Game.player;
    }

    @Test
    void speedRisesThroughTheGearsByItselfAndBrakingBringsItDown() {
        Racer p = place(88, 0, 0);
        for (int i = 0; i < 110; i++)
            frameInGear(p, true);
        assertEquals(4, p.gear);
        for (int i = 0; i < 60; i++)
            frameInGear(p, false, Game.brakeKey);
        assertEquals(1, p.gear);
    }

    /** One frame: the speed rises or falls, and the gear is the band the speed was in. */
    static void frameInGear(Racer p, boolean rising, int... keys) {
        int v = p.speed, gear;
        GameHarness.frames(1, keys);
        gear = p.gear;
        assertEquals(rising, p.speed > v);
        // Gears count from 1, so gearSpeeds needs an entry one past the top gear.
        assertTrue(p.gearSpeeds[gear - 1] <= v && v < p.gearSpeeds[gear], "gear " + gear + " at " + v);
    }

    @Test
    void theCarRunsWideInABendUnlessSteeredRoundIt() {
        Racer p = place(10, 0, 180);
        GameHarness.frames(15);
        assertTrue(p.posX > 300, "x " + p.posX);
        p = place(9, 0, 180);
        for (int i = 0; i < 65; i++) {
            // Steers against the heading each frame to hold the car on the line of the bend.
            GameHarness.frames(1, p.heading > 0 ? Game.keyLeft : Game.keyRight);
            assertEquals(0, p.offRoad, "off the road at segment " + p.index);
        }
        assertTrue(p.index > 20, "segment " + p.index);
    }

    /**
     * The widened stretches have shoulders a lane wide: grass left and mud right of 72 to 87,
     * gravel left of 30 to 39. A car on one slows by the surface's share and, once no key is held,
     * plays the surface sound 20.
     */
    @Test
    void aShoulderSlowsTheCarByItsSurfaceAndPlaysTheSurfaceSound() {
        Racer p = place(88, 0, 200);
        GameHarness.frames(50);
        int tarmac = p.speed, grass = shoulder(72, Game.keyLeft), mud = shoulder(72, Game.keyRight),
                gravel = shoulder(30, Game.keyLeft);
        assertTrue(grass < tarmac && mud < grass && gravel < grass, tarmac + " " + grass + " " + mud + " " + gravel);
    }

    /** The speed after two seconds held onto the shoulder from a segment at 200 km/h. */
    static int shoulder(int segment, int key) {
        // ±800 puts the car over the shoulder on the side the key steers towards.
        Racer p = place(segment, key == Game.keyLeft ? -800 : 800, 200);
        GameHarness.frames(50, key);
        int speed = p.speed;
        assertEquals(2, p.offRoad);
        // Two frames with no key held, since the surface sound plays only then.
        GameHarness.frames(2);
        assertEquals(20, Game.loopingSound);
        return speed;
    }

    @Test
    void aPitchDropThrowsTheCarUpAndItLands() {
        Racer p = place(43, -450, 200);
        int height = 0;
        for (int i = 0; i < 40; i++) {
            GameHarness.frames(1);
            // The car may leave the ground only from segment 45 onwards.
            assertTrue(p.jumpHeight == 0 || p.index >= 45, "in the air before the crest");
            height = Math.max(height, p.jumpHeight);
        }
        assertTrue(height > 50, "height " + height);
        assertEquals(0, p.jumpHeight);
    }
}
