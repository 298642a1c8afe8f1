/**
 * Holds the achievement table loaded from packed bytes, one unlock flag per achievement, the total
 * score, sixteen stats and two circular queues of (id, kind) event pairs. load must run first,
 * since it allocates every array that the other methods use. activate and setProgress check an
 * achievement's condition and hand it to unlock, which records it in both queues, sets its flag,
 * adds its points and marks state dirty. flushDirty writes the dirty state back through
 * GameCanvas.syncRecord. Stat changes push kind-1 events, takeEvent drains queue 0 oldest first,
 * and a single pending event gives a timed 0–100 progress ramp.
 */
public final class GameState
{
    // Each record takes 11 bytes; 16-bit values sit at offsets 2, 4, 6 and 8,
    // offset 10 holds the activation type (high nibble) and comparison (low nibble).
    private static byte[] records;
    /**
     * One byte per achievement; 1 means unlocked.
     */
    public static byte[] unlockedFlags;
    private static int count;
    public static int score;
    /**
     * Queue 0 holds 8 pairs and queue 1 holds 20; each pair is an id followed by a kind, 0 for
     * achievements and 1 for stats.
     */
    private static int[][] eventQueues;
    /**
     * Per queue: index 0 is the head, where the next pair is written, and index 1 is the tail, the
     * oldest pair; the queue is empty when they are equal.
     */
    private static int[][] queueIndices;
    /**
     * Set by every state change and cleared by flushDirty or load.
     */
    private static boolean dirty;
    /**
     * Positive counts stat-0 increments in a row, negative counts stat-2 increments in a row.
     */
    public static int streak;
    public static int[] stats;
    static int pendingStartTime;
    private static int[] pendingEvent;
    /**
     * Ramp value from 0 to 100 set by updateProgress.
     */
    private static int progress;
    
    static {
        GameState.records = null;
        GameState.unlockedFlags = null;
        GameState.count = 0;
        GameState.score = 0;
        GameState.eventQueues = null;
        GameState.queueIndices = null;
        GameState.dirty = false;
        GameState.streak = 0;
        GameState.stats = null;
        GameState.progress = 0;
    }
    
    public static void load(final byte[] data) {
        // The count is the sum of the first two bytes, not a 16-bit value: bytes 3 and 2 give 5
        // achievements, and 55 record bytes are copied starting at offset 2.
        GameState.count = ((data[0] & 0xFF) + (data[1] & 0xFF));
        GameState.records = new byte[GameState.count * 11];
        GameState.unlockedFlags = new byte[GameState.count];
        (GameState.eventQueues = new int[2][])[0] = new int[16];
        GameState.eventQueues[1] = new int[40];
        GameState.queueIndices = new int[2][2];
        System.arraycopy(data, 2, GameState.records, 0, GameState.count * 11);
        (GameState.stats = new int[16])[0] = 0;
        GameState.stats[1] = 0;
        GameState.stats[2] = 0;
        GameState.stats[3] = 0;
        GameState.stats[4] = 0;
        for (int i = 5; i < 16; ++i) {
            // Stat 14 starts at 32767 so that any real lower value beats it; all other stats start
            // at 0.
            GameState.stats[i] = (isLowerBetter(i) ? 32767 : 0);
        }
        if (GameCanvas.hasRecord(14)) {
            GameCanvas.syncRecord(false, 14);
        }
        // Cleared after the record sync so that loading alone causes no write on the next
        // flushDirty.
        GameState.dirty = false;
    }
    
    public static int getItemCount() {
        return GameState.count;
    }
    
    /**
     * Only the user's entity (controller 1) may unlock achievements; others get -1.
     */
    public static int activateForUser(final Entity entity, final int index, final boolean enabled) {
        if (entity.controller != 1) {
            return -1;
        }
        return activate(index, enabled);
    }
    
    /**
     * Returns 1 if already unlocked, -1 if invalid, disabled or of condition type 1, else the
     * result of unlock.
     */
    public static int activate(final int index, final boolean enabled) {
        int result = -1;
        if (isValidIndex(index) && enabled) {
            if (isUnlocked(index)) {
                return 1;
            }
            final int conditionType = getConditionType(index);
            if (conditionType == -1 || conditionType == 1) {
                return -1;
            }
            if (enabled) {
                result = unlock(index);
            }
        }
        return result;
    }
    
