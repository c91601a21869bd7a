/*
 * Pools reusable objects in a lock-free queue, calling the subclass's createObject to fill it and
 * again whenever a borrow finds it empty. The three-argument constructor also schedules a
 * background task that tops the queue up to minSize or trims it to maxSize. shutdown stops that
 * task.
 */
package com.miderex.core.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ObjectPool<T> {
    public ConcurrentLinkedQueue<T> pool;
    public ScheduledExecutorService executorService;

    public ObjectPool(int size) {
        initialize(size);
    }

    public ObjectPool(final int minSize, final int maxSize, long checkPeriod) {
        initialize(minSize);
        executorService = Executors.newSingleThreadScheduledExecutor();
        // Runs first after one period, then checkPeriod seconds after each run ends; with minSize
        // 2 and maxSize 5, a size of 0 adds 2 objects and a size of 7 polls away 2.
        executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                int size = pool.size();
                if (size < minSize) {
                    int numObjectsToAdd = minSize - size;
                    for (int i = 0; i < numObjectsToAdd; i++) {
                        pool.add(createObject());
                    }
                } else if (size > maxSize) {
                    int numObjectsToRemove = size - maxSize;
                    for (int i = 0; i < numObjectsToRemove; i++) {
                        pool.poll();
                    }
                }
            }
        }, checkPeriod, checkPeriod, TimeUnit.SECONDS);
    }

    /**
     * Called from the constructors, before any subclass constructor body runs, so createObject
     * must not depend on fields the subclass sets.
     */
    private void initialize(int size) {
        pool = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < size; i++) {
            pool.add(createObject());
        }
    }

    public abstract T createObject();

    /**
     * An empty pool never blocks or fails: a fresh object is created instead.
     */
    public T borrowObject() {
        T object = pool.poll();
        if (object == null) {
            object = createObject();
        }
        return object;
    }

    public void returnObject(T object) {
        if (object == null) return;
        pool.offer(object);
    }

    public void shutdown() {
        // Null when the single-size constructor was used, so shutdown then does nothing; queued
        // objects stay in the pool.
        if (executorService != null) {
            executorService.shutdown();
        }
    }


}
