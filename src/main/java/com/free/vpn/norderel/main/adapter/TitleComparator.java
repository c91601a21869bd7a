package com.free.vpn.norderel.main.adapter;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

/** Orders app items by title. */
public final class TitleComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        // Assumes both values are AppItem. compareValues puts null titles first and compares the
        // rest by String order, which is case-sensitive.
        return ComparisonsKt.compareValues(((AppProxyAdapter.AppItem) first).getTitle(), ((AppProxyAdapter.AppItem) second).getTitle());
    }
}
