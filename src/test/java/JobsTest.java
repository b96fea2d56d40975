/*
 * Plays the game's jobs end to end through Phone. Each test starts the MIDlet in a headless
 * MicroEmulator, drives it with phone key codes or direct calls into game classes, and checks
 * screen ids, settings and fields read by reflection. Screens load in the game's own thread, so
 * every key that changes screen is followed by waitForScreen, which polls until ScreenManager has
 * loaded and painted the new one. The phone field holds the one running MIDlet of a test, and the
 * @After method stops it so the next test starts a new one. Most tests begin at the main menu,
 * which startToMenu reaches with English and sound on.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

import static org.junit.Assert.*;

/** One test a job of ../shared/jobs.md, played with the phone's keys. */
public class JobsTest
{
    /**
     * Null until a test starts the emulator; the link test stops its first run and puts a second
     * one here.
     */
    private Phone phone;

    @After
    public void stop() {
        // A test that throws before Phone.start returns leaves the field null, and there is
        // nothing to stop.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsIntroThenFirstRunChoicesThenMenu() {
        phone = Phone.start();
        // Phone.start already waited for a first screen to exist; screen 0 is the intro, and
        // toMenu waits for it to give way to the language choice, screen 1.
        phone.waitForScreen(0);
        phone.toMenu();
    }

    @Test
    public void languageChoiceLoadsThatTextTable() {
        phone = Phone.start();
        phone.waitForScreen(1);
        // The language cursor starts on the first entry, so two DOWN presses and FIRE pick
        // language 2, which setting 1 then holds.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(2);
        assertEquals(2, phone.setting(1));
        assertTextTable(2);

        // FIRE takes the first sound option, KEY5 leaves the title page, and DOWN then FIRE on the
        // main menu opens the options, screen 9.
        phone.press(Phone.FIRE);
        phone.waitForScreen(4);
        phone.press(Phone.KEY5);
        phone.waitForScreen(5);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(9);
        // In options the second row is the language: RIGHT steps it from 2 to 3 and the new text
        // table is loaded at once.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(3, phone.setting(1));
        assertTextTable(3);
        // Four LEFT presses from 3 end on 0, not on 5, so stepping down stops at the first
        // language instead of wrapping round.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, phone.setting(1));
        assertTextTable(0);
    }

    /**
     * Compares the glyph data the game holds with entry 143 + language after its header: the
     * two-byte count, which ResourcesTest expects to be 90, and 90 two-byte values, so for
     * language 3 that is entry 146 from byte 182 to its end.
     */
    private void assertTextTable(int language) {
        byte[] entry = (byte[]) phone.call("ResourceLoader", "getEntryData", 143 + language);
        byte[] glyphs = (byte[]) phone.get("GameCommon", "glyphData");
        assertArrayEquals(Arrays.copyOfRange(entry, 2 + 90 * 2, entry.length), glyphs);
    }

