/*
 * Non-cancelable two-button prompt that reports the user's answer through onClick. btnOk gives
 * true and btnNoThanks gives false, each followed by dismiss(). onCreate centers the window,
 * inflates its layout and sets the width to the default display's width before wiring the buttons.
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
import kotlin.jvm.functions.Function1;

/**
 * 提示弹窗
 */
public final class PromptDialog extends Dialog {
    /**
     * Called on each button click, before the dialog is dismissed.
     */
    public final Function1<Boolean, Unit> onClick;

    public PromptDialog(Context context, Function1<? super Boolean, Unit> onClick) {
        super(context, R.style.ConnectDialogTheme);
        this.onClick = (Function1) onClick;
    }

    public final Function1<Boolean, Unit> getOnClick() {
        return this.onClick;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        setContentView(R.layout.dialog_prompt);
        Window currentWindow = this.getWindow();
        Integer width = null;
        Display display;
        WindowManager windowManager;
        if (currentWindow != null) {
            windowManager = currentWindow.getWindowManager();
        } else {
            windowManager = null;
        }

        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        } else {
            display = null;
        }

        currentWindow = this.getWindow();
        if (currentWindow != null) {
            WindowManager.LayoutParams lp = currentWindow.getAttributes();
            if (lp != null) {
                if (display != null) {
                    // For example, a 1080-pixel-wide display gives lp.width 1080, which stretches
                    // the themed window across the screen.
                    width = display.getWidth();
                }

                lp.width = width;
            }
        }

        // The back key and outside taps cannot close it, so the user can leave only through one of
        // the two buttons.
        this.setCancelable(false);
        ((TextView) this.findViewById(R.id.btnNoThanks)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The callback runs while the dialog is still showing, and dismiss()
                        // follows.
                        PromptDialog.this.getOnClick().invoke(false);
                        PromptDialog.this.dismiss();
                    }
                }
        );
        ((TextView) this.findViewById(R.id.btnOk)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        PromptDialog.this.getOnClick().invoke(true);
                        PromptDialog.this.dismiss();
                    }
                }
        );
    }
}
