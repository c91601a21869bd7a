/*
 * Returns its input with one space appended, so "ab" becomes "ab ".
 */
package com.miderex.core.dns

object AppendSpace : (String) -> String by {
    "$it "
}
