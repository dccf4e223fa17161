package Norvovex;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ManagerCanvas;

/**
 * Starts the MIDlet in MicroEmulator's headless device with the jar's manifest properties, and
 * drives it through the canvas's keys. Surefire gives every test class a JVM of its own, so every
 * class starts a fresh game.
 */
public abstract class EmulatedGame {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, OK = -6, BACK = -7, STAR = 42, HASH = 35;

    static MainPRG game;
    static ManagerCanvas canvas;

    /** Record stores in memory unless rms is "file". */
    static void startGame(String rms) {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad",
            "target/classes/META-INF/MANIFEST.MF", "Norvovex.MainPRG"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet() instanceof MainPRG
                && ((MainPRG) MIDletBridge.getCurrentMIDlet()).canvasHelper != null);
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvasHelper;
        // the title screen ends with the menu backdrop's load, then the keys are cleared
        waitUntil("the main menu", () -> canvas.images[1] != null);
        ManagerCanvas.sleep(300);
    }

    /** A canvas of its own, set up as MainLoop sets up the game's, for the rules' tests. */
    static ManagerCanvas newCanvas() {
        ManagerCanvas c = new ManagerCanvas();
        c.initScreen(128, 128);
        c.buildSinTable();
        c.wrapText("/lang01.txt", -1, -1, c.labels, 0, 320);
        c.initTeams();
        c.loadKeyBindings();
        return c;
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 20000);
    }

    static void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ManagerCanvas.sleep(10);
        }
    }

    /**
     * Holds a key until the game has acted on it (handleInput clears every key it handles), then
     * lets the rest of that frame run.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        waitUntil("key " + key + " to be handled", () -> !canvas.isKeyDown(key));
        canvas.keyReleased(key);
        ManagerCanvas.sleep(300);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** In a match, opens the pause menu with '*' or '#' (the match reads keys without clearing them). */
    static void openPauseMenu(int key) {
        hold(key, 300);
        waitUntil("the pause menu", () -> game.needsReload);
    }

    /** Holds a key for a while, as the match reads keys without clearing them. */
    static void hold(int key, int millis) {
        canvas.keyPressed(key);
        ManagerCanvas.sleep(millis);
        canvas.keyReleased(key);
    }
}
