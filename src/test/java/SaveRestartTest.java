/*
 * Checks that saved data survives a MIDlet restart. The test method runs save, check and
 * checkWiped in three MIDlet instances in turn. Each instance gets a new class loader, so static
 * fields start over, while the in-memory record store carries across. save writes options,
 * exhibition settings, a career, the bonus unlock, a drill score, a statistic and a tournament.
 * check reads them back and then overwrites the marker in record 1, and checkWiped expects the
 * next start to have erased records 2 to 15.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 10: what the user saved is back after the MIDlet is ended and started again (new classes,
 * same record store), and a store written by another version is wiped.
 */
public class SaveRestartTest {
    @Test
    public void savedDataIsBackAfterARestart() throws Throwable {
        MidletDriver.startInOwnLoader();
        // inMidlet is needed because the game classes named here would otherwise be the copies in
        // the test's own loader, not those of the running MIDlet.
        MidletDriver.inMidlet(SaveRestartTest.class, "save");
        MidletDriver.restart();
        MidletDriver.inMidlet(SaveRestartTest.class, "check");
        MidletDriver.restart();
        MidletDriver.inMidlet(SaveRestartTest.class, "checkWiped");
    }

    /** Options, exhibition settings, a career, the unlock, a drill score, statistics, a tournament. */
    static void save() throws Exception {
        MidletDriver.toMainMenuSettled(MidletDriver.RIGHT_SOFT);
        menuItem(5); // options
        MidletDriver.press(MidletDriver.DOWN);
        MidletDriver.press(MidletDriver.RIGHT); // speed units km/h to mph
        MidletDriver.press(MidletDriver.RIGHT_SOFT);
        menuItem(0); // exhibition
        assertTrue(MidletDriver.settle(51));
        MidletDriver.press(MidletDriver.DOWN, 2);
        MidletDriver.press(MidletDriver.RIGHT, 2); // games: third value
        MidletDriver.press(MidletDriver.FIRE);
        MidletDriver.press(MidletDriver.RIGHT_SOFT, 2);
        assertTrue(MidletDriver.settle(6));

        menuItem(2); // career
        MidletDriver.press(MidletDriver.FIRE, 3); // New, tour, hand
        // Key codes 50 to 52 are the characters '2', '3' and '4', which the comment says give A, D
        // and G; ten frames pass after each one.
        int[] name = {50, 51, 52}; // A, D, G
        for (int i = 0; i < name.length; i++) {
            MidletDriver.press(name[i]);
            MidletDriver.waitFrames(10);
        }
        MidletDriver.press(MidletDriver.LEFT_SOFT);
        MidletDriver.press(MidletDriver.FIRE, 2);
        assertTrue("career map", MidletDriver.settle(23));
        MidletDriver.press(MidletDriver.RIGHT_SOFT);
        MidletDriver.press(MidletDriver.FIRE); // save and quit
        assertTrue(MidletDriver.settle(6));

        int[] unlock = {35, 49, 57, 57, 48}; // #1990, the bonus player
        for (int i = 0; i < unlock.length; i++) {
            MidletDriver.press(unlock[i]);
        }
        // The drill score is set directly and written with syncRecord(true, 9); check sets the
        // same currentDrill and reads it back with syncRecord(false, 9).
        PlayerData.currentDrill = 1; // what the end of a drill stores
        PlayerData.scores[2] = 370;
        GameCanvas.syncRecord(true, 9);
        GameState.incrementStat(0, 1); // a match won
        GameState.flushDirty();

        menuItem(1); // tournament
        MidletDriver.press(MidletDriver.FIRE, 3); // New, men, confirm
        MidletDriver.press(MidletDriver.RIGHT);
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("bracket", MidletDriver.settle(57));
    }

    static void check() throws Exception {
        MidletDriver.toMainMenuSettled(MidletDriver.RIGHT_SOFT);
        // The expected values mirror what save set: units flag 0, one match won, the bonus unlock,
        // and 370 as the drill score from record 9.
        assertEquals("speed units", 0, ((int[]) MidletDriver.get("flags"))[4]);
        assertEquals("matches won", 1, GameState.getStat(0));
        assertTrue("bonus player", ((Boolean) MidletDriver.get("hasExtraSlot")).booleanValue());
        PlayerData.currentDrill = 1;
        GameCanvas.syncRecord(false, 9);
        assertEquals("drill best score", 370, PlayerData.scores[2]);

        menuItem(0);
        assertTrue(MidletDriver.settle(51));
        assertEquals("exhibition games", 2, ((int[]) MidletDriver.get("itemValues"))[2]);
        MidletDriver.press(MidletDriver.RIGHT_SOFT);

        menuItem(2);
        assertTrue(MidletDriver.settle(20));
        // A saved career, and below a saved tournament, make their slot screens preselect
        // Continue, which is item 1.
        assertEquals("career Continue", 1, MidletDriver.getInt("selectedItem"));
        assertEquals("ADG", MidletDriver.get("playerName"));
        assertEquals("hand on the player's card", 0, ((byte[]) MidletDriver.get("handedness"))[11]);
        MidletDriver.press(MidletDriver.RIGHT_SOFT);

        menuItem(1);
        assertTrue(MidletDriver.settle(53));
        assertEquals("tournament Continue", 1, MidletDriver.getInt("selectedItem"));
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue(MidletDriver.settle(57));
        assertEquals("picked player", 1, ((int[]) MidletDriver.get("entrantCharacters"))[MidletDriver.getInt("playerSlot")]);

        RecordStore store = RecordStore.openRecordStore("rms_rg08", false);
        // Record 1 is replaced with the single byte 105, which the comment calls another version's
        // marker, so the next start wipes the store.
        store.setRecord(1, new byte[] {105}, 0, 1); // the marker of another version
        store.closeRecordStore();
    }

    private static void menuItem(int index) throws Exception {
        assertTrue(MidletDriver.settle(6));
        // Unlike choose in the menu test, this matches a position rather than an id, and it gives
        // up after ten presses.
        for (int i = 0; i < 10 && MidletDriver.getInt("selectedItem") != index; i++) {
            MidletDriver.press(MidletDriver.DOWN);
        }
        MidletDriver.press(MidletDriver.FIRE);
    }

    static void checkWiped() throws Exception {
        // State 2 is the sound prompt. After the wipe, records 2 to 15 are gone and record 1 holds
        // the single byte 106.
        assertTrue(MidletDriver.settle(2));
        for (int id = 2; id <= 15; id++) {
            assertFalse("record " + id, GameCanvas.hasRecord(id));
        }
        RecordStore store = RecordStore.openRecordStore("rms_rg08", false);
        assertArrayEquals(new byte[] {106}, store.getRecord(1));
        store.closeRecordStore();
    }
}
