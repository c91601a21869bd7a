/*
 * Shows a centered confirmation dialog and reports the answer through a Boolean callback: true for
 * the OK button, false for the close button, the cancel button or a back-key cancel. Each button
 * reports first and then dismisses. The overridden show and dismiss check state, so the dialog
 * does not open over a finishing or destroyed Activity and a second dismiss does nothing.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.fast.swift.vpn.status.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConfirmDialog extends Dialog {
    public final Context context;
    public final Function1<Boolean, Unit> callback;

    public ConfirmDialog(Context mContext, Function1<? super Boolean, Unit> block) {
        super(mContext, R.style.ConnectDialogTheme);
        Intrinsics.checkParameterIsNotNull(mContext, "mContext");
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.context = mContext;
        // The wildcard-typed block is stored as a plain Boolean function; only true or false is
        // ever passed to it here.
        this.callback = (Function1<Boolean, Unit>) block;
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
        setContentView(R.layout.dialog_confirm);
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
        // Outside taps are ignored, so only the three buttons or the back key can end the dialog.
        setCanceledOnTouchOutside(false);
        // The back key cancels the dialog, which counts as close.
        setOnCancelListener(dialog -> this.callback.invoke(false));
        ((ImageView) findViewById(com.free.vpn.shoora.R.id.btnClose)).setOnClickListener(view -> {
            this.callback.invoke(false);
            dismiss();
        });
        ((TextView) findViewById(com.free.vpn.shoora.R.id.btnCancel)).setOnClickListener(view -> {
            this.callback.invoke(false);
            dismiss();
        });
        ((FrameLayout) findViewById(com.free.vpn.shoora.R.id.btnOk)).setOnClickListener(view -> {
            this.callback.invoke(true);
            dismiss();
        });
    }

    @Override
    public void dismiss() {
        // A late second click after the dialog has closed reaches this guard and does nothing
        // instead of dismissing twice.
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        Context ownerContext = this.context;
        // A non-Activity context always shows; an Activity context shows only while it is neither
        // finishing nor destroyed, since Android cannot attach a window to an Activity in those
        // states.
        if (!(ownerContext instanceof Activity) || (!((Activity) ownerContext).isFinishing() && !((Activity) this.context).isDestroyed())) {
            super.show();
        }
    }
}
