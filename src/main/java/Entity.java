import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object on the court: the ball, and the base of every tennis player (Player). Positions are
 * in world units of a millimetre (the court is 3660..14510 wide and 6355..30185 deep, the net
 * plane is z = 18300, y is the height), velocities in millimetres per second, and one step is a
 * tenth of a second. The ball flies under a gravity that spin bends, bounces, tells the scene of
 * every touch of the ground and leaves the net to the scene; predict() works out the path the
 * players run to.
 */
public class Entity {
    // Steps per second: the canvas runs at most one frame every 100 ms.
    static final int RATE = 10;
    // A path point or landing that does not exist.
    static final int NONE = -118850;

    // The 35 tables the canvas loads from /it (offsets 1001..2334, in this order). The match reads
    // only speeds, in mm/s: [0] the doubles cover timing, [1..6] the running speed of each level.
    static byte[] stateBytes;
    static int[] codes;
    static short[] widths;
    static short[] speeds;
    static byte[] typeBytes;
    static int[] offsets;
    static short[] heights;
    static short[] angles;
    static int[] colors;
    static short[] timings;
    static short[] frameTimes;
    static byte[] bodyFlags;
    static byte[] hitFlags;
    static byte[] targets;
    static byte[] sounds;
    static byte[] levels;
    static byte[] masks;
    static short[] counts;
    static short[] deltas;
    static short[] positions;
    static byte[][] paths;
    static short[] lengths;
    static short[] xs;
    static short[] ys;
    static short[] zs;
    static short[] ids;
    static byte[][] pieces;
    static byte[][] cues;
    static byte[][] nodes;
    static byte[] weights;
    static byte[][][][] grids;
    static short[][] tables;
    static byte[][] rules;
    static byte[][] notes;
    static byte[][][] frames;

    // The ghost image drawn behind a fast ball, made when first needed.
    static Cache trail;
    // True from startDemo until clearDemo, while a tutorial demo shot is being done.
    static boolean demoRunning;
    // The last two screen points of a fast ball, and how many of them are in use.
    private static final int[] trailPos = new int[4];
    private static int trailCount;

    GameScene scene;
    // 6 is the ball; players are 0.
    int type;
    // 1 marks the user's player, 0 the computer's (and the ball).
    int controller;
    int x;
    int y;
    int z;
    int prevY;
    int prevZ;
    int vx;
    int vy;
    int vz;
    // Gravity is 10000 - gravityBase - gravityExtra mm/s²: the base makes it 9810, and topspin
    // (a negative extra) pulls the ball down harder until it bounces.
    int gravityBase;
    int gravityExtra;
    int bounces;
    // -1 slice, 0 flat, 1 topspin; it shapes the flight and the next bounce.
    int spin;
    // The speed the ball left the racket with.
    int speed;
    // 0..2, set by the scene from the speed; 2 draws the trail.
    int speedLevel;
    // 0 out of play, 1 bounced, 3 struck and not yet bounced.
    int state;
    int[] screen = new int[2];
    // The ball's predicted points as {x, z}: [0] where it is, [1] the first bounce, [2] the top
    // after it, [3] the second bounce, [4] where a player should take it (rising through 800, the
    // top of a lower bounce, or leaving the players' area). NONE when not reached.
    int[][] path;
    private int landX = NONE;
    private int landZ = NONE;
    private int landKind;
    // Where the ground was touched in the last step.
    private int touchX;
    private int touchZ;

    Entity(GameScene scene, int type) {
        this.scene = scene;
        this.type = type;
        if (type == 6) {
            path = new int[5][2];
            gravityBase = 190;
        }
    }

    // One step of flight; a touch of the ground is reported to the scene.
    void step() {
        if (move()) {
            scene.onBallTouch(this, touchX, 0, touchZ);
        }
    }

    // A frozen step: nothing moves, the screen position follows the camera.
    void idle() {
        GameScene.projectToCam(screen, x, y, z);
    }

