/*
 * Tests TextPainter on a small font built in memory. font() writes glyph, animation and palette
 * data into a byte stream and loads it, and the tests draw into 20 by 20 white images and read
 * single pixels back. The @BeforeClass device setup must run first, because images are created
 * through MicroEmulator's device. Widths in the asserts come from the glyphs: 'a' is 2 pixels,
 * space 1 and 'b' 3, all 3 high.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class TextPainterTest {
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    /** Images need a MicroEmulator device; this sets one up without a window. */
    @BeforeClass
    public static void device() {
        // The one-element array lets the anonymous context return a display that is built after
        // it, since the display's constructor itself takes the context.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
    }

    /**
     * Glyphs 'a' (frame 0, 2x3), ' ' (frame 1, 1x3, transparent) and 'b' (frame 2, 3x3, from
     * pixel bytes); animation 0 is frame 0 for 2 steps, then frame 2 for 5; palette 0 is red,
     * palette 1 green.
     */
    static TextPainter font() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {7, 7, 7});
        short[] sheet = {3, 2, 3, 1, 1, 3, 0, 3, 3, -1};
        for (int i = 0; i < sheet.length; i++) out.writeShort(sheet[i]);
        for (int i = 0; i < 9; i++) out.writeByte(1);
        short[] rest = {3, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 0, 2, 2, 5, 2, 2};
        for (int i = 0; i < rest.length; i++) out.writeShort(rest[i]);
        out.writeInt(0);
        out.writeInt(RED);
        out.writeInt(0);
        out.writeInt(GREEN);
        TextPainter font = new TextPainter();
        font.load(bytes.toByteArray(), 3);
        // A new byte array is all zeros, so every character not set here, 'a' included, maps to
        // frame 0.
        font.charMap = new byte[256];
        font.charMap[' '] = 1;
        font.charMap['b'] = 2;
        return font;
    }

    /**
     * All pixels start white, so any other colour read back was drawn by the font.
     */
    static Image blank() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 20, 20);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void wrapsAtSpacesNewLinesAndInsideLongWords() throws Exception {
        TextPainter font = font();
        // "aa b" is 2+2+1+3 = 8 pixels, within 9. Adding " ab" would go past that, so the line
        // breaks at that space and leaves it out: the start/end pairs are 0..4 and 5..7.
        assertEquals("aa b\nab\n", font.wrapText("aa b ab", 9));
        assertEquals(2, TextPainter.lineCount);
        assertArrayEquals(new short[] {0, 4, 5, 7}, copy(TextPainter.lineBreaks, 4));
        // With width 4, the newline ends "a" and the caret also breaks a line. "bb" is 6 wide, so
        // it is split inside the word, giving the pairs 0-1, 2-3, 4-5 and 5-6.
        assertEquals("a\nb\nb\nb\n", font.wrapText("a\nb^bb", 4));
        assertEquals(4, TextPainter.lineCount);
        assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 5, 6}, copy(TextPainter.lineBreaks, 8));
    }

    static short[] copy(short[] values, int length) {
        short[] part = new short[length];
        System.arraycopy(values, 0, part, 0, length);
        return part;
    }

    @Test
    public void measuresWidthAndLinesWithSpacing() throws Exception {
        TextPainter font = font();
        // The width is 2+3+1+2 = 8 and the height is 3. With line spacing 2, the two lines give
        // 3+2+3 = 8, and the widest line, "aaa", is 6.
        assertEquals(8, font.stringWidth("ab a"));
        assertEquals(3, font.getHeight());
        font.setLineSpacing(2);
        font.measureText("ab\naaa");
        assertEquals(6, TextPainter.measuredWidth);
        assertEquals(8, TextPainter.measuredHeight);
    }

    @Test
    public void placesTextByAnchor() throws Exception {
        TextPainter font = font();
        Image image = blank();
        // "ab" is 5 wide and 3 high. Anchored right and bottom at (10, 10), it fills x 5 to 9 and
        // y 7 to 9, stopping just short of the anchor point.
        font.drawString(image.getGraphics(), "ab", 10, 10, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(RED, pixel(image, 5, 7));
        assertEquals(RED, pixel(image, 9, 9));
        assertEquals(WHITE, pixel(image, 4, 9));
        assertEquals(WHITE, pixel(image, 9, 10));
        image = blank();
        // With the last argument 3, the asserts expect two lines of "b": a 3 by 6 block centred on
        // (10, 10), covering x 9 to 11 and y 7 to 12.
        font.drawWrapped(image.getGraphics(), "b b", 10, 10, Graphics.HCENTER | Graphics.VCENTER, 3);
        assertEquals(RED, pixel(image, 9, 7));
        assertEquals(RED, pixel(image, 11, 12));
        assertEquals(WHITE, pixel(image, 8, 7));
        assertEquals(WHITE, pixel(image, 9, 6));
        assertEquals(WHITE, pixel(image, 11, 13));
    }

    @Test
    public void playsAnimationFramesForTheirDurations() throws Exception {
        TextPainter font = font();
        assertEquals(2, font.getFrameCount(0));
        assertEquals(2, font.getFrameDuration(0, 0));
        assertEquals(5, font.getFrameDuration(0, 1));
        Image image = blank();
        // Step 1 of animation 0 is glyph frame 2, which is 3 wide, so its pixel at x 2 is red. The
        // next call draws frame 0, 2 wide, with the extra argument 1, and is expected to cover x 8
        // and 9 but not the given x 10.
        font.drawAnimFrame(image.getGraphics(), 0, 1, 0, 0);
        assertEquals(RED, pixel(image, 2, 0));
        font.drawAnimFrame(image.getGraphics(), 0, 0, 10, 5, 1);
        assertEquals(RED, pixel(image, 8, 5));
        assertEquals(WHITE, pixel(image, 10, 5));
    }

    @Test
    public void drawsWithTheChosenPalette() throws Exception {
        TextPainter font = font();
        Image image = blank();
        font.setPalette(1);
        font.drawString(image.getGraphics(), "a", 0, 0, 0);
        assertEquals(GREEN, pixel(image, 0, 0));
        font.applyColors(new int[] {0, BLUE}, 1, null);
        font.drawString(image.getGraphics(), "a", 0, 0, 0);
        assertEquals(BLUE, pixel(image, 1, 2));
        // After unloadAll, the asserts still expect blue from palette 1 and palette 1 still
        // selected, so the applied colours outlive the call.
        TextPainter.unloadAll();
        font.drawString(image.getGraphics(), "a", 5, 5, 0);
        assertEquals(BLUE, pixel(image, 5, 5));
        assertEquals(BLUE, font.getPalette(1)[1]);
        assertEquals(1, font.currentPalette());
    }
}
