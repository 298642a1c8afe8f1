// Persistent progress: score, a table of 11-byte entries with their unlocked flags, statistics
// and a pending notice.
public final class MissionTable {

    public static int score = 0;

    public static int streak = 0;

    public static byte[] unlockedFlags = null;

    public static int[] stats = null;

    private static byte[] rows = null;

    private static int count = 0;

    public static int[] pending = null;

    public static int startTick = 0;

    public static int progress = 0;

    private static boolean dirty = false;

    private static int[][] ring = null;

    private static int[][] ringPos = null;

    /**
     * buf must hold 2 + count*11 bytes. The count is the sum of the two leading bytes, so 0..510
     * rows. Every entry starts unused.
     */
    public static void load(byte[] buf) {
        // buf[0] + buf[1]: number of rows
        // buf[2 ...]: rows of 11 bytes each
        count = (buf[0] & 0xFF) + (buf[1] & 0xFF);
        rows = new byte[count * 11]; // 11 bytes per row
        unlockedFlags = new byte[count];

        // two rings of {value, type} pairs; ringPos[n] holds {write position, read position}
        ring = new int[2][];
        ring[0] = new int[0x10];
        ring[1] = new int[0x28];
        ringPos = new int[2][2];

        System.arraycopy(buf, 2, rows, 0, count * 11);

        initStats();

        if (GameCanvas.hasRecord(14) == true)
            GameCanvas.syncRecord(false, 14);

        // Cleared last so that loading and the initial sync do not count as unsaved changes.
        dirty = false;
    }

    public static int getCount() {
        return count;
    }

    public static int checkActorEntry(Actor actor, int i, boolean apply) {
        return actor.x == 0 ? checkEntry(i, apply) : -1;
    }

    /**
     * Returns 1 when already used and -1 when rejected. Op 1 entries are left to compareEntry.
     * Success returns the ring write position, which is always even, so it never equals 1.
     */
    public static int checkEntry(int i, boolean apply) {
        int rc = -1;
        if ((!isValidIndex(i)) || (!apply))
            return -1;
        if (isUnlocked(i) == true)
            return 1;

        int op = getEntryOp(i);
        if (op == -1 || op == 1)
            return -1;

        if (apply)
            rc = useEntry(i);
        return rc;
    }

    public static int compareActorEntry(Actor actor, int i, int value) {
        return actor.x == 0 ? compareEntry(i, value) : -1;
    }

    /**
     * Handles every op except 0, which only checkEntry accepts. A compare code above 4 never
     * matches.
     */
    public static int compareEntry(int i, int value) {
        int rc = -1;
        if (!isValidIndex(i))
            return -1;
        if (isUnlocked(i) == true)
            return 1;

        int op = getEntryOp(i);
        if (op == -1 || op == 0)
            return -1;

        int target = getEntryTarget(i);
        int cmp = getEntryCompare(i);

        boolean match = false;

        // 0: '==', 1: '<', 2: '<=', 3: '>', 4: '>='
        if (0 == cmp)
            match = target == value;
        else if (1 == cmp)
            match = target < value;
        else if (2 == cmp)
            match = target <= value;
        else if (3 == cmp)
            match = target > value;
        else if (4 == cmp)
            match = target >= value;

        if (match == true)
            rc = useEntry(i);

        return rc;
    }

    /**
     * Slots are {value, type} pairs at even offsets. A type 1 value replaces its earlier queued
     * copy, so each stat is queued at most once. Returns the new write position.
     */
    private static int pushRing(int ringNo, int value, int type) {
        int[] q = ring[ringNo];
        if (type == 1) {
            int i = findRing(ringNo, 1, value);
            if (i != -1)
                shiftRing(ringNo, i);
        }
        q[ringPos[ringNo][0]] = value;
        q[ringPos[ringNo][0] + 1] = type;
        ringPos[ringNo][0] = (ringPos[ringNo][0] + 2) % q.length;
        if (ringPos[ringNo][0] == ringPos[ringNo][1])
            ringPos[ringNo][1] = (ringPos[ringNo][1] + 2) % q.length;
        return ringPos[ringNo][0];
    }

    private static int[] popRing(int ringNo, int type) {
        int i = findRing(ringNo, type, -1);
        int[] pair = new int[2];
        pair[0] = ring[ringNo][i];
        pair[1] = ring[ringNo][i + 1];
        shiftRing(ringNo, i);
        return pair;
    }

