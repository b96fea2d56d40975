import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** GsMainApp run by MicroEmulator with no window, as the emulator loads it from the MIDlet's classes. */
final class Phone
{
    /**
     * The negative codes are the phone's raw key codes. STAR, POUND and KEY5 are the character
     * codes of '*', '#' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
                     STAR = 42, POUND = 35, KEY5 = 53;

    final MIDletAccess access;

    private Object canvas;

    /**
     * Game classes are looked up by name through the MIDlet's own loader. The same class name
     * loaded elsewhere would be a separate class with separate statics.
     */
    private final ClassLoader game;

    private Phone(MIDlet midlet) {
        access = MIDletBridge.getMIDletAccess(midlet);
        game = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet with a new memory record store, or the file one with "--rms", "file". */
    static Phone start(String... emulatorArgs) {
        // The list is copied because the fixed-size list from Arrays.asList cannot take the
        // MIDlet's class name at its end.
        List<String> args = new ArrayList<>(Arrays.asList(emulatorArgs));
        args.add("GsMainApp");
        Headless.main(args.toArray(new String[0]));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("GsMainApp", midlet.getClass().getName());
        Phone phone = new Phone(midlet);
        // The canvas is taken only once a screen is loaded and painted, and press sends every key
        // to it.
        phone.waitFor("the intro", () -> phone.screen() != null);
        phone.canvas = phone.access.getDisplayAccess().getCurrent();
        return phone;
    }

    /** Starts the MIDlet with a JAD that holds this WAP-LINK property. */
    static Phone startWithLink(String link) throws Exception {
        File jad = File.createTempFile("picross", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Picross,,GsMainApp\nMIDlet-Name: Picross\nMIDlet-Vendor: Picross\n"
                    + "MIDlet-Version: 1.0\nWAP-LINK: " + link + "\n");
        }
        return start("--propertiesjad", jad.getPath());
    }

    /** First run: English, sound on, the title page, then the main menu. */
    static Phone startToMenu() {
        return start().toMenu();
    }

    /**
     * Each key waits for the next screen id first, so no press reaches the screen before it.
     */
    Phone toMenu() {
        waitForScreen(1);
        press(FIRE);
        waitForScreen(2);
        press(FIRE);
        waitForScreen(4);
        press(KEY5);
        waitForScreen(5);
        return this;
    }

