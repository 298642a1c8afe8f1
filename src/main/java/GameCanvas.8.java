/*
 * Runs the setup, naming and card-browsing screens of a game drawn on a fixed 128x128 layout. Each
 * screen is split into a draw routine and a key routine, and both work on shared static state: the
 * bit set in keyMask, the card tables (actionTable, cardInfo, bytePack), the stat arrays and the
 * per-cell colour choices. Draw routines paint the costly parts only while needsRedraw is set and
 * then clear it, so later frames repaint just the changing strips. resetState must run before
 * these screens, and cardSelection must be filled in before the slot screen is drawn or handled,
 * since both index it directly.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

/**
 * Subtraction binds tighter than the shift, so this is half the difference between stageCount and
 * maxLives.
 */
private static int midBarGap = GameCanvas.stageCount - GameCanvas.maxLives >> 1;
/**
 * Adds a second half-difference, which gives the full difference whenever that difference is even.
 */
private static int bottomBarGap = midBarGap + (GameCanvas.stageCount - GameCanvas.maxLives >> 1);

private static int baseColor = 0x93431C;
private static int spriteOffset = 50;
private static int[] spriteOffset11 = {
    50, 30, 30, 63, 50
};
private static int[] spriteOffset12 = {
    318, 326
};
private static int[] spriteOffset10 = {
    319, 328
};
private static int[] spriteOffset13 = {
    323, 335
};
private static String itemNames[];
private static String labelTable3[] = null;
static String displayNames[] = null;
static byte cardStats[][];
private static byte cardTemplates[][];
private static int frameCounter = 0;
private static int savedCount = 0;
private static int elapsedTicks;
static Graphics screenGraphics;
static int baseTable2[];
static int colorTable[];
private static Sprite backButton;
private static boolean toggled;
static TextPainter fontRegular;
private static TextPainter fontSmall;
static TextPainter smallFont;
static TextPainter fontBody2;
private static TextPainter fontMono;
static TextPainter menuFont;
private static TextPainter arrowMarker;
static TextPainter banner;
static TextPainter spriteSheet;
public static long startTime;
static int counters[];
static int flags[];
public static int pageIndex;
private static int animTick;
static int pendingActions;
private static int phase;
static int frameCounter2;
private static int levelCount;
private static InputStream dataStream;
/**
 * Maps cardSelection[0][0] to an index into itemNames and to a sprite frame offset from 24.
 */
private static int cardTypes[];
static int keyMask;
private static int cursorY;
/**
 * For each customisable cell, the list of colours it can take; backgroundBytes holds the chosen
 * position in each list.
 */
private static int cardVariants[][];
private static byte backgroundBytes[];
/**
 * Maps slot-screen rows 2 to 8 onto cell indices in cardVariants and backgroundBytes.
 */
private static int cellOffsets[];
private static int jitterY;
/**
 * One row per animIndex; each entry is a card id that indexes both cardInfo and bytePack.
 */
private static byte actionTable[][];
/**
 * Ten shorts per card: entry 0 is the name string id, 3 the icon frame, 4 and 5 the card's map
 * position, 6 the footer string id and 9 a base value for counters[0].
 */
private static short cardInfo[];
private static int animCycle;
private static int animIndex;
private static int animValue;
private static String playerName;
static byte difficulty;
private static byte langOffset;
static byte inputCase;
private static byte energy;
private static int bonusCounter;
static boolean canAdvance;
private static int bankroll;
private static int currentStats[];
private static int bestScores[];
private static short rangeTable[];
private static short rangeTableB[];
private static byte keys[];
private static String inputBuffer;
private static int editIndex;
private static int charRotation;
private static int charTimeout;
private static int inputField;
/**
 * Each row is a pair [current choice, number of choices], and the key handlers wrap the current
 * choice within that count.
 */