    @Test
    public void soundChoiceOptionsTurnMusicOnAndOff() {
        phone = Phone.start();
        phone.waitForScreen(1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(2);
        // DOWN then FIRE takes the second sound option, stored as setting 2 = 1, and the music
        // player is disabled before the title page shows.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(4);
        assertEquals(1, phone.setting(2));
        assertFalse((Boolean) phone.get("MusicPlayer", "enabled"));
        phone.press(Phone.KEY5);
        phone.waitForScreen(5);
        // With sound off the main menu starts no tune, so the current track stays at -1.
        assertEquals(-1, phone.get("MusicPlayer", "currentTrack"));

        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(9);
        // The options open on the sound row: LEFT turns sound on (0), enables the player and
        // starts track 5 at once; RIGHT turns it off again.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.setting(2));
        assertTrue((Boolean) phone.get("MusicPlayer", "enabled"));
        assertEquals(5, phone.get("MusicPlayer", "currentTrack"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.setting(2));
        assertFalse((Boolean) phone.get("MusicPlayer", "enabled"));
    }

    @Test
    public void mainMenuMovesInTwoColumnsAndOpensTheSelectedItem() {
        phone = Phone.startToMenu();
        Object menu = phone.screen();
        // Five menu entries without a WAP link; the link test expects six, and track 0 plays on
        // the menu.
        assertEquals(5, phone.get(menu, "levelCount"));
        assertEquals(0, phone.get("MusicPlayer", "currentTrack"));
        // The menu is laid out two to a row, index = row * 2 + column: RIGHT from 0 gives 1 and
        // DOWN adds 2, giving 3; a further DOWN would reach 5, past the last index 4, so the
        // cursor stays. LEFT then UP undo both steps.
        phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(3, phone.get(menu, "levelSelectionIndex"));
        phone.press(Phone.DOWN);
        assertEquals(3, phone.get(menu, "levelSelectionIndex"));
        phone.press(Phone.LEFT, Phone.UP);
        assertEquals(0, phone.get(menu, "levelSelectionIndex"));
        // RIGHT then FIRE opens entry 1, the records (screen 8); leaving the menu must release
        // player slot 0, which holds the menu tune.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(8);
        Object[] players = (Object[]) phone.get(phone.get("GameCanvas", "music"), "players");
        assertNull("choosing an item leaves the menu music", players[0]);
    }

    @Test
    public void setOpensOnlyWhenThePreviousOneIsSolved() {
        phone = Phone.startToMenu();
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        // RIGHT picks the second set in play order; with nothing of the first set solved FIRE is
        // ignored and the set list stays up.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("locked", 6, phone.screenId());
        // Storing a best time for all 15 places of set 0, puzzle ids 0 to 14, unlocks the next
        // set, so the same FIRE now opens its map.
        phone.complete(0, 15);
        phone.press(Phone.FIRE);
        phone.waitForScreen(13);
        // getChoice(0) reports set id 5 for the second place in play order.
        assertEquals(5, phone.call("GameCommon", "getChoice", 0));
        // RIGHT_SOFT steps back one screen at a time: map, set list, main menu.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(6);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void mapCursorReachesTheSolvedPuzzlesAndTheNext() {
        phone = Phone.startToMenu();
        // With places 0 to 2 of set 0 solved, its map opens with the cursor on place 3, the first
        // unsolved one.
        phone.complete(0, 3);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        phone.press(Phone.FIRE);
        phone.waitForScreen(13);
        Object map = phone.screen();
        assertEquals(3, phone.get(map, "cursorIndex"));
        // The cursor does not pass the first unsolved place: RIGHT and DOWN leave it on 3, while
        // LEFT then UP end on 2.
        phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(3, phone.get(map, "cursorIndex"));
        phone.press(Phone.LEFT, Phone.UP);
        assertEquals(2, phone.get(map, "cursorIndex"));
        // FIRE opens place 2, an already solved one, and getChoice(1) holds that place.
        phone.press(Phone.FIRE);
        phone.waitForScreen(64);
        assertEquals(2, phone.call("GameCommon", "getChoice", 1));
    }

    @Test
    public void playFillsCrossesAndPenalisesWrongFills() {
        phone = Phone.startToMenu();
        Object puzzle = phone.openPuzzle(0);
        // With no best time stored, the first puzzle opens on its help page (state 8); LEFT_SOFT
        // closes it into play, state 0.
        assertEquals("help page before the first puzzle", 8, phone.state(puzzle));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.state(puzzle));

        // Both arrays are the puzzle's own objects, so the asserts below see marks as the game
        // writes them; the first puzzle is 5 by 5.
        byte[][] solution = (byte[][]) phone.get(puzzle, "solution");
        byte[][] marks = (byte[][]) phone.get(puzzle, "marks");
        List<int[]> filled = new ArrayList<>(), empty = new ArrayList<>();
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                (solution[row][col] == 1 ? filled : empty).add(new int[] { row, col });
            }
        }
        // right is a filled cell, wrong and other are two different empty ones.
        int[] right = filled.get(0), wrong = empty.get(0), other = empty.get(1);
        // Fire on a filled cell fills it, mark 1.
        phone.mark(puzzle, right[0], right[1], Phone.FIRE);
        assertEquals(1, marks[right[0]][right[1]]);

