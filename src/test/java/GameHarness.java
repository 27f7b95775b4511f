import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as the start command
 * does, then holds the loop so that a test runs the race frame by frame through Game.step().
 */
final class GameHarness {

    /** Starts GloftASP6 in the given game mode and waits until its race exists. */
    static void start(int mode) throws IOException, InterruptedException {
        // Only the first call launches the MIDlet. Later calls leave the running race in the first
        // call's mode.
        if (GloftASP6.game == null) {
            File jad = File.createTempFile("mode", ".jad");
            jad.deleteOnExit();
            try (FileWriter w = new FileWriter(jad)) {
                w.write("MIDlet-Name: GloftASP6\nMIDlet-1: GloftASP6,,GloftASP6\nGame-Mode: " + mode + "\n");
            }
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "800", "480",
                    "GloftASP6", "--propertiesjad", jad.getAbsolutePath() });
        }
        // Gives up silently after 200 × 20 ms = 4 s if no player exists.
        for (int i = 0; i < 200 && Game.player == null; i++)
            Thread.sleep(20);
    }

    /** Starts the race in the given mode and stops the loop from advancing it. */
    static void hold(int mode) throws IOException, InterruptedException {
        start(mode);
        Game.pause();
        Thread.sleep(100);
    }

    /** Holds the race started, under way, with every car but the player's parked off it. */
    static void clearRoad() throws IOException, InterruptedException {
        hold(0);
        Game.waiting = Game.frozen = Game.gameOver = Game.trafficEnabled = false;
        Game.raceStarted = true;
        for (Racer r : Game.cars)
            if (r.kind != 0) {
                // Parked at lap 0, segment 60, and inactive.
                r.init(0, 60, 0, 0, 0);
                r.active = false;
            }
    }

    /** Drives the player at x from the end of segment seg - 1 onto seg, where its objects act. */
    static void cross(int seg, int x) {
        // Starts 1000 into seg - 1; at 100 km/h, 2 frames carry the player onto seg.
        Game.player.init(1, seg - 1, 1000, x, 0);
        Game.player.speed = 113777;
        frames(2);
    }

    /** The host's handle on the MIDlet: pauseApp, startApp, destroyApp. */
    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess();
    }

    /** Runs n race frames of 40 ms with the given keys held. */
    static void frames(int n, int... keys) {
        // Keys are pressed once before the first frame and released after the last, so they stay
        // held through all n frames.
        for (int k : keys)
            GloftASP6.game.keyPressed(k);
        for (int i = 0; i < n; i++) {
            // Set before every step, so each frame counts as 40 ms whatever the wall-clock time.
            Game.frameTime = 40;
            Game.step();
        }
        for (int k : keys)
            GloftASP6.game.keyReleased(k);
    }
}
