import javax.microedition.lcdui.Graphics;

/**
 * The training-drill scene, states 43 and 44: cards 23 to 27 of the career map open drills 0 to 4,
 * each at a level from 0 to 4. A drill is the match scene on stage 16, so it has no net, and it
 * plays with the match keys. Drill 0 is the serve: the player serves. In drills 1 to 4 the
 * opponent serves each ball and the player returns it. Each shot must land in the drill's target
 * box on the far court, and a higher level makes the box smaller and the goal higher. A hit scores
 * 10 times the number of hits in a row, at most 50. A miss, or a feed left to bounce twice, costs
 * one of three lives. The drill ends when the goal is reached or the lives run out. The end saves
 * the best score of the level in record 8 + drill. Passing raises the drill's level and the
 * player's stats (applyStatDelta). The career then goes on through the round result screen 26.
 *
 * String table 3, loaded here, holds the labels 0 SCORE, 1 BEST, 2 LIVES, 3 PASSED, 4 FAILED,
 * 5 LAST, and the tip of each drill at hintIds.
 */
public class PlayerData extends GameScene {
    /** The drill (0..4) whose record 8 + currentDrill the canvas syncs. */
    static int currentDrill;
    /** Best score of each level of the current drill; saved in tenths, so kept in tens. */
    static int[] scores = new int[5];
    /** Level reached in each drill; the level the career card plays, saved in record 3. */
    static byte[] levelsReached = new byte[5];
    /** Score of the last run of each drill in this career, shown on the result panel. */
    static int[] lastScores = new int[5];
    /** Table 3 id of each drill's loading tip, and the drill whose tip is shown. */
    static int[] hintIds = {6, 7, 8, 9, 10};
    static int hintIndex;
    /** Highest level the level menu offers for the chosen drill. */
    static int maxLevel;
    /** Set to 4 by a cheat: every level is offered from the next drill chosen on. */
    static int bonusLevel;
    /** 1 while a drill's scene is loaded, 0 once restart has released it. */
    static int sceneLoaded;
    /** 0 while a run is played, 1 once it has ended: the canvas opens the drill menu only at 0. */
    static int runEnded;
    /** Misses left in the run. */
    private static int lives;
    private static int drillLevel;
    private static int score;
    private static int streak;
    private static int waitStart;
    private static int[] corners = new int[8];
    /** Centre x and z of each drill's target on the far court: serve box, deep cross, deep line,
     * short cross, deep middle. */
    private static int[] targets = {7027, 15100, 6500, 8400, 11700, 8400, 6000, 14500, 9085, 8000};

    /** Becomes the canvas's scene, so that the players and the ball call back this drill. */
    public PlayerData() {
        super(16);
        GameCanvas.loader = this;
    }

    static void selectDrill(byte drill) {
        currentDrill = drill;
        hintIndex = drill;
        maxLevel = Math.max(levelsReached[drill], bonusLevel);
    }

    static void setDrillLevel(byte level) {
        drillLevel = level;
    }

    /**
     * One loading step for state 11: tables 3 and 2 (the match's labels and menu) first, then the
     * match scene's steps. When they report -1 the drill starts; the canvas calls no further step
     * for level 44, so the scene's last step (the ball) is done here.
     */
    static int loadStep() {
        if (GameCanvas.loadingStage == 1) {
            GameCanvas.loadPack("/st", false);
            GameCanvas.loadStringTable(3, GameCanvas.readPackEntry(4, false, null), GameCanvas.readPackEntry(5, false, null));
            GameCanvas.loadStringTable(2, GameCanvas.readPackEntry(6, false, null), GameCanvas.readPackEntry(7, false, null));
            GameCanvas.closePack();
        }
        int progress = handleState();
        if (progress == -1) {
            ball = new Entity(GameCanvas.loader, 6);
            TextPainter.endBatch();
            start();
        }
        return progress;
    }

    private static void start() {
        doubles = false;
        queued = null;
        // The record holds the best scores; the level stays the one from the career profile.
        byte reached = levelsReached[currentDrill];
        if (GameCanvas.hasRecord(8 + currentDrill)) {
            GameCanvas.syncRecord(false, 8 + currentDrill);
        } else {
            for (int i = 0; i < 5; i++) {
                scores[i] = 0;
            }
        }
        levelsReached[currentDrill] = reached;
        score = 0;
        streak = 0;
        lives = 3;
        runEnded = 0;
        server = currentDrill == 0 ? playerA : playerB;
        server.rightCourt = true;
        sceneLoaded = 1;
        nextBall();
    }

    private static void nextBall() {
        GameCanvas.removeFromPool(sprites, ball);
        Entity.resetAll();
        Player.resetSquad();
        server.placeServer(server.rightCourt, 0);
        opponentOf(server).placeReceiver(server.rightCourt, 0);
        GameCanvas.clearKeyState();
        rallyShots = 0;
        endFlags = 0;
        phase = 2;
    }

    private static int goal() {
        return 100 + 50 * drillLevel;
    }

    /** Ends the ball: 1 a hit in the target, 0 a feed that fell short (played again), -1 a miss. */
    private static void endBall(int result) {
        endFlags = 1;
        waitStart = tick;
        if (result > 0) {
            if (streak < 5) {
                streak++;
            }
            score += 10 * streak;
        } else if (result < 0) {
            streak = 0;
            lives--;
        }
    }

