/*
 * Holds the shared state and helpers behind the game screen. A stack of state ids is changed only
 * through replaceStackTop, pushValue and popValue, each of which clears key state and reports to
 * handleStateEvent with 0 for a state entering and 3 for one leaving. setScreen resets
 * loadProgress and replaces the stack with state 11. loadStep is then called repeatedly, doing one
 * loading case per call and returning a percentage until it returns -1. The string tables loaded
 * in steps 3 and 4 must exist before getString or getStringRange return anything but null. Key
 * callbacks fill bitmask fields that other code polls.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int highValue = 716130;
	private static int midValue = 295480;
	private static int lowValue = 77836;
	private static int[] boxWidths = {50, 30, 30, 63, 50};
	private static int[] boxHeights = {54, 45, 15, 15, 55};
	private static int[] firstTextIds = {319, 328};
	private static int[] secondTextIds = {321, 332};
	private static int[] thirdTextIds = {323, 335};
	/**
	 * Ten names read from table 1, ids 42 to 51, kept in table order; itemOrder holds their
	 * alphabetical ranking.
	 */
	private static String[] itemNames;
	static byte[] dataBuffer;
	private static String[] optionTexts = null;
	static String[] descriptionTexts = null;
	private static String[] titleTexts;
	private static String[] captionTexts;
	private static String[] labelTexts;
	static Graphics screenGraphics;
	static int[] workValues;
	private static Sprite firstLevelSprite;
	private static Sprite secondLevelSprite;
	private static Sprite thirdLevelSprite;
	private static Thread gameThread;
	static TextPainter baseFont;
	private static TextPainter activeFont;
	static TextPainter menuFont;
	static TextPainter selectedFont;
	static TextPainter boxFont;
	static TextPainter smallFont;
	private static TextPainter largeFont;
	static TextPainter titleFont;
	static TextPainter interfaceSprites;
	private static TextPainter dialogSprites;
	static TextPainter panelSprites;
	static TextPainter frameSprites;
	static TextPainter effectSprites;
	static TextPainter buttonSprites;
	private static TextPainter menuBackground;
	private static Image bufferImage;
	public static long startTime;
	static GameData loader;
	static int[] gameOptions;
	private static String[][] settingChoices;
	private static String[][] settingRows;
	private static final Random random;
	private static int packEntryCount;
	private static byte[][] packEntries;
	/**
	 * Stack of state ids; stackTop indexes the current state, and popped slots are reset to -1.
	 */
	private static int[] stateStack;
	private static int stackTop;
	/**
	 * Number of the next loadStep case to run; setScreen resets it to 0.
	 */
	static int loadProgress;
	static int nextScreen;
	private static boolean inGame;
	private static int[] itemOrder;
	private static TextPainter itemSprites;
	private static boolean releaseItemSprites;
	/**
	 * Key bitmasks built from keyToMask: keysPressed gets a bit on the first press of a key,
	 * keysHeld keeps it, and keysReleased gets it on release only if the bit was held; only
	 * clearKeyState empties them.
	 */
	static int keysPressed;
	static int keysHeld;
	private static int keysReleasedAny;
	static int keysReleased;
	/**
	 * Per-table raw text bytes and end offsets, used only while loadStringTable decodes them into
	 * strings and then set back to null.
	 */
	private static byte[][] stringData;
	private static short[][] stringOffsets;
	static String[][] strings;
	private static Image itemImage;
	static TextPainter extraSprite;
	static TextPainter[] stageSprites;
	private static int[] scratchValues;
	/**
	 * When set, loadStrings overwrites one description with string 182 + bonusTextIndex from table
	 * 1.
	 */
	static boolean useBonusText;
	private static byte bonusTextIndex;
	private static TextPainter overlaySprites;
	private static Sprite frameAnim;
	private static TextPainter[] levelSprites;
	private static Sprite dialogOpenAnim;
	private static Sprite dialogCloseAnim;
	private static Sprite upArrowAnim;
	private static Sprite downArrowAnim;
	private static Sprite leftButtonAnim;
	private static Sprite rightButtonAnim;
	private static Sprite effectAnim;
	private static Sprite leftArrowAnim;
	private static Sprite rightArrowAnim;
	private static boolean stateChanged;
	private static String[][] menuChoices;
	private static String[][] optionChoices;
	static TextPainter hudSprites;
	private static Player[] players;
	private static byte[][] soundData;
	private static int[] soundLoopCounts;
	private static int[] soundTypes;
	private static int currentSound;
	/**
	 * True only after all six sound entries were read without an exception.
	 */
	private static boolean soundsLoaded;
	private static int[] levelSoundIds;

	/**
	 * Only forwards the application instance and display to MessageBox.setup with a 128 by 128
	 * size; loadStep calls it in step 9.
	 */
	static void drawLogo()
	{
		MessageBox.setup(GloftRG09.instance, GloftRG09.display, 128, 128);
	}

	/**
	 * Discards the whole stack rather than just its top: only the old top gets the leave event 3,
	 * entries below it get none, and the new value becomes the single entry and gets event 0.
	 * Clearing key state first keeps a key that is still down from acting on the new state.
	 */
	private static void replaceStackTop(int value)
	{
		stateChanged = true;
		clearKeyState();
		handleStateEvent(stateStack[stackTop], 3);
		stackTop = 0;
		stateStack[stackTop] = value;
		handleStateEvent(value, 0);
	}
	
	/**
	 * There is no bounds check, so callers must keep the depth within stateStack's length. The
	 * state below gets no leave event; it stays on the stack and becomes current again after
	 * popValue.
	 */
	private static void pushValue(int value)
	{
		stateChanged = true;
		clearKeyState();
		stateStack[++stackTop] = value;
		handleStateEvent(value, 0);
	}

	/**
	 * The leave event goes out before the slot is cleared, so handleStateEvent still sees the old
	 * top. The state uncovered below does not get event 0 again.
	 */
	private static void popValue()
	{
		stateChanged = true;
		clearKeyState();
		handleStateEvent(stateStack[stackTop], 3);
		stateStack[stackTop--] = -1;
	}

	static int peekValue()
	{
		return stateStack[stackTop];
	}

	/**
	 * wrapText must run first because it sets the static TextPainter.lineCount that the height
	 * uses. Height is (lines + 1 without an icon) times line height plus 24, never below 25. For
	 * example, 2 lines of height 8 with no icon give 3 * 8 + 24 = 48, and the text is centred at y
	 * 11 + 24 = 35.
	 */
	private static void drawTextBox(String text, boolean withIcon) {
		boxFont.selectPalette(0);
		boxFont.wrapText(text, 110);
		int height = (TextPainter.lineCount + ((withIcon) ? 0 : 1)) * boxFont.getLineHeight() + 24;
		if (height < 25) {
			height = 25;
		}
		boxFont.drawWrappedText(screenGraphics, text, 8, 11 + height / 2, 6, 110);
	}

	/**
	 * Needs string table 1 decoded. The bonus text replaces description 21 when gameOptions[0] is
	 * 2 or more, and description 11 otherwise.
	 */
	private static void loadStrings()
	{
		itemOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		itemNames = getStringRange(1, 42, 51);
		optionTexts = getStringRange(1, 57, 78);
		descriptionTexts = getStringRange(1, 94, 115);
		labelTexts = getStringRange(1, 131, 136);
		if (useBonusText) {
			descriptionTexts[(gameOptions[0] >= 2 ? 20 : 10) + 1] = getString(1, 182 + bonusTextIndex);
		}

		// Sort the names to build the alphabetical order in itemOrder; the names themselves are reloaded unsorted afterwards.
		for (int i = 0;  i < itemNames.length; i++)
		{
			// Insertion sort that moves a name left while its neighbour compares greater. Swapping
			// itemOrder in step leaves itemOrder[k] holding the table position of the k-th name in
			// sorted order; for names {"B","A"} one swap gives itemOrder {1,0}.
			for (int j = i; j > 0 && itemNames[j - 1].compareTo(itemNames[j]) > 0; j--) {
				swapElements(itemOrder, j, j - 1);
				swapElements(itemNames, j, j - 1);
			}
		}
		itemNames = getStringRange(1, 42, 51);
	}

	/**
	 * A negative argument leaves the stack alone and only stops sound, resets loading progress,
	 * scrolls and collects garbage. Screens 23, 20, 40 and 6 also unload the level, so later load
	 * steps rebuild what unloadLevel dropped.
	 */
	static void setScreen(int current)
	{
		currentSound = -1;
		stopCurrentSound();
		loadProgress = 0;
		if (current >= 0)
		{
			nextScreen = current;
			replaceStackTop(11);
		}

		scrollBy(2);
		collectGarbage();
		if (current == 23 || current == 20 || current == 40) {
			unloadLevel();
			itemImage = null;
		}

		if (current == 6)
		{
			unloadLevel();
		}
	}
	/**
	 * Reads one entry from the open pack, or from the named pack after opening it. Without
	 * closeAfter the pack stays open for further reads, and the cached bytes of this entry are
	 * dropped; the last entry and out-of-range indices keep theirs.
	 */
	static TextPainter loadResource(String packName, boolean g, int index, boolean closeAfter, int width)
	{
		if (packName != null) {
			loadPack(packName, g);
		}

		byte[] data = readPackEntry(index, false, null);
		if (closeAfter) {
			closePack();
		} else if (index >= 0 && index < packEntryCount - 1 && packEntries != null) {
			packEntries[index] = null;
		}
		TextPainter textPainter;
		(textPainter = new TextPainter()).load(data, 0);
		return textPainter;
	}
	
	static TextPainter loadResource(String s, boolean b, int n, boolean b2, boolean b3)
	{
		return loadResource(s, false, n, b2, -1, b3);
	}

	static TextPainter loadResource(String s, boolean b, int n, boolean b2)
	{
		return loadResource(s, false, n, b2, -1);
	}

	/**
	 * With b3 every frame image is built at once (-1, -1) and the raw data is then released, so
	 * building must happen before the release.
	 */
	static TextPainter loadResource(String s, boolean b, int n, boolean b2, int n2, boolean b3) {
		TextPainter textPainter = loadResource(s, b, n, b2, n2);
		if (b3) {
			textPainter.buildImages(0, 0, -1, -1);
			textPainter.releaseData();
		}

		return textPainter;
	}

	// Performs one loading step and returns the progress in percent, or -1 once every step is done.
	private static int loadStep()
	{
		// The cases run in numeric order, one per call, and later cases rely on earlier ones. Step
		// 13 uses sprites from steps 2 and 11, steps 14 to 16 use the font pack opened in 14 and
		// closed in 16, and steps 10, 18 and 22 need strings from steps 3 and 4. Step 0 and any
		// number without a case only collect garbage.
		switch (loadProgress)
		{
			case 1:
			{
				TextPainter.resetCache();
				TextPainter.beginBatch();
				if (!inGame)
				{
					if (itemImage == null) {
						itemImage = Image.createImage(128, 128);
					}
					itemSprites = loadResource("/it", false, 0, true);
					// States 62 and 101 keep the default palette and also get a second image drawn
					// at (0, 64).
					if (stateStack[stackTop] != 62 && stateStack[stackTop] != 101)
					{
						itemSprites.selectPalette(1);
					}
					itemSprites.paintTo(itemImage.getGraphics(), 0, 0, 0, 0);
					if (releaseItemSprites) {
						itemSprites = null;
					}
				}
				if (stateStack[stackTop] != 62 && stateStack[stackTop] != 101)
				{
					break;
				}
				TextPainter textPainter;
				(textPainter = loadResource("/it", false, 1, true)).paintTo(itemImage.getGraphics(), 0, 64, 75, 0);
				break;
			}
			case 2:
				// Loaded with the pack left open, so it is closed explicitly after the read.
				frameSprites = loadResource("/d1", false, 3, false, false);
				closePack();
			break;
			case 3:
				loadPack("/st", false);
				if (stringData[0] == null)
				{
					loadStringTable(0, readPackEntry(0, false, null),
							readPackEntry(1, false, null));
					titleTexts = getStringRange(0, 48, 62);
					captionTexts = getStringRange(0, 63, 77);
				}

			break;
			case 4:
				if (stringData[1] == null)
				{
					loadStringTable(1, readPackEntry(2, false, null),
							readPackEntry(3, false, null));
					loadStrings();
				}
				closePack();
			break;
			case 5:
				loadPack("/ft", true);
				// The font's glyph images are built before its character map from entry 0 is
				// applied.
				if (baseFont == null)
				{
					(baseFont = loadResource(null, false, 2, false, 3)).buildImages(0, 0, -1, -1);
					baseFont.charMap = readPackEntry(0, false, null);
					baseFont.applyCharMap();
				}
				closePack();
			break;
			case 6:
				// Skipped while both are loaded; clearSprites sets them to null to force a reload.
				if (stageSprites != null && extraSprite != null)
				{
					break;
				}
				stageSprites = new TextPainter[7];
				loadPack("/s1", false);
				for (int i = 0; i < 7; i++)
				{
					stageSprites[i] = new TextPainter();
					stageSprites[i].loadGraphics(readPackEntry(i + 0, false, null), 0);
				}

				(extraSprite = new TextPainter()).load(readPackEntry(7, false, null), 0);
				closePack();
			break;
			case 7:
			case 8:
			case 17:
			case 23:
			break;
			case 9:
				drawLogo();
			break;
			case 10:
				if (menuChoices == null)
				{
					(menuChoices = new String[2][])[0] = getStringRange(0, 27, 28);
					menuChoices[1] = getStringRange(1, 171, 172);
				}
				if (optionChoices == null)
				{
					(optionChoices = new String[5][])[0] = getStringRange(1, 147, 150);
					optionChoices[1] = getStringRange(1, 157, 159);
					optionChoices[2] = new String[5];
					optionChoices[2][0] = "2";
					optionChoices[2][1] = "3";
					optionChoices[2][2] = "4";
					optionChoices[2][3] = "5";
					optionChoices[2][4] = "6";
					optionChoices[3] = new String[2];
					optionChoices[3][0] = "1";
					optionChoices[3][1] = "3";
					String[] texts;
					texts = getStringRange(1, 161, 166);
					optionChoices[4] = new String[6];
					// Fills the six choices in the order 0, 3, 1, 4, 2, 5 of the strings read.
					optionChoices[4][0] = texts[0];
					optionChoices[4][1] = texts[3];
					optionChoices[4][2] = texts[1];
					optionChoices[4][3] = texts[4];
					optionChoices[4][4] = texts[2];
					optionChoices[4][5] = texts[5];
				}
			break;
			case 11:
				loadPack("/d1", false);
				if (interfaceSprites == null)
				{
					interfaceSprites = loadResource(null, false, 0, false, 2);
				}
				dialogSprites = loadResource(null, false, 1, false, true);
				panelSprites = loadResource(null, false, 2, false, true);
				buttonSprites = loadResource(null, false, 4, false);
				closePack();
			break;
			case 12:
				if (inGame) {
					overlaySprites = loadResource("/d2", false, 0, true, true);
					closePack();
				}
			break;
			case 13:
				frameAnim = new Sprite(frameSprites, 0, 0);
				leftButtonAnim = new Sprite(buttonSprites, 32, 0);
				rightButtonAnim = new Sprite(buttonSprites, 33, 0);
				leftButtonAnim.setAnimation(0, false);
				rightButtonAnim.setAnimation(0, false);
				upArrowAnim = new Sprite(interfaceSprites, 4, 0);
				downArrowAnim = new Sprite(interfaceSprites, 5, 0);
				leftArrowAnim = new Sprite(interfaceSprites, 25, 0);
				rightArrowAnim = new Sprite(interfaceSprites, 26, 0);
				dialogOpenAnim = new Sprite(dialogSprites, 2, 0);
				dialogCloseAnim = new Sprite(dialogSprites, 3, 0);
				if (effectSprites == null)
				{
					effectSprites = loadResource("/s8", false, 4, true, false);
					effectAnim = new Sprite(effectSprites, 3, 0);
					closePack();
				}
			break;
			case 14:
				// The font pack stays open through steps 15 and 16, which read more entries from
				// it, and is closed at the end of step 16.
				loadPack("/ft", true);
				if (selectedFont == null) {
					selectedFont = baseFont;
				}
				activeFont = baseFont;
				menuFont = selectedFont;
				if (smallFont == null) {
					(smallFont = loadResource(null, false, 3, false)).charMap = baseFont.charMap;
					smallFont.applyCharMap();
					smallFont.setSpacing(smallFont.getSpacing() + 3);
				}
				boxFont = smallFont;
			break;
			case 15:
				if (largeFont == null) {
					(largeFont = loadResource(null, false, 4, false)).charMap = readPackEntry(1, false, null);
				}
			break;
			case 16:
				if (titleFont == null) {
					(titleFont = loadResource(null, false, 5, false)).charMap = largeFont.charMap;
				}
				menuFont.selectPalette(0);
				closePack();
			break;
			case 18:
			{
				(settingChoices = new String[5][])[0] = getStringRange(1, 147, 148);
				settingChoices[1] = getStringRange(1, 157, 159);
				settingChoices[2] = new String[5];
				for (int i = 2; i <= 6; i++)
				{
					settingChoices[2][i - 2] = String.valueOf(i);
				}
				settingChoices[3] = new String[2];
				for (int i = 1; i <= 3; i += 2)
				{
					settingChoices[3][i / 2] = String.valueOf(i);
				}
				String[] texts = getStringRange(1, 161, 166);
				settingChoices[4] = new String[6];
				settingChoices[4][0] = texts[0];
				settingChoices[4][1] = texts[3];
				settingChoices[4][2] = texts[1];
				settingChoices[4][3] = texts[4];
				settingChoices[4][4] = texts[2];
				settingChoices[4][5] = texts[5];
				(settingRows = new String[5][])[0] = getStringRange(0, 27, 28);
				settingRows[1] = settingChoices[2];
				settingRows[2] = settingChoices[3];
				settingRows[3] = settingChoices[1];
				settingRows[4] = getStringRange(1, 171, 172);
				break;
			}
			case 19:
				loadPack("/d2", false);
				levelSprites = new TextPainter[6];
				for (int i = 0; i < 6; i++)
				{
					levelSprites[i] = loadResource(null, false, i + 1, false);
				}

				closePack();
			break;
			case 20:
			{
				// The arrays are allocated only on the first load, and entries already present are
				// not read again. An exception leaves soundsLoaded false, but the finally block
				// still closes the pack, and loop counts and types are set either way.
				if (!soundsLoaded)
				{
					players = new Player[6];
					soundData = new byte[6][];
				}
				loadPack("/m0", true);
				int i = 0;
				try
				{
					for (; i < 6; i++)
					{
						if (soundData[i] == null)
						{
							byte[] data = readPackEntry(i, false, null);
							soundData[i] = data;
						}
					}
					soundsLoaded = true;
				}
				catch (Exception e)
				{
					soundsLoaded = false;
				}
				finally
				{
					closePack();
				}
				soundLoopCounts = new int[6];
				soundTypes = new int[6];
				for (int j = 0; j < 6; j++)
				{
					soundLoopCounts[j] = 1;
					soundTypes[j] = 2;
				}
				soundTypes[0] = 1;
				soundTypes[4] = 1;
				soundTypes[5] = 1;
				soundTypes[4] = 1;
				soundTypes[4] = 1;
				soundTypes[1] = 1;
				soundTypes[3] = 1;
				break;
			}
			case 21:
				if (!inGame) {
					hudSprites = loadResource("/s8", false, 3, true, 0);
				}
			break;
			case 22:
				loadMenu();
			break;
			case 24:
				// Closes the batch opened in step 1.
				TextPainter.endBatch();
			break;
			default:
				collectGarbage();
			break;
		}
		// Steps 0 to 24 make 25 calls, and the call that ends step 24 returns -1. For example,
		// finishing step 11 sets progress to 12 and returns 12 * 100 / 24 = 50.
		if (++loadProgress >= 25) return -1;

		return loadProgress * 100 / 24;
	}

	/**
	 * Makes loadStep rebuild the stage sprites and the extra sprite in step 6.
	 */
	static void clearSprites()
	{
		stageSprites = null;
		extraSprite = null;
	}

	/**
	 * Drops string table 1, so step 4 decodes it again, and releases every sound listed in
	 * levelSoundIds.
	 */
	private static void unloadLevel()
	{
		TextPainter.resetCache();
		itemImage = null;
		hudSprites = null;
		settingChoices = null;
		clearStringTable(1);
		menuBackground = null;
		int index = 1;
		for (int i = 0; i < levelSoundIds.length; i++)
		{
			releaseSound(levelSoundIds[i]);
		}

		levelSprites = null;
		firstLevelSprite = null;
		secondLevelSprite = null;
		thirdLevelSprite = null;
		overlaySprites = null;
		dialogSprites = null;
		activeFont = null;
		frameAnim = null;
		dialogOpenAnim = null;
		dialogCloseAnim = null;
		collectGarbage();
	}

	/**
	 * Loads entry 2 of the pack when gameOptions[0] is 2 or more, and entry 1 otherwise, then
	 * applies a palette built from frame image 0.
	 */
	private static void loadMenu()
	{
		menuBackground = null;
		(menuBackground = loadResource("/s9", false, gameOptions[0] >= 2 ? 2 : 1, true)).setModeFlags(4);
		menuBackground.applyPalette(buildFrameImage(0), 0, null);
	}

	/**
	 * keysReleasedAny records every release, while keysReleased records only keys that keyPressed
	 * had marked as held.
	 */
	protected final void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		if ((keysHeld & mask) != 0)
		{
			keysReleased |= mask;
		}
		keysReleasedAny |= mask;
	}

	/**
	 * A press counts only when the key is not already held, so repeated press events while a key
	 * is down set keysPressed once.
	 */
	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((keysHeld & mask) == 0) {
			keysPressed |= mask;
			keysHeld |= mask;
		}

	}

	static void clearKeyState()
	{
		keysPressed = 0;
		keysHeld = 0;
		keysReleasedAny = 0;
		keysReleased = 0;
	}
	/**
	 * The negative platform codes map to bits 0x1000 to 0x40000. Digit keys '0' to '9' map to bits
	 * 0 to 9, '#' to 0x400 and '*' to 0x800. Any other code gives 0 and changes no state.
	 */
	private static int keyToMask(int keyCode)
	{
		switch (keyCode)
		{
		case -1:
			return 0x4000;
		case -2:
			return 0x8000;
		case -7:
			return 0x20000;
		case -6:
			return 0x40000;
		case -5:
			return 0x10000;
		case -4:
			return 0x2000;
		case -3:
			return 0x1000;
		case 48:
			return 0x1;
		case 49:
			return 0x2;
		case 50:
			return 0x4;
		case 51:
			return 0x8;
		case 52:
			return 0x10;
		case 53:
			return 0x20;
		case 54:
			return 0x40;
		case 55:
			return 0x80;
		case 56:
			return 0x100;
		case 57:
			return 0x200;
		case 35:
			return 0x400;
		case 42:
			return 0x800;
		}
		return 0;
	}

	private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	private static void resetClip(Graphics g, int x, int y, int w, int h)
	{
		// Setting the clip and then intersecting it with the same 128 by 128 area leaves the whole
		// screen as the clip.
		g.setClip(0, 0, 128, 128);
		g.clipRect(0, 0, 128, 128);
	}

	/**
	 * The caller's drawing colour is restored afterwards, and a zero width or height draws
	 * nothing.
	 */
	private static void fillColorRect(Graphics g, int color, int x, int y, int w, int h)
	{
		if (w == 0 || h == 0) return;
		int previousColor = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(previousColor);
	}

	static void fillColorRectAt(Graphics g, int color, int x, int y, int w, int h)
	{
		fillColorRect(g, color, x, y, w, h);
	}

	static Image createBanner(int w, int h)
	{
		return Image.createImage(196, 73);
	}

	// Draws a box frame across the screen width: the four corners, then the top, side and bottom edges tiled between them.
	private static void drawFrame(int x, int startY, int total, int h1, int maxY)
	{
		// The right-hand corners are placed at 126 minus their width. On each edge, once the space
		// left after a tile is no more than one tile, a last tile is drawn flush against the far
		// corner, overlapping instead of leaving a gap. With corner width 4 and tile width 8, the
		// loop draws 14 tiles from x 5 to 109, then a last one at x 114 that ends at the right
		// corner at 122.
		int topCornerWidth = frameSprites.getFrameWidth(69);
		int topCornerHeight = frameSprites.getFrameHeight(69);
		int bottomCornerWidth = frameSprites.getFrameWidth(74);
		int bottomCornerHeight = frameSprites.getFrameHeight(74);
		frameSprites.getFrameHeight(72);
		frameSprites.getFrameWidth(73);
		frameSprites.paintTo(screenGraphics, 69, 1, startY, 0);
		frameSprites.paintTo(screenGraphics, 70, 126 - topCornerWidth, startY, 0);
		frameSprites.paintTo(screenGraphics, 74, 1, startY + h1 - bottomCornerHeight, 0);
		frameSprites.paintTo(screenGraphics, 75, 126 - bottomCornerWidth, startY + h1 - bottomCornerHeight, 0);
		int remainingTop = 125 - (topCornerWidth << 1);
		int topTileWidth = frameSprites.getFrameWidth(71);
		int topX = topCornerWidth + 1;
		int topY = startY;
		while (remainingTop > 0)
		{
			frameSprites.paintTo(screenGraphics, 71, topX, topY, 0);
			if ((remainingTop -= topTileWidth) <= topTileWidth)
			{
				frameSprites.paintTo(screenGraphics, 71, 126 - topTileWidth - topCornerWidth, topY, 0);
				break;
			}
			topX += topTileWidth;
		}
		int remainingSide = h1 - topCornerHeight - bottomCornerHeight;
		int sideTileHeight = frameSprites.getFrameHeight(72);
		int sideY = startY + topCornerHeight;
		while (remainingSide > 0)
		{
			frameSprites.paintTo(screenGraphics, 72, 1, sideY, 0);
			frameSprites.paintTo(screenGraphics, 72, 125, sideY, 0);
			if ((remainingSide -= sideTileHeight) <= sideTileHeight)
			{
				int lastSideY = startY + h1 - sideTileHeight - bottomCornerHeight;
				frameSprites.paintTo(screenGraphics, 72, 1, lastSideY, 0);
				frameSprites.paintTo(screenGraphics, 72, 125, lastSideY, 0);
				break;
			}
			sideY += sideTileHeight;
		}
		int remainingBottom = 125 - (bottomCornerWidth << 1);
		int bottomTileWidth = frameSprites.getFrameWidth(73);
		int bottomX = bottomCornerWidth + 1;
		// The bottom edge is drawn on the last row of the box, startY + h1 - 1.
		int bottomY = startY + h1 - 1;
		while (remainingBottom > 0)
		{
			frameSprites.paintTo(screenGraphics, 73, bottomX, bottomY, 0);
			if ((remainingBottom -= bottomTileWidth) <= bottomTileWidth)
			{
				frameSprites.paintTo(screenGraphics, 73, 126 - bottomTileWidth - bottomCornerWidth, bottomY, 0);
				return;
			}
			bottomX += bottomTileWidth;
		}
	}

	/**
	 * Draws rowCount bars 7 pixels high every 8 pixels from startY, leaving a 1 pixel gap between
	 * bars.
	 */
	private static void drawTileRow(int tileIndex, int startY, int x, int width, int height,
			int rowCount, int color)
	{
		for (int i = 0; i < rowCount; i++)
		{
			fillColorRectAt(screenGraphics, color, 3, startY + (i << 3), 121, 7);
		}
	}

	/**
	 * The x argument is used as the top of the full-width band, and -1 centres it vertically as
	 * (128 - boxHeight) >> 1. For example, 2 lines with spacing 1 and font height 8 give 8 + 2 * 9
	 * = 26 pixels, placed at 51.
	 */
	private static void drawCenteredText(String text, int x, int y, int w, int h) {
		TextPainter font;
		(font = baseFont).wrapText(text, 118);
		int boxHeight = 8 + TextPainter.lineCount * (font.lineSpacing + font.getFontHeight());
		if (x == -1)
		{
			x = 128 - boxHeight >> 1;
		}

		fillColorRectAt(screenGraphics, 7615260, 0, x, 128, boxHeight);
		font.drawTextBlock(screenGraphics, text, 64, x + (boxHeight >> 1), 3, 128, false);
	}

	// Builds the strings of a table from zero-terminated text data and an optional offset index.
	static void loadStringTable(int index, byte[] content, byte[] indices)
	{
		stringData[index] = content;
		int len = 0;
		if (indices != null)
		{
			// The index data is a little-endian 16-bit count followed by that many little-endian
			// 16-bit offsets. Each offset points just past a string's terminating zero byte.
			len = (indices[0] & 0xFF) | ((indices[1] & 0xFF) << 8);
			stringOffsets[index] = new short[len];
			int pos = 2;
			for (int i = 0; i < len; i++)
			{
				// Java evaluates the operands from left to right, so the low byte is read before
				// the high byte.
				stringOffsets[index][i] = (short)((indices[pos++] & 0xFF) + ((indices[pos++] & 0xFF) << 8));
			}
		}
		else
		{
			// Without index data, the offsets come from scanning for zero bytes. For content
			// "AB\0C\0" they are {3, 5}, giving "AB" from 0 with length 2 and "C" from 3 with
			// length 1; text after the last zero is ignored.
			for (int i = 0; i < stringData[index].length; i++)
			{
				if (stringData[index][i] == 0)
				{
					len++;
				}
			}
			stringOffsets[index] = new short[len];
			int count = 0;
			for (int i = 0; i < stringData[index].length; i++)
			{
				if (stringData[index][i] == 0)
				{
					stringOffsets[index][count++] = (short)(i + 1);
				}
			}
		}
		strings[index] = new String[len];
		for (int i = 0; i < len; i++)
		{
			String text = readString(index, i);
			String replacement = "\"";
			String marker = "#$";
			int from = 0;
			StringBuffer buffer = new StringBuffer();
			int found;
			String result;
			// Every "#$" in the text stands for a double quote.
			if ((found = text.indexOf(marker)) < 0)
			{
				result = text;
			}
			else
			{
				for (; found >= 0; found = text.indexOf(marker, from))
				{
					buffer.append(text.substring(from, found));
					buffer.append(replacement);
					from = found + marker.length();
				}
				buffer.append(text.substring(from));
				result = buffer.toString();
			}
			// All strings are stored upper-cased.
			strings[index][i] = result.toUpperCase();
		}
		// The raw data is released once decoded, so readString works only while this method runs.
		stringData[index] = null;
		stringOffsets[index] = null;
	}

	static void clearStringTable(int index)
	{
		stringOffsets[index] = null;
		stringData[index] = null;
		strings[index] = null;
	}

	/**
	 * An id out of range or an empty string gives "". Offsets are masked with 65535 because they
	 * are stored as shorts, which keeps values above 32767 positive. If ISO-8859-1 is unsupported,
	 * the platform default encoding is used.
	 */
	private static String readString(int tableIndex, int stringId)
	{
		if (stringId < 0 || stringId >= stringOffsets[tableIndex].length)
		{
			return "";
		}
		int start = stringId == 0 ? 0 : stringOffsets[tableIndex][stringId - 1] & 65535;
		int len = (stringOffsets[tableIndex][stringId] & 65535) - start - 1;
		if (len == 0)
		{
			return "";
		}
		try
		{
			return new String(stringData[tableIndex], start, len, "ISO-8859-1");
		}
		catch (Exception e)
		{
			return new String(stringData[tableIndex], start, len);
		}
	}

	/**
	 * Clears from start to end inclusive, and an end of -1 clears only start.
	 */
	static void clearStrings(int index, int start, int end)
	{
		if (end == -1)
		{
			end = start;
		}
		for (int i = start; i <= end; i++)
		{
			strings[index][i] = null;
		}
	}

	/**
	 * Returns null until the table is loaded; an id out of range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static String getString(int tableIndex, int stringId)
	{
		if (strings == null || strings[tableIndex] == null)
		{
			return null;
		}
		return strings[tableIndex][stringId];
	}

	/**
	 * Both ends are inclusive, so ids 42 to 51 give ten strings; entries are null if the table is
	 * not loaded.
	 */
	private static String[] getStringRange(int tableIndex, int start, int end)
	{
		int numStrings = end - start + 1;
		String[] result = new String[numStrings];
		for (int i = 0; i < numStrings; i++)
		{
			result[i] = getString(tableIndex, i + start);
		}
		return result;
	}

	/**
	 * Adds leading zeros up to width and never truncates: 7 with width 3 gives "007", and 1234
	 * with width 3 stays "1234".
	 */
	public static String padNumber(int value, int width)
	{
		String result = Integer.toString(value);
		int padding = width - result.length();
		for (int i = 0; i < padding; i++)
		{
			result = "0" + result;
		}
		return result;
	}

}
