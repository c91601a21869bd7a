/*
 * Shows a centered dialog with a text field and an OK button; pressing OK compares the entered
 * text with two fixed codes, reports 0, 1 or -1 through onResult and then closes. Outside taps are
 * ignored, and a back-key cancel closes the dialog without reporting any result.
 */
package app.connect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.free.fast.swift.vpn.status.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PasswordDialog extends Dialog {
    /**
     * Receives exactly one code for each OK press and is not called on any other way of closing.
     */
    public final Function1<Integer, Unit> onResult;

    public PasswordDialog(Context context, Function1<? super Integer, Unit> callback) {
        super(context, R.style.ConnectDialogTheme);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.onResult = (Function1<Integer, Unit>) callback;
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
        setContentView(R.layout.dialog_password);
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
        setCanceledOnTouchOutside(false);
        ((Button) findViewById(com.free.vpn.shoora.R.id.btnOk)).setOnClickListener(view -> {
            EditText editText = (EditText) findViewById(com.free.vpn.shoora.R.id.pwdEt);
            Intrinsics.checkExpressionValueIsNotNull(editText, "pwdEt");
            // The comparison is exact and case-sensitive with no trimming, so surrounding spaces,
            // other letter case or an empty field all give -1.
            String password = editText.getText().toString();
            // Known codes report 0 or 1, anything else -1.
            if (password.equals("pipi")) {
                this.onResult.invoke(0);
            } else if (password.equals("jiji")) {
                this.onResult.invoke(1);
            } else {
                this.onResult.invoke(-1);
            }
            // The result is reported before the dialog closes, so the callback runs while the
            // dialog is still showing.
            dismiss();
        });
    }
}
