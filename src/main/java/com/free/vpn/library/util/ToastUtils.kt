package com.free.vpn.library.util

import android.content.Context
import android.widget.Toast

/** Short toasts shown through the application context. */
object ToastUtils {
    @JvmStatic
    fun show(context: Context, message: String) {
        // The application context keeps the toast from holding an activity that may finish first.
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
