package Norvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ManagerCanvas;

/** The match's stoppages, scoring, clock, extra time and shootout, one updateGameState at a time. */
public class MatchRulesTest extends EmulatedGame {

    MainPRG match;
    ManagerCanvas pitch;

    @BeforeClass
    public static void start() {
        startGame("memory");
    }

    /** Open play in the first half; side 0 attacks +x, side 1 attacks -x. */
    @Before
    public void openPlay() {
        match = new MainPRG();
        pitch = newCanvas();
        match.canvasHelper = pitch;
        pitch.sides[0] = 1;
        pitch.sides[1] = -1;
        for (int i = 1; i <= 22; i++) {
            match.initUnit(i / 12, i, i / 12, 0, 0);
        }
        match.halfDuration = 2700500;
        match.phase = 0;
    }

    /** The ball at x, y and height z, last touched by unit toucher; one frame of the rules. */
    void ball(int toucher, int x, int y, int z) {
        match.targetIndex[0] = (short) toucher;
        match.posX[0] = x;
        match.posY[0] = y;
        match.posZ[0] = z;
        match.updateGameState();
    }

    @Test
    public void goalsCountForTheSideAttackingThatEnd() {
        ball(5, 6100, 300, 0);
        assertEquals(1, pitch.goals[0]);
        assertEquals(1, match.phase);
        assertEquals("Goal!", match.popupMessage);
        // an own goal: side 1's unit 15 puts it in the same end
        openPlay();
        ball(15, 6100, -300, 0);
        assertEquals(1, pitch.goals[0]);
        assertEquals(0, pitch.goals[1]);
        // after half time the ends are swapped
        openPlay();
        pitch.sides[0] = -1;
        pitch.sides[1] = 1;
        ball(15, 6100, 0, 0);
        assertEquals(1, pitch.goals[1]);
    }

    @Test
    public void theBallOffThePostOrOverTheBarIsNoGoal() {
        ball(5, 6100, 700, 0);
        assertEquals(0, pitch.goals[0]);
        assertEquals(6000, match.posX[0]);
        openPlay();
        ball(5, 6100, 0, 1400);
        assertEquals(0, pitch.goals[0]);
        assertEquals("Goal kick", match.popupMessage);
    }

    @Test
    public void theBallOutOfPlayGivesThrowInGoalKickOrCorner() {
        ball(5, 1000, 3100, 0);
        assertEquals("Throw-in", match.popupMessage);
        assertEquals(-1, match.pendingStoppage);
        openPlay();
        ball(5, 6100, 2000, 0);
        assertEquals("Goal kick", match.popupMessage);
        assertEquals(-2, match.pendingStoppage);
        openPlay();
        ball(15, 6100, 2000, 0);
        assertEquals("Corner", match.popupMessage);
        assertEquals(-3, match.pendingStoppage);
    }

    @Test
    public void aFoulGivesAFreeKickOrAPenaltyAndBookings() {
        match.foulKind = 1;
        ball(15, 1000, 0, 0);
        assertEquals("Free kick", match.popupMessage);
        assertEquals(4, match.pendingStoppage);
        openPlay();
        match.foulKind = 2;
        ball(15, -5000, 0, 0);
        assertEquals("Penalty", match.popupMessage);
        assertEquals(5, match.pendingStoppage);
        // a second booking sends off, but not once the side is down to ten
        match.bookFoul(3, 0);
        assertEquals(0, match.redCards[3]);
        match.bookFoul(3, 0);
        assertEquals(1, match.redCards[3]);
        assertEquals(3, match.sentOffUnit);
        match.alive[3] = false;
        match.bookFoul(4, 0);
        match.bookFoul(4, 0);
        assertEquals(1, match.yellowCards[4]);
        assertEquals(0, match.redCards[4]);
    }

    @Test
    public void halfTimeSwapsTheEndsAfterTheAddedTime() {
        match.addedTime = 5000;
        match.matchClock = 2700500;
        ball(0, 0, 0, 0);
        assertTrue(match.inAddedTime);
        assertEquals(0, match.halvesPlayed);
        match.matchClock = 2700500 + 5000;
        ball(0, 0, 0, 0);
        assertEquals(1, match.halvesPlayed);
        assertEquals(20, match.pendingStoppage);
        assertEquals(-1, pitch.sides[0]);
        assertEquals("Half time", match.popupMessage);
    }

    @Test
    public void aDrawAtFullTimeGoesToExtraTimeThenPenalties() {
        pitch.optionB = 1;
        pitch.optionA = 1;
        fullTime();
        assertTrue(match.extraTime);
        assertEquals(900166, match.halfDuration);
        assertEquals(0, match.halvesPlayed);
        assertEquals("Extra time", match.popupMessage);
        fullTime();
        assertTrue(match.isShootout);
        assertEquals("Penalty shootout", match.popupMessage);
        assertFalse(match.roundEnd);
        // with extra time off, a draw goes straight to penalties
        openPlay();
        pitch.optionB = 0;
        pitch.optionA = 1;
        fullTime();
        assertFalse(match.extraTime);
        assertTrue(match.isShootout);
    }

    @Test
    public void aPenaltyTakerFacesTheGoalItsSideAttacks() {
        match.isPenalty = true;
        match.orbitUnit(5, 0);
        assertTrue(match.aimX[5] - match.posX[0] > 800);
        assertTrue(match.posX[5] < match.posX[0]);
        match.orbitUnit(15, 1);
        assertTrue(match.aimX[15] - match.posX[0] < -800);
        // a heading read back from an aim point straight along +x is 90 degrees
        match.aimX[5] = match.posX[0] + 1000;
        match.aimY[5] = match.posY[0];
        assertEquals(90, match.aimAngle(5));
    }

    @Test
    public void fullTimeEndsTheMatchWithAWinnerOrWithoutTheOptions() {
        pitch.optionB = 1;
        pitch.goals[0] = 1;
        fullTime();
        assertTrue(match.roundEnd);
        assertFalse(match.extraTime);
        openPlay();
        pitch.optionB = 0;
        pitch.optionA = 0;
        fullTime();
        assertTrue(match.roundEnd);
        assertFalse(match.isShootout);
    }

    /** The second half (of the match or of extra time) ends. */
    void fullTime() {
        match.pendingStoppage = 0;
        match.phase = 0;
        match.halvesPlayed = 1;
        match.matchClock = match.halfDuration + match.addedTime;
        ball(0, 0, 0, 0);
    }

    @Test
    public void theShootoutEndsOnceALeadCannotBeCaught() {
        match.isShootout = true;
        // after six kicks a lead of three is decisive
        shootoutTurn(6, 3, 0);
        assertTrue(match.roundEnd);
        // a lead of two is not: the seventh kick is set up on side 1's spot
        openPlay();
        match.isShootout = true;
        shootoutTurn(6, 2, 0);
        assertFalse(match.roundEnd);
        assertEquals(7, match.turnNumber);
        assertEquals(-5, match.restartType);
        assertEquals(-4312, match.posX[0]);
        // from the tenth kick on, sudden death after each pair
        openPlay();
        match.isShootout = true;
        shootoutTurn(10, 5, 4);
        assertTrue(match.roundEnd);
    }

    void shootoutTurn(int turn, int goals0, int goals1) {
        match.turnNumber = turn;
        match.shootoutDelay = 0;
        pitch.goals[0] = goals0;
        pitch.goals[1] = goals1;
        ball(0, 0, 0, 0);
    }
}
