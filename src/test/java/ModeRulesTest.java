/*
 * Checks rules the race applies by Game.gameMode, on a road cleared before each test. Each test
 * sets gameMode itself before running frames. GameHarness.cross puts the player on a segment at an
 * x, and GameHarness.frames runs the race on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of game modes 1, 2, 4 and 6; the race reads Game.gameMode every frame. */
class ModeRulesTest {

    private Racer player, ai;

    @BeforeEach
    void clearRoad() throws Exception {
        GameHarness.clearRoad();
        player = Game.player;
        // cars[0] is the lone opponent in the mode 2 and mode 6 tests.
        ai = Game.cars[0];
    }

    @Test
    void modeOneConesHalveTheSpeedAndARowLeftStandingPaysABonus() {
        Game.gameMode = 1;
        long score = Game.totalScore, bonus = Game.bonusPoints;
        GameHarness.cross(33, -450);   // its cones stand in lanes 3 and 4
        // Passing beside this row's cones adds exactly 200 to the score.
        assertEquals(score + 200, Game.totalScore);
        GameHarness.cross(92, -150);   // its cone stands in lane 2
        assertEquals(bonus + 1000, Game.bonusPoints);
        // 113777 is 100 km/h by the formula (kmh << 12) * 10 / 36 in OpponentTest.put, so hitting
        // the cone must drop the speed below two thirds of that.
        assertTrue(player.speed < 113777 * 2 / 3, "speed " + player.speed);
    }

    @Test
    void modeTwoDraftBonusRunsASecondAfterPassingAndIsPaidWhenThePlayerFallsBack() {
        Game.gameMode = 2;
        ai.init(1, 40, 0, 450, 0);
        ai.active = false;   // it stands
        player.init(1, 40, 100, -450, 0);
        Game.draftDistance = Game.draftTimer = Game.draftBonus = 0;
        GameHarness.frames(20);
        assertEquals(0, Game.draftBonus);
        GameHarness.frames(20);
        // Precedence makes this (draftBonus + 2048) >> 12, the bonus rounded to whole points; 6144
        // gives 8192 >> 12 = 2.
        int bonus = Game.draftBonus + 2048 >> 12;
        assertTrue(bonus > 0);
        long score = Game.totalScore;
        // Moving the opponent one segment past the player counts as the player falling back, and
        // the bonus is paid in the next frame.
        ai.index = player.index + 1;
        GameHarness.frames(1);
        assertEquals(score + bonus, Game.totalScore);
        assertEquals(0, Game.draftBonus);
    }

    @Test
    void modesOneAndFourRunThePlayerAlone() {
        for (int mode = 1; mode <= 4; mode += 3) {
            Game.gameMode = mode;
            Game.startRace();
            assertArrayEquals(new Racer[] { Game.player }, Game.racers);
            GameHarness.frames(100);
            assertTrue(Game.raceStarted);
            assertEquals(0, Game.player.rank);
        }
        // Restoring mode 0 and restarting rebuilds the full field for the tests that follow.
        Game.gameMode = 0;
        Game.startRace();
    }

    @Test
    void modeFourShowsADriftMessagePast1000Points() {
        Game.gameMode = 4;
        player.init(1, 10, 0, 300, 0);   // a left bend, 10 to 21
        player.speed = 170666;
        Game.driftScore = 1000;
        Game.message = "+ 400";
        GameHarness.frames(16, Game.keyLeft);
        assertNotEquals(0, player.driftDirection);
        assertTrue(Game.driftTime > 0);
        assertNotEquals("+ 400", Game.message);
        assertTrue(Game.messageTimer > 0);
    }

    @Test
    void modeSixAnOpponentReachingTheScoreItemFirstTakesIt() {
        Game.gameMode = 6;
        ai.init(1, 4, 1000, -450, 0);   // the score item stands in lane 1 of segment 5
        GameHarness.frames(2);
        assertEquals(3, Game.levelItems[0][0][1 * 7 + 6]);
        ai.active = false;
        long score = Game.totalScore;
        GameHarness.cross(5, -450);
        assertEquals(score, Game.totalScore);
    }
}
