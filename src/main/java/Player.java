import javax.microedition.lcdui.Graphics;

/**
 * A tennis player on court, driven by the match scene (GameScene). The user's player is steered,
 * aimed and served through the scene's key helpers; a computer player serves by itself, runs to
 * where the ball's predicted path says it should be taken and returns it by its skill. Every
 * shot goes back to the scene (onServe at the serve, then onShot and updatePlayers), which
 * keeps the score.
 *
 * Serving (action 1): fire or 5 tosses (2) and starts the power meter; a keypad or direction key
 * aims and winds up the swing (3); letting go hits at the meter's level, and a meter that runs
 * out gives a weak serve. In a rally (6) the scene passes the keys to aimAt in the last four
 * steps before the ball arrives; letting the aim key go then plays the shot, in the last two
 * steps with topspin. A ball in reach with no shot played is blocked back softly.
 */
public class Player extends Entity {
    // The frame of each character's name plate in the scene's badge sheet.
    static final byte[] appearances = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    // The key bits of each keypad shot 0..9; 2, 4, 6, 8 and 5 also answer to up, left, right,
    // down and fire.
    static final int[] keyMasks = {1, 2, 0x4004, 8, 0x1010, 0x10020, 0x2040, 0x80, 0x8100, 0x200};
    // The pace over the ground, mm/s, of each power level; a level is a step of the power meter.
    static final int[] powerLevels = {10000, 12500, 15000, 17500, 20000, 22500, 25000};
    // The dust at the feet of a running player, on court 0 only: home player, away player, away
    // partner, home partner.
    static AnimationPlayer homeDust;
    static AnimationPlayer awayDust;
    static AnimationPlayer awayPartnerDust;
    static AnimationPlayer homePartnerDust;

    // Sheet 0, moving.
    private static final int STAND = 0;
    private static final int RUN_UP = 3;
    private static final int RUN_DOWN = 4;
    private static final int RUN_RIGHT = 11;
    private static final int RUN_LEFT = 12;
    // Sheet 1, strokes; a forehand's number plus 1 is its backhand.
    private static final int SERVE_TOSS = 0;
    private static final int SERVE_HIT = 1;
    private static final int FOREHAND = 2;
    private static final int VOLLEY = 4;
    private static final int STRETCH = 8;
    private static final int SMASH = 18;
    // Sheet 2 animations of the reactions 0..3; a higher reaction is itself the animation.
    private static final byte[] REACTIONS = {1, 2, 3, 18};
    // The power meter on the scene's marker sheet: 13 frames, up to the top and back down.
    private static final int METER = 44;
    // Depth of the serve targets into the box from the service line, by keypad row.
    private static final short[] SERVE_DEPTH = {700, 1800, 3800};
    // Steering directions 1..8: up, down, right, left, up-right, down-left, up-left, down-right.
    private static final byte[] STEER_X = {0, 0, 0, 1, -1, 1, -1, -1, 1};
    private static final byte[] STEER_Z = {0, -1, 1, 0, 0, -1, 1, -1, 1};

