/**
 * Bit-level helpers over byte arrays, plus a lazily built CRC lookup table that PackedImage's
 * checksum code reads. Bits are counted from the most significant bit of each byte, so bit 0 is
 * the top bit of buffer[0].
 */
public final class BitUtil
{
    protected static long[] crcTable;

    /**
     * Reads nbBits starting at bitPos, most significant first; only 32 bits fit in the int result.
     * Example: buffer {0xA5} (10100101) with bitPos 2 and nbBits 3 collects bits 1, 0, 0, giving
     * 4.
     */
    protected static int readBits(byte[] buffer, int bitPos, int nbBits) {

        int i, b, idx, value = 0;

        // When both the position and the count are whole bytes, whole bytes are shifted in rather
        // than single bits.
        if (((bitPos & 7) == 0) && ((nbBits & 7) == 0)) {
          
            nbBits >>= 3;

            for (i = 0; i < nbBits; i++, bitPos += 8) {
                value = (value << 8) + (buffer[bitPos >> 3] & 0xff);
            }
        }
        else {
          

            for (b = 1; b <= nbBits; b++, bitPos++) {
                idx = bitPos >> 3;

                value += ((buffer[idx] >> (7 - (bitPos - (idx << 3))) & 1) << (nbBits - b));
            }
        }

        return value;
    }

    /**
     * Writes the low nb bits of n, most significant first, setting or clearing each target bit and
     * leaving the other bits of each byte untouched; n=5, nb=3 at bitPos 0 makes the top three
     * bits of buffer[0] 101.
     */
    protected static void writeBits(int n, byte[] buffer, int bitPos, int nb) {

        int i, idx;

        int bitMask = 0;

        byte dataMask;

        bitMask = (1 << (nb - 1));

        for (i = 0; i < nb; i++, bitPos++, n <<= 1) {
            idx = bitPos >> 3;

            dataMask = (byte) (1 << (7 - (bitPos - (idx << 3))));

            if ((n & bitMask) == bitMask) {
                buffer[idx] |= dataMask;
            } else {
                buffer[idx] &= (byte) (0xff ^ dataMask);
            }
        }
    }

    /**
     * Builds the table only once; later calls find it set and return. Each of the 256 entries is
     * its byte value run through eight shift-and-xor rounds.
     */
    protected static void initCrcTable() {

        if (crcTable == null) {
            int n, k;

            long c;

            crcTable = new long[256];

            for (n = 0; n < 256; n++) {
                c = (long) n;

                for (k = 0; k < 8; k++) {
                    if (((c & 1) == 0)) {
                      
                        c >>= 1;
                    } else {
                      
                        c = 0xedb88320L ^ (c >> 1);
                    }
                }

                crcTable[n] = c;
            }
        }
    }

    public static final void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
}
