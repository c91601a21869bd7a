// Stand-in for the maker's environment library (common.env): the process's Application, as the platform
// reports it.
package common.env

import android.content.Context

object CommonEnv {
    @JvmStatic
    fun getContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
