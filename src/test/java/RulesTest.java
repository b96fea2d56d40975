/*
 * Checks the rules under the jobs one at a time. Puzzle tests start at the menu, store one best
 * time and open the next puzzle straight into play, then set fields or call the puzzle's methods
 * by reflection through Phone. The key table, BitStream and PackedImage tests call the game's
 * classes directly; only the PackedImage test also starts a phone, which @After stops.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: clues, solving, penalties, the clock, records and unlocks, keys, bits and images. */
public class RulesTest
{
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * With puzzle 0 of set 0 solved, the map opens on place 1 and that puzzle starts in play, so
     * tests can mark cells at once.
     */
    private Object puzzle() {
        phone = Phone.startToMenu();
        phone.complete(0, 1);
        return phone.openPuzzle(0);
    }

    @Test
    public void cluesAreTheRunsOfFilledCellsOfEachRowAndColumn() {
        Object puzzle = puzzle();
        byte[][] grid = { { 1, 1, 0, 1, 0 }, { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 }, { 1, 0, 1, 0, 1 }, { 0, 0, 1, 1, 0 } };
        // The grid replaces the puzzle's solution and both clue arrays are rebuilt from it: row 0,
        // 1 1 0 1 0, gives runs 2 and 1; column 0, 1 0 1 1 0, gives 1 and 2; the empty row gives a
        // count of 0.
        phone.set(puzzle, "solution", grid);
        phone.invoke(puzzle, "computeRowClues");
        phone.invoke(puzzle, "computeColClues");
        assertRuns(new int[][] { { 2, 1 }, {}, { 5 }, { 1, 1, 1 }, { 2 } }, puzzle, "rowRunCounts", "rowRuns");
        assertRuns(new int[][] { { 1, 2 }, { 1, 1 }, { 3 }, { 1, 1, 1 }, { 2 } }, puzzle, "colRunCounts", "colRuns");
    }

    /**
     * counts holds one byte per line, the number of runs, and runs holds those runs in order.
     */
    private void assertRuns(int[][] expected, Object puzzle, String counts, String runs) {
        for (int line = 0; line < expected.length; line++) {
            assertEquals(expected[line].length, ((byte[]) phone.get(puzzle, counts))[line]);
            for (int k = 0; k < expected[line].length; k++) {
                assertEquals(expected[line][k], ((byte[][]) phone.get(puzzle, runs))[line][k]);
            }
        }
    }

    @Test
    public void solvedWhenEveryFilledCellIsFilledWhateverTheCrosses() {
        Object puzzle = puzzle();
        byte[][] solution = (byte[][]) phone.get(puzzle, "solution");
        byte[][] marks = (byte[][]) phone.get(puzzle, "marks");
        int missing = -1;
        // Every filled cell is filled and every empty one crossed, then the last filled cell found
        // is crossed instead, so exactly one filled cell is wrong.
        for (int cell = 0; cell < 25; cell++) {
            int row = cell / 5, col = cell % 5;
            marks[row][col] = (byte) (solution[row][col] == 1 ? 1 : 2);
            if (solution[row][col] == 1) {
                missing = cell;
            }
        }
        marks[missing / 5][missing % 5] = 2;
        assertFalse((Boolean) phone.invoke(puzzle, "isSolved"));
        // Only that cell's row and column stay unfinished; the next row, wrapping to 0 after 4,
        // counts as full whatever crosses it holds.
        assertFalse("its clue stays", (Boolean) phone.invoke(puzzle, "isRowFull", missing / 5));
        assertFalse((Boolean) phone.invoke(puzzle, "isColFull", missing % 5));
        assertTrue("a finished row loses its clue", (Boolean) phone.invoke(puzzle, "isRowFull", (missing / 5 + 1) % 5));

        // The first fire on a crossed cell only clears it; the second fills it, solving the
        // puzzle, state 10, with track 3.
        phone.mark(puzzle, missing / 5, missing % 5, Phone.FIRE);
        assertEquals("fire clears a cross first", 0, marks[missing / 5][missing % 5]);
        phone.mark(puzzle, missing / 5, missing % 5, Phone.FIRE);
        phone.waitFor("the solved tune", () -> phone.state(puzzle) == 10 && phone.get("MusicPlayer", "currentTrack").equals(3));
    }

