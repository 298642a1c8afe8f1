/*
 * Drives the court objects by hand, outside the canvas loop. Court records the ground touches and
 * the hitting player that the ball and players report, and every test builds its balls and players
 * through the helpers below. The court, GameScene.ball and the scene's player fields are static
 * and shared, so each helper resets what it reads (touch count, hitter, ball) before stepping. The
 * serve and receive helpers end with predict so that tests can read the landing point from
 * path[1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The court rules a match rests on (issues 8 and 9): the ball's flight, landing prediction,
 * bounce, net and speed, the player's serve, run to the ball and shot from the keys, and the
 * messages shown over the court. The MIDlet is started for its tables and then stopped, so that
 * only these tests move the court objects.
 */
public class CourtRulesTest {
    /** A match scene that records what the court objects tell it. */
    static class Court extends GameScene {
        /**
         * touches counts ground touches since fly last cleared it, and touchX and touchZ keep the
         * latest touch point so it can be compared with predict's path[1].
         */
        int touches, touchX, touchZ;
        /**
         * The last player passed to updatePlayers. The serve and return loops clear it and stop at
         * the first hit that sets it.
         */
        Player hitter;

        Court() {
            super(15);
        }

        public void onBallTouch(Entity ball, int x, int y, int z) {
            touches++;
            touchX = x;
            touchZ = z;
        }

        public void updatePlayers(Player player) {
            hitter = player;
        }

        public void onServe() {
        }
    }

    /**
     * Shared by every test, and every Entity and Player here is built on it.
     */
    static Court court;

    @BeforeClass
    public static void stopTheCanvas() throws Exception {
        MidletDriver.start();
        assertTrue(MidletDriver.waitState(2));
        GameCanvas.running = false;
        Thread.sleep(500);
        // The sprites and away sheets are set up before the Court is built, and eventCounts and
        // netAnim after it. No test reads them directly.
        GameScene.createSprites();
        GameScene.awaySheets = new TextPainter[3];
        court = new Court();
        GameScene.eventCounts = new int[10][2];
        MidletDriver.field(GameScene.class, "netAnim").set(null, new AnimationPlayer(null, 0, 0));
    }

    /** A match message keeps its slot for its time on the match clock; with all eight in use a ninth is dropped. */
    @Test
    public void messagesKeepTheirSlotsForTheirTime() throws Exception {
        String[] texts = (String[]) MidletDriver.get("messageTexts");
        // Clears slots that earlier messages might still hold, so the nine adds below start from
        // empty.
        java.util.Arrays.fill(texts, null);
        GameScene.tick = 0;
        MidletDriver.set("paintCounter", Integer.valueOf(1000));
        // Nine messages for eight slots, all added at tick 0 with the same duration. Only the
        // first eight are checked, in the order they were added.
        for (int i = 0; i < 9; i++) {
            GameCanvas.addMessage("M" + i, null, 0, 0, 0, 20, 0);
        }
        for (int i = 0; i < 8; i++) {
            assertEquals("M" + i, texts[i]);
        }
    }

    /**
     * Also makes this ball GameScene.ball, so that analyzeBall and the players act on it.
     */
    static Entity ball(int x, int y, int z) {
        Entity ball = new Entity(court, 6);
        ball.x = x;
        ball.y = y;
        ball.setZ(z);
        GameScene.ball = ball;
        return ball;
    }

    /** Steps the ball until it has touched the ground n more times. */
    static void fly(Entity ball, int n) {
        court.touches = 0;
        GameScene.ball = ball;
        // Each step is followed by updatePhysics. The loop gives up after 300 steps, and the
        // assert then fails if fewer than n touches happened.
        for (int i = 0; i < 300 && court.touches < n; i++) {
            ball.step();
            ball.updatePhysics();
        }
        assertEquals(n, court.touches);
    }

    static Player player(boolean user, boolean near) {
        Player player = new Player(court, user, near, 0);
        // All stats 5, skill 100 and radius 90, so the shots don't depend on any character's data.
        player.setStats(new byte[] {5, 5, 5, 5, 5});
        player.skill = 100;
        player.radius = 90;
        return player;
    }

