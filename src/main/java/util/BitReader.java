/*
 * Parsing and frame building share one growable array: length counts the bytes held and position
 * marks the next byte to read, so bytes that were written can later be read back in order. A read
 * past length throws IndexOutOfBoundsException, and writes grow the array as needed.
 */
package util;

import java.util.Arrays;

/**
 * A byte buffer that frames are read from and built in: reads advance a position from the start,
 * writes append at the end. Multi-byte values are big-endian unless set little-endian.
 */
public class BitReader {

    private byte[] buffer;
    private int length;
    private int position;
    private boolean littleEndian;

    private BitReader(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }

    /** An empty buffer to write into; capacity is only the starting size. */
    public static BitReader allocate(int capacity) {
        // Math.max keeps the array at least one byte long.
        return new BitReader(new byte[Math.max(capacity, 1)], 0);
    }

    /** A buffer to read the given bytes from. */
    public static BitReader wrap(byte[] data) {
        // Copies the input, so later changes to the caller's array do not show here.
        return new BitReader(Arrays.copyOf(data, data.length), data.length);
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public void skip(int count) {
        // Not bounds-checked; skipping past the end only makes the next read throw.
        position += count;
    }

    public int readUInt8() {
        if (position >= length) {
            throw new IndexOutOfBoundsException("read past end: " + position + " of " + length);
        }
        return buffer[position++] & 0xFF;
    }

    /**
     * Returns 0 to 65535: bytes 01 02 give 258 big-endian and 513 little-endian.
     */
    public int readShort() {
        int a = readUInt8();
        int b = readUInt8();
        return littleEndian ? (b << 8) | a : (a << 8) | b;
    }

    /**
     * Bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201 little-endian; a top byte of
     * 0x80 or more gives a negative int.
     */
    public int readInt32() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = readUInt8();
            value = littleEndian ? value | (b << (8 * i)) : (value << 8) | b;
        }
        return value;
    }

    public void writeByte(byte value) {
        ensure(1);
        buffer[length++] = value;
    }

    public void appendBytes(byte[] data) {
        ensure(data.length);
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
    }

    public void writeInt16(short value) {
        writeValue(value & 0xFFFF, 2);
    }

    public void writeInt32(int value) {
        writeValue(value, 4);
    }

    private void writeValue(int value, int size) {
        for (int i = 0; i < size; i++) {
            // Big-endian puts the highest byte first: writeInt32(0x01020304) appends 01 02 03 04,
            // little-endian appends 04 03 02 01.
            int shift = littleEndian ? 8 * i : 8 * (size - 1 - i);
            writeByte((byte) (value >> shift));
        }
    }

    /** Drops every byte and starts reading from the beginning again. */
    public void clear() {
        // The array and its capacity stay; only the two counters reset.
        length = 0;
        position = 0;
    }

    /** All bytes held, read or not. */
    public byte[] toByteArray() {
        // Copies only the first length bytes, whatever position is and however much spare capacity
        // there is.
        return Arrays.copyOf(buffer, length);
    }

    private void ensure(int extra) {
        if (length + extra > buffer.length) {
            // Growth at least doubles, so repeated one-byte writes seldom copy; a larger append
            // grows straight to the size it needs.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + extra));
        }
    }
}