    // Its name plate (badgeIndex), from appearances.
    int appearance;
    // Hand 0: the scene has the animation player swap in the mirrored strokes.
    boolean mirrored;
    int character;
    // 1..100: how well the computer plays this character.
    int skill;
    // Name parts for the canvas's getCharacterName, indices into namePrefixes and nameSuffixes; the
    // first is -1 for a named character or the user's player.
    int namePrefix;
    int nameSuffix;
    // Racket reach in centimetres.
    int radius;
    // Set up by the scene; the canvas asks for it before it shows a top serve speed.
    boolean ready;
    AnimationPlayer anim;
    // Plays the near half (z over 18300); the home team always does.
    boolean nearSide;
    // Serves from its right half.
    boolean rightCourt;
    // Where the scene shows the player during an end change.
    int[] stagePos = new int[2];
    // Doubles: this one of the pair goes for the ball.
    boolean covering;
    // Where the player heads (x); the scene also sets it in doubles.
    int targetX;
    // Its last shot took the ball out of the air.
    boolean volleyed;
    // The target of a tutorial demo shot still in the air, -1 for none.
    int demoTarget;
    // 1: the last shot was hit at full power.
    int fullPowerShot;
    // The last shot: 0 serve, 1 smash, 2 volley, 3 ground stroke.
    int shotKind;
    // Its stroke, an animation of sheet 1 (8 and 9 are stretched shots).
    int shotStyle;
    // Its power level, an index of powerLevels.
    int shotPower;
    // -1 slice, 0 flat, 1 topspin.
    int shotSpin;
    // Keypad target 1..9 (1 far left, 9 short right), 0 a lob, -1 none chosen yet.
    int shotTarget;
    // The steering direction to where the ball should be taken, 0 when there.
    int aimZone;
    // 0 free, 1 waiting to serve, 2 toss with the meter running, 3 serve swing held, 4 follow-through
    // of the serve, 6 the ball is on its way to this player.
    int action;
    // With action 6: 0 while the ball is far, 1 and 2 in the last four and two steps before it
    // arrives.
    int swingPhase;
    // The power meter: top level, the level above which serves go astray, current level, and steps
    // per level.
    int meterMax;
    int meterMid;
    int meterValue;
    int meterStep;
    boolean boosted;
    // Stat levels 1..5 (1..6 from the stat editor): power, speed, control, serve and reach.
    int statPower;
    int statSpeed;
    int statControl;
    int statServe;
    int statReach;

    // Palette slot on the team's sheets: 0 the main player, 1 the partner.
    private int slot;
    private int targetZ;
    // Walking to a spot the scene gave (walkToServe, walkToReceive).
    private boolean walking;
    // The user's serve stats (setBonusStats), and the career levels that replace the stats.
    private byte[] bonus;
    private byte[] profile;
    private int animSheet;
    private int animId;
    // A scene animation waiting animDelay steps (setAnimation).
    private int pendingAnim;
    private int animDelay;
    private int meterPos;
    private int meterTick;
    // Steps counted by the computer's serve and by the follow-through.
    private int ticks;
    // Steps before the computer starts for the ball, and its error in judging where.
    private int reactWait;
    private int missBy;
    // The swing phase in which the user let the shot key go, 0 for none.
    private int committed;
    // Where aim put the shot.
    private int goalX;
    private int goalZ;

    Player(GameScene scene, boolean primary, boolean homeTeam, int slot) {
        super(scene, 0);
        controller = primary ? 1 : 0;
        nearSide = homeTeam;
        this.slot = slot;
        demoTarget = -1;
        shotTarget = -1;
        anim = new AnimationPlayer(GameScene.sheetFor(homeTeam, 0), STAND, 0);
    }

    void step() {
        if (animDelay > 0 && --animDelay == 0) {
            showScene(pendingAnim);
        }
        if (controller != 1) {
            serveByComputer();
            if (action == 4) {
                followThrough();
            }
        } else if (action == 2 || action == 3) {
            runMeter();
        }
        if (action != 4 && (controller != 1 || walking)) {
            head();
        }
        x = Math.max(1500, Math.min(16700, x + vx / RATE));
        z += vz / RATE;
        z = nearSide ? Math.max(18300, Math.min(32500, z)) : Math.max(2600, Math.min(18300, z));
        if (action == 1) {
            // The server stays on its half of the baseline.
            x = nearSide == rightCourt ? Math.max(9285, Math.min(13000, x)) : Math.max(5170, Math.min(8885, x));
        }
        if (walking && x == targetX && z == targetZ) {
            walking = false;
            vx = 0;
            vz = 0;
        }
        if (action < 2 || action > 4) {
            moveAnim();
        }
    }

    private int runSpeed() {
        return speeds[statSpeed];
    }