    @Test
    public void aBallLandsWhereItWasSentAndWherePredictSaid() {
        Entity ball = ball(9085, 1000, 30000);
        ball.launch(6345, 9000, 20000, 0, 0);
        ball.predict();
        // path[1] holds predict's landing x and z. The touch must match them exactly and be within
        // 150 of the launch target.
        int x = ball.path[1][0], z = ball.path[1][1];
        fly(ball, 1);
        assertTrue(x == court.touchX && z == court.touchZ);
        assertTrue(Math.abs(x - 6345) < 150 && Math.abs(z - 9000) < 150);
    }

    @Test
    public void aShortFastShotIsLiftedOverTheNetAndALowBallIsStoppedByIt() {
        Entity ball = ball(9085, 300, 30000);
        ball.launch(9085, 15000, 30000, 0, 0);
        fly(ball, 1);
        assertTrue("over the net", court.touchZ < 18300 && Math.abs(court.touchZ - 15000) < 150);
        // A ball at height 500 moving from z 19000 toward lower z must stop at 18500 with no z
        // speed, on the side it came from.
        ball = ball(9085, 500, 19000);
        ball.vz = -10000;
        fly(ball, 1);
        assertEquals("dropped on its own side", 18500, ball.z);
        assertEquals(0, ball.vz);
    }

    @Test
    public void aBounceRisesSlowerThanItFellTopspinKicksOnSliceHoldsBackAndAWeakBounceRolls() {
        Entity topspin = ball(9085, 1000, 30000);
        topspin.launch(9085, 9000, 20000, 1, 0);
        fly(topspin, 1);
        Entity slice = ball(9085, 1000, 30000);
        slice.launch(9085, 9000, 20000, -1, 0);
        // fall keeps vy from the step just before the touch, so after the bounce vy is upward and
        // smaller than the fall.
        int vz = slice.vz;
        int fall = 0;
        court.touches = 0;
        for (int i = 0; i < 300 && court.touches == 0; i++) {
            fall = slice.vy;
            slice.step();
        }
        // The bounce keeps 9/10 of the z speed with topspin (spin 1) and 7/10 with slice (-1). For
        // example, a launch vz of -10000 gives -9000 and -7000.
        assertEquals(vz * 9 / 10, topspin.vz);
        assertEquals(vz * 7 / 10, slice.vz);
        assertTrue(slice.vy > 0 && slice.vy < -fall);
        assertEquals(0, slice.spin);
        fly(slice, 1);
        assertEquals(2, slice.bounces);
        // A dropped ball bounces lower each time, until it rolls.
        Entity dropped = ball(9085, 1000, 9000);
        // Ends once y and vy are both 0, which is when the ball rolls.
        for (int i = 0; i < 300 && (dropped.y != 0 || dropped.vy != 0); i++) {
            dropped.step();
        }
        assertEquals(0, dropped.y);
        assertEquals(0, dropped.vy);
    }

    @Test
    public void speedIsTheLengthOfTheVelocityAndSetsTheSpeedLevel() {
        // The length of (3000, 4000, 12000) is sqrt(9e6 + 16e6 + 144e6) = 13000, with 20 of slack.
        assertEquals(13000, Entity.speedOf(3000, 4000, 12000, 12), 20);
        Entity ball = ball(9085, 1000, 30000);
        int[] paces = {11000, 15000, 21000};
        // Negative z speeds of 11000, 15000 and 21000 must give speed levels 0, 1 and 2.
        for (int level = 0; level < 3; level++) {
            ball.vz = -paces[level];
            GameScene.analyzeBall();
            assertEquals(level, ball.speedLevel);
        }
    }

