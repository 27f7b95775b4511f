import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The objects and items of Game.trackObjects, met by the player driving onto their row. */
class TrackObjectTest {

    private Racer player;

    @BeforeEach
    void clearRoad() throws Exception {
        GameHarness.clearRoad();
        Game.rival.active = false;
        player = Game.player;
    }

    /** Drives the player at x from the end of segment seg - 1 onto seg, where its objects act. */
    private void cross(int seg, int x) {
        player.init(1, seg - 1, 1000, x, 0);
        player.accumulator2 = 113777;
        GameHarness.frames(2);
    }

    @Test
    void itemsAddTimeAndScoreOnce() {
        int time = Game.timeLeft;
        cross(2, 0);
        assertEquals(time + (25 << 12), Game.timeLeft);
        long score = Game.totalScore;
        cross(5, -450);
        assertEquals(score + 400, Game.totalScore);
        cross(5, -450);
        assertEquals(score + 400, Game.totalScore);
    }

    @Test
    void aWallGrazedNearItsEdgePushesTheCarOutThatSide() {
        // Segment 13 has a barrier from 600 to 900, segment 17 its mirror from -900 to -600.
        cross(13, 550);
        assertEquals(600 - 120, player.posX);
        cross(17, -550);
        assertEquals(-600 + 120, player.posX);
        assertFalse(player.dead2);
    }

    @Test
    void aWallMetSquarelyOrARockCrashesTheCar() {
        int deaths = Game.deathCount;
        cross(13, 750);
        assertTrue(player.dead2);
        cross(24, 150);
        assertTrue(player.dead2);
        assertEquals(deaths + 2, Game.deathCount);
    }

    @Test
    void theSwitchPutsAGateTwoRowsOnWhichPushesOnceThenVanishes() {
        int gate = 43 * Game.objectsPerRow + 1;
        assertEquals(0, Game.trackObjects[gate]);
        cross(41, 0);
        assertEquals(0x30000005, Game.trackObjects[gate]);
        cross(43, 0);
        assertEquals(-120, player.posX);
        assertEquals(0, Game.trackObjects[gate]);
    }

    @Test
    void triggerRowsSendInThePartnerAndTheRival() {
        cross(26, -450);
        assertTrue(Game.partner.active);
        cross(47, -450);
        assertTrue(Game.rival.active);
    }

    @Test
    void aCrateVanishesWithoutHarm() {
        cross(52, 450);
        assertEquals(0, Game.trackObjects[52 * Game.objectsPerRow]);
        assertFalse(player.dead2 || player.dead);
    }
}