    private int reach() {
        return radius * 10 + statReach * 60;
    }

    // Plays animation id of sheet 0 (moving), 1 (strokes) or 2 (scenes); loop -1 plays it once.
    private void play(int sheet, int id, int loop) {
        anim.start(GameScene.sheetFor(nearSide, sheet), id, loop);
        animSheet = sheet;
        animId = id;
    }

    // Running or standing, unless a stroke or a scene animation is still playing.
    private void moveAnim() {
        if (animSheet == 2 || animSheet == 1 && !anim.ended) {
            return;
        }
        int id = STAND;
        if (vx != 0 || vz != 0) {
            id = Math.abs(vx) > Math.abs(vz) ? vx > 0 ? RUN_RIGHT : RUN_LEFT : vz < 0 ? RUN_UP : RUN_DOWN;
        }
        if (animSheet != 0 || animId != id) {
            play(0, id, 0);
        }
    }

    // Sets the velocity toward (targetX, targetZ), walking half pace to a spot.
    private void head() {
        int dx = targetX - x;
        int dz = targetZ - z;
        int distance = speedOf(dx, 0, dz, 12);
        int pace = walking ? runSpeed() / 2 : runSpeed();
        if (distance * RATE <= pace) {
            vx = dx * RATE;
            vz = dz * RATE;
        } else {
            vx = (int) ((long) dx * pace / distance);
            vz = (int) ((long) dz * pace / distance);
        }
    }

    void setX(int x) {
        super.setX(x);
        targetX = x;
    }

    void setZ(int z) {
        super.setZ(z);
        targetZ = z;
    }

    void stop() {
        vx = 0;
        vz = 0;
        targetX = x;
        targetZ = z;
        walking = false;
        action = 0;
        swingPhase = 0;
    }

    /**
     * The spot for a point served from the server's right or left half: slot 0 is the server
     * just behind its baseline or the receiver across the diagonal, slot 1 the server's partner at
     * the net or the receiver's partner on the service line, on the other halves.
     */
    private void spot(boolean right, int slot, boolean serving, boolean walk) {
        stop();
        // +1 when the server stands on the right of the screen.
        int side = (serving == nearSide) == right ? 1 : -1;
        int across;
        int depth;
        if (slot == 0) {
            across = serving ? 900 : -2700;
            depth = nearSide ? 30585 : 5955;
        } else {
            across = serving ? -2200 : 2200;
            depth = serving ? nearSide ? 21100 : 15500 : nearSide ? 24700 : 11900;
        }
        targetX = 9085 + side * across;
        targetZ = depth;
        walking = walk;
        if (!walk) {
            setX(targetX);
            setZ(targetZ);
            play(0, STAND, 0);
        }
    }

    void placeServer(boolean right, int slot) {
        spot(right, slot, true, false);
        if (slot == 0) {
            action = 1;
            ticks = 0;
        }
    }

    void placeReceiver(boolean right, int slot) {
        spot(right, slot, false, false);
    }

    void walkToServe(boolean right, int slot) {
        spot(right, slot, true, true);
    }

    void walkToReceive(boolean right, int slot) {
        spot(right, slot, false, true);
    }

    void startTutorialServe() {
        placeServer(rightCourt, 0);
    }

    void startTutorialReturn() {
        placeReceiver(GameScene.server.rightCourt, 0);
    }

    // Back to the middle of its baseline, the partner beside it.
    void resetPosition() {
        setX(9085 + slot * 2000);
        setZ(nearSide ? 30585 : 5955);
        stop();
        covering = false;
        play(0, STAND, 0);
    }

    // A new match: no shot on record and the figure shown again.
    void introduce() {
        stop();
        demoTarget = -1;
        shotTarget = -1;
        fullPowerShot = 0;
        play(0, STAND, 0);
    }

