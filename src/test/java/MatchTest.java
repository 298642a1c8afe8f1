import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 4, the match itself (state 40), on 3 sets of 6 games: the serve from the keys, a line call
 * let stand and one challenged with '0', the scoring of points, games, sets and the tiebreak, the
 * pause menu (sound, help pages, resume, quitting the application) and the stat editor of #1989.
 */
public class MatchTest {
    static final int SOFT = MidletDriver.LEFT_SOFT, BACK = MidletDriver.RIGHT_SOFT, FIRE = MidletDriver.FIRE;

    static boolean toServe() {
        return ExhibitionTest.toServe();
    }

    static void waitUntilServe() throws Exception {
        for (int i = 0; i < 3000 && !toServe(); i++) {
            if (GameScene.rightSoftKey == 17 && GameScene.phase == 5) {
                MidletDriver.press(BACK);
            }
            MidletDriver.waitFrames(1);
        }
        assertTrue(toServe());
    }

    static int points(int side) {
        int total = 0;
        for (int i = side; i < GameScene.pointsTable.length; i += 2) {
            total += GameScene.pointsTable[i];
        }
        return total;
    }

    static void point(boolean toA) throws Exception {
        Method scoreRally = GameScene.class.getDeclaredMethod("scoreRally", boolean.class);
        scoreRally.setAccessible(true);
        scoreRally.invoke(null, Boolean.valueOf(toA));
    }

    /** Serves with a tap of fire and sends the serve 100 wide of the box; true if the call is offered. */
    static boolean serveWide() throws Exception {
        waitUntilServe();
        MidletDriver.press(FIRE);
        for (int i = 0; i < 100 && !(GameScene.phase == 5 && GameScene.rallyShots == 1); i++) {
            MidletDriver.waitFrames(1);
        }
        final boolean[] moved = {false};
        GloftRG09.display.callSerially(new Runnable() {
            public void run() {
                Entity ball = GameScene.ball;
                ball.predict();
                int x = ball.path[1][0];
                ball.setX(ball.x + (x < 9085 ? 4870 : 13300) - x);
                moved[0] = true;
            }
        });
        for (int i = 0; i < 100 && !(moved[0] && (GameScene.phase == 12 || GameScene.endFlags != 0)); i++) {
            MidletDriver.waitFrames(1);
        }
        return GameScene.phase == 12;
    }

