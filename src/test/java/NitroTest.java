/*
 * Checks how the nitro and timing keys change the player's mode, target speed, boost level and
 * gauge. All tests share one race started before them. Each test places the player at segment 88
 * through DriveTest.place and loads Game.nitro in units of 4096. It then presses a key for one
 * frame and runs more frames to see the effect.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 6: the nitro key and the timing key, alone on the long straight from segment 88. The gauge
 * Game.nitro counts 4096 a unit; levels 3, 4 and 5 take 20, 30 and 40 units, 6 the full tank.
 */
class NitroTest {

    /**
     * The 50 frames let the held race run before any test places the player.
     */
    @BeforeAll
    static void race() throws Exception {
        GameHarness.hold(0);
        GameHarness.frames(50);
    }

    @Test
    void theNitroKeyLiftsTheTopSpeedAndDrainsTheGauge() {
        Racer p = DriveTest.place(88, 0, 250);
        // 30 units cover level 3's 20, so the press succeeds, and burning it must leave the gauge
        // below 20 units.
        Game.nitro = 30 << 12;
        GameHarness.frames(1, Game.nitroKey);
        assertEquals(3, p.mode);
        GameHarness.frames(30);
        assertTrue(p.speed > p.gearSpeeds[p.gearSpeeds.length - 1]);
        assertTrue(Game.nitro < 20 << 12, "gauge " + (Game.nitro >> 12));
    }

    @Test
    void pressesChainLevelsThreeFourAndFiveEachWithAHigherTopSpeed() {
        Racer p = DriveTest.place(88, 0, 250);
        // 10 units fall short of level 3's 20, so the press leaves the car in mode 2.
        Game.nitro = 10 << 12;
        GameHarness.frames(1, Game.nitroKey);
        assertEquals(2, p.mode);
        // 99 units cover 20, 30 and 40 together (90), so no press in the chain fails for lack of
        // gauge.
        Game.nitro = 99 << 12;
        int[] top = { p.mode3TopSpeed, p.mode4TopSpeed, p.mode5TopSpeed }, effect = { 30, 50, 70 };
        for (int level = 3; level <= 5; level++) {
            GameHarness.frames(1, Game.nitroKey);
            assertEquals(level, p.mode);
            assertEquals(top[level - 3], p.desiredSpeed);
            assertEquals(effect[level - 3], Game.boostLevel);
            GameHarness.frames(5);
        }
        GameHarness.frames(1, Game.nitroKey);
        assertEquals(5, p.mode);
    }

    @Test
    void aFullTankFiresLevelSixAndBurnsOutIntoAPerfectNitro() {
        Racer p = DriveTest.place(88, 0, 0);
        Game.nitro = Game.nitroFull;
        long score = Game.totalScore;
        int perfect = Game.perfectNitroCount;
        GameHarness.frames(1, Game.nitroKey);
        assertEquals(6, p.mode);
        assertEquals(120, Game.boostLevel);
        GameHarness.frames(105);
        assertEquals(2, p.mode);
        // After 105 frames level 6 has burned out to mode 2 with under 4 units left, which counts
        // as a perfect nitro and pays 1000.
        assertTrue(Game.nitro < 4 << 12, "gauge " + (Game.nitro >> 12));
        assertEquals(perfect + 1, Game.perfectNitroCount);
        assertEquals(score + 1000, Game.totalScore);
    }

    @Test
    void theTimingKeyFiresLevelSevenOnlyInModeSevenOnItsMarkAndUsesNoGauge() {
        Racer p = DriveTest.place(88, 0, 250);
        Game.nitro = 50 << 12;
        Game.markerX = (Layout.markerMinX + Layout.markerMaxX) / 2;
        GameHarness.frames(1, Game.timingKey);   // on the mark, but in mode 0
        assertEquals(2, p.mode);
        Game.gameMode = 7;
        // markerMinX itself counts as off the mark, so the press leaves mode 2.
        Game.markerX = Layout.markerMinX;
        GameHarness.frames(1, Game.timingKey);
        assertEquals(2, p.mode);
        Game.markerX = (Layout.markerMinX + Layout.markerMaxX) / 2;
        GameHarness.frames(1, Game.timingKey);
        assertEquals(7, p.mode);
        assertEquals(4096, Game.timingBonus);
        assertEquals(p.mode7TopSpeed, p.desiredSpeed);
        int gauge = Game.nitro;
        GameHarness.frames(20);
        assertEquals(gauge, Game.nitro);
        // Restores mode 0, since the race is shared with the other tests.
        Game.gameMode = 0;
    }
}
