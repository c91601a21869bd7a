/*
 * Full-screen activity that displays one native ad supplied by a static AdLoader. Callers use
 * launch or Companion.start, which stores the loader before starting the activity. onCreate
 * inflates the ad layout into the content frame, hands its NativeAdView to the loader, and
 * finishes the activity on any ad action. onDestroy destroys the loader and clears the static
 * field. When the remote show_close_time setting is positive, onResume posts a countdown that
 * hides the close button and blocks the back key, ticking once per second until it reaches zero.
 */
package com.norderel.feature.ad.admob.adapter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norderel.feature.ad.admob.adapter.R;
import com.norderel.feature.ad.mediator.publish.NativeAdView;

import shared.ads.feature.ad.admob.adapter.layout.AdMobAdFactory;
import shared.ads.feature.ad.mediator.loader.publish.AdLoader;
import ads.remoteconfig.RemoteConfigSection;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class FullAdActivity extends Activity {
    /**
     * Handoff slot between the launcher and the activity, shared by all instances. start sets it,
     * onCreate reads it, and onDestroy clears it.
     */
    public static AdLoader adLoader;

    public static final void launch(Context context, AdLoader loader) {
        Companion.start(context, loader);
    }

    /**
     * True whenever no countdown is active. startCloseCountdown sets it to false while seconds
     * remain and back to true at zero.
     */
    public boolean backPressAllowed = true;

    public static final KProperty[] delegatedProperties;
    public static final Companion Companion;
    /**
     * The config section is fetched on the first getFullNativeConfig call and then reused for the
     * rest of this activity instance.
     */
    public final Lazy fullNativeConfigDelegate = LazyKt.lazy(FullNativeConfigProvider.INSTANCE);

    public final RemoteConfigSection getFullNativeConfig() {
        Lazy delegate = this.fullNativeConfigDelegate;
        KProperty property = delegatedProperties[0];
        return (RemoteConfigSection)delegate.getValue();
    }

    @Override
    public void onBackPressed() {
        // While the countdown runs, the back key is swallowed.
        if (this.backPressAllowed) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(null);
        // Window features must be requested before content is added, so this call has to stay
        // ahead of the addView below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With no loader, for example when the activity is created again after onDestroy cleared
        // it, the activity shows an empty full-screen window.
        if (adLoader != null) {
            FrameLayout adContainer = (FrameLayout)this.findViewById(android.R.id.content);
            // The layout is inflated without attaching so that its root gets the container's
            // layout params, and then it is added explicitly.
            View adView = this.getLayoutInflater().inflate(AdMobAdFactory.FULL_AD_LAYOUT, adContainer, false);
            adContainer.addView(adView);
            if (adView != null) {
                NativeAdView sdkAdView = (NativeAdView)adView.findViewById(R.id.nativeAdView);
                if (sdkAdView != null) {
                    // Any reported ad action ends the activity whatever the flag value is, which
                    // leads to onDestroy and the loader cleanup.
                    sdkAdView.setOnAdActionListener(new NativeAdView.OnAdActionListener() {
                        @Override
                        public final void onAdAction(boolean flag) {
                            FullAdActivity.this.finish();
                        }
                    });
                    AdLoader loader = adLoader;
                    loader.show(this, sdkAdView);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdLoader loader = adLoader;
        if (loader != null) {
            loader.destroy();
        }

        // Cleared so that a later onCreate without a fresh launch does not reuse a destroyed
        // loader.
        adLoader = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero, negative or missing value leaves back navigation allowed and the close views
        // untouched.
        if (this.getFullNativeConfig().getInt("show_close_time", 0) > 0) {
            TextView closeTimeView = (TextView)this.findViewById(R.id.ad_close_time);
            if (closeTimeView != null) {
                // Posting on the view delays the start by 400 ms and runs it on the UI thread.
                closeTimeView.postDelayed(new CloseCountdownTask(closeTimeView, this), 400L);
            }

        }
    }

    // Shows the remaining seconds and blocks back navigation until the countdown reaches zero
    public final void startCloseCountdown(final TextView countdownView, final int remainTime) {
        // Stops rescheduling once the activity is finishing or destroyed. With remainTime 3, the
        // view shows 3, 2 and 1 one second apart. The following call with 0 then re-enables back
        // navigation and swaps the countdown for the close button.
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (remainTime > 0) {
                this.backPressAllowed = false;
                countdownView.setText(String.valueOf(remainTime));
                countdownView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Each tick schedules the next one with one second fewer. The captured
                        // final remainTime fixes the value used for this step.
                        FullAdActivity.tickCloseCountdown(FullAdActivity.this, countdownView, remainTime - 1);
                    }
                }, 1000L);
            } else {
                this.backPressAllowed = true;
            }

            // The close button is visible only while back is allowed, and the countdown view
            // always gets the opposite state.
            this.setViewVisible(this.findViewById(R.id.ad_close), this.backPressAllowed);
            this.setViewVisible(countdownView, !this.backPressAllowed);
        }
    }

    public final void setViewVisible(View view, boolean flag) {
        if (view != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so hidden views take up no layout space.
            view.setVisibility(flag ? 0 : 8);
        }

    }

    /**
     * Static bridge that the posted runnables use to reach startCloseCountdown.
     */
    public static final void tickCloseCountdown(FullAdActivity activity, TextView countdownView, int remain) {
        activity.startCloseCountdown(countdownView, remain);
    }

    public static final void setAdLoader(AdLoader loader) {
        adLoader = loader;
    }

    public static final RemoteConfigSection fullNativeConfigOf(FullAdActivity activity) {
        return activity.getFullNativeConfig();
    }

    static {
        // Property metadata for the lazy fullNativeConfig delegate. getFullNativeConfig reads it
        // as delegatedProperties[0].
        PropertyReference1Impl fullNativeConfigProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FullAdActivity.class), "fullNativeConfig", "getFullNativeConfig()Lcom/heflash/feature/remoteconfig/publish/IFunction;");
        Reflection.property1(fullNativeConfigProperty);
        delegatedProperties = new KProperty[]{fullNativeConfigProperty};
        Companion = new Companion((DefaultConstructorMarker)null);
    }

    public static final class Companion {
        /**
         * Stores the loader before startActivity so that onCreate finds it. FLAG_ACTIVITY_NEW_TASK
         * allows the start from a context that is not an Activity.
         */
        public final void start(Context context, AdLoader loader) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            setAdLoader(loader);
            Intent intent = new Intent(context, FullAdActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
