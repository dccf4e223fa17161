package Norvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ManagerCanvas;

/** Jobs 7 to 9: a cup started from the main menu, its rounds quit, saved and loaded. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest extends EmulatedGame {

    @BeforeClass
    public static void start() {
        startGame("memory");
    }

    static int[] savedWins = new int[16];

    @Test
    public void job7NewCup() {
        press(DOWN, FIRE);
        assertTrue(canvas.screenMode == "loadcup");
        press(FIRE);
        assertTrue(canvas.screenMode == "csfl");
        // the preset draw from /team/groups.dat; group A is 1, 8, 9 and 16
        press(RIGHT, FIRE);
        assertEquals(16, canvas.leagueGrid[3][0]);
        assertEquals(7, canvas.leagueGrid[1][1]);
        // team 2 is the second on the wheel
        press(RIGHT, FIRE, FIRE);
        assertTrue(canvas.screenMode == "ecup");
        assertEquals(2, canvas.currentTeam);
        assertEquals(1, canvas.cupStage);
        // round 1 pairs team 2 with team 7 in group B
        press(FIRE);
        assertTrue(canvas.screenMode == "mopt");
        assertEquals(2, canvas.selectedTeams[0]);
        assertEquals(7, canvas.selectedTeams[1]);
        press(FIRE);
        assertEquals(0, canvas.optionB + canvas.optionA);
    }

    @Test
    public void job8QuitCupMatch() {
        playRoundQuittingMatch();
        assertEquals(2, canvas.cupStage);
        assertEquals(1, canvas.teamLosses[1]);
        assertEquals(2, canvas.goalsAgainst[1]);
        int played = 0;
        for (int t = 0; t < 16; t++) {
            played += canvas.teamWins[t] + canvas.teamDraws[t] + canvas.teamLosses[t];
        }
        assertEquals(16, played);
    }

    @Test
    public void job9SaveAndLoadCup() throws Exception {
        press(DOWN);
        RecordStore store = RecordStore.openRecordStore("SaveGame1", false);
        assertEquals(169, store.getNumRecords());
        store.closeRecordStore();
        System.arraycopy(canvas.teamWins, 0, savedWins, 0, 16);
        // two more rounds lost: out after the group stage
        press(FIRE, FIRE);
        playRoundQuittingMatch();
        press(FIRE, FIRE);
        playRoundQuittingMatch();
        assertEquals(4, canvas.cupStage);
        assertEquals(8, canvas.slotCount);
        press(FIRE);
        assertTrue(canvas.screenMode == "lcup");
        press(FIRE);
        assertTrue(canvas.screenMode == "mmen");
        // load the saved cup
        press(DOWN, FIRE, DOWN, FIRE);
        assertTrue(canvas.screenMode == "ecup");
        assertEquals(2, canvas.currentTeam);
        assertEquals(2, canvas.cupStage);
        for (int t = 0; t < 16; t++) {
            assertEquals(savedWins[t], canvas.teamWins[t]);
        }
    }

    /** Plays the round from the match menu, leaving the user's match at once. */
    static void playRoundQuittingMatch() {
        int stage = canvas.cupStage;
        press(FIRE);
        waitUntil("the match", () -> canvas.inMatch && game.restartType != 0);
        openPauseMenu(STAR);
        press(DOWN, DOWN, FIRE, FIRE);
        // the round's results wait for a key, which the next round follows at once
        for (int t = 0; canvas.cupStage == stage; t++) {
            if (t % 20 == 0) {
                canvas.keyPressed(FIRE);
            }
            if (t > 6000) {
                fail("timed out waiting for the next round");
            }
            ManagerCanvas.sleep(10);
        }
        canvas.keyReleased(FIRE);
    }
}
