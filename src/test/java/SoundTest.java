import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class SoundTest {

    /** Job 15: playSound plays the pack's sample through an MMAPI Player that starts; stopSound closes it. */
    @Test
    void playSoundStartsAPlayerAndStopSoundClosesIt() throws Exception {
        GameHarness.start(0);
        Game.playSound(21, false, false);
        assertTrue(within(() -> SoundPlayer.isPlaying(0) && SoundPlayer.currentPlaying(0) == 21));
        Game.stopSound(21);
        // Gives the worker time to close the player.
        Thread.sleep(300);
        assertEquals(-1, SoundPlayer.currentPlaying(0));
        assertFalse(SoundPlayer.isPlaying(0));
    }

    /**
     * A sound is queued with a priority, the lower the stronger: a request queued
     * after a stronger one does not take the channel from it, an equal one does.
     */
    @Test
    void aLaterSoundTakesTheChannelOnlyFromAnEqualOrWeakerOne() throws Exception {
        GameHarness.start(0);
        // The last argument is the priority: 50 is stronger than 100, so sound 5 does not take the
        // channel.
        SoundPlayer.playSample(0, 3, 0, 0, 50);
        SoundPlayer.playSample(0, 5, 0, 0, 100);
        assertTrue(within(() -> SoundPlayer.isPlaying(0)));
        // Time for the weaker request to be handled.
        Thread.sleep(100);
        assertEquals(3, SoundPlayer.currentPlaying(0));
        // Equal priority 50 takes the channel.
        SoundPlayer.playSample(0, 6, 0, 0, 50);
        assertTrue(within(() -> SoundPlayer.currentPlaying(0) == 6 && SoundPlayer.isPlaying(0)));
        // Leaves the channel quiet for other tests.
        SoundPlayer.stopChannel(0);
    }

    /**
     * Eight sounds queued while the worker waits on the queue's lock: the full ring drops the
     * oldest and plays the other seven in order, so the strongest of them (10) holds the channel.
     */
    @Test
    void aFullQueueDropsItsOldestEvent() throws Exception {
        GameHarness.start(0);
        // Holding the class lock keeps the worker from draining the queue while all eight go in.
        synchronized (SoundPlayer.class) {
            // Priorities 0 to 70; the full ring drops the one at 0.
            for (int volume = 0; volume <= 70; volume += 10)
                SoundPlayer.playSample(0, 3, 0, 0, volume);
        }
        assertTrue(within(() -> SoundPlayer.currentPlaying(0) == 3 && SoundPlayer.isPlaying(0)));
        // 50 is weaker than 10, so sound 5 does not take over.
        SoundPlayer.playSample(0, 5, 0, 0, 50);
        Thread.sleep(100);
        assertEquals(3, SoundPlayer.currentPlaying(0));
        SoundPlayer.stopChannel(0);
    }

    /** Waits up to 10 s for the condition (the first MIDI player of a JVM takes seconds to build its synthesizer). */
    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++)
            Thread.sleep(1);
        return condition.getAsBoolean();
    }
}
