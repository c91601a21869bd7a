/*
 * Holds a process-wide set of IP strings, reached through a lazily created singleton, and offers
 * add, remove, clear, membership and size calls on it. The set is a concurrent skip-list set, so
 * its entries are unique and kept sorted, and the calls need no lock of their own.
 */
package com.miderex.core.dns;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.concurrent.ConcurrentSkipListSet;

public final class WhiteList {

    public static WhiteList sInstance;

    public static WhiteList getInstance() {
        return Companion.getInstance();
    }
    public static final Companion Companion = new Companion(null);
    public static String TAG;

    public final ConcurrentSkipListSet<String> list = new ConcurrentSkipListSet<>();

    static {
        TAG = WhiteList.class.getSimpleName();
    }

    public final void add(String ip) {
        list.add(ip);
    }

    public final void clear() {
        list.clear();
    }

    /**
     * Plain string equality, so differently written forms of the same address do not match.
     */
    public final boolean contains(String ip) {
        return list.contains(ip);
    }

    public final void remove(String ip) {
        list.remove(ip);
    }

    /**
     * ConcurrentSkipListSet counts by walking its entries, so the cost grows with the set, and the
     * count can be stale while other threads change it.
     */
    public final int size() {
        return list.size();
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Same double-checked creation as in CustomDnsList: the inner check under the class lock
         * stops a second instance from being built.
         */
        public final WhiteList getInstance() {
            if (WhiteList.sInstance == null) {
                synchronized (WhiteList.class) {
                    if (WhiteList.sInstance == null) {
                        WhiteList.sInstance = new WhiteList();
                    }
                }
            }

            return WhiteList.sInstance;
        }

        public final String getTAG() {
            return WhiteList.TAG;
        }

        public final void setTAG(String tag) {
            WhiteList.TAG = tag;
        }

    }
}
