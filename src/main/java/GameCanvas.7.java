/*
 * Draws and times the heads-up overlays of a 128-pixel game screen: a speed readout that rolls its
 * digits up to a target value and then fades, a two-row score summary, up to eight floating text
 * messages, a burst of line particles, and sprite frames assembled from part palettes. Timer
 * events enter through handleTimerEvent, which arms either the speed roll-up or the summary;
 * updateTimer then advances both once per tick against GameData.gameTime, and drawSummaryPanels
 * and drawTimerDisplay render whatever is still visible. All state lives in static fields shared
 * between these calls, so arrays such as digits, messageData, particles and partRanges must be
 * allocated before the methods that index them run. Particles follow a start, draw-per-frame,
 * auto-stop cycle, and their motion uses 8.8 fixed-point values and an interpolated sine table.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int optionCount = 5;
    private static int retryCount = 3;
    private static int speedFactor = 1;
    private static int tickCounter;
    private static int[] widths = {50, 30, 30, 63, 50};
    private static int[] heights = {54, 45, 15, 15, 55};
    private static int[] firstFrames = {318, 326};
    private static int[] secondFrames = {319, 328};
    private static int[] thirdFrames = {321, 332};
    private static int[] fourthFrames = {322, 334};
    static byte[] levelData;
    static byte[][] levelTables;
    static byte[][] stageTables;
    static byte[] stageData;
    private static byte[][] extraTables;
    private static byte[] stepOrder = {2, 6, 3, 5, 4};
    static Graphics graphics;
    static int[] colorTable;
    private static Sprite sprite;
    public static boolean running;
    static TextPainter titleFont;
    static TextPainter smallFont;
    private static TextPainter largeFont;
    static TextPainter menuFont;
    static TextPainter iconFont;
    static TextPainter timerTiles;
    public static long startTime;
    static PlayerData playerData;
    static int[] progress;
    static int[] optionChoices;
    private static String[][] optionLabels;
    static int pendingActions;
    private static Object[] resources;
    private static final Random random;
    static int tickCount;
    private static int[] commandIds;
    private static int commandIndex;
    static int pageIndex;
    private static int[] slotOrder;
    static String[][] textTable;
    private static int summaryStart;
    private static int summaryDuration;
    private static boolean summaryVisible;
    private static int summaryFade;
    private static boolean countingUp;
    private static int countdownPhase;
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
     * GameData origin.
     */
    private static int[][] messageData;
    private static int mode;
    static TextPainter frameSource;
    static TextPainter[] partSources;
    private static byte[] bonusParts;
    private static byte[] overlayParts;
    /**
     * For each of the seven sprite parts, entry 0 is the destination offset in the frame image and
     * entry 1 is the number of ints copied there.
     */
    private static int[][] partRanges;
    private static int[] defaultSlots;
    private static int[] overlaySlots;
    private static int[] dotStartX;
    private static int[] dotStartY;
    private static int[] dotEndY;
    private static int[] dotEndX;
    private static byte[] dotColors;
    static boolean dotsReady;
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
    private static boolean recordSynced;
    private static byte[][] animationFrames;
    private static int animationLoops;
    private static int animationFrame;
    private static int playableIndex;
    static boolean customLook;
    private static byte volume;
    private static byte[] flags;
    private static int cardId;
    static int styleId;
    private static int menuTicks;
    private static byte[] levels;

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
                startCountdown(value);
                return;

            case 1:
                summaryStart = GameData.gameTime;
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
        if (GameData.screenId != 1) {
            updateCountdown();
        }
        if (summaryVisible) {
            int k = summaryStart + summaryDuration;
            if (GameData.gameTime > k) {
                // Past the hold time the summary fades by 15 per tick: 3 ticks late it is at 55,
                // and on the 7th tick the value reaches -5 and the panel is hidden.
                summaryFade = 100 - (GameData.gameTime - k) * (5 * 3);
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
            drawTimerDisplay(GameData.currentPlayer.canAct && (GameData.currentPlayer.phase == 0));
        }

        // The summary is suppressed while an action is pending, and on screen 5 whenever the other
        // player has the turn.
        if (summaryVisible && GameData.pendingAction == -1 && !(GameData.screenId == 5 && GameData.currentPlayer == GameData.otherPlayer)) {
            String current;
            String enemy;
            if (GameData.compactLabels) {
                String s1 = getString(0, 23) + " ";
                current = s1 + getString(0, 21);
                enemy = s1 + getString(0, 20);
            } else {
                current = GameData.mainPlayer.describe();
                enemy = GameData.otherPlayer.describe();
            }

            int values[] = new int[GameData.slotCount];
            int valuesEnemy[] = new int[GameData.slotCount];
            for (int i = 0; i < GameData.slotCount; i++) {
                if (GameData.slotValues[i][0] != 0 || GameData.slotValues[i][1] != 0) {
                    values[i] = GameData.slotValues[i][0];
                    valuesEnemy[i] = GameData.slotValues[i][1];
                }
            }

            // Each level holds 13 stages of two bytes, this side first and the other second, so
            // the pair starts at level * 26 + stage * 2.
            byte mine = GameData.cellData[GameData.level * 2 * 13 + GameData.stage * 2];
            byte theirs = GameData.cellData[GameData.level * 2 * 13 + GameData.stage * 2 + 1];
            String myText;
            String theirText;
            if (!GameData.useNumbers()) {
                // Both texts default to name 3; values below 4 map straight to display names,
                // otherwise the larger value gets string 70 and the smaller keeps name 3, so with
                // 5 against 2 only this side reads string 70, and a tie leaves both at name 3.
                theirText = myText = GameData.displayNames[3];
                if (mine < 4 && theirs < 4) {
                    myText = GameData.displayNames[mine];
                    theirText = GameData.displayNames[theirs];
                } else {
                    String s2 = getString(2, 70);
                    if (mine > theirs) {
                        myText = s2;
                    } else if (mine < theirs) {
                        theirText = s2;
                    }
                }
            } else {
                myText = Integer.toString(mine);
                theirText = Integer.toString(theirs);
            }

            // The rows sit 12 pixels apart at y = 2 and y = 14, and the home marker goes on
            // whichever row belongs to the current player's home side.
            drawInfoPanel(current, values, myText, GameData.currentPlayer.isHome, top);

            top += 12;

            drawInfoPanel(enemy, valuesEnemy, theirText, !GameData.currentPlayer.isHome, top);
        }
    }

    /**
     * Lays out one row left to right: a 70-wide name box at x = 2, then a 1-pixel gap and a
     * 10-wide box per value starting at x = 73, then an 18-wide white box for text; with three
     * values the boxes start at 73, 84 and 95, and the white box at 106.
     */
    private static void drawInfoPanel(String name, int[] values, String text, boolean bar, int top) {
        smallFont.setColorIndex(0);
        fillColorRectAt(graphics, 0, 2, top, 70, 11);
        int left = 2;
        if (bar) {
            GameData.frameBar.drawBar(62, left + 5, top + 5, 0);
        }
        left += 10;
        if (name == null) {
            // A missing name is drawn as a dash, so toUpperCase is never called on null.
            name = "-";
        }
        smallFont.drawString(graphics, name.toUpperCase(), left, top + 5, 6);
        left = 72;
        for (int i = 0; i < values.length; i++) {
            left += 1;
            fillColorRectAt(graphics, 0, left, top, 10, 11);
            smallFont.drawString(graphics, String.valueOf(values[i]), left + 5, top + 5, 3);
            left += 10;
        }
        left += 1;
        fillColorRectAt(graphics, 0xffffff, left, top, 19 - 1, 11);
        smallFont.setColorIndex(7);
        smallFont.drawString(graphics, text, left + 9, top + 5, 3);
        // The colour index is put back to 0 so later callers of the shared smallFont get the
        // default colour.
        smallFont.setColorIndex(0);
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
    static void updateCountdown() {
        if (!speedVisible) {
            return;
        }
        if (countingUp) {
            switch (countdownPhase) {
                case 1:
                    countdownPhase = 2;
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
                            countdownPhase = 3;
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
                            countdownPhase = 4;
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
                            if (GameData.currentPlayer == GameData.mainPlayer) {
                                if (displayedSpeed < 120) {
                                    ScoreBoard.submitScore(7, displayedSpeed);
                                } else {
                                    ScoreBoard.submitScore(6, displayedSpeed);
                                }
                                ScoreBoard.submitScore(5, displayedSpeed);
                                ScoreBoard.saveScore(4, displayedSpeed);
                                ScoreBoard.commitRecord();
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
        int l = speedShownAt + speedDuration;
        if (GameData.gameTime > l) {
            speedFade = 100 - (GameData.gameTime - l) * 5;
            if (speedFade <= 0) {
                speedVisible = false;
            }
        }
    }

    static void drawTimerDisplay(boolean top) {
        int scoreText = displayedSpeed;
        if (!speedVisible) {
            return;
        }
        int sliderLeft = timerTiles.frameWidth(2);
        int sliderTop = timerTiles.frameHeight(2);
        int panelHeight = timerTiles.frameHeight(3);
        // By default the panel sits against the right edge with a 10-pixel margin; the top flag
        // moves it to x = 10, always at y = 98.
        int left = 128 - 10 - sliderLeft;
        if (top) {
            left = 10;
        }
        int timerY = 98;
        timerTiles.drawTile(graphics, 2, left, timerY, 0);
        timerTiles.drawTile(graphics, 3, left, timerY, 0);
        smallFont.setColorIndex(0);
        smallFont.drawString(graphics, getString(0, 97).toUpperCase(), left + sliderLeft / 2, timerY + sliderTop / 2, 3);
        smallFont.setColorIndex(4);
        // The unit label comes from the same option 4 choice that startCountdown uses to pick the
        // conversion, so the number and its unit always agree.
        String level = optionLabels[4][optionChoices[4]];
        String text = scoreText + " " + level;
        smallFont.drawString(graphics, text, left + sliderLeft / 2, timerY + sliderTop + panelHeight / 2 - 3, 3);
        smallFont.setColorIndex(0);
    }

    static void startCountdown(int delay) {
        speedShownAt = GameData.gameTime;
        speedVisible = true;
        speedFade = -1;
        speedDuration = delay;
        int speed = Entity.scaleValue(GameData.entity.valueA, GameData.entity.valueB, ((Entity) GameData.entity).rangeValue, 12);
        // Raw values up to 55555 are raised by half; for example 40000 becomes 60000, which
        // converts to 60000 * 36 / 10000 = 216 km/h, or 216 * 1000 / 1609 = 134 mph.
        if (speed <= 55555) {
            speed = speed * 3 / 2;
        }
        int kph;
        // Option 4 selects the unit: 0 shows miles per hour, otherwise kilometres per hour.
        kph = optionChoices[4] == 0 ? ((speed * 36 / 10000) * 1000 / 1609) : (speed * 36 / 10000);
        int max = optionChoices[4] == 0 ? 154 : 249;
        int minTop = optionChoices[4] == 0 ? 149 : 240;
        int minBottom = optionChoices[4] == 0 ? 145 : 234;
        // A main-player throw with the record synced and the bonus ready is replaced by a random
        // value from minTop upward (149 to 154 mph, or 240 to 249 km/h); every other throw is
        // capped at minBottom, which keeps it below that band.
        if (GameData.currentPlayer == GameData.mainPlayer && recordSynced && GameData.mainPlayer.canUseBonus && GameData.mainPlayer.isReady) {
            kph = minTop + randomRange(0, max - minTop);
        } else {
            if (kph > minBottom) {
                kph = minBottom;
            }
        }
        targetSpeed = kph;
        // The digits and displayed value are reset and phase 1 is set, so the next updateCountdown
        // begins the roll-up from zero.
        displayedSpeed = 0;
        countingUp = true;
        countdownPhase = 1;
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
        int j = GameData.gameTime;
        boolean flag = true;
        for (int k = 0; k < 8; k++) {
            int l = messageData[k][3];
            int i1 = messageData[k][2];
            if (messageTexts[k] != null) {
                if ((j - l) < i1 && (j - l) >= 0) {
                    int j1 = messageData[k][0] - GameData.originX;
                    int k1 = messageData[k][1] - GameData.originY;
                    messageFonts[k].setText(messageTexts[k]);
                    // During the first two ticks the position is clamped so the text stays inside
                    // the 128-pixel screen, half a glyph in from the sides and at least one glyph
                    // down from the top, and the clamped value is stored back in world
                    // coordinates.
                    if ((j - l) <= 1) {
                        j1 = Math.min(Math.max(TextPainter.glyphWidth / 2, j1), 128 - TextPainter.glyphWidth / 2);
                        messageData[k][0] = j1 + GameData.originX;
                        k1 = Math.min(Math.max(TextPainter.glyphHeight, k1), 128);
                        messageData[k][1] = k1 + GameData.originY;
                    }
                    messageFonts[k].setColorIndex(messageData[k][4]);
                    messageFonts[k].drawString(graphics, messageTexts[k], j1 - TextPainter.glyphWidth / 2, k1 - TextPainter.glyphHeight, 0);
                    // The stored y drops by one per drawn frame, so messages drift upward.
                    messageData[k][1]--;
                    flag = false;
                } else if ((j - l) >= 0) {
                    messageTexts[k] = null;
                    messageFonts[k] = null;
                }
            }
        }
        return flag;
    }

    /**
     * Takes the first slot that is empty or whose duration has run out; the start time is gameTime
     * plus delay, so a positive delay holds the message back.
     */
    static void addMessage(String s, TextPainter text, int color, int x, int y, int duration, int delay) {
        int k = -1;
        for (int j = 0; j < 8; j++) {
            int l = messageData[j][3];
            int length = messageData[j][2];
            int now = tickCount;
            if (messageTexts[j] != null && now - l <= length) {
                continue;
            }
            k = j;
            break;
        }

        messageTexts[k] = s;
        messageFonts[k] = text;
        messageData[k][0] = x;
        messageData[k][1] = y;
        messageData[k][2] = duration;
        messageData[k][3] = (GameData.gameTime + delay);
        messageData[k][4] = color;
    }

    /**
     * Command 40 needs screen 2 with no open menu, or screen 5, together with last key 39, no
     * pending actions and a second key other than 17; command 44 needs zero lives left; any other
     * command is refused.
     */
    private static boolean canStartCommand() {
        if (commandIds[commandIndex] == 40) {
            if ((GameData.screenId == 2 && GameData.menuData == null || GameData.screenId == 5) && GameData.lastKey == 39 && pendingActions == 0 && GameData.lastKey2 != 17) {
                return true;
            }
            return false;
        }
        if (commandIds[commandIndex] == 44) {
            if (PlayerData.livesLeft == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void setMode(int mode1) {
        mode = mode1;
        switch (mode1) {
            case 0:
                if (canStartCommand()) {

                    rememberSound();
                    pageIndex = 0;
                    createSprites();

                    // Command 44 pushes state 25 without refreshing the stats table; otherwise
                    // state 28 or 20 is chosen by customLook and the table is refreshed, and value
                    // 42 is pushed after each of these paths.
                    if (commandIds[commandIndex] == 44) {
                        pushState(25);
                    } else if (customLook) {
                        pushState(28);
                        updateStatsTable();
                    } else {
                        pushState(20);
                        updateStatsTable();
                    }
                    pushValue(42);
                    menuTicks = 0;
                    return;
                }
                break;

            case 1:
                // The screen is cleared first; the main player's five stats are then copied into
                // levels before state 100 is pushed, and nothing is pushed when there is no main
                // player.
                fillColorRectAt(graphics, 0, 0, 0, 128, 128);
                createSprites();
                if (GameData.mainPlayer != null) {
                    levels[0] = (byte) GameData.mainPlayer.statA;
                    levels[1] = (byte) GameData.mainPlayer.statB;
                    levels[2] = (byte) GameData.mainPlayer.statC;
                    levels[3] = (byte) GameData.mainPlayer.statD;
                    levels[4] = (byte) GameData.mainPlayer.statE;

                    pushState(100);
                    pushValue(42);
                }
                break;

            default:
                break;
        }
    }

    private static int[] buildSpriteImage(int[] image, byte[] values) {
        return composeSpriteImage(image, values, defaultSlots);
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
                int k = partRanges[j][0];
                int l = partRanges[j][1];
                System.arraycopy(partSources[j].renderFrame(values[j]), 0, result, k, l);
            }
        }

        return result;
    }

    static int[] buildFrameImage(int frame) {
        int image[] = new int[24 + 10];
        // Frame 11, or frame 21 once progress[0] is 2 or more, is built from the bonus parts when
        // customLook is set; any other frame is copied whole from frameSource and must fit in 34
        // ints.
        if (frame == (progress[0] >= 2 ? 20 : 10) + 1 && customLook) {
            buildSpriteImage(image, bonusParts);
        } else {
            int v[] = frameSource.renderFrame(frame);
            System.arraycopy(v, 0, image, 0, v.length);
        }
        // Card 2 with style 6 or 7 draws the overlay parts over the frame in place.
        if (cardId == 2 && (styleId == 6 || styleId == 7)) {
            composeSpriteImage(image, overlayParts, overlaySlots);
        }
        return image;
    }

    private static void syncRecordOnce() {
        // The flag makes the sync happen once per run, and it is also one of the conditions that
        // allow the bonus speed band in startCountdown.
        if (!recordSynced) {
            recordSynced = true;
            syncRecord(true, 15);
        }
    }

    static boolean shouldOfferHint() {
        // Never offered on level 0 or after the hint has been shown; otherwise randomRange(0, 6)
        // must return 0.
        if (GameData.level < 1 || hintShown) {
            return false;
        }
        return (randomRange(0, 6) < 1);
    }

    static boolean shouldShowDots() {
        if (GameData.level < 1 || dotsReady) {
            return false;
        }
        return (randomRange(0, 10) < 1);
    }

    static void initParticleData() {
        for (int j = 0; j < 16; j++) {
            // Random percentages are scaled to the 128-pixel screen; a draw of 50 gives 6400 / 100
            // = 64, the centre.
            dotStartX[j] = (randomRange(0, 100) << 7) / 100;
            dotStartY[j] = (randomRange(0, 100) << 7) / 100;
            dotEndX[j] = (randomRange(0, 100) << 7) / 100;
            dotEndY[j] = (randomRange(0, 100) << 7) / 100;
            dotColors[j] = (byte) randomRange(0, 6);
        }
        dotsReady = true;
    }

    /**
     * Multiplies both components by i in 8.8 fixed point through a long product, so 1920 times 128
     * gives 960.
     */
    private static void scaleVector(int i, int avector[], int avector1[]) {
        avector1[0] = (int) ((long) i * avector[0] >> 8);
        avector1[1] = (int) ((long) i * avector[1] >> 8);
    }

    // Fills avector with the unit direction (scaled by 128) for the given angle in degrees.
    private static void computeDirection(int i, int i1, int avector[]) {
        // The cosine comes from sin(90 - angle); each sine value is shifted down by 8 before
        // scaling, so the result size depends on the scale of sineTable.
        avector[0] = (int) ((long) 128 * (sinDegrees(90 - i1) >> 8) >> 8);
        avector[1] = (int) ((long) 128 * (sinDegrees(i1) >> 8) >> 8);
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
            int k = j * 360 / 30 + randomBetween(-30, 30);
            if (k == 90 || k == 270) {
                k += 4;
            }
            int j1 = 7680 + randomBetween(-1280, 1280);
            int ass[] = particles[j];
            for (int k2 = 0; k2 < ass.length; k2++) {
                ass[k2] = 0;
            }
            int dir[] = new int[2];
            computeDirection(128, k, dir);
            int aj3[] = new int[2];
            scaleVector(j1 >> 2, dir, aj3);
            // The end point lies a quarter of the distance j1 out from the origin; the start lies
            // twice j1 out, and the velocity points back toward the origin, so if a direction
            // component is 128 and j1 is 7680, the start is 30 pixels out and the speed is 10
            // pixels per tick.
            ass[14] = (particleOrigin[0] << 8) + aj3[0];
            ass[15] = (particleOrigin[1] << 8) + aj3[1];

            int dir2[] = new int[2];
            computeDirection(128, k, dir2);
            int aE[] = new int[2];
            scaleVector(j1 << 1, dir2, aE);
            ass[5] = (particleOrigin[0] << 8) + aE[0];
            ass[6] = (particleOrigin[1] << 8) + aE[1];
            int av4[] = new int[2];
            scaleVector(-(5120 + randomBetween(-256, 256)), dir2, av4);
            ass[7] = av4[0];
            ass[8] = av4[1];
            int tail = 40 + randomBetween(-20, 20);
            // The line tail runs about 20 to 60 direction units back along the direction, shifted
            // from fixed point; a tail of 40 on a component of 128 gives 20 pixels.
            av4[0] = tail * dir2[0];
            av4[1] = tail * dir2[1];
            ass[1] = 0;
            ass[2] = 0;
            ass[3] = av4[0] >> 8;
            ass[4] = av4[1] >> 8;
            ass[11] = 0;
            // Lifetime is 10 to 70 ticks; acceleration entries 9 and 10 remain zero from the
            // clearing loop.
            ass[12] = 40 + randomBetween(-30, 30);
            ass[13] = 0xffffff;
            ass[0] = 1;
            liveParticles++;
        }
    }

    public static void drawParticles(Graphics target) {
        if (!particlesActive) {
            return;
        }
        for (int l = 0; l < 30; l++) {
            if (particles[l][0] == 1) {
                int ai[] = particles[l];
                // Each live particle ages by one per call and is retired once it outlives its
                // lifetime; otherwise it moves by its velocity and its velocity by its
                // acceleration while the position test holds, and is retired when it fails.
                ai[11]++;
                if (ai[11] > ai[12]) {
                    ai[0] = 0;
                    liveParticles--;
                } else if (ai[5] >= ai[14] && ai[5] <= ai[14] && ai[6] <= ai[15] && ai[6] <= ai[15]) {
                    ai[5] += ai[7];
                    ai[6] += ai[8];
                    ai[7] += ai[9];
                    ai[8] += ai[10];
                } else {
                    ai[0] = 0;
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
        graphics.setClip(0, 0, 128, 128);
        for (int k = 0; k < 30; k++) {
            if (particles[k][0] == 1) {
                int ai1[] = particles[k];
                target.setColor(ai1[13]);
                // Positions are stored with 8 fractional bits, so shifting right by 8 gives
                // pixels, and each particle is drawn as a line between its two offsets from that
                // point.
                int l1 = ai1[5] >> 8;
                int k1 = ai1[6] >> 8;
                target.drawLine(l1 + ai1[1], k1 + ai1[2], l1 + ai1[3], k1 + ai1[4]);
            }
        }
    }

    /**
     * The coordinates are copied into a new array, so later changes to the caller's array do not
     * move the particles.
     */
    public static void setOrigin(int[] origin) {
        int ai[] = new int[2];
        particleOrigin = ai;
        ai[0] = origin[0];
        ai[1] = origin[1];
    }

    private static int sinDegrees(int i) {
        int j;
        // Java's % keeps the sign, so negatives are moved into 0 to 359; -30 becomes 330 and is
        // read as -sinTableLookup(30).
        if ((j = i % 360) < 0) {
            j += 360;
        }
        if (j <= 90) {
            return sinTableLookup(j);
        } else if (j <= 180) {
            return sinTableLookup(180 - j);
        } else if (j <= 270) {
            return -sinTableLookup(j - 180);
        } else {

            return -sinTableLookup(360 - j);
        }
    }

    // Linear interpolation in a sine table sampled every 6 degrees.
    private static int sinTableLookup(int i) {
        // 90 is handled separately because the general path would read entry 16.
        if (i == 90) {
            return sineTable[15];
        }
        // For 45 degrees the index is 7 and the remainder 3, so the result is entry 7 plus half
        // the gap to entry 8.
        int j = i / 6;
        int k = i % 6;
        int j_ = sineTable[j + 1] - sineTable[j];
        int k_ = sineTable[j];
        return
                k_ +
                        k * j_ / 6;
    }

    static boolean canShowExtras() {
        // Requires connection state 0 and online play; then the extras show when the custom look
        // is off and the style is not 6, or for card 3 or card 4.
        if (GameData.connState == 0 && !GameData.offline) {
            if (!customLook && styleId != 6 || cardId == 3 || cardId == 4) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void advanceAnimation() {
        // Past the last frame the animation wraps to 0, counts a completed loop and clears all
        // flags, so flags apply to one pass only.
        if (++animationFrame > (animationFrames.length - 1)) {
            animationFrame = 0;
            ++animationLoops;
            clearFlags();
        }
        playableIndex = findFirstPlayableIndex();
    }

    private static void clearFlags() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
    }

    private static boolean isFlagSet(int i) {
        // Index 0 and out-of-range indexes report false rather than throwing.
        if (i <= 0 || i >= flags.length) {
            return false;
        }
        return flags[i] == 1;
    }

    static int identity(int i) {
        return i;
    }

    static void clampVolume(int i) {
        // Clamps the stored volume into 0 to 100.
        if (volume < 0) {
            volume = 0;
            return;
        }
        if (volume > 100) {
            volume = 100;
        }
    }
}