    /**
     * Removes the pair at i by moving each pair between the head and i one slot forward, then
     * advancing the head. The remaining order is kept; removing the head itself only advances it.
     */
    private static void shiftRing(int ringNo, int i) {
        int[] q = ring[ringNo];
        int head = ringPos[ringNo][1];
        int len = ring[ringNo].length;
        while (i != head) {
            int prev;
            if (i - 2 < 0)
                prev = len - 2;
            else
                prev = i - 2;
            q[i] = q[prev];
            q[i + 1] = q[prev + 1];
            i = prev;
        }
        ringPos[ringNo][1] = (ringPos[ringNo][1] + 2) % len;
    }

    /**
     * value -1 matches any value of the type, and type 2 returns the oldest pair whatever its
     * type. Returns -1 when the ring is empty or nothing matches.
     */
    private static int findRing(int ringNo, int type, int value) {
        int tail = ringPos[ringNo][0];
        int head = ringPos[ringNo][1];
        int len = ring[ringNo].length;

        if (tail == head)
            return -1;
        if (type == 2)
            return head;

        for (int i = head; i != tail;) {
            if (ring[ringNo][i + 1] == type) {
                if (value == -1)
                    return i;
                if (value != -1 && ring[ringNo][i] == value)
                    return i;
            }

            if (i + 2 >= len)
                i = i + 2 - len;
            else
                i += 2;
        }
        return -1;
    }

    private static boolean isNotInRing(int ringNo, int type) {
        return findRing(ringNo, type, -1) != -1 ? false : true;
    }

    /**
     * Refused while RaceScreen.stage is not -1, and -2 means already used. The entry is queued in
     * both rings, then marked used, and its points are added to score.
     */
    private static int useEntry(int i) {
        int pos = 0;
        if ((!isValidIndex(i)) || RaceScreen.stage != -1)
            return -1;

        if (isUnlocked(i) == true)
            return -2;

        pos = pushRing(0, i, 0);
        pushRing(1, i, 0);

        unlockedFlags[i] = 1;
        score += getEntryPoints(i); // score gains getEntryPoints(i)
        dirty = true;
        return pos;
    }

    public static int[] pollRing(int ringNo, int type) {
        // popRing is only reached once a match is known, because it indexes directly with
        // findRing's result.
        return isNotInRing(ringNo, type) != true ? popRing(ringNo, type) : null;
    }

    public static void flushDirty() {
        // Writes record 14 only when something changed since the last load or flush.
        if (dirty == true)
            GameCanvas.syncRecord(true, 14);
        dirty = false;
    }

    public static int getEntryCost(int i) {
        if (!isValidIndex(i))
            return -1;
        // Row layout: bytes 2-3 cost, 4-5 time, 6-7 points, 8-9 target, all unsigned big-endian.
        // Byte 10 packs op in the high nibble and compare in the low nibble. Bytes 0x01,0x2C read
        // as 300.
        int offs = i * 11 + 2;
        return ((rows[offs] & 0xFF) << 8) + (rows[offs + 1] & 0xFF);
    }

    public static int getEntryTime(int i) {
        if (!isValidIndex(i))
            return -1;
        int offs = i * 11 + 4;
        return ((rows[offs] & 0xFF) << 8) + (rows[offs + 1] & 0xFF);
    }

    public static int getEntryPoints(int i) {
        if (!isValidIndex(i))
            return -1;
        int offs = i * 11 + 6;
        return ((rows[offs] & 0xFF) << 8) + (rows[offs + 1] & 0xFF);
    }

    private static int getEntryTarget(int i) {
        if (!isValidIndex(i))
            return -1;
        int offs = i * 11 + 8;
        return ((rows[offs] & 0xFF) << 8) + (rows[offs + 1] & 0xFF);
    }

    private static int getEntryOp(int i) {
        if (!isValidIndex(i))
            return -1;
        return (rows[(i * 11) + 10] & 0xF0) >> 4;
    }

    private static int getEntryCompare(int i) {
        if (!isValidIndex(i))
            return -1;
        return rows[(i * 11) + 10] & 0xF;
    }

    public static boolean isUnlocked(int i) {
        return unlockedFlags[i] == 1 ? true : false;
    }

