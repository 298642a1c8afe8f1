import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet that is also a bitmap font: modules (rectangles of palette indices), frames
 * made of modules, animations made of frames, several palettes, and a char map that turns text
 * into frames. Module images are built per palette with Image.createRGBImage when first drawn
 * (or by buildImages), so a palette can be replaced and images dropped at any time while the
 * sheet keeps its index data (releaseData drops it).
 *
 * Sheet format (a pack entry, read from an offset). Every number is a big-endian signed 16-bit
 * value, except the pixel bytes and the 32-bit ARGB colours:
 * <pre>
 * modules     count, then per module: width, height, fill
 *             fill &gt;= 0: the module is one flat colour, palette index fill;
 *             fill = -1: width * height index bytes follow, row by row
 * frames      count, then per frame: parts, parts x (module, x, y),
 *                                    points, points x (x, y)
 * animations  count, then per animation: length, length x (frame, duration in steps)
 * palettes    count, colours, then count x colours ARGB values (alpha 0 is transparent)
 * </pre>
 * A frame is drawn with its origin at (x, y); its width and height are those of the box around
 * its modules. A palette bank is a sheet with no modules, frames or animations.
 *
 * Char map (its own pack entry, set on charMap): 256 bytes, the frame of each character code.
 * Glyph frames start at (0, 0), a glyph's width is its advance, and the space glyph is as high
 * as the font (getHeight).
 *
 * Text: lines are getHeight() + lineSpacing apart (getLineSpacing/setLineSpacing read and set the
 * spacing). wrapText breaks at spaces and at '\n' or '^' and leaves line i of the text in
 * lineBreaks[2 * i] (start) .. lineBreaks[2 * i + 1] (end). Anchors are the MIDP ones; a block of
 * lines is placed as a whole and each line is aligned on its own.
 *
 * Memory: every loaded sheet is listed, weakly. unloadAll drops the images of the listed sheets
 * that still hold their data (drawing builds them again), beginBatch collects garbage and forgets
 * the sheets that are gone, endBatch builds the current palette of every listed sheet, and
 * reserve unloads when the heap is short.
 */
public final class TextPainter
{
    /** Lines of the last wrap; lineBreaks holds a start and an end offset per line. */
    static int lineCount;
    static short[] lineBreaks;
    /** Size of the text last measured by measureText. */
    static int measuredWidth;
    static int measuredHeight;
    /** The Graphics of the last draw; the calls without a Graphics draw on it. */
    private static Graphics target;
    /** Every loaded sheet, held weakly, for unloadAll and endBatch. */
    private static Vector loadedSheets = new Vector();
    private static byte[] in;
    private static int at;

    byte[] charMap;
    int lineSpacing;
    private short[] moduleWidth;
    private short[] moduleHeight;
    private byte[][] pixels;
    private short[][] frames;
    private short[][] points;
    private short[][] animations;
    private int[][] palettes;
    private Image[][] images;
    private int palette;