    /**
     * Only controller 1 is accepted; for any other controller it returns -1 and changes nothing.
     */
    public static int setProgressForUser(final Entity entity, final int index, final int value) {
        if (entity.controller != 1) {
            return -1;
        }
        return setProgress(index, value);
    }
    
    /**
     * Returns 1 if already unlocked, and -1 for an invalid index, condition type 0 or an unmet
     * condition; otherwise it returns the result of unlock. Type 0 achievements go through
     * activate instead.
     */
    public static int setProgress(final int index, final int value) {
        int result = -1;
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isUnlocked(index)) {
            return 1;
        }
        final int conditionType = getConditionType(index);
        if (conditionType == -1 || conditionType == 0) {
            return -1;
        }
        // Threshold is the big-endian value at offsets 8–9 and comparison is the low nibble of
        // byte 10.
        final int threshold = !isValidIndex(index) ? -1 : (((GameState.records[index * 11 + 8] & 0xFF) << 8) + (GameState.records[index * 11 + 8 + 1] & 0xFF));
        final int comparison = !isValidIndex(index) ? -1 : (GameState.records[index * 11 + 10] & 0xF);
        boolean met = false;
        // The threshold is on the left: with threshold 50 and comparison 2, a value of 50 meets 50
        // <= 50 and unlocks. A comparison outside 0–4 is never met.
        if (0 == comparison) {
            met = (threshold == value);
        }
        else if (1 == comparison) {
            met = (threshold < value);
        }
        else if (2 == comparison) {
            met = (threshold <= value);
        }
        else if (3 == comparison) {
            met = (threshold > value);
        }
        else if (4 == comparison) {
            met = (threshold >= value);
        }
        if (met) {
            result = unlock(index);
        }
        return result;
    }
    
    /**
     * Returns the new head index. A kind-1 push first removes the queued kind-1 entry with the
     * same id, so a stat has at most one pending event.
     */
    private static int pushEvent(final int queue, final int id, final int kind) {
        if (kind == 1) {
            final int event = findEvent(queue, 1, id);
            if (event != -1) {
                removeEvent(queue, event);
            }
        }
        // A full queue drops its oldest pair: the head never moves onto the tail, which would make
        // the queue read as empty.
        GameState.eventQueues[queue][GameState.queueIndices[queue][0]] = id;
        GameState.eventQueues[queue][GameState.queueIndices[queue][0] + 1] = kind;
        int[] indices;
        GameState.queueIndices[queue][0] = (indices = GameState.queueIndices[queue])[0] + 2;
        // Wraps the head: with length 16 and head 14, the pair goes into slots 14 and 15 and the
        // head becomes 0; if the tail was 0, it moves on to 2.
        indices[0] = GameState.queueIndices[queue][0] % GameState.eventQueues[queue].length;
        if (indices[0] == indices[1]) {
            indices[1] = (indices[1] + 2) % GameState.eventQueues[queue].length;
        }
        return GameState.queueIndices[queue][0];
    }
    
    // Shifts the entries before the given slot forward by one and drops the oldest entry.
    private static void removeEvent(final int queue, int slot) {
        final int[] entries = GameState.eventQueues[queue];
        final int tail = GameState.queueIndices[queue][1];
        final int length = GameState.eventQueues[queue].length;
        // Walks back from slot to the tail, copying each earlier pair one place forward and
        // wrapping from 0 to length-2. With tail 0 and slot 4, pair 2 moves to 4, pair 0 moves to
        // 2, and the tail becomes 2.
        while (slot != tail) {
            final int current = slot;
            int previous;
            if (current - 2 >= 0) {
                previous = current - 2;
            }
            else {
                previous = length - 2;
            }
            slot = previous;
            entries[current] = entries[previous];
            entries[current + 1] = entries[previous + 1];
        }
        GameState.queueIndices[queue][1] = (GameState.queueIndices[queue][1] + 2) % length;
    }
    
    /**
     * Returns -1 on an empty queue. Kind 2 returns the tail, the oldest pair of any kind;
     * otherwise it scans from tail to head for a pair of that kind, and an id of -1 matches any
     * id.
     */
    private static int findEvent(final int queue, final int kind, final int id) {
        final int head = GameState.queueIndices[queue][0];
        int slot = GameState.queueIndices[queue][1];
        final int length = GameState.eventQueues[queue].length;
        if (head == slot) {
            return -1;
        }
        if (kind == 2) {
            return slot;
        }
        while (slot != head) {
            if (GameState.eventQueues[queue][slot + 1] == kind) {
                if (id == -1) {
                    return slot;
                }
                if (id != -1) {
                    if (GameState.eventQueues[queue][slot] == id) {
                        return slot;
                    }
                }
            }
            slot = ((slot + 2 >= length) ? (slot + 2 - length) : (slot + 2));
        }
        return -1;
    }
    
    /**
     * Returns -1 for an invalid index or during a tutorial, -2 if already unlocked, and otherwise
     * the new head of queue 0 after the push.
     */
    private static int unlock(final int index) {
        int slot = -1;
        // During a tutorial nothing is unlocked, flagged or scored; -1 is returned.
        if (isValidIndex(index) && GameScene.activeTutorial == -1) {
            if (isUnlocked(index)) {
                return -2;
            }
            slot = pushEvent(0, index, 0);
            pushEvent(1, index, 0);
            GameState.unlockedFlags[index] = 1;
            // getPoints is the score the achievement awards when it is unlocked.
            GameState.score += getPoints(index);
            GameState.dirty = true;
        }
        return slot;
    }
    
    /**
     * Returns the oldest pair in queue 0 as {id, kind} and removes it, or null when the queue is
     * empty.
     */
    public static int[] takeEvent(final int x, final int y) {
        if (findEvent(0, 2, -1) != -1) {
            final int[] event = new int[2];
            final int slot = findEvent(0, 2, -1);
            event[0] = GameState.eventQueues[0][slot];
            event[1] = GameState.eventQueues[0][slot + 1];
            removeEvent(0, slot);
            return event;
        }
        return null;
    }
    
    public static void flushDirty() {
        if (GameState.dirty) {
            GameCanvas.syncRecord(true, 14);
        }
        GameState.dirty = false;
    }
    
    public static int getLabelId(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Big-endian 16-bit read: bytes 0x01 and 0x2C give 300.
        return (GameState.records[index * 11 + 2] & 0xFF) << 8 | (GameState.records[index * 11 + 2 + 1] & 0xFF);
    }
    
    public static int getDescriptionId(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return (GameState.records[index * 11 + 4] & 0xFF) << 8 | (GameState.records[index * 11 + 4 + 1] & 0xFF);
    }
    
    public static int getPoints(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return (GameState.records[index * 11 + 6] & 0xFF) << 8 | (GameState.records[index * 11 + 6 + 1] & 0xFF);
    }
    
    /**
     * The high nibble of byte 10: a byte of 0x12 gives type 1 with comparison 2.
     */
    private static int getConditionType(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return (GameState.records[index * 11 + 10] & 0xF0) >> 4;
    }
    
    /**
     * Has no bounds check, so the index must be below the loaded count.
     */
    public static boolean isUnlocked(final int index) {
        return GameState.unlockedFlags[index] == 1;
    }
    
    private static boolean isValidIndex(final int index) {
        return index >= 0 && index < GameState.count;
    }
    
    /**
     * Each 1000 points up to 4000 adds a level, then 6000 gives 5: a score of 3500 gives 3 and a
     * negative score gives -1.
     */
    public static int getLevel() {
        if (GameState.score >= 6000) {
            return 5;
        }
        if (GameState.score >= 4000) {
            return 4;
        }
        if (GameState.score >= 3000) {
            return 3;
        }
        if (GameState.score >= 2000) {
            return 2;
        }
        if (GameState.score >= 1000) {
            return 1;
        }
        if (GameState.score >= 0) {
            return 0;
        }
        return -1;
    }
    
    // Stat 14 counts as better when lower; all others when higher.
    private static boolean isLowerBetter(final int index) {
        return index == 14;
    }
    
    /**
     * Returns true and marks state dirty only when the value beats the stored best; tutorials never
     * record stats.
     */
    public static boolean setStat(final int index, final int value) {
        if (GameScene.activeTutorial != -1) {
            return false;
        }
        // The index is not range-checked. When flag 4 is 1, stat 4 is compared against slot 15, so
        // the value is taken to be in the alternate unit.
        int current = GameState.stats[index];
        boolean converted = false;
        if (index == 4 && GameCanvas.flags[4] == 1) {
            current = GameState.stats[15];
            converted = true;
        }
        boolean improved = false;
        if (isLowerBetter(index)) {
            if (value < current) {
                improved = true;
            }
        }
        else if (value > current) {
            improved = true;
        }
        if (improved) {
            // Stat 4 is mirrored into slot 15 in the alternate unit (ratio 16/10).
            if (index == 4) {
                GameState.stats[4] = (converted ? (value * 10 / 16) : value);
                // Converted, a value of 32 stores 20 in slot 4 and 32 in slot 15; unconverted, 20
                // stores 20 and (20<<4)/10 = 32.
                GameState.stats[15] = (converted ? value : ((value << 4) / 10));
            }
            else {
                GameState.stats[index] = value;
            }
            // Stats 1, 3, 6 and 10 push an event only once their value exceeds 1.
            if (value > 1 || (index != 1 && index != 3 && index != 6 && index != 10)) {
                pushStatEvent(index);
            }
            GameState.dirty = true;
        }
        return improved;
    }
    
    public static int getStat(final int index) {
        if (index < 0 || index >= 16) {
            return -1;
        }
        boolean converted = false;
        if (index == 4 && GameCanvas.flags[4] == 1) {
            converted = true;
        }
        return GameState.stats[converted ? 15 : index];
    }
    
    /**
     * Titles come from string table 0 starting at entry 211.
     */
    public static String getTitle(final int index) {
        if (index < 0 || index >= 16) {
            return null;
        }
        return GameCanvas.getString(0, index + 211);
    }
    
    public static void incrementStat(final int index, final int amount) {
        ++GameState.stats[index];
        // Stats 0 and 2 reset each other's streak: with streak -3, a stat-0 increment makes it 1.
        // The best runs are recorded in stats 1 and 3.
        if (index == 0) {
            if (GameState.streak >= 0) {
                ++GameState.streak;
            }
            else {
                GameState.streak = 1;
            }
            if (GameState.streak > 0) {
                setStat(1, GameState.streak);
            }
        }
        else if (index == 2) {
            if (GameState.streak <= 0) {
                --GameState.streak;
            }
            else {
                GameState.streak = -1;
            }
            if (GameState.streak < 0) {
                setStat(3, -GameState.streak);
            }
        }
        GameState.dirty = true;
        if (true) {
            pushStatEvent(index);
        }
    }
    
    private static int pushStatEvent(final int index) {
        final int slot = pushEvent(0, index, 1);
        pushEvent(1, index, 1);
        return slot;
    }
    
    public static boolean hasPending() {
        return GameState.pendingEvent != null;
    }
    
    // Ramps up over 8 ticks, holds until tick 22, then ramps down until tick 30.
    public static void updateProgress() {
        // Elapsed 4 gives 50, elapsed 26 gives (30-26)*100/8 = 50, and past 30 the result is
        // clamped to 0.
        final int elapsed = GameScene.tick - GameState.pendingStartTime;
        if (elapsed <= 8) {
            GameState.progress = elapsed * 100 / 8;
        }
        else if (elapsed <= 22) {
            GameState.progress = 100;
        }
        else {
            GameState.progress = (30 - elapsed) * 100 / 8;
        }
        if (GameState.progress < 0) {
            GameState.progress = 0;
        }
    }
    
    public static int[] getPending() {
        return GameState.pendingEvent;
    }
    
    /**
     * Replaces any earlier pending event and restarts the timer at the current tick.
     */
    public static void setPending(final int id, final int kind) {
        GameState.pendingStartTime = GameScene.tick;
        (GameState.pendingEvent = new int[2])[0] = id;
        GameState.pendingEvent[1] = kind;
        GameState.progress = 0;
    }
    
    public static boolean isTimedOut() {
        // True once more than 30 ticks have passed since setPending, which is when the ramp has
        // reached 0.
        return GameScene.tick - GameState.pendingStartTime > 30;
    }
    
    public static void clearPending() {
        GameState.pendingEvent = null;
    }
}
