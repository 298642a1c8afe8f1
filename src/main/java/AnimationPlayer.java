/*
 * Plays one animation from a TextPainter sheet frame by frame: each step call draws the current
 * frame and, once it has been shown for its duration, moves to the next frame. A frame's duration
 * comes from the frameDurations override where that array has an entry, and from the sheet
 * otherwise; zero override entries are skipped. Past the last frame, playback either wraps to the
 * loop frame and counts a loop, or stops and sets ended. getSlot finds the sheet in the scene's
 * home and away sheet arrays; init uses that slot to remap the animation index, and step uses it
 * to pick the draw variant.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
    /**
     * Animation index into the sheet, already passed through the remap table when remapping
     * applied.
     */
    int animation;
    TextPainter sheet;
    /**
     * Current frame index, as returned by step.
     */
    int position;
    /**
     * Frame drawn by the last step that moved playback forward; while frozen, this frame is drawn
     * instead of position.
     */
    private int lastPosition;
    /**
     * Set once a non-looping animation runs past its end.
     */
    boolean ended;
    /**
     * Optional per-frame durations that take precedence over the sheet's own; a zero entry makes
     * that frame be skipped.
     */
    byte[] frameDurations;
    /**
     * While set, step draws lastPosition and returns without moving playback forward.
     */
    boolean frozen;
    /**
     * Frame to wrap to at the end; any negative value stops playback instead, and -2 given to init
     * is turned into the last frame.
     */
    private int loopIndex;
    /**
     * Number of steps the current frame has been shown so far.
     */
    private int repeatCount;
    /**
     * When set, frames are walked downward and the end is reached below zero.
     */
    private boolean reverse;
    /**
     * Enables the animation remap in init and the extra draw argument in step.
     */
    boolean remapFrames;
    // Times the animation has wrapped back to its loop frame since it started.
    int loops;
    
    public AnimationPlayer(final TextPainter sprite, final int animation, final int loop) {
        this.remapFrames = false;
        this.init(sprite, animation, loop, false);
    }
    
    public final void start(final TextPainter sprite, final int animation, final int loop) {
        this.init(sprite, animation, loop, false);
    }
    
    /**
     * sheet must be assigned before getSlot runs, because getSlot compares this.sheet against the
     * scene's arrays.
     */
    private void init(final TextPainter sprite, final int animation, final int loop, final boolean option) {
        this.sheet = sprite;
        this.loopIndex = loop;
        this.repeatCount = 0;
        this.loops = 0;
        final int slot = this.getSlot();
        int mapped = animation;
        // Remapping applies only when a slot is found; the table is indexed by slot, then
        // animation.
        if (slot != -1 && this.remapFrames) {
            mapped = IndexTables.orderTables[slot][animation];
        }
        this.animation = mapped;
        this.reverse = false;
        this.frozen = false;
        this.position = 0;
        // -2 loops back to the last frame
        if (this.loopIndex == -2) {
            // Resolved after the remap, because the frame count belongs to the mapped animation.
            this.loopIndex = this.sheet.getFrameCount(this.animation) - 1;
        }
        this.ended = false;
        this.lastPosition = this.position;
    }
    
    /**
     * Scene values 40 to 44 search the sheet arrays, and a hit in slots 3 and above folds down by
     * three, so slot 4 gives 1. Scene value 11 with load target 40 or 44 gives 0, any other scene
     * value gives 1, and no match gives -1.
     */
    public final int getSlot() {
        if (GameCanvas.peekValue() == 11 && (GameCanvas.loadTargetState == 44 || GameCanvas.loadTargetState == 40)) {
            return 0;
        }
        if (GameCanvas.peekValue() >= 40 && GameCanvas.peekValue() <= 44) {
            if (GameScene.homeSheets == null) {
                return -1;
            }
            if (GameCanvas.peekValue() != 44 && GameCanvas.peekValue() != 42) {
                if (GameScene.awaySheets == null) {
                    return -1;
                }
            }
            for (int slot = 0; slot < GameScene.homeSheets.length; ++slot) {
                if ((GameScene.homeSheets != null && GameScene.homeSheets[slot] != null && GameScene.homeSheets[slot] == this.sheet) || (GameScene.awaySheets != null && GameScene.awaySheets[slot] != null && GameScene.awaySheets[slot] == this.sheet)) {
                    if (slot >= 3) {
                        return slot - 3;
                    }
                    return slot;
                }
            }
            return -1;
        }
        else {
            return 1;
        }
    }
    
    /**
     * Runs one step without drawing, then puts back position and the repeat counter so that
     * playback is not moved.
     */
    public final int peekNext() {
        final int savedPosition = this.position;
        final int savedRepeatCount = this.repeatCount;
        final int next = this.step(null, 0, 0);
        this.position = savedPosition;
        this.repeatCount = savedRepeatCount;
        return next;
    }
    
    public final void draw(final Graphics g, final int x, final int y) {
        this.sheet.drawAnimFrame(g, this.animation, this.frozen ? this.lastPosition : this.position, x, y);
    }
    
    public final int playAt(final int x, final int y) {
        return this.step(GameCanvas.screenGraphics, x, y);
    }
    
    public final int step(final Graphics g, final int x, final int y) {
        try {
            int duration = 0;
            final int defaultStep = 1;
            int increment;
            if (!this.frozen) {
                int direction;
                if (this.reverse) {
                    direction = -1;
                }
                else {
                    direction = defaultStep;
                }
                // Skip frames whose duration override is zero
                while (this.frameDurations != null && this.position < this.frameDurations.length) {
                    duration = this.frameDurations[this.position];
                    if (duration != 0) {
                        break;
                    }
                    this.position += direction;
                    this.repeatCount = 0;
                }
                if (duration == 0) {
                    duration = this.sheet.getFrameDuration(this.animation, this.position);
                }
                increment = direction;
            }
            else {
                increment = defaultStep;
            }
            if (g != null) {
                final int slot = this.getSlot();
                // Remapped sheets with a slot are drawn with the extra argument 1, except
                // animation 13 in slot 2.
                if (this.remapFrames && slot != -1 && (slot != 2 || this.animation != 13)) {
                    this.sheet.drawAnimFrame(g, this.animation, this.frozen ? this.lastPosition : this.position, x, y, 1);
                }
                else {
                    this.sheet.drawAnimFrame(g, this.animation, this.frozen ? this.lastPosition : this.position, x, y);
                }
            }
            if (this.frozen) {
                return this.position;
            }
            this.lastPosition = this.position;
            ++this.repeatCount;
            // With a duration of 3, the frame is shown for three calls and the fourth call moves
            // on to the next frame.
            if (this.repeatCount >= duration) {
                do {
                    this.position += increment;
                    this.repeatCount = 0;
                } while (this.frameDurations != null && this.position < this.frameDurations.length && this.frameDurations[this.position] == 0);
            }
            final int frameCount = this.sheet.getFrameCount(this.animation);
            if ((!this.reverse && this.position >= frameCount) || (this.reverse && this.position < 0)) {
                this.repeatCount = 0;
                if (this.loopIndex < 0) {
                    // For forward play this puts position back on the last frame, so a later draw
                    // still shows a valid frame.
                    --this.position;
                    this.ended = true;
                    return -1;
                }
                this.position = this.loopIndex;
                ++this.loops;
                if (this.loopIndex == frameCount - 1) {}
            }
        }
        catch (Exception ex) {
            // Any failure while stepping, such as a frame index the sheet rejects, reports -1 just
            // like the end of playback.
            return -1;
        }
        return this.position;
    }
    
    /**
     * With simulate set, playback is replayed from the first frame (or from the last when
     * reversed) through target undrawn steps, so the durations are honoured. Otherwise target is
     * used as a frame index, with -1 meaning the last frame.
     */
    public final void seek(final int target, final boolean simulate) {
        this.repeatCount = 0;
        this.ended = false;
        if (simulate) {
            this.position = 0;
            if (this.reverse) {
                this.position = this.sheet.getFrameCount(this.animation) - 1;
            }
            for (int i = 0; i < target; ++i) {
                this.step(null, 0, 0);
            }
        }
        else if (target == -1) {
            this.position = this.sheet.getFrameCount(this.animation) - 1;
        }
        else {
            this.position = target;
        }
        // Keeps a frozen player drawing the frame just sought.
        this.lastPosition = this.position;
    }
    
    // Sum of frame durations up to and including the given frame; -1 sums the whole animation.
    public final int getElapsed(final int index) {
        final int frameCount = this.sheet.getFrameCount(this.animation);
        // An index past the end gives -1. With overrides {2,0,3}, index 2 sums 2+0+3 = 5; a zero
        // override adds nothing.
        if (index >= frameCount) {
            return -1;
        }
        int limit = index + 1;
        if (index == -1) {
            limit = frameCount;
        }
        int total = 0;
        for (int i = 0; i < limit; ++i) {
            if (this.frameDurations != null && i < this.frameDurations.length) {
                total += this.frameDurations[i];
            }
            else {
                total += this.sheet.getFrameDuration(this.animation, i);
            }
        }
        return total;
    }
}