private static byte cardSelection[][];
private static int scrollTop;
private static int visibleRows;
private static TextPainter cursorFont;
private static Sprite cardIcon;
private static int cursorX2;
private static int cursorY2;
private static int currentStep;
private static int endLevel;
private static int currentCardId;
/**
 * Eleven bytes per card; bytes 0 to 3 feed the counters and startGame.
 */
private static byte bytePack[];
private static Sprite prevArrow;
private static Sprite bottomScrollBar;
private static Sprite leftButton;
private static Sprite rightButton;
private static Sprite backButton2;
private static Sprite keySprite2;
private static int selectedItem;
private static int menuItemIds[];
private static int screenId;
private static boolean needsRedraw;

/**
 * Converts an amount into a bar count out of 200, ten units per bar above 20. For example, amount
 * 120 gives 200 - 10 = 190, and amount 2100 gives -8, which is raised to 1. Integer division
 * truncates toward zero, so amounts from 11 to 29 all give 200.
 */
private static int calcBars(int amount)
{
    int bars = 200 - (amount - 20) / 10;
    if(bars < 1)
        bars = 1;
    return bars;
}

/**
 * Inverse of calcBars. For example, 190 bars gives 120. A count of zero or less counts as 1, which
 * gives 2010. The round trip is exact only when amount - 20 is a multiple of 10.
 */
private static int barsToLevel(int bars)
{
    if(bars <= 0)
        bars = 1;
    return 20 + (200 - bars) * 10;
}

/**
 * Records the first five stats in bestScores before changing them, so bestScores holds the values
 * from before this delta. The delta comes from rangeTable[index], and kind selects which stats
 * receive it; any other kind changes nothing beyond that record.
 */
