/*
 * Tests the main menu of a running MIDlet by sending key presses through MidletDriver and reading
 * GameCanvas fields by reflection. All tests share one MIDlet instance in this JVM. menu() starts
 * it only while GloftRG09.screen is null, so the fixed name order below matters: each test expects
 * the main menu that it or an earlier test left. z_ runs last because it ends the MIDlet. Values
 * that should be saved are read straight from the rms_rg08 record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 8 and 9 (menu side): the main menu, the items it opens, the menu cheat and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int UP = MidletDriver.UP, DOWN = MidletDriver.DOWN, LEFT = MidletDriver.LEFT,
            RIGHT = MidletDriver.RIGHT, FIRE = MidletDriver.FIRE, BACK = MidletDriver.RIGHT_SOFT;

    static int get(String field) throws Exception {
        return MidletDriver.getInt(field);
    }

    /**
     * Ids of the main-menu items in display order; selectedItem is a position in this array, so a
     * position and an id are different numbers.
     */
    static int[] items() throws Exception {
        return (int[]) MidletDriver.get("menuItemIds");
    }

    /** The main menu, reached from the MIDlet's start on first use. */
    static void menu() throws Exception {
        if (GloftRG09.screen == null) {
            MidletDriver.toMainMenu(BACK);
        }
        assertTrue("main menu", MidletDriver.waitState(6));
        assertEquals(1, get("screenId"));
    }

    /** Moves the main-menu selection down to the item with this id and chooses it. */
    static void choose(int id) throws Exception {
        menu();
        // The id must be one of menuItemIds: the loop relies on the selection wrapping round and
        // stops only when the selected item's id matches.
        while (items()[get("selectedItem")] != id) {
            MidletDriver.press(DOWN);
        }
        MidletDriver.press(FIRE);
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("rms_rg08", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_mainMenuWrapsScrollsAndShowsThePointsPopUp() throws Exception {
        menu();
        assertEquals("with the promotion item", 10, items().length);
        // UP from item 0 wraps to item 9, the last of ten, with scrollIndex 6. Five DOWN presses
        // go 9, 0, 1, 2, 3, 4 and leave scrollIndex 1; both fit a window of four rows that ends on
        // the selection.
        MidletDriver.press(UP);
        assertEquals(9, get("selectedItem"));
        assertEquals(6, get("scrollIndex"));
        MidletDriver.press(DOWN, 5);
        assertEquals(4, get("selectedItem"));
        assertEquals(1, get("scrollIndex"));
        // Ninety frames give the points pop-up time to finish; the asserts expect its frame
        // counter below zero and its x back at 0.
        MidletDriver.waitFrames(90);
        assertTrue("pop-up closed", get("popupFrames") < 0);
        assertEquals("pop-up slid fully in", 0, get("popupX"));
    }

    @Test
    public void b_helpControlsAndAboutPages() throws Exception {
        choose(10);
        assertEquals(12, get("screenId"));
        MidletDriver.press(DOWN);
        MidletDriver.press(FIRE);
        assertEquals(14, get("screenId"));
        assertEquals("one page", 2, ((String[]) MidletDriver.get("linePages")).length);
        MidletDriver.press(BACK, 2);
        choose(12);
        MidletDriver.press(FIRE);
        assertEquals(26, get("screenId"));
        MidletDriver.press(LEFT);
        assertEquals("pages wrap", 3, get("helpPage"));
        MidletDriver.press(BACK, 2);
        choose(13);
        assertEquals(9, MidletDriver.top());
        MidletDriver.press(MidletDriver.LEFT_SOFT, 15);
        assertEquals("last page", 14, get("infoPage"));
        MidletDriver.press(BACK);
    }

    @Test
    public void c_speedUnitsAreSavedInRecord2() throws Exception {
        choose(11);
        assertEquals(8, MidletDriver.top());
        // flags[4] holds 0 or 1, so 1 - units is the toggled value. Byte 6 of record 2 must match
        // it right after the single RIGHT press, so the option is stored as it changes.
        int units = ((int[]) MidletDriver.get("flags"))[4];
        MidletDriver.press(DOWN);
        MidletDriver.press(RIGHT);
        assertEquals(1 - units, ((int[]) MidletDriver.get("flags"))[4]);
        assertEquals(1 - units, record(2)[6]);
        MidletDriver.press(BACK);
    }

    @Test
    public void d_achievementWithAOneLineDescriptionAndStatistics() throws Exception {
        choose(14);
        assertEquals(62, get("screenId"));
        ((String[][]) MidletDriver.get("labelTable"))[0][GameState.getDescriptionId(0)] = "ONE LINE";
        // The label at achievement 0's description id was just replaced with a short text, so its
        // description fits one page: optionCount is 1 and optionScroll stays 0.
        MidletDriver.press(FIRE);
        assertEquals(63, get("screenId"));
        MidletDriver.press(RIGHT);
        assertEquals("one description page", 1, get("optionCount"));
        assertEquals(0, get("optionScroll"));
        MidletDriver.press(BACK);
        MidletDriver.press(DOWN);
        MidletDriver.press(FIRE);
        assertEquals(64, get("screenId"));
        MidletDriver.press(DOWN, 3);
        assertEquals(1, get("pageOffset"));
        MidletDriver.press(BACK, 2);
    }

    /** Eight notices queued before a match shows them: the oldest is dropped, the other seven stay. */
    @Test
    public void d_noticesPastTheQueueSizeKeepTheNewest() throws Exception {
        // Drains any notices left by earlier tests; takeEvent returns null once the queue is
        // empty.
        while (GameState.takeEvent(0, 2) != null) {
        }
        // Eight increments, for stats 5 to 12, queue eight notices. The oldest one left carries 6,
        // so the first, for stat 5, was dropped.
        for (int i = 5; i < 13; i++) {
            GameState.incrementStat(i, 1);
        }
        int[] oldest = GameState.takeEvent(0, 2);
        assertNotNull(oldest);
        assertEquals(6, oldest[0]);
    }

    @Test
    public void e_promotionOpensTheStandInAndReturnsToALoadedMenu() throws Exception {
        choose(299);
        assertEquals(58, MidletDriver.top());
        assertFalse("badge cleared", ((Boolean) MidletDriver.get("exitRequested")).booleanValue());
        MidletDriver.press(FIRE);
        menu();
        assertEquals(299, items()[3]);
    }

    @Test
    public void f_cheat1990InTheMainMenuUnlocksTheBonusPlayer() throws Exception {
        menu();
        assertFalse(((Boolean) MidletDriver.get("hasExtraSlot")).booleanValue());
        // The cheat is typed as the characters '#', '1', '9', '9', '0'. It sets hasExtraSlot,
        // writes 1 to the first byte of record 15 and leaves state 6 on top.
        MidletDriver.press('#');
        MidletDriver.press('1');
        MidletDriver.press('9', 2);
        MidletDriver.press('0');
        assertTrue(((Boolean) MidletDriver.get("hasExtraSlot")).booleanValue());
        assertEquals(1, record(15)[0]);
        assertEquals(6, MidletDriver.top());
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        choose(15);
        assertEquals(50, get("screenId"));
        MidletDriver.press(BACK);
        assertEquals(1, get("screenId"));
        MidletDriver.press(FIRE);
        assertEquals(50, get("screenId"));
        // The left soft key is sent with no release because it ends the MIDlet. The loop then
        // waits up to 30 seconds for GloftRG09.app to become null.
        GloftRG09.screen.keyPressed(MidletDriver.LEFT_SOFT);
        long end = System.currentTimeMillis() + 30000;
        while (GloftRG09.app != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNull("destroyed", GloftRG09.app);
        assertFalse(GameCanvas.running);
    }
}