    /** The user's serve from the right half, aimed at a key after the meter ran for some steps. */
    static Player serve(int steps, int key) {
        Entity ball = ball(0, 0, 0);
        Player server = player(true, true);
        server.rightCourt = true;
        server.placeServer(true, 0);
        server.toss();
        server.aimAt(key);
        server.swing();
        for (int i = 0; i < steps; i++) {
            server.step();
        }
        // Releases only if the meter is still running (action 3). Either way the serve must reach
        // action 4 before prepareServe.
        if (server.action == 3) {
            server.release();
        }
        assertEquals(4, server.action);
        server.prepareServe();
        ball.predict();
        return server;
    }

    @Test
    public void theServeGoesAtTheMeterLevelIntoTheBoxAcrossAndARunOutMeterServesWeakly() {
        Player server = serve(8, 1);
        assertEquals(9985, server.x);
        assertEquals(4, server.shotPower);
        int[] landing = GameScene.ball.path[1];
        // The landing must fall in x 4970..9085 and z 11900..18300, the box across from the right
        // half, and near (5656, 12600).
        assertTrue(landing[0] > 4970 && landing[0] < 9085 && landing[1] > 11900 && landing[1] < 18300);
        assertTrue(Math.abs(landing[0] - 5656) < 150 && Math.abs(landing[1] - 12600) < 150);
        // After 30 steps the meter has run out and the serve goes at power 1.
        assertEquals(1, serve(30, 1).shotPower);
    }

    @Test
    public void theComputerRunsToTheBallAndPlaysItBack() {
        Player server = serve(4, 1);
        Player receiver = player(false, false);
        GameScene.playerA = GameScene.server = server;
        GameScene.playerB = receiver;
        receiver.placeReceiver(true, 0);
        int start = receiver.x;
        GameScene.rallyShots = 0;
        // The serve is counted as a shot and the ball is analysed before the receiver prepares,
        // the order a rally needs.
        court.onShot(server);
        GameScene.analyzeBall();
        receiver.prepareReturn();
        court.hitter = null;
        for (int i = 0; i < 60 && court.hitter == null; i++) {
            GameScene.ball.step();
            receiver.step();
            receiver.runToBall();
        }
        assertEquals(receiver, court.hitter);
        assertTrue("it ran", receiver.x != start);
        assertEquals(3, receiver.shotKind);
        // The serve went toward lower z, so a positive vz means the ball comes back.
        assertTrue("back to the near half", GameScene.ball.vz > 0);
    }

    /** The ball comes to the user's player; with a key, the key is let go in the swing window. */
    static Player receive(int key) {
        Entity ball = ball(9085, 1000, 8000);
        ball.launch(9085, 27000, 18000, 0, 0);
        Player user = player(true, true);
        user.setX(9085);
        user.setZ(30585);
        GameScene.playerA = user;
        GameScene.playerB = GameScene.server = player(false, false);
        GameScene.rallyShots = 2;
        user.prepareReturn();
        court.hitter = null;
        for (int i = 0; i < 60 && court.hitter == null; i++) {
            ball.step();
            // Cleared every step, so a release counts only in the step it is set, and only while
            // swingPhase shows the swing window.
            GameCanvas.keysReleased = 0;
            if (key >= 0 && user.swingPhase > 0) {
                user.aimAt(key);
                GameCanvas.keysReleased = Player.keyMasks[key];
            }
            user.runToBall();
        }
        // Left clear so that no later test sees a leftover release.
        GameCanvas.keysReleased = 0;
        assertNotNull(court.hitter);
        ball.predict();
        return user;
    }

    @Test
    public void theUsersShotGoesWhereTheKeySaysAndWithoutAKeyIsBlockedBack() {
        Player user = receive(7);
        assertEquals(7, user.shotTarget);
        assertTrue(user.shotSpin >= 0 && user.shotPower >= 5);
        int[] landing = GameScene.ball.path[1];
        assertTrue(Math.abs(landing[0] - 6345) < 150 && Math.abs(landing[1] - 16167) < 150);
        // With no key, the shot is target 2, power 1 and spin -1, a blocked return.
        user = receive(-1);
        assertEquals(2, user.shotTarget);
        assertEquals(1, user.shotPower);
        assertEquals(-1, user.shotSpin);
    }
}
