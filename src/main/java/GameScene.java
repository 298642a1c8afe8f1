/*
 * Runs one tennis match scene. handleState builds the scene across repeated calls; updateFrame
 * advances and draws one frame; the player and ball callbacks (onServe, onShot, onBallTouch,
 * checkNet) apply the rules. Every field is static, so the constructor, the loader and each
 * callback read and write one shared match state rather than per-object data. A point flows from
 * onServe through onShot and the landing checks, which set bits in endFlags; endRally turns those
 * bits into a fault or a call to scoreRally, which updates pointsTable, setGames and setsWon and
 * queues the score notice. updateFrame then waits on timers and animations in subState steps until
 * startRally places the players for the next serve. Court positions are mapped by projectTo and
 * toScreen into the pre-drawn image screenImage, which is scrolled by camX and camY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Constructing a GameScene only resets static fields, so two instances would share and overwrite
 * the same match.
 */
public class GameScene {
    private static int layoutOuter = 5;
    private static int layoutInner = 3;
    /**
     * Subtraction binds tighter than the shift, so this is (5 - 3) >> 1 = 1.
     */
    private static int layoutPad = GameScene.layoutOuter - GameScene.layoutInner >> 1;
    /**
     * Frame clock that every timer here measures against: lastTick, badgeStart, bannerStart and
     * idleStart hold earlier tick values and are compared as differences from it.
     */
    static int tick;
    /**
     * Line-call shape codes, read by computeLineCallShape when a landing is near both a side line
     * and a depth line.
     */
    public static byte[][] lineCallShapes;
    /**
     * Depth (z) of the five court lines, used as zone rows 0..4; row 2, 18300, is the net plane
     * that checkNet and onBallTouch compare against.
     */
    private static int[] rowBounds;
    /**
     * Horizontal (x) positions of the five court lines, used as zone columns 0..4; singles target
     * boxes use columns 1..3 and doubles boxes 0..4.
     */
    private static int[] colBounds;
    /**
     * Call labels indexed by a game's point count; the score call uses other text once both sides
     * reach 3, and a finished game never reaches it, so only counts 0..3 index here.
     */
    public static final String[] scoreLabels;
    /**
     * Three bytes per court type, read by loadBackground into bgC, bgA and bgB at offset court *
     * 3.
     */
    static byte[] saveBytes;
    /**
     * Text id of the hint chosen by startRally before a point (15, 16 or 17), or 0 for none;
     * scoreRally checks it when player A's side wins the point that levels the score.
     */
    private static int hintId;
    /**
     * Chooses whether a banner's timeout counts tick frames or GameCanvas.paintCounter frames.
     */
    private static boolean timed;
    private static boolean wideBanner;
    /**
     * When true, bannerProgress centres each wrapped line instead of aligning it left.
     */
    private static boolean bannerCentered;
    /**
     * Result text id of the last finished game (24 game, 25 set, 26 match), used to pick the call
     * sounds for that notice.
     */
    private static int lastOutcome;
    /**
     * Three sound ids played by the notice loop as noticeTimer reaches 30, 12 and 0; -1 plays
     * nothing.
     */
    private static int[] callSounds;
    private static int callSoundSlot;
    public static int lives;
    public static int stage;
    /**
     * Pool of 12 entity slots. updateSprites steps it each frame, and addToPool and removeFromPool
     * fill it; onServe adds the ball at each serve.
     */
    protected static Entity[] sprites;
    static Image screenImage;
    static Entity ball;
    /**
     * The user's player. handleRallyInput and handlePlayerInput steer it from the keys, and most
     * side checks compare other players against its nearSide.
     */
    static Player playerA;
    /**
     * When set at endTutorial, the match resumes from the saved record with this player serving;
     * endTutorial clears it afterwards.
     */
    static Player queued;
    protected static boolean doubles;
    public static TextPainter[] homeSheets;
    public static TextPainter mapSheet;
    public static TextPainter markerSheet;
    static int mode;
    // The canvas sets these from the court choice and reads offline with the connection state
    // (mode); this layout uses neither.
    static boolean oddFlag;
    static boolean offline;
    public static int bgA;
    public static int bgB;
    public static int bgC;
    static Player playerB;
    /**
     * Up to four players in creation order; playerCount is the number of filled slots, and every
     * per-player loop stops there.
     */
    private static Player[] players;
    private static int playerCount;
    /**
     * True when the near-side team must play the next shot. onShot sets it to the side opposite
     * the shooter, and updateFrame resets it to the server's side before each point.
     */
    static boolean nextHitterNear;
    private static Player partnerA;
    private static Player partnerB;
    private static Player lastHitterA;
    private static Player lastHitterB;
    /**
     * 0 or 1, toggled after each point in doubles; when it is 1, opponentOf returns the partner of
     * the usual receiver, so the receiver alternates with the service court.
     */
    static int doubleOrder;
    static Player server;
    /**
     * Scene phase switched on by updateFrame: 2 waits for the serve, 5 is a live point, 7 and 8
     * follow the end of the match, 11 shows a tutorial banner and 12 runs a line-call challenge.
     */
    static int phase;
    static TextPainter netSheet;
    static TextPainter[] awaySheets;
    private static TextPainter overlaySheet;
    private static TextPainter fontSheet;
    static AnimationPlayer cursorAnim;
    private static AnimationPlayer netAnim;
    /**
     * Zone lines nearest the last landing, set by checkHit and read by computeLineCallShape.
     */
    private static int zoneXIdx;
    private static int zoneYIdx;
    /**
     * Last checkHit result: 0 inside the target box, 1 wide only, -1 otherwise; drawLineCallInset
     * picks the landing mark from it.
     */
    private static int hitResult;
    /**
     * Signed distances from the last landing to its nearest side line (offsetX) and depth line
     * (offsetZ), or the -118850 value that onShot stores before any landing.
     */
    private static int offsetZ;
    private static int offsetX;
    /**
     * 0 hides the line-call inset; the other values pick which line segments drawLineCallInset
     * paints.
     */
    private static int lineCallShape;
    /**
     * Ball x and z velocity at the landing, used as the slope of the ball's path in the inset.
     */
    private static int landingVx;
    private static int landingVz;
    /**
     * Shots in the current point, counting the serve; 1 means only the serve has been hit.
     * startRally sets it to 0.
     */
    static int rallyShots;
    /**
     * Shots in the whole match; drawClock shows this count as a clock at 10 seconds per shot.
     */
    static int rallyCount;
    /**
     * Bits saying how the point ended: 1 net, 2 out, 4 landed on the hitter's own side, 8 illegal
     * return of serve, 0x10 second bounce. It is 0 while the point is live.
     */
    static int endFlags;
    /**
     * tick at which the point ended, or 0 when no point has ended since the serve.
     */
    private static int lastTick;
    /**
     * Target box for the current shot, as zone indices into colBounds (x) and rowBounds (z), set
     * by onShot through setZones.
     */
    private static int zoneXLo;
    private static int zoneYHi;
    private static int zoneXHi;
    private static int zoneYLo;
    /**
     * Court spot of an out ball, stored for the out notice that is drawn at that spot.
     */
    private static int markX;
    private static int markZ;
    /**
     * Shared scratch output for projectTo and toScreen; each caller must read it before the next
     * projection overwrites it.
     */
    private static final int[] screenPos;
    private static int gamesPerSet;
    /**
     * Odd number of sets. A side needs (bestOfSets + 1) / 2 set wins, e.g. 2 of 3.
     */
    static int bestOfSets;
    /**
     * Game row of the current set in pointsTable, 0..12; it returns to 0 when a set ends.
     */
    static int gameIdx;
    static int setIdx;
    /**
     * 0 before a first-serve fault in a point and 1 after it; endRally treats a second fault as a
     * lost point, and resetTurnFlags clears it.
     */
    public static int faults;
    public static boolean matchOver;
    /**
     * Signed run of consecutive points: negative while player A's side keeps winning, positive for
     * the other side. A run longer than 5 triggers reaction 3 and restarts at 0.
     */
    private static int momentum;
    /**
     * Point-end celebration flag (1 when A's side won, -1 for the other side, 2 for some winning
     * shots, 0 none); updateFrame waits for the celebration loops before clearing it.
     */
    private static int swingDir;
    static String message;
    /**
     * Short notice after a point. noticeKind is a text id (11 after an out ball, 12 after a first
     * fault or an illegal return, 14 after a double fault) or -1. noticeState is -2 for a score
     * call, 1 for noticeText or -1 for none. noticeTimer counts its frames down.
     */
    private static int noticeKind;
    private static int noticeState;
    private static String noticeText;
    private static int noticeTimer;
    /**
     * Soft-key label ids drawn each frame; -1 hides a key. rightSoftKey 17 also enables the skip
     * handling in updateFrame, and 35 the tutorial exit.
     */
    static int leftSoftKey;
    static int rightSoftKey;
    /**
     * Set for one frame when the skip key is seen while rightSoftKey is 17; allSettled then jumps
     * any unfinished animations to their end.
     */
    private static boolean pendingReset;
    /**
     * Badge fade counter: climbs to 5, is negated when the badge should go, counts back up to 0,
     * and then holds -118850, which means hidden.
     */
    private static int badgeTimer;
    private static int badgeStart;
    /**
     * Reaction animation codes chosen by scoreRally for player A's side and the other side;
     * endRally passes them to react, and shouldPlayServeIntro reads them.
     */
    private static int reactionA;
    private static int reactionB;
    /**
     * Step within the between-points sequence of phase 5: 0 waits, 1 sets up a walk or ceremony, 2
     * waits for it, 3 starts the next serve, 4 waits for a serve intro, 5 follows an end change.
     */
    private static int subState;
    /**
     * Counts down over successive startRally calls and wraps from 0 back to 2; playServeIntro
     * plays its longer server animation when it reads 0.
     */
    private static int serveTimer;
    /**
     * Animation ids queued for a player between points, or -1. onShot clears them, and updateFrame
     * plays any that is 0 or more.
     */
    private static int queuedShotA;
    private static int queuedShotB;
    /**
     * Ten serve counters per side, indexed [row][0 or 1]. Column 0 is player A's side: the serving
     * side through sideIndex, or for row 9 the shooter's side.
     */
    static int[][] eventCounts;
    /**
     * 1 or 2, the end of the court the teams play from; loadBackground, the walk positions and
     * fixCamera depend on it.
     */
    static int courtSide;
    /**
     * Set when a game ends after which the ends change; the between-points sequence walks the
     * players over, and switchCourtSide clears it.
     */
    public static boolean needsSwitch;
    /**
     * True while the ball still has to be drawn this frame; flushBall draws it once, in depth
     * order among the players.
     */
    private static boolean ballPending;
    /**
     * 0 normally; 1 and 2 during an end change, when updateFrame draws the banner instead of the
     * score notices.
     */
    private static int switchStage;
    /**
     * Return cursor point: court coordinates until showReturnCursor converts them in place to
     * image coordinates. aimX 0 means no cursor.
     */
    private static int aimX;
    private static int aimY;
    private static int[] scoreSounds;
    /**
     * Perspective settings for projectTo: a distance added to every depth, and the scale applied
     * to the result.
     */
    private static int viewDistance;
    private static int focalLength;
    /**
     * Fixed-point cosine and sine of the camera tilt, set in the constructor.
     */
    private static long tiltCos;
    private static long tiltSin;
    /**
     * When false, the camera holds the position set by fixCamera; resetCamera turns following back
     * on.
     */
    private static boolean cameraFollow;
    /**
     * Resting camera offset into screenImage; camX and camY are the current offsets subtracted
     * from every drawn position.
     */
    private static int camBaseX;
    private static int camBaseY;
    static int camX;
    static int camY;
    /**
     * Vertical scroll step per frame, -1, 0 or 1, taken by followEntity from the sign of player
     * A's z velocity.
     */
    private static int camStepY;
    private static int camStepX;
    /**
     * Horizontal camera goals: camAnchorX is the resting goal, and camTargetX the goal that keeps
     * the followed player on screen.
     */
    private static int camAnchorX;
    private static int camTargetX;
    private static int[] followPos;
    /**
     * Projected court corners set in the constructor; toScreen scales by courtRight - courtLeft
     * and anchors at courtLeft and courtBottom.
     */
    private static int courtLeft;
    private static int courtBottom;
    private static int courtRight;
    /**
     * Eighteen match counters updated by countStat; some entries hold a running streak, or the
     * game that a streak belongs to.
     */
    private static int[] statCounters;
    /**
     * Match-long flags. opponentHeld is set when the other side wins a game on its own serve, and
     * lostServe when player A's side loses a game on its serve; achievements 40 and 41 at match
     * end need them false.
     */
    private static boolean opponentHeld;
    private static boolean lostServe;
    /**
     * Challenges remaining in the match; the constructor and startMatch set it to 3, and it drops
     * only when a challenge is lost.
     */
    static int challengesLeft;
    /**
     * Challenge state: challengeDelay counts the prompt down, challengeX and challengeZ hold the
     * disputed landing, challengeMade records the key press, challengeWon the random verdict, and
     * challengeDecided that the outcome came from a challenge.
     */
    private static int challengeDelay;
    private static int challengeX;
    private static int challengeZ;
    private static boolean challengeMade;
    private static boolean challengeDecided;
    private static boolean challengeWon;
    private static AnimationPlayer countAnim;
    private static TextPainter insetSheet;
    /**
     * Points per game: 3 sets × 13 games × 2 sides = 78 bytes. The entry for set s, game g and
     * side p is at s * 26 + g * 2 + p, so set 1, game 4, side 1 is 35.
     */
    static byte[] pointsTable;
    /**
     * Games won per set and side; setIdx picks the row.
     */
    static byte[][] setGames;
    /**
     * Sets won by side 0 (player A's team) and side 1.
     */
    static byte[] setsWon;
    /**
     * Wrapped banner text and its layout: the line breaks and count that showBanner takes from
     * TextPainter, plus its height, style, phase and timing.
     */
    static String bannerText;
    private static int bannerStyle;
    private static int bannerPhase;
    private static int bannerHeight;
    private static short[] bannerLineBreaks;
    private static int bannerLineCount;
    private static int bannerStart;
    private static int bannerTimeout;
    private static boolean pausedFlag;
    /**
     * -1 outside tutorials; otherwise the tutorial number 0..4, used as the row of noticeIds, with
     * tutorialStep as the column.
     */
    static int activeTutorial;
    static int tutorialStep;
    /**
     * Delayed tutorial step. When idleStart is nonzero and idleDelay ticks have passed,
     * updateFrame enters step idleStep, or the next step when idleStep is negative.
     */
    private static int idleStart;
    private static int idleDelay;
    private static int idleStep;
    /**
     * Demo shots fired in tutorial step 3, capped at 10.
     */
    private static int shotCount;
    /**
     * tick of the user's first tutorial serve; set to -1 once step 1 ends.
     */
    private static int firstHitTick;
    /**
     * Counts completions of tutorial step 1; entering step 1 resets it, and applyOutcome checks it
     * at step 4.
     */
    private static int lastStep;
    /**
     * Serves hit during tutorials; endRally checks it in multiples of 4.
     */
    private static int tutorialServes;
    /**
     * Good tutorial shots and demo-ball bounces counted during tutorials.
     */
    private static int rallyPoints;
    /**
     * Separate ball used by tutorial step 3 to show shots aimed with the digit keys.
     */
    private static Entity demoBall;
    private static int[][] noticeIds;

    static {
        int[][] colorSets = {{14342874, 10724259, 5460819}, {3064831, 2274295, 2267630, 2266075, 1143233},
                {9430362, 10015822, 8569924, 40971, 4427342}, {16568686, 16562231, 16098054, 15235400, 12744458},
                {16533252, 16713489, 12460800, 11536899, 5637376}};
        int[] weights = {50, 30, 24, 58, 43};
        int[] flags = {1, 1, 1, 1, 1};
        int[] rangeA = {311, 319};
        int[] rangeB = {312, 321};
        int[] rangeC = {313, 323};
        int[] rangeD = {314, 325};
        int[] rangeE = {315, 327};
        int[] rangeF = {316, 328};
        int[] rangeG = {317, 331};
        short[] layout = {140, 43, 279, 136, 25, 46, 134, 45, 125, 46, 167, 56, 144, 46, 64, 131, 129, 30, 174, 27, 145, 37,
                139, 37, 183, 29, 144, 45, 145, 42};
        tick = 0;
        // Runs from the far line (6355) through the net (18300) to the near line (30185). Larger z
        // is nearer the viewer: the constructor projects 30185 to the bottom of the image.
        rowBounds = new int[]{6355, 11900, 18300, 24700, 30185};
        // 3660 and 14510 are the outer lines that the constructor projects, 9085 the centre, and
        // 4970 and 13200 the inner lines.
        colBounds = new int[]{3660, 4970, 9085, 13200, 14510};
        scoreLabels = new String[]{"0", "15", "30", "40"};
        bannerCentered = false;
        lives = 3;
        screenPos = new int[8];
        // One music id per point count; -1 means "play nothing". setCallSounds passes these
        // through, and the notice loop skips -1.
        scoreSounds = new int[]{-1, -1, -1, -1};
        followPos = new int[2];
        // Rows are activeTutorial 0..4 and columns are tutorialStep 0..7. setTutorialStep looks up
        // a text id here, so a -1 entry must never be reached for that tutorial and step.
        noticeIds = new int[][]{{39, -1, -1, -1, -1, -1, 60, 61}, {45, 46, 47, 48, 43, 49, 60, 61},
                {51, 40, 41, 52, 43, 53, 60, 61}, {54, 40, 41, 55, 43, 56, 60, 61}, {57, 40, 41, 58, 43, 59, 60, 61}};
    }

    /**
     * Resets the camera, projection and tutorial state. The stage number decides whether the net
     * exists: only stage 15 runs checkNet and resetPositions and draws the net in loadBackground.
     */
    public GameScene(int stage) {
        challengesLeft = 3;
        GameScene.stage = stage;
        playerCount = 0;
        bgA = 0;
        bgB = 0;
        bgC = 0;
        cameraFollow = true;
        // Changing either value moves courtLeft, courtRight and courtBottom, which toScreen uses
        // to map every point.
        viewDistance = 76600;
        focalLength = 1500;
        // The tilt is kept as fixed-point cosine and sine; projectTo removes the extra scale with
        // a rounded >> 7. The tilt is 17 degrees from the vertical, so its cosine is the sine of
        // 170 tenths of a degree.
        tiltCos = GameCanvas.sineApprox(170);
        tiltSin = GameCanvas.cosineApprox(170);
        camBaseX = 36;
        if (36 < 0) {
            camBaseX = 0;
        }
        camBaseY = 4;
        if (4 < 0) {
            camBaseY = 0;
        }
        camAnchorX = camBaseX;
        camTargetX = camBaseX;
        // Projects the near corners (x 3660 and 14510 at z 30185). toScreen then maps courtLeft to
        // x 29, courtRight to x 29 + 189 = 218 and courtBottom to y 198.
        projectTo(screenPos, 3660, 0, 30185);
        courtLeft = screenPos[0];
        courtBottom = screenPos[1];
        projectTo(screenPos, 14510, 0, 30185);
        courtRight = screenPos[0];
        // resetCamera copies camBaseX and camBaseY into the live camera.
        resetCamera();
        clearReturnCursor();
        pausedFlag = false;
        activeTutorial = -1;
        // A delay of 0 leaves idleStart at 0, so no tutorial step is pending.
        setIdleTimer(0, -1);
        firstHitTick = 0;
        lastStep = 0;
        tutorialServes = 0;
        rallyPoints = 0;
        shotCount = 0;
        GameCanvas.hintShown = false;
    }

    public GameScene() {
        this(15);
    }

    /**
     * Reads the match options from GameCanvas.counters (doubles, games per set, number of sets).
     * handleState and endTutorial call it before the match starts, because scoring reads
     * gamesPerSet and bestOfSets.
     */
    private static void resetRoundState() {
        doubleOrder = 0;
        doubles = GameCanvas.isActiveState();
        // Options index 2 holds games per set minus 2, so option 4 gives 6 games; gameWinsSet and
        // isTiebreak treat 6 as the tiebreak format.
        gamesPerSet = GameCanvas.counters[2] + 2;
        // Option 0 gives 1 set and option 1 gives 3; setGames and pointsTable hold three sets, so
        // this option must stay at 0 or 1.
        bestOfSets = 2 * GameCanvas.counters[3] + 1;
        // A resumed match (queued set) keeps the saved end of the court.
        if (queued == null) {
            courtSide = 1;
        }
        needsSwitch = false;
    }

