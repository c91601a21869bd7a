/*
 * Keeps a replaceable list of ad-related host names and a shared map from host name to the IP
 * addresses to use for it. A requested host is matched against the list by substring in either
 * direction, and the IPs are then read from the map under the matched list entry, or under the
 * host itself when nothing matches. All state is static, so every caller shares it no matter which
 * reference it goes through.
 */
package com.miderex.core.dns;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class AdDomainManager {

    public static final AdDomainManager INSTANCE = new AdDomainManager();

    /**
     * The list is changed in place by setAdHost, so the list handed out by getAllHost reflects
     * later replacements.
     */
    public static ArrayList<String> usHost = CollectionsKt.arrayListOf( "googleapis.com",
        "googleadservices.com",
        "doubleclick.net",
        "googlesyndication.com",
        "google-analytics.com",
        "google.com"
);

    // key value key是域名 value是IP
    public static final ConcurrentHashMap<String, ConcurrentSkipListSet<String>> customDnsHostAndIps = new ConcurrentHashMap<>();

    public final void addDnsForHost(String host, List<String> ips) {
        // putIfAbsent keeps the set another thread put first, so concurrent adds all land in it.
        customDnsHostAndIps.putIfAbsent(host, new ConcurrentSkipListSet<String>());
        ConcurrentSkipListSet<String> list = customDnsHostAndIps.get(host);
        if (list != null) {
            list.addAll(ips);
        }
    }

    public final void clear() {
        // Empties only the IP map; the host list stays as it is.
        customDnsHostAndIps.clear();
    }

    public final boolean contains(String host) {
        // matches when either name contains the other
        for (String value : usHost) {
            // For example, host "ads.doubleclick.net" contains "doubleclick.net", and "google.com"
            // contains host "google"; ignoreCase is false, so case must match.
            if (StringsKt.contains(value, host, false) || StringsKt.contains(host, value, false)) {
                return true;
            }
        }
        return false;
    }

    public final boolean dnsIsSetBefore() {
        // True only when the map holds exactly as many hosts as the list; the keys are not
        // compared with the listed names.
        return customDnsHostAndIps.size() == usHost.size();
    }

    /**
     * Returns the first list entry, in list order, that matches by the two-way substring rule, or
     * null; "pagead2.googlesyndication.com" gives "googlesyndication.com".
     */
    public final String get(String host) {
        return usHost
                .stream().filter((value) -> StringsKt.contains(value, host, false) || StringsKt.contains(host, value, false)).findFirst().orElse(null);
    }

    public final List<String> getAllHost() {
        return usHost;
    }

    /**
     * IPs registered under a list entry such as "doubleclick.net" also serve "ad.doubleclick.net";
     * the result is a sorted snapshot of the skip-list set, or null when nothing is stored.
     */
    public final List<String> getCustomHostIps(String host) {
        String adsHost = get(host);
        if (adsHost == null) {
            adsHost = host;
        }
        ConcurrentSkipListSet<String> list = customDnsHostAndIps.get(adsHost);
        return list != null ? CollectionsKt.toList(list) : null;
    }



    public final void setAdHost(List<String> adsHost) {
        // An empty list is ignored, so the current hosts are kept rather than cleared.
        if (adsHost.isEmpty()) {
            return;
        }
        usHost.clear();
        usHost.addAll(adsHost);
    }
}
