import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class ParticleTest {

    /**
     * Job 14: sparks (11) and debris (12) on a hit car and confetti (19) at the player show where
     * they were spawned, move, and are gone once their life is over (sparks after at least 1.2 s,
     * debris 1 s, confetti 9.6 s; none lives past 30 s).
     */
    @Test
    void effectsSpawnMoveAndDieAfterTheirLife() throws Exception {
        GameHarness.hold(0);
        Racer hit = new Racer();
        // (720, 120) lies in the sampled box, x 460 to 799 and y 45 to 194.
        hit.projectedX = 720;
        hit.projectedY = 120;
        // The minimum lives are 1.2 s for sparks and 1 s for debris.
        spawnsMovesAndDies(() -> Game.spawnHitEffect(hit, 0), 1200);
        spawnsMovesAndDies(() -> Game.spawnHitEffect(hit, 16), 1000);
        spawnsMovesAndDies(() -> {
            Game.player.projectedX = 720;
            Game.player.projectedY = 120;
            Game.onGoalEvent();
        }, 9600);
    }

    /**
     * Spawns particles in the sky at (720, 120) and runs the race frame by frame for 31 s with the
     * player braked to a stop, so that no car comes into the sky they fly in.
     */
    private static void spawnsMovesAndDies(Runnable spawn, int minLife) throws Exception {
        onEventThread(spawn);
        int[] first = null, box;
        boolean moved = false;
        int seen = 0;
        // Ten frames a step, counted as 400 ms, so a frame is 40 ms; t runs to 30800 in 78 steps.
        for (int t = 0; t <= 31000; t += 400) {
            if ((box = particles()) != null) {
                // Any box unlike the first shows the particles moved.
                moved |= first != null && !Arrays.equals(first, box);
                first = first == null ? box : first;
                seen = t;
            }
            // The particles must show by the second sample, at 400 ms.
            assertTrue(t < 800 || first != null, "not shown after spawning");
            GameHarness.frames(10, Game.brakeKey);
        }
        assertTrue(moved);
        // seen is the last sample with particles, so lives are judged to within 400 ms.
        assertTrue(seen >= minLife && seen < 30000, "last seen at " + seen + " ms");
    }

    /** The box the particles cover in the sky right of the middle, null when none shows there. */
    private static int[] particles() throws Exception {
        Image image = Image.createImage(800, 480);
        onEventThread(() -> GloftASP6.game.paint(image.getGraphics()));
        // The box starts inverted so the first pixel found sets it; box[2] still -1 means none.
        int[] rgb = new int[340 * 150], box = { 800, 480, -1, -1 };
        // Reads 340 by 150 pixels from (460, 45), rows 340 apart; box values are relative to that
        // corner.
        image.getRGB(rgb, 0, 340, 460, 45, 340, 150);
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xFFFFFF) != 0x5080C0) { // not sky
                box[0] = Math.min(box[0], i % 340);
                box[1] = Math.min(box[1], i / 340);
                box[2] = Math.max(box[2], i % 340);
                box[3] = Math.max(box[3], i / 340);
            }
        return box[2] < 0 ? null : box;
    }

    /** Runs r on the host's event thread, where it paints the game, so that no host paint runs meanwhile. */
    private static void onEventThread(Runnable r) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display.getDisplay(GloftASP6.instance).callSerially(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // Blocks until r has run; a throw in r comes back wrapped in an ExecutionException.
        done.get();
    }
}