    // Plays scene animation id (sheet 2, once; 0 is standing) after delay steps.
    void setAnimation(int id, int delay) {
        pendingAnim = id;
        animDelay = delay;
        if (delay == 0) {
            showScene(id);
        }
    }

    private void showScene(int id) {
        if (id == 0) {
            play(0, STAND, 0);
        } else {
            play(2, id, -1);
        }
    }

    // Stops and shows reaction 0..3 (or that animation when higher); -1 only stops.
    void react(int reaction, int delay) {
        stop();
        if (reaction >= 0) {
            setAnimation(reaction < REACTIONS.length ? REACTIONS[reaction] : reaction, delay);
        }
    }

    void drawFigure() {
        drawAt(screen[0], screen[1]);
    }

    // Draws the player with its feet at (sx, sy) on the view, with the serve meter of the user.
    void drawAt(int sx, int sy) {
        Graphics g = GameCanvas.screenGraphics;
        if (anim.sheet != null) {
            anim.sheet.setPalette(slot);
        }
        AnimationPlayer dust = nearSide ? slot == 0 ? homeDust : homePartnerDust : slot == 0 ? awayDust : awayPartnerDust;
        if (dust != null && (vx != 0 || vz != 0)) {
            dust.step(g, sx, sy);
        }
        anim.step(g, sx, sy);
        if (controller == 1 && (action == 2 || action == 3)) {
            GameScene.cursorAnim.draw(g, sx + 18, sy - 30);
        }
    }

    int badgeIndex() {
        return appearance;
    }

    String describe() {
        return GameCanvas.getCharacterName(character, namePrefix, nameSuffix);
    }

    // The user's steering, 0 standing. Force also drops a toss, back to waiting to serve.
    void steer(int direction, boolean force) {
        if (force && (action == 2 || action == 3)) {
            action = 1;
            play(0, STAND, 0);
        }
        int pace = runSpeed();
        if (direction > 4) {
            pace = pace * 7 / 10;
        }
        vx = STEER_X[direction] * pace;
        vz = action == 1 ? 0 : STEER_Z[direction] * pace;
    }

    // Picks keypad target 0..9; a negative key changes nothing.
    void aimAt(int digit) {
        if (digit >= 0) {
            shotTarget = digit;
        }
    }

    void toss() {
        stop();
        action = 2;
        ticks = 0;
        meterPos = 0;
        meterTick = 0;
        meterValue = 0;
        meterMax = powerLevels.length - 1;
        meterMid = meterMax * 2 / 3;
        meterStep = 2;
        shotTarget = -1;
        play(1, SERVE_TOSS, -1);
        if (controller == 1) {
            GameScene.cursorAnim.start(GameScene.markerSheet, METER, -1);
        }
    }

    // The meter climbs a level every meterStep steps to the top and back; then it has run out.
    private void runMeter() {
        if (++meterTick >= meterStep) {
            meterTick = 0;
            meterPos++;
        }
        int top = meterMax << 1;
        meterValue = meterPos <= meterMax ? meterPos : Math.max(0, top - meterPos);
        AnimationPlayer meter = GameScene.cursorAnim;
        meter.seek(Math.min(meterPos, top), false);
        if (meterPos > top) {
            meter.ended = true;
            if (action == 3) {
                hitServe(1);
            }
        }
    }

    void swing() {
        action = 3;
    }

    void release() {
        hitServe(meterValue);
    }

    // Hits the serve at power level power; the scene then has it launched (prepareServe).
    void hitServe(int power) {
        shotPower = power;
        fullPowerShot = power >= meterMax ? 1 : 0;
        shotKind = 0;
        shotStyle = SERVE_HIT;
        shotSpin = 0;
        if (shotTarget < 0) {
            shotTarget = 5;
        }
        action = 4;
        ticks = 0;
        play(1, SERVE_HIT, -1);
        scene.onServe();
    }

