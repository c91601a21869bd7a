/*
 * Fixed 776-byte array with pos and limit marking the range in use; clear zeroes both, which
 * ByteArrayPool does on return.
 */
package com.miderex.core.dns;

public final class MyByteArray {
    public final byte[] internal = new byte[776];
    public int pos;
    public int limit;

    public final void clear() {
        pos = 0;
        limit = 0;
    }

    public final byte[] getByteArray() {
        // Both being zero is the cleared state, so the array is readable only after a nonzero pos
        // or limit is set.
        if (pos == 0 && limit == 0) {
            throw new IllegalStateException("please use setParameters First or no need to use byte array because of no data");
        }

        return internal;
    }

    public final void setParameters(int currentPos, int currentLimit) {
        pos = currentPos;
        limit = currentLimit;
    }
}
