@file:JvmName("ListExtensions")

package app.common

/** The elements from [from] to [to], both clamped to the list, so a short list gives what it has. */
fun <T> List<T>.safeSubList(from: Int, to: Int): List<T> {
    // Example: on a 3-item list, (1, 10) gives items 1 and 2, and (5, 2) gives an empty list. The
    // result is a subList view of this list.
    val end = to.coerceIn(0, size)
    return subList(from.coerceIn(0, end), end)
}
