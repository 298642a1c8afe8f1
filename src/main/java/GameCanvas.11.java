/*
 * Draws and drives a family of menu screens on a 128x128 canvas, chosen by the static screenId.
 * paintMenu picks each screen's drawing path and handleMenuInput reads keyMask bits to move the
 * selection, cycle option values in flags, or change screens through the state and value stacks.
 * Both methods share static state: selectedItem, scrollIndex, menuItemIds, needsRedraw,
 * actionTimer and pageOffset. needsRedraw selects a full repaint of background and rows; when it
 * is clear, only changing parts are redrawn. Every temporary narrowing of the clip on
 * screenGraphics is followed by a reset to the full 128x128 area so later drawing is not cut.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field here is static, so all screen methods read and write one shared set of values no
 * matter which instance is on screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int darkColor = 77836;
    private static int warmColor = 9650972;
    private static int[] columnWidths = {50, 30, 30, 63, 50};
    private static int[] textPairA = {319, 328};
    private static int[] textPairB = {321, 332};
    private static int[] textPairC = {323, 335};
    // maps an option row to its slot in flags
    private static int[] levelIndices = {0, 4, 5, 6};
    static short[] shortTable;
    static Graphics screenGraphics;
    private static AnimPlayer backButton;
    static Sprite fontRegular;
    private static Sprite fontSmall;
    static Sprite smallFont;
    private static Sprite iconSprite;
    static Sprite menuFont;
    static Sprite banner;
    static Sprite spriteSheet;
    private static Sprite overlaySprite;
    public static long frameTime;
    /**
     * counters[0] is treated as two-valued throughout: any value of 2 or more selects one branch
     * or range, anything lower the other.
     */
    static int[] counters;
    /**
     * Option values reached through levelIndices; flags[4] also receives pendingValue when screen
     * 1 or 50 handles input.
     */
    static int[] flags;
    public static int pageIndex;
    public static int pendingChoiceB;
    static int frameCounter2;
    private static int menuTicks;
    private static int introTicks;
    private static boolean exitRequested;
    private static int[] screenHistory;
    private static boolean flagPending;
    private static boolean allowInput;
    private static int[] valueHistory;
    /**
     * Bit set of the keys for the current step; each handler tests it against masks that combine
     * several bits, so more than one key can trigger the same action.
     */
    static int keyMask;
    private static int scrollSpeed;
    private static int cursorX;
    private static int cursorY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int[] tempValues;
    private static int boxHeight;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static int transitionTimer;
    private static int idleTimer;
    static boolean actionTaken;
    private static int[] barTable;
    private static AnimPlayer prevArrow;
    private static AnimPlayer bottomScrollBar;
    private static AnimPlayer leftButton;
    private static AnimPlayer rightButton;
    /**
     * Absolute index into menuItemIds, not a row on screen; on screen 1 the visible row is
     * selectedItem - scrollIndex.
     */
    private static int selectedItem;
    private static int scrollIndex;
    private static int[] menuItemIds;
    /**
     * Selects both the drawing branch in paintMenu and the input branch in handleMenuInput, so a
     * new screen needs a case in each.
     */
    private static int screenId;
    /**
     * When set, the next paint redraws backgrounds and every row; paint code clears it once done,
     * and the hueStep countdown and actionTimer set it again.
     */
    private static boolean needsRedraw;
    static int difficulty2;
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
    private static String[][] dialogTexts;
    private static int[] itemValues;
    private static int[] itemSlots;
    private static String[][] optionNames;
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
    private static boolean confirmFlag;
    /**
     * hueMin and hueMax are the x and y of a popup panel on screen 1, and hueStep counts its
     * remaining frames; a negative hueStep hides it.
     */
    private static int hueMin;
    private static int hueMax;
    private static int hueStep;

    /**
     * Dispatches drawing on screenId; screens 1 and 50 are drawn inline, the others by helper
     * methods. Screen 1 depends on handleMenuInput having kept scrollIndex so that scrollIndex + 3
     * stays inside menuItemIds whenever four or more items exist.
     */
    private static void paintMenu() {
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
                        banner.drawImage(screenGraphics, 5, 0, 11, 0);
                        menuFont.drawImage(screenGraphics, 26, 0, 0, 0);

                        banner.drawImage(screenGraphics, 1, 0, 73, 0);
                        banner.drawImage(screenGraphics, 6, 0, 0, 0);
                    }

                    fontSmall.setStyle(0);
                    fontSmall.drawTextCentered(screenGraphics, getString(0, 94).toUpperCase(), 37, 4, 0);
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
                        strWidth = fontRegular.measureWidth(getString(1, menuItemIds[i + scrollIndex]));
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
                                banner.drawImageMirrored(screenGraphics, 11, banner.getWidth(11) - actionTimer - 1, 20, rowY);
                                fontSmall.setStyle(1);
                            } else {
                                banner.drawImage(screenGraphics, 3, 20 - i * -8, rowY, 0);
                                fontSmall.setStyle(2);
                            }

                            fontSmall.setStyle(2);
                            // Item 299 is drawn with fontRegular in style 5 and the font is set
                            // back to style 1 afterwards, so later text using fontRegular is not
                            // affected.
                            if (menuItemIds[i + scrollIndex] == 299) {
                                fontRegular.setStyle(5);
                                if (clipped) {
                                    // The clip is narrowed to the text box for the cut label and
                                    // restored to the full screen before the next row draws.
                                    screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                    drawLabel(fontRegular, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                    screenGraphics.setClip(0, 0, 128, 128);
                                } else {
                                    fontRegular.drawText(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                                }

                                fontRegular.setStyle(1);
                            } else if (clipped) {
                                screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                drawLabel(smallFont, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                screenGraphics.setClip(0, 0, 128, 128);
                            } else {
                                fontSmall.drawText(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                            }
                        } else {
                            banner.drawImage(screenGraphics, 2, 20 - i * -8, rowY, 0);
                            fontSmall.setStyle(1);
                            if (menuItemIds[i + scrollIndex] == 299) {
                                fontRegular.setStyle(5);
                                if (clipped) {
                                    screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                    drawLabel(fontRegular, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                    screenGraphics.setClip(0, 0, 128, 128);
                                } else {
                                    fontRegular.drawText(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
                                }

                                fontRegular.setStyle(1);
                            } else if (clipped) {
                                screenGraphics.setClip(textX, rowY + 5, strWidth, smallFont.getHeight());
                                drawLabel(smallFont, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 0, 1);
                                screenGraphics.setClip(0, 0, 128, 128);
                            } else {
                                fontSmall.drawText(graphics, getString(1, menuItemIds[i + scrollIndex]), textX, rowY + 5, 20);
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
                    // only when frameCounter2 % 7 is below 5, so it shows for 5 frames out of
                    // every 7.
                    if (exitRequested) {
                        if (menuItemIds[specialItemIndex + scrollIndex] == 299) {
                            screenGraphics.setClip(specialItemX - 4, specialItemY, 18, 8);
                            drawTitleMessage(null, -1, 11);
                            banner.drawImage(screenGraphics, 1, 0, 73, 0);
                            screenGraphics.setClip(0, 0, 128, 128);
                            if (frameCounter2 % 7 < 5) {
                                banner.drawImage(screenGraphics, 84, specialItemX - 4, specialItemY, 0);
                            }
                        }
                    }

                    // The popup panel is drawn every frame while hueStep is not negative and shows
                    // two lines from GameData2 values and strings 232, 234 and 235 onward.
                    if (hueStep >= 0) {
                        fillColorRect(screenGraphics, 1613039, hueMin, hueMax, 65, 8);
                        fillColorRect(screenGraphics, 5486335, hueMin, hueMax + 8, 65, 9);
                        smallFont.setStyle(0);
                        smallFont.drawText(screenGraphics, new StringBuffer().append("").append(GameData2.dataBlockA).append(" ").append(getString(0, 232)).toString(), hueMin + 32, hueMax + 1, 17);
                        String levelText = new StringBuffer().append(getString(0, 234)).append(getString(0, 235 + GameData2.getLevel())).toString();
                        smallFont.drawText(screenGraphics, levelText, hueMin + 1, hueMax + 9, 20);
                        // The panel slides in 2 px per frame and stops at 0: from -5 it goes -3,
                        // -1, then 1 is clamped to 0.
                        if (hueMin < 0) {
                            hueMin += 2;
                            if (hueMin > 0) {
                                hueMin = 0;
                            }
                        }

                        // On the last panel frame a full redraw is requested, so the next paint
                        // covers the panel with the background.
                        if (hueStep == 0) {
                            needsRedraw = true;
                        }

                        --hueStep;
                    }

                    menuFont.setStyle(0);
                    // Scroll arrows are drawn only when more items exist than the four visible
                    // rows, each over a small repainted background patch.
                    if (menuItemIds.length > 4) {
                        screenGraphics.setClip(72, 31, 9, 8);
                        drawTitleMessage(null, -1, 11);
                        prevArrow.drawAt(72, 31);
                        screenGraphics.setClip(72, 94, 9, 8);
                        drawTitleMessage(null, -1, 11);
                        bottomScrollBar.drawAt(72, 94);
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
                paintSaveSlots();
                break;
            case 26:
                drawStatsScreen();
                break;
            case 27:
                drawInfoScreen();
                break;
            case 62:
            {
                // Screen 62 adds the level line at the lower left and the GameData2.dataBlockA
                // amount with string 232 at the lower right.
                drawTitleMessage(getString(1, 14), 10, 11);
                drawMenuRows(0, 50, 0);
                banner.drawImage(screenGraphics, 90, 0, 103, 0);
                String levelText = new StringBuffer().append(getString(0, 234)).append(getString(0, 235 + GameData2.getLevel())).toString();
                smallFont.drawText(screenGraphics, levelText, 5, 105, 20);
                String moneyStr = new StringBuffer().append("").append(GameData2.dataBlockA).append(" ").append(getString(0, 232)).toString();
                smallFont.drawText(screenGraphics, moneyStr, 123, 105, 24);
                break;
            }
            case 63:
                paintRecordsScreen();
                break;
            case 64:
                drawLevelSelect();
                break;
            default:
                break;
        }

    }

    /**
     * Applies keyMask to the current screen. In each branch the masks are tested in a fixed order
     * and only the first match acts, so two keys at once cause a single action.
     */
    private static void handleMenuInput() {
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
                        GloftRG09.exitApplication();
                    }
                } else if (actionTimer < 0) {
                    // Moving back from the first item wraps to the last one and shows the last
                    // page: with 6 items, scrollIndex becomes 6 - 4 = 2 and selectedItem 5.
                    if ((keyMask & 16388) != 0) {
                        --selectedItem;
                        int i = 4 < menuItemIds.length ? 4 : menuItemIds.length;
                        if (selectedItem < 0) {
                            scrollIndex = menuItemIds.length - i;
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
                    // The chosen item id is stored in difficulty2; the save-slot screens later
                    // test it for 6 to pick records 6 and 7 over 3, 4 and 5.
                    difficulty2 = menuItemIds[selectedItem];
                    switch (menuItemIds[selectedItem]) {
                        case 4:
                        case 8:
                            loadState();
                            // Both picks use the same range, chosen by counters[0]; initState runs
                            // only after pendingChoiceB holds a value different from pageIndex.
                            pageIndex = randomRange(counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 8 : 10) - 1);

                            // pick a second value that differs from the first
                            do {
                                pendingChoiceB = randomRange(counters[0] >= 2 ? 12 : 0, (counters[0] >= 2 ? 8 : 10) - 1);
                            } while (pendingChoiceB == pageIndex);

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
                    // entry of that row's dialogTexts, so with 3 entries 0 becomes 2.
                    if (selectedItem <= 1) {
                        int value = flags[levelIndices[selectedItem]];
                        --value;
                        if (value < 0) {
                            flags[levelIndices[selectedItem]] = dialogTexts[selectedItem].length - 1;
                        } else {
                            flags[levelIndices[selectedItem]] = value;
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
                        int value = flags[levelIndices[selectedItem]];
                        ++value;
                        if (value >= dialogTexts[selectedItem].length) {
                            flags[levelIndices[selectedItem]] = 0;
                        } else {
                            flags[levelIndices[selectedItem]] = value;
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
                        // Leaving calls syncRecord and GameData2.clearState before popping both
                        // the state and the value stack.
                        syncRecord(true, 2);
                        GameData2.clearState();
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
                handleInput2();
                return;
            case 5:
            case 6:
                // On screen 6 the upper bound is PlayerData.messages rather than the list length.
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
                    } else if (screenId == 6 && selectedItem >= PlayerData.messages) {
                        selectedItem = PlayerData.messages;
                        return;
                    }
                } else if ((keyMask & 327712) != 0) {
                    if (screenId == 5) {
                        // Screen 5 maps the row through barTable and passes the entry minus 18 as
                        // a byte, so entry 20 becomes index 2.
                        int i = barTable[selectedItem];
                        PlayerData.setIndex((byte) (i - 18));
                        pushState(6);
                        pushValue(31);
                        return;
                    } else if (screenId == 6) {
                        PlayerData.setChoice((byte) selectedItem);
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
                // difficulty2 == 6 selects record 6 and its partner 7; otherwise record 3 with
                // partners 4 and 5.
                boolean campaign = difficulty2 == 6;
                int rms = campaign ? 6 : 3;
                // Screen 61 toggles counters[0] between 0 and 2 on the masks 4112 and 8256; any
                // value of 2 or more goes to 0.
                if (screenId == 61) {
                    if ((keyMask & 4112) == 0 && (keyMask & 8256) == 0) {
                        if ((keyMask & 131072) != 0) {
                            popState();
                        } else if ((keyMask & 327712) != 0) {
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
                        confirmFlag = false;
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
                            updateSlotIcons();
                            backButton = newSprite();
                            pushState(9);
                            pushValue(54);
                        } else {
                            actionTaken = true;
                            allowInput = false;
                            flagPending = true;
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
                    // confirmFlag is set.
                    if (selectedItem == 0) {
                        if (rms != 3) {
                            pushState(61);
                            selectedItem = counters[0] >= 2 ? 1 : 0;
                        } else if (confirmFlag) {
                            pushState(60);
                        } else {
                            actionTaken = true;
                            flagPending = true;
                            pushValue(21);
                            pushState(36);
                        }
                    } else if (confirmFlag) {
                        if (rms == 3) {
                            actionTaken = true;
                            allowInput = false;
                            flagPending = true;
                            pageIndex = (counters[0] >= 2 ? 20 : 10) + 1;
                            if (hasRecord(4)) {
                                syncRecord(false, 4);
                                sortTiles();
                                resetState();
                                refreshCard(false);
                            } else {
                                replaceStackTop(99);
                            }
                        } else {
                            finishGame(false);
                        }
                    }
                } else if ((keyMask & 131072) != 0) {
                    // Backing out resets session and slots before popping both stacks.
                    resetSession();
                    resetSlots();
                    popState();
                    popValue();
                }
                return;
            }
            case 62:
                handleInput2();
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
                        if (pageOffset + selectedItem < GameData2.getCount() - 1) {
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
     * Draws screen 2. Each row's value comes from flags through levelIndices, so menuItemIds must
     * not be longer than levelIndices.
     */
    private static void paintOptionList() {
        if (needsRedraw) {
            // The third argument to drawTitleMessage is 11 only while selectedItem is 2 or more,
            // and -1 otherwise.
            drawTitleMessage(null, 10, selectedItem >= 2 ? 11 : -1);
            banner.drawImage(screenGraphics, 5, 0, 11, 0);
            menuFont.drawImage(screenGraphics, 26, 0, 0, 0);
            menuFont.drawImage(screenGraphics, 26, 0, 0, 0);
            fontSmall.setStyle(0);
            fontSmall.drawTextCentered(screenGraphics, getString(1, 11).toUpperCase(), 64, 4, 17);
        }

        int rowY = 34;
        int index = 0;
        while (index < menuItemIds.length) {
            // only the selected row is redrawn unless a full redraw is pending
            if (needsRedraw || selectedItem == index) {
                int value = flags[levelIndices[index]];
                // Rows without a dialogTexts entry get a null list and show only their label;
                // arrows are hidden when indexOfValue returns 0 or more for the row.
                drawMenuItem(menuItemIds[index], index < dialogTexts.length ? dialogTexts[index] : null, 0, rowY, 117, 0, value, selectedItem == index, indexOfValue(null, index) >= 0);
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
        banner.drawImage(screenGraphics, 88, 0, subRowY - 1, 0);
        if (highlighted) {
            banner.drawImage(screenGraphics, 89, 0, subRowY - 1, 0);
        }

        Sprite labelFont;
        (labelFont = smallFont).setStyle(0);
        String label;
        if ((label = getString(1, itemId)) != null) {
            labelFont.setStyle(0);
            int textX = col + 2;
            labelFont.drawText(screenGraphics, label, textX, rowY + 1 + 1, 20);
        }

        if (optionList != null) {
            int arrowWidth = spriteSheet.getSpriteWidth(47);
            // The value text is limited to 57 px; a wider string is flagged and drawn cut through
            // a clip.
            int optionWidth = smallFont.measureWidth(optionList[optIdx]);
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

            smallFont.setStyle(0);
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
                smallFont.drawText(screenGraphics, optionList[optIdx].toUpperCase(), textX, rowY + 1 + 1, 24);
            }
        }

        menuFont.setStyle(0);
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
            drawMenuItem(menuItemIds[i], i < optionNames.length ? optionNames[i] : null, 0, rowY, 117, itemSlots[i], value, selectedItem == i, indexOfValue(null, i) >= 0);
            rowY += 13;
            ++i;
        }
    }

}
