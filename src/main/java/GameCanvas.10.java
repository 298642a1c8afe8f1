/*
 * Draws a tournament bracket and runs the menu-screen navigation for a MIDP game canvas, keeping
 * all state in static fields. The bracket uses bracketRows (three score rows of 8, 4 and 2
 * entries) together with the per-entrant itemIds and pairs arrays. initSlots sets these entries to
 * -1, and assignSlots then fills only the -1 entries. The round helpers derive which rows are in
 * play from currentStep, perPage and endLevel, and drawBracket and bracketShift read them. Menus
 * map a page id to an item array through getMenuItems; setScreen2 shows a page, and
 * pushState/popState keep a bounded history of screen, selection and scroll.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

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
            // the entry at the player's shifted slot, the joint point is stored in blinkFlags for
            // later use.
            int currentRound = getCurrentRound();
            int shift = bracketShift(round);
            boolean winnerLeft = currentRound - 1 == round
                    && i == shift && color1 == winColor;
            boolean winnerRight = currentRound - 1 == round
                    && i + 1 == shift && color2 == winColor;

            if (winnerLeft || winnerRight) {
                blinkFlags[0] = startX + width;
                blinkFlags[1] = yMid;
            }

            // The current round's horizontals are redrawn in winColor growing from startX by
            // drawnLength pixels. Once they reach the full width they stay fully drawn and dirty
            // is raised.
            if (round == currentRound) {
                screenGraphics.setColor(winColor);
                if (drawnLength >= width) {
                    screenGraphics.drawLine(startX, y2, x, y2);
                    screenGraphics.drawLine(startX, y1, x, y1);
                    dirty = true;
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

    private static int[] columnWidths = {50, 30, 30, 63, 50};
    private static int[] columnHeights = {54, 45, 15, 15, 55};
    /**
     * The two-element arrays from here down to frameRangeF are returned by getMenuItems as the
     * item lists of pages 13 to 19.
     */
    private static int[] buttonFrames = {318, 326};
    private static int[] bannerIds = {319, 328};
    private static int[] slotsC = {320, 330};
    private static int[] buttonIds = {321, 332};
    private static int[] frameRangeD = {322, 334};
    private static int[] boundsY = {323, 335};
    private static int[] frameRangeF = {324, 338};
    private static int[] levelIndices = {0, 4, 5, 6};
    private static String[] itemNames;
    private static String[] menuTable2;
    private static String[] namePartsB;
    static byte[][] dataArrays;
    static byte[][] dataArraysB;
    static Graphics screenGraphics;
    static TextPainter fontRegular;
    private static TextPainter fontSmall;
    static TextPainter fontBody;
    static TextPainter smallFont;
    private static TextPainter fontMono;
    static TextPainter menuFont;
    private static TextPainter titleFont;
    static TextPainter spriteSheet;
    private static long nowTime;
    static int[] counters;
    static int[] flags;
    static int colorMode;
    private static int[] commandStack;
    private static int frameIndex;
    private static short[][] animFrames;
    private static int cursorY;
    private static int cursorX;
    private static int cursorMode;
    static boolean actionTaken;
    /**
     * Index 0 holds x and index 1 holds y of the joint that drawBracket records for the entry that
     * has just advanced.
     */
    private static int[] blinkFlags;
    /**
     * Set by drawBracket once the current round's lines have grown to full width.
     */
    private static boolean dirty;
    /**
     * Pixel length of the current round's growing lines. drawBracket increments it on every call,
     * including recursive ones.
     */
    private static int drawnLength;
    private static byte[][] bracketRows;
    private static int selectedSlot;
    private static int[] itemIds;
    private static byte[] mapCells;
    private static byte[][] pairs;
    private static int bestDepth;
    private static int currentStep;
    private static int endLevel;
    private static int perPage;
    private static int cursorDir;
    private static int[] page0Items;
    private static int[] page1ItemsAlt;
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
    private static int selectedItem;
    private static int scrollIndex;
    private static int[] menuItemIds;
    private static int screenId;
    private static int historyDepth;
    /**
     * historyX stores screen ids and historyY the selected item. Together with savedScrollY they
     * form a parallel stack indexed by historyDepth.
     */
    private static int[] historyX;
    private static int[] historyY;
    private static int[] savedScrollY;
    private static boolean menuChanged;
    static int difficulty2;
    private static int actionTimer;
    private static int chosenCount;
    private static int[] chosenSlots;
    private static int hueMin;
    private static int hueMax;
    private static int hueStep;

    private static int bracketShift(int round) {
        // The shift amount is everything right of >>, because + and - bind tighter. With
        // selectedSlot 5, first row 0, round 1 and no active state, the result is 5 >> 1 = 2, the
        // player's position in round 1.
        return selectedSlot >> round - (3 - getBaseRound())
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
        return 3 - getBaseRound() + (currentStep % perPage);
    }

    private static int getBaseRound() {
        // Full pages use perPage rounds, and the final partial page uses the remainder. With
        // perPage 3 and endLevel 7, steps 0 to 5 return 3, so play starts at row 0. Step 6 returns
        // 1, so play starts at row 2.
        int R = (currentStep / perPage < endLevel / perPage) ? perPage
                : (endLevel % perPage);
        return R;
    }

    private static int sizeForLevel(int level) {
        // With level 2 this gives 4 entries, or 8 when the active state adds one to the exponent.
        return 1 << (level + (isActiveState() ? 1 : 0));
    }

    private static void loadSlot(int[] v, int n) {
        // Copies an entrant's id and name pair into v[0..2]. v must have at least three elements.
        v[0] = itemIds[n];
        v[1] = pairs[n][0];
        v[2] = pairs[n][1];
    }

    private static void saveSlot(int[] v, int n) {
        // Stores back narrowed to byte, so values outside -128..127 wrap around.
        itemIds[n] = (byte) v[0];
        pairs[n][0] = (byte) v[1];
        pairs[n][1] = (byte) v[2];
    }

    private static void initSlots() {
        bracketRows = new byte[3][];
        bracketRows[0] = new byte[8];
        bracketRows[1] = new byte[4];
        bracketRows[2] = new byte[2];
        // Resets every entrant to -1, the marker assignSlots treats as unassigned. itemIds and
        // pairs must already exist with matching lengths.
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
            pairs[i][0] = -1;
            pairs[i][1] = -1;
        }
    }

    private static void finishGame(boolean escaped) {
        // Only an escaped finish touches the records. counters[0] is clamped to 2 or 0 on the path
        // where no action was taken. pushValue(57) runs in every case.
        if (escaped) {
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

    private static void assignSlots(int preset, int locked, int phase) {
        // The player's slot is chosen only once. Later calls keep selectedSlot and its item, so
        // repeated calls fill only the remaining -1 entries.
        if (selectedSlot == -1) {
            selectedSlot = randomRange(0, preset - 1);
            if (locked == -1) {
                locked = randomRange(counters[0] >= 2 ? 12 : 0,
                        (counters[0] >= 2 ? 8 : 10) - 1);
            }
            itemIds[selectedSlot] = locked;
            mapCells[locked] = 1;
            // In the active state the partner slot (n ^ 1) also gets an item, drawn from cells not
            // yet marked in mapCells.
            if (isActiveState()) {
                int n;
                do {
                    n = randomRange(counters[0] >= 2 ? 12 : 0,
                            (counters[0] >= 2 ? 8 : 10) - 1);
                } while (mapCells[n] != 0);
                itemIds[pairedIndex(selectedSlot)] = n;
                mapCells[n] = 1;
            }
        }

        // R is the number of full pages. Each open entry wins a free cell with odds (bestDepth +
        // 1) / R, capped at certain.
        int R = endLevel / perPage;
        for (int i = 0; i < preset; i++) {
            if (itemIds[i] == -1) {
                int r = -1;
                int n = 0;
                // The pool is mapCells[12..19] when counters[0] >= 2, otherwise mapCells[0..9].
                // The first pass counts the free cells and the second pass takes the pick-th one,
                // so every free cell is equally likely.
                for (int j = 0; j < (counters[0] >= 2 ? 8 : 10); j++) {
                    if (mapCells[j + (counters[0] >= 2 ? 12 : 0)] == 0) {
                        n += 1;
                    }
                }
                if (n != 0) {
                    int pick = randomRange(0, n - 1);
                    int k = 0;
                    for (int j = 0; j < (counters[0] >= 2 ? 8 : 10); j++) {
                        if (mapCells[j + (counters[0] >= 2 ? 12 : 0)] == 0) {
                            if (k == pick) {
                                r = j + (counters[0] >= 2 ? 12 : 0);
                                break;
                            }
                            k++;
                        }
                    }
                }
                boolean conflict = (r != -1)
                        && randomRange(1, R) <= bestDepth + 1;
                // A taken free cell is marked used and its pairs stay -1. Otherwise the cell is
                // left unmarked, so a later entry can draw it again.
                if (conflict) {
                    mapCells[r] = 1;
                } else {
                    if (r == -1) {
                        r = randomRange(counters[0] >= 2 ? 12 : 0,
                                (counters[0] >= 2 ? 8 : 10) - 1);
                    }
                    int p;
                    int q;
                    boolean unique;
                    // Draws name-part indices until the (p, q) combination does not already appear
                    // in any row of pairs.
                    do {
                        p = randomRange(0, menuTable2.length - 1);
                        q = randomRange(0, namePartsB.length - 1);
                        unique = true;
                        for (int j = 0; j < pairs.length; j++) {
                            if (pairs[j][0] == p && pairs[j][1] == q) {
                                unique = false;
                                break;
                            }
                        }
                    } while (!unique);
                    pairs[i][0] = (byte) p;
                    pairs[i][1] = (byte) q;
                }
                itemIds[i] = r;
            }
        }
    }

    private static int computeScore(int n, boolean scaled) {
        int value = 0;
        // The entry just past the pool size, 21 or 11, always scores a fixed 100.
        if (n == (counters[0] >= 2 ? 20 : 10) + 1) {
            return 100;
        }
        // Adds the first five bytes of both data rows for n. With scaled set, a sum of 150 becomes
        // 150 * 66 / 100 = 99, truncated.
        for (int i = 0; i < 5; i++) {
            value += dataArrays[n][i];
            value += dataArraysB[n][i];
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
        // True only on the final step, and only when difficulty2 is 6 or actionTaken is set.
        return (difficulty2 == 6 || actionTaken)
                && currentStep == endLevel - 1;
    }

    static void drawKeypad(int centerX, int centerY, int style,
                           int highlightFrame, int offsetTop,
                           int offsetMiddle, int offsetBottom,
                           boolean drawCenter, boolean sidesOnly) {
        boolean arrowKeys = commandStack[frameIndex] == 40;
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
                        spriteSheet.setHighlight(1);
                    }
                    spriteSheet.drawFrame(screenGraphics, frame, 0,
                            xs[i % 3], ys[i / 3]);
                    spriteSheet.setHighlight(0);
                } else if (style == 1) {
                    screenGraphics.fillArc(xs[i % 3] - radius,
                            ys[i / 3] - radius, radius << 1, radius << 1,
                            0, 360);
                }
                labelFont.drawText(screenGraphics, String.valueOf(i + 1),
                        xs[i % 3], ys[i / 3], 3);
            }
        }
    }

    private static void pushState(int newState) {
        clearKeyState();
        menuChanged = true;
        // The stack stops one below the array length. When it is full, the current screen is not
        // saved but the new screen is still shown.
        if (historyDepth < historyY.length - 1) {
            historyX[historyDepth] = screenId;
            historyY[historyDepth] = selectedItem;
            savedScrollY[historyDepth] = scrollIndex;
            historyDepth++;
        }
        setScreen2(newState);
    }

    private static void popState() {
        menuChanged = true;
        clearKeyState();
        if (historyDepth > 0) {
            historyDepth--;
            screenId = historyX[historyDepth];
            // setScreen2 zeroes selectedItem and scrollIndex, so the saved values must be restored
            // after it. With an empty history the screen stays put, but the chosen slots, count
            // and cursor direction are still cleared.
            setScreen2(historyX[historyDepth]);
            selectedItem = historyY[historyDepth];
            scrollIndex = savedScrollY[historyDepth];
        }
        clearSlots(-1, chosenSlots);
        chosenCount = 0;
        cursorDir = 0;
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
        setScreen2(1);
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
                    items = page1ItemsAlt;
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
                items = buttonFrames;
                break;
            case 14:
                items = bannerIds;
                break;
            case 15:
                items = slotsC;
                break;
            case 16:
                items = buttonIds;
                break;
            case 17:
                items = frameRangeD;
                break;
            case 18:
                items = boundsY;
                break;
            case 19:
                items = frameRangeF;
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

    private static void setScreen2(int pageId) {
        // Every page change starts at the first item and the top of the list. Entering page 1 also
        // resets actionTimer and the hue range and step.
        selectedItem = 0;
        scrollIndex = 0;
        screenId = pageId;
        menuItemIds = getMenuItems(pageId);
        if (pageId == 1) {
            actionTimer = -1;
            hueMin = -65;
            hueMax = 91;
            hueStep = 84;
        }
    }

}
