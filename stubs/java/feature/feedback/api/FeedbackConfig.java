// Stand-in for the maker's feedback library API (feature.feedback.api): the screens' settings and navigation the app implements.
package feature.feedback.api;

import android.graphics.drawable.Drawable;

/** What the app supplies to the feedback and FAQ screens: where they open, their texts and button. */
public interface FeedbackConfig {
    void openFeedback(String from);

    void openFaq(String from);

    String getAppTag();

    String getTitle();

    Drawable getButtonBackground();

    String getSubtitle();

    void openWebPage(String url, String title);
}
