import javax.microedition.lcdui.Graphics;

// Frame walker for an Animation: steps through frames (optionally remapped via slot tables) and signals end-of-cycle.
public final class SpriteAnimator {

    // true once playback ran past its end with a negative loopIndex
    boolean ended;

    // when true, the animation is remapped through IndexTables.orderTables for its slot and drawn transformed
    boolean mirrored = false;

    Animation sprite;

    int frame;
    int index;

    int lastIndex; // index last drawn

    private int repeat; // ticks spent on the current index

    boolean paused;

    private boolean backward;

    public int loopIndex;

    byte[] pattern;

    public SpriteAnimator(Animation animation, int frame, int loopIndex) {
        init(animation, frame, loopIndex, false);
    }

    public final void reset(Animation animation, int frame, int loopIndex) {
        init(animation, frame, loopIndex, false);
    }

    private void init(Animation animation, int frame, int loopIndex, boolean backwards) {
        sprite = animation;
        this.loopIndex = loopIndex;
        repeat = 0;
        int slot = getSlot();
        // mirrored is still false during the constructor's call, so only a reset() made after
        // setting mirrored applies the remap.
        if (slot != -1 && mirrored) {
            // remap the animation through the slot's order table
            frame = IndexTables.orderTables[slot][frame];
        }
        this.frame = frame;
        backward = backwards;
        this.paused = false;
        if (backwards) // backward
            index = sprite.getFrameCount(this.frame) - 1;
        else
            index = 0;
        // -2 means stop on the last index. Any other negative loopIndex ends playback, with step
        // returning -1.
        if (this.loopIndex == -2) // stop on last frame
            this.loopIndex = sprite.getFrameCount(this.frame) - 1;
        ended = false;
        lastIndex = index;
    }

    public final int getSlot() {
        if (GameCanvas.getState() == 11
            && (GameCanvas.prevState == 44 || GameCanvas.prevState == 40))
            return 0;
        if (GameCanvas.getState() >= 40
            && GameCanvas.getState() <= 44) {
            if (RaceScreen.animations == null)
                return -1;
            if (GameCanvas.getState() != 44 && GameCanvas.getState() != 42
                && RaceScreen.altAnimations == null)
                return -1;
            for (int i = 0; i < RaceScreen.animationCount; i++) {
                if (RaceScreen.animations != null && RaceScreen.animations[i] != null
                    && RaceScreen.animations[i] == sprite) {
                    // Positions 3 and up fold onto 0..2, so both groups of three share the order
                    // tables.
                    if (i >= 3)
                        return i - 3;
                    else
                        return i;
                } else if (RaceScreen.altAnimations != null
                    && RaceScreen.altAnimations[i] != null
                    && RaceScreen.altAnimations[i] == sprite) {
                    if (i >= 3)
                        return i - 3;
                    else
                        return i;
                }
            }
            return -1;
        }
        // Every state outside the race range uses slot 1.
        return 1;
    }

    /**
     * Restores only index and repeat; lastIndex and ended keep what the trial step set.
     */
    public final int peekIndex() {
        int savedIndex = index;
        int savedRepeat = repeat;
        int result = advance();
        index = savedIndex;
        repeat = savedRepeat;
        return result;
    }

    public final void paint(Graphics g, int x, int y) {
        sprite.paintFrame(g, frame, paused ? lastIndex : index,
            x, y);
    }

    public final int advance() {
        return step(null, 0, 0);
    }

    public final int drawAndAdvance(int x, int y) {
        return step(GameCanvas.graphics, x, y);
    }

    // Draws the current index when g is set, then advances one tick; returns the new index, or -1 once finished or on error.
    public final int step(Graphics g, int x, int y) {
        try {
            int direction = 1;
            int duration = 0;
            // A paused animator holds on lastIndex and never advances.
            if (!paused) {
                if (backward)
                    direction = -1;
                // Nonzero pattern entries override the frame duration, and zero entries are
                // skipped.
                while (pattern != null && index < pattern.length) {
                    if ((duration = pattern[index]) != 0)
                        break;
                    index += direction;
                    repeat = 0;
                }

                if (duration == 0)
                    duration = sprite.getFrameDuration(frame, index); // number of ticks to hold the current index
            }
            // Draws before advancing, so the returned index is the next one to draw.
            if (g != null) {
                int slot = getSlot();
                if (!mirrored || slot == -1 || slot == 2 && frame == 0x0D)
                    sprite.paintFrame(g, frame,
                        paused ? lastIndex : index, x, y);
                else
                    sprite.paintFrameTransformed(g, frame,
                        paused ? lastIndex : index,
                        x, y, 1);
            }
            if (paused)
                return index;
            lastIndex = index;

            repeat++;
            if (repeat >= duration) {
                for (;;) {
                    index += direction;
                    repeat = 0;
                    if (pattern == null || index >= pattern.length)
                        break;
                    if (pattern[index] != 0)
                        break;
                }
            }
            int frameCount = sprite.getFrameCount(frame);
            if (!backward && index >= frameCount || backward
                && index < 0) {
                repeat = 0;
                if (loopIndex < 0) {
                    // When playing forward, this leaves index on the last frame so paint still
                    // gets a valid frame.
                    index--;
                    ended = true;
                    return -1;
                }
                index = loopIndex;
                if (loopIndex == frameCount - 1)
                    ;
            }
            return index;
        } catch (Exception ex) {
            // Any failure reads the same as a finished animation.
            return -1;
        }
    }

    public final void seek(int target, boolean replay) {
        repeat = 0;
        ended = false;
        // With replay set, the steps are run again so pattern skips and durations apply. The
        // other path jumps straight to an index, with -1 meaning the last.
        if (replay) {
            index = 0;
            if (backward)
                index = sprite.getFrameCount(frame) - 1;
            for (int i = 0; i < target; i++)
                step(null, 0, 0); // step the animation
        } else {
            if (target == -1)
                index = sprite.getFrameCount(frame) - 1;
            else
                index = target;
        }
        lastIndex = index;
    }

    /**
     * Total ticks for indices 0..upToIndex inclusive, or for the whole animation when upToIndex is
     * -1. Example: pattern {2, 3} with upToIndex 1 gives 5.
     */
    public final int ticksThrough(int upToIndex) {
        int frameCount = sprite.getFrameCount(frame);
        if (upToIndex >= frameCount)
            return -1;
        int count = upToIndex + 1;
        if (upToIndex == -1)
            count = frameCount;
        int sum = 0;
        for (int i = 0; i < count; i++) {
            if (pattern != null && i < pattern.length)
                sum += pattern[i];
            else
                sum += sprite.getFrameDuration(frame, i);
        }
        return sum;
    }

}
