import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 5: a men's tournament (after an exhibition left on doubles) lost in its first match, a
 * women's one started over the saved one, a loss and its retry, and the final won, through the
 * promotion stand-in back to the menu.
 */
public class TournamentTest {
    @Test
    public void playsTournamentsFromTheMenuToTheFinal() throws Exception {
        MidletDriver.toMainMenuSettled(MidletDriver.RIGHT_SOFT);
        MidletDriver.press(MidletDriver.FIRE); // an exhibition set to doubles first
        assertTrue(MidletDriver.settle(51));
        MidletDriver.press(MidletDriver.RIGHT);
        MidletDriver.press(MidletDriver.FIRE);
        MidletDriver.press(MidletDriver.RIGHT_SOFT, 2);
        assertTrue(MidletDriver.settle(6));
        newTournament(false);
        assertEquals("singles, three rounds", 3, MidletDriver.getInt("roundCount"));
        playMatch(0, 2);
        assertEquals("lost", -1, MidletDriver.getInt("lastMatchResult"));
        MidletDriver.press(MidletDriver.RIGHT_SOFT);
        assertTrue("gave up to the menu", MidletDriver.settle(6));

        newTournament(true);
        int[] ids = (int[]) MidletDriver.get("entrantCharacters");
        for (int i = 0; i < 8; i++) {
            assertTrue("women's field", ids[i] >= 12 && ids[i] <= 19);
        }
        playMatch(2, 0);
        byte[] firstRound = ((byte[][]) MidletDriver.get("bracketRows"))[0];
        for (int i = 0; i < 8; i += 2) {
            assertTrue("the other matches decided", firstRound[i] != firstRound[i + 1]);
        }
        playMatch(0, 2);
        assertEquals("lost the second round", 1, MidletDriver.getInt("roundsWon"));
        playMatch(2, 0);
        assertEquals("retry won", 2, MidletDriver.getInt("roundsWon"));
        playMatch(2, 0);
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("congratulations", MidletDriver.settle(59));
        assertFalse("finished tournament dropped", GameCanvas.hasRecord(6));
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("promotion", MidletDriver.settle(58));
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("menu", MidletDriver.settle(6));

        // With no card given, the draw takes one from the whole women's field, 12 to 19.
        Method assignSlots = GameCanvas.class.getDeclaredMethod("assignSlots", int.class, int.class, int.class);
        assignSlots.setAccessible(true);
        ((int[]) MidletDriver.get("counters"))[0] = 2;
        boolean upper = false;
        for (int i = 0; i < 40; i++) {
            MidletDriver.set("playerSlot", Integer.valueOf(-1));
            assignSlots.invoke(null, Integer.valueOf(1), Integer.valueOf(-1), Integer.valueOf(-1));
            int id = ((int[]) MidletDriver.get("entrantCharacters"))[0];
            assertTrue(id >= 12 && id <= 19);
            upper |= id >= 16;
        }
        assertTrue("cards 16 to 19 drawn too", upper);
    }

    /** Main menu, tournament, New; over a saved tournament the slot screen offers Continue first. */
    private static void newTournament(boolean women) throws Exception {
        MidletDriver.press(MidletDriver.DOWN);
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue(MidletDriver.settle(53));
        boolean saved = GameCanvas.hasRecord(6);
        assertEquals("Continue preselected", saved ? 1 : 0, MidletDriver.getInt("selectedItem"));
        if (saved) {
            MidletDriver.press(MidletDriver.UP);
        }
        MidletDriver.press(MidletDriver.FIRE);
        if (women) {
            MidletDriver.press(MidletDriver.RIGHT);
        }
        MidletDriver.press(MidletDriver.FIRE);
        assertEquals("overwrite confirm", 60, MidletDriver.getInt("screenId"));
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("picker", MidletDriver.settle(54));
        assertFalse("save cleared", GameCanvas.hasRecord(6));
        MidletDriver.press(MidletDriver.RIGHT);
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("bracket", MidletDriver.settle(57));
        assertEquals("picked player", women ? 13 : 1, ((int[]) MidletDriver.get("entrantCharacters"))[MidletDriver.getInt("playerSlot")]);
        assertTrue("saved", GameCanvas.hasRecord(6));
    }

    /**
     * Next match from the bracket, ended by the match's own result screen with the given sets,
     * back to the bracket once it takes keys.
     */
    static void playMatch(int mine, int theirs) throws Exception {
        waitBracket();
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue("match", MidletDriver.settle(40));
        for (int i = 0; i < 20 && MidletDriver.top() == 40; i++) {
            GameScene.setsWon[0] = (byte) mine;
            GameScene.setsWon[1] = (byte) theirs;
            GameScene.phase = 7;
            MidletDriver.press(MidletDriver.LEFT_SOFT);
        }
        assertTrue("result on the bracket", MidletDriver.settle(57));
        waitBracket();
    }

    private static void waitBracket() throws Exception {
        for (int i = 0; i < 600 && !((Boolean) MidletDriver.get("bracketReady")).booleanValue(); i++) {
            MidletDriver.waitFrames(1);
        }
    }
}
