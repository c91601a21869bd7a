/*
 * Supplies a new insertion-ordered set with initial capacity 1 on each call; HostsFile passes it
 * in for a parsed hostname that has no set yet.
 */
package com.miderex.core.dns;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LinkedSetFactory extends Lambda<Set<InetAddress>> implements Function0<Set<InetAddress>> {
    public static final LinkedSetFactory INSTANCE = new LinkedSetFactory();

    public LinkedSetFactory() {
        super(0);
    }

    public Set<InetAddress> invoke() {
        return new LinkedHashSet<>(1);
    }
}
