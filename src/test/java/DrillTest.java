import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 7: the serve drill picked on the career map loads, is served with the match keys until its
 * goal is reached, saves its score in record 8, raises its level and returns to the map a week on.
 */
public class DrillTest {
    @Test
    public void servesTheDrillToItsGoalAndSavesTheScore() throws Exception {
        MidletDriver.toMainMenu(MidletDriver.RIGHT_SOFT);
        MidletDriver.newCareer();
        MidletDriver.press(MidletDriver.RIGHT);
        assertEquals(23, CareerTest.card());
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("drill", MidletDriver.waitState(44));
        long end = System.currentTimeMillis() + 120000;
        while (GameScene.phase != 7 && System.currentTimeMillis() < end) {
            if (GameScene.phase == 2 && GameScene.playerA.action == 1) {
                MidletDriver.press(MidletDriver.FIRE);
                MidletDriver.press('5');
            }
            Thread.sleep(20);
        }
        assertEquals("passed at level 1", 1, PlayerData.levelsReached[0]);
        MidletDriver.press(MidletDriver.LEFT_SOFT);
        assertTrue("result screen", MidletDriver.waitState(26));
        while (MidletDriver.top() == 26 && System.currentTimeMillis() < end) {
            MidletDriver.press(MidletDriver.FIRE);
        }
        assertTrue("weekly map", MidletDriver.waitState(23));
        assertEquals(1, MidletDriver.getInt("currentWeek"));
        assertEquals(100, PlayerData.lastScores[0]);
        RecordStore store = RecordStore.openRecordStore("rms_rg08", false);
        byte[] record = store.getRecord(8);
        store.closeRecordStore();
        assertEquals("best of level 1, in tenths", 10, record[0]);
        assertEquals(1, record[10]);
    }
}
