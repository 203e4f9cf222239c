/*
 * Growable byte array: the append methods grow the backing array on demand, and size tracks how
 * many leading bytes are in use. delete shifts the tail left in place, and the getBuffer variants
 * return either the raw backing array or copies of a range.
 */
package com.dynatrace.agent.introspection.uem;

public final class ByteBuffer {

    /**
     * The initial capacity is 64 bytes; the array is only ever replaced by a larger one, never
     * shrunk.
     */
    private byte[] buf = new byte[64];
    private int size = 0;

    public int length() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public ByteBuffer() {

    }

    /**
     * The given array becomes the backing store without a copy, so later in-place writes are
     * visible to the caller until a grow replaces it.
     */
    public ByteBuffer(byte[] initialValue) {
        if (initialValue != null) {
            buf = initialValue;
            size = initialValue.length;
        }
    }

    // appendByte
    public void append(byte b) {
        grow(size +1);
        buf[size] = b;
        size++;
    }

    // appendBytes
    public void append(byte[] b, int off, int len) {
        grow(size+len);
        System.arraycopy(b, off, buf, size, len);
        size += len;
    }

    // quick append
    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    // ensureCapacity if required
    private void grow(int newSize) {
        if (newSize <= buf.length) {
            return;
        }

        // Allocates twice the required size, not twice the current capacity: with 64 bytes full,
        // appending one byte gives a capacity of 130.
        byte[] newBuf = new byte[2*newSize];
        System.arraycopy(buf, 0, newBuf, 0, size);
        buf = newBuf;
    }

    // delete part of the array
    // @param start bytes before this will be copied
    // @param end index right after the region to delete (use length()-end for the number of bytes after)
    public void delete(int start, int end) {
        if (start > end) {
            throw new IndexOutOfBoundsException();
        }

        // Moves the bytes from end onward down to start. For example, delete(2,5) with size 10
        // copies 5 bytes from index 5 to index 2, leaving size 7.
        System.arraycopy(buf, end, buf, start, this.size-end);
        this.size = this.size - (end - start);
    }

    public byte[] getBuffer() {
        return getBuffer(false);
    }

    public byte get(int idx) {
        return buf[idx];
    }

    public byte[] getBuffer(boolean trimmed) {
        if (!trimmed) {
            // The untrimmed buffer is the live backing array and is usually longer than length(),
            // so callers must use length() to know where the data ends.
            return buf;
        }

        byte[] ret = new byte[size];
        System.arraycopy(buf, 0, ret, 0, size);
        return ret;
    }

    @Override
    public String toString() {
        if (size==0) {
            return "[] (len="+size+")";
        }

        StringBuilder builder = new StringBuilder("[");

        String separator = "";
        for (int i = 0; i < size; i++) {
            builder.append(separator).append(buf[i]);
            separator = ",";
        }

        return builder.append("] (len=").append(size).append(")").toString();
    }

    /**
     * The range is checked only against the backing array's capacity, not against size, so it can
     * include bytes past length().
     */
    public byte[] getBuffer(int offset, int len) {
        byte[] ret = new byte[len];
        System.arraycopy(buf, offset, ret, 0, len);
        return ret;
    }
}
