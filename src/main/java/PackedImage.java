/*
 * Decodes a compact palette image resource and turns it into a platform Image by writing an
 * indexed PNG in memory. The constructor reads the dimensions, the bit depth, one or more palettes
 * keyed "P0", "P1" and so on, and a pixel payload that is later copied unchanged into the image
 * data chunk. getImage picks a palette, optionally makes its magenta entry transparent, and wraps
 * everything in chunks with CRC checksums. Any palette can be applied to the same pixels, and
 * release drops the data once the images are built.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PackedImage
{
    private int width, height,
                bitDepth,
                paletteSize;

    private byte[] pixelData;

    private Hashtable palettes;

    public PackedImage(byte[] imageData) {
        // Fills the shared table that crc32 reads before any image is built.
        BitUtil.initCrcTable();

        BitStream reader = new BitStream(imageData, true, false);

        // Stored sizes are one less than the real ones, so 16 bits cover 1 to 65536 pixels and 8
        // bits cover palettes of 1 to 256 entries.
        width = reader.readBits(16) + 1;
        height = reader.readBits(16) + 1;
        bitDepth = reader.readBits(8);

        paletteSize = reader.readBits(8) + 1;

        int paletteCount = reader.readBits(8);

        palettes = new Hashtable();

        for (int i = 0; i < paletteCount; i++) {
            int colorFormat = reader.readBits(8);
            int[] p = new int[paletteSize];

            for (int j = 0; j < paletteSize; j++) {
                // Each entry takes (colorFormat + 1) bytes: format 0 reads 8 bits, format 1 reads
                // 16 and format 2 reads 24.
                p[j] = toRgb(reader.readBits((colorFormat + 1) << 3), colorFormat);
            }

            palettes.put(new StringBuffer().append("P").append(i).toString(), p);
        }

        // The payload length is also stored minus one.
        pixelData = reader.readBytes(reader.readBits(16) + 1);

        reader.release();
    }

    public final void release() {
        pixelData = null;
        clearPalettes();
        palettes = null;
    }

    private int findTransparentIndex(String paletteKey) {
        int[] p = getPalette(paletteKey);

        for (int i = 0; i < p.length; i++) {
            // magenta marks the transparent palette entry
            if (p[i] == 0xff00ff) {
                return i;
            }
        }

        return -1;
    }

    public final Image getImage(String paletteKey, boolean transparent)
    {
        // -1 means no transparency; it is also the result when the palette has no magenta entry.
        int transparentIndex = transparent ? findTransparentIndex(paletteKey) : -1;

        return buildImage(getPalette(paletteKey), transparentIndex);
    }

    private int[] getPalette(String paletteKey)
    {
        return (int[])palettes.get(paletteKey);
    }

    private void clearPalettes()
    {
        palettes.clear();
    }

    /**
     * Format 0 unpacks 3-3-2 bits and format 1 unpacks 5-6-5 bits, each scaled to 0..255; any
     * other format is taken to be 0xRRGGBB already. Example: format 1 value 0xF800 gives
     * r=31*255/31=255, g=0 and b=0, so the result is 0xff0000.
     */
    private static int toRgb(int v, int colorFormat) {
        int r,
            g,
            b;

        switch (colorFormat)
        {
            case 0:
                r = (((v >> 5) * 255) / 7);
                g = ((((v >> 2) & 7) * 255) / 7);
                b = (((v & 3) * 255) / 3);
                break;

            case 1:
                r = (((v >> 11) * 255) / 31);
                g = ((((v >> 5) & 0x3f) * 255) / 63);
                b = (((v & 0x1f) * 255) / 31);
                break;

            default:
                return v;
        }

        return (r << 16) | (g << 8) | b;
    }

    // Builds an indexed PNG file in memory: signature, IHDR, PLTE, optional tRNS, IDAT and IEND
    private Image buildImage(int[] palette, int transparentIndex) {
        boolean transparent = transparentIndex >= 0;

        // Sizes the buffer exactly: 69 bytes for the signature and the fixed parts of the chunks,
        // 12 bytes plus one per palette index up to the transparent one for the transparency
        // chunk, three bytes per palette color, and the pixel payload.
        BitStream writer = new BitStream(69 + (transparent ? (12 + (transparentIndex + 1)) : 0) +
                                     (paletteSize * 3) + pixelData.length, true);

        writer.writeInt(-1991225785); writer.writeInt(218765834);

        writer.writeInt(13); writer.writeInt(1229472850); writer.writeInt(width); writer.writeInt(height);

        writer.writeByte((byte) bitDepth);

        // The checksum covers bytes 12 to 28, which hold the chunk type and its 13 data bytes; the
        // length field is left out.
        writer.writeInt(50331648); writer.writeInt(crc32(writer.getBuffer(), 12, 29));

        int chunkStart;

        writer.writeInt(paletteSize * 3); writer.writeInt(1347179589);

        for (int i = 0; i < paletteSize; i++) {
            writer.writeBits(palette[i], 24);
        }

        // The palette chunk starts at byte 33, so its type begins at byte 37 and its data ends at
        // 41 plus three bytes per color.
        writer.writeInt(crc32(writer.getBuffer(), 37, 41 + paletteSize * 3));

        if (transparent) {
            chunkStart = writer.getBytePosition();

            writer.writeInt(transparentIndex + 1); writer.writeInt(1951551059);

            // Indices before the transparent one get alpha 0xff and the transparent one gets 0x00.
            // Later indices are left out, and PNG treats missing entries as opaque.
            for (int i = 0; i < transparentIndex; writer.writeByte((byte) 0xff), i++);

            writer.writeByte((byte) 0x00);

            writer.writeInt(crc32(writer.getBuffer(), chunkStart + 4, chunkStart + 8 + (transparentIndex + 1)));
        }

        chunkStart = writer.getBytePosition();

        writer.writeInt(pixelData.length); writer.writeInt(1229209940); writer.writeBytes(pixelData);

        writer.writeInt(crc32(writer.getBuffer(), chunkStart + 4, chunkStart + 8 + pixelData.length));

        writer.writeInt(0); writer.writeInt(1229278788); writer.writeInt(-1371381630);

        Image i = Image.createImage(writer.getBuffer(), 0, writer.getByteLength());

        writer.release();

        return i;
    }

    /**
     * Computes the CRC over data[start] up to but not including data[stop], starting from all ones
     * and inverting the result at the end. crcTable must already be filled.
     */
    private static int crc32(byte[] data, int start, int stop) {

        long crc = 0xffffffffL;

        for (int i = start; i < stop; i++) {
            crc = BitUtil.crcTable[(int) ((crc ^ data[i]) & 0xff)] ^ (crc >> 8);
        }

        return (int) (crc ^ 0xffffffffL);
    }
}