        int before = (Integer) phone.get(puzzle, "elapsed");
        // Fire on an empty cell crosses it (mark 2) and adds 120 seconds to the clock; the delta
        // of 2 allows for seconds ticking while mark waits.
        phone.mark(puzzle, wrong[0], wrong[1], Phone.FIRE);
        assertEquals(2, marks[wrong[0]][wrong[1]]);
        assertEquals(120, (Integer) phone.get(puzzle, "elapsed") - before, 2);

        // STAR crosses a cell and POUND clears it back to 0.
        phone.mark(puzzle, other[0], other[1], Phone.STAR);
        assertEquals(2, marks[other[0]][other[1]]);
        phone.mark(puzzle, other[0], other[1], Phone.POUND);
        assertEquals(0, marks[other[0]][other[1]]);

        // From the bottom-right corner DOWN and RIGHT do nothing: the cursor stops at row and
        // column 4 instead of wrapping.
        phone.moveTo(puzzle, 4, 4);
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(4, phone.get(puzzle, "cursorRow"));
        assertEquals(4, phone.get(puzzle, "cursorCol"));

        // Waits for elapsed to rise by itself, so the clock runs during play.
        int running = (Integer) phone.get(puzzle, "elapsed");
        phone.waitFor("the clock", () -> (Integer) phone.get(puzzle, "elapsed") > running);
    }

    @Test
    public void pauseDialogContinuesTogglesSoundShowsHelpAndQuits() {
        phone = Phone.startToMenu();
        // One stored time makes the first puzzle open straight into play, so LEFT_SOFT opens the
        // pause dialog rather than leaving a help page.
        phone.complete(0, 1);
        Object puzzle = phone.openPuzzle(0);
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("NonogramScreen", "dialogOpen"));
        // Dialog rows from 0 are continue, sound, help and quit. DOWN then FIRE on the sound row
        // sets setting 2 to 1; FIRE again sets it back to 0.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.setting(2));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.setting(2));
        // Row 2 opens help, whose tab is the static GameScreen.scrollIndex; RIGHT moves it to 1,
        // and RIGHT_SOFT closes help with the dialog still on row 2.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue((Boolean) phone.get("NonogramScreen", "helpOpen"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("GameScreen", "scrollIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("NonogramScreen", "helpOpen"));
        // UP twice from row 2 reaches row 0; FIRE there closes the dialog and play goes on in
        // state 0.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertFalse((Boolean) phone.get("NonogramScreen", "dialogOpen"));
        assertEquals(0, phone.state(puzzle));

        // The reopened dialog starts on row 0, so three DOWN presses reach quit, which returns to
        // the main menu.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(5);
    }

    @Test
    public void solvingStoresTimeAndScoreThenFinishesSetsAndTheGame() {
        phone = Phone.startToMenu();
        Object puzzle = phone.openPuzzle(0);
        // LEFT_SOFT closes the help page; solve then fills every filled cell and the puzzle
        // reaches state 10.
        phone.press(Phone.LEFT_SOFT);
        phone.solve(puzzle);
        assertEquals(10, phone.state(puzzle));
        int elapsed = (Integer) phone.get(puzzle, "elapsed");
        showResults(puzzle);
        phone.waitForScreen(13);
        // The clock value at solving becomes the best time for puzzle id 0.
        assertEquals(elapsed, phone.call("GameCommon", "getBestTime", 0));
        // The score is the size bonus plus the seconds left of 1800: for this 5 by 5 puzzle
        // elapsed 40 gives 250 + 1760 = 2010.
        assertEquals(250 + 1800 - elapsed, phone.call("GameCommon", "getScore", 0));

        // Places 0 to 13 of set 0 now hold times, leaving only place 14; RIGHT_SOFT leaves the map
        // and FIRE reopens the first set.
        phone.complete(0, 14);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(6);
        phone.press(Phone.FIRE);
        phone.waitForScreen(13);
        // The map cursor starts on place 14, the only unsolved one; LEFT moves to the solved place
        // 13, and solving it again must not finish the set.
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitForScreen(64);
        puzzle = phone.screen();
        phone.solve(puzzle);
        showResults(puzzle);
        phone.waitFor("the map: a solved puzzle played again leaves the set unfinished", () -> phone.screenId() == 13);
        // RIGHT returns to place 14: solving it completes set 0, so the results lead to its story
        // page (state 6) and setting 3 becomes 1.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(64);
        puzzle = phone.screen();
        phone.solve(puzzle);
        showResults(puzzle);
        assertEquals("the set's story page", 6, phone.state(puzzle));
        assertEquals(1, phone.setting(3));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(6);

        // Every set gets all 15 times except set 3, which lacks place 14, so puzzle id 3 * 15 + 14
        // = 59 is the only unsolved one.
        for (int set = 0; set < 6; set++) {
            phone.complete(set, set == 3 ? 14 : 15);
        }
        // Play-order place 5 holds set 3, whose map opens on its unsolved place, level 59.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(13);
        phone.press(Phone.FIRE);
        phone.waitForScreen(64);
        puzzle = phone.screen();
        assertEquals(59, phone.get(puzzle, "level"));
        // The last puzzle is 15 by 15, 225 cells. The cell kept in last is the first filled one;
        // every other filled cell is marked straight into the array, so one fire on that cell
        // solves the puzzle without pressing keys for the rest.
        byte[][] solution = (byte[][]) phone.get(puzzle, "solution");
        byte[][] marks = (byte[][]) phone.get(puzzle, "marks");
        int last = -1;
        for (int cell = 0; cell < 225; cell++) {
            if (solution[cell / 15][cell % 15] == 1) {
                if (last < 0) {
                    last = cell;
                } else {
                    marks[cell / 15][cell % 15] = 1;
                }
            }
        }
        phone.set(puzzle, "elapsed", 60);
        phone.mark(puzzle, last / 15, last % 15, Phone.FIRE);
        showResults(puzzle);
        // Solving the game's last puzzle leads past the results to the ending, state 7, with track
        // 8; LEFT_SOFT returns to the main menu.
        assertEquals("the ending", 7, phone.state(puzzle));
        assertEquals(8, phone.get("MusicPlayer", "currentTrack"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(5);
    }

    /**
     * FIRE during the results' phase 1 ends the bonus count at once, and LEFT_SOFT then leaves the
     * results.
     */
    private void showResults(Object puzzle) {
        phone.waitFor("the results", () -> (Integer) phone.get(puzzle, "phase") == 1);
        phone.press(Phone.FIRE);
        assertTrue("fire ends the count", (Boolean) phone.get(puzzle, "bonusDone"));
        phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void recordsShowOneTabASetAndScroll() {
        phone = Phone.startToMenu();
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(8);
        // The records scroll only once their rows are laid out and scrollMax is above 0; one DOWN
        // moves scrollPos by 14.
        phone.waitFor("the rows", () -> (Integer) phone.get("GameScreen", "scrollMax") > 0);
        phone.press(Phone.DOWN);
        assertEquals(14, phone.get("GameScreen", "scrollPos"));
        // Six RIGHT presses from tab 0 stop at tab 5, one tab for each of the six sets, and
        // changing tab resets the scroll to 0.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, phone.get("GameScreen", "scrollIndex"));
        assertEquals(0, phone.get("GameScreen", "scrollPos"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void helpShowsSixTabsAndScrolls() {
        // Collects every emulator log message while the help tabs are painted; the assert fails if
        // any of them mentions drawRegion. The appender is removed before the asserts run.
        StringBuffer log = new StringBuffer();
        LoggerAppender appender = event -> log.append(event.getMessage());
        Logger.addAppender(appender);
        phone = Phone.startToMenu();
        // Menu entry 3, second row, right column, opens help, screen 10; RIGHT four times then
        // LEFT ends on tab 3, long enough to scroll.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        phone.waitForScreen(10);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        Logger.removeAppender(appender);
        assertFalse("the picture bands are drawn", log.toString().contains("drawRegion"));
        assertEquals(3, phone.get("GameScreen", "scrollIndex"));
        phone.waitFor("a long tab", () -> (Integer) phone.get("GameScreen", "scrollMax") > 0);
        phone.press(Phone.DOWN);
        assertEquals(14, phone.get("GameScreen", "scrollPos"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void optionsOpenAThemeForEachFinishedSetAboutAndCredits() {
        phone = Phone.startToMenu();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(9);
        // The third options row is the theme; with no finished set RIGHT leaves setting 3 at 0.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(0, phone.setting(3));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);

        // With set 0 finished, two RIGHT presses stop at 1.
        phone.complete(0, 15);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(9);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, phone.setting(3));
        // The fourth row opens screen 14 and RIGHT_SOFT returns to options; four DOWN presses and
        // FIRE there open screen 15.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(14);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(9);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(15);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(9);
    }

    @Test
    public void quitAsksThenEndsTheMidlet() {
        phone = Phone.startToMenu();
        // Without a WAP link menu entry 4 asks on screen 11: FIRE on the first choice returns to
        // the menu, while UP then FIRE ends the game loop.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(11);
        phone.press(Phone.FIRE);
        phone.waitForScreen(5);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(11);
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor("the end", () -> !phone.running());
    }

    @Test
    public void linkPageOpensTheJadsHostOrReturns() throws Exception {
        List<String> messages = new ArrayList<>();
        // The request to open the link is looked for among these message texts.
        Message.addListener((level, title, text, error) -> messages.add(text));
        phone = Phone.startWithLink("localhost").toMenu();
        assertEquals(6, phone.get(phone.screen(), "levelCount"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(7);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(5);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(7);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the end", () -> !phone.running());
        phone.waitFor("the request", () -> messages.toString().contains("http://localhost"));
        // The first MIDlet has ended; stop waits for its thread before the second start.
        phone.stop();

        // WAP-LINK NO sets linkMode 1, and LEFT_SOFT on that page goes back to the menu instead.
        phone = Phone.startWithLink("NO").toMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(7);
        assertEquals(1, phone.get(phone.screen(), "linkMode"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForScreen(5);
    }

    @Test
    public void savedDataKeepsLanguageSoundAndTimesAcrossRuns() {
        // The file record store lives under .microemulator in the home directory; deleting it
        // makes the first run start with no saved data.
        File store = new File(System.getProperty("user.home"), ".microemulator");
        deleteTree(store);
        phone = Phone.start("--rms", "file");
        phone.waitForScreen(1);
        // Language 3 and sound off are chosen on the two choice screens, and best time 77 for
        // puzzle 0 is stored directly between them.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(2);
        phone.call("GameCommon", "setBestTime", 0, 77);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(4);
        phone.stop();

        // On the second run the saved language skips screen 1, the game opens on screen 2, and
        // both settings and the time are read back.
        phone = Phone.start("--rms", "file");
        phone.waitForScreen(2);
        assertEquals(3, phone.setting(1));
        assertEquals(1, phone.setting(2));
        assertEquals(77, phone.call("GameCommon", "getBestTime", 0));
    }

    /**
     * Removes children first because File.delete fails on a directory that still holds files;
     * listFiles gives null for a plain file or a missing path, which ends the recursion, and
     * delete's result is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void hidingTheGameOpensThePauseDialogAndStopsTheMusic() throws Exception {
        phone = Phone.startToMenu();
        // Slot 0 of the music player's array holds the menu tune, playing on the main menu.
        Object[] players = (Object[]) phone.get(phone.get("GameCanvas", "music"), "players");
        assertEquals("the menu tune plays", Player.STARTED, ((Player) players[0]).getState());
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the game's canvas, which must stop every player; the
        // canvas is shown again afterwards.
        display.setCurrent(new Form("call"));
        phone.waitFor("the music to stop", () -> Arrays.stream(players)
                .noneMatch(player -> player != null && ((Player) player).getState() == Player.STARTED));
        display.setCurrent(canvas);

        phone.complete(0, 1);
        Object puzzle = phone.openPuzzle(0);
        // Pausing the MIDlet opens the puzzle's pause dialog; after startApp, FIRE on its first
        // row, continue, closes it and play resumes in state 0.
        phone.access.pauseApp();
        phone.waitFor("the pause dialog", () -> (Boolean) phone.get("NonogramScreen", "dialogOpen"));
        Thread.sleep(2000);
        phone.access.startApp();
        phone.press(Phone.FIRE);
        assertFalse("the game goes on", (Boolean) phone.get("NonogramScreen", "dialogOpen"));
        assertEquals(0, phone.state(puzzle));
    }
}