    private static void finish() {
        phase = 7;
        runEnded = 1;
        if (score > scores[drillLevel]) {
            scores[drillLevel] = score;
        }
        if (score >= goal()) {
            GameCanvas.applyStatDelta(currentDrill, drillLevel);
            if (drillLevel >= levelsReached[currentDrill]) {
                levelsReached[currentDrill] = (byte) Math.min(drillLevel + 1, 4);
            }
        }
        GameCanvas.syncRecord(true, 8 + currentDrill);
    }

    /** Releases the drill's scene if one is loaded. */
    static void releaseDrill() {
        if (sceneLoaded != 0) {
            releaseResources();
            GameCanvas.loader = null;
            GameCanvas.collectGarbage();
            sceneLoaded = 0;
        }
    }

    /** Only the player's shots are aimed at the target; the feeder never plays the ball back. */
    public void onShot(Player shooter) {
        nextHitterNear = !shooter.nearSide;
        rallyShots++;
    }

    public void updatePlayers(Player hitter) {
        analyzeBall();
        if (nextHitterNear == playerA.nearSide) {
            playerA.prepareReturn();
        }
    }

    public void onBallTouch(Entity touched, int x, int y, int z) {
        if (touched != ball || phase != 5 || endFlags != 0) {
            return;
        }
        if (nextHitterNear == playerA.nearSide) {
            // A feed: its first bounce must be on the player's half, and its second ends it.
            if (z < 18300) {
                endBall(0);
            } else if (touched.bounces > 1) {
                endBall(-1);
            }
            return;
        }
        int half = 2400 - 400 * drillLevel;
        int dx = x - targets[currentDrill * 2];
        int dz = z - targets[currentDrill * 2 + 1];
        endBall(dx >= -half && dx <= half && dz >= -half && dz <= half ? 1 : -1);
    }

    /** One frame of state 44; returns 44 while the drill runs and 26 once it has ended. */
    public int updateFrame() {
        Graphics g = GameCanvas.screenGraphics;
        if (phase != 7) {
            updateCameraScroll();
            updateSprites();
            if (phase == 2) {
                if (server == playerA) {
                    handlePlayerInput();
                } else {
                    playerA.steer(directionFromKeys(), false);
                }
            } else if (endFlags == 0) {
                handleRallyInput();
                if (nextHitterNear == playerA.nearSide) {
                    playerA.runToBall();
                }
            }
        }
        g.drawImage(screenImage, -camX, -camY, 0);
        Player.updateSquad();
        Entity.updateTrail();
        boolean live = phase == 5 && GameCanvas.indexOfIdentity(sprites, ball, 0) >= 0;
        if (live) {
            ball.travel();
            if (endFlags == 0) {
                ball.updatePhysics();
            }
        }
        // The target's corners, projected onto the screen and joined.
        int half = 2400 - 400 * drillLevel;
        for (int i = 0; i < 4; i++) {
            projectToCam(GameCanvas.tempPoint, targets[currentDrill * 2] + ((i + 1 & 2) != 0 ? half : -half), 0,
                    targets[currentDrill * 2 + 1] + ((i & 2) != 0 ? half : -half));
            corners[i * 2] = GameCanvas.tempPoint[0];
            corners[i * 2 + 1] = GameCanvas.tempPoint[1];
        }
        g.setColor(16776960);
        for (int i = 0; i < 4; i++) {
            g.drawLine(corners[i * 2], corners[i * 2 + 1], corners[(i + 1) % 4 * 2], corners[(i + 1) % 4 * 2 + 1]);
        }
        // The ball is drawn behind the near player while it is farther away than he is.
        playerB.drawFigure();
        if (live && ball.z <= playerA.z) {
            ball.render();
        }
        playerA.drawFigure();
        if (live && ball.z > playerA.z) {
            ball.render();
        }
        TextPainter font = GameCanvas.titleFont;
        font.drawString(g, GameCanvas.getString(3, 0) + " " + score, 4, 4, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, GameCanvas.getString(3, 2) + " " + lives, 124, 4, Graphics.TOP | Graphics.RIGHT);
        if (phase != 7) {
            // After a ball the court rests for 30 ticks before the next ball or the end.
            if (endFlags != 0 && tick - waitStart >= 30) {
                if (lives == 0 || score >= goal()) {
                    finish();
                } else {
                    nextBall();
                }
            }
            // The left soft key pauses, as in a match.
            if ((GameCanvas.keyMask & 0x40000) != 0 && GameCanvas.peekValue() != 42) {
                GameCanvas.setMode(0);
            }
            return 44;
        }
        GameCanvas.fillColorRectAt(g, 7615260, 4, 32, 120, 64);
        font.drawString(g, GameCanvas.getString(3, score >= goal() ? 3 : 4), 64, 38, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, GameCanvas.getString(3, 0) + " " + score, 64, 54, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, GameCanvas.getString(3, 1) + " " + scores[drillLevel], 64, 66, Graphics.TOP | Graphics.HCENTER);
        font.drawString(g, GameCanvas.getString(3, 5) + " " + lastScores[currentDrill], 64, 78, Graphics.TOP | Graphics.HCENTER);
        GameCanvas.drawSoftKeys(-1, 11, false);
        if ((GameCanvas.keyMask & 0x40000) != 0) {
            lastScores[currentDrill] = score;
            releaseDrill();
            GameCanvas.endRound(false);
            return 26;
        }
        return 44;
    }
}
