/**
 * Fixed-size table of key press records, four ints per record in one array. A press appends a
 * record, and a release marks the first matching pressed record as released. Each frame,
 * cleanExpired ages every record and removes those released more than ten frames ago. getActiveKey
 * reports the key of the most recently added record that is still held.
 */
public final class KeyEventTable
{
    /**
     * 256 ints give room for 64 records.
     */
    private static final int MAX_COUNT  = 256,
                             MAX_CYCLES = 10;

    // Each entry uses 4 ints: key id, pressed cycles, cycles after release, state
    // (state 0 = expired, 1 = pressed, 2 = released)
    private static int[] table;

    private static int count;

    public static void reset() {
        table = new int[MAX_COUNT];
        count = 0;
    }

    public static void addEntry(int id) {
        setField(count, 0, id);
        setField(count, 1, 0);
        setField(count, 2, 0);
        setField(count, 3, 1);

        count++;
    }

    /**
     * Only the oldest still-pressed record with this id is released, so two presses of one key
     * need two releases.
     */
    public static void completeEntry(int id) {
        for (int i = 0; i < count; i++) {
            if ((getField(i, 0) == id) && (getField(i, 3) == 1)) {
                setField(i, 3, 2);
                return;
            }
        }
    }

    public static void cleanExpired() {
        if (ageEntries()) {
            compact();
        }
    }

    public static void finishPending() {
        for (int i = 0; i < count; i++) {
            if (getField(i, 3) == 1) {
                setField(i, 3, 2);
            }
        }
    }

    /**
     * Returns the id of the last record still pressed, or 0 when none is.
     */
    public static final int getActiveKey() {
        int key = 0;

        for (int i = 0; i < count; i++) {
            if (getField(i, 3) == 1) {
                key = getField(i, 0);
            }
        }

        return key;
    }

    private static int getField(int i, int idx) {
        return table[(i << 2) + idx];
    }

    private static void setField(int i, int idx, int v) {
        table[(i << 2) + idx] = v;
    }

    private static void incrementField(int i, int idx) {
        table[(i << 2) + idx]++;
    }

    /**
     * Example: a record released at one frame reaches a release count of 11 on the eleventh aging
     * and is marked expired. Returns whether any record expired.
     */
    private static boolean ageEntries() {
        boolean clean = false;

        for (int i = 0; i < count; i++) {
            if (getField(i, 3) == 1) {
                incrementField(i, 1);
            } else {
                incrementField(i, 2);

                if (getField(i, 2) > MAX_CYCLES) {
                    setField(i, 3, 0);
                    clean = true;
                }
            }
        }

        return clean;
    }

    /**
     * Slides the surviving records down in their original order and shrinks count, so the index of
     * each later record changes.
     */
    private static void compact() {
        int remaining = 0;

        for (int i = 0; i < count; i++) {
            if (getField(i, 3) != 0) {
                if (i != remaining) {
                    BitUtil.arraycopy(table, i << 2, table, remaining << 2, 4);
                }

                remaining++;
            }
        }

        count = remaining;
    }
}