    // The computer serves a few steps after the scene is ready, a second serve safer.
    private void serveByComputer() {
        if (this != GameScene.server || GameScene.phase != 2 || GameScene.bannerText != null
                || GameScene.message != null || GameScene.needsSwitch) {
            return;
        }
        if (action == 1 && ++ticks > 8) {
            toss();
        } else if (action == 2 && ++ticks > 5) {
            boolean second = GameScene.faults != 0;
            shotTarget = second ? 5 : GameCanvas.randomRange(1, 6);
            hitServe(Math.min(meterMax, (second ? 1 : 2) + skill / 30 + GameCanvas.randomRange(0, 1)));
        }
    }

    // Sends the ball from above the server's head into the box across; overhitting the meter, or
    // poor control, scatters it.
    void prepareServe() {
        Entity ball = GameScene.ball;
        ball.setX(x);
        ball.y = 2700;
        ball.setZ(z + (nearSide ? -300 : 300));
        int serve = bonus != null ? bonus[3] : statServe;
        int control = bonus != null ? bonus[2] : statControl;
        int err = controller == 1 ? (5 - control) * 120 + Math.max(0, shotPower - meterMid) * 350
                : (100 - skill) * 10 + (5 - control) * 150;
        aim(true, err);
        ball.launch(goalX, goalZ, powerLevels[shotPower] + serve * 2500, 0, err);
        volleyed = false;
    }

    // The follow-through of the serve carries the player a little into the court.
    void followThrough() {
        if (++ticks > 4) {
            action = 0;
            vz = 0;
            return;
        }
        vx = 0;
        vz = (nearSide ? -runSpeed() : runSpeed()) / 3;
    }

    // The point shotTarget names on the other half (a serve: in the box across), scattered by up
    // to err each way.
    private void aim(boolean serve, int err) {
        int digit = shotTarget;
        int gx;
        int gz;
        if (serve) {
            int column = digit <= 0 ? 1 : (digit - 1) % 3;
            gx = (rightCourt ? 4970 : 9085) + (2 * column + 1) * 4115 / 6;
            gz = 11900 + SERVE_DEPTH[digit <= 0 ? 0 : (digit - 1) / 3];
        } else if (digit <= 0) {
            gx = 9085;
            gz = 7635;
        } else {
            gx = 6345 + (digit - 1) % 3 * 2742;
            gz = 7635 + (digit - 1) / 3 * 4266;
        }
        // Worked out as seen from the near half; the far side mirrors it.
        if (!nearSide) {
            gx = 18170 - gx;
            gz = 36600 - gz;
        }
        goalX = gx + GameCanvas.randomRange(-err, err);
        goalZ = gz + GameCanvas.randomRange(-err, err);
    }

    // A new ball is on its way to this side: get ready for it. The computer leaves alone a ball
    // it reads as going out, the better it plays the more surely.
    void prepareReturn() {
        action = 6;
        swingPhase = 0;
        committed = 0;
        if (controller == 1) {
            shotTarget = -1;
            return;
        }
        reactWait = (100 - skill) / 25;
        missBy = GameCanvas.randomRange(-(100 - skill) * 4, (100 - skill) * 4);
        Entity ball = GameScene.ball;
        if (GameScene.checkHit(ball.path[1][0], ball.path[1][1]) != 0 && GameCanvas.randomRange(0, 99) < skill) {
            action = 0;
        }
    }

    // Where to take the ball: its predicted point, or out of the air at this depth for a player
    // in the forecourt once the serve has been returned.
    private void planContact() {
        Entity ball = GameScene.ball;
        int cx = ball.path[4][0];
        int cz = ball.path[4][1];
        if (cz == NONE || GameScene.rallyShots > 1 && ball.bounces == 0 && Math.abs(z - 18300) < 7000
                && (nearSide ? z < cz : z > cz)) {
            cz = z;
            cx = ball.xAtZ(z);
        }
        targetX = cx + missBy;
        targetZ = cz;
    }