    /**
     * Drops the cached images, the ball trail and every scene object so their memory can be
     * reclaimed before another screen loads.
     */
    public static void releaseResources() {
        GameCanvas.freeSound(1);
        Cache.buffer = null;
        if (Cache.entry != null) {
            Cache.entry.image = null;
        }
        Cache.entry = null;
        if (Entity.trail != null) {
            Entity.trail.image = null;
        }
        Entity.trail = null;
        Cache.data = null;
        // releaseScene also restores the option that loadBackground may have overridden.
        releaseScene();
        TextPainter.reserve(8000);
    }

    /**
     * Column 0 when the server is on player A's side of the net (player A or partner A), 1
     * otherwise.
     */
    private static int sideIndex() {
        if (playerA.nearSide == server.nearSide) {
            return 0;
        }
        return 1;
    }

    /**
     * Starts a live point from the server's swing: counts the serve, sets the service box as the
     * target, predicts the ball and switches to phase 5.
     */
    public void onServe() {
        // Any exception ends setup early; if it comes before phase is set, the point never goes
        // live.
        try {
            if (doubles) {
                lastHitterA = playerA;
                lastHitterB = playerB;
            }
            // Row 0 counts first serves and row 4 counts second serves; faults is nonzero after a
            // first-serve fault.
            if (faults == 0) {
                eventCounts[0][sideIndex()]++;
            } else {
                eventCounts[4][sideIndex()]++;
            }
            // lastTick 0 tells drawLineCallInset and the notice code that no point has ended yet.
            lastTick = 0;
            endFlags = 0;
            server.prepareServe();
            GameCanvas.handleTimerEvent(0, 10);
            // Runs while phase is still not 5, so onShot picks the service box as the target and
            // counts the serve as rallyShots 1.
            onShot(server);
            // Uses the ball's new flight to prepare the receiver and the return cursor.
            updatePlayers(server);
            ball.reset();
            // The ball joins the sprite pool so that updateSprites steps it; updateFrame removes
            // it after the point.
            GameCanvas.addToPool(sprites, ball);
            markX = 0;
            markZ = 0;
            // -1 means no notice is queued for this point.
            noticeKind = -1;
            noticeState = -1;
            noticeTimer = 0;
            // Phase 5 is the live-rally phase that checkNet, onBallTouch and applyOutcome check
            // for.
            phase = 5;
            if (activeTutorial != -1) {
                tutorialServes++;
                // firstHitTick is recorded once, on the user's first tutorial serve.
                if (firstHitTick == 0 && server.controller == 1) {
                    firstHitTick = tick;
                }
            }
            challengeDecided = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Checks whether the ball crossed the net plane this frame and how close it came to the tape.
    public static void checkNet() {
        // Only stage 15 has a net.
        if (stage == 15) {
            int netHit;
            // With no z movement this frame, the ball cannot have crossed the net plane.
            if (ball.prevZ != ball.z) {
                int velocity = ball.vz;
                int prevZ = ball.prevZ;
                int z = ball.z;
                int x;
                // Counts only crossings between x 4315 and 13855 where prevZ and z lie on opposite
                // sides of 18300 in the direction of travel.
                if ((x = ball.x) >= 4315 && x <= 13855
                        && (velocity > 0 && prevZ < 18300 && z > 18300 || velocity < 0 && prevZ > 18300 && z < 18300)) {
                    int height;
                    // Interpolates the height at the net plane: y + (18300 - z) * (prevY - y) /
                    // (prevZ - z). Example: prevZ 18000, z 18600, prevY 1200 and y 800 give 800 +
                    // (-300 * 400) / (-600) = 1000. That is under 1050 but not under 990, so the
                    // result is 1, a tape clip.
                    netHit = (height = Math.abs((18300 - z) * (ball.prevY - ball.y) / (prevZ - z) + ball.y)) < 990 ? 2
                            : height < 1050 ? 1 : 0;
                } else {
                    netHit = 0;
                }
            } else {
                netHit = 0;
            }
            // The net animation plays for both a tape clip and a full hit.
            if (netHit == 2 || netHit == 1) {
                netAnim.start(netSheet, doubles ? 1 : 0, -1);
                // Only a full hit stops the ball: it goes 200 back on the side it came from and
                // keeps a fifth of its sideways speed.
                if (netHit == 2) {
                    if (ball.vz > 0) {
                        ball.setZ(18100);
                    } else {
                        ball.setZ(18500);
                    }
                    ball.vx = ball.vx / 5;
                    ball.vy = 0;
                    ball.vz = 0;
                    // Only the first ending flag calls endRally; a net hit after another ending
                    // just adds bit 1.
                    if (phase == 5) {
                        if (endFlags == 0) {
                            endFlags |= 1;
                            endRally();
                            return;
                        }
                        endFlags |= 1;
                    }
                }
            }
        }
    }

    /**
     * Ground contact callback with the contact point. During a live point it applies the landing
     * rules in order: own-side landing, second bounce, then in or out against the target box.
     */
    public void onBallTouch(Entity touched, int x, int y, int z) {
        if (phase == 5 && endFlags == 0) {
            // Touching down on the side selected by nextHitterNear ends the rally with flag 4.
            if (!nextHitterNear && z > 18300 || nextHitterNear && z < 18300) {
                endFlags |= 4;
                endRally();
                return;
            }
            // A second bounce means the side due to hit failed to return the ball, so flag 0x10.
            if (touched.bounces > 1) {
                endFlags |= 0x10;
                endRally();
                return;
            }
            // A ball with no horizontal motion is not judged.
            if ((touched.vx != 0 || touched.vz != 0) && phase == 5) {
                int zone;
                // checkHit also updates offsetX, offsetZ and the nearest zone indices, which the
                // challenge logic and computeLineCallShape below rely on.
                boolean isOut = (zone = checkHit(x, z)) != 0;
                hitResult = zone;
                // A line call can be challenged only outside tutorials, while challenges remain,
                // when player A's own shot is called out, and on screen 40. A landing within 200 of
                // both lines always qualifies; otherwise the random draw decides.
                if ((Math.abs(offsetX) > 200 && Math.abs(offsetZ) > 200 || GameCanvas.randomRange(0, 10) > 5 ? 0 : 1) != 0
                        && activeTutorial == -1 && challengesLeft > 0
                        && nextHitterNear != playerA.nearSide && isOut && GameCanvas.peekValue() == 40) {
                    // The ternary wraps the whole test, so this is reached only when
                    // randomRange(0, 10) returns at most 5 and at least one offset lies within 200
                    // of its line. The match then pauses in phase 12 with a 20-frame prompt.
                    challengeDecided = false;
                    challengeX = x;
                    challengeZ = z;
                    challengeDelay = 20;
                    phase = 12;
                    challengeMade = false;
                    challengeWon = false;
                    stopPlayers();
                    resetPlayerAnimations();
                    GameCanvas.playSound(-1, false);
                    landingVx = ball.vx;
                    // The negative z gradient makes drawLineCallInset animate the inset ball from
                    // the far end.
                    landingVz = -Math.abs(ball.vz);
                    setActiveState();
                    return;
                }
                // With no challenge, the call stands at once.
                applyOutcome(isOut, x, z);
            }
            return;
        }
        // Outside a live point, only the demo ball's first bounce is counted.
        if (touched == demoBall && touched.bounces == 1) {
            rallyPoints++;
        }
    }

    /**
     * Applies an in or out call at (x, z): out ends the point with flag 2, while in only advances
     * tutorial timers. Both paths store the landing slope and the line-call shape for the inset.
     */
    private static void applyOutcome(boolean isOut, int x, int z) {
        if (isOut) {
            // challengeDecided is set when the outcome comes from a challenge, which has already
            // handled the music.
            if (!challengeDecided) {
                GameCanvas.playSound(-1, false);
            }
            endFlags |= 2;
            // endRally runs before the landing mark is stored, so the "out" notice it queues reads
            // markX and markZ on a later frame.
            endRally();
            markX = x;
            markZ = z;
        } else {
            if (!nextHitterNear) {
                Math.abs(offsetX);
            }
            // Tutorial progress is scheduled only when no idle step is already pending.
            if (activeTutorial != -1 && idleStart == 0) {
                int step = currentTutorialStep();
                // The ball landed on player B's side, so player A's shot was good.
                if (nextHitterNear == playerB.nearSide) {
                    // At step 4 a good shot counts toward rallyPoints and schedules step 5 after 6
                    // ticks, or step 6 when tutorial 3's shot had spin below 1 or tutorial 4's
                    // target was not 0. At other steps it schedules step 7.
                    if (step == 4 && (activeTutorial == 1 || lastStep != 0)) {
                        rallyPoints++;
                        if (playerA.shotSpin < 1 && activeTutorial == 3 || playerA.shotTarget != 0 && activeTutorial == 4) {
                            setIdleTimer(6, 6);
                        } else {
                            setIdleTimer(6, 5);
                        }
                    } else {
                        setIdleTimer(6, 7);
                    }
                }
            }
        }
        // After a challenge, landingVx keeps the value captured when the challenge started.
        if (!challengeDecided) {
            landingVx = ball.vx;
        }
        // Stores the landing slope before computeLineCallShape, which needs checkHit's offsets and
        // zone indices from the same landing.
        landingVz = ball.vz;
        computeLineCallShape(x, z);
    }

    /**
     * Tutorials show their own banners, so in-game messages are dropped while one runs.
     */
    private static void setMessage(String text) {
        if (activeTutorial == -1) {
            message = text;
        }
    }

    /**
     * After a shot, predicts the ball, tells the receiving side to prepare, places the return
     * cursor when the near side receives, and in doubles chooses which receiver covers the ball.
     */
    public void updatePlayers(Player hitter) {
        // analyzeBall fills ball.path, whose entries give the landing points used below.
        analyzeBall();
        if (nextHitterNear == playerA.nearSide) {
            playerA.prepareReturn();
        } else {
            playerB.prepareReturn();
        }
        if (activeTutorial == -1 && nextHitterNear) {
            // Peak height of the flight: vy² / (2g) + y, with g = -(gravityBase + gravityExtra -
            // 10000). Example: vy 2000, g 1000 and y 500 give 2000 + 500 = 2500, low enough for a
            // cursor.
            if ((int) ((long) ball.vy * ball.vy / (-(ball.gravityBase + ball.gravityExtra - 10000) << 1) + ball.y) <= 4000
                    && ball.path[1][1] != Entity.NONE) {
                // The cursor goes 700 in front of the landing depth, and only when player A is
                // within 1700 of that depth.
                aimY = ball.path[1][1] - 700;
                if (playerA.z - aimY <= 1700) {
                    if (aimY > 19300) {
                        aimX = ball.xAtZ(aimY);
                    } else {
                        // Aims no deeper than 19300 are dropped: aimY is cleared here and aimX is
                        // not set.
                        aimY = 0;
                    }
                }
            }
            showReturnCursor();
        }
        if (doubles) {
            if (hitter.nearSide == playerA.nearSide) {
                lastHitterA = hitter;
            } else {
                lastHitterB = hitter;
            }
            // first is the teammate on the receiving side; near is whichever of the pair is closer
            // to the net.
            Player first = partnerA;
            if (nextHitterNear != playerA.nearSide) {
                first = partnerB;
            }
            first.prepareReturn();
            Player partner = partnerOf(first);
            Player near = first;
            Player far = partner;
            if (first.nearSide && first.z > partner.z || !first.nearSide && first.z < partner.z) {
                near = partner;
                far = first;
            }
            // Decide which team member goes for the ball.
            if (rallyShots > 1) {
                int nearZ = near.z;
                int farZ = far.z;
                int ballZ = ball.z;
                int landZ = ball.path[ball.path.length - 1][1];
                // The ball is already past the net player, who cannot reach it.
                if (first.nearSide && nearZ < ballZ || !first.nearSide && nearZ > ballZ) {
                    near.covering = false;
                } else if (first.nearSide && landZ < farZ || !first.nearSide && landZ > farZ) {
                    int landX = ball.path[ball.path.length - 1][0];
                    int dx = near.x - ball.xAtZ(nearZ);
                    int dz = 0;
                    if (near.nearSide && landZ < nearZ || !near.nearSide && landZ > nearZ) {
                        dx = near.x - landX;
                        dz = nearZ - landZ;
                    }
                    int farDx = far.x - landX;
                    int farDz = farZ - landZ;
                    if (dx * dx + dz * dz <= farDx * farDx + farDz * farDz) {
                        near.covering = true;
                    } else {
                        near.covering = false;
                    }
                } else {
                    // The ball lands deep. The net player covers when it can reach the ball's line
                    // with time to spare; otherwise the ratio test decides.
                    near.targetX = ball.xAtZ(nearZ);
                    far.targetX = ball.xAtZ(farZ);
                    int distance;
                    if ((distance = Math.abs(near.targetX - near.x) - 1200) < 0) {
                        distance = 0;
                    }
                    int runTime = distance / Player.speeds[0];
                    int flightTime;
                    // Covers when flight time minus run time is at least 100. Example: flight 300
                    // and run 150 give 150 * 10 / 1000 = 1.
                    if (((flightTime = (ballZ - nearZ) / ball.vz) - runTime) * 10 / 1000 >= 1) {
                        near.covering = true;
                    } else if (Math.abs(nearZ - ballZ) * Math.abs(far.targetX - far.x)
                            > Math.abs(farZ - ballZ) * Math.abs(near.targetX - near.x)) {
                        near.covering = true;
                    } else {
                        near.covering = false;
                    }
                }
            } else {
                // While only the serve has been hit, the net player stays back.
                near.covering = false;
            }
            // Exactly one of the pair covers.
            far.covering = !near.covering;
        }
    }

    /**
     * Records a hit by shooter: sets the box the ball must land in, hands the next shot to the
     * other side, and ends the point on an illegal return of serve.
     */
    public void onShot(Player shooter) {
        // Row 9 counts full-power shots by the shooter's side.
        if (shooter.fullPowerShot == 1) {
            eventCounts[9][shooter.nearSide == playerA.nearSide ? 0 : 1]++;
        }
        // Before phase 5 (the serve), the target is the service box diagonal to the server, but
        // the user's tutorial serves use the rally box. Example: a near server in the right court
        // gets columns 1..2 and rows 1..2, which is x 4970..9085 and z 11900..18300.
        if (phase != 5 && (activeTutorial == -1 || shooter.controller != 1)) {
            if (server.nearSide) {
                if (server.rightCourt) {
                    setZones(1, 1, 2, 2);
                } else {
                    setZones(2, 1, 3, 2);
                }
            } else if (server.rightCourt) {
                setZones(2, 2, 3, 3);
            } else {
                setZones(1, 2, 2, 3);
            }
        } else if (doubles) {
            if (nextHitterNear) {
                setZones(0, 0, 4, 2);
            } else {
                setZones(0, 2, 4, 4);
            }
        } else if (nextHitterNear) {
            setZones(1, 0, 3, 2);
        } else {
            setZones(1, 2, 3, 4);
        }
        // From here on nextHitterNear names the side that must take the next shot.
        nextHitterNear = !shooter.nearSide;
        // -118850 is the "no offset yet" sentinel that drawLineCallInset and computeLineCallShape
        // see as out of range.
        offsetX = -118850;
        offsetZ = -118850;
        lineCallShape = 0;
        queuedShotA = -1;
        queuedShotB = -1;
        // A return of serve taken out of the air, or the wrong doubles player hitting it, ends the
        // point with flag 8.
        if (rallyShots == 1 && (shooter.volleyed || doubles && shooter != opponentOf(server))) {
            GameCanvas.playSound(-1, false);
            endFlags |= 8;
            endRally();
        }
        // The partner's pending shot is dropped, so only the hitter plays it.
        if (doubles) {
            partnerOf(shooter).clearShot();
        }
        rallyShots++;
        rallyCount++;
        clearReturnCursor();
    }

    public static TextPainter sheetFor(boolean home, int index) {
        if (home) {
            return homeSheets[index];
        }
        return awaySheets[index];
    }

    /**
     * Returns who receives against player: the player across the net in the same slot, swapped to
     * that player's partner when doubleOrder is 1. In singles, a player other than playerA or
     * playerB gives null.
     */
    static Player opponentOf(Player player) {
        Player opponent = null;
        if (player == playerA) {
            opponent = playerB;
        } else if (player == playerB) {
            opponent = playerA;
        } else if (doubles) {
            if (player == partnerA) {
                opponent = partnerB;
            } else {
                opponent = partnerA;
            }
        }
        if (doubles && doubleOrder == 1) {
            opponent = partnerOf(opponent);
        }
        return opponent;
    }

    /**
     * Returns the teammate on the same side as player. For playerA or playerB in singles this is
     * partnerA or partnerB, which stay null unless endTutorial created them for doubles.
     */
    public static Player partnerOf(Player player) {
        if (player.nearSide == playerA.nearSide) {
            if (player == playerA) {
                return partnerA;
            }
            return playerA;
        }
        if (player == playerB) {
            return partnerB;
        }
        return playerB;
    }

    /**
     * When needsSwitch is set, toggles courtSide between 1 and 2, redraws the background for the
     * new end and saves the match.
     */
    private static void switchCourtSide() {
        if (needsSwitch) {
            if (courtSide == 1) {
                courtSide = 2;
            } else {
                courtSide = 1;
            }
            GameCanvas.collectGarbage();
            loadBackground(mode, courtSide);
            TextPainter.reserve(4096);
            needsSwitch = false;
            syncMatchSave(true);
        }
    }

    private static void resetPositions() {
        if (stage == 15) {
            playerA.resetPosition();
            playerB.resetPosition();
            if (doubles) {
                partnerA.resetPosition();
                partnerB.resetPosition();
            }
            resetCamera();
            if (mode != 3) {
                drawSpeed(0);
            }
            if (mode != 3) {
                drawClock(rallyCount);
            }
        }
    }

    private static boolean gameWinsSet(int side) {
        // Any tiebreak game decides the set.
        if (isTiebreak()) {
            return true;
        }
        // Tests whether winning this game takes the set: the game count must already be one short
        // of the target. With 6 games a lead is also required, so sets end 6-4 or 7-5, and 6-6
        // goes to isTiebreak.
        boolean won = setGames[setIdx][side] >= gamesPerSet - 1;
        if (gamesPerSet == 6) {
            won = won && setGames[setIdx][side] - setGames[setIdx][1 - side] >= 1;
        }
        return won;
    }

    /**
     * Sets up the next point: clears keys and sound, resets the per-point counters, places server
     * and receiver, picks a pre-point hint, and enters phase 2 to wait for the serve.
     */
    private static void startRally() {
        GameCanvas.clearKeyState();
        GameCanvas.stopCurrentSound();
        switchStage = 0;
        swingDir = 0;
        // Counts down by one per call and wraps from 0 back to 2.
        if (serveTimer == 0) {
            serveTimer = 2;
        } else {
            serveTimer--;
        }
        subState = 0;
        rallyShots = 0;
        badgeTimer = 0;
        resetPositions();
        // A user-served tutorial point uses scripted positions instead of the normal placement and
        // hints.
        if (activeTutorial != -1 && server.controller == 1) {
            server.startTutorialServe();
            opponentOf(server).startTutorialReturn();
        } else {
            hintId = 0;
            // The first point of a tiebreak (0-0 with no fault) shows text 73.
            if (isTiebreak() && faults == 0 && pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)] == 0
                    && pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1] == 0) {
                message = GameCanvas.getString(2, 73);
            } else {
                int diff;
                // sumDiff is nonzero only when a side has reached 3 points (6 in a tiebreak) and
                // leads.
                if ((diff = sumDiff()) != 0) {
                    int hint = -1;
                    // The leader would take the set with this game: hint 17 when that set would
                    // also take the match, else 16.
                    if (diff > 0 && gameWinsSet(0) || diff < 0 && gameWinsSet(1)) {
                        if (diff > 0 && (bestOfSets + 1) / 2 - setsWon[0] == 1
                                || diff < 0 && (bestOfSets + 1) / 2 - setsWon[1] == 1) {
                            hint = 17;
                        } else {
                            hint = 16;
                        }
                    } else {
                        int slot;
                        // Otherwise hint 15 when the receiving side leads.
                        if ((slot = servingSide()) == 0 && diff < 0 || slot == 1 && diff > 0) {
                            hint = 15;
                        }
                    }
                    if (hint != -1) {
                        message = GameCanvas.getString(2, hint);
                        hintId = hint;
                    }
                }
            }
            // Server and receiver take slot 0 positions for the current court half; doubles
            // partners take slot 1.
            server.placeServer(server.rightCourt, 0);
            opponentOf(server).placeReceiver(server.rightCourt, 0);
            GameCanvas.handleTimerEvent(1, 10);
            if (doubles) {
                Player partner;
                (partner = partnerOf(server)).placeServer(server.rightCourt, 1);
                opponentOf(partner).placeReceiver(server.rightCourt, 1);
            }
            // badgeStart times the badge shown over the players while phase is 2.
            badgeStart = tick;
        }
        phase = 2;
        setIdleState();
    }

    private static void setZones(int xLo, int yLo, int xHi, int yHi) {
        zoneXLo = xLo;
        zoneYLo = yLo;
        zoneXHi = xHi;
        zoneYHi = yHi;
    }

    // Returns 0 inside the target box, 1 when only wide, -1 otherwise.
    public static int checkHit(int x, int z) {
        int leftGap = x - colBounds[zoneXLo];
        int rightGap = x - colBounds[zoneXHi];
        // The nearer of the two side lines becomes zoneXIdx with its signed gap, and the depth
        // lines are handled the same way below. Example: a box of columns 1..3 and x 13500 give
        // gaps 8530 and 300, so column 3 and offsetX 300.
        if (Math.abs(leftGap) < Math.abs(rightGap)) {
            zoneXIdx = zoneXLo;
            offsetX = leftGap;
        } else {
            zoneXIdx = zoneXHi;
            offsetX = rightGap;
        }
        int nearGap = z - rowBounds[zoneYLo];
        int farGap = z - rowBounds[zoneYHi];
        if (Math.abs(nearGap) < Math.abs(farGap)) {
            zoneYIdx = zoneYLo;
            offsetZ = nearGap;
        } else {
            zoneYIdx = zoneYHi;
            offsetZ = farGap;
        }
        int result = -1;
        if (x >= colBounds[zoneXLo] && x <= colBounds[zoneXHi] && z >= rowBounds[zoneYLo] && z <= rowBounds[zoneYHi]) {
            result = 0;
        } else if ((x < colBounds[zoneXLo] || x > colBounds[zoneXHi]) && z >= rowBounds[zoneYLo] - 1000
                && z <= rowBounds[zoneYHi] + 1000) {
            result = 1;
        }
        return result;
    }

    /**
     * A tiebreak exists only in the 6-game format, and only at 6-6 in the current set.
     */
    static boolean isTiebreak() {
        if (gamesPerSet == 6 && setGames[setIdx][0] == 6 && setGames[setIdx][1] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Used by cheat codes: raises the side's points until it has at least 4 and leads by at least
     * 2. Example: from 2-3 it steps to 3, 4 and 5 and stops at 5-3, and scoreRally's own increment
     * then ends the game.
     */
    private static void addPointTo(boolean toA) {
        int side = toA ? 0 : 1;
        while (pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + side] - pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + (1 - side)] <= 1
                || pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + side] <= 3) {
            pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + side]++;
        }
    }

    /**
     * Raises the side's set count until it leads (e.g. 0-1 becomes 2-1), then records the match
     * result, which ends the match.
     */
    private static void addSetTo(boolean toA) {
        int side = toA ? 0 : 1;
        while (setsWon[side] <= setsWon[1 - side]) {
            setsWon[side]++;
        }
        recordMatchResult(toA);
    }

    /**
     * Awards one point to player A's side (toA) or the other side, and runs everything that
     * follows: counters, achievements, game, set and match changes, the score notice, player
     * reactions and opponent boosts.
     */
    private static void scoreRally(boolean toA) {
        if (activeTutorial != -1) {
            return;
        }
        // Completed cheat codes override the winner and may add points or sets first.
        if (GameCanvas.isCheatDone(3)) {
            toA = true;
            addPointTo(true);
            GameCanvas.resetCheat(3);
        }
        if (GameCanvas.isCheatDone(4)) {
            toA = false;
            addPointTo(false);
            GameCanvas.resetCheat(4);
        }
        if (GameCanvas.isCheatDone(1)) {
            addSetTo(true);
            toA = true;
            GameCanvas.resetCheat(1);
        }
        if (GameCanvas.isCheatDone(2)) {
            addSetTo(false);
            toA = false;
            GameCanvas.resetCheat(2);
        }
        // momentum counts the current run: player A's side counts down from -1 and the other side
        // up from 1, e.g. -3 after A's side wins its third straight point.
        if (toA) {
            swingDir = 1;
            if (momentum > 0) {
                momentum = -1;
            } else {
                momentum--;
            }
        } else {
            swingDir = -1;
            if (momentum < 0) {
                momentum = 1;
            } else {
                momentum++;
            }
        }
        GameCanvas.playSound(-1, false);
        // -2 queues the score-call notice; it becomes 1 below if a game ends.
        noticeState = -2;
        // 1 when the point went to the serving side.
        int serverWon = toA && playerA.nearSide == server.nearSide || !toA && playerA.nearSide != server.nearSide ? 1 : 0;
        // The serve counters skip points the server lost while only the serve had been hit.
        if (rallyShots > 1 || serverWon != 0) {
            if (faults == 0) {
                eventCounts[1][sideIndex()]++;
                if (serverWon != 0) {
                    eventCounts[3][sideIndex()]++;
                }
            } else {
                eventCounts[5][sideIndex()]++;
                if (serverWon != 0) {
                    eventCounts[7][sideIndex()]++;
                }
            }
        }
        // Winner statistics apply only to player A's own winner. In doubles, lastHitterA must be
        // playerA, not the partner.
        if (toA && (endFlags & 0x10) != 0 && (doubles && lastHitterA == playerA || !doubles)) {
            if (playerA.shotKind == 1) {
                setMessage(GameCanvas.getString(2, 26));
                GameState.activate(14, true);
                swingDir = 2;
            } else {
                // The receiver judged for the winner is playerB, or partnerB when partnerB is
                // covering in doubles.
                Player receiver = playerB;
                if (doubles && playerB.covering) {
                    receiver = partnerB;
                }
                int notice = -1;
                // A receiver deep in its half (z beyond 24700, or before 11900) gives text 24 for
                // a ball of speed 20000 or more and 25 otherwise; a receiver that is not deep
                // facing a fast ball gives 23.
                if (receiver.nearSide && receiver.z > 24700 || !receiver.nearSide && receiver.z < 11900) {
                    if (ball.speed >= 20000) {
                        notice = 24;
                        swingDir = 2;
                    } else {
                        notice = 25;
                    }
                } else if (ball.speed >= 20000) {
                    notice = 23;
                    countStat(17);
                }
                if (notice >= 0) {
                    setMessage(GameCanvas.getString(2, notice));
                }
                if (playerA.shotStyle == 8 || playerA.shotStyle == 9) {
                    GameState.activate(11, true);
                }
                if (playerA.shotPower <= 2 && (playerA.shotKind == 3 || playerA.shotKind == 2)) {
                    GameState.activate(12, true);
                }
                if (playerA.shotSpin >= 1 && playerA.shotTarget >= 7 && playerA.shotTarget <= 9) {
                    GameState.activate(13, true);
                }
                if (playerA.shotTarget == 0) {
                    GameState.activate(15, true);
                }
                if (rallyShots == 2 || serverWon == 0 && rallyShots == 3) {
                    GameState.activate(16, true);
                }
            }
        }
        int side = 0;
        if (!toA) {
            side = 1;
        }
        int winnerReaction = 1;
        int loserReaction = 0;
        // Index of this side's points in the current game.
        int index = (setIdx << 1) * 13 + (gameIdx << 1) + side;
        byte score = (byte) (pointsTable[index] + 1);
        pointsTable[index] = score;
        int lead = score - pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + (1 - side)];
        boolean tiebreak;
        // A game ends at 4+ points (7+ in a tiebreak) with a lead of 2. isTiebreak must be read
        // before setGames changes.
        if ((!(tiebreak = isTiebreak()) && score >= 4 || tiebreak && score >= 7) && lead >= 2) {
            // Text 21 when side 0 has more points in this game, else 20.
            int serverText = 20;
            if (pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)] > pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1]) {
                serverText = 21;
            }
            // result is a text id: 24 game, 25 set, 26 match.
            int result = 24;
            if (gameWinsSet(side)) {
                setGames[setIdx][side]++;
                // This set wins the match when the side was one set short of (bestOfSets + 1) / 2,
                // e.g. 1 set won of 2 needed.
                if ((bestOfSets + 1) / 2 - setsWon[side] == 1) {
                    setsWon[side]++;
                    winnerReaction = 2;
                    matchOver = true;
                    message = null;
                    result = 26;
                    GameState.activate(2, toA);
                    GameState.activate(3, doubles && toA);
                    if (toA && rallyShots == 1 && server == playerA) {
                        GameState.activate(23, true);
                    }
                    recordMatchResult(toA);
                } else {
                    setsWon[side]++;
                    result = 25;
                    GameState.activate(1, toA);
                }
            } else {
                // The game did not take the set.
                setGames[setIdx][side]++;
                // Ends are changed after odd-numbered games (gameIdx 0, 2, 4 are games 1, 3, 5)
                // and after each tiebreak game, but never in tutorials.
                if (((gameIdx + 1 & 1) != 0 || tiebreak) && activeTutorial == -1) {
                    needsSwitch = true;
                }
            }
            // Achievements for player A's side winning a set or match in formats of 5 or more
            // games per set.
            if (gamesPerSet >= 5 && toA && (result == 26 || result == 25)) {
                if (setGames[setIdx][1] == 0) {
                    GameState.activate(43, true);
                }
                if (bestOfSets >= 3 && result == 26) {
                    int gamesLost = 0;
                    int pointsLost = 0;
                    // Counts the games and points lost in every set so far. Only the first
                    // gamesPerSet game rows are summed.
                    for (int set = 0; set <= setIdx; set++) {
                        gamesLost += setGames[set][1];
                        for (int game = 0; game < gamesPerSet; game++) {
                            pointsLost += pointsTable[(set << 1) * 13 + (game << 1) + 1];
                        }
                    }
                    GameState.activate(44, gamesLost == 0);
                    GameState.activate(45, pointsLost == 0);
                    GameState.incrementStat(8, 1);
                }
            }
            // Switches the queued notice from the score call to noticeText: the game, set or match
            // text followed by text 20 or 21.
            noticeState = 1;
            noticeText = new StringBuffer().append(GameCanvas.getString(0, result)).append(" ").append(GameCanvas.getString(0, serverText)).toString();
            lastOutcome = result;
            GameState.activate(0, toA);
            if (serverWon == 0) {
                if (toA) {
                    countStat(15);
                } else {
                    lostServe = true;
                }
            }
            if (!toA && serverWon != 0) {
                opponentHeld = true;
                // Counter 16 is the run that countStat(15) extends.
                statCounters[16] = 0;
            }
            if (toA && pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + (1 - side)] == 0) {
                GameState.activate(42, true);
            }
            if (result == 26) {
                GameState.activate(41, !lostServe);
                GameState.activate(40, !opponentHeld);
            }
            // A finished set moves to the next set row and restarts the game index. nextGame has
            // already advanced gameIdx, but it is reset here.
            if (result == 25) {
                // nextGame rotates the server and resets court half and faults; only then does the
                // set row advance.
                nextGame();
                setIdx++;
                gameIdx = 0;
                syncMatchSave(true);
            } else if (result == 24) {
                nextGame();
            }
        } else {
            // The point stays within the game; resetTurnFlags clears the fault for the next point.
            resetTurnFlags();
            // A tie at 3 or more outside a tiebreak counts statistic 12.
            if (!tiebreak && lead == 0 && score >= 3) {
                countStat(12);
            }
            // Player A's side levelled the score after a hint; the hint id picks the streak
            // counter and achievement.
            if (hintId != 0 && lead == 0 && toA) {
                if (hintId == 16) {
                    countStat(3);
                    GameState.activate(24, true);
                } else if (hintId == 17) {
                    countStat(6);
                    GameState.activate(28, true);
                } else if (hintId == 15) {
                    countStat(9);
                    GameState.activate(32, true);
                }
            }
        }
        // A point of more than 5 shots upgrades the winner's reaction to 2.
        if (rallyShots > 5) {
            winnerReaction = 2;
        }
        if (Math.abs(momentum) > 5) {
            momentum = 0;
            loserReaction = 3;
        }
        if (toA) {
            reactionA = winnerReaction;
            reactionB = loserReaction;
        } else {
            reactionA = loserReaction;
            reactionB = winnerReaction;
        }
        if (GameCanvas.isCheatDone(3)) {
            addPointTo(true);
            GameCanvas.resetCheat(3);
        }
        if (GameCanvas.isCheatDone(4)) {
            addPointTo(false);
            GameCanvas.resetCheat(4);
        }
        // setupPlayer reapplies every player's stats and clears boosted.
        refreshPlayerStats();
        // When player A's side is one game from the set, each opposing player may be boosted; the
        // chance is a randomRange(30, 100) draw falling below its skill.
        if (sumDiff() > 0 && gameWinsSet(0)) {
            if (GameCanvas.randomRange(30, 100) < playerB.skill) {
                playerB.boost(1);
            }
            if (doubles && GameCanvas.randomRange(30, 100) < partnerB.skill) {
                partnerB.boost(1);
            }
        }
    }

    /**
     * Partner reaction: reactions 1 and 2 become 1, and all others 0.
     */
    private static int reducedReaction(int reaction) {
        if (reaction != 2 && reaction != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Closes a point from endFlags. The branch order sets the precedence: illegal return, second
     * bounce, own-side landing, flag 0x20, a failed serve, then net or out during a rally.
     * Afterwards it picks which player on each side reacts.
     */
    private static void endRally() {
        // In a tutorial, a net, out or own-side landing, or an unreturned ball on the near side,
        // schedules step 6 after 6 ticks.
        if (activeTutorial != -1 && idleStart == 0 && ((endFlags & 7) != 0 || (endFlags & 0x10) != 0 && nextHitterNear)) {
            setIdleTimer(6, 6);
        }
        clearReturnCursor();
        ball.speedLevel = 0;
        // lastTick starts the between-points timers, the notices and the line-call inset.
        lastTick = tick;
        reactionA = 0;
        reactionB = 0;
        if ((endFlags & 8) != 0) {
            noticeKind = 12;
            // An illegal return gives the point to the serving side.
            scoreRally(playerA.nearSide == server.nearSide);
        } else if ((endFlags & 0x10) != 0) {
            int aceByA = 0;
            // A second bounce with only the serve hit is an ace, counted in row 2, or in row 6 on
            // a second serve.
            if (rallyShots == 1) {
                aceByA = server == playerA ? 1 : 0;
                eventCounts[faults == 0 ? 2 : 6][sideIndex()]++;
            }
            // The side that was not due to hit wins.
            scoreRally(nextHitterNear != playerA.nearSide);
            if (aceByA != 0) {
                setMessage(GameCanvas.getString(2, 22));
                swingDir = 2;
                GameState.activateForUser(server, 17, true);
                bumpStat(server, 0);
                bumpStat(server, 1);
                GameState.setProgressForUser(server, 18, statCounters[1]);
                GameState.setProgressForUser(server, 19, statCounters[2]);
                GameState.setProgressForUser(server, 20, statCounters[2]);
                GameState.setProgressForUser(server, 21, statCounters[2]);
                GameState.setProgressForUser(server, 22, statCounters[2]);
            }
        } else if ((endFlags & 4) != 0) {
            // A ball landing on its hitter's own side gives the point to the side that was to
            // receive it.
            scoreRally(nextHitterNear == playerA.nearSide);
        } else if ((endFlags & 0x20) != 0) {
            scoreRally(nextHitterNear != playerA.nearSide);
        } else if (rallyShots <= 1) {
            if (faults++ == 0) {
                noticeKind = 12;
            } else {
                eventCounts[8][sideIndex()]++;
                noticeKind = 14;
                scoreRally(playerA.nearSide != server.nearSide);
                swingDir = 0;
            }
        } else if ((endFlags & 7) != 0) {
            scoreRally(nextHitterNear == playerA.nearSide);
            if ((endFlags & 2) != 0) {
                noticeKind = 11;
            }
        }
        Player reactorA = playerA;
        // In doubles, the last hitter reacts to a reaction-2 point; otherwise a coin flip picks
        // partner A half the time.
        if (doubles) {
            if (lastHitterA != null && reactionA == 2) {
                reactorA = lastHitterA;
            } else if (GameCanvas.randomRange(0, 100) < 50) {
                reactorA = partnerA;
            }
        }
        // A singles match won by player A plays reaction 19 in the last round, else 2.
        if (matchOver && setsWon[0] > setsWon[1] && !doubles) {
            if (GameCanvas.isLastRound()) {
                reactionA = 19;
            } else {
                reactionA = 2;
            }
        }
        Player reactorB = playerB;
        if (doubles) {
            // reactorB is playerB here and never null, so this branch is decided by reactionB
            // alone.
            if (reactorB != null && reactionB == 2) {
                reactorB = lastHitterB;
            } else if (GameCanvas.randomRange(0, 100) < 50) {
                reactorB = partnerB;
            }
        }
        if (activeTutorial != -1) {
            int step;
            // At tutorial step 6 with player B serving, every fourth serve schedules the next step
            // after 6 ticks.
            if ((step = currentTutorialStep()) == 6 && server == playerB && tutorialServes % 4 == 0) {
                setIdleTimer(6, -1);
            }
            // Tutorials show no reaction animations.
            reactionA = -1;
            reactionB = -1;
        }
        reactorA.react(reactionA, 0);
        reactorB.react(reactionB, 0);
        if (doubles) {
            int partnerReactionA = reactionA;
            // A partner repeats a strong reaction (2 or 3) about one time in three; otherwise it
            // gets the reduced form.
            if (reactionA != 2 && reactionA != 3 || GameCanvas.randomRange(0, 99) >= 33) {
                partnerReactionA = reducedReaction(reactionA);
            }
            partnerOf(reactorA).react(partnerReactionA, 4);
            int partnerReactionB = reactionB;
            if (reactionB != 2 && reactionB != 3 || GameCanvas.randomRange(0, 99) >= 33) {
                partnerReactionB = reducedReaction(reactionB);
            }
            partnerOf(reactorB).react(partnerReactionB, 4);
        }
        setActiveState();
        GameState.flushDirty();
    }

    /**
     * Draws the net at its fixed image position (124, 102) less the camera offset, playing the hit
     * animation while one runs.
     */
    static void drawNet() {
        screenPos[0] = 124;
        screenPos[1] = 102;
        shiftToCam(screenPos);
        if (netAnim != null && netAnim.sheet != null) {
            // When the net animation finishes, the player is given a null sheet, so the next
            // frame falls through to the static frame.
            if (netAnim.playAt(screenPos[0], screenPos[1]) == -1) {
                int palette = 0;
                if (doubles) {
                    palette = 1;
                }
                netAnim.start(null, palette, 0);
                return;
            }
        } else {
            int palette = 0;
            if (doubles) {
                palette = 1;
            }
            // Static net frame; palette 1 is used in doubles.
            netSheet.drawFrame(GameCanvas.screenGraphics, palette, screenPos[0], screenPos[1], 0);
        }
    }

    /**
     * Draws the ball once per frame, at the first point in the draw order where it is farther away
     * than limit, so that figures nearer the viewer cover it.
     */
    private static void flushBall(int ballZ, int limit) {
        if (ballPending && ballZ < limit) {
            ballPending = false;
            ball.render();
        }
    }

    /**
     * Draws one player with the ball slotted in by depth, then the serve arrows and the name
     * badge. Returns true when the animation is in 4..7 or force is set; drawSide uses that result
     * to decide whether to force the partner.
     */
    private static boolean drawPlayer(Player player, boolean force) {
        int ballZ = ball.z;
        int animFrame = player.anim.animation;
        boolean drawn = false;
        if (animFrame >= 4 && animFrame <= 7 || force) {
            if (player.nearSide) {
                flushBall(ballZ, player.z);
                // During an end change, the figure is drawn at its fixed stage position instead of
                // its projected spot.
                if (subState != 5 && (subState != 2 || !needsSwitch)) {
                    player.drawFigure();
                } else {
                    player.drawAt(player.stagePos[0] - camX, player.stagePos[1] - camY);
                }
            } else {
                for (int pass = 0; pass < 2; pass++) {
                    screenPos[0] = (pass == 0 ? 36 : 277) - camX;
                    screenPos[1] = 40 - camY;
                    if (pass == 1) {
                        flushBall(ballZ, player.z);
                        if (subState != 5 && (subState != 2 || !needsSwitch)) {
                            player.drawFigure();
                        } else {
                            player.drawAt(player.stagePos[0] - camX, player.stagePos[1] - camY);
                        }
                    }
                }
            }
            drawn = true;
        } else {
            flushBall(ballZ, player.z);
            if (subState != 5 && (subState != 2 || !needsSwitch)) {
                player.drawFigure();
            } else {
                player.drawAt(player.stagePos[0] - camX, player.stagePos[1] - camY);
            }
        }
        // While waiting for the serve, an arrow frame marks each player; player A uses frame 1.
        if (phase == 2 && server.action == 1) {
            int offset = 37 + (player == playerA ? 0 : 12);
            if (player != playerA && !player.nearSide) {
                offset = 37;
            }
            GameCanvas.arrowSheet.drawFrame(GameCanvas.screenGraphics, 0 + (player != playerA ? 0 : 1), player.screen[0], player.screen[1] - offset, 0);
        }
        // The badge sits left of the player, or right when the player is within 88 of the left
        // edge; far-side players get a fixed offset.
        if (activeTutorial == -1 && phase == 2 && badgeTimer > 0) {
            int screenX = player.screen[0];
            int screenY = player.screen[1];
            int badge = player.badgeIndex();
            int width;
            int dx = -(width = GameCanvas.banner.getFrameWidth(badge)) - 10;
            int dy = -35;
            if (screenX < 88) {
                dx = 20;
            }
            if (!player.nearSide) {
                dy = -25;
                dx = 10;
            }
            GameCanvas.banner.drawFrame(GameCanvas.screenGraphics, badge, screenX + dx, screenY + dy, 0);
        }
        return drawn;
    }

    /**
     * Draws the players of one half (near or far) unless the phase hides them.
     */
    private static void drawSide(boolean near) {
        try {
            // No players are drawn during an end-change wait, tutorial 0's banner or the
            // end-of-match screens.
            if (phase == 2 && needsSwitch || phase == 11 && activeTutorial == 0 || phase == 7 || phase == 8) {
                return;
            }
            if (!near && activeTutorial == 1) {
                return;
            }
            Player player;
            if ((player = playerA).nearSide != near) {
                player = playerB;
            }
            if (doubles) {
                Player partner = partnerOf(player);
                // The partner nearer the viewer (larger z) is drawn last, so it overlaps the
                // other.
                if (player.z < partner.z) {
                    drawPlayer(partner, !drawPlayer(player, false));
                    return;
                }
                drawPlayer(player, !drawPlayer(partner, false));
                return;
            }
            drawPlayer(player, true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a 3 by 3 grid of numbered target discs on the far court for the aim tutorials. The
     * disc matching selected takes the highlight colour, blinking 2 frames in 4 when blink is set.
     */
    private static void drawAimMarks(int selected, boolean blink, int highlight) {
        int centerX = 13200;
        int spacing = 1371;
        int radius = 12;
        if (activeTutorial == 1) {
            centerX = 9085;
            spacing = 685;
            radius = 8;
        }
        // Columns start 5 spacings left of centerX and step by 2 spacings, e.g. 6345, 9087 and
        // 11829 for the default 13200 and 1371; rows sit at z 7635, 11901 and 16167.
        int x = centerX - spacing * 5;
        for (int column = 0; column < 3; column++) {
            int z = 7635;
            // Tutorial 4 shows only the middle column's first disc, labelled 0.
            if (activeTutorial != 4 || column == 1) {
                for (int row = 0; row < 3; row++) {
                    int number = row * 3 + column + 1;
                    if (activeTutorial == 4) {
                        number = 0;
                    }
                    int color = 16755989;
                    if (blink && selected == number && tick % 4 <= 1) {
                        color = highlight;
                    } else if (!blink && selected == number) {
                        color = highlight;
                    }
                    projectToCam(GameCanvas.tempPoint, x, 0, z);
                    GameCanvas.screenGraphics.setColor(color);
                    GameCanvas.screenGraphics.fillArc(GameCanvas.tempPoint[0] - radius, GameCanvas.tempPoint[1] - radius, radius << 1, radius << 1, 0, 360);
                    GameCanvas.largeFont.drawString(GameCanvas.screenGraphics, String.valueOf(number), GameCanvas.tempPoint[0], GameCanvas.tempPoint[1], Graphics.HCENTER | Graphics.VCENTER);
                    z += 4266;
                    if (activeTutorial == 4 && row == 0) {
                        break;
                    }
                }
            }
            x += spacing << 1;
        }
    }

    /**
     * Maps a direction 1..8 to its keypad frame beside player A; any other value passes -1.
     */
    private static void drawDirectionIcon(int dir, boolean blink) {
        int screenX = playerA.screen[0];
        int screenY = playerA.screen[1];
        int frame;
        switch (dir) {
            case 1:
                frame = 23;
                break;
            case 2:
                frame = 28;
                break;
            case 3:
                frame = 26;
                break;
            case 4:
                frame = 25;
                break;
            case 5:
                frame = 24;
                break;
            case 6:
                frame = 27;
                break;
            case 7:
                frame = 22;
                break;
            case 8:
                frame = 29;
                break;
            default:
                frame = -1;
                break;
        }
        GameCanvas.drawKeypad(screenX, screenY, 0, frame, -25, -20, -15, false, blink);
    }

    /**
     * A pending demo target overrides player A's chosen shot target.
     */
    private static int currentServe() {
        if (playerA.demoTarget == -1) {
            return playerA.shotTarget;
        }
        return playerA.demoTarget;
    }

    /**
     * Paints the value into screenImage itself, so it stays until redrawn and scrolls with the
     * court.
     */
    private static void drawSpeed(int value) {
        Graphics graphics;
        (graphics = screenImage.getGraphics()).setColor(3226681);
        // The speed is always shown as 3 digits.
        String text = GameCanvas.padNumber(value, 3);
        int left;
        int top;
        // The position depends on the same mode and card test that loadBackground uses for its
        // artwork.
        if (mode != 3 && mode != 0 || GameCanvas.currentCardId != 3 && GameCanvas.currentCardId != 4 || !GameCanvas.actionTaken && GameCanvas.gameMode != 6) {
            left = 47;
            top = 15;
        } else {
            left = 54;
            top = 21;
        }
        graphics.fillRect(left, top, 19, 8);
        GameCanvas.smallFont.drawString(graphics, text, left + 8, top + 5 - 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Shows value × 10 seconds as hours and minutes, e.g. 45 gives 450 s, drawn as 00 and 07.
     */
    private static void drawClock(int value) {
        Graphics graphics = screenImage.getGraphics();
        int seconds;
        int minutes = (seconds = value * 10) / 60 % 60;
        int hours = seconds / 3600;
        String minuteText = GameCanvas.padNumber(minutes, 2);
        String hourText = GameCanvas.padNumber(hours, 2);
        int left;
        int top;
        if (mode != 3 && mode != 0 || GameCanvas.currentCardId != 3 && GameCanvas.currentCardId != 4 || !GameCanvas.actionTaken && GameCanvas.gameMode != 6) {
            if (courtSide != 2) {
                left = 188;
                top = 21;
            } else {
                left = 187;
                top = 21;
            }
        } else {
            left = 183;
            top = 20;
        }
        graphics.fillRect(left - 1, top + 1, 20, 7);
        GameCanvas.smallFont.drawString(graphics, hourText, left + 6 + 1, top + 5 - 1, Graphics.VCENTER | Graphics.RIGHT);
        GameCanvas.smallFont.drawString(graphics, minuteText, left + 6 + 4, top + 5 - 1, Graphics.VCENTER | Graphics.LEFT);
        graphics.setColor(16221720);
        // Two single pixels form the separator between the numbers.
        graphics.drawRect(left + 6 + 2, top + 5 - 2, 0, 0);
        graphics.drawRect(left + 6 + 2, top + 5, 0, 0);
    }

    /**
     * Outside tutorials, hides the cursor once the ball's image y passes the cursor's y; otherwise
     * plays the cursor at its image position less the camera.
     */
    private static void updateCursor() {
        if (aimX != 0) {
            if (ball.screen[1] + camY > aimY && activeTutorial == -1) {
                clearReturnCursor();
                return;
            }
            cursorAnim.playAt(aimX - camX, aimY - camY);
        }
    }

    private static void clearReturnCursor() {
        aimX = 0;
        aimY = 0;
    }

    /**
     * Converts the court aim point to image coordinates in place, so afterwards aimX and aimY are
     * image values.
     */
    private static void showReturnCursor() {
        if (aimX != 0) {
            projectTo(screenPos, aimX, 0, aimY);
            toScreen(screenPos);
            aimX = screenPos[0];
            aimY = screenPos[1];
            cursorAnim.start(markerSheet, 47, 0);
        }
    }

    /**
     * True when any player's animation has ended or none is playing. With pendingReset,
     * still-moving animations are jumped to their end and the keys cleared.
     */
    private static boolean allSettled() {
        boolean settled = false;
        int moving = 0;
        for (int index = 0; index < playerCount; index++) {
            if (players[index].anim.ended) {
                settled = true;
                break;
            }
            int frame;
            if ((frame = players[index].anim.animation) != 0 && frame != 0) {
                moving = 1;
            }
        }
        if (!settled && !(settled = moving == 0) && pendingReset) {
            for (int index = 0; index < playerCount; index++) {
                players[index].anim.seek(-1, false);
            }
            GameCanvas.clearKeyState();
            settled = true;
            lastTick = 0;
            pendingReset = false;
        }
        return settled;
    }

    private static void resetPlayerAnimations() {
        for (int i = 0; i < playerCount; i++) {
            players[i].setAnimation(0, 0);
        }
    }

    /**
     * Decides whether the next point opens with a serve intro: not after reaction 2 or 3, not at
     * 0-0 and not after a challenge, but always when an opponent is boosted. It also stops the
     * ball.
     */
    private static boolean shouldPlayServeIntro() {
        boolean open = reactionA != 2 && reactionA != 3 && reactionB != 2 && reactionB != 3;
        byte scoreA = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)];
        byte scoreB = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1];
        if (scoreA == 0 && scoreB == 0) {
            open = false;
        }
        if (challengeDecided) {
            open = false;
        }
        if (playerB.boosted) {
            open = true;
        }
        if (doubles && partnerB.boosted) {
            open = true;
        }
        if (ball != null) {
            ball.vz = 0;
            ball.vy = 0;
            ball.vx = 0;
        }
        return open;
    }

    private static void setIdleState() {
        // Between points: label 39 on the left, and 35 on the right in tutorials.
        rightSoftKey = activeTutorial == -1 ? -1 : 35;
        leftSoftKey = 39;
    }

    private static void setActiveState() {
        // During play: label 17 on the right (35 in tutorials) and no left key.
        rightSoftKey = activeTutorial == -1 ? 17 : 35;
        leftSoftKey = -1;
    }

    private static void stopPlayers() {
        for (int i = 0; i < playerCount; i++) {
            players[i].stop();
        }
    }

    /**
     * Plays short animations before the serve. With nothing to play it goes straight to startRally
     * with a fade; otherwise it walks the players to their spots and sets subState 4, which
     * updateFrame holds until the animations finish.
     */
    private static void playServeIntro() {
        int serverAnim = -1;
        int receiverAnim = -1;
        Player receiver = opponentOf(server);
        int firstServe = serveTimer == 0 ? 1 : 0;
        // On serveTimer 0 the server plays 6 or 7 by its court half, and the timer wraps to 2.
        if (serveTimer == 0) {
            serverAnim = 6;
            if (server.nearSide && server.rightCourt || !server.nearSide && !server.rightCourt) {
                serverAnim = 7;
            }
            serveTimer = 2;
            if (!server.nearSide && server.rightCourt) {}
        } else if (mode == 0) {
            serverAnim = 8;
        }
        if (server.nearSide) {
            if (receiver.boosted) {
                receiverAnim = 24;
            }
        } else if (server.boosted && firstServe == 0) {
            serverAnim = 24;
        }
        if (serverAnim == -1 && receiverAnim == -1) {
            GameCanvas.startFade(12, false);
            startRally();
            return;
        }
        server.walkToServe(server.rightCourt, 0);
        receiver.walkToReceive(server.rightCourt, 0);
        if (doubles) {
            partnerOf(server).placeServer(server.rightCourt, 1);
            partnerOf(receiver).placeReceiver(server.rightCourt, 1);
        }
        resetCamera();
        // With only the receiver animated, the server idles with 0; with only the server animated,
        // the receiver picks 9 or 10 at random.
        if (serverAnim == -1) {
            serverAnim = 0;
        } else if (receiverAnim == -1) {
            receiverAnim = GameCanvas.randomRange(0, 1) == 0 ? 9 : 10;
        }
        server.setAnimation(serverAnim, 0);
        receiver.setAnimation(receiverAnim, 0);
        subState = 4;
        if (GameCanvas.shouldOfferHint()) {
            GameCanvas.hintShown = true;
            return;
        }
        if (GameCanvas.shouldShowDots()) {
            GameCanvas.initParticleData();
        }
    }

    /**
     * Builds a player, adds it to the sprite pool and the players array, and applies its stats.
     */
    private static Player createPlayer(GameScene scene, boolean primary, boolean homeTeam, int slot, int character,
            int namePrefix, int nameSuffix) {
        Player player;
        (player = new Player(scene, primary, homeTeam, slot)).appearance = Player.appearances[character];
        if (character == 11) {
            // Characters of hand 0 use remapped (mirrored) frames. Character 11 takes the player's
            // own hand instead of the per-character table.
            player.mirrored = GameCanvas.playerHandedness == 0;
        } else {
            player.mirrored = GameCanvas.handedness[character] == 0;
        }
        player.anim.remapFrames = player.mirrored;
        player.character = character;
        // Skill is column 5 of the raw stat table; scoreRally compares it with randomRange(30,
        // 100) when boosting.
        player.skill = GameCanvas.characterStats[character][5];
        player.namePrefix = namePrefix;
        player.nameSuffix = nameSuffix;
        player.radius = 90;
        GameCanvas.addToPool(sprites, player);
        // The players array has room for 4, so at most four players may be created per scene.
        players[playerCount++] = player;
        setupPlayer(player, -1);
        player.ready = true;
        return player;
    }

    /**
     * character -1 means the player's own character with the difficulty modifier from option 1;
     * any other value uses that character with modifier 0.
     */
    private static void setupPlayer(Player player, int character) {
        int modifier = 0;
        if (character == -1) {
            character = player.character;
            modifier = GameCanvas.counters[1];
        }
        // The user's player (controller 1) gets modified primary and bonus stats; others get the
        // raw stats scaled to 1..5, e.g. 61 gives (61 - 1) / 20 + 1 = 4.
        if (player.controller == 1 && player != partnerA) {
            player.setStats(buildStats(character, modifier, true));
            player.setBonusStats(buildStats(character, modifier, false));
        } else {
            byte[] stats;
            (stats = new byte[6])[0] = (byte) ((GameCanvas.characterStats[character][0] - 1) / 20 + 1);
            stats[1] = (byte) ((GameCanvas.characterStats[character][1] - 1) / 20 + 1);
            stats[2] = (byte) ((GameCanvas.characterStats[character][2] - 1) / 20 + 1);
            stats[3] = (byte) ((GameCanvas.characterStats[character][3] - 1) / 20 + 1);
            stats[4] = (byte) ((GameCanvas.characterStats[character][4] - 1) / 20 + 1);
            stats[5] = (byte) ((GameCanvas.characterStats[character][5] - 1) / 20 + 1);
            player.setStats(stats);
        }
        // Clearing boosted ends any boost given by scoreRally.
        player.boosted = false;
    }

    private static void refreshPlayerStats() {
        for (int i = 0; i < playerCount; i++) {
            setupPlayer(players[i], -1);
        }
    }

    /**
     * Recolours the three sheets of one team with the character's colours; in doubles, a second
     * palette holds the partner's.
     */
    private static void loadSprites(TextPainter[] sheets) {
        int character = GameCanvas.playerCharacter;
        int partner = GameCanvas.partnerCharacter;
        if (sheets == awaySheets) {
            character = GameCanvas.opponentCharacter;
            partner = GameCanvas.opponentPartnerCharacter;
        }
        for (int i = 0; i < 3; i++) {
            sheets[i].applyColors(GameCanvas.buildFrameImage(character), 0, null);
            if (doubles) {
                sheets[i].setPaletteCount(2);
                sheets[i].applyColors(GameCanvas.buildFrameImage(partner), 1, null);
            }
        }
    }

    // Loads the scene one step per call; returns the progress percentage, or -1 when done.
    public static int handleState() {
        // Stage order matters: loadBackground in stage 10 draws the font and overlay sheets loaded
        // in stages 8 and 9, stage 13 recolours the sheets loaded before it, and the players in
        // stage 15 need the tables allocated in stage 4.
        switch (GameCanvas.loadingStage) {
            case 1:
                break;
            case 2:
                TextPainter.unloadAll();
                TextPainter.beginBatch();
                break;
            case 3:
                if (screenImage == null) {
                    screenImage = Image.createImage(236, 220);
                }
                System.gc();
                break;
            case 4:
                {
                    createSprites();
                    players = new Player[4];
                    // Three call-sound slots, silent until a notice fills them.
                    callSounds = new int[]{-1, -1, -1};
                    callSoundSlot = 0;
                    statCounters = new int[18];
                    eventCounts = new int[10][2];
                    GameCanvas.poolSize++;
                    GameCanvas.syncRecord(true, 2);
                    // 3 sets × 13 games × 2 sides.
                    pointsTable = new byte[78];
                    setGames = new byte[3][2];
                    setsWon = new byte[2];
                    awaySheets = new TextPainter[3];
                    resetRoundState();
                    if (GameCanvas.messages == null) {
                        (GameCanvas.messages = new String[5][2])[0][0] = GameCanvas.getString(2, 98);
                        GameCanvas.messages[0][1] = GameCanvas.getString(2, 98);
                        GameCanvas.messages[1][0] = GameCanvas.getString(2, 99);
                        GameCanvas.messages[1][1] = GameCanvas.getString(2, 99);
                        GameCanvas.messages[2][0] = GameCanvas.getString(2, 100);
                        GameCanvas.messages[2][1] = GameCanvas.getString(2, 100);
                        GameCanvas.messages[3][0] = GameCanvas.getString(2, 101);
                        GameCanvas.messages[3][1] = GameCanvas.getString(2, 101);
                        GameCanvas.messages[4][0] = GameCanvas.getString(2, 102);
                        GameCanvas.messages[4][1] = GameCanvas.getString(2, 102);
                    }
                    break;
                }
            case 5:
                homeSheets[1] = GameCanvas.loadResource("/s2", false, 0, true);
                break;
            case 6:
                awaySheets[1] = GameCanvas.loadResource("/s4", false, 0, true);
                break;
            case 7:
                homeSheets[0] = GameCanvas.loadResource("/s10", false, 0, true);
                break;
            case 8:
                (fontSheet = GameCanvas.loadResource("/s0", false, 2, false, 4)).setPalette(0);
                break;
            case 9:
                (overlaySheet = GameCanvas.loadResource(null, false, 3, true)).setPalette(0);
                break;
            case 10:
                // A resumed match loads the saved end of the court; otherwise end 1.
                loadBackground(mode, queued == null ? 1 : courtSide);
                TextPainter.reserve(4096);
                break;
            case 11:
                awaySheets[0] = GameCanvas.loadResource("/s3", false, 0, true);
                break;
            case 12:
                homeSheets[2] = GameCanvas.loadResource("/s5", false, 0, true);
                break;
            case 13:
                awaySheets[2] = GameCanvas.loadResource("/s7", false, 0, true);
                loadSprites(homeSheets);
                loadSprites(awaySheets);
                GameCanvas.backBuffer = null;
                GameCanvas.tempLayer = null;
                break;
            case 14:
                if (GameCanvas.gameMode == 7 && GameCanvas.hasRecord(5) || GameCanvas.gameMode == 6 && GameCanvas.hasRecord(7)) {
                    syncMatchSave(false);
                }
                break;
            case 15:
                mapSheet = GameCanvas.loadResource("/s8", false, 0, false, true);
                playerA = createPlayer(GameCanvas.loader, true, true, 0, GameCanvas.playerCharacter, -1, -1);
                if (GameCanvas.actionTaken) {
                    playerA.applyProfile(GameCanvas.buildTierBytes());
                }
                setupPlayer(playerB = createPlayer(GameCanvas.loader, false, false, 0, GameCanvas.opponentCharacter, GameCanvas.opponentNamePrefix,
                        GameCanvas.opponentNameSuffix), 0);
                break;
            case 16:
                markerSheet = GameCanvas.loadResource(null, false, 1, false, false);
                break;
            case 17:
                (netSheet = GameCanvas.loadResource(null, false, 2, false, 4)).setPalette(mode);
                netSheet.buildImages(mode, 0, -1, -1);
                netSheet.releaseData();
                netAnim = new AnimationPlayer(null, doubles ? 1 : 0, 0);
                if (GameCanvas.confirmSprite == null) {
                    GameCanvas.confirmSprite = GameCanvas.loadResource(null, false, 3, false, 0, false);
                }
                if (GameCanvas.arrowSheet == null) {
                    GameCanvas.arrowSheet = GameCanvas.loadResource(null, false, 4, true, 0, false);
                }
                GameCanvas.loadPack("/s0", false);
                break;
            case 18:
                insetSheet = GameCanvas.loadResource(null, false, 1, true);
                if (countAnim == null) {
                    countAnim = new AnimationPlayer(GameCanvas.arrowSheet, 0, 0);
                }
                break;
            case 19:
                // Mode 3 shares mode 0's dust effects; other modes get none.
                switch (mode == 3 ? 0 : mode) {
                    case 0:
                        Player.homeDust = new AnimationPlayer(markerSheet, 42, 0);
                        Player.awayDust = new AnimationPlayer(markerSheet, 43, 0);
                        Player.awayPartnerDust = new AnimationPlayer(markerSheet, 43, 0);
                        Player.homePartnerDust = new AnimationPlayer(markerSheet, 42, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                ball = new Entity(GameCanvas.loader, 6);
                TextPainter.endBatch();
                break;
            default:
                GameCanvas.collectGarbage();
                break;
        }
        // Collects garbage and pauses 150 ms after each stage.
        if (GameCanvas.loadingStage < 34) {
            try {
                System.gc();
                Thread.sleep(150L);
            } catch (Exception e) {}
        }
        // After the increment, reaching 20 ends loading; without a scene change this just returns
        // -1.
        if (++GameCanvas.loadingStage >= 20 && !GameCanvas.sceneChanged) {
            return -1;
        }
        // On a scene change, drops strings no longer needed and starts either the match or the
        // first tutorial.
        if (GameCanvas.loadingStage >= 20 && GameCanvas.sceneChanged) {
            GameCanvas.clearStrings(2, 80, 91);
            GameCanvas.clearStrings(2, 28, 32);
            GameCanvas.clearStrings(0, 158, 210);
            // The match starts directly outside mode 8 when the pool count exceeds 1, or when the
            // mode is neither 4 nor 5 and modes 7 and 6 have their saved records; otherwise
            // tutorial 0 runs first.
            if (GameCanvas.gameMode != 8
                    && (GameCanvas.poolSize > 1 || GameCanvas.gameMode != 4 && GameCanvas.gameMode != 5
                            && (GameCanvas.gameMode != 7 || GameCanvas.hasRecord(5)) && (GameCanvas.gameMode != 6 || GameCanvas.hasRecord(7)))) {
                endTutorial();
            } else {
                startTutorial(0, 0);
            }
            GameCanvas.backBuffer = null;
            GameCanvas.tempLayer = null;
            return -1;
        }
        // Progress percent, e.g. stage 11 after the increment gives 55.
        return GameCanvas.loadingStage * 100 / 20;
    }

    /**
     * Scales each raw stat to 1..5 with (raw - 1) / 20 + 1, adds the modifier row and clamps, e.g.
     * raw 81 with modifier -1 gives 4.
     */
    private static byte[] buildStats(int character, int modifier, boolean primary) {
        byte[][] stats;
        byte[][] modifiers;
        if (primary) {
            stats = GameCanvas.characterStats;
            modifiers = GameCanvas.statModifiers;
        } else {
            stats = GameCanvas.characterBonusStats;
            modifiers = GameCanvas.bonusStatModifiers;
        }
        byte[] result = new byte[stats[character].length];
        for (int i = 0; i < stats[character].length; i++) {
            result[i] = (byte) ((stats[character][i] - 1) / 20 + 1 + modifiers[modifier][i]);
            result[i] = (byte) Math.max(1, result[i]);
            result[i] = (byte) Math.min(5, result[i]);
        }
        return result;
    }

    /**
     * Freezes every player, the cursor and the net, e.g. while a banner is up.
     */
    private static void freezeAnimations() {
        for (int i = 0; i < playerCount; i++) {
            // Setting frozen stops the animations so that updateFrame idles sprites.
            // unfreezeAnimations clears it.
            players[i].anim.frozen = true;
        }
        cursorAnim.frozen = true;
        netAnim.frozen = true;
    }

    private static void unfreezeAnimations() {
        for (int i = 0; i < playerCount; i++) {
            players[i].anim.frozen = false;
        }
        cursorAnim.frozen = false;
        netAnim.frozen = false;
    }

    /**
     * Saves (or, with save false, loads) the match snapshot only for game modes 6 and 7, each
     * under its own record.
     */
    private static void syncMatchSave(boolean save) {
        if (GameCanvas.gameMode == 6) {
            GameCanvas.syncRecord(save, 7);
            return;
        }
        if (GameCanvas.gameMode == 7) {
            GameCanvas.syncRecord(save, 5);
        }
    }

    /**
     * Clears all counters and score tables, makes player the server and starts the first point.
     * Outside tutorials it also shows banner 65 and keeps play frozen until the banner is
     * dismissed.
     */
    private static void startMatch(Player player) {
        GameCanvas.stopCurrentSound();
        setIdleState();
        for (int i = 0; i < 10; i++) {
            eventCounts[i][0] = 0;
            eventCounts[i][1] = 0;
        }
        for (int i = 0; i < 18; i++) {
            statCounters[i] = 0;
        }
        // Counter 0 continues from stored statistic 5.
        statCounters[0] = GameState.getStat(5);
        serveTimer = 2;
        rallyCount = 0;
        lineCallShape = 0;
        setIdx = 0;
        gameIdx = 0;
        matchOver = false;
        momentum = 0;
        for (int set = 0; set < 3; set++) {
            for (int game = 0; game < 13; game++) {
                pointsTable[(set << 1) * 13 + (game << 1)] = 0;
                pointsTable[(set << 1) * 13 + (game << 1) + 1] = 0;
            }
            setGames[set][0] = 0;
            setGames[set][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        server = player;
        // The server is set before startRally, which places players by server.
        nextHitterNear = player.nearSide;
        resetTurnFlags();
        if (mode != 3) {
            drawSpeed(0);
        }
        if (mode != 3) {
            drawClock(0);
        }
        challengesLeft = 3;
        startRally();
        if (activeTutorial == -1) {
            showBanner(GameCanvas.getString(2, 65), 0, 40, false, false, true);
            freezeAnimations();
            // The sentinel hides the badge until beginPlay restarts it.
            badgeTimer = -118850;
            leftSoftKey = 39;
            rightSoftKey = -1;
        }
        clearReturnCursor();
    }

    /**
     * Player A serves in tutorials 0 and 1, player B in later ones; game mode 8 goes straight to
     * tutorial 1, step 0.
     */
    private static void startTutorial(int tutorial, int step) {
        doubles = false;
        startMatch(tutorial <= 1 ? playerA : playerB);
        if (GameCanvas.gameMode == 8) {
            startRally();
            setTutorialStep(1, 0);
        } else {
            setTutorialStep(tutorial, step);
        }
        freezeAnimations();
        phase = 11;
    }

    /**
     * Stops all player animations, plays introductions outside tutorials, then restarts the match
     * with the current server.
     */
    private static void restartMatch() {
        playerA.anim.start(null, 0, -1);
        playerB.anim.start(null, 0, -1);
        if (doubles) {
            partnerA.anim.start(null, 0, -1);
            partnerB.anim.start(null, 0, -1);
        }
        if (activeTutorial == -1) {
            GameCanvas.clearStrings(2, 34, 37);
            for (int i = 0; i < playerCount; i++) {
                players[i].introduce();
            }
        }
        clearReturnCursor();
        startMatch(server);
    }

    /**
     * Leaves the tutorials and starts the real match: reloads B's stats, reads the options,
     * creates the doubles partners, picks the server and restarts. Game mode 8 stays in its
     * tutorial and returns 4 as the next state; otherwise it returns -1.
     */
    private static int endTutorial() {
        if (GameCanvas.gameMode == 8) {
            return 4;
        }
        setupPlayer(playerB, -1);
        resetRoundState();
        if (doubles) {
            partnerA = createPlayer(GameCanvas.loader, false, true, 1, GameCanvas.partnerCharacter, GameCanvas.partnerNamePrefix, GameCanvas.partnerNameSuffix);
            partnerB = createPlayer(GameCanvas.loader, false, false, 1, GameCanvas.opponentPartnerCharacter, GameCanvas.opponentPartnerNamePrefix, GameCanvas.opponentPartnerNameSuffix);
        }
        cursorAnim.start(null, 0, 0);
        clearReturnCursor();
        activeTutorial = -1;
        tutorialStep = -1;
        demoBall = null;
        GameCanvas.clearStrings(2, 39, 62);
        if (queued != null) {
            server = queued;
        } else {
            server = playerA;
        }
        restartMatch();
        // A resumed match reloads the save after restartMatch cleared the tables, then starts play
        // at once.
        if (queued != null) {
            syncMatchSave(false);
            beginPlay();
        }
        queued = null;
        return -1;
    }

    private static void clearMessage() {
        bannerText = null;
        bannerTimeout = 0;
    }

    /**
     * Wraps text into a banner and opens it in phase 0; a timeout of 0 waits for a key.
     */
    private static void showBanner(String text, int style, int timeout, boolean narrow, boolean overlay, boolean useTick) {
        GameScene.timed = useTick;
        GameScene.bannerText = text;
        bannerCentered = true;
        GameScene.bannerStyle = style;
        wideBanner = false;
        int width = 166;
        if (narrow) {
            width = 135;
        }
        if (wideBanner) {
            width = 179;
        }
        // wrapText leaves its results in TextPainter.lineCount and lineBreaks; the banner keeps
        // them and zeroes lineCount so later wraps start fresh.
        GameCanvas.fontRegular.wrapText(text, width);
        bannerLineCount = TextPainter.lineCount;
        TextPainter.lineCount = 0;
        bannerLineBreaks = TextPainter.lineBreaks;
        // The panel height is lines × (line height + 1) + 6, at least 18. Example: 3 lines of 10 px
        // give 39.
        if ((bannerHeight = bannerLineCount * (GameCanvas.fontRegular.getHeight() + 1) + 6) < 18) {
            bannerHeight = 18;
        }
        GameScene.bannerTimeout = timeout;
        if (GameScene.timed) {
            bannerStart = tick;
        } else {
            bannerStart = GameCanvas.paintCounter;
        }
        bannerPhase = 0;
    }

    // Draws the banner; returns 1 or 2 once it has been dismissed, otherwise 0.
    private static int bannerProgress() {
        // Centres the panel in 208 rows below a 20-pixel top, e.g. height 39 gives (169 >> 1) + 20
        // = 104.
        int top = (208 - bannerHeight >> 1) + 20;
        int result = 0;
        if (bannerPhase == 0) {
            if ((currentTutorialStep() != 3 || demoBall == null) && GameCanvas.drawTransition(top, bannerHeight, 16777215, 7615260, false)) {
                int left = 5;
                int width = 166;
                GameCanvas.setSmallFontSpacing(2);
                if (wideBanner) {
                    left = 49;
                    width = 115;
                }
                TextPainter.lineBreaks = bannerLineBreaks;
                TextPainter.lineCount = bannerLineCount;
                GameCanvas.fontRegular.drawWrapped(GameCanvas.screenGraphics, bannerText, bannerCentered ? left + width / 2 : left,
                        top + 2 + (bannerHeight - bannerLineCount * GameCanvas.fontRegular.getHeight()) / 2, bannerCentered ? Graphics.HCENTER : 0, width);
                GameCanvas.setSmallFontSpacing(1);
            }
            // The right soft key closes the banner as choice 1: style -1 returns it at once, other
            // styles once the closing transition ends.
            if (rightSoftKey != -1 && (GameCanvas.keyMask & 0x20000) != 0) {
                if (bannerStyle == -1) {
                    result = 1;
                }
                bannerPhase = 1;
            } else {
                int keys = GameCanvas.keyMask;
                int step = currentTutorialStep();
                // Other keys or the timeout close it as choice 2. Outside tutorial 0, steps 6 and
                // 7 and end changes accept no keys here, so they need the right key or the
                // timeout.
                if ((keys & (activeTutorial != 0 && (step < 0 || step > 4)
                        ? step == 5 ? 327712 : step != 6 && step != 7 && switchStage == 0 ? step == -1 ? 327712 : -131073 : 0
                        : 327712)) != 0 || bannerTimeout != 0 && (timed ? tick : GameCanvas.paintCounter) - bannerStart > bannerTimeout) {
                    // Style 1 with a left key shown returns 2 at once.
                    if (bannerStyle == 1 && leftSoftKey != -1) {
                        result = 2;
                    }
                    bannerPhase = 2;
                }
            }
        } else {
            GameCanvas.drawTransition(top, bannerHeight, 16777215, 7615260, true);
            // When the closing transition ends, the phase is reported as the choice.
            if (GameCanvas.animationDone) {
                result = bannerPhase;
            }
        }
        // Any choice clears the banner text, so callers must act on the returned value in this
        // frame.
        if (result != 0) {
            clearMessage();
        }
        return result;
    }

    /**
     * Starts play after the opening banner: unfreezes animations, restarts the badge and clears
     * the banner.
     */
    private static void beginPlay() {
        GameCanvas.clearStrings(2, 63, 63);
        unfreezeAnimations();
        setIdleState();
        badgeTimer = 0;
        badgeStart = tick;
        clearMessage();
    }

    /**
     * One frame: moves the camera and sprites, runs the phase logic, then draws the court back to
     * front and the overlays. Returns a next-state code, -1 to stay, or 0 after an exception.
     */
    public int updateFrame() {
        try {
            int next = -1;
            if (phase == 5 || phase == 2 || phase == 7 || phase == 12) {
                updateCameraScroll();
            }
            // Frozen animations idle every sprite instead of stepping it.
            if (!playerA.anim.frozen) {
                if (phase == 2 || phase == 5 || phase == 12) {
                    updateSprites();
                }
            } else {
                for (int index = 0; index < 12; index++) {
                    if (sprites[index] != null) {
                        sprites[index].idle();
                    }
                }
            }
            switch (phase) {
                case 2:
                    try {
                        // Input waits until no banner, end change or message is up. With player
                        // B's side serving, A only moves; when A serves, handlePlayerInput runs
                        // the serve.
                        if (bannerText == null && !needsSwitch && message == null) {
                            if (playerB.nearSide == nextHitterNear) {
                                playerA.steer(directionFromKeys(), false);
                                break;
                            }
                            if (server == playerA) {
                                handlePlayerInput();
                                break;
                            }
                            playerA.steer(directionFromKeys(), false);
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 5:
                    // endFlags 0 means the point is live.
                    if (endFlags == 0) {
                        handleRallyInput();
                        if (doubles) {
                            Player front;
                            Player back;
                            // front is the receiving teammate nearer the net: smaller z on A's
                            // side, larger z on B's side.
                            if (nextHitterNear == playerA.nearSide) {
                                if (playerA.z < partnerA.z) {
                                    front = playerA;
                                    back = partnerA;
                                } else {
                                    front = partnerA;
                                    back = playerA;
                                }
                            } else if (playerB.z > partnerB.z) {
                                front = playerB;
                                back = partnerB;
                            } else {
                                front = partnerB;
                                back = playerB;
                            }
                            int ballZ = ball.z;
                            int frontZ = front.z;
                            boolean frontTakes;
                            // With the ball more than 800 past the front player, the back player
                            // takes it.
                            if (front.nearSide && frontZ + 800 < ballZ || !front.nearSide && frontZ - 800 > ballZ) {
                                frontTakes = false;
                            } else if (front.predictContact(screenPos)) {
                                if (back.predictContact(GameCanvas.contactPoint)) {
                                    if (screenPos[0] > 2 && screenPos[0] > GameCanvas.contactPoint[0]) {
                                        frontTakes = false;
                                    } else {
                                        frontTakes = true;
                                    }
                                } else if (back.swingPhase != 0) {
                                    frontTakes = false;
                                } else {
                                    frontTakes = true;
                                }
                            } else if (front.swingPhase != 0) {
                                frontTakes = true;
                            } else {
                                frontTakes = front.covering;
                            }
                            // The front player never takes the return of serve.
                            if (frontTakes && rallyShots <= 1) {
                                frontTakes = false;
                            }
                            // The other player runs too only when already mid-swing.
                            if (frontTakes) {
                                front.runToBall();
                                if (back.swingPhase != 0) {
                                    back.runToBall();
                                }
                                break;
                            }
                            back.runToBall();
                            if (front.swingPhase != 0) {
                                front.runToBall();
                            }
                            break;
                        }
                        if (nextHitterNear == playerA.nearSide) {
                            playerA.runToBall();
                            break;
                        }
                        // In tutorials, player B stops chasing after the first shot.
                        if (activeTutorial != -1 && rallyShots >= 1) {
                            break;
                        }
                        playerB.runToBall();
                        break;
                    }
                    // Between points (subState 0): first wait for the celebration loops, then for
                    // the pause to run out.
                    if (subState == 0) {
                        if (swingDir != 0) {
                            int minLoops = 100;
                            int index = 0;
                            int done;
                            // done is 1 only when every player uses sheet 2 of its team and each
                            // has looped at least once.
                            while (true) {
                                if (index < playerCount) {
                                    TextPainter sheet;
                                    if ((sheet = players[index].anim.sheet) == homeSheets[2] || sheet == awaySheets[2]) {
                                        int loops = players[index].anim.loops;
                                        if (minLoops > loops) {
                                            minLoops = loops;
                                        }
                                        index++;
                                        continue;
                                    }
                                } else if (minLoops >= 1) {
                                    done = 1;
                                    break;
                                }
                                done = 0;
                                break;
                            }
                            if (done != 0) {
                                GameCanvas.playSound(-1, false);
                                swingDir = 0;
                            }
                        }
                        // Pause before the next point: 30 ticks, 10 in tutorials, 48 with a
                        // message up or the ball still in the pool.
                        int wait = 30;
                        if (activeTutorial != -1) {
                            wait = 10;
                        } else if (message != null || GameCanvas.indexOfIdentity(sprites, ball, 0) >= 0) {
                            wait = 48;
                        }
                        // Moves on when the pause has passed (after the match, when the notice is
                        // gone) or a skip is pending, and the animations have settled.
                        if ((!matchOver && tick - lastTick >= wait || matchOver && noticeText == null || pendingReset) && allSettled()) {
                            message = null;
                            if (GameCanvas.indexOfIdentity(sprites, ball, 0) >= 0) {
                                GameCanvas.removeFromPool(sprites, ball);
                            }
                            if (matchOver) {
                                GameCanvas.startFade(12, false);
                                subState = 1;
                                resetPositions();
                            } else {
                                nextHitterNear = server.nearSide;
                                // After any point except at 0-0 or after a fault, the server
                                // changes court half and doubles toggles the receiver.
                                if (activeTutorial == -1 && faults == 0 && (pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)] != 0
                                        || pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1] != 0)) {
                                    server.rightCourt = !server.rightCourt;
                                    if (doubles) {
                                        doubleOrder = 1 - doubleOrder;
                                    }
                                    int played;
                                    // In a tiebreak the serve changes after each odd number of
                                    // points played, e.g. after 1, 3 and 5; in doubles the partner
                                    // serves when (played + 1) % 8 is above 3.
                                    if (isTiebreak() && ((played = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)]
                                            + pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1]) & 1) == 1) {
                                        Player previous = server;
                                        nextServer();
                                        if (doubles) {
                                            played++;
                                            if (played % 8 > 3) {
                                                server = partnerOf(server);
                                            }
                                        }
                                        // The new server starts from the court half the previous
                                        // server would have used.
                                        server.rightCourt = previous.rightCourt;
                                        nextHitterNear = server.nearSide;
                                    }
                                }
                                // An end change fades out and pins the camera before the walk in
                                // subState 1.
                                if (needsSwitch) {
                                    GameCanvas.startFade(12, false);
                                    subState = 1;
                                    fixCamera(courtSide == 1 ? 0 : -1, 16);
                                } else if (activeTutorial == -1) {
                                    // Queued player animations also go through the fade and walk
                                    // sequence.
                                    if (queuedShotA >= 0 || queuedShotB >= 0) {
                                        GameCanvas.startFade(12, false);
                                        subState = 1;
                                        resetPlayerAnimations();
                                        fixCamera(courtSide == 1 ? 0 : -1, 16);
                                    }
                                    if (subState == 0) {
                                        if (shouldPlayServeIntro()) {
                                            playServeIntro();
                                        } else {
                                            startRally();
                                        }
                                    }
                                } else {
                                    startRally();
                                }
                            }
                        }
                    }
                    // After the end-change walk, starts the next point once the animations settle.
                    if (subState == 5) {
                        if (allSettled()) {
                            subState = 3;
                            GameCanvas.startFade(12, false);
                        }
                        if (playerA.anim.loops == 1) {
                            switchStage = 2;
                            badgeStart = tick;
                        }
                    }
                    // subState 1 sets up the scene behind the fade: the match-end ceremony, the
                    // end-change walk or a queued animation.
                    if (subState == 1) {
                        if (matchOver) {
                            int animA = setsWon[0] > setsWon[1] ? GameCanvas.isLastRound() ? 20 : 24 : 21;
                            int animB = setsWon[0] < setsWon[1] ? GameCanvas.isLastRound() ? 20 : 24 : 21;
                            stopPlayers();
                            // Ceremony spots: everyone at the centre x 9085, player A 3000 behind
                            // the net and B at the net plane.
                            playerA.setX(9085);
                            playerA.setZ(21300);
                            playerA.setAnimation(animA, 0);
                            playerA.anim.seek(3, true);
                            playerB.setX(9085);
                            playerB.setZ(18300);
                            playerB.setAnimation(animB, 0);
                            playerB.anim.seek(3, true);
                            if (doubles) {
                                partnerA.setX(10585);
                                partnerA.setZ(21300);
                                partnerA.setAnimation(animA, 0);
                                partnerB.setX(10585);
                                partnerB.setZ(18300);
                                partnerB.setAnimation(animB, 0);
                            }
                        } else if (needsSwitch) {
                            stopPlayers();
                            if (courtSide == 1) {
                                playerA.stagePos[0] = 29;
                                playerA.stagePos[1] = 163;
                                playerA.setAnimation(14, 0);
                                playerB.stagePos[0] = 50;
                                playerB.stagePos[1] = 86;
                                playerB.setAnimation(14, 0);
                            } else {
                                playerA.stagePos[0] = 231;
                                playerA.stagePos[1] = 156;
                                playerA.setAnimation(16, 0);
                                playerB.stagePos[0] = 210;
                                playerB.stagePos[1] = 76;
                                playerB.setAnimation(16, 0);
                            }
                            playerA.anim.seek(3, true);
                            playerB.anim.seek(3, true);
                            if (doubles) {
                                if (courtSide == 1) {
                                    partnerA.stagePos[0] = 23;
                                    partnerA.stagePos[1] = 173;
                                    partnerA.setAnimation(14, 0);
                                    partnerB.stagePos[0] = 54;
                                    partnerB.stagePos[1] = 76;
                                    partnerB.setAnimation(14, 0);
                                } else {
                                    partnerA.stagePos[0] = 236;
                                    partnerA.stagePos[1] = 168;
                                    partnerA.setAnimation(16, 0);
                                    partnerB.stagePos[0] = 206;
                                    partnerB.stagePos[1] = 66;
                                    partnerB.setAnimation(16, 0);
                                }
                                // Partners are offset by 1 in z so that the depth order stays
                                // fixed during the walk.
                                partnerA.z = playerA.z + 1;
                                partnerB.z = playerB.z - 1;
                            }
                            GameCanvas.playSound(-1, false);
                            switchStage = 1;
                            badgeStart = tick;
                            // Banner 18 times out after 30 paint frames; rightSoftKey -1 hides its
                            // skip key.
                            showBanner(GameCanvas.getString(2, 18), 0, 30, true, false, false);
                            rightSoftKey = -1;
                        } else if (queuedShotA >= 0) {
                            if (courtSide == 1) {
                                playerA.setX(4970);
                            } else {
                                playerA.setX(13200);
                            }
                            playerA.setZ(19300);
                            playerA.setAnimation(queuedShotA, 0);
                        } else if (queuedShotB >= 0) {
                            if (courtSide == 1) {
                                playerB.setX(4970);
                            } else {
                                playerB.setX(13200);
                            }
                            playerB.setZ(17300);
                            playerB.setAnimation(queuedShotB, 0);
                        }
                        subState = 2;
                    }
                    // subState 2 finishes the sequence once the animations settle.
                    if (subState == 2 && allSettled()) {
                        if (matchOver) {
                            // At match end, the first pass plays animation 13 for everyone; once
                            // it is 13, the stats screen (phase 7) opens.
                            if (playerA.anim.animation == 13) {
                                leftSoftKey = 11;
                                rightSoftKey = -1;
                                resetPositions();
                                phase = 7;
                                GameCanvas.updateStatsTable();
                                GameCanvas.playSound(1, false);
                            } else {
                                GameCanvas.playSound(-1, false);
                                playerA.setAnimation(13, 0);
                                playerA.anim.seek(3, true);
                                playerB.setAnimation(13, 0);
                                playerB.anim.seek(3, true);
                                if (doubles) {
                                    partnerA.setAnimation(13, 0);
                                    partnerB.setAnimation(13, 0);
                                }
                            }
                        } else if (needsSwitch) {
                            // The end change reloads the court inside a painter batch, puts the
                            // players at their new spots, and continues in subState 5.
                            TextPainter.unloadAll();
                            TextPainter.beginBatch();
                            GameCanvas.collectGarbage();
                            switchCourtSide();
                            GameCanvas.stopCurrentSound();
                            if (courtSide == 1) {
                                playerA.stagePos[0] = 50;
                                playerA.stagePos[1] = 86;
                                playerA.setAnimation(17, 0);
                                playerB.stagePos[0] = 29;
                                playerB.stagePos[1] = 163;
                                playerB.setAnimation(17, 0);
                            } else {
                                playerA.stagePos[0] = 210;
                                playerA.stagePos[1] = 76;
                                playerA.setAnimation(15, 0);
                                playerB.stagePos[0] = 231;
                                playerB.stagePos[1] = 156;
                                playerB.setAnimation(15, 0);
                            }
                            playerA.anim.seek(3, true);
                            playerB.anim.seek(3, true);
                            if (doubles) {
                                if (courtSide == 1) {
                                    partnerA.stagePos[0] = 54;
                                    partnerA.stagePos[1] = 76;
                                    partnerA.setAnimation(17, 0);
                                    partnerB.stagePos[0] = 23;
                                    partnerB.stagePos[1] = 173;
                                    partnerB.setAnimation(17, 0);
                                } else {
                                    partnerA.stagePos[0] = 206;
                                    partnerA.stagePos[1] = 66;
                                    partnerA.setAnimation(15, 0);
                                    partnerB.stagePos[0] = 236;
                                    partnerB.stagePos[1] = 168;
                                    partnerB.setAnimation(15, 0);
                                }
                                partnerA.z = playerA.z - 1;
                                partnerB.z = playerB.z + 1;
                            }
                            fixCamera(courtSide == 1 ? 0 : -1, 16);
                            switchStage = 0;
                            reactionA = -1;
                            subState = 5;
                            TextPainter.endBatch();
                        } else {
                            subState = 3;
                            GameCanvas.startFade(12, false);
                        }
                    }
                    // subState 3 starts the next point, with the intro unless an end change is
                    // pending.
                    if (subState == 3) {
                        if (!needsSwitch && shouldPlayServeIntro()) {
                            playServeIntro();
                        } else {
                            startRally();
                        }
                        switchStage = 0;
                    }
                    // subState 4 waits for the serve intro.
                    if (subState == 4 && allSettled()) {
                        GameCanvas.startFade(12, false);
                        startRally();
                    }
                    break;
                case 7:
                    // Key 0x40000 leaves the stats. Modes 4, 5 and 8 go to phase 8; mode 6 or a
                    // match with actionTaken records the bracket result and returns 55; any other
                    // mode stays.
                    if ((GameCanvas.keyMask & 0x40000) != 0) {
                        if (GameCanvas.gameMode != 5 && GameCanvas.gameMode != 4 && GameCanvas.gameMode != 8) {
                            if (GameCanvas.gameMode != 6 && !GameCanvas.actionTaken) {
                                break;
                            }
                            GameCanvas.recordBracketMatch(setsWon[0], setsWon[1]);
                            next = 55;
                            break;
                        }
                        rightSoftKey = 14;
                        leftSoftKey = 13;
                        phase = 8;
                    }
                    break;
                case 8:
                    // Phase 8: key 0x20000 returns 4, and key 0x40000 restarts the match from end
                    // 1 with player A serving from the right.
                    if ((GameCanvas.keyMask & 0x20000) != 0) {
                        next = 4;
                        break;
                    }
                    if ((GameCanvas.keyMask & 0x40000) != 0) {
                        if (courtSide == 2) {
                            needsSwitch = true;
                            switchCourtSide();
                        }
                        playerA.rightCourt = true;
                        startMatch(playerA);
                    }
                    break;
                case 11:
                    // Phase 11 steps the demo ball until its second bounce.
                    if (currentTutorialStep() == 3 && demoBall != null && playerA.demoTarget != -1) {
                        if (demoBall.bounces < 2) {
                            demoBall.step();
                            break;
                        }
                        Entity.clearDemo();
                        playerA.demoTarget = -1;
                    }
                    break;
                case 12:
                    // Phase 12 counts the prompt down; if no challenge is made by the end, the out
                    // call stands.
                    challengeDelay--;
                    if (!challengeMade && GameCanvas.fadeFrames == 0) {
                        if (challengeDelay <= 0) {
                            phase = 5;
                            challengeDecided = true;
                            applyOutcome(true, challengeX, challengeZ);
                        }
                    } else if (challengeMade && playerA.anim.ended) {
                        challengeDecided = true;
                        GameCanvas.startFade(12, false);
                        phase = 5;
                        resetPositions();
                        applyOutcome(!challengeWon, challengeX, challengeZ);
                        playerA.setZ(22300);
                        challengeMade = false;
                    }
                    // Key 0x20000 skips the prompt or the animation.
                    if ((GameCanvas.keyMask & 0x20000) != 0) {
                        playerA.anim.ended = true;
                        lastTick = 0;
                        challengeDelay = 0;
                        break;
                    }
                    // Bit 0, which pressedDigit reports as digit 0, makes the challenge; the
                    // verdict is randomRange(0, 10) below 6.
                    if (!challengeMade && (GameCanvas.keyMask & 1) != 0) {
                        challengeMade = true;
                        GameCanvas.stopCurrentSound();
                        GameCanvas.startFade(12, false);
                        resetPlayerAnimations();
                        fixCamera(courtSide == 1 ? 0 : -1, 16);
                        int overruled;
                        // challengeWon means the ball was in. A lost challenge moves the offsets to
                        // 360 from the line, and a won one to 33, keeping their signs for the
                        // inset.
                        if ((overruled = !(challengeWon = GameCanvas.randomRange(0, 10) < 6) ? 1 : 0) != 0) {
                            offsetX = (offsetX >= 0 ? 1 : -1) * 400 * 9 / 10;
                            offsetZ = (offsetZ >= 0 ? 1 : -1) * 400 * 9 / 10;
                        } else {
                            offsetX = (offsetX >= 0 ? 1 : -1) * 400 / 12;
                            offsetZ = (offsetZ >= 0 ? 1 : -1) * 400 / 12;
                        }
                        computeLineCallShape(challengeX, challengeZ);
                        int anim;
                        // Player A plays animation 11 or 12, by court end, when its side made the
                        // disputed shot.
                        if ((anim = nextHitterNear != playerA.nearSide ? courtSide == 1 ? 11 : 12 : -1) >= 0) {
                            if (courtSide == 1) {
                                playerA.setX(4970);
                            } else {
                                playerA.setX(13200);
                            }
                            playerA.setZ(19300);
                            playerA.setAnimation(anim, 0);
                            lastTick = tick;
                            // A challenge is used up only when it is lost.
                            if (!challengeWon) {
                                challengesLeft--;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Draws the pre-rendered court, offset by the camera.
            GameCanvas.screenGraphics.drawImage(screenImage, -camX, -camY, 0);
            Player.updateSquad();
            Entity.updateTrail();
            if (phase == 5) {
                updateCursor();
            }
            // The ball is drawn during live play, challenges and tutorial rallies, and after a
            // point only while it is still in the pool.
            ballPending = (phase == 5 || phase == 12 || phase == 11 && rallyShots > 0)
                    && (endFlags == 0 || endFlags != 0 && GameCanvas.indexOfIdentity(sprites, ball, 0) >= 0);
            int ballZ = 0;
            if (ballPending) {
                ballZ = ball.z;
                ball.travel();
                // Physics runs only while the point is live; afterwards the ball only travels.
                if (endFlags == 0) {
                    ball.updatePhysics();
                }
            }
            // Back-to-front order: far players, the ball if it is beyond the net, the net,
            // tutorial marks, near players, then the ball if not yet drawn.
            drawSide(false);
            flushBall(ballZ, 18300);
            drawNet();
            if (activeTutorial != -1) {
                // Tutorial step 1 shows a cursor at the fixed court point (13200, 29185) while
                // player A waits to swing.
                if (rallyShots > 0 && currentTutorialStep() == 1 && playerA.action == 6 && playerA.swingPhase == 0) {
                    if (aimY == 0) {
                        aimY = 29185;
                        aimX = 13200;
                        showReturnCursor();
                    } else {
                        updateCursor();
                    }
                } else {
                    clearReturnCursor();
                }
                if (playerA.action == 6 && playerA.swingPhase == 0) {
                    drawDirectionIcon(playerA.aimZone, false);
                } else if (endFlags == 0 && (playerA.action == 6 && playerA.swingPhase != 0
                        || playerB.nearSide == nextHitterNear && rallyShots > 0 && phase == 5) && server == playerB) {
                    drawAimMarks(currentServe(), rallyShots == 2 && ball.bounces >= 1, 16711680);
                }
                if (activeTutorial == 1) {
                    if (currentTutorialStep() == 3) {
                        drawAimMarks(currentServe(), rallyShots == 2 && ball.bounces >= 1, 16711680);
                    } else if (currentTutorialStep() == 1) {
                        drawDirectionIcon(playerA.aimZone, true);
                    }
                }
            }
            drawSide(true);
            flushBall(ballZ, 36600);
            if (activeTutorial != -1) {
                ball.drawShadow();
            }
            if (currentTutorialStep() == 3 && demoBall != null) {
                demoBall.drawShadow();
            }
            // Overlays outside phases 2 and 5: the phase 8 prompt, the phase 7 stats, or the phase
            // 11 tutorial flow.
            if (phase != 2 && phase != 5) {
                if (phase == 8) {
                    GameCanvas.screenGraphics.setColor(6052956);
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 7615260, 20, 72, 136, 60);
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 7615260, 19, 73, 1, 58);
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 7615260, 156, 73, 1, 58);
                    String title;
                    if (setsWon[0] > setsWon[1]) {
                        title = GameCanvas.getString(2, 7);
                    } else {
                        title = GameCanvas.getString(2, 8);
                    }
                    GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, title, 88, 77, Graphics.HCENTER);
                    GameCanvas.fontRegular.drawWrapped(GameCanvas.screenGraphics, GameCanvas.getString(2, 9), 88, 101, Graphics.HCENTER, 117);
                } else if (phase == 7) {
                    GameCanvas.refreshAndDrawStats();
                } else if (phase == 11) {
                    int choice = bannerProgress();
                    int result = -1;
                    // serving is 1 in tutorial 1, the tutorial in which player A serves.
                    int serving = activeTutorial == 1 ? 1 : 0;
                    // Choice 1 while the exit label shows ends the tutorial.
                    if (choice == 1 && rightSoftKey == 35) {
                        result = endTutorial();
                    } else if (activeTutorial == 0) {
                        if (choice == 1) {
                            endTutorial();
                        } else if (choice == 2) {
                            pausedFlag = true;
                            restartMatch();
                            enterTutorialStep(1, 0);
                        }
                    } else {
                        // The other tutorials advance by step: choice 2 moves on, and choice 1 at
                        // steps 5, 6 or 7 restarts at step 1.
                        switch (tutorialStep) {
                            case 0:
                                if (choice == 2) {
                                    setTutorialStep(-1, 1);
                                }
                                break;
                            case 1:
                                if (choice == 2) {
                                    if (GameCanvas.gameMode == 8) {
                                        restartMatch();
                                    }
                                    enterPhase(2);
                                }
                                break;
                            case 2:
                                if (choice == 2) {
                                    if (serving != 0) {
                                        enterPhase(2);
                                    } else {
                                        setTutorialStep(-1, 3);
                                    }
                                    shotCount = 0;
                                }
                                break;
                            case 3:
                                // Step 3 stays while the banner is open and fewer than 10 shots
                                // have been fired, or a demo is running; each valid digit fires
                                // one demo shot.
                                if (choice != 2 && (shotCount < 10 || Entity.demoRunning)) {
                                    int digit = pressedDigit();
                                    int valid;
                                    // Tutorial 4 accepts only digit 0, the others digits 1..9.
                                    if ((valid = activeTutorial == 4 && digit == 0 || activeTutorial != 4 && digit >= 1 && digit <= 9 ? 1 : 0) != 0
                                            && shotCount < 10) {
                                        shotCount++;
                                        if (demoBall == null) {
                                            demoBall = new Entity(GameCanvas.loader, 6);
                                        }
                                        playerA.aimAt(digit);
                                        demoBall.x = playerA.x;
                                        demoBall.y = 1000;
                                        demoBall.z = playerA.z;
                                        // The meter limits differ. Rally tutorials use the power
                                        // levels; the serving tutorial uses the cursor animation's
                                        // frame count, e.g. 9 frames give max 4 and mid 2.
                                        if (serving == 0) {
                                            playerA.meterMax = Player.powerLevels.length - 1;
                                            playerA.meterMid = playerA.meterMax / 2;
                                        } else {
                                            demoBall.spin = 0;
                                            int frames = cursorAnim.sheet.getFrameCount(cursorAnim.animation);
                                            playerA.meterMax = (frames + 1) / 2 - 1;
                                            playerA.meterMid = (playerA.meterMax << 1) / 3;
                                        }
                                        playerA.meterValue = playerA.meterMid;
                                        playerA.meterStep = 4;
                                        playerA.playDemoShot(demoBall);
                                        Entity.startDemo();
                                    }
                                    break;
                                }
                                setTutorialStep(-1, 4);
                                demoBall = null;
                                shotCount = 0;
                                break;
                            case 4:
                                if (choice == 2) {
                                    if (serving != 0) {
                                        enterPhase(2);
                                        cursorAnim.frozen = true;
                                        break;
                                    }
                                    enterPhase(5);
                                }
                                break;
                            // Step 5: choice 2 moves to the next tutorial, or after tutorial 4
                            // ends the tutorials; choice 1 repeats from step 1.
                            case 5:
                                if (choice == 2) {
                                    if (activeTutorial == 4) {
                                        result = endTutorial();
                                        break;
                                    }
                                    startTutorial(activeTutorial + 1, 0);
                                    break;
                                }
                                if (choice == 1) {
                                    startTutorial(activeTutorial, 1);
                                }
                                break;
                            case 6:
                            case 7:
                                if (choice != 2 && choice == 1) {
                                    startTutorial(activeTutorial, 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    next = result;
                }
            } else if (switchStage == 0) {
                notice: {
                    // Notices run after a point has ended, while subState is 0.
                    if ((phase == 5 || phase == 12) && endFlags != 0 && subState == 0) {
                        if (noticeKind != -1) {
                            // A one-shot notice comes first: 28 frames, or 8 when a score notice
                            // follows. An out call (11) is drawn at the projected landing mark.
                            if (noticeTimer == 0) {
                                if (noticeState == -1) {
                                    noticeTimer = 28;
                                } else {
                                    noticeTimer = 8;
                                }
                                if (noticeKind == 11) {
                                    projectTo(screenPos, markX, 0, markZ);
                                    toScreen(screenPos);
                                    GameCanvas.addMessage(GameCanvas.getString(2, 11), GameCanvas.titleFont, 4, screenPos[0], screenPos[1],
                                            noticeTimer - 1, 0);
                                }
                            }
                            if (noticeKind == 11) {
                                GameCanvas.drawMessages();
                            } else {
                                GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, GameCanvas.getString(2, noticeKind), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            // When it ends, the score notice gets 40 frames after the match, or 18
                            // otherwise.
                            if (--noticeTimer == 0) {
                                noticeKind = -1;
                                if (matchOver) {
                                    noticeTimer = 40;
                                } else {
                                    noticeTimer = 18;
                                }
                            }
                        } else if (noticeState != -1) {
                            // After a net ball or with a message up, the score notice waits 29
                            // ticks from the end of the point.
                            if (!matchOver && ((endFlags & 1) != 0 || message != null)) {
                                if (tick - lastTick < 29) {
                                    break notice;
                                }
                                message = null;
                                if (noticeTimer == 0) {
                                    noticeTimer = 18;
                                }
                            }
                            if (noticeTimer == 0) {
                                if (matchOver) {
                                    noticeTimer = 40;
                                } else {
                                    noticeTimer = 28;
                                }
                            }
                            String right = null;
                            String left;
                            // Score call from the server's view: numbers in a tiebreak, text 19
                            // for a tie at 3 or more (with score - 2 appended beyond 3-3), text 10
                            // beside 40 for a one-point lead, otherwise the labels.
                            if (noticeState == -2) {
                                int slot = servingSide();
                                byte serverScore = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + slot];
                                byte receiverScore = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + (1 - slot)];
                                if (isTiebreak()) {
                                    left = Integer.toString(serverScore);
                                    right = Integer.toString(receiverScore);
                                } else if (serverScore >= 3 && receiverScore >= 3) {
                                    if (serverScore == receiverScore) {
                                        if (serverScore - 3 == 0) {
                                            left = GameCanvas.getString(2, 19);
                                        } else {
                                            left = new StringBuffer().append(GameCanvas.getString(2, 19)).append(" ").append(serverScore - 2)
                                                    .toString();
                                        }
                                        setCallSounds(-1, -1);
                                    } else if (serverScore > receiverScore) {
                                        left = GameCanvas.getString(2, 10);
                                        right = scoreLabels[3];
                                        setCallSounds(-1, -1);
                                    } else {
                                        left = scoreLabels[3];
                                        right = GameCanvas.getString(2, 10);
                                        setCallSounds(-1, -1);
                                    }
                                } else {
                                    left = scoreLabels[serverScore];
                                    right = scoreLabels[receiverScore];
                                    if (serverScore != receiverScore) {
                                        setCallSounds(scoreSounds[serverScore], scoreSounds[receiverScore]);
                                    } else {
                                        setCallSounds(scoreSounds[serverScore], -1);
                                    }
                                }
                            } else {
                                if (matchOver) {
                                    // After the match, three texts cycle as the timer falls: above
                                    // 19, then 10..19, then below 10.
                                    if (noticeTimer < 10) {
                                        left = GameCanvas.getString(2, 20);
                                    } else if (noticeTimer < 20) {
                                        left = GameCanvas.getString(0, 25);
                                    } else {
                                        left = GameCanvas.getString(0, 24);
                                    }
                                } else {
                                    left = noticeText;
                                }
                                if (lastOutcome == 24) {
                                    setCallSounds(-1, -1);
                                } else if (lastOutcome == 25) {
                                    setCallSounds(-1, -1);
                                }
                            }
                            if (right != null) {
                                // Two parts are joined as left : right.
                                left = new StringBuffer().append(left).append(" : ").append(right).toString();
                            }
                            GameCanvas.doorLayer.drawFrame(GameCanvas.screenGraphics, 0, 43, 102, 0);
                            int center = 43 + GameCanvas.doorLayer.getFrameWidth(0) / 2;
                            GameCanvas.largeFont.drawString(GameCanvas.screenGraphics, left, center, 109, Graphics.HCENTER | Graphics.VCENTER);
                            if (--noticeTimer == 0) {
                                noticeText = null;
                                noticeState = -1;
                                GameCanvas.clearKeyState();
                            }
                        }
                    }
                }
                // Call sounds fire as noticeTimer passes 30, 12 and 0.
                if (noticeTimer == 30) {
                    callSoundSlot = 0;
                    if (callSounds[callSoundSlot] != -1) {
                        GameCanvas.playSound(callSounds[callSoundSlot], false);
                    }
                } else if (noticeTimer == 12) {
                    callSoundSlot = 1;
                    if (callSounds[callSoundSlot] != -1) {
                        GameCanvas.playSound(callSounds[callSoundSlot], false);
                    }
                } else if (noticeTimer == 0) {
                    callSoundSlot = 2;
                    if (callSounds[callSoundSlot] != -1) {
                        GameCanvas.playSound(callSounds[callSoundSlot], false);
                    }
                }
                // A finished notice clears all three slots.
                if (noticeTimer == 0) {
                    callSounds[2] = -1;
                    setCallSounds(-1, -1);
                }
                if (activeTutorial == -1) {
                    drawLineCallInset();
                    if (phase == 2 && message != null) {
                        showNotice();
                    } else if (message != null && tick - lastTick >= 5 && (tick - (lastTick + 5)) % 9 < 6) {
                        if (mode == 2) {
                            GameCanvas.titleFont.setPalette(3);
                        } else {
                            GameCanvas.titleFont.setPalette(0);
                        }
                        GameCanvas.titleFont.drawWrapped(GameCanvas.screenGraphics, message, 88, 70, Graphics.HCENTER | Graphics.VCENTER, 136);
                        GameCanvas.titleFont.setPalette(0);
                    }
                    int choice;
                    // Dismissing the opening banner starts play. When pausedFlag is pending (set
                    // as tutorial 0 leads into tutorial 1), the dismissal only clears it.
                    if (phase == 2 && bannerText != null && ((choice = bannerProgress()) == 1 || choice == 2)) {
                        if (pausedFlag) {
                            pausedFlag = false;
                        } else {
                            beginPlay();
                        }
                    }
                }
            }
            // Badge fade: counts up to 5, is negated after 24 ticks, once the server leaves action
            // 1 or on a key, then counts back to 0 and is hidden; e.g. 5, -5, -4, …, 0.
            if (badgeTimer != -118850) {
                if (badgeTimer < 5) {
                    badgeTimer++;
                }
                if (badgeTimer > 0 && (tick - badgeStart >= 24 || server.action != 1
                        || GameCanvas.keyMask != 0 && !playerA.anim.frozen)) {
                    badgeTimer = -badgeTimer;
                }
                if (badgeTimer == 0) {
                    badgeTimer = -118850;
                }
            }
            GameCanvas.updateTimer();
            GameCanvas.drawSummaryPanels();
            if (GameCanvas.speedVisible && mode != 3) {
                drawSpeed(GameCanvas.displayedSpeed);
            }
            if (phase == 1 && bannerText != null || switchStage != 0) {
                bannerProgress();
            }
            GameCanvas.drawSoftKeys(rightSoftKey, leftSoftKey, phase == 8);
            GameCanvas.drawStatusBar();
            if (activeTutorial != -1) {
                // A pending idle timer enters its step; in tutorial 1 this stops player A when
                // entering step 3.
                if (idleStart != 0 && tick - idleStart >= idleDelay) {
                    enterTutorialStep(-1, idleStep >= 0 ? idleStep : tutorialStep + 1);
                    if (activeTutorial == 1 && tutorialStep + 1 == 3) {
                        playerA.steer(0, true);
                    }
                }
                // Ball state 3 at step 1 advances to step 2.
                if (ball.state == 3 && currentTutorialStep() == 1) {
                    enterTutorialStep(-1, 2);
                    firstHitTick = -1;
                    lastStep++;
                }
                // The exit key ends the tutorial outside phase 11.
                if (phase != 11 && rightSoftKey == 35 && (GameCanvas.keyMask & 0x20000) != 0) {
                    next = endTutorial();
                }
            }
            // pendingReset holds for one frame only; the check below sets it again for the frame
            // in which the key is seen.
            pendingReset = false;
            // A skip or confirm key while rightSoftKey is 17 asks allSettled to finish the
            // animations on the next check.
            if (rightSoftKey == 17 && ((GameCanvas.keyMask & 0x20000) != 0 || (GameCanvas.keyMask & 0x10020) != 0)) {
                if (phase == 5) {
                    setCallSounds(-1, -1);
                    callSounds[2] = -1;
                }
                pendingReset = true;
            }
            // Feeds this frame's keys to each cheat code; code 9 switches to mode 1 when complete.
            GameCanvas.advanceCheatCode(3);
            GameCanvas.advanceCheatCode(4);
            GameCanvas.advanceCheatCode(1);
            GameCanvas.advanceCheatCode(2);
            GameCanvas.advanceCheatCode(7);
            GameCanvas.advanceCheatCode(8);
            if (GameCanvas.advanceCheatCode(9)) {
                GameCanvas.setMode(1);
            }
            if (phase == 12) {
                // The challenge prompt blinks, shown 2 frames of every 4, on a panel sized to its
                // wrapped lines at 15 pixels each.
                if (!challengeMade && challengeDelay > 0) {
                    String prompt = GameCanvas.getString(2, 94);
                    GameCanvas.selectedFont.wrapText(prompt, 170);
                    int height = TextPainter.lineCount * 15;
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 0, 3, (208 - height) / 2, 170, height);
                    GameCanvas.selectedFont.setPalette(0);
                    if (tick % 4 == 0 || tick % 4 == 1) {
                        GameCanvas.selectedFont.paintString(GameCanvas.screenGraphics, prompt, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (GameCanvas.fadeFrames == 0) {
                    drawLineCallInset();
                }
                // 24 ticks after the challenge animation starts, the verdict frame (chosen by
                // court end and outcome) and the remaining count are drawn.
                if (lastTick != 0 && tick - lastTick >= 24) {
                    int frame;
                    if (courtSide == 1) {
                        if (challengeWon) {
                            frame = 5;
                        } else {
                            frame = 4;
                        }
                    } else if (challengeWon) {
                        frame = 6;
                    } else {
                        frame = 7;
                    }
                    // The overlay's palette is restored after drawing with palette 0.
                    int palette = overlaySheet.currentPalette();
                    overlaySheet.setPalette(0);
                    overlaySheet.drawFrame(GameCanvas.screenGraphics, frame, 0, 0, 0);
                    overlaySheet.setPalette(palette);
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 0, 3, 111, 170, 15);
                    GameCanvas.selectedFont.drawString(GameCanvas.screenGraphics, new StringBuffer().append(GameCanvas.getString(2, 95)).append(challengesLeft).toString(),
                            88, 118, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Key 0x40000 outside screen 42 sets mode 0.
            if ((GameCanvas.keyMask & 0x40000) != 0 && GameCanvas.peekValue() != 42) {
                GameCanvas.setMode(0);
            }
            return next;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Hands the serve to the other side. In doubles, the partner serves in games whose index
     * modulo 4 is 2 or 3, giving the order A, B, A's partner, B's partner.
     */
    private static void nextServer() {
        if (server.nearSide == playerA.nearSide) {
            server = playerB;
        } else {
            server = playerA;
        }
        if (doubles) {
            doubleOrder = 0;
            int rotation;
            if ((rotation = gameIdx % 4) == 2 || rotation == 3) {
                server = partnerOf(server);
            }
        }
    }

    /**
     * Advances to the next game row. gameIdx changes before nextServer, which reads it, and the
     * new server starts from the right court.
     */
    private static void nextGame() {
        momentum = 0;
        serveTimer = 2;
        gameIdx++;
        nextServer();
        server.rightCourt = true;
        resetTurnFlags();
        if (GameCanvas.largeMode) {
            GameCanvas.largeMode = false;
        }
    }

    /**
     * Clears the pending fault and the per-point entity and squad state.
     */
    private static void resetTurnFlags() {
        faults = 0;
        Entity.resetAll();
        Player.resetSquad();
    }

    /**
     * Shows the pre-point message with one icon per point of lead, centred on x 88: icon 49 when
     * player A's side is ahead, 50 otherwise.
     */
    private static void showNotice() {
        if (noticeTimer == 0) {
            noticeTimer = 18;
        }
        if (GameCanvas.drawTransition(84, 40, 16777215, 7615260, false)) {
            int lead = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)] - pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1];
            int icon = 49;
            if (lead < 0) {
                icon = 50;
                lead = -lead;
            }
            int offset = 6;
            if (lead == 0) {
                offset = 15;
            }
            GameCanvas.titleFont.drawString(GameCanvas.screenGraphics, message, 88, offset + 84, Graphics.TOP | Graphics.HCENTER);
            // A lead of 3 puts the icons at 78, 88 and 98.
            int left = (176 - 10 * (lead - 1)) / 2;
            if (tick % 8 <= 4) {
                for (int i = 0; i < lead; i++) {
                    markerSheet.drawAnimFrame(GameCanvas.screenGraphics, icon, 0, left + i * 10, 116);
                }
            }
        }
        // When the timer runs out, the message is cleared.
        if (--noticeTimer == 0) {
            message = null;
            GameCanvas.clearKeyState();
        }
        // Holding badgeStart at tick keeps the badge from timing out while the message shows.
        badgeStart = tick;
    }

    /**
     * The third slot is not touched here; the notice loop clears it when a notice ends.
     */
    private static void setCallSounds(int first, int second) {
        callSoundSlot = 0;
        callSounds[0] = first;
        callSounds[1] = second;
    }

    /**
     * 0 when player A's side serves.
     */
    private static int servingSide() {
        if (server != playerA && server != partnerA) {
            return 1;
        }
        return 0;
    }

    /**
     * Signed point lead, positive for side 0, but 0 until a side reaches 3 points (6 in a
     * tiebreak); e.g. 3-1 gives 2 and 2-1 gives 0.
     */
    private static int sumDiff() {
        byte scoreA = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1)];
        byte scoreB = pointsTable[(setIdx << 1) * 13 + (gameIdx << 1) + 1];
        int threshold = 3;
        if (isTiebreak()) {
            threshold = 6;
        }
        if (scoreA < threshold && scoreB < threshold) {
            return 0;
        }
        return scoreA - scoreB;
    }

    /**
     * Allocates the home sheet slots, the 12-slot sprite pool and the cursor player; handleState
     * calls it before the other allocations.
     */
    protected static void createSprites() {
        homeSheets = new TextPainter[3];
        sprites = new Entity[12];
        cursorAnim = new AnimationPlayer(null, 0, 0);
    }

    public static void clearSprites() {
        for (int i = 0; i < 12; i++) {
            sprites[i] = null;
        }
    }

    public static void updateSprites() {
        for (int i = 0; i < 12; i++) {
            if (sprites[i] != null) {
                sprites[i].step();
            }
        }
    }

    /**
     * Predicts the ball's path, stores its landing from path entry 4 with kind 2 for a high ball,
     * then grades speed: level 2 at 20000 or more, 1 at 12000 or more, else 0.
     */
    public static void analyzeBall() {
        ball.predict();
        if (ball.vz > 0) {
            int vy;
            // High means the peak, vy² / (2g) + y, reaches 3000.
            if ((vy = ball.vy) > 0
                    && (int) ((long) vy * vy / (-(ball.gravityBase + ball.gravityExtra - 10000) << 1) + ball.y) >= 3000) {
                ball.setLanding(ball.path[4][0], ball.path[4][1], 2);
            } else {
                ball.setLanding(ball.path[4][0], ball.path[4][1], 1);
            }
        } else {
            // Entity.NONE marks that there is no landing point for a ball moving toward the near
            // side.
            ball.setLanding(Entity.NONE, Entity.NONE, 1);
        }
        int speed;
        if ((speed = Entity.speedOf(ball.vx, ball.vy, ball.vz, 12)) >= 20000) {
            ball.speedLevel = 2;
            return;
        }
        if (speed >= 12000) {
            ball.speedLevel = 1;
            return;
        }
        ball.speedLevel = 0;
    }

    /**
     * Composites the ground, court, net, overlays and line markings for one court type and end
     * into screenImage, so each frame only blits it. overlaySheet, fontSheet and saveBytes must
     * already be loaded.
     */
    static void loadBackground(int court, int side) {
        // These cards and modes force option 4 to 1 and save it; releaseScene later restores
        // savedOption.
        if ((GameCanvas.currentCardId == 3 || GameCanvas.currentCardId == 4) && (GameCanvas.actionTaken || GameCanvas.gameMode == 6)) {
            GameCanvas.savedOption = GameCanvas.flags[4];
            GameCanvas.flags[4] = 1;
            GameCanvas.syncRecord(true, 2);
        }
        TextPainter.unloadAll();
        if (screenImage == null) {
            GameCanvas.collectGarbage();
            screenImage = Image.createImage(236, 220);
        }
        int markingFrame = -1;
        int lineFrame = -1;
        // Ground frame 0 for modes 0 and 3, 1 for mode 1, 2 otherwise.
        int groundFrame = mode != 3 && mode != 0 ? mode == 1 ? 1 : 2 : 0;
        TextPainter courtSheet;
        TextPainter groundSheet;
        if (mode != 3 && mode != 0) {
            courtSheet = GameCanvas.loadResource("/s111", false, 0, false, -1);
            groundSheet = GameCanvas.loadResource(null, false, 1, true, -1);
        } else {
            int indoor = 0;
            if ((GameCanvas.currentCardId != 3 && GameCanvas.currentCardId != 4 || !GameCanvas.actionTaken && GameCanvas.gameMode != 6) && mode != 3) {
                courtSheet = GameCanvas.loadResource("/s111", false, 0, true, -1);
            } else {
                courtSheet = GameCanvas.loadResource("/s110", false, 0, false, -1);
                indoor = 1;
            }
            groundSheet = GameCanvas.loadResource(indoor != 0 ? null : "/s110", false, 1, true, -1);
        }
        System.gc();
        TextPainter.reserve(4096);
        if (screenImage == null) {
            screenImage = Image.createImage(236, 220);
        }
        Graphics graphics = screenImage.getGraphics();
        int courtFrame;
        int netFrame;
        int sideFrame;
        // Frames differ by end: side 1 uses court frame 2 and net frame 0, side 2 court frame 3
        // and net frame 1, and option 4 picks between two line frames.
        if (mode != 3 && mode != 0 || GameCanvas.currentCardId != 3 && GameCanvas.currentCardId != 4 || !GameCanvas.actionTaken && GameCanvas.gameMode != 6) {
            if (side == 1) {
                courtFrame = 2;
                netFrame = 0;
                sideFrame = 2;
                markingFrame = 14;
                if (GameCanvas.flags[4] == 1) {
                    lineFrame = 17;
                } else {
                    lineFrame = 16;
                }
            } else {
                courtFrame = 3;
                netFrame = 1;
                markingFrame = 15;
                sideFrame = 20;
                if (GameCanvas.flags[4] == 1) {
                    lineFrame = 19;
                } else {
                    lineFrame = 18;
                }
            }
        } else if (side == 1) {
            courtFrame = 2;
            netFrame = 0;
            sideFrame = 2;
            if (mode != 3) {
                markingFrame = 8;
                if (GameCanvas.flags[4] == 1) {
                    lineFrame = 11;
                } else {
                    lineFrame = 10;
                }
            }
        } else {
            courtFrame = 3;
            netFrame = 1;
            sideFrame = 20;
            if (mode != 3) {
                markingFrame = 9;
                if (GameCanvas.flags[4] == 1) {
                    lineFrame = 13;
                } else {
                    lineFrame = 12;
                }
            }
        }
        TextPainter.unloadAll();
        groundSheet.drawFrame(graphics, groundFrame, 0, 0, 0);
        GameCanvas.collectGarbage();
        TextPainter.unloadAll();
        courtSheet.drawFrame(graphics, courtFrame, 0, 0, 0);
        if (stage == 15) {
            courtSheet.drawFrame(graphics, netFrame, 0, 0, 0);
        }
        GameCanvas.collectGarbage();
        if (mode != 3) {
            TextPainter.unloadAll();
            overlaySheet.drawFrame(graphics, 1, 0, 0, 0);
            overlaySheet.drawFrame(graphics, sideFrame, 0, 0, 0);
            fontSheet.drawFrame(graphics, 0, 0, 0, 0);
            GameCanvas.collectGarbage();
        }
        if (court != 3) {
            if (sideFrame != -1) {
                overlaySheet.drawFrame(graphics, sideFrame, 0, 0, 0);
            }
            if (markingFrame != -1) {
                overlaySheet.drawFrame(graphics, markingFrame, 0, 0, 0);
                overlaySheet.drawFrame(graphics, lineFrame, 0, 0, 0);
            }
            GameCanvas.collectGarbage();
        }
        // Three bytes per court type, e.g. court 2 reads saveBytes[6..8].
        int base = court * 3;
        bgC = saveBytes[base];
        bgA = saveBytes[base + 1];
        bgB = saveBytes[base + 2];
    }

    /**
     * Drops every scene reference, then restores option 4 if loadBackground changed it.
     */
    protected static void releaseScene() {
        ball = null;
        playerA = null;
        playerB = null;
        playerA = null;
        Player.homeDust = null;
        Player.awayDust = null;
        Player.awayPartnerDust = null;
        Player.homePartnerDust = null;
        homeSheets = null;
        markerSheet = null;
        mapSheet = null;
        sprites = null;
        screenImage = null;
        players = null;
        partnerA = null;
        partnerB = null;
        lastHitterA = null;
        lastHitterB = null;
        server = null;
        queued = null;
        netSheet = null;
        awaySheets = null;
        overlaySheet = null;
        insetSheet = null;
        countAnim = null;
        fontSheet = null;
        cursorAnim = null;
        netAnim = null;
        message = null;
        noticeText = null;
        bannerText = null;
        demoBall = null;
        playerCount = 0;
        if ((GameCanvas.currentCardId == 3 || GameCanvas.currentCardId == 4) && (GameCanvas.actionTaken || GameCanvas.gameMode == 6)
                && GameCanvas.savedOption != GameCanvas.flags[4]) {
            GameCanvas.flags[4] = GameCanvas.savedOption;
            GameCanvas.syncRecord(true, 2);
        }
    }

    /**
     * Returns the lowest digit key held or pressed; failing that, a keypad digit for the other
     * direction keys (2, 8, 4, 6, 5); else -1.
     */
    protected static int directionKey() {
        for (int digit = 0; digit <= 9; digit++) {
            if (((GameCanvas.keysHeld | GameCanvas.keyMask) & 1 << digit) != 0) {
                return digit;
            }
        }
        if (((GameCanvas.keysHeld | GameCanvas.keyMask) & 0x4000) != 0) {
            return 2;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keyMask) & 0x8000) != 0) {
            return 8;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keyMask) & 0x1000) != 0) {
            return 4;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keyMask) & 0x2000) != 0) {
            return 6;
        }
        if (((GameCanvas.keysHeld | GameCanvas.keyMask) & 0x10000) != 0) {
            return 5;
        }
        return -1;
    }

    /**
     * Highest digit pressed this frame, since later digits overwrite earlier ones; e.g. 3 and 7
     * together give 7.
     */
    protected static int pressedDigit() {
        int digit = -1;
        for (int i = 0; i <= 9; i++) {
            if ((GameCanvas.keyMask & 1 << i) != 0) {
                digit = i;
            }
        }
        return digit;
    }

    /**
     * Maps held keys to a direction 1..8 by a fixed priority; 0 when none of the masked keys is
     * held.
     */
    static int directionFromKeys() {
        int direction = 0;
        if ((GameCanvas.keysHeld & 0xf3fe) != 0) {
            if ((GameCanvas.keysHeld & 0x80) != 0) {
                direction = 6;
            } else if ((GameCanvas.keysHeld & 0x8100) != 0) {
                direction = 2;
            } else if ((GameCanvas.keysHeld & 0x200) != 0) {
                direction = 8;
            } else if ((GameCanvas.keysHeld & 2) != 0) {
                direction = 7;
            } else if ((GameCanvas.keysHeld & 0x4004) != 0) {
                direction = 1;
            } else if ((GameCanvas.keysHeld & 8) != 0) {
                direction = 5;
            } else if ((GameCanvas.keysHeld & 0x1010) != 0) {
                direction = 4;
            } else if ((GameCanvas.keysHeld & 0x2040) != 0) {
                direction = 3;
            }
        } else {
            direction = 0;
        }
        return direction;
    }

    /**
     * True when a released key matches this shot's mask or the shared one: mask 5 when option 1 is
     * 0 outside tutorials, else mask 0.
     */
    static boolean isShotKeyDown(int shot) {
        if ((GameCanvas.keysReleased & Player.keyMasks[shot]) == 0
                && (GameCanvas.keysReleased & Player.keyMasks[0 == GameCanvas.counters[1] && activeTutorial == -1 ? 5 : 0]) == 0) {
            return false;
        }
        return true;
    }

    // The user's keys while the ball is live: an aim, the serve meter, or running.
    protected static void handleRallyInput() {
        if (playerA.action == 6 && (playerA.swingPhase == 1 || playerA.swingPhase == 2)) {
            playerA.aimAt(directionKey());
        } else if (playerA.action == 4) {
            playerA.followThrough();
        } else {
            playerA.steer(directionFromKeys(), false);
        }
    }

    /**
     * Drives player A's serve by action. Action 1 moves and tosses on the confirm key; action 2
     * swings on a direction, or serves by itself when the cursor animation ends; action 3 releases
     * once no direction key is held.
     */
    protected static void handlePlayerInput() {
        switch (playerA.action) {
            case 1:
                if (activeTutorial != 1 || currentTutorialStep() != 2) {
                    playerA.steer(directionFromKeys(), false);
                }
                // Tutorial 1 allows no toss before step 2.
                if (activeTutorial == 1 && currentTutorialStep() < 2 || ((GameCanvas.keysHeld & 0x10020) != 0 ? 1 : 0) == 0) {
                    break;
                }
                GameCanvas.stopCurrentSound();
                playerA.toss();
                // The tutorial schedules step 3 ten ticks after the toss.
                if (activeTutorial == 1 && currentTutorialStep() == 2) {
                    setIdleTimer(10, 3);
                    return;
                }
                break;
            case 2:
                {
                    if (cursorAnim.ended) {
                        playerA.hitServe(1);
                        playerA.steer(0, true);
                        return;
                    }
                    int direction = directionKey();
                    // Tutorial 1's step 2 ignores direction keys.
                    if (activeTutorial == 1 && currentTutorialStep() == 2) {
                        direction = 0;
                    }
                    if (direction > 0) {
                        playerA.aimAt(direction);
                        playerA.swing();
                        return;
                    }
                    break;
                }
            case 3:
                if (((GameCanvas.keysHeld & 0x1f3fe) == 0 ? 1 : 0) != 0) {
                    playerA.release();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Player A, or in doubles outside screen 44 the partner when A is not covering.
     */
    private static Player followTarget() {
        Player target = playerA;
        if (44 != GameCanvas.peekValue() && doubles && !target.covering) {
            target = partnerOf(target);
        }
        return target;
    }

    /**
     * Ends the match and stores the statistics; rallyCount goes to stat 13, and on a win also to
     * stat 14.
     */
    private static void recordMatchResult(boolean won) {
        matchOver = true;
        message = null;
        GameState.setStat(6, statCounters[1]);
        GameState.setStat(7, statCounters[2]);
        GameState.incrementStat(won ? 0 : 2, 1);
        GameState.setStat(13, rallyCount);
        if (won) {
            GameState.setStat(14, rallyCount);
        }
    }

    // Perspective projection of a court position (x, height, depth) into court-image coordinates.
    static void projectTo(int[] out, int x, int y, int z) {
        // Depth falls as z or height grows, so nearer points scale up; x is measured from 9145,
        // and both outputs are divided by depth.
        int depth = viewDistance + (int) (-y * tiltCos - z * tiltSin + 64L >> 7);
        out[0] = (int) ((x - 9145L) * focalLength / depth);
        out[1] = (int) (tiltSin * -y * focalLength + tiltCos * z * focalLength + 64L >> 7) / depth;
    }

    /**
     * Full chain from court coordinates to camera-relative image coordinates.
     */
    static void projectToCam(int[] out, int x, int y, int z) {
        projectTo(out, x, y, z);
        toScreen(out);
        shiftToCam(out);
    }

    static void resetCamera() {
        camX = camBaseX;
        camY = camBaseY;
        camAnchorX = camBaseX;
        camTargetX = camBaseX;
        camStepX = 0;
        camStepY = 0;
        cameraFollow = true;
    }

    /**
     * Moves the camera each frame. Vertical scroll by camStepY stays within 0..12 of the 220-row
     * image; while following, the camera eases 5 pixels per frame toward its goal, kept within
     * 0..60 of the 236-pixel image.
     */
    protected static void updateCameraScroll() {
        if (0 == 0 && camStepY != 0) {
            // A 208-row view reaching row 220 snaps back to 12.
            if ((camY += camStepY) + 208 >= 220) {
                camY = 12;
            }
            if (camY < 0 && camStepY <= 0) {
                camY = 0;
            }
        }
        if (cameraFollow) {
            if (camStepY != 0) {
                camStepY = 0;
            }
            camStepX = 0;
            Player target;
            if ((target = followTarget()).vx != 0 || target.vy != 0 || target.vz != 0) {
                followEntity(target);
            }
            int anchor = camAnchorX;
            if (GameCanvas.peekValue() != 44 && ball != null && (ball.vx != 0 || ball.vy != 0 || ball.vz != 0) && stage == 15) {
                followEntity(followTarget());
            }
            int goal = camAnchorX;
            // camTargetX becomes the goal only while camAnchorX is unchanged and lies strictly
            // between 0 and 60.
            if (camAnchorX == anchor && camAnchorX < 60 && camAnchorX > 0) {
                goal = camTargetX;
            }
            // Example: camX 30 moving toward goal 48 steps to 35, 40 and 45, then snaps to 48.
            if (Math.abs(goal - camX) >= 5) {
                camX += (goal - camX > 0 ? 1 : goal - camX == 0 ? 0 : -1) * 5;
            } else {
                camX = goal;
            }
            if (camX + 176 >= 236) {
                camX = Math.min(60, goal);
            }
            if (camX < 0) {
                camX = Math.max(0, goal);
            }
        }
    }

    /**
     * Pins the camera; a negative x counts from the right limit, so -1 gives 59. camY becomes 16,
     * and following stops until resetCamera.
     */
    private static void fixCamera(int x, int offset) {
        if (x < 0) {
            camX = x + 60;
        } else {
            camX = x;
        }
        camY = 16;
        camStepX = 0;
        camStepY = 0;
        cameraFollow = false;
    }

    /**
     * Scales both axes by 189 / (courtRight - courtLeft), placing courtLeft at x 29 and
     * courtBottom at y 198; using one factor keeps the aspect ratio.
     */
    public static void toScreen(int[] point) {
        int width = courtRight - courtLeft;
        point[0] = 29 + (point[0] - courtLeft) * 189 / width;
        point[1] = 198 + (point[1] - courtBottom) * 189 / width;
    }

    private static void shiftToCam(int[] point) {
        point[0] -= camX;
        point[1] -= camY;
    }

    /**
     * Outside phase 2, sets camTargetX to keep the target between image x 49 and 198, e.g. x 30
     * gives 36 + 30 - 49 = 17. For player A it also sets the vertical step from the sign of vz.
     */
    private static void followEntity(Player target) {
        if (phase != 2) {
            projectTo(followPos, target.x, target.y, target.z);
            toScreen(followPos);
            if (followPos[0] <= 49) {
                camTargetX = camBaseX + followPos[0] - 49;
            } else if (followPos[0] >= 198) {
                camTargetX = camBaseX + followPos[0] - 198;
            } else {
                camTargetX = camBaseX;
            }
            if (target == playerA && camStepY == 0) {
                camStepY = target.vz > 0 ? 1 : target.vz == 0 ? 0 : -1;
            }
        }
    }

    /**
     * Counts statistics only for player A.
     */
    private static void bumpStat(Player player, int stat) {
        if (player != playerA) {
            return;
        }
        countStat(stat);
    }

    /**
     * Increments a counter and mirrors it into stored stats and achievements. Streak stats 3, 6, 9
     * and 12 keep a run in the next slot, and stat 12's run restarts when the game changes.
     */
    private static void countStat(int stat) {
        statCounters[stat]++;
        if (stat == 0) {
            statCounters[2]++;
        }
        if (stat != 3 && stat != 9 && stat != 6 && stat != 12) {
            if (stat == 15) {
                statCounters[stat + 1]++;
                GameState.activate(38, true);
                GameState.setProgress(39, statCounters[stat]);
                GameState.setStat(9, statCounters[stat]);
                GameState.setStat(10, statCounters[stat + 1]);
                return;
            }
            if (stat == 17) {
                GameState.activate(46, true);
                GameState.setProgress(47, statCounters[stat]);
                return;
            }
            if (stat == 0) {
                GameState.setStat(5, statCounters[stat]);
                return;
            }
            if (stat == 1) {
                GameState.setStat(6, statCounters[stat]);
            }
            return;
        }
        if (stat == 3) {
            GameState.setStat(11, statCounters[stat]);
        } else if (stat == 6) {
            GameState.setStat(12, statCounters[stat]);
        }
        int lastGame;
        // The game number is setIdx × gamesPerSet + gameIdx, e.g. set 1, game 2 of 6 gives 8.
        if ((lastGame = statCounters[stat + 2]) != setIdx * gamesPerSet + gameIdx && stat == 12) {
            statCounters[stat + 2] = setIdx * gamesPerSet + gameIdx;
            statCounters[stat + 1] = 1;
        } else {
            statCounters[stat + 1]++;
        }
        if (stat == 12) {
            GameState.setProgress(36, statCounters[stat + 1]);
            GameState.setProgress(37, statCounters[stat + 1]);
            return;
        }
        // The achievement base is 24 + ((stat - 3) / 3) × 4, so stats 3, 6 and 9 use 24, 28 and
        // 32.
        GameState.activate(24 + ((stat - 3) / 3 << 2), true);
        GameState.setProgress(25 + ((stat - 3) / 3 << 2), statCounters[stat + 1]);
        GameState.setProgress(26 + ((stat - 3) / 3 << 2), statCounters[stat + 1]);
        GameState.setProgress(27 + ((stat - 3) / 3 << 2), statCounters[stat + 1]);
    }

    // Draws the small line-call inset showing where the ball landed relative to the line.
    private static void drawLineCallInset() {
        if (lastTick != 0 && !challengeDecided) {
            int flags = challengeMade ? 2 : endFlags;
            int elapsed;
            // The inset lasts 30 ticks after the point, and only for an out call or a
            // second-bounce ending; during a challenge it is drawn as out.
            if ((elapsed = tick - lastTick) >= 30 || (flags & 0x12) == 0) {
                lineCallShape = 0;
            }
            if (lineCallShape != 0) {
                int dx;
                // Offsets beyond 400 are drawn as on the line.
                if (Math.abs(dx = offsetX) > 400) {
                    dx = 0;
                }
                int dz;
                if (Math.abs(dz = offsetZ) > 400) {
                    dz = 0;
                }
                // Scales 800 court units to 34 pixels, e.g. 300 becomes 12.
                int px = dx * 34 / 800;
                int pz = dz * 34 / 800;
                if ((endFlags & 2) != 0) {
                    // For a ball called out, the line is pushed at least 6 px from the center so
                    // the gap stays visible.
                    if (Math.abs(px) < 6) {
                        px = 6 * (dx > 0 ? 1 : -1);
                    }
                    if (Math.abs(pz) < 6) {
                        pz = 6 * (dz > 0 ? 1 : -1);
                    }
                }
                // A 40 by 40 box at (131, 25), centred on (151, 45).
                insetSheet.drawFrame(GameCanvas.screenGraphics, mode, 131, 25, 0);
                GameCanvas.screenGraphics.setColor(16777215);
                GameCanvas.screenGraphics.drawRect(131, 25, 40, 40);
                if (lineCallShape != 1 && lineCallShape != 3 && lineCallShape != 5 && lineCallShape != 7) {
                    if (lineCallShape == 4) {
                        GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 16777215, 151 - px, 43 - pz, px + 20, 5);
                    } else if (lineCallShape == 6) {
                        GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 16777215, 131, 43 - pz, 20 - px, 5);
                    }
                } else {
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 16777215, 131, 43 - pz, 40, 5);
                }
                if (lineCallShape != 2 && lineCallShape != 3 && lineCallShape != 4 && lineCallShape != 6) {
                    if (lineCallShape == 5) {
                        GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 16777215, 149 - px, 45 - pz, 5, pz + 20);
                    } else if (lineCallShape == 7) {
                        GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 16777215, 149 - px, 25, 5, 20 - pz);
                    }
                } else {
                    GameCanvas.fillColorRectAt(GameCanvas.screenGraphics, 16777215, 149 - px, 25, 5, 40);
                }
                int centerX = 151 + (px >= 0 ? 1 : -1) * 3;
                int centerY = 45 + (pz >= 0 ? 1 : -1) * 3;
                int ballY;
                // The ball's y grows from 3 to 14 over 6 ticks, reaches 25 by tick 24, then moves
                // faster; a far-side approach mirrors it.
                if (elapsed <= 6) {
                    ballY = 3 + elapsed * 34 * 5 / 90;
                } else if (elapsed <= 24) {
                    ballY = 14 + (elapsed - 6) * 34 * 5 / 270;
                } else {
                    ballY = 25 + (elapsed - 24) * 34 * 5 / 90;
                }
                if (landingVz < 0) {
                    ballY = 40 - ballY;
                }
                ballY += 25;
                // Follows the shot's x/z gradient. landingVz must be nonzero here.
                int ballX = centerX - (centerY - ballY) * landingVx / landingVz;
                // The landing mark appears once the ball passes the centre; a nonzero hit result
                // uses marker 50.
                if (landingVz > 0 && ballY > centerY || landingVz < 0 && ballY < centerY) {
                    if (hitResult != 0) {
                        markerSheet.drawAnimFrame(GameCanvas.screenGraphics, 50, 0, centerX, centerY);
                    } else {
                        insetSheet.drawFrame(GameCanvas.screenGraphics, 3, centerX, centerY, 0);
                    }
                }
                markerSheet.drawAnimFrame(GameCanvas.screenGraphics, 49, 0, ballX, ballY);
                int icon = 12;
                if (mode != 0) {
                    icon = 13;
                }
                GameCanvas.arrowSheet.drawFrame(GameCanvas.screenGraphics, icon, 131, 18, 0);
                GameCanvas.fontRegular.drawString(GameCanvas.getString(2, 96), 133, 20, 0);
                countAnim.draw(GameCanvas.screenGraphics, 164, 20);
            }
            return;
        }
    }

    /**
     * Sets a shape only for landings within 400 of a line: near both lines uses the table, near
     * only a depth line gives 1, near only a side line gives 2, and other landings leave the shape
     * unchanged. It needs checkHit's offsets and zone indices.
     */
    private static void computeLineCallShape(int x, int z) {
        if (x >= colBounds[zoneXLo] - 400 && x <= colBounds[zoneXHi] + 400 && Math.abs(offsetZ) <= 400
                || z >= rowBounds[zoneYLo] - 400 && z <= rowBounds[zoneYHi] + 400 && Math.abs(offsetX) <= 400) {
            int row = -1;
            int column = -1;
            if (Math.abs(offsetZ) <= 400) {
                row = zoneYIdx;
            }
            if (row != -1) {
                if (Math.abs(offsetX) <= 400) {
                    column = zoneXIdx;
                }
                if (column != -1) {
                    // lineCallShapes is indexed by column and then row, and needs both edge
                    // indices.
                    lineCallShape = lineCallShapes[column][row];
                    return;
                }
                // Example: offsetZ 150 with offsetX 900 gives 1.
                lineCallShape = 1;
                return;
            }
            lineCallShape = 2;
        }
    }

    /**
     * Totals one side's points over the match. Earlier sets read all 13 rows, which startMatch
     * zeroes; the current set stops at gameIdx.
     */
    static int sumPoints(boolean sideB) {
        int side = sideB ? 1 : 0;
        int total = 0;
        for (int set = 0; set < setIdx + 1; set++) {
            int games = set == setIdx ? gameIdx + 1 : 13;
            for (int game = 0; game < games; game++) {
                total += pointsTable[(set << 1) * 13 + (game << 1) + side];
            }
        }
        return total;
    }

    static int sumGames(boolean sideB) {
        int side = sideB ? 1 : 0;
        int total = 0;
        for (int set = 0; set < setIdx + 1; set++) {
            total += setGames[set][side];
        }
        return total;
    }

    /**
     * A delay of 0 disables the timer by zeroing idleStart; otherwise the timer starts at the
     * current tick.
     */
    private static void setIdleTimer(int delay, int step) {
        idleStart = delay == 0 ? 0 : tick;
        GameScene.idleDelay = delay;
        GameScene.idleStep = step;
    }

    public static int currentTutorialStep() {
        if (activeTutorial == -1) {
            return -1;
        }
        return tutorialStep;
    }

    /**
     * Leaves the tutorial banner for play; tutorial 1 at step 1 schedules step 2 for 20 ticks
     * after phase 2 begins.
     */
    private static void enterPhase(int next) {
        unfreezeAnimations();
        setIdleState();
        phase = next;
        if (next == 2 && activeTutorial == 1 && currentTutorialStep() == 1) {
            setIdleTimer(20, 2);
        }
    }

    /**
     * Shows a step's banner and pauses play in phase 11.
     */
    private static void enterTutorialStep(int tutorial, int step) {
        setTutorialStep(tutorial, step);
        freezeAnimations();
        phase = 11;
    }

    /**
     * tutorial -1 keeps the current tutorial. Soft keys, timeout and banner style depend on the
     * step: timeout 40 except at steps 3, 5, 6 and 7, and style 1 for steps 2, 3 and 5 or -1 for
     * steps 6 and 7.
     */
    private static void setTutorialStep(int tutorial, int step) {
        if (tutorial == -1) {
            tutorial = GameScene.activeTutorial;
        }
        int timeout = 0;
        if (tutorial == 0) {
            rightSoftKey = 14;
            leftSoftKey = 13;
        } else if (step == 5) {
            rightSoftKey = 15;
            leftSoftKey = 11;
        } else if (step != 6 && step != 7) {
            rightSoftKey = 35;
            leftSoftKey = 11;
            if (step != 3 && step != 5 && step != 6 && step != 7) {
                timeout = 40;
            }
        } else {
            rightSoftKey = 15;
            leftSoftKey = -1;
        }
        int style = 0;
        if (step != 6 && step != 7) {
            if (step == 2 || step == 3 || step == 5) {
                style = 1;
            }
        } else {
            style = -1;
        }
        if (step == 1) {
            lastStep = 0;
        }
        showBanner(GameCanvas.getString(2, noticeIds[tutorial][step]), style, timeout, false, false, true);
        bannerPhase = 0;
        GameScene.activeTutorial = tutorial;
        GameScene.tutorialStep = step;
        setIdleTimer(0, -1);
    }
}
