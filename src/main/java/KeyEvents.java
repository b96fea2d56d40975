/**
 * Thin layer that translates platform key codes into action ids through KeyMap and passes them to
 * KeyEventTable. Canvas callbacks call onKeyDown and onKeyUp, and the frame loop calls
 * flushEvents.
 */
public final class KeyEvents
{
    public static void resetEvents() {
        KeyEventTable.reset();
    }

    public static void onKeyDown(int code) {
        KeyEventTable.addEntry(mapKey(code));
    }

    public static void flushEvents() {
        KeyEventTable.cleanExpired();
    }

    public static void onKeyUp(int code) {
        KeyEventTable.completeEntry(mapKey(code));
    }

    public static void completeEvents() {
        KeyEventTable.finishPending();
    }

    /**
     * Returns the first matching action masked to 0..255, or 0 when the code is not listed.
     */
    private static int mapKey(int code) {
        for (int i = 0; i < KeyMap.codes.length; i++) {
            if (KeyMap.codes[i] == code) {
                return KeyMap.actions[i] &0xff;
            }
        }

        return 0;
    }

    public static final int getActiveKey() {
        return KeyEventTable.getActiveKey();
    }
}
