// Writes the game's resources into a folder that the build puts at the MIDlet JAR's root:
// the index "nfo", the data pack it points into, the tunes and the two link pages.
// Run with: java tools/MakeResources.java <data folder> <output folder>
// Texts come from <data folder>/<language>.txt, one string a line; puzzles, menus and
// set maps are made here. Art and music are blank placeholders (see README.md).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public class MakeResources {
    static final String[] LANGUAGES = { "en", "fr", "de", "es", "it", "pt" };
    static final int[] LEVEL_ORDER = { 0, 5, 2, 4, 1, 3 }; // GameScreen.levelOrder
    // frames across each puzzle picture: the first number of each row of GameCommon.patterns
    static final String PICTURE_FRAMES =
        "444524445344444864257654773352342384462544445354658644255444644444244646542344455676544446";
    // glyph number of each character in the font image; space is 254, '|' a line break (255), '>' 68
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.,!-?':/()+\"*#<=%&;¿¡";
    static final int[] THEME_COLORS = { 0x8A6A3A, 0x9A3030, 0x3A5A8A, 0x4A4A6A, 0x3A7A4A, 0x6A4A8A };
    static final int[] PICTURE_COLORS = { 0xC08040, 0xD05060, 0x4080C0, 0x808080, 0x60A060, 0x404080 };

    /**
     * Entries are numbered in the order entry is called, and ResourcesTest reads them by those
     * numbers. Adding one shifts every later entry.
     */
    static ByteArrayOutputStream pack = new ByteArrayOutputStream();
    static ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
    static DataOutputStream index = new DataOutputStream(indexBytes);
    static int entryCount;

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]), out = new File(args[1]);
        out.mkdirs();

        image(66, 66, 0xE0E0E0);                                 // 0 preview frame
        themed(24, 24, 12, 0xF0F0F0, 0xFFD040);                  // 1 map slot, plain and selected
        font();                                                  // 2 font
        image(64, 16, 0x404040);                                 // 3 soft key labels
        image(48, 40, 0xFFFFFF);                                 // 4 clock
        themed(48, 40, 6, -1, 0);                                // 5 clock shadow
        themed(176, 16, 6, -1, 0);                               // 6 top strip
        image(104, 61, 0x3050A0);                                // 7 intro logo
        themed(163, 40, 6, -1, 0);                               // 8 menu header
        themed(163, 18, 6, -1, 0);                               // 9 page header
        themed(216, 36, 12, 0xF0F0F0, 0xFFD040);                 // 10 menu icons, plain and selected
        themed(98, 16, 6, 0xF8F8F8, 0);                          // 11 caption bar
        // cells gives three tile sizes and digits gives three width-height pairs. A digit sheet is
        // 15 digits wide, e.g. 16 * 15 = 240.
        int[] cells = { 19, 11, 7 }, digits = { 16, 18, 9, 10, 5, 5 };
        for (int i = 0; i < 3; i++) themed(cells[i] * 4, cells[i] * 2, 6, 0x202020, 0);      // 12-14 mark tiles
        for (int i = 0; i < 3; i++) image(cells[i] + 2, cells[i] + 2, 0xE02020);             // 15-17 cursors
        for (int i = 0; i < 3; i++) themed(digits[i * 2] * 15, digits[i * 2 + 1], 6, 0x202020, 0); // 18-20 clue digits
        // The cell step times the cells gives the panel's long side: 20 * 5 = 100, 12 * 10 = 120
        // and 8 * 15 = 120.
        int[][] boards = { { 53, 59, 20, 5 }, { 51, 58, 12, 10 }, { 50, 58, 8, 15 } }; // clue panel sizes, cell step, cells
        for (int[] b : boards) {                                                      // 21-32 clue panels and highlights
            themed(b[0], b[2] * b[3], 6, 0xF8F0E0, 0);
            themed(b[2] * b[3], b[1], 6, 0xF8F0E0, 0);
            image(b[0], b[2], 0xFFE080);
            image(b[2], b[1], 0xFFE080);
        }
        image(48, 10, 0xE02020);                                 // 33 penalty marks
        for (int i = 0; i < 6; i++) image(88, 88, PICTURE_COLORS[i]); // 34-39 set pictures
        image(88, 88, 0x606060);                                 // 40 locked set
        for (int i = 0; i < 6; i++) image(80, 48, PICTURE_COLORS[i]); // 41-46 thumbnail sheets
        byte[] sizes = puzzleSizes();
        for (int level = 0; level < 90; level++) {               // 47-136 puzzle pictures
            // A picture is its frame count times the grid size wide, so level 0, with 4 frames at
            // 5 cells, is 20 pixels.
            image((PICTURE_FRAMES.charAt(level) - '0') * sizes[level], sizes[level], PICTURE_COLORS[level / 15]);
        }
        for (int i = 0; i < 6; i++) image(40, 20, PICTURE_COLORS[i]); // 137-142 theme banners
        for (String language : LANGUAGES) texts(new File(data, language + ".txt")); // 143-148
        puzzles(sizes);                                          // 149
        entry(menu(true));                                       // 150 menu with the link
        entry(menu(false));                                      // 151 menu without it
        for (int set = 0; set < 6; set++) {                      // 152-157 set maps
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            // A map is 15 places, each its size and then x and y on a 5-by-3 grid in 16-pixel
            // steps. Place 7 sits at 32, 16.
            map.write(15);
            for (int place = 0; place < 15; place++) {
                map.write(sizes[set * 15 + place]);
                map.write(place % 5 * 16);
                map.write(place / 5 * 16);
            }
            entry(map.toByteArray());
        }
        image(160, 120, 0x90A0B0);                               // 158 help picture bands
        image(176, 170, 0x3050A0);                               // 159 title picture
        themed(64, 12, 6, -1, 0);                                // 160 scroll arrows

        DataOutputStream nfo = new DataOutputStream(new FileOutputStream(new File(out, "nfo")));
        // The index header is 1, then 4 (the length of the name pack), the name, and the entry
        // count.
        nfo.writeByte(1);
        nfo.writeByte(4);
        nfo.writeBytes("pack");
        nfo.writeShort(entryCount);
        nfo.write(indexBytes.toByteArray());
        nfo.close();
        Files.write(new File(out, "pack").toPath(), pack.toByteArray());

        String[] tunes = { "main_menu", "navigation_back", "navigation_valid", "grid_complete", "grid_failed",
                           "draw_block", "draw_cross", "hurry", "ending" };
        for (String tune : tunes) Files.write(new File(out, tune + ".mid").toPath(), silentMidi());
        page(new File(out, "WapLink1.png"), 0x2050A0);
        page(new File(out, "NoWapLink1.png"), 0x505050);
    }

    static void entry(byte[] bytes) throws IOException {
        // Each index record is ten bytes: 0, -1, the offset in pack, and the length. Offsets grow
        // in call order.
        index.writeByte(0);
        index.writeByte(-1);
        index.writeInt(pack.size());
        index.writeInt(bytes.length);
        pack.write(bytes);
        entryCount++;
    }

    // One flat colour in a palette of its own
    static void image(int w, int h, int color) throws IOException {
        entry(packedImage(w, h, new int[] { color }));
    }

    // One palette a theme, or two (plain, selected) when count is 12; -1 takes the theme's colour
    static void themed(int w, int h, int count, int color, int selected) throws IOException {
        int[] palettes = new int[count];
        for (int p = 0; p < count; p++) {
            // With 12 palettes the odd ones take selected. Otherwise -1 picks THEME_COLORS[p * 6 /
            // count], so with 6 palettes, palette p gets theme p.
            palettes[p] = count == 12 && p % 2 == 1 ? selected : color == -1 ? THEME_COLORS[p * 6 / count] : color;
        }
        entry(packedImage(w, h, palettes));
    }

    // Font: P0-P5 the highlighted text of each theme, P6 plain text, P7 text on headers
    static void font() throws IOException {
        entry(packedImage(234, 42, new int[] { 0xC02020, 0xC02020, 0xC02020, 0xC02020, 0xC02020, 0xC02020,
                                               0x202020, 0xFFFFFF }));
    }

    // PackedImage's format: sizes, bit depth 1, palettes of one RGB colour, the zlib pixel data of an indexed PNG
    static byte[] packedImage(int w, int h, int[] palettes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Sizes go in minus one, and ResourcesTest adds the one back. writeByte keeps the low 8
        // bits, so color >> 16 writes red.
        d.writeShort(w - 1);
        d.writeShort(h - 1);
        d.writeByte(1);
        d.writeByte(0);
        d.writeByte(palettes.length);
        for (int color : palettes) {
            d.writeByte(2);
            d.writeByte(color >> 16);
            d.writeByte(color >> 8);
            d.writeByte(color);
        }
        // Each row is a filter byte and (w + 7) / 8 bytes of 1-bit pixels, all 0. Width 66 makes
        // 10 bytes a row.
        byte[] pixels = deflate(new byte[h * (1 + (w + 7) / 8)]);
        d.writeShort(pixels.length - 1);
        d.write(pixels);
        return b.toByteArray();
    }

    static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        // The output comes from one deflate call, so it must fit raw.length + 64 bytes.
        byte[] buffer = new byte[raw.length + 64];
        int n = deflater.deflate(buffer);
        deflater.end();
        byte[] out = new byte[n];
        System.arraycopy(buffer, 0, out, 0, n);
        return out;
    }

    // Text table: count, one length a string, then the glyphs of all strings
    static void texts(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(tableBytes);
        table.writeShort(lines.size());
        for (String line : lines) {
            // ß becomes SS before upper-casing. NFD then splits accents off and they are dropped,
            // so "Café" becomes "CAFE".
            String text = Normalizer.normalize(line.replace("ß", "SS").toUpperCase(Locale.ROOT), Normalizer.Form.NFD)
                                    .replaceAll("\\p{M}", "");
            // The length counts glyphs of the normalised text, one byte each.
            table.writeShort(text.length());
            for (char c : text.toCharArray()) {
                // Any character without a glyph stops the build and names its line.
                int glyph = c == ' ' ? 254 : c == '|' ? 255 : c == '>' ? 68 : GLYPHS.indexOf(c);
                if (glyph < 0) {
                    throw new IOException(file + ": no glyph for '" + c + "' in: " + line);
                }
                glyphs.write(glyph);
            }
        }
        table.write(glyphs.toByteArray());
        entry(tableBytes.toByteArray());
    }

    // The sets in play order grow from 5x5 to 10x10 to 15x15 puzzles
    static byte[] puzzleSizes() {
        byte[] sizes = new byte[90];
        for (int order = 0; order < 6; order++) {
            for (int place = 0; place < 15; place++) {
                // Play orders 0-1 are sets 0 and 5 (5x5), orders 2-3 are sets 2 and 4 (10x10), and
                // orders 4-5 are sets 1 and 3 (15x15). Order 2 gives levels 30-44 size 10.
                sizes[LEVEL_ORDER[order] * 15 + place] = (byte) (order < 2 ? 5 : order < 4 ? 10 : 15);
            }
        }
        return sizes;
    }

    // Puzzles: count, the sizes, then the cells row by row. Each picture is left-right symmetric,
    // its left half drawn at random (three cells in five filled) from the level number.
    static void puzzles(byte[] sizes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(90);
        b.write(sizes);
        for (int level = 0; level < 90; level++) {
            int n = sizes[level];
            byte[][] cells = new byte[n][n];
            // The random source is seeded with the level, so each run writes the same puzzles.
            Random random = new Random(level);
            for (int row = 0; row < n; row++) {
                // (n + 1) / 2 takes in the middle column: for 5, columns 0-2 are drawn and columns
                // 4, 3 and 2 mirror them.
                for (int col = 0; col < (n + 1) / 2; col++) {
                    cells[row][col] = cells[row][n - 1 - col] = (byte) (random.nextInt(5) < 3 ? 1 : 0);
                }
            }
            // The centre cell is always filled, so no puzzle is blank, as ResourcesTest checks.
            cells[n / 2][n / 2] = 1;
            for (byte[] row : cells) b.write(row);
        }
        entry(b.toByteArray());
    }

    // Menu items: x, y, icon frame, target screen; two columns
    static byte[] menu(boolean link) {
        // 148 is past a signed byte and is stored as -108. The menu has six items with the link
        // and five without, and the link's item (icon 5, screen 7) is the one left out.
        return link ? new byte[] { 44, 60, 0, 6,   96, 60, 2, 8,   44, 104, 3, 9,   96, 104, 4, 10,
                                   44, (byte) 148, 5, 7,   96, (byte) 148, 1, 11 }
                    : new byte[] { 44, 60, 0, 6,   96, 60, 2, 8,   44, 104, 3, 9,   96, 104, 4, 10,
                                   44, (byte) 148, 1, 11 };
    }

    // A Standard MIDI File of one track that holds no notes
    static byte[] silentMidi() {
        // The header length is 6, with format 0, one track and 96 ticks a quarter note. The 4-byte
        // track is delta 0 followed by the end-of-track event FF 2F 00.
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 };
    }

    static void page(File file, int color) throws IOException {
        // Both link pages are 150 by 100 pixels in one colour.
        BufferedImage image = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 150; x++) image.setRGB(x, y, color);
        ImageIO.write(image, "png", file);
    }
}
