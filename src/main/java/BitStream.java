/**
 * Bit-level reader and writer over a byte array. The *At methods take byte offsets. Reads and
 * writes advance a bit cursor, so calls of mixed width can leave it off a byte boundary.
 */
public final class BitStream
{
    protected int bitPos,
                  bitLength;

    protected boolean bigEndian;

    protected byte[] buffer;

    public BitStream() {
        allocate(0, true);
    }

    public BitStream(int l, boolean e) {
        allocate(l, e);
    }

    public BitStream(byte[] b, boolean e, boolean u) {
        initFrom(b, e, u);
    }

    /**
     * l is in bytes and bitLength holds it in bits, e.g. 10 bytes gives 80.
     */
    private void initLength(int l, boolean e) {
        bitLength = l << 3;
        bitPos = 0;

        bigEndian = e;
    }

    private void allocate(int l, boolean e) {
        initLength(l, e);
        buffer = new byte[l];
    }

    public final void release() {
        buffer = null;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Rounds up to whole bytes, e.g. 81 bits gives 11.
     */
    public final int getByteLength() {
        return (bitLength + 7) >> 3;
    }

    public final int getBytePosition() {
        return bitPos >> 3;
    }

    /**
     * With u set, the array is copied. Otherwise the stream wraps b itself, so writes show up in
     * the caller's array.
     */
    private void initFrom(byte[] b, boolean e, boolean u) {
        release();

        if (u) {
            allocate(b.length, e);
            System.arraycopy(b, 0, buffer, 0, b.length);
        } else {
            initLength(b.length, e);
            buffer = b;
        }
    }

    /**
     * Takes a byte offset and converts it to a bit position.
     */
    private void seekBits(int value) {
        bitPos = value << 3;
    }

    private void advanceBytes(int amount) {
        advanceBits(amount << 3);
    }

    private void advanceBits(int amount) {
        bitPos += amount;
    }

    private byte readByte() {
        return (byte) readBits(8);
    }

    /**
     * Little-endian reads take the low byte first.
     */
    private short readShort() {
        if (bigEndian) {
            return (short) readBits(16);
        } else {
            return (short) (readBits(8) | (readBits(8) << 8));
        }
    }

    private int readInt() {
        if (bigEndian) {
            return readBits(32);
        } else {
            return (int) readBits(8)
                   | (int) (readBits(8) << 8)
                   | (int) (readBits(8) << 16)
                   | (int) (readBits(8) << 24);
        }
    }

    public final byte[] readBytes(int amount) {
        byte[] b = new byte[amount];

        for (int i = 0; i < amount; i++) {
            b[i] = readByte();
        }

        return b;
    }

    public final int readBits(int length) {
        int i = BitUtil.readBits(buffer, bitPos, length);

        advanceBits(length);

        return i;
    }

    public final byte readByteAt(int pos) {
        seekBits(pos);
        return readByte();
    }

    public final short readShortAt(int pos) {
        seekBits(pos);
        return readShort();
    }

    public final int readIntAt(int pos) {
        seekBits(pos);
        return readInt();
    }

    public final byte[] readBytesAt(int pos, int amount) {
        seekBits(pos);
        return readBytes(amount);
    }

    public final void writeByte(byte b) {
        writeBits(b, 8);
    }

    /**
     * For little-endian the two bytes are swapped before the big-endian bit write. writeBits keeps
     * only the low 16 bits, so sign extension of s does not matter.
     */
    private void writeShort(short s) {
        writeBits(bigEndian ? (int) s : (int) (s << 8)
                                        | (int) ((s & 0xff00) >> 8), 16);
    }

    /**
     * For little-endian the byte order is reversed. The >>> keeps the top byte from dragging sign
     * bits down.
     */
    public final void writeInt(int i) {
        writeBits(bigEndian ? i : ((i << 24)
                                          | ((i & 0x0000ff00) << 8)
                                          | ((i & 0x00ff0000) >> 8)
                                          | ((i & 0xff000000) >>> 24)), 32);
    }

    /**
     * On a byte boundary the data is block-copied. Otherwise each byte goes through the bit
     * writer.
     */
    public final void writeBytes(byte[] data) {
        if ((bitPos & 7) == 0) {
            System.arraycopy(data, 0, buffer, bitPos >> 3, data.length);
            advanceBytes(data.length);
        } else {
            for (int i = 0; i < data.length; i++) {
                writeByte(data[i]);
            }
        }
    }

    public final void writeBits(int i, int length) {
        BitUtil.writeBits(i, buffer, bitPos, length);
        advanceBits(length);
    }

    public final void writeByteAt(byte b, int pos) {
        seekBits(pos);
        writeByte(b);
    }

    public final void writeShortAt(short s, int pos) {
        seekBits(pos);
        writeShort(s);
    }

    public final void writeIntAt(int i, int pos) {
        seekBits(pos);
        writeInt(i);
    }
}
