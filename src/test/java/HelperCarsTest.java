import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The partner, the rival and the harrow. */
class HelperCarsTest {

    private Racer player, partner, rival, harrow;

    /** The race held in mode 0 with the player alone at the start of the straight at 88. */
    @BeforeEach
    void clearRoad() throws Exception {
        GameHarness.clearRoad();
        Game.gameMode = Game.stateDelay = Game.gameState = 0;
        player = Game.player;
        partner = Game.partner;
        rival = Game.rival;
        harrow = Game.harrow;
        rival.active = false;
        player.init(1, 88, 0, -450, 0);
        // 113777 is 100 km/h.
        player.speed = 113777;
    }

    @Test
    void thePartnerJoinsFollowsThePlayerAndLeavesWhenItSlows() {
        Racer.launchPartner();
        assertTrue(partner.active);
        // The partner joins 1500 behind the player.
        assertEquals(-1500, partner.distanceTo(player));
        GameHarness.frames(120);
        assertTrue(Math.abs(partner.distanceTo(player)) <= 150, "behind by " + partner.distanceTo(player));
        assertTrue(Math.abs(partner.posX - player.posX) <= 300, partner.posX + " beside " + player.posX);
        // Down to 70 km/h the partner's turn ends: it drops back and is gone 2 s later.
        GameHarness.frames(70, Game.brakeKey);
        // 70 frames of braking (2.8 s) take the player below 70 km/h; the following 60 frames (2.4
        // s) outlast the 2 s before the partner leaves.
        GameHarness.frames(60);
        assertFalse(partner.active);
    }

    /** Drives the player into the barrier on segment 13: it crashes. */
    private void crash() {
        // From late in segment 12, at x 900, towards the barrier on 13.
        player.init(1, 12, 1000, 900, 0);
        player.speed = 113777;
        GameHarness.frames(2);
        assertTrue(player.crashed);
    }

    /** Without the partner or the rival on the road the race ends instead: RaceFlowTest. */
    @Test
    void aCrashedPlayerGoesOnWhileThePartnerIsIn() {
        Racer.launchPartner();
        crash();
        // Allows up to 100 frames (4 s) for the player to recover.
        for (int i = 0; i < 100 && player.crashed; i++)
            GameHarness.frames(1);
        assertFalse(player.crashed);
        assertEquals(0, player.posX);
    }

    @Test
    void theRivalSlidesInHoversAndSlidesOut() {
        Racer.spawnRival();
        GameHarness.frames(10);
        assertEquals(1, rival.phase);   // on its way from (-40, -40)
        assertTrue(rival.posX > -40 && rival.posX < 370 && rival.posY > -40 && rival.posY < 30);
        GameHarness.frames(30);
        assertEquals(0, rival.phase);   // round (380, 30)
        assertTrue(Math.abs(rival.posX - 380) <= 10 && Math.abs(rival.posY - 30) <= 10);
        player.init(1, 56, 0, -450, 0);   // the tunnel, 62 to 67, comes in sight
        GameHarness.frames(30);
        assertEquals(-40, rival.posX);
        Game.frozen = true;   // the race stops: it leaves
        GameHarness.frames(30);
        assertFalse(rival.active);
    }

    @Test
    void inModeTwoTheHarrowIsPlaced45SegmentsAheadInTheOuterOpenLane() {
        Game.gameMode = 2;
        player.init(1, 80, 0, -450, 0);
        for (int i = 0; i < 10; i++) {
            // The harrow is parked before each frame so that it is placed anew every time, in
            // either of its two lanes.
            harrow.active = false;
            GameHarness.frames(1);
            assertTrue(harrow.active);
            // 80 + 45 is segment 25 of the next lap, whose right lane is closed.
            assertEquals(2, harrow.currentLap);
            assertEquals(25, harrow.index);
            assertTrue(harrow.posX == -750 || harrow.posX == 450, "x " + harrow.posX);
        }
    }

    /** Puts the player 600 behind the harrow in its lane, in mode 2. */
    private void behindHarrow() {
        Game.gameMode = 2;
        // One frame in mode 2 places the harrow before the player is set behind it.
        GameHarness.frames(1);
        player.init(harrow.currentLap, harrow.index, harrow.posY, harrow.posX, -600);
        player.speed = 113777;
    }

    @Test
    void theHarrowWrecksThePlayerThatRunsIntoIt() {
        behindHarrow();
        GameHarness.frames(4);
        assertTrue(player.crashed);
        assertEquals(1, harrow.phase);
    }

    @Test
    void inNitroFiveThePlayerShovesTheHarrowOffTheRoad() {
        behindHarrow();
        player.mode = 5;
        // 3 << 12 is 3 s of burn.
        player.burnTime = 3 << 12;
        GameHarness.frames(4);
        assertFalse(player.crashed);
        assertEquals(2, harrow.phase);
        GameHarness.frames(20);
        assertTrue(Math.abs(harrow.posX) > 1000, "x " + harrow.posX);
    }
}
