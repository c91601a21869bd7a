/*
 * Two-button confirmation dialog that reports the answer through block and may show an
 * interstitial ad on the way out. The OK button sets confirmed before calling block(true), and the
 * close icon calls block(false). Every close, including an outside tap, goes through dismiss(),
 * which runs the optional dismissBlock and then shows the disconnect_finish_interstitial unless
 * confirmed was set. onCreate sizes the window to the display width and ends by loading a native
 * ad into the layout.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.free.fast.swift.vpn.status.R;
import com.free.vpn.norderel.main.widget.SkinNativeAdView;
import com.norderel.feature.ad.mediator.publish.NativeAdView;

import app.ads.InterstitialAdManager;
import app.ads.NativeAdManager;
import app.sdk.kit.ads.mediation.api.model.AdWrapper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DisconnectDialog extends Dialog {
    /**
     * Gets true when OK is pressed and false for the close icon; an outside tap closes the dialog
     * without calling it.
     */
    public final Function1<Boolean, Unit> block;
    /**
     * Optional: when null, dismiss() skips it. Set it before the dialog closes to be notified.
     */
    public Function0<Unit> dismissBlock;
    /**
     * Set only by the OK button and never cleared, so once confirmed this instance never shows the
     * interstitial again.
     */
    public boolean confirmed;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param block   回调方法
     */
    public DisconnectDialog(Context context, Function1<? super Boolean, Unit> block) {
        super(context, R.style.ConnectDialogTheme);
        this.block = (Function1) block;
    }

    public final void setDismissBlock(Function0<Unit> block) {
        this.dismissBlock = block;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Function0<Unit> callback = this.dismissBlock;
        if (callback != null) {
            callback.invoke();
        }

        // Example: the close icon or an outside tap leaves confirmed false, so the interstitial is
        // requested; OK sets it to true first, so none is.
        if (!this.confirmed) {
            InterstitialAdManager.INSTANCE.showInterstitial("disconnect_finish_interstitial");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        setContentView(R.layout.stop_connect_dialog);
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

        this.setCanceledOnTouchOutside(true);
        ((ImageView) this.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                DisconnectDialog.this.block.invoke(false);
                DisconnectDialog.this.dismiss();
            }
        });
        ((Button) this.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // This must be set before the dismiss() call below, because dismiss() reads it to
                // decide on the interstitial.
                DisconnectDialog.this.confirmed = true;
                DisconnectDialog.this.block.invoke(true);
                DisconnectDialog.this.dismiss();
            }
        });
        // Runs after setContentView because it looks up nativeAdView and layoutAd in this layout.
        this.loadNativeAd();
    }

    public final void loadNativeAd() {
        // This is the Kotlin default-argument bridge. Mask 2 makes the second parameter take its
        // declared default, so the false written here is not used. A null result leaves the ad
        // area as the layout defines it.
        AdWrapper nativeAd = NativeAdManager.getNativeAd$default(NativeAdManager.INSTANCE, "disconnect_dialog_native", false, 2, null);
        if (nativeAd != null) {
            ((SkinNativeAdView) this.findViewById(R.id.nativeAdView)).setupAd(nativeAd);
            LinearLayout layoutAd = (LinearLayout) this.findViewById(R.id.layoutAd);
            layoutAd.setVisibility(View.VISIBLE);
            ((SkinNativeAdView) this.findViewById(R.id.nativeAdView)).setOnAdActionListener(new NativeAdView.OnAdActionListener() {
                @Override
                public final void onAdAction(boolean shown) {
                    // 广告未展示时隐藏广告区域
                    if (!shown) {
                        LinearLayout layoutAd = (LinearLayout) DisconnectDialog.this.findViewById(R.id.layoutAd);
                        layoutAd.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
