/*
 * Full-screen canvas that loads game resources step by step, decodes data tables, turns key events
 * into bit masks and draws simple interface shapes. startLoading picks a target scene, sets
 * loadStep to 0 and switches to state 11. Each later call to stepLoading runs one step of
 * runLoadStep, or a scene-specific step, and keeps the progress in loadProgress. When a step
 * returns -1, the canvas switches to the target scene. The load steps share the static sprite,
 * string and table fields, and later steps use objects that earlier steps created, so the step
 * order matters. Key callbacks set bits in pressedKeys, heldKeys and releasedKeys, and
 * releaseInput clears them again for each frame.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas  implements Runnable
{

    // Advances loading for the current scene and switches to it once loading has finished.
    private static final void stepLoading()
    {
        // Picks how progress is measured. Scene 40 hands the work to RaceScreen.twoPlayerStep.
        // Scene 44 reports Clock.elapsedTicks until started is set, and -1 after that. Every other
        // scene runs the shared loader.
        switch(sceneIndex)
        {
        case 23:
            // showHud is set before the step runs, so in scene 23 the loader always skips the
            // background drawing in step 1 and tinyFont in step 21, and loads cursorSet in step
            // 12.
            showHud = true;
            loadProgress = runLoadStep();
            // Progress is loadStep*100/24 after the step. After the seventh step that is 700/24 =
            // 29, so from then on the flag is cleared.
            if(loadProgress >= 28)
                showHud = false;
            break;

        case 40:
            loadProgress = RaceScreen.twoPlayerStep();
            break;

        case 44:
            if(!started)
            {
                loadProgress = Clock.elapsedTicks();
                break;
            }
            loadProgress = -1;
            break;

        default:
            loadProgress = runLoadStep();
            if(loadProgress >= 28)
                showHud = false;
            break;
        }
        // -1 means loading has finished. The first time it is seen with started false, only
        // started is set. In the shared loader, the next call returns -1 again because loadStep
        // stays at or above 25, and that call does the switch.
        if(loadProgress == -1)
        {
            if(started)
            {
                // Scenes 44 and 40 drop charSprites and backgroundSprite, so step 6 reloads them
                // the next time the loader runs.
                if(sceneIndex == 44 || sceneIndex == 40)
                    clearLoadCache();
                replaceState(sceneIndex);
                // A pending reload is used once: the flag is cleared before enterState(0, false),
                // so entering state 6 again does not repeat it.
                if(currentState() == 6 && needsReload)
                {
                    needsReload = false;
                    enterState(0, false);
                }
                GameCanvas.scrollBy(1);
            }
            started = true;
            return;
        }
        // Clamps progress to 100. The -1 result never gets here because of the early return above.
        if(loadProgress >= 100)
            loadProgress = 100;
    }

    /**
     * Step 7 calls this after it opens "/it". Both byte blocks come from that open pack, and the
     * pack stays open for step 8.
     */
    private static final void loadData()
    {
        // Every readArray call takes the same header and body. The first argument matches the
        // number of array dimensions in the cast, and the fourth matches the element type: 0 gives
        // byte, 1 gives short and 2 gives int arrays.
        byte headerBytes[] = readResource(3, false, null);
        byte bodyBytes[] = readResource(4, false, null);
        // costTable is built from a two-dimensional int array. The array is flattened and then
        // converted with mode 0, and the cast shows the result is a byte array.
        GameCanvas.costTable = (byte[])GameCanvas.convertArray((Object)flatten((Object)(int[][])readArray(2, 3, 0, 2, bodyBytes, headerBytes)), 0);
        GameCanvas.attackValues = (short[])readArray(1, 377, 374, 1, bodyBytes, headerBytes);
        GameCanvas.byteTable = (byte[])readArray(1, 388, 385, 0, bodyBytes, headerBytes);
        readArray(1, 399, 396, 0, bodyBytes, headerBytes);
        GameCanvas.iconIndices = (byte[])readArray(1, 410, 407, 0, bodyBytes, headerBytes);
        readArray(1, 421, 418, 0, bodyBytes, headerBytes);
        GameCanvas.flagData = (byte[])readArray(1, 432, 429, 0, bodyBytes, headerBytes);
        GameCanvas.chunks = (byte[][])readArray(2, 443, 440, 0, bodyBytes, headerBytes);
        GameCanvas.secondaryWeights = (byte[][])readArray(2, 622, 619, 0, bodyBytes, headerBytes);
        GameCanvas.cardLayouts = (byte[][])readArray(2, 801, 798, 0, bodyBytes, headerBytes);
        GameCanvas.cardTexts = (byte[][])readArray(2, 828, 825, 0, bodyBytes, headerBytes);
        GameCanvas.paletteData = (byte[])readArray(1, 855, 852, 0, bodyBytes, headerBytes);
        GameCanvas.hintTexts = (byte[][])readArray(2, 866, 863, 0, bodyBytes, headerBytes);
        GameCanvas.offsetTable = (int[][])readArray(2, 893, 890, 2, bodyBytes, headerBytes);
        GameCanvas.damageTable = (short[])readArray(1, 979, 976, 1, bodyBytes, headerBytes);
        GameCanvas.armorTable = (short[])readArray(1, 990, 987, 1, bodyBytes, headerBytes);
        Actor.stateBytes = (byte[])readArray(1, 1001, 998, 0, bodyBytes, headerBytes);
        Actor.codes = (int[])readArray(1, 1012, 1009, 2, bodyBytes, headerBytes);
        Actor.widths = (short[])readArray(1, 1023, 1020, 1, bodyBytes, headerBytes);
        Actor.speeds = (short[])readArray(1, 1034, 1031, 1, bodyBytes, headerBytes);
        Actor.typeBytes = (byte[])readArray(1, 1045, 1042, 0, bodyBytes, headerBytes);
        Actor.offsets = (int[])readArray(1, 1056, 1053, 2, bodyBytes, headerBytes);
        Actor.heights = (short[])readArray(1, 1067, 1064, 1, bodyBytes, headerBytes);
        Actor.angles = (short[])readArray(1, 1078, 1075, 1, bodyBytes, headerBytes);
        Actor.colors = (int[])readArray(1, 1089, 1086, 2, bodyBytes, headerBytes);
        Actor.timings = (short[])readArray(1, 1100, 1097, 1, bodyBytes, headerBytes);
        Actor.frameTimes = (short[])readArray(1, 1111, 1108, 1, bodyBytes, headerBytes);
        Actor.bodyFlags = (byte[])readArray(1, 1122, 1119, 0, bodyBytes, headerBytes);
        Actor.hitFlags = (byte[])readArray(1, 1133, 1130, 0, bodyBytes, headerBytes);
        Actor.targets = (byte[])readArray(1, 1144, 1141, 0, bodyBytes, headerBytes);
        Actor.sounds = (byte[])readArray(1, 1155, 1152, 0, bodyBytes, headerBytes);
        Actor.levels = (byte[])readArray(1, 1166, 1163, 0, bodyBytes, headerBytes);
        Actor.masks = (byte[])readArray(1, 1177, 1174, 0, bodyBytes, headerBytes);
        readArray(1, 1188, 1185, 0, bodyBytes, headerBytes);
        Actor.counts = (short[])readArray(1, 1199, 1196, 1, bodyBytes, headerBytes);
        Actor.deltas = (short[])readArray(1, 1210, 1207, 1, bodyBytes, headerBytes);
        Actor.positions = (short[])readArray(1, 1221, 1218, 1, bodyBytes, headerBytes);
        Actor.paths = (byte[][])readArray(2, 1232, 1229, 0, bodyBytes, headerBytes);
        Actor.lengths = (short[])readArray(1, 1275, 1272, 1, bodyBytes, headerBytes);
        Actor.xs = (short[])readArray(1, 1286, 1283, 1, bodyBytes, headerBytes);
        Actor.ys = (short[])readArray(1, 1297, 1294, 1, bodyBytes, headerBytes);
        Actor.zs = (short[])readArray(1, 1308, 1305, 1, bodyBytes, headerBytes);
        Actor.ids = (short[])readArray(1, 1319, 1316, 1, bodyBytes, headerBytes);
        Actor.pieces = (byte[][])readArray(2, 1330, 1327, 0, bodyBytes, headerBytes);
        Actor.cues = (byte[][])readArray(2, 1413, 1410, 0, bodyBytes, headerBytes);
        Actor.nodes = (byte[][])readArray(2, 1496, 1493, 0, bodyBytes, headerBytes);
        Actor.weights = (byte[])readArray(1, 1531, 1528, 0, bodyBytes, headerBytes);
        // grids is a four-dimensional byte array, the only one of that depth here. The frames
        // table below has three dimensions.
        Actor.grids = (byte[][][][])readArray(4, 1542, 1539, 0, bodyBytes, headerBytes);
        Actor.tables = (short[][])readArray(2, 2185, 2182, 1, bodyBytes, headerBytes);
        Actor.rules = (byte[][])readArray(2, 2220, 2217, 0, bodyBytes, headerBytes);
        Actor.notes = (byte[][])readArray(2, 2255, 2252, 0, bodyBytes, headerBytes);
        Actor.frames = (byte[][][])readArray(3, 2334, 2331, 0, bodyBytes, headerBytes);
        RaceScreen.partners = (byte[][])readArray(2, 2465, 2462, 0, bodyBytes, headerBytes);
        RaceScreen.lanes = (byte[])readArray(1, 2508, 2505, 0, bodyBytes, headerBytes);
    }

    /**
     * Needs string table 1, which step 4 loads just before calling this.
     */
    private static final void loadStrings()
    {
        // Identity order 0 to 9. The sort below swaps this array at the same indices as cardNames,
        // so it needs at least as many entries as there are card names.
        GameCanvas.cardNameOrder = (new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        });
        GameCanvas.cardNames = GameCanvas.getStrings(1, 42, 51);
        GameCanvas.labels = GameCanvas.getStrings(1, 57, 78);
        GameCanvas.helpNames = GameCanvas.getStrings(1, 94, 115);
        GameCanvas.moveNames = GameCanvas.getStrings(1, 131, 136);
        // Only on the first run, entry 11 of helpNames is replaced by a string picked by
        // chosenEntry, counted from index 179 of table 1.
        if(firstRun)
            GameCanvas.helpNames[11] = GameCanvas.getString(1, 179 + chosenEntry);
        // Sort the names, applying the same swaps to cardNameOrder, then reload the names unsorted
        for(int i = 0; i < GameCanvas.cardNames.length; i++)
        {
            // Insertion sort. For example, names ["b","a","c"] cause one swap at j=1, so
            // cardNameOrder starts 1,0,2. After sorting, cardNameOrder[k] is the original index of
            // the k-th name in alphabetical order.
            for(int j = i; j > 0 && GameCanvas.cardNames[j - 1].compareTo(GameCanvas.cardNames[j]) > 0; j--)
            {
                GameCanvas.swapElements((Object)GameCanvas.cardNameOrder, j, j - 1);
                GameCanvas.swapElements(GameCanvas.cardNames, j, j - 1);
            }

        }

        // Reloading puts cardNames back in original order. Code that wants the names
        // alphabetically goes through cardNameOrder.
        GameCanvas.cardNames = GameCanvas.getStrings(1, 42, 51);
    }

    /**
     * A negative scene keeps the current target and state but still resets loadStep, so the loader
     * starts again from step 0. Sounds are stopped first.
     */
    static final void startLoading(int scene)
    {
        GameCanvas.clearQueuedSound();
        GameCanvas.stopPlayingSound();
        loadStep = 0;
        if(scene >= 0)
        {
            sceneIndex = scene;
            replaceState(11);
        }
        GameCanvas.scrollBy(2);
        GameCanvas.settleMemory();
        // Scenes 23, 20 and 40 free the menu strings, sounds and shared sprites through resetAll
        // before loading. Scene 6 does the same below.
        if(scene == 23 || scene == 20 || scene == 40)
        {
            resetAll();
            GameCanvas.backgroundBuffer = null;
        }
        if(scene == 6)
            resetAll();
    }

    /**
     * A null path reads from the pack that is already open. The entry's bytes are read before the
     * pack is closed or the entry released, and the sprite is then parsed from that byte array.
     */
    static final Animation loadSprite(String path, boolean resourceFlag, int index, boolean closeAll, int mode)
    {
        if(path != null)
            loadResource(path, resourceFlag);
        byte data[] = readResource(index, false, null);
        if(closeAll)
            GameCanvas.closeResources();
        else
            releaseResource(index);
        Animation sprite = new Animation();
        sprite.load(data, 0);
        if(mode != -1)
            sprite.setMode(mode);
        return sprite;
    }

    static final Animation loadSprite(String path, boolean resourceFlag, int index, boolean closeAll)
    {
        // Passes -1 as the mode.
        return loadSprite(path, resourceFlag, index, closeAll, -1);
    }

    static final Animation loadSprite(String path, boolean resourceFlag, int index, boolean closeAll, boolean centered)
    {
        return loadSprite(path, resourceFlag, index, closeAll, -1, centered);
    }

    /**
     * Loads the sprite and, if centered is set, calls setBounds(0, 0, -1, -1) and then center() on
     * it.
     */
    static final Animation loadSprite(String path, boolean resourceFlag, int index, boolean closeAll, int mode, boolean centered)
    {
        Animation sprite = loadSprite(path, resourceFlag, index, closeAll, mode);
        if(centered)
        {
            sprite.setBounds(0, 0, -1, -1);
            sprite.center();
        }
        return sprite;
    }

    /**
     * Runs the single step chosen by loadStep and then increments loadStep. It returns
     * loadStep*100/24, or -1 once 25 steps (0 to 24) have run. For example, running step 12 leaves
     * loadStep at 13 and returns 1300/24 = 54. Steps reuse packs left open by earlier steps: 3
     * leaves "/st" open for 4, 7 leaves "/it" open for 8, and 14 leaves "/ft" open for 15 and 16.
     */
    private static final int runLoadStep()
    {
        switch(loadStep)
        {
        // Step 0 and any number without a case only settle memory.
        default:
            GameCanvas.settleMemory();
            break;

        case 1:
            if(!showHud && !showHud)
            {
                // The 176x208 offscreen image is created once and reused until resetAll or
                // startLoading sets it to null.
                if(GameCanvas.backgroundBuffer == null)
                    GameCanvas.backgroundBuffer = Image.createImage(176, 208);
                tempSprite = loadSprite("/it", false, 0, true);
                // States 62 and 101 keep the sprite's mode unchanged and get the overlay frame
                // below drawn at x offset -5.
                if(currentState() != 62 && currentState() != 101)
                    tempSprite.setMode(1);
                tempSprite.draw(GameCanvas.backgroundBuffer.getGraphics(), 0, 0, 0, 0);
                // With abortFlag set, the background sprite is dropped right after it is drawn
                // into the offscreen image.
                if(abortFlag)
                    tempSprite = null;
            }
            if(currentState() == 62 || currentState() == 101)
            {
                Animation overlay = loadSprite("/it", false, 1, true);
                overlay.draw(GameCanvas.backgroundBuffer.getGraphics(), 0, 0, -5, 0);
            }
            break;

        case 2:
            interfaceSprite = loadSprite("/d1", false, 3, false, false);
            GameCanvas.closeResources();
            break;

        case 12:
            if(showHud)
            {
                cursorSet = loadSprite("/d2", false, 0, true, false);
                GameCanvas.closeResources();
            }
            break;

        case 3:
            loadResource("/st", false);
            // String table 0 is parsed only when slot 0 of stringTableData is empty. "/st" stays
            // open for step 4, which closes it.
            if(stringTableData[0] == null)
            {
                GameCanvas.loadStringTable(0, readResource(0, false, null), readResource(1, false, null));
                GameCanvas.firstNames = GameCanvas.getStrings(0, 48, 62);
                GameCanvas.altLabels = GameCanvas.getStrings(0, 63, 77);
            }
            break;

        case 4:
            if(stringTableData[1] == null)
            {
                GameCanvas.loadStringTable(1, readResource(2, false, null), readResource(3, false, null));
                loadStrings();
            }
            GameCanvas.closeResources();
            break;

        case 5:
            loadResource("/ft", true);
            // The small font is loaded once. Its frame set comes from entry 2, and rebuild runs
            // after the frame set is assigned.
            if(GameCanvas.smallFont == null)
            {
                GameCanvas.smallFont = loadSprite(null, false, 4, false, 3);
                GameCanvas.smallFont.frameSet = readResource(2, false, null);
                GameCanvas.smallFont.rebuild();
            }
            GameCanvas.closeResources();
            break;

        case 6:
            // Runs again if either field is null, which clearLoadCache causes. Entries 0 to 6 hold
            // the seven character sprites and entry 7 the background.
            if(charSprites == null || backgroundSprite == null)
            {
                charSprites = new Animation[7];
                loadResource("/s1", false);
                for(int i = 0; i < 7; i++)
                {
                    charSprites[i] = new Animation();
                    charSprites[i].loadRaw(readResource(0 + i, false, null), 0);
                }

                backgroundSprite = new Animation();
                backgroundSprite.load(readResource(7, false, null), 0);
                GameCanvas.closeResources();
            }
            break;

        case 7:
            loadResource("/it", false);
            loadData();
            break;

        case 8:
            MissionTable.load(readResource(5, false, null));
            GameCanvas.closeResources();
            break;

        case 9:
            drawScreen3();
            break;

        case 10:
            // Both menu string groups are built only once and kept across loads.
            if(menuTextA == null)
            {
                menuTextA = new String[2][];
                menuTextA[0] = GameCanvas.getStrings(0, 27, 28);
                menuTextA[1] = GameCanvas.getStrings(1, 168, 169);
            }
            if(menuTextB == null)
            {
                menuTextB = new String[5][];
                menuTextB[0] = GameCanvas.getStrings(1, 147, 148);
                menuTextB[1] = GameCanvas.getStrings(1, 157, 159);
                menuTextB[2] = new String[5];
                menuTextB[2][0] = "2";
                menuTextB[2][1] = "3";
                menuTextB[2][2] = "4";
                menuTextB[2][3] = "5";
                menuTextB[2][4] = "6";
                menuTextB[3] = new String[2];
                menuTextB[3][0] = "1";
                menuTextB[3][1] = "3";
                menuTextB[4] = GameCanvas.getStrings(1, 161, 163);
            }
            break;

        case 11:
            loadResource("/d1", false);
            // cursorSprite2 is kept once loaded. The digit, corner and arrow sprites are reloaded
            // on every run.
            if(cursorSprite2 == null)
                cursorSprite2 = loadSprite(null, false, 0, false, 2);
            digitSprite = loadSprite(null, false, 1, false, false);
            cornerSprite = loadSprite(null, false, 2, false, false);
            arrowSprite = loadSprite(null, false, 4, false);
            GameCanvas.closeResources();
            break;

        case 13:
            // The animators wrap interfaceSprite from step 2 and the sprites from step 11, so those
            // steps must come first.
            cursorSprite = new SpriteAnimator(interfaceSprite, 0, 0);
            arrowLeft = new SpriteAnimator(arrowSprite, 32, 0);
            arrowRight = new SpriteAnimator(arrowSprite, 33, 0);
            arrowLeft.seek(0, false);
            arrowRight.seek(0, false);
            scrollUpArrow = new SpriteAnimator(cursorSprite2, 0, 0);
            scrollDownArrow = new SpriteAnimator(cursorSprite2, 1, 0);
            layerA = new SpriteAnimator(digitSprite, 0, 0);
            altSelectArrow = new SpriteAnimator(digitSprite, 1, 0);
            // The banner sprite and its animator bannerAnimator are created together, only once.
            if(bannerSprite == null)
            {
                bannerSprite = loadSprite("/s8", false, 4, true, false);
                bannerAnimator = new SpriteAnimator(bannerSprite, 1, 0);
                GameCanvas.closeResources();
            }
            break;

        case 14:
            loadResource("/ft", true);
            // baseSprite falls back to smallFont from step 5, and bigFont then follows baseSprite.
            if(baseSprite == null)
                baseSprite = smallFont;
            bodyFont = smallFont;
            bigFont = baseSprite;
            if(fontSprite == null)
            {
                fontSprite = loadSprite(null, false, 5, false);
                // fontSprite shares smallFont's frame set and is rebuilt from it.
                fontSprite.frameSet = GameCanvas.smallFont.frameSet;
                fontSprite.rebuild();
                fontSprite.width += 3;
            }
            titleFont = fontSprite;
            break;

        case 15:
            if(iconSprite == null)
            {
                iconSprite = loadSprite(null, false, 6, false);
                iconSprite.frameSet = readResource(3, false, null);
            }
            break;

        case 16:
            if(buttonSprite == null)
            {
                buttonSprite = loadSprite(null, false, 7, false);
                // buttonSprite shares iconSprite's frame set, so step 15 must run before this
                // step.
                buttonSprite.frameSet = iconSprite.frameSet;
            }
            GameCanvas.bigFont.setMode(0);
            GameCanvas.closeResources();
            break;

        // These steps do no work but still count toward progress.
        case 17:
        case 23:
        case 24:
            break;

        case 18:
            // menuItems[2] holds "2" to "6". In menuItems[3], the loop i=1,3 writes indices 0 and
            // 1, giving "1" and "3". extraText points at the same inner arrays rather than copies,
            // so a change to one shows in the other.
            menuItems = new String[5][];
            menuItems[0] = GameCanvas.getStrings(1, 147, 148);
            menuItems[1] = GameCanvas.getStrings(1, 157, 159);
            menuItems[2] = new String[5];
            for(int i = 2; i <= 6; i++)
                menuItems[2][i - 2] = String.valueOf(i);

            menuItems[3] = new String[2];
            for(int i = 1; i <= 3; i += 2)
                menuItems[3][i / 2] = String.valueOf(i);

            menuItems[4] = GameCanvas.getStrings(1, 161, 163);
            GameCanvas.extraText = new String[5][];
            GameCanvas.extraText[0] = GameCanvas.getStrings(0, 27, 28);
            GameCanvas.extraText[1] = menuItems[2];
            GameCanvas.extraText[2] = menuItems[3];
            GameCanvas.extraText[3] = menuItems[1];
            GameCanvas.extraText[4] = GameCanvas.getStrings(1, 168, 169);
            break;

        case 19:
            loadResource("/d2", false);
            // Six button sprites come from entries 1 to 6 of "/d2".
            GameCanvas.buttonSprites = new Animation[6];
            for(int i = 0; i < 6; i++)
                GameCanvas.buttonSprites[i] = loadSprite(null, false, 1 + i, false);

            GameCanvas.closeResources();
            break;

        case 22:
            loadEndScreen();
            break;

        case 20:
            loadAllSounds();
            break;

        case 21:
            if(!showHud)
                tinyFont = loadSprite("/s8", false, 3, true, 0);
            break;
        }
        loadStep++;
        // At loadStep 24 the result is 2400/24 = 100, so progress reaches 100 one step before -1
        // is returned.
        if(loadStep >= 25)
            return -1;
        else
            return (loadStep * 100) / 24;
    }

    /**
     * Makes step 6 load the character and background sprites again.
     */
    static final void clearLoadCache()
    {
        GameCanvas.charSprites = null;
        GameCanvas.backgroundSprite = null;
    }

    private static final void clearSprites()
    {
        GameCanvas.smallFont = null;
        interfaceSprite = null;
        GameCanvas.titleFont = null;
        cursorSprite2 = null;
        GameCanvas.bigFont = null;
        buttonSprite = null;
        cornerSprite = null;
        arrowSprite = null;
        GameCanvas.backgroundSprite = null;
        tinyFont = null;
    }

    /**
     * Frees the menu strings, string table 1, sound group 1 and the shared sprites and animators,
     * then settles memory. Steps that check for null load them again.
     */
    private static final void resetAll()
    {
        GameCanvas.backgroundBuffer = null;
        tinyFont = null;
        GameCanvas.menuItems = null;
        GameCanvas.freeStrings(1);
        endScreenSprite = null;
        GameCanvas.releaseSounds(1);
        GameCanvas.buttonSprites = null;
        GameCanvas.mainLayer = null;
        GameCanvas.bonusBar = null;
        GameCanvas.layerF = null;
        GameCanvas.cursorSet = null;
        digitSprite = null;
        GameCanvas.bodyFont = null;
        GameCanvas.cursorSprite = null;
        GameCanvas.layerA = null;
        altSelectArrow = null;
        GameCanvas.settleMemory();
    }

    /**
     * Loaded once, with speed 4 and frames from loadFrame(0).
     */
    private static final void loadEndScreen()
    {
        if(endScreenSprite == null)
        {
            endScreenSprite = loadSprite("/s9", false, 1, true);
            endScreenSprite.setSpeed(4);
            endScreenSprite.setFrames(GameCanvas.loadFrame(0), 0, null);
        }
    }

    /**
     * releasedKeys marks every release. clickedKeys also gets the bit if the key was still held, so
     * it records a press followed by a release.
     */
    protected final void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);
        if((heldKeys & mask) != 0)
            clickedKeys |= mask;
        releasedKeys |= mask;
    }

    /**
     * Repeated presses of a key that is still held are ignored. pressedKeys marks a new press in
     * this frame, and heldKeys stays set until releaseInput sees the release.
     */
    protected final void keyPressed(int keyCode)
    {
        int mask = keyToMask(keyCode);
        if((heldKeys & mask) == 0)
        {
            pressedKeys |= mask;
            heldKeys |= mask;
        }
    }

    /**
     * Drops all key state at once, including keys that are held.
     */
    static final void clearInput()
    {
        pressedKeys = heldKeys = releasedKeys = clickedKeys = 0;
    }

    /**
     * Called once per frame: keys released in this frame leave heldKeys, and the per-frame masks
     * are cleared. A key pressed and released in the same frame shows in both pressedKeys and
     * releasedKeys until this runs.
     */
    private static final void releaseInput()
    {
        heldKeys &= ~releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
        clickedKeys = 0;
    }

    // Maps a key code to its bit in the key masks; other keys go through their game action.
    private final int keyToMask(int keyCode)
    {
        // The game action is looked up for every key but is used only for keys outside the list
        // below.
        int gameAction = getGameAction(keyCode);
        switch(keyCode)
        {
        default:
            switch(gameAction)
            {
            default:
                return 0;

            // UP, DOWN, LEFT, RIGHT and FIRE map to bits 0x4000, 0x8000, 0x1000, 0x2000 and
            // 0x10000. Any other key gives 0 and leaves the masks unchanged.
            case 1:
                return 0x4000;

            case 6:
                return 0x8000;

            case 2:
                return 4096;

            case 5:
                return 8192;

            case 8:
                return 0x10000;
            }

        // Number keys '0' to '9' (codes 48 to 57) map to 1 << digit, so '1' gives 2 and '9' gives
        // 512. '#' gives 1024 and '*' gives 2048.
        case 49:
            return 2;

        case 51:
            return 8;

        case 55:
            return 128;

        case 57:
            return 512;

        case 42:
            return 2048;

        case 48:
            return 1;

        case 50:
            return 4;

        case 52:
            return 16;

        case 54:
            return 64;

        case 56:
            return 256;

        case 53:
            return 32;

        case 35:
            return 1024;

        // The two soft keys, -6 and -7, map to bits 0x40000 and 0x20000.
        case -6:
            return 0x40000;

        case -7:
            return 0x20000;
        }
    }

    private static final void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        // clipRect intersects with the clip that was just set, so the result is the same
        // rectangle.
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    private static final void fillRectColor(Graphics g, int color, int x, int y, int width, int height)
    {
        // Does nothing for zero width or height. Otherwise the previous color is restored
        // afterwards.
        if(width == 0 || height == 0)
        {
            return;
        } else
        {
            int previousColor = g.getColor();
            g.setColor(color);
            g.fillRect(x, y, width, height);
            g.setColor(previousColor);
            return;
        }
    }

    static final void drawFilledRect(Graphics g, int color, int x, int y, int width, int height)
    {
        fillRectColor(g, color, x, y, width, height);
    }

    /**
     * Draws a one-pixel outline with the four corner pixels left out. For x 0 and width 10, the
     * top line runs from 1 to 8. The color is left set afterwards.
     */
    private static final void drawRectBorder(Graphics g, int color, int x, int y, int width, int height)
    {
        g.setColor(color);
        g.drawLine(x + 1, y, (width + x) - 2, y);
        g.drawLine(x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1);
        g.drawLine(x, y + 1, x, (y + height) - 2);
        g.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + height) - 2);
    }

    // Draws a frame from the corner and edge tiles of interfaceSprite.
    private static final void drawFrame(int x, int y, int width, int height, int mode)
    {
        int topCornerWidth = interfaceSprite.frameWidth(49);
        int topCornerHeight = interfaceSprite.frameHeight(49);
        int bottomCornerWidth = interfaceSprite.frameWidth(54);
        int bottomCornerHeight = interfaceSprite.frameHeight(54);
        interfaceSprite.frameHeight(52);
        interfaceSprite.frameWidth(53);
        // A positive mode is set on interfaceSprite and stays set after the frame is drawn.
        if(mode > 0)
            interfaceSprite.setMode(mode);
        interfaceSprite.draw(GameCanvas.graphics, 49, x, y, 0);
        interfaceSprite.draw(GameCanvas.graphics, 50, (x + width) - topCornerWidth, y, 0);
        interfaceSprite.draw(GameCanvas.graphics, 54, x, (y + height) - bottomCornerHeight, 0);
        interfaceSprite.draw(GameCanvas.graphics, 55, (x + width) - bottomCornerWidth, (y + height) - bottomCornerHeight, 0);
        // The top edge is tiled between the corners. When one tile or less is left, a last tile is
        // drawn flush against the right corner and may overlap the one before. For width 40,
        // corner 8 and tile 10, tiles go at 8 and 18, then a last one at 40-10-8 = 22.
        int topRemaining = (width - (topCornerWidth << 1));
        int topTileWidth = interfaceSprite.frameWidth(51);
        int topX = x + topCornerWidth;
        int topY = y;
        while(topRemaining > 0)
        {
            interfaceSprite.draw(GameCanvas.graphics, 51, topX, topY, 0);
            if((topRemaining -= topTileWidth) <= topTileWidth)
            {
                interfaceSprite.draw(GameCanvas.graphics, 51, ((x + width) - topTileWidth) - topCornerWidth, topY, 0);
                break;
            }
            topX += topTileWidth;
        }

        // The side edges fill the height between the top and bottom corners, on the left column
        // and on column x+width-1, ending with a tile flush against the bottom corner.
        int sideRemaining = (height - topCornerHeight) - bottomCornerHeight;
        int sideTileHeight = interfaceSprite.frameHeight(52);
        int sideX = x;
        int sideY = y + topCornerHeight;
        while(sideRemaining > 0)
        {
            interfaceSprite.draw(GameCanvas.graphics, 52, sideX, sideY, 0);
            interfaceSprite.draw(GameCanvas.graphics, 52, sideX + width - 1, sideY, 0);
            if((sideRemaining -= sideTileHeight) <= sideTileHeight)
            {
                int lastY = ((y + height) - sideTileHeight) - bottomCornerHeight;
                interfaceSprite.draw(GameCanvas.graphics, 52, sideX, lastY, 0);
                interfaceSprite.draw(GameCanvas.graphics, 52, sideX + width - 1, lastY, 0);
                break;
            }
            sideY += sideTileHeight;
        }

        // The bottom edge is drawn on row y+height-1 and uses the same flush last-tile rule as the
        // top.
        int bottomRemaining = (width - (bottomCornerWidth << 1));
        int bottomTileWidth = interfaceSprite.frameWidth(53);
        int bottomX = x + bottomCornerWidth;
        int bottomY = (y + height) - 1;
        while(bottomRemaining > 0)
        {
            interfaceSprite.draw(GameCanvas.graphics, 53, bottomX, bottomY, 0);
            if((bottomRemaining -= bottomTileWidth) <= bottomTileWidth)
            {
                interfaceSprite.draw(GameCanvas.graphics, 53, ((x + width) - bottomTileWidth) - bottomCornerWidth, bottomY, 0);
                return;
            }
            bottomX += bottomTileWidth;
        }

    }

    /**
     * Row r is at y + r*(height+gap). For height 10 and gap 2, rows start at y, y+12 and y+24.
     */
    private static final void drawTiles(int x, int y, int width, int height, int gap, int count, int color)
    {
        for(int row = 0; row < count; row++)
            drawFilledRect(GameCanvas.graphics, color, x, y + row * (height + gap), width, height);

    }

    private static final void drawCenteredText(String text, int y, int x, int color, int style)
    {
        Animation font = smallFont;
        font.setText(text, 166);
        // The text is first wrapped to 166 pixels. The box height is 12 plus lineHeight times the
        // sum of font.width and the row count.
        int boxHeight = 12 + Animation.lineHeight * (font.width + font.getRows());
        // y = -1 centers the box vertically on the 208-pixel screen. For example, a 40-pixel box
        // gets y = (208-40)>>1 = 84.
        if(y == -1)
            y = (208 - boxHeight) >> 1;
        if(color == -1)
            color = 0x74331c;
        drawFilledRect(GameCanvas.graphics, color, 0, y, 176, boxHeight);
        font.drawText(GameCanvas.graphics, text, 88, y + (boxHeight >> 1), 3, 176, false);
    }

    static String cardNames[];
    static String labels[] = null;
    static String helpNames[] = null;
    static String firstNames[];
    static String altLabels[];
    static byte chunks[][];
    static byte secondaryWeights[][];
    static byte cardLayouts[][];
    static byte cardTexts[][];
    static byte paletteData[];
    static String moveNames[];
    static byte hintTexts[][];
    static Graphics graphics;
    static Animation baseSprite;
    public static int tickCounter = 0;
    public static int scoreTotal;
    private static Thread gameThread;
    static Animation smallFont;
    static Animation bodyFont;
    static Animation bigFont;
    static Animation interfaceSprite;
    static Animation fontSprite;
    static Animation buttonSprite;
    static Animation cursorSprite2;
    static Animation digitSprite;
    static Animation cornerSprite;
    static Animation bannerSprite;
    static Animation arrowSprite;
    static Animation endScreenSprite;
    static Image backgroundImage;
    public static long startTime;
    public static int coinsCollected;
    /**
     * Subtraction binds tighter than the shift, so this is half of (bar1Height - bar2Height).
     */
    static int dialogNub = bar1Height - bar2Height >> 1;
    static int barX;
    static int barY;
    static int barWidth;
    static int barHeight;
    static int scrollPos;
    /**
     * Current loader step. runLoadStep moves it from 0 to 25, and startLoading sets it back to 0.
     */
    static int loadStep;
    static boolean needsReload;
    /**
     * Target scene, used by stepLoading and passed to replaceState once loading is done.
     */
    static int sceneIndex;
    /**
     * Last progress value: 0 to 100, or -1 when loading has finished.
     */
    static int loadProgress;
    static boolean showHud;
    static boolean started;
    static int cardNameOrder[];
    static Animation tempSprite;
    static boolean abortFlag;
    /**
     * Keys newly pressed in this frame. heldKeys holds keys that are down, releasedKeys keys
     * released in this frame, and clickedKeys keys pressed and then released.
     */
    static int pressedKeys;
    static int heldKeys;
    static int releasedKeys;
    static int clickedKeys;
    static byte stringTableData[][];
    static Image backgroundBuffer;
    static Animation backgroundSprite;
    /**
     * Seven raw character sprites, filled in step 6 and cleared by clearLoadCache.
     */
    static Animation charSprites[];
    static int offsetTable[][];
    static boolean firstRun;
    static byte chosenEntry;
    static short damageTable[];
    static short armorTable[];
    static Animation cursorSet;
    static SpriteAnimator cursorSprite;
    static Animation buttonSprites[];
    static byte costTable[];
    static short attackValues[];
    static byte byteTable[];
    static byte iconIndices[];
    static byte flagData[];
    static final int frameIdsA[] = {
        311, 319
    };
    static final int altSelectIds[] = {
        312, 321
    };
    static SpriteAnimator mainLayer;
    static SpriteAnimator bonusBar;
    static SpriteAnimator layerF;
    private static SpriteAnimator layerA;
    private static SpriteAnimator altSelectArrow;
    private static SpriteAnimator scrollUpArrow;
    private static SpriteAnimator scrollDownArrow;
    private static SpriteAnimator arrowLeft;
    private static SpriteAnimator arrowRight;
    public static SpriteAnimator bannerAnimator;
    private static String menuTextA[][];
    private static String menuTextB[][];
    static Animation iconSprite;
    static Animation titleFont;
    static Animation tinyFont;
    static String menuItems[][];
    static String extraText[][];
    /**
     * dialogNub is set earlier in the class, so this value is twice half the difference; for
     * example, bar heights 20 and 10 give 5 and then 10.
     */
    static int dialogOffset = dialogNub + (bar1Height - bar2Height >> 1);
    static int seed = 0x93431c;

}
