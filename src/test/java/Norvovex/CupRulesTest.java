package Norvovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ManagerCanvas;

/** The cup's schedule, standings and knockout, the key bindings store, and the data files. */
public class CupRulesTest extends EmulatedGame {

    ManagerCanvas cup;

    @BeforeClass
    public static void start() {
        startGame("memory");
    }

    /** Groups in team order: group g (column g - 1) holds teams 4g - 3 to 4g. */
    @Before
    public void groupsInOrder() {
        cup = newCanvas();
        for (int team = 1; team <= 16; team++) {
            cup.leagueGrid[(team - 1) % 4][(team - 1) / 4] = team;
        }
    }

    @Test
    public void theThreeGroupRoundsPairEveryTeamWithEachOtherOnce() {
        Set<String> pairs = new HashSet<>();
        for (int stage = 1; stage <= 3; stage++) {
            cup.scheduleRound(stage);
            Set<Integer> playing = new HashSet<>();
            for (int m = 0; m < 8; m++) {
                int a = cup.matchupTeams[0][m];
                int b = cup.matchupTeams[1][m];
                assertEquals((a - 1) / 4, (b - 1) / 4);
                assertTrue(pairs.add(Math.min(a, b) + "-" + Math.max(a, b)));
                playing.add(a);
                playing.add(b);
            }
            assertEquals(16, playing.size());
        }
        assertEquals(24, pairs.size());
    }

    @Test
    public void theTableOrdersByPointsThenGoalDifference() {
        // group A: 1 beats 2 1-0, 3 beats 4 4-0, then 1 draws 3, 2 beats 4 1-0
        result(1, 2, 1, 0);
        result(3, 4, 4, 0);
        result(1, 3, 2, 2);
        result(2, 4, 1, 0);
        cup.sortGroup(1);
        assertArrayEquals(new int[] {3, 1, 2, 4}, cup.rankOrder);
        assertEquals(4, cup.teamPoints[0]);
        assertEquals(3, cup.goalsFor[0]);
        assertEquals(2, cup.goalsAgainst[0]);
        // knockout scores are kept for the bracket but leave the table alone
        cup.slotCount = 8;
        result(1, 4, 0, 5);
        assertEquals(2, cup.teamLosses[3]);
        assertEquals(0, cup.goalsFor[3]);
        assertEquals(5, cup.roundScores[1][0]);
    }

    void result(int home, int away, int homeGoals, int awayGoals) {
        cup.matchupTeams[0][0] = home;
        cup.matchupTeams[1][0] = away;
        cup.matchScore[0] = homeGoals;
        cup.matchScore[1] = awayGoals;
        cup.recordMatchResult(0);
    }

    @Test
    public void theKnockoutTakesTheTopTwoThenTheWinnersToTheFinal() {
        // the first team of each group wins all three, the second wins two
        for (int g = 0; g < 4; g++) {
            cup.teamWins[4 * g] = 3;
            cup.teamWins[4 * g + 1] = 2;
        }
        cup.currentTeam = 5;
        cup.cupStage = 4;
        cup.scheduleRound(4);
        assertEquals(8, cup.slotCount);
        // A1-B2, A2-B1, C1-D2, C2-D1
        assertArrayEquals(new int[] {1, 2, 9, 10, 0, 0, 0, 0}, cup.matchupTeams[0]);
        assertArrayEquals(new int[] {6, 5, 14, 13, 0, 0, 0, 0}, cup.matchupTeams[1]);
        assertArrayEquals(new int[] {1, 6, 9, 14, 2, 5, 10, 13}, Arrays.copyOf(cup.bracketTeams, 8));
        // quarter-finals: the away sides win, but a draw keeps the first-listed team
        knockout(5, new int[] {0, 0, 1, 0}, new int[] {1, 2, 1, 2});
        assertEquals(4, cup.slotCount);
        assertArrayEquals(new int[] {6, 5, 9, 13}, Arrays.copyOf(cup.qualifiedTeams, 4));
        knockout(6, new int[] {3, 1}, new int[] {0, 0});
        knockout(7, new int[] {0}, new int[] {2});
        assertEquals(5, cup.bracketTeams[14]);
        assertTrue(cup.cupWon);
        // the next confirm on the cup screen shows the cup won
        cup.screenMode = "ecup";
        cup.keyPressed(OK);
        cup.handleInput();
        assertTrue(cup.screenMode == "wcup");
    }

    void knockout(int stage, int[] home, int[] away) {
        for (int m = 0; m < home.length; m++) {
            cup.roundScores[0][m] = home[m];
            cup.roundScores[1][m] = away[m];
        }
        cup.cupStage = stage;
        cup.scheduleRound(stage);
    }

    @Test
    public void aTeamOutOfTheLastEightSeesTheEliminatedScreen() {
        cup.currentTeam = 16;
        cup.cupStage = 4;
        cup.scheduleRound(4);
        cup.screenMode = "ecup";
        cup.keyPressed(OK);
        cup.handleInput();
        assertTrue(cup.screenMode == "lcup");
    }

    @Test
    public void theKeysStoreHoldsCodesPlus256AndSkipsValuesOfOneOrLess() throws Exception {
        RecordStore keys = RecordStore.openRecordStore("Keys", true);
        for (String value : new String[] {"306", "1", "252", "x", "308", "304"}) {
            keys.addRecord(value.getBytes(), 0, value.length());
        }
        keys.closeRecordStore();
        cup.loadKeyBindings();
        assertEquals(50, cup.bindingOne);
        assertEquals(-2, cup.bindingTwo);
        assertEquals(-4, cup.bindingThree);
        assertEquals(-4, cup.bindingFour);
        assertEquals(52, cup.bindingFive);
        assertEquals(48, cup.confirmKey);
    }

    @Test
    public void teamFilesAreReadByTeamBlockWithTheirCrLfLines() {
        cup.loadTeam(7, true);
        cup.loadTeam(16, false);
        assertEquals("Player 1", cup.playerNames[0][0]);
        assertEquals("P", cup.playerPositions[0][0]);
        assertEquals("A", cup.playerPositions[0][9]);
        assertEquals("Player 23", cup.playerNames[1][22]);
        assertTrue(cup.playerAttack[1][22] >= 1 && cup.playerAttack[1][22] <= 9);
        // team 7 swaps the shirt numbers of entries 8 and 11
        assertEquals(12, cup.playerNumbers[0][8]);
        assertEquals(9, cup.playerNumbers[0][11]);
        assertEquals(12, cup.playerNumbers[1][11]);
        cup.computeTeamRatings();
        assertEquals(8, cup.teamRatings[3]);
        assertEquals(0, cup.teamRatings[16]);
    }

    @Test
    public void tacticsGiveEachSideStartsInItsOwnHalf() {
        cup.sides[0] = 1;
        cup.sides[1] = -1;
        cup.loadTactic(3, 0, true);
        cup.loadTactic(3, 1, true);
        assertEquals("3-5-2", cup.tacticName);
        for (int slot = 1; slot <= 11; slot++) {
            assertTrue(cup.startXs[0][slot] < 0);
            assertTrue(cup.startXs[1][slot] > 0);
        }
        // the goalkeeper: file "0,-3734" is y 0, x -5601, with up to 144 forward and -80..64 across
        assertTrue(cup.startXs[0][1] >= -5601 && cup.startXs[0][1] <= -5601 + 144);
        assertTrue(cup.startYs[1][1] >= -64 && cup.startYs[1][1] <= 80);
    }
}
