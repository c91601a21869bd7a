/*
 * Dialog bound to a host context that will not open over a finishing or destroyed Activity, and
 * that skips closing when that Activity is destroyed. On creation it centers the window, inflates
 * its layout, stretches the width to the default display and turns off closing by outside touch.
 * After show() succeeds, it passes an action and the application's top activity to
 * ClickListenerFactory.runWith, and that action dismisses the dialog if it is still showing. Each
 * real dismissal from the showing state is followed by one call to dismissCallback.
 */
package app.connect.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.free.fast.swift.vpn.status.R;

import base.util.ClickListenerFactory;
import com.free.vpn.norderel.VpnApplication;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ActivityBoundDialog extends Dialog {
    /**
     * Kept apart from the Dialog's own context so show() and dismiss() can test whether the host
     * is an Activity and what state it is in.
     */
    public final Context context;
    public final Function0<Unit> dismissCallback;

    /**
     * 构造方法
     *
     * @param mContext        上下文
     * @param dismissCallback 关闭回调
     */
    public ActivityBoundDialog(Context mContext, Function0<Unit> dismissCallback) {
        super(mContext, R.style.ConnectDialogTheme);
        this.context = mContext;
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void dismiss() {
        Context hostContext = this.context;
        // Dismissing against a destroyed Activity is skipped. In that case dismissCallback does
        // not run either.
        if (hostContext instanceof Activity && ((Activity) this.context).isDestroyed()) {
            return;
        }
        // This guard makes repeated dismiss calls harmless: only the call that actually hides the
        // window runs dismissCallback, so it fires at most once per showing.
        if (this.isShowing()) {
            super.dismiss();
            this.dismissCallback.invoke();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        setContentView(R.layout.dialog_activity_bound);
        window = this.getWindow();
        Display display = null;
        if (window != null) {
            WindowManager windowManager = window.getWindowManager();
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
        }

        window = this.getWindow();
        Integer width = null;
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                if (display != null) {
                    // The window takes the full display width, e.g. 1080 on a 1080-pixel-wide
                    // screen, while the height keeps the theme's value.
                    lp.width = display.getWidth();
                } else {
                    lp.width = width;
                }
            }
        }

        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        Context hostContext = this.context;
        // Unlike dismiss(), this also returns early while the Activity is finishing, so no window
        // is added to an Activity that is going away.
        if (hostContext instanceof Activity && (((Activity) hostContext).isFinishing() || ((Activity) this.context).isDestroyed())) {
            return;
        }

        super.show();
        // 仍在显示时关闭弹窗
        final class AutoDismissAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                this.perform();
                return Unit.INSTANCE;
            }

            /**
             * If the dialog is already closed this does nothing; otherwise dismiss() still applies
             * its destroyed-Activity guard and runs dismissCallback.
             */
            public final void perform() {
                if (ActivityBoundDialog.this.isShowing()) {
                    ActivityBoundDialog.this.dismiss();
                }
            }

            AutoDismissAction() {
                super(0);
            }
        }

        // super.show() has already run, so isShowing() is true here; ClickListenerFactory decides
        // when the action is invoked.
        ClickListenerFactory.runWith(VpnApplication.Companion.getInstance().getTopActivity(), new AutoDismissAction());
    }
}