    void load(byte[] data, int offset) {
        in = data;
        at = offset;
        int count = next();
        moduleWidth = new short[count];
        moduleHeight = new short[count];
        pixels = new byte[count][];
        for (int m = 0; m < count; m++) {
            moduleWidth[m] = (short) next();
            moduleHeight[m] = (short) next();
            int fill = next();
            if (fill >= 0) {
                pixels[m] = new byte[] {(byte) fill};
            } else {
                pixels[m] = new byte[moduleWidth[m] * moduleHeight[m]];
                System.arraycopy(data, at, pixels[m], 0, pixels[m].length);
                at += pixels[m].length;
            }
        }
        frames = new short[next()][];
        points = new short[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = list(3);
            points[f] = list(2);
        }
        animations = new short[next()][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = list(2);
        }
        count = next();
        palettes = new int[count][next()];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = next() << 16 | next() & 0xFFFF;
            }
        }
        images = new Image[count][];
        in = null;
        loadedSheets.addElement(new WeakReference(this));
    }

    private static int next() {
        at += 2;
        return (short) (in[at - 2] << 8 | in[at - 1] & 0xFF);
    }

    private static short[] list(int size) {
        short[] values = new short[next() * size];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) next();
        }
        return values;
    }

    /** Builds the images of modules first..last in palettes palette..lastPalette; -1 is the last. */
    void buildImages(int palette, int first, int last, int lastPalette) {
        int current = this.palette;
        if (last < 0) {
            last = moduleWidth.length - 1;
        }
        if (lastPalette < 0) {
            lastPalette = palettes.length - 1;
        }
        for (this.palette = palette; this.palette <= lastPalette; this.palette++) {
            for (int m = first; m <= last; m++) {
                image(m);
            }
        }
        this.palette = current;
    }

    /** Drops the index data: images not built by now can no longer be built. */
    void releaseData() {
        pixels = null;
    }

    private Image image(int module) {
        if (images[palette] == null) {
            images[palette] = new Image[moduleWidth.length];
        }
        if (images[palette][module] == null) {
            byte[] source = pixels[module];
            int[] rgb = new int[moduleWidth[module] * moduleHeight[module]];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = palettes[palette][source[source.length == 1 ? 0 : i] & 0xFF];
            }
            images[palette][module] = Image.createRGBImage(rgb, moduleWidth[module], moduleHeight[module], true);
        }
        return images[palette][module];
    }

    /** Drops the images of every sheet that can build them again; they come back when drawn. */
    static void unloadAll() {
        for (int i = loadedSheets.size() - 1; i >= 0; i--) {
            TextPainter sheet = (TextPainter) ((WeakReference) loadedSheets.elementAt(i)).get();
            if (sheet != null && sheet.pixels != null) {
                sheet.images = new Image[sheet.palettes.length][];
            }
        }
    }

    /** Starts a load: collects garbage and forgets the sheets that are gone. */
    static void beginBatch() {
        System.gc();
        for (int i = loadedSheets.size() - 1; i >= 0; i--) {
            if (((WeakReference) loadedSheets.elementAt(i)).get() == null) {
                loadedSheets.removeElementAt(i);
            }
        }
    }

    /** Ends a load: builds the images of every sheet's current palette. */
    static void endBatch() {
        for (int i = loadedSheets.size() - 1; i >= 0; i--) {
            TextPainter sheet = (TextPainter) ((WeakReference) loadedSheets.elementAt(i)).get();
            if (sheet != null && sheet.pixels != null) {
                sheet.buildImages(sheet.palette, 0, -1, sheet.palette);
            }
        }
    }

    /** Unloads the images when less than the given number of bytes is free. */
    static void reserve(int bytes) {
        if (Runtime.getRuntime().freeMemory() < bytes) {
            unloadAll();
            beginBatch();
        }
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int currentPalette() {
        return palette;
    }

    /** The ARGB colours of a palette. */
    int[] getPalette(int palette) {
        return palettes[palette];
    }

    /** Replaces a palette with ARGB colours; the third argument is null in every call. */
    void applyColors(int[] argb, int palette, Object unused) {
        palettes[palette] = argb;
        images[palette] = null;
    }

    /** New palettes start as palette 0. */
    void setPaletteCount(int count) {
        int[][] colours = new int[count][];
        Image[][] built = new Image[count][];
        for (int p = 0; p < count; p++) {
            colours[p] = palettes[p < palettes.length ? p : 0];
            built[p] = p < images.length ? images[p] : null;
        }
        palettes = colours;
        images = built;
    }

    /** Flags: 1 mirrors the frame about its origin. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        target = g;
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            if ((flags & 1) == 0) {
                g.drawImage(image(m), x + parts[i + 1], y + parts[i + 2], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image(m), 0, 0, moduleWidth[m], moduleHeight[m], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                        x - parts[i + 1] - moduleWidth[m], y + parts[i + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(target, frame, x, y, flags);
    }

    int getFrameWidth(int frame) {
        return extent(frame, 1, moduleWidth);
    }

    int getFrameHeight(int frame) {
        return extent(frame, 2, moduleHeight);
    }

    private int extent(int frame, int axis, short[] sizes) {
        short[] parts = frames[frame];
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 3) {
            low = Math.min(low, parts[i + axis]);
            high = Math.max(high, parts[i + axis] + sizes[parts[i]]);
        }
        return high - low;
    }

    int getPointX(int frame, int point) {
        return points[frame][2 * point];
    }

    int getPointY(int frame, int point) {
        return points[frame][2 * point + 1];
    }

    int getFrameCount(int animation) {
        return animations[animation].length / 2;
    }

    int getFrameDuration(int animation, int index) {
        return animations[animation][2 * index + 1];
    }

    /** Draws frame index of an animation. */
    void drawAnimFrame(Graphics g, int animation, int index, int x, int y) {
        drawAnimFrame(g, animation, index, x, y, 0);
    }

    void drawAnimFrame(Graphics g, int animation, int index, int x, int y, int flags) {
        drawFrame(g, animations[animation][2 * index], x, y, flags);
    }

    /** Line spacing back to 0, as loaded; called once the char map is set. */
    void applyCharMap() {
        lineSpacing = 0;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    private int glyph(char c) {
        return charMap[c] & 0xFF;
    }

    int getHeight() {
        return getFrameHeight(glyph(' '));
    }

    int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += getFrameWidth(glyph(s.charAt(i)));
        }
        return width;
    }

    /** One line of text. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            int frame = glyph(s.charAt(i));
            drawFrame(g, frame, x, y, 0);
            x += getFrameWidth(frame);
        }
    }

    void drawString(String s, int x, int y, int anchor) {
        drawString(target, s, x, y, anchor);
    }

    /** Text whose lines are split only at '\n'. */
    void paintString(Graphics g, String s, int x, int y, int anchor) {
        drawWrappedText(g, s, x, y, anchor, Integer.MAX_VALUE, true);
    }

    /** Sets measuredWidth and measuredHeight to the size of text split at '\n'. */
    void measureText(String s) {
        wrapText(s, Integer.MAX_VALUE);
        measuredWidth = 0;
        for (int i = 0; i < lineCount; i++) {
            measuredWidth = Math.max(measuredWidth, stringWidth(s.substring(lineBreaks[2 * i], lineBreaks[2 * i + 1])));
        }
        measuredHeight = lineCount * (getHeight() + lineSpacing) - lineSpacing;
    }

    /**
     * Breaks the text into lines no wider than width, at the last space that fits (a word wider
     * than the line is cut) and at '\n' or '^'; returns the lines, each ended by '\n'.
     */
    String wrapText(String s, int width) {
        int length = s.length();
        lineBreaks = new short[2 * length + 2];
        lineCount = 0;
        StringBuffer lines = new StringBuffer();
        int start = 0;
        do {
            int end = start;
            int space = -1;
            for (int w = 0; end < length && "\n^".indexOf(s.charAt(end)) < 0; end++) {
                w += getFrameWidth(glyph(s.charAt(end)));
                if (w > width && end > start) {
                    break;
                }
                if (s.charAt(end) == ' ') {
                    space = end;
                }
            }
            int next = end + 1;
            if (end < length && "\n^ ".indexOf(s.charAt(end)) < 0) {
                if (space > start) {
                    end = space;
                    next = space + 1;
                } else {
                    next = end;
                }
            }
            lines.append(s.substring(start, end)).append('\n');
            lineBreaks[2 * lineCount] = (short) start;
            lineBreaks[2 * lineCount + 1] = (short) end;
            lineCount++;
            start = next;
        } while (start <= length);
        return lines.toString();
    }

    void drawWrapped(Graphics g, String s, int x, int y, int anchor, int width) {
        drawWrappedText(g, s, x, y, anchor, width, true);
    }

    /** Without wrap, draws the lines of the last wrapText. */
    void drawWrappedText(Graphics g, String s, int x, int y, int anchor, int width, boolean wrap) {
        if (wrap) {
            wrapText(s, width);
        }
        int step = getHeight() + lineSpacing;
        int height = lineCount * step - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < lineCount; i++) {
            drawString(g, s.substring(lineBreaks[2 * i], lineBreaks[2 * i + 1]), x, y + i * step,
                    anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
        }
    }
}