    /** From the main menu: play, the set at this place in play order, the puzzle under the map's cursor. */
    Object openPuzzle(int setOrder) {
        // Play opens screen 6, and each RIGHT steps one set on in play order. 13 is the set's map
        // and 64 the puzzle.
        press(FIRE);
        waitForScreen(6);
        for (int i = 0; i < setOrder; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitForScreen(13);
        press(FIRE);
        waitForScreen(64);
        return screen();
    }

    int state(Object puzzle) {
        return (Integer) get(puzzle, "state");
    }

    /**
     * The cursor is read again after every press. Row and col must lie in the grid, or the loop
     * never ends.
     */
    void moveTo(Object puzzle, int row, int col) {
        while ((Integer) get(puzzle, "cursorRow") != row) {
            press((Integer) get(puzzle, "cursorRow") < row ? DOWN : UP);
        }
        while ((Integer) get(puzzle, "cursorCol") != col) {
            press((Integer) get(puzzle, "cursorCol") < col ? RIGHT : LEFT);
        }
    }

    /** Presses a key on a cell, then waits for its fill, cross or penalty to end. */
    void mark(Object puzzle, int row, int col, int code) {
        moveTo(puzzle, row, col);
        press(code);
        // States 1 to 4 mean the mark is still running; 0 or anything above 4 ends the wait.
        waitFor("the mark", () -> state(puzzle) == 0 || state(puzzle) > 4);
    }

    /** Fills every cell of the solution with the fire key. */
    void solve(Object puzzle) {
        byte[][] solution = (byte[][]) get(puzzle, "solution");
        for (int row = 0; row < solution.length; row++) {
            // The solution is square, so its row count also bounds the columns.
            for (int col = 0; col < solution.length; col++) {
                if (solution[row][col] == 1) {
                    mark(puzzle, row, col, FIRE);
                }
            }
        }
    }

    /** Stores a time for each puzzle of a set (by set id), as solving them does. */
    void complete(int set, int places) {
        for (int place = 0; place < places; place++) {
            // Puzzle ids run 15 to a set, so set 2, place 3 is id 33. Each gets a time of 100.
            call("GameCommon", "setBestTime", set * 15 + place, 100);
        }
    }

    int setting(int index) {
        return (Byte) call("GameCommon", "getSetting", index);
    }

    /** Hands the phone's key code to the game's canvas, holds it until a frame has read it, then lets go. */
    void press(int code) {
        invoke(canvas, "keyPressed", code);
        // getActiveKey gives 0 once a frame has taken the press, and only then is the key
        // released.
        waitFor("key " + code + " to be read", () -> ((Integer) call("KeyEvents", "getActiveKey")) == 0);
        invoke(canvas, "keyReleased", code);
        int action = (Integer) call("KeyEvents", "mapKey", code);
        waitFor("the frame that read key " + code + " to end", () -> {
            // The table holds four ints a row, the action first and a counter third. The last row
            // for this action decides, and an action with no row ends the wait at once.
            int[] table = (int[]) get("KeyEventTable", "table");
            for (int i = (Integer) get("KeyEventTable", "count") - 1; i >= 0; i--) {
                if (table[i << 2] == action) {
                    return table[(i << 2) + 2] > 0;
                }
            }
            return true;
        });
    }

    void press(int... codes) {
        for (int code : codes) {
            press(code);
        }
    }

    /** The screen ScreenManager runs, once loaded and painted. */
    Object screen() {
        // State 2 is a loaded and painted screen; any other state gives null.
        return (Integer) get("ScreenManager", "state") == 2 ? get("ScreenManager", "current") : null;
    }

    /** The id ScreenManager.switchTo took: GameScreen states, 64 for NonogramScreen. */
    int screenId() {
        Object s = screen();
        // NonogramScreen has no stateId, so it gets 64. The id is -1 while no screen is ready.
        return s == null ? -1 : s.getClass().getName().equals("NonogramScreen") ? 64 : (Integer) get(s, "stateId");
    }

    void waitForScreen(int id) {
        waitFor("screen " + id, () -> screenId() == id);
    }

    boolean running() {
        return (Boolean) get("GameCanvas", "running");
    }

    /** Ends the game's loop and waits for its thread to destroy the MIDlet. */
    void stop() {
        call("GameCanvas", "stop");
        waitFor("the game's thread to end", () -> !((Thread) get(canvas, "thread")).isAlive());
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Every wait has its own 30-second limit, polled every 5 ms. fail throws, which ends the
        // loop.
        long end = System.currentTimeMillis() + 30000;

        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Calls a static method of one of the game's classes. */
    Object call(String className, String method, Object... args) {
        return invoke(type(className), method, args);
    }

    /** Calls a method of a game object, or a static one when target is a Class. */
    Object invoke(Object target, String method, Object... args) {
        // The first method with this name and argument count is taken, searching from the class up
        // through its superclasses, so overloads with equal counts are not told apart. Errors
        // thrown inside come back wrapped in IllegalStateException.
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(method, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** Reads a field of a game object, or a static one of a class given by name. */
    Object get(Object target, String name) {
        try {
            // A String names a class, so the field is read as a static one.
            return field(target, name).get(target instanceof String ? null : target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(Object target, String name) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    private Class<?> type(Object target) {
        try {
            // The class is initialized on load, so its static initializers have run before a
            // static is read.
            return target instanceof String ? Class.forName((String) target, true, game)
                   : target instanceof Class ? (Class<?>) target : target.getClass();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
