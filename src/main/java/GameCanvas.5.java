/*
 * Runs the enter, update, paint and leave events of every screen state of a 128 by 128 MIDP
 * canvas, chosen by state number. Startup goes from state 0, which loads resources one step per
 * update behind the logo, to the splash in 101, the prompt in 2, the loading screen in 62 and the
 * title in 3. It then reaches the sliding menu in 5 and the main menu in 6. Handlers leave a state
 * through replaceStackTop, pushState, pushValue or popState, and read commandStack[stackPointer]
 * as the state on top. Nearly all data sits in static fields shared by every state, so each state
 * relies on what earlier states left there. Input arrives as bits in keyMask, and needsRedraw
 * holds back full repaints until something changes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int checksumW = 716130;
    private static int checksumX = 295480;
    private static int barOffsetY = 77836;
    private static int stageCount = 5;
    private static int bottomBarHeight = 1;
    /**
     * Fill color of the panel behind the banner on the loading screens of levels 40 and 44,
     * painted once loadingStage reaches the minimum stage.
     */
    private static int backgroundColor = 9650972;
    private static int defaultSpeed = 50;
    private static int[][] colorPalettes = {{14342874, 10724259, 5460819}, {3064831, 2274295, 2267630, 2266075, 1143233},
            {9430362, 10015822, 8569924, 40971, 4427342}, {16568686, 16562231, 16098054, 15235400, 12744458},
            {16533252, 16713489, 12460800, 11536899, 5637376}};
    private static int[] columnWidths = {50, 30, 30, 63, 50};
    private static int[] columnHeights = {54, 45, 15, 15, 55};
    private static int[] buttonFrames = {318, 326};
    private static int[] bannerIds = {319, 328};
    private static int[] buttonIds = {321, 332};
    private static int[] frameRangeD = {322, 334};
    private static int[] boundsY = {323, 335};
    private static int[] frameRangeF = {324, 338};
    private static int[] levelIndices = {0, 4, 5, 6};
    /**
     * Only its length is read here: it seeds cardSelection[0][1] when the character select state
     * first builds cardSelection.
     */
    private static String[] itemNames;
    static byte[] dataBlockA;
    static byte[] buffer;
    static short[] shortTable;
    static byte[] dataBlockC;
    private static String[] labelTable3 = null;
    static String[] displayNames = null;
    private static String[] menuTable2;
    private static String[] namePartsB;
    /**
     * Indexed by a slot worked out as 11 or 21 from counters[0]. Name entry stores inputCase there
     * and character select reads it back for the sprite's alternate flag; state 53 reads it by
     * item id instead.
     */
    static byte[] dataBlockD;
    static byte[][] dataArrays;
    static byte[][] dataArraysB;
    static byte[][] dataArraysC;
    static byte[][] cardStats;
    static byte[] dataBlockE;
    private static byte[][] cardTemplates;
    private static int frameCounter = 0;
    private static int savedCount = 0;
    private static int elapsedTicks;
    public static boolean animationDone;
    private static byte[] colorIndexes = {2, 6, 3, 5, 4};
    /**
     * Graphics that every paint event draws on. A clip set by one screen, such as the footer strip
     * from y 106 with height 11, stays until resetClip or setClip is called again.
     */
    static Graphics screenGraphics;
    static int[] baseTable2;
    static int[] countTable;
    /**
     * Rebuilt by states 20, 22, 23 and 53 and recolored from buildSpriteImage. States 5 and 6 and
     * the leave event of the loading state set it to null, and state 24 draws through its painter,
     * so it relies on an earlier state having built it.
     */
    private static Sprite backButton;
    private static Sprite enemySprite;
    private static Sprite bulletSprite;
    public static boolean isPaused;
    private static Thread gameThread;
    /**
     * Loaded at startup step 6 together with its glyph data; state 58 drops it along with the
     * other shared painters.
     */
    static TextPainter fontRegular;
    private static TextPainter fontSmall;
    static TextPainter fontLarge;
    static TextPainter fontBody;
    static TextPainter smallFont;
    static TextPainter fontBody2;
    private static TextPainter fontBody3;
    static TextPainter iconFrames;
    private static TextPainter splashSprite;
    /**
     * Loaded at startup step 5 only when it is still null.
     */
    static TextPainter menuFont;
    private static TextPainter dialogLayer;
    static TextPainter doorLayer;
    static TextPainter banner;
    static TextPainter arrowSheet;
    static TextPainter spriteSheet;
    private static TextPainter characterSheet;
    /**
     * Created on entering state 0, drawn centered while the logo shows, and released when the
     * state is left.
     */
    private static Image logoImage;
    /**
     * Reference time for the three-second minimum. State 0 sets it to -1 so that its first update
     * stamps the time; state 101 stamps it on entry.
     */
    public static long startTime;
    /**
     * State 40 calls its update() on each paint. Once that returns something other than -1, it is
     * released and set to null.
     */
    static GameData loader;
    /**
     * Created fresh on entering state 43; state 44 asks its update() for the next state on each
     * paint.
     */
    static PlayerData currentUnit;
    /**
     * counters[0] is switched between 0 and 2 on the name entry screen, and a value of 2 or more
     * selects slot 21 and the alternate portrait. State 51 copies five option values into the
     * start of the array.
     */
    static int[] counters;
    private static String[][] menuLabels;
    /**
     * flags[0] is set by the prompt in state 2, 0 for the 0x40000 bit and 1 otherwise. States 3
     * and 5 call playSound(0, false) only while it is 0.
     */
    static int[] flags;
    private static String[][] gameLabels;
    /**
     * Set to the name slot (11 or 21) when a name is confirmed, and to itemIds[selectedSlot]
     * before a bracket match starts.
     */
    public static int pageIndex;
    /**
     * These eight values are filled from itemIds and pairs just before initState in state 57.
     * pendingChoiceB and lastSelection1/2 come from the opponent's entry, and cursorDx through
     * fromY from the two paired entries used in the active layout.
     */
    public static int pendingChoiceB;
    public static int lastSelection1;
    public static int lastSelection2;
    public static int cursorDx;
    public static int cursorDy;
    public static int cursorRow;
    public static int cursorCol;
    public static int fromX;
    public static int fromY;
    private static int animTick;
    private static byte[] inputBuffer2;
    private static final Random random;
    private static int phase;
    /**
     * Read modulo 6 and modulo 12 to blink text, for example three visible frames out of every
     * six.
     */
    static int frameCounter2;
    private static int levelCount;
    private static int dealCounter;
    private static int menuStateN;
    /**
     * Step counter during startup: state 0 runs the step named by loadIndex and then increments
     * it. State 101 resets it to 0 and reuses it to count updates.
     */
    private static int loadIndex;
    /**
     * Set by state 3 when it has already started sound 0, so that state 5 skips starting it again;
     * state 5 clears it.
     */
    private static boolean redrawPending;
    private static boolean exitRequested;
    /**
     * Stack of state numbers, with commandStack[stackPointer] as the state on top. States 11, 40
     * and 44 compare it with their next state before replacing it.
     */
    private static int[] commandStack;
    private static int stackPointer;
    /**
     * Compared with a minimum stage on the loading screen; level 40 chooses its tip while this is
     * 0.
     */
    static int loadingStage;
    /**
     * When it is set and state 11 finishes onto state 6, sound 0 starts once and the flag is
     * cleared.
     */
    private static boolean flagPending;
    /**
     * Picks the loader that state 11 runs (23, 40, 44 or the default) and is also the state that
     * state 11 replaces itself with when loading ends.
     */
    static int currentLevel;
    /**
     * Progress from the most recent loadStep, capped at 100 for drawing. A value of -1 marks the
     * end of loading.
     */
    private static int lastScore;
    /**
     * Set while level 23 loads and cleared once progress reaches 28; the default loader and state
     * 100 also clear it.
     */
    private static boolean allowInput;
    /**
     * While set, the loading paint draws only the bar. State 58 sets it and leaving state 11
     * clears it.
     */
    private static boolean showingResult;
    /**
     * Makes state 11 finish on the second update that sees -1 rather than on the first.
     */
    static boolean sceneChanged;
    /**
     * Chosen at random on the loading screen and kept here, so that later repaints show the same
     * tip.
     */
    private static int tipIndex;
    /**
     * Layer drawn into backBuffer and then dropped by state 3 or state 4. State 4 checks it for
     * null first; state 3 does not.
     */
    private static TextPainter tempLayer;
    private static boolean clearTemp;
    /**
     * Bit set of the keys for this update. Handlers test it against masks that share bits, so for
     * example 0x10020 and 0x50020 both match when only 0x20 is set.
     */
    static int keyMask;
    private static int currentPoints;
    /**
     * A non-null entry makes the startup loader skip reloading the matching string table.
     */
    private static byte[][] stageData;
    private static short[][] animFrames;
    /**
     * Text tables by index. States 9 and 11 read rows 1 and 3 directly and check for null where a
     * table may not be loaded yet.
     */
    static String[][] labelTable;
    private static int cursorY;
    private static int cursorDir;
    private static int countdownPhase;
    private static int displayedValue;
    private static int lastListAction;
    private static int columnCount;
    private static int dragIndex;
    static boolean active;
    private static int pageCount2;
    /**
     * State 42 runs the result screens in mode 0 and the level editor in mode 1.
     */
    private static int currentMode;
    /**
     * Image that state 3 paints full screen and that tempLayer is drawn into.
     */
    private static Image backBuffer;
    static TextPainter backgroundSprite;
    /**
     * One row per slot; the row length is the number of choices that backgroundBytes[slot] cycles
     * through on screen 34.
     */
    private static int[][] cardVariants;
    /**
     * Current choice per slot. It is passed with baseTable2 to buildSpriteImage each time a
     * character sprite is recolored.
     */
    private static byte[] backgroundBytes;
    private static int[][] layoutOffsets;
    private static int[] cellOffsets;
    /**
     * On screen 34, selectedItem indexes this array to find the slot being edited.
     */
    private static int[] menuSlots;
    /**
     * At step 3 state 41 runs the shake; any other step pops right away.
     */
    private static int battleStep;
    /**
     * captainIndex and jitterY get new random offsets on every shake update.
     */
    private static int captainIndex;
    private static int jitterY;
    private static boolean shakeDone;
    private static int columnCount2;
    private static int menuTop;
    /**
     * Counts shake updates; at 5 the shake stops.
     */
    private static int shakeCount;
    /**
     * actionTable[animIndex][animValue] is the card id under the shop cursor.
     */
    private static byte[][] actionTable;
    /**
     * Ten values per card id; entry 7 is compared with calcBars(bankroll) when buying.
     */
    private static short[] cardInfo;
    private static int animCycle;
    private static int animIndex;
    private static int animValue;
    static boolean actionTaken;
    private static String playerName;
    /**
     * Either 0 or 1, flipped in name entry field 1. A value of 0 sets a sprite's alternate flag.
     */
    static byte inputCase;
    private static int bonusCounter;
    private static int bankroll;
    private static short[] rangeTable;
    private static short[] rangeTableB;
    /**
     * Two counters; the side is chosen from currentCardId when the last bracket step ends with
     * actionTaken.
     */
    private static byte[] keys;
    /**
     * Flag per card id, set to 1 after refreshCard; id 0 is never set.
     */
    private static byte[] extra;
    /**
     * playerName plus the multi-tap character still waiting to be committed.
     */
    private static String inputBuffer;
    /**
     * editIndex is the last digit pressed, charRotation the position within that digit's group,
     * and charTimeout the number of updates left before the pending character commits.
     */
    private static int editIndex;
    private static int charRotation;
    private static int charTimeout;
    /**
     * Characters for each keypad digit, indexed by digit and then by rotation.
     */
    private static char[][] charGroups;
    /**
     * Name entry field: 0 switches counters[0], 1 flips inputCase, 2 types the name.
     */
    private static int inputField;
    private static byte[][] cardSelection;
    private static int[] blinkFlags;
    /**
     * Gates the keys of state 57 and its soft labels; cleared on entry.
     */
    private static boolean dirty;
    private static int drawnLength;
    /**
     * Marks per bracket round, cleared in pairs at bracketShift and its paired index.
     */
    private static byte[][] bracketRows;
    /**
     * Portraits indexed by bytePack field 5, plus 1 for the alternate portrait.
     */
    private static TextPainter[] portraitArray;
    /**
     * Its sign gives the outcome of the last bracket step: positive won, negative lost, 0 none.
     */
    private static int focusIndex;
    private static int selectedSlot;
    private static int[] itemIds;
    /**
     * Two bytes per bracket entry, copied into the selection and cursor fields before a match.
     */
    private static byte[][] pairs;
    private static int currentStep;
    private static int endLevel;
    /**
     * Steps per page of the bracket; with endLevel it decides when the portrait is shown.
     */
    private static int perPage;
    private static int currentCardId;
    /**
     * Flattened table read with a stride of 11 per card id.
     */
    private static byte[] bytePack;
    /**
     * Page shown by state 9, running from 0 to menuCount - 1.
     */
    private static int menuIndexOut;
    private static int menuCount;
    /**
     * Text of the first page of state 9, built once and cleared when that state is left.
     */
    private static String titleText;
    private static String nameText;
    /**
     * Paged text for state 10: slot 0 is null and page k sits at k + 1.
     */
    private static String[] linePages;
    /**
     * Shared highlight index; each screen wraps, clamps or resets it in its own way.
     */
    private static int selectedItem;
    private static int[] menuItemIds;
    /**
     * Sub-screen inside states 10, 23, 24 and 42 that decides which key and paint branch runs.
     */
    private static int screenId;
    /**
     * Full repaints happen only while this is set; most paths clear it after drawing.
     */
    private static boolean needsRedraw;
    /**
     * Values 5 and 6 choose the path after the options list; 7 changes the tip pool for level 40.
     */
    static int difficulty2;
    /**
     * Current x column of each sliding entry in state 5.
     */
    private static int[] menuXs;
    /**
     * Selected option index per row of state 51; it wraps within optionNames[row].length.
     */
    private static int[] itemValues;
    private static String[][] optionNames;
    private static boolean confirmFlag;
    /**
     * Set to -1 only around one wrapped draw in state 9, then put back to 0.
     */
    static int textAlign;
    static String[][] messages;
    static TextPainter confirmSprite;
    /**
     * Per-entry level values, edited in state 42 and kept between 1 and 6.
     */
    private static byte[] levels;

    /**
     * Runs one lifecycle event of a screen state: 0 enters it, 1 updates it,
     * 2 paints it and 3 leaves it.
     */
    private static void handleStateEvent(int state, int event) {
        // The outer switch chooses the state and each case then tests the event; an event a state
        // has no branch for does nothing, and so does a state missing from the switch.
        switch (state) {
            case 0:
                if (event == 0) {
                    // beginBatch here is paired with endBatch in this state's leave event.
                    TextPainter.clearCache();
                    TextPainter.beginBatch();
                    try {
                        // A missing or unreadable logo is swallowed by the empty catch, so startup
                        // carries on.
                        logoImage = Image.createImage("/logo.png");
                    } catch (Exception e4) {
                    }
                    // -1 defers the timestamp to the first update, so the three seconds count from
                    // that update and not from entry.
                    startTime = -1L;
                    setScreen(-1);
                    return;
                } else if (event == 1) {
                    if (startTime == -1L) {
                        startTime = System.currentTimeMillis();
                    }
                    int n = 0;
                    // resources are loaded one step per update while the logo is shown
                    if (loadIndex == 1) {
                        // hasRecord guards each syncRecord, so a first run without stored records
                        // skips these steps.
                        if (hasRecord(2)) {
                            syncRecord(false, 2);
                        }
                    } else if (loadIndex == 2) {
                        if (hasRecord(15)) {
                            syncRecord(false, 15);
                        }
                    } else if (loadIndex == 3) {
                        // Step 3 opens the /it pack and leaves it open. Step 4 reads entry 5 from
                        // the same pack and closes it, so the two steps have to stay next to each
                        // other.
                        loadPack("/it", false);
                        byte[] valueBytes = readEntry(3, false, null);
                        byte[] headerBytes = readEntry(4, false, null);
                        int[][] packed;
                        // The int table is flattened and converted to bytes. Later code reads
                        // bytePack[currentCardId * 11 + 5] and + 6, so each card's record spans 11
                        // values.
                        bytePack = (byte[]) convertArray((Object) flatten((Object) (packed = (int[][]) readArray(2, 3, 0, 2, headerBytes, valueBytes))), 0);
                        // The casts show how readArray is called: the first argument matches the
                        // array depth (1 to 4) and the fourth the element type, 0 for byte, 1 for
                        // short and 2 for int. In every call the second argument is three more
                        // than the third.
                        shortTable = (short[]) readArray(1, 377, 374, 1, headerBytes, valueBytes);
                        dataBlockC = (byte[]) readArray(1, 388, 385, 0, headerBytes, valueBytes);
                        buffer = (byte[]) readArray(1, 399, 396, 0, headerBytes, valueBytes);
                        dataBlockA = (byte[]) readArray(1, 410, 407, 0, headerBytes, valueBytes);
                        readArray(1, 421, 418, 0, headerBytes, valueBytes);
                        dataBlockD = (byte[]) readArray(1, 432, 429, 0, headerBytes, valueBytes);
                        dataArrays = (byte[][]) readArray(2, 443, 440, 0, headerBytes, valueBytes);
                        dataArraysB = (byte[][]) readArray(2, 622, 619, 0, headerBytes, valueBytes);
                        dataArraysC = (byte[][]) readArray(2, 801, 798, 0, headerBytes, valueBytes);
                        cardStats = (byte[][]) readArray(2, 828, 825, 0, headerBytes, valueBytes);
                        dataBlockE = (byte[]) readArray(1, 855, 852, 0, headerBytes, valueBytes);
                        cardTemplates = (byte[][]) readArray(2, 866, 863, 0, headerBytes, valueBytes);
                        cardVariants = (int[][]) readArray(2, 893, 890, 2, headerBytes, valueBytes);
                        rangeTable = (short[]) readArray(1, 979, 976, 1, headerBytes, valueBytes);
                        rangeTableB = (short[]) readArray(1, 990, 987, 1, headerBytes, valueBytes);
                        GameTables.table1001 = (byte[]) readArray(1, 1001, 998, 0, headerBytes, valueBytes);
                        GameTables.table1012 = (int[]) readArray(1, 1012, 1009, 2, headerBytes, valueBytes);
                        GameTables.table1023 = (short[]) readArray(1, 1023, 1020, 1, headerBytes, valueBytes);
                        GameTables.table1034 = (short[]) readArray(1, 1034, 1031, 1, headerBytes, valueBytes);
                        GameTables.table1045 = (byte[]) readArray(1, 1045, 1042, 0, headerBytes, valueBytes);
                        GameTables.table1056 = (int[]) readArray(1, 1056, 1053, 2, headerBytes, valueBytes);
                        GameTables.table1067 = (short[]) readArray(1, 1067, 1064, 1, headerBytes, valueBytes);
                        GameTables.table1078 = (short[]) readArray(1, 1078, 1075, 1, headerBytes, valueBytes);
                        GameTables.table1089 = (int[]) readArray(1, 1089, 1086, 2, headerBytes, valueBytes);
                        GameTables.table1100 = (short[]) readArray(1, 1100, 1097, 1, headerBytes, valueBytes);
                        GameTables.table1111 = (short[]) readArray(1, 1111, 1108, 1, headerBytes, valueBytes);
                        GameTables.table1122 = (byte[]) readArray(1, 1122, 1119, 0, headerBytes, valueBytes);
                        GameTables.table1133 = (byte[]) readArray(1, 1133, 1130, 0, headerBytes, valueBytes);
                        GameTables.table1144 = (byte[]) readArray(1, 1144, 1141, 0, headerBytes, valueBytes);
                        GameTables.table1155 = (byte[]) readArray(1, 1155, 1152, 0, headerBytes, valueBytes);
                        GameTables.table1166 = (byte[]) readArray(1, 1166, 1163, 0, headerBytes, valueBytes);
                        GameTables.table1177 = (byte[]) readArray(1, 1177, 1174, 0, headerBytes, valueBytes);
                        readArray(1, 1188, 1185, 0, headerBytes, valueBytes);
                        GameTables.table1199 = (short[]) readArray(1, 1199, 1196, 1, headerBytes, valueBytes);
                        GameTables.table1210 = (short[]) readArray(1, 1210, 1207, 1, headerBytes, valueBytes);
                        GameTables.table1221 = (short[]) readArray(1, 1221, 1218, 1, headerBytes, valueBytes);
                        GameTables.table1232 = (byte[][]) readArray(2, 1232, 1229, 0, headerBytes, valueBytes);
                        GameTables.table1275 = (short[]) readArray(1, 1275, 1272, 1, headerBytes, valueBytes);
                        GameTables.table1286 = (short[]) readArray(1, 1286, 1283, 1, headerBytes, valueBytes);
                        GameTables.table1297 = (short[]) readArray(1, 1297, 1294, 1, headerBytes, valueBytes);
                        GameTables.table1308 = (short[]) readArray(1, 1308, 1305, 1, headerBytes, valueBytes);
                        GameTables.table1319 = (short[]) readArray(1, 1319, 1316, 1, headerBytes, valueBytes);
                        GameTables.table1330 = (byte[][]) readArray(2, 1330, 1327, 0, headerBytes, valueBytes);
                        GameTables.table1413 = (byte[][]) readArray(2, 1413, 1410, 0, headerBytes, valueBytes);
                        GameTables.table1496 = (byte[][]) readArray(2, 1496, 1493, 0, headerBytes, valueBytes);
                        GameTables.table1531 = (byte[]) readArray(1, 1531, 1528, 0, headerBytes, valueBytes);
                        GameTables.table1542 = (byte[][][][]) readArray(4, 1542, 1539, 0, headerBytes, valueBytes);
                        GameTables.table2185 = (short[][]) readArray(2, 2185, 2182, 1, headerBytes, valueBytes);
                        GameTables.table2220 = (byte[][]) readArray(2, 2220, 2217, 0, headerBytes, valueBytes);
                        GameTables.table2255 = (byte[][]) readArray(2, 2255, 2252, 0, headerBytes, valueBytes);
                        GameTables.table2334 = (byte[][][]) readArray(3, 2334, 2331, 0, headerBytes, valueBytes);
                        GameData.table2465 = (byte[][]) readArray(2, 2465, 2462, 0, headerBytes, valueBytes);
                        GameData.table2508 = (byte[]) readArray(1, 2508, 2505, 0, headerBytes, valueBytes);
                    } else if (loadIndex == 4) {
                        // Still inside the pack opened at step 3, which is closed right after this
                        // read.
                        GameData2.load(readEntry(5, false, null));
                        closePack();
                    } else if (loadIndex == 5) {
                        // Step 5 opens and closes its own pack, and loads menuFont only if it is
                        // still null.
                        loadPack("/d1", false);
                        if (menuFont == null) {
                            menuFont = loadResource((String) null, false, 0, false, 2);
                        }
                        closePack();
                    }
                    // Step 6 starts a new if chain. The glyph data is read from the /ft resource
                    // just loaded, and prepareGlyphs runs after glyphData is assigned.
                    if (loadIndex == 6) {
                        (fontRegular = loadResource("/ft", true, 2, false, 3)).setup(0, 0, -1, -1);
                        fontRegular.glyphData = readEntry(0, true, null);
                        fontRegular.prepareGlyphs();
                        // lastScore returns to -1 here, before any loading screen uses it.
                        lastScore = -1;
                    } else if (loadIndex == 7) {
                        // Step 7 opens /st and does not close it. Step 8 reads entries 2 and 3
                        // from that pack and closes it, whether or not either table was loaded.
                        loadPack("/st", false);
                        if (stageData[0] == null) {
                            loadStringTable(0, readEntry(0, false, null), readEntry(1, false, null));
                            menuTable2 = getStringRange(0, 48, 62);
                            namePartsB = getStringRange(0, 63, 77);
                        }
                    } else if (loadIndex == 8) {
                        if (stageData[1] == null) {
                            loadStringTable(1, readEntry(2, false, null), readEntry(3, false, null));
                            loadStrings();
                        }
                        closePack();
                    }
                    // A collection runs after every step, including steps that load nothing.
                    System.gc();
                    // The state moves on only once all eight steps are done and 3000 ms have
                    // passed. A fast load keeps the logo up while loadIndex keeps climbing; on a
                    // slow device the time test is already met when step 8 ends.
                    if (++loadIndex > 8 && System.currentTimeMillis() - startTime >= 3000L) {
                        replaceStackTop(101);
                    }
                    return;
                } else if (event == 2) {
                    if (needsRedraw) {
                        // Fills the screen white, then draws the logo with anchor 3 (HCENTER |
                        // VCENTER) so it is centered on 64, 64. Clearing needsRedraw stops the
                        // repaint until it is requested again.
                        fillColorRectAt(screenGraphics, 16777215, 0, 0, 128, 128);
                        screenGraphics.drawImage(logoImage, 64, 64, 3);
                        needsRedraw = false;
                    }
                    return;
                } else if (event == 3) {
                    // Drops the logo and ends the batch that entry began.
                    logoImage = null;
                    TextPainter.endBatch();
                    System.gc();
                    return;
                }
                return;
            case 2:
                if (event == 1) {
                    // Either bit of 0x60000 answers the prompt. The 0x40000 test wins if both are
                    // set and stores 0; 0x20000 alone stores 1. State 62 follows.
                    if ((keyMask & 0x60000) != 0x0) {
                        flags[0] = (((keyMask & 0x40000) != 0x0) ? 0 : 1);
                        replaceStackTop(62);
                    }
                    return;
                } else if (event == 2) {
                    if (needsRedraw) {
                        fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                        paintColorRect(screenGraphics, 2493697, 0, 34, 128, 60);
                        fontRegular.drawString(screenGraphics, getText(1, 1), 64, 64, 3);
                        menuFont.drawFrame(screenGraphics, 0, 0, 117, 0);
                        fontRegular.drawString(screenGraphics, getText(0, 13), 1, 127, 36);
                        fontRegular.drawString(screenGraphics, getText(0, 14), 127, 127, 40);
                    }
                    return;
                } else if (event == 3) {
                    // On leaving, the screen is cleared and an empty bar is drawn, so the loading
                    // state that follows starts from zero.
                    fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                    drawProgressBar(104, 128, 0);
                    return;
                }
                return;
            case 3:
                if (event == 0) {
                    // While flags[0] is 0 the title restarts sound 0 and sets redrawPending, so
                    // that state 5 does not start it a second time.
                    if (flags[0] == 0) {
                        stopCurrentSound();
                        playSound(0, false);
                        redrawPending = true;
                    }
                    return;
                } else if (event == 1) {
                    // tempLayer is drawn once with palette 1 into backBuffer and then dropped.
                    // Unlike state 4, this branch does not check it for null.
                    if ((keyMask & 0x10020) != 0x0) {
                        TextPainter.clearCache();
                        TextPainter.beginBatch();
                        tempLayer.setPalette(1);
                        tempLayer.drawFrame(backBuffer.getGraphics(), 0, 0, 0, 0);
                        tempLayer = null;
                        TextPainter.endBatch();
                        replaceStackTop(5);
                    }
                    return;
                } else if (event == 2) {
                    resetClip(screenGraphics, 0, 0, 128, 128);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    fillColorRectAt(screenGraphics, 9313799, 0, 20, 128, 12);
                    // The prompt shows on three frames of every six.
                    if (frameCounter2 % 6 < 3) {
                        fontRegular.setPalette(0);
                        fontRegular.drawString(screenGraphics, getText(0, 16), 64, 26, 3);
                    }
                    smallFont.setPalette(0);
                    smallFont.drawString(screenGraphics, getText(1, 294), 64, 126, 33);
                    return;
                }
                return;
            case 4:
                if (event == 0) {
                    clearTemp = true;
                    // tempLayer is baked into backBuffer only when both exist, and control goes
                    // straight on to state 5.
                    if (tempLayer != null && backBuffer != null) {
                        tempLayer.drawFrame(backBuffer.getGraphics(), 0, 0, 0, 0);
                        tempLayer = null;
                    }
                    setScreen(5);
                    return;
                }
                return;
            case 5:
                if (event == 0) {
                    // menuXs is created only once, with start columns 128, 138, 148 and 158. Later
                    // entries keep the resting columns from the previous slide, so the slide check
                    // passes on the first paint.
                    if (menuXs == null) {
                        menuXs = new int[4];
                        for (int i = 0; i < 4; ++i) {
                            menuXs[i] = 128 + i * 10;
                        }
                    }
                    resetCounters();
                    enemySprite = null;
                    backButton = null;
                    resetToMenu(1);
                    // Sound 0 starts here unless state 3 already started it, as recorded in
                    // redrawPending. The flag is then cleared for the next entry.
                    if (!redrawPending && flags[0] == 0) {
                        playSound(0, false);
                    }
                    redrawPending = false;
                    return;
                } else if (event == 2) {
                    drawTitleMessage((String) null, -1, -1);
                    banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                    menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
                    banner.drawFrame(screenGraphics, 1, 0, 73, 0);
                    fontSmall.paintString(screenGraphics, getText(0, 94), 37, 4, 0);
                    banner.drawFrame(screenGraphics, 6, 0, 0, 0);
                    menuFont.setPalette(1);
                    // At most four entries are drawn and animated.
                    int visible = 4 < menuItemIds.length ? 4 : menuItemIds.length;
                    // menu entries slide in from the right until they reach their resting column
                    for (int i = 0; i < visible; ++i) {
                        int y = 39 + i * 13;
                        banner.drawFrame(screenGraphics, 2, menuXs[i], y, 0);
                        fontSmall.drawString(screenGraphics, getText(1, menuItemIds[i]), menuXs[i] + 10, y + 5, 20);
                        // Each paint moves a row 35 pixels left and clamps it at 20 + 8 * i, which
                        // is what 20 - i * -8 evaluates to. Row 0 is stored as 93, 58, 23 and then
                        // clamped to 20; row 3 as 123, 88, 53 and then clamped to 44. After the
                        // fourth paint every row is at rest.
                        menuXs[i] -= 35;
                        if (menuXs[i] <= 20 - i * -8) {
                            menuXs[i] = 20 - i * -8;
                        }
                    }
                    // The last visible row starts furthest to the right, so once it is at rest all
                    // rows are, and state 6 takes over.
                    if (menuXs[visible - 1] <= 20 - (visible - 1) * -8) {
                        replaceStackTop(6);
                    }
                    return;
                } else {
                    return;
                }
            case 6:
                if (event == 0) {
                    clearTemp = true;
                    resetCounters();
                    enemySprite = null;
                    backButton = null;
                    resetToMenu(1);
                    actionTaken = false;
                    return;
                } else if (event == 2) {
                    paintScreen();
                    return;
                } else if (event == 1) {
                    // actionTaken is cleared both after handleInput and after the
                    // advanceCheatCode(10) check, so no value set during this update survives it.
                    // showIntroOnce runs when the check returns true.
                    handleInput();
                    actionTaken = false;
                    if (advanceCheatCode(10)) {
                        showIntroOnce();
                    }
                    actionTaken = false;
                    return;
                } else {
                    return;
                }
            case 8:
                if (event == 1) {
                    handleInput();
                    return;
                } else if (event == 2) {
                    paintScreen();
                    return;
                } else {
                    return;
                }
            case 9:
                if (event == 0) {
                    return;
                }
                if (event == 2) {
                    // This state reads its keys in the paint event. The 0x20000 bit goes back to
                    // state 6 and clears menuIndexOut and titleText, so the next visit rebuilds
                    // the first page.
                    if ((keyMask & 0x20000) != 0x0) {
                        replaceStackTop(6);
                        menuIndexOut = 0;
                        titleText = null;
                        resetClip(screenGraphics, 0, 0, 128, 128);
                        return;
                    }
                    // 0x40000 moves forward one page and stops on the last; no key moves back.
                    if ((keyMask & 0x40000) != 0x0 && menuIndexOut < menuCount - 1) {
                        ++menuIndexOut;
                    }
                    // The first page is built once from table 1 entries 270 and 286, the optional
                    // nameText and entry 271, upper-cased and joined with '^' and '^^'. menuCount
                    // is set to 15, so pages run 0 to 14 and page n > 0 shows labelTable[1][271 +
                    // n], up to 285.
                    if (menuIndexOut == 0 && titleText == null) {
                        menuCount = 15;
                        titleText = labelTable[1][270].toUpperCase();
                        titleText = titleText + "^" + labelTable[1][286].toUpperCase();
                        if (nameText != null) {
                            titleText = titleText + ("  " + nameText).toUpperCase();
                        }
                        titleText = titleText + "^^" + labelTable[1][271].toUpperCase();
                    }
                    resetClip(screenGraphics, 0, 0, 128, 128);
                    // The third argument drops from 11 to -1 on the last page, where 0x40000 no
                    // longer moves forward.
                    if (menuIndexOut + 1 >= menuCount) {
                        drawTitleMessage(labelTable[1][13], 10, -1);
                    } else {
                        drawTitleMessage(labelTable[1][13], 10, 11);
                    }
                    fillColorRect(16776960, 2, 11, 124, 106);
                    fillColorRect(2518340, 3, 12, 122, 104);
                    // textAlign is -1 only for this wrapped draw and goes back to 0 right after
                    // it.
                    textAlign = -1;
                    smallFont.drawWrapped(screenGraphics,
                            (menuIndexOut == 0) ? titleText : labelTable[1][271 + menuIndexOut],
                            64, 64, 3, 120);
                    textAlign = 0;
                    return;
                } else {
                    return;
                }
            case 10:
                if (event == 0) {
                    return;
                }
                if (event == 1) {
                    // screenId 12 is the list of entries; any other screenId shows the paged text
                    // built when an entry was chosen.
                    if (screenId == 12) {
                        if ((keyMask & 0x20000) != 0x0) {
                            popState();
                            popValue();
                            return;
                        }
                        if ((keyMask & 0x4004) != 0x0) {
                            // Up and down wrap: up from 0 goes to the last entry and down from the
                            // last goes to 0. resetMenuOffsets runs after each move.
                            selectedItem = selectedItem - 1 < 0 ? (menuItemIds.length - 1)
                                    : (selectedItem - 1);
                            resetMenuOffsets();
                            return;
                        }
                        if ((keyMask & 0x8100) != 0x0) {
                            selectedItem = selectedItem + 1 >= menuItemIds.length ? 0 : (selectedItem + 1);
                            resetMenuOffsets();
                            return;
                        }
                        if ((keyMask & 0x50020) != 0x0) {
                            // pushState runs first, and the text is then read from menuItemIds[1]
                            // as it stands after that call.
                            pushState(13 + selectedItem);
                            if (menuItemIds != null && menuItemIds.length > 1) {
                                String text = getText(1, menuItemIds[1]);
                                fontBody2.wrapText(text, 113);
                                // split the wrapped lines into pages that fit the text box
                                int linesPerPage = 56 / (fontBody2.getLineHeight() + 8);
                                int pageTotal = TextPainter.lineCount / linesPerPage
                                        + (TextPainter.lineCount % linesPerPage == 0 ? 0 : 1);
                                // Slot 0 stays null and page k is stored at k + 1, so
                                // linePages.length - 1 is the page count that the key and paint
                                // code use.
                                linePages = new String[pageTotal + 1];
                                linePages[0] = null;
                                for (int page = 0; page < pageTotal; ++page) {
                                    int firstLine = page * linesPerPage;
                                    int lastLine;
                                    if ((lastLine = (page + 1) * linesPerPage - 1) > TextPainter.lineCount - 1) {
                                        lastLine = TextPainter.lineCount - 1;
                                    }
                                    // lineBreaks holds a start and an end offset for each line, at
                                    // 2 * line and 2 * line + 1. On the third page of the 10-line
                                    // example, firstLine is 8 and lastLine is clamped from 11 to
                                    // 9, so the text runs from lineBreaks[16] to lineBreaks[19].
                                    linePages[page + 1] = text.substring(TextPainter.lineBreaks[firstLine << 1],
                                            TextPainter.lineBreaks[(lastLine << 1) + 1]);
                                }
                                return;
                            }
                        }
                    } else {
                        if ((keyMask & 0x20000) != 0x0) {
                            // Back leaves the text and resets paging, so the next entry opens on
                            // its first page.
                            popState();
                            linePages = null;
                            selectedItem = 0;
                            return;
                        }
                        // Here selectedItem is the page index; it stops at pageTotal - 1, which
                        // equals linePages.length - 2.
                        if ((keyMask & 0x40000) != 0x0 && selectedItem < linePages.length - 2) {
                            ++selectedItem;
                        }
                    }
                    return;
                }
                if (event == 2) {
                    if (screenId == 12) {
                        if (needsRedraw) {
                            drawTitleMessage((String) null, 10, 11);
                            banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                            menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
                            // Rows are spaced by the height of frame 94 plus 2 pixels; the
                            // selected row uses frame 95.
                            int rowHeight = banner.getFrameHeight(94);
                            for (int row = 0; row < menuItemIds.length; ++row) {
                                String label = getText(1, menuItemIds[row]);
                                int rowY = 3 + row * (rowHeight + 2);
                                banner.drawFrame(screenGraphics, selectedItem == row ? 95 : 94, 0, rowY, 0);
                                if (label != null) {
                                    fontBody2.setPalette(0);
                                    fontBody2.drawString(screenGraphics, label.toUpperCase(), 2, rowY + 5, 6);
                                }
                            }
                            needsRedraw = false;
                        }
                        // The footer strip is repainted on every frame, outside the needsRedraw
                        // block, with the clip narrowed to the strip.
                        screenGraphics.setClip(0, 106, 128, 11);
                        drawTitleMessage((String) null, 10, 11);
                        fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                        drawLabel(smallFont, getText(1, menuItemIds[selectedItem]), 128, 109, 0, 4);
                        return;
                    }
                    // The page count leaves out the null slot 0.
                    int pageTotal = linePages.length - 1;
                    if (needsRedraw) {
                        drawTitleMessage((String) null, 10, selectedItem < pageTotal - 1 ? 11 : -1);
                        banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                        menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
                        fillColorRectAt(screenGraphics, 16777215, 2, 25, 124, 77);
                        String pageText = linePages[selectedItem + 1];
                        fontBody2.setPalette(7);
                        int spacing = fontBody2.getLineSpacing();
                        // The spacing of the shared fontBody2 is set to 8 for the page body and
                        // restored afterwards.
                        fontBody2.setLineSpacing(8);
                        fontBody2.drawWrapped(screenGraphics, pageText, 10, 31, 0, 112);
                        fontBody2.setLineSpacing(spacing);
                        resetClip(screenGraphics, 0, 0, 128, 128);
                        // The label shows selectedItem + 1 over the page count, for example 2/3 on
                        // the second of three pages.
                        String pageLabel = getText(0, 98) + " " + (selectedItem + 1) + "/" + pageTotal;
                        fontBody2.stringWidth(pageLabel);
                        fontBody2.drawString(screenGraphics, pageLabel, 64, 96, 17);
                        fontBody2.setPalette(0);
                        fontBody2.drawWrapped(screenGraphics, getText(1, menuItemIds[0]), 64, 9, 3, 125);
                        fontBody2.setPalette(0);
                        needsRedraw = false;
                    }
                    screenGraphics.setClip(0, 106, 128, 11);
                    drawTitleMessage((String) null, 10, 11);
                    fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                    drawLabel(smallFont, getText(1, menuItemIds[0]), 128, 109, 0, 4);
                    return;
                } else {
                    if (event == 3) {
                        return;
                    }
                    return;
                }
            case 11:
                if (event == 0) {
                    lastScore = 0;
                    sceneChanged = false;
                    // Only level 40 loads string table 2 before its loader runs; its tips are read
                    // from that table.
                    if (currentLevel == 40) {
                        loadPack("/st", false);
                        loadStringTable(2, readEntry(6, false, null), readEntry(7, false, null));
                        closePack();
                    }
                    return;
                } else if (event == 1) {
                    // currentLevel picks the loader: 23 and the default use loadStep, 40 uses
                    // GameData.loadStep and 44 uses PlayerData.loadStep. For 23 and the default, a
                    // return of 28 or more clears allowInput.
                    switch (currentLevel) {
                        case 23:
                            allowInput = true;
                            if ((lastScore = loadStep()) >= 28) {
                                allowInput = false;
                            }
                            break;
                        case 40:
                            lastScore = GameData.loadStep();
                            break;
                        case 44:
                            // Once sceneChanged is set, level 44 counts as finished without
                            // calling PlayerData.loadStep again.
                            if (!sceneChanged) {
                                lastScore = PlayerData.loadStep();
                                break;
                            }
                            lastScore = -1;
                            break;
                        default:
                            if ((lastScore = loadStep()) >= 28) {
                                allowInput = false;
                            }
                            break;
                    }
                    // A -1 ends loading over two updates. The first only sets sceneChanged. The
                    // second stops particles for levels 40 and 44, replaces this state with
                    // currentLevel and calls scrollBy(1). Levels other than 44 call their loader
                    // again on that second update and switch only if it returns -1 once more.
                    if (lastScore == -1) {
                        if (sceneChanged) {
                            if (currentLevel == 44 || currentLevel == 40) {
                                stopParticles();
                            }
                            replaceStackTop(currentLevel);
                            // If the new top is state 6 and flagPending is set, sound 0 starts
                            // once.
                            if (commandStack[stackPointer] == 6 && flagPending) {
                                flagPending = false;
                                playSound(0, false);
                            }
                            scrollBy(1);
                        }
                        sceneChanged = true;
                        return;
                    }
                    // Progress is capped at 100 before it is drawn.
                    if (lastScore >= 100) {
                        lastScore = 100;
                    }
                    return;
                } else if (event == 2) {
                    // In result mode only the bar is drawn, over a cleared screen while progress
                    // is 0 or more.
                    if (showingResult) {
                        if (lastScore >= 0) {
                            fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                        }
                        drawProgressBar(104, 128, lastScore);
                        return;
                    }
                    int minStage = 0;
                    if (needsRedraw) {
                        if (currentLevel != 40 && currentLevel != 44) {
                            minStage = 3;
                        }
                        // A missing banner, or any level other than 40 and 44, gets the plain
                        // screen: black fill, bar and label, with no tip.
                        if (banner == null || currentLevel != 44 && currentLevel != 40) {
                            fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                            drawProgressBar(120, 128, lastScore);
                            smallFont.setPalette(0);
                            // 77 - lineHeight - -38 equals 115 - lineHeight; with lineHeight 7 the
                            // label sits at y 108.
                            smallFont.drawString(screenGraphics, getText(0, 96).toUpperCase(), 64,
                                    77 - smallFont.getLineHeight() - -38, 17);
                            return;
                        }
                        fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                        // For levels 40 and 44 minStage is 0, so the panel and banner frame 27
                        // show as soon as loadingStage is 0 or more.
                        if (loadingStage >= minStage) {
                            fillColorRectAt(screenGraphics, backgroundColor, 5, 15, 118, 93);
                            banner.drawFrame(screenGraphics, 27, 0, 10, 0);
                        }
                        smallFont.setPalette(0);
                        smallFont.drawString(screenGraphics, getText(0, 96).toUpperCase(), 64,
                                77 - smallFont.getLineHeight() - -38, 17);
                        smallFont.setPalette(0);
                        drawProgressBar(120, 128, lastScore);
                        switch (currentLevel) {
                            case 40:
                                // The tip is chosen only while loadingStage is 0, so redraws at
                                // later stages keep it. With difficulty2 7 it comes from
                                // randomInt(0, 11) and table 2 entries from 80; otherwise from
                                // randomInt(0, 4) and entries from 28.
                                if (loadingStage == 0) {
                                    if (difficulty2 == 7) {
                                        tipIndex = randomInt(0, 11);
                                    } else {
                                        tipIndex = randomInt(0, 4);
                                    }
                                }
                                if (loadingStage >= 0) {
                                    fontRegular.drawString(screenGraphics, getText(0, 100), 32, 13, 17);
                                    if (difficulty2 == 7) {
                                        drawTextBox(getText(2, 80 + tipIndex), true);
                                        needsRedraw = false;
                                        break;
                                    }
                                    drawTextBox(getText(2, 28 + tipIndex), true);
                                    needsRedraw = false;
                                }
                                break;
                            case 44:
                                // Level 44 shows the hint at PlayerData.hintIds[hintIndex] once
                                // table 3 is loaded. Until then needsRedraw stays set and the
                                // redraw repeats.
                                if (labelTable[3] != null) {
                                    String hint = getText(3, PlayerData.hintIds[PlayerData.hintIndex]);
                                    fontRegular.drawString(screenGraphics, getText(0, 29), 32, 13, 17);
                                    drawTextBox(hint, false);
                                    needsRedraw = false;
                                }
                                break;
                            default:
                                if (loadingStage == 2) {
                                    tipIndex = randomInt(0, 5);
                                }
                                if (loadingStage >= 0 && labelTable[1] != null) {
                                    fontRegular.drawString(screenGraphics, getText(0, 29), 32, 13, 17);
                                    drawTextBox(getText(1, 205 + tipIndex), true);
                                    needsRedraw = false;
                                }
                                break;
                        }
                    }
                    // Label and bar are painted on every frame, outside the needsRedraw block, so
                    // progress shows without a full redraw.
                    smallFont.setPalette(0);
                    smallFont.drawString(screenGraphics, getText(0, 96).toUpperCase(), 64,
                            77 - smallFont.getLineHeight() - -38, 17);
                    smallFont.setPalette(0);
                    drawProgressBar(120, 128, lastScore);
                    return;
                } else {
                    if (event == 3) {
                        // Leaving ends result mode and drops backButton.
                        showingResult = false;
                        backButton = null;
                        return;
                    }
                    return;
                }
            case 12:
                if (event == 0) {
                    new Sprite(banner, 4, 0);
                    return;
                }
                if (event == 1) {
                    return;
                }
                if (event == 2) {
                    return;
                }
                if (event == 3) {
                    return;
                }
                return;
            case 20:
                if (event == 0) {
                    // If record 3 exists, the second item becomes the default, the record is
                    // loaded and the character sprite is recolored from baseTable2 and
                    // backgroundBytes. Otherwise the first item is selected and confirmFlag is
                    // false.
                    if (hasRecord(3)) {
                        selectedItem = 1;
                        syncRecord(false, 3);
                        loadMenu();
                        (backButton = newSprite()).painter.setPalette(0);
                        int[] sourceImage = buildSpriteImage(baseTable2, backgroundBytes);
                        backButton.painter.applyColors(sourceImage, 0, null);
                        // alternate is true exactly when inputCase is 0.
                        backButton.alternate = (inputCase == 0);
                        confirmFlag = true;
                    } else {
                        selectedItem = 0;
                        confirmFlag = false;
                    }
                    return;
                } else if (event == 1) {
                    handleInput();
                    return;
                } else if (event == 2) {
                    paintScreen();
                    return;
                } else {
                    return;
                }
            case 21:
                if (event == 0) {
                    // Name entry starts with an empty name and counters[0] at 0. selectedItem is
                    // worked out after that, so it starts at 0.
                    inputBuffer = "";
                    playerName = "";
                    inputCase = 0;
                    counters[0] = 0;
                    selectedItem = ((counters[0] >= 2) ? 1 : 0);
                    return;
                } else if (event == 1) {
                    // field 0 toggles the mode, field 1 the case, field 2 is the name typed on the keypad
                    if (((keyMask & 0x4004) == 0x0 || inputField == 2)
                            && ((keyMask & 0x8100) == 0x0 || inputField == 2)) {
                        // In fields 0 and 1, a 0x4004 or 0x8100 bit skips this whole block.
                        // Otherwise 0x1010 or 0x2040 changes the current field: field 0 switches
                        // counters[0] between 0 and 2, and field 1 flips inputCase. When neither
                        // is pressed, 0x50020 moves to the next field and returns.
                        if ((keyMask & 0x1010) == 0x0 && (keyMask & 0x2040) == 0x0 || inputField == 2) {
                            if ((keyMask & 0x50020) != 0x0 && inputField != 2) {
                                // (inputField + 1 + 3) % 3 steps 0 to 1 and 1 to 2; field 2 never
                                // reaches this line because of the inputField != 2 test.
                                inputField = (inputField + 1 + 3) % 3;
                                if (keyMask != 0) {
                                    needsRedraw = true;
                                }
                                return;
                            }
                        } else if (inputField == 0) {
                            // Any value of 2 or more counts as set and goes back to 0.
                            if (counters[0] >= 2) {
                                counters[0] = 0;
                            } else {
                                counters[0] = 2;
                            }
                        } else if (inputField == 1) {
                            inputCase = (byte) ((inputCase + 1 + 2) % 2);
                        }
                    }
                    // Back walks the fields in reverse. In field 2 it cuts the last character of
                    // inputBuffer and copies the result to playerName, or returns to field 1 when
                    // the buffer is empty. Field 1 goes back to field 0. Field 0 clears the name
                    // and leaves with popState and popValue.
                    if ((keyMask & 0x20000) != 0x0) {
                        if (inputField == 2) {
                            if (inputBuffer.length() == 0) {
                                playerName = "";
                                inputBuffer = "";
                                editIndex = 0;
                                charRotation = 0;
                                charTimeout = 0;
                                // Adding 3 keeps the result positive; from field 2 it gives 1.
                                inputField = (inputField - 1 + 3) % 3;
                            } else {
                                playerName = inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                                resetEditState();
                            }
                        } else if (inputField != 0) {
                            inputField = (inputField - 1 + 3) % 3;
                        } else {
                            playerName = "";
                            inputBuffer = "";
                            inputCase = 0;
                            editIndex = 0;
                            charRotation = 0;
                            charTimeout = 0;
                            popState();
                            popValue();
                        }
                    } else if (inputField == 2) {
                        // Each matching bit overwrites digit, so when several bits are set the
                        // highest of 0x1 to 0x200 wins: 0x1 gives 0 and 0x200 gives 9.
                        int digit = -1;
                        if ((keyMask & 0x1) != 0x0) {
                            digit = 0;
                        }
                        if ((keyMask & 0x2) != 0x0) {
                            digit = 1;
                        }
                        if ((keyMask & 0x4) != 0x0) {
                            digit = 2;
                        }
                        if ((keyMask & 0x8) != 0x0) {
                            digit = 3;
                        }
                        if ((keyMask & 0x10) != 0x0) {
                            digit = 4;
                        }
                        if ((keyMask & 0x20) != 0x0) {
                            digit = 5;
                        }
                        if ((keyMask & 0x40) != 0x0) {
                            digit = 6;
                        }
                        if ((keyMask & 0x80) != 0x0) {
                            digit = 7;
                        }
                        if ((keyMask & 0x100) != 0x0) {
                            digit = 8;
                        }
                        if ((keyMask & 0x200) != 0x0) {
                            digit = 9;
                        }
                        if (digit >= 0) {
                            // Multi-tap: pressing the same digit again moves charRotation through
                            // that key's group and wraps to 0. A different digit first commits the
                            // pending character with saveEditBuffer and starts its own group at 0.
                            // Four presses on a group of 3 give rotations 0, 1, 2, 0.
                            if (digit == editIndex) {
                                charRotation = (charRotation + 1) % charGroups[editIndex].length;
                            } else {
                                saveEditBuffer();
                                charRotation = 0;
                            }
                            editIndex = digit;
                            char c = charGroups[editIndex][charRotation];
                            // The candidate shows as playerName plus the character only while
                            // playerName is shorter than 6, with charTimeout set to 8 updates.
                            // Longer names leave inputBuffer unchanged.
                            if (playerName.length() < 6) {
                                charTimeout = 8;
                                inputBuffer = playerName + c;
                            }
                            // A one-character group sets charTimeout to 1, so its character
                            // commits on the next update without another key.
                            if (charGroups[editIndex].length <= 1) {
                                charTimeout = 1;
                            }
                        } else if (charTimeout > 0 && (--charTimeout == 0 || (keyMask & 0x2000) != 0x0)) {
                            saveEditBuffer();
                        }
                        // Only a 0x40000 press copies inputBuffer into playerName, and the screen
                        // moves on only when the trimmed name has at least 3 characters. The slot
                        // is 21 when counters[0] >= 2 and 11 otherwise; inputCase is stored there
                        // before loadMenu and pushValue(22).
                        if ((keyMask & 0x40000) != 0x0 && (playerName = inputBuffer).trim().length() >= 3) {
                            pageIndex = ((counters[0] >= 2) ? 20 : 10) + 1;
                            dataBlockD[pageIndex] = inputCase;
                            loadMenu();
                            pushValue(22);
                        }
                    }
                    // Any key at all requests a full repaint of the entry screen.
                    if (keyMask != 0) {
                        needsRedraw = true;
                    }
                    return;
                } else {
                    if (event == 2) {
                        drawNameEntry();
                    }
                    return;
                }
            case 22:
                if (event == 0) {
                    backButton = new Sprite(characterSheet, 0, 0);
                    int[] sourceImage = buildSpriteImage(baseTable2, backgroundBytes);
                    backButton.painter.applyColors(sourceImage, 0, null);
                    // Same slot formula as name entry, so the alternate flag matches the case
                    // stored there.
                    int slot = ((counters[0] >= 2) ? 20 : 10) + 1;
                    backButton.alternate = (dataBlockD[slot] == 0);
                    // cardSelection is built only on the first visit: row 0 column 1 gets
                    // itemNames.length, row 1 gets 3 and rows 2 to 8 get 1. Later visits keep
                    // whatever values those cells reached.
                    if (cardSelection == null) {
                        (cardSelection = new byte[9][2])[0][1] = (byte) itemNames.length;
                        cardSelection[1][1] = 3;
                        for (int i = 2; i < cardSelection.length; ++i) {
                            cardSelection[i][1] = 1;
                        }
                    }
                    return;
                } else if (event == 1) {
                    updateCharacterSelect();
                    return;
                } else if (event == 2) {
                    paintCharacterSelect();
                    return;
                } else {
                    return;
                }
            case 23:
                if (event == 0) {
                    // The character sprite is recolored the same way as in states 20 and 22;
                    // backButton and enemySprite here are menuFont frames 5 and 6.
                    bulletSprite = new Sprite(characterSheet, 0, 0);
                    int[] sourceImage2 = buildSpriteImage(baseTable2, backgroundBytes);
                    bulletSprite.painter.applyColors(sourceImage2, 0, null);
                    backButton = new Sprite(menuFont, 5, 0);
                    enemySprite = new Sprite(menuFont, 6, 0);
                    syncRecord(true, 3);
                    bulletSprite.alternate = (inputCase == 0);
                    prepareShelf();
                    prepareShelfItems();
                    // The cursor starts at findFirstPlayableIndex() within actionTable[animIndex].
                    animValue = findFirstPlayableIndex();
                    return;
                } else if (event == 1) {
                    // Screens 35 and 32 are overlays with their own keys; any other screenId runs
                    // the cursor and buy handling.
                    if (screenId == 35) {
                        if ((keyMask & 0x20000) != 0x0) {
                            popState();
                            return;
                        }
                    } else if (screenId == 32) {
                        if ((keyMask & 0x20000) != 0x0) {
                            popState();
                            return;
                        }
                        // Confirming on screen 32 saves record 3, replaces this state with 6, sets
                        // selectedItem to 2, and then pushes state 11 and value 100. Screen 32 of
                        // state 24 runs the same sequence.
                        if ((keyMask & 0x50020) != 0x0) {
                            syncRecord(true, 3);
                            replaceStackTop(6);
                            selectedItem = 2;
                            pushState(11);
                            pushValue(100);
                            return;
                        }
                    } else {
                        updateShopCursor();
                        // The id is read after updateShopCursor, so it reflects this update's
                        // cursor move.
                        byte cardId = actionTable[animIndex][animValue];
                        if ((keyMask & 0x20000) != 0x0) {
                            pushState(32);
                        } else if ((keyMask & 0x50020) != 0x0) {
                            // Ids are handled by range. 28 opens state 24 on screen 31. 23 to 27
                            // choose slot id - 23, set that slot's value, push 43 and stop the
                            // sound. Any other id is checked against its cardInfo entry 7.
                            if (cardId == 28) {
                                pushValue(24);
                                pushState(31);
                            } else if (cardId >= 23 && cardId <= 27) {
                                PlayerData.selectSlot((byte) (cardId - 23));
                                PlayerData.setValue((byte) PlayerData.slotValues[cardId - 23]);
                                pushValue(43);
                                stopCurrentSound();
                            } else if (calcBars(bankroll) <= cardInfo[cardId * 10 + 7]) {
                                refreshCard(true);
                                if (cardId > 0 && cardId < extra.length) {
                                    extra[cardId] = 1;
                                }
                            } else {
                                pushState(35);
                            }
                        }
                        if (advanceCheatCode(11)) {
                            advanceAnimation();
                        }
                    }
                    return;
                } else if (event == 2) {
                    drawSummaryPanels();
                    return;
                } else {
                    return;
                }
            case 24:
                if (event == 0) {
                    initScreen();
                    return;
                } else if (event == 1) {
                    // Screen 31 has two entries, so selectedItem moves between 0 and 1 without
                    // wrapping.
                    if ((keyMask & 0x4004) != 0x0 && screenId == 31) {
                        if (selectedItem > 0) {
                            --selectedItem;
                        }
                    } else if ((keyMask & 0x8100) != 0x0 && screenId == 31) {
                        if (selectedItem < 1) {
                            ++selectedItem;
                        }
                    } else if ((keyMask & 0x20000) != 0x0) {
                        // Back from screen 31 pops both a value and a state, leaving this state;
                        // from screens 32 and 34 it pops only the screen.
                        if (screenId == 31) {
                            popValue();
                            popState();
                        } else if (screenId == 32) {
                            popState();
                        } else if (screenId == 34) {
                            popState();
                        }
                    } else if ((keyMask & 0x50020) != 0x0) {
                        switch (screenId) {
                            case 31: {
                                if (selectedItem == 0) {
                                    pushState(32);
                                    break;
                                }
                                if (selectedItem == 1) {
                                    pushState(34);
                                }
                                break;
                            }
                            case 32: {
                                syncRecord(true, 3);
                                replaceStackTop(6);
                                selectedItem = 2;
                                pushState(11);
                                pushValue(100);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // On screen 34, selectedItem indexes menuSlots, and up and down move it
                    // without wrapping.
                    if (screenId == 34) {
                        int slot = menuSlots[selectedItem];
                        int length = cardVariants[slot].length;
                        if ((keyMask & 0x4004) != 0x0) {
                            if (selectedItem > 0) {
                                --selectedItem;
                                return;
                            }
                        } else if ((keyMask & 0x8100) != 0x0) {
                            if (selectedItem < menuSlots.length - 1) {
                                ++selectedItem;
                                return;
                            }
                        } else {
                            // Left and right cycle backgroundBytes[slot] through
                            // cardVariants[slot].length choices with wrap: with 4 choices, left
                            // from 0 gives 3 and right from 3 gives 0. The sprite image is rebuilt
                            // and applied to backButton after every change.
                            if ((keyMask & 0x1010) != 0x0) {
                                if (backgroundBytes[slot] > 0) {
                                    --backgroundBytes[slot];
                                } else {
                                    backgroundBytes[slot] = (byte) (length - 1);
                                }
                                int[] sourceImage3 = buildSpriteImage(baseTable2, backgroundBytes);
                                backButton.painter.applyColors(sourceImage3, 0, null);
                                return;
                            }
                            if ((keyMask & 0x2040) != 0x0) {
                                if (backgroundBytes[slot] < length - 1) {
                                    ++backgroundBytes[slot];
                                } else {
                                    backgroundBytes[slot] = 0;
                                }
                                int[] sourceImage4 = buildSpriteImage(baseTable2, backgroundBytes);
                                backButton.painter.applyColors(sourceImage4, 0, null);
                            }
                        }
                    }
                    return;
                } else if (event == 2) {
                    paintCurrentScreen();
                    return;
                } else {
                    return;
                }
            case 26:
                if (event == 0) {
                    clampScrollTarget();
                    return;
                } else if (event == 1) {
                    animateScroll();
                    return;
                } else if (event == 2) {
                    paintScroll();
                    return;
                } else {
                    return;
                }
            case 30:
                if (event == 0) {
                    // Sound 0 starts unless actionTaken is set.
                    if (!actionTaken) {
                        playSound(0, false);
                    }
                    setScreen2(5);
                    return;
                } else if (event == 1) {
                    handleInput();
                    return;
                } else if (event == 2) {
                    paintScreen();
                    return;
                } else {
                    return;
                }
            case 31:
                if (event == 0) {
                    return;
                } else if (event == 1) {
                    // When advanceCheatCode(0) returns true, PlayerData.bonusLevel is set to 4
                    // before input is handled.
                    if (advanceCheatCode(0)) {
                        PlayerData.bonusLevel = 4;
                    }
                    handleInput();
                    return;
                } else if (event == 2) {
                    paintScreen();
                    return;
                } else {
                    return;
                }
            case 40:
                if (event == 0) {
                    currentUnit = null;
                    if (GameData.mode != 1) {
                        playSound(-1, false);
                    }
                    GameData.state = 3;
                    return;
                } else if (event == 1) {
                    // The update event only counts ticks; the loader itself runs in the paint
                    // event.
                    ++GameData.ticks;
                    return;
                } else if (event == 2) {
                    int nextScreen;
                    // loader.update() returns -1 while it is still running and the next state
                    // otherwise. The loader is released, dropped and the heap collected before the
                    // switch, and the top is replaced only if it differs.
                    if ((nextScreen = loader.update()) != -1) {
                        GameData.release();
                        loader = null;
                        collectGarbage();
                        if (commandStack[stackPointer] != nextScreen) {
                            replaceStackTop(nextScreen);
                        }
                    }
                    return;
                } else {
                    return;
                }
            case 41:
                if (event == 1) {
                    // Step 3 is the shake: each update takes new offsets from randomInt(-5, 5),
                    // and after 5 updates shakeDone is set and the key state cleared. Any other
                    // step pops a value at once.
                    switch (battleStep) {
                        case 3: {
                            shakeCount++;
                            captainIndex = randomInt(-5, 5);
                            jitterY = randomInt(-5, 5);
                            if (shakeCount >= 5) {
                                shakeDone = true;
                                clearKeyState();
                            }
                            break;
                        }
                        default: {
                            popValue();
                            break;
                        }
                    }
                    if (shakeDone) {
                        popValue();
                    }
                    return;
                } else if (event == 2) {
                    fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                    screenGraphics.setClip(0, 0, 128, 128);
                    if (!shakeDone) {
                        drawIcons(17, -1, false);
                    }
                    // A 0x20000 bit during paint ends the shake early, except at battleStep 2.
                    if ((keyMask & 0x20000) != 0x0 && battleStep != 2) {
                        shakeDone = true;
                        clearKeyState();
                    }
                    return;
                } else {
                    return;
                }
            case 42:
                if (event == 1) {
                    switch (currentMode) {
                        case 0: {
                            handleResultKeys();
                            return;
                        }
                        case 1: {
                            if ((keyMask & 0x8100) != 0x0) {
                                if (++selectedItem >= menuItemIds.length) {
                                    selectedItem = 0;
                                    return;
                                }
                                break;
                            }
                            if ((keyMask & 0x4004) != 0x0) {
                                if (--selectedItem < 0) {
                                    selectedItem = menuItemIds.length - 1;
                                    return;
                                }
                                break;
                            }
                            // Levels stay between 1 and 6: a step below 1 or above 6 is undone by
                            // the clamp, so 1 stays 1 and 6 stays 6.
                            if ((keyMask & 0x1010) != 0x0) {
                                levels[selectedItem]--;
                                if (levels[selectedItem] < 1) {
                                    levels[selectedItem] = 1;
                                    return;
                                }
                                break;
                            }
                            if ((keyMask & 0x2040) != 0x0) {
                                levels[selectedItem]++;
                                if (levels[selectedItem] > 6) {
                                    levels[selectedItem] = 6;
                                    return;
                                }
                                break;
                            }
                            // Back stores the edited levels in GameData.options before leaving.
                            if ((keyMask & 0x20000) != 0x0) {
                                GameData.options.setLevels(levels);
                                popState();
                                popValue();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else if (event == 2) {
                    // needsRedraw is set at the start of every paint, so the guarded blocks below
                    // redraw on each frame.
                    needsRedraw = true;
                    fillColorRectAt(screenGraphics, 12208417, 0, 0, 128, 128);
                    switch (currentMode) {
                        case 0: {
                            String title = getText(0, 31);
                            switch (screenId) {
                                case 20:
                                case 28: {
                                    if (needsRedraw) {
                                        // The right label is hidden (-1) while the selected
                                        // entry's id is 115.
                                        drawMessage(title, 10, menuItemIds[selectedItem] == 115 ? -1 : 11, null);
                                        arrowSheet.drawFrame(screenGraphics, 4, 3, 0, 0);
                                        fillColorRectAt(screenGraphics, 3554362, 0, 10, 128, 9);
                                        smallFont.setPalette(0);
                                        // '#' becomes the digit for round + 1, so round 0 shows 1
                                        // and round 2 shows 3.
                                        String roundLabel = getText(2, 97).replace('#',
                                                (char) (48 + GameData.round + 1));
                                        smallFont.drawString(screenGraphics, roundLabel, 64, 14, 3);
                                        paintOptionList(0);
                                        needsRedraw = false;
                                    }
                                    drawMenuRows(0, 65, 2);
                                    break;
                                }
                                case 21: {
                                    drawMessage(null, 14, 13, getText(0, menuItemIds[0]));
                                    break;
                                }
                                case 22: {
                                    drawMessage(getText(0, 4), 10, 11, null);
                                    drawMenuRows(0, 52, 0);
                                    break;
                                }
                                case 23: {
                                    drawMessage(null, 14, 13, getText(0, menuItemIds[0]));
                                    break;
                                }
                                case 24: {
                                    drawMessage(null, 14, 13, getText(2, menuItemIds[0]));
                                    break;
                                }
                                case 25: {
                                    drawMessage(title, 10, menuItemIds[selectedItem] == 115 ? -1 : 11, null);
                                    drawMenuRows(0, 35, 2);
                                    break;
                                }
                                case 26: {
                                    drawStatsPanel();
                                    break;
                                }
                                case 27: {
                                    drawScoresPanel();
                                    break;
                                }
                                case 29: {
                                    drawMessage(null, 14, 13, getText(2, menuItemIds[0]));
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        case 1: {
                            drawOptionsMenu();
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                } else {
                    return;
                }
            case 43:
                if (event == 0) {
                    // When PlayerData.activeCount is 0, the level is unloaded and the loader
                    // dropped before a new PlayerData is made.
                    if (PlayerData.activeCount == 0) {
                        unloadLevel();
                        loader = null;
                        collectGarbage();
                    }
                    stopCurrentSound();
                    setScreen(44);
                    currentUnit = null;
                    GameData.started = false;
                    currentUnit = new PlayerData();
                    return;
                } else {
                    return;
                }
            case 44:
                if (event == 1) {
                    ++GameData.ticks;
                    // A collection runs after each update while the state on top is below 30.
                    if (commandStack[stackPointer] < 30) {
                        collectGarbage();
                    }
                    return;
                } else if (event == 2) {
                    // currentUnit.update() returns the state to show. The top is replaced unless
                    // state 42 is on top or the top already matches.
                    int nextScreen = currentUnit.update();
                    if (commandStack[stackPointer] != 42 && nextScreen != commandStack[stackPointer]) {
                        replaceStackTop(nextScreen);
                    }
                    return;
                } else {
                    return;
                }
            case 51:
                if (event == 0) {
                    if (hasRecord(13)) {
                        syncRecord(false, 13);
                    }
                    itemValues[4] = 0;
                    itemValues[4] = itemValues[4] << 1;
                    return;
                } else if (event == 1) {
                    // Up stops at 0 and down at the last entry, with no wrap; each move calls
                    // resetMenuOffset(0).
                    if ((keyMask & 0x4004) != 0x0) {
                        if (--selectedItem < 0) {
                            selectedItem = 0;
                        }
                        resetMenuOffset(0);
                        return;
                    }
                    if ((keyMask & 0x8100) != 0x0) {
                        if (++selectedItem >= menuItemIds.length - 1) {
                            selectedItem = menuItemIds.length - 1;
                        }
                        resetMenuOffset(0);
                        return;
                    }
                    // Left and right cycle the selected row through
                    // optionNames[selectedItem].length values with wrap: with 3 names, left from 0
                    // gives 2 and right from 2 gives 0.
                    if ((keyMask & 0x1010) != 0x0) {
                        int previous;
                        if ((previous = itemValues[selectedItem] - 1) < 0) {
                            itemValues[selectedItem] = optionNames[selectedItem].length - 1;
                            return;
                        }
                        itemValues[selectedItem] = previous;
                        return;
                    } else if ((keyMask & 0x2040) != 0x0) {
                        int next;
                        if ((next = itemValues[selectedItem] + 1) >= optionNames[selectedItem].length) {
                            itemValues[selectedItem] = 0;
                            return;
                        }
                        itemValues[selectedItem] = next;
                        return;
                    } else if ((keyMask & 0x20000) != 0x0) {
                        popState();
                        popValue();
                        return;
                    } else if ((keyMask & 0x50020) != 0x0) {
                        syncRecord(true, 2);
                        if (difficulty2 == 5) {
                            pushState(8);
                            syncRecord(true, 13);
                            // Copies five values, so both arrays need at least five entries.
                            System.arraycopy(itemValues, 0, counters, 0, 5);
                            loadMenu();
                            applyOptions();
                            initTeamSelect();
                            return;
                        }
                        if (difficulty2 == 6) {
                            pushState(9);
                            pushValue(54);
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    if (event == 2) {
                        paintListScreen();
                    }
                    return;
                }
            case 52:
                if (event == 1) {
                    handleKeys();
                    return;
                } else if (event == 2) {
                    drawTeamSelect();
                    return;
                } else {
                    return;
                }
            case 53:
                if (event == 0) {
                    // Same pattern as state 20, but with record 6. The colors come from
                    // buildFrameImage for itemIds[selectedSlot] and are applied straight to
                    // characterSheet.
                    if (hasRecord(6)) {
                        selectedItem = 1;
                        syncRecord(false, 6);
                        loadMenu();
                        backButton = newSprite();
                        int itemId = itemIds[selectedSlot];
                        characterSheet.setPalette(0);
                        characterSheet.applyColors(buildFrameImage(itemId), 0, null);
                        backButton.alternate = (dataBlockD[itemId] == 0);
                        confirmFlag = true;
                    } else {
                        selectedItem = 0;
                        confirmFlag = false;
                    }
                    // currentCardId becomes 3 whether or not a record was found.
                    currentCardId = 3;
                    return;
                } else if (event == 1) {
                    handleInput();
                    return;
                } else if (event == 2) {
                    paintScreen();
                    return;
                } else {
                    return;
                }
            case 54:
                if (event == 0) {
                    initTeamSelect();
                    return;
                } else if (event == 1) {
                    handleKeys();
                    return;
                } else if (event == 2) {
                    drawTeamSelect();
                    return;
                } else {
                    return;
                }
            case 55:
                if (event == 0) {
                    setScreen(56);
                }
                return;
            case 56:
                if (event == 0) {
                    finishGame(true);
                }
                return;
            case 57:
                if (event == 0) {
                    // Row currentCardId of bytePack gives the portrait index in field 5 and its
                    // palette in field 6.
                    portraitArray[bytePack[currentCardId * 11 + 5]].setPalette(bytePack[currentCardId * 11 + 6]);
                    dirty = false;
                    drawnLength = 0;
                    return;
                } else if (event == 1) {
                    boolean activeState = isActiveState();
                    int firstRound = 3 - getBaseRound();
                    int currentRound = getCurrentRound();
                    boolean lastRound = false;
                    boolean won = false;
                    // focusIndex sets the outcome. With steps left, a positive value sets won and
                    // a negative one sets dirty. With no steps left and a non-zero focusIndex,
                    // won, lastRound and dirty are all set, and firstRound is recomputed with
                    // currentStep one lower and then restored.
                    if (focusIndex != 0 && currentStep < endLevel) {
                        if (focusIndex > 0) {
                            won = true;
                        } else {
                            dirty = true;
                        }
                    } else if (focusIndex != 0) {
                        lastRound = true;
                        won = true;
                        dirty = true;
                        --currentStep;
                        firstRound = 3 - getBaseRound();
                        ++currentStep;
                    }
                    // Keys act only once dirty is set. Confirm sets up the next match when
                    // focusIndex is 0, after a win before the last step, or after a loss with
                    // actionTaken clear.
                    if (dirty) {
                        if ((keyMask & 0x50020) != 0x0) {
                            if (focusIndex == 0 || (won && !lastRound) || (!won && !actionTaken)) {
                                // Marks left in this round's row at bracketShift and at its paired
                                // index are cleared first.
                                if (hasMarks(currentRound)) {
                                    int shift = bracketShift(currentRound);
                                    bracketRows[currentRound][shift] = 0;
                                    bracketRows[currentRound][pairedIndex(shift)] = 0;
                                }
                                int opponent;
                                // In the first round the opponent is the slot paired with
                                // selectedSlot; in later rounds traceWinner follows the bracket
                                // from the paired position.
                                if (currentRound == firstRound) {
                                    opponent = pairedIndex(selectedSlot);
                                } else {
                                    opponent = traceWinner(currentRound, pairedIndex(bracketShift(currentRound)));
                                }
                                pageIndex = itemIds[selectedSlot];
                                if (activeState) {
                                    // In the active layout, a first-round opponent moves to the
                                    // other pair of its group of four: 5 (group 1, 5 % 4 = 1)
                                    // becomes 6, and 7 becomes 4. Later rounds double the index.
                                    // The pairs of the opponent and of selectedSlot then fill
                                    // cursorDx through fromY.
                                    if (currentRound == firstRound) {
                                        int group = opponent / 4;
                                        if (opponent % 4 < 2) {
                                            opponent = (group << 2) + 2;
                                        } else {
                                            opponent = group << 2;
                                        }
                                    } else {
                                        opponent <<= 1;
                                    }
                                    int partner = pairedIndex(opponent);
                                    int ally = pairedIndex(selectedSlot);
                                    cursorDx = itemIds[ally];
                                    cursorDy = pairs[ally][0];
                                    cursorRow = pairs[ally][1];
                                    cursorCol = itemIds[partner];
                                    fromX = pairs[partner][0];
                                    fromY = pairs[partner][1];
                                }
                                // The opponent's id and pair bytes are stored before initState
                                // runs.
                                pendingChoiceB = itemIds[opponent];
                                lastSelection1 = pairs[opponent][0];
                                lastSelection2 = pairs[opponent][1];
                                initState();
                                return;
                            }
                            // At the last step with actionTaken set, the result is counted on side
                            // 0 when currentCardId is above 3 and side 1 otherwise, record 3 is
                            // saved and finishRound(false, true) runs. Without actionTaken, state
                            // 59 shows if currentCardId is 3 and MessageBox is available, else
                            // state 6 is queued; record 6 is reset either way.
                            if (lastRound) {
                                if (actionTaken) {
                                    int side = currentCardId > 3 ? 0 : 1;
                                    keys[side]++;
                                    syncRecord(true, 3);
                                    finishRound(false, true);
                                    return;
                                }
                                if (currentCardId == 3 && MessageBox.isAvailable()) {
                                    replaceStackTop(59);
                                } else {
                                    queueScreen(6);
                                }
                                resetRecord(6);
                                return;
                            }
                            if (hasMarks(currentRound)) {
                                int shift = bracketShift(currentRound);
                                bracketRows[currentRound][shift] = 0;
                                bracketRows[currentRound][pairedIndex(shift)] = 0;
                            }
                            // Remaining case: a loss with actionTaken set. The marks are cleared
                            // and finishRound(false, false) runs.
                            if (actionTaken) {
                                finishRound(false, false);
                                return;
                            }
                        } else if ((keyMask & 0x20000) != 0x0 && !won && !actionTaken && focusIndex != 0) {
                            resetSession();
                            playSound(0, false);
                            replaceStackTop(6);
                        }
                    }
                    return;
                } else if (event == 2) {
                    boolean showBadge = false;
                    boolean activeState = isActiveState();
                    int firstRound = 3 - getBaseRound();
                    int currentRound = getCurrentRound();
                    int leftKey = -1;
                    int rightKey = 11;
                    int messageId = -1;
                    // The message follows the same outcome rules as the update: 203 for a win in
                    // round 3, 202 for a loss with actionTaken, 199 with labels 14 and 13 for a
                    // loss without it, and 200 at the last step.
                    if (focusIndex != 0) {
                        if (currentStep < endLevel) {
                            if (focusIndex > 0) {
                                showBadge = true;
                                if (currentRound == 3) {
                                    messageId = 203;
                                }
                            } else if (actionTaken) {
                                messageId = 202;
                                leftKey = -1;
                            } else {
                                messageId = 199;
                                leftKey = 14;
                                rightKey = 13;
                            }
                        } else {
                            messageId = 200;
                            showBadge = true;
                            --currentStep;
                            firstRound = 3 - getBaseRound();
                            ++currentStep;
                        }
                    }
                    // No soft labels show until dirty is set.
                    if (!dirty) {
                        leftKey = -1;
                        rightKey = -1;
                    }
                    paintColorRect(screenGraphics, 0, 0, 0, 128, 128);
                    drawMessage(getText(1, 35), leftKey, rightKey, null);
                    // Shift binds more loosely than the sums, so slots is 1 << (3 - firstRound,
                    // plus 1 when active). firstRound 0 gives 8 slots, or 16 when active.
                    int slots = 1 << 3 - firstRound + (activeState ? 1 : 0);
                    int frameWidth = menuFont.getFrameWidth(22);
                    int frameHeight = menuFont.getFrameHeight(22);
                    // With frameHeight 10, 8 inactive slots give 80 + 7 - 10 = 77, and 16 active
                    // slots give 160 + 14 - 20 = 154, where the middle term is ((slots >> 1) - 1)
                    // << 1.
                    int treeHeight = activeState
                            ? slots * frameHeight + ((slots >> 1) - 1 << 1) - frameHeight * 2
                            : slots * frameHeight + (slots - 1) - frameHeight;
                    drawRounds(0, 12, 0, slots);
                    // blinkFlags are cleared before drawBracket; the badge below is drawn only if
                    // blinkFlags[0] is non-zero after that call.
                    blinkFlags[1] = 0;
                    blinkFlags[0] = 0;
                    int left = frameWidth + 0;
                    // Each round column gets (104 - left) / (4 - firstRound) pixels. The tree
                    // starts a full frame height lower when active and half a frame height lower
                    // otherwise.
                    drawBracket(left, 12 + (activeState ? frameHeight : frameHeight >> 1),
                            (104 - left) / (4 - firstRound), treeHeight, bracketRows, firstRound, 16711680, 255);
                    int lastPage;
                    // lastPage is the size of the last page of steps, or perPage when endLevel
                    // divides evenly. With endLevel 10 and perPage 4 it is 2, so the portrait
                    // shows once 2 or fewer steps remain, or at any time in the active layout.
                    if ((lastPage = endLevel % perPage) == 0) {
                        lastPage = perPage;
                    }
                    if (endLevel - currentStep <= lastPage || activeState) {
                        // With counters[0] at 2 or more and isAltPortrait() true, the next
                        // portrait index is used.
                        TextPainter portrait = portraitArray[counters[0] >= 2 && isAltPortrait()
                                ? bytePack[currentCardId * 11 + 5] + 1
                                : (int) bytePack[currentCardId * 11 + 5]];
                        portrait.paintFrame(screenGraphics, 0, 0, 104 + portrait.getFrameWidth(0) / 2,
                                74 + portrait.getFrameHeight(0));
                    }
                    if (blinkFlags[0] != 0 && showBadge) {
                        String badge = getText(1, 173).toUpperCase();
                        int badgeWidth = smallFont.stringWidth(badge) + 3;
                        // The badge box is centered on x 109, since 99 - width / 2 + 10.
                        int badgeX = 99 - badgeWidth / 2 + 10;
                        screenGraphics.setColor(16776960);
                        screenGraphics.drawRect(badgeX, 80, badgeWidth, 8);
                        fillColorRect(7615260, badgeX + 1, 81, badgeWidth - 1, 7);
                        smallFont.drawString(screenGraphics, badge, badgeX + 2, 82, 20);
                    }
                    if (dirty && focusIndex != 0 && messageId != -1) {
                        String message = getText(1, messageId);
                        fontRegular.measureText(message);
                        // The box is the measured text plus 16 pixels, centered on the 128 pixel
                        // screen: text 80 wide gives boxX = (128 - 96) / 2 = 16.
                        int boxX = (128 - (TextPainter.measuredWidth + 16)) / 2;
                        int boxY = (128 - (TextPainter.measuredHeight + 16)) / 2;
                        screenGraphics.setColor(1613039);
                        screenGraphics.drawRect(boxX, boxY, TextPainter.measuredWidth + 16,
                                TextPainter.measuredHeight + 16);
                        fillColorRect(6052956, boxX + 1, boxY + 1, TextPainter.measuredWidth + 15,
                                TextPainter.measuredHeight + 15);
                        fontRegular.setPalette(1);
                        fontRegular.paintString(screenGraphics, message, 64, boxY + 10, 17);
                    }
                    return;
                } else {
                    return;
                }
            case 58:
                if (event == 0) {
                    stopCurrentSound();
                    // Entering frees the shared painters and the level, saves record 15 and opens
                    // the MessageBox with text 96; showingResult is set for the loading paint.
                    TextPainter.clearCache();
                    unloadLevel();
                    fontRegular = null;
                    banner = null;
                    smallFont = null;
                    menuFont = null;
                    fontLarge = null;
                    iconFrames = null;
                    doorLayer = null;
                    spriteSheet = null;
                    backgroundSprite = null;
                    confirmSprite = null;
                    collectGarbage();
                    exitRequested = false;
                    showingResult = true;
                    syncRecord(true, 15);
                    MessageBox.open(getText(0, 96), 0);
                    return;
                } else if (event == 1) {
                    // keyMask is turned into one key code for MessageBox. The first matching test
                    // wins, so 0x10020 and 0x50020 both give 25 before the later single-bit tests
                    // are reached.
                    int key = 0;
                    if ((keyMask & 0x10020) != 0x0) {
                        key = 25;
                    } else if ((keyMask & 0x50020) != 0x0) {
                        key = 25;
                    } else if ((keyMask & 0x20000) != 0x0) {
                        key = 26;
                    } else if ((keyMask & 0x4004) != 0x0) {
                        key = 21;
                    } else if ((keyMask & 0x8100) != 0x0) {
                        key = 32;
                    } else if ((keyMask & 0x1010) != 0x0) {
                        key = 23;
                    } else if ((keyMask & 0x2040) != 0x0) {
                        key = 24;
                    } else if ((keyMask & 0x4) != 0x0) {
                        key = 21;
                    } else if ((keyMask & 0x10) != 0x0) {
                        key = 23;
                    } else if ((keyMask & 0x20) != 0x0) {
                        key = 25;
                    } else if ((keyMask & 0x40) != 0x0) {
                        key = 24;
                    } else if ((keyMask & 0x100) != 0x0) {
                        key = 32;
                    }
                    // When handleKey returns true, the message is closed.
                    if (MessageBox.handleKey(key)) {
                        closeMessage();
                    }
                    return;
                } else if (event == 2) {
                    MessageBox.paint(screenGraphics);
                    return;
                } else {
                    return;
                }
            case 59:
                if (event == 1) {
                    // Any key moves on to state 58.
                    if (keyMask != 0) {
                        replaceStackTop(58);
                    }
                    return;
                } else if (event == 2) {
                    drawTitleMessage((String) null, -1, -1);
                    String text = getText(1, 364);
                    fillColorRectAt(screenGraphics, 7615260, -4, 14, 135, 100);
                    fontRegular.setPalette(0);
                    fontRegular.drawWrappedText(screenGraphics, text, 64, 64, 3, 120, true);
                    // The second line blinks, showing on 6 frames of every 12.
                    if (frameCounter2 % 12 < 6) {
                        fontRegular.drawWrappedText(screenGraphics, getText(1, 365), 64, 104, 3, 120, true);
                    }
                    return;
                } else {
                    return;
                }
            case 61:
                if (event == 1) {
                    // Confirm runs showIntroOnce and then returns to menuStateN.
                    if ((keyMask & 0x50020) != 0x0) {
                        showIntroOnce();
                        replaceStackTop(menuStateN);
                    }
                    return;
                } else if (event == 2) {
                    drawTitleMessage((String) null, -1, 9);
                    String text = getText(1, 357);
                    fillColorRectAt(screenGraphics, 7615260, -4, 14, 135, 100);
                    fontRegular.setPalette(0);
                    fontRegular.drawWrappedText(screenGraphics, text, 64, 64, 3, 135, true);
                    return;
                } else {
                    return;
                }
            case 62:
                if (event == 1) {
                    // Loading runs until loadStep returns -1, and the title state 3 follows.
                    if ((lastScore = loadStep()) == -1) {
                        replaceStackTop(3);
                    }
                    return;
                } else if (event == 2) {
                    if (lastScore >= 0) {
                        fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                        // 57 - lineHeight - -38 equals 95 - lineHeight.
                        fontRegular.drawString(screenGraphics, getText(0, 96).toUpperCase(), 64,
                                57 - fontRegular.getLineHeight() - -38, 17);
                        drawProgressBar(104, 128, lastScore);
                    }
                    return;
                } else {
                    return;
                }
            case 99:
                if (event == 0) {
                    // Pass-through state: it moves straight on to 23.
                    setScreen(23);
                }
                return;
            case 100:
                if (event == 0) {
                    allowInput = false;
                    // Pass-through state: it clears allowInput and moves on to 6.
                    setScreen(6);
                    return;
                }
                return;
            case 101:
                if (event == 0) {
                    // The splash reuses loadIndex as an update counter starting at 0.
                    splashSprite = loadPack2("/it", false, 2, true);
                    startTime = System.currentTimeMillis();
                    loadIndex = 0;
                    return;
                } else if (event == 1) {
                    // The splash needs at least one update and 3000 ms since entry before state 2
                    // follows.
                    if (loadIndex >= 1 && System.currentTimeMillis() - startTime >= 3000L) {
                        replaceStackTop(2);
                    }
                    ++loadIndex;
                    return;
                } else if (event == 2) {
                    fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                    fillColorRectAt(screenGraphics, 16777215, 0, 90, 128, 2);
                    splashSprite.drawFrame(screenGraphics, 0, 0, 0, 0);
                    return;
                } else if (event == 3) {
                    splashSprite = null;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
}
