/*
 * Non-cancelable choice dialog with three exits: btnOk reports true and btnNormal reports false
 * through onClick, while the close icon calls onCancel. Each handler runs its callback first and
 * then dismisses, so the caller acts while the dialog is still on screen. onCreate centers the
 * window, inflates the layout and sets its width to the default display's width before wiring the
 * buttons.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.free.fast.swift.vpn.status.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * 类型选择弹窗
 */
public final class ChoiceDialog extends Dialog {

    /**
     * Receives true from btnOk and false from btnNormal, and is never called for the close icon.
     */
    public final Function1<Boolean, Unit> onClick;
    /**
     * Called only from the close icon, since setCancelable(false) rules out the back key and
     * outside taps.
     */
    public final Function0<Unit> onCancel;

    /**
     * 构造方法
     *
     * @param context  上下文
     * @param onClick  点击回调
     * @param onCancel 取消回调
     */
    public ChoiceDialog(
            Context context,
            Function1<? super Boolean, Unit> onClick,
            Function0<Unit> onCancel
    ) {
        super(context, R.style.ConnectDialogTheme);

        // The cast drops the wildcard. The dialog only passes Boolean values, and a callback typed
        // for a supertype of Boolean accepts them.
        this.onClick = (Function1) onClick;
        this.onCancel = onCancel;
    }

    public final Function0<Unit> getOnCancel() {
        return this.onCancel;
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

        setContentView(R.layout.dialog_choice);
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
                    // Width comes from the default display, e.g. 720 on a 720-pixel-wide screen,
                    // so the themed window spans the screen horizontally.
                    width = display.getWidth();
                }

                lp.width = width;
            }
        }

        // The back key and outside taps no longer close the dialog, so one of the three buttons is
        // the only way out.
        this.setCancelable(false);
        ((FrameLayout) this.findViewById(R.id.btnOk)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        ChoiceDialog.this.getOnClick().invoke(true);
                        ChoiceDialog.this.dismiss();
                    }
                }
        );
        ((FrameLayout) this.findViewById(R.id.btnNormal)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        ChoiceDialog.this.getOnClick().invoke(false);
                        ChoiceDialog.this.dismiss();
                    }
                }
        );
        ((ImageView) this.findViewById(R.id.imageClose)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        ChoiceDialog.this.getOnCancel().invoke();
                        ChoiceDialog.this.dismiss();
                    }
                }
        );
    }
}
