/*
 * Draws the game's screens and runs a knockout tournament, with all state held in static fields
 * that every method reads and writes directly. The profile screen (31) and the options list (34)
 * are painted from shared tables. playMove stores the player's match score and settles the round's
 * other matches by a weighted random draw. finishRound turns the result into a bank change and
 * moves to screen 26. clampScrollTarget sets that change up, then animateScroll moves the bank and
 * stat values one tick at a time while drawStatsPanel paints them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so the screen, bracket and card helpers share one set of state
 * and need no instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int bottomBarHeight = 1;
    // Also sets midBarGap to half of (stageCount - maxLives)
    private static int totalBarGap = (GameCanvas.midBarGap = GameCanvas.stageCount - GameCanvas.maxLives >> 1) + (GameCanvas.stageCount - GameCanvas.maxLives >> 1);
    private static int[] columnWidths = {50, 30, 30, 63, 50};
    private static int[] buttonFrames = {318, 326};
    private static int[] bannerIds = {319, 328};
    private static int[] frameRangeD = {322, 334};
    private static int[] boundsY = {323, 335};
    private static int[] frameRangeF = {324, 338};

    private static String[] itemNames;

    static byte[] dataBlockD;

    static byte[][] cardStats;

    private static String[] hintTable;

    /**
     * Every paint helper draws through this, so it must be set before any of them runs.
     */
    static Graphics screenGraphics;

    static int[] countTable;

    static int[] pileB;

    private static Sprite backButton;
    private static Sprite bulletSprite;

    private static boolean painting;

    private static TextPainter fontSmall;
    static TextPainter fontBody;
    static TextPainter smallFont;
    static TextPainter fontBody2;
    static TextPainter iconFrames;
    static TextPainter menuFont;
    private static TextPainter arrowMarker;
    static TextPainter banner;
    static TextPainter spriteSheet;
    private static TextPainter dialogLayer;
    public static long startTime;
    static int[] counters;
    static int[] secondaryCounters;

    static int pendingActions;

    static int frameCounter;

    private static int menuState;

    private static InputStream dataStream;

    /**
     * queueScreen keeps its destination screen here while screen 61 is shown.
     */
    private static int stackPointer;

    private static int loadIndex;

    private static int lastScore;

    private static int roundIndex;

    private static int dealCounter;

    /**
     * animateScroll checks it against mask 0x50020 to leave the stats screen.
     */
    static int keyMask;

    private static int currentPoints;

    private static short[][] animFrames;

    private static int cursorX;

    private static int[][] cardVariants;

    private static byte[] backgroundBytes;
    /**
     * Holds the cardVariants row shown on each options row, and its length sets how many rows are
     * drawn.
     */
    private static int[] menuSlots;
    /**
     * When false, queueScreen goes to screen 61 before the requested screen.
     */
    private static boolean hasExtraSlot;

    /**
     * Holds card ids kept in left-to-right order by sortTiles; drawHand uses its length as the
     * card count.
     */
    private static int[] handOrder;

    /**
     * Holds one row of card ids per animIndex, also sorted by x; ids 23 to 27 and 28 are treated
     * specially.
     */
    private static byte[][] actionTable;

    /**
     * Holds ten shorts per card id: offsets 1 and 2 are sprite frames, and offsets 4 and 5 are the
     * x and y positions.
     */
    private static short[] cardInfo;

    private static short[] slotIconData;

    private static int animCycle;

    private static int animIndex;

    private static int animValue;

    static boolean actionTaken;

    private static String playerName;

    static byte difficulty;

    /**
     * Adds up GameData.roundStake from each played match; finishRound passes it to clampVolume and
     * resetSession zeroes it.
     */
    private static int stakeTotal;

    private static int bankroll;

    /**
     * Holds the real stat values. bestScores holds the values on screen, which chase these by 3
     * per tick.
     */
    private static int[] currentStats;

    private static int[] bestScores;

    /**
     * Read as five ascending thresholds, indices 0 to 4, that split stats into tiers.
     */
    private static short[] rangeTableB;

    private static byte[] keys;

    private static TextPainter cursorFont;

    private static Sprite cardIcon;

    /**
     * Holds the amount still to be added to bankroll. bankTarget keeps the amount it started at,
     * so animateScroll's step size stays fixed.
     */
    private static int bankDelta;

    private static int bankTarget;
    private static boolean dirty;

    /**
     * Holds one row per round and one byte per bracket entrant; 0 means not yet decided, 2 marks a
     * drawn winner, and other values are real scores.
     */
    private static byte[][] bracketRows;

    /**
     * Set to 1 after a won match and -1 after a lost one, and reset to 0; computeRoundPayout picks
     * its payout column from this.
     */
    private static int focusIndex;

    private static int selectedSlot;

    private static int[] itemIds;

    private static byte[] mapCells;

    private static byte[][] pairs;

    private static int bestDepth;

    private static int currentStep;

    private static int endLevel;

    private static int perPage;

    private static int currentCardId;
    /**
     * Holds 11 bytes per card id, and the payout values sit at offsets 7 to 10.
     */
    private static byte[] bytePack;

    private static Sprite leftButton;
    private static Sprite rightButton;
    private static Sprite mapSprite;

    private static int selectedItem;

    private static int[] menuItemIds;

    private static int screenId;

    /**
     * Paints the background frame, then every card whose flag is clear, then the card under the
     * cursor last with cardIcon so it sits on top.
     */
    private static void drawHand(int x, int y) {
        cursorFont.drawFrame(screenGraphics, 0, x, y, 0);
        for (int i = 0; i < handOrder.length; i++) {
            int val = indexOfValue(actionTable[animIndex], i);
            if (!isFlagSet(i)) {
                // A non-negative indexOfValue result for card i in the current row picks frame
                // offset 2; otherwise offset 1 is used.
                short sprite = cardInfo[i * 10 + (val >= 0 ? 2 : 1)];
                short x0 = cardInfo[i * 10 + 4];
                short y0 = cardInfo[i * 10 + 5];
                // Only while animIndex is below 5, highlight frame 84 goes under the card whose
                // val minus 23 equals animIndex, e.g. val 25 at animIndex 2.
                if (animIndex < 5 && val >= 23 && val <= 27) {
                    if (val - 23 == animIndex) {
                        banner.drawFrame(screenGraphics, 84, x0 + x, y0 + y, 0);
                    }
                }
                // The cursor card is skipped here because the code below paints it.
                if (val != animValue) {
                    banner.drawFrame(screenGraphics, sprite, x0 + x, y0 + y, 0);
                }
            }
        }
        // The card id at position animValue of the current row gives the cursor's x and y, from
        // offsets 4 and 5.
        short sprite = cardInfo[actionTable[animIndex][animValue] * 10 + 4];
        short y0 = cardInfo[actionTable[animIndex][animValue] * 10 + 5];
        cardIcon.paint(screenGraphics, sprite + x, y0 + y);
        byte k = actionTable[animIndex][animValue];
        // The same highlight test is applied to the cursor card's id, so the highlight is not lost
        // when the cursor is on it.
        if (animIndex < 5 && k >= 23 && k <= 27 && k - 23 == animIndex) {
            banner.drawFrame(screenGraphics, 84, sprite + x, y0 + y, 0);
        }
    }

    // Updates slot icon graphics according to the current difficulty
    private static void updateSlotIcons() {
        // 284 and 285 are offsets 4 and 5 of card 28, so difficulty moves that card. For example,
        // difficulty 1 reads slotIconData[2] and [3].
        cardInfo[284] = slotIconData[difficulty * 2];
        cardInfo[285] = slotIconData[difficulty * 2 + 1];
    }

    // Sorts game tiles by their X position
    private static void sortTiles() {
        for (int i = 0; i < handOrder.length; i++) {
            // Insertion sort on the x at offset 4. The strict comparison keeps cards with equal x
            // in their old order.
            for (int j = i; j > 0 && cardInfo[handOrder[j - 1] * 10 + 4] > cardInfo[handOrder[j] * 10 + 4]; j--) {
                swapElements(handOrder, j, j - 1);
            }
        }
        // Each action row is sorted the same way, so neighbouring indices are also neighbours on
        // screen.
        for (int i = 0; i < actionTable.length; i++) {
            byte[] ab = actionTable[i];
            for (int j = 0; j < ab.length; j++) {
                for (int k = j; k > 0 && cardInfo[ab[k - 1] * 10 + 4] > cardInfo[ab[k] * 10 + 4]; k--) {
                    swapElements(ab, k, k - 1);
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
        int k = -1;
        for (int i = 0; i < actionTable[animIndex].length; i++) {
            if (actionTable[animIndex][i] < 23 && !isFlagSet(actionTable[animIndex][i])) {
                k = i;
                break;
            }
        }
        if (k < 0) {
            for (int j = 0; j < actionTable[animIndex].length; j++) {
                if (actionTable[animIndex][j] == 28) {
                    return j;
                }
            }
            return 0;
        }
        return k;
    }

    // Renders the current screen based on its id
    private static void paintCurrentScreen() {
        if (screenId == 31) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, 128, 128);
            drawMessage(getString(1, 360), 10, 9, null);
            int i = banner.frameHeight(91);
            // The selected entry gets frame 92 and the others get frame 91, with rows starting at
            // y 16 and spaced by frame 91's height plus 1.
            for (int i0 = 0; i0 < menuItemIds.length; i0++) {
                if (i0 == selectedItem) {
                    banner.drawFrame(screenGraphics, 92, 0, 17 - 1 + i0 * (i + 1), 0);
                } else {
                    banner.drawFrame(screenGraphics, 91, 0, 17 - 1 + i0 * (i + 1), 0);
                }
            }
            smallFont.drawString(getString(1, menuItemIds[0]), 30, 17 + (i >> 1), 3);
            smallFont.drawString(getString(1, menuItemIds[1]), 30, 17 + (i >> 1) + 1 + i, 3);
            fillPanelRect(screenGraphics, 397209, 1, 44, 126, 72);
            fillPanelRect(screenGraphics, 6578550, 3, 46, 122, 68);
            int i1 = 0;
            // Seven rows of 9 pixels from y 49. Row 0 shows the player name, and rows 1 to 6 show
            // string 264+i2-1 followed by the value picked below, e.g. row 1 uses string 264.
            for (int i2 = 0; i2 < 7; i2++) {
                fillColorRectAt(screenGraphics, 2631720, 4, 49 + i2 * 9, 120, 8);
                String s = "";
                switch(i2) {
                case 1:
                {
                    // Row 1 shows the bank as bars out of 200, and row 4 joins keys[2] and keys[3]
                    // as "a - b".
                    s = new StringBuffer().append(String.valueOf(calcBars(bankroll))).append("/").append(200).toString();
                    break;
                }
                case 2:
                {
                    s = String.valueOf(keys[0]);
                    break;
                }
                case 3:
                {
                    s = String.valueOf(keys[1]);
                    break;
                }
                case 4:
                {
                    s = new StringBuffer().append(keys[2]).append(" - ").append(keys[3]).toString();
                    break;
                }
                case 5:
                {
                    s = String.valueOf(keys[4]);
                    break;
                }
                case 6:
                {
                    s = String.valueOf(keys[5]);
                    break;
                }
                default:
                    break;
                }
                if (i2 != 0) {
                    smallFont.drawString(screenGraphics, new StringBuffer().append(getString(1, i2 + 264 - 1)).append(" ").append(s).toString(), 6, 49 + i2 * 9 + 1, 0);
                } else {
                    smallFont.drawString(screenGraphics, playerName, 6, 50, 0);
                }
            }
            arrowMarker.drawFrame(screenGraphics, 3, 80, 10, 0);
            drawSprite(bulletSprite, 83, 17);
            backButton.paintWith(dialogLayer, 0, 0);
            return;
        }
        if (screenId == 34) {
            drawTitleMessage(getString(1, 360), 10, -1);
            arrowMarker.drawFrame(screenGraphics, 3, 5, 26, 0);
            drawSprite(bulletSprite, 8, 33);
            backButton.paintWith(dialogLayer, 0, 0);
            drawPanelFrame(45, 25);
            // The selected row gets the highlight fill and the animated arrows at x 61 and 121;
            // the other rows get static frames 47 and 49.
            for (int i3 = 0; i3 < menuSlots.length; i3++) {
                if (selectedItem == i3) {
                    fillColorRectAt(screenGraphics, 7185541, 0, 64 + i3 * 9, 128, 8);
                    leftButton.paintAt(61, 66 + i3 * 9);
                    rightButton.paintAt(121, 66 + i3 * 9);
                } else {
                    fillColorRectAt(screenGraphics, 13187863, 0, 64 + i3 * 9, 128, 8);
                    spriteSheet.drawFrame(screenGraphics, 47, 61, 66 + i3 * 9, 0);
                    spriteSheet.drawFrame(screenGraphics, 49, 121, 66 + i3 * 9, 0);
                }
                int j = menuSlots[i3];
                // The row's colour swatch is the entry of its cardVariants row picked by that
                // slot's backgroundBytes value.
                int ad = cardVariants[j][backgroundBytes[j]];
                fillColorRectAt(screenGraphics, ad, 79, 66 + i3 * 9, 26, 3);
                int aai = menuItemIds[i3];
                // Label 188 is shown as 193 once counters[0] reaches 2.
                if (counters[0] >= 2 && aai == 188) {
                    aai = 193;
                }
                smallFont.drawString(screenGraphics, getString(1, aai), 4, 64 + i3 * 9 + 4, 6);
            }
        } else {
            // Any other screen shows only the first menu item's string, centred.
            drawTitleMessage((String) null, 14, 13);
            String s1 = getString(1, menuItemIds[0]);
            drawCenteredText(s1, -1, 12, -1, -1);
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
        // Three 9-pixel rows at y 28, 38 and 48 hold the name, difficulty and stage lines.
        for (int i = 0; i < 3; i++) {
            fillColorRectAt(screenGraphics, 13187863, 48, 28 + i * 10, 60, 9);
        }
        smallFont.drawString(screenGraphics, playerName, 75, 32, 3);
        smallFont.drawString(screenGraphics, itemNames[difficulty], 52, 42, 6);
        spriteSheet.setPalette(0);
        spriteSheet.drawFrame(screenGraphics, 24 + difficulty, 96, 39, 0);
        smallFont.drawString(screenGraphics, getString(1, 361), 52, 52, 6);
        // The stage number is animIndex+1+52*animCycle, e.g. animIndex 3 in cycle 1 shows 56.
        smallFont.drawString(screenGraphics, String.valueOf(animIndex + 1 + 52 * animCycle), 101, 52, 10);
    }

    /**
     * Returns -1 below rangeTableB[0], tier i+1 for a value in [rangeTableB[i], rangeTableB[i+1]),
     * and 5 at or above rangeTableB[4].
     */
    private static int scoreTier(int progress) {
        if (progress < rangeTableB[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (progress >= rangeTableB[i] && progress < rangeTableB[i + 1]) {
                return i + 1;
            }
        }
        return 5;
    }

    private static int scoreProgress(int progress) {
        if (progress < rangeTableB[0]) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (progress >= rangeTableB[i] && progress < rangeTableB[i + 1]) {
                // Each tier is worth 20, plus a truncated share of the next 20. With thresholds
                // 10, 20, 40 and a progress of 30, the result is 2*20 + 10*20/20 = 50.
                return (i + 1) * 20 + (progress - rangeTableB[i]) * 20 / (rangeTableB[i + 1] - rangeTableB[i]);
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

    // Clamps scroll limits and normalizes profile stats
    private static void clampScrollTarget() {
        // Keeps bankroll+bankDelta between barsToLevel(200) and barsToLevel(1), with
        // barsToLevel(1) as the upper bound.
        if (bankroll + bankDelta > barsToLevel(1)) {
            bankDelta = barsToLevel(1) - bankroll;
        } else if (bankroll + bankDelta < barsToLevel(200)) {
            bankDelta = barsToLevel(200) - bankroll;
        }
        bankTarget = bankDelta;
        // Loops over hintTable.length entries, the same count drawStatsPanel shows.
        for (int i = 0; i < hintTable.length; i++) {
            if (currentStats[i] > rangeTableB[4]) {
                // Caps stats at the highest threshold
                currentStats[i] = rangeTableB[4];
            }
        }
    }

    // Advances scrolling bar and profile animation by one tick
    private static void animateScroll() {
        boolean flag = bankTarget < 0;
        if (bankDelta != 0) {
            int speed;
            // The step is a twentieth of the starting delta. For 250 that is 12 per tick: after 20
            // ticks, 10 is left, and the next test snaps it in.
            if ((speed = bankTarget / 20) == 0) {
                // Ensures movement even for small deltas
                speed = flag ? -1 : 1;
            }
            if (!flag && bankDelta - speed <= 0 || flag && bankDelta - speed >= 0) {
                // Snaps onto the target when close enough
                bankroll += bankDelta;
                bankDelta = 0;
            } else {
                bankroll += speed;
                bankDelta -= speed;
            }
        } else {
            // Only once the bank has settled and every shown stat has caught up does a key in the
            // mask replace the screen with 99.
            boolean flag1 = true;
            for (int i = 0; i < 6; i++) {
                if (bestScores[i] != currentStats[i]) {
                    flag1 = false;
                }
            }
            if (flag1 && (keyMask & 0x50020) != 0) {
                replaceStackTop(99);
            }
        }
        for (int j = 0; j < 6; j++) {
            // Moves the displayed stats toward the current values
            if (bestScores[j] + 3 >= currentStats[j]) {
                bestScores[j] = currentStats[j];
            } else {
                bestScores[j] += 3;
            }
        }
    }

    // Paints the bank bars and the profile stat bars with labels
    private static void drawStatsPanel() {
        // The sub-frame counts of frames 9 and 8 set how many fill steps the bank bar and the stat
        // bars have.
        int maxBar = banner.subFrameCount(9);
        int minWidth = banner.subFrameCount(8);
        // flag stays true only when nothing is still moving, and only then does drawIcons get icon
        // 11.
        boolean flag = true;
        if (bankDelta != 0) {
            flag = false;
        }
        int rowH = banner.frameHeight(69);
        int y = banner.frameHeight(12);
        int i = 0;
        fillColorRectAt(screenGraphics, 0, 0, 0, 128, 128);
        drawTitleMessage(getString(0, 99), -1, -1);
        // i is the current bar count, and lev and minCurBar are the bank values for i and i-1
        // bars.
        int lev = barsToLevel(i = calcBars(bankroll));
        int minCurBar = barsToLevel(i - 1);
        drawFrame(1, 21, 125, 34, -1);
        smallFont.setPalette(0);
        smallFont.drawString(screenGraphics, playerName, 63, 21 + (rowH >> 1), 3);
        drawTileRow(3, rowH + 21 + 2, 121, 7, 1, 3, 7615260);
        int j = rowH + 21 + 2 + 3;
        String s = new StringBuffer().append(getString(0, 101)).append(" ").append(bankDelta).toString();
        smallFont.drawString(screenGraphics, s, 4, j, 6);
        j += 8;
        int k = 0;
        if (i > 1) {
            // Picks the fill step by linear interpolation, e.g. 11 steps, lev 100, minCurBar 200
            // and bankroll 150 give 10*50/100 = 5; this runs only when i is above 1.
            int l1 = (maxBar - 1) * (bankroll - lev) / (minCurBar - lev);
            banner.drawSubFrame(screenGraphics, 9, l1, 4, j - (y >> 1));
        }
        j += 8;
        s = new StringBuffer().append(getString(0, 102)).append(": ").append(i).append("/").append(200).toString();
        smallFont.drawString(screenGraphics, s, 4, j, 6);
        drawFrame(1, 57, 125, 58, -1);
        smallFont.drawString(screenGraphics, playerName, 63, 21 + (rowH >> 1), 3);
        drawTileRow(3, rowH + 57 + 2, 121, 7, 1, 6, 7615260);
        j = rowH + 57 + 3;
        short word0 = 0;
        short word1 = 0;
        int i1 = 0;
        int currentLvl = 0;
        for (int j1 = 0; j1 < hintTable.length; j1++) {
            if (bestScores[j1] != currentStats[j1]) {
                flag = false;
            }
            int tier = scoreTier(bestScores[j1]);
            int progress = scoreProgress(bestScores[j1]);
            // At tier 5, no upper threshold exists, so the bar is skipped and word0 and word1 keep
            // their earlier values.
            if (tier != 5) {
                word0 = rangeTableB[tier - 1];
                word1 = rangeTableB[tier];
            }
            StringBuffer sb = new StringBuffer(hintTable[j1]);
            sb.append(" ").append(" ").append(progress);
            smallFont.drawString(screenGraphics, sb.toString(), 4, j + 2, 6);
            if (tier != 5) {
                // Fill step for the stat's place within its tier, e.g. 11 steps and a value
                // halfway between the thresholds give step 5.
                int k2 = (minWidth - 1) * (bestScores[j1] - word0) / (word1 - word0);
                banner.drawSubFrame(screenGraphics, 8, k2, 69, j + 2 - (y >> 1));
            }
            j += 8;
        }
        drawIcons(-1, (flag ? 11 : -1), true);
    }

    static void endRound(boolean flag) {
        // Passes false for onFadeIn, so the screen is replaced directly rather than going through
        // queueScreen.
        finishRound(flag, false);
    }

    // Settles finished round rewards and switches to screen 26
    private static void finishRound(boolean flag, boolean onFadeIn) {
        byte b;
        // The payout is only computed when the card under the cursor has an id below 23; otherwise
        // bankDelta keeps its value.
        if ((b = actionTable[animIndex][animValue]) < 23) {
            bankDelta = computeRoundPayout();
        }
        clampVolume(stakeTotal);
        advanceAnimation();
        // When flag is false, the current sound stops and sound 0 plays.
        if (!flag) {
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

    // Computes payout for round result
    private static int computeRoundPayout() {
        // A loss (focusIndex -1) uses column 7+currentStep, a win uses column 10, and any other
        // value pays 0. For example, a loss after two wins pays 10*bytePack[id*11+9].
        int i = 7;
        if (focusIndex == -1) {
            i = 7 + currentStep;
        } else if (focusIndex == 1) {
            i += 3;
        } else {
            i = -1;
        }
        if (i != -1) {
            return 10 * bytePack[currentCardId * 11 + i];
        }
        return 0;
    }

    // Draws filled rectangle on the primary screen graphics
    static void fillColorRect(int i, int j, int k, int k1, int l1) {
        // The colour is a packed 0xRRGGBB int set on the shared graphics before filling.
        screenGraphics.setColor(i);
        screenGraphics.fillRect(j, k, k1, l1);
    }

    // Switches to the given screen, going through screen 61 first unless hasExtraSlot is set
    private static void queueScreen(int i) {
        if (!hasExtraSlot) {
            stackPointer = i;
            replaceStackTop(61);
            return;
        }
        replaceStackTop(i);
    }

    private static void paintOptionList(int i, int j, int k, int l) {
        // Row size comes from menuFont frame 22. Rows are stacked from y 12 with a 1-pixel gap,
        // and l of them are drawn.
        int k2 = menuFont.frameWidth(22);
        int k4 = menuFont.frameHeight(22);
        smallFont.setPalette(0);
        int rowY = 12;
        for (int l5 = 0; l5 < l + 0; l5++) {
            String s = getLabel(itemIds[l5], pairs[l5][0], pairs[l5][1]);
            menuFont.drawFrame(screenGraphics, 22, 0, rowY, 0);
            if (s != null) {
                smallFont.drawString(screenGraphics, s.toUpperCase(), 0 + (k2 >> 1), rowY + (k4 >> 1), 3);
            }
            // The cursor's y depends on the slot's place in its pair, or in its group of four when
            // isActiveState is true.
            if (l5 == selectedSlot) {
                // Draws cursor next to currently selected option
                int cursorY = rowY + 8;
                if (!isActiveState()) {
                    if (selectedSlot % 2 == 1) {
                        cursorY += 0 + k4 / 2;
                    } else {
                        cursorY += k4 / 2;
                    }
                } else if (selectedSlot / 2 % 2 == 1) {
                    if (selectedSlot % 2 != 1) {
                        cursorY += k4 + 0;
                    }
                } else if (selectedSlot % 2 == 1) {
                    cursorY--;
                } else {
                    cursorY += k4;
                }
                mapSprite.paintAt(k2 + 0 - 1, cursorY);
            }
            if (isActiveState() && l5 % 2 != 1) {
                rowY += k4 + 1;
            } else {
                rowY += k4 + 1;
            }
        }
        smallFont.setPalette(0);
    }

    // Returns true if any entry of the given bracket row is set
    private static boolean hasMarks(int i) {
        // A round counts as started once any entry is nonzero; playMove uses this to decide the
        // other matches only once per round.
        for (int j = 0; j < bracketRows[i].length; j++) {
            if (bracketRows[i][j] != 0) {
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
        currentStep = 0;
        dirty = false;
        focusIndex = 0;
        stakeTotal = 0;
    }

    // Records the player's match result and decides the other matches of the round
    static void playMove(int myScore, int opponentScore) {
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
                int currentWeight = 0 + computeScore(itemIds[first], pairs[first][0] != -1);
                int opponentBonus = 0 + computeScore(itemIds[second], pairs[second][0] != -1);
                if (isActiveState()) {
                    currentWeight += computeScore(itemIds[first + 1], pairs[first + 1][0] != -1);
                    opponentBonus += computeScore(itemIds[second + 1], pairs[second + 1][0] != -1);
                }
                // Picks a winner at random, weighted by both sides' scores
                if (randomRange(0, currentWeight + opponentBonus) < currentWeight) {
                    bracketRows[row][k] = 2;
                } else {
                    bracketRows[row][k + 1] = 2;
                }
            }
        }
        int idx = ownSlotIndex(currentRound);
        bracketRows[currentRound][idx] = (byte) myScore;
        bracketRows[currentRound][pairedIndex(idx)] = (byte) opponentScore;
        if (myScore > opponentScore) {
            focusIndex = 1;
            currentStep++;
            int j = getCurrentRound();
            int i1 = 3 - getBaseRound();
            // Reaching round 3-getBaseRound while still under endLevel starts a new bracket.
            // loadSlot must run before selectedSlot is reassigned, since it uses the old index.
            if (currentStep < endLevel && j == i1) {
                loadSlot(countTable, selectedSlot);
                if (isActiveState()) {
                    loadSlot(pileB, pairedIndex(selectedSlot));
                }
                initSlots();
                // The player's new entrant position is drawn at random within the bracket size for
                // the base round.
                selectedSlot = randomRange(0, sizeForLevel(getBaseRound()) - 1);
                saveSlot(countTable, selectedSlot);
                if (isActiveState()) {
                    saveSlot(pileB, pairedIndex(selectedSlot));
                }
                bestDepth++;
                assignSlots(sizeForLevel(getBaseRound()), -1, -1);
                if (actionTaken) {
                    refreshHand();
                }
            }
        } else {
            focusIndex = -1;
        }
        // With actionTaken, goals for and against and the GameData round stats add to keys, and
        // records 3 and 4 are synced; otherwise record 6 is synced instead.
        if (actionTaken) {
            keys[2] += myScore;
            keys[3] += opponentScore;
            keys[4] += GameData.roundStats[2][0] + GameData.roundStats[6][0];
            keys[5] += GameData.roundStats[9][0];
            stakeTotal += GameData.roundStake;
            syncRecord(true, 3);
            syncRecord(true, 4);
            resetRecord(5);
            return;
        }
        syncRecord(true, 6);
        resetRecord(7);
    }

    // Starts a new session; endLevel bounds the number of rounds won
    private static void startGame(int i) {
        endLevel = i;
        currentStep = 0;
        bestDepth = 0;
        // -1 marks no entrant chosen until a later step assigns one.
        selectedSlot = -1;
        // Two per page when isActiveState is true, otherwise three.
        perPage = isActiveState() ? 2 : 3;
        for (int j = 0; j < mapCells.length; j++) {
            mapCells[j] = 0;
        }
        initSlots();
    }

}
