/*
 * Pools 512-byte heap ByteBuffers on top of ObjectPool, logging each new allocation and counting
 * the buffers that are currently out. Borrowing and returning both clear the buffer, so position
 * and limit start fresh, and they move the size counter up and down.
 */
package com.miderex.core.dns;

import com.miderex.core.util.NoLog;
import com.miderex.core.util.ObjectPool;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class BigBufferPool extends ObjectPool<ByteBuffer> {
    public final String name;
    /**
     * Borrowed minus returned; a null return leaves it unchanged.
     */
    public final AtomicInteger size;

    // defaults max to 10 when the bit for it is set in mask
    public BigBufferPool(String name, int max, int mask, DefaultConstructorMarker marker) {
        // Only that one bit is tested, so mask 3 also gives 10 while mask 1 keeps the passed max.
        this(name, (mask & 2) != 0 ? 10 : max);
    }

    public final String getName() {
        return name;
    }

    public final AtomicInteger getSize() {
        return size;
    }

    public BigBufferPool(final String name, final int max) {
        super(max);
        this.name = name;
        size = new AtomicInteger(0);
    }

    @Override
    public ByteBuffer createObject() {
        // The tag joins the buffer size and the pool name, for example "bufferPool_512_udp".
        NoLog.e("bufferPool_" + 512 + "_" + name, CreateObjectLogMessage.INSTANCE);
        return ByteBuffer.allocate(512);
    }

    @Override
    public ByteBuffer borrowObject() {
        final ByteBuffer buffer = super.borrowObject();
        buffer.clear();
        size.incrementAndGet();
        return buffer;
    }

    @Override
    public void returnObject(final ByteBuffer obj) {
        if (obj == null) {
            return;
        }
        obj.clear();
        size.decrementAndGet();
        super.returnObject(obj);
    }
}
