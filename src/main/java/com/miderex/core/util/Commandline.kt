package com.miderex.core.util

/**
 * Turns a command line back into one string, quoting the arguments a shell would split.
 */
object Commandline {
    /**
     * Null gives "". An empty argument becomes '' so it still counts as one word.
     */
    fun toString(args: List<String>?): String = args.orEmpty().joinToString(" ") { arg ->
        when {
            arg.isEmpty() -> "''"
            arg.any { it.isWhitespace() || it == '\'' || it == '"' } ->
                if (arg.contains('"')) "'${arg.replace("'", "'\\''")}'" else "\"$arg\""
            else -> arg
        }
    }
}