    private static boolean isValidIndex(int i) {
        return i < 0 || i >= count ? false : true;
    }

    /**
     * Thresholds step by 1000 up to 4000, then jump to 6000. A negative score gives -1.
     */
    public static int getTier() {
        if (score >= 6000)
            return 5;
        if (score >= 4000)
            return 4;
        if (score >= 3000)
            return 3;
        if (score >= 2000)
            return 2;
        if (score >= 1000)
            return 1;
        if (score >= 0)
            return 0;
        return -1;
    }

    private static void initStats() {
        stats = new int[16];
        for (int i = 0; i < stats.length; i++)
            stats[i] = isLowerBetter(i) ? 0x7FFF : 0;
    }

    private static boolean isLowerBetter(int stat) {
        if (stat == 14)
            return true;

        return false;
    }

    public static boolean setStat(int stat, int value) {
        if (RaceScreen.stage != -1)
            return false;
        int current = stats[stat];
        boolean scaledUnit = false;

        // stat 4 is kept in two units; stats[15] holds it scaled by 16/10
        if (stat == 4 && GameCanvas.options[4] == 1) {
            scaledUnit = true;
            current = stats[15];
        }

        // Stat 14 starts at 0x7FFF and accepts only lower values. All others start at 0 and
        // accept only higher ones.
        boolean improved = isLowerBetter(stat) ? value < current : value > current;

        if (improved == true) {
            if (stat == 4) {
                // Both slots hold the same quantity. Entering 100 in the base unit stores 100 and
                // 160, and entering 160 in the scaled unit stores the same pair.
                stats[4] = scaledUnit ? 10 * value / 16 : value;
                stats[15] = scaledUnit ? value : value * 16 / 10;
            } else
                stats[stat] = value;

            // Stats 1, 3, 6 and 10 are not queued for values of 0 or 1.
            if (value > 1 || stat != 1 && stat != 3 && stat != 6 && stat != 10)
                queueStat(stat);

            dirty = true;
        }

        return improved;

    }

    public static int getStat(int stat) {
        if (stat < 0 || stat >= stats.length)
            return -1;
        if (stat == 4 && GameCanvas.options[4] == 1)
            stat = 15;
        return stats[stat];

    }

    public static String getStatName(int stat) {
        if (stat < 0 || stat >= 16)
            return null;

        return GameCanvas.getText(0, 0xD3 + stat);
    }

    public static void addToStat(int which, int value) {
        stats[which] += value;
        if (which == 0) {
            // A positive run grows while which is 0, and a negative streak restarts at 1. Example:
            // 2 becomes 3, and -4 becomes 1.
            streak = streak >= 0 ? ++streak : 1;
            if (streak > 0)
                setStat(1, streak);
        } else if (which == 2) {
            // Mirrors the branch above, recording the run's magnitude in stat 3.
            streak = streak <= 0 ? --streak : -1;
            if (streak < 0)
                setStat(3, -streak);
        }

        if (value > 0) {
            dirty = true;
            queueStat(which);
        }
    }

    private static int queueStat(int stat) {
        int writePos = pushRing(0, stat, 1);
        pushRing(1, stat, 1);
        return writePos;
    }

    public static boolean hasPending() {
        return pending != null ? true : false;
    }

    public static void updateProgress() {
        // ticks since startPending: rise over 8 ticks, hold until 28, fall until 36
        int tick = RaceScreen.frameCounter - startTick;
        // Example: tick 4 gives 50, tick 20 gives 100 and tick 32 gives 50. Past tick 36 the
        // result is clamped to 0.
        if (tick <= 0x08)
            progress = tick * 100 / 8;
        else {
            if (tick <= 0x1C)
                progress = 100;
            else
                progress = (0x24 - tick) * 100 / 8;
        }

        if (progress < 0)
            progress = 0;
    }

    public static int[] getPending() {
        return pending;
    }

    public static void startPending(int index, int duration) {
        startTick = RaceScreen.frameCounter;
        pending = new int[2];
        pending[0] = index;
        pending[1] = duration;
        progress = 0;
    }

    public static boolean isPendingExpired() {
        // Uses the same 36-tick schedule as updateProgress.
        return RaceScreen.frameCounter - startTick > 0x24 ? true : false;
    }

    public static void clearPending() {
        pending = null;
    }

}
