import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen 800x480 canvas and its loop thread: input, timing, the projection of the cars,
 * drawing, sound, particles, messages and scores. Every member other files use is static.
 * Keys: LEFT/RIGHT steer, DOWN brakes, FIRE is nitro, 5 the timing nitro (mode 7), 1 and 3 strike
 * left and right; the car accelerates by itself.
 */
final class Game extends Canvas implements Runnable {

    /** Angle units in a full turn; Geometry and Layout read it during their static init. */
    static final int angleFull = 1024;

    /** Angle units per radian, 1024 / (2 pi). */
    static final int angleScale = 163;

    /** A quarter turn. */
    static final int quarterTurn = angleFull / 4;

    /** 1.0 in 20.12 fixed point. */
    static final int scaleUnit = 4096;

    /** The racers' dt is in 1/speedScale s, so the divisor 10 * speedScale / 1024 is 40. */
    static final int speedScale = 4096;

    /** Screen size; Layout copies it during its static init. */
    static final int gameWidth = 800, gameHeight = 480;

    /** Number of track segments projected each frame, from the one behind the player's. */
    private static final int slices = 32;

    /** Sound pack shipped under src/main/resources, and the text pack, which is not shipped. */
    private static final String soundPack = "/sounds.bin", textPack = "/texts.bin";

    /** Key codes Racer compares with, and the nitro and timing keys. */
    static final int keyLeft = -3, keyRight = -4, brakeKey = -2, keyStrikeLeft = 49,
            keyStrikeRight = 51, nitroKey = -5, timingKey = 53;

    /**
     * Sprite slots of bars, icons, digits and effects (2 trail, 3 flames, 5 icons and puffs), small
     * placeholders; every other slot holds a car-sized placeholder.
     */
    private static final int[] hudSprites = { 0, 1, 2, 3, 5, 55 };

    /** sin(i) for every angle of a turn, 4096 = 1.0. */
    private static final short[] sines = new short[angleFull];

    static {
        // Rounds to the nearest unit, so a quarter turn (i 256) gives exactly 4096 and i 128 gives
        // 2896, sin 45 degrees. Every value fits a short.
        for (int i = 0; i < angleFull; i++)
            sines[i] = (short) Math.floor(Math.sin(i * 2 * Math.PI / angleFull) * 4096 + 0.5);
    }

    /** Random source. */
    static Random random = new Random();

    /** The MIDlet, told when the game ends. */
    private final GloftASP6 midlet;

    /** The display, for setCurrent and vibrate. */
    private static Display display;

    /** -1 once the MIDlet is destroyed: the loop ends. */
    static volatile int state;

    /** The loop thread; interrupted on destroy, so a frame waiting for its paint sees state. */
    static Thread loop;

    /** The race stands still and no sound starts while set. */
    static volatile boolean paused;

    /** The Graphics being painted on. */
    static Graphics graphics;

    /** Race frames run so far; it stands still while paused. */
    static int frameCounter;

    /** Length of the last frame in ms. */
    static int frameTime;

    /**
     * Held keys, one bit each: 0-9 the digits, 10 '*', 11 '#' (the bit the rival reads), 12-18 the
     * codes -1 to -7.
     */
    static int keys;

    /** Keys pressed during the last frame, and since then. */
    private static int pressed, pressedNext;

    /** Code of the key last pressed while any is held, -1 when none is. */
    static int heldKey = -1;

    /** Touch inputs; this build takes none. */
    static boolean leftTouched, rightTouched, brakeTouched, reverseTouched, strikeLeftHeld,
            strikeRightHeld;

    /** Nitro and timing presses (timing in mode 7 only); the player's tick takes and clears them. */
    static boolean nitroRequested, timingPressed;

    /** Projection per slice, linear in posY: ((A[f] * posY + 2048) >> 12) + B[f]. */
    static int[] depthScale = new int[slices], depthBase = new int[slices],
            lateralScale = new int[slices], lateralBase = new int[slices],
            heightScale = new int[slices], heightBase = new int[slices];

    /** Road heading at the start of each slice; baseSegment[0] is the segment of slice 0. */
    static int[] trackAngle = new int[slices], baseSegment = new int[1];

    /**
     * Focal length, screen y of the horizon, camera height over the player's road and distance
     * behind the player.
     */
    static int focal = 400, screenBaseY = 200, cameraHeight = 600, cameraZ = 1200;

    /** Height of the camera's road over the player's: 0, the camera rides over the player's. */
    static int horizon;

    /** Camera heading and pitch in the frame of trackAngle. */
    static int viewHeading, viewPitch;

    /**
     * Camera heading against the road (the racers move it), the curve sway and its mode (the
     * player's tick), and their sum, the heading drawn.
     */
    static int cameraSteer, cameraSway, cameraMode, cameraHeading;

    /** HUD bars; the rival's home lies rivalHomeShare/1024 of the way from bar 2's middle to bar 3's. */
    static int[] barY = { 0, 0, 300, 420 }, barHeight = { 0, 0, 40, 40 };

    /** See barY. */
    static int rivalHomeShare = 512;

    /** Sprites, HUD sprites and car models in one array; blank placeholders. */
    static Sprite[] sprites = new Sprite[128];

    /** Off-screen body buffer; none is used, so pixels stays unused too. */
    static Image backBuffer;

    /** Pixels of backBuffer. */
    static int[] pixels;

    /** Particle pool. */
    private static Particle[] particles = new Particle[32];

    /** Sound off. */
    static boolean silent;

    /** Looping sound asked for last (20 surface, 21 drift), -1 none. */
    static int loopingSound = -1;

    /** Pack read by readResource, and the type of the entry read last (0 MIDI, 1 WAV). */
    private static String resourceName;

    /** See resourceName. */
    static int resourceType;

    /** Message shown for messageTimer frames. */
    static String message = "";

    /** See message. */
    static int messageTimer;

    /** Frame of sprite 55 shown beside the drift score. */
    private static int driftLabel;

    /** Time the view still shakes, in ms, and the shake size in x and y. */
    private static int shakeTime, shakeX, shakeY;

    /** Race total, and the mode 1 cone bonus. */
    static long totalScore, bonusPoints;

    /** Per stat: [1] its points. */
    static int[][] stats = new int[8][2];

    /** Items picked up, player crashes, cars the player took out. */
    static int pickupCount, deathCount, killCount;

    /** Level records touched, by type. */
    static int eventTotal, timeItemCount, scoreItemCount;

    /** Time picked up from items, 20.12 s. */
    static int timeLeft;

    /** HUD parts to refresh: 1 lap, 0x20 speed, 0x100 gear. */
    static int hudDirty;

    /** Gap between minor hit sounds, and the edge flash interval, in ms. */
    static int hitCooldown = 500, flashInterval = 500;

    /** Options; [3] 0 draws the player's shadow. */
    static int[] options = new int[4];

    /** Tutorials done; [3] 0 plays the drift tutorial. */
    static int[] tutorialFlags = new int[4];

    /** Tutorial step; 8 marks the player. */
    static int tutorialStep;

    /** Draw switches. */
    static boolean showBodies = true, scalingEnabled = true, noHud, debugOff, hintsEnabled,
            radarEnabled;

    /** Game state; 33 shows the race overlay. */
    static int gameState;

    /**
     * Builds the game.
     *
     * @param midlet The MIDlet.
     * @param display Its display.
     */
    Game(GloftASP6 midlet, Display display) {
        this.midlet = midlet;
        // Kept static so the static vibrate can reach the display.
        Game.display = display;
    }

