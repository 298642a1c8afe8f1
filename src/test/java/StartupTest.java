/*
 * Follows one fresh start through splash state 101, the sound prompt (2) and the title (3) to the
 * main menu (6) on screen 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logo, splash, sound prompt, loading and title, up to the main menu. */
public class StartupTest {
    @Test
    public void startsThroughThePromptAndTitleToTheMainMenu() throws Exception {
        MidletDriver.start();
        assertTrue("splash", MidletDriver.waitState(101));
        assertTrue("sound prompt", MidletDriver.waitState(2));
        // Answering the prompt with the right soft key sets flags[0] to 1, sound off.
        MidletDriver.press(MidletDriver.RIGHT_SOFT);
        assertEquals("sound off", 1, ((int[]) MidletDriver.get("flags"))[0]);
        assertTrue("title", MidletDriver.waitState(3));
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("main menu", MidletDriver.waitState(6));
        assertEquals(1, MidletDriver.getInt("screenId"));
    }
}
