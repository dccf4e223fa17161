package Norvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ManagerCanvas;

/** Jobs 2 to 6, in the order a user meets them: friendlies set up from the main menu and played. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendlyTest extends EmulatedGame {

    @BeforeClass
    public static void start() {
        startGame("memory");
    }

    @Test
    public void job2FriendlySetUp() {
        press(FIRE);
        assertTrue(canvas.screenMode == "sflg");
        press(RIGHT, RIGHT);
        assertEquals(8, canvas.selectedStat);
        press(FIRE, FIRE);
        assertTrue(canvas.screenMode == "mopt");
        assertEquals(3, canvas.currentTeam);
        assertEquals(1, canvas.selectedTeams[1]);
        press(DOWN, DOWN, DOWN, RIGHT);
        assertEquals(4, canvas.difficulty);
        // a kit sprite beyond the wheel's clip leaves the clip stack as it found it
        ManagerCanvas wheel = newCanvas();
        wheel.g = Image.createImage(128, 128).getGraphics();
        wheel.drawSprite(50, 15, 200, 8, true);
        assertEquals(0, wheel.clipDepth);
        // extra time and penalties off
        press(DOWN, DOWN, LEFT, DOWN, LEFT);
        assertEquals(0, canvas.optionB + canvas.optionA);
        press(FIRE);
        assertTrue(canvas.screenMode == "mame");
        assertEquals("Player 23", canvas.playerNames[1][22]);
    }

    @Test
    public void job3FriendlyMatch() {
        press(FIRE);
        shortHalves();
        kickOff();
        waitUntil("a player under control", () -> canvas.controlSlot[0] > 0);
        canvas.keyPressed(RIGHT);
        waitUntil("the player to move right", () -> game.spinX[canvas.controlSlot[0]] == 4, 5000);
        canvas.keyReleased(RIGHT);
        waitUntil("half time", () -> game.halvesPlayed == 1, 60000);
        assertEquals("Half time", game.popupMessage);
        assertEquals(-1, canvas.sides[0]);
        waitUntil("the score screen", () -> !canvas.inMatch, 120000);
        assertEquals(2, game.halvesPlayed);
        assertEquals(canvas.goals[0], canvas.matchScore[0]);
        assertEquals(canvas.goals[1], canvas.matchScore[1]);
        press(FIRE);
        assertTrue(canvas.screenMode == "mmen");
    }

    @Test
    public void job4ExtraTimeAndShootout() {
        // a friendly with the default options: extra time and penalties on
        press(FIRE, FIRE, FIRE, FIRE, FIRE);
        shortHalves();
        kickOff();
        drawAtFullTime();
        assertTrue(game.extraTime);
        assertEquals("Extra time", game.popupMessage);
        assertEquals(20000, game.halfDuration);
        kickOff();
        drawAtFullTime();
        assertTrue(game.isShootout);
        assertEquals("Penalty shootout", game.popupMessage);
        // one kick each (the user's shot held for about five frames), then a decisive lead
        waitUntil("a kick from each side", () -> {
            hold(FIRE, 650);
            return canvas.shotCount[0] + canvas.shotCount[1] == 2;
        }, 300000);
        // the shootout marks leave the origin of the Graphics the game draws through where it was
        Graphics hud = Image.createImage(128, 128).getGraphics();
        canvas.g = hud;
        game.drawHud();
        assertEquals(0, hud.getTranslateX());
        canvas.goals[0] += 6;
        waitUntil("the shootout's end", () -> !canvas.inMatch, 120000);
        assertTrue(canvas.matchScore[0] > canvas.matchScore[1]);
        press(FIRE);
    }

    @Test
    public void job5LineUpAndTactics() {
        press(FIRE, FIRE, FIRE, FIRE, DOWN, FIRE);
        assertTrue(canvas.screenMode == "form");
        assertEquals("4-4-2", canvas.tacticName);
        press(RIGHT);
        assertEquals("4-3-3", canvas.tacticName);
        assertEquals(2, canvas.formations[0]);
        press(FIRE, DOWN, FIRE);
        assertEquals("Player 2", canvas.playerNames[0][0]);
        assertEquals("Player 1", canvas.playerNames[0][1]);
        press(BACK, UP, FIRE);
        shortHalves();
        // the 4-3-3 puts slot 9 (the left forward) at x -900, y -1800 of the own half
        assertTrue(canvas.startXs[0][9] >= -900 && canvas.startXs[0][9] <= -900 + 144);
        assertTrue(canvas.startYs[0][9] >= -1800 - 80 && canvas.startYs[0][9] <= -1800 + 64);
        assertEquals("Player 2", game.label[1]);
    }

    @Test
    public void job6PauseMenu() {
        kickOff();
        openPauseMenu(STAR);
        assertTrue(canvas.screenMode == "mame");
        press(FIRE);
        waitUntil("play to resume", () -> !game.needsReload);

        // an incoming call hides the game
        canvas.hideNotify();
        waitUntil("the pause menu", () -> !game.finished);
        canvas.showNotify();
        press(FIRE);
        assertTrue(game.finished);

        // bring on the first bench player (squad entry 12) for the right back (entry 1)
        openPauseMenu(HASH);
        press(DOWN, FIRE, DOWN, FIRE);
        for (int i = 1; i < 12; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(2, canvas.setPieces[0][0]);
        assertEquals(13, canvas.setPieces[0][1]);
        assertEquals(1, canvas.setPieces[0][2]);
        press(BACK, UP, FIRE);
        waitUntil("the substitution at the next stoppage", () -> {
            if (game.restartType == 0 && game.pendingStoppage == 0) {
                game.posY[0] = 3500;
            }
            return "Player 13".equals(game.label[2]);
        }, 120000);

        // abandoning gives the computer two goals and goes back to the main menu
        openPauseMenu(STAR);
        press(DOWN, DOWN, FIRE, FIRE);
        waitUntil("the main menu", () -> !canvas.inMatch && canvas.screenMode == "mmen");
        assertEquals(canvas.goals[1] + 2, canvas.matchScore[1]);
    }

    /** Waits for the match's first kick-off, then makes each half about 25 frames of open play. */
    static void shortHalves() {
        waitUntil("the match", () -> canvas.inMatch && game.restartType != 0);
        game.halfDuration = 60000;
    }

    /** Waits for the user's side to line up for the kick-off, and takes it. */
    static void kickOff() {
        waitUntil("the kick-off", () -> game.restartType != 0, 60000);
        waitUntil("the kick to be taken", () -> {
            hold(FIRE, 300);
            return game.restartType == 0;
        }, 60000);
    }

    /** Waits for the second half, then levels the score and ends it. */
    static void drawAtFullTime() {
        waitUntil("the second half", () -> game.halvesPlayed == 1 && game.restartType == 0 && game.pendingStoppage == 0, 120000);
        canvas.goals[1] = canvas.goals[0];
        game.matchClock = game.halfDuration + game.addedTime + 1;
        waitUntil("full time", () -> game.halvesPlayed != 1, 20000);
    }
}
