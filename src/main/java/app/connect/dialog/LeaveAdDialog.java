/*
 * Shows a bottom-anchored dialog that may carry a native ad, with a leave button that closes the
 * dialog and runs onLeave 50 ms later, and a speed-test link that opens NetworkTestActivity and
 * logs a tracking event. The ad is set up in loadAd during onCreate only when an AdWrapper was
 * given; its action listener hides the ad area on failure and closes the dialog. show logs a
 * window-shown event, and a back press runs an optional callback after the default handling.
 */
package app.connect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.analytics.events.GenericEventLogger;
import app.analytics.events.SpeedTestEventLogger;
import base.util.ClickListenerFactory;
import com.free.vpn.norderel.main.NetworkTestActivity;
import com.free.vpn.norderel.main.widget.SkinNativeAdView;
import app.sdk.kit.ads.mediation.api.model.AdWrapper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LeaveAdDialog extends Dialog {
    /**
     * Null until setOnBackPressedCallback is called; while null, a back press only does the
     * default handling.
     */
    public Function0<Unit> onBackPressedCallback;
    /**
     * May be null; loadAd then leaves the ad views exactly as the layout defines them.
     */
    public AdWrapper ad;
    public final Function0<Unit> onLeave;

    public LeaveAdDialog(Context context, AdWrapper adWrapper, Function0<Unit> callback) {
        super(context, com.free.fast.swift.vpn.status.R.style.ConnectDialogTheme);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.ad = adWrapper;
        this.onLeave = callback;
    }

    @Override
    public void onBackPressed() {
        // The default handling cancels the dialog if it is cancelable, and only then does the
        // optional callback run.
        super.onBackPressed();
        Function0<Unit> callback = this.onBackPressedCallback;
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Display display;
        WindowManager windowManager;
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        setContentView(com.free.fast.swift.vpn.status.R.layout.dialog_leave_ad);
        Window window2 = getWindow();
        if (window2 == null || (windowManager = window2.getWindowManager()) == null) {
            display = null;
        } else {
            display = windowManager.getDefaultDisplay();
        }
        Window window3 = getWindow();
        WindowManager.LayoutParams attributes = window3 != null ? window3.getAttributes() : null;
        if (attributes != null) {
            attributes.width = display != null ? Integer.valueOf(display.getWidth()) : null;
        }
        // Unlike the other dialogs here, an outside tap closes this one, and that path does not
        // run onLeave.
        setCanceledOnTouchOutside(true);
        findViewById(com.free.fast.swift.vpn.status.R.id.btnOk).setOnClickListener(view -> {
            dismiss();
            // onLeave runs 50 ms after the dismiss, outside the click handler, rather than while
            // the dialog is still closing.
            ClickListenerFactory.runDelayed(50L, () -> {
                this.onLeave.invoke();
                return Unit.INSTANCE;
            });
        });
        // The activity is started from the dialog's context, then the event is logged, then the
        // dialog closes; onLeave is not called on this path.
        findViewById(com.free.fast.swift.vpn.status.R.id.textSpeedTest).setOnClickListener(ClickListenerFactory.create(() -> {
            getContext().startActivity(new Intent(getContext(), NetworkTestActivity.class));
            SpeedTestEventLogger.instance.track("st_entrance_click", "leave_window");
            dismiss();
            return Unit.INSTANCE;
        }));
        // Must run after setContentView, because it looks up the ad views in this layout.
        loadAd();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        GenericEventLogger.instance.track("leave_ad_window_show");
    }

    public final void loadAd() {
        AdWrapper adWrapper = this.ad;
        if (adWrapper != null) {
            SkinNativeAdView skinNativeAdView = (SkinNativeAdView) findViewById(com.free.fast.swift.vpn.status.R.id.nativeAdView);
            View layoutAd = findViewById(com.free.fast.swift.vpn.status.R.id.layoutAd);
            // The ad is bound before its container is made visible, and the action listener is
            // attached last.
            skinNativeAdView.setupAd(adWrapper);
            Intrinsics.checkExpressionValueIsNotNull(layoutAd, "layoutAd");
            layoutAd.setVisibility(View.VISIBLE);
            // The listener keeps the ad container and this dialog, so an ad action can hide the
            // container and close the dialog.
            skinNativeAdView.setOnAdActionListener(new LeaveAdListener(layoutAd, this));
        }
    }

    public final void setOnBackPressedCallback(Function0<Unit> callback) {
        this.onBackPressedCallback = callback;
    }
}