    // Each frame the ball is shown: the fences stop it, and its screen position is brought up to
    // date.
    void travel() {
        if (z < 1000 || z > 35600 || x < 500 || x > 17800) {
            vx = 0;
            vz = 0;
        }
        idle();
    }

    // The rules of the live ball each frame: the scene checks whether it met the net.
    void updatePhysics() {
        GameScene.checkNet();
    }

    // A new flight from where the ball is.
    void reset() {
        bounces = 0;
        state = 3;
        prevY = y;
        prevZ = z;
        trailCount = 0;
    }

    /**
     * Sends the ball from where it is to land at (tx, tz), flying pace mm/s over the ground. A
     * flight that would meet the net is slowed until it passes 1100 high, so short targets get a
     * higher arc; err then scatters the rise.
     */
    void launch(int tx, int tz, int pace, int spin, int err) {
        this.spin = spin;
        gravityExtra = -2500 * spin;
        long g = 10000 - gravityBase - gravityExtra;
        long dx = tx - x;
        long dz = tz - z;
        int distance = speedOf(dx, 0, dz, 12);
        while (true) {
            // Flight time in ms.
            long time = Math.max(100, distance * 1000L / pace);
            vx = (int) (dx * 1000 / time);
            vz = (int) (dz * 1000 / time);
            vy = (int) (g * time / 2000 - y * 1000L / time);
            if (vz == 0 || (z - 18300L) * (tz - 18300L) > 0 || pace <= 6000) {
                break;
            }
            long atNet = (18300L - z) * 1000 / vz;
            if (y + vy * atNet / 1000 - g * atNet * atNet / 2000000 >= 1100) {
                break;
            }
            pace = pace * 9 / 10;
        }
        vy += GameCanvas.randomRange(-err, err) / 4;
        speed = speedOf(vx, vy, vz, 12);
        reset();
    }

    // Moves one step; returns true when the ball touched the ground (touchX, touchZ) and bounced.
    private boolean move() {
        int oldX = x;
        int oldY = y;
        int oldZ = z;
        prevY = y;
        prevZ = z;
        x += vx / RATE;
        z += vz / RATE;
        if (y <= 0 && vy == 0) {
            // Rolling; a ball that starts to roll after its first bounce has touched down again.
            vx = vx * 9 / 10;
            vz = vz * 9 / 10;
            if (bounces != 1) {
                return false;
            }
            touchX = x;
            touchZ = z;
            bounces++;
            return true;
        }
        int g = 10000 - gravityBase - gravityExtra;
        y += vy / RATE - g / (2 * RATE * RATE);
        vy -= g / RATE;
        if (y > 0) {
            return false;
        }
        int share = oldY > y ? oldY * 1000 / (oldY - y) : 0;
        touchX = oldX + (x - oldX) * share / 1000;
        touchZ = oldZ + (z - oldZ) * share / 1000;
        y = 0;
        // The bounce keeps 70% of the fall; topspin kicks on, slice holds back. A weak bounce
        // becomes a roll.
        vy = -vy * 7 / 10;
        vx = vx * 8 / 10;
        vz = vz * (8 + spin) / 10;
        if (vy < 2000) {
            vy = 0;
        }
        spin = 0;
        gravityExtra = 0;
        bounces++;
        state = 1;
        return true;
    }

    // Flies a copy of the flight ahead to fill path; the ball itself does not move.
    void predict() {
        int keptX = x;
        int keptY = y;
        int keptZ = z;
        int keptVx = vx;
        int keptVy = vy;
        int keptVz = vz;
        int keptPrevY = prevY;
        int keptPrevZ = prevZ;
        int keptBounces = bounces;
        int keptSpin = spin;
        int keptExtra = gravityExtra;
        int keptState = state;
        for (int i = 0; i < 5; i++) {
            path[i][0] = NONE;
            path[i][1] = NONE;
        }
        path[0][0] = x;
        path[0][1] = z;
        for (int i = 0; i < 100 && bounces - keptBounces < 2; i++) {
            if (move()) {
                int point = bounces - keptBounces == 1 ? 1 : 3;
                path[point][0] = touchX;
                path[point][1] = touchZ;
            } else if (bounces - keptBounces == 1) {
                if (path[2][1] == NONE && vy <= 0) {
                    path[2][0] = x;
                    path[2][1] = z;
                }
                if (path[4][1] == NONE && (y >= 800 || vy <= 0 || z < 2600 || z > 32500)) {
                    path[4][0] = x;
                    path[4][1] = z;
                }
            }
        }
        x = keptX;
        y = keptY;
        z = keptZ;
        vx = keptVx;
        vy = keptVy;
        vz = keptVz;
        prevY = keptPrevY;
        prevZ = keptPrevZ;
        bounces = keptBounces;
        spin = keptSpin;
        gravityExtra = keptExtra;
        state = keptState;
    }

