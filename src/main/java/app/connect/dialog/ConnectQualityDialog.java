/*
 * Two-choice dialog (fix or ignore) that reports the answer through onResult and logs each step
 * under the connect_quality event. Showing it sends a broadcast carrying the cancel_notify command
 * and logs a show event. The Fix button logs result fix, calls onResult(true) and dismisses. The
 * Ignore text logs result ignore, calls onResult(false) and dismisses. ClickListenerFactory.create
 * wraps both click actions, and a back-key close dismisses without calling onResult.
 */
package app.connect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.free.fast.swift.vpn.status.R;
import com.free.vpn.norderel.VpnApplication;

import base.util.ClickListenerFactory;
import app.analytics.events.GenericEventLogger;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * 连接质量弹窗
 */
public final class ConnectQualityDialog extends Dialog {
    /**
     * true means Fix and false means Ignore; a back-key close leaves it uncalled.
     */
    public final Function1<Boolean, Unit> onResult;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param onResult 点击回调
     */
    public ConnectQualityDialog(Context context, Function1<? super Boolean, Unit> onResult) {
        super(context, R.style.ConnectDialogTheme);
        this.onResult = (Function1) onResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        setContentView(R.layout.dialog_connect_quality);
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
                    lp.width = display.getWidth();
                } else {
                    lp.width = width;
                }
            }
        }

        // Zero-argument Kotlin lambda whose invoke() returns Unit, which is the shape
        // ClickListenerFactory.create takes here.
        final class FixClickAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                this.perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                // This is logged before the callback, so the fix result is recorded even if
                // onResult throws.
                GenericEventLogger.INSTANCE.track("connect_quality",
                        TuplesKt.to("page", "cq_in_window_act"),
                        TuplesKt.to("result", "fix")
                );
                Function1 callback = ConnectQualityDialog.this.onResult;
                // The field comes from the constructor argument, so a null argument makes the
                // click only log and dismiss.
                if (callback != null) {
                    callback.invoke(true);
                }

                // Dismissal comes last, after the caller has acted on the answer.
                ConnectQualityDialog.this.dismiss();
            }

            FixClickAction() {
                super(0);
            }
        }

        ((FrameLayout) this.findViewById(R.id.btnFix)).setOnClickListener(ClickListenerFactory.create(new FixClickAction()));

        final class IgnoreClickAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                this.perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                GenericEventLogger.INSTANCE.track(
                        "connect_quality",
                        TuplesKt.to("page", "cq_in_window_act"),
                        TuplesKt.to("result", "ignore")
                );
                Function1 callback = ConnectQualityDialog.this.onResult;
                if (callback != null) {
                    callback.invoke(false);
                }

                ConnectQualityDialog.this.dismiss();
            }

            IgnoreClickAction() {
                super(0);
            }
        }

        ((TextView) this.findViewById(R.id.btnIgnore)).setOnClickListener(ClickListenerFactory.create(new IgnoreClickAction()));
    }

    @Override
    public void show() {
        super.show();
        // Sent through the application's context rather than the dialog's, with key_cmd set to
        // cancel_notify for whatever receiver handles this action.
        Intent intent = new Intent("com.free.vpn.norderel.VPN_SERVICE_RECEIVER");
        intent.putExtra("key_cmd", "cancel_notify");
        VpnApplication.Companion.getInstance().sendBroadcast(intent);
        // The show event uses page cq_in_window_show and the click events use cq_in_window_act, so
        // shows and answers can be counted apart.
        GenericEventLogger.INSTANCE.track("connect_quality", TuplesKt.to("page", "cq_in_window_show"));
    }
}
