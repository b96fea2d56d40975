/*
 * Reads game resources from the application jar. A packed index file lists base names and entries,
 * and each entry points to a byte range inside a named resource. getEntryData loads that resource
 * whole, caches it as the current one, and cuts the entry out of it. Palette images are built from
 * those bytes through PackedImage, while loadImage decodes a plain image file by name. Only one
 * container resource is cached at a time, so switching back and forth between two of them reloads
 * each one every time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    /**
     * Filled lazily by the first entry lookup and dropped only by releaseCache(2).
     */
    private static String[] names;

    // Each entry uses 4 ints: name index, sub key (-1 for none), offset, size
    private static int[] entries;

    private static String currentKey;

    private static BitStream currentData;

    public static boolean bigEndian = true;

    private static void loadIndex() {
        try {
            // Index layout: a byte with the name count, then each name as a length byte followed
            // by its bytes. Next comes an unsigned short entry count, and each entry has a name
            // byte, a signed sub key byte, an offset int and a size int. Any failure is ignored.
            DataInputStream dis = new DataInputStream(new ResourceLoader().getClass().getResourceAsStream("/nfo"));

            names = new String[dis.readUnsignedByte()];

            byte[] b;

            for (int i = 0; i < names.length; names[i++] = new String(b)) {
                b = new byte[dis.readUnsignedByte()];

                dis.readFully(b);
            }

            entries = new int[dis.readUnsignedShort() * 4];

            for (int i = 0; i < entries.length; i += 4) {
                entries[i] = dis.readUnsignedByte();
                entries[i + 1] = dis.readByte();
                entries[i + 2] = dis.readInt();
                entries[i + 3] = dis.readInt();
            }

            dis.close();
        } catch (Exception e) {}
    }

    private static boolean selectEntry(int index) {
        try {
            if (entries == null) {
                loadIndex();
            }

            // Example: a name index that points at "img" with sub key 3 gives resource "img3"; sub
            // key -1 keeps the bare name.
            String key = names[entries[index]];

            if (entries[index + 1] != -1) {
                key += entries[index + 1];
            }

            // The resource is read only when the key changes, and the previous stream is released
            // first.
            if (!key.equals(currentKey)) {
                releaseCache(1);

                currentKey = key;
                currentData = new BitStream(readResource(key), bigEndian, false);
            }

            // Copies the current bigEndian setting on every lookup, so a change to it also applies
            // to the cached stream.
            currentData.bigEndian = bigEndian;
        } catch (Exception e) {
            // Any exception during the lookup makes it fail.
            return false;
        }

        return true;
    }

    private static void releaseCache(int level) {
        if (currentData != null) {
            currentData.release();
            currentData = null;
        }

        currentKey = null;

        // Level 2 also forgets the index, so the next lookup reads it again; any other level drops
        // only the cached resource.
        if (level == 2) {
            entries = null;

            for (int i = 0; i < names.length; names[i++] = null)
                ;

            names = null;
        }
    }

    public static byte[] getEntryData(int index) {
        // Turns the entry number into its position in entries, at four ints per entry.
        if (selectEntry(index <<= 2)) {
            return currentData.readBytesAt(entries[index + 2], entries[index + 3]);
        }

        return null;
    }

    public static Image loadImage(String key) {
        byte[] data;

        if ((data = readResource(key)) != null) {
            return Image.createImage(data, 0, data.length);
        }

        return null;
    }

    public static Image getImage(int index) {
        return decodeImage(index, "P0", true);
    }

    public static Image getPaletteImage(int index, String paletteKey) {
        return decodeImage(index, paletteKey, true);
    }

    private static Image decodeImage(int index, String paletteKey, boolean defaultMask) {
        PackedImage decoder;

        // The decoder is released right after this one image is built, so building with another
        // palette decodes the entry again.
        Image i = (decoder = createDecoder(index)).getImage(paletteKey, defaultMask);

        decoder.release();

        return i;
    }

    private static PackedImage createDecoder(int index) {
        return new PackedImage(getEntryData(index));
    }

    public static byte[] readResource(String key) {
        try {
            // The leading slash makes the name absolute within the jar. Any failure, including a
            // missing resource, returns null.
            DataInputStream dis = new DataInputStream(key.getClass().getResourceAsStream(new StringBuffer().append("/").append(key).toString()));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int c;

            while ((c = dis.read()) != -1) baos.write(c);

            byte[] data = baos.toByteArray();

            dis.close();
            baos.close();

            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
