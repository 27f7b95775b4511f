/*
 * Tests the player's drifts on the bend that starts at segment 50. The race is started once and
 * run for 50 frames; each test then moves the player with DriveTest.place and holds keys through
 * GameHarness. The tests check when a drift starts and ends, how its score is banked, the drift
 * sound and the camera sway.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: drifts of the player's car, alone on the track; the bend from segment 50 turns left. */
class DriftTest {

    @BeforeAll
    static void race() throws Exception {
        GameHarness.hold(0);
        GameHarness.frames(50);
    }

    /** Whether the car drifts while a key is held for some frames from a place. */
    static boolean drifts(int segment, int x, int kmh, int frames, int key) {
        Racer p = DriveTest.place(segment, x, kmh);
        boolean drifted = false;
        // The key is pressed once and held across all frames, so that the drift timer runs without
        // a break.
        GloftASP6.game.keyPressed(key);
        for (int i = 0; i < frames; i++) {
            GameHarness.frames(1);
            drifted |= p.driftDirection != 0;
        }
        GloftASP6.game.keyReleased(key);
        return drifted;
    }

    @Test
    void steeringIntoABendAtSpeedDriftsWithScoreAndSound() {
        // 14 frames of 40 ms is 560 ms, past the half-second delay, at 180 km/h on the bend.
        Racer p = DriveTest.place(50, 700, 180);
        GameHarness.frames(14, Game.keyLeft);
        assertEquals(-1, p.driftDirection);
        assertEquals(21, Game.loopingSound);
        int score = Game.driftScore;
        GameHarness.frames(10);
        assertEquals(-1, p.driftDirection);
        assertEquals(score + 80, Game.driftScore);
    }

    @Test
    void aDriftStartsOnlyIntoABendAboveDriftSpeedAfterHalfASecond() {
        // Each case misses one condition: only 480 ms held, 60 km/h, steering right against the
        // left bend, or a straight at 88.
        assertFalse(drifts(50, 700, 180, 12, Game.keyLeft));
        assertFalse(drifts(50, 700, 60, 20, Game.keyLeft));
        assertFalse(drifts(50, -700, 180, 15, Game.keyRight));
        assertFalse(drifts(88, 700, 180, 15, Game.keyLeft));
    }

    @Test
    void aDriftEndsOnAStraightOrBelowDriftSpeedAndItsScoreIsBanked() {
        Racer p = DriveTest.place(50, 700, 180);
        GameHarness.frames(13, Game.keyLeft);
        // Runs at most 80 frames; the drift must end on a straight segment.
        for (int i = 0; i < 80 && p.driftDirection != 0; i++)
            GameHarness.frames(1);
        assertEquals(0, Game.segmentCurve[p.index], "ended at segment " + p.index);
        long total = Game.totalScore;
        int score = Game.driftScore;
        // After 26 more frames the drift score is added to the total and cleared.
        GameHarness.frames(26);
        assertEquals(total + score, Game.totalScore);
        assertEquals(0, Game.driftScore);
        p = DriveTest.place(50, 700, 180);
        GameHarness.frames(14, Game.keyLeft);
        // One unit below the drift speed ends the drift on the next frame.
        p.speed = Tuning.minDriftSpeed - 1;
        GameHarness.frames(1);
        assertEquals(0, p.driftDirection);
    }

    @Test
    void brakingEndsADriftWhileTheSteeringKeyIsStillHeld() {
        Racer p = DriveTest.place(50, 700, 180);
        // Pressed directly, because GameHarness.frames releases its own keys when it returns.
        GloftASP6.game.keyPressed(Game.keyLeft); // held through the drift and the braking
        GameHarness.frames(14);
        int drift = p.driftDirection;
        GameHarness.frames(5, Game.brakeKey);
        GloftASP6.game.keyReleased(Game.keyLeft);
        assertEquals(-1, drift);
        assertEquals(0, p.driftDirection);
    }

    @Test
    void aDriftSwaysTheCameraOutWhileItsKeyIsHeld() {
        DriveTest.place(50, 700, 180);
        GameHarness.frames(30, Game.keyLeft);
        // Left drift sway is negative, and 30 frames carry it to the 6-degree limit.
        assertEquals(-Tuning.driftSwayMax, Game.cameraSway);
    }
}
