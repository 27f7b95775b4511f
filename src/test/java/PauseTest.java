import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class PauseTest {

    /**
     * Job 2: pauseApp stands the race still and stops its sound, and forgets a key held into the
     * pause, whose release the hidden canvas never gets; startApp lets the race go on.
     */
    @Test
    void pauseStopsTheRaceAndItsSoundAndStartResumesThem() throws Exception {
        GameHarness.start(0);
        // A loop queued straight to the player: the race itself stops Game.playSound's loops (20, 21)
        // while the car is neither off the road nor drifting.
        SoundPlayer.playSample(0, 20, 0, 0, 100);
        assertTrue(within(() -> SoundPlayer.isPlaying(0)));
        GloftASP6.game.keyPressed(Game.keyLeft);
        GameHarness.host().pauseApp();
        // Gives the loop time to stop.
        Thread.sleep(100);
        // Position and frame count must not move during the pause.
        int at = trackPosition(), frame = Game.frameCounter;
        SoundPlayer.playSample(0, 20, 0, 0, 100); // asked for while paused: does not start
        Thread.sleep(500);
        assertEquals(at, trackPosition());
        assertEquals(frame, Game.frameCounter);
        assertFalse(SoundPlayer.isPlaying(0));
        // The key held into the pause is no longer down.
        assertFalse(Game.isKeyDown(Game.keyLeft));
        GameHarness.host().startApp();
        // After startApp the player moves on from where it stood.
        assertTrue(within(() -> trackPosition() > at));
        SoundPlayer.playSample(0, 20, 0, 0, 100);
        assertTrue(within(() -> SoundPlayer.isPlaying(0)));
    }

    /** Where the player is along the race, from the start of lap 0. */
    private static int trackPosition() {
        return Game.player.distanceTo(new Racer());
    }

    /** Waits up to 10 s for the condition (the first MIDI player of a JVM takes seconds to build its synthesizer). */
    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        // Up to 10000 sleeps of at least 1 ms each: 10 s or more.
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++)
            Thread.sleep(1);
        // One last check, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }
}
