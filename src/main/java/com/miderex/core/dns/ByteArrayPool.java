/*
 * Pools MyByteArray objects with a capacity of 5 passed to ObjectPool, and resets each one's pos
 * and limit on return, so the next borrower sees no stale range.
 */
package com.miderex.core.dns;

import com.miderex.core.util.ObjectPool;

public final class ByteArrayPool extends ObjectPool<MyByteArray> {

    public ByteArrayPool( ) {
        super(5);
    }

    @Override
    public MyByteArray createObject() {
        return new MyByteArray();
    }

    @Override
    public MyByteArray borrowObject() {
        return super.borrowObject();
    }

    @Override
    public void returnObject(MyByteArray obj) {
        if (obj != null) {
            obj.clear();
        }
        super.returnObject(obj);
    }
}
