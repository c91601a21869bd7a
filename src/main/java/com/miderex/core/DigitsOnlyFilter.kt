/*
 * Accepts only file names made wholly of digits; the directory argument is ignored.
 */
package com.miderex.core

import android.text.TextUtils

import java.io.File

internal object DigitsOnlyFilter : java.io.FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return TextUtils.isDigitsOnly(name)
    }
}
