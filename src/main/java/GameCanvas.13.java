/*
 * Drives the game's menu screens, statistics table, status banner, cheat-key sequences and sound
 * playback, all through static state rather than per-instance fields. Drawing routines paint into
 * the shared screenGraphics with the shared TextPainter and Sprite objects, and screenId decides
 * which panel is drawn and how keys are handled. handleMenuKeys reads the per-frame keyMask to
 * move the selection, toggle the sound switch, page through the level-select pages and move
 * between screens through changeScreen. Sound code keeps one Player per sound id in musicPlayers,
 * built on demand from musicData, with playingSound naming the running one and pendingAction
 * holding one to resume after a pause.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] layoutX = {50, 30, 30, 63, 50};
    private static int[] layoutY = {54, 45, 15, 15, 55};
    private static int[] startFrames = {318, 326};
    private static int[] endFrames = {319, 328};
    private static int[] altStartFrames = {323, 335};
    private static int[] altEndFrames = {324, 338};
    private static int[] resourceGroups = {0, 4, 5, 6};
    private static String[] labelTable3 = null;
    static Graphics screenGraphics;
    static int[] stateData;
    private static Sprite backButton;
    private static Sprite enemySprite;
    static TextPainter fontRegular;
    static TextPainter smallFont;
    private static TextPainter fontMono;
    static TextPainter menuFont;
    static TextPainter banner;
    static TextPainter arrowSheet;
    public static long startTime;
    private static long frameTimer;
    static int[] counters;
    private static String[][] menuLabels;
    static int[] flags;
    private static String[][] gameLabels;
    public static int displayOffsetX;
    public static int displayOffsetY;
    public static int displayWidth;
    public static int displayHeight;
    private static int[] keyMap;
    private static boolean pauseFlag;
    private static int[] keyStates;
    /**
     * Bits of the keys pressed this frame; handleMenuKeys and checkCheat test it with masks such
     * as 0x8100, and a value of 0 means no key.
     */
    static int keyMask;
    private static int scrollX;
    private static int scrollY;
    private static TextPainter[] buttons;
    private static int[] valueTable;
    private static int animCycle;
    private static int animValue;
    private static int animDelay;
    private static int animLength;
    private static int animOffset;
    private static int animTarget;
    private static int animIndex;
    private static int animLimit;
    static boolean inGame;
    private static String playerName2;
    private static int roundCount;
    private static int bankroll2;
    private static int startIndex;
    private static int pendingIndex;
    /**
     * Index into itemIds2; the stored id then indexes labelTable3 in drawScreenPanel.
     */
    private static int selectedSlot;
    private static int[] itemIds2;
    private static int currentStep;
    private static int endLevel;
    /**
     * Current level-select page, from 0 to pageCount - 1; handleMenuKeys wraps it with a modulo so
     * it never leaves that range.
     */
    private static int frame;
    private static int pageCount;
    private static Sprite leftButton;
    private static Sprite rightButton;
    /**
     * Row under the cursor in menuItemIds; the key handler wraps it at both ends and drawing
     * highlights the row equal to it.
     */
    private static int selectedItem;
    private static int[] menuItemIds;
    private static int screenId;
    private static int menuDepth;
    /**
     * menuStack and menuStackSelection are read with menuDepth - 1 to learn which item led to the
     * current menu, as screen 21 does.
     */
    private static int[] menuStack;
    private static int[] menuStackSelection;
    /**
     * Gates the lower panel in drawScreenPanel, which is painted once and then left in place until
     * this is set again.
     */
    private static boolean needsRedraw;
    static int difficulty2;
    private static int[] entryLabels;
    private static int[] entryStates;
    private static int entryScroll;
    private static boolean confirmFlag;
    static int textAlign;
    static String[][] messages;
    private static int[][] statValues;
    static TextPainter confirmSprite;
    private static int frameTick;
    /**
     * musicPlayers, musicData, loopCounts and pitchLevels are all indexed by the same sound id; a
     * player exists only while that sound is loaded.
     */
    private static Player[] musicPlayers;
    private static byte[][] musicData;
    private static int[] loopCounts;
    private static int[] pitchLevels;
    /**
     * Id of the sound last started, or -1 when none is; stopMusic resets it.
     */
    private static int playingSound;
    /**
     * Sound to restart after pauseMusic, or -1; resumeMusic passes it to playSound, which ignores
     * negative ids.
     */
    private static int pendingAction;
    private static boolean musicLoaded;
    /**
     * Each row is a sequence of key masks, one per step; cheatPos holds how far each sequence has
     * got.
     */
    private static int[][] cheatCodes;
    private static int[] cheatPos;
    private static boolean[] cheatDone;
    private static byte[] optionValues;

    /**
     * The screenId picks one of three layouts: 61 is a two-choice dialog, 60 is a single centred
     * message, and every other id gets the two-row menu with an information panel below it.
     */
    private static void drawScreenPanel() {
        if (screenId == 61) {
            drawTitleMessage((String) null, 10, 11);
            String[] strArr = {getString(1, 152), getString(1, 153)};
            fontRegular.setText(strArr[1]);
            int measure = menuFont.measure(14);
            // Subtraction binds tighter than the shift, so the box is centred: with measure 14 the
            // box is 42 high and starts at (128 - 42) >> 1 = 43.
            int boxHeight = measure * 3;
            fillColorRectAt(screenGraphics, 7615260, 0, 128 - boxHeight >> 1, 128, boxHeight);
            // The highlighted choice is index 1 once counters[0] has reached 2, and index 0 before
            // that.
            drawChoiceBox(145, strArr, -1, 128 - measure >> 1, 117, 0, counters[0] >= 2 ? 1 : 0, true, false);
        } else if (screenId == 60) {
            String string = getString(0, menuItemIds[0]);
            drawTitleMessage((String) null, 14, 13);
            drawCenteredText(string, 56, -1, -1, -1);
        } else {
            // Difficulty 6 selects the second set of hint and detail texts; every other value uses
            // the first.
            int mode = difficulty2 == 6 ? 6 : 3;
            if (needsRedraw) {
                if (selectedItem == 0) {
                    drawTitleMessage(getString(0, 94), 10, 11);
                } else {
                    drawTitleMessage(getString(0, 94), 10, confirmFlag ? 11 : -1);
                }
                fillColorRectAt(screenGraphics, 6593404, 0, 66, 128, 48);
                if (selectedItem == 0) {
                    String hint = mode == 3 ? getString(1, 260) : getString(1, 261);
                    // scrollBy is called with 2 before the wrapped hint and with 1 after it, so
                    // those two calls must stay paired around the drawing.
                    scrollBy(2);
                    smallFont.setColorIndex(0);
                    smallFont.drawWrappedText(screenGraphics, hint, 64, 71, 17, 94);
                    scrollBy(1);
                } else {
                    TextPainter textPainter = fontRegular;
                    if (confirmFlag) {
                        if (mode == 3) {
                            drawSpriteAt(backButton, 7, 74);
                            textPainter.setColorIndex(1);
                            textPainter.drawText(screenGraphics, playerName2, 34, 75, 20);
                            textPainter.setColorIndex(0);
                            screenGraphics.setColor(10003877);
                            screenGraphics.drawLine(32, 81, 85, 81);
                            // Shows the player's name, the bankroll as formatted by calcBars, and
                            // a level number that is one-based because animIndex counts from 0.
                            String cashLine = new StringBuffer().append(getString(1, 39)).append(" ").append(calcBars(bankroll2)).toString();
                            textPainter.drawText(screenGraphics, cashLine, 34, 83, 20);
                            screenGraphics.drawLine(32, 89, 85, 89);
                            String levelLine = new StringBuffer().append(getString(1, 40)).append(" ").append(animIndex + 1).toString();
                            textPainter.drawText(screenGraphics, levelLine, 34, 91, 20);
                        } else {
                            int labelIndex = itemIds2[selectedSlot];
                            drawSpriteAt(backButton, 7, 74);
                            textPainter.setColorIndex(1);
                            textPainter.drawText(screenGraphics, labelTable3[labelIndex], 34, 80, 20);
                            screenGraphics.setColor(10003877);
                            screenGraphics.drawLine(32, 86, 85, 86);
                            textPainter.setColorIndex(0);
                            // Near the end a fixed string is used: 0 steps left gives string 295,
                            // and 1, 2 or 3 left give strings 197, 196 and 195.
                            int remaining = endLevel - currentStep;
                            String stepText;
                            if (remaining == 0) {
                                stepText = getString(1, 295);
                            } else if (remaining <= 3) {
                                stepText = getString(1, 197 - (remaining - 1));
                            } else {
                                // With currentStep 0 the step is 1 and string 288 is used; with
                                // currentStep 5 the step is 6 and the text is "6" followed by
                                // string 292.
                                int step = currentStep + 1;
                                // the first four steps have a written ordinal, later ones show the number
                                stepText = new StringBuffer()
                                        .append(step <= 4
                                        ? new StringBuffer().append(getString(1, step + 288 - 1)).append(" ").toString()
                                        : String.valueOf(step)).append(getString(1, 292)).toString();
                            }
                            textPainter.drawText(screenGraphics, stepText, 34, 88, 20);
                        }
                    } else {
                        String string3 = getString(1, 38);
                        smallFont.drawWrappedText(screenGraphics, string3.toUpperCase(), 64, 71, 17, 94);
                    }
                }
                // Cleared only after the panel is painted, so the menu rows below are redrawn
                // every call while the panel is not.
                needsRedraw = false;
            }
            banner.prepare(91);
            // Rows are spaced by rowHeight + 4; row r has its top at 30 + r * (rowHeight + 4).
            int rowHeight = banner.measure(91);
            for (int row = 0; row < menuItemIds.length; row++) {
                if (row == selectedItem) {
                    banner.drawFrame(screenGraphics, 92, 0, 30 + (row * (rowHeight + 4)), 0);
                } else {
                    banner.drawFrame(screenGraphics, 91, 0, 30 + (row * (rowHeight + 4)), 0);
                }
            }
            // Only the first two item labels are drawn, so this layout needs at least two entries
            // in menuItemIds.
            smallFont.drawTextAt(getString(1, menuItemIds[0]), 30, 30 + (rowHeight >> 1), 3);
            smallFont.drawTextAt(getString(1, menuItemIds[1]), 30, 30 + (rowHeight >> 1) + 4 + rowHeight, 3);
        }
    }

    /**
     * Draws one level-select page: a heading, a wrapped description chosen by frame, a field
     * diagram, marker and ball positions for the page's layout, and the "page/total" counter.
     */
    private static void drawLevelSelect() {
        drawTitleMessage(getString(0, 34), 10, -1);

        fillBox(0, 0, 30, 128, 85);

        fillBox(7615260, 0, 0, 128, 30);
        // textAlign is set to -2 only while the description is drawn and is restored to 0 straight
        // after.
        textAlign = -2;

        smallFont.drawWrappedText(screenGraphics, getString(0, 44 + frame), 64, 15, 3, 126);
        textAlign = 0;

        // Pages 1 and 2 share a layout: frame 0 gives 0, frame 1 and 2 give 1, and frame 3 gives
        // 2.
        int layout = frame >= 2 ? frame - 1 : frame;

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
        fontRegular.drawText(screenGraphics, getString(0, 21), ballX, ballY, 3);

        fontRegular.setColorIndex(2);
        fontRegular.drawText(screenGraphics, new StringBuffer().append(frame + 1).append("/").append(pageCount).toString(), 106, 80, 0);
        fontRegular.setColorIndex(0);

        // Only the positions of the arrow sprites are set here; they are not drawn by this method.
        leftButton.setPosition(23, 69);
        rightButton.setPosition(105, 69);
    }

    private static void drawInfoScreen() {
        drawTitleMessage(getString(0, 78), 10, -1);
        fillColorRectAt(screenGraphics, 7615260, 6, 20, 128 - 12, 128 - 38);
        fontRegular.setColorIndex(0);
        // The font size is raised by one for the two texts and lowered again afterwards; both
        // steps must stay paired or the larger size carries over to later screens.
        fontRegular.setSize(fontRegular.getSize() + 1);
        fontRegular.drawWrappedText(screenGraphics, getString(0, 79), 64, 24, 17, 128 - 8);
        fontRegular.drawLabelText(screenGraphics, getString(0, 80), 12, 49, 0);
        fontRegular.setSize(fontRegular.getSize() - 1);
    }

    /**
     * Fills messages[0] and statValues with the two sides' figures from GameData; drawStatsRows
     * then paints them, as refreshAndDrawStats does in that order.
     */
    private static void updateStatsTable() {

        // While stats are locked, both titles are built from string 23 plus a space and a side
        // label, instead of the live text sources.
        if (GameData.statsLocked) {

            String str = new StringBuffer().append(getString(0, 23)).append(" ").toString();

            messages[0][0] = new StringBuffer().append(str).append(getString(0, 21)).toString();
            messages[0][1] = new StringBuffer().append(str).append(getString(0, 20)).toString();
        } else {

            messages[0][0] = GameData.textSourceA.getText();
            messages[0][1] = GameData.textSourceB.getText();
        }

        statValues[0][0] = GameData.getStatValue(false);
        statValues[0][1] = GameData.getStatValue(true);
        if (GameData.statCounts[0][0] != 0) {

            // Integer percentage with a zero-count guard: 3 out of 8 gives 300 / 8 = 37, and a
            // count of 0 gives 0 rather than a division error.
            statValues[1][0] = (GameData.statCounts[1][0] * 100) / GameData.statCounts[0][0];

        } else {
            statValues[1][0] = 0;
        }
        if (GameData.statCounts[0][1] != 0) {

            statValues[1][1] = (GameData.statCounts[1][1] * 100) / GameData.statCounts[0][1];

        } else {
            statValues[1][1] = 0;
        }
        // Row 2 adds up the counts of categories 2 and 6 for each side.
        statValues[2][0] = GameData.statCounts[2][0] + GameData.statCounts[6][0];
        statValues[2][1] = GameData.statCounts[2][1] + GameData.statCounts[6][1];

        statValues[3][0] = GameData.statCounts[8][0];
        statValues[3][1] = GameData.statCounts[8][1];

        statValues[4][0] = GameData.getBonus(false);
        statValues[4][1] = GameData.getBonus(true);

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
                confirmSprite.setColorIndex(1);
                confirmSprite.drawFrame(screenGraphics, 3, 64, anchorY + 19, 0);
                smallFont.setColorIndex(0);
                smallFont.drawText(screenGraphics, messages[0][0], 15 + 44, anchorY + 24, 10);
                smallFont.drawText(screenGraphics, new StringBuffer().append("").append(statValues[0][0]).toString(), 15, anchorY + 24, 6);
                smallFont.drawText(screenGraphics, messages[0][1], 54 + 15, anchorY + 24, 6);
                smallFont.drawText(screenGraphics, new StringBuffer().append("").append(statValues[0][1]).toString(), 113, anchorY + 24, 10);
            } else {
                // Rows are 8 pixels apart: with anchorY 37, row 1 sits at 26 + 8 + 37 = 71.
                smallFont.drawText(screenGraphics, messages[row][0], 64, 26 + (row << 3) + anchorY, 3);
                smallFont.drawText(screenGraphics, new StringBuffer().append("").append(statValues[row][0]).toString(), 15, 26 + (row << 3) + anchorY, 6);
                smallFont.drawText(screenGraphics, new StringBuffer().append("").append(statValues[row][1]).toString(), 113, 26 + (row << 3) + anchorY, 10);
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

        confirmSprite.setColorIndex(1);

        if (selected) {
            confirmSprite.drawFrame(screenGraphics, 1, x, y, 0);
            fontRegular.setColorIndex(0);

        } else {

            confirmSprite.drawFrame(screenGraphics, 0, x, y, 0);
            fontRegular.setColorIndex(1);

        }
        // The label is right-aligned 8 pixels in from the item's right edge and centred vertically
        // on half its height.
        int textX = x + width;
        textX -= 8;

        int textY = y + (height / 2);
        if (value == -2) {
            fontRegular.drawText(screenGraphics, str, textX, textY, 10);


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

            smallFont.setText(getString(0, 28));
            smallFont.setColorIndex(0);

            smallFont.drawText(screenGraphics, valueText, valueX, valueY, 3);

            // The switch item draws its label in the regular font and stops; numeric items use the
            // small font instead.
            if (value == -1) {
                fontRegular.drawText(screenGraphics, str, labelX, textY, 10);
                return;
            }

            smallFont.drawText(screenGraphics, str, labelX, textY, 10);
        }
    }


    private static void drawMenuRows(int xOffset, int yOffset, int textId) {

        if (menuItemIds == null || menuItemIds.length == 0) {


            return;

        }
        // prepare returns the item width and measure the height of frame 0; rows are stacked one
        // height apart from yOffset.
        int prepare = confirmSprite.prepare(0);

        int measure = confirmSprite.measure(0);
        for (int row = 0; row < menuItemIds.length; row++) {
            int itemId = menuItemIds[row];

            // Item id 115 is the sound switch, so it alone gets -1 for the on/off value; every
            // other item is label-only.
            drawMenuItem(0, yOffset + (measure * row), prepare, measure, getString(textId, itemId), selectedItem == row, itemId == 115 ? -1 : -2);

        }

    }

    private static void handleMenuKeys() {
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
                        changeScreen(26);
                        return;
                    case 78:
                        changeScreen(27);
                        return;
                    case 113:
                        closeMenu();
                        resumeGame();
                        resumeMusic();
                        return;
                    case 114:
                    case 120:
                        changeScreen(21);
                        return;
                    case 116:
                        changeScreen(22);
                        return;
                    case 118:
                        changeScreen(23);
                        return;
                    case 119:
                        changeScreen(29);
                        return;
                    case 228:
                        {
                            // The entry lists are rebuilt from GameData2 each time, sized to the
                            // current entry count, and the scroll and selection restart at the
                            // top.
                            changeScreen(63);
                            int entryCount = GameData2.getEntryCount();
                            int index = 0;
                            entryLabels = null;
                            entryStates = null;
                            entryLabels = new int[entryCount];
                            entryStates = new int[entryCount];
                            for (int entry = 0; entry < entryCount; entry++) {
                                entryLabels[entry] = GameData2.getLabelId(entry);
                                entryStates[entry] = GameData2.getEntryState(entry);
                            }
                            entryScroll = 0;
                            selectedItem = 0;
                            return;
                        }
                    case 229:
                        changeScreen(64);
                        entryScroll = 0;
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
                    stopMusic();
                }
            } else if (screenId == 26) {
                if ((keyMask & 0x1010) != 0) {
                    frame--;
                } else {
                    frame++;
                }
                // Adding pageCount before the modulo keeps the page in range: with 4 pages, -1
                // becomes 3 and 4 becomes 0.
                frame = (pageCount + frame) % pageCount;
            }
        }
        // The back key on screen 24 sets up a round and returns to play; screens 20, 25 and 28
        // resume the game and its music; every other screen only closes the menu.
        if ((keyMask & 0x20000) != 0) {
            if (screenId == 24) {
                prepareRound(true, 3);
                returnToGame();
                return;
            }
            if (screenId != 20 && screenId != 25 && screenId != 28) {
                closeMenu();
                return;
            }
            resumeGame();
            closeMenu();
            resumeMusic();
            return;
        }
        // Confirm key: its meaning depends on the dialog screen shown.
        if ((keyMask & 0x40000) != 0) {
            switch (screenId) {
                case 21:
                    {
                        updateMenuState();
                        // Checks which item opened this dialog; if it was item 114 the game is
                        // simply restarted through returnToGame.
                        if (getMenuItems(menuDepth < 1 ? -1 : menuStack[menuDepth - 1])[menuDepth < 1 ? -1 : menuStackSelection[menuDepth - 1]] == 114) {
                            returnToGame();
                            return;
                        }
                        // Outside game mode 16 a further dialog, screen 24, is shown before
                        // restarting.
                        if (GameData.gameMode != 16) {
                            changeScreen(24);
                            return;
                        }
                        boolean restart = true;
                        prepareGame(true, false);
                        prepareRound(true, 3);
                        GameLogic.restart();
                        startPlay();
                        return;
                    }
                case 23:
                    stopMusic();
                    GloftRG09.quitApp();
                    return;
                case 24:
                    returnToGame();
                    return;
                case 29:
                    stopMusic();
                    pendingIndex = -1;
                    // Leaving for the start sequence: music stops, a new start index is chosen,
                    // data is reset, groups 4 and 5 are unloaded and state 26 is entered.
                    startIndex = chooseStartIndex();
                    GameData.reset();
                    unloadGroup(4);
                    unloadGroup(5);
                    startPlay();
                    enterState(26);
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
        if (inGame) {
            pauseFlag = false;
        }
        stopMusic();
        GameData.reset();
        GameLogic.restart();
        loadGroup(4);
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
    private static void freeSound(int sound) {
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
        musicData[sound] = null;
    }

    private static void pauseMusic() {
        // Only a started sound outside ids 3 to 5 is remembered for resumeMusic; the music is
        // stopped either way.
        if (isSoundPlaying(playingSound) && (playingSound < 3 || playingSound > 5)) {
            pendingAction = playingSound;
        }
        stopMusic();
    }

    private static void resumeMusic() {
        playSound(pendingAction, false);
        pendingAction = -1;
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

    static void stopMusic() {
        // Does nothing until musicLoaded is set, so playingSound keeps its value before then.
        if (!musicLoaded) {
            return;
        }
        stopSound(playingSound);
        playingSound = -1;
    }

    private static boolean isSoundPlaying(int sound) {
        if (sound > -1 && musicPlayers != null && musicPlayers[sound] != null) {
            try {
                // State 400 is Player.STARTED, so only a sound that is actually running counts as
                // playing.
                if (musicPlayers[sound].getState() != 400) {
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
                    if (musicPlayers[current].getState() == 400) {
                        return;
                    }
                } catch (Exception e) {}
            }
            // a running sound of higher priority, or none running, lets the new one start over it
            if (current < 0) {
                restart = true;
            } else if (pitchLevels[current] > pitchLevels[sound]) {
                restart = true;
            } else {
                try {
                    if (musicPlayers[current] == null || musicPlayers[current].getState() != 400) {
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
                        // A new player is built from the stored bytes, realized unless already in
                        // state 200 (Player.REALIZED), prefetched and given its loop count before
                        // it starts.
                        musicPlayers[sound] = createPlayer(musicData[sound]);
                        if (musicPlayers[sound] == null) {
                            System.out.println("Sound not created right");
                            return;
                        }
                        playingSound = sound;
                        try {
                            if (musicPlayers[sound].getState() != 200) {
                                musicPlayers[sound].realize();
                            }
                        } catch (Exception e) {
                            musicPlayers[sound].realize();
                        }
                        musicPlayers[sound].prefetch();
                        musicPlayers[sound].setLoopCount(loopCounts[sound]);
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
    static boolean checkCheat(int cheat) {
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
        int prepare = confirmSprite.prepare(0);
        int measure = confirmSprite.measure(0);
        for (int row = 0; row < menuItemIds.length; row++) {
            drawMenuItem(0, 65 + measure * row, prepare, measure, getString(2, menuItemIds[row]), selectedItem == row, optionValues[row]);
        }
    }

    static void refreshAndDrawStats() {
        updateStatsTable();
        drawStatsRows(37);
    }

    static void drawStatusBar() {
        // With an active game the banner shows only within 10 ticks of GameData2.lastTimestamp;
        // with none, the next entry found between 0 and 2 is applied.
        if (GameData2.hasActiveGame()) {

            if (GameData.gameTicks - GameData2.lastTimestamp < 10) {


                GameData2.tickGame();
                int[] activeInfo = GameData2.getActiveInfo();
                String title = null;
                // The banner title comes from a label when activeInfo[1] is 0; otherwise the title
                // is followed by an amount.
                if (activeInfo[1] == 0) {
                    title = getString(0, GameData2.getLabelId(activeInfo[0]));
                } else {
                    int amount = GameData2.getAmount(activeInfo[0]);
                    // Entry 4 adds a unit label picked by flags[4], entries 13 and 14 show the
                    // amount as a time, and the rest append the raw number.
                    if (activeInfo[0] == 4) {
                        title = new StringBuffer().append(GameData2.getTitle(activeInfo[0])).
                                append(" ").
                                append(amount).
                                append(" ").
                                append(gameLabels[4][flags[4]]).toString();
                    } else if (activeInfo[0] != 13 && activeInfo[0] != 14) {
                        title = new StringBuffer().append(GameData2.getTitle(activeInfo[0])).append(amount).toString();
                    } else {
                        title = new StringBuffer().append(GameData2.getTitle(activeInfo[0])).append(formatTime(amount)).toString();
                    }
                }
                arrowSheet.drawFrame(screenGraphics, 16, 64, 108, 0);
                smallFont.setColorIndex(0);
                smallFont.drawWrappedText(screenGraphics, title, 64, 108, 3, 128 - 23);
            }

            // Pending game data is flushed whether or not the banner was drawn this frame.
            if (GameData2.needsFlush()) {
                GameData2.flushGame();
            }

        } else {

            int[] findNextEntry = GameData2.findNextEntry(0, 2);
            if (findNextEntry == null) {
                return;
            }

            GameData2.applyEntry(findNextEntry[0], findNextEntry[1]);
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