    // Each step the ball comes to this player: the computer runs for it, the user is shown the way;
    // the shot is played when the ball reaches the player's depth within reach.
    void runToBall() {
        if (action != 6) {
            return;
        }
        Entity ball = GameScene.ball;
        if (controller != 1 && reactWait > 0) {
            reactWait--;
        } else {
            planContact();
        }
        if (controller == 1) {
            aimZone = direction(targetX - x, targetZ - z);
        }
        // How far the ball still has to come to this depth, and how far it comes in a step.
        int ahead = ball.vz > 0 ? z - ball.z : ball.z - z;
        int stride = Math.abs(ball.vz) / RATE;
        if (stride == 0 || ahead < -stride / 2) {
            // It has gone past.
            if (swingPhase != 0) {
                action = 0;
                swingPhase = 0;
            }
            return;
        }
        swingPhase = ahead > 4 * stride ? 0 : ahead > 2 * stride ? 1 : 2;
        if (controller == 1 && swingPhase != 0 && committed == 0 && shotTarget >= 0
                && GameScene.isShotKeyDown(shotTarget)) {
            committed = swingPhase;
        }
        // Played in the step before the ball arrives, when it is in reach.
        if (ahead <= stride && ball.bounces < 2 && Math.abs(ball.xAtZ(z) - x) <= reach() && ball.y <= 2800
                && (controller == 1 || ball.bounces > 0 || GameScene.rallyShots > 1)) {
            hit();
        }
    }

    private static int direction(int dx, int dz) {
        int across = dx > 300 ? 1 : dx < -300 ? -1 : 0;
        int along = dz > 300 ? 1 : dz < -300 ? -1 : 0;
        for (int d = 1; d <= 8; d++) {
            if (STEER_X[d] == across && STEER_Z[d] == along) {
                return d;
            }
        }
        return 0;
    }

    // Plays the ball back and tells the scene.
    private void hit() {
        Entity ball = GameScene.ball;
        int gap = ball.xAtZ(z) - x;
        boolean stretch = Math.abs(gap) > reach() * 7 / 10;
        int max = powerLevels.length - 1;
        volleyed = ball.bounces == 0;
        shotKind = ball.y > 2000 ? 1 : volleyed ? 2 : 3;
        shotStyle = shotKind == 1 ? SMASH : (stretch ? STRETCH : volleyed ? VOLLEY : FOREHAND) + ((nearSide ? gap : -gap) >= 0 ? 0 : 1);
        if (controller != 1) {
            chooseShot();
        } else if (committed == 0) {
            shotTarget = 2;
            shotPower = 1;
            shotSpin = -1;
        } else {
            shotPower = Math.min(max, statPower + ball.speedLevel);
            shotSpin = committed == 2 ? 1 : 0;
        }
        if (stretch) {
            shotSpin = -1;
        }
        fullPowerShot = shotPower == max ? 1 : 0;
        int pace = shotTarget == 0 ? 11000 : powerLevels[shotPower] + statPower * 1000;
        if (shotKind == 1) {
            pace += 6000;
        } else if (stretch || shotKind == 2) {
            pace = pace * 3 / 4;
        }
        int err = Math.max(0, 5 - statControl) * 150 + (stretch ? 600 : 0) + (controller == 1 ? 0 : (100 - skill) * 8);
        aim(false, err);
        ball.launch(goalX, goalZ, pace, shotTarget == 0 ? 0 : shotSpin, err);
        play(1, shotStyle, -1);
        action = 0;
        swingPhase = 0;
        committed = 0;
        // Back to the middle, or in doubles along its own half; a player at the net stays there.
        targetX = GameScene.doubles ? x : 9085;
        targetZ = Math.abs(z - 18300) < 6000 ? z : nearSide ? 30585 : 5955;
        scene.onShot(this);
        scene.updatePlayers(this);
    }

