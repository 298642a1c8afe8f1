/*
 * Static drawing and state helpers for a 128x128 canvas game. They cover a line-wipe screen
 * transition stepped once per frame, message screens with a header, body text and soft-key labels,
 * three nested progress bars, score rows drawn as coloured blocks, and record-store helpers that
 * create, check and clear fixed record slots. Every draw goes through the shared screenGraphics,
 * which must be set before any of these methods run. Session state lives in counters and flags,
 * and the transition keeps its progress across calls in frameCounter, savedCount and
 * slideEndPosition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * drawBars passes checksumW, checksumX and barOffsetY as the fill value of its bottom, middle
     * and top bar, whatever their names say.
     */
    private static int checksumW = 716130;
    private static int checksumX = 295480;
    private static int barOffsetY = 77836;
    /**
     * stageCount, maxLives and bottomBarHeight are the heights of the top, middle and bottom bar
     * in drawBars.
     */
    private static int stageCount = 5;
    private static int maxLives = 3;
    private static int bottomBarHeight = 1;

    private static int midBarGap;
    // Both gaps are half the height difference between the first two bars
    private static int bottomBarGap = (midBarGap = stageCount - maxLives >> 1) + (stageCount - maxLives >> 1);

    private static int backgroundColor = 9650972;

    /**
     * The row is picked by (score - 1) / 20 and the column by block number in drawScores. Row 0
     * needs only one entry, because scores 1 to 20 give at most one block.
     */
    private static int colorPalette[][] = {
        { 14342874, 10724259, 5460819 },
        { 3064831, 2274295, 2267630, 2266075, 1143233 },
        { 9430362, 10015822, 8569924, 40971, 4427342 },
        { 16568686, 16562231, 16098054, 15235400, 12744458 },
        { 16533252, 16713489, 12460800, 11536899, 5637376 }
    };

    private static int columnWidths[] = {
        50, 30, 30, 63, 50
    };

    private static int bannerIds[] = {
        319, 328
    };

    private static int boundsY[] = {
        323, 335
    };

    private static String itemNames[];
    static byte buffer[];
    static short shortTable[];
    private static String labelTable3[] = null;
    private static String menuTable2[];
    private static String namePartsB[];
    /**
     * frameCounter is how far the transition lines sit from the band's top and bottom edges.
     * savedCount is where the closing centre line starts. slideEndPosition counts steps, and each
     * step lengthens the side lines by 36 px.
     */
    private static int frameCounter = 0;
    private static int savedCount = 0;

    private static int slideEndPosition;

    public static boolean animationDone;

    /**
     * Indexed by the same (score - 1) / 20 value as the colorPalette row, and used as smallFont's
     * colour index.
     */
    private static byte colorIndexes[] = {
        2, 6, 3, 5, 4
    };

    static Graphics screenGraphics;
    static int countTable[];
    private static Sprite backButton;
    private static Sprite enemySprite;
    static TextPainter fontRegular;
    static TextPainter smallFont;

    static TextPainter menuFont;

    private static TextPainter arrowMarker;
    static TextPainter banner;
    static TextPainter arrowSheet;
    static TextPainter spriteSheet;

    private static TextPainter dialogLayer;

    public static long startTime;
    static GameData loader;

    static int counters[];
    static int flags[];
    public static int lastSelection1;
    public static int lastSelection2;
    public static int cursorDy;
    public static int cursorRow;
    public static int fromX;
    public static int fromY;
    private static byte mode;
    private static int commandStack[];
    private static int cardTypes[];
    private static int currentPoints;
    private static int digitValues[];
    private static Image backBuffer;

    private static String playerName;
    private static int focusIndex;
    private static int currentCardId;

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
        if (savedCount >= 128) {
            animationDone = true;
            if (!closing) {
                frameCounter = 0;
                savedCount = 0;
                slideEndPosition = 0;
            }
        }
        screenGraphics.setClip(0, y, 128, height + 1);
        screenGraphics.setColor(color);
        // Example with height 18: the threshold is 8 and the step is 2. frameCounter goes 2, 4, 6,
        // 8, 10, so from the fourth call on, a centre line is drawn instead.
        if (closing && frameCounter <= (height >> 1) - 1) {
            frameCounter += height >> 3;
        }
        if (closing && frameCounter >= (height >> 1) - 1) {
            screenGraphics.drawLine(savedCount, y + height / 2, 128, y + height / 2);
            // Over four centre-line calls, savedCount reaches 42, 84, 126 and then 168, so the
            // next call marks the wipe done.
            savedCount += 42;
        } else {
            screenGraphics.drawLine(0, y + frameCounter, slideEndPosition * 36, y + frameCounter);
            screenGraphics.drawLine(128 - slideEndPosition * 36, y + height - frameCounter, 128, y + height - frameCounter);
        }
        // The band between the two lines is filled only from the fifth call on, and only when
        // fillColor is not negative. Its height shrinks by twice frameCounter.
        if (slideEndPosition > 3 && fillColor >= 0) {
            fillColorRectAt(screenGraphics, fillColor, 0, y + 1 + frameCounter, 128, height - 1 - (frameCounter << 1));
        }
        slideEndPosition++;
        resetClip(screenGraphics, 0, 0, 128, 128);
        // Four steps give 4 * 36 = 144, which covers the 128 px width, so the fourth call is the
        // first to return true.
        if (128 <= slideEndPosition * 36) {
            return true;
        }
        return false;
    }

    static void shiftSmallFont(int delta) {
        // smallFont may not be loaded yet; in that case nothing happens.
        if (smallFont != null) {
            smallFont.reset();
            smallFont.setPosition(smallFont.getPosition() + delta);
        }
    }

    private static Sprite newSprite() {
        Sprite sprite = new Sprite( null, 0, 0 );
        Sprite sprite2 = sprite;
        // sprite2 is the same object as sprite. dialogLayer is attached only when the new sprite
        // has no frame set.
        if( sprite.frameSet == null )
            sprite2.setLayer( dialogLayer, 0, 0 );
        return sprite2;
    }
    
    private static void resetCounters() {
        // -1 marks "no selection" for the cursor and selection fields.
        lastSelection2 = lastSelection1 = -1;
        fromX = fromY = -1;
        cursorRow = cursorDy = -1;
        currentCardId = 0;
        focusIndex = 0;
        loadState();
    }
    
    private static void initState() {
        // The level, the sound and the loader reference are all released before the new GameData
        // is created.
        unloadLevel();
        stopCurrentSound();
        loader = null;
        collectGarbage();
        loader = new GameData();
        // counters[4] is split in two, so 7 gives halfCount 3 and oddFlag true.
        int listIndex = counters[4];
        GameData.halfCount = listIndex / 2;
        GameData.oddFlag = (listIndex & 1) == 1;

        setScreen( 40 );
    }
    
    private static void drawSpriteAt(Sprite sprite, int x, int y) {
        // The clip is a 24x20 box around the slot, and the full-screen clip is restored
        // afterwards.
        screenGraphics.setClip(x + 1, y - 1, 24, 20);
        sprite.setPosition(x + 13, y + 18);
        resetClip(screenGraphics, 0, 0, 128, 128);
    }
    
    private static void drawSpritePair(Sprite sprite, Sprite sprite2, int x, int y, int sep, boolean flag) {
        // When flag is true, only the positions move. When it is false, the current frames are
        // drawn at x and x + sep and the positions stay unchanged.
        if (flag) {
            sprite.setPosition(x, y);
            sprite2.setPosition(x + sep, y);
            return;
        } else {
            sprite.frameSet.drawFrame(screenGraphics, sprite.frameIndex, 0, x, y);
            sprite2.frameSet.drawFrame(screenGraphics, sprite2.frameIndex, 0, x + sep, y);
        }
    }
 
    static void drawMessage(String s, int i, int j, String s1) {
        if(s != null) {
            // Both header images must be loaded; otherwise a plain 128x30 strip is filled instead.
            if(menuFont != null && banner != null) {
                banner.drawAt(screenGraphics, 5, 0, 11, 0);
                menuFont.drawAt(screenGraphics, 26, 0, 0, 0);
                banner.drawAt(screenGraphics, 1, 0, 73, 0);
            }
            else
            {
                fillColorRect(0 + 11540224, 0, 0, 128, 30);
            }
            fontRegular.setText(s);
            // charWidth, read after setText, is treated as the title width. If half of it exceeds
            // 64, the title would not fit centred, so it is drawn left-anchored at x 0 (anchor 20
            // = TOP|LEFT) instead of centred at 64 (17 = TOP|HCENTER).
            int k = 64 - (TextPainter.charWidth >> 1);
            if(k < 0)
            {
                fontRegular.drawText(screenGraphics, s, 0, 4, 20);
            } else
            {
                fontRegular.drawText(screenGraphics, s, 64, 4, 17);
            }
        }
        drawIcons(i, j, true);
        if(s1 != null)
        {
            fillColorRectAt(screenGraphics, 0 + 7615260, 0, 49, 128, 30);
            // The font position is raised by one only for the wrapped body text and restored
            // afterwards, so later draws are unaffected.
            fontRegular.setPosition(fontRegular.getPosition() + 1);
            fontRegular.drawWrapped(screenGraphics, s1, 64, 64, 3, 124);
            fontRegular.setPosition(fontRegular.getPosition() - 1);
        }
    }
    
    private static void drawTitleMessage(String s, int i, int j) {
        if(backBuffer != null)
        {
            // backBuffer, when present, serves as the backdrop; otherwise the screen is cleared
            // with fillBox.
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
        } else
        {
            fillBox(screenGraphics, 0, 0, 0, 128, 128);
        }
        drawMessage(s, i, j, null);
    }
    
    private static void drawBars(int i, int j, int k) {
        screenGraphics.setColor(16735253);
        // A value of -1 means "no percentage" and draws full bars. Widths scale a percentage to
        // 128 px, so k = 50 gives (50 << 7) / 100 = 64.
        boolean flag = k == -1;
        if(flag)
        {
            k = 100;
        }
        fillColorRect(barOffsetY, 0, i, (k << 7) / 100, stageCount);
        fillColorRect(checksumX, 0, i + midBarGap, (k << 7) / 100, maxLives);
        fillColorRect(checksumW, 0, i + bottomBarGap, (k << 7) / 100, bottomBarHeight);
    }
    
    static void drawIcons(int i, int j, boolean flag) {
        if(flag && menuFont != null)
        {
            menuFont.setColorIndex(0);
            menuFont.drawAt(screenGraphics, 0, 0, 117, 0);
            menuFont.setColorIndex(0);
        } else
            if(flag && menuFont == null)
            {
                fillColorRect(0 + 11540224, 0, 115, 128, 13);
            }
        fontRegular.setColorIndex(0);
        // i is the right soft-key label and j the left one, both taken from text group 0. In
        // screen 39 with nothing selected, arrow frame 9 is shown instead. The left slot tests i
        // for this too.
        if(i != -1)
        {
            if(i == 39 && GameData.selectedIndex == -1)
            {
                arrowSheet.drawAt(screenGraphics, 9, 115, 118, 0);
            } else
            {
                fontRegular.drawText(screenGraphics, getText(0, i), 125, 125, 40);
            }
        }
        if(j != -1)
        {
            if(i == 39 && GameData.selectedIndex == -1)
            {
                arrowSheet.drawAt(screenGraphics, 9, 1, 118, 0);
                return;
            }
            fontRegular.drawText(screenGraphics, getText(0, j), 3, 125, 36);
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
  
    static String getLabel(int i, int j, int k) {
        if(j == -1) {
            // Slot 21 holds the player's name once counters[0] is 2 or more; before that it is
            // slot 11. When j is set, i is ignored and the label is menuTable2[j] followed by
            // namePartsB[k].
            if((counters[0] >= 2 ? (i == 20 + 1) : (i == 10 + 1)))
            {
                return playerName;
            } else
            {
                return labelTable3[i];
            }
        } else
        {
            return (new StringBuffer()).append(menuTable2[j]).append(namePartsB[k]).toString();
        }
    }
    
    public static boolean isActiveState() {
        return counters[0] == 1 || counters[0] == 3;
    }
    
    /**
     * Both arrays list values from 0 to 100, one row every 8 px from y 68: as on the left, as1
     * mirrored on the right. For example, 45 gives colour row (45 - 1) / 20 = 2 and 45 / 20 = 2
     * blocks, each 7 px wide, at x 20 and 27. Values above 100 would index past the palette.
     */
    private static void drawScores(int x, int y, byte as[], byte as1[]) {
        if(as != null) {
            for(int i = 0; i < as.length; i++)
            {
                String s = (new StringBuffer()).append("").append(as[i]).toString();
                int k = (as[i] - 1) / 20;
                smallFont.setColorIndex(colorIndexes[k]);
                smallFont.drawText(screenGraphics, s, 8, 68 + (i << 3), 20);
                for(int l = 0; l < as[i] / 20; l++)
                {
                    fillBox(screenGraphics, colorPalette[k][l], 20 + l * 7, 68 + (i << 3), 7, 3);
                }

            }

        }
        if(as1 != null) {
            for(int j = 0; j < as1.length; j++)
            {
                String s1 = (new StringBuffer()).append("").append(as1[j]).toString();
                int l1 = (as1[j] - 1) / 20;
                smallFont.setColorIndex(colorIndexes[l1]);
                smallFont.drawText(screenGraphics, s1, 120, 68 + (j << 3), 24);
                for(int i2 = 0; i2 < as1[j] / 20; i2++)
                {
                    // Right-column blocks grow leftwards from x 100.
                    fillBox(screenGraphics, colorPalette[l1][i2], 100 - i2 * 7, 68 + (j << 3), 7, 3);
                }

            }

        }
    }
    
    private static void createSprites() {
        backButton = null;
        enemySprite = null;
        // Frames 32 and 33 of spriteSheet are used, and each starts animation 0.
        backButton = new Sprite(spriteSheet, 32, 0);
        enemySprite = new Sprite(spriteSheet, 33, 0);
        backButton.play(0, false);
        enemySprite.play(0, false);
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
            byte abyte0[] = new byte[0];
            // Writing zero bytes makes hasRecord report false for this type afterwards. If the ID
            // does not exist, the exception is swallowed.
            recordstore.setRecord(recordType, abyte0, 0, abyte0.length);
        } catch(Exception _ex) { } finally {
            try {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            } catch(Exception _ex) { }
        }
    }

}
