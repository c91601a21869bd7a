/*
 * Builds a log message naming the given file, formatted only when invoked.
 */
package com.miderex.core

import java.io.File

internal class OldProcessLog(
        private val file: File
) : () -> Any {
    override fun invoke(): Any = "old process is=" + file.name
}
