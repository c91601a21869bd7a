/*
 * Predicate that keeps only non-empty tokens; HostsFile uses it to drop the empty pieces left by
 * repeated spaces or tabs.
 */
package com.miderex.core.dns;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NonEmptyFilter extends Lambda<Boolean> implements Function1<String, Boolean> {
    public static final NonEmptyFilter INSTANCE = new NonEmptyFilter();

    public NonEmptyFilter() {
        super(1);
    }

    public Boolean invoke(String it) {
        return Boolean.valueOf(it.length() > 0);
    }
}
