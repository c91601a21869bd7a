package com.miderex.core.acl

import android.content.Context
import com.miderex.core.util.Utils
import java.io.File

/**
 * The access control lists handed to ss-local with --acl, kept as "<id>.acl" in the working dir.
 */
object Acl {
    const val CURRENT = "current"

    /**
     * For example, id "current" gives "current.acl" in Utils.dir(context).
     */
    fun getFile(id: String, context: Context) = File(Utils.dir(context), "$id.acl")
}
