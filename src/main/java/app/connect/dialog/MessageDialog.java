/*
 * Shows a centered dialog with a title, a detail text, an OK button and an optional reconnect
 * button, reporting the pressed button through onClick as 0 for reconnect and 1 for OK. Every
 * dismiss, including the one after each button and the one a back-key cancel performs when
 * allowed, runs onDismiss, so callers get onClick first and onDismiss second. The constructor
 * flags decide whether reconnect is shown and whether the dialog can be cancelled.
 */
package app.connect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.free.fast.swift.vpn.status.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MessageDialog extends Dialog {
    public final String title;
    public final String detail;
    public final boolean showReconnect;
    public final boolean cancelable;
    public final Function0<Unit> onDismiss;
    public final Function1<Integer, Unit> onClick;

    /**
     * Null text or callbacks are rejected at construction; the title and detail are put into their
     * views only once, in onCreate.
     */
    public MessageDialog(Context context, String title, String detail, boolean showReconnect, boolean cancelable, Function0<Unit> onDismiss, Function1<? super Integer, Unit> onClick) {
        super(context, R.style.ConnectDialogTheme);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(detail, "detail");
        Intrinsics.checkParameterIsNotNull(onDismiss, "onDismiss");
        Intrinsics.checkParameterIsNotNull(onClick, "onClick");
        this.title = title;
        this.detail = detail;
        this.showReconnect = showReconnect;
        this.cancelable = cancelable;
        this.onDismiss = onDismiss;
        this.onClick = (Function1<Integer, Unit>) onClick;
    }

    @Override
    public void onCreate(Bundle bundle) {
        Display display;
        WindowManager windowManager;
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        setContentView(R.layout.dialog_message);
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
        // When cancelable is false, neither the back key nor an outside tap closes the dialog, so
        // only the buttons end it.
        setCancelable(this.cancelable);
        TextView textTitle = (TextView) findViewById(com.free.vpn.shoora.R.id.textTitle);
        Intrinsics.checkExpressionValueIsNotNull(textTitle, "textTitle");
        textTitle.setText(this.title);
        TextView textDetail = (TextView) findViewById(com.free.vpn.shoora.R.id.textDetail);
        Intrinsics.checkExpressionValueIsNotNull(textDetail, "textDetail");
        textDetail.setText(this.detail);
        // The reconnect listener below is set either way; while the button is hidden it cannot be
        // clicked, so onClick never receives 0.
        if (!this.showReconnect) {
            TextView btnReconnect = (TextView) findViewById(com.free.vpn.shoora.R.id.btnReconnect);
            Intrinsics.checkExpressionValueIsNotNull(btnReconnect, "btnReconnect");
            // Gone rather than invisible, so the button also takes no space.
            btnReconnect.setVisibility(View.GONE);
        }
        ((TextView) findViewById(com.free.vpn.shoora.R.id.btnReconnect)).setOnClickListener(view -> {
            getOnClick().invoke(0);
            dismiss();
        });
        ((TextView) findViewById(com.free.vpn.shoora.R.id.btnOk)).setOnClickListener(view -> {
            getOnClick().invoke(1);
            dismiss();
        });
    }

    @Override
    public void dismiss() {
        // onDismiss runs after every call, even on a dialog that is already hidden, so a repeated
        // dismiss calls it again.
        super.dismiss();
        this.onDismiss.invoke();
    }

    /**
     * Used by both button listeners; returns the callback given at construction.
     */
    public final Function1<Integer, Unit> getOnClick() {
        return this.onClick;
    }
}