    @Test
    public void wrongFillsCostTwoThenFourThenEightMinutes() {
        Object puzzle = puzzle();
        byte[][] solution = (byte[][]) phone.get(puzzle, "solution");
        // Each wrong fill costs double the one before, capped at 480 seconds: 120, 240, 480, 480.
        // The loop visits empty cells in reading order until four are filled, and the delta of 2
        // allows for the clock ticking meanwhile.
        int[] costs = { 120, 240, 480, 480 };
        int wrong = 0;
        for (int cell = 0; wrong < costs.length; cell++) {
            if (solution[cell / 5][cell % 5] == 0) {
                int before = (Integer) phone.get(puzzle, "elapsed");
                phone.mark(puzzle, cell / 5, cell % 5, Phone.FIRE);
                assertEquals(costs[wrong++], (Integer) phone.get(puzzle, "elapsed") - before, 2);
            }
        }
    }

    @Test
    public void clockWarnsAtOneMinuteLeftThenTimeUpReturnsToTheMap() {
        Object puzzle = puzzle();
        // The limit is 1800 seconds: one tick takes 1739 to 1740, a minute left, so hurry state 5
        // plays track 7 before play resumes. From 1799 the next tick runs out: state 11, track 4,
        // then the map, with no best time stored for puzzle 1.
        phone.set(puzzle, "elapsed", 1739);
        phone.waitFor("hurry", () -> phone.state(puzzle) == 5 && phone.get("MusicPlayer", "currentTrack").equals(7));
        phone.waitFor("play again", () -> phone.state(puzzle) == 0);
        phone.set(puzzle, "elapsed", 1799);
        phone.waitFor("time up", () -> phone.state(puzzle) == 11 && phone.get("MusicPlayer", "currentTrack").equals(4));
        phone.waitForScreen(13);
        assertEquals("not solved", 0, phone.call("GameCommon", "getBestTime", 1));
    }

    @Test
    public void resultsAddASizeBonusOfFiveHundredOrAThousand() {
        Object puzzle = puzzle();
        int[][] sizes = { { 10, 500 }, { 15, 1000 } };
        for (int[] size : sizes) {
            // With difficulty set to the size, setupBonus stores the result for puzzle 1: a 10 by
            // 10 bonus is 500, 15 by 15 is 1000, and the score adds 1800 - 300 = 1500, giving 2000
            // and 2500.
            phone.set(puzzle, "difficulty", size[0]);
            phone.set(puzzle, "elapsed", 300);
            phone.invoke(puzzle, "setupBonus");
            assertEquals(size[1], phone.get(puzzle, "maxBonus"));
            assertEquals(size[1] + 1500, phone.call("GameCommon", "getScore", 1));
            assertEquals(300, phone.call("GameCommon", "getBestTime", 1));
        }
    }

    @Test
    public void keyTableReportsTheLatestHeldKeyAndForgetsReleasedOnesAfterTenFrames() throws Exception {
        // KeyMap turns code 50, key 2, into action 3 and fire, -5, into 17. The active key is the
        // latest one held; releasing 2 shows fire again, completeEvents leaves none, and a code
        // missing from KeyMap gives 0.
        KeyEvents.resetEvents();
        KeyEvents.onKeyDown(-5);
        KeyEvents.onKeyDown(50);
        assertEquals("2 is up", 3, KeyEvents.getActiveKey());
        KeyEvents.onKeyUp(50);
        assertEquals("fire", 17, KeyEvents.getActiveKey());
        KeyEvents.completeEvents();
        assertEquals(0, KeyEvents.getActiveKey());
        KeyEvents.onKeyDown(1000);
        assertEquals("unknown key", 0, KeyEvents.getActiveKey());
        KeyEvents.completeEvents();

        // count is read by reflection. Released entries stay for ten flushes and leave on the
        // eleventh: three remain after ten, none after one more.
        java.lang.reflect.Field count = KeyEventTable.class.getDeclaredField("count");
        count.setAccessible(true);
        for (int frame = 0; frame < 10; frame++) {
            KeyEvents.flushEvents();
        }
        assertEquals(3, count.getInt(null));
        KeyEvents.flushEvents();
        assertEquals(0, count.getInt(null));
    }