    @Test
    public void servesCallsScoresAndPauses() throws Exception {
        MidletDriver.toMainMenu(BACK);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(51));
        MidletDriver.press(MidletDriver.DOWN, 2);
        MidletDriver.press(MidletDriver.RIGHT, 4);
        MidletDriver.press(MidletDriver.DOWN);
        MidletDriver.press(MidletDriver.RIGHT);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(52));
        MidletDriver.press(FIRE, 2);
        assertTrue(MidletDriver.waitState(40));
        for (int i = 0; i < 300 && GameScene.activeTutorial != 0; i++) {
            MidletDriver.waitFrames(1);
        }
        MidletDriver.press(BACK);

        // The serve: fire tosses and starts the meter, letting go serves at the meter's level.
        waitUntilServe();
        MidletDriver.hold(FIRE, 10);
        assertEquals(0, GameScene.playerA.shotKind);
        assertTrue(GameScene.playerA.shotPower >= 3);
        assertTrue("towards the far half", GameScene.ball.vz < 0);
        assertTrue("speed shown", GameCanvas.speedVisible);
        for (int i = 0; i < 600 && points(0) + points(1) == 0; i++) {
            MidletDriver.waitFrames(1);
        }
        assertEquals(1, points(0) + points(1));

        // A close call on the user's serve: let stand, it is a fault; challenged with '0', the
        // ball is in if the challenge wins, and a lost challenge is used up.
        int challenged = 0;
        for (long end = System.currentTimeMillis() + 240000; challenged < 2 && System.currentTimeMillis() < end;) {
            int a = points(0), b = points(1), retries = GameScene.faults, left = GameScene.challengesLeft;
            if (!serveWide()) {
                continue;
            }
            if (challenged++ == 1) {
                MidletDriver.press(48);
            }
            for (int i = 0; i < 600 && a == points(0) && b == points(1) && retries == GameScene.faults; i++) {
                MidletDriver.waitFrames(1);
            }
            boolean in = challenged == 2 && ((Boolean) MidletDriver.field(GameScene.class, "challengeWon").get(null)).booleanValue();
            assertEquals(left - (challenged == 2 && !in ? 1 : 0), GameScene.challengesLeft);
            assertEquals(a + (in ? 1 : 0), points(0));
            assertTrue(in || GameScene.faults == retries + 1 || points(1) == b + 1);
        }
        assertEquals(2, challenged);

        // The pause menu: the sound switch and the help pages.
        waitUntilServe();
        ExhibitionTest.waitToPause();
        MidletDriver.press(SOFT);
        assertTrue(MidletDriver.waitState(42));
        int sound = ((int[]) MidletDriver.get("flags"))[0];
        MidletDriver.press(MidletDriver.DOWN);
        MidletDriver.press(MidletDriver.RIGHT);
        assertEquals(1 - sound, ((int[]) MidletDriver.get("flags"))[0]);
        MidletDriver.press(MidletDriver.RIGHT);
        MidletDriver.press(MidletDriver.DOWN);
        MidletDriver.press(FIRE);
        assertEquals(22, MidletDriver.getInt("screenId"));
        MidletDriver.press(FIRE);
        assertEquals(26, MidletDriver.getInt("screenId"));
        int page = MidletDriver.getInt("helpPage");
        MidletDriver.press(MidletDriver.RIGHT);
        assertEquals((page + 1) % MidletDriver.getInt("pageCount"), MidletDriver.getInt("helpPage"));
        MidletDriver.press(BACK);
        MidletDriver.press(BACK);
        assertEquals(20, MidletDriver.getInt("screenId"));

        // While the match is paused, the scene's scoring: deuce and advantage, then a tiebreak.
        int set = GameScene.setIdx, game = GameScene.gameIdx, games = GameScene.setGames[set][0];
        GameScene.pointsTable[set * 26 + game * 2] = 0;
        GameScene.pointsTable[set * 26 + game * 2 + 1] = 0;
        boolean[] deuce = {true, true, true, false, false, false, true, false, true};
        for (int i = 0; i < deuce.length; i++) {
            point(deuce[i]);
            assertEquals(games, GameScene.setGames[set][0]);
        }
        point(true);
        assertEquals(games + 1, GameScene.setGames[set][0]);
        assertEquals(game + 1, GameScene.gameIdx);
        GameScene.setGames[set][0] = 6;
        GameScene.setGames[set][1] = 6;
        for (int i = 0; i < 12; i++) {
            point(i >= 6);
        }
        point(true);
        assertEquals("7-6 in the tiebreak is not enough", 6, GameScene.setGames[set][0]);
        point(true);
        assertEquals(7, GameScene.setGames[set][0]);
        assertEquals(1, GameScene.setsWon[0]);
        assertEquals(set + 1, GameScene.setIdx);
        assertEquals(0, GameScene.gameIdx);

        // Resume.
        MidletDriver.press(MidletDriver.UP, 2);
        MidletDriver.press(FIRE);
        assertTrue(MidletDriver.waitState(40));

        // Cheat #1989, the stat editor: power raised to the top of its range, 6, and kept.
        waitUntilServe();
        for (int i = 0; i < 5; i++) {
            MidletDriver.press("#1989".charAt(i));
        }
        assertTrue(MidletDriver.waitState(42));
        assertEquals(100, MidletDriver.getInt("screenId"));
        MidletDriver.press(MidletDriver.RIGHT, 6);
        MidletDriver.press(BACK);
        assertTrue(MidletDriver.waitState(40));
        assertEquals(6, GameScene.playerA.statPower);

        // Item 118 quits the application after its confirmation.
        ExhibitionTest.waitToPause();
        MidletDriver.press(SOFT);
        assertTrue(MidletDriver.waitState(42));
        MidletDriver.press(MidletDriver.DOWN, 4);
        MidletDriver.press(FIRE);
        assertEquals(23, MidletDriver.getInt("screenId"));
        GloftRG09.screen.keyPressed(SOFT);
        for (long end = System.currentTimeMillis() + 30000; GloftRG09.app != null && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertNull("destroyed", GloftRG09.app);
    }
}
