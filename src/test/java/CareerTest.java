import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6, career: a new player is made, the weekly map gates a tournament by ranking, a tournament
 * is entered and retired from through the pause menu, the result screen moves the ranking, the
 * profile recolours the player, save and quit, and continue brings it all back.
 */
public class CareerTest {
    static final int RANKING_TOO_LOW = 35, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    @Test
    public void createsPlaysSavesAndContinuesACareer() throws Exception {
        MidletDriver.toMainMenu(RSK);
        MidletDriver.press(DOWN, 2);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(20));
        MidletDriver.press(FIRE);
        assertTrue("name entry", MidletDriver.waitState(21));
        // Women's tour, left hand, then the name by multi-tap: 55 K, 222 C committed by the
        // time-out, 2 A deleted with back, 7777 S.
        keys(RIGHT, FIRE, RIGHT, FIRE, '5', '5', '2', '2', '2');
        MidletDriver.waitFrames(12);
        MidletDriver.press('2');
        MidletDriver.press(RSK);
        MidletDriver.press('7', 4);
        MidletDriver.press(LSK);
        assertTrue("creation sheet", MidletDriver.waitState(22));
        // Style 1, nationality 2, first colour row one step on.
        keys(RIGHT, DOWN, RIGHT, RIGHT, DOWN, LEFT, FIRE, FIRE);
        assertTrue("weekly map", MidletDriver.waitState(23));
        assertEquals("KCS", MidletDriver.get("playerName"));
        assertEquals(2, GameCanvas.counters[0]);
        assertEquals(1, GameCanvas.playerHandedness);
        assertEquals(1, ((Byte) MidletDriver.get("playStyle")).intValue());
        assertEquals(((int[]) MidletDriver.get("nationalityOrder"))[2], GameCanvas.nationality);
        byte[] colours = (byte[]) MidletDriver.get("partChoices");
        assertEquals(1, colours[2]);

        // Profile (card 28, under the cursor in week 1): appearance, second colour one step right.
        assertEquals(28, card());
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(24));
        keys(DOWN, FIRE, DOWN, RIGHT);
        assertEquals(1, colours[1]);
        MidletDriver.press(RSK, 2);
        assertTrue(MidletDriver.waitState(23));

        // Week 7: card 17 needs a ranking of 195, the new player is 200.
        nextWeek(6);
        toCard(17);
        MidletDriver.press(FIRE);
        assertEquals(RANKING_TOO_LOW, MidletDriver.getInt("screenId"));
        MidletDriver.press(RSK);
        toCard(16);
        MidletDriver.press(FIRE);
        assertTrue("bracket", MidletDriver.waitState(57));
        long end = System.currentTimeMillis() + 90000;
        while (MidletDriver.top() == 57 && System.currentTimeMillis() < end) {
            MidletDriver.press(FIRE);
        }
        assertTrue("match", MidletDriver.waitState(40));
        // Past the tutorial offer and the banners, the left soft key pauses; item 119 retires.
        while (MidletDriver.top() != 42 && System.currentTimeMillis() < end) {
            MidletDriver.press(GameScene.phase == 11 ? RSK : GameScene.bannerText != null ? FIRE : LSK);
        }
        MidletDriver.press(DOWN);
        MidletDriver.press(FIRE);
        MidletDriver.press(LSK);
        assertTrue("result screen", MidletDriver.waitState(26));
        toMap();
        int bankroll = MidletDriver.getInt("rankingPoints");
        assertTrue("the retirement pays ranking points", bankroll > 20);

        // Save and quit, then continue from a cleared profile.
        MidletDriver.press(RSK);
        MidletDriver.press(FIRE);
        assertTrue("main menu", MidletDriver.waitState(6));
        MidletDriver.waitFrames(10);
        assertTrue(MidletDriver.waitState(6));
        MidletDriver.set("playerName", "");
        MidletDriver.set("rankingPoints", Integer.valueOf(20));
        colours[1] = 0;
        while (MidletDriver.getInt("selectedItem") != 2) {
            MidletDriver.press(DOWN);
        }
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(20));
        assertEquals("Continue is offered", 1, MidletDriver.getInt("selectedItem"));
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(23));
        assertEquals("KCS", MidletDriver.get("playerName"));
        assertEquals(bankroll, MidletDriver.getInt("rankingPoints"));
        assertEquals(6, MidletDriver.getInt("currentWeek"));
        assertEquals(1, colours[1]);
        // Ranked 195 now, so card 17 opens its tournament.
        toCard(17);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(57));

        // Three matches won: the title, the unlock notice once, then the result screen.
        for (int round = 0; round < 3; round++) {
            TournamentTest.playMatch(2, 0);
        }
        MidletDriver.press(FIRE);
        assertTrue("unlock notice", MidletDriver.settle(61));
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.settle(26));
        byte[] totals = (byte[]) MidletDriver.get("careerTotals");
        assertEquals("a title", 1, totals[0]);
        assertEquals("sets won", 6, totals[2]);
        toMap();
        // The next tournament lost in its first match: no notice, the result screen.
        nextWeek(1);
        toCard(18);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(57));
        TournamentTest.playMatch(0, 2);
        MidletDriver.press(FIRE);
        assertTrue("result screen", MidletDriver.settle(26));
        assertEquals("sets lost", 2, totals[3]);
        toMap();
    }

    /** The result screen counted up, then back on the weekly map. */
    static void toMap() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (MidletDriver.top() == 26 && System.currentTimeMillis() < end) {
            MidletDriver.press(FIRE);
        }
        assertTrue(MidletDriver.waitState(23));
    }

    static void keys(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            MidletDriver.press(keys[i]);
        }
    }

    static int card() throws Exception {
        return ((byte[][]) MidletDriver.get("weekCards"))[MidletDriver.getInt("currentWeek")][MidletDriver.getInt("weekCardIndex")];
    }

    static void toCard(int id) throws Exception {
        for (int i = 0; i < 10 && card() != id; i++) {
            MidletDriver.press(RIGHT);
        }
        assertEquals(id, card());
    }

    /** Cheat 11, '#1234', moves the map on a week. */
    static void nextWeek(int weeks) throws Exception {
        for (int w = 0; w < weeks; w++) {
            keys('#', '1', '2', '3', '4');
        }
    }
}