    /**
     * Loads sprites and sounds, reads the game mode, starts the race, then shows the canvas (so no
     * paint comes before the race exists) and starts the loop.
     */
    void init() {
        setFullScreenMode(true);
        SoundPlayer.init(0);
        // Fills every slot first; the loop below then overwrites the HUD slots, so the two loops
        // must stay in this order.
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = loadModel(i, 0, false, false);
        for (int i = 0; i < hudSprites.length; i++)
            sprites[hudSprites[i]] = new Sprite(100, 16, 16, hudSprites[i] * 0x9E3779 & 0xFFFFFF);
        // The same 43 samples run releases when the loop ends.
        for (int i = 0; i < 43; i++)
            SoundPlayer.loadSample(soundPack, i, false);
        for (int i = 0; i < particles.length; i++)
            particles[i] = new Particle();
        String mode = midlet.getAppProperty("Game-Mode");
        // The property is null when absent. A value that is not a number after trim makes parseInt
        // throw.
        gameMode = mode == null ? 0 : Integer.parseInt(mode.trim());
        startRace();
        // Shown only after startRace, because paint reads player, cars and rival, which startRace
        // creates.
        display.setCurrent(this);
        (loop = new Thread(this)).start();
    }

    /**
     * Lets the race and its sound go on.
     */
    void resume() {
        paused = false;
        SoundPlayer.resume();
    }

    /**
     * Stops the race and its sound, and forgets the keys: the hidden canvas gets no release.
     */
    static void pause() {
        paused = true;
        keys = pressed = pressedNext = 0;
        heldKey = -1;
        SoundPlayer.stopAll();
    }

    /**
     * The loop: about 25 frames a second until state is -1, then releases what init loaded.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (state != -1) {
            long now = System.currentTimeMillis();
            if (!paused) {
                // Clamped to 1 to 100 ms. A 2 s stall advances the race by only 100 ms, and dt
                // never reaches 0.
                frameTime = (int) Math.max(1, Math.min(100, now - last));
                step();
                frameCounter++;
            }
            // Updated while paused too, so the first frame after a pause is not as long as the
            // pause itself.
            last = now;
            repaint();
            // Blocks until the paint is done, so step and paint never run at the same time over
            // the shared statics.
            serviceRepaints();
            try {
                // Aims at 40 ms a frame, about 25 a second. It sleeps at least 1 ms even when the
                // frame ran over.
                Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        // Clears the keys and stops every sound before the samples and sprites are released.
        pause();
        SoundPlayer.stop();
        for (int i = 0; i < 43; i++)
            SoundPlayer.releaseSample(i);
        // These are the racers of the last startRace; traffic, partner and harrow are not released
        // here.
        for (int i = 0; i < racers.length; i++) {
            racers[i].releaseSprites();
            racers[i].clearBounds();
        }
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
        for (int i = 0; i < particles.length; i++)
            particles[i] = null;
        midlet.notifyDestroyed();
    }

    /**
     * One frame of the race, frameTime ms long: a new race once the last one is decided, the keys
     * pressed since the last frame, the racers' timers, the race, particles and message.
     */
    static void step() {
        // A decided race is drawn once, then replaced at the start of the next frame.
        if (gameOver)
            startRace();
        // Converts ms to the 4096-per-second dt: 40 ms gives 163, 100 ms gives 409 and 1 ms gives
        // 4.
        int dt = (frameTime << 12) / 1000;
        // Snapshot of the presses the key events gathered since the last frame. New presses
        // collect in pressedNext for the next one.
        pressed = pressedNext;
        pressedNext = 0;
        // Latched until the player's tick takes it, so a press is never lost between frames.
        if (isKeyPressed(nitroKey))
            nitroRequested = true;
        if (gameMode == 7 && isKeyPressed(timingKey))
            timingPressed = true;
        // The racers' timers advance before the race does.
        Racer.tickTimer(dt);
        updateRace(dt);
        for (int i = 0; i < particles.length; i++)
            if (particles[i].isAlive())
                particles[i].update(frameTime);
        if (messageTimer > 0)
            messageTimer--;
        // Goes below zero when the shake ends; paint only tests for a value above 0.
        shakeTime -= frameTime;
    }

    /**
     * Bit of a key in keys, 0 for keys without one.
     */
    private static int keyBit(int code) {
        // Digits 48 to 57 map to bits 0 to 9, '*' (42) to bit 10 and '#' (35) to bit 11. A
        // negative code -c maps to 0x800 << c, so keyLeft (-3) is bit 14 and nitroKey (-5) is bit
        // 16. Other codes get no bit.
        return code >= 48 ? 1 << code - 48 : code == 42 ? 0x400 : code == 35 ? 0x800
                : code < 0 ? 0x800 << -code : 0;
    }

    protected void keyPressed(int code) {
        keys |= keyBit(code);
        // Also recorded as a press, so a tap released before the next frame still counts once.
        pressedNext |= keyBit(code);
        heldKey = code;
    }

    protected void keyRepeated(int code) {
        // A repeat keeps the key held but is not a new press.
        keys |= keyBit(code);
        heldKey = code;
    }

    protected void keyReleased(int code) {
        keys &= ~keyBit(code);
        // heldKey changes only once every key is up. Releasing one of two held keys leaves it as
        // it was.
        if (keys == 0)
            heldKey = -1;
    }

    /**
     * @return true while the key is held.
     */
    static boolean isKeyDown(int code) {
        return (keys & keyBit(code)) != 0;
    }

    /**
     * @return true when the key went down during the last frame.
     */
    static boolean isKeyPressed(int code) {
        return (pressed & keyBit(code)) != 0;
    }

    /**
     * Sine, 4096 = 1.0; any angle, negatives too.
     */
    static int sin(int angle) {
        // Masking works for negatives because angleFull is a power of two: -1 reads entry 1023. A
        // cosine is sin(quarterTurn - a).
        return sines[angle & angleFull - 1];
    }

    /**
     * @return a number from lo up to hi, hi excluded.
     */
    static int random(int lo, int hi) {
        // hi must be greater than lo, or nextInt throws.
        return lo + random.nextInt(hi - lo);
    }

    /**
     * Moves cur toward target by the 20.12 share rate of the gap.
     */
    static int approach(int cur, int target, int rate) {
        // Rounds to the nearest step: cur 0, target 10 and rate 1024 give 3. The gap times rate
        // must stay within an int, so a gap of at most 524287 at a rate of 4096.
        return cur + ((target - cur) * rate + 2048 >> 12);
    }

    /**
     * Shades a colour: each channel is divided by a percentage taken at random from lo to hi, so
     * 100 keeps it, 120 darkens it to 5/6 and 80 lightens it to 5/4 (at most 255).
     */
    static int adjustColor(int rgb, int lo, int hi) {
        // The percent is drawn from lo to hi, both included, and lo must be above 0. Only the
        // three colour channels are kept: 0x90 at 120 gives 0x78.
        int percent = random(lo, hi + 1), result = 0;
        for (int shift = 0; shift < 24; shift += 8)
            result |= Math.min(255, (rgb >> shift & 255) * 100 / percent) << shift;
        return result;
    }

    /**
     * @return the number with at least digits digits, zeros in front.
     */
    static String formatNumber(long value, int digits) {
        // A value of 7 with 3 digits gives "007"; longer numbers are not cut.
        String text = Long.toString(value);
        while (text.length() < digits)
            text = "0" + text;
        return text;
    }