static void applyStatDelta(int kind, int index)
{
    for(int i = 0; i < 5; i++)
        bestScores[i] = currentStats[i];

    short delta = rangeTable[index];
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
 * A new card reloads currentCardId from the current row and column, recomputes the counters before
 * startGame reads byte 3 of that card's record, and then assigns slots. finishGame runs in both
 * cases.
 */
private static void refreshCard(boolean newCard)
{
    if(newCard)
    {
        currentCardId = actionTable[animIndex][animValue];
        updateStatValues();
        startGame(bytePack[currentCardId * 11 + 3]);
        assignSlots(sizeForLevel(getBaseRound()), pageIndex, -1);
    }
    finishGame(newCard);
}

/**
 * bonusCounter grows by 2 when fewer than 10 bars remain and by 1 when fewer than 50 remain.
 * canAdvance is set before the clamp, so it needs the unclamped bonus above 2 while on the last
 * step. For example, bonusCounter 1 with bankroll 2000 gives 2 bars and a bonus of 3: canAdvance
 * is set on the last step, and counters[1] is stored as 2.
 */
private static void updateStatValues()
{
    int bars = calcBars(bankroll);
    int bonus = bonusCounter;
    if(bars < 10)
        bonus += 2;
    else
    if(bars < 50)
        bonus++;
    canAdvance = bonus > 2 && currentStep == endLevel - 1;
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
 * Puts a fresh game in place. A bankroll of 20 shows as the full 200 bars, the seven cell colours
 * go back to variant 0, and cardSelection is cleared, so it must be rebuilt before the slot screen
 * is used.
 */
private static void resetState()
{
    difficulty = 0;
    animIndex = 0;
    animCycle = 0;
    animValue = 0;
    bankroll = 20;
    for(int index = 0; index < 5; index++)
        currentStats[index] = bestScores[index] = 0;

    energy = 100;
    for(int index = 0; index < 5; index++)
    {
        keys[index] = 0;
        GameData.labelTable[index] = 0;
        GameData.layoutOffsets[index] = 0;
    }

    playerName = "";
    inputCase = 0;
    backgroundBytes = new byte[7];
    cardSelection = null;
    clearFlags();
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
        inputCase == 0 ? getString(0, 243) : getString(0,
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
    banner.drawImage(screenGraphics, 88, 0, 45, 0);
    if(selectedFlag)
        banner.drawImage(screenGraphics, 89, 0, 45, 0);
    TextPainter font;
    (font = smallFont).setFont(0);
    String header = headerCopy;
    if(headerCopy != null)
    {
        font.setFont(0);
        int charIndex = 0;
        font.drawString(screenGraphics, header, 2, 48, 20);
    }
    if(nameCopy != null)
    {
        int iconWidth = spriteSheet.getWidth(47);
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
        smallFont.setFont(0);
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
    menuFont.setFont(0);
    banner.drawImage(screenGraphics, 22, 0, 60, 0);
    fontRegular.drawString(screenGraphics, 
        getString(1, 255), 17, 63, 20);
    int nameLength;
    // The caret shows only while fewer than 6 characters are typed. It sits 9 pixels per character
    // from x 22 and alternates between frames 20 and 21 on odd and even frameCounter2.
    if(inputField == 2 && (nameLength = inputBuffer.length()) < 6)
    {
        banner.drawImage(screenGraphics, 44, 22 + nameLength * 9, 80, 0);
        banner.drawImage(screenGraphics, frameCounter2 % 2 != 0 ? 20 : 21, 22 + nameLength * 9 - 2, 78, 0);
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
 * Draws the character slot screen. Screen 30 is a confirmation overlay that shows only a message;
 * any other value draws the full list of rows and a stat outline for the chosen template.
 */
private static void drawSlotScreen()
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
        arrowMarker.drawImage(screenGraphics, 0, 86, 35, 0);
        int baseY = 35;
        int baseX = 86;
        arrowMarker.drawImage(screenGraphics, 0, 86, 35, 0);
        for(int i = 0; i < 5; i++)
        {
            int x = 86 + arrowMarker.getPointX(0, i + 6);
            int y = 35 + arrowMarker.getPointY(0, i + 6);
            String label = getString(1, i + 131);
            fontBody2.setFont(0);
            fontBody2.drawText(label, x, y, 3);
        }

        // The template follows cardSelection[1][0], so cardSelection must be filled in before
        // drawing.
        byte template[] = cardTemplates[cardSelection[1][0]];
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
        for(int row = scrollTop; row < scrollTop + visibleRows && row < 9; row++)
        {
            if(selectedItem == row && screenId != 30)
            {
                fillColorRectAt(screenGraphics, 0x6DA485, 0, 62 + (row - scrollTop) * 9, 128, 8);
                leftButton.setPosition(61, 64 + (row - scrollTop) * 9);
                rightButton.setPosition(121, 64 + (row - scrollTop) * 9);
            } else
            {
                fillColorRectAt(screenGraphics, 0xC93B17, 0, 62 + (row - scrollTop) * 9, 128, 8);
                spriteSheet.drawImage(screenGraphics, 47, 61, 64 + (row - scrollTop) * 9, 0);
                spriteSheet.drawImage(screenGraphics, 49, 121, 64 + (row - scrollTop) * 9, 0);
                // Arrow markers mark which way the list can still scroll: only the top marker on
                // row 8, only the bottom marker on row 0, and both for the rows in between.
                if(selectedItem == 8)
                    prevArrow.setPosition(60, 55);
                if(selectedItem == 0)
                    bottomScrollBar.setPosition(60, 98);
                if(selectedItem > 0 && selectedItem < 8)
                {
                    prevArrow.setPosition(60, 55);
                    bottomScrollBar.setPosition(60, 98);
                    prevArrow.visible = true;
                    bottomScrollBar.visible = true;
                }
            }
            if(row == 0)
            {
                smallFont.drawString(screenGraphics, getString(1, 358).toUpperCase(), 5, 62 + row * 9 + 4, 6);
                smallFont.drawString(screenGraphics,
                    getString(1, 182 + cardSelection[1][0]).toUpperCase(), 86, 66, 3);
                continue;
            }
            if(row == 1)
            {
                smallFont.drawString(screenGraphics, getString(1, 359).toUpperCase(), 5, 62 + row * 9 + 4, 6);
                smallFont.drawString(screenGraphics,
                    itemNames[cardTypes[cardSelection[0][0]]].toUpperCase(), 72, 62 + row * 9 + 4, 6);
                spriteSheet.drawImage(screenGraphics, 24 + cardTypes[cardSelection[0][0]], 90, 73, 0);
                continue;
            }
            // Rows 2 to 8 show a colour swatch taken from the cell's currently chosen variant.
            int cell = cellOffsets[row - 2];
            int cellColor = cardVariants[cell][backgroundBytes[cell]];
            fillColorRectAt(screenGraphics, cellColor, 79, 64 + (row - scrollTop) * 9, 26, 3);
            smallFont.drawString(screenGraphics, getString(1, 186 + (row - 2)).toUpperCase(), 5, 62 + (row - scrollTop) * 9 + 4, 6);
        }

        needsRedraw = false;
    }
    arrowMarker.drawImage(screenGraphics, 3, 5, 20, 0);
    drawSpriteAt(backButton, 8, 26);
    fillColorRectAt(screenGraphics, 0x8E1E07, 0, 106, 128, 11);
    // Help text follows the selected row, one string per row counting up from 347.
    drawLabel(smallFont, getString(1, 347 + selectedItem), 128, 109, 0, 4);
}

/**
 * Key handling for the slot screen. Screen 30 only confirms or backs out; other screens move the
 * row selection, change the chosen value and open the confirmation.
 */
private static void handleSlotInput()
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
            // rangeTableB at template value / 20 - 1. For example, a value of 60 reads entry 2.
            System.arraycopy(cardTemplates[cardSelection[1][0]], 0, buildTierBytes(), 0, 5);
            langOffset = cardSelection[1][0];
            for(int i = 0; i < 6; i++)
                bestScores[i] = currentStats[i] = rangeTableB[cardTemplates[langOffset][i] / 20 - 1];

            // The name and template label go to slot 11 or slot 21, depending on whether
            // counters[0] is below 2.
            labelTable3[(counters[0] < 2 ? 10 : 20) + 1] = playerName;
            displayNames[(counters[0] < 2 ? 10 : 20) + 1] = getString(1, 182 + cardSelection[1][0]);
            difficulty = (byte)cardTypes[cardSelection[0][0]];
            clearFlags();
            replaceStackTop(99);
            return;
        }
    } else
    {
        // Rows 0 and 1 swap indices, so row 0, which shows cardSelection[1], edits entry 1, and
        // row 1 edits entry 0.
        int otherItem = selectedItem;
        if(selectedItem == 0)
            otherItem = 1;
        else
        if(selectedItem == 1)
            otherItem = 0;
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
            if(cardSelection[otherItem][0] > 0)
                cardSelection[otherItem][0]--;
            else
                cardSelection[otherItem][0] = (byte)(cardSelection[otherItem][1] - 1);
            if(selectedItem >= 2 && selectedItem <= 8)
            {
                int i = cellOffsets[selectedItem - 2];
                int count = cardVariants[i].length;
                // On colour rows, left advances the variant and wraps to 0. The sprite frames are
                // then rebuilt from baseTable2 so the preview matches the new choice.
                if(backgroundBytes[i] < count - 1)
                    backgroundBytes[i]++;
                else
                    backgroundBytes[i] = 0;
                int image[] = buildSpriteImage(baseTable2, backgroundBytes);
                backButton.frameData.setFrames(image, 0, null);
            }
        } else
        if((keyMask & 0x2040) != 0)
        {
            // Right moves the choice upward and wraps to 0. On colour rows it steps the variant
            // backward, the reverse of the left key.
            if(cardSelection[otherItem][0] < cardSelection[otherItem][1] - 1)
                cardSelection[otherItem][0]++;
            else
                cardSelection[otherItem][0] = 0;
            if(selectedItem >= 2 && selectedItem <= 8)
            {
                int i = cellOffsets[selectedItem - 2];
                int count = cardVariants[i].length;
                if(backgroundBytes[i] > 0)
                    backgroundBytes[i]--;
                else
                    backgroundBytes[i] = (byte)(count - 1);
                int image[] = buildSpriteImage(baseTable2, backgroundBytes);
                backButton.frameData.setFrames(image, 0, null);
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
        String title;
        drawCenteredText(title = 
            getString(1, menuItemIds[0]), -1, 12, -1, -1);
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
    int tileWidth = cursorFont.getWidth(0);
    // The map image is drawn twice, one tile width apart on the side facing the screen, inside the
    // band from y 10 to 70, so the view never shows a gap as it scrolls.
    if(cursorX2 >= 0)
        drawHand(cursorX2 - tileWidth, cursorY2);
    else
        drawHand(cursorX2 + tileWidth, cursorY2);
    drawHand(cursorX2, cursorY2);
    screenGraphics.setClip(0, 0, 128, 128);
    backButton2.setPosition(12, 40);
    keySprite2.setPosition(115, 40);
    int bannerHeight = banner.getHeight(93);
    String indexLabel = 
        (new StringBuffer().append(getString(1, 361)).append(" ").append(animIndex + 1).toString());
    int savedFont = menuFont.getFont();
    menuFont.setFont(3);
    int bannerWidth = banner.getWidth(93);
    banner.drawImage(screenGraphics, 93, 0, 10, 0);
    fontRegular.drawString(screenGraphics,
        new StringBuffer().append(getString(1, 361)).append(" ").append(animIndex + 1).toString(), 0 + bannerWidth / 2, 10 + bannerHeight / 2, 3);
    menuFont.setFont(savedFont);
    banner.drawImage(screenGraphics, 90, 0, 70, 0);
    byte cardId = actionTable[animIndex][animValue];
    String cardName = getString(1, cardInfo[cardId * 10]);
    if(cardId >= 23 && cardId <= 27)
    {
        // Cards 23 to 27 append a level from their layoutOffsets entry plus one, capped at 5. For
        // example, an offset of 6 shows level 5.
        int level = GameData.layoutOffsets[cardId - 23] + 1;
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
    int textHeight = banner.getHeight(90);
    smallFont.setFont(0);
    screenGraphics.setClip(0, 70, 128, textHeight);
    drawLabel(smallFont, cardName, 64, 70 + textHeight / 2 - 3, 0, 4);
    screenGraphics.setClip(0, 0, 128, 128);
    // The stats panel is painted only on a full redraw: six stats in three columns 36 pixels apart
    // and two rows 10 pixels apart, plus the bankroll as bars out of 200.
    if(needsRedraw)
    {
        smallFont.setFont(7);
        spriteSheet.drawImage(screenGraphics, 24 + difficulty, 5, 83, 0);
        smallFont.drawString(screenGraphics, itemNames[difficulty].toUpperCase(), 13, 82, 0);
        smallFont.drawString(screenGraphics, getString(1, 175).toUpperCase(), 38, 82, 0);
        smallFont.drawString(screenGraphics,
            (new StringBuffer().append(String.valueOf(calcBars(bankroll))).append("/").append(200).toString()).toUpperCase(), 63, 82, 0);
        fillColorRect(screenGraphics, 0x33BBCC, 2, 89, 1, 1);
        fillColorRect(screenGraphics, 0x33BBCC, 5, 89, 92, 1);
        for(int i = 0; i < 6; i++)
        {
            int col = i % 3;
            int row = i / 3;
            String label = getString(1, i + 131);
            smallFont.drawString(screenGraphics, label, 5 + col * 36, 92 + row * 10, 0);
            int score = scoreProgress(bestScores[i]);
            smallFont.drawString(screenGraphics, new StringBuffer().append("").append(score).toString(), 25 + col * 36, 92 + row * 10, 0);
            fillColorRect(screenGraphics, 0x33BBCC, 2 + col * 36, 92 + row * 10 + 7, 1, 1);
            fillColorRect(screenGraphics, 0x33BBCC, 5 + col * 36, 92 + row * 10 + 7, 31, 1);
        }

        needsRedraw = false;
    }
    // The footer text changes with the card under the cursor, so it is redrawn on every frame.
    String cardLabel = getString(1, cardInfo[actionTable[animIndex][animValue] * 10 + 6]);
    fillColorRectAt(screenGraphics, 0x8E1E07, 0, 112 + (smallFont.getHeight() - 7 >> 1), 128, 7);
    smallFont.setFont(0);
    drawLabelAt(smallFont, cardLabel, 128, 112, 0, 4, 1);
    if(screenId == 35)
    {
        String footer;
        drawCenteredText(footer = getString(1,
            menuItemIds[0]), 27, -1, -1, -1);
    }
}

/**
 * Moves the card selection with the keys and eases the map scroll toward the selected card. The
 * card's map position from cardInfo entries 4 and 5 is turned into an offset that brings it to
 * column 64 and row 40.
 */
private static void updateCardCursor()
{
    int step = cursorFont.getWidth(0);
    int jitter = cursorFont.getHeight(0);
    byte cardId = actionTable[animIndex][animValue];
    int targetX = -cardInfo[cardId * 10 + 4] + 64;
    int targetY = -cardInfo[cardId * 10 + 5] + 10 + 30;
    if((keyMask & 0x5014) != 0)
    {
        // Steps left and skips flagged cards, wrapping to the row's end. The row needs at least
        // one unflagged card, or this loop never exits.
        do
            if(--animValue < 0)
                animValue = actionTable[animIndex].length - 1;
        while(isFlagSet(actionTable[animIndex][animValue]));
        cardId = actionTable[animIndex][animValue];
        targetX = -cardInfo[cardId * 10 + 4] + 64;
        targetY = -cardInfo[cardId * 10 + 5] + 10 + 30;
        // When the target lies past the cursor, the scroll first jumps a whole tile width in that
        // direction before easing.
        if(targetX < cursorX2)
            cursorX2 -= step;
        resetMenuOffsets();
    } else
    if((keyMask & 0xa140) != 0)
    {
        do
            if(++animValue > actionTable[animIndex].length - 1)
                animValue = 0;
        while(isFlagSet(actionTable[animIndex][animValue]));
        cardId = actionTable[animIndex][animValue];
        targetX = -cardInfo[cardId * 10 + 4] + 64;
        targetY = -cardInfo[cardId * 10 + 5] + 10 + 30;
        if(targetX > cursorX2)
            cursorX2 += step;
        resetMenuOffsets();
    }
    int dx;
    // Each call covers a seventh of the remaining distance, but at least one pixel. For example,
    // 30 pixels away moves 4, while 5 pixels away moves 1.
    if((dx = (targetX - cursorX2) / 7) == 0)
        dx = targetX - cursorX2 <= 0 ? targetX - cursorX2 != 0 ? -1 : 0 : 1;
    cursorX2 += dx;
    int dy;
    if((dy = (targetY - cursorY2) / 7) == 0)
        dy = targetY - cursorY2 <= 0 ? targetY - cursorY2 != 0 ? -1 : 0 : 1;
    cursorY2 += dy;
    // Keeps the map of height jitter covering the view band: its top edge never goes below y 10,
    // and its bottom edge never rises above y 70.
    if(cursorY2 > 10)
        cursorY2 = 10;
    else
    if(cursorY2 + jitter < 70)
        cursorY2 = 70 - jitter;
    // The icon frame is changed only when the card's frame in cardInfo differs from the current
    // one.
    if(cardIcon.frameIndex != cardInfo[cardId * 10 + 3])
        cardIcon.setFrame(banner, cardInfo[cardId * 10 + 3], 0);
    Sprite icon;
    (icon = cardIcon).drawAt(null, 0, 0);
}
}
