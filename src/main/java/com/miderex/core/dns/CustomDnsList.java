/*
 * Process-wide registry of host-to-IP overrides and of hosts marked for local resolution, reached
 * through a lazily created singleton. Unlike AdDomainManager, it matches hosts exactly and maps no
 * substrings. Both collections are concurrent, so the individual calls take no lock of their own.
 */
package com.miderex.core.dns;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class CustomDnsList {

    public static final Companion Companion = new Companion(null);

    public static CustomDnsList sInstance;

    public static CustomDnsList getInstance() {
        return Companion.getInstance();
    }
    // 替换的域名
    public final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> customDnsHostAndIps = new ConcurrentHashMap<>();
    // 设为本地解析的域名
    public final ConcurrentSkipListSet<String> localDnsHost = new ConcurrentSkipListSet<>();
    public static String TAG;


    /**
     * Same merge rules as AdDomainManager: IPs accumulate, also when two calls race on a new host.
     */
    public final void addDnsForHost(String host, List<String> ips) {
        customDnsHostAndIps.putIfAbsent(host, new ConcurrentSkipListSet<String>());
        ConcurrentSkipListSet<String> list = customDnsHostAndIps.get(host);
        if (list != null) {
            list.addAll(ips);
        }
    }

    /**
     * Returns false when the host is already present, since the set keeps no duplicates.
     */
    public final boolean addLocalDnsHost(String host) {

        return localDnsHost.add(host);
    }

    /**
     * Exact key lookup; returns a sorted snapshot of the IPs, or null when the host has none.
     */
    public final List<String> getCustomHostIps(String host) {

        ConcurrentSkipListSet<String> list = customDnsHostAndIps.get(host);
        return list != null ? kotlin.collections.CollectionsKt.toList(list) : null;
    }

    /**
     * Exact, case-sensitive membership test, so a subdomain of a listed host does not match.
     */
    public final boolean getLocalDnsHost(String host) {
        // 匹配host
        return localDnsHost.contains(host);
    }



    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Double-checked creation: the outer check skips the lock once the instance exists, and
         * the inner check stops two threads that both saw null from each building one.
         */
        public final CustomDnsList getInstance() {
            if (sInstance == null) {
                synchronized (CustomDnsList.class) {
                    if (sInstance == null) {
                        sInstance = new CustomDnsList();
                    }
                }
            }
            return sInstance;
        }

        public final String getTAG() {
            return CustomDnsList.TAG;
        }

        public final void setTAG(String tag) {
            CustomDnsList.TAG = tag;
        }

    }

    static {
        // TAG starts as "CustomDnsList" and can be replaced through the companion's setTAG.
        TAG = CustomDnsList.class.getSimpleName();
    }
}
