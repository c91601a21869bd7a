/*
 * Parses hosts-file text into a map from hostname to the addresses listed for it, and also serves
 * as a cache that can be added to later. Each line has its comment stripped and is split on spaces
 * and tabs; its first token must parse as a numeric IP, and the tokens after it become hostnames
 * for that address. resolve returns a host's addresses in a fresh random order on each call, and
 * cache adds new pairs.
 */
package com.miderex.core.dns;

import com.miderex.core.util.NoLog;
import com.miderex.core.util.Utils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.sequences.Sequence;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HostsFile {

    /**
     * Insertion-ordered; per-host sets come from LinkedSetFactory while parsing and from
     * mutableSetOf in cache.
     */
    public final Map<String, Set<InetAddress>> map;
    public static final Companion Companion = new Companion(null);

    public final List<InetAddress> resolve(String hostname) {
        Set<InetAddress> set = map.get(hostname);
        // shuffled returns a new list, so the stored set keeps its order while callers may see a
        // different first address each time.
        List<InetAddress> list = set != null ? CollectionsKt.shuffled(set) : null;
        // Logging happens only on a hit with at least one address, which also keeps
        // FindHostLogMessage's first call off an empty list.
        if ((list != null ? CollectionsKt.firstOrNull(list) : null) != null) {
            NoLog.e("dnsdns", new FindHostLogMessage(hostname, list));
        }
        return list;
    }

    public HostsFile(String input) {
        this.map = new LinkedHashMap<>();
        Iterator<String> lineIterator = kotlin.text.StringsKt.lineSequence(input).iterator();
        while(lineIterator.hasNext()) {
            String line = lineIterator.next();
            Sequence<String> split = kotlin.sequences.SequencesKt.filter(kotlin.text.StringsKt.splitToSequence(kotlin.text.StringsKt.substringBefore(line, '#', line), new char[]{' ', '\t'}, false, 0), NonEmptyFilter.INSTANCE);
            String ip = kotlin.sequences.SequencesKt.firstOrNull(split);
            if (ip != null) {
                // When parseNumericAddress returns null, for example for a line that starts with a
                // hostname, the whole line is skipped.
                InetAddress address = Utils.INSTANCE.parseNumericAddress(ip);
                if (address != null) {
                    Iterator<String> hostIterator = kotlin.sequences.SequencesKt.drop(split, 1).iterator();
                    while(hostIterator.hasNext()) {
                        String host = hostIterator.next();
                        // LinkedSetFactory supplies the set for a host not yet in the map, and the
                        // address is added to the returned set, so a host named on several lines
                        // gathers every address.
                        Utils.INSTANCE.computeIfAbsentCompat(this.map, host, LinkedSetFactory.INSTANCE).add(address);
                    }
                }
            }
        }
    }

    public HostsFile(String input, int mask, DefaultConstructorMarker marker) {
        // Mask bit 1 discards input and parses empty text, which gives an empty map; the
        // no-argument constructor uses mask 1.
        this((mask & 1) != 0 ? "" : input);
    }
    public HostsFile() {
        this( null, 1, null);
    }
    public final int getConfiguredHostnames() {
        return this.map.size();
    }

    /**
     * 添加到缓存
     */
    public final void cache(String hostname, InetAddress address) {

        // A null hostname or address is ignored; a known host's set is added to, so storing the
        // same address again leaves it unchanged.
        if (hostname != null && address != null) {
            NoLog.e("dnsdns", new StoreHostLogMessage(hostname, address));
            Set<InetAddress> set = map.get(hostname);
            if (set != null) {
                set.add(address);
            } else {
                map.put(hostname, SetsKt.mutableSetOf(address));
            }
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
