/*
 * Stand-in for the outside promotion module (an ad service) that the MIDlet opens from main-menu
 * item 299 and after a tournament win. The real module is not part of this program and is not
 * rebuilt: this plain box only lets the canvas's own code run. It shows the text it is opened
 * with in a framed box and closes on select or back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MessageBox {
    private static int width;
    private static int height;
    private static String text;

    public static void setup(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean isAvailable() {
        return true;
    }

    // The stand-in has no opening animation.
    public static boolean isAnimationDone() {
        return true;
    }

    public static void open(String message, int type) {
        text = message;
    }

    // Key codes from the canvas: 25 select, 26 back; true once the box is closed.
    public static boolean handleKey(int key) {
        if (key == 25 || key == 26) {
            text = null;
            return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(4, height / 4, width - 9, height / 2);
        if (text != null) {
            g.setFont(Font.getDefaultFont());
            g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
