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
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] columnWidths = {50, 30, 30, 63, 50};

    private static int[] buttonIds = {321, 332};
    private static int[] boundsY = {323, 335};

    private static String[] itemNames;
    
    static byte[] dataBlockA;
    static short[] shortTable;
    static byte[] dataBlockC;
    static String[] displayNames;
    static byte[][] dataArrays;

    static Graphics screenGraphics;

    private static Sprite backButton;
    private static Sprite enemySprite;
    private static Sprite bulletSprite;

    static TextPainter fontRegular;
    private static TextPainter fontSmall;
    static TextPainter smallFont;
    private static TextPainter arrowMarker;
    static TextPainter banner;
    static TextPainter spriteSheet;
    private static TextPainter dialogLayer;

    public static long startTime;
    static int[] counters;
    static int[] flags;

    public static int pageIndex;
    public static int pendingChoiceB;
    public static int cursorDx;
    public static int cursorCol;

    /**
     * Holds the strip position confirmed for each slot; initSelectionScreen sets all four to -1,
     * and each confirm in handleKeys stores the cursor position there.
     */
    private static int[] slotSelections;
    private static final Random random = new Random();
    /**
     * Used as a stack with stackPointer at the top entry; the confirm branch of handleKeys
     * compares that top entry with 54 to choose the direct game-start path.
     */
    private static int[] commandStack;
    private static int stackPointer;
    private static int[] cardTypes;
    static int keyMask;
    static String[][] labelTable;

    private static int cursorY;
    private static int columnCount;
    private static int dragIndex;
    private static int pageCount2;

    private static TextPainter[] buttons;
    private static int currentMode;
    private static int[] cellOffsets;
    private static int battleStep;
    private static int captainIndex;
    private static int jitterY;
    private static boolean hasExtraSlot;
    private static int selectedSlot;
    private static int currentCardId;
    private static byte[] bytePack;
    private static Sprite itemSprite1;
    private static Sprite itemSprite2;
    private static Sprite prevArrow;
    private static Sprite bottomScrollBar;
    private static Sprite leftButton;
    private static Sprite rightButton;
    private static int selectedItem;
    /**
     * Index of the leftmost card in the four-wide strip; a card at position p is drawn in column p
     * - scrollIndex, at x = 11 + column * 29.
     */
    private static int scrollIndex;
    private static boolean needsRedraw;
    static int difficulty2;
    private static int selectedIndex;
    /**
     * Card ids per slot with the 12 offset already added, or -1 while the slot is empty.
     */
    private static int[] chosenSlots;
    private static int[] labelKeys;
    private static int[] costValues;
    private static int optionScroll;
    private static int optionCount;
    private static String[] listItems;
    private static int pageOffset;
    /**
     * Current x of each scrolling label; 256 marks a slot whose next draw restarts at its start x.
     */
    private static int[] menuOffsets;

    /**
     * Builds the picker's sprites and sets the dialog layer to frame 0, marks the first four
     * slotSelections empty, and pushes 52 onto the command stack.
     */
    private static void initSelectionScreen() {
        backButton = newSprite();
        enemySprite = newSprite();
        bulletSprite = newSprite();
        newSprite();
        dialogLayer.setFrames(buildFrameImage(0), 0, null);
        for (int i = 0; i < 4; i++) {
            slotSelections[i] = -1;
        }
        pushValue(52);
    }

    /**
     * Draws the picker for the slot at selectedIndex and stops once all four slots are filled; all
     * drawing is skipped unless needsRedraw is set.
     */
    private static void drawSelectionScreen() {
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
                    drawPortraits(8, 68, dataArrays[cardId], null);
                }
            } else {
                drawPortraits(8, 68, dataArrays[chosenSlots[selectedIndex - 1]], null);
                drawPortraits(8, 68, null, dataArrays[cardId]);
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
                    backButton.painter.setPalette(0);
                    drawPlayerInfo(chosenSlots[i] == -1 ? cardId : chosenSlots[i], 11, 28, false, false, true);
                } else if (i == 1 && selectedIndex < 2) {
                    enemySprite.painter.setPalette(1);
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
            // Uses the same grouping as the markers above to choose between itemSprite1 and
            // itemSprite2 for the cursor.
            if (selectedIndex != 0 && (selectedIndex != 1 || !isActiveState())) {
                itemSprite2.draw(10 + (selectedItem - scrollIndex) * 29, 12);
            } else {
                itemSprite1.draw(10 + (selectedItem - scrollIndex) * 29, 12);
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
     * Draws a card's name, icon and three stat lines. alignRight flips dir to -1 and the anchor
     * from 20 to 24, so the stat lines sit 10 pixels outward from x (1 for x 11, 128 for x 118)
     * and the name sits 4 pixels inward. Rows 30, 40, 47 and 54 are fixed.
     */
    private static void drawPlayerInfo(int cardId, int x, int y, boolean ignoredFlag, boolean alignRight, boolean ignoredFlag2) {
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
        smallFont.drawString(screenGraphics, getString(1, cardId + 57).toUpperCase(), baseX + (dir << 2), 30, anchor);
        smallFont.setPalette(1);
        spriteSheet.drawFrame(screenGraphics, 24 + dataBlockA[cardId], baseX - 3, 30, 0);
        smallFont.drawString(screenGraphics, (shortTable[cardId] + " " + getString(0, 36)).toUpperCase(),
                baseX + dir * -10, 40, anchor);
        smallFont.drawString(screenGraphics, (dataBlockC[cardId] + " " + getString(0, 37)).toUpperCase(),
                baseX + dir * -10, 47, anchor);
        smallFont.drawString(screenGraphics, displayNames[cardId].toUpperCase(), baseX + dir * -10, 54, anchor);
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
        // Also skips position 20 (or 10 when counters[0] is below 2) once past slot 0. The loop
        // ends only on a free position, so callers need at least one left in 0..limit-1; e.g.
        // offset 12 with 15 taken moves a forward cursor from 3 to 4.
        while (containsSlot(start + offset, slots) || (selectedIndex != 0 && start == (counters[0] >= 2 ? 20 : 10))) {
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
            if ((selectedItem==1 && containsSlot(0, chosenSlots)) || (selectedItem==2 && containsSlot(0, chosenSlots) && containsSlot(1, chosenSlots)) || (selectedItem==3 && containsSlot(0, chosenSlots) && containsSlot(1, chosenSlots) && containsSlot(2, chosenSlots))) scrollIndex=0;
            // Updates the dialog layer to the new cursor card, keyed by the slot being filled.
            dialogLayer.setFrames(buildFrameImage(selectedItem + (counters[0] >= 2 ? 12 : 0)), selectedIndex, null);
        } else if ((keyMask & 0x00002040) != 0) {
            // The second mask moves forward, clamped to the last position (count - 1).
            if (++selectedItem > (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1) selectedItem = (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1;
            selectedItem = findFreeSlot(selectedItem, counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0), chosenSlots, false);
            // Scrolls by one column when the cursor passes the window's right edge, e.g. cursor 4
            // with scrollIndex 0 makes scrollIndex 1.
            if (selectedItem >= 4+scrollIndex) scrollIndex++;
            // When the last cards are already chosen and the cursor stops just before them, the
            // window jumps to the end: count - 4, e.g. 6 for 10 cards.
            if (containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1, chosenSlots) && selectedItem == 8) scrollIndex = ((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0)) - 4;
            if ((selectedItem==8 && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1, chosenSlots)) || (selectedItem==7 && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1, chosenSlots) && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 2, chosenSlots)) || (selectedItem==6 && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 1, chosenSlots) && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 2, chosenSlots) && containsSlot((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0) - 3, chosenSlots))) scrollIndex = ((counters[0] >= 2 ? 8 : 10) + (hasExtraSlot ? 1 : 0)) - 4;
            dialogLayer.setFrames(buildFrameImage(selectedItem + (counters[0] >= 2 ? 12 : 0)), selectedIndex, null);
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
            if (selectedItem >= 4+scrollIndex) scrollIndex++;
            // Each currentCardId owns 11 bytes of bytePack, starting at currentCardId * 11; bytes
            // 0 to 2 go into counters 4, 2 and 3, and byte 4 or 3 (by isActiveState) is passed to
            // startGame.
            if (commandStack[stackPointer] == 54) {
                selectedSlot = -1;
                startGame(bytePack[currentCardId*11+(isActiveState()?4:3)]);
                assignSlots(sizeForLevel(getBaseRound()), chosenSlots[0], -1);
                counters[1]=1;
                counters[2]=bytePack[currentCardId*11+1];
                counters[3]=bytePack[currentCardId*11+2];
                counters[4]=bytePack[currentCardId*11];
                finishGame(true);
            }
            // selectedIndex has not been advanced yet here, so > 0 means at least the second
            // confirm when inactive, and > 2 means the fourth confirm otherwise, at which point
            // all four ids are published.
            if (!isActiveState() && selectedIndex>0) { pageIndex=chosenSlots[0]; pendingChoiceB=chosenSlots[1]; } else if (selectedIndex>2) { pageIndex=chosenSlots[0]; cursorDx=chosenSlots[1]; pendingChoiceB=chosenSlots[2]; cursorCol=chosenSlots[3]; }
            slotSelections[selectedIndex]=selectedItem; selectedIndex++;
            // The dialog layer is refreshed only while another slot remains to fill.
            if (selectedIndex<4) dialogLayer.setFrames(buildFrameImage(selectedItem + (counters[0] >= 2 ? 12 : 0)), selectedIndex, null);
            // Finishes after two slots when inactive or four otherwise, and calls initState only
            // when difficulty2 is 5.
            if (((!isActiveState() && selectedIndex>1) || selectedIndex>3) && difficulty2==5) initState();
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
    private static void drawListScreen() {
        int line = 0;
        drawTitleMessage(getString(0,228), 10, -1);

        fillBox(16776960, 2, 20, 124, 48);
        fillBox(2518340, 3, 21, 122, 46);
        // Draws the highlight one pixel above its row, at y = 23 + 22 * selectedItem.
        fillBox(65352, 5, 23+selectedItem*22-1, 112, 22);

        for (int i = 0; i < 2; i++) {
            // Locked entries use palette 1 on a grey fill, and unlocked ones use palette 0.
            if (!GameData2.isUnlocked(pageOffset+i)) {
                smallFont.setPalette(1);
                fillBox(7710858, 6, 23+i*22, 110, 20);
            } else {
                smallFont.setPalette(0);
                fillBox(3391234, 6, 23+i*22, 110, 20);
            }
            String s = getString(0,labelKeys[pageOffset+i]).toUpperCase();
            smallFont.drawStringClipped(screenGraphics, s, 8, 26+i*22, 20, 105);
            // Only the low 16 bits of the cost value are shown.
            s = ""+(costValues[pageOffset+i]&0x0000FFFF)+" "+getString(0,232);
            smallFont.drawString(screenGraphics, s, 112, 26+i*22+7, 24);
        }
        if (selectedItem > 0 || pageOffset > 0) prevArrow.draw(58, 12);
        if (selectedItem + pageOffset < GameData2.getItemCount()-1) bottomScrollBar.draw(58, 70);
        {
            // Thumb height is 84 / count and its travel is 42 - height - 2, scaled by pageOffset
            // over count - 2, the last top offset. E.g. 12 items give height 7 and travel 33, and
            // pageOffset 10 puts the thumb at y 57.
            int line2 = 84/GameData2.getItemCount();
            int line3 = 42-line2-2;
			
			fillBox(0, 119, 23, 4, 42);
            fillBox(16776960, 120, line3 * pageOffset / (GameData2.getItemCount()-2) + 23 + 1, 2, line2);

        }
        fillBox(7710858, 0, 76, 128, 31);
        banner.drawFrame(screenGraphics,90, 0, 107,0);
        String s2 = getString(0,GameData2.getDescriptionKey(pageOffset+selectedItem)).toUpperCase();
        smallFont.setPalette(0);
        smallFont.prepareText(s2);

        // listItems caches the description pages; while it is null this call builds them and draws
        // no description, and later calls draw the page at optionScroll.
        if(listItems==null){
            // wrap the description and join every three lines into one page
            s2 = smallFont.wrapText(s2,110);
            int l2 = s2.length();
            int nOl=0;
            // Counts the line breaks made by wrapping; n breaks size the array to n + 1 entries.
            for (line = 0; line<l2 ; line++ ) {
                if(s2.charAt(line)=='\n')
                    nOl++;
            }
            listItems = new String[nOl+1];
            for (line = 0; line<listItems.length ; line++ ) {
                try {
                    String s = "";
                    // Each entry joins up to three wrapped lines with spaces, taking lines only
                    // while a break remains ahead of them.
                    for (int j = 0; j<3 && (line*3+j)<nOl; j++ ) {
                        int crIndex = s2.indexOf("\n");
                        s+=s2.substring(0,crIndex)+" ";
                        s2 = s2.substring(crIndex+1);
                    }
                    listItems[line] = s;
                    l2 = line;
                } catch (Exception e) {}
            }
            // For n breaks this gives n / 3 + 1 pages, e.g. 5 breaks give 2 pages.
            optionCount = l2/3+1;
            // Drops a trailing empty page, e.g. 3 breaks give 2 pages but entry 1 is empty, so 1
            // page remains.
            if (listItems[optionCount-1].length()==0) optionCount--;
        } else {
            smallFont.drawStringClipped(screenGraphics, listItems[optionScroll], 6, 91, 6, 110);
            if (optionScroll > 0) leftButton.draw(6, 90);
            if (optionScroll < optionCount-1) rightButton.draw(121, 90);
        }

        // Footer: the rank label and the rank name chosen by GameData2.getRankIndex, then the
        // points right-aligned at x 118.
        s2 = getString(0,234)+" "+getString(0,235+GameData2.getRankIndex());
        fontRegular.drawString(screenGraphics, s2, 5, 112, 6);
        s2 = ""+GameData2.points+" "+getString(0,232);
        fontRegular.prepareText(s2);
        fontRegular.drawString(screenGraphics, s2, 118, 112, 10);
    }

    /**
     * Shows three stats from pageOffset with selectedItem highlighted, plus arrows, a scrollbar
     * and the same footer as the list screen.
     */
    private static void drawStatsScreen() {
        drawTitleMessage(getString(0,229), 10, -1);
        fillBox(16776960, 2, 30, 124, 78);
        fillBox(2518340, 3, 31, 122, 76);

        int line = 0;
        for (int i = 0; i < 3; i++) {
            if (i == selectedItem) fillBox(15709704, 3, 35+i*24, 113, 20);
            else fillBox(7710858, 3, 35+i*24, 113, 20);

            String s = GameData2.getStatName(pageOffset+i).toUpperCase();
            smallFont.drawStringClipped(screenGraphics, s, 6, 38+i*24, 20, 110);
            line = GameData2.getStatValue(i+pageOffset);
            // Stats 13 and 14 are shown as times and the others as plain numbers.
            s = ""+(pageOffset+i == 13 || pageOffset+i == 14? formatTime(line): ""+line);
            String s2 = " ";
            // Stat 4 gets a suffix string chosen by flags[4].
            if (pageOffset+i == 4) s2+=getString(0,246+flags[4]);
            fontRegular.prepareText(s+s2);
            fontRegular.drawString(screenGraphics, s+s2, 115, 45+i*24, 24);
        }
        if (selectedItem > 0 || pageOffset > 0) prevArrow.draw(58, 22);
        // The down arrow remains until the cursor reaches stat 14, the last of 15.
        if (selectedItem + pageOffset < 14) bottomScrollBar.draw(58, 110);

        fillBox(0, 118, 35, 5, 68);
        // pageOffset runs from 0 to 12, so the 13-pixel thumb moves from y 36 to 89 and ends
        // inside the 68-pixel track.
        fillBox(16776960, 119, 53*pageOffset/12+35+1, 3, 13);

        banner.drawFrame(screenGraphics,90, 0, 107,0);
        String s2 = getString(0,234)+" "+getString(0,235+GameData2.getRankIndex());
        fontRegular.drawString(screenGraphics, s2, 5, 112, 6);
        s2 = ""+GameData2.points+" "+getString(0,232);
        fontRegular.prepareText(s2);
        fontRegular.drawString(screenGraphics, s2, 118, 112, 10);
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
}
