/*
 * Checks what objects on Game.trackObjects do to the player who crosses their row: items, walls, a
 * rock, a switch with its gate, trigger rows and a crate. Each test starts on a cleared road with
 * the rival held back. GameHarness.cross places the player on a segment at a given x.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The objects and items of Game.trackObjects, met by the player driving onto their row. */
class TrackObjectTest {

    private Racer player;

    @BeforeEach
    void clearRoad() throws Exception {
        GameHarness.clearRoad();
        // Holding the rival back makes its return at row 47 what the trigger test sees.
        Game.rival.active = false;
        player = Game.player;
    }

    @Test
    void itemsAddTimeAndScoreOnce() {
        int time = Game.timeLeft;
        GameHarness.cross(2, 0);
        assertEquals(time + (25 << 12), Game.timeLeft);
        long score = Game.totalScore;
        GameHarness.cross(5, -450);
        assertEquals(score + 400, Game.totalScore);
        // Crossing the same item again pays nothing, since it has been taken.
        GameHarness.cross(5, -450);
        assertEquals(score + 400, Game.totalScore);
    }

    @Test
    void aWallGrazedNearItsEdgePushesTheCarOutThatSide() {
        // Segment 13 has a barrier from 800 to 1000, segment 17 its mirror from -1000 to -800.
        GameHarness.cross(13, 750);
        // Grazing at 750 pushes the car to 680, which is 120 short of the barrier's edge at 800.
        assertEquals(800 - 120, player.posX);
        GameHarness.cross(17, -750);
        assertEquals(-800 + 120, player.posX);
        assertFalse(player.crashed);
    }

    @Test
    void aWallMetSquarelyOrARockCrashesTheCar() {
        int deaths = Game.deathCount;
        GameHarness.cross(13, 900);
        assertTrue(player.crashed);
        GameHarness.cross(24, 150);
        assertTrue(player.crashed);
        assertEquals(deaths + 2, Game.deathCount);
    }

    @Test
    void theSwitchPutsAGateTwoRowsOnWhichPushesOnceThenVanishes() {
        // Slot 1 of row 43 is the place the switch at row 41 fills.
        int gate = 43 * Game.objectsPerRow + 1;
        assertEquals(0, Game.trackObjects[gate]);
        GameHarness.cross(41, 0);
        assertEquals(0x30000005, Game.trackObjects[gate]);
        GameHarness.cross(43, 0);
        // Crossing at x 0 pushes the car to -120 and empties the slot.
        assertEquals(-120, player.posX);
        assertEquals(0, Game.trackObjects[gate]);
    }

    @Test
    void triggerRowsSendInThePartnerAndTheRival() {
        GameHarness.cross(26, -450);
        assertTrue(Game.partner.active);
        GameHarness.cross(47, -450);
        assertTrue(Game.rival.active);
    }

    @Test
    void aCrateVanishesWithoutHarm() {
        GameHarness.cross(52, 450);
        assertEquals(0, Game.trackObjects[52 * Game.objectsPerRow]);
        assertFalse(player.crashed || player.wasHit);
    }
}
