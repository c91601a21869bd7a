/*
 * Configures the feedback feature: both open calls start FeedBackActivity from the current top
 * Activity, passing the caller's source and a mode of feedback or faq, and the getters supply a
 * fixed tag and title, an empty subtitle and a button background drawable from the application's
 * resources.
 */
package app.feedback;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.free.fast.swift.vpn.status.R;
import com.free.vpn.norderel.VpnApplication;
import com.free.vpn.norderel.main.FeedBackActivity;

import feature.feedback.api.FeedbackConfig;
import kotlin.jvm.internal.Intrinsics;

public final class FeedbackNavigator implements FeedbackConfig {

    @Override
    public void openFeedback(String from) {
        Intrinsics.checkParameterIsNotNull(from, "from");
        Activity topActivity = VpnApplication.Companion.get().getTopActivity();
        // With no top Activity the request is dropped without any error; the same holds in
        // openFaq.
        if (topActivity != null) {
            FeedBackActivity.Companion.start(topActivity, from, "feedback");
        }
    }

    @Override
    public void openFaq(String from) {
        Intrinsics.checkParameterIsNotNull(from, "from");
        Activity topActivity = VpnApplication.Companion.get().getTopActivity();
        if (topActivity != null) {
            FeedBackActivity.Companion.start(topActivity, from, "faq");
        }
    }

    @Override
    public String getAppTag() {
        return "xxx";
    }

    @Override
    public String getTitle() {
        return "Send Feedback to Swift VPN ";
    }

    @Override
    public Drawable getButtonBackground() {
        // Loads the drawable from the application's resources each time it is called, so every
        // caller gets the result of a fresh lookup.
        return VpnApplication.Companion.get().getResources().getDrawable(R.drawable.bg_btn);
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public void openWebPage(String url, String title) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(title, "title");
    }
}
