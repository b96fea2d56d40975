/*
 * Starts the game once and loads every index entry and plain resource through ResourceLoader,
 * checking each against its layout: image widths against their headers, text table counts, the
 * puzzle entry's sizes and cells against the per-set map entries, the fixed lengths of entries 150
 * and 151, the MIDI tunes and the two link images.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/** Every entry of the index and every plain file loads through the game's ResourceLoader. */
public class ResourcesTest
{
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private byte[] entry(int index) {
        byte[] data = (byte[]) phone.call("ResourceLoader", "getEntryData", index);
        assertNotNull("entry " + index, data);
        return data;
    }

    @Test
    public void everyEntryAndFileLoads() throws Exception {
        phone = Phone.start();
        // Entries 143 to 157 are not images: six text tables, the puzzles, two fixed-length
        // entries and six maps, one per set.
        for (int index = 0; index <= 160; index++) {
            if (index >= 143 && index < 158) {
                continue;
            }
            byte[] header = entry(index);
            // The first two header bytes are the width minus one, big-endian, and byte 6 is the
            // palette count; palettes are named P plus their number.
            int width = ((header[0] & 0xff) << 8 | header[1] & 0xff) + 1;
            for (int palette = 0; palette < header[6]; palette++) {
                Image image = (Image) phone.call("ResourceLoader", "getPaletteImage", index, "P" + palette);
                assertEquals("image " + index, width, image.getWidth());
            }
        }
        for (int language = 0; language < 6; language++) {
            byte[] table = entry(143 + language);
            assertEquals(90, (table[0] & 0xff) << 8 | table[1] & 0xff);
        }

        // The puzzle entry is a count of 90, one size byte per puzzle, then size * size cell bytes
        // per puzzle, so cells starts at 1 + 90 = 91 and must end exactly at the entry's length.
        byte[] puzzles = entry(149);
        assertEquals(90, puzzles[0]);
        int cells = 91;
        for (int level = 0; level < 90; level++) {
            int size = puzzles[1 + level], filled = 0;
            assertTrue(size == 5 || size == 10 || size == 15);
            for (int cell = 0; cell < size * size; cell++) {
                filled += puzzles[cells++];
            }
            assertTrue("puzzle " + level + " has filled cells", filled > 0);
            // Each set's map entry has a leading byte, then three bytes a place with the size
            // first: level 17 is entry 153, byte 1 + 2 * 3 = 7.
            assertEquals("map size of puzzle " + level, size, entry(152 + level / 15)[1 + level % 15 * 3]);
        }
        assertEquals(cells, puzzles.length);
        assertEquals(6 * 4, entry(150).length);
        assertEquals(5 * 4, entry(151).length);

        // Every track name must read as a MIDI sequence.
        String[] tunes = (String[]) phone.get(phone.get("GameCanvas", "music"), "trackNames");
        for (String tune : tunes) {
            byte[] midi = (byte[]) phone.call("ResourceLoader", "readResource", tune);
            assertNotNull(tune, MidiSystem.getSequence(new ByteArrayInputStream(midi)));
        }
        assertNotNull(phone.call("ResourceLoader", "loadImage", "WapLink1.png"));
        assertNotNull(phone.call("ResourceLoader", "loadImage", "NoWapLink1.png"));
    }
}
