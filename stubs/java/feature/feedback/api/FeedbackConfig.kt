// Stand-in for the maker's feedback library API (feature.feedback.api): what the app tells the feedback screens.
package feature.feedback.api

import android.graphics.drawable.Drawable

interface FeedbackConfig {
    fun openFeedback(from: String)
    fun openFaq(from: String)
    fun getAppTag(): String
    fun getTitle(): String
    fun getButtonBackground(): Drawable
    fun getSubtitle(): String
    fun openWebPage(url: String, title: String)
}