    // The computer's shot: away from its rival, a lob when the rival is at the net.
    private void chooseShot() {
        Player rival = GameScene.opponentOf(this);
        if (Math.abs(rival.z - 18300) < 5000 && GameCanvas.randomRange(0, 99) < skill / 3) {
            shotTarget = 0;
        } else {
            int column = rival.x > 9085 ? 0 : 2;
            if (GameCanvas.randomRange(0, 99) >= skill) {
                column = 1;
            }
            if (!nearSide) {
                column = 2 - column;
            }
            shotTarget = (GameCanvas.randomRange(0, 9) < 7 ? 0 : GameCanvas.randomRange(1, 2)) * 3 + column + 1;
        }
        shotPower = Math.min(powerLevels.length - 1, (statPower + skill / 25) / 2 + GameCanvas.randomRange(0, 2));
        shotSpin = GameCanvas.randomRange(0, 99) < skill / 2 ? 1 : 0;
    }

    // Doubles: whether the player can reach the ball where it crosses its depth; out[0] is the
    // steps it needs to run there, out[1] that point across.
    boolean predictContact(int[] out) {
        Entity ball = GameScene.ball;
        int ahead = ball.vz > 0 ? z - ball.z : ball.z - z;
        if (ball.vz == 0 || ahead < 0) {
            return false;
        }
        int across = ball.xAtZ(z);
        int gap = Math.abs(across - x) - reach();
        out[0] = gap <= 0 ? 0 : gap * RATE / runSpeed();
        out[1] = across;
        return out[0] <= ahead * RATE / Math.abs(ball.vz);
    }

    // Doubles: the partner played the ball.
    void clearShot() {
        if (action == 6) {
            action = 0;
        }
        swingPhase = 0;
        committed = 0;
    }

    // A tutorial demo: the player plays ball, placed by the scene, to shotTarget at meterValue.
    void playDemoShot(Entity ball) {
        boolean serve = GameScene.activeTutorial == 1;
        demoTarget = shotTarget;
        shotPower = Math.min(meterValue, powerLevels.length - 1);
        aim(serve, 0);
        ball.launch(goalX, goalZ, powerLevels[shotPower] + (serve ? statServe * 2500 : statPower * 1000), 0, 0);
        ball.predict();
        ball.setLanding(ball.path[1][0], ball.path[1][1], 1);
        play(1, serve ? SERVE_HIT : FOREHAND, -1);
    }

    // Stat levels 1..6 (the stat editor's range) from levels[0..4]; career levels given by
    // applyProfile win.
    void setStats(byte[] levels) {
        if (profile != null) {
            levels = profile;
        }
        statPower = levelOf(levels[0], 6);
        statSpeed = levelOf(levels[1], 6);
        statControl = levelOf(levels[2], 6);
        statServe = levelOf(levels[3], 6);
        statReach = levelOf(levels[4], 6);
    }

    private static int levelOf(int value, int max) {
        return Math.max(1, Math.min(max, value));
    }

    void setBonusStats(byte[] levels) {
        bonus = levels;
    }

    void applyProfile(byte[] levels) {
        profile = levels;
        setStats(levels);
    }

    // Raises every stat by amount until the scene sets the player up again.
    void boost(int amount) {
        boosted = true;
        statPower = levelOf(statPower + amount, 5);
        statSpeed = levelOf(statSpeed + amount, 5);
        statControl = levelOf(statControl + amount, 5);
        statServe = levelOf(statServe + amount, 5);
        statReach = levelOf(statReach + amount, 5);
    }

    // Each frame, after the camera has moved: every player's screen position.
    static void updateSquad() {
        Entity[] sprites = GameScene.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] instanceof Player) {
                sprites[i].idle();
            }
        }
    }

    // Each point: no fault, cover or demo carried over.
    static void resetSquad() {
        Entity[] sprites = GameScene.sprites;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] instanceof Player) {
                Player player = (Player) sprites[i];
                player.volleyed = false;
                player.covering = false;
                player.demoTarget = -1;
            }
        }
    }
}
