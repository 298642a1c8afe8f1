import java.lang.reflect.Field;

/**
 * Runs the MIDlet in MicroEmulator without a window, in this JVM, and drives it as a user does:
 * through the canvas's key callbacks, while the canvas's own thread paints and updates it.
 */
final class MidletDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private MidletDriver() {
    }

    static synchronized void start() throws Exception {
        if (GloftRG09.screen != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftRG09"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (GloftRG09.screen == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** From the start: sound prompt answered with the given soft key, loading, title, main menu. */
    static void toMainMenu(int soundKey) throws Exception {
        start();
        waitState(2);
        press(soundKey);
        waitState(3);
        press(FIRE);
        waitState(6);
    }

    static Object get(String name) throws Exception {
        return field(GameCanvas.class, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(null, value);
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int top() throws Exception {
        return GameCanvas.peekValue();
    }

    static int frame() throws Exception {
        return getInt("paintCounter");
    }

    static void waitFrames(int n) throws Exception {
        int start = frame();
        long end = System.currentTimeMillis() + 30000 + n * 200L;
        while (frame() - start < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Waits until the state on top is the given one; false after the time-out. */
    static boolean waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (top() != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // A state clears the keys as it is entered: let that pass before the next key.
        waitFrames(2);
        return top() == state;
    }

    /** A key held for two frames, then let go for two. */
    static void press(int key) throws Exception {
        GloftRG09.screen.keyPressed(key);
        waitFrames(2);
        GloftRG09.screen.keyReleased(key);
        waitFrames(2);
    }

    /** A key held for the given frames, then let go for two. */
    static void hold(int key, int frames) throws Exception {
        GloftRG09.screen.keyPressed(key);
        waitFrames(frames);
        GloftRG09.screen.keyReleased(key);
        waitFrames(2);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Waits for the state, then for the end of the frame that entered it: a key pressed while
     * that frame ends is cleared with the frame's keys.
     */
    static boolean settle(int state) throws Exception {
        boolean reached = waitState(state);
        waitFrames(1);
        return reached;
    }

    /** toMainMenu, with each key pressed once its screen has settled. */
    static void toMainMenuSettled(int soundKey) throws Exception {
        start();
        settle(2);
        press(soundKey);
        settle(3);
        press(FIRE);
        settle(6);
    }

    /**
     * Starts the MIDlet as the emulator runs a suite: its classes in the emulator's own class
     * loader, a new one at each start, so that a restart begins with fresh static fields. Code
     * that drives it runs through inMidlet.
     */
    static void startInOwnLoader() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "GloftRG09"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitMidlet();
    }

    /** Ends the MIDlet as the phone does and starts a new instance; the record store stays. */
    static void restart() throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitMidlet();
    }

    private static void waitMidlet() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object midlet;
        while (((midlet = org.microemu.MIDletBridge.getCurrentMIDlet()) == null
                || midlet.getClass().getField("screen").get(null) == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Runs a static method of a test class in the running MIDlet's class loader, so that the game
     * classes it names, and this driver, are those of that MIDlet.
     */
    static void inMidlet(Class type, String method) throws Throwable {
        try {
            java.lang.reflect.Method run = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                    .loadClass(type.getName()).getDeclaredMethod(method);
            run.setAccessible(true);
            run.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** From the main menu of a fresh store: a new career named "ADG", first choices, up to the weekly map. */
    static void newCareer() throws Exception {
        press(DOWN, 2);
        press(FIRE);
        waitState(20);
        press(FIRE);
        waitState(21);
        press(FIRE, 2);
        press('2');
        press('3');
        press('4');
        press(LEFT_SOFT);
        waitState(22);
        press(FIRE, 2);
        waitState(23);
        waitFrames(5);
    }
}