    /**
     * @return the spread of a field of count cars: a segment (1024 units) per car.
     */
    static int fieldSpread(int count) {
        // 8 cars spread over 8192 units.
        return count << 10;
    }

    /**
     * Fills the projection from the camera and the track. Slice 0 is the segment behind the
     * player's; each slice is straight, turned by the curve of the ones before it. The camera looks
     * along the road at the player turned by cameraHeading, cameraZ behind the player and
     * cameraHeight over its road.
     */
    private static void project() {
        // The segment behind the player's, wrapped: a player on segment 0 gives 99.
        int n = segmentCount, base = (player.index + n - 1) % n;
        int x = 0, z = 0, y = 0, a = 0, px = 0, pz = 0, py = 0;
        baseSegment[0] = base;
        for (int f = 0; f < slices; f++) {
            int s = (base + f) % n;
            lateralBase[f] = x;
            depthBase[f] = z;
            heightBase[f] = y;
            trackAngle[f] = a;
            // Height per unit of posY in 20.12. The 1024-unit segment is folded into the shift, so
            // segmentHeight 125 at posY 512 gives 62.
            heightScale[f] = segmentHeight[s] << 2;
            // Slice 1 is the player's own segment, because slice 0 is the one behind it.
            if (f == 1) {
                px = x + (sin(a) * player.posY >> 12);
                pz = z + (sin(quarterTurn - a) * player.posY >> 12);
                // The >> 10 matches heightScale: 125 * 512 >> 10 = 62.
                py = y + (segmentHeight[s] * player.posY >> 10);
                // The camera is turned from the heading of the player's segment.
                viewHeading = a + cameraHeading;
            }
            // Each slice advances one 1024-unit segment along heading a: sin 4096 >> 2 = 1024.
            x += sin(a) >> 2;
            z += sin(quarterTurn - a) >> 2;
            y += segmentHeight[s];
            // A positive curve bends left (toward -x).
            a -= segmentCurve[s] * 2252 + 2048 >> 12;
        }
        int c = viewHeading, cosC = sin(quarterTurn - c), sinC = sin(c);
        // Sets the camera cameraZ units back from the player along the view heading: 1200 by
        // default.
        int cx = px - (sinC * cameraZ >> 12), cz = pz - (cosC * cameraZ >> 12);
        for (int f = 0; f < slices; f++) {
            int dx = lateralBase[f] - cx, dz = depthBase[f] - cz;
            // Rotates each slice start into camera space: lateralBase across the view, depthBase
            // along it.
            lateralBase[f] = dx * cosC - dz * sinC >> 12;
            depthBase[f] = dx * sinC + dz * cosC >> 12;
            // Sine and cosine of the slice's heading against the view, so A[f] * posY moves a car
            // along its slice in camera space.
            lateralScale[f] = sin(trackAngle[f] - c);
            depthScale[f] = sin(quarterTurn - trackAngle[f] + c);
            // Heights become relative to the eye: the player's road height plus cameraHeight.
            heightBase[f] -= py + cameraHeight;
        }
        // Pitch comes from the player's segment, not from slice 1's heading.
        viewPitch = segmentPitch[player.index];
    }

