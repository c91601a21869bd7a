/*
 * Orders AppListAdapter.ItemData entries by title; an argument of any other type makes the cast
 * throw ClassCastException.
 */
package com.free.vpn.norderel.main

import com.free.vpn.norderel.main.adapter.AppListAdapter

internal class AppNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        o1 as AppListAdapter.ItemData
        o2 as AppListAdapter.ItemData
        return compareValues(o1.title, o2.title)
    }
}
