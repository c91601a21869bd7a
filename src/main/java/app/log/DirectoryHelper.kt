package app.log

import android.content.Context
import java.io.File

/** The app's own directories. */
object DirectoryHelper {
    /** Where the app's log files are kept (and the feedback upload takes them from). */
    @JvmStatic
    fun getLogDir(context: Context): File = File(context.filesDir, "log").apply { mkdirs() }
}
