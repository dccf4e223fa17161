/*
 * Runs the menus and cup management of a football game on a full-screen Nokia canvas. It sizes the
 * drawing area, draws every menu screen through the shared Graphics field g, keeps key state in
 * two arrays, plays Nokia sounds and saves settings and cup progress in RMS record stores.
 * keyPressed and keyReleased only record key state; handleInput later reads that state and,
 * branching on the string screenMode, moves cursors, flips flags and switches screens, while the
 * paint methods draw the screen in use. Text and data files are read byte by byte through
 * openResource, readByte and readLine, which share scratchBytes and resourceStream, so only one
 * resource is open at a time. The cup lives in parallel arrays: leagueGrid holds four groups of
 * four team numbers, results feed teamWins and related tables, and scheduleRound, advanceKnockout
 * and recordBracket turn these into fixtures and a knockout bracket.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ManagerCanvas extends FullCanvas {

    /**
     * Holds 32 RGB triples, three bytes per colour. readArchive fills the first 16 colours,
     * buildKitPalette overwrites chosen entries, and decodeImage copies them into a PNG's PLTE
     * chunk.
     */
    public byte[] palette = new byte[96];
    /**
     * When true, loadImage builds the image through decodeImage with palette instead of loading
     * the PNG unchanged; loadTitleScreen switches it on only around one load.
     */
    public boolean packedArchive;
    /**
     * red, green and blue are scratch outputs of splitRgb; each call overwrites all three, so
     * callers copy them out before splitting another colour.
     */
    public int red;
    public int green;
    public int blue;
    public int color;
    /**
     * Key code treated as back by handleInput, showTextFile and handleExitDialog; because it is
     * negative, isKeyDown reads it from softKeyDownState.
     */
    public int selectKey = -7;
    /**
     * Rating drawn as stars by drawRatingStars; showTeamRating copies it from teamRatings.
     */
    public int selectedStat = 0;
    /**
     * Indexed by team number 1..16, index 0 unused, and filled by computeTeamRatings.
     */
    public int teamRatings[] = new int[18];
    /**
     * Device codes for the Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE.
     */
    public int upKey = getKeyCode(UP);
    public int downKey = getKeyCode(DOWN);
    public int leftKey = getKeyCode(LEFT);
    public int rightKey = getKeyCode(RIGHT);
    public int fireKey = getKeyCode(FIRE);
    /**
     * Anchors are set in initScreen from Graphics constants; spriteAnchor centres an image on its
     * point both ways.
     */
    public int spriteAnchor;
    public int anchorDefault;
    public int anchorCenter;
    public int anchorRight;
    public int anchorBottomRight;
    public Font font;
    /**
     * lineHeight and halfLine follow the current font and are recomputed by every setFontSize
     * call, so any position built from them depends on the last font set.
     */
    public int lineHeight;
    public int halfLine;
    /**
     * Counter cycling 0..30 that drives drawWipe's moving clip boundary.
     */
    public int wipeStep = 0;
    public boolean paused;
    /**
     * clipDepth indexes the four-entry clip stacks used by saveClip and restoreClip and stays
     * within 0..maxClipDepth.
     */
    public int clipDepth;
    public int maxClipDepth = 3;
    public int clipXStack[] = new int[maxClipDepth + 1];
    public int clipYStack[] = new int[maxClipDepth + 1];
    public int clipWidthStack[] = new int[maxClipDepth + 1];
    public int clipHeightStack[] = new int[maxClipDepth + 1];
    /**
     * Shared byte buffer: a readBufferSize read buffer while a text resource is open, or a whole
     * file while decodeImage or loadSound works on it.
     */
    public byte scratchBytes[];
    public int readBufferSize = 1024;
    public String currentLine;
    public InputStream resourceStream;
    public boolean endOfText;
    /**
     * bytePos, bufferFilled and bufferOffset locate the next byte of the open resource;
     * openResource and closeResource reset them.
     */
    public int bytePos;
    public int resourceLength;
    public int bufferFilled;
    public int bufferOffset;
    /**
     * Text strings looked up by fixed index; entries 1..16 are used as the names of teams 1..16,
     * so team numbers index this array directly.
     */
    public String labels[] = new String[116];
    /**
     * Number of lines stored by the last wrapText call, which is also the next free index in its
     * lines array.
     */
    public int lineCount;
    /**
     * elapsedMillis is the frame-time balance kept by waitForFrame: positive means time to spare,
     * negative means running late; frameDue says whether the next frame is drawn.
     */
    public long elapsedMillis;
    public long frameStartMillis;
    public boolean frameDue;
    public Random random = new Random();
    /**
     * One value per degree from 0 to 90, falling from 128 at index 0 to 0 at index 90; cosDeg and
     * sinDeg fold any angle onto it.
     */
    public short sinTable[] = new short[91];
    /**
     * The Graphics every drawing method uses; paint replaces it with the one the platform hands
     * it.
     */
    public Graphics g;
    public Image backBuffer;
    public int offsetX;
    public int offsetY;
    /**
     * Size of the drawn area, never larger than the device; offsetX and offsetY centre it on the
     * display.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Held state per key code: keyDownState for codes 0..99, softKeyDownState for codes -1..-99
     * stored at the positive index.
     */
    public boolean keyDownState[] = new boolean[100];
    public boolean softKeyDownState[] = new boolean[100];
    /**
     * Image slots used by number: slot 1 is the backdrop, 4 is drawn behind the menu wheels, 5
     * holds the team icon tiles and 50 the sprite frames recoloured by kit.
     */
    public Image images[] = new Image[200];
    /**
     * projX and projY are the screen outputs of project3D.
     */
    public int projX;
    public int projY;
    /**
     * Camera position and projection constants used by project3D; originX and originY, set in
     * initScreen, place the projected origin near the screen centre.
     */
    public int cameraX = 0;
    public int cameraY = 2000;
    public int cameraZ = -1000;
    public int relX;
    public int relY;
    public int depth;
    public int focalX = 1000;
    public int focalY = 1000;
    public int depthScale = 70;
    public int depthOffset = 8500;
    public int originX;
    public int originY;
    /**
     * CRC-32 lookup table shared by all instances and built once, on first use, by crcUpdate.
     */
    private static long crcTable[] = new long[256];
    private boolean crcReady = false;
    /**
     * Divisor in randomInt, equal to Integer.MAX_VALUE.
     */
    public long maxSoundTicks = 2147483647L;
    public int maxSounds = 10;
    /**
     * Per-slot priority, set to the slot number by loadSound; playSound lets a higher number
     * interrupt a lower one.
     */
    public int soundPriorities[] = new int[maxSounds];
    public Sound sounds[] = new Sound[maxSounds];
    /**
     * Slot of the sound last started by playSound, 0 when none is tracked; because 0 means none,
     * slot 0 is never treated as blocking another sound.
     */
    public int playingSound;
    public boolean soundEnabled = true;
    public RecordStore recordStore;
    /**
     * Per side, up to 12 start coordinates; loadTactic fills indexes 1..11.
     */
    public short[][] startXs = new short[2][12];
    public short[][] startYs = new short[2][12];
    public int goals[] = new int[2];
    public int teamIds[] = new int[2];
    public int controlSlot[] = new int[2];
    public int shotCount[] = new int[2];
    public int foulCount[] = new int[2];
    public int jumpCooldown[] = new int[2];
    /**
     * Direction multiplier per side applied by loadTactic to start positions.
     */
    public int sides[] = new int[2];
    public int nearestIdx[][] = new int[2][4];
    public int distances[][] = new int[2][4];
    public boolean shotScored[][] = new boolean[2][5];
    public int formations[] = new int[2];
    public boolean inMatch;
    public boolean needsRefresh;
    public boolean matchLaunched;
    /**
     * Per side: [0] and [1] are the 1-based squad positions of the last starter and bench player
     * exchanged during a match, and [2] counts such exchanges.
     */
    public int setPieces[][] = new int[2][3];
    public int bindingOne;
    public int bindingTwo;
    public int bindingThree;
    public int bindingFour;
    public int bindingFive;
    public int confirmKey;
    public int teamSide;
    public boolean exitRequested;
    private int pulseOffset = 0;
    /**
     * Current screen. It is compared with == against string literals everywhere, so it must only
     * ever be assigned string literals.
     */
    public String screenMode = "mmen";
    public int mainMenuIndex = 1;
    public int selectedPlayers[] = new int[2];
    public int selectionPhase;
    public int playerCursor;
    public int groupSetting = 1;
    /**
     * editingSlot, slotConfirmed, groupMode and tableMode together form the state of the cup setup
     * screen; confirmCupSetup and the back branch of handleInput move between the states.
     */
    public boolean editingSlot;
    public boolean slotConfirmed;
    public boolean groupMode = true;
    public boolean tableMode;
    public boolean loadCupOption = true;
    public boolean useFormationView = true;
    public boolean skipNextBack;
    /**
     * Team number being placed into the league grid while a slot is edited; nextFreeTeam steps it
     * past teams already placed.
     */
    public int selectedPlayerNumber = 1;
    /**
     * formationCol and formationRow form a 4x4 cursor; the team it points at is formationCol +
     * formationRow * 4 + 1, so column 3 of row 1 is team 8.
     */
    public int formationCol;
    public int formationRow;
    /**
     * Horizontal shift of the bracket view, from 0 down to -(176 - screenWidth) in steps of
     * scrollStep.
     */
    public int scrollOffset;
    public int scrollStep = 2;
    /**
     * Row spacings set in loadTitleScreen to 1/12, 1/6, 1/4 and 1/3 of the screen height.
     */
    public int rowHeights[] = new int[4];
    public int squadSize = 23;
    public int teamCount = 16;
    public int colorGk;
    public int colorDef;
    public int colorMid;
    public int colorFwd;
    public boolean homeSide = true;
    public int currentTeam;
    public int cupStage = 1;
    /**
     * Kit pairing 1..4 cycled on the options wheel; updateKits turns it into canSwapTeam.
     */
    public int swapMode = 1;
    public boolean canSwapTeam[] = new boolean[2];
    /**
     * Per-player tables indexed [side][squad index], side 0 being home; swapPlayers keeps all of
     * them in step.
     */
    public String playerNames[][] = new String[2][squadSize];
    public String playerPositions[][] = new String[2][squadSize];
    public byte playerStamina[][] = new byte[2][squadSize];
    public byte playerDefense[][] = new byte[2][squadSize];
    public byte playerAttack[][] = new byte[2][squadSize];
    public byte playerNumbers[][] = new byte[2][squadSize];
    public byte playerYellow[][] = new byte[2][squadSize];
    public byte playerRed[][] = new byte[2][squadSize];
    public byte playerGoals[][] = new byte[2][squadSize];
    public boolean playerSuspended[][] = new boolean[2][squadSize];
    public boolean playerInjured[][] = new boolean[2][squadSize];
    public int matchScore[] = new int[2];
    /**
     * Scores per match slot of the current round, [side][match], written by recordMatchResult.
     */
    public int roundScores[][] = new int[2][8];
    /**
     * Indexed [position in group][group]: four groups of four team numbers, 0 marking an empty
     * cell.
     */
    public int leagueGrid[][] = new int[4][4];
    /**
     * League table columns indexed by team number minus 1.
     */
    public int teamWins[] = new int[16];
    public int teamDraws[] = new int[16];
    public int teamLosses[] = new int[16];
    public int goalsFor[] = new int[16];
    public int goalsAgainst[] = new int[16];
    public int teamPoints[] = new int[16];
    /**
     * 1-based positions within the group being shown, best first after sortGroup.
     */
    public int rankOrder[] = {1, 2, 3, 4};
    public int activeGroup = 1;
    /**
     * Teams drawn in the bracket: 0..7 quarter-finalists, 8..11 semi-finalists, 12..13 finalists
     * and 14 the winner.
     */
    public int bracketTeams[] = new int[15];
    public String tacticName;
    public int formationSelect = 1;
    public int formationCount = 3;
    /**
     * Teams still in the cup: 16 in the group stage, then 8, 4, 2 and 1.
     */
    public int slotCount = 16;
    /**
     * Only the first slotCount entries count as teams still in the cup.
     */
    public int qualifiedTeams[] = new int[16];
    /**
     * Fixtures of the current round as [side][match].
     */
    public int matchupTeams[][] = new int[2][8];
    public boolean eliminated;
    public boolean cupWon;
    public boolean matchQuit;
    /**
     * Four kit colours per side, set by setKitColors and fed to buildKitPalette.
     */
    public int kitPrimary[] = new int[2];
    public int kitSecondary[] = new int[2];
    public int kitTertiary[] = new int[2];
    public int kitQuaternary[] = new int[2];
    public int teamSlot;
    public int optionIndex;
    /**
     * Item chosen on the match options wheel, 1..5; in a cup match the up and down keys reach only
     * items 3 and 5.
     */
    public int menuSection = 1;
    /**
     * Item chosen on the match menu wheel, 1..4.
     */
    public int modeIndex = 1;
    public int difficulty = 3;
    public int mainMenuCount = 6;
    public int statIndex;
    public int optionA = 1;
    public int optionB = 1;
    public boolean friendlyMatch;
    public boolean isRebinding;
    public boolean exitDialog;
    public int statValues[] = new int[6];
    public int selectedTeams[] = new int[2];
    public String footerText = "";
    /**
     * Shared rotation in degrees of whichever wheel is drawn; each wheel eases it toward its own
     * target, so switching screens makes the new wheel spin into place.
     */
    public int wheelAngle = 0;

    // ==================================================================
    // CANVAS CORE
    // ==================================================================

    public final void initScreen(int width, int height) {
        // The requested size is clamped to the device: a 240x320 request on a 176x208 display
        // becomes 176x208 with zero offsets, while a 128x128 request there gives offsets 24 and
        // 40.
        screenWidth  = width;
        screenHeight = height;

        int deviceWidth = getWidth();
        int deviceHeight = getHeight();
        System.out.println(deviceWidth + "," + deviceHeight);

        if (deviceWidth <= screenWidth) {
            screenWidth = deviceWidth;
        }
        if (deviceHeight <= screenHeight) {
            screenHeight = deviceHeight;
        }
        System.out.println(screenWidth + "," + screenHeight);

        // Subtraction binds before >>, so each offset is half the spare width or height.
        offsetX = deviceWidth - screenWidth  >> 1;
        offsetY = deviceHeight - screenHeight >> 1;

        // g first points at an off-screen image so that setup has a drawing target; after repaint
        // and serviceRepaints that image is dropped.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        g = backBuffer.getGraphics();

        repaint(offsetX, offsetY, screenWidth, screenHeight);
        serviceRepaints();

        backBuffer = null;
        System.gc();

        random.setSeed(System.currentTimeMillis());

        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        // The projection origin sits one pixel left of and five pixels above the centre.
        originX = -1 + centerX;
        originY = -5 + centerY;

        // setFontSize also sets g's font, so g must already exist at this point.
        setFontSize(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        anchorDefault = Graphics.TOP | Graphics.LEFT;
        anchorCenter  = Graphics.TOP | Graphics.HCENTER;
        anchorRight   = Graphics.TOP | Graphics.RIGHT;
        spriteAnchor  = Graphics.VCENTER | Graphics.HCENTER;
        anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
    }

    public final void setFontSize(int face, int style, int size) {
        // Arguments are MIDP Font constants; calls elsewhere pass 0, 1 and 8 for FACE_SYSTEM,
        // STYLE_BOLD and SIZE_SMALL, 0 or 16 as size for SIZE_MEDIUM or SIZE_LARGE, and 64 for
        // FACE_PROPORTIONAL.
        font = Font.getFont(face, style, size);
        g.setFont(font);
        lineHeight  = fontHeight();
        halfLine = lineHeight >> 1;
    }

    public final void drawText(int x, int y, String text, int align) {
        // align 0 centres, -1 right-aligns and any other value left-aligns; y is the text's
        // vertical middle, turned into a top anchor by subtracting halfLine and adding 2 pixels.
        int anchor = anchorDefault;
        if (align == 0)  anchor = anchorCenter;
        if (align == -1) anchor = anchorRight;
        g.drawString(text, x, (y - halfLine) + 2, anchor);
    }

    private void storeColor(int index, int r, int gv, int b) {
        // Colour n takes bytes 3n to 3n + 2, so index 15 writes bytes 45..47.
        palette[3 * index + 0] = (byte) r;
        palette[3 * index + 1] = (byte) gv;
        palette[3 * index + 2] = (byte) b;
    }

    public final void readArchive(String name, byte dest[]) {
        name.substring(name.length() - 3, name.length()).toLowerCase();
        openResource(name);
        try {
            // Reads exactly 16 RGB triples, 48 bytes, from the start of the file into dest;
            // readByte returns signed values but the byte casts keep the raw bits.
            for (int i = 0; i < 16; i++) {
                int r = readByte();
                int gv = readByte();
                int b = readByte();
                dest[i * 3 + 0] = (byte) r;
                dest[i * 3 + 1] = (byte) gv;
                dest[i * 3 + 2] = (byte) b;
            }
        } catch (NumberFormatException nfe) {
            // ignore
        }
        closeResource();
    }

    public final void loadImage(int slot, String name) {
        // Dropping the old image and calling System.gc before loading frees its memory ahead of
        // the new one.
        if (images[slot] != null) {
            images[slot] = null;
            System.gc();
        }
        try {
            // Without packedArchive the PNG loads as stored; with it, decodeImage substitutes
            // palette first. A failed load leaves the slot null, which drawImage and the size
            // methods tolerate.
            if (!packedArchive) {
                images[slot] = Image.createImage(name.toLowerCase() + ".png");
            } else {
                loadDecodedImage(slot, name.toLowerCase(), palette);
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Clears a single key state back to false.
     *
     * Positive keys use {@code keyDownState[key]}; negative (softkey)
     * keys use {@code softKeyDownState[-key]} to map into the softkey
     * array.
     */
    private void clearKey(int k) {
        // Same indexing as keyReleased but without its range check, so k must lie within -99..99.
        if (k >= 0) {
            keyDownState[k] = false;
        } else {
            softKeyDownState[-k] = false;
        }
    }

    /**
     * Clears every key's remembered state.
     */
    private void clearAllKeys() {
        // Called after most handled presses so that a held key acts once instead of on every
        // frame.
        for (int i = 0; i < keyDownState.length; i++) {
            keyDownState[i] = false;
        }
        for (int i = 0; i < softKeyDownState.length; i++) {
            softKeyDownState[i] = false;
        }
    }

    public final int imageHeight(int slot) {
        // A missing image measures 0, so layouts built on these sizes still compute when a load
        // failed.
        if (images[slot] == null) {
            return 0;
        }
        return images[slot].getHeight();
    }

    public final int imageWidth(int slot) {
        if (images[slot] == null) {
            return 0;
        }
        return images[slot].getWidth();
    }

    public final void drawImage(int slot, int x, int y, int anchor) {
        if (images[slot] != null) {
            g.drawImage(images[slot], x, y, anchor);
        }
    }

    public final void paint(Graphics graphics) {
        // Draws nothing itself: it keeps the platform Graphics and moves its origin by the
        // centring offsets, so the drawing methods work in coordinates of the drawn area.
        g = graphics;
        g.translate(offsetX, offsetY);
    }

    public static int isqrt(long n) {
        // Negative input returns 0, and 0, 1 and 2 return 1.
        if (n < 0) {
            return 0;
        }
        if (n < 3) {
            return 1;
        }
        // Newton's iteration on n - 1 with the average rounded up; for n = 100 the guesses run 99,
        // 50, 26, 15, 11, 10, 10 and 10 is returned.
        long target = n - 1;
        long x = target;
        long y = 0;
        while (x != y) {
            y = x;
            x = x + target / x + 1 >> 1;
        }
        return (int) x;
    }

    public final int cosDeg(int a) {
        // Angles above 360 are reduced with % (0x168 is 360) and negative ones through mod, so any
        // int lands in 0..360.
        if (a > 360) {
            a %= 0x168;
        } else if (a < 0) {
            a = mod(a, 360);
        }
        // Each quadrant folds onto 0..90 with cosine's sign there: a = 200 returns -sinTable[20],
        // which is -118, close to 128 times cos 200 degrees.
        if (a > 270) {
            return sinTable[360 - a];
        }
        if (a > 180) {
            return -sinTable[a - 180];
        }
        if (a > 90) {
            return -sinTable[180 - a];
        }
        return sinTable[a];
    }

    public final int sinDeg(int a) {
        if (a > 360) {
            a %= 0x168;
        } else if (a < 0) {
            a = mod(a, 360);
        }
        // Same folding shifted by 90 degrees: a = 30 returns sinTable[60], 62, and a = 300 returns
        // -sinTable[30], -108.
        if (a > 270) {
            return -sinTable[a - 270];
        }
        if (a > 180) {
            return -sinTable[270 - a];
        }
        if (a > 90) {
            return sinTable[a - 90];
        }
        return sinTable[90 - a];
    }

    public final int findAngle(int cosTarget, int sinTarget) {
        // Recovers an angle from a cosine and sine pair on the 128 scale: cosDeg falls as i rises
        // from 0 to 180, so the first i where cosTarget - cosDeg(i) changes sign is the angle, and
        // the sine's sign picks i or 360 - i. With cosTarget 0 and sinTarget -10 the sign first
        // changes at i = 90, and 270 is returned.
        int cosStart = sign(cosTarget - cosDeg(0));
        for (int i = 0; i <= 180; i++) {
            if (sign(cosTarget - cosDeg(i)) != cosStart) {
                if (sign(sinTarget) == sign(sinDeg(i))) {
                    return i;
                }
                return mod(-i, 360);
            }
        }
        // Reached only when the sign never changes across 0..180.
        return -1;
    }

    public final void buildSinTable() {
        // Only these five values are fixed; fillSinRange joins them with straight lines, so an
        // entry can differ from 128 times the cosine by a few units.
        sinTable[0]  = 128;
        sinTable[22] = 117;
        sinTable[45] = 89;
        sinTable[68] = 47;
        sinTable[90] = 0;
        fillSinRange(0, 22);
        fillSinRange(22, 45);
        fillSinRange(45, 68);
        fillSinRange(68, 90);
    }

    private void fillSinRange(int lo, int hi) {
        short a = sinTable[lo];
        short b = sinTable[hi];
        int s = hi - lo;
        for (int i = lo + 1; i < hi; i++) {
            // Integer division truncates toward zero: for i = 11 between 128 and 117 this is 128 +
            // (-11 * 11) / 22 = 128 - 5 = 123.
            sinTable[i] = (short) (a + (b - a) * (i - lo) / s);
        }
    }

    public static int mod(int a, int b) {
        if (b == 0) {
            return 0;
        }
        // Java's % keeps the dividend's sign, so a negative remainder is moved up by b: mod(-90,
        // 360) is 270. A zero divisor returns 0 instead of throwing.
        int r = a - a / b * b;
        if (r < 0) {
            r += b;
        }
        return r;
    }

    public static int sign(int n) {
        if (n > 0) {
            return 1;
        }
        if (n < 0) {
            return -1;
        }
        return 0;
    }

    public static int abs(int n) {
        if (n > 0) {
            return n;
        }
        return -n;
    }

    private boolean isActionPressed() {
        // The non-short-circuit | checks every code: several fixed device codes, the FIRE
        // game-action code and 48, the 0 key. Code 13 also appears in isRightPressed, so that key
        // counts as both.
        return isKeyDown(-6) | isKeyDown(-5) | isKeyDown(13) | isKeyDown(32) | isKeyDown(-32) | isKeyDown(fireKey) | isKeyDown(48);
    }

    private boolean isUpPressed() {
        // Each direction accepts a set of fixed positive and negative codes plus the device's
        // game-action code read in the field initialisers.
        return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59) | isKeyDown(1) | isKeyDown(10) | isKeyDown(59) | isKeyDown(upKey);
    }

    private boolean isDownPressed() {
        return isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60) | isKeyDown(2) | isKeyDown(11) | isKeyDown(60) | isKeyDown(downKey);
    }

    private boolean isLeftPressed() {
        return isKeyDown(-3) | isKeyDown(-12) | isKeyDown(-61) | isKeyDown(3) | isKeyDown(12) | isKeyDown(61) | isKeyDown(leftKey);
    }

    private boolean isRightPressed() {
        return isKeyDown(-4) | isKeyDown(-13) | isKeyDown(-62) | isKeyDown(4) | isKeyDown(13) | isKeyDown(62) | isKeyDown(rightKey);
    }

    /**
     * Returns whether the given key code is currently held. Positive
     * codes (physical keys) read {@code keyDownState}; negative codes
     * (softkeys) read {@code softKeyDownState} at index {@code -k}.
     */
    public final boolean isKeyDown(int k) {
        // Code 0 is never held; callers must pass codes within -99..99, the range the arrays
        // cover.
        if (k > 0) {
            return keyDownState[k];
        }
        if (k < 0) {
            return softKeyDownState[-k];
        }
        return false;
    }

    public final void keyReleased(int k) {
        // Codes outside -99..99 are ignored; & evaluates both comparisons without
        // short-circuiting.
        if (k < 100 & k > -100) {
            if (k >= 0) {
                keyDownState[k] = false;
            } else {
                softKeyDownState[-k] = false;
            }
        }
    }

    public final void keyPressed(int k) {
        // Only records the press; nothing acts on it until handleInput or a screen loop reads the
        // state.
        if (k < 100 & k > -100) {
            if (k >= 0) {
                keyDownState[k] = true;
            } else {
                softKeyDownState[-k] = true;
            }
        }
    }

    /**
     * Returns the first currently-held key, 0 if none. Physical keys
     * are scanned before softkeys.
     */
    private int firstHeldKey() {
        // A softkey is returned as its negative code, the same form bindings store; index 0 of
        // either array maps to 0, which reads as no key.
        for (int k = 0; k < keyDownState.length; k++) {
            if (keyDownState[k]) {
                return k;
            }
        }
        for (int k = 0; k < softKeyDownState.length; k++) {
            if (softKeyDownState[k]) {
                return -k;
            }
        }
        return 0;
    }

    public final void resetFrameTimer() {
        // Call before any loop that uses waitForFrame, so the first frame is measured from now and
        // the balance starts at zero.
        frameStartMillis = System.currentTimeMillis();
        elapsedMillis = 0L;
        frameDue = true;
    }

    // Busy-waits out the rest of the frame budget; when running behind,
    // the next frame is skipped unless the lag grows beyond eight frames.
    public final void waitForFrame(int frameMillis) {
        long now = System.currentTimeMillis();
        // Worked example with frameMillis 150: a pass taking 100 ms adds 50 to the balance and,
        // when the previous frame was drawn, the busy loop uses up those 50 ms; a pass taking 200
        // ms leaves -50, so frameDue turns false and flushFrame skips the next repaint.
        long spent = now - frameStartMillis;
        elapsedMillis += frameMillis - spent;
        if (elapsedMillis > 0L) {
            if (frameDue) {
                long waited;
                // Spins on the clock instead of sleeping; the time actually waited is subtracted,
                // so any overshoot is carried into the next frame.
                for (waited = 0L; elapsedMillis - waited > 0L; waited = System.currentTimeMillis() - now) {
                }
                elapsedMillis -= waited;
            }
            frameDue = true;
        } else {
            frameDue = false;
            // With 150 ms frames the limit is -1200 ms; past it the debt is dropped and drawing
            // resumes.
            if (elapsedMillis < -(frameMillis << 3)) {
                frameDue = true;
                elapsedMillis = 0L;
            }
        }
        frameStartMillis = System.currentTimeMillis();
    }

    public final void showNotify() {
        paused = false;
    }

    public final void hideNotify() {
        // Sound slot 1 is stopped whenever the canvas is hidden.
        stopSound(1);
        paused = true;
    }

    public final void flushFrame() {
        // Skipped frames draw nothing; Thread.yield lets other threads run before the repaint is
        // forced through serviceRepaints.
        if (!frameDue) {
            return;
        }
        Thread.yield();
        repaint(offsetX, offsetY, screenWidth, screenHeight);
        serviceRepaints();
    }

    public final void project3D(int wx, int wy, int wz) {
        // Perspective divide: depth grows by depthScale / 8 per unit of z beyond the camera and
        // never drops below depthOffset, so points at or behind the camera plane project as if at
        // depthOffset.
        relX = wx - cameraX;
        relY = wy - cameraY;
        depth = ((wz - cameraZ) * depthScale >> 3) + depthOffset;
        if (depth < depthOffset) {
            depth = depthOffset;
        }
        // Example: the point (1000, 0, -1000) gives relX 1000, relY -2000 and depth 8500, so projX
        // is originX + 117 and projY is originY + 235, the y axis being flipped for the screen.
        projX = relX * focalX / depth + originX;
        projY = -(relY * focalY / depth) + originY;
    }

    public final void clearScreen() {
        // The clip is reset to the whole area first, so the clear is complete even after a
        // narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void drawRoundShape(int mode, int x, int y, int w, int h, int cornerW, int cornerH) {
        // Mode 3 outlines and mode 4 fills; any other mode draws nothing.
        if (mode == 3) {
            g.drawRoundRect(x, y, w, h, cornerW, cornerH);
        }
        if (mode == 4) {
            g.fillRoundRect(x, y, w, h, cornerW, cornerH);
        }
    }

    public final void drawPrimitive(int mode, int p1, int p2, int p3, int p4) {
        // Modes: 0 is a line between two points, 1 a rectangle outline, 2 a filled rectangle and 5
        // a line from (p1, p2) by the offset (p3, p4); other modes draw nothing.
        if (mode == 0) {
            g.drawLine(p1, p2, p3, p4);
        }
        if (mode == 1) {
            g.drawRect(p1, p2, p3, p4);
        }
        if (mode == 2) {
            g.fillRect(p1, p2, p3, p4);
        }
        if (mode == 5) {
            g.drawLine(p1, p2, p1 + p3, p2 + p4);
        }
    }

    private int loadResourceSize(String path) {
        // Measures a resource by reading it through once in readBufferSize chunks; callers then
        // open it again to read the data.
        int totalBytes = 0;
        int bytesRead = -2;
        // The old buffer and stream are dropped and collected before the new buffer is made.
        scratchBytes = null;
        resourceStream = null;
        System.gc();
        scratchBytes = new byte[readBufferSize];
        resourceStream = getClass().getResourceAsStream(path.toLowerCase());
        // A missing resource gives 0, which callers treat as not found.
        if (resourceStream == null) {
            return 0;
        }
        try {
            // Stops on -1 or 0; bytesRead starts at -2 so that the first read happens.
            while (bytesRead != -1 & bytesRead != 0) {
                bytesRead = resourceStream.read(scratchBytes);
                if (bytesRead != -1) {
                    totalBytes += bytesRead;
                }
            }
            resourceStream.close();
            return totalBytes;
        } catch (IOException ioe) {
            resourceStream = null;
            return 0;
        }
    }

    private void initCrcTable() {
        // Standard reflected CRC-32 table with polynomial 0xedb88320, the checksum PNG chunks
        // carry.
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            crcTable[i] = c;
        }
        crcReady = true;
    }

    private long crcUpdate(long crc, byte[] data, int offset, int len) {
        long c = crc;
        if (!crcReady) {
            initCrcTable();
        }
        // len is an end index, not a count: bytes offset..len - 1 are folded in. The & 0xff
        // removes the byte's sign extension before the table lookup.
        for (int i = offset; i < len; i++) {
            c = crcTable[(int) ((c ^ data[i]) & 0xff)] ^ (c >> 8);
        }
        return c;
    }

    private long crc32(byte[] data, int offset, int len) {
        // Starts from all ones and inverts the result, as CRC-32 requires.
        return crcUpdate(0xffffffffL, data, offset, len) ^ 0xffffffffL;
    }

    private Image decodeImage(String path, byte data[]) {
        // Loads a PNG as raw bytes, rewrites its palette entries in place and decodes the result,
        // so one indexed image can be shown in other colours.
        int matched = 0;
        int paletteLength = 0;
        int pos = 0;
        // A missing file returns null, which loadDecodedImage stores in the slot.
        int fileSize = loadResourceSize(path + ".png");
        if (fileSize == 0) {
            return null;
        }
        // The whole file now sits in scratchBytes, replacing the read buffer.
        scratchBytes = new byte[fileSize];
        resourceStream = getClass().getResourceAsStream(path + ".png");
        try {
            new DataInputStream(resourceStream).readFully(scratchBytes);
            resourceStream.close();
        } catch (IOException e) {
            return null;
        }
        // Walk through the PNG bytes looking for the "PLTE" chunk name;
        // matched counts the letters found, so 4 ends the search.
        for (; pos < scratchBytes.length && matched < 4; pos++) {
            // The two bytes before the current one hold the low half of
            // the chunk length; divided by 3 it gives the colour count.
            if (pos > 1) {
                paletteLength = (scratchBytes[pos - 1] + (scratchBytes[pos - 2] << 8)) / 3;
            }
            if (scratchBytes[pos] == 80) {
                matched++;
                pos++;
                if (scratchBytes[pos] == 76) {
                    matched++;
                    pos++;
                    if (scratchBytes[pos] == 84) {
                        matched++;
                        pos++;
                        if (scratchBytes[pos] == 69) {
                            matched++;
                        }
                    }
                }
            }
        }
        // After the loop pos has moved one past the E, so plteStart is the first palette byte and
        // plteStart - 4 is the chunk name.
        int plteStart = pos;
        // Overwrite the PLTE entries in the PNG with the custom
        // palette passed in via the data parameter. Three bytes at a
        // time (RGB color triples).
        for (int k = 0; k < data.length && k / 3 < paletteLength; k += 3) {
            // Copies the smaller of data.length / 3 and paletteLength colours: for a 48-byte chunk
            // paletteLength is 16 and the first 48 bytes of data are used.
            scratchBytes[pos] = data[k];
            pos++;
            scratchBytes[pos] = data[k + 1];
            pos++;
            scratchBytes[pos] = data[k + 2];
            pos++;
        }
        // Recalculate the CRC32 that follows the palette chunk and
        // overwrite it.
        long checksum = crc32(scratchBytes, plteStart - 4, plteStart + paletteLength * 3);
        // The CRC covers the four name bytes and the palette data and is written big-endian into
        // the four bytes straight after the data, where a PNG chunk keeps it.
        scratchBytes[plteStart + paletteLength * 3 + 0] = (byte) ((checksum & 0xff000000L) >> 24);
        scratchBytes[plteStart + paletteLength * 3 + 1] = (byte) ((checksum & 0xff0000L) >> 16);
        scratchBytes[plteStart + paletteLength * 3 + 2] = (byte) ((checksum & 0xff00L) >> 8);
        scratchBytes[plteStart + paletteLength * 3 + 3] = (byte) (checksum & 0xffL);
        try {
            // Any failure to decode gives null.
            return Image.createImage(scratchBytes, 0, fileSize);
        } catch (Exception ex) {
            return null;
        }
    }

    private Image loadDecodedImage(int slot, String path, byte data[]) {
        images[slot] = decodeImage(path, data);
        return images[slot];
    }

    private boolean openResource(String path) {
        // Resets the read position, measures the resource, reopens it and allocates a fresh read
        // buffer; returns false when the resource is missing or empty. One resource at a time:
        // pair it with closeResource before opening another, since both use the same stream and
        // buffer.
        endOfText = false;
        bufferFilled = 0;
        bytePos = 0;
        bufferOffset = 0;
        resourceStream = null;
        resourceLength = loadResourceSize(path.toLowerCase());
        if (resourceLength == 0) {
            return false;
        }
        resourceStream = getClass().getResourceAsStream(path.toLowerCase());
        if (resourceStream == null) {
            return false;
        }
        scratchBytes = null;
        scratchBytes = new byte[readBufferSize];
        if (resourceStream == null) {
            return false;
        }
        return true;
    }

    private void closeResource() {
        // Frees the buffer, resets the read position and collects garbage so the next openResource
        // starts clean.
        try {
            resourceStream.close();
            endOfText = false;
        } catch (IOException ioe) {
            // ignore
        }
        endOfText = false;
        scratchBytes = null;
        bytePos = 0;
        bufferFilled = 0;
        bufferOffset = 0;
        System.gc();
    }

    /**
     * Returns the next byte of the open resource as a signed value, so bytes above 127 come back
     * negative. Returns -1 at end of stream and 0 if the read throws. bytePos counts bytes
     * consumed, starting at 1; bufferOffset is readBufferSize plus the bytes read before the
     * last refill, so a refill that returns fewer bytes than the buffer holds still maps right.
     */
    private int readByte() {
        bytePos++;
        if (bytePos > bufferFilled) {
            int bytesRead = 0;
            try {
                bytesRead = resourceStream.read(scratchBytes);
                // An empty read is treated as end of stream as well.
                if (bytesRead == -1 | bytesRead == 0) {
                    return -1;
                }
            } catch (Exception ex) {
                return 0;
            }
            bufferFilled  += bytesRead;
            bufferOffset  = bufferFilled - bytesRead + readBufferSize;
        }
        // Example: after a first refill of 1024 bytes bufferOffset is 1024 and bytePos 1 reads
        // index 0; a second refill of 300 gives bufferFilled 1324 and bufferOffset 2048, so
        // bytePos 1025 again maps to index 0.
        return scratchBytes[(bytePos - bufferOffset) + readBufferSize - 1];
    }

    public final String wrapText(String path, int lineIndex, int fieldIndex, String lines[], int lineCounter, int width) {
        // Reads every line of the resource and wraps it into lines from index lineCounter on. When
        // lineIndex is reached it stops and returns field fieldIndex of that wrapped line, split
        // on '#'; otherwise it fills lines to the end, sets lineCount and returns an empty string.
        // lines must have room for every wrapped line.
        int i = lineCounter;
        openResource(path);
        while (!endOfText) {
            currentLine = readLine();
            if (!endOfText) {
                String line = currentLine;

                // Loop to break up lines that don't fit into the requested
                // width.
                while (textWidth(line) > width) {
                    lines[i] = truncateText(line, width);

                    // Keeps what follows the stored piece; truncateText always returns at least
                    // one character, so each pass shortens the line and the loop ends.
                    line = line.substring(lines[i].length(), line.length());

                    i++;
                }
                lines[i] = line;
                if (lineIndex == i) {
                    closeResource();
                    lineCount = i;
                    return splitField(lines[i], fieldIndex, '#');
                }
                i++;
            }
        }
        closeResource();
        lineCount = i;
        return "";
    }

    private String readLine() {
        // Collects bytes up to a carriage return or line feed in a 512-byte buffer, so a line may
        // hold at most 512 bytes. A -1 or 0 from readByte ends the line and sets endOfText.
        byte buffer[] = new byte[0x200];
        int bufPos = 0;
        char ch = '\0';
        int b = -2;
        while (ch != '\n' && ch != '\r' && b != -1 && b != 0) {
            b = readByte();
            if (b == -1 | b == 0) {
                endOfText = true;
            }
            ch = (char) b;
            if (ch != '\n' && ch != '\r' && b != -1 && b != 0) {
                buffer[bufPos] = (byte) b;
                bufPos++;
            }
        }
        // One more byte is read and dropped after the terminator, consuming the second byte of a
        // two-byte line ending; files read this way need such endings, or the next line loses its
        // first character.
        readByte();
        // Bytes become characters through the platform's default encoding.
        return new String(buffer, 0, bufPos);
    }

    private static String splitField(String line, int wantedField, char delimiter) {
        // Fields are 1-based; wantedField -1 returns the line unchanged and a field past the last
        // gives an empty string. In "Smith,D,7,5,6" field 2 is "D", and field 5 runs to the last
        // character, giving "6".
        int currentField = 0;
        int startIndex = 0;
        if (wantedField == -1) {
            return line;
        }
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == delimiter | i == line.length() - 1) {
                currentField++;
                if (wantedField == currentField) {
                    if (i == line.length() - 1) {
                        return line.substring(startIndex, i + 1);
                    }
                    return line.substring(startIndex, i);
                }
                startIndex = i + 1;
            }
        }
        return "";
    }

    private String truncateText(String text, int maxWidth) {
        // Tests each space, full stop and the last character as a break point and returns the
        // prefix up to and including the last break that still fits maxWidth. If even the first
        // break is too wide it returns one character, and if no break exceeds the width it returns
        // the whole text.
        int lastBreak = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' | text.charAt(i) == '.' | i == text.length() - 1) {
                if (textWidth(text.substring(0, i)) > maxWidth) {
                    return text.substring(0, lastBreak + 1);
                }
                lastBreak = i;
            }
        }
        return text;
    }

    private int textWidth(String s) {
        return font.stringWidth(s);
    }

    private int fontHeight() {
        return font.getHeight();
    }

    private void drawWipe(int img, int tile, int x, int y, int highlight) {
        // wipeStep advances on every call, even for skipped frames, so the effect keeps time with
        // the loop rather than with drawn frames.
        wipeStep++;
        if (wipeStep > 30) {
            wipeStep = 0;
        }
        if (!frameDue) {
            return;
        }
        saveClip();
        g.setClip(0, 0, x + wipeStep, screenHeight);
        // For wipeStep below 15 the lowered copy is drawn under a clip ending at x + wipeStep and
        // the normal copy under a clip starting there; from 15 on the order flips and the boundary
        // trails 15 pixels behind.
        if (wipeStep < 15) {
            drawTile(img, tile, x, y + 1, highlight);
            g.setClip(x + wipeStep, 0, screenWidth - (x + wipeStep), screenHeight);
            drawTile(img, tile, x, y, highlight);
        } else {
            drawTile(img, tile, x, y, highlight);
            g.setClip(x + wipeStep - 15, 0, screenWidth - (x + wipeStep - 15), screenHeight);
            drawTile(img, tile, x, y + 1, highlight);
        }
        restoreClip();
    }

    public final int drawPlayerIcon(int kind, int x, int y, int highlight, boolean animated) {
        int saved = kind;
        // Maps each icon number (1 .. 16) to the sprite-sheet tile
        // index that should be drawn for it.
        switch (kind) {
            case 1: kind =  1; break;
            case 2: kind = 27; break;
            case 3: kind = 24; break;
            case 4: kind = 31; break;
            case 5: kind = 32; break;
            case 6: kind =  5; break;
            case 7: kind = 30; break;
            case 8: kind = 12; break;
            case 9: kind = 25; break;
            case 10: kind = 2; break;
            case 11: kind = 4; break;
            case 12: kind = 8; break;
            case 13: kind = 7; break;
            case 14: kind = 6; break;
            case 15: kind = 20; break;
            case 16: kind = 29; break;
        }
        // Numbers outside 1..16 reach drawTile unchanged as tile indexes; the caller gets back the
        // number it passed, not the tile.
        if (animated) {
            drawWipe(5, kind, x, y, highlight);
        } else {
            drawTile(5, kind, x, y, highlight);
        }
        return saved;
    }

    private void drawTile(int img, int tile, int x, int y, int highlight) {
        // Tiles are drawn one pixel below the given y.
        y++;
        saveClip();
        // Sheet layout: a 4-column grid of 16×8 tiles. tileIndex is
        // the row, col the column; both multiply back up to get the
        // pixel offsets.
        int tileIndex = (tile - 1) >> 2;
        // Example: tile 27 is row 6, column 2, so the sheet is drawn 32 pixels left and 48 pixels
        // up and the 16x8 clip shows just that tile.
        int col = (tile - 1) - (tileIndex << 2);
        int col_px = col << 4;
        int row_px = tileIndex << 3;
        // A non-zero highlight draws a dark 16x8 block shifted that many pixels down and right,
        // behind the tile, as a shadow.
        if (highlight != 0) {
            g.setColor(0x323232);
            g.fillRect(x + highlight, y + highlight, 16, 8);
        }
        // setClip replaces the current clip with the tile's cell.
        g.setClip(x, y, 16, 8);
        drawImage(img, x - col_px, y - row_px, anchorDefault);
        restoreClip();
    }

    public final void saveClip() {
        // Pushes the current clip; more than three nested saves keep overwriting the top entry,
        // because clipDepth is capped at maxClipDepth.
        clipXStack[clipDepth] = g.getClipX();
        clipYStack[clipDepth] = g.getClipY();
        clipWidthStack[clipDepth] = g.getClipWidth();
        clipHeightStack[clipDepth] = g.getClipHeight();
        clipDepth++;
        if (clipDepth > maxClipDepth) {
            clipDepth = maxClipDepth;
        }
    }

    public final void restoreClip() {
        // Pops and reapplies the clip; surplus restores stop at entry 0. Every saveClip here is
        // paired with a restoreClip in the same method.
        clipDepth--;
        if (clipDepth < 0) {
            clipDepth = 0;
        }
        g.setClip(clipXStack[clipDepth], clipYStack[clipDepth], clipWidthStack[clipDepth], clipHeightStack[clipDepth]);
    }

    public static int rgb(int r, int gv, int b) {
        // Packs 8-bit channels as 0xRRGGBB: rgb(40, 86, 163) is 0x2856A3.
        return b + (gv << 0x8) + (r << 0x8 << 0x8);
    }

    private void splitRgb(int color) {
        // Inverse of rgb for values 0..0xFFFFFF, written into the shared red, green and blue
        // fields: 0x2856A3 gives 40, 86 and 163.
        red = color >> 0x8 >> 0x8;
        int remainder = color - (red << 0x8 << 0x8);
        green = remainder >> 0x8;
        blue = remainder - (green << 0x8);
    }

    public final int randomInt(int range) {
        // Scales |nextInt()| into 0..range as range * r / 2147483647; range 10 and r 1073741823
        // give 4. range itself comes out only for the two extreme values of nextInt, so it is rare
        // but possible.
        long r = random.nextInt();
        if (r < 0L) {
            r = -r;
        }
        return (int) ((range * r) / maxSoundTicks);
    }

    public final void releaseSound(int id) {
        // Stops and releases the player, then empties the slot so loadSound can fill it again.
        if (sounds[id] != null) {
            stopSound(id);
            sounds[id].release();
            sounds[id] = null;
        }
    }

    public final void loadSound(int id, String path, int repeatTimes) {
        resourceStream = null;
        scratchBytes = null;
        // Reads the whole file into a buffer sized by a first pass, then passes the bytes and
        // repeatTimes to the Nokia Sound constructor. The slot's priority becomes its own number.
        scratchBytes = new byte[loadResourceSize(path.toLowerCase())];
        try {
            resourceStream = getClass().getResourceAsStream(path.toLowerCase());
            new DataInputStream(resourceStream).readFully(scratchBytes);
            resourceStream.close();
            soundPriorities[id] = id;
            sounds[id] = new Sound(scratchBytes, repeatTimes);
        } catch (IOException ioe) {
            // ignore
        }
    }

    public final boolean isSoundPlaying(int id) {
        if (sounds[id] != null) {
            // True only when the player reports state 0 and this slot is the one playSound last
            // started.
            return sounds[id].getState() == 0 & id == playingSound;
        }
        return false;
    }

    public final void stopSound(int id) {
        if (sounds[id] != null) {
            // playingSound is cleared first when this slot was the tracked one.
            if (isSoundPlaying(id)) {
                playingSound = 0;
            }
            sounds[id].stop();
        }
    }

    public final void playSound(int id, int loop) {
        // Empty slots are ignored, and with sound turned off the slot is stopped instead of
        // played.
        if (sounds[id] == null) {
            return;
        }
        if (!soundEnabled) {
            stopSound(id);
            return;
        }
        // A tracked sound still in state 0 wins if its priority is higher: with slot 3 playing, a
        // request for slot 1 is dropped, while a request for slot 5 stops slot 3 and plays slot 5.
        if (playingSound > 0 && playingSound != id && sounds[playingSound].getState() == 0) {
            if (soundPriorities[playingSound] > soundPriorities[id]) {
                return;
            }
            sounds[playingSound].stop();
            playingSound = 0;
        }
        try {
            // A slot that is already running is stopped before being played again, restarting it.
            if (sounds[id] != null && sounds[id].getState() == 0) {
                sounds[id].stop();
            }
            sounds[id].play(loop);
            playingSound = id;
        } catch (Exception ex) {
            // ignore
        }
    }

    public final void openRecordStore(String name) {
        // Opens the store or creates it; on failure recordStore keeps its previous value.
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            // ignore
        }
    }

    private void writeRecord(String string) {
        // Appends one record. In a freshly created store RMS numbers records from 1 in the order
        // added, which loadGame and loadKeyBindings rely on. Errors are dropped.
        string.length();
        byte recordData[] = null;
        recordData = string.getBytes();
        try {
            recordStore.addRecord(recordData, 0, recordData.length);
        } catch (Exception ex) {
            // ignore
        }
    }

    public final String readRecord(int recordId) {
        // Builds the string one byte per char. Any failure, such as a missing record or no open
        // store, returns the literal "null"; callers compare with == against that literal, which
        // matches because string literals are interned.
        String string = "";
        byte data[] = null;
        try {
            data = recordStore.getRecord(recordId);
            for (int i = 0; i < data.length; i++) {
                char c = (char) data[i];
                string = string + c;
            }
        } catch (Exception ex) {
            return "null";
        }
        return string;
    }

    private void deleteStore(String name) {
        // A missing store raises an exception that is ignored, so this can run before every fresh
        // write.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            // ignore
        }
    }

    public final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            // ignore
        }
    }

    public final void saveSettings() {
        // Deleting the store first makes the single record written record 1: "1" with sound on,
        // "0" with it off.
        deleteStore("Sound");
        openRecordStore("Sound");
        int soundFlag = 0;
        if (soundEnabled) {
            soundFlag = 1;
        }
        writeRecord(intToString(soundFlag));
        closeStore();
    }

    public final void simulateResult(int result[], boolean ensureDifferent) {
        // Each score is randomInt(3), 0..3; with ensureDifferent the pair is redrawn until the two
        // differ.
        result[0] = randomInt(3);
        result[1] = randomInt(3);
        while (result[0] == result[1] && ensureDifferent) {
            result[0] = randomInt(3);
            result[1] = randomInt(3);
        }
    }

    // ==================================================================
    // SHARED MENU SCREEN HELPERS
    // ==================================================================

    public final void drawVersus(int left, int right, int scoreLeft, int scoreRight) {
        prepareScreen();
        // Left and right items sit at one and three quarters of the width, icons shifted 8 pixels
        // left to centre the 16-pixel tile. Scores use system bold large, names system plain
        // small.
        int quarterWidth = screenWidth >> 2;
        drawPlayerIcon(left,  quarterWidth - 8,           centerY - 5, 0, false);
        drawPlayerIcon(right, quarterWidth * 3 - 8,       centerY - 5, 0, false);
        g.setColor(255, 255, 0);
        setFontSize(0, 1, 0x10);
        drawText(quarterWidth,          centerY + 20, intToString(scoreLeft),  0);
        drawText(quarterWidth * 3,      centerY + 20, intToString(scoreRight), 0);
        g.setColor(color);
        setFontSize(0, 0, 8);
        drawText(quarterWidth,          centerY - 20, labels[left],  0);
        drawText(quarterWidth * 3,      centerY - 20, labels[right], 0);
    }

    /**
     * Draws a small filled square with a red plus sign at the given position.
     */
    public final void drawCursor(int x, int y) {
        g.setColor(color);
        drawPrimitive(2, x - 2, y - 2, 5, 5);
        g.setColor(255, 0, 0);
        drawPrimitive(0, x - 2, y,     x + 2, y);
        drawPrimitive(0, x,     y - 2, x,     y + 2);
    }

    /**
     * Draws a small triangular arrow out of horizontal lines; the sign
     * of f decides whether it points down or up.
     */
    public final void drawCross(int x, int y, int f) {
        // Rows widen away from the tip: with f = 1 the 9-pixel row lies at y - 2 and the single
        // pixel at y + 2, so the arrow points down.
        g.drawLine(x - 4, y - (f << 1), x + 4, y - (f << 1));
        g.drawLine(x - 3, y - f,        x + 3, y - f);
        g.drawLine(x - 2, y,            x + 2, y);
        g.drawLine(x - 1, y + f,        x + 1, y + f);
        g.drawLine(x,     y + (f << 1), x,     y + (f << 1));
    }

    /**
     * Draws a small triangular arrow out of vertical lines; the sign
     * of f decides whether it points right or left.
     */
    public final void drawCrossVertical(int x, int y, int f) {
        // With f = 1 the 9-pixel column lies at x - 2 and the single pixel at x + 2, so the arrow
        // points right.
        g.drawLine(x - (f << 1), y - 4, x - (f << 1), y + 4);
        g.drawLine(x - f,        y - 3, x - f,        y + 3);
        g.drawLine(x,            y - 2, x,            y + 2);
        g.drawLine(x + f,        y - 1, x + f,        y + 1);
        g.drawLine(x + (f << 1), y,     x + (f << 1), y);
    }

    /**
     * Draws two horizontal lines framing the play area — one at the top
     * (12, below header) and one at the bottom (screenHeight - 12).
     */
    public final void drawFrame() {
        g.setColor(color);
        drawPrimitive(0, 0, 12,                  screenWidth, 12);
        drawPrimitive(0, 0, screenHeight - 12,   screenWidth, screenHeight - 12);
    }

    /**
     * Draws the backdrop image clipped to the area between the top and
     * bottom 12-pixel strips, blacks out those strips and draws the
     * frame lines.
     */
    private void prepareScreen() {
        // Must come first in each paint method, since it also resets the clip to the whole area
        // for what follows.
        g.setClip(0, 12, screenWidth, screenHeight - 24);
        drawImage(1, centerX, centerY, spriteAnchor);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 12);
        g.fillRect(0, screenHeight - 12, screenWidth, 12);

        drawFrame();
    }

    public final void loadTitleScreen() {
        // Loads the images the menus use, shows the title for half a second, then frees the title
        // images and replaces slot 1 with the recoloured backdrop.
        loadImage(2, "/pics/title2");
        loadImage(3, "/pics/splash");
        loadImage(4, "/pics/bigball");
        loadImage(5, "/pics/flags");
        loadImage(9, "/pics/whistle");
        loadImage(43, "/pics/portaupdx");
        loadImage(46, "/pics/ball");
        g.setClip(0, 0, screenWidth, screenHeight);
        frameDue = true;
        drawImage(3, centerX, 0, anchorCenter);
        drawImage(2, centerX, centerY >> 3, anchorCenter);
        setFontSize(0, 0, 8);
        g.setColor(10, 10, 10);
        // The title is drawn twice, dark one pixel lower and then light, for a drop shadow.
        drawText(centerX, (centerY >> 1) + 1, labels[64], 0);
        g.setColor(240, 240, 240);
        drawText(centerX, centerY >> 1, labels[64], 0);
        drawText(centerX, screenHeight - halfLine - 3, labels[36], 0);
        flushFrame();
        // Blocks the calling thread for 500 ms.
        sleep(500);
        // For a 208-pixel-high screen these are 17, 34, 52 and 69.
        rowHeights[0] = screenHeight / 12;
        rowHeights[1] = screenHeight / 6;
        rowHeights[2] = screenHeight / 4;
        rowHeights[3] = screenHeight / 3;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        System.gc();
        // The backdrop is loaded with the palette read from the .act file.
        packedArchive = true;
        readArchive("/pics/splash.act", palette);
        loadImage(1, "/pics/splash");
        // Switched off again so later loads read their PNGs unchanged.
        packedArchive = false;
        clearAllKeys();
    }

    public final void showCupScreen(int team, boolean twoLines) {
        // twoLines chooses between two label lines and one; the team icon is drawn through
        // drawWipe with a 1-pixel shadow.
        prepareScreen();
        drawTitle(labels[64]);
        g.setColor(color);
        setFontSize(0, 1, 16);
        drawText(centerX, centerY - 20, labels[team], 0);
        drawPlayerIcon(team, centerX - 8, centerY - 5, 1, true);
        g.setColor(255, 255, 0);
        setFontSize(0, 1, 8);
        if (twoLines) {
            drawText(centerX, centerY + 20, labels[58], 0);
            drawText(centerX, centerY + 40, labels[59], 0);
        } else {
            drawText(centerX, centerY + 20, labels[57], 0);
        }
        drawSoftKeys(labels[37], "");
    }

    /**
     * Empty labels are skipped. While exitDialog is set, both labels are replaced by the exit
     * dialog's two fixed labels.
     */
    private void drawSoftKeys(String left, String right) {
        g.setColor(color);
        setFontSize(0, 0, 8);
        if (!exitDialog) {
            if (left.compareTo("") != 0) {
                // The left label is left-aligned 2 pixels from the left edge and the right one
                // right-aligned 2 pixels from the right, both on the bottom strip.
                drawText(2, screenHeight - halfLine, left, 1);
            }
            if (right.compareTo("") != 0) {
                drawText(screenWidth - 2, screenHeight - halfLine, right, -1);
            }
        } else {
            drawText(2, screenHeight - halfLine, labels[50], 1);
            drawText(screenWidth - 2, screenHeight - halfLine, labels[22], -1);
        }
    }

    private void drawTitle(String title) {
        // Centred in the top strip in system bold small.
        g.setColor(color);
        setFontSize(0, 1, 8);
        drawText(centerX, halfLine, title, 0);
    }

    // Scrollable viewer for a text resource; runs its own loop until
    // the back key or key 5 is pressed.
    private void showTextFile(String path, boolean appendFooter) {
        boolean done = false;
        String[] lines = new String[150];
        clearAllKeys();
        resetFrameTimer();
        // Wraps the whole file, lineIndex -1, to the width less 12 pixels; the file must wrap to
        // at most 150 lines.
        wrapText(path, -1, -1, lines, 0, screenWidth - 12);
        if (appendFooter) {
            // The footer is appended to the third wrapped line.
            lines[2] = lines[2] + footerText;
        }
        int top = 0;
        int visible = lineCount - 1;
        while (!done) {
            if (frameDue) {
                prepareScreen();
                drawTitle(labels[64]);
                // Rows are 13 pixels apart with 40 pixels left out of the count, and at least 3
                // rows are used.
                visible = (screenHeight - 40) / 13;
                if (visible < 3) {
                    visible = 3;
                }
                setFontSize(0, 0, 8);
                saveClip();
                int row = 0;
                g.setClip(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
                // Two rows beyond the visible count are drawn so partly shown lines still fill the
                // clip.
                for (int k = top; k < top + visible + 2; k++) {
                    row++;
                    if (k >= 0 & k < lineCount) {
                        drawText(8, 10 + row * 13, lines[k], 1);
                    }
                }
                restoreClip();
                g.setColor(color);
                drawText(screenWidth - 2, screenHeight - (halfLine - 1), labels[22], -1);
                g.setColor(200, 0, 0);
                drawCross(screenWidth - 14, screenHeight - 5 - lineHeight, 1);
                drawCross(screenWidth - 7, screenHeight - 5 - lineHeight, -1);
                flushFrame();
            }
            // Scrolling stops once the last line reaches the bottom. Keys are not cleared here, so
            // holding a direction scrolls one line per 150 ms frame.
            if (isDownPressed() && top < lineCount - visible) {
                top++;
            }
            if (isUpPressed() && top > 0) {
                top--;
            }
            if (isKeyDown(KEY_NUM5) | isKeyDown(selectKey)) {
                done = true;
                clearAllKeys();
            }
            waitForFrame(150);
        }
    }

    private void drawSelectedFlags(boolean showHome, boolean showAway) {
        if (showHome) {
            drawPlayerIcon(selectedTeams[0], 2, 1, 0, false);
        }
        if (showAway) {
            drawPlayerIcon(selectedTeams[1], screenWidth - 18, 1, 0, false);
        }
    }

    private void drawMatchMenuWheel() {
        // Four items 90 degrees apart; the selected one is where wheelAngle + angle is 0, on the
        // right of the wheel at centerY, inside the selection bar.
        int target = -modeIndex * 360 / 4;
        // When the target is more than half a turn away the angle jumps 338 degrees toward it, so
        // the wheel turns the short way instead of unwinding.
        if (abs(target - wheelAngle) > 180) {
            wheelAngle += 338 * sign(target - wheelAngle);
        }
        // Easing: each frame covers a quarter of the gap plus one degree; going from 0 toward 90
        // the angle reads 23, then 40, and so on until it reaches the target.
        wheelAngle += target - wheelAngle >> 2;
        wheelAngle += sign(target - wheelAngle);
        String prefix = " ";
        String soundLabel;
        if (soundEnabled) {
            soundLabel = prefix + "((O))";
        } else {
            soundLabel = prefix + "  X  ";
        }
        setFontSize(0, 1, 8);
        for (int item = 1; item <= 4; item++) {
            g.setColor(255, 255, 255);
            int angle = item * 360 / 4;
            // x is measured from the wheel image centred on the left edge: cosine 128 puts an item
            // half the wheel width plus 5 pixels right of it. Items further left than a quarter of
            // the width are skipped, hiding the back of the wheel.
            int x = cosDeg(wheelAngle + angle) * imageWidth(4) / 128 - (imageWidth(4) >> 1) + 5;
            int y = sinDeg(wheelAngle + angle) * imageWidth(4) / 210 + centerY;
            if (x > -(centerX >> 1)) {
                if (item == 1) {
                    drawText(x, y, labels[75] + soundLabel, 1);
                }
                if (item == 2) {
                    drawText(x, y, labels[39], 1);
                }
                if (item == 3) {
                    drawText(x, y, labels[35], 1);
                }
                if (item == 4) {
                    // Item 4's label depends on whether a match is running and, outside a match,
                    // on friendlyMatch.
                    if (!inMatch) {
                        if (friendlyMatch) {
                            drawText(x, y, labels[44], 1);
                        } else {
                            drawText(x, y, labels[113], 1);
                        }
                    } else {
                        drawText(x, y, labels[54], 1);
                    }
                }
            }
        }
        g.setColor(255, 200, 0);
        setFontSize(0, 1, 8);
        drawText(2, lineHeight + halfLine + 2, labels[selectedTeams[0]], 1);
        drawText(screenWidth - 2, lineHeight + halfLine + 2, labels[selectedTeams[1]], -1);
        // Arrows appear only while item 1 is selected, the item whose left and right keys toggle
        // sound.
        if (modeIndex == 1) {
            g.setColor(255, 0, 0);
            drawPulsingArrows(centerX + (imageWidth(3) >> 3), centerY + 12, centerX >> 1);
        }
    }

    private void highlightOption(int option) {
        // Sets a colour only while rebinding: the option being rebound turns red and the rest use
        // color; otherwise the current colour is left as is.
        if (isRebinding) {
            g.setColor(color);
            if (optionIndex == option) {
                g.setColor(255, 0, 0);
            }
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            // ignore
        }
    }

    private void drawArrowedText(int x, int y, String text) {
        // Font 64, 0, 0 is proportional, plain, medium. The arrows are placed the text width minus
        // 10 pixels either side of the centre.
        setFontSize(64, 0, 0);
        g.setColor(color);
        drawText(x, y, text, 0);
        // A random green component each frame makes the arrows flicker between red and yellow.
        g.setColor(255, randomInt(255), 0);
        drawCrossVertical(x - (textWidth(text) - 10), y, -1);
        drawCrossVertical(x + (textWidth(text) - 10), y, 1);
    }

    public final void paintMatchMenu() {
        prepareScreen();
        drawSelectionBar();
        if (inMatch) {
            drawTitle(labels[112]);
        } else {
            drawTitle(labels[61]);
        }
        drawMatchMenuWheel();
        drawSelectedFlags(true, true);
        // The back label shows only for items other than the first.
        if (modeIndex > 1) {
            drawSoftKeys(labels[21], "");
        }
    }

    /**
     * Five items 72 degrees apart, with the same easing as the match menu wheel. Items 1 and 2
     * show only in a friendly, and item 4 is greyed outside it. Item 3 shows twice the chosen
     * statValues entry, a value from 4 to 24.
     */
    private void drawOptionsWheel() {
        int target = -menuSection * 360 / 5;
        if (abs(target - wheelAngle) > 180) {
            wheelAngle += 342 * sign(target - wheelAngle);
        }
        wheelAngle += target - wheelAngle >> 2;
        wheelAngle += sign(target - wheelAngle);
        setFontSize(0, 1, 8);
        String arrows = "";
        // One > per difficulty level.
        for (int k = 1; k <= difficulty; k++) {
            arrows = arrows + ">";
        }
        for (int item = 1; item <= 5; item++) {
            g.setColor(255, 255, 255);
            int angle = item * 360 / 5;
            int x = cosDeg(wheelAngle + angle) * imageWidth(4) / 128 - (imageWidth(4) >> 1) + 5;
            int y = sinDeg(wheelAngle + angle) * imageWidth(4) / 210 + centerY;
            if (x > -(centerX >> 1)) {
                if (friendlyMatch) {
                    if (item == 1) {
                        // labels[34 - optionB] picks label 34 for 0 and label 33 for 1.
                        drawText(x, y, labels[29] + ": " + labels[34 - optionB], 1);
                    }
                    if (item == 2) {
                        drawText(x, y, labels[30] + ": " + labels[34 - optionA], 1);
                    }
                }
                if (item == 3) {
                    drawText(x, y, labels[27] + ": " + Integer.toString(statValues[statIndex] * 2) + " " + labels[103], 1);
                }
                if (item == 4) {
                    if (!friendlyMatch) {
                        g.setColor(200, 200, 200);
                    }
                    drawText(x, y, labels[28] + ": " + arrows, 1);
                }
                if (item == 5) {
                    drawText(x, y, labels[31], 1);
                    // Two sprites, frame 15 of slot 50, drawn after the label in each side's
                    // primary kit colour.
                    int offset = textWidth(labels[31]) + 15;
                    g.setColor(kitPrimary[0]);
                    drawSprite(50, 15, x + offset, y + 8, true);
                    g.setColor(kitPrimary[1]);
                    drawSprite(50, 15, x + offset + 15, y + 8, true);
                }
            }
        }
        setFontSize(0, 1, 8);
        g.setColor(255, 200, 0);
        drawText(2, lineHeight + halfLine + 2, labels[selectedTeams[0]], 1);
        drawText(screenWidth - 2, lineHeight + halfLine + 2, labels[selectedTeams[1]], -1);
        drawPulsingArrows(centerX + (imageWidth(4) >> 3), centerY + 12, centerX >> 1);
    }

    private void drawArrowHead(int direction, int x, int y) {
        // direction 1 draws the head left of x; any other value draws the mirrored head right of
        // x.
        if (direction == 1) {
            g.drawLine(-10 + x, y - 1, -4 + x, y - 1);
            g.drawLine(-10 + x, y, -3 + x, y);
            g.drawLine(-10 + x, y + 1, -4 + x, y + 1);
            g.drawLine(-5 + x, y - 2, -5 + x, y + 2);
            g.drawLine(-6 + x, y - 3, -6 + x, y + 3);
            return;
        }
        g.drawLine(3 + x, y - 1, 9 + x, y - 1);
        g.drawLine(2 + x, y, 9 + x, y);
        g.drawLine(3 + x, y + 1, 9 + x, y + 1);
        g.drawLine(4 + x, y - 2, 4 + x, y + 2);
        g.drawLine(5 + x, y - 3, 5 + x, y + 3);
    }

    // Time-based oscillation between 0 and amplitude (up to twice that
    // when not rectified).
    private int pulse(int amplitude, boolean rectified) {
        int wave;
        if (rectified) {
            // The phase advances one degree every 5 ms, a cosine cycle every 1.8 s. Rectified, 128
            // - |cos| runs 0..128 twice per cycle, so the result stays within 0..amplitude;
            // otherwise it runs 0..256 once per cycle. Amplitude 5 with a wave of 64 returns 2.
            wave = 128 - abs(cosDeg((int) (System.currentTimeMillis() / 5L % 360L)));
        } else {
            wave = 128 - cosDeg((int) (System.currentTimeMillis() / 5L % 360L));
        }
        return wave * amplitude / 128;
    }

    private void drawPulsingArrows(int x, int y, int spread) {
        // Both heads move inward by up to 5 pixels and back, twice every 1.8 s.
        pulseOffset = pulse(5, true);
        drawArrowHead(1, x + spread - pulseOffset, y);
        drawArrowHead(-1, x - spread + pulseOffset, y);
    }

    private void previousTeam() {
        // Steps the 4x4 cursor back, wrapping column 0 to column 3 of the previous row and row 0
        // to row 3, so team 1 steps back to 16.
        formationCol--;
        if (formationCol < 0) {
            formationCol = 3;
            formationRow--;
            if (formationRow < 0) {
                formationRow = 3;
            }
        }
        selectedTeams[teamSlot] = formationCol + formationRow * 4 + 1;
        // The second pick may not equal the first, so one more step is taken; a single retry is
        // enough because only one team is excluded.
        if (teamSlot == 1 && selectedTeams[0] == selectedTeams[1]) {
            previousTeam();
        }
        showTeamRating(selectedTeams[teamSlot]);
    }

    private void nextTeam() {
        // Team 16 steps forward to team 1.
        formationCol++;
        if (formationCol > 3) {
            formationCol = 0;
            formationRow++;
            if (formationRow > 3) {
                formationRow = 0;
            }
        }
        selectedTeams[teamSlot] = formationCol + formationRow * 4 + 1;
        if (teamSlot == 1 && selectedTeams[0] == selectedTeams[1]) {
            nextTeam();
        }
        showTeamRating(selectedTeams[teamSlot]);
    }

    public final void paintMainMenu() {
        prepareScreen();
        drawTitle(labels[64]);
        drawMainMenuWheel();
        drawSoftKeys(labels[21], "");
    }

    public final void paintTeamSelect() {
        prepareScreen();
        drawTitle(labels[17]);
        drawTeamWheel();
        drawTeamNames();
        drawSoftKeys(labels[21], labels[22]);
    }

    public final void paintCupSetup() {
        prepareScreen();
        drawGroupHeader();
        drawTeamWheel();
        drawTitle(labels[45]);
        // In the final setup state, with groupMode, editingSlot and tableMode all false, the
        // softkeys show different labels.
        if (!groupMode && !editingSlot && !tableMode) {
            drawSoftKeys(labels[33], labels[34]);
            return;
        }
        drawSoftKeys(labels[21], labels[22]);
    }

    private void drawRatingStars(int x, int y, int step, int stars) {
        // step is lowered by one before use; the dark box is 9 steps wide and a row of asterisks
        // is clipped to stars * step pixels. Ratings above 8 are capped.
        step--;
        updateTeamSide();
        saveClip();
        if (stars > 8) {
            stars = 8;
        }
        setFontSize(0, 0, 8);
        g.setColor(0, 0, 0);
        drawRoundShape(4, x, y + 8, 9 * step, lineHeight - 4, 8, 8);
        // Example: centerX 88 gives step 9, used as 8, so the box is 72 pixels and a rating of 5
        // shows 40 pixels of stars.
        g.setClip(x + 1, y + 9, stars * step, lineHeight);
        g.setColor(0);
        // A black copy one pixel right goes first and the gold copy on top, for a shadow.
        drawText(x + 2, y + 6 + halfLine, "*******************", 1);
        g.setColor(255, 200, 0);
        drawText(x + 1, y + 6 + halfLine, "*******************", 1);
        restoreClip();
        g.setColor(200, 200, 200);
        drawRoundShape(3, x, y + 8, 9 * step, lineHeight - 4, 8, 8);
    }

    private void drawTeamWheel() {
        // The wheel image is drawn twice: its lower half before the sixteen team marks and its
        // upper half after, so marks on the far side are hidden behind it and those on the near
        // side show in front.
        g.setClip(0, centerY, screenWidth, screenHeight);
        drawImage(4, centerX, centerY + 10, spriteAnchor);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The target turns the wheel 360 / 16 degrees per team number, with integer division.
        int target = (formationCol + formationRow * 4 + 1) * 360 / 16;
        if (abs(target - wheelAngle) > 180) {
            wheelAngle += 355 * sign(target - wheelAngle);
        }
        // In cup setup outside groupMode, a letter is drawn at the centre for the grid value n
        // under the cursor, (n - 1) / 4 places after A, so 1..4 give A and 5..8 give B.
        if (screenMode == "csfl" && !groupMode) {
            g.setColor(255, 255, 0);
            setFontSize(0, 1, 8);
            drawText(centerX, centerY, (char) (65 + (leagueGrid[formationCol][formationRow] - 1) / 4) + ".", 1);
        }
        wheelAngle += target - wheelAngle >> 2;
        wheelAngle += sign(target - wheelAngle);
        g.setColor(255, 255, 0);
        for (int team = 1; team <= 16; team++) {
            // Team 4 sits at angle 0, the front, when wheelAngle is 0.
            int angle = -((team - 4) * 360) / 16;
            int x = cosDeg(wheelAngle + angle) * centerX / 128 + centerX - 6;
            // The vertical radius is the 128-scale sine divided by 6, at most 21 pixels,
            // flattening the circle into an ellipse.
            int y = sinDeg(wheelAngle + angle) / 6 + centerY + 4;
            // Outside team selection and the cup table states only empty rectangles mark the
            // slots; otherwise team icons are drawn.
            if (screenMode != "sflg" && (screenMode != "csfl" || groupMode)) {
                g.drawRect(x, y, 15, 10);
            } else {
                drawPlayerIcon(team, x, y, 0, false);
            }
        }
        // & binds tighter than ||, so this holds on the team selection screen or in cup setup's
        // table mode; a random colour each frame makes the front frame flash.
        if (screenMode == "sflg" || screenMode == "csfl" & tableMode) {
            g.setColor(randomInt(255), randomInt(255), randomInt(255));
            g.drawRect(centerX - 9, centerY + 32 - 8, 20, 14);
        }
        g.setClip(0, 0, screenWidth, centerY);
        drawImage(4, centerX, centerY + 10, spriteAnchor);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screenMode == "sflg" | screenMode == "csfl" & tableMode) {
            drawRatingStars(centerX - centerX / 2 + 8, lineHeight, centerX / 9, selectedStat);
        }
    }

    public final void paintCupProgress() {
        prepareScreen();
        // useFormationView chooses the group table over the bracket.
        if (useFormationView) {
            drawGroupTable(activeGroup, centerY - lineHeight);
        } else {
            drawBracket(scrollOffset);
        }
        if (!isEliminated(currentTeam)) {
            drawSoftKeys(labels[37], labels[111]);
            return;
        }
        drawSoftKeys(labels[37], labels[111]);
    }

    public final void paintOptions() {
        prepareScreen();
        drawTitle(labels[65]);
        drawOptionsMenu();
        g.setColor(color);
        if (optionIndex > 0) {
            drawSoftKeys(labels[21], labels[22]);
            return;
        }
        drawSoftKeys("", labels[22]);
    }

    /**
     * In cup mode difficulty follows cupStage, never below 2; adjustOption changes it only
     * for a friendly.
     */
    public final void paintMatchOptions() {
        if (!friendlyMatch) {
            difficulty = cupStage;
            if (difficulty < 2) {
                difficulty = 2;
            }
        }
        prepareScreen();
        drawSelectionBar();
        drawTitle(labels[32]);
        drawOptionsWheel();
        drawSelectedFlags(true, true);
        drawSoftKeys(labels[37], labels[22]);
    }

    public final void paintFormation() {
        g.setClip(0, 0, screenWidth, screenHeight);
        prepareScreen();
        drawSelectionBar();
        drawTitle(labels[currentTeam]);
        drawArrowedText(screenWidth >> 2, lineHeight + 12, tacticName);
        drawSelectedFlags(homeSide, !homeSide);
        // Stats shown belong to the player the current selection phase points at.
        int player = selectedPlayers[selectionPhase];
        drawPlayerStats(2, screenHeight - 3 - (lineHeight << 1), 9, playerPositions[teamSide][player],
                playerAttack[teamSide][player], playerDefense[teamSide][player], playerStamina[teamSide][player]);
        // The left softkey label differs between picking the first player and the second.
        if (selectionPhase < 1) {
            drawSoftKeys(labels[38], labels[22]);
        } else {
            drawSoftKeys(labels[37], labels[22]);
        }
        drawPlayerWheel();
    }

    public final void updateKitImages() {
        // On the match options screen the kit images are built when missing; on any other screen
        // slots 7 and 8 are released. Either change resets the frame timer so the load's time is
        // not counted against the frame balance.
        if (screenMode.compareTo("mopt") == 0) {
            if (images[7] == null || images[8] == null) {
                refreshKitImages();
                resetFrameTimer();
                return;
            }
        } else if (images[7] != null || images[8] != null) {
            images[7] = null;
            images[8] = null;
            System.gc();
            resetFrameTimer();
        }
    }

    private void updateTeamSide() {
        teamSide = 1;
        if (homeSide) {
            teamSide = 0;
        }
    }

    private void drawPlayerWheel() {
        // Wheel over the whole squad of 23: the cursor's player sits at angle 0, and only rows
        // within half the wheel width of centerY are drawn.
        int count = this.squadSize;
        int target = -playerCursor * 360 / count;
        if (abs(target - wheelAngle) > 180) {
            // The unwrap jump is 360 - 90 / count; 90 / 23 is 3, so 357 degrees.
            wheelAngle += (360 - 90 / count) * sign(target - wheelAngle);
        }
        wheelAngle += target - wheelAngle >> 2;
        wheelAngle += sign(target - wheelAngle);
        setFontSize(0, 1, 8);
        for (int index = 0; index < this.squadSize; index++) {
            g.setColor(255, 255, 255);
            int angle = index * 360 / count;
            int x = cosDeg(wheelAngle + angle) * imageWidth(4) / 100 - (imageWidth(4) >> 1) - 5;
            int y = sinDeg(wheelAngle + angle) * imageWidth(4) / 128 + centerY;
            if (y > centerY - (imageWidth(4) >> 1) && y < centerY + (imageWidth(4) >> 1)) {
                g.setClip((imageWidth(4) >> 1) + 1, 0, screenWidth - (imageWidth(4) >> 1) - 1, screenHeight);
                // The cursor's row gets a rounded bar coloured by the first state that applies:
                // yellow card, red card, suspended, injured, otherwise green.
                if (index == playerCursor) {
                    if (playerYellow[teamSide][index] > 0) {
                        g.setColor(255, 255, 0);
                    } else if (playerRed[teamSide][index] > 0) {
                        g.setColor(255, 0, 0);
                    } else if (playerSuspended[teamSide][index]) {
                        g.setColor(100, 100, 100);
                    } else if (playerInjured[teamSide][index]) {
                        g.setColor(9, 200, 255);
                    } else {
                        g.setColor(0, 200, 0);
                    }
                    drawRoundShape(4, 10, centerY - halfLine - 3, screenWidth - 15, fontHeight() + 3, 10, 10);
                    String positionLabel = "";
                    // Position codes P, D, C and A pick the colour and label of the badge at the
                    // right end of the bar.
                    if (playerPositions[teamSide][index].compareTo("P") == 0) {
                        g.setColor(colorGk);
                        positionLabel = labels[40];
                    } else if (playerPositions[teamSide][index].compareTo("D") == 0) {
                        g.setColor(colorDef);
                        positionLabel = labels[41];
                    } else if (playerPositions[teamSide][index].compareTo("C") == 0) {
                        g.setColor(colorMid);
                        positionLabel = labels[42];
                    } else if (playerPositions[teamSide][index].compareTo("A") == 0) {
                        g.setColor(colorFwd);
                        positionLabel = labels[43];
                    }
                    drawRoundShape(4, screenWidth - 23, centerY - 9, 18, fontHeight() + 1, 10, 10);
                    g.setColor(255, 255, 255);
                    drawText(screenWidth - 14, centerY, positionLabel, 0);
                    drawRoundShape(3, 10, centerY - halfLine - 3, screenWidth - 15, fontHeight() + 3, 10, 10);
                    // The name is then clipped short of the badge.
                    g.setClip(0, 0, screenWidth - 26, screenHeight);
                } else {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                g.setColor(255, 255, 255);
                highlightSelectedPlayer(index);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawText(x, y, playerNumbers[teamSide][index] + " " + playerNames[teamSide][index], 1);
                if (playerGoals[teamSide][index] > 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Players who have scored get image 35 at the right of their row.
                    drawImage(35, x + screenWidth - 10 - (imageWidth(3) >> 1), y - 1, spriteAnchor);
                }
            }
        }
        updateTeamSide();
    }

    private void highlightSelectedPlayer(int index) {
        // Only while choosing the second player: the first pick turns red and the current choice
        // pulses green; when both are the same index the green wins because it is set last.
        if (selectionPhase == 1) {
            if (selectedPlayers[0] == index) {
                g.setColor(255, 0, 0);
            }
            if (selectedPlayers[selectionPhase] == index) {
                g.setColor(0, 230 - abs(cosDeg((int) (System.currentTimeMillis() / 10L % 360L))), 0);
            }
        }
    }

    private void drawOptionsMenu() {
        // Rows are tenths of the screen height; option 0, sound, sits on row 2 and options 1..5 on
        // rows 4..8.
        int rowHeight = screenHeight / 10;
        g.setColor(255, 150, 0);
        // Option 0 is marked by pulsing arrows and the others by a filled bar behind their row.
        if (optionIndex == 0) {
            drawPulsingArrows(centerX, rowHeight * (optionIndex + 2) - 2, centerX);
        } else {
            drawRoundShape(4, 10, rowHeight * (optionIndex + 3) - halfLine + 1, screenWidth - 20, fontHeight() + 2, 10, 10);
        }
        g.setColor(255, 215, 0);
        // A small filled block beside the sound label shows that sound is on.
        if (soundEnabled) {
            drawRoundShape(4, (screenWidth >> 3) * 5 + 10, (rowHeight << 1) - 4, 15, 5, 10, 10);
        }
        g.setColor(255, 255, 0);
        drawText(centerX, rowHeight * 3, labels[68], 0);
        g.setColor(color);
        setFontSize(0, 0, 8);
        drawText((screenWidth >> 3) * 5 + 2, (rowHeight << 1) - 2, labels[114], -1);
        highlightOption(1);
        drawText(centerX, rowHeight * 4 + 2, labels[69] + " - " + getKeyName(bindingOne), 0);
        highlightOption(2);
        drawText(centerX, rowHeight * 5 + 2, labels[70] + " - " + getKeyName(bindingTwo), 0);
        highlightOption(3);
        drawText(centerX, rowHeight * 6 + 2, labels[71] + " - " + getKeyName(bindingThree), 0);
        highlightOption(4);
        drawText(centerX, rowHeight * 7 + 2, labels[72] + " - " + getKeyName(bindingFour), 0);
        highlightOption(5);
        drawText(centerX, rowHeight * 8 + 2, labels[73] + " - " + getKeyName(bindingFive), 0);
    }

    private void confirmTeamSelection() {
        // The first confirm stores the home pick and moves the away cursor to team 1, or to team 2
        // when team 1 was picked.
        System.out.println("PosTeam:" + teamSlot);
        if (teamSlot < 1) {
            selectedTeams[teamSlot] = formationCol + formationRow * 4 + 1;
            teamSlot++;
            formationRow = 0;
            if (selectedTeams[teamSlot - 1] != 1) {
                formationCol = 0;
            } else {
                formationCol = 1;
            }
            selectedTeams[teamSlot] = formationCol + formationRow * 4 + 1;
            showTeamRating(selectedTeams[teamSlot]);
            return;
        }
        // The second confirm sets kits and opens the match options with the player's side, chosen
        // by homeSide, as currentTeam.
        updateKits();
        menuSection = 1;
        swapMode = 1;
        if (homeSide) {
            currentTeam = selectedTeams[0];
        } else {
            currentTeam = selectedTeams[1];
        }
        screenMode = "mopt";
        updateKitImages();
    }

    private void updateKits() {
        // swapMode 1 sets both flags, 2 only side 1, 3 neither and 4 only side 0; applyTeamKit
        // picks each side's colour set from its flag.
        canSwapTeam[0] = swapMode == 1 | swapMode == 4;
        canSwapTeam[1] = swapMode == 1 | swapMode == 2;
        applyTeamKit(0, selectedTeams[0]);
        applyTeamKit(1, selectedTeams[1]);
    }

    public final void initTeams() {
        // Both picks start at team 1 and statValues become 2, 4, 6, 8, 10 and 12.
        selectedTeams[0] = 1;
        selectedTeams[1] = 1;
        for (int i = 0; i < 6; i++) {
            statValues[i] = (i + 1) * 2;
        }
        clearLeagueGrid();
        colorGk = rgb(200, 200, 50);
        colorDef = rgb(50, 150, 200);
        colorMid = rgb(50, 200, 50);
        colorFwd = rgb(200, 50, 50);
    }

    private void computePoints() {
        // Three points a win and one a draw: 2 wins and 1 draw give 7.
        for (int i = 0; i < teamCount; i++) {
            teamPoints[i] = teamWins[i] * 3 + teamDraws[i];
        }
    }

    private void applyTeamKit(int side, int team) {
        // Each team has two fixed colour sets and canSwapTeam[side] chooses between them; team
        // numbers outside 1..16 leave the kit unchanged. Every branch ends in setKitColors, which
        // may still replace the primary on a clash.
        int white = rgb(255, 255, 255);
        if (team == 1) {
            int kit = rgb(40, 86, 163);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, kit);
            } else {
                setKitColors(side, white, white, white, white);
            }
        }
        if (team == 2) {
            int kit = rgb(241, 33, 65);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, rgb(47, 130, 96));
            } else {
                setKitColors(side, white, white, white, rgb(31, 35, 80));
            }
        }
        if (team == 3) {
            int kit = rgb(8, 96, 168);
            if (canSwapTeam[side]) {
                setKitColors(side, white, white, white, white);
            } else {
                setKitColors(side, kit, kit, kit, kit);
            }
        }
        if (team == 4) {
            int kit = rgb(251, 23, 45);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, rgb(23, 21, 92));
            } else {
                setKitColors(side, white, white, white, white);
            }
        }
        if (team == 5) {
            if (canSwapTeam[side]) {
                int kit = rgb(255, 0, 0);
                setKitColors(side, white, kit, kit, white);
            } else {
                int kit = rgb(41, 69, 155);
                setKitColors(side, kit, kit, rgb(255, 0, 0), kit);
            }
        }
        if (team == 6) {
            int kit = rgb(255, 0, 0);
            if (canSwapTeam[side]) {
                setKitColors(side, white, white, white, rgb(45, 49, 69));
            } else {
                setKitColors(side, kit, kit, kit, white);
            }
        }
        if (team == 7) {
            int kit = rgb(14, 49, 146);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, white);
            } else {
                setKitColors(side, white, white, white, kit);
            }
        }
        if (team == 8) {
            int kit = rgb(235, 25, 0);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, white);
            } else {
                setKitColors(side, white, white, white, kit);
            }
        }
        if (team == 9) {
            int kit = rgb(245, 31, 0);
            if (canSwapTeam[side]) {
                setKitColors(side, white, white, white, rgb(1, 142, 91));
            } else {
                setKitColors(side, kit, kit, kit, white);
            }
        }
        if (team == 10) {
            int kit = rgb(231, 10, 9);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, white);
            } else {
                setKitColors(side, white, white, white, kit);
            }
        }
        if (team == 11) {
            int kit = rgb(33, 106, 174);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, white);
            } else {
                setKitColors(side, white, white, white, kit);
            }
        }
        if (team == 12) {
            if (canSwapTeam[side]) {
                int kit = rgb(255, 240, 28);
                setKitColors(side, kit, kit, kit, rgb(40, 86, 163));
            } else {
                int kit = rgb(121, 168, 207);
                setKitColors(side, kit, kit, kit, rgb(13, 32, 89));
            }
        }
        if (team == 13) {
            int kit = rgb(235, 25, 0);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, white);
            } else {
                setKitColors(side, white, white, white, white);
            }
        }
        if (team == 14) {
            if (canSwapTeam[side]) {
                setKitColors(side, white, white, white, 0);
            } else {
                setKitColors(side, 0, 0, 0, white);
            }
        }
        if (team == 15) {
            int kit = rgb(255, 0, 0);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, kit);
            } else {
                setKitColors(side, white, white, white, white);
            }
        }
        if (team == 16) {
            int kit = rgb(247, 76, 0);
            if (canSwapTeam[side]) {
                setKitColors(side, kit, kit, kit, white);
                return;
            }
            setKitColors(side, white, white, white, kit);
        }
    }

    // Stores the kit colours; if the primary colour is too close to the
    // other side's, this side switches to magenta.
    private void setKitColors(int side, int primary, int secondary, int tertiary, int quaternary) {
        kitPrimary[side] = primary;
        kitSecondary[side] = secondary;
        kitTertiary[side] = tertiary;
        kitQuaternary[side] = quaternary;
        // splitRgb overwrites shared fields, so each side's channels are copied out before the
        // other side is split.
        splitRgb(kitPrimary[side]);
        int red1 = this.red;
        int green1 = green;
        int blue1 = this.blue;
        // Side 0 is compared with side 1's colours as they stood before this update, since
        // updateKits sets side 0 first.
        splitRgb(kitPrimary[1 - side]);
        int red2 = this.red;
        int green2 = green;
        int blue2 = this.blue;
        // An RGB distance below 200 counts as a clash: white against white is 0 and turns magenta,
        // while red (255, 0, 0) against white is about 361 and stays.
        if (isqrt((long) ((red1 - red2) * (red1 - red2) + (green1 - green2) * (green1 - green2) + (blue1 - blue2) * (blue1 - blue2))) < 200) {
            kitPrimary[side] = rgb(255, 0, 255);
            kitSecondary[side] = rgb(255, 0, 255);
        }
    }

    private static int parseInt(String s) {
        return Integer.parseInt(s);
    }

    private void clearLeagueGrid() {
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                leagueGrid[row][col] = 0;
            }
        }
    }

    private void loadGroups(int line) {
        int value = 1;
        if (line > 0) {
            openResource("/team/groups.dat");
            // Earlier lines are read and dropped.
            for (int k = 1; k < line; k++) {
                readLine();
            }
            String groups = readLine();
            for (int col = 0; col < teamCount >> 2; col++) {
                for (int row = 0; row < teamCount >> 2; row++) {
                    leagueGrid[row][col] = parseInt(splitField(groups, value, ','));
                    value++;
                }
            }
            closeResource();
            return;
        }
        for (int col = 0; col < teamCount >> 2; col++) {
            for (int row = 0; row < teamCount >> 2; row++) {
                leagueGrid[row][col] = value;
                value++;
            }
        }
    }

    private void drawSelectionBar() {
        // A green rounded bar with a white outline across the centre marks where the selected
        // wheel item stops; image 4 is centred on the left edge.
        g.setColor(20, 150, 0);
        drawRoundShape(4, 10, centerY - halfLine - 3, screenWidth - 20, fontHeight() + 3, 10, 10);
        g.setColor(255, 255, 255);
        drawRoundShape(3, 10, centerY - halfLine - 3, screenWidth - 20, fontHeight() + 3, 10, 10);
        drawImage(4, 0, centerY, spriteAnchor);
    }

    private void drawMainMenuWheel() {
        drawSelectionBar();
        setFontSize(0, 1, 8);
        // Six items 60 degrees apart with a 345-degree unwrap jump, 360 - 90 / 6.
        int target = -mainMenuIndex * 360 / mainMenuCount;
        if (abs(target - wheelAngle) > 180) {
            wheelAngle += (360 - 90 / mainMenuCount) * sign(target - wheelAngle);
        }
        wheelAngle += target - wheelAngle >> 2;
        wheelAngle += sign(target - wheelAngle);
        for (int item = 1; item <= mainMenuCount; item++) {
            int angle = item * 360 / mainMenuCount;
            int x = cosDeg(wheelAngle + angle) * imageWidth(4) / 128 - (imageWidth(4) >> 1) + 5;
            int y = sinDeg(wheelAngle + angle) * imageWidth(4) / 170 + centerY;
            if (x > -(centerX >> 1)) {
                if (item == 1) {
                    drawText(x, y, labels[17], 1);
                }
                if (item == 2) {
                    drawText(x, y, labels[18], 1);
                }
                if (item == 3) {
                    drawText(x, y, labels[65], 1);
                }
                if (item == 4) {
                    drawText(x, y, labels[66], 1);
                }
                if (item == 5) {
                    drawText(x, y, labels[67], 1);
                }
                if (item == 6) {
                    drawText(x, y, labels[20], 1);
                }
            }
        }
    }

    private void drawTeamNames() {
        setFontSize(0, 1, 8);
        g.setColor(255, 255, 0);
        // teamSide swaps labels 25 and 26 between the left and right headings.
        updateTeamSide();
        drawText(2, lineHeight + 2 + halfLine, labels[25 + teamSide], 1);
        drawText(screenWidth - 2, lineHeight + 2 + halfLine, labels[26 - teamSide], -1);
        g.setColor(255, 200, 0);
        drawText(2, lineHeight + 4 + (fontHeight() + halfLine), labels[selectedTeams[0]], 1);
        // The away name appears only once the home pick is confirmed.
        if (teamSlot > 0) {
            drawText(screenWidth - 2, lineHeight + 4 + (fontHeight() + halfLine), labels[selectedTeams[1]], -1);
        }
    }

    private void drawGroupHeader() {
        g.setColor(255, 255, 0);
        // Font 0, 1, 0 is system, bold, medium. Shows the group-setting choice with arrows in
        // groupMode, nothing in tableMode, the team being placed while editing a slot, and a fixed
        // label in the final state.
        setFontSize(0, 1, 0);
        if (groupMode) {
            drawText(centerX, (screenHeight >> 2) - 8, labels[45 + groupSetting], 0);
            g.setColor(color);
            drawPulsingArrows(centerX, screenHeight >> 2, centerX);
            return;
        }
        if (tableMode) {
            return;
        }
        if (editingSlot) {
            drawText(centerX - 13, (screenHeight >> 2) - 8, labels[selectedPlayerNumber], 0);
            if (!slotConfirmed) {
                g.setColor(255, randomInt(255), 0);
                drawCrossVertical(screenWidth - 6, screenHeight >> 2, 1);
                drawCrossVertical(screenWidth - 40, screenHeight >> 2, -1);
            } else {
                g.setColor(0, 255, 0);
                drawPrimitive(1, screenWidth - 32, (screenHeight >> 2) - 7, 18, 13);
            }
            drawPlayerIcon(selectedPlayerNumber, screenWidth - 30, (screenHeight >> 2) - 5, 0, false);
            return;
        }
        if (!groupMode && !tableMode && !editingSlot) {
            drawText(centerX, (screenHeight >> 2) - 8, labels[50], 0);
        }
    }

    private void drawGroupTable(int group, int y) {
        // Columns are eighths of the width: the icon on the left, then six figures in columns
        // 2..7. Rows follow rankOrder, so sortGroup must have run for this group first.
        int column = screenWidth >> 3;
        int rowHeight = screenHeight / 10;
        drawTitle(labels[18]);
        setFontSize(64, 1, 0);
        g.setColor(color);
        // group + 64 turns group 1 into the letter A.
        drawText(centerX, screenHeight >> 2, labels[52] + " " + (char) (group + 64), 0);
        g.setColor(255, randomInt(255), 0);
        drawPulsingArrows(centerX, screenHeight >> 2, centerX);
        g.setColor(255, 255, 0);
        drawText(column * 2, y, labels[104], 0);
        drawText(column * 3, y, labels[105], 0);
        drawText(column * 4, y, labels[106], 0);
        drawText(column * 5, y, labels[107], 0);
        drawText(column * 6, y, labels[108], 0);
        drawText(column * 7, y, labels[109], 0);
        setFontSize(64, 0, 8);
        for (int row = 0; row < 4; row++) {
            int rowY = y + rowHeight * (row + 1) + 6;
            g.setColor(color);
            // The team is leagueGrid[position - 1][group - 1], and the tables are indexed by team
            // number minus 1.
            drawText(column * 2, rowY, intToString(teamWins[leagueGrid[rankOrder[row] - 1][group - 1] - 1]), 0);
            drawText(column * 3, rowY, intToString(teamDraws[leagueGrid[rankOrder[row] - 1][group - 1] - 1]), 0);
            drawText(column * 4, rowY, intToString(teamLosses[leagueGrid[rankOrder[row] - 1][group - 1] - 1]), 0);
            drawText(column * 5, rowY, intToString(goalsFor[leagueGrid[rankOrder[row] - 1][group - 1] - 1]), 0);
            drawText(column * 6, rowY, intToString(goalsAgainst[leagueGrid[rankOrder[row] - 1][group - 1] - 1]), 0);
            drawText(column * 7, rowY, intToString(teamPoints[leagueGrid[rankOrder[row] - 1][group - 1] - 1]), 0);
            drawPlayerIcon(leagueGrid[rankOrder[row] - 1][group - 1], 10, y + rowHeight * (row + 1), 0, false);
        }
        // In a cup past its first stage with no dialog open the screen offers saving, and holding
        // the down key saves to slot 1 from inside this drawing method.
        if (!friendlyMatch & cupStage > 1 & !exitDialog) {
            g.setColor(255, 200, 0);
            drawText(centerX, screenHeight - halfLine, labels[77], 0);
            g.setColor(255, 50, 0);
            drawCross(centerX - (textWidth(labels[77]) >> 1) - 7, screenHeight - halfLine, 1);
            drawCross(centerX + (textWidth(labels[77]) >> 1) + 5, screenHeight - halfLine, 1);
            if (isDownPressed()) {
                saveGame(1);
            }
        }
    }

    private void drawBracket(int offset) {
        // The title follows slotCount: above 4 it reads 1 / (slotCount / 2), so 8 teams give "1 /
        // 4".
        if (slotCount > 4) {
            drawTitle("1 / " + intToString(slotCount >> 1) + " " + labels[62]);
        } else if (slotCount == 4) {
            drawTitle(labels[63]);
        } else if (slotCount == 2) {
            drawTitle(labels[62]);
        } else if (slotCount == 1) {
            drawTitle(labels[59]);
        }
        g.setColor(color);
        int unit = rowHeights[0];
        // Columns sit at x 4, 54, 104 and 154 plus the scroll offset, 176 pixels in all. Rows use
        // units of screenHeight / 12: quarter-finalists on rows 2..9, semi-finalists between each
        // pair, finalists between those and the winner at 5.5 units.
        for (int k = 0; k < 15; k++) {
            if (k < 8) {
                drawPlayerIcon(bracketTeams[k], 4 + offset, rowHeights[0] * (k + 2), 0, false);
                drawPrimitive(5, 22 + offset, rowHeights[0] * (k + 2) + 5, 14, 0);
                // Vertical joining lines start from the first of each pair only.
                if (k % 2 == 0) {
                    drawPrimitive(5, 37 + offset, rowHeights[0] * (k + 2) + 5, 0, rowHeights[0]);
                }
            }
            if (k < 12 && k > 7) {
                int pair = k - 8;
                drawPlayerIcon(bracketTeams[k], 54 + offset, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1), 0, false);
                drawPrimitive(5, 50 + offset, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1) + 5, -13, 0);
                drawPrimitive(5, 72 + offset, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1) + 5, 14, 0);
                if (pair % 2 == 0) {
                    drawPrimitive(5, 87 + offset, rowHeights[0] * ((pair << 1) + 2) + (rowHeights[0] >> 1) + 5, 0, rowHeights[0] << 1);
                }
            }
            if (k < 14 && k > 11) {
                int pair = k - 12;
                drawPlayerIcon(bracketTeams[k], 104 + offset, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1), 0, false);
                drawPrimitive(5, 100 + offset, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1) + 5, -13, 0);
                drawPrimitive(5, 122 + offset, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1) + 5, 14, 0);
                if (pair % 2 == 0) {
                    drawPrimitive(5, 137 + offset, rowHeights[0] * (pair * 4 + 3) + (rowHeights[0] >> 1) + 5, 0, rowHeights[0] << 2);
                }
            }
            if (k == 14) {
                drawPlayerIcon(bracketTeams[k], 154 + offset, unit * 5 + (unit >> 1), 0, false);
                drawPrimitive(5, 150 + offset, unit * 5 + (unit >> 1) + 5, -13, 0);
            }
        }
        if (!friendlyMatch & cupStage > 1 & !exitDialog) {
            g.setColor(255, 200, 0);
            drawText(centerX, screenHeight - halfLine, labels[77], 0);
            g.setColor(255, 50, 0);
            drawCross(centerX - (textWidth(labels[77]) >> 1) - 7, screenHeight - halfLine, 1);
            drawCross(centerX + (textWidth(labels[77]) >> 1) + 5, screenHeight - halfLine, 1);
            if (isDownPressed()) {
                saveGame(1);
            }
        }
    }

    private boolean isEliminated(int team) {
        // A team counts as still in only when it is among the first slotCount qualified teams.
        for (int i = 0; i < slotCount; i++) {
            if (qualifiedTeams[i] == team) {
                return false;
            }
        }
        return true;
    }

    private void showTeamRating(int team) {
        selectedStat = teamRatings[team];
    }

    public final void computeTeamRatings() {
        // Reads 1.dat once, 23 lines per team, summing fields 3, 4 and 5 over the squad. The
        // rating is total * 2 / 23 - 20, so a squad rated 5, 5 and 5 throughout totals 345 and
        // gets 690 / 23 - 20 = 10.
        if (teamCount == 0) {
            return;
        }
        openResource("/team/1.dat");
        for (int team = 1; team <= teamCount; team++) {
            int attackTotal = 0;
            int staminaTotal = 0;
            int defenseTotal = 0;
            for (int player = 0; player < squadSize; player++) {
                String line = readLine();
                attackTotal += Integer.parseInt(splitField(line, 3, ','));
                defenseTotal += Integer.parseInt(splitField(line, 4, ','));
                staminaTotal += Integer.parseInt(splitField(line, 5, ','));
            }
            teamRatings[team] = (attackTotal + defenseTotal + staminaTotal) * 2 / squadSize - 20;
        }
        closeStore();
        closeResource();
    }

    private void drawPlayerStats(int x, int y, int maxValue, String position, int attack, int defense, int stamina) {
        // maxValue is raised by one before scaling, so a stat equal to maxValue stops short of a
        // full bar. On a 176-pixel screen bars are 54 pixels, and attack 7 with maxValue 9 fills 7
        // * 54 / 10 = 37.
        maxValue++;
        updateTeamSide();
        setFontSize(0, 0, 8);
        int barWidth = screenWidth / 3 - 4;
        int barStep = barWidth + 2;
        g.setColor(0, 0, 0);
        drawRoundShape(3, x + barStep * 0, y, barWidth, lineHeight, 8, 8);
        drawRoundShape(3, x + barStep * 1, y, barWidth, lineHeight, 8, 8);
        drawRoundShape(3, x + barStep * 2, y, barWidth, lineHeight, 8, 8);
        // The first bar uses the goalkeeper colour and label for position P and the defender ones
        // otherwise.
        if (position.compareTo("P") == 0) {
            g.setColor(colorGk);
        } else {
            g.setColor(colorDef);
        }
        drawRoundShape(4, x + barStep * 0 + 1, y + 1, attack * barWidth / maxValue, lineHeight - 2, 7, 7);
        g.setColor(colorMid);
        drawRoundShape(4, x + barStep * 1 + 1, y + 1, defense * barWidth / maxValue, lineHeight - 2, 7, 7);
        g.setColor(colorFwd);
        drawRoundShape(4, x + barStep * 2 + 1, y + 1, stamina * barWidth / maxValue, lineHeight - 2, 7, 7);
        setFontSize(0, 1, 8);
        g.setColor(255, 255, 255);
        if (position.compareTo("P") == 0) {
            drawText(x + 4 + barStep * 0, y + halfLine + 1, labels[40], 1);
        } else {
            drawText(x + 4 + barStep * 0, y + halfLine + 1, labels[41], 1);
        }
        drawText(x + 4 + barStep * 1, y + halfLine + 2, labels[42], 1);
        drawText(x + 4 + barStep * 2, y + halfLine + 2, labels[43], 1);
    }

    private void movePlayerCursor(boolean backwards) {
        // Wraps within 0..squadSize - 1.
        if (backwards) {
            playerCursor--;
            if (playerCursor < 0) {
                playerCursor = squadSize - 1;
            }
        } else {
            playerCursor++;
            if (playerCursor > squadSize - 1) {
                playerCursor = 0;
            }
        }
    }

    public final void swapPlayers(int side, int first, int second) {
        // Exchanges every per-player array entry for two squad indexes on one side, so each index
        // stays one player's data; any new per-player array needs a swap here too.
        byte stamina = playerStamina[side][first];
        playerStamina[side][first] = playerStamina[side][second];
        playerStamina[side][second] = stamina;
        byte defense = playerDefense[side][first];
        playerDefense[side][first] = playerDefense[side][second];
        playerDefense[side][second] = defense;
        byte attack = playerAttack[side][first];
        playerAttack[side][first] = playerAttack[side][second];
        playerAttack[side][second] = attack;
        byte number = playerNumbers[side][first];
        playerNumbers[side][first] = playerNumbers[side][second];
        playerNumbers[side][second] = number;
        byte yellow = playerYellow[side][first];
        playerYellow[side][first] = playerYellow[side][second];
        playerYellow[side][second] = yellow;
        byte redCards = playerRed[side][first];
        playerRed[side][first] = playerRed[side][second];
        playerRed[side][second] = redCards;
        byte goals = playerGoals[side][first];
        playerGoals[side][first] = playerGoals[side][second];
        playerGoals[side][second] = goals;
        boolean suspended = playerSuspended[side][first];
        playerSuspended[side][first] = playerSuspended[side][second];
        playerSuspended[side][second] = suspended;
        boolean injured = playerInjured[side][first];
        playerInjured[side][first] = playerInjured[side][second];
        playerInjured[side][second] = injured;
        String name = playerNames[side][first];
        playerNames[side][first] = playerNames[side][second];
        playerNames[side][second] = name;
        String position = playerPositions[side][first];
        playerPositions[side][first] = playerPositions[side][second];
        playerPositions[side][second] = position;
    }

    public final void loadTactic(int tactic, int side, boolean randomize) {
        openResource("/tactics/" + tactic + ".dat");
        tacticName = readLine();
        if (randomize) {
            for (int k = 1; k < 12; k++) {
                String line = readLine();
                int first = Integer.parseInt(splitField(line, 1, ','));
                int second = Integer.parseInt(splitField(line, 2, ','));
                // Attack is (second * 3 / 2 + randomInt(10) * 16) * sides; for example,
                // second 10 adds 15 to a random 0-144 before scaling. The short cast keeps only
                // the low 16 bits.
                startXs[side][k] = (short) (((second * 3 >> 1) + (randomInt(10) << 4)) * sides[side]);
                // The y spread is (randomInt(10) - 5) * 16, -80..80: first 20 with a draw of 7
                // gives 30 + 32 = 62 before the side multiplier.
                startYs[side][k] = (short) (((first * 3 >> 1) + (randomInt(10) - 5 << 4)) * sides[side]);
            }
        }
        closeResource();
    }

    // Draws one 16×16 frame of an 8-column sprite sheet, clipped to the
    // current clip; fillBody first paints a small block in the current colour.
    public final void drawSprite(int image, int frame, int x, int y, boolean fillBody) {
        // The frame's 16x16 box sits above (x, y), centred horizontally, so y is the sprite's
        // foot.
        int left = x - 8;
        int top = y - 16;
        int width = 16;
        int height = 16;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        // Boxes wholly outside the clip return early; the box edges are trimmed before clipRect.
        if (left < 0) {
            if (left < clipX - 16) {
                return;
            }
            width = 16 + left;
            left = 0;
        } else if (left > clipRight - 16) {
            if (left > clipRight) {
                return;
            }
            width = clipRight - left;
        }
        if (top < 0) {
            if (top < clipY - 16) {
                return;
            }
            height = 16 + top;
            top = 0;
        } else if (top > clipBottom - 16) {
            if (top > clipBottom) {
                return;
            }
            height = clipBottom - top;
        }
        saveClip();
        // clipRect intersects with the current clip instead of replacing it.
        g.clipRect(left, top, width, height);
        // fillBody paints a small block in the current colour, placed per frame 1..16, before the
        // frame image is drawn over it.
        if (fillBody) {
            if (frame < 9) {
                if (frame == 1) {
                    drawPrimitive(2, x - 2, y - 9, 4, 5);
                } else if (frame == 2) {
                    drawPrimitive(2, x - 1, y - 9, 4, 5);
                } else if (frame == 3) {
                    drawPrimitive(2, x - 2, y - 13, 3, 4);
                } else if (frame == 4) {
                    drawPrimitive(2, x - 1, y - 13, 3, 4);
                } else if (frame == 5) {
                    drawPrimitive(2, x - 2, y - 14, 4, 4);
                } else if (frame == 6) {
                    drawPrimitive(2, x - 2, y - 14, 4, 4);
                } else if (frame == 7) {
                    drawPrimitive(2, x - 2, y - 13, 3, 5);
                } else if (frame == 8) {
                    drawPrimitive(2, x - 2, y - 13, 3, 5);
                } else if (frame == 9) {
                    drawPrimitive(2, x - 3, y - 14, 3, 5);
                }
            } else if (frame == 10) {
                drawPrimitive(2, x - 1, y - 14, 3, 5);
            } else if (frame == 11) {
                drawPrimitive(2, x - 3, y - 9, 4, 4);
            } else if (frame == 12) {
                drawPrimitive(2, x - 1, y - 9, 4, 4);
            } else if (frame == 13) {
                drawPrimitive(2, x - 3, y - 11, 4, 4);
            } else if (frame == 14) {
                drawPrimitive(2, x - 1, y - 11, 4, 4);
            } else if (frame == 15) {
                drawPrimitive(2, x - 2, y - 13, 4, 4);
            } else if (frame == 16) {
                drawPrimitive(2, x - 2, y - 12, 4, 4);
            }
        }
        // Frame n lies in column (n - 1) % 8 and row (n - 1) / 8 of 16-pixel cells; frame 15 is
        // column 6, row 1, so the sheet is shifted 104 pixels left and 32 up from (x, y).
        drawImage(image, x - ((frame - 1) % 8 << 4) - 8, y - (frame - 1 >> 3 << 4) - 16, anchorDefault);
        restoreClip();
    }

    private void refreshKitImages() {
        // Rebuilds palette and reloads sheet 50 only when side 0's kit choice changed or the sheet
        // is missing; whether palette is applied depends on packedArchive at the time of the load.
        boolean previous = canSwapTeam[0];
        updateKits();
        if (previous != canSwapTeam[0] | images[50] == null) {
            buildKitPalette(kitPrimary[0], kitSecondary[0], kitTertiary[0], kitQuaternary[0]);
            loadImage(50, "/pics/frames");
        }
    }

    public final void buildKitPalette(int primary, int secondary, int tertiary, int quaternary) {
        // Writes colour entries 2, 3, 5, 9, 11, 13, 14 and 15: quaternary in full at 5 and 9 and
        // at 1/2 and 2/3 at 2 and 3, tertiary at 11, primary at 13 and 2/3 at 14, secondary at 15.
        // A channel of 200 becomes 100 and 133 in the darkened entries.
        splitRgb(quaternary);
        storeColor(2, red * 1 / 2, green * 1 / 2, blue * 1 / 2);
        storeColor(3, red * 2 / 3, green * 2 / 3, blue * 2 / 3);
        storeColor(5, red, green, blue);
        storeColor(9, red, green, blue);
        splitRgb(tertiary);
        storeColor(11, red, green, blue);
        splitRgb(primary);
        storeColor(14, red * 2 / 3, green * 2 / 3, blue * 2 / 3);
        storeColor(13, red, green, blue);
        splitRgb(secondary);
        storeColor(15, red, green, blue);
    }

    /**
     * Item 1 starts team selection for a friendly, 2 goes to the cup load screen with
     * friendlyMatch off, 3 opens the options, 4 and 5 show text files, and 6 sets exitDialog.
     */
    private void selectMainMenuItem() {
        if (mainMenuIndex == 1) {
            teamSlot = 0;
            selectedTeams[0] = 1;
            // The away pick starts at team 2 so the two picks differ.
            selectedTeams[1] = 2;
            matchQuit = false;
            friendlyMatch = true;
            difficulty = 3;
            screenMode = "sflg";
            showTeamRating(1);
            updateKitImages();
            return;
        }
        if (mainMenuIndex == 2) {
            matchQuit = false;
            friendlyMatch = false;
            screenMode = "loadcup";
            return;
        }
        if (mainMenuIndex == 3) {
            screenMode = "opt";
            return;
        }
        if (mainMenuIndex == 4) {
            showTextFile("/help01.txt", false);
            return;
        }
        if (mainMenuIndex == 5) {
            showTextFile("/about01.txt", true);
            return;
        }
        if (mainMenuIndex == 6) {
            exitDialog = true;
        }
    }

    /**
     * Blocks in its own loop until an action, confirm or bindingFive key is held, then resets the
     * cup if matchQuit is set.
     */
    public final void showScoreScreen() {
        resetFrameTimer();
        clearAllKeys();
        // Its own draw loop at 150 ms per frame.
        while (!isActionPressed() & !isKeyDown(confirmKey) & !isKeyDown(bindingFive)) {
            drawVersus(selectedTeams[0], selectedTeams[1], matchScore[0], matchScore[1]);
            drawSoftKeys(labels[37], "");
            flushFrame();
            waitForFrame(150);
        }
        if (matchQuit) {
            resetCup();
        }
        clearAllKeys();
    }

    public final void showRoundResults() {
        // Group rounds list eight matches from row 2 at the smallest spacing; knockout rounds
        // start at row 1 and use rowHeights[cupStage - 3], wider as fewer matches remain. At stage
        // 7 slotCount is 1, so no match rows are drawn.
        int firstRow = 2;
        int heightIndex = 0;
        if (cupStage > 3) {
            heightIndex = cupStage - 3;
            firstRow = 1;
        }
        resetFrameTimer();
        clearAllKeys();
        while (!isActionPressed() & !isKeyDown(confirmKey) & !isKeyDown(bindingFive)) {
            prepareScreen();
            drawTitle(labels[55]);
            drawSoftKeys(labels[37], "");
            setFontSize(64, 0, 8);
            for (int match = 0; match < slotCount >> 1; match++) {
                g.setColor(255, 255, 0);
                // Team names are clipped short of the score column.
                g.setClip(0, lineHeight, screenWidth - textWidth(" 0-0 "), screenHeight - lineHeight);
                drawText(2, rowHeights[heightIndex] * (match + firstRow) + 4,
                        labels[matchupTeams[0][match]] + "-" + labels[matchupTeams[1][match]], 1);
                g.setColor(color);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawText(screenWidth - 2, rowHeights[heightIndex] * (match + firstRow) + 4,
                        roundScores[0][match] + "-" + roundScores[1][match], -1);
            }
            flushFrame();
            waitForFrame(150);
        }
        clearAllKeys();
    }

    public final void resetCup() {
        // Returns menu cursors and cup-setup flags to their starting values and empties the
        // bracket and grid; the league table columns are cleared by startCup.
        slotCount = 16;
        eliminated = false;
        cupWon = false;
        useFormationView = true;
        selectedTeams[0] = 1;
        selectedTeams[1] = 1;
        teamSlot = 0;
        modeIndex = 1;
        menuSection = 1;
        mainMenuIndex = 1;
        homeSide = true;
        exitDialog = false;
        editingSlot = false;
        slotConfirmed = false;
        groupMode = true;
        tableMode = false;
        optionB = 1;
        optionA = 1;
        groupSetting = 1;
        formationCol = 0;
        formationRow = 0;
        scrollOffset = 0;
        selectedPlayers[0] = 0;
        selectedPlayers[1] = 0;
        playerCursor = 0;
        for (int i = 0; i < 15; i++) {
            bracketTeams[i] = 0;
        }
        clearLeagueGrid();
    }

    private void parsePlayer(int index, String line, boolean home) {
        // Field layout: 1 name, 2 position code, 3 attack, 4 defence, 5 stamina. Shirt numbers
        // default to squad index + 1, and the position code is replaced by its label.
        int side = 1;
        if (home) {
            side = 0;
        }
        playerNumbers[side][index] = (byte) (index + 1);
        playerNames[side][index] = splitField(line, 1, ',');
        playerPositions[side][index] = splitField(line, 2, ',');
        if (playerPositions[side][index].compareTo("P") == 0) {
            playerPositions[side][index] = labels[40];
        } else if (playerPositions[side][index].compareTo("D") == 0) {
            playerPositions[side][index] = labels[41];
        } else if (playerPositions[side][index].compareTo("C") == 0) {
            playerPositions[side][index] = labels[42];
        } else if (playerPositions[side][index].compareTo("A") == 0) {
            playerPositions[side][index] = labels[43];
        }
        playerAttack[side][index] = (byte) parseInt(splitField(line, 3, ','));
        playerDefense[side][index] = (byte) parseInt(splitField(line, 4, ','));
        playerStamina[side][index] = (byte) parseInt(splitField(line, 5, ','));
    }

    // First press picks a player, second press swaps with (or, in the
    // final, substitutes for) the first one.
    private void confirmPlayerSelection() {
        boolean allowed = true;
        // Phase 0 accepts a player with no red card, suspension or injury and starts phase 1 with
        // the same player preselected; phase 1 always returns to phase 0, even when the second
        // pick is refused.
        updateTeamSide();
        if (selectionPhase < 1) {
            if (playerRed[teamSide][selectedPlayers[0]] > 0 || playerSuspended[teamSide][selectedPlayers[0]] || playerInjured[teamSide][selectedPlayers[0]]) {
                allowed = false;
            }
            if (allowed) {
                selectionPhase++;
                selectedPlayers[1] = selectedPlayers[0];
                return;
            }
        } else {
            // Indexes above 10 are the bench; 0-10 are the eleven. A bench player cannot be picked
            // once setPieces[side][1] is set or setPieces[side][2] is above 2.
            if (playerRed[teamSide][selectedPlayers[1]] > 0 || playerSuspended[teamSide][selectedPlayers[1]] || playerInjured[teamSide][selectedPlayers[1]]
                    || (setPieces[teamSide][2] > 2 & selectedPlayers[1] > 10)
                    || (setPieces[teamSide][1] > 0 & selectedPlayers[1] > 10)) {
                allowed = false;
            }
            if (allowed) {
                System.gc();
                // In the final, a move involving one bench player does not reorder the arrays.
                // Instead it flags the starter suspended and the bench player injured, records
                // both 1-based positions in setPieces[side][0] and [1], and counts the change in
                // [2]. Two bench players together change nothing.
                if ((selectedPlayers[1] > 10 | selectedPlayers[0] > 10) & inMatch) {
                    stopSound(1);
                    if (selectedPlayers[1] > 10) {
                        if (selectedPlayers[0] < 11) {
                            playerSuspended[teamSide][selectedPlayers[0]] = true;
                            playerInjured[teamSide][selectedPlayers[1]] = true;
                            setPieces[teamSide][0] = selectedPlayers[0] + 1;
                            setPieces[teamSide][1] = selectedPlayers[1] + 1;
                            setPieces[teamSide][2]++;
                        }
                    } else if (selectedPlayers[0] > 10) {
                        playerSuspended[teamSide][selectedPlayers[1]] = true;
                        playerInjured[teamSide][selectedPlayers[0]] = true;
                        setPieces[teamSide][1] = selectedPlayers[0] + 1;
                        setPieces[teamSide][0] = selectedPlayers[1] + 1;
                        setPieces[teamSide][2]++;
                    }
                } else {
                    swapPlayers(teamSide, selectedPlayers[0], selectedPlayers[1]);
                }
            }
            selectionPhase = 0;
        }
    }

    public final void loadKeyBindings() {
        // Defaults apply when store Keys has no record 1. Records 1..6 hold the five bindings and
        // confirmKey, each as code + 256, so "250" gives -6; only decoded values above -255 are
        // taken.
        bindingOne = -1;
        bindingTwo = -2;
        bindingThree = -3;
        bindingFour = -4;
        bindingFive = 53;
        confirmKey = 48;
        openRecordStore("Keys");
        if (readRecord(1) == "null") {
            closeStore();
            return;
        }
        // Key codes are stored offset by 256.
        int code = 0;
        try {
            code = Integer.parseInt(readRecord(1)) - 256;
        } catch (Exception e) {
            // ignore
        }
        if (code > -255) {
            bindingOne = code;
        }
        try {
            code = Integer.parseInt(readRecord(2)) - 256;
        } catch (Exception e) {
            // ignore
        }
        if (code > -255) {
            bindingTwo = code;
        }
        try {
            code = Integer.parseInt(readRecord(3)) - 256;
        } catch (Exception e) {
            // ignore
        }
        if (code > -255) {
            bindingThree = code;
        }
        try {
            code = Integer.parseInt(readRecord(4)) - 256;
        } catch (Exception e) {
            // ignore
        }
        if (code > -255) {
            bindingFour = code;
        }
        try {
            code = Integer.parseInt(readRecord(5)) - 256;
        } catch (Exception e) {
            // ignore
        }
        if (code > -255) {
            bindingFive = code;
        }
        try {
            code = Integer.parseInt(readRecord(6)) - 256;
        } catch (Exception e) {
            // ignore
        }
        if (code > -255) {
            confirmKey = code;
        }
        closeStore();
    }

    private void startCup() {
        // Clears every team's table row, fills qualifiedTeams from the grid, schedules stage 1 and
        // sorts the group shown.
        for (int i = 0; i < teamCount; i++) {
            teamWins[i] = 0;
            teamDraws[i] = 0;
            teamLosses[i] = 0;
            goalsFor[i] = 0;
            goalsAgainst[i] = 0;
            teamPoints[i] = 0;
        }
        fillQualifiedTeams();
        cupStage = 1;
        scheduleRound(cupStage);
        sortGroup(activeGroup);
        screenMode = "ecup";
    }

    private void fillQualifiedTeams() {
        int index = 0;
        // Copies the grid group by group, so entries 0..3 are group 1.
        slotCount = 16;
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                qualifiedTeams[index] = leagueGrid[row][col];
                index++;
            }
        }
    }

    public final void scheduleRound(int stage) {
        // Group stages 1..3 pair each group's positions round-robin: 1v2 and 3v4, then 1v3 and
        // 2v4, then 1v4 and 2v3, with group g's matches in slots 2g and 2g + 1. Later stages set
        // nothing in this loop.
        int group = 0;
        int match = 0;
        while (match < 8) {
            if (stage == 1) {
                matchupTeams[0][match] = leagueGrid[0][group];
                matchupTeams[1][match] = leagueGrid[1][group];
                matchupTeams[0][match + 1] = leagueGrid[2][group];
                matchupTeams[1][match + 1] = leagueGrid[3][group];
            } else if (stage == 2) {
                matchupTeams[0][match] = leagueGrid[0][group];
                matchupTeams[1][match] = leagueGrid[2][group];
                matchupTeams[0][match + 1] = leagueGrid[1][group];
                matchupTeams[1][match + 1] = leagueGrid[3][group];
            } else if (stage == 3) {
                matchupTeams[0][match] = leagueGrid[0][group];
                matchupTeams[1][match] = leagueGrid[3][group];
                matchupTeams[0][match + 1] = leagueGrid[1][group];
                matchupTeams[1][match + 1] = leagueGrid[2][group];
            }
            match += 2;
            group++;
        }
        if (stage > 3) {
            // 128 >> stage gives 8, 4, 2 and 1 for stages 4..7. advanceKnockout reads cupStage, so
            // cupStage must already equal stage.
            advanceKnockout(128 >> stage);
        }
        if (stage == 7) {
            // The cup is won when one team remains and it is currentTeam.
            cupWon = slotCount == 1 & qualifiedTeams[0] == currentTeam;
        }
    }

    private void advanceKnockout(int remaining) {
        // At cupStage 4 the top two of each group qualify; after that each match's winner does, a
        // draw going to side 0.
        this.slotCount = remaining;
        int index = 0;
        if (cupStage <= 4) {
            for (int group = 0; group < this.slotCount / 2; group++) {
                sortGroup(group + 1);
                qualifiedTeams[index] = leagueGrid[rankOrder[0] - 1][group];
                qualifiedTeams[index + 1] = leagueGrid[rankOrder[1] - 1][group];
                index += 2;
            }
        } else {
            for (int match = 0; match < this.slotCount; match++) {
                if (roundScores[0][match] < roundScores[1][match]) {
                    qualifiedTeams[index] = matchupTeams[1][match];
                } else {
                    qualifiedTeams[index] = matchupTeams[0][match];
                }
                index++;
            }
        }
        if (cupStage == 4) {
            // Quarter-finals cross groups: A1 v B2, A2 v B1, C1 v D2 and C2 v D1, with A..D the
            // groups 1..4. The semis then pair the winners of matches 0 and 2, and of 1 and 3.
            matchupTeams[0][0] = qualifiedTeams[0];
            matchupTeams[1][0] = qualifiedTeams[3];
            matchupTeams[0][1] = qualifiedTeams[1];
            matchupTeams[1][1] = qualifiedTeams[2];
            matchupTeams[0][2] = qualifiedTeams[4];
            matchupTeams[1][2] = qualifiedTeams[7];
            matchupTeams[0][3] = qualifiedTeams[5];
            matchupTeams[1][3] = qualifiedTeams[6];
        } else if (cupStage == 5) {
            matchupTeams[0][0] = qualifiedTeams[0];
            matchupTeams[1][0] = qualifiedTeams[2];
            matchupTeams[0][1] = qualifiedTeams[1];
            matchupTeams[1][1] = qualifiedTeams[3];
        } else if (cupStage == 6) {
            matchupTeams[0][0] = qualifiedTeams[0];
            matchupTeams[1][0] = qualifiedTeams[1];
        }
        recordBracket(cupStage);
    }

    private void recordBracket(int stage) {
        // Bracket rows 0..7 take quarter-final matches in the order 0, 2, 1, 3, so adjacent pairs
        // of rows meet in the semis; semis go to 8..11, the final to 12..13 and the winner to 14.
        int slot = 0;
        if (stage == 5) {
            slot = 8;
        }
        if (stage == 6) {
            slot = 12;
        }
        if (stage == 7) {
            bracketTeams[14] = qualifiedTeams[0];
            return;
        }
        if (stage == 4) {
            bracketTeams[slot] = matchupTeams[0][0];
            bracketTeams[slot + 1] = matchupTeams[1][0];
            bracketTeams[slot + 2] = matchupTeams[0][2];
            bracketTeams[slot + 3] = matchupTeams[1][2];
            bracketTeams[slot + 4] = matchupTeams[0][1];
            bracketTeams[slot + 5] = matchupTeams[1][1];
            bracketTeams[slot + 6] = matchupTeams[0][3];
            bracketTeams[slot + 7] = matchupTeams[1][3];
            return;
        }
        int match = 0;
        while (match < slotCount / 2) {
            bracketTeams[slot] = matchupTeams[0][match];
            bracketTeams[slot + 1] = matchupTeams[1][match];
            match++;
            slot += 2;
        }
    }

    // Orders rankOrder for the given group by points, then goal difference.
    public final void sortGroup(int group) {
        // rankOrder and the local points and goalDiff arrays use positions within the group.
        // Example: points 3, 6, 6, 0 with goal differences 0, 1, 4, -2 sort first to 2, 3, 1, 4
        // and then, breaking the tie, to 3, 2, 1, 4.
        int[] points = new int[4];
        int[] goalDiff = new int[4];
        computePoints();
        for (int k = 0; k < 4; k++) {
            rankOrder[k] = k + 1;
            points[k] = teamPoints[leagueGrid[rankOrder[k] - 1][group - 1] - 1];
            goalDiff[k] = goalsFor[leagueGrid[rankOrder[k] - 1][group - 1] - 1] - goalsAgainst[leagueGrid[rankOrder[k] - 1][group - 1] - 1];
        }
        // Four bubble passes are enough for four entries.
        for (int pass = 0; pass < 4; pass++) {
            for (int k = 0; k < 3; k++) {
                if (points[rankOrder[k] - 1] < points[rankOrder[k + 1] - 1]) {
                    int swap = rankOrder[k];
                    rankOrder[k] = rankOrder[k + 1];
                    rankOrder[k + 1] = swap;
                }
            }
        }
        for (int pass = 0; pass < 4; pass++) {
            for (int k = 0; k < 3; k++) {
                if (points[rankOrder[k] - 1] == points[rankOrder[k + 1] - 1] && goalDiff[rankOrder[k] - 1] < goalDiff[rankOrder[k + 1] - 1]) {
                    int swap = rankOrder[k];
                    rankOrder[k] = rankOrder[k + 1];
                    rankOrder[k + 1] = swap;
                }
            }
        }
    }

    /**
     * While currentTeam is still among the qualified teams, its next fixture is picked and the
     * score cleared. Once it is not, eliminated is set, and the continue handlers turn that into
     * the "lcup" screen.
     */
    private void checkElimination() {
        if (!isEliminated(currentTeam)) {
            findFixture(currentTeam);
            matchScore[0] = 0;
            matchScore[1] = 0;
            // Kits use the current swapMode, which is set back to 1 straight after.
            updateKits();
            swapMode = 1;
            return;
        }
        eliminated = true;
    }

    public final void loadTeam(int team, boolean home) {
        // Skips 23 lines for each earlier team, then parses 23 players into the side chosen by
        // home.
        openResource("/team/1.dat");
        for (int skipped = 1; skipped < team; skipped++) {
            for (int player = 0; player < squadSize; player++) {
                readLine();
            }
        }
        for (int player = 0; player < squadSize; player++) {
            parsePlayer(player, readLine(), home);
        }
        closeResource();
        fixSquadNumbers(team, home);
    }

    private void fixSquadNumbers(int team, boolean home) {
        // For team 7 only, squad indexes 8 and 11 get shirt numbers 12 and 9 instead of 9 and 12.
        if (team == 7) {
            int side;
            if (home) {
                side = 0;
            } else {
                side = 1;
            }
            playerNumbers[side][8] = 12;
            playerNumbers[side][11] = 9;
        }
    }

    private void findFixture(int team) {
        // Sets both teams of the fixture holding team; homeSide is true when currentTeam is on
        // side 0.
        for (int match = 0; match < slotCount / 2; match++) {
            if (matchupTeams[0][match] == team || matchupTeams[1][match] == team) {
                selectedTeams[0] = matchupTeams[0][match];
                selectedTeams[1] = matchupTeams[1][match];
                homeSide = false;
                if (selectedTeams[0] == currentTeam) {
                    homeSide = true;
                }
            }
        }
    }

    public final void recordMatchResult(int match) {
        // The score is always stored; the table columns change only while slotCount is 16 or more,
        // the group stage.
        roundScores[0][match] = matchScore[0];
        roundScores[1][match] = matchScore[1];
        if (slotCount >= 16) {
            if (matchScore[0] > matchScore[1]) {
                teamWins[matchupTeams[0][match] - 1]++;
                teamLosses[matchupTeams[1][match] - 1]++;
            } else if (matchScore[0] < matchScore[1]) {
                teamLosses[matchupTeams[0][match] - 1]++;
                teamWins[matchupTeams[1][match] - 1]++;
            } else if (matchScore[0] == matchScore[1]) {
                teamDraws[matchupTeams[0][match] - 1]++;
                teamDraws[matchupTeams[1][match] - 1]++;
            }
            // Goals count for and against both teams, indexed by team number minus 1.
            goalsFor[matchupTeams[0][match] - 1] += matchScore[0];
            goalsFor[matchupTeams[1][match] - 1] += matchScore[1];
            goalsAgainst[matchupTeams[0][match] - 1] += matchScore[1];
            goalsAgainst[matchupTeams[1][match] - 1] += matchScore[0];
        }
    }

    private void startGroupDraw() {
        if (groupSetting == 1) {
            loadGroups(0);
            groupMode = false;
            editingSlot = false;
            tableMode = true;
            formationCol = 0;
            formationRow = 0;
            return;
        }
        loadGroups(2);
        groupMode = false;
        editingSlot = false;
        tableMode = true;
        slotConfirmed = false;
        formationCol = 0;
        formationRow = 0;
    }

    private void confirmCupSetup() {
        // Confirm steps the setup: groupMode runs the draw into tableMode, tableMode moves to the
        // final state, editingSlot confirms the choice and on a second press writes it into the
        // grid cell under the cursor, and the final state starts the cup with selectedTeams[0] as
        // the player's team.
        if (groupMode) {
            startGroupDraw();
            showTeamRating(leagueGrid[0][0]);
            return;
        }
        if (tableMode) {
            groupMode = false;
            tableMode = false;
            editingSlot = false;
            return;
        }
        if (editingSlot) {
            if (!slotConfirmed) {
                slotConfirmed = true;
                return;
            }
            leagueGrid[formationCol][formationRow] = selectedPlayerNumber;
            groupMode = false;
            editingSlot = false;
            tableMode = true;
            slotConfirmed = false;
            formationCol = 0;
            formationRow = 0;
            showTeamRating(leagueGrid[formationCol][formationRow]);
            return;
        }
        if (!groupMode && !tableMode && !editingSlot) {
            currentTeam = selectedTeams[0];
            activeGroup = formationRow + 1;
            startCup();
        }
    }

    private void continueLoadedCup() {
        // Same flow as continueCup but leaves screenMode to its caller, which has already set
        // "ecup".
        checkElimination();
        if (!eliminated) {
            if (!cupWon) {
                // The first confirm after the group stage only switches the view to the bracket.
                if (slotCount < 16 && useFormationView) {
                    useFormationView = false;
                    return;
                }
                menuSection = 3;
                return;
            }
            screenMode = "wcup";
            return;
        }
        screenMode = "lcup";
    }

    // Steps to the next team number (wrapping) that is not yet placed
    // in the league grid.
    private int nextFreeTeam(boolean forward) {
        int step = 0;
        boolean taken;
        do {
            if (forward) {
                step++;
            } else {
                step--;
            }
            // Wrapping: stepping back from 1 lands on teamCount and stepping past teamCount lands
            // on 1; with selectedPlayerNumber 16 going forward, step becomes -15 and team 1 is
            // tried.
            if (selectedPlayerNumber + step < 1) {
                step = teamCount - selectedPlayerNumber;
            }
            if (selectedPlayerNumber + step > teamCount) {
                step = -(selectedPlayerNumber - 1);
            }
            taken = false;
            for (int col = 0; col < 4 && !taken; col++) {
                for (int row = 0; row < 4 && !taken; row++) {
                    if (leagueGrid[row][col] == selectedPlayerNumber + step) {
                        taken = true;
                    }
                }
            }
            // step 0 means the search came all the way round, so the current team is kept.
            if (step == 0) {
                return selectedPlayerNumber;
            }
        } while (taken);
        return selectedPlayerNumber + step;
    }

    private void continueCup() {
        // Like continueLoadedCup, but an ongoing cup moves on to the match options with item 3
        // selected.
        checkElimination();
        if (!eliminated) {
            if (!cupWon) {
                if (slotCount < 16 && useFormationView) {
                    useFormationView = false;
                    return;
                }
                menuSection = 3;
                screenMode = "mopt";
                return;
            }
            screenMode = "wcup";
            return;
        }
        screenMode = "lcup";
    }

    // Gives the previous key of the option just rebound to any other
    // option that used the new key.
    private void resolveKeyConflict(int newKey, int oldKey, int option) {
        // Example: when option 2 is rebound to the key option 4 held, option 4 takes option 2's
        // old key. & is used without short-circuiting.
        if (bindingOne == newKey & option != 1) {
            bindingOne = oldKey;
        }
        if (bindingTwo == newKey & option != 2) {
            bindingTwo = oldKey;
        }
        if (bindingThree == newKey & option != 3) {
            bindingThree = oldKey;
        }
        if (bindingFour == newKey & option != 4) {
            bindingFour = oldKey;
        }
        if (bindingFive == newKey & option != 5) {
            bindingFive = oldKey;
        }
    }

    public final void handleInput() {
        // One pass per call: a pending rebind first, then the exit dialog, then up, down, left,
        // right, confirm and back in that order, each branching on screenMode. Every handled key
        // clears all key state, so later checks in the same pass do not see the same press.
        int pressed = firstHeldKey();
        int previous = 0;
        // While rebinding, the first held key other than 0, -6, the select key's default -7 and
        // the * and # keys (42 and 35) becomes the binding for optionIndex.
        if (isRebinding && pressed != 0 && pressed != -6 && pressed != -7 && pressed != 42 && pressed != 35) {
            if (optionIndex == 1) {
                previous = bindingOne;
                bindingOne = pressed;
            }
            if (optionIndex == 2) {
                previous = bindingTwo;
                bindingTwo = pressed;
            }
            if (optionIndex == 3) {
                previous = bindingThree;
                bindingThree = pressed;
            }
            if (optionIndex == 4) {
                previous = bindingFour;
                bindingFour = pressed;
            }
            if (optionIndex == 5) {
                previous = bindingFive;
                bindingFive = pressed;
            }
            // previous is the key the option had, handed on to any other option now sharing the
            // new key.
            resolveKeyConflict(pressed, previous, optionIndex);
            clearAllKeys();
            isRebinding = false;
            return;
        }
        if (exitDialog) {
            handleExitDialog();
            return;
        }
        if (isUpPressed()) {
            clearAllKeys();
            if (screenMode == "loadcup") {
                loadCupOption = !loadCupOption;
            } else if (screenMode == "mmen") {
                mainMenuIndex--;
                if (mainMenuIndex < 1) {
                    mainMenuIndex = mainMenuCount;
                }
            } else if (screenMode == "sflg") {
                nextTeam();
            } else if (screenMode == "mopt") {
                menuSection--;
                if (friendlyMatch) {
                    if (menuSection < 1) {
                        menuSection = 5;
                    }
                } else {
                    // In a cup match up and down move only between items 3 and 5, skipping item 4
                    // and the friendly-only items 1 and 2.
                    if (menuSection == 4) {
                        menuSection = 3;
                    }
                    if (menuSection < 3) {
                        menuSection = 5;
                    }
                }
            } else if (screenMode == "opt") {
                if (!isRebinding && optionIndex > 0) {
                    optionIndex--;
                }
            } else if (screenMode == "mame") {
                modeIndex--;
                if (modeIndex < 1) {
                    modeIndex = 4;
                }
            } else if (screenMode == "form") {
                movePlayerCursor(true);
                selectedPlayers[selectionPhase] = playerCursor;
            } else if (screenMode == "csfl" && (tableMode || slotConfirmed)) {
                nextTeam();
            }
        }
        if (isDownPressed()) {
            clearAllKeys();
            if (screenMode == "loadcup") {
                loadCupOption = !loadCupOption;
            } else if (screenMode == "mmen") {
                mainMenuIndex++;
                if (mainMenuIndex > mainMenuCount) {
                    mainMenuIndex = 1;
                }
            } else if (screenMode == "sflg") {
                previousTeam();
            } else if (screenMode == "mopt") {
                menuSection++;
                if (friendlyMatch) {
                    if (menuSection > 5) {
                        menuSection = 1;
                    }
                } else {
                    if (menuSection == 4) {
                        menuSection = 5;
                    }
                    if (menuSection > 5) {
                        menuSection = 3;
                    }
                }
            } else if (screenMode == "opt") {
                if (!isRebinding && optionIndex < 5) {
                    optionIndex++;
                }
            } else if (screenMode == "mame") {
                modeIndex++;
                if (modeIndex > 4) {
                    modeIndex = 1;
                }
            } else if (screenMode == "form") {
                movePlayerCursor(false);
                selectedPlayers[selectionPhase] = playerCursor;
            } else if (screenMode == "csfl" && (tableMode || slotConfirmed)) {
                previousTeam();
            }
        }
        if (isLeftPressed()) {
            clearAllKeys();
            if (screenMode == "loadcup") {
                loadCupOption = !loadCupOption;
            } else if (screenMode == "sflg") {
                previousTeam();
            } else if (screenMode == "mopt") {
                adjustOption("left");
            } else if (screenMode == "opt") {
                if (optionIndex == 0) {
                    soundEnabled = !soundEnabled;
                    stopSound(1);
                    playSound(1, 100);
                }
            } else if (screenMode == "form") {
                // Cycles tactics 1..formationCount and reads the new name; side 2 is passed with
                // randomize off, so no positions change.
                if (formationSelect <= 1) {
                    formationSelect = formationCount;
                } else {
                    formationSelect--;
                }
                loadTactic(formationSelect, 2, false);
                formations[teamSide] = formationSelect;
            } else if (screenMode == "csfl") {
                if (groupMode) {
                    if (groupSetting > 1) {
                        groupSetting--;
                    } else {
                        groupSetting = 2;
                    }
                } else if (!tableMode && (!editingSlot || !slotConfirmed)) {
                    if (editingSlot && !slotConfirmed) {
                        selectedPlayerNumber = nextFreeTeam(false);
                    }
                } else {
                    previousTeam();
                }
            } else if (screenMode == "ecup") {
                if (useFormationView) {
                    activeGroup--;
                    if (activeGroup < 1) {
                        activeGroup = 4;
                    }
                    sortGroup(activeGroup);
                } else if (scrollOffset <= -scrollStep) {
                    scrollOffset += scrollStep;
                }
            } else if (screenMode == "mame" && modeIndex == 1) {
                soundEnabled = !soundEnabled;
                stopSound(1);
                playSound(1, 100);
            }
        }
        if (isRightPressed()) {
            clearAllKeys();
            if (screenMode == "loadcup") {
                loadCupOption = !loadCupOption;
            } else if (screenMode == "sflg") {
                nextTeam();
            } else if (screenMode == "mopt") {
                adjustOption("right");
            } else if (screenMode == "opt") {
                if (optionIndex == 0) {
                    soundEnabled = !soundEnabled;
                    stopSound(1);
                    playSound(1, 100);
                }
            } else if (screenMode == "form") {
                if (formationSelect >= formationCount) {
                    formationSelect = 1;
                } else {
                    formationSelect++;
                }
                loadTactic(formationSelect, 2, false);
                formations[teamSide] = formationSelect;
            } else if (screenMode == "csfl") {
                if (groupMode) {
                    if (groupSetting < 2) {
                        groupSetting++;
                    } else {
                        groupSetting = 1;
                    }
                } else if (!tableMode && (!editingSlot || !slotConfirmed)) {
                    if (editingSlot && !slotConfirmed) {
                        selectedPlayerNumber = nextFreeTeam(true);
                    }
                } else {
                    nextTeam();
                }
            } else if (screenMode == "ecup") {
                if (useFormationView) {
                    activeGroup++;
                    if (activeGroup > 4) {
                        activeGroup = 1;
                    }
                    sortGroup(activeGroup);
                } else if (scrollOffset > -(176 - screenWidth)) {
                    scrollOffset -= scrollStep;
                }
            } else if (screenMode == "mame" && modeIndex == 1) {
                soundEnabled = !soundEnabled;
                stopSound(1);
                playSound(1, 100);
            }
        }
        // Confirm accepts the action keys, confirmKey or bindingFive.
        if (isActionPressed() | isKeyDown(confirmKey) | isKeyDown(bindingFive)) {
            clearAllKeys();
            if (screenMode == "loadcup") {
                openRecordStore("SaveGame1");
                // A new cup starts when no save exists or the first option is chosen; otherwise
                // slot 1 is loaded and play continues from it.
                if (readRecord(1) == "null" | loadCupOption) {
                    matchQuit = false;
                    friendlyMatch = false;
                    screenMode = "csfl";
                } else {
                    loadGame(1);
                    screenMode = "ecup";
                    friendlyMatch = false;
                    continueLoadedCup();
                }
                closeStore();
            } else if (screenMode == "mmen") {
                selectMainMenuItem();
            } else if (screenMode == "sflg") {
                confirmTeamSelection();
            } else if (screenMode == "mopt") {
                // Leaving the options loads both squads; in a cup optionA and optionB become 0 in
                // the group stage and 1 in knockout rounds.
                screenMode = "mame";
                modeIndex = 2;
                updateKitImages();
                loadTeam(selectedTeams[0], true);
                loadTeam(selectedTeams[1], false);
                if (!friendlyMatch) {
                    if (slotCount < 16) {
                        optionB = 1;
                        optionA = 1;
                    } else {
                        optionB = 0;
                        optionA = 0;
                    }
                }
            } else if (screenMode == "opt") {
                if (!isRebinding && optionIndex > 0) {
                    isRebinding = true;
                }
            } else if (screenMode == "form") {
                confirmPlayerSelection();
            } else if (screenMode == "csfl") {
                confirmCupSetup();
            } else if (screenMode == "ecup") {
                continueCup();
            } else if (screenMode == "lcup") {
                resetCup();
                screenMode = "mmen";
                needsRefresh = true;
            } else if (screenMode == "wcup") {
                resetCup();
                screenMode = "mmen";
                needsRefresh = true;
            } else if (screenMode == "mame") {
                matchLaunched = true;
            }
        }
        // Back goes up a level or opens the exit dialog, depending on the screen.
        if (isKeyDown(selectKey)) {
            clearAllKeys();
            if (screenMode == "sflg") {
                if (teamSlot > 0) {
                    selectedTeams[teamSlot] = 1;
                    teamSlot--;
                    return;
                }
                selectedTeams[teamSlot] = 1;
                screenMode = "mmen";
                return;
            }
            if (screenMode == "mopt") {
                // Dropped so that the kit sheet is rebuilt for the teams the options open with next.
                images[50] = null;
                if (friendlyMatch) {
                    screenMode = "sflg";
                    return;
                }
                screenMode = "ecup";
                return;
            }
            if (screenMode == "opt") {
                // Bindings are stored as code + 256 in records 1..6, the layout loadKeyBindings
                // reads, and then the sound setting is saved.
                deleteStore("Keys");
                openRecordStore("Keys");
                writeRecord(intToString(bindingOne + 256));
                writeRecord(intToString(bindingTwo + 256));
                writeRecord(intToString(bindingThree + 256));
                writeRecord(intToString(bindingFour + 256));
                writeRecord(intToString(bindingFive + 256));
                writeRecord(intToString(confirmKey + 256));
                closeStore();
                saveSettings();
                screenMode = "mmen";
                needsRefresh = true;
                return;
            }
            if (screenMode == "mame") {
                return;
            }
            if (screenMode == "form") {
                selectionPhase = 0;
                playerCursor = 0;
                screenMode = "mame";
                return;
            }
            if (screenMode == "csfl") {
                // Back in cup setup steps out: groupMode leaves for the main menu, a confirmed
                // slot is unconfirmed, the editing and table states clear the grid and return to
                // groupMode, and the final state goes back to tableMode.
                if (groupMode) {
                    screenMode = "mmen";
                    return;
                }
                if (editingSlot) {
                    if (slotConfirmed) {
                        slotConfirmed = false;
                        return;
                    }
                    clearLeagueGrid();
                    groupMode = true;
                    editingSlot = false;
                    tableMode = false;
                    return;
                }
                if (tableMode) {
                    clearLeagueGrid();
                    groupMode = true;
                    editingSlot = false;
                    tableMode = false;
                    return;
                }
                if (!groupMode && !tableMode && !editingSlot) {
                    groupMode = false;
                    editingSlot = false;
                    tableMode = true;
                    return;
                }
            } else {
                if (screenMode == "ecup") {
                    exitDialog = true;
                    return;
                }
                if (screenMode == "loadcup") {
                    exitDialog = true;
                }
            }
        }
    }

    /**
     * Runs while exitDialog is set. Confirm acts according to screenMode: from "mmen" it sets
     * exitRequested, from "ecup" it resets the cup, and from "mame" it leaves the match. The back
     * key only closes the dialog.
     */
    private void handleExitDialog() {
        if (isActionPressed() | isKeyDown(confirmKey) | isKeyDown(bindingFive)) {
            clearAllKeys();
            exitDialog = false;
            if (screenMode == "mmen") {
                exitRequested = true;
            }
            if (screenMode == "loadcup") {
                screenMode = "mmen";
            } else if (screenMode == "ecup") {
                screenMode = "mmen";
                needsRefresh = true;
                resetCup();
            } else if (screenMode == "mame") {
                // skipNextBack forces a return to the cup with matchQuit set. Otherwise a friendly
                // returns to the main menu, resetting cup state when no match is running, and a
                // cup match returns to the cup screen, flagging matchQuit only when a match was
                // running.
                if (!skipNextBack) {
                    if (friendlyMatch) {
                        screenMode = "mmen";
                        if (!inMatch) {
                            resetCup();
                        }
                        matchQuit = true;
                    } else {
                        screenMode = "ecup";
                        if (inMatch) {
                            matchQuit = true;
                        }
                    }
                    needsRefresh = true;
                } else {
                    screenMode = "ecup";
                    matchQuit = true;
                    needsRefresh = true;
                    skipNextBack = false;
                }
            }
        }
        // Only the select key is cleared here, not every key.
        if (isKeyDown(selectKey)) {
            clearKey(selectKey);
            exitDialog = false;
            skipNextBack = false;
        }
    }

    private void loadGame(int slot) {
        // Shows a loading message, then reads records in the order saveGame wrote them: 1
        // currentTeam, 2 cupStage, 3..18 the grid group by group, 19..114 six 16-entry tables,
        // 115..129 the bracket, 130 slotCount, 131..146 qualified teams, 147..162 fixtures, 163
        // eliminated, 164 cupWon, 165..168 rankOrder and 169 activeGroup.
        frameDue = true;
        clearAllKeys();
        prepareScreen();
        g.setColor(color);
        drawText(centerX, centerY, labels[76] + "...", 0);
        flushFrame();
        int record = 1;
        openRecordStore("SaveGame" + slot);
        currentTeam = parseInt(readRecord(1));
        record++;
        cupStage = parseInt(readRecord(2));
        record++;
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                leagueGrid[row][col] = parseInt(readRecord(record));
                record++;
            }
        }
        for (int k = 0; k < 16; k++) {
            teamWins[k] = parseInt(readRecord(record));
            record++;
        }
        for (int k = 0; k < 16; k++) {
            teamDraws[k] = parseInt(readRecord(record));
            record++;
        }
        for (int k = 0; k < 16; k++) {
            teamLosses[k] = parseInt(readRecord(record));
            record++;
        }
        for (int k = 0; k < 16; k++) {
            goalsFor[k] = parseInt(readRecord(record));
            record++;
        }
        for (int k = 0; k < 16; k++) {
            goalsAgainst[k] = parseInt(readRecord(record));
            record++;
        }
        for (int k = 0; k < 16; k++) {
            teamPoints[k] = parseInt(readRecord(record));
            record++;
        }
        for (int k = 0; k < 15; k++) {
            bracketTeams[k] = parseInt(readRecord(record));
            record++;
        }
        slotCount = parseInt(readRecord(record));
        record++;
        for (int k = 0; k < 16; k++) {
            qualifiedTeams[k] = parseInt(readRecord(record));
            record++;
        }
        for (int match = 0; match < 8; match++) {
            // side is the inner loop, so each fixture's two teams are stored next to each other.
            for (int side = 0; side < 2; side++) {
                matchupTeams[side][match] = parseInt(readRecord(record));
                record++;
            }
        }
        if (readRecord(record).compareTo("true") == 0) {
            eliminated = true;
        } else {
            eliminated = false;
        }
        record++;
        if (readRecord(record).compareTo("true") == 0) {
            cupWon = true;
        } else {
            cupWon = false;
        }
        record++;
        for (int k = 0; k < 4; k++) {
            rankOrder[k] = parseInt(readRecord(record));
            record++;
        }
        activeGroup = parseInt(readRecord(record));
        closeStore();
    }

    public final void paintLoadCup() {
        prepareScreen();
        drawTitle(labels[18]);
        drawSelectionBar();
        // Two items half a turn apart; the wheel eases to 180 for the first option and to 360 for
        // the second.
        int target = 360;
        if (loadCupOption) {
            target = 180;
        }
        if (abs(target - wheelAngle) > 180) {
            // 315 degrees is this wheel's unwrap jump.
            wheelAngle += 315 * sign(target - wheelAngle);
        }
        wheelAngle += target - wheelAngle >> 2;
        wheelAngle += sign(target - wheelAngle);
        for (int item = 1; item <= 2; item++) {
            int angle = (item - 2) * 360 / 2;
            int x = cosDeg(wheelAngle + angle) * imageWidth(4) / 128 - (imageWidth(4) >> 1) + 5;
            int y = sinDeg(wheelAngle + angle) * imageWidth(4) / 170 + centerY;
            if (item == 1) {
                drawText(x, y, labels[79], 1);
            }
            if (item == 2) {
                drawText(x, y, labels[76], 1);
            }
        }
        drawSoftKeys(labels[21], labels[22]);
    }

    private void saveGame(int slot) {
        // Deleting the store first restarts record numbering at 1, which keeps the fixed layout
        // loadGame reads; any change to the order must be made in both methods.
        frameDue = true;
        clearAllKeys();
        prepareScreen();
        g.setColor(color);
        drawText(centerX, centerY, labels[77] + "...", 0);
        flushFrame();
        deleteStore("SaveGame" + slot);
        openRecordStore("SaveGame" + slot);
        writeRecord(intToString(currentTeam));
        writeRecord(intToString(cupStage));
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                writeRecord(intToString(leagueGrid[row][col]));
            }
        }
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(teamWins[k]));
        }
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(teamDraws[k]));
        }
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(teamLosses[k]));
        }
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(goalsFor[k]));
        }
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(goalsAgainst[k]));
        }
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(teamPoints[k]));
        }
        for (int k = 0; k < 15; k++) {
            writeRecord(intToString(bracketTeams[k]));
        }
        writeRecord(intToString(slotCount));
        for (int k = 0; k < 16; k++) {
            writeRecord(intToString(qualifiedTeams[k]));
        }
        for (int match = 0; match < 8; match++) {
            for (int side = 0; side < 2; side++) {
                writeRecord(intToString(matchupTeams[side][match]));
            }
        }
        // Booleans are written as the words true and false; loadGame takes anything but "true" as
        // false.
        if (eliminated) {
            writeRecord("true");
        } else {
            writeRecord("false");
        }
        if (cupWon) {
            writeRecord("true");
        } else {
            writeRecord("false");
        }
        for (int k = 0; k < 4; k++) {
            writeRecord(intToString(rankOrder[k]));
        }
        writeRecord(intToString(activeGroup));
        closeStore();
    }

    private static String intToString(int value) {
        return Integer.toString(value);
    }

    private void adjustOption(String direction) {
        // Left and right on the options wheel: item 3 cycles statIndex 0..5, item 4 cycles
        // difficulty 1..6 in a friendly, items 1 and 2 toggle optionB and optionA in a friendly
        // and force them to 0 otherwise, and item 5 cycles swapMode 1..4 and rebuilds the kit
        // sheet. direction is compared with ==, so callers must pass the literals "left" or
        // "right".
        if (menuSection == 3) {
            if (direction == "left") {
                statIndex--;
                if (statIndex < 0) {
                    statIndex = 5;
                }
            } else {
                statIndex++;
                if (statIndex > 5) {
                    statIndex = 0;
                }
            }
        } else if (menuSection == 4 & friendlyMatch) {
            if (direction == "left") {
                difficulty--;
                if (difficulty < 1) {
                    difficulty = 6;
                }
            } else {
                difficulty++;
                if (difficulty > 6) {
                    difficulty = 1;
                }
            }
        } else {
            if (menuSection == 1) {
                if (!friendlyMatch) {
                    optionB = 0;
                    return;
                }
                optionB = 1 - optionB;
                return;
            }
            if (menuSection == 2) {
                if (!friendlyMatch) {
                    optionA = 0;
                    return;
                }
                optionA = 1 - optionA;
                return;
            }
            if (menuSection == 5) {
                if (direction == "left") {
                    swapMode--;
                    if (swapMode < 1) {
                        swapMode = 4;
                    }
                } else {
                    swapMode++;
                    if (swapMode > 4) {
                        swapMode = 1;
                    }
                }
                refreshKitImages();
            }
        }
    }
}
