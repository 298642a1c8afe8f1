import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 3: exhibition from the main menu (item 5): the settings rows, the player picker, a match
 * played to its end on the shortest settings (1 set of 2 games), the result, rematch and back, and
 * a set given to the computer's side by cheat #1982 counted as lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExhibitionTest {
    static final int SOFT = MidletDriver.LEFT_SOFT, BACK = MidletDriver.RIGHT_SOFT, FIRE = MidletDriver.FIRE;

    /** Main menu, exhibition with the given mode row (0 singles, 1 doubles), the given picks. */
    static void toMatch(int mode, int[] picks) throws Exception {
        toPicker(mode);
        for (int i = 0; i < picks.length; i++) {
            MidletDriver.press(picks[i]);
        }
        assertTrue(MidletDriver.waitState(40));
    }

    static void toPicker(int mode) throws Exception {
        if (GloftRG09.screen == null) {
            MidletDriver.toMainMenu(BACK);
        }
        assertTrue(MidletDriver.waitState(6));
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(51));
        while (((int[]) MidletDriver.get("itemValues"))[0] != mode) {
            MidletDriver.press(MidletDriver.RIGHT);
        }
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(52));
    }

    static void waitPhase(int phase) throws Exception {
        for (int i = 0; i < 3000 && GameScene.phase != phase; i++) {
            MidletDriver.waitFrames(1);
        }
        assertEquals(phase, GameScene.phase);
    }

    static boolean toServe() {
        return GameScene.phase == 2 && GameScene.server == GameScene.playerA && GameScene.playerA.action == 1
                && GameScene.bannerText == null && GameScene.message == null;
    }

    /** Until the pause menu can open: the scene waits for a serve and no fade runs. */
    static void waitToPause() throws Exception {
        for (int i = 0; i < 300 && !(GameScene.phase == 2 && GameScene.bannerText == null && GameCanvas.fadeFrames == 0); i++) {
            MidletDriver.waitFrames(1);
        }
    }

    /** Pause, then item 114 (back to the main menu) confirmed with the left soft key. */
    static void quitToMenu() throws Exception {
        waitToPause();
        MidletDriver.press(SOFT);
        assertTrue(MidletDriver.waitState(42));
        MidletDriver.press(MidletDriver.DOWN, 3);
        MidletDriver.press(FIRE);
        assertEquals(21, MidletDriver.getInt("screenId"));
        MidletDriver.press(SOFT);
        assertTrue(MidletDriver.waitState(6));
    }

    /** Until the result: the user serves with fire, and back skips the wait after each point. */
    static void play() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (GameScene.phase != 7 && System.currentTimeMillis() < end) {
            if (toServe()) {
                MidletDriver.press(FIRE);
            } else if (GameScene.rightSoftKey == 17 && GameScene.phase == 5) {
                MidletDriver.press(BACK);
            }
            MidletDriver.waitFrames(1);
        }
    }

    /** Types the cheat when the user may serve, then plays until the result. */
    static void cheatAndPlay(String code) throws Exception {
        for (int i = 0; i < 300 && !toServe(); i++) {
            MidletDriver.waitFrames(1);
        }
        for (int i = 0; i < code.length(); i++) {
            MidletDriver.press(code.charAt(i));
        }
        play();
        waitPhase(7);
    }

    @Test
    public void a_singlesMatchIsPlayedToItsEndThenBackToTheMenu() throws Exception {
        MidletDriver.start();
        MidletDriver.toMainMenu(BACK);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(51));
        // The sets row (3) goes from "1" to "3" and back.
        MidletDriver.press(MidletDriver.DOWN, 3);
        MidletDriver.press(MidletDriver.RIGHT);
        assertEquals(1, ((int[]) MidletDriver.get("itemValues"))[3]);
        MidletDriver.press(MidletDriver.LEFT);
        MidletDriver.press(BACK);
        toMatch(0, new int[] {FIRE, MidletDriver.RIGHT, FIRE});
        // The first match of a session offers the tutorial; back declines it.
        for (int i = 0; i < 300 && GameScene.activeTutorial != 0; i++) {
            MidletDriver.waitFrames(1);
        }
        MidletDriver.press(BACK);
        waitPhase(2);
        assertEquals(0, GameScene.playerA.character);
        assertEquals(2, GameScene.playerB.character);
        assertEquals(1, GameScene.bestOfSets);
        // The user serves with fire and lets the computer's returns go.
        play();
        waitPhase(7);
        int winner = GameScene.setsWon[0] > GameScene.setsWon[1] ? 0 : 1;
        assertEquals(1, GameScene.setsWon[winner]);
        assertEquals(0, GameScene.setsWon[1 - winner]);
        assertEquals(2, GameScene.setGames[0][winner]);
        assertTrue(GameScene.setGames[0][1 - winner] < 2);
        MidletDriver.press(SOFT);
        waitPhase(8);
        MidletDriver.press(BACK);
        assertTrue(MidletDriver.waitState(6));
    }

    @Test
    public void b_doublesPicksFourPlayersAndARematchStartsAfresh() throws Exception {
        // Cards 4 and 5 taken, the cursor steps from 3 over both to 6, shown in the last column.
        toPicker(1);
        MidletDriver.press(MidletDriver.RIGHT, 4);
        MidletDriver.press(FIRE, 2);
        MidletDriver.press(MidletDriver.LEFT, 4);
        MidletDriver.press(MidletDriver.RIGHT, 4);
        assertEquals(6, MidletDriver.getInt("selectedItem"));
        assertEquals(3, MidletDriver.getInt("scrollIndex"));
        MidletDriver.press(FIRE, 2);
        assertTrue(MidletDriver.waitState(40));
        waitPhase(2);
        assertTrue(GameScene.doubles);
        int players = 0;
        for (int i = 0; i < GameScene.sprites.length; i++) {
            players += GameScene.sprites[i] instanceof Player ? 1 : 0;
        }
        assertEquals(4, players);
        // Cheat #1981 gives the set to the user's side at the next point.
        cheatAndPlay("#1981");
        assertEquals(1, GameScene.setsWon[0]);
        MidletDriver.press(SOFT);
        waitPhase(8);
        MidletDriver.press(SOFT);
        waitPhase(2);
        assertEquals(0, GameScene.setsWon[0] + GameScene.setsWon[1] + GameScene.pointsTable[0] + GameScene.pointsTable[1]);
        assertEquals(GameScene.playerA, GameScene.server);
        // Quit through the pause menu: item 114, confirmed with the left soft key.
        quitToMenu();
    }

    @Test
    public void c_theComputersSetCheatCountsALostSet() throws Exception {
        toMatch(0, new int[] {FIRE, FIRE});
        int won = GameState.stats[0], lost = GameState.stats[2];
        // Cheat #1982 gives the set to the computer's side at the next point.
        cheatAndPlay("#1982");
        assertEquals(1, GameScene.setsWon[1]);
        assertEquals(won, GameState.stats[0]);
        assertEquals(lost + 1, GameState.stats[2]);
        MidletDriver.press(SOFT);
        waitPhase(8);
        MidletDriver.press(BACK);
        assertTrue(MidletDriver.waitState(6));
    }
}
