// Stand-in for the maker's download library (lib.base.download): how a download reports its end.
package lib.base.download.callback

import android.content.Context

interface DownloadListener {
    fun onDownloadFailed(context: Context, reason: String)
    fun onDownloadComplete(context: Context, path: String)
}