    /**
     * Draws the background, the cars far to near, the rival, the particles, the HUD and the
     * message.
     */
    public void paint(Graphics g) {
        graphics = g;
        g.setColor(0x5080C0);
        // Sky above the horizon line, ground below it.
        g.fillRect(0, 0, gameWidth, screenBaseY);
        g.setColor(0x407030);
        g.fillRect(0, screenBaseY, gameWidth, gameHeight - screenBaseY);
        // The offset is -1, 0 or 1 times the shake size, drawn anew each paint.
        int tx = shakeTime > 0 ? random(-1, 2) * shakeX : 0;
        int ty = shakeTime > 0 ? random(-1, 2) * shakeY : 0;
        g.translate(tx, ty);
        // Projected here, from the positions the last step left.
        project();
        // Far to near, so nearer cars cover farther ones: sorted by depth, the farthest first.
        Racer[] order = new Racer[cars.length];
        for (int i = 0; i < cars.length; i++) {
            int j = i;
            // Strict < keeps cars of equal depth in cars order.
            for (; j > 0 && depth(order[j - 1]) < depth(cars[i]); j--)
                order[j] = order[j - 1];
            order[j] = cars[i];
        }
        for (int i = 0; i < order.length; i++) {
            Racer car = order[i];
            // depth 5000 is slice 4. A car behind slice 0 wraps to about 99 segments and is
            // skipped along with any beyond slice 31.
            int slice = depth(car) >> 10;
            // projectToScreen runs only for active cars inside the projected slices.
            if (car.active && slice < slices && car.projectToScreen(slice)) {
                car.updateFlags();
                car.drawRacer();
            }
        }
        if (rival.active)
            rival.drawRival();
        for (int i = 0; i < particles.length; i++)
            if (particles[i].isAlive())
                particles[i].draw(g);
        // Undone before the HUD, so only the scene shakes.
        g.translate(-tx, -ty);
        g.setColor(0xFFFFFF);
        g.drawString(Integer.toString(player.currentLap), 10, 10, Graphics.TOP | Graphics.LEFT);
        // The nitro gauge, nitroFull at 100 px; in mode 7 the timing marker's sweep, its aim point
        // (yellow) and the marker.
        g.drawRect(10, 30, 100, 6);
        // A half tank fills 50 px; nitro * 100 stays within an int up to nitroFull.
        g.fillRect(10, 30, nitro * 100 / nitroFull, 6);
        if (gameMode == 7) {
            // Centres the sweep on screen; marker is markerX shifted by the same amount.
            int span = Layout.markerMaxX - Layout.markerMinX, left = (gameWidth - span) / 2,
                    marker = left + markerX - Layout.markerMinX;
            g.drawLine(left, gameHeight - 60, left + span, gameHeight - 60);
            g.drawLine(marker, gameHeight - 72, marker, gameHeight - 48);
            g.setColor(0xFFFF00);
            // A 5 px bar centred on the aim point: setting 50 puts it mid-sweep.
            g.fillRect(left + getSetting(5) * span / 100 - 2, gameHeight - 66, 5, 12);
            g.setColor(0xFFFFFF);
        }
        g.drawString(Long.toString(totalScore), gameWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);
        // 4096-based m/s to whole km/h: speed 113777 gives 100.
        g.drawString((player.speed * 36 / 10 + 2048 >> 12) + "  " + player.gear,
                gameWidth - 10, gameHeight - 30, Graphics.TOP | Graphics.RIGHT);
        // The whole HUD is redrawn each paint, so the dirty flags are cleared here.
        hudDirty = 0;
        if (driftDisplayTimer > 0) {
            sprites[55].drawFrame(g, driftLabel, gameWidth / 2 - 30, 60, 0, 0, 0);
            g.drawString(Integer.toString(driftScore), gameWidth / 2, 60,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (messageTimer > 0)
            g.drawString(message, gameWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * @return how far a car is ahead of the start of slice 0, in track units (1024 a slice).
     */
    private static int depth(Racer car) {
        // Precondition: car.index is within 0 to 99, so the wrapped value is non-negative. Base
        // 99, index 2 and posY 300 give 3 * 1024 + 300 = 3372.
        return ((car.index - baseSegment[0] + segmentCount) % segmentCount << 10) + car.posY;
    }

    /**
     * Draws id at a 20.12 scale (4096 = 100%): a car's spriteSet draws its body model, a SpriteIds
     * id (20 and up) its own slot.
     */
    static void drawFrame(int id, int scale, int x, int y, int transform) {
        // Ids below racerConfig.length (4) are spriteSets and use model column 4, 40 to 43.
        Sprite sprite = sprites[id < racerConfig.length ? racerConfig[id][4] : id];
        // 20.12 scale to percent, rounded: 4096 is 100 and 2048 is 50.
        sprite.drawFrameScaled(graphics, 0, x, y, transform, scale * 100 + 2048 >> 12);
    }

    /**
     * Draws value with frame d of font for digit d, spacing pixels apart.
     */
    static void drawNumber(Sprite font, int spacing, int value, int x, int y) {
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++)
            font.drawFrame(graphics, digits.charAt(i) - '0', x + i * spacing, y, 0, 0, 0);
    }

    /**
     * Draws a line.
     */
    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Fills a triangle on graphics in its current colour.
     */
    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Joints of a car body, the parts Racer.drawFrames draws by: ids, then x and y from the body's
     * bottom centre. 0 (bonus and icons), 14 (marker) and 30 (label) at the top middle, 8 and 9
     * (exhaust and nitro flames) at the rear corners, 10 and 11 (trail, smoke, puffs) and 12 and
     * 13 (trail lines) beside them, 16 to 18 (drift puffs) along the bottom.
     */
    private static final int[][] bodyJoints = {
        {0, 14, 30, 8, 9, 10, 11, 12, 13, 16, 17, 18},
        {0, 0, 0, -36, 36, -44, 44, -44, 44, -36, 0, 36},
        {-48, -48, -48, -4, -4, -8, -8, 0, 0, 0, 0, 0},
    };

    /**
     * @return a car-sized placeholder model for slot id, with the joints of a car body; the other
     *         arguments change nothing.
     */
    static Sprite loadModel(int id, int palette, boolean persistent, boolean cached) {
        Sprite model = new Sprite(100, 96, 48, id * 0x9E3779 & 0xFFFFFF);
        // Every placeholder gets the same body joints.
        model.setParts(bodyJoints[0], bodyJoints[1], bodyJoints[2]);
        return model;
    }

    /**
     * Loads model for a racer set unless it is loaded; the other arguments change nothing.
     */
    static void loadRacerModel(int set, int model, int palette, int a, int b, int parts) {
        // Leaves a slot that is already loaded alone.
        if (sprites[model] == null)
            sprites[model] = loadModel(model, palette, false, false);
    }

    /**
     * Frees the model in slot id.
     */
    static void unloadModel(int id) {
        // The slot must hold a model, or this call throws.
        sprites[id].release(true);
        sprites[id] = null;
    }

    /**
     * Queues a sound on the one channel at priority 100; it replaces the one playing. 20 and 21
     * loop.
     */
    static void playSound(int id, boolean unused, boolean unused2) {
        // With sound off, loopingSound is not touched either.
        if (silent)
            return;
        boolean loop = id == 20 || id == 21;
        if (loop)
            loopingSound = id;
        SoundPlayer.playSample(0, id, loop ? 0 : 1, 0, 100);
    }

    /**
     * Stops the looping sound id if it is the one asked for.
     */
    static void stopSound(int id) {
        if (loopingSound == id) {
            loopingSound = -1;
            // The one channel is stopped only if the asked-for loop is still the one recorded.
            SoundPlayer.stopChannel(0);
        }
    }

    /**
     * Selects the pack readResource reads.
     */
    static void openResource(String name) {
        resourceName = name;
    }

    /**
     * Reads entry index of the pack: a run of entries, each a type byte, a big-endian int length
     * and the bytes. Sets resourceType to the entry's type.
     *
     * @return the bytes, or null when the pack or entry is missing.
     */
    static byte[] readResource(int index) {
        // The pack is reopened and read from the start on each call, so a later entry costs
        // reading every one before it.
        InputStream stream = Game.class.getResourceAsStream(resourceName);
        if (stream == null)
            return null;
        DataInputStream in = new DataInputStream(stream);
        try {
            byte[] data;
            do {
                resourceType = in.readUnsignedByte();
                data = new byte[in.readInt()];
                in.readFully(data);
            } while (index-- > 0);
            in.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the MIME type of a resource type.
     */
    static String getContentType(int type) {
        // Every type other than 0 counts as WAV.
        return type == 0 ? "audio/midi" : "audio/x-wav";
    }

    /**
     * @return text id of the text pack, "" when it is missing.
     */
    static String getText(int id) {
        // Leaves the text pack selected, so later readResource calls read it until another
        // openResource.
        openResource(textPack);
        byte[] text = readResource(id);
        // Decoded with the platform's default encoding.
        return text == null ? "" : new String(text);
    }

    /**
     * Shows text for frames frames; style (112..115 at the callers) changes nothing.
     */
    static void showMessage(String text, int frames, int style) {
        message = text;
        messageTimer = frames;
    }

    /**
     * Shows text id.
     */
    static void showText(int id) {
        // 36 frames, about 1.4 s at 25 frames a second.
        showMessage(getText(id), 36, 112);
    }

    /**
     * Shows frame label of sprite 55 with the drift score while the drift display runs.
     */
    static void showDriftLabel(int label) {
        driftLabel = label;
    }

    /**
     * Resets up to count dead particles of a kind at a screen point.
     */
    private static void spawn(int kind, int count, int x, int y, int rgb) {
        // First fit. When fewer than count particles are dead, only those are used; a full pool
        // spawns none.
        for (int i = 0; i < particles.length && count > 0; i++)
            if (!particles[i].isAlive()) {
                particles[i].reset(x, y, (byte) kind, 1, rgb, 0);
                particles[i].offsetX = x;
                particles[i].offsetY = y;
                count--;
            }
    }

    /**
     * Particles of a kind (11, 12 or 19) at the player.
     */
    static void spawnEffect(int kind) {
        // Uses the player's screen point from the last paint.
        spawn(kind, 4, player.projectedX, player.projectedY, 0x909090);
    }

    /**
     * Debris (kind 12) on a car that crashes (flag 16), sparks (kind 11) on one that is only hit.
     */
    static void spawnHitEffect(Racer racer, int flags) {
        if ((flags & 16) != 0)
            spawn(12, 6, racer.projectedX, racer.projectedY, 0x909090);
        else
            spawn(11, 4, racer.projectedX, racer.projectedY, 0xF0A030);
    }

    /**
     * Shakes the view for ms, xFactor and yFactor times level pixels across and down.
     */
    static void startFeedback(int ms, int xFactor, int yFactor, int level) {
        // Level 3 with factors 1 shakes by up to 3 px each way.
        shakeTime = ms;
        shakeX = xFactor * level;
        shakeY = yFactor * level;
    }

    /**
     * Vibrates the phone for ms.
     */
    static void vibrate(int ms, int a, int b, int level) {
        display.vibrate(ms);
    }

    /**
     * Shows points the caller added to totalScore.
     */
    static void addScore(int points) {
        showMessage("+ " + points, 36, 112);
    }

    /**
     * Shows bonus points the caller added to totalScore.
     */
    static void addBonus(int points) {
        addScore(points);
    }

    /**
     * Adds 20.12 seconds to the race clock.
     */
    static void addTime(int time) {
        timeLeft += time;
    }

    /**
     * Adds points to a stat.
     */
    static void addStat(int stat, int points) {
        stats[stat][1] += points;
    }

    /**
     * Counts a car the player took out.
     */
    static void registerKill() {
        killCount++;
    }

    /**
     * A car crashed into an object: the crash sound.
     */
    static void onCrash() {
        playSound(36, false, false);
    }

    /**
     * The harrow hit the player: debris on the player.
     */
    static void triggerHit() {
        spawnHitEffect(player, 16);
    }

    /**
     * A mode 6 goal: particles of kind 19 at the player.
     */
    static void onGoalEvent() {
        spawnEffect(19);
    }

    /**
     * Game events: 0 and 1 light and strong rumble and 2 the edge warning buzz; 3 a crash and 7 a
     * head-on hit with traffic shake the view; 4 the end of a drift banks the drift score.
     */
    static void trigger(int event) {
        if (event < 3)
            vibrate(40 << event, 0, 0, 0);
        else if (event == 4) {
            // addScore only shows the points, so they are added here first.
            totalScore += driftScore;
            addScore(driftScore);
        } else
            startFeedback(500, 1, 1, 3);
    }

    // ── Track ───────────────────────────────────────────────────────────────────

    /** Segments in one lap; each is 1024 units long. */
    static final int segmentCount = 100;
    /** Object slots per segment row in trackObjects. */
    static final int objectsPerRow = 2;
    static final int laneCount = 6;
    static final int laneWidth = 300;
    /** x of lane 0: the six lanes sit at -750, -450, -150, 150, 450 and 750. */
    static final int firstLaneX = -750;
    static final int halfTrackWidth = 1000;
    /** The player is kept within halfTrackWidth plus this on either side. */
    static final int roadMargin = 200;
    /** Laps in a race; the race ends when the player's currentLap passes it. */
    static int lapLimit = 3;
    /** Race length in segments: lapLimit laps of segmentCount. */
    static int trackEnd = 300;
    /** An opponent more than 15 segments ahead but nearer than this (half a lap) is pulled back. */
    static int pullBackRange = 51200;

    /**
     * Curve of each segment, positive for a left bend; a curve of 1024 turns 563 per segment. The
     * first four values are repeated at the end, because the player sums five segments from its own
     * without wrapping. The bends add up to 1864, about one full turn.
     */
    static int[] segmentCurve = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
        50, 50, 0, 0, 0, 0, 0, 0, 0, 0,
        -40, -40, -40, -40, -40, -40, -40, -40, -40, -40,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        90, 90, 90, 90, 90, 90, 90, 90, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 59, 59, 59, 59, 59, 59, 59, 59,
        59, 59, 59, 59, 59, 59, 59, 59, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0,
    };

    /** Slope of each segment in angle units: a hill at 42 to 47 whose crest drops 40 (14 degrees). */
    static int[] segmentPitch = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 10, 20, 20, -20, -20, -10, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    /** Height gained over each segment, 1024 times the sine of its pitch; the lap sums to 0. */
    static int[] segmentHeight = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 63, 125, 125, -125, -125, -63, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    /** Running sums of curve and height over the segments the player has crossed. */
    static int totalCurve, totalHeight;

    /** Segments in a bend, which take the long hint delay. */
    static boolean[] segmentBend = {
        false, false, false, false, false, false, false, false, false, false,
        true, true, true, true, true, true, true, true, true, true,
        true, true, false, false, false, false, false, false, false, false,
        true, true, true, true, true, true, true, true, true, true,
        false, false, false, false, false, false, false, false, false, false,
        true, true, true, true, true, true, true, true, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, false, false,
        false, false, false, false, false, false, false, false, false, false,
    };

    /**
     * Lane flags of each segment: bits 0 and 1 close the left and right lane, bits 2-3 and 4-5 widen
     * the left and right side by half lanes. The start is widened by half a lane on both sides (20),
     * and 10 to 21, 30 to 39 and 72 to 87 by a lane (40), a shoulder of the surface segmentTerrain
     * gives them; the right lane is closed at 22 to 29 (2) and the left lane at 63 to 68 (1).
     */
    static byte[] laneFlags = {
        20, 20, 20, 20, 20, 20, 0, 0, 0, 0,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
        40, 40, 2, 2, 2, 2, 2, 2, 2, 2,
        40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1, 1, 1, 1, 1, 1, 0,
        0, 0, 40, 40, 40, 40, 40, 40, 40, 40,
        40, 40, 40, 40, 40, 40, 40, 40, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    /** Covered rows (a tunnel at 62 to 67): the rival stays away while one is near the player. */
    static boolean[] coveredRows = {
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, true, true, true, true, true, true, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
    };

    /** rows[2] is the player's row; the rival is not drawn while that row is covered. */
    static int[] rows = new int[3];

    /**
     * Surfaces beside the road: column 2 is the slowdown in percent, column 3 the type the racers
     * test (0 grass, 1 gravel, 2 tarmac with no penalty, 5 mud).
     */
    static byte[][] terrain = {
        {0, 0, 20, 0}, {0, 0, 40, 1}, {0, 0, 0, 2}, {0, 0, 30, 5},
    };

    /** Surface of each segment: the low four bits pick the left side's terrain row, the high four the right's. */
    static byte[] segmentTerrain = {
        0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22,
        0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10,
        0x10, 0x10, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
        0x20, 0x20, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22,
        0x22, 0x22, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
        0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x22, 0x22,
        0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22, 0x22,
    };

    /** Column col of the terrain on side 1 (left) or 2 (right) of segment seg. */
    static int terrainType(int side, int seg, int col) {
        // Side 1 reads the low nibble and side 2 the high one; side must be 1 or 2. For 0x10, the
        // left side is row 0 (grass) and the right is row 1 (gravel).
        return terrain[segmentTerrain[seg] >> (side - 1 << 2) & 15][col];
    }

    /**
     * Objects of each row, objectsPerRow words a row: 0x3000000n is obstacle definition n and
     * 0x1000000n level record n; bit 17 (0x20000) mirrors an obstacle to the left side.
     */
    static int[] trackObjects = {
        0, 0, 0, 0, 0x10000000, 0, 0, 0, 0, 0,                      // 0-4: time
        0x10000001, 0, 0, 0, 0, 0, 0, 0, 0, 0,                      // 5-9: score
        0, 0, 0, 0, 0, 0, 0x30000000, 0, 0, 0,                      // 10-14: barrier right
        0, 0, 0, 0, 0x30020000, 0, 0, 0, 0, 0,                      // 15-19: barrier left
        0, 0, 0, 0, 0, 0, 0, 0, 0x30000001, 0,                      // 20-24: rock
        0, 0, 0x30000002, 0, 0, 0, 0, 0, 0, 0,                      // 25-29: partner trigger
        0, 0, 0, 0, 0, 0, 0x10000002, 0x10000003, 0, 0,             // 30-34: two cones
        0, 0, 0, 0, 0, 0, 0x10000004, 0, 0, 0,                      // 35-39: obstacle record
        0, 0, 0x30000004, 0, 0, 0, 0, 0, 0, 0,                      // 40-44: switch
        0, 0, 0, 0, 0x30000003, 0, 0, 0, 0, 0,                      // 45-49: rival trigger
        0, 0, 0, 0, 0x30000006, 0, 0, 0, 0, 0,                      // 50-54: crate
        0, 0, 0, 0, 0, 0, 0, 0, 0x10000005, 0,                      // 55-59: time on lap 2
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                               // 60-64
        0, 0, 0x10000006, 0, 0, 0, 0, 0, 0, 0,                      // 65-69: event
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                               // 70-74
        0, 0, 0, 0, 0, 0, 0x30020005, 0, 0, 0,                      // 75-79: gate left
        0, 0, 0, 0, 0, 0, 0, 0, 0x30000000, 0x30020000,             // 80-84: barriers both sides
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                               // 85-89
        0, 0, 0, 0, 0x10000007, 0, 0, 0, 0, 0,                      // 90-94: cone
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                               // 95-99
    };

    /** trackObjects as a race starts; clearCell and activateObject change the race's copy. */
    private static final int[] startObjects = trackObjects.clone();

    /**
     * Obstacle definitions: 0 left and 1 right extent measured from the right road edge (mirrored
     * from the left one), 3 behaviour, 4 effect. Behaviours: 0 push out within 150 of an edge, else
     * crash; 1 fire the linked object; 3 apply the effect; 4 crash; 8 vanish; 9 push or crash, then
     * vanish.
     */
    static short[][] objectDefs = {
        {-200, 0, 0, 0, 0},         // 0 barrier at the edge, over the outer third of the outer lane
        {-550, -350, 0, 4, 0},      // 1 rock, clear of x 0 where a crashed opponent comes back
        {-2400, 400, 0, 3, 1},      // 2 trigger across the road: the partner joins
        {-2400, 400, 0, 3, 2},      // 3 trigger across the road: the rival comes
        {-1300, -700, 0, 1, 0},     // 4 switch over the middle lanes, linked to 5
        {-1000, -700, 0, 9, 0},     // 5 gate
        {-700, -400, 0, 8, 0},      // 6 crate
        {-120, 120, 0, 0, 0},       // 7 extents of a level item; as an obstacle it pushes or crashes
    };

    /** Definition each object fires (behaviour 1), -1 for none. */
    static short[] objectLinks = {-1, -1, -1, -1, 5, -1, -1, -1};

    /** Lateral offset of the object in a slot; every object sits where its definition puts it. */
    static int objectOffset(int slot) {
        return 0;
    }

    /** Removes the object in a slot for the rest of the race. */
    static void clearCell(int slot) {
        trackObjects[slot] = 0;
    }

    /** Puts object id in the last slot of the row two ahead of row, where the car meets it next. */
    static void activateObject(int id, int row) {
        // The row wraps: row 98 writes slot 1 of row 0. Whatever that slot held is replaced, and 3
        // << 28 tags the word as an obstacle.
        trackObjects[(row + 2) % segmentCount * objectsPerRow + objectsPerRow - 1] = 3 << 28 | id;
    }

    /** Effect 1 sends the partner in, effect 2 the rival. */
    static void applyEffect(int effect) {
        if (effect == 1) {
            Racer.launchPartner();
        } else if (effect == 2) {
            Racer.spawnRival();
        }
    }

    /**
     * Level records, seven shorts each: 0 type (0 time, 1 score, 6 obstacle, 9 cone, 10 event), 1
     * definition for its extents, 2 value (-1 for 25 s, 400 points or 1), 3 lap (-1 any), 5 x less
     * halfTrackWidth, 6 state (2 once taken).
     */
    static short[][][] levelItems = {
        {
            {
                0, 7, -1, -1, 0, -1000, 0,      // 0 time at the centre
                1, 7, -1, -1, 0, -1450, 0,      // 1 score in lane 1
                9, 7, -1, -1, 0, -850, 0,       // 2 cone in lane 3
                9, 7, -1, -1, 0, -550, 0,       // 3 cone in lane 4
                6, 7, -1, -1, 0, -250, 0,       // 4 obstacle in lane 5
                0, 7, 10, 2, 0, -1000, 0,       // 5 ten seconds, on lap 2 only
                10, 2, -1, -1, 0, 0, 0,         // 6 event across the road
                9, 7, -1, -1, 0, -1150, 0,      // 7 cone in lane 2
            },
        },
    };

    /** World and level of levelItems. */
    static int world, level;
    /** Driving-side setting for the player's edge warnings. */
    static int mirrorOption;

    /** World 1 and mirror option 1 drive on the right; the others keep left. */
    static boolean isMirrored(int id) {
        // Only id 1 counts as mirrored.
        return id == 1;
    }

    /** Ids of the tracks in the series and the one being raced. */
    static int[] trackIds = {0};
    static int currentTrack;
    static int stage, stageId;
    /** In mode 5 a crashed opponent comes back only while this is above its rank. */
    static int stageProgress = 8;

    /**
     * Follows the player's segment: the camera sways into a bend (cameraMode 1 left, 3 right) and
     * back out of it (2, 4).
     */
    static void updateTrack(int seg) {
        // A bend sets mode 1 or 3. The first straight segment after it steps to 2 or 4, which
        // stays until the next bend.
        if (segmentCurve[seg] > 0) {
            cameraMode = 1;
        } else if (segmentCurve[seg] < 0) {
            cameraMode = 3;
        } else if (cameraMode == 1 || cameraMode == 3) {
            cameraMode++;
        }
        // Read for the covered-row test on the rival.
        rows[2] = seg;
    }

    // ── Cars ────────────────────────────────────────────────────────────────────

    /** Game mode the race runs in, from the MIDlet property Game-Mode (0 when absent). */
    static int gameMode;

    static Racer player, partner, rival, harrow, boss;
    static boolean hasBoss;
    /** The player and the opponents, kept in rank order: racers[rank]. */
    static Racer[] racers;
    /** Finishing order, the same array as racers. */
    static Racer[] standings;
    /** Every car ticked and drawn: racers, three traffic cars, the partner and the harrow. */
    static Racer[] cars;
    /**
     * 7 in a full grid, 0 when the player runs alone.
     */
    static int opponentCount;
    /** In mode 5, the place to finish in; opponents hold back while the player keeps it narrowly. */
    static int targetPlace = 3;
    /** Worst rank of the player since the last regroup. */
    static int worstRank;
    /** The player's lead over the car behind, in track units. */
    static int gap;
    /**
     * At 1 the opponents' nitro speeds are left as set; see startRace.
     */
    static int difficulty = 1;
    /** Body-shake intervals by speed band, in dt units. */
    static int[] cooldownSteps = {327, 491, 655};

    /**
     * The cars, one row per spriteSet: 0 top speed in km/h, 1 tenths of a second per gear step, 2
     * grip, 3 half width, 4 body model, 5 length, 6 brake-light model, 7 car id (its own row), 8
     * nitro top speed step in km/h, 9 braking in km/h a second, 10 colour, 11 partTable row, 12
     * gears, 13 icon frame.
     */
    static int[][] racerConfig = {
        {250, 6, 600, 120, 40, 500, 44, 0, 15, 120, 0xC00000, 0, 5, 0},
        {245, 6, 600, 120, 41, 500, 45, 1, 15, 120, 0x0040C0, 0, 5, 1},
        {255, 7, 550, 130, 42, 550, 46, 2, 15, 120, 0xE0E000, 0, 5, 2},
        {240, 5, 650, 110, 43, 450, 47, 3, 15, 120, 0x00A000, 0, 5, 3},
    };
    static byte[] carVariants = {0, 0, 0, 0};
    static byte[] carPalettes = {0, 0, 0, 0};

    /** Part frames by [row][variant][5], -1 for none; row 23 lists the car ids in progress order. */
    static short[][][] partTable = {
        {{-1, -1, -1, -1, -1, -1}},
        null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null,
        {
            {0, 0, 0, 0, 0, 21}, {0, 0, 0, 0, 0, 20}, {0, 0, 0, 0, 0, 19}, {0, 0, 0, 0, 0, 18},
            {0, 0, 0, 0, 0, 17}, {0, 0, 0, 0, 0, 16}, {0, 0, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 14},
            {0, 0, 0, 0, 0, 13}, {0, 0, 0, 0, 0, 12}, {0, 0, 0, 0, 0, 11}, {0, 0, 0, 0, 0, 10},
            {0, 0, 0, 0, 0, 9}, {0, 0, 0, 0, 0, 8}, {0, 0, 0, 0, 0, 7}, {0, 0, 0, 0, 0, 6},
            {0, 0, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 4}, {0, 0, 0, 0, 0, 3}, {0, 0, 0, 0, 0, 2},
            {0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0},
        },
    };

    /**
     * Cars in a race of the given mode, the player included: Racer paces no opponents in modes 1
     * (cones) and 4 (drifts), so the player runs those alone; the others run a full grid.
     */
    static int racerCount(int mode) {
        // Eight cars means seven opponents.
        return mode == 1 || mode == 4 ? 1 : 8;
    }

    /**
     * Fills a car from its racerConfig row: gear speeds and times, half widths and length, top speeds
     * for nitro modes 3 to 7, grip, braking and colour. loadBody also loads its body model.
     */
    static void setupRacer(boolean loadBody, int carId, Racer car) {
        int[] row = racerConfig[carId];
        int gears = row[12];
        // Index 0 is unused; gears run from 1 to row[12].
        car.gearSpeeds = new int[gears + 1];
        car.gearTimes = new int[gears + 1];
        for (int g = 1; g <= gears; g++) {
            // Gear g tops out at g fifths of the top speed, in km/h as 4096-based m/s, and takes g
            // times row[1] tenths of a second: 6 gives 0.6 s for the first gear and 3 s for the last.
            car.gearSpeeds[g] = (row[0] * g / gears << 12) * 10 / 36;
            car.gearTimes[g] = g * row[1] * 4096 / 10;
        }
        // Entries 1 to 9 hold the half width and 11 the length; 0 and 10 stay 0.
        car.boundsTable = new int[12];
        for (int i = 1; i <= 9; i++) {
            car.boundsTable[i] = row[3];
        }
        car.boundsTable[11] = row[5];
        car.topGearSpeed = car.gearSpeeds[gears];
        // Each mode adds one more nitro step: row 0 gives 265 km/h in mode 3 and 310 in mode 6.
        car.mode3TopSpeed = (row[0] + row[8] << 12) * 10 / 36;
        car.mode4TopSpeed = (row[0] + 2 * row[8] << 12) * 10 / 36;
        car.mode5TopSpeed = (row[0] + 3 * row[8] << 12) * 10 / 36;
        car.mode6TopSpeed = (row[0] + 4 * row[8] << 12) * 10 / 36;
        car.mode7TopSpeed = car.mode5TopSpeed;
        car.grip = row[2];
        // 120 km/h a second gives 136533.
        car.brakeDecel = (row[9] << 12) * 10 / 36;
        car.color = row[10];
        if (loadBody) {
            car.loadSprite();
            // Inside this loop, the local state hides the static field of the same name.
            for (int state = 0; state < car.frameTable.length; state++) {
                car.setSpriteRow(car.bodySprite, state);
            }
        }
    }

    /** Puts every opponent into the same pacing state (2 follow, 4 pace the player, 5 cruise). */
    static void setPhase(int phase) {
        for (int i = 0; i < racers.length; i++) {
            // Only kind 1 racers, the opponents startRace builds, are put into the phase.
            if (racers[i].kind == 1) {
                racers[i].setRallyState(phase);
            }
        }
    }

    /** The crashed player is put back on the road at the centre and drives on. */
    static void continueRace() {
        // Keeps lap, segment and posY; only the lateral place and the last argument start over at
        // 0.
        player.init(player.currentLap, player.index, player.posY, 0, 0);
    }

    /** The partner is back beside the player: it drops back and leaves after 2 s. */
    static void dismissPartner() {
        partner.phase = 3;
        // 2 s in dt units: 2 << 12 = 8192.
        partner.countdown = 2 << 12;
    }

    // ── Nitro and items ─────────────────────────────────────────────────────────

    /**
     * Per nitro mode 2 to 7: column 5 gauge units used, 6 damage to an opponent, 7 burn in ms, 8
     * second-slot effect in ms, 9 acceleration bonus in percent. Mode 6 uses the full tank
     * (fullTankBurn) and mode 7, the timed nitro, uses none.
     */
    static short[][] itemStats = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 2, 0, 0, 0},
        {0, 0, 0, 0, 0, 20, 3, 2000, 500, 10},
        {0, 0, 0, 0, 0, 30, 4, 2500, 500, 20},
        {0, 0, 0, 0, 0, 40, 5, 3000, 500, 30},
        {0, 0, 0, 0, 0, 0, 10, 4000, 1000, 50},
        {0, 0, 0, 0, 0, 0, 5, 2500, 500, 40},
    };

    static int itemStat(int mode, int col) {
        // mode is 0 to 7 and col 0 to 9.
        return itemStats[mode][col];
    }

    /** Gauge, full tank and the full tank's burn, all 4096 per gauge unit. */
    static int nitro;
    /**
     * 409600. At 20 a millisecond it fills in 20480 ms.
     */
    static final int nitroFull = 100 << 12;
    static int fullTankBurn = 100 << 12;
    /** Mode 7's acceleration bonus scale, 4096 for a perfect timing press. */
    static int statScale = 4096;
    /** Percent the nitro burns are stretched by. */
    static int burnPercent = 100;
    static int boostLevel;
    /** Added to an opponent's burnElapsed each update: the frame time. */
    static int boostStep;
    static int nitroCount, perfectNitroCount;
    static int nitroHint;
    static boolean nitroBlink;
    /** Timing marker, swept between Layout.markerMinX and Layout.markerMaxX once a second. */
    static int markerX;
    private static int markerDirection = 1;
    /** Accuracy of the last timing press: 4096 on the aim point, 0 at the tolerance. */
    static int timingBonus;
    /** Settings 5 and 6: the timing aim point and tolerance, in percent of the marker's sweep. */
    private static byte[] settings = {0, 0, 0, 0, 0, 50, 20};

    static int getSetting(int id) {
        return settings[id];
    }

    static int draftDistance, prevDraftDistance, draftDelay, draftTimer, draftBonus;
    static int driftScore, lastDriftScore, driftTime, driftDisplayTimer;
    static boolean driftEnabled = true;
    static boolean quickDrift;
    static boolean dragEnabled;
    static boolean steeringLocked;
    static boolean altModelMode;
    static boolean trafficEnabled;
    static int spawnTimer;
    static boolean triggersDisabled;
    static int selectedItem;
    /** Items the player holds, by id; an empty stock shows the car's icon. */
    static int[] itemCounts = {0};

    static int itemCount(int item) {
        // Only item 0 exists.
        return itemCounts[item];
    }

    // ── Race flow ───────────────────────────────────────────────────────────────

    /** True until the player crosses the line: the opponents then match its speed. */
    static boolean waiting;
    static boolean raceStarted;
    static boolean frozen;
    /** The player has finished and coasts. */
    static boolean raceOver;
    /** The race is decided: finished and stopped, or crashed out. */
    static boolean gameOver;
    /** Time in dt units from a crash-out to the end of the race. */
    static int stateDelay;

    /** Stops the race before a state change. */
    static void prepareStateChange() {
        frozen = true;
    }

    static void setState(int state) {
        gameState = state;
    }

    /**
     * Builds the race: the opponents in two columns ahead of the player, all on lap 0 just before
     * the line. The player rolls to the line at 100 km/h with no input (mode 1) and the race starts
     * when it crosses. A decided race gives way to a new one built here the same way: the race flags,
     * gauge, drift, draft, score, message and shake start over, and the track's objects and level
     * items are back as they were.
     */
    static void startRace() {
        // A new race after a decided one starts from the same flags as the first.
        frozen = raceStarted = raceOver = gameOver = trafficEnabled = false;
        stateDelay = gameState = nitro = messageTimer = shakeTime = 0;
        driftScore = lastDriftScore = driftTime = driftDisplayTimer = 0;
        draftDistance = prevDraftDistance = draftDelay = draftTimer = draftBonus = 0;
        totalScore = bonusPoints = 0;
        message = "";
        // clearCell and activateObject write into trackObjects, so the start layout is copied
        // back.
        System.arraycopy(startObjects, 0, trackObjects, 0, trackObjects.length);
        short[] items = levelItems[world][level];
        // Field 6 of each seven-short record is its state; setting it to 0 brings taken items
        // back. The shared levelItems array is changed in place.
        for (int i = 6; i < items.length; i += 7)
            items[i] = 0;
        Racer.pacePercent = 100;
        Racer.driftAnimFrame = -1;
        Racer.clearTimer();
        // These slots were filled by init, which runs before the first startRace.
        Racer.dirSprite = sprites[1];
        Racer.bodyFrames = sprites[15];
        Racer.shadowFrames = sprites[16];
        Racer.rivalFrames = sprites[17];
        int count = racerCount(gameMode);
        opponentCount = count - 1;
        // Fresh arrays each race; standings is the same array, not a copy.
        racers = new Racer[count];
        standings = racers;
        for (int i = 0; i < opponentCount; i++) {
            racers[i] = new Racer(1);
            // Opponents cycle through spriteSets 1, 2 and 3.
            racers[i].spriteSet = 1 + i % 3;
            racers[i].initSlot(i);
            // Each difficulty step past 1 lifts the opponents' nitro top speeds by 5%.
            racers[i].scaleNitroSpeeds((difficulty - 1) * 5);
            // Lanes 0 and 2, half a segment apart; the leader starts 3.5 segments ahead.
            racers[i].init(0, segmentCount - 4, 0, (i & 1) == 0 ? -750 : -150, (opponentCount - i) * 512);
            // Rank matches array order: opponent 0 starts furthest ahead.
            racers[i].rank = i;
            racers[i].setRallyState(1);
        }
        player = new Racer(0);
        // The player takes the last slot and last place. Running alone, it is racers[0] at rank 0.
        racers[opponentCount] = player;
        setupRacer(true, racerConfig[player.spriteSet][7], player);
        player.init(0, segmentCount - 4, 0, -450, 0);
        player.rank = opponentCount;
        player.mode = 1;
        player.speed = FixedPointConstants.speed100Kmh;
        worstRank = player.rank;
        partner = new Racer(3);
        setupRacer(false, 1, partner);
        rival = new Racer();
        harrow = new Racer(4);
        setupRacer(false, 0, harrow);
        // Count plus five slots: racers, three traffic cars, partner and harrow. The rival is not
        // in cars; it is updated and drawn on its own.
        cars = new Racer[count + 5];
        // Copied once. cars keeps this order while racers is re-sorted each frame, and paint sorts
        // its own copy by depth.
        System.arraycopy(racers, 0, cars, 0, count);
        for (int i = count; i < count + 3; i++) {
            cars[i] = new Racer(2);
            setupRacer(false, 0, cars[i]);
        }
        cars[count + 3] = partner;
        cars[count + 4] = harrow;
        Racer.buildScene();
        // markerDirection is not reset. If it is -1, the first update turns it around at
        // markerMinX.
        markerX = Layout.markerMinX;
        waiting = true;
    }

    /** Advances the race by dt (4096 = 1 s). */
    static void updateRace(int dt) {
        for (int i = 0; i < cars.length; i++) {
            // The harrow takes its own update instead of tick.
            if (cars[i] == harrow) {
                harrow.updateHarrow(dt);
            } else {
                cars[i].tick(dt);
            }
        }
        rival.updateRival(dt);
        // Ranks: racers is kept sorted by distance along the race, the leader first.
        for (int i = 1; i < racers.length; i++) {
            Racer car = racers[i];
            int j = i;
            // A car moves up only while strictly ahead, so tied cars keep their order.
            for (; j > 0 && car.distanceTo(racers[j - 1]) > 0; j--) {
                racers[j] = racers[j - 1];
            }
            racers[j] = car;
        }
        for (int i = 0; i < racers.length; i++) {
            // Ranks are rewritten to match the sorted order.
            racers[i].rank = i;
        }
        // The car behind the player; 0 when the player is last or alone.
        gap = player.rank + 1 < racers.length ? player.distanceTo(racers[player.rank + 1]) : 0;
        // Laps count by currentLap: crossing onto lap 1 starts the race, passing lapLimit ends it.
        if (waiting && player.currentLap > 0) {
            waiting = false;
            raceStarted = true;
            trafficEnabled = true;
            if (player.mode == 1) {
                // After the line the player leaves mode 1, the roll with no input.
                player.mode = 2;
            }
        }
        // Starting on lap 0, crossing makes lap 1, so with lapLimit 3 the race ends on reaching
        // lap 4.
        if (!raceOver && player.currentLap > lapLimit) {
            raceOver = true;
        }
        // Read as (raceOver and stopped) or (a running stateDelay reaches 0). The delay only
        // counts down while it is above 0.
        if (raceOver && player.speed == 0 || stateDelay > 0 && (stateDelay -= dt) <= 0) {
            gameOver = true;
        }
        if ((gameMode == 2 || gameMode == 7) && raceStarted && !raceOver) {
            Racer.refreshHarrows();
        }
        // The gauge fills while the player drives, three times as fast in a drift, and stops at
        // nitroFull, so that a full tank is exactly nitroFull: 20 a millisecond fills it in 20 s.
        if (player.speed > 0 && player.burnTime <= 0 && !player.crashed) {
            // In a drift, 60 a millisecond fills the tank in about 6.8 s.
            nitro += frameTime * (player.driftDirection != 0 ? 60 : 20);
            if (nitro > nitroFull) {
                nitro = nitroFull;
            }
        }
        // One full sweep a second: a 500-wide span moves 20 a 40 ms frame. The move rounds down,
        // so a span times frameTime below 1000 does not move the marker.
        markerX += markerDirection * (Layout.markerMaxX - Layout.markerMinX) * frameTime / 1000;
        if (markerX >= Layout.markerMaxX) {
            markerX = Layout.markerMaxX;
            markerDirection = -1;
        } else if (markerX <= Layout.markerMinX) {
            markerX = Layout.markerMinX;
            markerDirection = 1;
        }
        boostStep = frameTime;
        // Takes the last timing press's accuracy as mode 7's bonus scale.
        statScale = timingBonus;
    }
}