    // The mark drawShadow shows; kind 2 is a high ball.
    void setLanding(int x, int z, int kind) {
        landX = x;
        landZ = z;
        landKind = kind;
    }

    // Where the ball will be across when it reaches depth z, flying straight on.
    int xAtZ(int depth) {
        if (vz == 0) {
            return x;
        }
        return x + (int) ((long) vx * (depth - z) / vz);
    }

    void setX(int x) {
        this.x = x;
    }

    // Also the previous depth, so that a moved ball never counts as crossing the net.
    void setZ(int z) {
        this.z = z;
        prevZ = z;
    }

    // The ball with its shadow on the ground and, when it is fast, its trail.
    void render() {
        Graphics g = GameCanvas.screenGraphics;
        int[] point = GameCanvas.tempPoint;
        GameScene.projectToCam(point, x, 0, z);
        g.setColor(0x404040);
        g.fillArc(point[0] - 3, point[1] - 1, 6, 3, 0, 360);
        for (int i = 0; i < trailCount; i++) {
            g.drawImage(trail.image, trailPos[i << 1], trailPos[(i << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xE8F048);
        g.fillArc(screen[0] - 2, screen[1] - 2, 5, 5, 0, 360);
    }

    // The landing shadow: a ring where the players should take the ball, red for a high ball.
    void drawShadow() {
        if (landZ != NONE) {
            int[] point = GameCanvas.tempPoint;
            GameScene.projectToCam(point, landX, 0, landZ);
            Graphics g = GameCanvas.screenGraphics;
            g.setColor(landKind == 2 ? 0xFF4040 : 0xFFFFFF);
            g.drawArc(point[0] - 5, point[1] - 2, 10, 5, 0, 360);
        }
    }

    // The length of a velocity, with precision bits of the canvas square root.
    static int speedOf(long vx, long vy, long vz, int precision) {
        return GameCanvas.integerSqrt(vx * vx + vy * vy + vz * vz, precision);
    }

    // Each frame, before the ball is moved on screen: a fast ball in the air leaves its last two
    // screen points as a trail.
    static void updateTrail() {
        Entity ball = GameScene.ball;
        if (ball.speedLevel < 2 || ball.bounces > 0) {
            trailCount = 0;
            return;
        }
        trailPos[2] = trailPos[0];
        trailPos[3] = trailPos[1];
        trailPos[0] = ball.screen[0];
        trailPos[1] = ball.screen[1];
        if (trailCount < 2) {
            trailCount++;
        }
        if (trail == null) {
            int[] argb = new int[25];
            for (int i = 0; i < 25; i++) {
                int dx = i % 5 - 2;
                int dy = i / 5 - 2;
                if (dx * dx + dy * dy <= 4) {
                    argb[i] = 0x80E8F048;
                }
            }
            trail = new Cache();
            trail.image = Image.createRGBImage(argb, 5, 5, true);
        }
    }

    // Each point: the ball is out of play, without trail or landing mark, and no demo runs.
    static void resetAll() {
        trailCount = 0;
        demoRunning = false;
        GameScene.ball.state = 0;
        GameScene.ball.setLanding(NONE, NONE, 1);
    }

    static void startDemo() {
        demoRunning = true;
    }

    static void clearDemo() {
        demoRunning = false;
    }
}
