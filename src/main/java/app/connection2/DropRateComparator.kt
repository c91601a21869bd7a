/*
 * Orders ProxyQos values by ascending dropRate, so the lowest loss comes first.
 */
package app.connection2

import com.miderex.core.model.ProxyQos

internal class DropRateComparator<T : ProxyQos> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(a.dropRate, b.dropRate)
}
