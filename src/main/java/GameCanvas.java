/*
 * A full-screen MIDP canvas that also runs its own thread. Almost all of its state lives in static
 * fields, so every instance and that thread share one set of tables, counters and painters. The
 * static initializer builds the lookup tables and reads the MIDlet version. The constructor enters
 * full-screen mode, seeds the command stack, handles the initial state event, starts the thread
 * and then sets up the store. A screen fade works as a pair: startFade arms a twelve-frame
 * counter, and updateFade is then called once per frame to draw the closing bars and report when
 * they are done.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Because the fields are static, a second instance would rerun the constructor against the same
 * fields and start a second thread that drives the same state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * drawProgressBar fills its outer band, the inner band on top of it and the centre line on top
     * of both with outerBarColor, innerBarColor and centerBarColor.
     */
    private static int centerBarColor = 716130;
    private static int innerBarColor = 295480;
    private static int outerBarColor = 77836;
    /**
     * outerBarHeight, innerBarHeight and centerBarHeight are the heights of the outer band, the
     * inner band and the centre line in drawProgressBar.
     */
    private static int outerBarHeight = 5;
    private static int innerBarHeight = 3;
    private static int centerBarHeight = 1;
    /**
     * Subtraction binds tighter than the shift, so this is half the difference between
     * outerBarHeight and innerBarHeight.
     */
    private static int innerBarInset;
    /**
     * This initializer depends on textual order: outerBarHeight and innerBarHeight must already
     * hold 5 and 3. Minus binds tighter than shift, so each half is (5 - 3) >> 1 = 1. The embedded
     * assignment sets innerBarInset to 1, and centerBarInset becomes 1 + 1 = 2.
     */
    // Both gaps are half the height difference between the first two bars
    /**
     * Adds a second half-difference, which gives the full difference whenever that difference is even.
     */
    // Also sets innerBarInset to half of (outerBarHeight - innerBarHeight)
    private static int centerBarInset = (innerBarInset = outerBarHeight - innerBarHeight >> 1) + (outerBarHeight - innerBarHeight >> 1);
    /**
     * Fill color of the panel behind the banner on the loading screens of levels 40 and 44,
     * painted once loadingStage reaches the minimum stage.
     */
    private static int backgroundColor = 9650972;
    private static int defaultSpeed = 50;
    /**
     * The rows differ in length: the first has three colors and the other four have five. A column
     * index above 2 is valid for rows 1 to 4 but throws ArrayIndexOutOfBoundsException on row 0.
     */
    private static int[][] colorPalette = {{14342874, 10724259, 5460819},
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
     * These seven two-entry arrays line up with page12Items. Their first entries, taken in
     * declaration order from page13Items to page19Items, are 318 through 324, exactly the seven
     * values of page12Items. Changing one of them without the other breaks that match.
     */
    /**
     * The two-element arrays from here down to page19Items are returned by getMenuItems as the
     * item lists of pages 13 to 19.
     */
    private static int[] page13Items = {318, 326};
    private static int[] page14Items = {319, 328};
    private static int[] page15Items = {320, 330};
    private static int[] page16Items = {321, 332};
    private static int[] page17Items = {322, 334};
    private static int[] page18Items = {323, 335};
    private static int[] page19Items = {324, 338};
    /**
     * Thirty entries. profileCardPositions is assigned this same array in the static initializer,
     * not a copy, so the two names always refer to identical contents.
     */
    private static short[] iconPositions = {
            102, 33, 203, 106, 18, 36, 97, 35,
            90, 36, 121, 44, 105, 36, 46, 102,
            94, 23, 127, 21, 106, 29, 101, 29,
            133, 23, 105, 35, 106, 33
    };
    // maps an option row to its slot in flags
    private static int[] optionFlagIndices = {0, 4, 5, 6};
    /**
     * Only its length is read here: it seeds creationChoices[0][1] when the character select state
     * first builds creationChoices.
     */
    /**
     * Ten names read from table 1, ids 42 to 51, kept in table order; nationalityOrder holds their
     * alphabetical ranking.
     */
    private static String[] nationalityNames;
    static byte[] characterNationality;
    static byte[] buffer;
    static short[] characterHeights;
    static byte[] characterWeights;
    private static String[] characterNames = null;
    static String[] characterStyleNames = null;
    private static String[] namePrefixes;
    private static String[] nameSuffixes;
    /**
     * Indexed by a slot worked out as 11 or 21 from counters[0]. Name entry stores playerHandedness
     * there and character select reads it back for the sprite's alternate flag; state 53 reads it
     * by item id instead.
     */
    static byte[] handedness;
    static byte[][] characterStats;
    static byte[][] characterBonusStats;
    static byte[][] statModifiers;
    static byte[][] bonusStatModifiers;
    static byte[] dataBlockE;
    private static String[] statNames;
    private static byte[][] styleStatTemplates;
    /**
     * lineInset, centerLineStart and transitionStep are the counters that resetTransition zeroes
     * together with setting animationDone.
     */
    /**
     * lineInset is how far the transition lines sit from the band's top and bottom edges.
     * centerLineStart is where the closing centre line starts. transitionStep counts steps, and
     * each step lengthens the side lines by 36 px.
     */
    private static int lineInset = 0;
    private static int centerLineStart = 0;
    private static int transitionStep;
    public static boolean animationDone;
    private static byte[] colorIndexes = {2, 6, 3, 5, 4};
    /**
     * Graphics that every paint event draws on. A clip set by one screen, such as the footer strip
     * from y 106 with height 11, stays until resetClip or setClip is called again.
     */
    /**
     * Every paint helper draws through this, so it must be set before any of them runs.
     */
    static Graphics screenGraphics;
    static int poolSize;
    static int[] characterPalette;
    static int[] slotIds;
    static int[] playerEntry;
    static int[] partnerEntry;
    /**
     * Rebuilt by states 20, 22, 23 and 53 and recolored from buildSpriteImage. States 5 and 6 and
     * the leave event of the loading state set it to null, and state 24 draws through its painter,
     * so it relies on an earlier state having built it.
     */
    private static AnimationPlayer backButton;
    private static AnimationPlayer enemySprite;
    private static AnimationPlayer bulletSprite;
    public static boolean running;
    /**
     * Set for the duration of paint so that a nested or overlapping paint call returns at once
     * instead of running the frame twice.
     */
    private static boolean painting;
    private static Thread gameThread;
    /**
     * Loaded at startup step 6 together with its glyph data; state 58 drops it along with the
     * other shared painters.
     */
    static TextPainter fontRegular;
    private static TextPainter fontSmall;
    static TextPainter fontLarge;
    static TextPainter selectedFont;
    static TextPainter smallFont;
    static TextPainter fontBody2;
    static TextPainter largeFont;
    static TextPainter titleFont;
    private static TextPainter splashSprite;
    /**
     * Loaded at startup step 5 only when it is still null.
     */
    static TextPainter menuFont;
    private static TextPainter arrowMarker;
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
     * Holds the time at which the canvas was hidden, and -1 once showNotify has credited that gap
     * to startTime.
     */
    private static long frameTimer;
    /**
     * State 40 calls its updateFrame() on each paint. Once that returns something other than -1,
     * it is released and set to null.
     */
    static GameScene loader;
    /**
     * Created fresh on entering state 43; state 44 asks its updateFrame() for the next state on
     * each paint.
     */
    static PlayerData currentUnit;
    /**
     * counters[0] is switched between 0 and 2 on the name entry screen, and a value of 2 or more
     * selects slot 21 and the alternate portrait. State 51 copies five option values into the
     * start of the array.
     */
    /**
     * counters[0] is treated as two-valued throughout: any value of 2 or more selects one branch
     * or range, anything lower the other.
     */
    static int[] counters;
    private static String[][] settingChoices;
    /**
     * flags[0] is set by the prompt in state 2, 0 for the 0x40000 bit and 1 otherwise. States 3
     * and 5 call playSound(0, false) only while it is 0.
     */
    /**
     * Option values reached through optionFlagIndices; flags[4] also receives pendingValue when
     * screen 1 or 50 handles input.
     */
    static int[] flags;
    private static String[][] settingRows;
    /**
     * Set to the name slot (11 or 21) when a name is confirmed, and to
     * entrantCharacters[playerSlot] before a bracket match starts.
     */
    public static int playerCharacter;
    /**
     * These eight values are filled from entrantCharacters and entrantNames just before initState
     * in state 57. opponentCharacter and opponentNamePrefix/Suffix come from the opponent's entry,
     * and partnerCharacter through opponentPartnerNameSuffix from the two paired entries used in
     * the active layout.
     */
    public static int opponentCharacter;
    public static int opponentNamePrefix;
    public static int opponentNameSuffix;
    public static int partnerCharacter;
    public static int partnerNamePrefix;
    public static int partnerNameSuffix;
    public static int opponentPartnerCharacter;
    public static int opponentPartnerNamePrefix;
    public static int opponentPartnerNameSuffix;
    /**
     * Holds the strip position confirmed for each slot; initSelectionScreen sets all four to -1,
     * and each confirm in handleKeys stores the cursor position there.
     */
    private static int[] slotSelections;
    private static int fadeFrame;
    static int fadeFrames;
    private static boolean fadeClosing;
    private static byte mode;
    /**
     * Pool storage of 15 slots; poolFlags holds each slot's flag: 0 means not offered, -1 means
     * free for reuse by findPooled, and 1 means locked.
     */
    private static Object[] cachedObjects;
    private static byte[] poolFlags;
    /**
     * The generator is seeded from the clock at class load, so each run produces a different
     * sequence. Being final, the reference can never be replaced.
     */
    private static final Random random;
    private static int selectionAtPaint;
    /**
     * Read modulo 6 and modulo 12 to blink text, for example three visible frames out of every
     * six.
     */
    static int paintCounter;
    private static boolean hidden;
    private static int packOffsetCount;
    /**
     * Index of the next unread pack entry when reading from the stream without a cache.
     */
    private static int nextPackEntry;
    /**
     * Pack offsets in header order; entry i spans packOffsets[i] up to packOffsets[i+1], so only
     * packOffsetCount-1 entries exist.
     */
    private static int[] packOffsets;
    private static byte[][] packCache;
    private static InputStream dataStream;
    /**
     * queueScreen keeps its destination screen here while screen 61 is shown.
     */
    private static int queuedScreen;
    /**
     * Step counter during startup: state 0 runs the step named by loadIndex and then increments
     * it. State 101 resets it to 0 and reuses it to count updates.
     */
    private static int loadIndex;
    /**
     * Set by state 3 when it has already started sound 0, so that state 5 skips starting it again;
     * state 5 clears it.
     */
    private static boolean titleSoundStarted;
    private static boolean exitRequested;
    /**
     * paint, hideNotify and showNotify only ever read the top entry, commandStack[stackPointer].
     */
    /**
     * Stack of state numbers, with commandStack[stackPointer] as the state on top. States 11, 40
     * and 44 compare it with their next state before replacing it.
     */
    /**
     * Stack of state ids; stackTop indexes the current state, and popped slots are reset to -1.
     */
    /**
     * Used as a stack with stackPointer at the top entry; the confirm branch of handleKeys
     * compares that top entry with 54 to choose the direct game-start path.
     */
    private static int[] commandStack;
    private static int stackPointer;
    /**
     * Compared with a minimum stage on the loading screen; level 40 chooses its tip while this is
     * 0.
     */
    /**
     * Number of the next loadStep case to run; setScreen resets it to 0.
     */
    static int loadingStage;
    /**
     * When it is set and state 11 finishes onto state 6, sound 0 starts once and the flag is
     * cleared.
     */
    private static boolean menuSoundPending;
    /**
     * Picks the loader that state 11 runs (23, 40, 44 or the default) and is also the state that
     * state 11 replaces itself with when loading ends.
     */
    static int loadTargetState;
    /**
     * Progress from the most recent loadStep, capped at 100 for drawing. A value of -1 marks the
     * end of loading.
     */
    private static int loadPercent;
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
    private static int[] nationalityOrder;
    /**
     * Layer drawn into backBuffer and then dropped by state 3 or state 4. State 4 checks it for
     * null first; state 3 does not.
     */
    static TextPainter tempLayer;
    private static boolean clearTemp;
    /**
     * Bit set of the keys for this update. Handlers test it against masks that share bits, so for
     * example 0x10020 and 0x50020 both match when only 0x20 is set.
     */
    /**
     * Key bitmasks built from keyToMask: keysPressed gets a bit on the first press of a key,
     * keysHeld keeps it, and keysReleased gets it on release only if the bit was held; only
     * clearKeyState empties them.
     */
    /**
     * updateStatsPanel checks it against mask 0x50020 to leave the stats screen.
     */
    /**
     * Bit set of the keys for the current step; each handler tests it against masks that combine
     * several bits, so more than one key can trigger the same action.
     */
    /**
     * Bits of the keys pressed this frame; handleMenuRowsInput and advanceCheatCode test it with
     * masks such as 0x8100, and a value of 0 means no key.
     */
    static int keyMask;
    static int keysHeld;
    private static int keysReleasedAny;
    static int keysReleased;
    /**
     * A non-null entry makes the startup loader skip reloading the matching string table.
     */
    /**
     * Per-table raw text bytes and end offsets, used only while loadStringTable decodes them into
     * strings and then set back to null.
     */
    private static byte[][] stringData;
    private static short[][] stringOffsets;
    /**
     * Text tables by index. States 9 and 11 read rows 1 and 3 directly and check for null where a
     * table may not be loaded yet.
     */
    static String[][] labelTable;
    private static int summaryStart;
    private static int summaryDuration;
    private static boolean summaryVisible;
    private static int summaryFade;
    private static boolean countingUp;
    private static int speedRollPhase;
    private static int targetSpeed;
    static int displayedSpeed;
    private static int digitDelay;
    private static int digitTicks;
    /**
     * Three digits of the rolling speed readout; index 0 is hundreds, 1 tens and 2 ones, matching
     * the weights 100, 10 and 1 used when displayedSpeed is rebuilt.
     */
    private static int[] digits;
    private static int speedShownAt;
    private static int speedDuration;
    static boolean speedVisible;
    private static int speedFade;
    private static String[] messageTexts;
    private static TextPainter[] messageFonts;
    /**
     * Eight message slots, each holding x, y, duration, start time and colour index in entries 0
     * to 4; x and y are world coordinates, and the screen position is found by subtracting the
     * GameScene camera origin (camX, camY).
     */
    private static int[][] messageData;
    /**
     * State 42 runs the result screens in mode 0 and the stat editor in mode 1.
     */
    private static int currentMode;
    /**
     * Image that state 3 paints full screen and that tempLayer is drawn into.
     */
    static Image backBuffer;
    static boolean displayEnabled;
    static TextPainter extraSprite;
    static TextPainter[] stageSprites;
    /**
     * One row per slot; the row length is the number of choices that partChoices[slot] cycles
     * through on screen 34.
     */
    private static int[][] partChoiceColors;
    /**
     * Current choice per slot. It is passed with characterPalette to buildSpriteImage each time a
     * character sprite is recolored.
     */
    private static byte[] partChoices;
    private static byte[] overlayPartChoices;
    /**
     * For each of the seven sprite parts, entry 0 is the destination offset in the frame image and
     * entry 1 is the number of ints copied there.
     */
    private static int[][] partRanges;
    private static int[] partOrder;
    /**
     * On screen 34, selectedItem indexes this array to find the slot being edited.
     */
    /**
     * Holds the partChoiceColors row shown on each options row, and its length sets how many rows
     * are drawn.
     */
    private static int[] appearanceParts;
    private static int[] overlayParts;
    /**
     * At step 3 state 41 runs the shake; any other step pops right away.
     */
    private static int battleStep;
    /**
     * jitterX and jitterY get new random offsets on every shake update.
     */
    private static int jitterX;
    private static int jitterY;
    private static boolean shakeDone;
    /**
     * The particle arrays each hold 16 entries, and each coordinate is kept in 0..127 by the wrap
     * in paint.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleRadius;
    private static int[] particleSize;
    private static byte[] particleKinds;
    private static boolean effectActive;
    private static int effectTimer;
    static boolean largeMode;
    static boolean hintShown;
    private static boolean particlesActive;
    private static int particleTicks;
    private static int particleLifetime;
    private static int[][] particles;
    private static int liveParticles;
    private static int[] particleOrigin;
    /**
     * Sampled every 6 degrees from 0 to 90, so index 15 holds the 90-degree value and the table
     * needs at least 16 entries.
     */
    private static int[] sineTable;
    /**
     * Counts shake updates; at 5 the shake stops.
     */
    private static int shakeCount;
    /**
     * When false, queueScreen goes to screen 61 before the requested screen.
     */
    private static boolean hasExtraSlot;
    /**
     * Holds card ids kept in left-to-right order by sortCardsByX; drawMap uses its length as the
     * card count.
     */
    private static int[] mapCardOrder;
    /**
     * weekCards[currentWeek][weekCardIndex] is the card id under the map cursor.
     */
    /**
     * Holds one row of card ids per currentWeek, also sorted by x; ids 23 to 27 and 28 are treated
     * specially.
     */
    private static byte[][] weekCards;
    /**
     * Ten values per card id; entry 7 is compared with rankForPoints(rankingPoints) when entering.
     */
    /**
     * Holds ten shorts per card id: offsets 1 and 2 are sprite frames, and offsets 4 and 5 are the
     * x and y positions.
     */
    private static short[] cardInfo;
    private static short[] profileCardPositions;
    private static int season;
    private static int currentWeek;
    private static int weekCardIndex;
    /**
     * When set, loadStrings overwrites one description with string 182 + bonusTextIndex from table
     * 1.
     */
    static boolean actionTaken;
    private static String playerName;
    static byte nationality;
    private static byte playStyle;
    /**
     * Either 0 or 1, flipped in name entry field 1. A value of 0 sets a sprite's alternate flag.
     */
    static byte playerHandedness;
    private static byte energy;
    private static int bonusCounter;
    /**
     * Adds up GameScene.bgA from each played match; finishRound passes it to clampEnergy and
     * resetSession zeroes it.
     */
    private static int stakeTotal;
    static boolean canAdvance;
    /**
     * Stored as a full 4-byte int at bytes 18 to 21 of the profile record.
     */
    private static int rankingPoints;
    /**
     * Holds the real stat values. shownStats holds the values on screen, which chase these by 3
     * per tick.
     */
    private static int[] currentStats;
    private static int[] shownStats;
    private static short[] statDeltas;
    /**
     * Read as five ascending thresholds, indices 0 to 4, that split stats into tiers.
     */
    private static short[] statTierThresholds;
    /**
     * Six totals shown on the profile screen. Entries 0 and 1 are two counters whose side is chosen
     * from currentCardId when the last bracket step ends with actionTaken; 2 and 3 add up the
     * scores for and against, and 4 and 5 GameScene round stats.
     */
    private static byte[] careerTotals;
    /**
     * Flag per card id, set to 1 after openTournament; id 0 is never set. A set card is skipped on
     * the weekly map until advanceWeek clears the flags at the end of a season.
     */
    private static byte[] cardUsed;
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
    // letters reached by repeatedly pressing the phone keys 0-9
    /**
     * Characters for each keypad digit, indexed by digit and then by rotation.
     */
    private static char[][] charGroups;
    /**
     * Name entry field: 0 switches counters[0], 1 flips playerHandedness, 2 types the name.
     */
    private static int inputField;
    private static byte[][] creationChoices;
    private static int scrollTop;
    private static int pageSize;
    private static TextPainter weekMapSheet;
    private static AnimationPlayer cardIcon;
    private static int mapX;
    private static int mapY;
    /**
     * Holds the amount still to be added to rankingPoints. pointsDeltaStart keeps the amount it
     * started at, so updateStatsPanel's step size stays fixed.
     */
    private static int pendingPoints;
    private static int pointsDeltaStart;
    /**
     * Index 0 holds x and index 1 holds y of the joint that drawBracket records for the entry that
     * has just advanced.
     */
    private static int[] advanceJoint;
    /**
     * Gates the keys of state 57 and its soft labels; cleared on entry.
     */
    /**
     * Set by drawBracket once the current round's lines have grown to full width.
     */
    private static boolean bracketReady;
    /**
     * Pixel length of the current round's growing lines. drawBracket increments it on every call,
     * including recursive ones.
     */
    private static int drawnLength;
    /**
     * Marks per bracket round, cleared in pairs at bracketShift and its paired index.
     */
    /**
     * Holds one row per round and one byte per bracket entrant; 0 means not yet decided, 2 marks a
     * drawn winner, and other values are real scores.
     */
    private static byte[][] bracketRows;
    /**
     * Portraits indexed by bytePack field 5, plus 1 for the alternate portrait.
     */
    private static TextPainter[] bracketPortraits;
    /**
     * Its sign gives the outcome of the last bracket step: positive won, negative lost, 0 none.
     */
    /**
     * Set to 1 after a won match and -1 after a lost one, and reset to 0; computeRoundPoints picks
     * its payout column from this.
     */
    private static int lastMatchResult;
    /**
     * The player's bracket slot, an index into entrantCharacters; the stored id then indexes
     * characterNames in drawScreenPanel.
     */
    private static int playerSlot;
    private static int[] entrantCharacters;
    private static byte[] characterTaken;
    /**
     * Two bytes per bracket entry, copied into the selection and cursor fields before a match.
     */
    private static byte[][] entrantNames;
    private static int bracketsCompleted;
    private static int roundsWon;
    private static int roundCount;
    /**
     * Steps per page of the bracket; with roundCount it decides when the portrait is shown.
     */
    private static int roundsPerBracket;
    static int currentCardId;
    /**
     * Flattened table read with a stride of 11 per card id.
     */
    /**
     * Holds 11 bytes per card id, and the payout values sit at offsets 7 to 10.
     */
    private static byte[] bytePack;
    /**
     * Current help page, from 0 to pageCount - 1; handleMenuRowsInput wraps it with a
     * modulo so it never leaves that range.
     */
    private static int helpPage;
    private static int pageCount;
    /**
     * Page shown by state 9, running from 0 to menuCount - 1.
     */
    private static int infoPage;
    private static int menuCount;
    /**
     * Text of the first page of state 9, built once and cleared when that state is left.
     */
    private static String titleText;
    private static String versionText;
    /**
     * Paged text for state 10: slot 0 is null and page k sits at k + 1.
     */
    private static String[] linePages;
    private static int[] page0Items;
    private static int[] page1AltItems;
    private static int[] page1Items;
    private static int[] page2Items;
    private static int[] page3Items;
    private static int[] page4Items;
    private static int[] page6Items;
    private static int[] page5Items;
    private static int[] page7Items;
    private static int[] page11Items;
    private static int[] page12Items;
    private static int[] page21Items;
    private static int[] page23Items;
    private static int[] page24Items;
    private static int[] page29Items;
    private static int[] page25Items;
    private static int[] page20Items;
    private static int[] page28Items;
    private static int[] page30Items;
    private static int[] page60Items;
    private static int[] page31Items;
    private static int[] page32Items;
    private static int[] page34Items;
    private static int[] page35Items;
    private static int[] page40Items;
    private static int[] page100Items;
    private static int[] page62Items;
    private static AnimationPlayer teamPickCursor;
    private static AnimationPlayer opponentPickCursor;
    private static AnimationPlayer upArrow;
    private static AnimationPlayer downArrow;
    private static AnimationPlayer leftButton;
    private static AnimationPlayer rightButton;
    private static AnimationPlayer playerMarker;
    private static AnimationPlayer mapLeftArrow;
    private static AnimationPlayer mapRightArrow;
    /**
     * Shared highlight index; each screen wraps, clamps or resets it in its own way.
     */
    /**
     * Absolute index into menuItemIds, not a row on screen; on screen 1 the visible row is
     * selectedItem - scrollIndex.
     */
    /**
     * Row under the cursor in menuItemIds; the key handler wraps it at both ends and drawing
     * highlights the row equal to it.
     */
    private static int selectedItem;
    /**
     * Index of the leftmost card in the four-wide strip; a card at position p is drawn in column p
     * - scrollIndex, at x = 11 + column * 29.
     */
    private static int scrollIndex;
    private static int[] menuItemIds;
    /**
     * Sub-screen inside states 10, 23, 24 and 42 that decides which key and paint branch runs.
     */
    /**
     * Selects both the drawing branch in paintScreen and the input branch in handleInput, so a
     * new screen needs a case in each.
     */
    private static int screenId;
    private static int historyDepth;
    /**
     * historyScreens stores screen ids and historySelections the selected item. Together with
     * historyScrolls they form a parallel stack indexed by historyDepth.
     */
    /**
     * menuStack and menuStackSelection are read with menuDepth - 1 to learn which item led to the
     * current menu, as screen 21 does.
     */
    private static int[] historyScreens;
    private static int[] historySelections;
    private static int[] historyScrolls;
    /**
     * Full repaints happen only while this is set; most paths clear it after drawing.
     */
    /**
     * When set, the next paint redraws backgrounds and every row; paint code clears it once done,
     * and the popupFrames countdown and actionTimer set it again.
     */
    /**
     * Gates the lower panel in drawScreenPanel, which is painted once and then left in place until
     * this is set again.
     */
    private static boolean needsRedraw;
    /**
     * Values 5 and 6 choose the path after the options list; 7 changes the tip pool for level 40.
     */
    static int gameMode;
    /**
     * Current x column of each sliding entry in state 5.
     */
    private static int[] menuXs;
    /**
     * Visible row, x and y of item 299 from the last paint of screen 1, used for its blinking
     * overlay.
     */
    private static int specialItemIndex;
    private static int specialItemX;
    private static int specialItemY;
    /**
     * Three-phase action state on screen 1: negative accepts navigation, 0 runs the selected item
     * on the next input call, positive counts down one per call.
     */
    private static int actionTimer;
    /**
     * -1 means nothing pending; any other value is copied into flags[4] once and then reset.
     */
    static int pendingValue;
    private static String[][] optionValueTexts;
    /**
     * Selected option index per row of state 51; it wraps within optionNames[row].length.
     */
    private static int[] itemValues;
    private static int[] itemSlots;
    private static String[][] optionChoices;
    private static int selectedIndex;
    /**
     * Card ids per slot with the 12 offset already added, or -1 while the slot is empty.
     */
    private static int[] chosenSlots;
    private static int[] entryLabels;
    private static int[] entryStates;
    /**
     * Horizontal position within the detail of the selected records entry, kept in
     * 0..optionCount-1 by screen 63 input.
     */
    private static int optionScroll;
    private static int optionCount;
    /**
     * Absolute index (pageOffset + selectedItem) of the records entry whose detail view is
     * currently set up.
     */
    private static int lastSelectedKey;
    private static String[] listItems;
    /**
     * First entry shown on the paged screens 63 and 64; the selection itself stays within the
     * visible rows.
     */
    private static int pageOffset;
    /**
     * Current x of each scrolling label; 256 marks a slot whose next draw restarts at its start x.
     */
    private static int[] menuOffsets;
    private static boolean savedGameExists;
    /**
     * Set to -1 only around one wrapped draw in state 9, then put back to 0.
     */
    static int textAlign;
    static String[][] messages;
    private static int[][] statValues;
    static TextPainter confirmSprite;
    private static int frameTick;
    /**
     * musicPlayers, soundData, soundLoopCounts and soundTypes are all indexed by the same sound id;
     * a player exists only while that sound is loaded.
     */
    private static Player[] musicPlayers;
    private static byte[][] soundData;
    private static int[] soundLoopCounts;
    private static int[] soundTypes;
    /**
     * Id of the sound last started, or -1 when none is; stopCurrentSound resets it.
     */
    private static int playingSound;
    /**
     * Sound to restart after rememberSound, or -1; resumeMusic passes it to playSound, which
     * ignores negative ids.
     */
    private static int pausedSound;
    /**
     * True only after all six sound entries were read without an exception.
     */
    private static boolean soundsLoaded;
    private static int[] levelSoundIds;
    /**
     * Each row is a sequence of key masks, one per step; cheatPos holds how far each sequence has
     * got.
     */
    private static int[][] cheatCodes;
    private static int[] cheatPos;
    private static boolean[] cheatDone;
    /**
     * The main player's five stats, copied from GameScene.playerA, edited in state 42 mode 1 and
     * kept between 1 and 6.
     */
    private static byte[] editedStats;
    /**
     * popupX and popupY are the x and y of a popup panel on screen 1, and popupFrames counts its
     * remaining frames; a negative popupFrames hides it.
     */
    private static int popupX;
    private static int popupY;
    private static int popupFrames;


    // The match scene's setting 4 while a career court forces it; restored when the scene is released.
    static int savedOption;
    // Scratch points the match scene projects into: screen x and y.
    static int[] tempPoint = new int[2];
    static int[] contactPoint = new int[2];
    static {
        new StringBuffer();
        characterPalette = new int[32];
        slotIds = new int[8];
        playerEntry = new int[8];
        partnerEntry = new int[8];
        painting = false;
        frameTimer = -1L;
        counters = new int[5];
        // Five flags with a nonzero default at indexes 1 and 4. The array has the same length as
        // counters on the line above.
        flags = new int[]{0, 1, 0, 0, 1};
        slotSelections = new int[4];
        cachedObjects = new Object[15];
        poolFlags = new byte[15];
        // The seed comes from System.currentTimeMillis at the moment the class is initialized.
        random = new Random(System.currentTimeMillis());
        hidden = false;
        queuedScreen = -1;
        loadIndex = 0;
        titleSoundStarted = false;
        exitRequested = true;
        // The stack has a fixed depth of eight. The constructor starts it empty, with stackPointer
        // at 0 and slot 0 cleared, before the first state event is handled. Any index past 7
        // throws ArrayIndexOutOfBoundsException.
        commandStack = new int[8];
        stackPointer = 0;
        tipIndex = 0;
        stringData = new byte[5][];
        stringOffsets = new short[5][];
        labelTable = new String[5][];
        summaryFade = -1;
        countingUp = false;
        speedRollPhase = 1;
        digits = new int[3];
        speedDuration = 0;
        speedFade = -1;
        // pendingTexts, buttons and the rows of messageSlots all have eight entries, so they can
        // be indexed in parallel by one slot number from 0 to 7.
        messageTexts = new String[8];
        messageFonts = new TextPainter[8];
        messageData = new int[8][5];
        currentMode = -1;
        displayEnabled = true;
        // The part arrays are parallel over the seven sprite parts: a chosen variant, a fixed
        // overlay variant and a palette range each. partOrder is a permutation of 0 to 6 that lists
        // every part once, appearanceParts picks five of them, and overlayParts is its first four.
        partChoices = new byte[7];
        overlayPartChoices = new byte[]{4, 0, -1, 0, -1, 0, -1};
        partRanges = new int[][]{{2, 6}, {13, 6}, {27, 5}, {25, 2}, {8, 5}, {21, 4}, {19, 2}};
        partOrder = new int[]{2, 0, 1, 5, 4, 3, 6};
        appearanceParts = new int[]{0, 1, 5, 3, 6};
        overlayParts = new int[]{0, 1, 5, 3};
        battleStep = -1;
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
        sineTable = new int[]{0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870,
                62328, 64104, 65177, 65536};
        int[] angleSteps = {90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0};
        // A permutation of 0 to 28 in which entries 23 to 28 are moved to sit right after 12:
        // 0–12, then 23–28, then 13–22, for 29 entries in total.
        mapCardOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17,
                18, 19, 20, 21, 22};
        // Rows vary from two to eight entries, and every value falls in the same 0 to 28 range
        // that mapCardOrder permutes.
        weekCards = new byte[][]{{23, 28}, {23, 24, 28}, {23, 24, 25, 28, 4}, {23, 24, 25, 26, 28, 4},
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
        profileCardPositions = iconPositions;
        playerName = "";
        energy = 100;
        rankingPoints = 20;
        currentStats = new int[6];
        shownStats = new int[6];
        careerTotals = new byte[6];
        cardUsed = new byte[29];
        inputBuffer = "";
        // The row index is the digit pressed. For example, keypadChars[2][1] is 'B'. Rows 7 and 9
        // hold four letters, rows 0 and 1 hold a single symbol, and cycling code must wrap on each
        // row's own length.
        charGroups = new char[][]{{' '}, {'-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        inputField = 0;
        scrollTop = 0;
        pageSize = 4;
        pendingPoints = 0;
        pointsDeltaStart = 0;
        advanceJoint = new int[2];
        // The three groups halve in size: 8, 4, then 2 slots. The first matches the eight-entry
        // groupValues.
        bracketRows = new byte[][]{new byte[8], new byte[4], new byte[2]};
        entrantCharacters = new int[8];
        characterTaken = new byte[25];
        entrantNames = new byte[8][2];
        pageCount = 4;
        titleText = null;
        // The class initializer needs GloftRG09.app to be set before GameCanvas is first
        // loaded. If it is null, the call throws NullPointerException and class initialization
        // fails. getAppProperty returns null when the descriptor lacks the attribute.
        versionText = ((MIDlet) GloftRG09.app).getAppProperty("MIDlet-Version");
        linePages = null;
        // page0Items and page3Items are zero-length arrays rather than null, so reading their
        // length gives 0 instead of throwing.
        page0Items = new int[0];
        // page1AltItems is page1Items with 299 inserted after 7. Editing one list without the other
        // makes the two menus drift apart.
        page1AltItems = new int[]{5, 6, 7, 299, 10, 11, 12, 13, 14, 15};
        page1Items = new int[]{5, 6, 7, 10, 11, 12, 13, 14, 15};
        page2Items = new int[]{168, 169};
        page3Items = new int[0];
        page4Items = new int[]{34, 78};
        page6Items = new int[]{25, 26, 27, 28, 29};
        page5Items = new int[]{18, 19, 20, 21, 22};
        page7Items = new int[]{140, 141, 142, 143, 144};
        page11Items = new int[]{258, 259};
        page12Items = new int[]{318, 319, 320, 321, 322, 323, 324};
        page21Items = new int[]{32};
        page23Items = new int[]{32};
        page24Items = new int[]{71};
        page29Items = new int[]{105};
        // These three tables share their values in different arrangements. page20Items is
        // page25Items without 120, and page28Items replaces 120 with 119, placed second.
        page25Items = new int[]{113, 115, 116, 120, 114, 118};
        page20Items = new int[]{113, 115, 116, 114, 118};
        page28Items = new int[]{113, 119, 115, 116, 114, 118};
        page30Items = new int[]{262};
        page60Items = new int[]{32};
        page31Items = new int[]{257, 340};
        page32Items = new int[]{245};
        page34Items = new int[]{187, 188, 189, 191, 192};
        page35Items = new int[]{253};
        page40Items = new int[]{32};
        page100Items = new int[]{74, 75, 76, 77, 78};
        page62Items = new int[]{228, 229};
        historyScreens = new int[8];
        historySelections = new int[8];
        historyScrolls = new int[8];
        needsRedraw = true;
        specialItemIndex = 0;
        specialItemX = 0;
        specialItemY = 0;
        actionTimer = -1;
        pendingValue = -1;
        optionValueTexts = null;
        itemValues = new int[]{0, 0, 0, 0, 0};
        // This is an alias of columnHeights, not a copy. Writes to itemSlots change columnHeights
        // as well.
        itemSlots = columnHeights;
        optionChoices = null;
        chosenSlots = new int[4];
        entryLabels = null;
        entryStates = null;
        pageOffset = 0;
        menuOffsets = new int[]{256, 256};
        messages = null;
        statValues = new int[5][2];
        playingSound = -1;
        pausedSound = -1;
        soundsLoaded = false;
        levelSoundIds = new int[]{0};
        // Twelve five-step sequences that all begin 1024, 2, 512. cheatPos and cheatDone are
        // parallel twelve-entry arrays, one slot per sequence row, so adding a row here requires
        // growing both.
        cheatCodes = new int[][]{{1024, 2, 512, 256, 1}, {1024, 2, 512, 256, 2}, {1024, 2, 512, 256, 4},
                {1024, 2, 512, 256, 8}, {1024, 2, 512, 256, 16}, {1024, 2, 512, 256, 32}, {1024, 2, 512, 256, 64},
                {1024, 2, 512, 256, 128}, {1024, 2, 512, 256, 256}, {1024, 2, 512, 256, 512},
                {1024, 2, 512, 512, 1}, {1024, 2, 4, 8, 16}};
        cheatPos = new int[12];
        cheatDone = new boolean[12];
        editedStats = new byte[5];
        popupX = 0;
        popupY = 0;
        popupFrames = 84;
    }

    public GameCanvas() {
        // The canvas starts paused, and this is set before the thread exists, so the first pass of
        // run sees it already true.
        running = true;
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
            // running while initStore and the pausedSound reset are still in progress.
            initStore();
            pausedSound = -1;
        } catch (Exception exception) {
            // Any exception during setup is only printed, and the constructor returns normally. If
            // the failure comes before the thread start, no game loop is running.
            exception.printStackTrace();
        }
    }

    /**
     * This arms updateFade with a twelve-frame run that starts at frame 0. Because fadeClosing is
     * false, the bars begin fully closed and then shrink.
     */
    public static void startFade(int style, boolean fadeIn) {
        fadeFrames = 12;
        fadeClosing = false;
        fadeFrame = 0;
    }

    // Draws black bars from the top and bottom edges; returns true once the fade is over.
    public static boolean updateFade() {
        // A zero count means no fade is armed, so the method reports completion at once. This
        // check also keeps the division on the next line from dividing by zero.
        if (fadeFrames == 0) {
            return true;
        }
        // Integer division drops the remainder. With a count of 12, 64 / 12 = 5, so barHeight runs
        // 0, 5, 10 and so on up to 55 at frame 11.
        int barHeight = 64 / fadeFrames * fadeFrame;
        // When fadeClosing is false the height is inverted. At frame 0 it is 64, so the two bars
        // meet across the 128-pixel height; at frame 11 it is 64 − 55 = 9.
        if (!fadeClosing) barHeight = 64 - barHeight;
        fillBox(0, 0, 0, 128, barHeight);
        // The second bar starts at 128 − barHeight, so it mirrors the first against the bottom
        // edge. At barHeight = 64 it begins exactly where the top bar ends.
        fillBox(0, 0, 128 - barHeight, 128, barHeight);
        // The count advances after drawing, so frame 11 still draws 9-pixel bars before the method
        // returns true. Resetting both fields returns the fade to the idle state that the first
        // check recognizes.
        if (++fadeFrame == fadeFrames) {
            fadeFrames = 0;
            fadeFrame = 0;
            return true;
        }
        return false;
    }

    /**
     * This restarts the tracking of a finished transition. animationDone is set to true, and the
     * three transition counters go back to zero in a single call.
     */
    public static void resetTransition() {
        animationDone = true;
        lineInset = 0;
        centerLineStart = 0;
        transitionStep = 0;
    }
    /*
     * Static drawing and state helpers for a 128x128 canvas game. They cover a line-wipe screen
     * transition stepped once per frame, message screens with a header, body text and soft-key
     * labels, three nested progress bars, score rows drawn as coloured blocks, and record-store
     * helpers that create, check and clear fixed record slots. Every draw goes through the shared
     * screenGraphics, which must be set before any of these methods run. Session state lives in
     * counters and flags, and the transition keeps its progress across calls in lineInset,
     * centerLineStart and transitionStep.
     */

    // Draws one step of the line transition; returns true once the lines span the full width
    public static boolean drawTransition(int y, int height, int color, int fillColor, boolean closing) {
        if (height < 18) {
            height = 18;
        }
        if (animationDone &= closing) {
            return false;
        }
        // Reaching the right edge ends the wipe. A non-closing call that finds it ended also
        // rewinds all three counters for the next run.
        if (centerLineStart >= 128) {
            animationDone = true;
            if (!closing) {
                lineInset = 0;
                centerLineStart = 0;
                transitionStep = 0;
            }
        }
        screenGraphics.setClip(0, y, 128, height + 1);
        screenGraphics.setColor(color);
        // Example with height 18: the threshold is 8 and the step is 2. lineInset goes 2, 4, 6,
        // 8, 10, so from the fourth call on, a centre line is drawn instead.
        if (closing && lineInset <= (height >> 1) - 1) {
            lineInset += height >> 3;
        }
        if (closing && lineInset >= (height >> 1) - 1) {
            screenGraphics.drawLine(centerLineStart, y + height / 2, 128, y + height / 2);
            // Over four centre-line calls, centerLineStart reaches 42, 84, 126 and then 168, so the
            // next call marks the wipe done.
            centerLineStart += 42;
        } else {
            screenGraphics.drawLine(0, y + lineInset, transitionStep * 36, y + lineInset);
            screenGraphics.drawLine(128 - transitionStep * 36, y + height - lineInset, 128, y + height - lineInset);
        }
        // The band between the two lines is filled only from the fifth call on, and only when
        // fillColor is not negative. Its height shrinks by twice lineInset.
        if (transitionStep > 3 && fillColor >= 0) {
            fillColorRectAt(screenGraphics, fillColor, 0, y + 1 + lineInset, 128, height - 1 - (lineInset << 1));
        }
        transitionStep++;
        resetClip(screenGraphics, 0, 0, 128, 128);
        // Four steps give 4 * 36 = 144, which covers the 128 px width, so the fourth call is the
        // first to return true.
        if (128 <= transitionStep * 36) {
            return true;
        }
        return false;
    }

    static void setSmallFontSpacing(int spacing) {
        // smallFont may not be loaded yet; in that case nothing happens. applyCharMap sets the
        // spacing back to 0 first, so the new spacing is the argument itself.
        if (smallFont != null) {
            smallFont.applyCharMap();
            smallFont.setLineSpacing(smallFont.getLineSpacing() + spacing);
        }
    }

    private static AnimationPlayer newSprite() {
        AnimationPlayer sprite = new AnimationPlayer( null, 0, 0 );
        // characterSheet is attached only when the new sprite has no frame set.
        if( sprite.sheet == null )
            sprite.start( characterSheet, 0, 0 );
        return sprite;
    }
    
    // Makes backButton the player's recoloured character, which the profile screens show and screen
    // 34 recolours.
    private static void initScreen() {
        (backButton = newSprite()).sheet.setPalette(0);
        backButton.sheet.applyColors(buildSpriteImage(characterPalette, partChoices), 0, null);
        backButton.remapFrames = (playerHandedness == 0);
    }

    // The women's tour shows the portrait after the card's own where the portrait sheets have one.
    private static boolean isAltPortrait() {
        return bytePack[currentCardId * 11 + 5] + 1 < bracketPortraits.length;
    }

    private static void resetCounters() {
        // -1 marks "no selection" for the cursor and selection fields.
        opponentNameSuffix = opponentNamePrefix = -1;
        opponentPartnerNamePrefix = opponentPartnerNameSuffix = -1;
        partnerNameSuffix = partnerNamePrefix = -1;
        currentCardId = 0;
        lastMatchResult = 0;
        loadState();
    }
    
    private static void initState() {
        // The level, the sound and the loader reference are all released before the new GameScene
        // is created.
        unloadLevel();
        stopCurrentSound();
        loader = null;
        collectGarbage();
        loader = new GameScene();
        // counters[4] is split in two, so 7 gives halfCount 3 and oddFlag true.
        int listIndex = counters[4];
        GameScene.mode = listIndex / 2;
        GameScene.oddFlag = (listIndex & 1) == 1;

        setScreen( 40 );
    }
    
    private static void drawSpriteAt(AnimationPlayer sprite, int x, int y) {
        // The clip is a 24x20 box around the slot, and the full-screen clip is restored
        // afterwards.
        screenGraphics.setClip(x + 1, y - 1, 24, 20);
        sprite.playAt(x + 13, y + 18);
        resetClip(screenGraphics, 0, 0, 128, 128);
    }
    
    private static void drawSpritePair(AnimationPlayer sprite, AnimationPlayer sprite2, int x, int y, int sep, boolean positionOnly) {
        // When positionOnly is true, only the positions move. When it is false, the current frames
        // are drawn at x and x + sep and the positions stay unchanged.
        if (positionOnly) {
            sprite.playAt(x, y);
            sprite2.playAt(x + sep, y);
            return;
        } else {
            sprite.sheet.drawAnimFrame(screenGraphics, sprite.animation, 0, x, y);
            sprite2.sheet.drawAnimFrame(screenGraphics, sprite2.animation, 0, x + sep, y);
        }
    }
 
    static void drawMessage(String title, int rightLabel, int leftLabel, String bodyText) {
        if(title != null) {
            // Both header images must be loaded; otherwise a plain 128x30 strip is filled instead.
            if(menuFont != null && banner != null) {
                banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
                banner.drawFrame(screenGraphics, 1, 0, 73, 0);
            }
            else
            {
                fillBox(11540224, 0, 0, 128, 30);
            }
            fontRegular.measureText(title);
            // charWidth, read after setText, is treated as the title width. If half of it exceeds
            // 64, the title would not fit centred, so it is drawn left-anchored at x 0 (anchor 20
            // = TOP|LEFT) instead of centred at 64 (17 = TOP|HCENTER).
            int titleLeft = 64 - (TextPainter.measuredWidth >> 1);
            if(titleLeft < 0)
            {
                fontRegular.drawString(screenGraphics, title, 0, 4, 20);
            } else
            {
                fontRegular.drawString(screenGraphics, title, 64, 4, 17);
            }
        }
        drawSoftKeys(rightLabel, leftLabel, true);
        if(bodyText != null)
        {
            fillColorRectAt(screenGraphics, 7615260, 0, 49, 128, 30);
            // The font position is raised by one only for the wrapped body text and restored
            // afterwards, so later draws are unaffected.
            fontRegular.setLineSpacing(fontRegular.getLineSpacing() + 1);
            fontRegular.drawWrapped(screenGraphics, bodyText, 64, 64, 3, 124);
            fontRegular.setLineSpacing(fontRegular.getLineSpacing() - 1);
        }
    }
    
    private static void drawTitleMessage(String title, int rightLabel, int leftLabel) {
        if(backBuffer != null)
        {
            // backBuffer, when present, serves as the backdrop; otherwise the screen is cleared
            // with fillBox.
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
        } else
        {
            fillColorRect(screenGraphics, 0, 0, 0, 128, 128);
        }
        drawMessage(title, rightLabel, leftLabel, null);
    }
    
    private static void drawProgressBar(int y, int width, int percent) {
        screenGraphics.setColor(16735253);
        // A value of -1 means "no percentage" and draws full bars. Widths scale a percentage to
        // 128 px, so percent = 50 gives (50 << 7) / 100 = 64.
        if(percent == -1)
        {
            percent = 100;
        }
        fillBox(outerBarColor, 0, y, (percent << 7) / 100, outerBarHeight);
        fillBox(innerBarColor, 0, y + innerBarInset, (percent << 7) / 100, innerBarHeight);
        fillBox(centerBarColor, 0, y + centerBarInset, (percent << 7) / 100, centerBarHeight);
    }
    
    static void drawSoftKeys(int rightLabel, int leftLabel, boolean withBar) {
        if(withBar && menuFont != null)
        {
            menuFont.setPalette(0);
            menuFont.drawFrame(screenGraphics, 0, 0, 117, 0);
            menuFont.setPalette(0);
        } else
            if(withBar && menuFont == null)
            {
                fillBox(11540224, 0, 115, 128, 13);
            }
        fontRegular.setPalette(0);
        // rightLabel is the right soft-key label and leftLabel the left one, both taken from text
        // group 0. In screen 39 with nothing selected, arrow frame 9 is shown instead. The left
        // slot tests rightLabel for this too.
        if(rightLabel != -1)
        {
            if(rightLabel == 39 && GameScene.activeTutorial == -1)
            {
                arrowSheet.drawFrame(screenGraphics, 9, 115, 118, 0);
            } else
            {
                fontRegular.drawString(screenGraphics, getString(0, rightLabel), 125, 125, 40);
            }
        }
        if(leftLabel != -1)
        {
            if(rightLabel == 39 && GameScene.activeTutorial == -1)
            {
                arrowSheet.drawFrame(screenGraphics, 9, 1, 118, 0);
                return;
            }
            fontRegular.drawString(screenGraphics, getString(0, leftLabel), 3, 125, 36);
        }
    }
    
    private static void loadState() {
        // Slots 1 to 3 are copied from flags 3, 1 and 2. Slots 0 and 4 start at 0, and initState
        // later reads slot 4.
        counters[0] = 0;
        counters[1] = flags[3];
        counters[2] = flags[1];
        counters[3] = flags[2];
        counters[4] = 0;
    }
  
    static String getCharacterName(int character, int prefix, int suffix) {
        if(prefix == -1) {
            // Slot 21 holds the player's name once counters[0] is 2 or more; before that it is
            // slot 11. When prefix is set, character is ignored and the label is
            // namePrefixes[prefix] followed by nameSuffixes[suffix].
            if((counters[0] >= 2 ? (character == 20 + 1) : (character == 10 + 1)))
            {
                return playerName;
            } else
            {
                return characterNames[character];
            }
        } else
        {
            return (new StringBuffer()).append(namePrefixes[prefix]).append(nameSuffixes[suffix]).toString();
        }
    }
    
    public static boolean isActiveState() {
        return counters[0] == 1 || counters[0] == 3;
    }
    
    /**
     * Both arrays list values from 0 to 100, one row every 8 px from y 68: leftStats on the left,
     * rightStats mirrored on the right. For example, 45 gives colour row (45 - 1) / 20 = 2 and 45 /
     * 20 = 2 blocks, each 7 px wide, at x 20 and 27. Values above 100 would index past the palette.
     */
    private static void drawStatBars(int x, int y, byte leftStats[], byte rightStats[]) {
        if(leftStats != null) {
            for(int i = 0; i < leftStats.length; i++)
            {
                String leftText = (new StringBuffer()).append("").append(leftStats[i]).toString();
                int leftTier = (leftStats[i] - 1) / 20;
                smallFont.setPalette(colorIndexes[leftTier]);
                smallFont.drawString(screenGraphics, leftText, 8, 68 + (i << 3), 20);
                for(int leftBlock = 0; leftBlock < leftStats[i] / 20; leftBlock++)
                {
                    fillColorRect(screenGraphics, colorPalette[leftTier][leftBlock], 20 + leftBlock * 7, 68 + (i << 3), 7, 3);
                }

            }

        }
        if(rightStats != null) {
            for(int j = 0; j < rightStats.length; j++)
            {
                String rightText = (new StringBuffer()).append("").append(rightStats[j]).toString();
                int rightTier = (rightStats[j] - 1) / 20;
                smallFont.setPalette(colorIndexes[rightTier]);
                smallFont.drawString(screenGraphics, rightText, 120, 68 + (j << 3), 24);
                for(int rightBlock = 0; rightBlock < rightStats[j] / 20; rightBlock++)
                {
                    // Right-column blocks grow leftwards from x 100.
                    fillColorRect(screenGraphics, colorPalette[rightTier][rightBlock], 100 - rightBlock * 7, 68 + (j << 3), 7, 3);
                }

            }

        }
    }
    
    private static void createSprites() {
        backButton = null;
        enemySprite = null;
        // Frames 32 and 33 of spriteSheet are used, and each starts animation 0.
        backButton = new AnimationPlayer(spriteSheet, 32, 0);
        enemySprite = new AnimationPlayer(spriteSheet, 33, 0);
        backButton.seek(0, false);
        enemySprite.seek(0, false);
    }
    
    private static void initStore() {
        try {
            // Existing data in record 1 goes through syncRecord(false, 1) before the store is
            // touched.
            if(hasRecord(1))
            {
                syncRecord(false, 1);
            }
            RecordStore recordstore;
            int numRecords = (recordstore = RecordStore.openRecordStore("rms_rg08", true)).getNumRecords();
            // Unless mode is 106, the store is emptied and refilled with 15 empty records, so
            // record IDs 1 to 15 exist for setRecord and getRecord. When mode is 106, it is only
            // opened and closed.
            if(mode != 106) {
                if(numRecords != 0)
                {
                    // An open store cannot be deleted, so close it first and recreate it
                    recordstore.closeRecordStore();
                    RecordStore.deleteRecordStore("rms_rg08");
                    recordstore = RecordStore.openRecordStore("rms_rg08", true);
                }
                for(int i = 0; i < 15; i++)
                {
                    recordstore.addRecord(new byte[0], 0, 0);
                }

            }
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        syncRecord(true, 1);
    }
  
    static boolean hasRecord(int recordType) {
        (new StringBuffer()).append("RMS : CHECK <").append(recordType).append(">").toString();
        boolean returnValue = true;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("rms_rg08", true);
            // A missing record, a zero-length record or any exception all count as "no record".
            // The store is always closed in finally.
            if(recordstore.getRecord(recordType) == null || recordstore.getRecordSize(recordType) == 0)
                returnValue = false;
        } catch(Exception _ex) {
            returnValue = false;
        } finally {
            try {
                if(recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch(Exception _ex) { }
        }
        return returnValue;
    }
    
    private static void resetRecord(int recordType) {
        (new StringBuffer()).append("RMS : RESET <").append(recordType).append(">").toString();
        RecordStore recordstore = null;
        // Record types 4 and 6 clear the session and type 3 clears the state before the stored
        // bytes are emptied.
        switch(recordType) {
        default:
            break;

        case 4:
        case 6:
            resetSession();
            break;
        case 3:
            resetState();
            break;
        }
        try {
            recordstore = RecordStore.openRecordStore("rms_rg08", true);
            byte empty[] = new byte[0];
            // Writing zero bytes makes hasRecord report false for this type afterwards. If the ID
            // does not exist, the exception is swallowed.
            recordstore.setRecord(recordType, empty, 0, empty.length);
        } catch(Exception _ex) { } finally {
            try {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            } catch(Exception _ex) { }
        }
    }
    /*
     * Saves and loads game state in one MIDP record store, and unpacks nested int arrays from a packed
     * byte table. syncRecord gives each record id a fixed byte layout and copies static fields of this
     * class, GameScene, PlayerData and GameState into or out of a buffer. Shorts and ints are stored
     * low byte first by the write/read helpers at the end. readArray rebuilds arrays up to four levels
     * deep from 8-byte entries, then narrows them through convertArray. convertArray and the other
     * array helpers share the element codes 0, 1 and 2 for byte, short and int, which they read from
     * runtime class names.
     */
    /**
     * All game fields are static, so every load overwrites state that every caller of this class sees.
     */

	
	/**
	 * Copies one record to or from memory depending on save; id is both the record id in the store
	 * and the layout selector. Ids sharing a case share one layout, so the same fields go to
	 * whichever record is named. Returns false if any step throws, including a missing record or a
	 * buffer too small, and true otherwise, even for ids with no case.
	 */
	static boolean syncRecord(boolean save, int id) {
		new StringBuffer().append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(id).append(">").toString();
		boolean ok = true;
		Object placeholder = null;
		RecordStore store = null;
		try {
			// Passing true creates the store on first use, but setRecord still needs the record to
			// exist already, or it throws and the method returns false.
			store = RecordStore.openRecordStore("rms_rg08", true);
			switch (id) {
				case 1: { // mode
					byte[] data = new byte[1];
					if (save) {
						// Saving writes a fixed marker byte rather than the current mode; only
						// loading touches mode.
						data[0] = 106;
						store.setRecord(id, data, 0, 1);
					} else {
						store.getRecord(id, data, 0);
						mode = data[0];
					}
					break;
				}
				case 2: { // { poolSize, flags[0..4] } -- 2 bytes + 5 bytes
					byte[] data = new byte[7];
					if (save) {
						// poolSize keeps only its low 16 bits and reloads sign-extended, so it
						// must stay within -32768..32767 to round-trip.
						writeShort(data, 0, (short)(poolSize));
						for (int i = 0; i < 5; i++) {
							data[i + 2] = (byte)(flags[i]);
						}
						store.setRecord(id, data, 0, 7);
					} else {
						store.getRecord(id, data, 0);
						poolSize = readShort(data, 0);
						for (int i = 0; i < 5; i++) {
							if (i != 0) {
								flags[i] = data[i + 2];
							}
						}
					}
					break;
				}
				case 3: { // player profile
					// Layout: 0 playStyle, 1 playerHandedness, 2-7 name, 8-13 partChoices, 14 nationality,
					// 15-17 week, card and season, 18-21 rankingPoints, 28-39 six stat shorts,
					// 40 energy, 41-46 careerTotals, 47-51 levelsReached, 52 flag, 53-81 cardUsed.
					byte[] data = new byte[82];
					if (save) {
						data[0] = playStyle;
						data[1] = playerHandedness;
						data[14] = nationality;
						data[15] = (byte)(currentWeek);
						data[16] = (byte)(weekCardIndex);
						data[17] = (byte)(season);
						data[40] = energy;
						writeInt(data, 18, rankingPoints);
						System.arraycopy(partChoices, 0, data, 8, 6);
						System.arraycopy(careerTotals, 0, data, 41, 6);
						System.arraycopy(PlayerData.levelsReached, 0, data, 47, 5);
						for (int i = 0; i < 6; i++) {
							writeShort(data, 28 + i * 2, (short)(currentStats[i]));
						}
						// Each char keeps only its low byte, and the name gets six bytes.
						for (int i = 0; i < playerName.length(); i++) {
							data[i + 2] = (byte)(playerName.charAt(i));
						}
						// Only "at least 2" survives: loading turns 1 into 0 and any value of 2 or
						// more into 2.
						data[52] = counters[0] >= 2 ? (byte)1 : (byte)0;
						System.arraycopy(cardUsed, 0, data, 53, 29);
						store.setRecord(id, data, 0, 82);
					} else {
						store.getRecord(id, data, 0);
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < 6; i++) {
							sb.append((char)(data[i + 2]));
						}
						// Unused name bytes stay zero, and trim drops them: "ANN" is saved as A,
						// N, N, 0, 0, 0 and loads back as "ANN".
						playerName = sb.toString().trim();
						playStyle = data[0];
						playerHandedness = data[1];
						// The hand goes to the player's own card: 11, or 21 on the women's tour.
						handedness[(data[52] == 0 ? 10 : 20) + 1] = playerHandedness;
						nationality = data[14];
						currentWeek = data[15];
						weekCardIndex = data[16];
						season = data[17];
						energy = data[40];
						rankingPoints = readInt(data, 18);
						for (int i = 0; i < 6; i++) {
							currentStats[i] = readShort(data, 28 + i * 2);
							// Loading resets shownStats to the saved stats, so the two arrays
							// match right after a load.
							shownStats[i] = currentStats[i];
						}
						System.arraycopy(data, 8, partChoices, 0, 6);
						System.arraycopy(data, 41, careerTotals, 0, 6);
						System.arraycopy(data, 47, PlayerData.levelsReached, 0, 5);
						counters[0] = data[52] == 0 ? 0 : 2;
						System.arraycopy(data, 53, cardUsed, 0, 29);
						// The loaded name goes to slot 21 when counters[0] is 2, else slot 11.
						characterNames[(counters[0] >= 2 ? 20 : 10) + 1] = playerName;
					}
					break;
				}
				case 4:
				case 6: { // counters, items, map cells and brackets
					// Layout: 0 bonusCounter, 1-5 counters, 6-8 card, focus and slot, 9-16 entrantCharacters,
					// 17-40 characterTaken, 41-56 eight entrantNames pairs, 57-70 bracket rows of 8, 4 and 2,
					// 71-74 bracketsCompleted, roundsWon, roundCount and roundsPerBracket,
					// 75-76 stakeTotal, 77 counters[0] again.
					byte[] data = new byte[78];
					if (save) {
						// Every single-byte field is narrowed to a byte and reloads sign-extended,
						// so values must stay within -128..127.
						data[0] = (byte)(bonusCounter);
						data[6] = (byte)(currentCardId);
						data[7] = (byte)(lastMatchResult);
						data[8] = (byte)(playerSlot);
						data[71] = (byte)(bracketsCompleted);
						data[72] = (byte)(roundsWon);
						data[73] = (byte)(roundCount);
						data[74] = (byte)(roundsPerBracket);
						writeShort(data, 75, (short)(stakeTotal));
						System.arraycopy(characterTaken, 0, data, 17, 24);
						System.arraycopy(bracketRows[0], 0, data, 57, 8);
						System.arraycopy(bracketRows[1], 0, data, 65, 4);
						System.arraycopy(bracketRows[2], 0, data, 69, 2);
						for (int i = 0; i < 8; i++) {
							if (i < 5) {
								data[i + 1] = (byte)(counters[i]);
							}
							data[i + 9] = (byte)(entrantCharacters[i]);
							data[41 + i * 2] = entrantNames[i][0];
							data[41 + i * 2 + 1] = entrantNames[i][1];
						}
						data[77] = (byte)(counters[0]);
						store.setRecord(id, data, 0, 78);
					} else {
						store.getRecord(id, data, 0);
						bonusCounter = data[0];
						currentCardId = data[6];
						lastMatchResult = data[7];
						playerSlot = data[8];
						bracketsCompleted = data[71];
						roundsWon = data[72];
						roundCount = data[73];
						roundsPerBracket = data[74];
						stakeTotal = readShort(data, 75);
						System.arraycopy(data, 17, characterTaken, 0, 24);
						System.arraycopy(data, 57, bracketRows[0], 0, 8);
						System.arraycopy(data, 65, bracketRows[1], 0, 4);
						System.arraycopy(data, 69, bracketRows[2], 0, 2);
						for (int i = 0; i < 8; i++) {
							if (i < 5) {
								counters[i] = data[i + 1];
							}
							entrantCharacters[i] = data[i + 9];
							entrantNames[i][0] = data[41 + i * 2];
							entrantNames[i][1] = data[41 + i * 2 + 1];
						}
						// Byte 77 overwrites the counters[0] just read from byte 1; both hold the
						// same saved value.
						counters[0] = data[77];
					}
					break;
				}
				case 5:
				case 7: { // GameScene snapshot
					// Layout: 0 enabled flag, 1-16 score, lives, level and timer as ints, 17-96
					// twenty cellValues ints, 97-98 slotFlags, 99-104 three 2-byte rows, 105-182
					// cells.
					byte[] data = new byte[183];
					if (save) {
						data[0] = (byte)(GameScene.nextHitterNear ? 1 : 0);
						writeInt(data, 1, GameScene.gameIdx);
						writeInt(data, 5, GameScene.lives);
						writeInt(data, 9, GameScene.setIdx);
						writeInt(data, 13, GameScene.courtSide);
						System.arraycopy(GameScene.setsWon, 0, data, 97, 2);
						System.arraycopy(GameScene.pointsTable, 0, data, 105, 78);
						for (int i = 0; i < 3; i++) {
							System.arraycopy(GameScene.setGames[i], 0, data, 99 + i * 2, 2);
						}
						for (int i = 0; i < 20; i++) {
							// Entries 0-9 hold column 0 of rows 0-9, and entries 10-19 hold column
							// 1; for example, i = 13 stores cellValues[3][1] at offset 17 + 52 =
							// 69.
							int row = i < 10 ? i : i - 10;
							writeInt(data, 17 + i * 4, GameScene.eventCounts[row][i < 10 ? 0 : 1]);
						}
						store.setRecord(id, data, 0, 183);
					} else {
						store.getRecord(id, data, 0);
						GameScene.nextHitterNear = data[0] == (byte)1;
						GameScene.gameIdx = readInt(data, 1);
						GameScene.lives = readInt(data, 5);
						GameScene.setIdx = readInt(data, 9);
						GameScene.courtSide = readInt(data, 13);
						System.arraycopy(data, 97, GameScene.setsWon, 0, 2);
						System.arraycopy(data, 105, GameScene.pointsTable, 0, 78);
						// Saving writes all three rows, but loading restores only rows 0 through
						// level; rows above it keep their current contents.
						for (int i = 0; i <= GameScene.setIdx; i++) {
							System.arraycopy(data, 99 + i * 2, GameScene.setGames[i], 0, 2);
						}
						for (int i = 0; i < 20; i++) {
							int row = i < 10 ? i : i - 10;
							GameScene.eventCounts[row][i < 10 ? 0 : 1] = readInt(data, 17 + i * 4);
						}
					}
					// Runs after both save and load, so activeTable always matches enabled when
					// this case ends.
					if (GameScene.nextHitterNear) {
						GameScene.queued = GameScene.playerA;
					} else {
						GameScene.queued = GameScene.playerB;
					}
					break;
				}
				case 8:
				case 9:
				case 10:
				case 11:
				case 12: { // PlayerData slot
					// Ids 8 to 12 all write the same in-memory fields, so the caller must set
					// PlayerData.currentDrill and scores before syncing a given slot.
					byte[] data = new byte[11];
					if (save) {
						data[10] = PlayerData.levelsReached[PlayerData.currentDrill];
						for (int i = 0; i < 5; i++) {
							// Scores are stored in tenths to fit a short: 12345 saves as 1234 and
							// reloads as 12340, so the last digit is lost and scores must be below
							// 327680.
							writeShort(data, 0 + i * 2, (short)(PlayerData.scores[i] / 10));
						}
						store.setRecord(id, data, 0, 11);
					} else {
						store.getRecord(id, data, 0);
						PlayerData.levelsReached[PlayerData.currentDrill] = data[10];
						for (int i = 0; i < 5; i++) {
							PlayerData.scores[i] = readShort(data, 0 + i * 2) * 10;
						}
					}
					break;
				}
				case 13: { // itemValues
					byte[] data = new byte[5];
					if (save) {
						for (int i = 0; i < 5; i++) {
							data[i] = (byte)(itemValues[i]);
						}
						store.setRecord(id, data, 0, 5);
					} else {
						store.getRecord(id, data, 0);
						for (int i = 0; i < 5; i++) {
							itemValues[i] = data[i];
						}
					}
					break;
				}
				case 14: { // GameState data
					int headerLen = GameState.getItemCount();
					// The record length depends on GameState.getItemCount(), so loading works only
					// while that size matches the size at save time.
					byte[] data = new byte[headerLen + 4 + 32];
					if (save) {
						System.arraycopy(GameState.unlockedFlags, 0, data, 0, headerLen);
						writeShort(data, headerLen, (short)(GameState.score));
						writeShort(data, headerLen + 2, (short)(GameState.streak));
						for (int i = 0; i < 16; i++) {
							// Each of the 16 values takes 2 bytes after the header and the two
							// counts; value i starts at headerLen + 4 + 2i.
							writeShort(data, headerLen + (i << 1) + 4, (short)(GameState.stats[i]));
						}
						store.setRecord(id, data, 0, data.length);
					} else {
						store.getRecord(id, data, 0);
						System.arraycopy(data, 0, GameState.unlockedFlags, 0, headerLen);
						GameState.score = readShort(data, headerLen);
						GameState.streak = readShort(data, headerLen + 2);
						for (int i = 0; i < 16; i++) {
							GameState.stats[i] = readShort(data, headerLen + (i << 1) + 4);
						}
					}
					break;
				}
				case 15: { // hasExtraSlot / exitRequested flags
					byte[] data = new byte[2];
					if (save) {
						data[0] = (byte)(hasExtraSlot ? 1 : 0);
						// This byte is inverted: 0 means exitRequested is true, and the load below
						// reverses it the same way.
						data[1] = (byte)(exitRequested ? 0 : 1);
						store.setRecord(id, data, 0, 2);
					} else {
						store.getRecord(id, data, 0);
						exitRequested = data[1] == 0;
						hasExtraSlot = data[0] == (byte)1;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) { }
		}
		return ok;
	}
	
	// Counts consecutive 8-byte entries that share the head byte and the key bits above the given level.
	private static int countRepeats(int pos, int level, byte[] data) {
		int word;
		int key = (word = readInt(data, pos + 1) >>> (level << 3)) << (level << 3);
		int extra;
		byte head;
		int n;
		int word2;
		int shifted;
		int check;
		for (n = 0, extra = 0, head = data[pos];
			 pos < data.length && head == data[pos + (n << 3)]
			 && (check = (shifted = (word2 = readInt(data, pos + 1 + (n << 3))) >>> (level << 3)) << (level << 3)) == key;
			 n++) {
		}
		return n;
	}

	/**
	 * data[kind] selects how leaf values are read from table (0 byte, 1 short, 2 int). Nested
	 * levels are always built as int arrays with target 2, and only the outermost result is
	 * narrowed to targetType.
	 */
	private static Object readArray(int depth, int offset, int kind, int targetType, byte[] data, byte[] table) {
		int count;
		if (depth == 1) {
			// At depth 1 the entry's own count byte, at offset + 5, gives the length.
			count = data[offset + 1 + 4];
		} else {
			byte[] src = data;
			int shift = depth - 1;
			int pos = offset;
			int last;
			int first;
			last = 0;
			int key = (first = readInt(src, pos + 1) >>> (shift << 3)) << (shift << 3);
			int i;
			byte head;
			int rep;
			int word;
			int shifted;
			int masked;
			for (i = 0, head = src[pos],
					 rep = 0;
				 pos < src.length && head == src[pos + (rep << 3)]
				 && (masked = (shifted = (word = readInt(src, pos + 1 + (rep << 3))) >>> (shift << 3)) << (shift << 3)) == key;
				 rep++) {
				// For deeper arrays the length is one more than the index byte, depth - 2, in the
				// last entry of the matching run; at depth 2, a last word with low byte 4 gives 5
				// rows.
				last = (word >>> ((shift - 1) << 3)) & 0xFF;
			}
			count = last + 1;
		}
		int n = count;
		Object result = null;
		switch (depth) {
			case 1: {
				int[] values = new int[n];
				short start = readShort(data, offset + 1 + 4 + 1);
				for (int j = 0; j < n; j++) {
					switch (data[kind]) {
						case 0:
							values[j] = table[start + j];
							break;
						case 1:
							values[j] = readShort(table, start + (j << 1));
							break;
						case 2:
							values[j] = readInt(table, start + (j << 2));
							break;
					}
				}
				result = values;
				break;
			}
			case 2: {
				int[][] rows = new int[n][];
				for (int j = 0; j < n; j++) {
					// Rows are taken as consecutive entries, so row j is the entry j * 8 bytes
					// past offset.
					rows[j] = (int[])readArray(1, offset + j * 8, kind, 2, data, table);
				}
				result = rows;
				break;
			}
			case 3: {
				int[][][] cubes = new int[n][][];
				int off = 0;
				for (int i = 0; i < n; i++) {
					cubes[i] = (int[][])readArray(2, offset + off * 8, kind, 2, data, table);
					// The next sub-block starts after all entries that share this block's key
					// above byte 0, which countRepeats counts.
					off += countRepeats(offset + off * 8, 1, data);
				}
				result = cubes;
				break;
			}
			case 4: {
				int[][][][] blocks = new int[n][][][];
				int off = 0;
				for (int i = 0; i < n; i++) {
					blocks[i] = (int[][][])readArray(3, offset + off * 8, kind, 2, data, table);
					off += countRepeats(offset + off * 8, 2, data);
				}
				result = blocks;
				break;
			}
		}
		return convertArray(result, targetType);
	}

	/**
	 * Leaves are joined depth-first in index order. An outer array with no elements, or a value
	 * that is not an array, gives null rather than an empty array.
	 */
	private static int[] flatten(Object array) {
		int[] flat = null;
		switch (arrayDepth(array)) {
			case 1:
				flat = (int[])array;
				break;
			case 2: {
				int[][] rows = (int[][])array;
				for (int i = 0; i < rows.length; i++) {
					flat = concat(flat, flatten(rows[i]));
				}
				break;
			}
			case 3: {
				int[][][] cubes = (int[][][])array;
				for (int i = 0; i < cubes.length; i++) {
					flat = concat(flat, flatten(cubes[i]));
				}
				break;
			}
			case 4: {
				int[][][][] blocks = (int[][][][])array;
				for (int i = 0; i < blocks.length; i++) {
					flat = concat(flat, flatten(blocks[i]));
				}
				break;
			}
		}
		return flat;
	}

	/**
	 * Target 0 narrows every int to byte and target 1 to short, by a plain cast, so high bits are
	 * dropped. Target 2 returns the same object, and any other target returns null.
	 */
	private static Object convertArray(Object value, int target) {
		int depth = arrayDepth(value);
		Object out = null;
		switch (target) {
			case 0:
				switch (depth) {
					case 1: {
						int[] ints;
						byte[] bytes = new byte[(ints = (int[])value).length];
						copyArray(ints, 0, bytes, 0, ints.length);
						out = bytes;
						break;
					}
					case 2: {
						int[][] rows;
						byte[][] bytes = new byte[(rows = (int[][])value).length][];
						for (int idx = 0; idx < rows.length; idx++) {
							bytes[idx] = (byte[])convertArray(rows[idx], target);
						}
						out = bytes;
						break;
					}
					case 3: {
						int[][][] cubes;
						byte[][][] bytes = new byte[(cubes = (int[][][])value).length][][];
						for (int idx = 0; idx < cubes.length; idx++) {
							bytes[idx] = (byte[][])convertArray(cubes[idx], target);
						}
						out = bytes;
						break;
					}
					case 4: {
						int[][][][] blocks;
						byte[][][][] bytes = new byte[(blocks = (int[][][][])value).length][][][];
						for (int idx = 0; idx < blocks.length; idx++) {
							bytes[idx] = (byte[][][])convertArray(blocks[idx], target);
						}
						out = bytes;
						break;
					}
				}
				break;
			case 1:
				switch (depth) {
					case 1: {
						int[] ints;
						short[] shorts = new short[(ints = (int[])value).length];
						copyArray(ints, 0, shorts, 0, ints.length);
						out = shorts;
						break;
					}
					case 2: {
						int[][] rows;
						short[][] shorts = new short[(rows = (int[][])value).length][];
						for (int idx = 0; idx < rows.length; idx++) {
							shorts[idx] = (short[])convertArray(rows[idx], target);
						}
						out = shorts;
						break;
					}
					case 3: {
						int[][][] cubes;
						short[][][] shorts = new short[(cubes = (int[][][])value).length][][];
						for (int idx = 0; idx < cubes.length; idx++) {
							shorts[idx] = (short[][])convertArray(cubes[idx], target);
						}
						out = shorts;
						break;
					}
					case 4: {
						int[][][][] blocks;
						short[][][][] shorts = new short[(blocks = (int[][][][])value).length][][][];
						for (int idx = 0; idx < blocks.length; idx++) {
							shorts[idx] = (short[][][])convertArray(blocks[idx], target);
						}
						out = shorts;
						break;
					}
				}
				break;
			case 2:
				out = value;
				break;
		}
		return out;
	}

	private static int arrayDepth(Object o) {
		Class cls;
		// Counts '[' in the class name, so "[[I" gives 2, any non-array object gives 0 and null
		// gives 0.
		String name = (cls = o == null ? null : o.getClass()) == null ? "" : cls.getName();
		int depth = 0;
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '[') {
				depth++;
			}
		}
		return depth;
	}

	private static int arrayElementKind(Object o) {
		Class cls;
		String name = (cls = o == null ? null : o.getClass()) == null ? "" : cls.getName();
		if (!cls.isArray()) {
			return -1;
		}
		char last;
		// Only the last character is checked, so any int array of any depth gives 2; object arrays
		// end with ';' and give 3.
		switch (last = name.charAt(name.length() - 1)) {
			case 'B':
				return 0;
			case 'I':
				return 2;
			case 'S':
				return 1;
			default:
				return 3;
		}
	}
	
	/**
	 * A null input counts as empty, and a new array is always returned, of length 0 when both are
	 * null.
	 */
	private static int[] concat(int[] first, int[] second) {
		int len1 = 0;
		int len2 = 0;
		if (first != null) {
			len1 = first.length;
		}
		if (second != null) {
			len2 = second.length;
		}
		int[] result = new int[len1 + len2];
		if (first != null) {
			copyArray(first, 0, result, 0, len1);
		}
		if (second != null) {
			copyArray(second, 0, result, len1, len2);
		}
		return result;
	}

	private static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
		// A null source, a zero length or copying an array onto itself does nothing.
		if (src == dst || src == null || length == 0) {
			return;
		}
		int srcDepth = arrayDepth(src);
		int dstDepth = arrayDepth(dst);
		int srcKind = arrayElementKind(src);
		int dstKind = arrayElementKind(dst);
		if (srcDepth == dstDepth) {
			if (dstKind == srcKind) {
				// Arrays of matching depth and element type go through System.arraycopy; an int[]
				// into a byte[] or short[] is copied by casting each element instead.
				System.arraycopy(src, 0, dst, dstPos, length);
			} else if (srcKind == 2 && srcDepth == 1) {
				int[] ints = (int[])src;
				switch (dstKind) {
					case 0: {
						byte[] bytes = (byte[])dst;
						for (int i = 0; i < bytes.length; i++) {
							bytes[i] = (byte)(ints[i]);
						}
						break;
					}
					case 1: {
						short[] shorts = (short[])dst;
						for (int i = 0; i < shorts.length; i++) {
							shorts[i] = (short)(ints[i]);
						}
						break;
					}
				}
			} else {
				throw new ArrayStoreException();
			}
		}
	}

	/**
	 * Low byte first: 0x1234 stores 0x34, then 0x12. Returns the index just past the written
	 * bytes, so calls can be chained.
	 */
	private static int writeShort(byte[] data, int pos, short value) {
		data[pos++] = (byte)(value);
		data[pos++] = (byte)(value >>> 8);
		return pos;
	}

	private static int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte)(value);
		data[pos++] = (byte)(value >>> 8);
		data[pos++] = (byte)(value >>> 16);
		data[pos++] = (byte)(value >>> 24);
		return pos;
	}

	static short readShort(byte[] data, int pos) {
		// The cast to short sign-extends: the bytes 0xFF, 0xFF read back as -1, not 65535.
		return (short)((data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8));
	}

	private static int readInt(byte[] data, int pos) {
		// Same little-endian order as writeInt, so any int written there reads back unchanged.
		return (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos] & 0xFF) << 24);
	}

	/**
	 * Asks for a garbage collection, then sleeps 1 ms so the collector can run; an interrupt is
	 * ignored.
	 */
	static void collectGarbage() {
		try {
			System.gc();
			Thread.sleep(1L);
		} catch (Exception exception) {
			return;
		}
	}
    /*
     * Drives a fixed 128×128 game screen and the helpers it relies on. The run loop repaints about
     * every 110 ms while running is set. paint dispatches two events to the handler for the command
     * on top of commandStack, draws a falling-particle overlay in state 40, and then clears the
     * per-frame input fields. Alongside it sit a 15-slot object pool with per-slot flags, integer math
     * helpers, and a resource pack reader. The reader either caches every entry or streams entries
     * strictly forward, so loadPack must run before readPackEntry. All state is static and shared
     * between the paint thread and the callers.
     */

   /**
    * Reuses any pooled Sprite flagged -1, or creates and registers a new one. Neither path locks
    * the sprite, so it stays visible to later findPooled calls until lockPooled is called on it.
    */
   public static AnimationPlayer obtainSprite() {
      AnimationPlayer sprite;
      if((sprite = (AnimationPlayer)findPooled(1)) == null) {
         registerPooled(sprite = new AnimationPlayer(null, 0, 0));
      }

      return sprite;
   }

   /**
    * Counts occupied slots in O(n); an empty array gives 0.
    */
   public static int countNonNull(Object[] items) {
      int count = 0;

      for(int i = 0; i < items.length; ++i) {
         if(items[i] != null) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Compares by reference (==), not equals, and returns the first match.
    */
   public static int indexOfIdentity(Object[] items, Object target, int start) {
      for(int i = 0; i < items.length; ++i) {
         if(items[i] == target) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An object that is already present keeps its slot, so adding it twice never uses a second
    * slot; otherwise the first null slot is taken. When the pool is full, slot is -1 and the store
    * throws ArrayIndexOutOfBoundsException.
    */
   public static int addToPool(Object[] pool, Object item) {
      int slot;
      if((slot = indexOfIdentity(pool, item, 0)) < 0) {
         slot = indexOfIdentity(pool, null, 0);
      }

      new StringBuffer().append("Object Pool overflow @").append(pool).toString();
      pool[slot] = item;
      return slot;
   }

   /**
    * Returns -1 and changes nothing when the item is absent.
    */
   public static int removeFromPool(Object[] pool, Object item) {
      int slot;
      if((slot = indexOfIdentity(pool, item, 0)) >= 0) {
         pool[slot] = null;
      }

      return slot;
   }

   /**
    * Empties every slot and resets every flag, dropping locks as well.
    */
   public static void clearPool() {
      for(int i = 0; i < 15; ++i) {
         cachedObjects[i] = null;
         poolFlags[i] = 0;
      }

   }

   /**
    * Unlocks everything: each occupied slot becomes reusable (-1), including slots that were
    * locked with 1.
    */
   public static void refreshPoolFlags() {
      for(int i = 0; i < 15; ++i) {
         if(cachedObjects[i] != null) {
            poolFlags[i] = -1;
         } else {
            poolFlags[i] = 0;
         }
      }

   }

   /**
    * Only marks an object that is already pooled; unknown or null objects are ignored, not added.
    */
   public static void releasePooled(Object item) {
      if(item == null) {
         return;
      }

      int slot;
      if((slot = indexOfIdentity(cachedObjects, item, 0)) >= 0) {
         poolFlags[slot] = -1;
      }

   }

   /**
    * Adds the object first if needed, then sets flag 1 so findPooled skips it until it is released
    * or the flags are refreshed.
    */
   public static void lockPooled(Object item) {
      if(item == null) {
         return;
      }

      int slot;
      if((slot = indexOfIdentity(cachedObjects, item, 0)) < 0) {
         slot = registerPooled(item);
      }

      poolFlags[slot] = 1;
   }

   // Returns the first pooled object flagged as reusable (-1) that matches the requested kind.
   public static Object findPooled(int kind) {
      // The returned object's flag is left at -1, so the caller must lock it, or the next search
      // can hand out the same object.
      for(int i = 0; i < 15; ++i) {
         if(poolFlags[i] == -1) {
            switch(kind) {
            case 0: {
               Entity entity;
               if(cachedObjects[i] instanceof Entity) {
                  entity = (Entity)cachedObjects[i];
                  if(entity.type == 6 || entity.type == 10) {
                     return cachedObjects[i];
                  }
               }
               break;
            }
            case 1:
               if(cachedObjects[i] instanceof AnimationPlayer) {
                  return cachedObjects[i];
               }
               break;
            case 2: {
               Entity entity;
               if(cachedObjects[i] instanceof Entity) {
                  entity = (Entity)cachedObjects[i];
                  if(entity.type != 6 && entity.type != 10) {
                     return cachedObjects[i];
                  }
               }
               break;
            }
            case 3:
               if(cachedObjects[i] instanceof int[]) {
                  return cachedObjects[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Keeps an existing lock when an already locked object is registered again; any other slot
    * becomes reusable (-1).
    */
   public static int registerPooled(Object item) {
      if(item == null) {
         return -1;
      } else {
         int slot = addToPool(cachedObjects, item);
         if(poolFlags[slot] != 1) {
            poolFlags[slot] = -1;
         }

         return slot;
      }
   }

   /**
    * Returns a value in min..max inclusive and never calls the generator when both bounds are
    * equal. Example: with min 1 and max 2 the result is 1 + value % 2, which is 1 or 2.
    */
   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min + 1);
      } else {
         return max;
      }
   }

   /**
    * Rescales the angle, then applies the cubic x - x³/98304 in integer math. Example: 900 scales
    * to 201, 201³/98304 truncates to 82, and the result is 119.
    */
   static int sineApprox(int angle) {
      angle = angle * 804 / 3600;
      return angle - angle * angle * angle / 98304;
   }

   /**
    * Quadratic 128 - x²/256 on the same rescaled angle. Example: 900 scales to 201, 40401/256 =
    * 157, and the result is -29.
    */
   static int cosineApprox(int angle) {
      angle = angle * 804 / 3600;
      return 128 - angle * angle / 256;
   }

   // Bitwise square root of value, keeping up to precision fractional bits.
   static int integerSqrt(long value, int precision) {
      // Negative input or negative precision gives 0.
      if(value >= 0L && precision >= 0) {
         if(precision > 30) {
            precision = 30;
         }

         int maxBits = 30;

         // Finds the smallest digits with value < 16^digits and sets maxBits = 2·digits - 1.
         // Example: 100 < 256 gives digits 2 and maxBits 3.
         for(int digits = 1; digits <= 15; ++digits) {
            if(value < 1L << (digits << 2)) {
               maxBits = (digits << 1) - 1;
               break;
            }
         }

         int shift;
         // The right shift must be even so that bit pairs stay aligned; half of it, resultShift,
         // is applied back to the root at the end.
         if((shift = (maxBits - 1 << 1) - precision) < 0) {
            shift = 0;
         } else if(shift % 2 != 0) {
            --shift;
         }

         long remainder = value >>> shift;
         int resultShift = shift >>> 1;
         int bit = Math.min(precision, maxBits);
         long root = 0L;
         long step = 1 << bit;

         // Restoring digit-by-digit square root: each pass tries adding step to root and keeps it
         // when ((root·2)+step)·2^bit fits in the remainder. Example: value 100 with precision 3
         // gives shift 0 and tries steps 8, 4, 2, 1; it keeps 8 and 2, so the result is 10.
         do {
            int currentBit = bit--;
            long trial;
            if(remainder >= (trial = (root << 1) + step << currentBit)) {
               root += step;
               remainder -= trial;
            }
         } while((step >>= 1) > 0L);

         return (int)(root << resultShift);
      } else {
         return 0;
      }
   }

   private static void swapElements(Object array, int first, int second) {
      int kind;
      // A nested array is forced to kind 3 because its outer level holds arrays as objects; kinds
      // 0 to 2 are byte, short and int arrays.
      if((kind = arrayElementKind(array)) >= 0 && arrayDepth(array) > 1) {
         kind = 3;
      }

      byte[] bytes;
      byte byteValue;
      short[] shorts;
      short shortValue;
      int[] ints;
      int intValue;
      Object[] objects;
      Object objectValue;
      switch(kind) {
      case 0:
         byteValue = (bytes = (byte[])array)[first];
         bytes[first] = bytes[second];
         bytes[second] = byteValue;
         break;
      case 1:
         shortValue = (shorts = (short[])array)[first];
         shorts[first] = shorts[second];
         shorts[second] = shortValue;
         break;
      case 2:
         intValue = (ints = (int[])array)[first];
         ints[first] = ints[second];
         ints[second] = intValue;
         break;
      case 3:
         objectValue = (objects = (Object[])array)[first];
         objects[first] = objects[second];
         objects[second] = objectValue;
      }

   }

   // Insertion sort of keys up to toIndex, applying the same swaps to items.
   static void sortParallel(Object[] items, int[] keys, int fromIndex, int toIndex) {
      new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(toIndex).append(")").toString();
      new StringBuffer().append("Array index out of range: ").append(0).toString();
      new StringBuffer().append("Array index out of range: ").append(keys.length).toString();

      // Ascending insertion sort over indices 0..toIndex inclusive; the strict > keeps equal keys
      // in their order. Example: keys {3,1,2} become {1,2,3}, and items receive the same two
      // swaps.
      for(int i = 0; i <= toIndex; ++i) {
         for(int j = i; j > 0 && keys[j - 1] > keys[j]; --j) {
            swapElements(keys, j, j - 1);
            swapElements(items, j, j - 1);
         }
      }

   }

   /**
    * Linear search returning the first index equal to value; null or an Object array gives -1.
    */
   private static int indexOfValue(Object array, int value) {
      if(array == null) {
         return -1;
      } else {
         int kind = arrayElementKind(array);
         byte[] bytes;
         int byteIndex;
         short[] shorts;
         int index;
         int[] ints;
         switch(kind) {
         case 0:
            bytes = (byte[])array;
            byteIndex = 0;

            while(true) {
               if(byteIndex >= bytes.length) {
                  return -1;
               }

               if(bytes[byteIndex] == value) {
                  return byteIndex;
               }

               ++byteIndex;
            }
         case 1:
            shorts = (short[])array;
            index = 0;

            while(index < shorts.length) {
               if(shorts[index] == value) {
                  return index;
               }

               ++index;
            }
            break;
         case 2:
            ints = (int[])array;
            index = 0;

            while(index < ints.length) {
               if(ints[index] == value) {
                  return index;
               }

               ++index;
            }
         }

         return -1;
      }
   }

   /**
    * Swaps within pairs 1↔2, 3↔4, 5↔6 and 7↔8: an even value goes down by one, an odd value up by
    * one. Example: 4 gives 3 and 5 gives 6, while 0 or 9 comes back unchanged.
    */
   static int pairIndex(int value) {
      return value >= 1 && value <= 8?(value & 1) == 0?value - 1:value + 1:value;
   }

   protected final void paint(Graphics graphics) {
      if(!painting) {
         graphics.setClip(0, 0, 128, 128);
         painting = true;
         screenGraphics = graphics;
         // Takes a snapshot of selectedItem so that a change made while handling this frame forces
         // another redraw below.
         selectionAtPaint = selectedItem;
         // Event 2 is always sent before event 1 for the same top command.
         handleStateEvent(commandStack[stackPointer], 2);
         handleStateEvent(commandStack[stackPointer], 1);
         if(commandStack[stackPointer] == 40 && largeMode) {
            Graphics gfx = screenGraphics;
            // Each frame re-randomises one particle, in turn by frame number, with values in
            // 0..128. Example: a roll of 50 gives (50<<7)/100 = 64.
            int slot = paintCounter % 16;
            particleSize[slot] = (randomRange(0, 100) << 7) / 100;
            particleRadius[slot] = (randomRange(0, 100) << 7) / 100;
            gfx.setColor(16777215);
            if(effectActive && effectTimer <= 1) {
               // While the effect runs, the timer restarts in 20..100 once it falls to 1 or below.
               effectTimer = 20 + randomRange(0, 80);
            }

            for(int i = 0; i < 16; ++i) {
               if(effectActive) {
                  if(particleKinds[i] == 0) {
                     particleY[i] += 45;
                     particleX[i] -= 18;
                  } else {
                     particleY[i] += 47;
                     particleX[i] -= 18;
                  }

                  // Adding 128 before the modulo keeps coordinates that went as low as -128
                  // non-negative. Example: x 10 minus 18 is -8, which wraps to 120.
                  particleY[i] = (particleY[i] + 128) % 128;
                  particleRadius[i] = (particleRadius[i] + 128) % 128;
                  particleX[i] = (particleX[i] + 128) % 128;
                  particleSize[i] = (particleSize[i] + 128) % 128;
               }

               if(particleKinds[i] != 0) {
                  if(fadeFrames != 0) {
                     // Clips a horizontal band centred on row 64; 64/pendingActions is divided
                     // before multiplying. Example: 4 pending actions at tick 1 give 16, then 48
                     // when not fadeClosing, so a band 32 rows tall is drawn from row 48.
                     int clipTop = 64 / fadeFrames * fadeFrame;
                     if(!fadeClosing) {
                        clipTop = 64 - clipTop;
                     }

                     gfx.setClip(0, clipTop, 128, 128 - clipTop * 2);
                  } else {
                     gfx.setClip(0, 0, 128, 128);
                  }

                  // Large mode draws only the short streak or the dot, while normal mode picks
                  // among six cases, where 5 draws nothing.
                  switch(randomRange(largeMode?1:0, largeMode?2:5)) {
                  case 0:
                  case 1:
                     if(largeMode) {
                        gfx.drawLine(particleX[i], particleY[i], particleX[i] - 3, particleY[i] + 6);
                     } else {
                        gfx.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
                     }
                     break;
                  case 2:
                     gfx.drawLine(particleX[i] - 7, particleY[i] + 13, particleX[i] - 7, particleY[i] + 13);
                     break;
                  case 3: {
                     int dropX = particleX[i] - 8;
                     int dropY = particleY[i] + 12;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 2, 2);
                     dropX = particleX[i] - 6;
                     dropY = particleY[i] + 11;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     break;
                  }
                  case 4: {
                     int dropX = particleX[i] - 10;
                     int dropY = particleY[i] + 12;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     dropX = particleX[i] - 7;
                     dropY = particleY[i] + 11;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     dropX = particleX[i] - 4;
                     dropY = particleY[i] + 14;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     dropX = particleX[i] - 7;
                     dropY = particleY[i] + 15;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     break;
                  }
                  }

                  gfx.setClip(0, 0, 128, 128);
               }
            }
         }

         resetClip(screenGraphics, 0, 0, 128, 128);
         updateFade();
         if(selectionAtPaint != selectedItem) {
            needsRedraw = true;
         }

         // Keys in keysReleasedAny stop counting as held; the other input fields are per-frame and
         // are zeroed after the frame is drawn.
         keysHeld &= ~keysReleasedAny;
         keyMask = 0;
         keysReleasedAny = 0;
         keysReleased = 0;
         // The frame counter chooses which particle is re-randomised next frame.
         ++paintCounter;
         painting = false;
      }

   }

   public final void run() {
      try {
         // Runs only while running is true and ends silently on any exception.
         while(running) {
            if(hidden) {
               Thread.yield();
            } else {
               long frameStart = System.currentTimeMillis();
               repaint();
               // serviceRepaints blocks until paint finishes, so the 100 ms wait below measures
               // from the start of the frame.
               serviceRepaints();

               long now;
               // Yields until 100 ms have passed; a clock that goes backwards (now < frameStart)
               // also ends the wait.
               for(now = System.currentTimeMillis(); Math.abs(now - frameStart) <= 100L && now >= frameStart; now = System.currentTimeMillis()) {
                  Thread.yield();
               }

               try {
                  Thread.sleep(10L);
               } catch (Exception ignored) {
               }
            }
         }
      } catch (Exception ignored) {
      }
   }

   protected final void hideNotify() {
      clearKeyState();
      hidden = true;
      // Sound is kept as it is when command 42 is on top.
      if(commandStack[stackPointer] != 42) {
         rememberSound();
      }

      // Records when the canvas was hidden so that showNotify can take this gap out of elapsed
      // time.
      frameTimer = System.currentTimeMillis();
   }

   protected final void showNotify() {
      hidden = false;
      // When a command can start, mode 0 is entered instead of restoring the remembered sound.
      if(canStartCommand()) {
         setMode(0);
      } else if(commandStack[stackPointer] != 42) {
         resumeMusic();
      }

      if(frameTimer > 0L) {
         // Moves startTime forward by the hidden duration; resetting frameTimer to -1 makes sure
         // the gap is credited only once.
         startTime += System.currentTimeMillis() - frameTimer;
         frameTimer = -1L;
      }

      needsRedraw = true;
   }

   // Reads the pack header (entry count and offsets); when cacheAll is set every entry is loaded into memory.
   static void loadPack(String resourceName, boolean cacheAll) {
      try {
         // Any earlier pack and its stream are released first, so only one pack is ever open.
         closePack();
         Object owner = GloftRG09.app;
         dataStream = owner.getClass().getResourceAsStream(resourceName);
         // The header count is 16-bit little-endian, and each offset that follows is 32-bit
         // little-endian. Example: bytes 03 00 give 3 offsets and therefore 2 entries.
         packOffsetCount = dataStream.read() & 255;
         int highByte = (dataStream.read() & 255) << 8;
         packOffsetCount += highByte;
         packOffsets = new int[packOffsetCount];

         int i;
         for(i = 0; i < packOffsetCount; ++i) {
            packOffsets[i] = dataStream.read() & 255;
            packOffsets[i] += (dataStream.read() & 255) << 8;
            packOffsets[i] += (dataStream.read() & 255) << 16;
            packOffsets[i] += (dataStream.read() & 255) << 24;
         }

         int size;
         if(cacheAll) {
            packCache = new byte[packOffsetCount][];
            i = 0;

            // Reads the entries back to back in order, so they are expected to follow the header
            // contiguously; an entry of size zero stays null.
            while(i < packOffsetCount - 1) {
               if((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                  byte[] entry = new byte[size];
                  packCache[i] = entry;
                  new DataInputStream(dataStream).readFully(packCache[i]);
               }

               ++i;
            }

            dataStream.close();
            dataStream = null;
            System.gc();
         } else {
            // In streaming mode the stream stays open, and reading starts before entry 0.
            nextPackEntry = 0;
         }
      } catch (Exception ex) {
         Exception failure = ex;
         ex.printStackTrace();
      }

      System.gc();
   }

   static void closePack() {
      packOffsets = null;
      packCache = null;
      packOffsetCount = 0;
      if(dataStream != null) {
         try {
            dataStream.close();
         } catch (Exception ex) {
            Exception failure = ex;
            ex.printStackTrace();
         } finally {
            dataStream = null;
         }
      }

      System.gc();
   }

   // Without a cache, entries can only be read forward from the open stream.
   static byte[] readPackEntry(int index, boolean unusedFlag, byte[] unusedBuffer) {
      byte[] data = null;
      // Valid indices are 0..packOffsetCount-2, because the last offset only marks where the final
      // entry ends.
      if(index >= 0 && index < packOffsetCount - 1) {
         int size;
         if((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
            return null;
         } else if(packCache == null) {
            try {
               if(index < nextPackEntry) {
                  return null;
               }

               int skip;
               // Skips the bytes between the next unread entry and the requested one. Example:
               // after reading entry 0, nextPackEntry is 1, and asking for entry 3 skips
               // packOffsets[3] - packOffsets[1] bytes.
               if((skip = packOffsets[index] - packOffsets[nextPackEntry]) > 0) {
                  while(skip > 0) {
                     dataStream.read();
                     --skip;
                  }
               }

               data = new byte[size];
               new DataInputStream(dataStream).readFully(data);
               // Every entry up to index now counts as consumed, so requesting any of them again
               // returns null.
               nextPackEntry = index + 1;
            } catch (Exception ex) {
               Exception failure = ex;
               ex.printStackTrace();
            }

            System.gc();
            return data;
         } else {
            // The cached array itself is returned, so changes made by the caller show up in later
            // reads of the same entry.
            return data = packCache[index];
         }
      } else {
         System.err.println("index Out of Pack border error!");
         return null;
      }
   }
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
                    TextPainter.unloadAll();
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
                        byte[] valueBytes = readPackEntry(3, false, null);
                        byte[] headerBytes = readPackEntry(4, false, null);
                        // The int table is flattened and converted to bytes. Later code reads
                        // bytePack[currentCardId * 11 + 5] and + 6, so each card's record spans 11
                        // values.
                        bytePack = (byte[]) convertArray(flatten((int[][]) readArray(2, 3, 0, 2, headerBytes, valueBytes)), 0);
                        // The casts show how readArray is called: the first argument matches the
                        // array depth (1 to 4) and the fourth the element type, 0 for byte, 1 for
                        // short and 2 for int. In every call the second argument is three more
                        // than the third.
                        characterHeights = (short[]) readArray(1, 377, 374, 1, headerBytes, valueBytes);
                        characterWeights = (byte[]) readArray(1, 388, 385, 0, headerBytes, valueBytes);
                        buffer = (byte[]) readArray(1, 399, 396, 0, headerBytes, valueBytes);
                        characterNationality = (byte[]) readArray(1, 410, 407, 0, headerBytes, valueBytes);
                        readArray(1, 421, 418, 0, headerBytes, valueBytes);
                        handedness = (byte[]) readArray(1, 432, 429, 0, headerBytes, valueBytes);
                        characterStats = (byte[][]) readArray(2, 443, 440, 0, headerBytes, valueBytes);
                        characterBonusStats = (byte[][]) readArray(2, 622, 619, 0, headerBytes, valueBytes);
                        statModifiers = (byte[][]) readArray(2, 801, 798, 0, headerBytes, valueBytes);
                        bonusStatModifiers = (byte[][]) readArray(2, 828, 825, 0, headerBytes, valueBytes);
                        dataBlockE = (byte[]) readArray(1, 855, 852, 0, headerBytes, valueBytes);
                        styleStatTemplates = (byte[][]) readArray(2, 866, 863, 0, headerBytes, valueBytes);
                        partChoiceColors = (int[][]) readArray(2, 893, 890, 2, headerBytes, valueBytes);
                        statDeltas = (short[]) readArray(1, 979, 976, 1, headerBytes, valueBytes);
                        statTierThresholds = (short[]) readArray(1, 990, 987, 1, headerBytes, valueBytes);
                        Entity.stateBytes = (byte[]) readArray(1, 1001, 998, 0, headerBytes, valueBytes);
                        Entity.codes = (int[]) readArray(1, 1012, 1009, 2, headerBytes, valueBytes);
                        Entity.widths = (short[]) readArray(1, 1023, 1020, 1, headerBytes, valueBytes);
                        Entity.speeds = (short[]) readArray(1, 1034, 1031, 1, headerBytes, valueBytes);
                        Entity.typeBytes = (byte[]) readArray(1, 1045, 1042, 0, headerBytes, valueBytes);
                        Entity.offsets = (int[]) readArray(1, 1056, 1053, 2, headerBytes, valueBytes);
                        Entity.heights = (short[]) readArray(1, 1067, 1064, 1, headerBytes, valueBytes);
                        Entity.angles = (short[]) readArray(1, 1078, 1075, 1, headerBytes, valueBytes);
                        Entity.colors = (int[]) readArray(1, 1089, 1086, 2, headerBytes, valueBytes);
                        Entity.timings = (short[]) readArray(1, 1100, 1097, 1, headerBytes, valueBytes);
                        Entity.frameTimes = (short[]) readArray(1, 1111, 1108, 1, headerBytes, valueBytes);
                        Entity.bodyFlags = (byte[]) readArray(1, 1122, 1119, 0, headerBytes, valueBytes);
                        Entity.hitFlags = (byte[]) readArray(1, 1133, 1130, 0, headerBytes, valueBytes);
                        Entity.targets = (byte[]) readArray(1, 1144, 1141, 0, headerBytes, valueBytes);
                        Entity.sounds = (byte[]) readArray(1, 1155, 1152, 0, headerBytes, valueBytes);
                        Entity.levels = (byte[]) readArray(1, 1166, 1163, 0, headerBytes, valueBytes);
                        Entity.masks = (byte[]) readArray(1, 1177, 1174, 0, headerBytes, valueBytes);
                        readArray(1, 1188, 1185, 0, headerBytes, valueBytes);
                        Entity.counts = (short[]) readArray(1, 1199, 1196, 1, headerBytes, valueBytes);
                        Entity.deltas = (short[]) readArray(1, 1210, 1207, 1, headerBytes, valueBytes);
                        Entity.positions = (short[]) readArray(1, 1221, 1218, 1, headerBytes, valueBytes);
                        Entity.paths = (byte[][]) readArray(2, 1232, 1229, 0, headerBytes, valueBytes);
                        Entity.lengths = (short[]) readArray(1, 1275, 1272, 1, headerBytes, valueBytes);
                        Entity.xs = (short[]) readArray(1, 1286, 1283, 1, headerBytes, valueBytes);
                        Entity.ys = (short[]) readArray(1, 1297, 1294, 1, headerBytes, valueBytes);
                        Entity.zs = (short[]) readArray(1, 1308, 1305, 1, headerBytes, valueBytes);
                        Entity.ids = (short[]) readArray(1, 1319, 1316, 1, headerBytes, valueBytes);
                        Entity.pieces = (byte[][]) readArray(2, 1330, 1327, 0, headerBytes, valueBytes);
                        Entity.cues = (byte[][]) readArray(2, 1413, 1410, 0, headerBytes, valueBytes);
                        Entity.nodes = (byte[][]) readArray(2, 1496, 1493, 0, headerBytes, valueBytes);
                        Entity.weights = (byte[]) readArray(1, 1531, 1528, 0, headerBytes, valueBytes);
                        Entity.grids = (byte[][][][]) readArray(4, 1542, 1539, 0, headerBytes, valueBytes);
                        Entity.tables = (short[][]) readArray(2, 2185, 2182, 1, headerBytes, valueBytes);
                        Entity.rules = (byte[][]) readArray(2, 2220, 2217, 0, headerBytes, valueBytes);
                        Entity.notes = (byte[][]) readArray(2, 2255, 2252, 0, headerBytes, valueBytes);
                        Entity.frames = (byte[][][]) readArray(3, 2334, 2331, 0, headerBytes, valueBytes);
                        GameScene.lineCallShapes = (byte[][]) readArray(2, 2465, 2462, 0, headerBytes, valueBytes);
                        GameScene.saveBytes = (byte[]) readArray(1, 2508, 2505, 0, headerBytes, valueBytes);
                    } else if (loadIndex == 4) {
                        // Still inside the pack opened at step 3, which is closed right after this
                        // read.
                        GameState.load(readPackEntry(5, false, null));
                        closePack();
                    } else if (loadIndex == 5) {
                        // Step 5 opens and closes its own pack, and loads menuFont only if it is
                        // still null.
                        loadPack("/d1", false);
                        if (menuFont == null) {
                            menuFont = loadResource(null, false, 0, false, 2);
                        }
                        closePack();
                    }
                    // Step 6 starts a new if chain. The glyph data is read from the /ft resource
                    // just loaded, and prepareGlyphs runs after glyphData is assigned.
                    if (loadIndex == 6) {
                        (fontRegular = loadResource("/ft", true, 2, false, 3)).buildImages(0, 0, -1, -1);
                        fontRegular.charMap = readPackEntry(0, true, null);
                        fontRegular.applyCharMap();
                        // loadPercent returns to -1 here, before any loading screen uses it.
                        loadPercent = -1;
                    } else if (loadIndex == 7) {
                        // Step 7 opens /st and does not close it. Step 8 reads entries 2 and 3
                        // from that pack and closes it, whether or not either table was loaded.
                        loadPack("/st", false);
                        if (stringData[0] == null) {
                            loadStringTable(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
                            namePrefixes = getStringRange(0, 48, 62);
                            nameSuffixes = getStringRange(0, 63, 77);
                        }
                    } else if (loadIndex == 8) {
                        if (stringData[1] == null) {
                            loadStringTable(1, readPackEntry(2, false, null), readPackEntry(3, false, null));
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
                        screenGraphics.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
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
                        fillColorRect(screenGraphics, 2493697, 0, 34, 128, 60);
                        fontRegular.drawString(screenGraphics, getString(1, 1), 64, 64, 3);
                        menuFont.drawFrame(screenGraphics, 0, 0, 117, 0);
                        fontRegular.drawString(screenGraphics, getString(0, 13), 1, 127, 36);
                        fontRegular.drawString(screenGraphics, getString(0, 14), 127, 127, 40);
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
                    // While flags[0] is 0 the title restarts sound 0 and sets titleSoundStarted, so
                    // that state 5 does not start it a second time.
                    if (flags[0] == 0) {
                        stopCurrentSound();
                        playSound(0, false);
                        titleSoundStarted = true;
                    }
                    return;
                } else if (event == 1) {
                    // tempLayer is drawn once with palette 1 into backBuffer and then dropped.
                    // Unlike state 4, this branch does not check it for null.
                    if ((keyMask & 0x10020) != 0x0) {
                        TextPainter.unloadAll();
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
                    if (paintCounter % 6 < 3) {
                        fontRegular.setPalette(0);
                        fontRegular.drawString(screenGraphics, getString(0, 16), 64, 26, 3);
                    }
                    smallFont.setPalette(0);
                    smallFont.drawString(screenGraphics, getString(1, 294), 64, 126, 33);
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
                    // titleSoundStarted. The flag is then cleared for the next entry.
                    if (!titleSoundStarted && flags[0] == 0) {
                        playSound(0, false);
                    }
                    titleSoundStarted = false;
                    return;
                } else if (event == 2) {
                    drawTitleMessage(null, -1, -1);
                    banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                    menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
                    banner.drawFrame(screenGraphics, 1, 0, 73, 0);
                    fontSmall.paintString(screenGraphics, getString(0, 94), 37, 4, 0);
                    banner.drawFrame(screenGraphics, 6, 0, 0, 0);
                    menuFont.setPalette(1);
                    // At most four entries are drawn and animated.
                    int visible = 4 < menuItemIds.length ? 4 : menuItemIds.length;
                    // menu entries slide in from the right until they reach their resting column
                    for (int i = 0; i < visible; ++i) {
                        int y = 39 + i * 13;
                        banner.drawFrame(screenGraphics, 2, menuXs[i], y, 0);
                        fontSmall.drawString(screenGraphics, getString(1, menuItemIds[i]), menuXs[i] + 10, y + 5, 20);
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
                    // state 6 and clears infoPage and titleText, so the next visit rebuilds
                    // the first page.
                    if ((keyMask & 0x20000) != 0x0) {
                        replaceStackTop(6);
                        infoPage = 0;
                        titleText = null;
                        resetClip(screenGraphics, 0, 0, 128, 128);
                        return;
                    }
                    // 0x40000 moves forward one page and stops on the last; no key moves back.
                    if ((keyMask & 0x40000) != 0x0 && infoPage < menuCount - 1) {
                        ++infoPage;
                    }
                    // The first page is built once from table 1 entries 270 and 286, the optional
                    // versionText and entry 271, upper-cased and joined with '^' and '^^'.
                    // menuCount is set to 15, so pages run 0 to 14 and page n > 0 shows
                    // labelTable[1][271 + n], up to 285.
                    if (infoPage == 0 && titleText == null) {
                        menuCount = 15;
                        titleText = labelTable[1][270].toUpperCase();
                        titleText = titleText + "^" + labelTable[1][286].toUpperCase();
                        if (versionText != null) {
                            titleText = titleText + ("  " + versionText).toUpperCase();
                        }
                        titleText = titleText + "^^" + labelTable[1][271].toUpperCase();
                    }
                    resetClip(screenGraphics, 0, 0, 128, 128);
                    // The third argument drops from 11 to -1 on the last page, where 0x40000 no
                    // longer moves forward.
                    if (infoPage + 1 >= menuCount) {
                        drawTitleMessage(labelTable[1][13], 10, -1);
                    } else {
                        drawTitleMessage(labelTable[1][13], 10, 11);
                    }
                    fillBox(16776960, 2, 11, 124, 106);
                    fillBox(2518340, 3, 12, 122, 104);
                    // textAlign is -1 only for this wrapped draw and goes back to 0 right after
                    // it.
                    textAlign = -1;
                    smallFont.drawWrapped(screenGraphics,
                            (infoPage == 0) ? titleText : labelTable[1][271 + infoPage],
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
                                String text = getString(1, menuItemIds[1]);
                                fontBody2.wrapText(text, 113);
                                // split the wrapped lines into pages that fit the text box
                                int linesPerPage = 56 / (fontBody2.getHeight() + 8);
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
                            drawTitleMessage(null, 10, 11);
                            banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                            menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
                            // Rows are spaced by the height of frame 94 plus 2 pixels; the
                            // selected row uses frame 95.
                            int rowHeight = banner.getFrameHeight(94);
                            for (int row = 0; row < menuItemIds.length; ++row) {
                                String label = getString(1, menuItemIds[row]);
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
                        drawTitleMessage(null, 10, 11);
                        fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                        drawLabel(smallFont, getString(1, menuItemIds[selectedItem]), 128, 109, 0, 4);
                        return;
                    }
                    // The page count leaves out the null slot 0.
                    int pageTotal = linePages.length - 1;
                    if (needsRedraw) {
                        drawTitleMessage(null, 10, selectedItem < pageTotal - 1 ? 11 : -1);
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
                        String pageLabel = getString(0, 98) + " " + (selectedItem + 1) + "/" + pageTotal;
                        fontBody2.stringWidth(pageLabel);
                        fontBody2.drawString(screenGraphics, pageLabel, 64, 96, 17);
                        fontBody2.setPalette(0);
                        fontBody2.drawWrapped(screenGraphics, getString(1, menuItemIds[0]), 64, 9, 3, 125);
                        fontBody2.setPalette(0);
                        needsRedraw = false;
                    }
                    screenGraphics.setClip(0, 106, 128, 11);
                    drawTitleMessage(null, 10, 11);
                    fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                    drawLabel(smallFont, getString(1, menuItemIds[0]), 128, 109, 0, 4);
                    return;
                } else {
                    if (event == 3) {
                        return;
                    }
                    return;
                }
            case 11:
                if (event == 0) {
                    loadPercent = 0;
                    sceneChanged = false;
                    // Only level 40 loads string table 2 before its loader runs; its tips are read
                    // from that table.
                    if (loadTargetState == 40) {
                        loadPack("/st", false);
                        loadStringTable(2, readPackEntry(6, false, null), readPackEntry(7, false, null));
                        closePack();
                    }
                    return;
                } else if (event == 1) {
                    // loadTargetState picks the loader: 23 and the default use loadStep, 40 uses
                    // GameScene.handleState and 44 uses PlayerData.loadStep. For 23 and the default, a
                    // return of 28 or more clears allowInput.
                    switch (loadTargetState) {
                        case 23:
                            allowInput = true;
                            if ((loadPercent = loadStep()) >= 28) {
                                allowInput = false;
                            }
                            break;
                        case 40:
                            loadPercent = GameScene.handleState();
                            break;
                        case 44:
                            // Once sceneChanged is set, level 44 counts as finished without
                            // calling PlayerData.loadStep again.
                            if (!sceneChanged) {
                                loadPercent = PlayerData.loadStep();
                                break;
                            }
                            loadPercent = -1;
                            break;
                        default:
                            if ((loadPercent = loadStep()) >= 28) {
                                allowInput = false;
                            }
                            break;
                    }
                    // A -1 ends loading over two updates. The first only sets sceneChanged. The
                    // second stops particles for levels 40 and 44, replaces this state with
                    // loadTargetState and calls setSmallFontSpacing(1). Levels other than 44 call
                    // their loader again on that second update and switch only if it returns -1
                    // once more.
                    if (loadPercent == -1) {
                        if (sceneChanged) {
                            if (loadTargetState == 44 || loadTargetState == 40) {
                                stopParticles();
                            }
                            replaceStackTop(loadTargetState);
                            // If the new top is state 6 and menuSoundPending is set, sound 0 starts
                            // once.
                            if (commandStack[stackPointer] == 6 && menuSoundPending) {
                                menuSoundPending = false;
                                playSound(0, false);
                            }
                            setSmallFontSpacing(1);
                        }
                        sceneChanged = true;
                        return;
                    }
                    // Progress is capped at 100 before it is drawn.
                    if (loadPercent >= 100) {
                        loadPercent = 100;
                    }
                    return;
                } else if (event == 2) {
                    // In result mode only the bar is drawn, over a cleared screen while progress
                    // is 0 or more.
                    if (showingResult) {
                        if (loadPercent >= 0) {
                            fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                        }
                        drawProgressBar(104, 128, loadPercent);
                        return;
                    }
                    int minStage = 0;
                    if (needsRedraw) {
                        if (loadTargetState != 40 && loadTargetState != 44) {
                            minStage = 3;
                        }
                        // A missing banner, or any level other than 40 and 44, gets the plain
                        // screen: black fill, bar and label, with no tip.
                        if (banner == null || loadTargetState != 44 && loadTargetState != 40) {
                            fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                            drawProgressBar(120, 128, loadPercent);
                            smallFont.setPalette(0);
                            // 77 - lineHeight - -38 equals 115 - lineHeight; with lineHeight 7 the
                            // label sits at y 108.
                            smallFont.drawString(screenGraphics, getString(0, 96).toUpperCase(), 64,
                                    77 - smallFont.getHeight() - -38, 17);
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
                        smallFont.drawString(screenGraphics, getString(0, 96).toUpperCase(), 64,
                                77 - smallFont.getHeight() - -38, 17);
                        smallFont.setPalette(0);
                        drawProgressBar(120, 128, loadPercent);
                        switch (loadTargetState) {
                            case 40:
                                // The tip is chosen only while loadingStage is 0, so redraws at
                                // later stages keep it. With gameMode 7 it comes from
                                // randomInt(0, 11) and table 2 entries from 80; otherwise from
                                // randomInt(0, 4) and entries from 28.
                                if (loadingStage == 0) {
                                    if (gameMode == 7) {
                                        tipIndex = randomRange(0, 11);
                                    } else {
                                        tipIndex = randomRange(0, 4);
                                    }
                                }
                                if (loadingStage >= 0) {
                                    fontRegular.drawString(screenGraphics, getString(0, 100), 32, 13, 17);
                                    if (gameMode == 7) {
                                        drawTextBox(getString(2, 80 + tipIndex), true);
                                        needsRedraw = false;
                                        break;
                                    }
                                    drawTextBox(getString(2, 28 + tipIndex), true);
                                    needsRedraw = false;
                                }
                                break;
                            case 44:
                                // Level 44 shows the hint at PlayerData.hintIds[hintIndex] once
                                // table 3 is loaded. Until then needsRedraw stays set and the
                                // redraw repeats.
                                if (labelTable[3] != null) {
                                    String hint = getString(3, PlayerData.hintIds[PlayerData.hintIndex]);
                                    fontRegular.drawString(screenGraphics, getString(0, 29), 32, 13, 17);
                                    drawTextBox(hint, false);
                                    needsRedraw = false;
                                }
                                break;
                            default:
                                if (loadingStage == 2) {
                                    tipIndex = randomRange(0, 5);
                                }
                                if (loadingStage >= 0 && labelTable[1] != null) {
                                    fontRegular.drawString(screenGraphics, getString(0, 29), 32, 13, 17);
                                    drawTextBox(getString(1, 205 + tipIndex), true);
                                    needsRedraw = false;
                                }
                                break;
                        }
                    }
                    // Label and bar are painted on every frame, outside the needsRedraw block, so
                    // progress shows without a full redraw.
                    smallFont.setPalette(0);
                    smallFont.drawString(screenGraphics, getString(0, 96).toUpperCase(), 64,
                            77 - smallFont.getHeight() - -38, 17);
                    smallFont.setPalette(0);
                    drawProgressBar(120, 128, loadPercent);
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
                    new AnimationPlayer(banner, 4, 0);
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
                    // loaded and the character sprite is recolored from characterPalette and
                    // partChoices. Otherwise the first item is selected and savedGameExists is
                    // false.
                    if (hasRecord(3)) {
                        selectedItem = 1;
                        syncRecord(false, 3);
                        loadCharacterSheet();
                        (backButton = newSprite()).sheet.setPalette(0);
                        int[] sourceImage = buildSpriteImage(characterPalette, partChoices);
                        backButton.sheet.applyColors(sourceImage, 0, null);
                        // alternate is true exactly when playerHandedness is 0.
                        backButton.remapFrames = (playerHandedness == 0);
                        savedGameExists = true;
                    } else {
                        selectedItem = 0;
                        savedGameExists = false;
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
                    inputField = 0;
                    inputBuffer = "";
                    playerName = "";
                    playerHandedness = 0;
                    counters[0] = 0;
                    selectedItem = ((counters[0] >= 2) ? 1 : 0);
                    return;
                } else if (event == 1) {
                    // field 0 toggles the mode, field 1 the case, field 2 is the name typed on the keypad
                    if (((keyMask & 0x4004) == 0x0 || inputField == 2)
                            && ((keyMask & 0x8100) == 0x0 || inputField == 2)) {
                        // In fields 0 and 1, a 0x4004 or 0x8100 bit skips this whole block.
                        // Otherwise 0x1010 or 0x2040 changes the current field: field 0 switches
                        // counters[0] between 0 and 2, and field 1 flips playerHandedness. When
                        // neither is pressed, 0x50020 moves to the next field and returns.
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
                            playerHandedness = (byte) ((playerHandedness + 1 + 2) % 2);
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
                            playerHandedness = 0;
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
                        // is 21 when counters[0] >= 2 and 11 otherwise; playerHandedness is stored
                        // there before loadCharacterSheet and pushValue(22).
                        if ((keyMask & 0x40000) != 0x0 && (playerName = inputBuffer).trim().length() >= 3) {
                            playerCharacter = ((counters[0] >= 2) ? 20 : 10) + 1;
                            handedness[playerCharacter] = playerHandedness;
                            loadCharacterSheet();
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
                        drawCardDetail();
                    }
                    return;
                }
            case 22:
                if (event == 0) {
                    backButton = new AnimationPlayer(characterSheet, 0, 0);
                    int[] sourceImage = buildSpriteImage(characterPalette, partChoices);
                    backButton.sheet.applyColors(sourceImage, 0, null);
                    // Same slot formula as name entry, so the alternate flag matches the case
                    // stored there.
                    int slot = ((counters[0] >= 2) ? 20 : 10) + 1;
                    backButton.remapFrames = (handedness[slot] == 0);
                    // creationChoices is built only on the first visit: row 0 column 1 gets
                    // nationalityNames.length, row 1 gets 3 and rows 2 to 8 get 1. Later visits
                    // keep whatever values those cells reached.
                    if (creationChoices == null) {
                        (creationChoices = new byte[9][2])[0][1] = (byte) nationalityNames.length;
                        creationChoices[1][1] = 3;
                        for (int i = 2; i < creationChoices.length; ++i) {
                            creationChoices[i][1] = 1;
                        }
                    }
                    return;
                } else if (event == 1) {
                    handleCreationSheetInput();
                    return;
                } else if (event == 2) {
                    drawCreationSheet();
                    return;
                } else {
                    return;
                }
            case 23:
                if (event == 0) {
                    // The character sprite is recolored the same way as in states 20 and 22;
                    // backButton and enemySprite here are menuFont frames 5 and 6.
                    bulletSprite = new AnimationPlayer(characterSheet, 0, 0);
                    int[] sourceImage2 = buildSpriteImage(characterPalette, partChoices);
                    bulletSprite.sheet.applyColors(sourceImage2, 0, null);
                    backButton = new AnimationPlayer(menuFont, 5, 0);
                    enemySprite = new AnimationPlayer(menuFont, 6, 0);
                    syncRecord(true, 3);
                    bulletSprite.remapFrames = (playerHandedness == 0);
                    sortCardsByX();
                    placeProfileCard();
                    // The cursor starts at findFirstPlayableIndex() within weekCards[currentWeek].
                    weekCardIndex = findFirstPlayableIndex();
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
                        updateCardCursor();
                        // The id is read after updateCardCursor, so it reflects this update's
                        // cursor move.
                        byte cardId = weekCards[currentWeek][weekCardIndex];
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
                                PlayerData.selectDrill((byte) (cardId - 23));
                                PlayerData.setDrillLevel((byte) PlayerData.levelsReached[cardId - 23]);
                                pushValue(43);
                                stopCurrentSound();
                            } else if (rankForPoints(rankingPoints) <= cardInfo[cardId * 10 + 7]) {
                                openTournament(true);
                                if (cardId > 0 && cardId < cardUsed.length) {
                                    cardUsed[cardId] = 1;
                                }
                            } else {
                                pushState(35);
                            }
                        }
                        if (advanceCheatCode(11)) {
                            advanceWeek();
                        }
                    }
                    return;
                } else if (event == 2) {
                    drawStatusScreen();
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
                    // On screen 34, selectedItem indexes appearanceParts, and up and down move it
                    // without wrapping.
                    if (screenId == 34) {
                        int slot = appearanceParts[selectedItem];
                        int length = partChoiceColors[slot].length;
                        if ((keyMask & 0x4004) != 0x0) {
                            if (selectedItem > 0) {
                                --selectedItem;
                                return;
                            }
                        } else if ((keyMask & 0x8100) != 0x0) {
                            if (selectedItem < appearanceParts.length - 1) {
                                ++selectedItem;
                                return;
                            }
                        } else {
                            // Left and right cycle partChoices[slot] through
                            // partChoiceColors[slot].length choices with wrap: with 4 choices, left
                            // from 0 gives 3 and right from 3 gives 0. The sprite image is rebuilt
                            // and applied to backButton after every change.
                            if ((keyMask & 0x1010) != 0x0) {
                                if (partChoices[slot] > 0) {
                                    --partChoices[slot];
                                } else {
                                    partChoices[slot] = (byte) (length - 1);
                                }
                                int[] sourceImage3 = buildSpriteImage(characterPalette, partChoices);
                                backButton.sheet.applyColors(sourceImage3, 0, null);
                                return;
                            }
                            if ((keyMask & 0x2040) != 0x0) {
                                if (partChoices[slot] < length - 1) {
                                    ++partChoices[slot];
                                } else {
                                    partChoices[slot] = 0;
                                }
                                int[] sourceImage4 = buildSpriteImage(characterPalette, partChoices);
                                backButton.sheet.applyColors(sourceImage4, 0, null);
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
                    clampStatsTargets();
                    return;
                } else if (event == 1) {
                    updateStatsPanel();
                    return;
                } else if (event == 2) {
                    drawStatsPanel();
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
                    showMenuPage(5);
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
                    if (GameScene.mode != 1) {
                        playSound(-1, false);
                    }
                    GameScene.lives = 3;
                    return;
                } else if (event == 1) {
                    // The update event only counts ticks; the loader itself runs in the paint
                    // event.
                    ++GameScene.tick;
                    return;
                } else if (event == 2) {
                    int nextScreen;
                    // loader.updateFrame() returns -1 while it is still running and the next state
                    // otherwise. The loader is released, dropped and the heap collected before the
                    // switch, and the top is replaced only if it differs.
                    if ((nextScreen = loader.updateFrame()) != -1) {
                        GameScene.releaseResources();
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
                            jitterX = randomRange(-5, 5);
                            jitterY = randomRange(-5, 5);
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
                        drawSoftKeys(17, -1, false);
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
                            handleMenuRowsInput();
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
                                editedStats[selectedItem]--;
                                if (editedStats[selectedItem] < 1) {
                                    editedStats[selectedItem] = 1;
                                    return;
                                }
                                break;
                            }
                            if ((keyMask & 0x2040) != 0x0) {
                                editedStats[selectedItem]++;
                                if (editedStats[selectedItem] > 6) {
                                    editedStats[selectedItem] = 6;
                                    return;
                                }
                                break;
                            }
                            // Back stores the edited stats in the player
                            // (GameScene.playerA.setStats) before leaving.
                            if ((keyMask & 0x20000) != 0x0) {
                                GameScene.playerA.setStats(editedStats);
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
                            String title = getString(0, 31);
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
                                        String roundLabel = getString(2, 97).replace('#',
                                                (char) (48 + GameScene.setIdx + 1));
                                        smallFont.drawString(screenGraphics, roundLabel, 64, 14, 3);
                                        drawStatsRows(0);
                                        needsRedraw = false;
                                    }
                                    drawMenuRows(0, 65, 2);
                                    break;
                                }
                                case 21: {
                                    drawMessage(null, 14, 13, getString(0, menuItemIds[0]));
                                    break;
                                }
                                case 22: {
                                    drawMessage(getString(0, 4), 10, 11, null);
                                    drawMenuRows(0, 52, 0);
                                    break;
                                }
                                case 23: {
                                    drawMessage(null, 14, 13, getString(0, menuItemIds[0]));
                                    break;
                                }
                                case 24: {
                                    drawMessage(null, 14, 13, getString(2, menuItemIds[0]));
                                    break;
                                }
                                case 25: {
                                    drawMessage(title, 10, menuItemIds[selectedItem] == 115 ? -1 : 11, null);
                                    drawMenuRows(0, 35, 2);
                                    break;
                                }
                                case 26: {
                                    drawHelpPage();
                                    break;
                                }
                                case 27: {
                                    drawInfoScreen();
                                    break;
                                }
                                case 29: {
                                    drawMessage(null, 14, 13, getString(2, menuItemIds[0]));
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
                    // When PlayerData.sceneLoaded is 0, the level is unloaded and the loader
                    // dropped before a new PlayerData is made.
                    if (PlayerData.sceneLoaded == 0) {
                        unloadLevel();
                        loader = null;
                        collectGarbage();
                    }
                    stopCurrentSound();
                    setScreen(44);
                    currentUnit = null;
                    GameScene.doubles = false;
                    currentUnit = new PlayerData();
                    return;
                } else {
                    return;
                }
            case 44:
                if (event == 1) {
                    ++GameScene.tick;
                    // A collection runs after each update while the state on top is below 30.
                    if (commandStack[stackPointer] < 30) {
                        collectGarbage();
                    }
                    return;
                } else if (event == 2) {
                    // currentUnit.updateFrame() returns the state to show. The top is replaced unless
                    // state 42 is on top or the top already matches.
                    int nextScreen = currentUnit.updateFrame();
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
                            itemValues[selectedItem] = optionChoices[selectedItem].length - 1;
                            return;
                        }
                        itemValues[selectedItem] = previous;
                        return;
                    } else if ((keyMask & 0x2040) != 0x0) {
                        int next;
                        if ((next = itemValues[selectedItem] + 1) >= optionChoices[selectedItem].length) {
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
                        if (gameMode == 5) {
                            pushState(8);
                            syncRecord(true, 13);
                            // Copies five values, so both arrays need at least five entries.
                            System.arraycopy(itemValues, 0, counters, 0, 5);
                            loadCharacterSheet();
                            resetSelection();
                            initTeamSelect();
                            pushValue(52);
                            return;
                        }
                        if (gameMode == 6) {
                            pushState(9);
                            pushValue(54);
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    if (event == 2) {
                        drawListScreen();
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
                    // buildFrameImage for entrantCharacters[playerSlot] and are applied straight to
                    // characterSheet.
                    if (hasRecord(6)) {
                        selectedItem = 1;
                        syncRecord(false, 6);
                        loadCharacterSheet();
                        backButton = newSprite();
                        int itemId = entrantCharacters[playerSlot];
                        characterSheet.setPalette(0);
                        characterSheet.applyColors(buildFrameImage(itemId), 0, null);
                        backButton.remapFrames = (handedness[itemId] == 0);
                        savedGameExists = true;
                    } else {
                        selectedItem = 0;
                        savedGameExists = false;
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
                    showBracket(true);
                }
                return;
            case 57:
                if (event == 0) {
                    // Row currentCardId of bytePack gives the portrait index in field 5 and its
                    // palette in field 6.
                    bracketPortraits[bytePack[currentCardId * 11 + 5]].setPalette(bytePack[currentCardId * 11 + 6]);
                    bracketReady = false;
                    drawnLength = 0;
                    return;
                } else if (event == 1) {
                    boolean activeState = isActiveState();
                    int firstRound = 3 - getBaseRound();
                    int currentRound = getCurrentRound();
                    boolean lastRound = false;
                    boolean won = false;
                    // lastMatchResult sets the outcome. With steps left, a positive value sets won
                    // and a negative one sets bracketReady. With no steps left and a non-zero
                    // lastMatchResult, won, lastRound and bracketReady are all set, and firstRound
                    // is recomputed with roundsWon one lower and then restored.
                    if (lastMatchResult != 0 && roundsWon < roundCount) {
                        if (lastMatchResult > 0) {
                            won = true;
                        } else {
                            bracketReady = true;
                        }
                    } else if (lastMatchResult != 0) {
                        lastRound = true;
                        won = true;
                        bracketReady = true;
                        --roundsWon;
                        firstRound = 3 - getBaseRound();
                        ++roundsWon;
                    }
                    // Keys act only once bracketReady is set. Confirm sets up the next match when
                    // lastMatchResult is 0, after a win before the last step, or after a loss with
                    // actionTaken clear.
                    if (bracketReady) {
                        if ((keyMask & 0x50020) != 0x0) {
                            if (lastMatchResult == 0 || (won && !lastRound) || (!won && !actionTaken)) {
                                // Marks left in this round's row at bracketShift and at its paired
                                // index are cleared first.
                                if (hasMarks(currentRound)) {
                                    int shift = bracketShift(currentRound);
                                    bracketRows[currentRound][shift] = 0;
                                    bracketRows[currentRound][pairedIndex(shift)] = 0;
                                }
                                int opponent;
                                // In the first round the opponent is the slot paired with
                                // playerSlot; in later rounds traceWinner follows the bracket
                                // from the paired position.
                                if (currentRound == firstRound) {
                                    opponent = pairedIndex(playerSlot);
                                } else {
                                    opponent = traceWinner(currentRound, pairedIndex(bracketShift(currentRound)));
                                }
                                playerCharacter = entrantCharacters[playerSlot];
                                if (activeState) {
                                    // In the active layout, a first-round opponent moves to the
                                    // other pair of its group of four: 5 (group 1, 5 % 4 = 1)
                                    // becomes 6, and 7 becomes 4. Later rounds double the index.
                                    // The entrantNames of the opponent and of playerSlot then fill
                                    // partnerCharacter through opponentPartnerNameSuffix.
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
                                    int ally = pairedIndex(playerSlot);
                                    partnerCharacter = entrantCharacters[ally];
                                    partnerNamePrefix = entrantNames[ally][0];
                                    partnerNameSuffix = entrantNames[ally][1];
                                    opponentPartnerCharacter = entrantCharacters[partner];
                                    opponentPartnerNamePrefix = entrantNames[partner][0];
                                    opponentPartnerNameSuffix = entrantNames[partner][1];
                                }
                                // The opponent's id and pair bytes are stored before initState
                                // runs.
                                opponentCharacter = entrantCharacters[opponent];
                                opponentNamePrefix = entrantNames[opponent][0];
                                opponentNameSuffix = entrantNames[opponent][1];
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
                                    careerTotals[side]++;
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
                        } else if ((keyMask & 0x20000) != 0x0 && !won && !actionTaken && lastMatchResult != 0) {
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
                    if (lastMatchResult != 0) {
                        if (roundsWon < roundCount) {
                            if (lastMatchResult > 0) {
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
                            --roundsWon;
                            firstRound = 3 - getBaseRound();
                            ++roundsWon;
                        }
                    }
                    // No soft labels show until bracketReady is set.
                    if (!bracketReady) {
                        leftKey = -1;
                        rightKey = -1;
                    }
                    fillColorRect(screenGraphics, 0, 0, 0, 128, 128);
                    drawMessage(getString(1, 35), leftKey, rightKey, null);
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
                    paintEntrantList(0, 12, 0, slots);
                    // advanceJoint are cleared before drawBracket; the badge below is drawn only if
                    // advanceJoint[0] is non-zero after that call.
                    advanceJoint[1] = 0;
                    advanceJoint[0] = 0;
                    int left = frameWidth;
                    // Each round column gets (104 - left) / (4 - firstRound) pixels. The tree
                    // starts a full frame height lower when active and half a frame height lower
                    // otherwise.
                    drawBracket(left, 12 + (activeState ? frameHeight : frameHeight >> 1),
                            (104 - left) / (4 - firstRound), treeHeight, bracketRows, firstRound, 16711680, 255);
                    int lastPage;
                    // lastPage is the size of the last page of steps, or roundsPerBracket when
                    // roundCount divides evenly. With roundCount 10 and roundsPerBracket 4 it is 2,
                    // so the portrait shows once 2 or fewer steps remain, or at any time in the
                    // active layout.
                    if ((lastPage = roundCount % roundsPerBracket) == 0) {
                        lastPage = roundsPerBracket;
                    }
                    if (roundCount - roundsWon <= lastPage || activeState) {
                        // With counters[0] at 2 or more and isAltPortrait() true, the next
                        // portrait index is used.
                        TextPainter portrait = bracketPortraits[counters[0] >= 2 && isAltPortrait()
                                ? bytePack[currentCardId * 11 + 5] + 1
                                : bytePack[currentCardId * 11 + 5]];
                        portrait.drawAnimFrame(screenGraphics, 0, 0, 104 + portrait.getFrameWidth(0) / 2,
                                74 + portrait.getFrameHeight(0));
                    }
                    if (advanceJoint[0] != 0 && showBadge) {
                        String badge = getString(1, 173).toUpperCase();
                        int badgeWidth = smallFont.stringWidth(badge) + 3;
                        // The badge box is centered on x 109, since 99 - width / 2 + 10.
                        int badgeX = 99 - badgeWidth / 2 + 10;
                        screenGraphics.setColor(16776960);
                        screenGraphics.drawRect(badgeX, 80, badgeWidth, 8);
                        fillBox(7615260, badgeX + 1, 81, badgeWidth - 1, 7);
                        smallFont.drawString(screenGraphics, badge, badgeX + 2, 82, 20);
                    }
                    if (bracketReady && lastMatchResult != 0 && messageId != -1) {
                        String message = getString(1, messageId);
                        fontRegular.measureText(message);
                        // The box is the measured text plus 16 pixels, centered on the 128 pixel
                        // screen: text 80 wide gives boxX = (128 - 96) / 2 = 16.
                        int boxX = (128 - (TextPainter.measuredWidth + 16)) / 2;
                        int boxY = (128 - (TextPainter.measuredHeight + 16)) / 2;
                        screenGraphics.setColor(1613039);
                        screenGraphics.drawRect(boxX, boxY, TextPainter.measuredWidth + 16,
                                TextPainter.measuredHeight + 16);
                        fillBox(6052956, boxX + 1, boxY + 1, TextPainter.measuredWidth + 15,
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
                    TextPainter.unloadAll();
                    unloadLevel();
                    fontRegular = null;
                    banner = null;
                    smallFont = null;
                    menuFont = null;
                    fontLarge = null;
                    titleFont = null;
                    doorLayer = null;
                    spriteSheet = null;
                    extraSprite = null;
                    confirmSprite = null;
                    collectGarbage();
                    exitRequested = false;
                    showingResult = true;
                    syncRecord(true, 15);
                    MessageBox.open(getString(0, 96), 0);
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
                    // When handleKey returns true, the box is closed and the menu is loaded again.
                    if (MessageBox.handleKey(key)) {
                        setScreen(5);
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
                    drawTitleMessage(null, -1, -1);
                    String text = getString(1, 364);
                    fillColorRectAt(screenGraphics, 7615260, -4, 14, 135, 100);
                    fontRegular.setPalette(0);
                    fontRegular.drawWrappedText(screenGraphics, text, 64, 64, 3, 120, true);
                    // The second line blinks, showing on 6 frames of every 12.
                    if (paintCounter % 12 < 6) {
                        fontRegular.drawWrappedText(screenGraphics, getString(1, 365), 64, 104, 3, 120, true);
                    }
                    return;
                } else {
                    return;
                }
            case 61:
                if (event == 1) {
                    // Confirm runs showIntroOnce and then returns to queuedScreen.
                    if ((keyMask & 0x50020) != 0x0) {
                        showIntroOnce();
                        replaceStackTop(queuedScreen);
                    }
                    return;
                } else if (event == 2) {
                    drawTitleMessage(null, -1, 9);
                    String text = getString(1, 357);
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
                    if ((loadPercent = loadStep()) == -1) {
                        replaceStackTop(3);
                    }
                    return;
                } else if (event == 2) {
                    if (loadPercent >= 0) {
                        fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                        // 57 - lineHeight - -38 equals 95 - lineHeight.
                        fontRegular.drawString(screenGraphics, getString(0, 96).toUpperCase(), 64,
                                57 - fontRegular.getHeight() - -38, 17);
                        drawProgressBar(104, 128, loadPercent);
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
                    splashSprite = loadResource("/it", false, 2, true);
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
    /*
     * Holds the shared state and helpers behind the game screen. A stack of state ids is changed
     * only through replaceStackTop, pushValue and popValue, each of which clears key state and
     * reports to handleStateEvent with 0 for a state entering and 3 for one leaving. setScreen
     * resets loadingStage and replaces the stack with state 11. loadStep is then called repeatedly,
     * doing one loading case per call and returning a percentage until it returns -1. The string
     * tables loaded in steps 3 and 4 must exist before getString or getStringRange return anything
     * but null. Key callbacks fill bitmask fields that other code polls.
     */

	/**
	 * Only forwards the application instance and display to MessageBox.setup with a 128 by 128
	 * size; loadStep calls it in step 9.
	 */
	static void drawLogo()
	{
		MessageBox.setup(GloftRG09.app, GloftRG09.display, 128, 128);
	}

	/**
	 * Discards the whole stack rather than just its top: only the old top gets the leave event 3,
	 * entries below it get none, and the new value becomes the single entry and gets event 0.
	 * Clearing key state first keeps a key that is still down from acting on the new state.
	 */
	private static void replaceStackTop(int value)
	{
		needsRedraw = true;
		clearKeyState();
		handleStateEvent(commandStack[stackPointer], 3);
		stackPointer = 0;
		commandStack[stackPointer] = value;
		handleStateEvent(value, 0);
	}
	
	/**
	 * There is no bounds check, so callers must keep the depth within stateStack's length. The
	 * state below gets no leave event; it stays on the stack and becomes current again after
	 * popValue.
	 */
	private static void pushValue(int value)
	{
		needsRedraw = true;
		clearKeyState();
		commandStack[++stackPointer] = value;
		handleStateEvent(value, 0);
	}

	/**
	 * The leave event goes out before the slot is cleared, so handleStateEvent still sees the old
	 * top. The state uncovered below does not get event 0 again.
	 */
	private static void popValue()
	{
		needsRedraw = true;
		clearKeyState();
		handleStateEvent(commandStack[stackPointer], 3);
		commandStack[stackPointer--] = -1;
	}

	static int peekValue()
	{
		return commandStack[stackPointer];
	}

	/**
	 * wrapText must run first because it sets the static TextPainter.lineCount that the height
	 * uses. Height is (lines + 1 without an icon) times line height plus 24, never below 25. For
	 * example, 2 lines of height 8 with no icon give 3 * 8 + 24 = 48, and the text is centred at y
	 * 11 + 24 = 35.
	 */
	private static void drawTextBox(String text, boolean withIcon) {
		smallFont.setPalette(0);
		smallFont.wrapText(text, 110);
		int height = (TextPainter.lineCount + ((withIcon) ? 0 : 1)) * smallFont.getHeight() + 24;
		if (height < 25) {
			height = 25;
		}
		smallFont.drawWrapped(screenGraphics, text, 8, 11 + height / 2, 6, 110);
	}

	/**
	 * Needs string table 1 decoded. The bonus text replaces description 21 when counters[0] is
	 * 2 or more, and description 11 otherwise.
	 */
	private static void loadStrings()
	{
		nationalityOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		nationalityNames = getStringRange(1, 42, 51);
		characterNames = getStringRange(1, 57, 78);
		characterStyleNames = getStringRange(1, 94, 115);
		statNames = getStringRange(1, 131, 136);
		if (actionTaken) {
			characterStyleNames[(counters[0] >= 2 ? 20 : 10) + 1] = getString(1, 182 + playStyle);
		}

		// Sort the names to build the alphabetical order in nationalityOrder; the names themselves are
		// reloaded unsorted afterwards.
		for (int i = 0;  i < nationalityNames.length; i++)
		{
			// Insertion sort that moves a name left while its neighbour compares greater. Swapping
			// nationalityOrder in step leaves nationalityOrder[k] holding the table position of the k-th
			// name in sorted order; for names {"B","A"} one swap gives nationalityOrder {1,0}.
			for (int j = i; j > 0 && nationalityNames[j - 1].compareTo(nationalityNames[j]) > 0; j--) {
				swapElements(nationalityOrder, j, j - 1);
				swapElements(nationalityNames, j, j - 1);
			}
		}
		nationalityNames = getStringRange(1, 42, 51);
	}

	/**
	 * A negative argument leaves the stack alone and only stops sound, resets loading progress,
	 * scrolls and collects garbage. Screens 23, 20, 40 and 6 also unload the level, so later load
	 * steps rebuild what unloadLevel dropped.
	 */
	static void setScreen(int current)
	{
		pausedSound = -1;
		stopCurrentSound();
		loadingStage = 0;
		if (current >= 0)
		{
			loadTargetState = current;
			replaceStackTop(11);
		}

		setSmallFontSpacing(2);
		collectGarbage();
		if (current == 23 || current == 20 || current == 40) {
			unloadLevel();
			backBuffer = null;
		}

		if (current == 6)
		{
			unloadLevel();
		}
	}
	/**
	 * Reads one entry from the open pack, or from the named pack after opening it. Without
	 * closeAfter the pack stays open for further reads, and the cached bytes of this entry are
	 * dropped; the last entry and out-of-range indices keep theirs.
	 */
	static TextPainter loadResource(String packName, boolean cacheAll, int index, boolean closeAfter, int unused)
	{
		if (packName != null) {
			loadPack(packName, cacheAll);
		}

		byte[] data = readPackEntry(index, false, null);
		if (closeAfter) {
			closePack();
		} else if (index >= 0 && index < packOffsetCount - 1 && packCache != null) {
			packCache[index] = null;
		}
		TextPainter textPainter;
		(textPainter = new TextPainter()).load(data, 0);
		return textPainter;
	}
	
	static TextPainter loadResource(String packName, boolean unusedFlag, int index, boolean closeAfter, boolean buildAll)
	{
		return loadResource(packName, false, index, closeAfter, -1, buildAll);
	}

	static TextPainter loadResource(String packName, boolean unusedFlag, int index, boolean closeAfter)
	{
		return loadResource(packName, false, index, closeAfter, -1);
	}

	/**
	 * With buildAll every frame image is built at once (-1, -1) and the raw data is then released,
	 * so building must happen before the release.
	 */
	static TextPainter loadResource(String packName, boolean cacheAll, int index, boolean closeAfter, int unused, boolean buildAll) {
		TextPainter textPainter = loadResource(packName, cacheAll, index, closeAfter, unused);
		if (buildAll) {
			textPainter.buildImages(0, 0, -1, -1);
			textPainter.releaseData();
		}

		return textPainter;
	}

	// Performs one loading step and returns the progress in percent, or -1 once every step is done.
	private static int loadStep()
	{
		// The cases run in numeric order, one per call, and later cases rely on earlier ones. Step
		// 13 uses sprites from steps 2 and 11, steps 14 to 16 use the font pack opened in 14 and
		// closed in 16, and steps 10, 18 and 22 need strings from steps 3 and 4. Step 0 and any
		// number without a case only collect garbage.
		switch (loadingStage)
		{
			case 1:
			{
				TextPainter.unloadAll();
				TextPainter.beginBatch();
				if (!allowInput)
				{
					if (backBuffer == null) {
						backBuffer = Image.createImage(128, 128);
					}
					tempLayer = loadResource("/it", false, 0, true);
					// States 62 and 101 keep the default palette and also get a second image drawn
					// at (0, 64).
					if (commandStack[stackPointer] != 62 && commandStack[stackPointer] != 101)
					{
						tempLayer.setPalette(1);
					}
					tempLayer.drawFrame(backBuffer.getGraphics(), 0, 0, 0, 0);
					if (clearTemp) {
						tempLayer = null;
					}
				}
				if (commandStack[stackPointer] != 62 && commandStack[stackPointer] != 101)
				{
					break;
				}
				TextPainter textPainter;
				(textPainter = loadResource("/it", false, 1, true)).drawFrame(backBuffer.getGraphics(), 0, 64, 75, 0);
				break;
			}
			case 2:
				// Loaded with the pack left open, so it is closed explicitly after the read.
				banner = loadResource("/d1", false, 3, false, false);
				closePack();
			break;
			case 3:
				loadPack("/st", false);
				if (stringData[0] == null)
				{
					loadStringTable(0, readPackEntry(0, false, null),
							readPackEntry(1, false, null));
					namePrefixes = getStringRange(0, 48, 62);
					nameSuffixes = getStringRange(0, 63, 77);
				}

			break;
			case 4:
				if (stringData[1] == null)
				{
					loadStringTable(1, readPackEntry(2, false, null),
							readPackEntry(3, false, null));
					loadStrings();
				}
				closePack();
			break;
			case 5:
				loadPack("/ft", true);
				// The font's glyph images are built before its character map from entry 0 is
				// applied.
				if (fontRegular == null)
				{
					(fontRegular = loadResource(null, false, 2, false, 3)).buildImages(0, 0, -1, -1);
					fontRegular.charMap = readPackEntry(0, false, null);
					fontRegular.applyCharMap();
				}
				closePack();
			break;
			case 6:
				// Skipped while both are loaded; clearSprites sets them to null to force a reload.
				if (stageSprites != null && extraSprite != null)
				{
					break;
				}
				stageSprites = new TextPainter[7];
				loadPack("/s1", false);
				for (int i = 0; i < 7; i++)
				{
					stageSprites[i] = new TextPainter();
					stageSprites[i].load(readPackEntry(i, false, null), 0);
				}

				(extraSprite = new TextPainter()).load(readPackEntry(7, false, null), 0);
				closePack();
			break;
			case 7:
			case 8:
			case 17:
			case 23:
			break;
			case 9:
				drawLogo();
			break;
			case 10:
				if (optionValueTexts == null)
				{
					(optionValueTexts = new String[2][])[0] = getStringRange(0, 27, 28);
					optionValueTexts[1] = getStringRange(1, 171, 172);
				}
				if (optionChoices == null)
				{
					(optionChoices = new String[5][])[0] = getStringRange(1, 147, 150);
					optionChoices[1] = getStringRange(1, 157, 159);
					optionChoices[2] = new String[5];
					optionChoices[2][0] = "2";
					optionChoices[2][1] = "3";
					optionChoices[2][2] = "4";
					optionChoices[2][3] = "5";
					optionChoices[2][4] = "6";
					optionChoices[3] = new String[2];
					optionChoices[3][0] = "1";
					optionChoices[3][1] = "3";
					String[] texts;
					texts = getStringRange(1, 161, 166);
					optionChoices[4] = new String[6];
					// Fills the six choices in the order 0, 3, 1, 4, 2, 5 of the strings read.
					optionChoices[4][0] = texts[0];
					optionChoices[4][1] = texts[3];
					optionChoices[4][2] = texts[1];
					optionChoices[4][3] = texts[4];
					optionChoices[4][4] = texts[2];
					optionChoices[4][5] = texts[5];
				}
			break;
			case 11:
				loadPack("/d1", false);
				if (menuFont == null)
				{
					menuFont = loadResource(null, false, 0, false, 2);
				}
				arrowMarker = loadResource(null, false, 1, false, true);
				doorLayer = loadResource(null, false, 2, false, true);
				spriteSheet = loadResource(null, false, 4, false);
				closePack();
			break;
			case 12:
				if (allowInput) {
					weekMapSheet = loadResource("/d2", false, 0, true, true);
					closePack();
				}
			break;
			case 13:
				cardIcon = new AnimationPlayer(banner, 0, 0);
				leftButton = new AnimationPlayer(spriteSheet, 32, 0);
				rightButton = new AnimationPlayer(spriteSheet, 33, 0);
				leftButton.seek(0, false);
				rightButton.seek(0, false);
				upArrow = new AnimationPlayer(menuFont, 4, 0);
				downArrow = new AnimationPlayer(menuFont, 5, 0);
				mapLeftArrow = new AnimationPlayer(menuFont, 25, 0);
				mapRightArrow = new AnimationPlayer(menuFont, 26, 0);
				teamPickCursor = new AnimationPlayer(arrowMarker, 2, 0);
				opponentPickCursor = new AnimationPlayer(arrowMarker, 3, 0);
				if (arrowSheet == null)
				{
					arrowSheet = loadResource("/s8", false, 4, true, false);
					playerMarker = new AnimationPlayer(arrowSheet, 3, 0);
					closePack();
				}
			break;
			case 14:
				// The font pack stays open through steps 15 and 16, which read more entries from
				// it, and is closed at the end of step 16.
				loadPack("/ft", true);
				if (selectedFont == null) {
					selectedFont = fontRegular;
				}
				fontSmall = fontRegular;
				fontLarge = selectedFont;
				if (fontBody2 == null) {
					(fontBody2 = loadResource(null, false, 3, false)).charMap = fontRegular.charMap;
					fontBody2.applyCharMap();
					fontBody2.setLineSpacing(fontBody2.getLineSpacing() + 3);
				}
				smallFont = fontBody2;
			break;
			case 15:
				if (largeFont == null) {
					(largeFont = loadResource(null, false, 4, false)).charMap = readPackEntry(1, false, null);
				}
			break;
			case 16:
				if (titleFont == null) {
					(titleFont = loadResource(null, false, 5, false)).charMap = largeFont.charMap;
				}
				fontLarge.setPalette(0);
				closePack();
			break;
			case 18:
			{
				(settingChoices = new String[5][])[0] = getStringRange(1, 147, 148);
				settingChoices[1] = getStringRange(1, 157, 159);
				settingChoices[2] = new String[5];
				for (int i = 2; i <= 6; i++)
				{
					settingChoices[2][i - 2] = String.valueOf(i);
				}
				settingChoices[3] = new String[2];
				for (int i = 1; i <= 3; i += 2)
				{
					settingChoices[3][i / 2] = String.valueOf(i);
				}
				String[] texts = getStringRange(1, 161, 166);
				settingChoices[4] = new String[6];
				settingChoices[4][0] = texts[0];
				settingChoices[4][1] = texts[3];
				settingChoices[4][2] = texts[1];
				settingChoices[4][3] = texts[4];
				settingChoices[4][4] = texts[2];
				settingChoices[4][5] = texts[5];
				(settingRows = new String[5][])[0] = getStringRange(0, 27, 28);
				settingRows[1] = settingChoices[2];
				settingRows[2] = settingChoices[3];
				settingRows[3] = settingChoices[1];
				settingRows[4] = getStringRange(1, 171, 172);
				break;
			}
			case 19:
				loadPack("/d2", false);
				bracketPortraits = new TextPainter[6];
				for (int i = 0; i < 6; i++)
				{
					bracketPortraits[i] = loadResource(null, false, i + 1, false);
				}

				closePack();
			break;
			case 20:
			{
				// The arrays are allocated only on the first load, and entries already present are
				// not read again. An exception leaves soundsLoaded false, but the finally block
				// still closes the pack, and loop counts and types are set either way.
				if (!soundsLoaded)
				{
					musicPlayers = new Player[6];
					soundData = new byte[6][];
				}
				loadPack("/m0", true);
				int i = 0;
				try
				{
					for (; i < 6; i++)
					{
						if (soundData[i] == null)
						{
							byte[] data = readPackEntry(i, false, null);
							soundData[i] = data;
						}
					}
					soundsLoaded = true;
				}
				catch (Exception e)
				{
					soundsLoaded = false;
				}
				finally
				{
					closePack();
				}
				soundLoopCounts = new int[6];
				soundTypes = new int[6];
				for (int j = 0; j < 6; j++)
				{
					soundLoopCounts[j] = 1;
					soundTypes[j] = 2;
				}
				soundTypes[0] = 1;
				soundTypes[4] = 1;
				soundTypes[5] = 1;
				soundTypes[4] = 1;
				soundTypes[4] = 1;
				soundTypes[1] = 1;
				soundTypes[3] = 1;
				break;
			}
			case 21:
				if (!allowInput) {
					confirmSprite = loadResource("/s8", false, 3, true, 0);
				}
			break;
			case 22:
				loadCharacterSheet();
			break;
			case 24:
				// Closes the batch opened in step 1.
				TextPainter.endBatch();
			break;
			default:
				collectGarbage();
			break;
		}
		// Steps 0 to 24 make 25 calls, and the call that ends step 24 returns -1. For example,
		// finishing step 11 sets progress to 12 and returns 12 * 100 / 24 = 50.
		if (++loadingStage >= 25) return -1;

		return loadingStage * 100 / 24;
	}

	/**
	 * Makes loadStep rebuild the stage sprites and the extra sprite in step 6.
	 */
	static void clearSprites()
	{
		stageSprites = null;
		extraSprite = null;
	}

	/**
	 * Drops string table 1, so step 4 decodes it again, and releases every sound listed in
	 * levelSoundIds.
	 */
	private static void unloadLevel()
	{
		TextPainter.unloadAll();
		backBuffer = null;
		confirmSprite = null;
		settingChoices = null;
		clearStringTable(1);
		characterSheet = null;
		int index = 1;
		for (int i = 0; i < levelSoundIds.length; i++)
		{
			freeSound(levelSoundIds[i]);
		}

		bracketPortraits = null;
		backButton = null;
		enemySprite = null;
		bulletSprite = null;
		weekMapSheet = null;
		arrowMarker = null;
		fontSmall = null;
		cardIcon = null;
		teamPickCursor = null;
		opponentPickCursor = null;
		collectGarbage();
	}

	/**
	 * Loads the character sheet: entry 2 of the pack when counters[0] is 2 or more, and entry 1
	 * otherwise, then applies a palette built from frame image 0.
	 */
	private static void loadCharacterSheet()
	{
		characterSheet = null;
		(characterSheet = loadResource("/s9", false, counters[0] >= 2 ? 2 : 1, true)).setPaletteCount(4);
		characterSheet.applyColors(buildFrameImage(0), 0, null);
	}

	/**
	 * keysReleasedAny records every release, while keysReleased records only keys that keyPressed
	 * had marked as held.
	 */
	protected final void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		if ((keysHeld & mask) != 0)
		{
			keysReleased |= mask;
		}
		keysReleasedAny |= mask;
	}

	/**
	 * A press counts only when the key is not already held, so repeated press events while a key
	 * is down set keysPressed once.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((keysHeld & mask) == 0) {
			keyMask |= mask;
			keysHeld |= mask;
		}

	}

	static void clearKeyState()
	{
		keyMask = 0;
		keysHeld = 0;
		keysReleasedAny = 0;
		keysReleased = 0;
	}
	/**
	 * The negative platform codes map to bits 0x1000 to 0x40000. Digit keys '0' to '9' map to bits
	 * 0 to 9, '#' to 0x400 and '*' to 0x800. Any other code gives 0 and changes no state.
	 */
	private static int keyToMask(int keyCode)
	{
		switch (keyCode)
		{
		case -1:
			return 0x4000;
		case -2:
			return 0x8000;
		case -7:
			return 0x20000;
		case -6:
			return 0x40000;
		case -5:
			return 0x10000;
		case -4:
			return 0x2000;
		case -3:
			return 0x1000;
		case Canvas.KEY_NUM0:
			return 0x1;
		case Canvas.KEY_NUM1:
			return 0x2;
		case Canvas.KEY_NUM2:
			return 0x4;
		case Canvas.KEY_NUM3:
			return 0x8;
		case Canvas.KEY_NUM4:
			return 0x10;
		case Canvas.KEY_NUM5:
			return 0x20;
		case Canvas.KEY_NUM6:
			return 0x40;
		case Canvas.KEY_NUM7:
			return 0x80;
		case Canvas.KEY_NUM8:
			return 0x100;
		case Canvas.KEY_NUM9:
			return 0x200;
		case Canvas.KEY_POUND:
			return 0x400;
		case Canvas.KEY_STAR:
			return 0x800;
		}
		return 0;
	}

	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	private static void resetClip(Graphics g, int x, int y, int w, int h)
	{
		// Setting the clip and then intersecting it with the same 128 by 128 area leaves the whole
		// screen as the clip.
		g.setClip(0, 0, 128, 128);
		g.clipRect(0, 0, 128, 128);
	}

	/**
	 * The caller's drawing colour is restored afterwards, and a zero width or height draws
	 * nothing.
	 */
	private static void fillColorRect(Graphics g, int color, int x, int y, int w, int h)
	{
		if (w == 0 || h == 0) return;
		int previousColor = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(previousColor);
	}

	static void fillColorRectAt(Graphics g, int color, int x, int y, int w, int h)
	{
		fillColorRect(g, color, x, y, w, h);
	}

	static Image createBanner(int w, int h)
	{
		return Image.createImage(196, 73);
	}

	// Draws a box frame across the screen width: the four corners, then the top, side and bottom edges tiled between them.
	private static void drawFrame(int x, int startY, int total, int height, int maxY)
	{
		// The right-hand corners are placed at 126 minus their width. On each edge, once the space
		// left after a tile is no more than one tile, a last tile is drawn flush against the far
		// corner, overlapping instead of leaving a gap. With corner width 4 and tile width 8, the
		// loop draws 14 tiles from x 5 to 109, then a last one at x 114 that ends at the right
		// corner at 122.
		int topCornerWidth = banner.getFrameWidth(69);
		int topCornerHeight = banner.getFrameHeight(69);
		int bottomCornerWidth = banner.getFrameWidth(74);
		int bottomCornerHeight = banner.getFrameHeight(74);
		banner.getFrameHeight(72);
		banner.getFrameWidth(73);
		banner.drawFrame(screenGraphics, 69, 1, startY, 0);
		banner.drawFrame(screenGraphics, 70, 126 - topCornerWidth, startY, 0);
		banner.drawFrame(screenGraphics, 74, 1, startY + height - bottomCornerHeight, 0);
		banner.drawFrame(screenGraphics, 75, 126 - bottomCornerWidth, startY + height - bottomCornerHeight, 0);
		int remainingTop = 125 - (topCornerWidth << 1);
		int topTileWidth = banner.getFrameWidth(71);
		int topX = topCornerWidth + 1;
		int topY = startY;
		while (remainingTop > 0)
		{
			banner.drawFrame(screenGraphics, 71, topX, topY, 0);
			if ((remainingTop -= topTileWidth) <= topTileWidth)
			{
				banner.drawFrame(screenGraphics, 71, 126 - topTileWidth - topCornerWidth, topY, 0);
				break;
			}
			topX += topTileWidth;
		}
		int remainingSide = height - topCornerHeight - bottomCornerHeight;
		int sideTileHeight = banner.getFrameHeight(72);
		int sideY = startY + topCornerHeight;
		while (remainingSide > 0)
		{
			banner.drawFrame(screenGraphics, 72, 1, sideY, 0);
			banner.drawFrame(screenGraphics, 72, 125, sideY, 0);
			if ((remainingSide -= sideTileHeight) <= sideTileHeight)
			{
				int lastSideY = startY + height - sideTileHeight - bottomCornerHeight;
				banner.drawFrame(screenGraphics, 72, 1, lastSideY, 0);
				banner.drawFrame(screenGraphics, 72, 125, lastSideY, 0);
				break;
			}
			sideY += sideTileHeight;
		}
		int remainingBottom = 125 - (bottomCornerWidth << 1);
		int bottomTileWidth = banner.getFrameWidth(73);
		int bottomX = bottomCornerWidth + 1;
		// The bottom edge is drawn on the last row of the box, startY + height - 1.
		int bottomY = startY + height - 1;
		while (remainingBottom > 0)
		{
			banner.drawFrame(screenGraphics, 73, bottomX, bottomY, 0);
			if ((remainingBottom -= bottomTileWidth) <= bottomTileWidth)
			{
				banner.drawFrame(screenGraphics, 73, 126 - bottomTileWidth - bottomCornerWidth, bottomY, 0);
				return;
			}
			bottomX += bottomTileWidth;
		}
	}

	/**
	 * Draws rowCount bars 7 pixels high every 8 pixels from startY, leaving a 1 pixel gap between
	 * bars.
	 */
	private static void drawTileRow(int tileIndex, int startY, int x, int width, int height,
			int rowCount, int color)
	{
		for (int i = 0; i < rowCount; i++)
		{
			fillColorRectAt(screenGraphics, color, 3, startY + (i << 3), 121, 7);
		}
	}

	/**
	 * The x argument is used as the top of the full-width band, and -1 centres it vertically as
	 * (128 - boxHeight) >> 1. For example, 2 lines with spacing 1 and font height 8 give 8 + 2 * 9
	 * = 26 pixels, placed at 51.
	 */
	private static void drawCenteredText(String text, int x, int y, int w, int h) {
		TextPainter font;
		(font = fontRegular).wrapText(text, 118);
		int boxHeight = 8 + TextPainter.lineCount * (font.lineSpacing + font.getHeight());
		if (x == -1)
		{
			x = 128 - boxHeight >> 1;
		}

		fillColorRectAt(screenGraphics, 7615260, 0, x, 128, boxHeight);
		font.drawWrappedText(screenGraphics, text, 64, x + (boxHeight >> 1), 3, 128, false);
	}

	// Builds the strings of a table from zero-terminated text data and an optional offset index.
	static void loadStringTable(int index, byte[] content, byte[] indices)
	{
		stringData[index] = content;
		int len = 0;
		if (indices != null)
		{
			// The index data is a little-endian 16-bit count followed by that many little-endian
			// 16-bit offsets. Each offset points just past a string's terminating zero byte.
			len = (indices[0] & 0xFF) | ((indices[1] & 0xFF) << 8);
			stringOffsets[index] = new short[len];
			int pos = 2;
			for (int i = 0; i < len; i++)
			{
				// Java evaluates the operands from left to right, so the low byte is read before
				// the high byte.
				stringOffsets[index][i] = (short)((indices[pos++] & 0xFF) + ((indices[pos++] & 0xFF) << 8));
			}
		}
		else
		{
			// Without index data, the offsets come from scanning for zero bytes. For content
			// "AB\0C\0" they are {3, 5}, giving "AB" from 0 with length 2 and "C" from 3 with
			// length 1; text after the last zero is ignored.
			for (int i = 0; i < stringData[index].length; i++)
			{
				if (stringData[index][i] == 0)
				{
					len++;
				}
			}
			stringOffsets[index] = new short[len];
			int count = 0;
			for (int i = 0; i < stringData[index].length; i++)
			{
				if (stringData[index][i] == 0)
				{
					stringOffsets[index][count++] = (short)(i + 1);
				}
			}
		}
		labelTable[index] = new String[len];
		for (int i = 0; i < len; i++)
		{
			String text = readString(index, i);
			String replacement = "\"";
			String marker = "#$";
			int from = 0;
			StringBuffer buffer = new StringBuffer();
			int found;
			String result;
			// Every "#$" in the text stands for a double quote.
			if ((found = text.indexOf(marker)) < 0)
			{
				result = text;
			}
			else
			{
				for (; found >= 0; found = text.indexOf(marker, from))
				{
					buffer.append(text.substring(from, found));
					buffer.append(replacement);
					from = found + marker.length();
				}
				buffer.append(text.substring(from));
				result = buffer.toString();
			}
			// All strings are stored upper-cased.
			labelTable[index][i] = result.toUpperCase();
		}
		// The raw data is released once decoded, so readString works only while this method runs.
		stringData[index] = null;
		stringOffsets[index] = null;
	}

	static void clearStringTable(int index)
	{
		stringOffsets[index] = null;
		stringData[index] = null;
		labelTable[index] = null;
	}

	/**
	 * An id out of range or an empty string gives "". Offsets are masked with 65535 because they
	 * are stored as shorts, which keeps values above 32767 positive. If ISO-8859-1 is unsupported,
	 * the platform default encoding is used.
	 */
	private static String readString(int tableIndex, int stringId)
	{
		if (stringId < 0 || stringId >= stringOffsets[tableIndex].length)
		{
			return "";
		}
		int start = stringId == 0 ? 0 : stringOffsets[tableIndex][stringId - 1] & 65535;
		int len = (stringOffsets[tableIndex][stringId] & 65535) - start - 1;
		if (len == 0)
		{
			return "";
		}
		try
		{
			return new String(stringData[tableIndex], start, len, "ISO-8859-1");
		}
		catch (Exception e)
		{
			return new String(stringData[tableIndex], start, len);
		}
	}

	/**
	 * Clears from start to end inclusive, and an end of -1 clears only start.
	 */
	static void clearStrings(int index, int start, int end)
	{
		if (end == -1)
		{
			end = start;
		}
		for (int i = start; i <= end; i++)
		{
			labelTable[index][i] = null;
		}
	}

	/**
	 * Returns null until the table is loaded; an id out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String getString(int tableIndex, int stringId)
	{
		if (labelTable == null || labelTable[tableIndex] == null)
		{
			return null;
		}
		return labelTable[tableIndex][stringId];
	}

	/**
	 * Both ends are inclusive, so ids 42 to 51 give ten strings; entries are null if the table is
	 * not loaded.
	 */
	private static String[] getStringRange(int tableIndex, int start, int end)
	{
		int numStrings = end - start + 1;
		String[] result = new String[numStrings];
		for (int i = 0; i < numStrings; i++)
		{
			result[i] = getString(tableIndex, i + start);
		}
		return result;
	}

	/**
	 * Adds leading zeros up to width and never truncates: 7 with width 3 gives "007", and 1234
	 * with width 3 stays "1234".
	 */
	public static String padNumber(int value, int width)
	{
		String result = Integer.toString(value);
		int padding = width - result.length();
		for (int i = 0; i < padding; i++)
		{
			result = "0" + result;
		}
		return result;
	}
    /*
     * Draws and times the heads-up overlays of a 128-pixel game screen: a speed readout that rolls
     * its digits up to a target value and then fades, a two-row score summary, up to eight floating
     * text messages, a burst of line particles, and sprite frames assembled from part palettes.
     * Timer events enter through handleTimerEvent, which arms either the speed roll-up or the
     * summary; updateTimer then advances both once per tick against GameScene.tick, and
     * drawSummaryPanels and drawSpeedReadout render whatever is still visible. All state lives in
     * static fields shared between these calls, so arrays such as digits, messageData, particles
     * and partRanges must be allocated before the methods that index them run. Particles follow a
     * start, draw-per-frame, auto-stop cycle, and their motion uses 8.8 fixed-point values and an
     * interpolated sine table.
     */

    /**
     * Inserts a comma before each group of three digits counted from the right; for 1234567 the
     * length is 7, so commas follow i = 0 (7 % 3 == 1) and i = 3 (4 % 3 == 1), giving "1,234,567",
     * while the last digit never gets one.
     */
    public static String formatWithCommas(int value) {
        String digits = Integer.toString(value < 0 ? -value : value);
        StringBuffer buffer = new StringBuffer();
        if (value < 0) {
            buffer.append('-');
        }
        for (int i = 0; i < digits.length(); i++) {
            buffer.append(digits.charAt(i));
            if ((digits.length() - i) % 3 == 1 && i != digits.length() - 1) {
                buffer.append(',');
            }
        }
        return buffer.toString();
    }

    /**
     * Kind 0 starts the speed roll-up and treats value as its hold time in game ticks; kind 1
     * shows the summary panel for value ticks; any other kind is ignored.
     */
    static void handleTimerEvent(int kind, int value) {
        switch (kind) {
            case 0:
                startSpeedReadout(value);
                return;

            case 1:
                summaryStart = GameScene.tick;
                summaryVisible = true;
                summaryFade = -1;
                summaryDuration = value;
                break;

            default:
                break;
        }
    }

    static void updateTimer() {
        // The speed readout is frozen, neither rolling nor fading, while screen 1 is active.
        if (GameScene.phase != 1) {
            updateSpeedReadout();
        }
        if (summaryVisible) {
            int holdEnd = summaryStart + summaryDuration;
            if (GameScene.tick > holdEnd) {
                // Past the hold time the summary fades by 15 per tick: 3 ticks late it is at 55,
                // and on the 7th tick the value reaches -5 and the panel is hidden.
                summaryFade = 100 - (GameScene.tick - holdEnd) * (5 * 3);
                if (summaryFade <= 0) {
                    summaryVisible = false;
                }
            }
        }
    }

    static void drawSummaryPanels() {
        int top = 2;
        if (speedVisible) {
            // When the current player may act in phase 0 the readout moves to the left edge,
            // keeping it clear of the right side of the screen.
            drawSpeedReadout(GameScene.server.nearSide && GameScene.server.rightCourt);
        }

        // The summary is suppressed while an action is pending, and on screen 5 whenever the other
        // player has the turn.
        if (summaryVisible && GameScene.activeTutorial == -1 && !(GameScene.phase == 5 && GameScene.server == GameScene.playerB)) {
            String current;
            String enemy;
            if (GameScene.doubles) {
                String teamPrefix = getString(0, 23) + " ";
                current = teamPrefix + getString(0, 21);
                enemy = teamPrefix + getString(0, 20);
            } else {
                current = GameScene.playerA.describe();
                enemy = GameScene.playerB.describe();
            }

            int values[] = new int[GameScene.bestOfSets];
            int valuesEnemy[] = new int[GameScene.bestOfSets];
            for (int i = 0; i < GameScene.bestOfSets; i++) {
                if (GameScene.setGames[i][0] != 0 || GameScene.setGames[i][1] != 0) {
                    values[i] = GameScene.setGames[i][0];
                    valuesEnemy[i] = GameScene.setGames[i][1];
                }
            }

            // Each set holds 13 games of two bytes, this side first and the other second, so
            // the pair starts at set * 26 + game * 2.
            byte mine = GameScene.pointsTable[GameScene.setIdx * 2 * 13 + GameScene.gameIdx * 2];
            byte theirs = GameScene.pointsTable[GameScene.setIdx * 2 * 13 + GameScene.gameIdx * 2 + 1];
            String myText;
            String theirText;
            if (!GameScene.isTiebreak()) {
                // Both texts default to name 3; values below 4 map straight to display names,
                // otherwise the larger value gets string 70 and the smaller keeps name 3, so with
                // 5 against 2 only this side reads string 70, and a tie leaves both at name 3.
                theirText = myText = GameScene.scoreLabels[3];
                if (mine < 4 && theirs < 4) {
                    myText = GameScene.scoreLabels[mine];
                    theirText = GameScene.scoreLabels[theirs];
                } else {
                    String leadText = getString(2, 70);
                    if (mine > theirs) {
                        myText = leadText;
                    } else if (mine < theirs) {
                        theirText = leadText;
                    }
                }
            } else {
                myText = Integer.toString(mine);
                theirText = Integer.toString(theirs);
            }

            // The rows sit 12 pixels apart at y = 2 and y = 14, and the home marker goes on
            // whichever row belongs to the current player's home side.
            drawInfoPanel(current, values, myText, GameScene.server.nearSide, top);

            top += 12;

            drawInfoPanel(enemy, valuesEnemy, theirText, !GameScene.server.nearSide, top);
        }
    }

    /**
     * Lays out one row left to right: a 70-wide name box at x = 2, then a 1-pixel gap and a
     * 10-wide box per value starting at x = 73, then an 18-wide white box for text; with three
     * values the boxes start at 73, 84 and 95, and the white box at 106.
     */
    private static void drawInfoPanel(String name, int[] values, String text, boolean bar, int top) {
        smallFont.setPalette(0);
        fillColorRectAt(screenGraphics, 0, 2, top, 70, 11);
        int left = 2;
        if (bar) {
            GameScene.markerSheet.drawFrame(62, left + 5, top + 5, 0);
        }
        left += 10;
        if (name == null) {
            // A missing name is drawn as a dash, so toUpperCase is never called on null.
            name = "-";
        }
        smallFont.drawString(screenGraphics, name.toUpperCase(), left, top + 5, 6);
        left = 72;
        for (int i = 0; i < values.length; i++) {
            left += 1;
            fillColorRectAt(screenGraphics, 0, left, top, 10, 11);
            smallFont.drawString(screenGraphics, String.valueOf(values[i]), left + 5, top + 5, 3);
            left += 10;
        }
        left += 1;
        fillColorRectAt(screenGraphics, 0xffffff, left, top, 19 - 1, 11);
        smallFont.setPalette(7);
        smallFont.drawString(screenGraphics, text, left + 9, top + 5, 3);
        // The colour index is put back to 0 so later callers of the shared smallFont get the
        // default colour.
        smallFont.setPalette(0);
    }

    // Returns the idx-th decimal digit of the target speed, counting from 1 at the ones place.
    private static int getDigit(int idx) {
        // For a target of 145 and idx 2, the first pass yields 5 and leaves 14, and the second
        // yields 4, which is returned.
        int xDigit = targetSpeed;
        int digit = 0;
        for (int j = 0; j < idx; j++) {
            digit = xDigit % 10;
            xDigit /= 10;
        }
        return digit;
    }

    /**
     * Phase 1 only sets up phase 2; phases 2, 3 and 4 then settle the ones, tens and hundreds
     * digits in turn, raising each by 2 every digitDelay ticks while the digits not yet settled
     * show random values.
     */
    static void updateSpeedReadout() {
        if (!speedVisible) {
            return;
        }
        if (countingUp) {
            switch (speedRollPhase) {
                case 1:
                    speedRollPhase = 2;
                    digitDelay = 1;
                    digits[2] = 0;
                    break;

                case 2:
                    digitTicks++;
                    displayedSpeed = (randomRange(0, 9) * 100 + randomRange(0, 9) * 10 + digits[2]);
                    if (digitTicks == digitDelay) {
                        digitTicks = 0;
                        // Steps of 2 can overshoot, so once the digit reaches or passes the target
                        // digit it is set to the exact value; with a ones digit of 5 it runs 0, 2,
                        // 4, 6 and is then set to 5.
                        if (digits[2] >= getDigit(1)) {
                            speedRollPhase = 3;
                            digits[1] = 0;
                            digitTicks = 0;
                            digits[2] = getDigit(1);
                            break;
                        }
                        digits[2] += 2;
                    }
                    break;

                case 3:
                    digitTicks++;
                    displayedSpeed = (randomRange(0, 9) * 100 + digits[1] * 10 + digits[2]);
                    if (digitTicks == digitDelay) {
                        digitTicks = 0;
                        if (digits[1] >= getDigit(2)) {
                            speedRollPhase = 4;
                            digits[0] = 0;
                            digitTicks = 0;
                            digits[1] = getDigit(2);
                            break;
                        }
                        digits[1] += 2;
                    }
                    break;

                case 4:
                    digitTicks++;
                    displayedSpeed = digits[0] * 100 + digits[1] * 10 + digits[2];
                    if (digitTicks == digitDelay) {
                        digitTicks = 0;
                        if (digits[0] >= getDigit(3)) {
                            countingUp = false;
                            digitTicks = 0;
                            digits[0] = getDigit(3);
                            displayedSpeed = digits[0] * 100 + digits[1] * 10 + digits[2];
                            // Scores are recorded only for the main player's roll, and only once,
                            // because countingUp is cleared in the same step; below 120 the value
                            // goes to board 7, otherwise to board 6, and boards 5 and 4 always
                            // receive it.
                            if (GameScene.server == GameScene.playerA) {
                                if (displayedSpeed < 120) {
                                    GameState.setProgress(7, displayedSpeed);
                                } else {
                                    GameState.setProgress(6, displayedSpeed);
                                }
                                GameState.setProgress(5, displayedSpeed);
                                GameState.setStat(4, displayedSpeed);
                                GameState.flushDirty();
                            }
                            break;
                        }
                        digits[0] += 2;
                    }
                    break;

                default:
                    break;
            }
        }
        // The fade clock runs apart from the digit roll: from shownAt plus the hold time the fade
        // drops by 5 per tick and hides the readout after 20 ticks.
        int holdEnd = speedShownAt + speedDuration;
        if (GameScene.tick > holdEnd) {
            speedFade = 100 - (GameScene.tick - holdEnd) * 5;
            if (speedFade <= 0) {
                speedVisible = false;
            }
        }
    }

    static void drawSpeedReadout(boolean leftSide) {
        int shownSpeed = displayedSpeed;
        if (!speedVisible) {
            return;
        }
        int sliderLeft = spriteSheet.getFrameWidth(2);
        int sliderTop = spriteSheet.getFrameHeight(2);
        int panelHeight = spriteSheet.getFrameHeight(3);
        // By default the panel sits against the right edge with a 10-pixel margin; the leftSide
        // flag moves it to x = 10, always at y = 98.
        int left = 128 - 10 - sliderLeft;
        if (leftSide) {
            left = 10;
        }
        int panelY = 98;
        spriteSheet.drawFrame(screenGraphics, 2, left, panelY, 0);
        spriteSheet.drawFrame(screenGraphics, 3, left, panelY, 0);
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, getString(0, 97).toUpperCase(), left + sliderLeft / 2, panelY + sliderTop / 2, 3);
        smallFont.setPalette(4);
        // The unit label comes from the same option 4 choice that startSpeedReadout uses to pick
        // the conversion, so the number and its unit always agree.
        String unitLabel = settingRows[4][flags[4]];
        String text = shownSpeed + " " + unitLabel;
        smallFont.drawString(screenGraphics, text, left + sliderLeft / 2, panelY + sliderTop + panelHeight / 2 - 3, 3);
        smallFont.setPalette(0);
    }

    static void startSpeedReadout(int holdTicks) {
        speedShownAt = GameScene.tick;
        speedVisible = true;
        speedFade = -1;
        speedDuration = holdTicks;
        int speed = Entity.speedOf(GameScene.ball.vx, GameScene.ball.vy, ((Entity) GameScene.ball).vz, 12);
        // Raw values up to 55555 are raised by half; for example 40000 becomes 60000, which
        // converts to 60000 * 36 / 10000 = 216 km/h, or 216 * 1000 / 1609 = 134 mph.
        if (speed <= 55555) {
            speed = speed * 3 / 2;
        }
        int shownSpeed;
        // Option 4 selects the unit: 0 shows miles per hour, otherwise kilometres per hour.
        shownSpeed = flags[4] == 0 ? ((speed * 36 / 10000) * 1000 / 1609) : (speed * 36 / 10000);
        int max = flags[4] == 0 ? 154 : 249;
        int minTop = flags[4] == 0 ? 149 : 240;
        int minBottom = flags[4] == 0 ? 145 : 234;
        // A main-player throw with the record synced and the bonus ready is replaced by a random
        // value from minTop upward (149 to 154 mph, or 240 to 249 km/h); every other throw is
        // capped at minBottom, which keeps it below that band.
        if (GameScene.server == GameScene.playerA && hasExtraSlot && GameScene.playerA.fullPowerShot == 1 && GameScene.playerA.ready) {
            shownSpeed = minTop + randomRange(0, max - minTop);
        } else {
            if (shownSpeed > minBottom) {
                shownSpeed = minBottom;
            }
        }
        targetSpeed = shownSpeed;
        // The digits and displayed value are reset and phase 1 is set, so the next
        // updateSpeedReadout begins the roll-up from zero.
        displayedSpeed = 0;
        countingUp = true;
        speedRollPhase = 1;
        digits[0] = 0;
        digits[1] = 0;
        digits[2] = 0;
    }

    /**
     * Returns true only when no slot drew anything this call; a slot with a delay waits until its
     * start time, is drawn while elapsed time is below its duration, and is freed once it has
     * expired.
     */
    static boolean drawMessages() {
        int now = GameScene.tick;
        boolean nothingDrawn = true;
        for (int slot = 0; slot < 8; slot++) {
            int startTick = messageData[slot][3];
            int duration = messageData[slot][2];
            if (messageTexts[slot] != null) {
                if ((now - startTick) < duration && (now - startTick) >= 0) {
                    int screenX = messageData[slot][0] - GameScene.camX;
                    int screenY = messageData[slot][1] - GameScene.camY;
                    messageFonts[slot].measureText(messageTexts[slot]);
                    // During the first two ticks the position is clamped so the text stays inside
                    // the 128-pixel screen, half a glyph in from the sides and at least one glyph
                    // down from the top, and the clamped value is stored back in world
                    // coordinates.
                    if ((now - startTick) <= 1) {
                        screenX = Math.min(Math.max(TextPainter.measuredWidth / 2, screenX), 128 - TextPainter.measuredWidth / 2);
                        messageData[slot][0] = screenX + GameScene.camX;
                        screenY = Math.min(Math.max(TextPainter.measuredHeight, screenY), 128);
                        messageData[slot][1] = screenY + GameScene.camY;
                    }
                    messageFonts[slot].setPalette(messageData[slot][4]);
                    messageFonts[slot].drawString(screenGraphics, messageTexts[slot], screenX - TextPainter.measuredWidth / 2, screenY - TextPainter.measuredHeight, 0);
                    // The stored y drops by one per drawn frame, so messages drift upward.
                    messageData[slot][1]--;
                    nothingDrawn = false;
                } else if ((now - startTick) >= 0) {
                    messageTexts[slot] = null;
                    messageFonts[slot] = null;
                }
            }
        }
        return nothingDrawn;
    }

    /**
     * Takes the first slot that is empty or whose duration has run out, and drops the message when
     * there is none; the start time is GameScene.tick plus delay, so a positive delay holds the
     * message back.
     */
    static void addMessage(String message, TextPainter font, int color, int x, int y, int duration, int delay) {
        int slot = -1;
        for (int i = 0; i < 8; i++) {
            int start = messageData[i][3];
            int length = messageData[i][2];
            if (messageTexts[i] != null && GameScene.tick - start <= length) {
                continue;
            }
            slot = i;
            break;
        }
        if (slot == -1) {
            return;
        }

        messageTexts[slot] = message;
        messageFonts[slot] = font;
        messageData[slot][0] = x;
        messageData[slot][1] = y;
        messageData[slot][2] = duration;
        messageData[slot][3] = GameScene.tick + delay;
        messageData[slot][4] = color;
    }

    /**
     * Command 40 needs screen 2 with no open menu, or screen 5, together with last key 39, no
     * pending actions and a second key other than 17; command 44 needs zero lives left; any other
     * command is refused.
     */
    private static boolean canStartCommand() {
        if (commandStack[stackPointer] == 40) {
            if ((GameScene.phase == 2 && GameScene.bannerText == null || GameScene.phase == 5) && GameScene.leftSoftKey == 39 && fadeFrames == 0 && GameScene.rightSoftKey != 17) {
                return true;
            }
            return false;
        }
        if (commandStack[stackPointer] == 44) {
            if (PlayerData.runEnded == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void setMode(int mode1) {
        currentMode = mode1;
        switch (mode1) {
            case 0:
                if (canStartCommand()) {

                    rememberSound();
                    loadingStage = 0;
                    createSprites();

                    // Command 44 pushes state 25 without refreshing the stats table; otherwise
                    // state 28 or 20 is chosen by customLook and the table is refreshed, and value
                    // 42 is pushed after each of these paths.
                    if (commandStack[stackPointer] == 44) {
                        pushState(25);
                    } else if (actionTaken) {
                        pushState(28);
                        updateStatsTable();
                    } else {
                        pushState(20);
                        updateStatsTable();
                    }
                    pushValue(42);
                    frameTick = 0;
                    return;
                }
                break;

            case 1:
                // The screen is cleared first; the main player's five stats are then copied into
                // editedStats before state 100 is pushed, and nothing is pushed when there is no
                // main player.
                fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
                createSprites();
                if (GameScene.playerA != null) {
                    editedStats[0] = (byte) GameScene.playerA.statPower;
                    editedStats[1] = (byte) GameScene.playerA.statSpeed;
                    editedStats[2] = (byte) GameScene.playerA.statControl;
                    editedStats[3] = (byte) GameScene.playerA.statServe;
                    editedStats[4] = (byte) GameScene.playerA.statReach;

                    pushState(100);
                    pushValue(42);
                }
                break;

            default:
                break;
        }
    }

    private static int[] buildSpriteImage(int[] image, byte[] values) {
        return composeSpriteImage(image, values, partOrder);
    }

    /**
     * Reuses the given array when it already holds at least 34 ints, writing in place; otherwise
     * it allocates 34 and copies the old contents across, so callers passing a 34-int array may
     * ignore the return value.
     */
    private static int[] composeSpriteImage(int[] image, byte values[], int offsets[]) {
        int[] result = image;

        if (image == null || result.length < 24 + 10) {
            result = new int[24 + 10];
            if (image != null) {
                System.arraycopy(image, 0, result, 0, image.length);
            }
        }
        result[0] = 0xFF00FF;
        result[1] = 0xFF000000;
        result[24 + 8] = 0xFFCF7F38;
        result[24 + 9] = 0xFFAB5A12;
        // Only parts whose index appears in offsets are copied, each rendered for its value byte
        // into its partRanges span.
        for (int j = 0; j < 7; j++) {
            if (containsSlot(j, offsets)) {
                int start = partRanges[j][0];
                int length = partRanges[j][1];
                System.arraycopy(stageSprites[j].getPalette(values[j]), 0, result, start, length);
            }
        }

        return result;
    }

    static int[] buildFrameImage(int frame) {
        int image[] = new int[24 + 10];
        // Frame 11, or frame 21 once progress[0] is 2 or more, is built from the bonus parts when
        // customLook is set; any other frame is copied whole from frameSource and must fit in 34
        // ints.
        if (frame == (counters[0] >= 2 ? 20 : 10) + 1 && actionTaken) {
            buildSpriteImage(image, partChoices);
        } else {
            int palette[] = extraSprite.getPalette(frame);
            System.arraycopy(palette, 0, image, 0, palette.length);
        }
        // Card 2 with style 6 or 7 draws the overlay parts over the frame in place.
        if (currentCardId == 2 && (gameMode == 6 || gameMode == 7)) {
            composeSpriteImage(image, overlayPartChoices, overlayParts);
        }
        return image;
    }

    private static void showIntroOnce() {
        // The flag makes the sync happen once per run, and it is also one of the conditions that
        // allow the bonus speed band in startSpeedReadout.
        if (!hasExtraSlot) {
            hasExtraSlot = true;
            syncRecord(true, 15);
        }
    }

    static boolean shouldOfferHint() {
        // Never offered on level 0 or after the hint has been shown; otherwise randomRange(0, 6)
        // must return 0.
        if (GameScene.setIdx < 1 || hintShown) {
            return false;
        }
        return (randomRange(0, 6) < 1);
    }

    static boolean shouldShowDots() {
        if (GameScene.setIdx < 1 || largeMode) {
            return false;
        }
        return (randomRange(0, 10) < 1);
    }

    static void initParticleData() {
        for (int j = 0; j < 16; j++) {
            // Random percentages are scaled to the 128-pixel screen; a draw of 50 gives 6400 / 100
            // = 64, the centre.
            particleX[j] = (randomRange(0, 100) << 7) / 100;
            particleY[j] = (randomRange(0, 100) << 7) / 100;
            particleSize[j] = (randomRange(0, 100) << 7) / 100;
            particleRadius[j] = (randomRange(0, 100) << 7) / 100;
            particleKinds[j] = (byte) randomRange(0, 6);
        }
        largeMode = true;
    }

    /**
     * Multiplies both components by factor in 8.8 fixed point through a long product, so 1920 times
     * 128 gives 960.
     */
    private static void scaleVector(int factor, int vector[], int result[]) {
        result[0] = (int) ((long) factor * vector[0] >> 8);
        result[1] = (int) ((long) factor * vector[1] >> 8);
    }

    // Fills direction with the unit direction (scaled by 128) for the given angle in degrees.
    private static void computeDirection(int i, int angle, int direction[]) {
        // The cosine comes from sin(90 - angle); each sine value is shifted down by 8 before
        // scaling, so the result size depends on the scale of sineTable.
        direction[0] = (int) ((long) 128 * (sinDegrees(90 - angle) >> 8) >> 8);
        direction[1] = (int) ((long) 128 * (sinDegrees(angle) >> 8) >> 8);
    }

    private static int randomBetween(int low, int high) {
        // The result is inclusive at both ends: for -30 and 30 the modulus is 61, giving 0 to 60,
        // then shifted down by 30.
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    public static void startParticles(int speedScale, int count) {
        particlesActive = true;
        particleTicks = 0;
        // The burst ends on its own after 20 calls to drawParticles.
        particleLifetime = 20;
        if (particleOrigin == null) {
            // The origin defaults to the screen centre unless setOrigin has already set one.
            particleOrigin = new int[]{64, 64};
        }
        particles = new int[30][];
        for (int k = 0; k < 30; k++) {
            particles[k] = new int[16];
        }
        liveParticles = 0;
        spawnParticles();
    }

    public static void stopParticles() {
        particlesActive = false;
        particles = null;
    }

    // Particle slots: [0] alive, [1..4] line offsets, [5,6] position, [7,8] velocity,
    // [9,10] acceleration, [11] age, [12] lifetime, [13] colour, [14,15] end point.
    private static void spawnParticles() {
        for (int j = 0; j < 30; j++) {
            // Angles are spread 12 degrees apart around the circle, each jittered by up to 30
            // degrees either way.
            int angle = j * 360 / 30 + randomBetween(-30, 30);
            if (angle == 90 || angle == 270) {
                angle += 4;
            }
            int radius = 7680 + randomBetween(-1280, 1280);
            int particle[] = particles[j];
            for (int slot = 0; slot < particle.length; slot++) {
                particle[slot] = 0;
            }
            int dir[] = new int[2];
            computeDirection(128, angle, dir);
            int endOffset[] = new int[2];
            scaleVector(radius >> 2, dir, endOffset);
            // The end point lies a quarter of the distance radius out from the origin; the start
            // lies twice radius out, and the velocity points back toward the origin, so if a
            // direction component is 128 and radius is 7680, the start is 30 pixels out and the
            // speed is 10 pixels per tick.
            particle[14] = (particleOrigin[0] << 8) + endOffset[0];
            particle[15] = (particleOrigin[1] << 8) + endOffset[1];

            int dir2[] = new int[2];
            computeDirection(128, angle, dir2);
            int startOffset[] = new int[2];
            scaleVector(radius << 1, dir2, startOffset);
            particle[5] = (particleOrigin[0] << 8) + startOffset[0];
            particle[6] = (particleOrigin[1] << 8) + startOffset[1];
            int vector[] = new int[2];
            scaleVector(-(5120 + randomBetween(-256, 256)), dir2, vector);
            particle[7] = vector[0];
            particle[8] = vector[1];
            int tail = 40 + randomBetween(-20, 20);
            // The line tail runs about 20 to 60 direction units back along the direction, shifted
            // from fixed point; a tail of 40 on a component of 128 gives 20 pixels.
            vector[0] = tail * dir2[0];
            vector[1] = tail * dir2[1];
            particle[1] = 0;
            particle[2] = 0;
            particle[3] = vector[0] >> 8;
            particle[4] = vector[1] >> 8;
            particle[11] = 0;
            // Lifetime is 10 to 70 ticks; acceleration entries 9 and 10 remain zero from the
            // clearing loop.
            particle[12] = 40 + randomBetween(-30, 30);
            particle[13] = 0xffffff;
            particle[0] = 1;
            liveParticles++;
        }
    }

    public static void drawParticles(Graphics target) {
        if (!particlesActive) {
            return;
        }
        for (int l = 0; l < 30; l++) {
            if (particles[l][0] == 1) {
                int particle[] = particles[l];
                // Each live particle ages by one per call and is retired once it outlives its
                // lifetime; otherwise it moves by its velocity and its velocity by its
                // acceleration until it passes its end point on either axis, and is then retired.
                particle[11]++;
                if (particle[11] > particle[12]) {
                    particle[0] = 0;
                    liveParticles--;
                } else if ((particle[7] <= 0 ? particle[5] >= particle[14] : particle[5] <= particle[14]) && (particle[8] <= 0 ? particle[6] >= particle[15] : particle[6] <= particle[15])) {
                    particle[5] += particle[7];
                    particle[6] += particle[8];
                    particle[7] += particle[9];
                    particle[8] += particle[10];
                } else {
                    particle[0] = 0;
                    liveParticles--;
                }
            }
        }

        // When every particle has died the whole set is respawned, so the burst keeps going until
        // the call limit stops it.
        if (liveParticles <= 0) {
            spawnParticles();
        }
        if (++particleTicks > particleLifetime) {
            stopParticles();
        }
        if (!particlesActive) {
            return;
        }
        screenGraphics.setClip(0, 0, 128, 128);
        for (int k = 0; k < 30; k++) {
            if (particles[k][0] == 1) {
                int particle[] = particles[k];
                target.setColor(particle[13]);
                // Positions are stored with 8 fractional bits, so shifting right by 8 gives
                // pixels, and each particle is drawn as a line between its two offsets from that
                // point.
                int x = particle[5] >> 8;
                int y = particle[6] >> 8;
                target.drawLine(x + particle[1], y + particle[2], x + particle[3], y + particle[4]);
            }
        }
    }

    /**
     * The coordinates are copied into a new array, so later changes to the caller's array do not
     * move the particles.
     */
    public static void setOrigin(int[] origin) {
        int copy[] = new int[2];
        particleOrigin = copy;
        copy[0] = origin[0];
        copy[1] = origin[1];
    }

    private static int sinDegrees(int degrees) {
        int angle;
        // Java's % keeps the sign, so negatives are moved into 0 to 359; -30 becomes 330 and is
        // read as -sinTableLookup(30).
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return sinTableLookup(angle);
        } else if (angle <= 180) {
            return sinTableLookup(180 - angle);
        } else if (angle <= 270) {
            return -sinTableLookup(angle - 180);
        } else {

            return -sinTableLookup(360 - angle);
        }
    }

    // Linear interpolation in a sine table sampled every 6 degrees.
    private static int sinTableLookup(int degrees) {
        // 90 is handled separately because the general path would read entry 16.
        if (degrees == 90) {
            return sineTable[15];
        }
        // For 45 degrees the index is 7 and the remainder 3, so the result is entry 7 plus half
        // the gap to entry 8.
        int index = degrees / 6;
        int remainder = degrees % 6;
        int gap = sineTable[index + 1] - sineTable[index];
        int base = sineTable[index];
        return
                base +
                        remainder * gap / 6;
    }

    static boolean canShowExtras() {
        // Requires connection state 0 and online play; then the extras show when the custom look
        // is off and the style is not 6, or for card 3 or card 4.
        if (GameScene.mode == 0 && !GameScene.offline) {
            if (!actionTaken && gameMode != 6 || currentCardId == 3 || currentCardId == 4) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void advanceWeek() {
        // Past the last week the calendar wraps to week 0, counts a completed season and clears
        // cardUsed, so a card is used at most once per season.
        if (++currentWeek > (weekCards.length - 1)) {
            currentWeek = 0;
            ++season;
            clearCardsUsed();
        }
        weekCardIndex = findFirstPlayableIndex();
    }

    private static void clearCardsUsed() {
        for (int i = 0; i < cardUsed.length; i++) {
            cardUsed[i] = 0;
        }
    }

    private static boolean isCardUsed(int cardId) {
        // Index 0 and out-of-range indexes report false rather than throwing.
        if (cardId <= 0 || cardId >= cardUsed.length) {
            return false;
        }
        return cardUsed[cardId] == 1;
    }

    static int identity(int i) {
        return i;
    }

    static void clampEnergy(int i) {
        // Clamps energy into 0 to 100; the argument is not read.
        if (energy < 0) {
            energy = 0;
            return;
        }
        if (energy > 100) {
            energy = 100;
        }
    }
    /*
     * Runs the setup, naming and card-browsing screens of a game drawn on a fixed 128x128 layout.
     * Each screen is split into a draw routine and a key routine, and both work on shared static
     * state: the bit set in keyMask, the card tables (weekCards, cardInfo, bytePack), the stat
     * arrays and the per-cell colour choices. Draw routines paint the costly parts only while
     * needsRedraw is set and then clear it, so later frames repaint just the changing strips.
     * resetState must run before these screens, and creationChoices must be filled in before the
     * slot screen is drawn or handled, since both index it directly.
     */

/**
 * Converts ranking points into a rank out of 200, ten points per rank above 20. For example, 120
 * points give 200 - 10 = 190, and 2100 points give -8, which is raised to 1. Integer division
 * truncates toward zero, so points from 11 to 29 all give 200.
 */
private static int rankForPoints(int points)
{
    int rank = 200 - (points - 20) / 10;
    if(rank < 1)
        rank = 1;
    return rank;
}

/**
 * Inverse of rankForPoints. For example, rank 190 gives 120. A rank of zero or less counts as 1,
 * which gives 2010. The round trip is exact only when points - 20 is a multiple of 10.
 */
private static int pointsForRank(int rank)
{
    if(rank <= 0)
        rank = 1;
    return 20 + (200 - rank) * 10;
}

/**
 * Records the first five stats in shownStats before changing them, so shownStats holds the values
 * from before this delta. The delta comes from statDeltas[index], and kind selects which stats
 * receive it; any other kind changes nothing beyond that record.
 */
static void applyStatDelta(int kind, int index)
{
    for(int i = 0; i < 5; i++)
        shownStats[i] = currentStats[i];

    short delta = statDeltas[index];
    switch(kind)
    {
    case 0:
        currentStats[2] += delta;
        currentStats[4] += delta;
        return;

    case 1:
        currentStats[3] += delta;
        currentStats[1] += delta;
        return;

    case 2:
        currentStats[0] += delta;
        break;

    case 3:
        currentStats[3] += delta;
        return;

    case 4:
        currentStats[0] += delta;
        currentStats[4] += delta;
        break;
    }
}

/**
 * A new tournament reloads currentCardId from the current week and card, recomputes the counters
 * before startTournament reads byte 3 of that card's record, and then assigns slots. showBracket
 * runs in both cases.
 */
private static void openTournament(boolean newTournament)
{
    if(newTournament)
    {
        currentCardId = weekCards[currentWeek][weekCardIndex];
        updateStatValues();
        startTournament(bytePack[currentCardId * 11 + 3]);
        assignSlots(sizeForLevel(getBaseRound()), playerCharacter, -1);
    }
    showBracket(newTournament);
}

/**
 * bonusCounter grows by 2 when the rank is below 10 and by 1 when it is below 50. canAdvance is set
 * before the clamp, so it needs the unclamped bonus above 2 while on the last step. For example,
 * bonusCounter 1 with rankingPoints 2000 gives rank 2 and a bonus of 3: canAdvance is set on the
 * last step, and counters[1] is stored as 2.
 */
private static void updateStatValues()
{
    int rank = rankForPoints(rankingPoints);
    int bonus = bonusCounter;
    if(rank < 10)
        bonus += 2;
    else
    if(rank < 50)
        bonus++;
    canAdvance = bonus > 2 && roundsWon == roundCount - 1;
    if(bonus > 2)
        bonus = 2;
    counters[1] = bonus;
    counters[2] = bytePack[currentCardId * 11 + 1];
    counters[3] = bytePack[currentCardId * 11 + 2];
    counters[4] = bytePack[currentCardId * 11];
    // Uses its own previous value: 2 extra is added only when counters[0] was already 2 or more.
    counters[0] = cardInfo[currentCardId * 10 + 9] + (counters[0] >= 2 ? 2 : 0);
}

/**
 * Puts a fresh game in place. A rankingPoints of 20 shows as rank 200, the seven cell colours go
 * back to variant 0, and creationChoices is cleared, so it must be rebuilt before the slot screen
 * is used.
 */
private static void resetState()
{
    nationality = 0;
    currentWeek = 0;
    season = 0;
    weekCardIndex = 0;
    rankingPoints = 20;
    for(int index = 0; index < 5; index++)
        currentStats[index] = shownStats[index] = 0;

    energy = 100;
    for(int index = 0; index < 5; index++)
    {
        careerTotals[index] = 0;
        PlayerData.lastScores[index] = 0;
        PlayerData.levelsReached[index] = 0;
    }

    playerName = "";
    playerHandedness = 0;
    partChoices = new byte[7];
    creationChoices = null;
    clearCardsUsed();
}

/**
 * Draws the name-entry screen. The title position depends on the field in focus: field 2 with an
 * empty buffer gives (10,-1), a non-empty buffer gives (30,-1), and a trimmed length of 3 or more
 * gives (30,9). Any other field gives (10,11).
 */
private static void drawCardDetail()
{
    int titleX = 10;
    int titleY = -1;
    if(inputField == 2)
    {
        if(inputBuffer.length() != 0)
        {
            titleX = 30;
            if(inputBuffer.trim().length() >= 3)
                titleY = 9;
        }
    } else
    {
        titleY = 11;
    }
    if(needsRedraw)
    {
        drawTitleMessage(getString(1, 362), titleX, titleY);
        needsRedraw = false;
    }
    String headerText = 
        getString(0, 242);
    String nameText =
        playerHandedness == 0 ? getString(0, 243) : getString(0,
            244);
    boolean selected = inputField == 1;
    int rowIndex = 0;
    boolean selectedFlag = selected;
    int rowMark = -1;
    int lineY = 117;
    int lineH = 46;
    int padding = 0;
    String nameCopy = nameText;
    String headerCopy = headerText;
    banner.drawFrame(screenGraphics, 88, 0, 45, 0);
    if(selectedFlag)
        banner.drawFrame(screenGraphics, 89, 0, 45, 0);
    TextPainter font;
    (font = smallFont).setPalette(0);
    String header = headerCopy;
    if(headerCopy != null)
    {
        font.setPalette(0);
        int charIndex = 0;
        font.drawString(screenGraphics, header, 2, 48, 20);
    }
    if(nameCopy != null)
    {
        int iconWidth = spriteSheet.getFrameWidth(47);
        int textWidth = smallFont.stringWidth(nameCopy);
        int truncated = 0;
        // Names wider than 57 pixels are capped; the too-wide text is then drawn through drawLabel
        // inside a 61-pixel clip, and the clip is reset to the full screen afterwards.
        if(textWidth > 57)
        {
            textWidth = 57;
            truncated = 1;
        }
        int boxWidth = textWidth + 4;
        drawSpritePair(leftButton, rightButton, 121 - boxWidth, 49, boxWidth, selectedFlag);
        smallFont.setPalette(0);
        int textX = 126 - iconWidth - 2;
        if(truncated != 0)
        {
            screenGraphics.setClip(60, 48, 61, smallFont.getHeight());
            drawLabel(smallFont, nameCopy.toUpperCase(), textX, 48, 0, 1);
            screenGraphics.setClip(0, 0, 128, 128);
        } else
        {
            smallFont.drawString(screenGraphics, nameCopy.toUpperCase(), textX, 48, 24);
        }
    }
    menuFont.setPalette(0);
    banner.drawFrame(screenGraphics, 22, 0, 60, 0);
    fontRegular.drawString(screenGraphics, 
        getString(1, 255), 17, 63, 20);
    int nameLength;
    // The caret shows only while fewer than 6 characters are typed. It sits 9 pixels per character
    // from x 22 and alternates between frames 20 and 21 on odd and even paintCounter.
    if(inputField == 2 && (nameLength = inputBuffer.length()) < 6)
    {
        banner.drawFrame(screenGraphics, 44, 22 + nameLength * 9, 80, 0);
        banner.drawFrame(screenGraphics, paintCounter % 2 != 0 ? 20 : 21, 22 + nameLength * 9 - 2, 78, 0);
    }
    String menuItems[];
    (menuItems = new String[2])[0] = 
        getString(1, 152);
    menuItems[1] =
        getString(1, 153);
    // The highlighted menu entry follows counters[0]: values below 2 select item 0, any other
    // value selects item 1.
    drawMenuItem(145, menuItems, 0, 30, 117, -1, counters[0] < 2 ? 0 : 1, inputField == 0, false);
    if(inputBuffer != null)
    {
        // Draws one character at a time on a fixed 9-pixel pitch so the letters line up with the
        // caret positions.
        for(int charIndex = 0; charIndex < inputBuffer.length(); charIndex++)
            fontRegular.drawString(screenGraphics, new StringBuffer().append("").append(inputBuffer.charAt(charIndex)).toString(), 22 + charIndex * 9 + 4, 80, 17);

    }
    // The footer strip from y 106 to 117 is clipped so that the title redraw and the fill touch
    // only that band before the help label goes on top.
    screenGraphics.setClip(0, 106, 128, 11);
    drawTitleMessage(getString(1, 362), titleX, titleY);
    fillColorRectAt(screenGraphics, 0x8E1E07, 0, 106, 128, 11);
    drawLabel(smallFont, inputField != 2 ? 
        getString(1, 356) : getString(1, 255), 128, 109, 0, 4);
}

/**
 * Commits the typed buffer as the player name, then resets editing, which reloads the buffer from
 * that name.
 */
private static void saveEditBuffer()
{
    playerName = inputBuffer;
    resetEditState();
}

/**
 * On its own this discards unsaved typing, because the buffer is reloaded from playerName.
 */
private static void resetEditState()
{
    charTimeout = 0;
    editIndex = -1;
    charRotation = 0;
    inputBuffer = playerName;
}

/**
 * Draws the character creation sheet. Screen 30 is a confirmation overlay that shows only a
 * message; any other value draws the full list of rows and a stat outline for the chosen template.
 */
private static void drawCreationSheet()
{
    if(screenId == 30)
    {
        String title = getString(1, menuItemIds[0]);
        drawTitleMessage(null, 14, 13);
        drawCenteredText(title, 56, -1, -1, -1);
    } else
    {
        String title;
        drawTitleMessage(title = 
            getString(1, 256), 10, 9);
        fillColorRectAt(screenGraphics, 0xC93B17, 15, 129, 68, 8);
        smallFont.drawString(screenGraphics, playerName.toUpperCase(), 49, 133, 3);
        arrowMarker.drawFrame(screenGraphics, 0, 86, 35, 0);
        int baseY = 35;
        int baseX = 86;
        arrowMarker.drawFrame(screenGraphics, 0, 86, 35, 0);
        for(int i = 0; i < 5; i++)
        {
            int x = 86 + arrowMarker.getPointX(0, i + 6);
            int y = 35 + arrowMarker.getPointY(0, i + 6);
            String label = getString(1, i + 131);
            fontBody2.setPalette(0);
            fontBody2.drawString(label, x, y, 3);
        }

        // The template follows creationChoices[1][0], so creationChoices must be filled in before
        // drawing.
        byte template[] = styleStatTemplates[creationChoices[1][0]];
        Object placeholder = null;
        byte shape[] = template;
        int originY = 35;
        int originX = 86;
        if(shape != null)
        {
            // outline of the five template values as a pentagon around the center
            int color = 0x24FECC;
            int cy = 35;
            int cx = 86;
            int scale = 1;
            byte data[] = shape;
            // Vertices are scaled from the template values around (86,35): the top point rises
            // value/5 pixels. For example, data[3] = 100 puts x1 at 86 + 5900/500 = 97 and y1 at
            // 35 + 8100/500 = 51.
            int x1 = cx + (1 * data[3] * 59) / 500;
            int y1 = cy + (1 * data[3] * 81) / 500;
            int x2 = cx - (1 * data[2] * 59) / 500;
            int y2 = cy + (1 * data[2] * 81) / 500;
            int x3 = cx;
            int y3 = cy - (1 * data[0]) / 5;
            int x4 = cx + (1 * data[4] * 81) / 500;
            int y4 = cy - (1 * data[4] * 30) / 500;
            int x5 = cx - (1 * data[1] * 81) / 500;
            int y5 = cy - (1 * data[1] * 30) / 500;
            if(0x189CEF == color)
            {
                screenGraphics.setColor(131, 131, 131);
                fillTriangle(screenGraphics, x1, y1, x4, y4, x3, y3);
                fillTriangle(screenGraphics, x1, y1, x3, y3, x5, y5);
                fillTriangle(screenGraphics, x1, y1, x5, y5, x2, y2);
            }
            screenGraphics.setColor(color);
            screenGraphics.drawLine(x1, y1, x4, y4);
            screenGraphics.drawLine(x4, y4, x3, y3);
            screenGraphics.drawLine(x3, y3, x5, y5);
            screenGraphics.drawLine(x5, y5, x2, y2);
            screenGraphics.drawLine(x2, y2, x1, y1);
        }
        // At most visibleRows of the nine rows are drawn, from scrollTop downward, each 9 pixels
        // below the last starting at y 62.
        for(int row = scrollTop; row < scrollTop + pageSize && row < 9; row++)
        {
            if(selectedItem == row && screenId != 30)
            {
                fillColorRectAt(screenGraphics, 0x6DA485, 0, 62 + (row - scrollTop) * 9, 128, 8);
                leftButton.playAt(61, 64 + (row - scrollTop) * 9);
                rightButton.playAt(121, 64 + (row - scrollTop) * 9);
            } else
            {
                fillColorRectAt(screenGraphics, 0xC93B17, 0, 62 + (row - scrollTop) * 9, 128, 8);
                spriteSheet.drawFrame(screenGraphics, 47, 61, 64 + (row - scrollTop) * 9, 0);
                spriteSheet.drawFrame(screenGraphics, 49, 121, 64 + (row - scrollTop) * 9, 0);
                // Arrow markers mark which way the list can still scroll: only the top marker on
                // row 8, only the bottom marker on row 0, and both for the rows in between.
                if(selectedItem == 8)
                    upArrow.playAt(60, 55);
                if(selectedItem == 0)
                    downArrow.playAt(60, 98);
                if(selectedItem > 0 && selectedItem < 8)
                {
                    upArrow.playAt(60, 55);
                    downArrow.playAt(60, 98);
                    upArrow.ended = true;
                    downArrow.ended = true;
                }
            }
            if(row == 0)
            {
                smallFont.drawString(screenGraphics, getString(1, 358).toUpperCase(), 5, 62 + row * 9 + 4, 6);
                smallFont.drawString(screenGraphics,
                    getString(1, 182 + creationChoices[1][0]).toUpperCase(), 86, 66, 3);
                continue;
            }
            if(row == 1)
            {
                smallFont.drawString(screenGraphics, getString(1, 359).toUpperCase(), 5, 62 + row * 9 + 4, 6);
                smallFont.drawString(screenGraphics,
                    nationalityNames[nationalityOrder[creationChoices[0][0]]].toUpperCase(), 72, 62 + row * 9 + 4, 6);
                spriteSheet.drawFrame(screenGraphics, 24 + nationalityOrder[creationChoices[0][0]], 90, 73, 0);
                continue;
            }
            // Rows 2 to 8 show a colour swatch taken from the part's currently chosen variant.
            int part = partOrder[row - 2];
            int partColor = partChoiceColors[part][partChoices[part]];
            fillColorRectAt(screenGraphics, partColor, 79, 64 + (row - scrollTop) * 9, 26, 3);
            smallFont.drawString(screenGraphics, getString(1, 186 + (row - 2)).toUpperCase(), 5, 62 + (row - scrollTop) * 9 + 4, 6);
        }

        needsRedraw = false;
    }
    arrowMarker.drawFrame(screenGraphics, 3, 5, 20, 0);
    drawSpriteAt(backButton, 8, 26);
    fillColorRectAt(screenGraphics, 0x8E1E07, 0, 106, 128, 11);
    // Help text follows the selected row, one string per row counting up from 347.
    drawLabel(smallFont, getString(1, 347 + selectedItem), 128, 109, 0, 4);
}

/**
 * Key handling for the slot screen. Screen 30 only confirms or backs out; other screens move the
 * row selection, change the chosen value and open the confirmation.
 */
private static void handleCreationSheetInput()
{
    if(screenId == 30)
    {
        if((keyMask & 0x20000) != 0)
        {
            popState();
            return;
        }
        if((keyMask & 0x50020) != 0)
        {
            // Confirming copies the template into the tier bytes and seeds each stat from
            // statTierThresholds at template value / 20 - 1. For example, a value of 60 reads entry
            // 2.
            System.arraycopy(styleStatTemplates[creationChoices[1][0]], 0, buildTierBytes(), 0, 5);
            playStyle = creationChoices[1][0];
            for(int i = 0; i < 6; i++)
                shownStats[i] = currentStats[i] = statTierThresholds[styleStatTemplates[playStyle][i] / 20 - 1];

            // The name and template label go to slot 11 or slot 21, depending on whether
            // counters[0] is below 2.
            characterNames[(counters[0] < 2 ? 10 : 20) + 1] = playerName;
            characterStyleNames[(counters[0] < 2 ? 10 : 20) + 1] = getString(1, 182 + creationChoices[1][0]);
            nationality = (byte)nationalityOrder[creationChoices[0][0]];
            clearCardsUsed();
            replaceStackTop(99);
            return;
        }
    } else
    {
        // Rows 0 and 1 swap indices, so row 0, which shows creationChoices[1], edits entry 1, and
        // row 1 edits entry 0.
        int choiceRow = selectedItem;
        if(selectedItem == 0)
            choiceRow = 1;
        else
        if(selectedItem == 1)
            choiceRow = 0;
        if((keyMask & 0x4004) != 0)
        {
            // Moving up clamps at row 0, and landing on row 2 or 5 scrolls the window back three
            // rows.
            if(--selectedItem < 0)
                selectedItem = 0;
            if(selectedItem == 2 || selectedItem == 5)
                scrollTop = selectedItem - 2;
            resetMenuOffsets();
            return;
        }
        if((keyMask & 0x8100) != 0)
        {
            // Moving down onto row 3 or 6 scrolls the window so that row is at the top; the
            // selection stops at row 8.
            if(++selectedItem == 3 || selectedItem == 6 || selectedItem == 0)
                scrollTop = selectedItem;
            if(selectedItem >= 8)
                selectedItem = 8;
            resetMenuOffsets();
            return;
        }
        if((keyMask & 0x1010) != 0)
        {
            // Left wraps the choice downward. For example, with a count of 4, choice 0 becomes 3.
            if(creationChoices[choiceRow][0] > 0)
                creationChoices[choiceRow][0]--;
            else
                creationChoices[choiceRow][0] = (byte)(creationChoices[choiceRow][1] - 1);
            if(selectedItem >= 2 && selectedItem <= 8)
            {
                int part = partOrder[selectedItem - 2];
                int count = partChoiceColors[part].length;
                // On colour rows, left advances the variant and wraps to 0. The sprite frames are
                // then rebuilt from characterPalette so the preview matches the new choice.
                if(partChoices[part] < count - 1)
                    partChoices[part]++;
                else
                    partChoices[part] = 0;
                int image[] = buildSpriteImage(characterPalette, partChoices);
                backButton.sheet.applyColors(image, 0, null);
            }
        } else
        if((keyMask & 0x2040) != 0)
        {
            // Right moves the choice upward and wraps to 0. On colour rows it steps the variant
            // backward, the reverse of the left key.
            if(creationChoices[choiceRow][0] < creationChoices[choiceRow][1] - 1)
                creationChoices[choiceRow][0]++;
            else
                creationChoices[choiceRow][0] = 0;
            if(selectedItem >= 2 && selectedItem <= 8)
            {
                int part = partOrder[selectedItem - 2];
                int count = partChoiceColors[part].length;
                if(partChoices[part] > 0)
                    partChoices[part]--;
                else
                    partChoices[part] = (byte)(count - 1);
                int image[] = buildSpriteImage(characterPalette, partChoices);
                backButton.sheet.applyColors(image, 0, null);
            }
        } else
        if((keyMask & 0x20000) != 0)
        {
            // Backing out also resets the list to its first row and scroll position.
            popValue();
            scrollTop = 0;
            selectedItem = 0;
        } else
        if((keyMask & 0x50020) != 0)
            pushState(30);
    }
}

/**
 * Draws the card map and status panel. Screen 32 shows only a centred message, and screen 35
 * paints the white background only on a full redraw. Other screens always repaint the background,
 * but only the top 70 rows unless a full redraw is due.
 */
private static void drawStatusScreen()
{
    if(screenId == 32)
    {
        drawTitleMessage(null, 14, 13);
        drawCenteredText(getString(1, menuItemIds[0]), -1, 12, -1, -1);
        return;
    }
    if(screenId == 35)
    {
        if(needsRedraw)
        {
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 128, 128);
            drawMessage(getString(1, 363), 10, -1, null);
        }
    } else
    {
        if(needsRedraw)
            screenGraphics.setClip(0, 0, 128, 128);
        else
            screenGraphics.setClip(0, 0, 128, 70);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 128, 128);
        drawMessage(getString(1, 363), 10, 9, null);
    }
    screenGraphics.setClip(0, 10, 128, 60);
    int mapWidth = weekMapSheet.getFrameWidth(0);
    // The map image is drawn twice, one map width apart on the side facing the screen, inside the
    // band from y 10 to 70, so the view never shows a gap as it scrolls.
    if(mapX >= 0)
        drawMap(mapX - mapWidth, mapY);
    else
        drawMap(mapX + mapWidth, mapY);
    drawMap(mapX, mapY);
    screenGraphics.setClip(0, 0, 128, 128);
    mapLeftArrow.playAt(12, 40);
    mapRightArrow.playAt(115, 40);
    int bannerHeight = banner.getFrameHeight(93);
    String weekLabel = 
        (new StringBuffer().append(getString(1, 361)).append(" ").append(currentWeek + 1).toString());
    int savedPalette = menuFont.currentPalette();
    menuFont.setPalette(3);
    int bannerWidth = banner.getFrameWidth(93);
    banner.drawFrame(screenGraphics, 93, 0, 10, 0);
    fontRegular.drawString(screenGraphics, weekLabel, 0 + bannerWidth / 2, 10 + bannerHeight / 2, 3);
    menuFont.setPalette(savedPalette);
    banner.drawFrame(screenGraphics, 90, 0, 70, 0);
    byte cardId = weekCards[currentWeek][weekCardIndex];
    String cardName = getString(1, cardInfo[cardId * 10]);
    if(cardId >= 23 && cardId <= 27)
    {
        // Cards 23 to 27 append a level from their levelsReached entry plus one, capped at 5. For
        // example, an offset of 6 shows level 5.
        int level = PlayerData.levelsReached[cardId - 23] + 1;
        if(cardId == 23 && level > 5)
            level = 5;
        else
        if(cardId == 24 && level > 5)
            level = 5;
        else
        if(cardId == 25 && level > 5)
            level = 5;
        else
        if(cardId == 26 && level > 5)
            level = 5;
        else
        if(cardId == 27 && level > 5)
            level = 5;
        cardName = 
            (new StringBuffer().append(cardName).append(" ").append(getString(1, 24)).append(" ").append(level).toString());
    }
    int textHeight = banner.getFrameHeight(90);
    smallFont.setPalette(0);
    screenGraphics.setClip(0, 70, 128, textHeight);
    drawLabel(smallFont, cardName, 64, 70 + textHeight / 2 - 3, 0, 4);
    screenGraphics.setClip(0, 0, 128, 128);
    // The stats panel is painted only on a full redraw: six stats in three columns 36 pixels apart
    // and two rows 10 pixels apart, plus the rank out of 200.
    if(needsRedraw)
    {
        smallFont.setPalette(7);
        spriteSheet.drawFrame(screenGraphics, 24 + nationality, 5, 83, 0);
        smallFont.drawString(screenGraphics, nationalityNames[nationality].toUpperCase(), 13, 82, 0);
        smallFont.drawString(screenGraphics, getString(1, 175).toUpperCase(), 38, 82, 0);
        smallFont.drawString(screenGraphics,
            (new StringBuffer().append(String.valueOf(rankForPoints(rankingPoints))).append("/").append(200).toString()).toUpperCase(), 63, 82, 0);
        fillColorRect(screenGraphics, 0x33BBCC, 2, 89, 1, 1);
        fillColorRect(screenGraphics, 0x33BBCC, 5, 89, 92, 1);
        for(int i = 0; i < 6; i++)
        {
            int col = i % 3;
            int row = i / 3;
            String label = getString(1, i + 131);
            smallFont.drawString(screenGraphics, label, 5 + col * 36, 92 + row * 10, 0);
            int score = scoreProgress(shownStats[i]);
            smallFont.drawString(screenGraphics, new StringBuffer().append("").append(score).toString(), 25 + col * 36, 92 + row * 10, 0);
            fillColorRect(screenGraphics, 0x33BBCC, 2 + col * 36, 92 + row * 10 + 7, 1, 1);
            fillColorRect(screenGraphics, 0x33BBCC, 5 + col * 36, 92 + row * 10 + 7, 31, 1);
        }

        needsRedraw = false;
    }
    // The footer text changes with the card under the cursor, so it is redrawn on every frame.
    String cardLabel = getString(1, cardInfo[weekCards[currentWeek][weekCardIndex] * 10 + 6]);
    fillColorRectAt(screenGraphics, 0x8E1E07, 0, 112 + (smallFont.getHeight() - 7 >> 1), 128, 7);
    smallFont.setPalette(0);
    drawLabelAt(smallFont, cardLabel, 128, 112, 0, 4, 1);
    if(screenId == 35)
    {
        drawCenteredText(getString(1, menuItemIds[0]), 27, -1, -1, -1);
    }
}

/**
 * Moves the card selection with the keys and eases the map scroll toward the selected card. The
 * card's map position from cardInfo entries 4 and 5 is turned into an offset that brings it to
 * column 64 and row 40.
 */
private static void updateCardCursor()
{
    int mapWidth = weekMapSheet.getFrameWidth(0);
    int mapHeight = weekMapSheet.getFrameHeight(0);
    byte cardId = weekCards[currentWeek][weekCardIndex];
    int targetX = -cardInfo[cardId * 10 + 4] + 64;
    int targetY = -cardInfo[cardId * 10 + 5] + 10 + 30;
    if((keyMask & 0x5014) != 0)
    {
        // Steps left and skips flagged cards, wrapping to the row's end. The row needs at least
        // one unflagged card, or this loop never exits.
        do
            if(--weekCardIndex < 0)
                weekCardIndex = weekCards[currentWeek].length - 1;
        while(isCardUsed(weekCards[currentWeek][weekCardIndex]));
        cardId = weekCards[currentWeek][weekCardIndex];
        targetX = -cardInfo[cardId * 10 + 4] + 64;
        targetY = -cardInfo[cardId * 10 + 5] + 10 + 30;
        // When the target lies past the cursor, the scroll first jumps a whole tile width in that
        // direction before easing.
        if(targetX < mapX)
            mapX -= mapWidth;
        resetMenuOffsets();
    } else
    if((keyMask & 0xa140) != 0)
    {
        do
            if(++weekCardIndex > weekCards[currentWeek].length - 1)
                weekCardIndex = 0;
        while(isCardUsed(weekCards[currentWeek][weekCardIndex]));
        cardId = weekCards[currentWeek][weekCardIndex];
        targetX = -cardInfo[cardId * 10 + 4] + 64;
        targetY = -cardInfo[cardId * 10 + 5] + 10 + 30;
        if(targetX > mapX)
            mapX += mapWidth;
        resetMenuOffsets();
    }
    int dx;
    // Each call covers a seventh of the remaining distance, but at least one pixel. For example,
    // 30 pixels away moves 4, while 5 pixels away moves 1.
    if((dx = (targetX - mapX) / 7) == 0)
        dx = targetX - mapX <= 0 ? targetX - mapX != 0 ? -1 : 0 : 1;
    mapX += dx;
    int dy;
    if((dy = (targetY - mapY) / 7) == 0)
        dy = targetY - mapY <= 0 ? targetY - mapY != 0 ? -1 : 0 : 1;
    mapY += dy;
    // Keeps the map of height mapHeight covering the view band: its top edge never goes below y 10,
    // and its bottom edge never rises above y 70.
    if(mapY > 10)
        mapY = 10;
    else
    if(mapY + mapHeight < 70)
        mapY = 70 - mapHeight;
    // The icon frame is changed only when the card's frame in cardInfo differs from the current
    // one.
    if(cardIcon.animation != cardInfo[cardId * 10 + 3])
        cardIcon.start(banner, cardInfo[cardId * 10 + 3], 0);
    cardIcon.step(null, 0, 0);
}
    /*
     * Draws the game's screens and runs a knockout tournament, with all state held in static fields
     * that every method reads and writes directly. The profile screen (31) and the options list
     * (34) are painted from shared tables. recordBracketMatch stores the player's match score and
     * settles the round's other matches by a weighted random draw. finishRound turns the result
     * into a ranking points change and moves to screen 26. clampStatsTargets sets that change up,
     * then updateStatsPanel moves the points and stat values one tick at a time while
     * drawStatsPanel paints them.
     */
    /**
     * Every field and method is static, so the screen, bracket and card helpers share one set of state
     * and need no instance.
     */

    /**
     * Paints the background frame, then every card whose flag is clear, then the card under the
     * cursor last with cardIcon so it sits on top.
     */
    private static void drawMap(int x, int y) {
        weekMapSheet.drawFrame(screenGraphics, 0, x, y, 0);
        for (int i = 0; i < mapCardOrder.length; i++) {
            int val = indexOfValue(weekCards[currentWeek], i);
            if (!isCardUsed(i)) {
                // A non-negative indexOfValue result for card i in the current row picks frame
                // offset 2; otherwise offset 1 is used.
                short sprite = cardInfo[i * 10 + (val >= 0 ? 2 : 1)];
                short x0 = cardInfo[i * 10 + 4];
                short y0 = cardInfo[i * 10 + 5];
                // Only while currentWeek is below 5, highlight frame 84 goes under the card whose
                // id minus 23 equals currentWeek, e.g. card 25 at currentWeek 2.
                if (currentWeek < 5 && i >= 23 && i <= 27) {
                    if (i - 23 == currentWeek) {
                        banner.drawFrame(screenGraphics, 84, x0 + x, y0 + y, 0);
                    }
                }
                // The cursor card is skipped here because the code below paints it.
                if (val != weekCardIndex) {
                    banner.drawFrame(screenGraphics, sprite, x0 + x, y0 + y, 0);
                }
            }
        }
        // The card id at position weekCardIndex of the current row gives the cursor's x and y, from
        // offsets 4 and 5.
        short x0 = cardInfo[weekCards[currentWeek][weekCardIndex] * 10 + 4];
        short y0 = cardInfo[weekCards[currentWeek][weekCardIndex] * 10 + 5];
        cardIcon.draw(screenGraphics, x0 + x, y0 + y);
        byte cardId = weekCards[currentWeek][weekCardIndex];
        // The same highlight test is applied to the cursor card's id, so the highlight is not lost
        // when the cursor is on it.
        if (currentWeek < 5 && cardId >= 23 && cardId <= 27 && cardId - 23 == currentWeek) {
            banner.drawFrame(screenGraphics, 84, x0 + x, y0 + y, 0);
        }
    }

    // Moves the profile card (card 28) on the map to the position of the player's nationality
    private static void placeProfileCard() {
        // 284 and 285 are offsets 4 and 5 of card 28, so nationality moves that card. For example,
        // nationality 1 reads profileCardPositions[2] and [3].
        cardInfo[284] = profileCardPositions[nationality * 2];
        cardInfo[285] = profileCardPositions[nationality * 2 + 1];
    }

    // Sorts the map cards and every week's cards by their x position on the map
    private static void sortCardsByX() {
        for (int i = 0; i < mapCardOrder.length; i++) {
            // Insertion sort on the x at offset 4. The strict comparison keeps cards with equal x
            // in their old order.
            for (int j = i; j > 0 && cardInfo[mapCardOrder[j - 1] * 10 + 4] > cardInfo[mapCardOrder[j] * 10 + 4]; j--) {
                swapElements(mapCardOrder, j, j - 1);
            }
        }
        // Each action row is sorted the same way, so neighbouring indices are also neighbours on
        // screen.
        for (int i = 0; i < weekCards.length; i++) {
            byte[] weekRow = weekCards[i];
            for (int j = 0; j < weekRow.length; j++) {
                for (int k = j; k > 0 && cardInfo[weekRow[k - 1] * 10 + 4] > cardInfo[weekRow[k] * 10 + 4]; k--) {
                    swapElements(weekRow, k, k - 1);
                }
            }
        }
    }

    /**
     * Returns the first index in the current row whose card id is below 23 and whose flag is
     * clear. If there is none, it returns the position of card 28, and if that is missing too, it
     * returns 0.
     */
    private static int findFirstPlayableIndex() {
        int firstIndex = -1;
        for (int i = 0; i < weekCards[currentWeek].length; i++) {
            if (weekCards[currentWeek][i] < 23 && !isCardUsed(weekCards[currentWeek][i])) {
                firstIndex = i;
                break;
            }
        }
        if (firstIndex < 0) {
            for (int j = 0; j < weekCards[currentWeek].length; j++) {
                if (weekCards[currentWeek][j] == 28) {
                    return j;
                }
            }
            return 0;
        }
        return firstIndex;
    }

    // Renders the current screen based on its id
    private static void paintCurrentScreen() {
        if (screenId == 31) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 128, 128);
            drawMessage(getString(1, 360), 10, 9, null);
            int rowHeight = banner.getFrameHeight(91);
            // The selected entry gets frame 92 and the others get frame 91, with rows starting at
            // y 16 and spaced by frame 91's height plus 1.
            for (int entryRow = 0; entryRow < menuItemIds.length; entryRow++) {
                if (entryRow == selectedItem) {
                    banner.drawFrame(screenGraphics, 92, 0, 17 - 1 + entryRow * (rowHeight + 1), 0);
                } else {
                    banner.drawFrame(screenGraphics, 91, 0, 17 - 1 + entryRow * (rowHeight + 1), 0);
                }
            }
            smallFont.drawString(getString(1, menuItemIds[0]), 30, 17 + (rowHeight >> 1), 3);
            smallFont.drawString(getString(1, menuItemIds[1]), 30, 17 + (rowHeight >> 1) + 1 + rowHeight, 3);
            fillColorRect(screenGraphics, 397209, 1, 44, 126, 72);
            fillColorRect(screenGraphics, 6578550, 3, 46, 122, 68);
            // Seven rows of 9 pixels from y 49. Row 0 shows the player name, and rows 1 to 6 show
            // string 264+statRow-1 followed by the value picked below, e.g. row 1 uses string 264.
            for (int statRow = 0; statRow < 7; statRow++) {
                fillColorRectAt(screenGraphics, 2631720, 4, 49 + statRow * 9, 120, 8);
                String value = "";
                switch(statRow) {
                case 1:
                {
                    // Row 1 shows the rank out of 200, and row 4 joins careerTotals[2] and
                    // careerTotals[3] as "a - b".
                    value = new StringBuffer().append(String.valueOf(rankForPoints(rankingPoints))).append("/").append(200).toString();
                    break;
                }
                case 2:
                {
                    value = String.valueOf(careerTotals[0]);
                    break;
                }
                case 3:
                {
                    value = String.valueOf(careerTotals[1]);
                    break;
                }
                case 4:
                {
                    value = new StringBuffer().append(careerTotals[2]).append(" - ").append(careerTotals[3]).toString();
                    break;
                }
                case 5:
                {
                    value = String.valueOf(careerTotals[4]);
                    break;
                }
                case 6:
                {
                    value = String.valueOf(careerTotals[5]);
                    break;
                }
                default:
                    break;
                }
                if (statRow != 0) {
                    smallFont.drawString(screenGraphics, new StringBuffer().append(getString(1, statRow + 264 - 1)).append(" ").append(value).toString(), 6, 49 + statRow * 9 + 1, 0);
                } else {
                    smallFont.drawString(screenGraphics, playerName, 6, 50, 0);
                }
            }
            arrowMarker.drawFrame(screenGraphics, 3, 80, 10, 0);
            drawSpriteAt(bulletSprite, 83, 17);
            backButton.start(characterSheet, 0, 0);
            return;
        }
        if (screenId == 34) {
            drawTitleMessage(getString(1, 360), 10, -1);
            arrowMarker.drawFrame(screenGraphics, 3, 5, 26, 0);
            drawSpriteAt(bulletSprite, 8, 33);
            backButton.start(characterSheet, 0, 0);
            drawPanelFrame(45, 25);
            // The selected row gets the highlight fill and the animated arrows at x 61 and 121;
            // the other rows get static frames 47 and 49.
            for (int partRow = 0; partRow < appearanceParts.length; partRow++) {
                if (selectedItem == partRow) {
                    fillColorRectAt(screenGraphics, 7185541, 0, 64 + partRow * 9, 128, 8);
                    leftButton.playAt(61, 66 + partRow * 9);
                    rightButton.playAt(121, 66 + partRow * 9);
                } else {
                    fillColorRectAt(screenGraphics, 13187863, 0, 64 + partRow * 9, 128, 8);
                    spriteSheet.drawFrame(screenGraphics, 47, 61, 66 + partRow * 9, 0);
                    spriteSheet.drawFrame(screenGraphics, 49, 121, 66 + partRow * 9, 0);
                }
                int slot = appearanceParts[partRow];
                // The row's colour swatch is the entry of its partChoiceColors row picked by that
                // slot's partChoices value.
                int swatchColor = partChoiceColors[slot][partChoices[slot]];
                fillColorRectAt(screenGraphics, swatchColor, 79, 66 + partRow * 9, 26, 3);
                int labelId = menuItemIds[partRow];
                // Label 188 is shown as 193 once counters[0] reaches 2.
                if (counters[0] >= 2 && labelId == 188) {
                    labelId = 193;
                }
                smallFont.drawString(screenGraphics, getString(1, labelId), 4, 64 + partRow * 9 + 4, 6);
            }
        } else {
            // Any other screen shows only the first menu item's string, centred.
            drawTitleMessage(null, 14, 13);
            drawCenteredText(getString(1, menuItemIds[0]), -1, 12, -1, -1);
        }
    }

    // Draws the outline with cut corners and the profile rows at a fixed position
    private static void drawPanelFrame(int x, int y) {
        Graphics graphics = screenGraphics;
        int height = 35;
        int width = 66;
        int top = 25;
        int left = 45;
        graphics.setColor(13187863);
        // Each edge stops one pixel short of the corners, which leaves the corners cut.
        graphics.drawLine(left + 1, top, left + width - 2, top);
        graphics.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
        graphics.drawLine(left, top + 1, left, top + height - 2);
        graphics.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
        // Three 9-pixel rows at y 28, 38 and 48 hold the name, nationality and week lines.
        for (int i = 0; i < 3; i++) {
            fillColorRectAt(screenGraphics, 13187863, 48, 28 + i * 10, 60, 9);
        }
        smallFont.drawString(screenGraphics, playerName, 75, 32, 3);
        smallFont.drawString(screenGraphics, nationalityNames[nationality], 52, 42, 6);
        spriteSheet.setPalette(0);
        spriteSheet.drawFrame(screenGraphics, 24 + nationality, 96, 39, 0);
        smallFont.drawString(screenGraphics, getString(1, 361), 52, 52, 6);
        // The week number is currentWeek+1+52*season, e.g. currentWeek 3 in season 1 shows 56.
        smallFont.drawString(screenGraphics, String.valueOf(currentWeek + 1 + 52 * season), 101, 52, 10);
    }

    /**
     * Returns -1 below statTierThresholds[0], tier i+1 for a value in [statTierThresholds[i],
     * statTierThresholds[i+1]), and 5 at or above statTierThresholds[4].
     */
    private static int scoreTier(int progress) {
        if (progress < statTierThresholds[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (progress >= statTierThresholds[i] && progress < statTierThresholds[i + 1]) {
                return i + 1;
            }
        }
        return 5;
    }

    private static int scoreProgress(int progress) {
        if (progress < statTierThresholds[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (progress >= statTierThresholds[i] && progress < statTierThresholds[i + 1]) {
                // Each tier is worth 20, plus a truncated share of the next 20. With thresholds
                // 10, 20, 40 and a progress of 30, the result is 2*20 + 10*20/20 = 50.
                return (i + 1) * 20 + (progress - statTierThresholds[i]) * 20 / (statTierThresholds[i + 1] - statTierThresholds[i]);
            }
        }
        return 100;
    }

    static byte[] buildTierBytes() {
        byte[] tiers = new byte[6];
        for (int i = 0; i < tiers.length; i++) {
            // A tier of -1 is stored as byte -1.
            tiers[i] = (byte) scoreTier(currentStats[i]);
        }
        return tiers;
    }

    // Clamps the pending ranking points change and caps the profile stats
    private static void clampStatsTargets() {
        // Keeps rankingPoints+pendingPoints between pointsForRank(200) and pointsForRank(1), with
        // pointsForRank(1) as the upper bound.
        if (rankingPoints + pendingPoints > pointsForRank(1)) {
            pendingPoints = pointsForRank(1) - rankingPoints;
        } else if (rankingPoints + pendingPoints < pointsForRank(200)) {
            pendingPoints = pointsForRank(200) - rankingPoints;
        }
        pointsDeltaStart = pendingPoints;
        // Loops over statNames.length entries, the same count drawStatsPanel shows.
        for (int i = 0; i < statNames.length; i++) {
            if (currentStats[i] > statTierThresholds[4]) {
                // Caps stats at the highest threshold
                currentStats[i] = statTierThresholds[4];
            }
        }
    }

    // Advances the ranking points and the shown profile stats by one tick
    private static void updateStatsPanel() {
        boolean pointsFalling = pointsDeltaStart < 0;
        if (pendingPoints != 0) {
            int speed;
            // The step is a twentieth of the starting delta. For 250 that is 12 per tick: after 20
            // ticks, 10 is left, and the next test snaps it in.
            if ((speed = pointsDeltaStart / 20) == 0) {
                // Ensures movement even for small deltas
                speed = pointsFalling ? -1 : 1;
            }
            if (!pointsFalling && pendingPoints - speed <= 0 || pointsFalling && pendingPoints - speed >= 0) {
                // Snaps onto the target when close enough
                rankingPoints += pendingPoints;
                pendingPoints = 0;
            } else {
                rankingPoints += speed;
                pendingPoints -= speed;
            }
        } else {
            // Only once the points have settled and every shown stat has caught up does a key in
            // the mask replace the screen with 99.
            boolean statsSettled = true;
            for (int i = 0; i < 6; i++) {
                if (shownStats[i] != currentStats[i]) {
                    statsSettled = false;
                }
            }
            if (statsSettled && (keyMask & 0x50020) != 0) {
                replaceStackTop(99);
            }
        }
        for (int j = 0; j < 6; j++) {
            // Moves the displayed stats toward the current values
            if (shownStats[j] + 3 >= currentStats[j]) {
                shownStats[j] = currentStats[j];
            } else {
                shownStats[j] += 3;
            }
        }
    }

    // Paints the rank bar and the profile stat bars with labels
    private static void drawStatsPanel() {
        // The sub-frame counts of frames 9 and 8 set how many fill steps the rank bar and the stat
        // bars have.
        int rankBarSteps = banner.getFrameCount(9);
        int statBarSteps = banner.getFrameCount(8);
        // settled stays true only when nothing is still moving, and only then does drawSoftKeys get
        // icon 11.
        boolean settled = true;
        if (pendingPoints != 0) {
            settled = false;
        }
        int rowH = banner.getFrameHeight(69);
        int barHeight = banner.getFrameHeight(12);
        int rank = 0;
        fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
        drawTitleMessage(getString(0, 99), -1, -1);
        // rankPoints and nextRankPoints are the ranking points for rank and rank - 1.
        int rankPoints = pointsForRank(rank = rankForPoints(rankingPoints));
        int nextRankPoints = pointsForRank(rank - 1);
        drawFrame(1, 21, 125, 34, -1);
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, playerName, 63, 21 + (rowH >> 1), 3);
        drawTileRow(3, rowH + 21 + 2, 121, 7, 1, 3, 7615260);
        int lineY = rowH + 21 + 2 + 3;
        String text = new StringBuffer().append(getString(0, 101)).append(" ").append(pendingPoints).toString();
        smallFont.drawString(screenGraphics, text, 4, lineY, 6);
        lineY += 8;
        if (rank > 1) {
            // Picks the fill step by linear interpolation, e.g. 11 steps, rankPoints 100,
            // nextRankPoints 200 and rankingPoints 150 give 10*50/100 = 5; this runs only when rank
            // is above 1.
            int fillStep = (rankBarSteps - 1) * (rankingPoints - rankPoints) / (nextRankPoints - rankPoints);
            banner.drawAnimFrame(screenGraphics, 9, fillStep, 4, lineY - (barHeight >> 1));
        }
        lineY += 8;
        text = new StringBuffer().append(getString(0, 102)).append(": ").append(rank).append("/").append(200).toString();
        smallFont.drawString(screenGraphics, text, 4, lineY, 6);
        drawFrame(1, 57, 125, 58, -1);
        smallFont.drawString(screenGraphics, playerName, 63, 21 + (rowH >> 1), 3);
        drawTileRow(3, rowH + 57 + 2, 121, 7, 1, 6, 7615260);
        lineY = rowH + 57 + 3;
        short tierLow = 0;
        short tierHigh = 0;
        for (int statIndex = 0; statIndex < statNames.length; statIndex++) {
            if (shownStats[statIndex] != currentStats[statIndex]) {
                settled = false;
            }
            int tier = scoreTier(shownStats[statIndex]);
            int progress = scoreProgress(shownStats[statIndex]);
            // At tier 5, no upper threshold exists, so the bar is skipped and tierLow and tierHigh
            // keep their earlier values.
            if (tier != 5) {
                tierLow = statTierThresholds[tier - 1];
                tierHigh = statTierThresholds[tier];
            }
            StringBuffer sb = new StringBuffer(statNames[statIndex]);
            sb.append(" ").append(" ").append(progress);
            smallFont.drawString(screenGraphics, sb.toString(), 4, lineY + 2, 6);
            if (tier != 5) {
                // Fill step for the stat's place within its tier, e.g. 11 steps and a value
                // halfway between the thresholds give step 5.
                int statStep = (statBarSteps - 1) * (shownStats[statIndex] - tierLow) / (tierHigh - tierLow);
                banner.drawAnimFrame(screenGraphics, 8, statStep, 69, lineY + 2 - (barHeight >> 1));
            }
            lineY += 8;
        }
        drawSoftKeys(-1, (settled ? 11 : -1), true);
    }

    static void endRound(boolean keepSound) {
        // Passes false for onFadeIn, so the screen is replaced directly rather than going through
        // queueScreen.
        finishRound(keepSound, false);
    }

    // Settles finished round rewards and switches to screen 26
    private static void finishRound(boolean keepSound, boolean onFadeIn) {
        // The points are only computed when the card under the cursor has an id below 23;
        // otherwise pendingPoints keeps its value.
        if (weekCards[currentWeek][weekCardIndex] < 23) {
            pendingPoints = computeRoundPoints();
        }
        clampEnergy(stakeTotal);
        advanceWeek();
        // Without keepSound, the current sound stops and sound 0 plays.
        if (!keepSound) {
            stopCurrentSound();
            playSound(0, false);
        }
        // With onFadeIn, queueScreen may route through screen 61 first.
        if (onFadeIn) {
            queueScreen(26);
        } else {
            replaceStackTop(26);
        }
        resetRecord(4);
        resetRecord(5);
    }

    // Computes the ranking points for the round's result
    private static int computeRoundPoints() {
        // A loss (lastMatchResult -1) uses column 7+roundsWon, a win uses column 10, and any other
        // value gives 0. For example, a loss after two wins gives 10*bytePack[id*11+9].
        int column = 7;
        if (lastMatchResult == -1) {
            column = 7 + roundsWon;
        } else if (lastMatchResult == 1) {
            column += 3;
        } else {
            column = -1;
        }
        if (column != -1) {
            return 10 * bytePack[currentCardId * 11 + column];
        }
        return 0;
    }

    // Draws filled rectangle on the primary screen graphics
    static void fillBox(int color, int x, int y, int width, int height) {
        // The colour is a packed 0xRRGGBB int set on the shared graphics before filling.
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    // Switches to the given screen, going through screen 61 first unless hasExtraSlot is set
    private static void queueScreen(int screen) {
        if (!hasExtraSlot) {
            queuedScreen = screen;
            replaceStackTop(61);
            return;
        }
        replaceStackTop(screen);
    }

    private static void paintEntrantList(int i, int j, int k, int count) {
        // Row size comes from menuFont frame 22. Rows are stacked from y 12 with a 1-pixel gap,
        // and count of them are drawn.
        int rowWidth = menuFont.getFrameWidth(22);
        int rowHeight = menuFont.getFrameHeight(22);
        smallFont.setPalette(0);
        int rowY = 12;
        for (int entrant = 0; entrant < count; entrant++) {
            String name = getCharacterName(entrantCharacters[entrant], entrantNames[entrant][0], entrantNames[entrant][1]);
            menuFont.drawFrame(screenGraphics, 22, 0, rowY, 0);
            if (name != null) {
                smallFont.drawString(screenGraphics, name.toUpperCase(), rowWidth >> 1, rowY + (rowHeight >> 1), 3);
            }
            // The cursor's y depends on the slot's place in its pair, or in its group of four when
            // isActiveState is true.
            if (entrant == playerSlot) {
                // Draws cursor next to currently selected option
                int cursorY = rowY + 8;
                if (!isActiveState()) {
                    if (playerSlot % 2 == 1) {
                        cursorY += rowHeight / 2;
                    } else {
                        cursorY += rowHeight / 2;
                    }
                } else if (playerSlot / 2 % 2 == 1) {
                    if (playerSlot % 2 != 1) {
                        cursorY += rowHeight;
                    }
                } else if (playerSlot % 2 == 1) {
                    cursorY--;
                } else {
                    cursorY += rowHeight;
                }
                playerMarker.playAt(rowWidth - 1, cursorY);
            }
            if (isActiveState() && entrant % 2 != 1) {
                rowY += rowHeight + 1;
            } else {
                rowY += rowHeight + 1;
            }
        }
        smallFont.setPalette(0);
    }

    // Returns true if any entry of the given bracket row is set
    private static boolean hasMarks(int round) {
        // A round counts as started once any entry is nonzero; recordBracketMatch uses this to
        // decide the other matches only once per round.
        for (int j = 0; j < bracketRows[round].length; j++) {
            if (bracketRows[round][j] != 0) {
                return true;
            }
        }
        return false;
    }

    // Clears the bracket and the round progress
    private static void resetSession() {
        for (int i = 0; i < bracketRows.length; i++) {
            for (int j = 0; j < bracketRows[i].length; j++) {
                bracketRows[i][j] = 0;
            }
        }
        roundsWon = 0;
        bracketReady = false;
        lastMatchResult = 0;
        stakeTotal = 0;
    }

    // Records the player's match result and decides the other matches of the round
    static void recordBracketMatch(int myScore, int opponentScore) {
        // First settles the round's other matches if none are marked, then overwrites the player's
        // pair with the real scores.
        int currentRound;
        if (!hasMarks(currentRound = getCurrentRound())) {
            int row = currentRound;
            for (int k = 0; k < bracketRows[row].length; k += 2) {
                int first = traceWinner(row, k);
                int second = traceWinner(row, k + 1);
                // When isActiveState is true, each side has two entrants at the doubled index and
                // the one after it, and their scores are summed.
                if (isActiveState()) {
                    first <<= 1;
                    second <<= 1;
                }
                int currentWeight = computeScore(entrantCharacters[first], entrantNames[first][0] != -1);
                int opponentBonus = computeScore(entrantCharacters[second], entrantNames[second][0] != -1);
                if (isActiveState()) {
                    currentWeight += computeScore(entrantCharacters[first + 1], entrantNames[first + 1][0] != -1);
                    opponentBonus += computeScore(entrantCharacters[second + 1], entrantNames[second + 1][0] != -1);
                }
                // Picks a winner at random, weighted by both sides' scores
                if (randomRange(0, currentWeight + opponentBonus) < currentWeight) {
                    bracketRows[row][k] = 2;
                } else {
                    bracketRows[row][k + 1] = 2;
                }
            }
        }
        int idx = bracketShift(currentRound);
        bracketRows[currentRound][idx] = (byte) myScore;
        bracketRows[currentRound][pairedIndex(idx)] = (byte) opponentScore;
        if (myScore > opponentScore) {
            lastMatchResult = 1;
            roundsWon++;
            int newRound = getCurrentRound();
            int firstRound = 3 - getBaseRound();
            // Reaching round 3-getBaseRound while still under roundCount starts a new bracket.
            // loadSlot must run before playerSlot is reassigned, since it uses the old index.
            if (roundsWon < roundCount && newRound == firstRound) {
                loadSlot(playerEntry, playerSlot);
                if (isActiveState()) {
                    loadSlot(partnerEntry, pairedIndex(playerSlot));
                }
                initSlots();
                // The player's new entrant position is drawn at random within the bracket size for
                // the base round.
                playerSlot = randomRange(0, sizeForLevel(getBaseRound()) - 1);
                saveSlot(playerEntry, playerSlot);
                if (isActiveState()) {
                    saveSlot(partnerEntry, pairedIndex(playerSlot));
                }
                bracketsCompleted++;
                assignSlots(sizeForLevel(getBaseRound()), -1, -1);
                if (actionTaken) {
                    updateStatValues();
                }
            }
        } else {
            lastMatchResult = -1;
        }
        // With actionTaken, goals for and against and the GameScene round stats add to
        // careerTotals, and records 3 and 4 are synced; otherwise record 6 is synced instead.
        if (actionTaken) {
            careerTotals[2] += myScore;
            careerTotals[3] += opponentScore;
            careerTotals[4] += GameScene.eventCounts[2][0] + GameScene.eventCounts[6][0];
            careerTotals[5] += GameScene.eventCounts[9][0];
            stakeTotal += GameScene.bgA;
            syncRecord(true, 3);
            syncRecord(true, 4);
            resetRecord(5);
            return;
        }
        syncRecord(true, 6);
        resetRecord(7);
    }

    // Starts a new tournament of the given number of rounds
    private static void startTournament(int rounds) {
        roundCount = rounds;
        roundsWon = 0;
        bracketsCompleted = 0;
        // -1 marks no entrant chosen until a later step assigns one.
        playerSlot = -1;
        // Two per page when isActiveState is true, otherwise three.
        roundsPerBracket = isActiveState() ? 2 : 3;
        for (int j = 0; j < characterTaken.length; j++) {
            characterTaken[j] = 0;
        }
        initSlots();
    }
    /*
     * Draws a tournament bracket and runs the menu-screen navigation for a MIDP game canvas,
     * keeping all state in static fields. The bracket uses bracketRows (three score rows of 8, 4
     * and 2 entries) together with the per-entrant entrantCharacters and entrantNames arrays.
     * initSlots sets these entries to -1, and assignSlots then fills only the -1 entries. The round
     * helpers derive which rows are in play from roundsWon, roundsPerBracket and roundCount, and
     * drawBracket and bracketShift read them. Menus map a page id to an item array through
     * getMenuItems; showMenuPage shows a page, and pushState/popState keep a bounded history of
     * screen, selection and scroll.
     */

    // Draws one round of the tournament bracket, then recurses into the next round.
    private static void drawBracket(int startX, int yBase, int width,
                                    int height, byte[][] bracket, int round,
                                    int defaultColor, int winColor) {
        // x is the column where each pair's lines meet, and it becomes startX for the next round's
        // recursive call.
        int x = startX + width;
        // The loop reads entries i and i + 1 in steps of two, so the row must have an even length.
        // Dividing by last spreads the entries so the first sits at yBase and the last at yBase +
        // height.
        int last = bracket[round].length - 1;
        int color1 = defaultColor;
        int color2 = defaultColor;

        // color1 and color2 are declared outside the loop so the final-line check after it can see
        // the last pair's result.
        for (int i = 0; i <= last; i += 2) {
            color1 = defaultColor;
            color2 = defaultColor;
            int color3 = winColor;

            // The higher score turns its half of the vertical joint to winColor. On a tie both
            // halves stay default, and color3 also drops to default so the pair's horizontal lines
            // show no winner.
            if (bracket[round][i] > bracket[round][i + 1]) {
                color1 = winColor;
            } else if (bracket[round][i] < bracket[round][i + 1]) {
                color2 = winColor;
            } else {
                color3 = defaultColor;
            }

            // With 8 entries (last = 7) and height 70, pair i = 0 gets y1 = 0 and y2 = 10, giving
            // yMid = 5. Pair i = 6 gets y1 = 60 and y2 = 70.
            int y1 = yBase + i * height / last;
            int y2 = yBase + (i + 1) * height / last;
            int yMid = (y1 + y2) >> 1;

            screenGraphics.setColor(color3);
            screenGraphics.drawLine(startX, y1, x, y1);
            screenGraphics.drawLine(startX, y2, x, y2);

            screenGraphics.setColor(color1);
            screenGraphics.drawLine(x, y1, x, yMid);
            screenGraphics.setColor(color2);
            screenGraphics.drawLine(x, y2, x, yMid);

            // When this is the round just before the current one and the winner of this pair is
            // the entry at the player's shifted slot, the joint point is stored in advanceJoint for
            // later use.
            int currentRound = getCurrentRound();
            int shift = bracketShift(round);
            boolean winnerLeft = currentRound - 1 == round
                    && i == shift && color1 == winColor;
            boolean winnerRight = currentRound - 1 == round
                    && i + 1 == shift && color2 == winColor;

            if (winnerLeft || winnerRight) {
                advanceJoint[0] = startX + width;
                advanceJoint[1] = yMid;
            }

            // The current round's horizontals are redrawn in winColor growing from startX by
            // drawnLength pixels. Once they reach the full width they stay fully drawn and
            // bracketReady is raised.
            if (round == currentRound) {
                screenGraphics.setColor(winColor);
                if (drawnLength >= width) {
                    screenGraphics.drawLine(startX, y2, x, y2);
                    screenGraphics.drawLine(startX, y1, x, y1);
                    bracketReady = true;
                } else {
                    screenGraphics.drawLine(startX, y2, startX + drawnLength,
                            y2);
                    screenGraphics.drawLine(startX, y1, startX + drawnLength,
                            y1);
                }
            }
        }

        // last == 1 means this row was the final pair; otherwise recurse into the next row. Note
        // that the recursion always reads bracketRows, not the bracket argument.
        if (last != 1) {
            // The next round starts half a slot lower and spans one slot less, so its entries land
            // on this round's midpoints. With height 70 and last 7, yBase moves down 70 / 14 = 5
            // and height becomes 60, which puts the 4 entries at 5, 25, 45 and 65.
            drawBracket(x, yBase + height * 1 / (last << 1), width,
                    height * (last - 1) / last, bracketRows, round + 1,
                    defaultColor, winColor);
        } else {
            // A final with a tied pair (both colors default) draws the champion line in the
            // default color.
            int winnerColor = (color1 == color2 ? defaultColor : winColor);
            screenGraphics.setColor(winnerColor);
            int yFinal = yBase + (height >> 1);
            screenGraphics.drawLine(x, yFinal, x + width, yFinal);
        }

        // Every recursive level also increments this, so one top-level call advances the growing
        // lines by the number of rounds drawn.
        drawnLength++;
    }

    private static int bracketShift(int round) {
        // The shift amount is everything right of >>, because + and - bind tighter. With
        // playerSlot 5, first row 0, round 1 and no active state, the result is 5 >> 1 = 2, the
        // player's position in round 1.
        return playerSlot >> round - (3 - getBaseRound())
                + (isActiveState() ? 1 : 0);
    }

    private static int traceWinner(int round, int n) {
        // Walks back to the first row in play, at each level choosing the higher-scoring child. On
        // a tie the left child, index 2n, is kept. The result is the first-row index of the entry
        // occupying position n.
        if (round == 3 - getBaseRound()) {
            return n;
        }
        n <<= 1;
        if (bracketRows[-1 + round][n] < bracketRows[-1 + round][n + 1]) {
            n++;
        }
        return traceWinner(-1 + round, n);
    }

    private static int getCurrentRound() {
        // The first row in play plus the number of steps already taken within the current page.
        return 3 - getBaseRound() + (roundsWon % roundsPerBracket);
    }

    private static int getBaseRound() {
        // Full pages use roundsPerBracket rounds, and the final partial page uses the remainder.
        // With roundsPerBracket 3 and roundCount 7, steps 0 to 5 return 3, so play starts at row 0.
        // Step 6 returns 1, so play starts at row 2.
        int R = (roundsWon / roundsPerBracket < roundCount / roundsPerBracket) ? roundsPerBracket
                : (roundCount % roundsPerBracket);
        return R;
    }

    private static int sizeForLevel(int level) {
        // With level 2 this gives 4 entries, or 8 when the active state adds one to the exponent.
        return 1 << (level + (isActiveState() ? 1 : 0));
    }

    private static void loadSlot(int[] entry, int slot) {
        // Copies an entrant's id and name pair into entry[0..2]. entry must have at least three
        // elements.
        entry[0] = entrantCharacters[slot];
        entry[1] = entrantNames[slot][0];
        entry[2] = entrantNames[slot][1];
    }

    private static void saveSlot(int[] entry, int slot) {
        // Stores back narrowed to byte, so values outside -128..127 wrap around.
        entrantCharacters[slot] = (byte) entry[0];
        entrantNames[slot][0] = (byte) entry[1];
        entrantNames[slot][1] = (byte) entry[2];
    }

    private static void initSlots() {
        bracketRows = new byte[3][];
        bracketRows[0] = new byte[8];
        bracketRows[1] = new byte[4];
        bracketRows[2] = new byte[2];
        // Resets every entrant to -1, the marker assignSlots treats as unassigned.
        // entrantCharacters and entrantNames must already exist with matching lengths.
        for (int i = 0; i < entrantCharacters.length; i++) {
            entrantCharacters[i] = -1;
            entrantNames[i][0] = -1;
            entrantNames[i][1] = -1;
        }
    }

    private static void showBracket(boolean saveRecords) {
        // Only saveRecords touches the records. counters[0] is clamped to 2 or 0 on the path where
        // no action was taken. pushValue(57), the bracket state, runs in every case.
        if (saveRecords) {
            if (actionTaken) {
                syncRecord(true, 3);
                syncRecord(true, 4);
                resetRecord(5);
            } else {
                counters[0] = counters[0] >= 2 ? 2 : 0;
                syncRecord(true, 6);
                resetRecord(7);
            }
        }
        pushValue(57);
    }

    private static void assignSlots(int entrantCount, int ownCharacter, int phase) {
        // The player's slot is chosen only once. Later calls keep playerSlot and its item, so
        // repeated calls fill only the remaining -1 entries.
        if (playerSlot == -1) {
            playerSlot = randomRange(0, entrantCount - 1);
            if (ownCharacter == -1) {
                ownCharacter = randomRange(counters[0] >= 2 ? 12 : 0,
                        (counters[0] >= 2 ? 20 : 10) - 1);
            }
            entrantCharacters[playerSlot] = ownCharacter;
            characterTaken[ownCharacter] = 1;
            // In the active state the partner slot (n ^ 1) also gets an item, drawn from cells not
            // yet marked in characterTaken.
            if (isActiveState()) {
                int partner;
                do {
                    partner = randomRange(counters[0] >= 2 ? 12 : 0,
                            (counters[0] >= 2 ? 20 : 10) - 1);
                } while (characterTaken[partner] != 0);
                entrantCharacters[pairedIndex(playerSlot)] = partner;
                characterTaken[partner] = 1;
            }
        }

        // fullPages is the number of full pages. Each open entry wins a free cell with odds
        // (bracketsCompleted + 1) / fullPages, capped at certain.
        int fullPages = roundCount / roundsPerBracket;
        for (int i = 0; i < entrantCount; i++) {
            if (entrantCharacters[i] == -1) {
                int character = -1;
                int freeCount = 0;
                // The pool is characterTaken[12..19] when counters[0] >= 2, otherwise
                // characterTaken[0..9]. The first pass counts the free cells and the second pass
                // takes the pick-th one, so every free cell is equally likely.
                for (int j = 0; j < (counters[0] >= 2 ? 8 : 10); j++) {
                    if (characterTaken[j + (counters[0] >= 2 ? 12 : 0)] == 0) {
                        freeCount += 1;
                    }
                }
                if (freeCount != 0) {
                    int pick = randomRange(0, freeCount - 1);
                    int freeIndex = 0;
                    for (int j = 0; j < (counters[0] >= 2 ? 8 : 10); j++) {
                        if (characterTaken[j + (counters[0] >= 2 ? 12 : 0)] == 0) {
                            if (freeIndex == pick) {
                                character = j + (counters[0] >= 2 ? 12 : 0);
                                break;
                            }
                            freeIndex++;
                        }
                    }
                }
                boolean conflict = (character != -1)
                        && randomRange(1, fullPages) <= bracketsCompleted + 1;
                // A taken free cell is marked used and its entrantNames stay -1. Otherwise the cell
                // is left unmarked, so a later entry can draw it again.
                if (conflict) {
                    characterTaken[character] = 1;
                } else {
                    if (character == -1) {
                        character = randomRange(counters[0] >= 2 ? 12 : 0,
                                (counters[0] >= 2 ? 20 : 10) - 1);
                    }
                    int prefixIndex;
                    int suffixIndex;
                    boolean unique;
                    // Draws name-part indices until the (prefixIndex, suffixIndex) combination does
                    // not already appear in any row of entrantNames.
                    do {
                        prefixIndex = randomRange(0, namePrefixes.length - 1);
                        suffixIndex = randomRange(0, nameSuffixes.length - 1);
                        unique = true;
                        for (int j = 0; j < entrantNames.length; j++) {
                            if (entrantNames[j][0] == prefixIndex && entrantNames[j][1] == suffixIndex) {
                                unique = false;
                                break;
                            }
                        }
                    } while (!unique);
                    entrantNames[i][0] = (byte) prefixIndex;
                    entrantNames[i][1] = (byte) suffixIndex;
                }
                entrantCharacters[i] = character;
            }
        }
    }

    private static int computeScore(int character, boolean scaled) {
        int value = 0;
        // The entry just past the pool size, 21 or 11, always scores a fixed 100.
        if (character == (counters[0] >= 2 ? 20 : 10) + 1) {
            return 100;
        }
        // Adds the first five bytes of both data rows for character. With scaled set, a sum of 150
        // becomes 150 * 66 / 100 = 99, truncated.
        for (int i = 0; i < 5; i++) {
            value += characterStats[character][i];
            value += characterBonusStats[character][i];
        }
        if (scaled) {
            value = value * 66 / 100;
        }
        return value;
    }

    private static int pairedIndex(int n) {
        // Pairs neighbours 0-1, 2-3 and so on, so 4 maps to 5 and 5 maps to 4.
        if ((n & 1) == 0) {
            return n + 1;
        }
        return n - 1;
    }

    static boolean isLastRound() {
        // True only on the final step, and only when gameMode is 6 or actionTaken is set.
        return (gameMode == 6 || actionTaken)
                && roundsWon == roundCount - 1;
    }

    static void drawKeypad(int centerX, int centerY, int style,
                           int highlightFrame, int offsetTop,
                           int offsetMiddle, int offsetBottom,
                           boolean drawCenter, boolean sidesOnly) {
        boolean arrowKeys = commandStack[stackPointer] == 40;
        TextPainter labelFont = style == 2 ? smallFont : fontRegular;
        // Key spacing is 14 for style 0, 16 for style 1 and 8 for style 2. The outer rows are
        // pulled 2 pixels toward the centre before the per-row offsets are added.
        int step = (style == 2 ? 8 : 16) + (style == 0 ? -2 : 0);
        int radius = style == 2 ? 5 : 6;
        int[] xs = {centerX - step, centerX, centerX + step};
        int[] ys = {centerY - step + 2 + offsetTop, centerY + offsetMiddle,
                centerY + step - 2 + offsetBottom};
        screenGraphics.setColor(16442918);
        // Key i + 1 sits at column i % 3 and row i / 3. Key 5 is drawn only with drawCenter, and
        // sidesOnly limits drawing to keys 4 and 6.
        for (int i = 0; i < 9; i++) {
            if ((i + 1 != 5 || drawCenter)
                    && (!sidesOnly || i + 1 == 4 || i + 1 == 6)) {
                if (style == 0 && arrowKeys) {
                    // sprite frames 22.. hold the key images, skipping the center key
                    int frame = 22 + (i >= 4 ? i - 1 : i);
                    if (highlightFrame != -1 && frame == highlightFrame) {
                        spriteSheet.setPalette(1);
                    }
                    spriteSheet.drawAnimFrame(screenGraphics, frame, 0,
                            xs[i % 3], ys[i / 3]);
                    spriteSheet.setPalette(0);
                } else if (style == 1) {
                    screenGraphics.fillArc(xs[i % 3] - radius,
                            ys[i / 3] - radius, radius << 1, radius << 1,
                            0, 360);
                }
                labelFont.drawString(screenGraphics, String.valueOf(i + 1),
                        xs[i % 3], ys[i / 3], 3);
            }
        }
    }

    private static void pushState(int newState) {
        clearKeyState();
        needsRedraw = true;
        // The stack stops one below the array length. When it is full, the current screen is not
        // saved but the new screen is still shown.
        if (historyDepth < historySelections.length - 1) {
            historyScreens[historyDepth] = screenId;
            historySelections[historyDepth] = selectedItem;
            historyScrolls[historyDepth] = scrollIndex;
            historyDepth++;
        }
        showMenuPage(newState);
    }

    private static void popState() {
        needsRedraw = true;
        clearKeyState();
        if (historyDepth > 0) {
            historyDepth--;
            screenId = historyScreens[historyDepth];
            // showMenuPage zeroes selectedItem and scrollIndex, so the saved values must be
            // restored after it. With an empty history the screen stays put, but the chosen slots,
            // count and cursor direction are still cleared.
            showMenuPage(historyScreens[historyDepth]);
            selectedItem = historySelections[historyDepth];
            scrollIndex = historyScrolls[historyDepth];
        }
        clearSlots(-1, chosenSlots);
        selectedIndex = 0;
        menuCount = 0;
    }

    private static void resetStack() {
        // Leaves no screen shown (id -1, null items) and empties the history without touching the
        // stored entries.
        selectedItem = 0;
        scrollIndex = 0;
        menuItemIds = null;
        screenId = -1;
        historyDepth = 0;
    }

    private static void resetToMenu(int regSave) {
        clearKeyState();
        // Jumps to page 1 and drops the history. Unlike pushState and popState, it does not set
        // menuChanged.
        showMenuPage(1);
        historyDepth = 0;
    }

    private static int[] getMenuItems(int pageId) {
        int[] items = null;
        // Some ids share one array: 4 and 22, 7 and 10, 23 and 50. Ids 26, 27 and any unlisted id
        // return null.
        switch (pageId) {
            case 0:
                items = page0Items;
                break;
            case 1:
                if (Config.useAlternateMainMenu()) {
                    items = page1AltItems;
                    break;
                }
                items = page1Items;
                break;
            case 2:
                items = page2Items;
                break;
            case 3:
                items = page3Items;
                break;
            case 4:
                items = page4Items;
                break;
            case 5:
                items = page5Items;
                break;
            case 6:
                items = page6Items;
                break;
            case 7:
                items = page7Items;
                break;
            case 10:
                items = page7Items;
                break;
            case 11:
                items = page11Items;
                break;
            case 12:
                items = page12Items;
                break;
            case 13:
                items = page13Items;
                break;
            case 14:
                items = page14Items;
                break;
            case 15:
                items = page15Items;
                break;
            case 16:
                items = page16Items;
                break;
            case 17:
                items = page17Items;
                break;
            case 18:
                items = page18Items;
                break;
            case 19:
                items = page19Items;
                break;
            case 20:
                items = page20Items;
                break;
            case 21:
                items = page21Items;
                break;
            case 22:
                items = page4Items;
                break;
            case 23:
                items = page23Items;
                break;
            case 24:
                items = page24Items;
                break;
            case 25:
                items = page25Items;
                break;
            case 26:
                items = null;
                break;
            case 27:
                items = null;
                break;
            case 28:
                items = page28Items;
                break;
            case 29:
                items = page29Items;
                break;
            case 30:
                items = page30Items;
                break;
            case 31:
                items = page31Items;
                break;
            case 32:
                items = page32Items;
                break;
            case 34:
                items = page34Items;
                break;
            case 35:
                items = page35Items;
                break;
            case 40:
                items = page40Items;
                break;
            case 50:
                items = page23Items;
                break;
            case 60:
                items = page60Items;
                break;
            case 62:
                items = page62Items;
                break;
            case 100:
                items = page100Items;
                break;
            default:
                break;
        }
        return items;
    }

    private static void showMenuPage(int pageId) {
        // Every page change starts at the first item and the top of the list. Entering page 1 also
        // resets actionTimer and the hue range and step.
        selectedItem = 0;
        scrollIndex = 0;
        screenId = pageId;
        menuItemIds = getMenuItems(pageId);
        if (pageId == 1) {
            actionTimer = -1;
            popupX = -65;
            popupY = 91;
            popupFrames = 84;
        }
    }
    /*
     * Draws and drives a family of menu screens on a 128x128 canvas, chosen by the static screenId.
     * paintScreen picks each screen's drawing path and handleInput reads keyMask bits to move the
     * selection, cycle option values in flags, or change screens through the state and value
     * stacks. Both methods share static state: selectedItem, scrollIndex, menuItemIds, needsRedraw,
     * actionTimer and pageOffset. needsRedraw selects a full repaint of background and rows; when
     * it is clear, only changing parts are redrawn. Every temporary narrowing of the clip on
     * screenGraphics is followed by a reset to the full 128x128 area so later drawing is not cut.
     */
    /**
     * Every field here is static, so all screen methods read and write one shared set of values no
     * matter which instance is on screen.
     */

    /**
     * Dispatches drawing on screenId; screens 1 and 50 are drawn inline, the others by helper
     * methods. Screen 1 depends on handleInput having kept scrollIndex so that scrollIndex + 3
     * stays inside menuItemIds whenever four or more items exist.
     */
    private static void paintScreen() {
        switch (screenId) {
            case 1:
            case 50:
            {
                Graphics graphics = screenGraphics;
                // Screen 50 shows only a confirmation message built from the string of the first
                // menu item.
                if (screenId == 50) {
                    String exitText = getString(0, menuItemIds[0]);
                    drawTitleMessage(null, 14, 13);
                    drawCenteredText(exitText, -1, -1, -1, -1);
                } else {
                    // Background, banner and title images are repainted only on a full redraw;
                    // otherwise the rows are drawn over what is already there.
                    if (needsRedraw) {
                        drawTitleMessage(null, -1, 11);
                        banner.drawFrame(screenGraphics, 5, 0, 11, 0);
                        menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);

                        banner.drawFrame(screenGraphics, 1, 0, 73, 0);
                        banner.drawFrame(screenGraphics, 6, 0, 0, 0);
                    }

                    fontSmall.setPalette(0);
                    fontSmall.paintString(screenGraphics, getString(0, 94).toUpperCase(), 37, 4, 0);
                    screenGraphics.setClip(0, 0, 128, 128);
                    // at most four rows are visible at once
                    int visibleCount = 4 < menuItemIds.length ? 4 : menuItemIds.length;
                    int i = 0;
                    while (i < visibleCount) {
                        int rowY = 39 + i * 13;
                        int strWidth;
                        boolean clipped = false;
                        // Rows share a minimum text width: a 20 px string counts as 24, a 28 px
                        // one as 32, and 40 px stays 40.
                        strWidth = fontRegular.stringWidth(getString(1, menuItemIds[i + scrollIndex]));
                        if (strWidth < 24) {
                            strWidth = 24;
                        } else if (strWidth < 32) {
                            strWidth = 32;
                        }

                        // Rows step right by 8 px each, forming a diagonal: row 0 starts at x 30,
                        // row 3 at x 54.
                        int textX = 30 - i * -8;
                        // Text that would pass the right edge is cut: at x 54 a 80 px string gives
                        // 134 > 128, so the width becomes 74 and the row is drawn through
                        // drawLabel inside a clip.
                        if (textX + strWidth > 128) {
                            strWidth = 128 - textX;
                            clipped = true;
                        }

                        // selectedItem is compared with the absolute index i + scrollIndex, so the
                        // highlight follows the item while the list scrolls.
                        if (selectedItem == i + scrollIndex) {
                            if (actionTimer > 0) {
                                // While actionTimer counts down, the selected row uses a mirrored
                                // image whose source offset depends on the remaining timer value.
                                banner.drawAnimFrame(screenGraphics, 11, banner.getFrameCount(11) - actionTimer - 1, 20, rowY);
                                fontSmall.setPalette(1);
                            } else {
                                banner.drawFrame(screenGraphics, 3, 20 - i * -8, rowY, 0);
                                fontSmall.setPalette(2);
                            }

                            fontSmall.setPalette(2);
                            // Item 299 is drawn with fontRegular in style 5 and the font is set
                            // back to style 1 afterwards, so later text using fontRegular is not
                            // affected.
                            if (menuItemIds[i + scrollIndex] == 299) {
                                fontRegular.setPalette(5);
                                if (clipped) {
                                    // The clip is narrowed to the text box for the cut label and
                                    // restored to the full screen before the next row draws.
                                    screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                    drawLabel(fontRegular, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                    screenGraphics.setClip(0, 0, 128, 128);
                                } else {
                                    fontRegular.drawString(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                                }

                                fontRegular.setPalette(1);
                            } else if (clipped) {
                                screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                drawLabel(smallFont, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                screenGraphics.setClip(0, 0, 128, 128);
                            } else {
                                fontSmall.drawString(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                            }
                        } else {
                            banner.drawFrame(screenGraphics, 2, 20 - i * -8, rowY, 0);
                            fontSmall.setPalette(1);
                            if (menuItemIds[i + scrollIndex] == 299) {
                                fontRegular.setPalette(5);
                                if (clipped) {
                                    screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                    drawLabel(fontRegular, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                    screenGraphics.setClip(0, 0, 128, 128);
                                } else {
                                    fontRegular.drawString(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                                }

                                fontRegular.setPalette(1);
                            } else if (clipped) {
                                screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                drawLabel(smallFont, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                screenGraphics.setClip(0, 0, 128, 128);
                            } else {
                                fontSmall.drawString(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                            }
                        }

                        // The position of item 299 is kept only when it falls in one of the four
                        // visible rows, for the blink overlay drawn after the loop.
                        if (menuItemIds[i + scrollIndex] == 299) {
                            specialItemIndex = i;
                            specialItemX = 5 - i * -8;
                            specialItemY = rowY + 3;
                        }

                        ++i;
                    }

                    needsRedraw = false;
                    // The icon area of item 299 is repainted each frame, then the icon is drawn
                    // only when paintCounter % 7 is below 5, so it shows for 5 frames out of
                    // every 7.
                    if (exitRequested) {
                        if (menuItemIds[specialItemIndex + scrollIndex] == 299) {
                            screenGraphics.setClip(specialItemX - 4, specialItemY, 18, 8);
                            drawTitleMessage(null, -1, 11);
                            banner.drawFrame(screenGraphics, 1, 0, 73, 0);
                            screenGraphics.setClip(0, 0, 128, 128);
                            if (paintCounter % 7 < 5) {
                                banner.drawFrame(screenGraphics, 84, specialItemX - 4, specialItemY, 0);
                            }
                        }
                    }

                    // The popup panel is drawn every frame while popupFrames is not negative and
                    // shows two lines from GameState values and strings 232, 234 and 235 onward.
                    if (popupFrames >= 0) {
                        fillColorRect(screenGraphics, 1613039, popupX, popupY, 65, 8);
                        fillColorRect(screenGraphics, 5486335, popupX, popupY + 8, 65, 9);
                        smallFont.setPalette(0);
                        smallFont.drawString(screenGraphics, new StringBuffer().append("").append(GameState.score).append(" ").append(getString(0, 232)).toString(), popupX + 32, popupY + 1, 17);
                        String levelText = new StringBuffer().append(getString(0, 234)).append(getString(0, 235 + GameState.getLevel())).toString();
                        smallFont.drawString(screenGraphics, levelText, popupX + 1, popupY + 9, 20);
                        // The panel slides in 2 px per frame and stops at 0: from -5 it goes -3,
                        // -1, then 1 is clamped to 0.
                        if (popupX < 0) {
                            popupX += 2;
                            if (popupX > 0) {
                                popupX = 0;
                            }
                        }

                        // On the last panel frame a full redraw is requested, so the next paint
                        // covers the panel with the background.
                        if (popupFrames == 0) {
                            needsRedraw = true;
                        }

                        --popupFrames;
                    }

                    menuFont.setPalette(0);
                    // Scroll arrows are drawn only when more items exist than the four visible
                    // rows, each over a small repainted background patch.
                    if (menuItemIds.length > 4) {
                        screenGraphics.setClip(72, 31, 9, 8);
                        drawTitleMessage(null, -1, 11);
                        upArrow.playAt(72, 31);
                        screenGraphics.setClip(72, 94, 9, 8);
                        drawTitleMessage(null, -1, 11);
                        downArrow.playAt(72, 94);
                    }

                    // The footer strip is repainted every frame because its text depends on
                    // selectedItem and the animation state.
                    screenGraphics.setClip(0, 106, 128, 11);
                    drawTitleMessage(null, -1, 11);
                    fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                    boolean audioEnabled = false;
                    if (selectedItem >= 3 && !MessageBox.isAnimationDone()) {
                        audioEnabled = true;
                    }

                    // Footer string index is 305 + selectedItem plus 1 when audioEnabled, with
                    // items 0 and 1 swapped: item 0 gives 306, item 1 gives 305, item 3 with the
                    // animation not done gives 309.
                    int selectionIndex = 305 + selectedItem + (audioEnabled ? 1 : 0);
                    if (selectedItem == 0) {
                        selectionIndex = 306 + (audioEnabled ? 1 : 0);
                    } else if (selectedItem == 1) {
                        selectionIndex = 305 + (audioEnabled ? 1 : 0);
                    }

                    drawLabel(smallFont, getString(1, selectionIndex), 128, 109, 0, 4);
                    screenGraphics.setClip(0, 0, 128, 128);
                }
                break;
            }
            case 2:
                paintOptionList();
                break;
            case 4:
                drawTitleMessage(getString(0, 4), 10, 11);
                drawMenuRows(0, 52, 0);
                break;
            case 5:
            case 6:
            {
                // Screens 5 and 6 share a layout and differ only in title string 17 or 24; rows
                // start at y 44 and are 13 px apart.
                drawTitleMessage(getString(1, screenId == 5 ? 17 : 24), 10, 11);
                int rowY = 44;
                int index = 0;
                while (index < menuItemIds.length) {
                    int item = menuItemIds[index];
                    boolean selected = selectedItem == index;
                    drawMenuItem(item, null, 0, rowY, 117, -1, -1, selected, true);
                    rowY += 13;
                    ++index;
                }

                fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                break;
            }
            case 11:
            case 60:
            case 61:
                drawScreenPanel();
                break;
            case 26:
                drawHelpPage();
                break;
            case 27:
                drawInfoScreen();
                break;
            case 62:
            {
                // Screen 62 adds the level line at the lower left and the GameState.score
                // amount with string 232 at the lower right.
                drawTitleMessage(getString(1, 14), 10, 11);
                drawMenuRows(0, 50, 0);
                banner.drawFrame(screenGraphics, 90, 0, 103, 0);
                String levelText = new StringBuffer().append(getString(0, 234)).append(getString(0, 235 + GameState.getLevel())).toString();
                smallFont.drawString(screenGraphics, levelText, 5, 105, 20);
                String moneyStr = new StringBuffer().append("").append(GameState.score).append(" ").append(getString(0, 232)).toString();
                smallFont.drawString(screenGraphics, moneyStr, 123, 105, 24);
                break;
            }
            case 63:
                paintRecordsScreen();
                break;
            case 64:
                drawStatsScreen();
                break;
            default:
                break;
        }

    }

    /**
     * Applies keyMask to the current screen. In each branch the masks are tested in a fixed order
     * and only the first match acts, so two keys at once cause a single action.
     */
    private static void handleInput() {
        switch (screenId) {
            case 1:
            case 50:
                // The pending value is consumed once here, before any key handling for screens 1
                // and 50.
                if (pendingValue != -1) {
                    flags[4] = pendingValue;
                    pendingValue = -1;
                }

                if (screenId == 50) {
                    // On screen 50 mask 131072 returns through popState and mask 262144 ends the
                    // application; other keys do nothing.
                    if ((keyMask & 131072) != 0) {
                        popState();
                    } else if ((keyMask & 262144) != 0) {
                        GloftRG09.quit();
                    }
                } else if (actionTimer < 0) {
                    // Moving back from the first item wraps to the last one and shows the last
                    // page: with 6 items, scrollIndex becomes 6 - 4 = 2 and selectedItem 5.
                    if ((keyMask & 16388) != 0) {
                        --selectedItem;
                        int visibleCount = 4 < menuItemIds.length ? 4 : menuItemIds.length;
                        if (selectedItem < 0) {
                            scrollIndex = menuItemIds.length - visibleCount;
                            selectedItem = menuItemIds.length - 1;
                        } else if (selectedItem < scrollIndex) {
                            --scrollIndex;
                        }

                        resetMenuOffset(0);
                    } else if ((keyMask & 33024) != 0) {
                        // Moving forward past the last item wraps to the top; otherwise the list
                        // scrolls once the selection passes the fourth row, e.g. scrollIndex 0 and
                        // selectedItem 4 give scrollIndex 1.
                        ++selectedItem;
                        if (selectedItem > menuItemIds.length - 1) {
                            selectedItem = 0;
                            scrollIndex = 0;
                        } else if (selectedItem >= scrollIndex + 4) {
                            ++scrollIndex;
                        }

                        resetMenuOffset(0);
                    } else if ((keyMask & 327712) != 0) {
                        // Confirming only sets actionTimer to 0, so the selected item runs on the
                        // next input call rather than this one.
                        actionTimer = 0;
                    }
                } else if (actionTimer == 0) {
                    // The chosen item id is stored in gameMode; the save-slot screens later
                    // test it for 6 to pick records 6 and 7 over 3, 4 and 5.
                    gameMode = menuItemIds[selectedItem];
                    switch (menuItemIds[selectedItem]) {
                        case 4:
                        case 8:
                            loadState();
                            // Both picks use the same range, chosen by counters[0]; initState runs
                            // only after opponentCharacter holds a value different from
                            // playerCharacter.
                            playerCharacter = randomRange(counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 20 : 10) - 1);

                            // pick a second value that differs from the first
                            do {
                                opponentCharacter = randomRange(counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 20 : 10) - 1);
                            } while (opponentCharacter == playerCharacter);

                            initState();
                            break;
                        case 5:
                            createSprites();
                            pushState(7);
                            pushValue(51);
                            break;
                        case 6:
                            backButton = newSprite();
                            pushState(11);
                            pushValue(53);
                            break;
                        case 7:
                            pushState(11);
                            pushValue(20);
                            break;
                        case 9:
                            pushValue(30);
                            break;
                        case 10:
                            pushState(12);
                            pushValue(10);
                            break;
                        case 11:
                            createSprites();
                            pushState(2);
                            pushValue(8);
                            break;
                        case 12:
                            pushState(4);
                            break;
                        case 13:
                            pushValue(9);
                            break;
                        case 14:
                            pushState(62);
                            break;
                        case 15:
                            pushState(50);
                            return;
                        case 299:
                            // Only this case sets actionTimer back to -1 here; the other cases
                            // leave it at 0.
                            replaceStackTop(58);
                            actionTimer = -1;
                            break;
                        default:
                            return;
                    }
                } else {
                    // Positive actionTimer counts down one per call and forces a full redraw each
                    // step.
                    --actionTimer;
                    needsRedraw = true;
                }
                return;
            case 2:
                // On screen 2 the selection is clamped instead of wrapping.
                if ((keyMask & 16388) != 0) {
                    --selectedItem;
                    if (selectedItem < 0) {
                        selectedItem = 0;
                    }

                    resetMenuOffset(0);
                } else if ((keyMask & 33024) != 0) {
                    ++selectedItem;
                    if (selectedItem >= menuItemIds.length - 1) {
                        selectedItem = menuItemIds.length - 1;
                    }

                    resetMenuOffset(0);
                } else if ((keyMask & 4112) != 0) {
                    // Only rows 0 and 1 hold cyclic values; stepping below 0 wraps to the last
                    // entry of that row's optionValueTexts, so with 3 entries 0 becomes 2.
                    if (selectedItem <= 1) {
                        int value = flags[optionFlagIndices[selectedItem]];
                        --value;
                        if (value < 0) {
                            flags[optionFlagIndices[selectedItem]] = optionValueTexts[selectedItem].length - 1;
                        } else {
                            flags[optionFlagIndices[selectedItem]] = value;
                        }

                        // Row 0 also drives sound: value 0 starts sound 2, any other value stops
                        // the current sound.
                        if (selectedItem == 0) {
                            if (flags[0] == 0) {
                                playSound(2, false);
                            } else {
                                stopCurrentSound();
                            }
                        }

                        // Every value change is passed to syncRecord(true, 2) right away, not only
                        // when leaving the screen.
                        syncRecord(true, 2);
                    }
                } else if ((keyMask & 8256) != 0) {
                    // Stepping past the last entry wraps to 0: with 3 entries, 2 becomes 0.
                    if (selectedItem <= 1) {
                        int value = flags[optionFlagIndices[selectedItem]];
                        ++value;
                        if (value >= optionValueTexts[selectedItem].length) {
                            flags[optionFlagIndices[selectedItem]] = 0;
                        } else {
                            flags[optionFlagIndices[selectedItem]] = value;
                        }

                        if (selectedItem == 0) {
                            if (flags[0] == 0) {
                                playSound(2, false);
                            } else {
                                stopCurrentSound();
                            }
                        }

                        syncRecord(true, 2);
                    }
                } else if ((keyMask & 65568) == 0 && (keyMask & 262144) == 0) {
                    if ((keyMask & 131072) != 0) {
                        // Leaving calls syncRecord and GameState.flushDirty before popping both
                        // the state and the value stack.
                        syncRecord(true, 2);
                        GameState.flushDirty();
                        popState();
                        popValue();
                    }
                } else {
                    // Only item ids 12 and 13 do anything when activated from this list.
                    switch (menuItemIds[selectedItem]) {
                        case 12:
                            pushState(4);
                            break;
                        case 13:
                            pushValue(9);
                            break;
                        default:
                            break;
                    }
                }

                return;
            case 4:
            case 26:
            case 27:
                handleMenuRowsInput();
                return;
            case 5:
            case 6:
                // On screen 6 the upper bound is PlayerData.maxLevel rather than the list length.
                if ((keyMask & 16388) != 0) {
                    --selectedItem;
                    if (selectedItem < 0) {
                        selectedItem = 0;
                        return;
                    }
                } else if ((keyMask & 33024) != 0) {
                    ++selectedItem;
                    if (screenId == 5) {
                        if (selectedItem >= menuItemIds.length - 1) {
                            selectedItem = menuItemIds.length - 1;
                            return;
                        }
                    } else if (screenId == 6 && selectedItem >= PlayerData.maxLevel) {
                        selectedItem = PlayerData.maxLevel;
                        return;
                    }
                } else if ((keyMask & 327712) != 0) {
                    if (screenId == 5) {
                        // Screen 5 maps the row through page5Items and passes the entry minus 18 as
                        // a byte, so entry 20 becomes index 2.
                        int entry = page5Items[selectedItem];
                        PlayerData.selectDrill((byte) (entry - 18));
                        pushState(6);
                        pushValue(31);
                        return;
                    } else if (screenId == 6) {
                        PlayerData.setDrillLevel((byte) selectedItem);
                        pushValue(43);
                        stopCurrentSound();
                        return;
                    }
                } else if ((keyMask & 131072) != 0) {
                    popState();
                    popValue();
                    return;
                }
                break;
            case 11:
            case 60:
            case 61:
            {
                // gameMode == 6 selects record 6 and its partner 7; otherwise record 3 with
                // partners 4 and 5.
                boolean campaign = gameMode == 6;
                int rms = campaign ? 6 : 3;
                // Screen 61 toggles counters[0] between 0 and 2 on the masks 4112 and 8256; any
                // value of 2 or more goes to 0.
                if (screenId == 61) {
                    if ((keyMask & 4112) == 0 && (keyMask & 8256) == 0) {
                        if ((keyMask & 131072) != 0) {
                            popState();
                        } else if ((keyMask & 327712) != 0) {
                            // The tour shown is the one confirmed: a doubles value left by the
                            // exhibition (1 or 3) would start a doubles bracket.
                            counters[0] = counters[0] >= 2 ? 2 : 0;
                            pushState(60);
                        }
                    } else if (counters[0] >= 2) {
                        counters[0] = 0;
                    } else {
                        counters[0] = 2;
                    }
                } else if (screenId == 60) {
                    if ((keyMask & 131072) != 0) {
                        popState();
                    } else if ((keyMask & 327712) != 0) {
                        // Confirmed reset clears the main record and its partners, then pops back;
                        // the record-6 path pops a second state and starts screen 9 with value 54.
                        savedGameExists = false;
                        resetRecord(rms);
                        if (rms == 3) {
                            resetRecord(4);
                            resetRecord(5);
                        } else {
                            resetRecord(7);
                        }

                        popState();
                        if (rms != 3) {
                            popState();
                            loadCharacterSheet();
                            backButton = newSprite();
                            pushState(9);
                            pushValue(54);
                        } else {
                            actionTaken = true;
                            allowInput = false;
                            menuSoundPending = true;
                            pushValue(21);
                            pushState(36);
                        }
                    }
                } else if ((keyMask & 16388) != 0) {
                    --selectedItem;
                    if (selectedItem < 0) {
                        selectedItem = 0;
                    }
                } else if ((keyMask & 33024) != 0) {
                    ++selectedItem;
                    if (selectedItem >= menuItemIds.length - 1) {
                        selectedItem = menuItemIds.length - 1;
                    }
                } else if ((keyMask & 327712) != 0) {
                    // The first row either opens screen 61 with the row matching counters[0]
                    // preselected, or for record 3 asks for confirmation on screen 60 only when
                    // savedGameExists is set.
                    if (selectedItem == 0) {
                        if (rms != 3) {
                            pushState(61);
                            selectedItem = counters[0] >= 2 ? 1 : 0;
                        } else if (savedGameExists) {
                            pushState(60);
                        } else {
                            actionTaken = true;
                            menuSoundPending = true;
                            pushValue(21);
                            pushState(36);
                        }
                    } else if (savedGameExists) {
                        if (rms == 3) {
                            actionTaken = true;
                            allowInput = false;
                            menuSoundPending = true;
                            playerCharacter = (counters[0] >= 2 ? 20 : 10) + 1;
                            if (hasRecord(4)) {
                                syncRecord(false, 4);
                                sortCardsByX();
                                placeProfileCard();
                                openTournament(false);
                            } else {
                                replaceStackTop(99);
                            }
                        } else {
                            showBracket(false);
                        }
                    }
                } else if ((keyMask & 131072) != 0) {
                    // Backing out resets session and slots before popping both stacks.
                    resetSession();
                    initSlots();
                    popState();
                    popValue();
                }
                return;
            }
            case 62:
                handleMenuRowsInput();
                return;
            case 63:
                // Screen 63 shows two rows: the selection stays in 0..1 and moving past an edge
                // pages instead. With 5 entries the offset stops at 3, since 3 + 1 is not below 4.
                if ((keyMask & 16388) != 0) {
                    --selectedItem;
                    if (selectedItem < 0) {
                        selectedItem = 0;
                        if (pageOffset > 0) {
                            --pageOffset;
                        }
                    }
                } else if ((keyMask & 33024) != 0) {
                    ++selectedItem;
                    if (selectedItem > 1) {
                        selectedItem = 1;
                        if (pageOffset + selectedItem < GameState.getItemCount() - 1) {
                            ++pageOffset;
                        }
                    }
                }

                // Horizontal keys are handled only when no vertical key is set, so a vertical move
                // never also changes optionScroll.
                if ((keyMask & 16388) == 0 && (keyMask & 33024) == 0) {
                    if ((keyMask & 4112) != 0) {
                        --optionScroll;
                        if (optionScroll < 0) {
                            optionScroll = 0;
                        }
                    } else if ((keyMask & 8256) != 0) {
                        ++optionScroll;
                        if (optionScroll > optionCount - 1) {
                            optionScroll = optionCount - 1;
                        }
                    }
                } else if (pageOffset + selectedItem != lastSelectedKey) {
                    // a different entry is selected: reset its detail view
                    optionScroll = 0;
                    optionCount = 0;
                    listItems = null;
                    // The absolute index is stored, so paging by one while the selection stays on
                    // the edge row still counts as a new entry.
                    lastSelectedKey = pageOffset + selectedItem;
                }

                if ((keyMask & 131072) != 0) {
                    popState();
                }
                return;
            case 64:
                // Screen 64 shows three rows and pages until pageOffset + 2 reaches 14: from
                // offset 11 it reaches 12 and stops, so index 14 is the last one reachable.
                if ((keyMask & 16388) != 0) {
                    --selectedItem;
                    if (selectedItem < 0) {
                        selectedItem = 0;
                        if (pageOffset > 0) {
                            --pageOffset;
                        }
                    }
                } else if ((keyMask & 33024) != 0) {
                    ++selectedItem;
                    if (selectedItem > 2) {
                        selectedItem = 2;
                        if (pageOffset + selectedItem < 14) {
                            ++pageOffset;
                        }
                    }
                }

                if ((keyMask & 131072) != 0) {
                    popState();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws screen 2. Each row's value comes from flags through optionFlagIndices, so menuItemIds
     * must not be longer than optionFlagIndices.
     */
    private static void paintOptionList() {
        if (needsRedraw) {
            // The third argument to drawTitleMessage is 11 only while selectedItem is 2 or more,
            // and -1 otherwise.
            drawTitleMessage(null, 10, selectedItem >= 2 ? 11 : -1);
            banner.drawFrame(screenGraphics, 5, 0, 11, 0);
            menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
            menuFont.drawFrame(screenGraphics, 26, 0, 0, 0);
            fontSmall.setPalette(0);
            fontSmall.paintString(screenGraphics, getString(1, 11).toUpperCase(), 64, 4, 17);
        }

        int rowY = 34;
        int index = 0;
        while (index < menuItemIds.length) {
            // only the selected row is redrawn unless a full redraw is pending
            if (needsRedraw || selectedItem == index) {
                int value = flags[optionFlagIndices[index]];
                // Rows without a optionValueTexts entry get a null list and show only their label;
                // arrows are hidden when indexOfValue returns 0 or more for the row.
                drawMenuItem(menuItemIds[index], index < optionValueTexts.length ? optionValueTexts[index] : null, 0, rowY, 117, 0, value, selectedItem == index, indexOfValue(null, index) >= 0);
            }

            rowY += 13;
            ++index;
        }

        needsRedraw = false;
        fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
        // The footer strip and string 310 are repainted every call, even when only the selected
        // row changed.
        drawLabel(smallFont, getString(1, 310), 128, 109, 0, 4);
    }

    /**
     * Draws one 13 px row: a background image, a highlight overlay when selected, the label string
     * at col + 2, and when optionList is given, the entry optIdx of it right-aligned in a box with
     * optional arrows.
     */
    private static void drawMenuItem(int itemId, String[] optionList, int col, int rowY, int width, int itemIdx, int optIdx, boolean highlighted, boolean hideArrows) {
        int subRowY = rowY;
        banner.drawFrame(screenGraphics, 88, 0, subRowY - 1, 0);
        if (highlighted) {
            banner.drawFrame(screenGraphics, 89, 0, subRowY - 1, 0);
        }

        TextPainter labelFont;
        (labelFont = smallFont).setPalette(0);
        String label;
        if ((label = getString(1, itemId)) != null) {
            labelFont.setPalette(0);
            int textX = col + 2;
            labelFont.drawString(screenGraphics, label, textX, rowY + 1 + 1, 20);
        }

        if (optionList != null) {
            int arrowWidth = spriteSheet.getFrameWidth(47);
            // The value text is limited to 57 px; a wider string is flagged and drawn cut through
            // a clip.
            int optionWidth = smallFont.stringWidth(optionList[optIdx]);
            boolean clipped = false;
            if (optionWidth > 57) {
                optionWidth = 57;
                clipped = true;
            }

            // The box is 4 px wider than the text and ends at x 121: 40 px of text gives a 44 px
            // box from x 77.
            int bgWidth = optionWidth + 4;
            if (!hideArrows) {
                drawSpritePair(leftButton, rightButton, 121 - bgWidth, rowY + 3, bgWidth, highlighted);
            }

            smallFont.setPalette(0);
            // The value text is anchored at the right, with the width of sprite 47 and 2 more
            // pixels kept free at the screen edge.
            int textX = 126 - arrowWidth - 2;
            if (clipped) {
                // The clip is narrowed to the value box while the cut text draws, then restored so
                // the next row is not clipped.
                screenGraphics.setClip(121 - bgWidth, rowY + 1 + 1, bgWidth, smallFont.getHeight());
                drawLabel(smallFont, optionList[optIdx].toUpperCase(), textX, rowY + 1 + 1, 0, 1);
                screenGraphics.setClip(0, 0, 128, 128);
            } else {
                smallFont.drawString(screenGraphics, optionList[optIdx].toUpperCase(), textX, rowY + 1 + 1, 24);
            }
        }

        menuFont.setPalette(0);
    }

    /**
     * Draws a list like the option screen, but values come from itemValues and names from
     * optionNames, every row is redrawn each call, and the footer shows the string of the selected
     * item's id.
     */
    private static void drawListScreen() {
        if (needsRedraw) {
            drawTitleMessage(getString(1, 138), 10, 9);
        }

        int rowY = 34;
        int i = 0;
        while (true) {
            // needsRedraw is cleared only after the last row is drawn, and the footer is painted
            // last so it sits above the rows.
            if (i >= menuItemIds.length) {
                needsRedraw = false;
                fillColorRectAt(screenGraphics, 9313799, 0, 106, 128, 11);
                drawLabel(smallFont, getString(1, menuItemIds[selectedItem]), 128, 109, 0, 4);
                break;
            }

            int value = itemValues[i];
            // itemSlots[i] is passed as the item index; the row's value selects the displayed
            // entry of optionNames[i].
            drawMenuItem(menuItemIds[i], i < optionChoices.length ? optionChoices[i] : null, 0, rowY, 117, itemSlots[i], value, selectedItem == i, indexOfValue(null, i) >= 0);
            rowY += 13;
            ++i;
        }
    }
    /*
     * Runs several static screens on a MIDP canvas: a picker where up to four cards are chosen from a
     * strip showing four at a time, a two-row list with locked entries, costs and a paged description,
     * a three-row stats list, and a scrolling text label. Every method shares the same static fields,
     * so handleKeys moves the cursor (selectedItem), the strip origin (scrollIndex), the slot being
     * filled (selectedIndex) and the chosen ids (chosenSlots), and the draw routines read them back.
     * drawSelectionScreen paints only while needsRedraw is true and clears it afterwards. When
     * counters[0] is 2 or more, card ids gain 12 and the pickable count drops from 10 to 8, with one
     * more when hasExtraSlot is set.
     */

    /**
     * Builds the picker's sprites and sets the dialog layer to frame 0 and marks the first four
     * slotSelections empty. The exhibition pushes picker state 52 after it; state 54 is its own
     * picker.
     */
    private static void initTeamSelect() {
        backButton = newSprite();
        enemySprite = newSprite();
        bulletSprite = newSprite();
        newSprite();
        characterSheet.applyColors(buildFrameImage(0), 0, null);
        for (int i = 0; i < 4; i++) {
            slotSelections[i] = -1;
        }
    }

    /**
     * Draws the picker for the slot at selectedIndex and stops once all four slots are filled; all
     * drawing is skipped unless needsRedraw is set.
     */
    private static void drawTeamSelect() {
        if (selectedIndex >= 4) {
            return;
        }
        // Turns the strip position into an absolute card id, e.g. counters[0] = 2 and selectedItem
        // = 3 give 15, while counters[0] = 1 leaves it at 3.
        int cardId = selectedItem + (counters[0] >= 2 ? 12 : 0);
        if (needsRedraw) {
            String title = "";
            // Picks the title text from the slot being filled; slot 1 depends on isActiveState,
            // and slots 2 and 3 share one string.
            switch (selectedIndex) {
                case 0:
                    title = getString(1, 32);
                    break;
                case 1:
                    title = isActiveState() ? getString(1, 33) : getString(1, 34);
                    break;
                case 2:
                case 3:
                    title = getString(1, 34);
                    break;
                default:
                    break;
            }
            drawTitleMessage(title, 10, 9);
            banner.drawFrame(screenGraphics, 90, 0, 28, 0);
            fillColorRect(screenGraphics, 11814724, 0, 38, 128, 25);
            fillColorRect(screenGraphics, 1336367, 0, 63, 128, 54);
            smallFont.setPalette(0);
            smallFont.drawString(screenGraphics, getString(1, 297).toUpperCase(), 64, 40, 17);
            smallFont.drawString(screenGraphics, getString(1, 298).toUpperCase(), 64, 47, 17);
            for (int i = 0; i < 6; i++) {
                String line = getString(1, i + 131);
                smallFont.drawString(screenGraphics, line, 64, 67 + i * 8, 17);
            }
            // Slots 1 and 3 show the card chosen for the slot before them (chosenSlots[0] or
            // chosenSlots[2]) beside the cursor card; slots 0 and 2 show only the cursor card.
            if (selectedIndex != 1 && selectedIndex != 3) {
                if (selectedIndex == 0 || selectedIndex == 2) {
                    drawStatBars(8, 68, characterStats[cardId], null);
                }
            } else {
                drawStatBars(8, 68, characterStats[chosenSlots[selectedIndex - 1]], null);
                drawStatBars(8, 68, null, characterStats[cardId]);
            }
        }
        int drawnCount = 0;
        if (needsRedraw) {
            // left and right info panels for every slot chosen so far
            for (int i = 0; i <= selectedIndex; i++) {
                // Slots 0 and 1 keep their panels only while selectedIndex is below 2; after that,
                // slots 2 and 3 reuse the same left (x 11) and right (x 118) places. An empty slot
                // shows cardId, so the panel for the slot being filled follows the cursor.
                if (i == 0 && selectedIndex < 2) {
                    backButton.sheet.setPalette(0);
                    drawPlayerInfo(chosenSlots[i] == -1 ? cardId : chosenSlots[i], 11, 28, false, false, true);
                } else if (i == 1 && selectedIndex < 2) {
                    enemySprite.sheet.setPalette(1);
                    drawPlayerInfo(chosenSlots[i] == -1 ? cardId : chosenSlots[i], 118, 28, false, true, true);
                } else if (i == 2) {
                    drawPlayerInfo(chosenSlots[i] == -1 ? cardId : chosenSlots[i], 11, 28, false, false, true);
                } else if (i == 3) {
                    drawPlayerInfo(chosenSlots[i] == -1 ? cardId : chosenSlots[i], 118, 28, false, true, true);
                }
            }
            spriteSheet.setPalette(1);
            // Cards that are neither chosen nor under the cursor are drawn in palette 1. The
            // chosen test uses absolute ids, while the cursor test uses strip positions.
            for (int i = 0; i < 4; i++) {
                if (!containsSlot(i + scrollIndex + (counters[0] >= 2 ? 12 : 0), chosenSlots) && selectedItem != i + scrollIndex) {
                    spriteSheet.drawFrame(screenGraphics, i + scrollIndex + (counters[0] >= 2 ? 12 : 0), 11 + i * 29, 12, 0);
                }
            }
            spriteSheet.setPalette(0);
            for (int i = 0; i < chosenSlots.length; i++) {
                // Converts a chosen absolute id back to a strip column, e.g. id 14 with the 12
                // offset and scrollIndex 1 gives row 1. Empty slots (-1) give a negative row and
                // are skipped, as are cards outside the four visible columns.
                int row = chosenSlots[i] - scrollIndex - (counters[0] >= 2 ? 12 : 0);
                if (row >= 0 && row < 4) {
                    // Slot 0, and also slot 1 when isActiveState is true, get marker frame 9 and
                    // the rest get frame 11. After the card, slot 0 is topped with frame 16 and
                    // every other slot with frame 17.
                    if (i != 0 && (!isActiveState() || i != 1)) {
                        arrowMarker.drawFrame(screenGraphics, 11, 10 + row * 29, 12, 0);
                    } else {
                        arrowMarker.drawFrame(screenGraphics, 9, 10 + row * 29, 12, 0);
                    }
                    spriteSheet.drawFrame(screenGraphics, chosenSlots[i], 11 + row * 29, 12, 0);
                    if (i == 0) {
                        arrowMarker.drawFrame(screenGraphics, 16, 10 + row * 29, 12, 0);
                    } else {
                        arrowMarker.drawFrame(screenGraphics, 17, 10 + row * 29, 12, 0);
                    }
                }
            }
            spriteSheet.drawFrame(screenGraphics, cardId, 11 + (selectedItem - scrollIndex) * 29, 12, 0);
            // Uses the same grouping as the markers above to choose between teamPickCursor and
            // opponentPickCursor for the cursor.
            if (selectedIndex != 0 && (selectedIndex != 1 || !isActiveState())) {
                opponentPickCursor.playAt(10 + (selectedItem - scrollIndex) * 29, 12);
            } else {
                teamPickCursor.playAt(10 + (selectedItem - scrollIndex) * 29, 12);
            }
            if (selectedItem > 0) {
                arrowMarker.drawFrame(screenGraphics, 6, 5, 30, 0);
            }
            // The right arrow is shown while the cursor is before the last position; with 10 cards
            // plus the extra slot the last position is 10.
            if (selectedItem < (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1) {
                arrowMarker.drawFrame(screenGraphics, 5, 122, 30, 0);
            }
            needsRedraw = false;
        }
    }

    /**
     * Draws a character's name, nationality icon, height, weight and style. alignRight flips dir to
     * -1 and the anchor from 20 to 24, so the stat lines sit 10 pixels outward from x (1 for x 11,
     * 128 for x 118) and the name sits 4 pixels inward. Rows 30, 40, 47 and 54 are fixed.
     */
    private static void drawPlayerInfo(int character, int x, int y, boolean ignoredFlag, boolean alignRight, boolean ignoredFlag2) {
        int baseX = x;
        if (!alignRight) {
            baseX = x;
        } else if (alignRight) {
            baseX = x;
        }
        int spareA = 0;
        int spareB = 0;
        int dir;
        int anchor;
        if (alignRight) {
            dir = -1;
            anchor = 24;
        } else {
            dir = 1;
            anchor = 20;
        }
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, getString(1, character + 57).toUpperCase(), baseX + (dir << 2), 30, anchor);
        smallFont.setPalette(1);
        spriteSheet.drawFrame(screenGraphics, 24 + characterNationality[character], baseX - 3, 30, 0);
        smallFont.drawString(screenGraphics, (characterHeights[character] + " " + getString(0, 36)).toUpperCase(),
                baseX + dir * -10, 40, anchor);
        smallFont.drawString(screenGraphics, (characterWeights[character] + " " + getString(0, 37)).toUpperCase(),
                baseX + dir * -10, 47, anchor);
        smallFont.drawString(screenGraphics, characterStyleNames[character].toUpperCase(), baseX + dir * -10, 54, anchor);
    }

    /**
     * Linear search of slots for value. Callers pass absolute card ids, so a -1 value matches any
     * empty slot.
     */
    private static boolean containsSlot(int value, int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (value == slots[i]) return true;
        }
        return false;
    }

    // steps the cursor past slots that are already taken, turning round at either end
    private static int findFreeSlot(int start, int offset, int limit, int[] slots, boolean backward) {
        // Also skips card 20 (or 10 when counters[0] is below 2) once past slot 0. The loop
        // ends only on a free position, so callers need at least one left in 0..limit-1; e.g.
        // offset 12 with 15 taken moves a forward cursor from 3 to 4.
        while (containsSlot(start + offset, slots) || (selectedIndex != 0 && start + offset == (counters[0] >= 2 ? 20 : 10))) {
            if (backward) {
                if (--start < 0) { start = 0; backward = false; }
            } else {
                if (++start >= limit) { start = limit - 1; backward = true; }
            }
        }
        return start;
    }

    private static void handleKeys() {
        if ((keyMask & 0x00001010) != 0) {
            // The first mask moves the cursor back: clamp at 0, then walk backward past taken
            // cards, turning forward at the start.
            if (--selectedItem < 0) selectedItem = 0;
            selectedItem = findFreeSlot(selectedItem, counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0), chosenSlots, true);
            // Keeps the cursor inside the visible window by pulling the strip's left edge to it.
            if (selectedItem < scrollIndex) {
				scrollIndex=selectedItem;
			}
            // If every card before the cursor (positions 0 to 2) is already chosen, the strip
            // snaps back to 0 so nothing is left hidden on the left.
            if ((selectedItem==1 && containsSlot((counters[0] >= 2 ? 12 : 0), chosenSlots)) || (selectedItem==2 && containsSlot((counters[0] >= 2 ? 12 : 0), chosenSlots) && containsSlot(1 + (counters[0] >= 2 ? 12 : 0), chosenSlots)) || (selectedItem==3 && containsSlot((counters[0] >= 2 ? 12 : 0), chosenSlots) && containsSlot(1 + (counters[0] >= 2 ? 12 : 0), chosenSlots) && containsSlot(2 + (counters[0] >= 2 ? 12 : 0), chosenSlots))) scrollIndex=0;
            // Updates the dialog layer to the new cursor card, keyed by the slot being filled.
            characterSheet.applyColors(buildFrameImage(selectedItem + (counters[0] >= 2 ? 12 : 0)), selectedIndex, null);
        } else if ((keyMask & 0x00002040) != 0) {
            // The second mask moves forward, clamped to the last position (count - 1).
            if (++selectedItem > (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1) selectedItem = (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1;
            selectedItem = findFreeSlot(selectedItem, counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0), chosenSlots, false);
            // Scrolls the cursor into the last column when it passes the window's right edge, e.g.
            // cursor 4 with scrollIndex 0 makes scrollIndex 1, and cursor 6 makes it 3.
            if (selectedItem >= 4+scrollIndex) scrollIndex = selectedItem - 3;
            // When the last cards are already chosen and the cursor stops just before them, the
            // window jumps to the end: count - 4, e.g. 6 for 10 cards.
            if (containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1 + (counters[0] >= 2 ? 12 : 0), chosenSlots) && selectedItem == (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 2) scrollIndex = ((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0)) - 4;
            if ((selectedItem==(counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 2 && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1 + (counters[0] >= 2 ? 12 : 0), chosenSlots)) || (selectedItem==(counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 3 && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1 + (counters[0] >= 2 ? 12 : 0), chosenSlots) && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 2 + (counters[0] >= 2 ? 12 : 0), chosenSlots)) || (selectedItem==(counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 4 && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1 + (counters[0] >= 2 ? 12 : 0), chosenSlots) && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 2 + (counters[0] >= 2 ? 12 : 0), chosenSlots) && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 3 + (counters[0] >= 2 ? 12 : 0), chosenSlots))) scrollIndex = ((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0)) - 4;
            characterSheet.applyColors(buildFrameImage(selectedItem + (counters[0] >= 2 ? 12 : 0)), selectedIndex, null);
        } else if ((keyMask & 0x00020000) != 0) {
            // The third mask backs out: it pops the state and a value, recreates the sprites and
            // empties every slot.
            popState();
            popValue();
            createSprites();
            resetSelection();
        } else if ((keyMask & 0x00050020) != 0) {
            // The fourth mask confirms. It stores the absolute id, then moves the cursor forward
            // onto the next free card so the next slot starts on an unchosen one.
            chosenSlots[selectedIndex] = selectedItem + (counters[0] >= 2 ? 12 : 0);
            if (++selectedItem > (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1) selectedItem = (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1;
            selectedItem = findFreeSlot(selectedItem, counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0), chosenSlots, false);
            if (selectedItem >= 4+scrollIndex) scrollIndex = selectedItem - 3;
            // Each currentCardId owns 11 bytes of bytePack, starting at currentCardId * 11; bytes
            // 0 to 2 go into counters 4, 2 and 3, and byte 4 or 3 (by isActiveState) is passed to
            // startTournament.
            if (commandStack[stackPointer] == 54) {
                playerSlot = -1;
                startTournament(bytePack[currentCardId*11+(isActiveState()?4:3)]);
                assignSlots(sizeForLevel(getBaseRound()), chosenSlots[0], -1);
                counters[1]=1;
                counters[2]=bytePack[currentCardId*11+1];
                counters[3]=bytePack[currentCardId*11+2];
                counters[4]=bytePack[currentCardId*11];
                showBracket(true);
            }
            // selectedIndex has not been advanced yet here, so > 0 means at least the second
            // confirm when inactive, and > 2 means the fourth confirm otherwise, at which point
            // all four ids are published.
            if (!isActiveState() && selectedIndex>0) { playerCharacter=chosenSlots[0]; opponentCharacter=chosenSlots[1]; } else if (selectedIndex>2) { playerCharacter=chosenSlots[0]; partnerCharacter=chosenSlots[1]; opponentCharacter=chosenSlots[2]; opponentPartnerCharacter=chosenSlots[3]; }
            slotSelections[selectedIndex]=chosenSlots[selectedIndex] - (counters[0] >= 2 ? 12 : 0); selectedIndex++;
            // The dialog layer is refreshed only while another slot remains to fill.
            if (selectedIndex<4) characterSheet.applyColors(buildFrameImage(selectedItem + (counters[0] >= 2 ? 12 : 0)), selectedIndex, null);
            // Finishes after two slots when inactive or four otherwise, and calls initState only
            // when gameMode is 5.
            if (((!isActiveState() && selectedIndex>1) || selectedIndex>3) && gameMode==5) initState();
        }
    }

    /**
     * Empties every slot and puts the cursor, the slot index and the strip back at their start.
     */
    private static void resetSelection() {
        clearSlots(-1, chosenSlots);
        selectedIndex = 0; selectedItem = 0; scrollIndex = 0;
    }
    private static void clearSlots(int unused, int[] slots) {
        for (int i = 0; i < slots.length; i++) slots[i] = -1;
    }

    /**
     * Draws two list rows from pageOffset, with selectedItem (0 or 1) as the highlighted row, then
     * the description pages and the rank and points footer.
     */
    private static void paintRecordsScreen() {
        int line = 0;
        drawTitleMessage(getString(0,228), 10, -1);

        fillBox(16776960, 2, 20, 124, 48);
        fillBox(2518340, 3, 21, 122, 46);
        // Draws the highlight one pixel above its row, at y = 23 + 22 * selectedItem.
        fillBox(65352, 5, 23+selectedItem*22-1, 112, 22);

        for (int i = 0; i < 2; i++) {
            // Locked entries use palette 1 on a grey fill, and unlocked ones use palette 0.
            if (!GameState.isUnlocked(pageOffset+i)) {
                smallFont.setPalette(1);
                fillBox(7710858, 6, 23+i*22, 110, 20);
            } else {
                smallFont.setPalette(0);
                fillBox(3391234, 6, 23+i*22, 110, 20);
            }
            String text = getString(0,entryLabels[pageOffset+i]).toUpperCase();
            smallFont.drawWrapped(screenGraphics, text, 8, 26+i*22, 20, 105);
            // Only the low 16 bits of the cost value are shown.
            text = ""+(entryStates[pageOffset+i]&0x0000FFFF)+" "+getString(0,232);
            smallFont.drawString(screenGraphics, text, 112, 26+i*22+7, 24);
        }
        if (selectedItem > 0 || pageOffset > 0) upArrow.playAt(58, 12);
        if (selectedItem + pageOffset < GameState.getItemCount()-1) downArrow.playAt(58, 70);
        {
            // Thumb height is 84 / count and its travel is 42 - height - 2, scaled by pageOffset
            // over count - 2, the last top offset. E.g. 12 items give height 7 and travel 33, and
            // pageOffset 10 puts the thumb at y 57.
            int thumbHeight = 84/GameState.getItemCount();
            int thumbTravel = 42-thumbHeight-2;
			
			fillBox(0, 119, 23, 4, 42);
            fillBox(16776960, 120, thumbTravel * pageOffset / (GameState.getItemCount()-2) + 23 + 1, 2, thumbHeight);

        }
        fillBox(7710858, 0, 76, 128, 31);
        banner.drawFrame(screenGraphics,90, 0, 107,0);
        String text = getString(0,GameState.getDescriptionId(pageOffset+selectedItem)).toUpperCase();
        smallFont.setPalette(0);
        smallFont.measureText(text);

        // listItems caches the description pages; while it is null this call builds them and draws
        // no description, and later calls draw the page at optionScroll.
        if(listItems==null){
            // wrap the description and join every three lines into one page
            text = smallFont.wrapText(text,110);
            int end = text.length();
            int nOl=0;
            // Counts the line breaks made by wrapping; n breaks size the array to n + 1 entries.
            for (line = 0; line<end ; line++ ) {
                if(text.charAt(line)=='\n')
                    nOl++;
            }
            listItems = new String[nOl+1];
            for (line = 0; line<listItems.length ; line++ ) {
                try {
                    String page = "";
                    // Each entry joins up to three wrapped lines with spaces, taking lines only
                    // while a break remains ahead of them.
                    for (int j = 0; j<3 && (line*3+j)<nOl; j++ ) {
                        int crIndex = text.indexOf("\n");
                        page+=text.substring(0,crIndex)+" ";
                        text = text.substring(crIndex+1);
                    }
                    listItems[line] = page;
                    end = line;
                } catch (Exception e) {}
            }
            // For n breaks this gives n / 3 + 1 pages, e.g. 5 breaks give 2 pages.
            optionCount = end/3+1;
            // Drops a trailing empty page, e.g. 3 breaks give 2 pages but entry 1 is empty, so 1
            // page remains.
            if (listItems[optionCount-1].length()==0) optionCount--;
        } else {
            smallFont.drawWrapped(screenGraphics, listItems[optionScroll], 6, 91, 6, 110);
            if (optionScroll > 0) leftButton.playAt(6, 90);
            if (optionScroll < optionCount-1) rightButton.playAt(121, 90);
        }

        // Footer: the rank label and the rank name chosen by GameState.getLevel, then the
        // points right-aligned at x 118.
        text = getString(0,234)+" "+getString(0,235+GameState.getLevel());
        fontRegular.drawString(screenGraphics, text, 5, 112, 6);
        text = ""+GameState.score+" "+getString(0,232);
        fontRegular.measureText(text);
        fontRegular.drawString(screenGraphics, text, 118, 112, 10);
    }

    /**
     * Shows three stats from pageOffset with selectedItem highlighted, plus arrows, a scrollbar
     * and the same footer as the list screen.
     */
    private static void drawStatsScreen() {
        drawTitleMessage(getString(0,229), 10, -1);
        fillBox(16776960, 2, 30, 124, 78);
        fillBox(2518340, 3, 31, 122, 76);

        int statValue = 0;
        for (int i = 0; i < 3; i++) {
            if (i == selectedItem) fillBox(15709704, 3, 35+i*24, 113, 20);
            else fillBox(7710858, 3, 35+i*24, 113, 20);

            String text = GameState.getTitle(pageOffset+i).toUpperCase();
            smallFont.drawWrapped(screenGraphics, text, 6, 38+i*24, 20, 110);
            statValue = GameState.getStat(i+pageOffset);
            // Stats 13 and 14 are shown as times and the others as plain numbers.
            text = ""+(pageOffset+i == 13 || pageOffset+i == 14? formatTime(statValue): ""+statValue);
            String suffix = " ";
            // Stat 4 gets a suffix string chosen by flags[4].
            if (pageOffset+i == 4) suffix+=getString(0,246+flags[4]);
            fontRegular.measureText(text+suffix);
            fontRegular.drawString(screenGraphics, text+suffix, 115, 45+i*24, 24);
        }
        if (selectedItem > 0 || pageOffset > 0) upArrow.playAt(58, 22);
        // The down arrow remains until the cursor reaches stat 14, the last of 15.
        if (selectedItem + pageOffset < 14) downArrow.playAt(58, 110);

        fillBox(0, 118, 35, 5, 68);
        // pageOffset runs from 0 to 12, so the 13-pixel thumb moves from y 36 to 89 and ends
        // inside the 68-pixel track.
        fillBox(16776960, 119, 53*pageOffset/12+35+1, 3, 13);

        banner.drawFrame(screenGraphics,90, 0, 107,0);
        String text = getString(0,234)+" "+getString(0,235+GameState.getLevel());
        fontRegular.drawString(screenGraphics, text, 5, 112, 6);
        text = ""+GameState.score+" "+getString(0,232);
        fontRegular.measureText(text);
        fontRegular.drawString(screenGraphics, text, 118, 112, 10);
    }

    /**
     * Both label slots restart at their start x on their next draw.
     */
    private static void resetMenuOffsets() {
        menuOffsets[0] = menuOffsets[1] = 256;
    }
    /**
     * Restarts the label in slot 0.
     */
    private static void resetMenuOffset(int index) {
        menuOffsets[0] = 256;
    }
    /**
     * Scrolls in slot 0 with a limit of 0, returning true once the text has fully passed the left
     * edge.
     */
    private static boolean drawLabel(TextPainter font, String text, int startX, int y, int unused, int step) {
        return drawLabelAt(font, text, startX, y, 0, step, 0);
    }
    // scrolls the text leftwards by step each call; 256 marks a slot that starts over at startX
    private static boolean drawLabelAt(TextPainter font, String text, int startX, int y, int limitX, int step, int slot) {

        text = text.toUpperCase();
        // A reset slot starts at startX, e.g. 128, so the first frame is drawn there.
        if (menuOffsets[slot] == 256) menuOffsets[slot] = startX;
        font.drawString(screenGraphics, text, menuOffsets[slot], y, 20);
        // The offset moves only after drawing, so each call shows the previous position and then
        // advances by step.
        menuOffsets[slot] -= step;


        // Once the right end passes limitX (e.g. width 60 with offset below -60 for limit 0), the
        // slot resets and true tells the caller one pass has finished.
        if (menuOffsets[slot] + font.stringWidth(text) < limitX) {
            menuOffsets[slot] = 256;
            return true;
        }
        return false;
    }
    /*
     * Drives the game's menu screens, statistics table, status banner, cheat-key sequences and
     * sound playback, all through static state rather than per-instance fields. Drawing routines
     * paint into the shared screenGraphics with the shared TextPainter and Sprite objects, and
     * screenId decides which panel is drawn and how keys are handled. handleMenuRowsInput reads the
     * per-frame keyMask to move the selection, toggle the sound switch, page through the
     * level-select pages and move between screens through pushState. Sound code keeps one Player
     * per sound id in musicPlayers, built on demand from soundData, with playingSound naming the
     * running one and pausedSound holding one to resume after a pause.
     */

    /**
     * The screenId picks one of three layouts: 61 is a two-choice dialog, 60 is a single centred
     * message, and every other id gets the two-row menu with an information panel below it.
     */
    private static void drawScreenPanel() {
        if (screenId == 61) {
            drawTitleMessage(null, 10, 11);
            String[] strArr = {getString(1, 152), getString(1, 153)};
            fontRegular.measureText(strArr[1]);
            int measure = menuFont.getFrameHeight(14);
            // Subtraction binds tighter than the shift, so the box is centred: with measure 14 the
            // box is 42 high and starts at (128 - 42) >> 1 = 43.
            int boxHeight = measure * 3;
            fillColorRectAt(screenGraphics, 7615260, 0, 128 - boxHeight >> 1, 128, boxHeight);
            // The highlighted choice is index 1 once counters[0] has reached 2, and index 0 before
            // that.
            drawMenuItem(145, strArr, -1, 128 - measure >> 1, 117, 0, counters[0] >= 2 ? 1 : 0, true, false);
        } else if (screenId == 60) {
            String string = getString(0, menuItemIds[0]);
            drawTitleMessage(null, 14, 13);
            drawCenteredText(string, 56, -1, -1, -1);
        } else {
            // Game mode 6 selects the second set of hint and detail texts; every other value uses
            // the first.
            int mode = gameMode == 6 ? 6 : 3;
            if (needsRedraw) {
                if (selectedItem == 0) {
                    drawTitleMessage(getString(0, 94), 10, 11);
                } else {
                    drawTitleMessage(getString(0, 94), 10, savedGameExists ? 11 : -1);
                }
                fillColorRectAt(screenGraphics, 6593404, 0, 66, 128, 48);
                if (selectedItem == 0) {
                    String hint = mode == 3 ? getString(1, 260) : getString(1, 261);
                    // setSmallFontSpacing is called with 2 before the wrapped hint and with 1 after
                    // it, so those two calls must stay paired around the drawing.
                    setSmallFontSpacing(2);
                    smallFont.setPalette(0);
                    smallFont.drawWrapped(screenGraphics, hint, 64, 71, 17, 94);
                    setSmallFontSpacing(1);
                } else {
                    TextPainter textPainter = fontRegular;
                    if (savedGameExists) {
                        if (mode == 3) {
                            drawSpriteAt(backButton, 7, 74);
                            textPainter.setPalette(1);
                            textPainter.drawString(screenGraphics, playerName, 34, 75, 20);
                            textPainter.setPalette(0);
                            screenGraphics.setColor(10003877);
                            screenGraphics.drawLine(32, 81, 85, 81);
                            // Shows the player's name, the rank that rankForPoints gives for
                            // rankingPoints, and a week number that is one-based because
                            // currentWeek counts from 0.
                            String rankLine = new StringBuffer().append(getString(1, 39)).append(" ").append(rankForPoints(rankingPoints)).toString();
                            textPainter.drawString(screenGraphics, rankLine, 34, 83, 20);
                            screenGraphics.drawLine(32, 89, 85, 89);
                            String weekLine = new StringBuffer().append(getString(1, 40)).append(" ").append(currentWeek + 1).toString();
                            textPainter.drawString(screenGraphics, weekLine, 34, 91, 20);
                        } else {
                            int labelIndex = entrantCharacters[playerSlot];
                            drawSpriteAt(backButton, 7, 74);
                            textPainter.setPalette(1);
                            textPainter.drawString(screenGraphics, characterNames[labelIndex], 34, 80, 20);
                            screenGraphics.setColor(10003877);
                            screenGraphics.drawLine(32, 86, 85, 86);
                            textPainter.setPalette(0);
                            // Near the end a fixed string is used: 0 steps left gives string 295,
                            // and 1, 2 or 3 left give strings 197, 196 and 195.
                            int remaining = roundCount - roundsWon;
                            String stepText;
                            if (remaining == 0) {
                                stepText = getString(1, 295);
                            } else if (remaining <= 3) {
                                stepText = getString(1, 197 - (remaining - 1));
                            } else {
                                // With roundsWon 0 the step is 1 and string 288 is used; with
                                // roundsWon 5 the step is 6 and the text is "6" followed by
                                // string 292.
                                int step = roundsWon + 1;
                                // the first four steps have a written ordinal, later ones show the number
                                stepText = new StringBuffer()
                                        .append(step <= 4
                                        ? new StringBuffer().append(getString(1, step + 288 - 1)).append(" ").toString()
                                        : String.valueOf(step)).append(getString(1, 292)).toString();
                            }
                            textPainter.drawString(screenGraphics, stepText, 34, 88, 20);
                        }
                    } else {
                        String string3 = getString(1, 38);
                        smallFont.drawWrapped(screenGraphics, string3.toUpperCase(), 64, 71, 17, 94);
                    }
                }
                // Cleared only after the panel is painted, so the menu rows below are redrawn
                // every call while the panel is not.
                needsRedraw = false;
            }
            banner.getFrameWidth(91);
            // Rows are spaced by rowHeight + 4; row r has its top at 30 + r * (rowHeight + 4).
            int rowHeight = banner.getFrameHeight(91);
            for (int row = 0; row < menuItemIds.length; row++) {
                if (row == selectedItem) {
                    banner.drawFrame(screenGraphics, 92, 0, 30 + (row * (rowHeight + 4)), 0);
                } else {
                    banner.drawFrame(screenGraphics, 91, 0, 30 + (row * (rowHeight + 4)), 0);
                }
            }
            // Only the first two item labels are drawn, so this layout needs at least two entries
            // in menuItemIds.
            smallFont.drawString(getString(1, menuItemIds[0]), 30, 30 + (rowHeight >> 1), 3);
            smallFont.drawString(getString(1, menuItemIds[1]), 30, 30 + (rowHeight >> 1) + 4 + rowHeight, 3);
        }
    }

    /**
     * Draws one level-select page: a heading, a wrapped description chosen by frame, a field
     * diagram, marker and ball positions for the page's layout, and the "page/total" counter.
     */
    private static void drawHelpPage() {
        drawTitleMessage(getString(0, 34), 10, -1);

        fillBox(0, 0, 30, 128, 85);

        fillBox(7615260, 0, 0, 128, 30);
        // textAlign is set to -2 only while the description is drawn and is restored to 0 straight
        // after.
        textAlign = -2;

        smallFont.drawWrapped(screenGraphics, getString(0, 44 + helpPage), 64, 15, 3, 126);
        textAlign = 0;

        // Pages 1 and 2 share a layout: page 0 gives 0, pages 1 and 2 give 1, and page 3 gives
        // 2.
        int layout = helpPage >= 2 ? helpPage - 1 : helpPage;

        int top = 30;

        screenGraphics.setColor(7615260);
        screenGraphics.drawRect(32, top, 64, 84);
        screenGraphics.drawRect(42, top, 44, 84);
        screenGraphics.drawRect(42, top + 24, 44, 36);
        screenGraphics.drawLine(64, top + 24, 64, top + 84 - 24);
        screenGraphics.drawLine(32, top + 42, 96, top + 42);

        int markerX = 0;
        int markerY = 0;
        int ballX = 0;
        int ballY = 0;
        // A layout outside 0 to 2 leaves every coordinate at 0.
        switch (layout) {
            case 0:
                markerX = 64;
                markerY = 94;
                ballX = 64;
                ballY = 94;
                break;
            case 1:
                markerX = 64;
                markerY = 51;
                ballX = 64;
                ballY = 102;
                break;
            case 2:
                markerX = 53;
                markerY = 63;
                ballX = 75;
                ballY = 111;
                break;
            default:
                break;
        }

        drawKeypad(markerX, markerY, layout, -1, 0, 0, 0, layout != 0, false);

        screenGraphics.setColor(16442918);
        // The ball is an 11-pixel circle centred on ballX, ballY, since the arc starts 5 pixels up
        // and left of the centre.
        screenGraphics.fillArc(ballX - 5, ballY - 5, 11, 11, 0, 360);
        fontRegular.drawString(screenGraphics, getString(0, 21), ballX, ballY, 3);

        fontRegular.setPalette(2);
        fontRegular.drawString(screenGraphics, new StringBuffer().append(helpPage + 1).append("/").append(pageCount).toString(), 106, 80, 0);
        fontRegular.setPalette(0);

        // Only the positions of the arrow sprites are set here; they are not drawn by this method.
        leftButton.playAt(23, 69);
        rightButton.playAt(105, 69);
    }

    private static void drawInfoScreen() {
        drawTitleMessage(getString(0, 78), 10, -1);
        fillColorRectAt(screenGraphics, 7615260, 6, 20, 128 - 12, 128 - 38);
        fontRegular.setPalette(0);
        // The font size is raised by one for the two texts and lowered again afterwards; both
        // steps must stay paired or the larger size carries over to later screens.
        fontRegular.setLineSpacing(fontRegular.getLineSpacing() + 1);
        fontRegular.drawWrapped(screenGraphics, getString(0, 79), 64, 24, 17, 128 - 8);
        fontRegular.paintString(screenGraphics, getString(0, 80), 12, 49, 0);
        fontRegular.setLineSpacing(fontRegular.getLineSpacing() - 1);
    }

    /**
     * Fills messages[0] and statValues with the two sides' figures from GameScene; drawStatsRows
     * then paints them, as refreshAndDrawStats does in that order.
     */
    static void updateStatsTable() {

        // While stats are locked, both titles are built from string 23 plus a space and a side
        // label, instead of the live text sources.
        if (GameScene.doubles) {

            String str = new StringBuffer().append(getString(0, 23)).append(" ").toString();

            messages[0][0] = new StringBuffer().append(str).append(getString(0, 21)).toString();
            messages[0][1] = new StringBuffer().append(str).append(getString(0, 20)).toString();
        } else {

            messages[0][0] = GameScene.playerA.describe();
            messages[0][1] = GameScene.playerB.describe();
        }

        statValues[0][0] = GameScene.sumPoints(false);
        statValues[0][1] = GameScene.sumPoints(true);
        if (GameScene.eventCounts[0][0] != 0) {

            // Integer percentage with a zero-count guard: 3 out of 8 gives 300 / 8 = 37, and a
            // count of 0 gives 0 rather than a division error.
            statValues[1][0] = (GameScene.eventCounts[1][0] * 100) / GameScene.eventCounts[0][0];

        } else {
            statValues[1][0] = 0;
        }
        if (GameScene.eventCounts[0][1] != 0) {

            statValues[1][1] = (GameScene.eventCounts[1][1] * 100) / GameScene.eventCounts[0][1];

        } else {
            statValues[1][1] = 0;
        }
        // Row 2 adds up the counts of categories 2 and 6 for each side.
        statValues[2][0] = GameScene.eventCounts[2][0] + GameScene.eventCounts[6][0];
        statValues[2][1] = GameScene.eventCounts[2][1] + GameScene.eventCounts[6][1];

        statValues[3][0] = GameScene.eventCounts[8][0];
        statValues[3][1] = GameScene.eventCounts[8][1];

        statValues[4][0] = GameScene.sumGames(false);
        statValues[4][1] = GameScene.sumGames(true);

    }

    /**
     * Row 0 holds the two titles with their values at the outer edges, and rows 1 to 4 hold a
     * centred label with the left and right values at x 15 and 113.
     */
    private static void drawStatsRows(int anchorY) {
        // Counts calls to this method; the drawing below does not read it.
        frameTick++;

        fillColorRect(screenGraphics, 1140015, 0, anchorY + 19, 128, 46);

        for (int row = 0; row < 5; row++) {
            if (row == 0) {
                confirmSprite.setPalette(1);
                confirmSprite.drawFrame(screenGraphics, 3, 64, anchorY + 19, 0);
                smallFont.setPalette(0);
                smallFont.drawString(screenGraphics, messages[0][0], 15 + 44, anchorY + 24, 10);
                smallFont.drawString(screenGraphics, new StringBuffer().append("").append(statValues[0][0]).toString(), 15, anchorY + 24, 6);
                smallFont.drawString(screenGraphics, messages[0][1], 54 + 15, anchorY + 24, 6);
                smallFont.drawString(screenGraphics, new StringBuffer().append("").append(statValues[0][1]).toString(), 113, anchorY + 24, 10);
            } else {
                // Rows are 8 pixels apart: with anchorY 37, row 1 sits at 26 + 8 + 37 = 71.
                smallFont.drawString(screenGraphics, messages[row][0], 64, 26 + (row << 3) + anchorY, 3);
                smallFont.drawString(screenGraphics, new StringBuffer().append("").append(statValues[row][0]).toString(), 15, 26 + (row << 3) + anchorY, 6);
                smallFont.drawString(screenGraphics, new StringBuffer().append("").append(statValues[row][1]).toString(), 113, 26 + (row << 3) + anchorY, 10);
            }
        }

    }

    // value -2 draws only the label, -1 shows the on/off switch, anything else is shown as a number
    private static void drawMenuItem(int x, int y, int width, int height, String str, boolean selected,
                                     int value) {

        // A backing strip is painted only when a value is shown, so plain labels keep whatever is
        // behind them.
        if (value != -2) {
            screenGraphics.setColor(7798937);
            screenGraphics.fillRect(0, (y - 1) + 2, 128, 10);
        }

        confirmSprite.setPalette(1);

        if (selected) {
            confirmSprite.drawFrame(screenGraphics, 1, x, y, 0);
            fontRegular.setPalette(0);

        } else {

            confirmSprite.drawFrame(screenGraphics, 0, x, y, 0);
            fontRegular.setPalette(1);

        }
        // The label is right-aligned 8 pixels in from the item's right edge and centred vertically
        // on half its height.
        int textX = x + width;
        textX -= 8;

        int textY = y + (height / 2);
        if (value == -2) {
            fontRegular.drawString(screenGraphics, str, textX, textY, 10);


        } else {
            int labelX = x + 78;

            screenGraphics.setColor(7798937);
            screenGraphics.fillRect((x + 91) - 3, (y - 1) + 2, 48, 10);

            drawSpritePair(backButton, enemySprite, (x + 91) + 4, (y - 1) + 5, 16, selected);

            int valueX = x + 91 + 12;
            int valueY = textY;
            // flags[0] == 0 means the sound is on, since playSound plays only then, so string 27
            // labels the on state and 28 the off state.
            int switchLabel = flags[0] == 0 ? 27 : 28;
            String valueText = String.valueOf(value);

            if (value == -1) {
                valueText = getString(0, switchLabel);
            }

            smallFont.measureText(getString(0, 28));
            smallFont.setPalette(0);

            smallFont.drawString(screenGraphics, valueText, valueX, valueY, 3);

            // The switch item draws its label in the regular font and stops; numeric items use the
            // small font instead.
            if (value == -1) {
                fontRegular.drawString(screenGraphics, str, labelX, textY, 10);
                return;
            }

            smallFont.drawString(screenGraphics, str, labelX, textY, 10);
        }
    }


    private static void drawMenuRows(int xOffset, int yOffset, int textId) {

        if (menuItemIds == null || menuItemIds.length == 0) {


            return;

        }
        // prepare returns the item width and measure the height of frame 0; rows are stacked one
        // height apart from yOffset.
        int prepare = confirmSprite.getFrameWidth(0);

        int measure = confirmSprite.getFrameHeight(0);
        for (int row = 0; row < menuItemIds.length; row++) {
            int itemId = menuItemIds[row];

            // Item id 115 is the sound switch, so it alone gets -1 for the on/off value; every
            // other item is label-only.
            drawMenuItem(0, yOffset + (measure * row), prepare, measure, getString(textId, itemId), selectedItem == row, itemId == 115 ? -1 : -2);

        }

    }

    private static void handleMenuRowsInput() {
        if (menuItemIds != null) {
            // Mask 0x8100 moves down and 0x4004 moves up, each wrapping: past the last row goes to
            // 0, and above row 0 goes to the last row.
            if ((keyMask & 0x8100) != 0) {
                if (++selectedItem >= menuItemIds.length) {
                    selectedItem = 0;
                }
            } else if ((keyMask & 0x4004) != 0) {
                if (--selectedItem < 0) {
                    selectedItem = menuItemIds.length - 1;
                }
            } else if ((keyMask & 0x50020) != 0) {
                switch (menuItemIds[selectedItem]) {
                    case 34:
                        pushState(26);
                        return;
                    case 78:
                        pushState(27);
                        return;
                    case 113:
                        popState();
                        popValue();
                        resumeMusic();
                        return;
                    case 114:
                    case 120:
                        pushState(21);
                        return;
                    case 116:
                        pushState(22);
                        return;
                    case 118:
                        pushState(23);
                        return;
                    case 119:
                        pushState(29);
                        return;
                    case 228:
                        {
                            // The entry lists are rebuilt from GameState each time, sized to the
                            // current entry count, and the scroll and selection restart at the
                            // top.
                            pushState(63);
                            int entryCount = GameState.getItemCount();
                            int index = 0;
                            entryLabels = null;
                            entryStates = null;
                            entryLabels = new int[entryCount];
                            entryStates = new int[entryCount];
                            for (int entry = 0; entry < entryCount; entry++) {
                                entryLabels[entry] = GameState.getLabelId(entry);
                                entryStates[entry] = GameState.getPoints(entry);
                            }
                            pageOffset = 0;
                            selectedItem = 0;
                            return;
                        }
                    case 229:
                        pushState(64);
                        pageOffset = 0;
                        return;
                    default:
                        break;
                }
            }
        }
        // Side keys toggle the switch when it is under the cursor; on screen 26 they turn the page
        // instead.
        if ((keyMask & 0x3050) != 0) {
            if (menuItemIds != null && menuItemIds[selectedItem] == 115) {
                // toggles the sound switch
                flags[0] = flags[0] == 0 ? 1 : 0;
                // Turning sound on starts sound 2, while turning it off stops the current music.
                if (flags[0] == 0) {
                    playSound(2, false);
                } else {
                    stopCurrentSound();
                }
            } else if (screenId == 26) {
                if ((keyMask & 0x1010) != 0) {
                    helpPage--;
                } else {
                    helpPage++;
                }
                // Adding pageCount before the modulo keeps the page in range: with 4 pages, -1
                // becomes 3 and 4 becomes 0.
                helpPage = (pageCount + helpPage) % pageCount;
            }
        }
        // The back key on screen 24 sets up a round and returns to play; screens 20, 25 and 28
        // resume the game and its music; every other screen only closes the menu.
        if ((keyMask & 0x20000) != 0) {
            if (screenId == 24) {
                syncRecord(true, 3);
                returnToGame();
                return;
            }
            if (screenId != 20 && screenId != 25 && screenId != 28) {
                popState();
                return;
            }
            popValue();
            popState();
            resumeMusic();
            return;
        }
        // Confirm key: its meaning depends on the dialog screen shown.
        if ((keyMask & 0x40000) != 0) {
            switch (screenId) {
                case 21:
                    {
                        clearKeyState();
                        // Checks which item opened this dialog; if it was item 114 the game is
                        // simply restarted through returnToGame.
                        if (getMenuItems(historyDepth < 1 ? -1 : historyScreens[historyDepth - 1])[historyDepth < 1 ? -1 : historySelections[historyDepth - 1]] == 114) {
                            returnToGame();
                            return;
                        }
                        // Outside game mode 16 a further dialog, screen 24, is shown before
                        // restarting.
                        if (GameScene.stage != 16) {
                            pushState(24);
                            return;
                        }
                        boolean restart = true;
                        finishRound(true, false);
                        syncRecord(true, 3);
                        PlayerData.releaseDrill();
                        collectGarbage();
                        return;
                    }
                case 23:
                    stopCurrentSound();
                    GloftRG09.quit();
                    return;
                case 24:
                    returnToGame();
                    return;
                case 29:
                    stopCurrentSound();
                    lastMatchResult = -1;
                    // Retiring from a career tournament: music stops, the loss payout becomes the
                    // ranking change, the match is released, records 4 and 5 are reset and the
                    // result screen 26 is entered.
                    pendingPoints = computeRoundPoints();
                    GameScene.releaseResources();
                    resetRecord(4);
                    resetRecord(5);
                    collectGarbage();
                    setScreen(26);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the pause only when a game is in progress, then stops music, resets game data and
     * logic, and reloads group 4.
     */
    private static void returnToGame() {
        if (actionTaken) {
            showingResult = false;
        }
        stopCurrentSound();
        GameScene.releaseResources();
        PlayerData.releaseDrill();
        replaceStackTop(4);
    }

    /**
     * Returns null for null data or when any step fails, including data too short for the header
     * checks; callers must test the result.
     */
    private static Player createPlayer(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // the content type is picked from the file header: RIFF for wave, #!AMR for AMR, MIDI otherwise
            String contentType = "audio/midi";
            if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
                contentType = "audio/x-wav";
            } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
                contentType = "audio/amr";
            }
            return Manager.createPlayer(new ByteArrayInputStream(data), contentType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Negative ids are ignored; otherwise the player is released and the byte data dropped, so
     * later playSound calls for this id get no player.
     */
    static void freeSound(int sound) {
        if (sound < 0) {
            return;
        }
        if (sound > -1 && musicPlayers != null && musicPlayers[sound] != null) {
            try {
                musicPlayers[sound].deallocate();
                musicPlayers[sound].close();
                musicPlayers[sound] = null;
            } catch (Exception e) {}
            musicPlayers[sound] = null;
        }
        soundData[sound] = null;
    }

    private static void rememberSound() {
        // Only a started sound outside ids 3 to 5 is remembered for resumeMusic; the music is
        // stopped either way.
        if (isSoundPlaying(playingSound) && (playingSound < 3 || playingSound > 5)) {
            pausedSound = playingSound;
        }
        stopCurrentSound();
    }

    private static void resumeMusic() {
        playSound(pausedSound, false);
        pausedSound = -1;
    }

    /**
     * Stops, deallocates and closes the player, then clears its slot; if any step throws, the
     * player is still closed and the slot cleared.
     */
    static void stopSound(int sound) {
        if (sound > -1 && musicPlayers != null && musicPlayers[sound] != null) {
            try {
                musicPlayers[sound].stop();
                musicPlayers[sound].deallocate();
                musicPlayers[sound].close();
                musicPlayers[sound] = null;
                return;
            } catch (Exception e) {
                new StringBuffer().append("STOP SOUND ").append(sound).append(" FAIL").toString();
                musicPlayers[sound].close();
                musicPlayers[sound] = null;
                return;
            }
        }
    }

    static void stopCurrentSound() {
        // Does nothing until soundsLoaded is set, so playingSound keeps its value before then.
        if (!soundsLoaded) {
            return;
        }
        stopSound(playingSound);
        playingSound = -1;
    }

    private static boolean isSoundPlaying(int sound) {
        if (sound > -1 && musicPlayers != null && musicPlayers[sound] != null) {
            try {
                // Only a sound that is actually running counts as playing.
                if (musicPlayers[sound].getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Plays nothing when the id is negative or the sound switch in flags[0] is off.
     */
    static void playSound(int sound, boolean restart) {
        if (sound >= 0 && flags[0] == 0) {
            int current = playingSound;
            if (sound < -1 && current == sound) {
                try {
                    if (musicPlayers[current].getState() == Player.STARTED) {
                        return;
                    }
                } catch (Exception e) {}
            }
            // a running sound of higher priority, or none running, lets the new one start over it
            if (current < 0) {
                restart = true;
            } else if (soundTypes[current] > soundTypes[sound]) {
                restart = true;
            } else {
                try {
                    if (musicPlayers[current] == null || musicPlayers[current].getState() != Player.STARTED) {
                        restart = true;
                    }
                } catch (Exception e) {
                    restart = true;
                }
            }
            // The running sound is stopped only when a different sound replaces it.
            if (current >= 0 && restart && current != sound) {
                stopSound(current);
            }
            try {
                // Without restart nothing is done and the running sound keeps going; with restart
                // and the same id, the existing player is started again rather than rebuilt.
                if (restart) {
                    if (current != sound) {
                        // A new player is built from the stored bytes, realized unless already
                        // REALIZED, prefetched and given its loop count before it starts.
                        musicPlayers[sound] = createPlayer(soundData[sound]);
                        if (musicPlayers[sound] == null) {
                            System.out.println("Sound not created right");
                            return;
                        }
                        playingSound = sound;
                        try {
                            if (musicPlayers[sound].getState() != Player.REALIZED) {
                                musicPlayers[sound].realize();
                            }
                        } catch (Exception e) {
                            musicPlayers[sound].realize();
                        }
                        musicPlayers[sound].prefetch();
                        musicPlayers[sound].setLoopCount(soundLoopCounts[sound]);
                    }
                    musicPlayers[sound].start();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    static void cancelSound(int sound) {
        playSound(-1, false);
    }

    // advances through a key sequence; a wrong key starts it over
    static boolean advanceCheatCode(int cheat) {
        // Only a key matching the expected step advances it; frames with no key leave the position
        // alone. For a three-step code, the third matching press returns true and sets the done
        // flag.
        if ((keyMask & cheatCodes[cheat][cheatPos[cheat]]) != 0) {
            cheatPos[cheat]++;
            if (cheatPos[cheat] == cheatCodes[cheat].length) {
                // The position goes back to 0 on success so the sequence can be entered again; the
                // done flag stays set until resetCheat.
                cheatPos[cheat] = 0;
                cheatDone[cheat] = true;
                return true;
            }
        } else if (keyMask != 0) {
            cheatPos[cheat] = 0;
        }
        return false;
    }

    static boolean isCheatDone(int cheat) {
        return cheatDone[cheat];
    }

    static void resetCheat(int cheat) {
        cheatDone[cheat] = false;
    }

    /**
     * Each row shows its value from optionValues, with -1 drawn as the on/off switch and -2 as a
     * label only.
     */
    private static void drawOptionsMenu() {
        drawMessage(getString(0, 95), 10, -1, null);
        int prepare = confirmSprite.getFrameWidth(0);
        int measure = confirmSprite.getFrameHeight(0);
        for (int row = 0; row < menuItemIds.length; row++) {
            drawMenuItem(0, 65 + measure * row, prepare, measure, getString(2, menuItemIds[row]), selectedItem == row, editedStats[row]);
        }
    }

    static void refreshAndDrawStats() {
        updateStatsTable();
        drawStatsRows(37);
    }

    static void drawStatusBar() {
        // With an active game the banner shows only within 10 ticks of GameState.pendingStartTime;
        // with none, the next entry found between 0 and 2 is applied.
        if (GameState.hasPending()) {

            if (GameScene.tick - GameState.pendingStartTime < 10) {


                GameState.updateProgress();
                int[] activeInfo = GameState.getPending();
                String title = null;
                // The banner title comes from a label when activeInfo[1] is 0; otherwise the title
                // is followed by an amount.
                if (activeInfo[1] == 0) {
                    title = getString(0, GameState.getLabelId(activeInfo[0]));
                } else {
                    int amount = GameState.getStat(activeInfo[0]);
                    // Entry 4 adds a unit label picked by flags[4], entries 13 and 14 show the
                    // amount as a time, and the rest append the raw number.
                    if (activeInfo[0] == 4) {
                        title = new StringBuffer().append(GameState.getTitle(activeInfo[0])).
                                append(" ").
                                append(amount).
                                append(" ").
                                append(settingRows[4][flags[4]]).toString();
                    } else if (activeInfo[0] != 13 && activeInfo[0] != 14) {
                        title = new StringBuffer().append(GameState.getTitle(activeInfo[0])).append(amount).toString();
                    } else {
                        title = new StringBuffer().append(GameState.getTitle(activeInfo[0])).append(formatTime(amount)).toString();
                    }
                }
                arrowSheet.drawFrame(screenGraphics, 16, 64, 108, 0);
                smallFont.setPalette(0);
                smallFont.drawWrapped(screenGraphics, title, 64, 108, 3, 128 - 23);
            }

            // Pending game data is flushed whether or not the banner was drawn this frame.
            if (GameState.isTimedOut()) {
                GameState.clearPending();
            }

        } else {

            int[] findNextEntry = GameState.takeEvent(0, 2);
            if (findNextEntry == null) {
                return;
            }

            GameState.setPending(findNextEntry[0], findNextEntry[1]);
        }
    }

    private static String formatTime(int ticks) {
        // 0 and 32767 both show as "--" rather than as a time.
        if (ticks == 0 || ticks == 32767) {
            return "--";
        }
        // Each tick counts as 10 seconds: 450 ticks give 4500 seconds, so hours is 1 and minutes
        // is 75 % 60 = 15, each passed to padNumber with width 2.
        int seconds = ticks * 10;
        int minutes = (seconds / 60) % 60;
        int hours = seconds / 3600;
        return new StringBuffer().append("").append(padNumber(hours, 2)).append(":").append(padNumber(minutes, 2)).toString();
    }
}
