import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {

    /**
     * Job 3: destroyApp ends the race loop and the sound worker, and the MIDlet tells the host it
     * is destroyed; also when it comes while the loop waits for its frame's paint (the host stops
     * painting once destroyApp returns).
     */
    @Test
    void destroyEndsTheLoopItsThreadsAndTheMidlet() throws Exception {
        GameHarness.start(0);
        assertTrue(within(() -> running("Game") && running("SoundPlayer")));
        assertNotNull(MIDletBridge.getMIDletContext(GloftASP6.instance));
        CountDownLatch destroyed = new CountDownLatch(1);
        // Blocks the event thread, so the host cannot paint and the loop stays waiting for its
        // frame's paint while destroyApp runs.
        Display.getDisplay(GloftASP6.instance).callSerially(() -> {
            try {
                destroyed.await();
            } catch (InterruptedException e) {
            }
        });
        assertTrue(within(ExitTest::loopWaitsForItsPaint));
        GameHarness.host().destroyApp(true);
        // Released only after destroyApp has returned.
        destroyed.countDown();
        // Set by the time destroyApp returns; no waiting is needed.
        assertEquals(-1, Game.state);
        assertTrue(within(() -> !running("Game") && !running("SoundPlayer")));
        assertNull(MIDletBridge.getMIDletContext(GloftASP6.instance));
    }

    /** Whether a thread runs cls.run(). */
    private static boolean running(String cls) {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(cls) && f.getMethodName().equals("run")));
    }

    /** Whether the loop thread (Game.run) waits in serviceRepaints. */
    private static boolean loopWaitsForItsPaint() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("serviceRepaints"))
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("Game")));
    }

    /** Waits up to 10 s for the condition (the first MIDI player of a JVM takes seconds to build its synthesizer). */
    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        // 10000 sleeps of at least 1 ms each.
        for (int i = 0; i < 10000 && !condition.getAsBoolean(); i++)
            Thread.sleep(1);
        return condition.getAsBoolean();
    }
}
