import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The drill rules (issue 10), on the serve drill loaded from the career map and held by its pause
 * menu while the ball's touches are given to it: a hit in the target scores 10 times the hits in
 * a row, at most 50; a miss costs a life and the streak; a feed that falls short is played again;
 * a higher level shrinks the target and raises the goal; with no lives left the run ends, failed,
 * and its score is saved as the level's best.
 */
public class DrillRulesTest {
    static final int X = 7027, Z = 15100;

    @Test
    public void scoresStreaksLivesLevelAndTheEnd() throws Exception {
        MidletDriver.toMainMenu(MidletDriver.RIGHT_SOFT);
        MidletDriver.newCareer();
        MidletDriver.press(MidletDriver.RIGHT);
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue(MidletDriver.waitState(44));
        MidletDriver.waitFrames(5);
        MidletDriver.press(MidletDriver.LEFT_SOFT);
        assertTrue("drill menu", MidletDriver.waitState(42));
        assertEquals(25, MidletDriver.getInt("screenId"));

        GameScene.phase = 5;
        GameScene.nextHitterNear = !GameScene.playerA.nearSide;
        int[] totals = {10, 30, 60, 100, 150, 200};
        for (int i = 0; i < totals.length; i++) {
            touch(X, Z);
            assertEquals(totals[i], value("score"));
        }
        touch(X + 1000, Z);
        assertEquals("in at level 1", 250, value("score"));
        PlayerData.setDrillLevel((byte) 4);
        touch(X + 1000, Z);
        assertEquals("out at level 5", 2, value("lives"));
        touch(X, Z);
        assertEquals("the streak starts again", 260, value("score"));

        GameScene.nextHitterNear = GameScene.playerA.nearSide;
        touch(X, 17000);
        assertEquals("a short feed is played again", 2, value("lives"));
        GameScene.nextHitterNear = !GameScene.playerA.nearSide;
        touch(X, 5000);
        touch(X, 5000);
        assertEquals(0, value("lives"));

        MidletDriver.press(MidletDriver.RIGHT_SOFT);
        assertTrue(MidletDriver.waitState(44));
        long end = System.currentTimeMillis() + 30000;
        while (GameScene.phase != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("ended", 7, GameScene.phase);
        assertEquals("260 is short of the level 5 goal", 0, PlayerData.levelsReached[0]);
        RecordStore store = RecordStore.openRecordStore("rms_rg08", false);
        byte[] record = store.getRecord(8);
        store.closeRecordStore();
        assertEquals(26, record[8]);
    }

    static void touch(int x, int z) throws Exception {
        GameScene.endFlags = 0;
        GameCanvas.currentUnit.onBallTouch(GameScene.ball, x, 0, z);
    }

    static int value(String name) throws Exception {
        return MidletDriver.field(PlayerData.class, name).getInt(null);
    }
}
