/*
 * A full-screen MIDP canvas that also runs its own thread. Almost all of its state lives in static
 * fields, so every instance and that thread share one set of tables, counters and painters. The
 * static initializer builds the lookup tables and reads the MIDlet version. The constructor enters
 * full-screen mode, seeds the command stack, handles the initial state event, starts the thread
 * and then sets up the store. A screen fade works as a pair: startFade arms a twelve-frame
 * counter, and updateFade is then called once per frame to draw the closing bars and report when
 * they are done.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Because the fields are static, a second instance would rerun the constructor against the same
 * fields and start a second thread that drives the same state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int checksumW = 716130;
    private static int checksumX = 295480;
    private static int barOffsetY = 77836;
    private static int stageCount = 5;
    private static int maxLives = 3;
    private static int bottomBarHeight = 1;
    private static int midBarGap;
    /**
     * This initializer depends on textual order: stageCount and maxLives must already hold 5 and
     * 3. Minus binds tighter than shift, so each half is (5 - 3) >> 1 = 1. The embedded assignment
     * sets midBarGap to 1, and bottomBarGap becomes 1 + 1 = 2.
     */
    private static int bottomBarGap = (midBarGap = stageCount - maxLives >> 1) + (stageCount - maxLives >> 1);
    private static int backgroundColor = 9650972;
    private static int defaultSpeed = 50;
    /**
     * The rows differ in length: the first has three colors and the other four have five. A column
     * index above 2 is valid for rows 1 to 4 but throws ArrayIndexOutOfBoundsException on row 0.
     */
    private static int[][] colorPalettes = {{14342874, 10724259, 5460819},
            {3064831, 2274295, 2267630, 2266075, 1143233},
            {9430362, 10015822, 8569924, 40971, 4427342},
            {16568686, 16562231, 16098054, 15235400, 12744458},
            {16533252, 16713489, 12460800, 11536899, 5637376}};
    /**
     * columnWidths and columnHeights are parallel five-entry arrays read at the same index.
     * itemSlots is later assigned this same heights array, so a write through either name is seen
     * through both.
     */
    private static int[] columnWidths = {50, 30, 30, 63, 50};
    private static int[] columnHeights = {54, 45, 15, 15, 55};
    /**
     * These seven two-entry arrays line up with bannerTable. Their first entries, taken in
     * declaration order from buttonFrames to frameRangeF, are 318 through 324, exactly the seven
     * values of bannerTable. Changing one of them without the other breaks that match.
     */
    private static int[] buttonFrames = {318, 326};
    private static int[] bannerIds = {319, 328};
    private static int[] slotsC = {320, 330};
    private static int[] buttonIds = {321, 332};
    private static int[] frameRangeD = {322, 334};
    private static int[] boundsY = {323, 335};
    private static int[] frameRangeF = {324, 338};
    /**
     * Thirty entries. slotIconData is assigned this same array in the static initializer, not a
     * copy, so the two names always refer to identical contents.
     */
    private static short[] iconPositions = {
            102, 33, 203, 106, 18, 36, 97, 35,
            90, 36, 121, 44, 105, 36, 46, 102,
            94, 23, 127, 21, 106, 29, 101, 29,
            133, 23, 105, 35, 106, 33
    };
    private static int[] levelIndices = {0, 4, 5, 6};
    private static String[] itemNames;
    static byte[] dataBlockA;
    static byte[] buffer;
    static short[] shortTable;
    static byte[] dataBlockC;
    private static String[] labelTable3 = null;
    static String[] displayNames = null;
    private static String[] menuTable2;
    private static String[] namePartsB;
    static byte[] dataBlockD;
    static byte[][] dataArrays;
    static byte[][] dataArraysB;
    static byte[][] dataArraysC;
    static byte[][] cardStats;
    static byte[] dataBlockE;
    private static String[] hintTable;
    private static byte[][] cardTemplates;
    /**
     * frameCounter, savedCount and elapsedTicks are the counters that resetState2 zeroes together
     * with setting animationDone.
     */
    private static int frameCounter = 0;
    private static int savedCount = 0;
    private static int elapsedTicks;
    public static boolean animationDone;
    private static byte[] stepOrder = {2, 6, 3, 5, 4};
    static Graphics graphics;
    static int timeValue;
    static int[] valueBuffer;
    static int[] slotIds;
    static int[] slotCounts;
    static int[] slotStates;
    private static Sprite backButton;
    private static Sprite enemySprite;
    private static Sprite bulletSprite;
    public static boolean isPaused;
    private static boolean painting;
    private static Thread gameThread;
    static TextPainter fontRegular;
    private static TextPainter fontSmall;
    static TextPainter fontLarge;
    static TextPainter fontBody;
    static TextPainter smallFont;
    static TextPainter fontBody2;
    private static TextPainter fontMono;
    static TextPainter fontSymbols;
    private static TextPainter splashSprite;
    static TextPainter fontColored;
    private static TextPainter arrowMarker;
    static TextPainter doorLayer;
    static TextPainter fontDialog;
    static TextPainter spriteSheet;
    static TextPainter dialogLayer;
    private static TextPainter overlayPainter;
    private static Image logoImage;
    public static long startTime;
    private static long frameTimer;
    static SaveLoadData loader;
    static PlayerData player;
    static int[] counters;
    private static String[][] menuLabels;
    static int[] flags;
    private static String[][] gameLabels;
    public static int pageIndex;
    public static int pageB;
    public static int choiceA;
    public static int choiceB;
    public static int choiceC;
    public static int dx;
    public static int dy;
    public static int row;
    public static int col;
    public static int xOff;
    private static int[] validMenuIndices;
    private static int curtainTimer;
    static int delayOrState;
    private static boolean shakeUp;
    private static byte mode;
    private static Object[] cachedObjects;
    private static byte[] inputBuffer2;
    /**
     * The generator is seeded from the clock at class load, so each run produces a different
     * sequence. Being final, the reference can never be replaced.
     */
    private static final Random random;
    private static int phase;
    static int levelCount;
    private static boolean forceRasterize;
    private static int counter;
    private static int storeCounter;
    private static int[] packOffsets;
    private static byte[][] cacheData;
    private static InputStream dataStream;
    private static int menuStateN;
    private static int giftIndex;
    private static boolean redrawPending;
    private static boolean initDone;
    private static int[] commandStack;
    private static int stackPointer;
    static int gachaCount;
    private static boolean advertCompleted;
    static int currentLevel;
    private static int lastScore;
    private static boolean allowInput;
    private static boolean showingResult;
    static boolean sceneChanged;
    private static int soundCounter;
    private static int[] cardTypes;
    private static TextPainter tempLayer;
    private static boolean clearTemp;
    static int pointerState;
    static int pointerValue;
    private static int peakX;
    static int peakY;
    private static byte[][] stageData;
    private static short[][] animFrames;
    static String[][] labelTable;
    private static int oldCursorX;
    private static int oldCursorY;
    private static boolean timerActive;
    private static int cursorDir;
    private static boolean countdownActive;
    private static int countdownPhase;
    private static int countdownTimer;
    static int displayedValue;
    private static int lastListAction;
    private static int itemSpawnTimer;
    private static int[] subPageOffsets;
    private static int subPageIndex;
    private static int pageScroll;
    static boolean listVisible;
    private static int focusIndex;
    private static String[] pendingTexts;
    private static TextPainter[] buttons;
    private static int[][] messageSlots;
    private static int dragIndex;
    private static Image backBuffer;
    static boolean displayEnabled;
    static TextPainter iconPainter;
    static TextPainter[] iconPainters;
    private static int[][] cardVariants;
    private static byte[] trackStates;
    private static byte[] trackDirections;
    private static int[][] trackCells;
    private static int[] trackOrder;
    private static int[] menuOrder;
    private static int[] shortMenuOrder;
    private static int selectedTrack;
    private static int jitterX;
    private static int jitterY;
    private static boolean shakeDone;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleRadius;
    private static int[] particleSize;
    private static byte[] particleKinds;
    private static boolean effectActive;
    private static int particleTimer;
    static boolean largeMode;
    static boolean hintShown;
    private static boolean particlesActive;
    private static int turnPhase;
    private static int subPhase;
    private static int[][] particles;
    private static int columnOffset;
    private static int[] originPoint;
    private static int[] sinTableValues;
    private static int rowCursor;
    private static boolean hasExtraSlot;
    private static int[] handOrder;
    private static byte[][] actionTable;
    private static short[] cardInfo;
    private static short[] slotIconData;
    private static int animCycle;
    private static int animIndex;
    private static int animValue;
    static boolean actionTaken;
    private static String inputText;
    static byte difficulty;
    private static byte langOffset;
    static byte inputCase;
    private static byte energy;
    private static int bonusCounter;
    private static int stakeTotal;
    static boolean canAdvance;
    private static int textLimit;
    private static int[] currentStats;
    private static int[] bestScores;
    private static short[] poolValues;
    private static short[] overlayValues;
    private static byte[] keys;
    private static byte[] extra;
    private static String playerName;
    private static int inputCursor;
    private static int inputKey;
    private static int inputTimer;
    // letters reached by repeatedly pressing the phone keys 0-9
    private static char[][] keypadChars;
    private static int keypadIndex;
    private static byte[][] pageData;
    private static int pageNumber;
    private static int pageSize;
    private static TextPainter pagePainter;
    private static Sprite pageSprite;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int[] scrollBounds;
    private static boolean scrolling;
    private static int scrollSpeed;
    private static byte[][] slotGroups;
    private static TextPainter[] slotPainters;
    private static int groupIndex;
    private static int groupSize;
    private static int[] groupValues;
    private static byte[] mapCells;
    private static byte[][] pairs;
    private static int bestDepth;
    private static int currentStep;
    private static int endLevel;
    private static int pageCount;
    private static int page;
    private static byte[] stepFlags;
    private static int perPage;
    private static int linesPerPage;
    private static int textX;
    private static int textY;
    private static String titleText;
    private static String mvStr;
    private static String[] linePages;
    private static int[] baseTable;
    private static int[] altTable;
    private static int[] menuTable;
    private static int[] keyTable;
    private static int[] helpTable;
    private static int[] starTable;
    private static int[] ringTable;
    private static int[] barTable;
    private static int[] dotTable;
    private static int[] badgeTable;
    private static int[] bannerTable;
    private static int[] cueTable;
    private static int[] frameTable;
    private static int[] tileTable;
    private static int[] cellTable;
    private static int[] colTable;
    private static int[] rowTable;
    private static int[] wideTable;
    private static int[] narrowTable;
    private static int[] listTable;
    private static int[] gridTable;
    private static int[] gridTable2;
    private static int[] boxTable;
    private static int[] iconTable;
    private static int[] labelTable2;
    private static int[] tailTable;
    private static int[] edgeTable;
    private static Sprite itemSprite1;
    private static Sprite itemSprite2;
    private static Sprite prevArrow;
    private static Sprite bottomScrollBar;
    private static Sprite leftButton;
    private static Sprite rightButton;
    private static Sprite mapSprite;
    private static Sprite backButton2;
    private static Sprite keySprite2;
    private static int r_s_dir;
    private static int specialItemFontID;
    private static int[] menuItemIds;
    private static int screenId;
    private static int historyDepth;
    private static int[] historyX;
    private static int[] historyY;
    private static int[] savedScrollY;
    private static boolean needsRedraw;
    static int selectedItem;
    private static int[] menuXs;
    private static int specialItemIndex;
    private static int specialItemX;
    private static int specialItemY;
    private static int actionTimer;
    static int scrollIndex;
    private static String[][] dialogTexts;
    private static int[] itemValues;
    private static int[] itemSlots;
    private static String[][] optionNames;
    private static int selectedIndex;
    private static int[] chosenSlots;
    private static int[] labelKeys;
    private static int[] costValues;
    private static int optionScroll;
    private static int optionCount;
    private static int lastSelectedKey;
    private static String[] listItems;
    private static int pageOffset;
    private static int[] menuOffsets;
    private static boolean confirmFlag;
    static int textAlign;
    static String[][] messages;
    private static int[][] statValues;
    static TextPainter confirmSprite;
    private static int frameTick;
    private static Player[] musicPlayers;
    private static byte[][] musicData;
    private static int[] loopCounts;
    private static int[] pitchLevels;
    private static int playingSound;
    private static int pendingAction;
    private static boolean musicLoaded;
    private static int[] levelIds;
    private static int[][] cheatCodes;
    private static int[] cheatPos;
    private static boolean[] cheatDone;
    private static byte[] levels;
    private static int eventTimer;
    private static int eventStep;
    private static int eventValue;

    static {
        new StringBuffer();
        valueBuffer = new int[32];
        slotIds = new int[8];
        slotCounts = new int[8];
        slotStates = new int[8];
        painting = false;
        frameTimer = -1L;
        counters = new int[5];
        // Five flags with a nonzero default at indexes 1 and 4. The array has the same length as
        // counters on the line above.
        flags = new int[]{0, 1, 0, 0, 1};
        validMenuIndices = new int[4];
        cachedObjects = new Object[15];
        inputBuffer2 = new byte[15];
        // The seed comes from System.currentTimeMillis at the moment the class is initialized.
        random = new Random(System.currentTimeMillis());
        forceRasterize = false;
        menuStateN = -1;
        giftIndex = 0;
        redrawPending = false;
        initDone = true;
        // The stack has a fixed depth of eight. The constructor starts it empty, with stackPointer
        // at 0 and slot 0 cleared, before the first state event is handled. Any index past 7
        // throws ArrayIndexOutOfBoundsException.
        commandStack = new int[8];
        stackPointer = 0;
        soundCounter = 0;
        stageData = new byte[5][];
        animFrames = new short[5][];
        labelTable = new String[5][];
        cursorDir = -1;
        countdownActive = false;
        countdownPhase = 1;
        subPageOffsets = new int[3];
        pageScroll = 0;
        focusIndex = -1;
        // pendingTexts, buttons and the rows of messageSlots all have eight entries, so they can
        // be indexed in parallel by one slot number from 0 to 7.
        pendingTexts = new String[8];
        buttons = new TextPainter[8];
        messageSlots = new int[8][5];
        dragIndex = -1;
        displayEnabled = true;
        // The track arrays are parallel over seven tracks: a state, a direction and a two-value
        // cell each. trackOrder is a permutation of 0 to 6 that lists every track once. menuOrder
        // picks five of them, and shortMenuOrder is its first four.
        trackStates = new byte[7];
        trackDirections = new byte[]{4, 0, -1, 0, -1, 0, -1};
        trackCells = new int[][]{{2, 6}, {13, 6}, {27, 5}, {25, 2}, {8, 5}, {21, 4}, {19, 2}};
        trackOrder = new int[]{2, 0, 1, 5, 4, 3, 6};
        menuOrder = new int[]{0, 1, 5, 3, 6};
        shortMenuOrder = new int[]{0, 1, 5, 3};
        selectedTrack = -1;
        // The five particle arrays are parallel, with sixteen entries each. A particle is one
        // index read across all five, so any resize has to change all of them together.
        particleX = new int[16];
        particleY = new int[16];
        particleRadius = new int[16];
        particleSize = new int[16];
        particleKinds = new byte[16];
        effectActive = true;
        // Eight vectors in clockwise order, starting at (0, -128). In lcdui screen coordinates y
        // grows downward, so the first vector points up and the fifth, (0, 128), points down.
        int[][] directionVectors = {{0, -128}, {181, -181}, {128, 0}, {181, 181}, {0, 128}, {-181, 181}, {-128, 0},
                {-181, -181}};
        // sine of 0..90 degrees in 16 steps, 16.16 fixed point
        sinTableValues = new int[]{0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870,
                62328, 64104, 65177, 65536};
        int[] angleSteps = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
        // A permutation of 0 to 28 in which entries 23 to 28 are moved to sit right after 12:
        // 0–12, then 23–28, then 13–22, for 29 entries in total.
        handOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17,
                18, 19, 20, 21, 22};
        // Rows vary from two to eight entries, and every value falls in the same 0 to 28 range
        // that handOrder permutes.
        actionTable = new byte[][]{{23, 28}, {23, 24, 28}, {23, 24, 25, 28, 4}, {23, 24, 25, 26, 28, 4},
                {23, 24, 25, 26, 27, 28, 4, 16}, {23, 24, 25, 26, 27, 28, 16}, {23, 24, 25, 26, 27, 28, 16, 17},
                {23, 25, 26, 28, 17}, {23, 25, 26, 28, 17, 18}, {23, 24, 25, 26, 27, 28, 18},
                {23, 24, 25, 26, 27, 28, 18, 19}, {23, 24, 25, 26, 27, 28, 19}, {23, 24, 25, 26, 27, 28, 19, 20},
                {23, 24, 25, 26, 27, 28, 20}, {23, 24, 25, 28, 20, 21}, {23, 24, 25, 28, 21},
                {23, 24, 25, 26, 27, 28, 21, 22}, {23, 24, 25, 26, 27, 28, 22}, {23, 24, 25, 26, 27, 28, 22, 8},
                {23, 24, 25, 26, 27, 28, 8}, {23, 24, 25, 26, 27, 28, 8}, {23, 24, 25, 26, 27, 28, 8, 10},
                {23, 24, 25, 26, 27, 28, 10}, {23, 24, 25, 28, 10, 5}, {23, 24, 25, 28, 5},
                {23, 24, 25, 26, 27, 28, 5, 1}, {23, 24, 25, 26, 27, 28, 1}, {23, 24, 25, 26, 27, 28, 1},
                {23, 24, 25, 26, 27, 28, 1, 13}, {23, 24, 25, 26, 27, 28, 13}, {23, 24, 25, 26, 27, 28, 13, 3},
                {23, 24, 27, 28, 3}, {23, 24, 27, 28, 3, 2}, {23, 24, 25, 26, 27, 28, 2},
                {23, 24, 25, 26, 27, 28, 2, 12}, {23, 24, 25, 26, 27, 28, 12}, {23, 24, 25, 26, 27, 28, 12, 14},
                {23, 25, 26, 28, 14}, {23, 25, 26, 28, 14}, {23, 25, 26, 28, 14, 7}, {23, 24, 25, 26, 27, 28, 7},
                {23, 24, 25, 26, 27, 28, 7, 11}, {23, 24, 25, 26, 27, 28, 11}, {23, 24, 25, 26, 27, 28, 11, 0},
                {23, 24, 25, 28, 0}, {23, 24, 25, 28, 0}, {23, 24, 25, 28, 0, 9}, {23, 24, 25, 26, 27, 28, 9},
                {23, 24, 25, 26, 27, 28, 9, 13}, {23, 24, 25, 26, 27, 28, 13}, {23, 24, 25, 26, 27, 28, 13, 6},
                {23, 26, 27, 28, 6, 15}, {23, 26, 27, 28, 15}, {23, 24, 25, 26, 27, 28, 15}};
        cardInfo = new short[]{212, 0, 18, 2, 35, 38, 230, 110, 2, 0, 213, 0, 18, 2, 212, 113, 231, 140, 2, 0, 214, 0,
                18, 2, 95, 25, 232, 110, 2, 0, 215, 0, 18, 2, 98, 31, 233, 100, 2, 0, 223, 0, 18, 2, 98, 31, 241, 200,
                0, 0, 216, 0, 18, 2, 158, 53, 234, 200, 1, 0, 217, 0, 18, 2, 99, 33, 235, 200, 1, 0, 218, 0, 18, 2,
                101, 36, 236, 200, 1, 0, 219, 0, 18, 2, 108, 39, 237, 200, 1, 0, 220, 0, 18, 2, 104, 29, 238, 200, 1,
                0, 221, 0, 18, 2, 32, 34, 239, 200, 1, 0, 222, 0, 18, 2, 92, 39, 240, 200, 1, 0, 224, 0, 18, 2, 45, 31,
                242, 200, 0, 0, 226, 0, 18, 2, 13, 33, 246, 200, 1, 1, 227, 0, 18, 2, 95, 26, 247, 200, 1, 0, 228, 0,
                18, 2, 176, 71, 248, 10, 0, 0, 224, 0, 18, 2, 47, 31, 242, 200, 0, 0, 227, 0, 18, 2, 95, 26, 249, 195,
                0, 0, 218, 0, 18, 2, 101, 36, 236, 200, 0, 0, 222, 0, 18, 2, 92, 39, 240, 200, 0, 0, 212, 0, 18, 2, 35,
                38, 250, 190, 0, 0, 220, 0, 18, 2, 104, 29, 238, 200, 0, 0, 217, 0, 18, 2, 99, 33, 235, 200, 0, 0, 341,
                0, 16, 0, 122, 31, 243, 200, 0, 0, 342, 0, 16, 0, 22, 15, 243, 200, 0, 0, 343, 0, 16, 0, 42, 87, 243,
                200, 0, 0, 345, 0, 16, 0, 210, 104, 243, 200, 0, 0, 344, 0, 16, 0, 198, 44, 243, 200, 0, 0, 229, 0, 17,
                1, 97, 35, 244, 100, 0, 0};
        slotIconData = iconPositions;
        inputText = "";
        energy = 100;
        textLimit = 20;
        currentStats = new int[6];
        bestScores = new int[6];
        keys = new byte[6];
        extra = new byte[29];
        playerName = "";
        // The row index is the digit pressed. For example, keypadChars[2][1] is 'B'. Rows 7 and 9
        // hold four letters, rows 0 and 1 hold a single symbol, and cycling code must wrap on each
        // row's own length.
        keypadChars = new char[][]{{' '}, {'-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        keypadIndex = 0;
        pageNumber = 0;
        pageSize = 4;
        scrollTargetX = 0;
        scrollTargetY = 0;
        scrollBounds = new int[2];
        // The three groups halve in size: 8, 4, then 2 slots. The first matches the eight-entry
        // groupValues.
        slotGroups = new byte[][]{new byte[8], new byte[4], new byte[2]};
        groupValues = new int[8];
        mapCells = new byte[25];
        pairs = new byte[8][2];
        linesPerPage = 4;
        titleText = null;
        // The class initializer needs GloftRG09.instance to be set before GameCanvas is first
        // loaded. If it is null, the call throws NullPointerException and class initialization
        // fails. getAppProperty returns null when the descriptor lacks the attribute.
        mvStr = ((MIDlet) GloftRG09.instance).getAppProperty("MIDlet-Version");
        linePages = null;
        // baseTable and helpTable are zero-length arrays rather than null, so reading their length
        // gives 0 instead of throwing.
        baseTable = new int[0];
        // altTable is menuTable with 299 inserted after 7. Editing one list without the other
        // makes the two menus drift apart.
        altTable = new int[]{5, 6, 7, 299, 10, 11, 12, 13, 14, 15};
        menuTable = new int[]{5, 6, 7, 10, 11, 12, 13, 14, 15};
        keyTable = new int[]{168, 169};
        helpTable = new int[0];
        starTable = new int[]{34, 78};
        ringTable = new int[]{25, 26, 27, 28, 29};
        barTable = new int[]{18, 19, 20, 21, 22};
        dotTable = new int[]{140, 141, 142, 143, 144};
        badgeTable = new int[]{258, 259};
        bannerTable = new int[]{318, 319, 320, 321, 322, 323, 324};
        cueTable = new int[]{32};
        frameTable = new int[]{32};
        tileTable = new int[]{71};
        cellTable = new int[]{105};
        // These three tables share their values in different arrangements. rowTable is colTable
        // without 120, and wideTable replaces 120 with 119, placed second.
        colTable = new int[]{113, 115, 116, 120, 114, 118};
        rowTable = new int[]{113, 115, 116, 114, 118};
        wideTable = new int[]{113, 119, 115, 116, 114, 118};
        narrowTable = new int[]{262};
        listTable = new int[]{32};
        gridTable = new int[]{257, 340};
        gridTable2 = new int[]{245};
        boxTable = new int[]{187, 188, 189, 191, 192};
        iconTable = new int[]{253};
        labelTable2 = new int[]{32};
        tailTable = new int[]{74, 75, 76, 77, 78};
        edgeTable = new int[]{228, 229};
        historyX = new int[8];
        historyY = new int[8];
        savedScrollY = new int[8];
        needsRedraw = true;
        specialItemIndex = 0;
        specialItemX = 0;
        specialItemY = 0;
        actionTimer = -1;
        scrollIndex = -1;
        dialogTexts = null;
        itemValues = new int[]{0, 0, 0, 0, 0};
        // This is an alias of columnHeights, not a copy. Writes to itemSlots change columnHeights
        // as well.
        itemSlots = columnHeights;
        optionNames = null;
        chosenSlots = new int[4];
        labelKeys = null;
        costValues = null;
        pageOffset = 0;
        menuOffsets = new int[]{256, 256};
        messages = null;
        statValues = new int[5][2];
        playingSound = -1;
        pendingAction = -1;
        musicLoaded = false;
        levelIds = new int[]{0};
        // Twelve five-step sequences that all begin 1024, 2, 512. cheatPos and cheatDone are
        // parallel twelve-entry arrays, one slot per sequence row, so adding a row here requires
        // growing both.
        cheatCodes = new int[][]{{1024, 2, 512, 256, 1}, {1024, 2, 512, 256, 2}, {1024, 2, 512, 256, 4},
                {1024, 2, 512, 256, 8}, {1024, 2, 512, 256, 16}, {1024, 2, 512, 256, 32}, {1024, 2, 512, 256, 64},
                {1024, 2, 512, 256, 128}, {1024, 2, 512, 256, 256}, {1024, 2, 512, 256, 512},
                {1024, 2, 512, 512, 1}, {1024, 2, 4, 8, 16}};
        cheatPos = new int[12];
        cheatDone = new boolean[12];
        levels = new byte[5];
        eventTimer = 0;
        eventStep = 0;
        eventValue = 84;
    }

    public GameCanvas() {
        // The canvas starts paused, and this is set before the thread exists, so the first pass of
        // run sees it already true.
        isPaused = true;
        try {
            setFullScreenMode(true);
            // Key state is cleared and the command stack is reset to a single zero entry before
            // handleStateEvent(0, 0), so that first event runs against an empty stack.
            clearKeyState();
            stackPointer = 0;
            commandStack[0] = 0;
            handleStateEvent(0, 0);
            (gameThread = new Thread(this)).start();
            // The game thread has already been started on the previous line, so its loop may be
            // running while initStore and the pendingAction reset are still in progress.
            initStore();
            pendingAction = -1;
        } catch (Exception exception) {
            // Any exception during setup is only printed, and the constructor returns normally. If
            // the failure comes before the thread start, no game loop is running.
            exception.printStackTrace();
        }
    }

    /**
     * This arms updateFade with a twelve-frame run that starts at frame 0. Because shakeUp is
     * false, the bars begin fully closed and then shrink.
     */
    public static void startFade(int style, boolean fadeIn) {
        delayOrState = 12;
        shakeUp = false;
        curtainTimer = 0;
    }

    // Draws black bars from the top and bottom edges; returns true once the fade is over.
    public static boolean updateFade() {
        // A zero count means no fade is armed, so the method reports completion at once. This
        // check also keeps the division on the next line from dividing by zero.
        if (delayOrState == 0) {
            return true;
        }
        // Integer division drops the remainder. With a count of 12, 64 / 12 = 5, so j runs 0, 5,
        // 10 and so on up to 55 at frame 11.
        int j = 64 / delayOrState * curtainTimer;
        // When shakeUp is false the height is inverted. At frame 0 it is 64, so the two bars meet
        // across the 128-pixel height; at frame 11 it is 64 − 55 = 9.
        if (!shakeUp) j = 64 - j;
        fillColorRect(0, 0, 0, 128, j);
        // The second bar starts at 128 − j, so it mirrors the first against the bottom edge. At j
        // = 64 it begins exactly where the top bar ends.
        fillColorRect(0, 0, 128 - j, 128, j);
        // The count advances after drawing, so frame 11 still draws 9-pixel bars before the method
        // returns true. Resetting both fields returns the fade to the idle state that the first
        // check recognizes.
        if (++curtainTimer == delayOrState) {
            delayOrState = 0;
            curtainTimer = 0;
            return true;
        }
        return false;
    }

    /**
     * This restarts the tracking of a finished animation. animationDone is set to true, and the
     * frame, saved and elapsed counters go back to zero in a single call.
     */
    public static void resetState2() {
        animationDone = true;
        frameCounter = 0;
        savedCount = 0;
        elapsedTicks = 0;
    }
}
