import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class DrawTest {

    /** Sky and grass, the background paint fills the screen with. */
    private static final int sky = 0x5080C0, grass = 0x407030;

    /**
     * Job 16: every racer's placeholder covers the point the projection puts it at, and the cars
     * ahead of the player stand between it and the horizon.
     */
    @Test
    void carsAreDrawnWhereTheProjectionPutsThem() throws Exception {
        GameHarness.hold(0);
        int[] screen = paint(false);
        Racer player = Game.player;
        for (Racer car : Game.racers) {
            // The pixel two rows above the projected point in the 800-pixel-wide buffer, so
            // projectedY must be at least 2.
            int rgb = screen[(car.projectedY - 2) * 800 + car.projectedX] & 0xFFFFFF;
            assertTrue(rgb != sky && rgb != grass, "nothing drawn at " + car.projectedX + "," + car.projectedY);
            if (car != player)
                assertTrue(car.projectedY > Game.screenBaseY && car.projectedY < player.projectedY);
        }
    }

    /**
     * Every car draw path runs: all kinds (traffic, partner and harrow too) and the rival, alive
     * and crashed at the three crash stages, with and without the race overlay, with aim marks
     * (mode 2, not paused).
     */
    @Test
    void everyCarDrawPathRuns() throws Exception {
        GameHarness.hold(0);
        for (Racer car : Game.cars)
            car.active = true;
        Racer.spawnRival();
        Game.gameMode = 2;
        // v / 4 picks the stage: v 0–3 just past the first, 4–7 just past the second, 8–11 at 0. v
        // % 2 sets crashed and v / 2 % 2 the overlay, so 12 passes cover 3 × 2 × 2 cases.
        int[] crashStages = { Tuning.firstCrashStage + 1, Tuning.secondCrashStage + 1, 0 };
        for (int v = 0; v < 12; v++) {
            for (Racer car : Game.cars) {
                car.crashed = v % 2 == 1;
                car.crashBar = crashStages[v / 4];
            }
            Game.harrow.phase = v % 2 * 2;
            Game.rival.crashed = v % 2 == 1;
            Game.gameState = v / 2 % 2 == 1 ? 33 : 0;
            paint(true);
        }
        // Tests in this JVM share one race, so only kinds 0 and 1 are left active and the modes
        // are reset.
        for (Racer car : Game.cars) {
            car.crashed = false;
            car.active = car.kind < 2;
        }
        Game.rival.active = false;
        Game.gameState = Game.gameMode = 0;
    }

    /**
     * An opponent is drawn car-sized in its body's colour with its label joint (sprite 1) on top,
     * and painted over the player's car from just behind it in the same segment.
     */
    @Test
    void anOpponentIsDrawnCarSizedWithItsLabelAndOverThePlayerFromBehind() throws Exception {
        GameHarness.hold(0);
        Racer ai = OpponentTest.pair(50, -450, 0, 51, 300, 0), player = Game.player;
        int[] screen = paint(false);
        int body = colour(Game.sprites[Game.racerConfig[ai.spriteSet][4]]), wide = 0, top = ai.projectedY - 2;
        for (int x = 0; x < 800; x++)
            wide += (screen[(ai.projectedY - 2) * 800 + x] & 0xFFFFFF) == body ? 1 : 0;
        // Climbs the column 8 px left of the car's point while it keeps the body colour, to find
        // the body's top row.
        while ((screen[(top - 1) * 800 + ai.projectedX - 8] & 0xFFFFFF) == body)
            top--;
        // Car-sized means wider than twice its height.
        assertTrue(wide > 2 * (ai.projectedY - top), wide + " wide, " + (ai.projectedY - top) + " high");
        assertEquals(colour(Game.sprites[1]), screen[(top - 2) * 800 + ai.projectedX] & 0xFFFFFF);
        OpponentTest.put(ai, 50, -450, 0);
        // The opponent sits 120 behind the player in the same segment. The pixel 20 px right of
        // the player's point must show the opponent's body, so it is painted after the player.
        player.posY = 600;
        ai.posY = 480;
        screen = paint(false);
        assertEquals(body, screen[(player.projectedY - 2) * 800 + player.projectedX + 20] & 0xFFFFFF);
    }

    /** The player's car burning nitro shows its exhaust flames (sprite 3, then 2) at its rear joints. */
    @Test
    void aNitroBurnShowsFlamesAtTheRearJoints() throws Exception {
        GameHarness.hold(0);
        Racer player = DriveTest.place(88, 0, 200);
        int flame = colour(Game.sprites[3]), trail = colour(Game.sprites[2]);
        // With || the second paint runs only when the first shows no flame.
        assertFalse(shows(paint(false), flame) || shows(paint(false), trail));
        Game.nitro = 50 << 12;
        GameHarness.frames(1, Game.nitroKey);
        assertTrue(player.burnTime > 0);
        int[] screen = paint(false);
        assertTrue(shows(screen, flame) || shows(screen, trail));
    }

    /** The gauge fills its 100 px box by Game.nitro; mode 7 adds the marker's sweep and its aim point (yellow). */
    @Test
    void theHudShowsTheGaugeAndInModeSevenTheTimingMarker() throws Exception {
        GameHarness.hold(0);
        Game.nitro = Game.nitroFull / 4;
        int[] screen = paint(false);
        // The gauge starts at x 10. A quarter of nitroFull fills 25 of its 100 px, so x 34 is
        // inside the fill and x 40 is past it.
        assertEquals(0xFFFFFF, screen[33 * 800 + 10 + 24] & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, screen[33 * 800 + 10 + 30] & 0xFFFFFF);
        assertFalse(shows(screen, 0xFFFF00));
        Game.gameMode = 7;
        Game.markerX = Layout.markerMinX;
        screen = paint(false);
        Game.gameMode = 0;
        assertTrue(shows(screen, 0xFFFF00));
        assertEquals(0xFFFFFF, screen[410 * 800 + (800 - Layout.markerMaxX + Layout.markerMinX) / 2] & 0xFFFFFF);
    }

    /** Whether any pixel of the screen has the colour. */
    private static boolean shows(int[] screen, int rgb) {
        return Arrays.stream(screen).anyMatch(p -> (p & 0xFFFFFF) == rgb);
    }

    /** The colour of a placeholder sprite's first frame. */
    private static int colour(Sprite sprite) {
        Image image = Image.createImage(96, 48);
        sprite.drawFrame(image.getGraphics(), 0, 48, 48, 0, 0, 0);
        int[] rgb = new int[1];
        // Reads the single pixel at (48, 40) of the 96x48 image.
        image.getRGB(rgb, 0, 1, 48, 40, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A frame drawn at 200% and mirrored shows its pixels doubled and right to left, cut at the screen's edge. */
    @Test
    void spriteDrawsScaledAndMirrored() throws Exception {
        GameHarness.hold(0);
        Sprite sprite = new Sprite(1, 4, 2, 0);
        int[] pixels = new int[8];
        for (int i = 0; i < 8; i++)
            pixels[i] = 0xFF000001 + i;
        sprite.cache = new int[][] { pixels };
        Image image = Image.createImage(8, 4);
        sprite.drawFrameScaled(image.getGraphics(), 0, 2, 4, 1, 200);
        int[] rgb = new int[8 * 4];
        image.getRGB(rgb, 0, 8, 0, 0, 8, 4);
        // Mirrored and doubled, source row 1, 2, 3, 4 becomes 4, 4, 3, 3, 2, 2, 1, 1. The leading
        // 4, 4 falls left of x 0 and is cut.
        assertArrayEquals(new int[] { 3, 3, 2, 2, 1, 1 }, row(rgb, 0));
        // Output row 3 comes from source row 1 (5 to 8).
        assertArrayEquals(new int[] { 7, 7, 6, 6, 5, 5 }, row(rgb, 3));
    }

    /** The low bytes of the first six pixels in row y of an 8 pixel wide image. */
    private static int[] row(int[] rgb, int y) {
        int[] row = new int[6];
        for (int x = 0; x < 6; x++)
            row[x] = rgb[y * 8 + x] & 0xFF;
        return row;
    }

    /**
     * Paints the game into an 800x480 image on the host's event thread once the loop waits there
     * for its own paint, so that no host paint and no frame run meanwhile; running lifts the pause
     * for this paint.
     */
    private static int[] paint(boolean running) throws Exception {
        Image image = Image.createImage(800, 480);
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display.getDisplay(GloftASP6.instance).callSerially(() -> {
            try {
                // Waits about 1 s at most, then paints even if the loop never reached its wait.
                for (int i = 0; i < 1000 && !loopWaitsForItsPaint(); i++)
                    Thread.sleep(1);
                Game.paused = !running;
                GloftASP6.game.paint(image.getGraphics());
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            } finally {
                // Every paint leaves the race paused, whatever running was.
                Game.paused = true;
            }
        });
        // A failure in the paint is rethrown here, wrapped in an ExecutionException.
        done.get();
        int[] rgb = new int[800 * 480];
        image.getRGB(rgb, 0, 800, 0, 0, 800, 480);
        return rgb;
    }

    /** Whether the loop thread (Game.run) waits in serviceRepaints. */
    private static boolean loopWaitsForItsPaint() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("serviceRepaints"))
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("Game")));
    }
}