    @Test
    public void bitStreamReadsWhatItWritesInBothByteOrders() {
        // Big-endian: 3 bits of 101 then nine 1 bits make the first byte 1011 1111 = 0xbf, and the
        // int 0x12345678 at byte 4 puts 0x12 first.
        BitStream big = new BitStream(12, true);
        big.writeBits(5, 3);
        big.writeBits(0x1ff, 9);
        assertEquals((byte) 0xbf, big.readByteAt(0));
        assertEquals(0xf, big.readBits(4));
        big.writeIntAt(0x12345678, 4);
        assertEquals(0x12, big.readByteAt(4));
        big.writeShortAt((short) -2, 8);
        assertEquals(-2, big.readShortAt(8));

        // Little-endian puts the low byte first: 0x78 of the int, 0x34 of the short.
        BitStream little = new BitStream(8, false);
        little.writeIntAt(0x12345678, 0);
        assertEquals(0x78, little.readByteAt(0));
        assertEquals(0x12345678, little.readIntAt(0));
        little.writeShortAt((short) 0x1234, 4);
        assertEquals(0x34, little.readByteAt(4));
        assertEquals(0x1234, little.readShortAt(4));
    }

    @Test
    public void packedImageBuildsAPngWithItsPalettesAndSeeThroughMagenta() throws Exception {
        phone = Phone.start();
        // Two PNG-style rows, each a filter byte 0 and one byte of 1-bit indexes: 0x40 gives 0
        // then 1, 0x80 gives 1 then 0.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            z.write(new byte[] { 0, 0x40, 0, (byte) 0x80 });
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The first short is the width minus one, so the image is 2 wide; the byte 3 after the two
        // 1 bytes sits at offset 6, the palette count ResourcesTest reads as header[6].
        d.writeShort(1);
        d.writeShort(1);
        d.writeByte(1);
        d.writeByte(1);
        d.writeByte(3);
        // Three palettes of two colours, P0 to P2: three-byte RGB magenta and green, RGB565 0xf800
        // red and 0x001f blue, RRRGGGBB 0xe0 red and 0x1c green.
        d.write(new byte[] { 2, (byte) 0xff, 0, (byte) 0xff, 0, (byte) 0xff, 0 });
        d.write(new byte[] { 1, (byte) 0xf8, 0, 0, 0x1f });
        d.write(new byte[] { 0, (byte) 0xe0, 0x1c });
        // Then the compressed length minus one and the compressed pixels.
        d.writeShort(pixels.size() - 1);
        d.write(pixels.toByteArray());

        int[] argb = new int[4];
        Image image = new PackedImage(bytes.toByteArray()).getImage("P0", true);
        assertEquals(2, image.getWidth());
        image.getRGB(argb, 0, 2, 0, 0, 2, 2);
        // Index 0 of P0 is magenta, which comes out with alpha 0, while green stays opaque.
        assertEquals("magenta is see-through", 0, argb[0] >>> 24);
        assertEquals(0xff00ff00, argb[1]);
        new PackedImage(bytes.toByteArray()).getImage("P1", true).getRGB(argb, 0, 2, 0, 0, 2, 2);
        // With P1 the indexes 0, 1, 1, 0 read red, blue, blue, red.
        assertArrayEquals("RGB565", new int[] { 0xffff0000, 0xff0000ff, 0xff0000ff, 0xffff0000 }, argb);
        new PackedImage(bytes.toByteArray()).getImage("P2", true).getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertArrayEquals("RRRGGGBB", new int[] { 0xffff0000, 0xff00ff00, 0xff00ff00, 0xffff0000 }, argb);
    }
}
