/*
 * Shows a centered dialog that hosts the connection animation, runs it for a fixed time, switches
 * to a finished message and then closes itself, calling onFinished. The animation view is created
 * lazily through ConnectAnimFactory on first access, so onCreate and the timers started in show
 * work on the same instance. show schedules a chain of delayed steps, and each later step first
 * checks isShowing, so closing the dialog early stops the chain from touching a hidden dialog.
 */
package app.connect.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.connect.anim.ConnectAnimFactory;
import base.util.ClickListenerFactory;
import com.free.vpn.shoora.R;
import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectingDialog extends Dialog {
    public final Context context;
    public final Function0<Unit> onFinished;
    /**
     * Lazy, so the view is built once, on the first getAnimation call, with the dialog's context;
     * that one view is put into the layout and driven by the timers.
     */
    public final Lazy<ConnectAnimInterface> animation;

    public ConnectingDialog(Context mContext, Function0<Unit> dismissCallback) {
        super(mContext, com.free.fast.swift.vpn.status.R.style.ConnectDialogTheme);
        Intrinsics.checkParameterIsNotNull(mContext, "mContext");
        Intrinsics.checkParameterIsNotNull(dismissCallback, "dismissCallback");
        this.context = mContext;
        this.onFinished = dismissCallback;
        this.animation = LazyKt.lazy(() -> ConnectAnimFactory.INSTANCE.createView(this.context));
    }

    @Override
    public void onCreate(Bundle bundle) {
        Display display;
        WindowManager windowManager;
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(com.free.fast.swift.vpn.status.R.layout.dialog_connecting);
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
        // Outside taps are ignored, so the dialog normally closes only from the timer chain in
        // show. The container is cleared before the animation is added because a view that still
        // has a parent cannot be added again, which would happen on a repeated onCreate.
        setCanceledOnTouchOutside(false);
        ((FrameLayout) findViewById(R.id.connectAnimViewContainer)).removeAllViews();
        ((FrameLayout) findViewById(R.id.connectAnimViewContainer)).addView(getAnimation());
    }

    @Override
    public void show() {
        Context ownerContext = this.context;
        if (!(ownerContext instanceof Activity) || (!((Activity) ownerContext).isFinishing() && !((Activity) this.context).isDestroyed())) {
            // The animation steps are scheduled only when the dialog really shows, so a blocked
            // show starts no timers.
            super.show();
            // Run the animation, show the finished state after 5s, then close 2s later.
            ClickListenerFactory.runDelayed(getAnimation().needsDelay() ? 1200L : 0L, () -> {
                // Worked timing: when needsDelay is true the animation starts 1200 ms after show,
                // the finished text appears at 6200 ms and the dialog closes at 8200 ms; otherwise
                // these happen at 0, 5000 and 7000 ms.
                getAnimation().startAnim();
                ClickListenerFactory.runDelayed(5000L, () -> {
                    // Skips the finished state if the dialog was dismissed during the 5000 ms
                    // wait; the closing step checks again because a dismiss can also happen in the
                    // last 2000 ms.
                    if (isShowing()) {
                        getAnimation().stopAnim();
                        // These lookups expect the dialog_connecting layout to hold both ids; the
                        // Kotlin checks throw if a view is missing.
                        TextView speedUpTips = (TextView) findViewById(R.id.speedUpTips);
                        Intrinsics.checkExpressionValueIsNotNull(speedUpTips, "speedUpTips");
                        speedUpTips.setText("Speeding Up Complete!");
                        TextView speedFinishTips = (TextView) findViewById(R.id.speedFinishTips);
                        Intrinsics.checkExpressionValueIsNotNull(speedFinishTips, "speedFinishTips");
                        speedFinishTips.setVisibility(View.VISIBLE);
                        ClickListenerFactory.runDelayed(2000L, () -> {
                            if (isShowing()) {
                                dismiss();
                            }
                            return Unit.INSTANCE;
                        });
                    }
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void dismiss() {
        Context ownerContext = this.context;
        // onFinished runs only when this call actually closes a shown dialog on an owner not yet
        // destroyed, so it fires at most once per show.
        if (!(ownerContext instanceof Activity) || !((Activity) this.context).isDestroyed()) {
            if (isShowing()) {
                super.dismiss();
                this.onFinished.invoke();
            }
        }
    }

    /**
     * Returns the single lazily created view; the first call builds it, so calling this from
     * onCreate before show is fine.
     */
    public final ConnectAnimInterface getAnimation() {
        return animation.getValue();
    }
}
