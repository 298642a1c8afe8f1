/*
 * MIDlet entry point that publishes itself, its Display and a new GameCanvas through static
 * fields; startApp shows that canvas, while destroyApp clears GameCanvas.running and the display,
 * then drops both references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRG09 extends MIDlet {

    public static GloftRG09 app;

    public static GameCanvas screen;

    public static Display display;

    public GloftRG09() {
        // The static instance lets quit call destroyApp without holding a reference.
        app = this;
        display = Display.getDisplay(this);
        screen = new GameCanvas();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        app = null;
        screen = null;
    }

    public static void quit() {
        GameCanvas.running = false;
        app.destroyApp(true);
    }
}
