/*
 * Shared click handler for the settings feedback row that sends a feedback report tagged "Setting"
 * and logs a feedback click event.
 */
package com.free.vpn.norderel.main

import android.view.View
import app.analytics.events.PageEventLogger
import app.feedback.FeedbackSender

object FeedbackClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        FeedbackSender.ReportLogger.report("Setting", 5)
        PageEventLogger.instance.trackPageAction("feedback_click", "settings")
    }
}
