/*
 * Connects the shared turntable module to this app through the TurntableDelegate callbacks. It
 * chooses which interstitials play after a spin, adding a connected-only placement when the
 * connection model reports connected. It opens the wheel and product screens as activities and
 * lists three VIP connection products. Redeeming one of these products adds 1, 3 or 5 units of
 * premium time. Closing or exiting the wheel finishes the host activity. Init, the ad wrapper and
 * reward handling fall through to the delegate defaults.
 */
package app.turntable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.free.fast.swift.vpn.status.R;
import com.free.vpn.norderel.main.model.ConnectModel;
import com.free.vpn.shoora.main.turnable.ProductActivity;
import com.free.vpn.shoora.main.turnable.TurntableActivity;

import app.ads.InterstitialAdManager;
import app.analytics.events.PageEventLogger;
import app.packages.PremiumUseUtils;
import sdk.ads.cache.AdCache;
import sdk.ads.loader.AdWrapper;
import sdk.turntable.TurntableConfig;
import sdk.turntable.TurntableDelegate;
import sdk.turntable.model.Product;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 转盘页面启动
 *
 */
public final class TurntableFeature implements TurntableDelegate {

    /**
     * Two interstitial placement keys: one for any spin, and one used only while connected.
     */
    private static final String KEY_AFTER_SPIN_INTERSTITIAL = "after_spin_interstitial";
    private static final String KEY_AFTER_CONNECTED_SPIN_INTERSTITIAL = "connected_after_spin_interstitial";
    /**
     * redeemProduct matches these exact strings by their hash codes. Changing one here without
     * updating its switch case makes that product grant 0.
     */
    private static final String VALUE_PRODUCT_VIP_CONNECTION_X1 = "vip_connection_x1";
    private static final String VALUE_PRODUCT_VIP_CONNECTION_X3 = "vip_connection_x3";
    private static final String VALUE_PRODUCT_VIP_CONNECTION_X5 = "vip_connection_x5";

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public void init() {
        TurntableDelegate.DefaultImpls.init(this);
    }

    @Override
    @NotNull
    public TurntableConfig getConfig() {
        return new SpinRewardConfig();
    }

    @Override
    public boolean hasAfterSpinAd() {
        // A cached ad in either placement counts.
        return AdCache.isAdCached(KEY_AFTER_SPIN_INTERSTITIAL) || AdCache.isAdCached(KEY_AFTER_CONNECTED_SPIN_INTERSTITIAL);
    }

    @Override
    @NotNull
    public AdWrapper getAdWrapper() {
        return TurntableDelegate.DefaultImpls.getAdWrapper(this);
    }

    @Override
    public boolean showSpinInterstitial() {
        // The general placement is tried only if the connected one returns false, so the connected
        // placement takes priority.
        return InterstitialAdManager.INSTANCE.showInterstitial(KEY_AFTER_CONNECTED_SPIN_INTERSTITIAL) || InterstitialAdManager.INSTANCE.showInterstitial(KEY_AFTER_SPIN_INTERSTITIAL);
    }

    @Override
    public void showAfterSpinAd() {
        // Unlike showSpinInterstitial, this always requests the general placement and also
        // requests the connected one while connected, so one call may request both.
        InterstitialAdManager.showInterstitialWithCallback$default(InterstitialAdManager.INSTANCE, KEY_AFTER_SPIN_INTERSTITIAL, null, 2, null);
        if (ConnectModel.Companion.getInstance().getState().isConnected()) {
            InterstitialAdManager.showInterstitialWithCallback$default(InterstitialAdManager.INSTANCE, KEY_AFTER_CONNECTED_SPIN_INTERSTITIAL, null, 2, null);
        }
    }

    @Override
    public void openTurntable(@NotNull Activity activity, @NotNull String from) {
        activity.startActivity(new Intent(activity, TurntableActivity.class));
        // The page event is recorded after the activity starts and always carries from=normal.
        PageEventLogger.INSTANCE.trackPageAction("luckywheel_enter", "luckywheel_shop", TuplesKt.to("from", "normal"));
    }

    @Override
    public void openProducts(@NotNull Activity activity, @NotNull String from) {
        activity.startActivity(new Intent(activity, ProductActivity.class));
    }

    @Override
    @NotNull
    public List<Product> getProducts() {
        List<Product> products = new ArrayList<>();
        products.add(new Product(VALUE_PRODUCT_VIP_CONNECTION_X1, R.drawable.ic_product_vip_x1, "VIP Connection x 1", 100));
        products.add(new Product(VALUE_PRODUCT_VIP_CONNECTION_X3, R.drawable.ic_product_vip_x3, "VIP Connection x 3", 280));
        products.add(new Product(VALUE_PRODUCT_VIP_CONNECTION_X5, R.drawable.ic_product_vip_x5, "VIP Connection x 5", 450));
        return products;
    }

    @Override
    public void redeemProduct(@NotNull List<Product> all, @NotNull Product product, @NotNull Function1<? super List<Product>, Unit> callback) {
        int premiumTime;
        String id = product.getId();
        // The case values are the hash codes of the three product ids. The equals check in each
        // case stops another id with the same hash from matching. Example: "vip_connection_x3"
        // reaches the second case and sets 3; any unmatched id gets 0.
        switch (id.hashCode()) {
            case -1244282088:
                if (id.equals(VALUE_PRODUCT_VIP_CONNECTION_X1)) {
                    premiumTime = 1;
                    break;
                }
                premiumTime = 0;
                break;
            case -1244282086:
                if (id.equals(VALUE_PRODUCT_VIP_CONNECTION_X3)) {
                    premiumTime = 3;
                    break;
                }
                premiumTime = 0;
                break;
            case -1244282084:
                if (id.equals(VALUE_PRODUCT_VIP_CONNECTION_X5)) {
                    premiumTime = 5;
                    break;
                }
                premiumTime = 0;
                break;
            default:
                premiumTime = 0;
                break;
        }
        // Called even when premiumTime is 0 (addPremiumTime ignores it); the caller then gets the
        // products back to show.
        PremiumUseUtils.INSTANCE.addPremiumTime(premiumTime);
        // The callback receives the same list it was given, unchanged.
        callback.invoke(all);
    }

    @Override
    public void onClose(@NotNull Fragment fragment) {
        Activity activity = fragment.getActivity();
        // getActivity returns null once the fragment is detached, and finishing is skipped in that
        // case.
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onExit(@NotNull Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    @NotNull
    public View wrapView(@NotNull View src) {
        // The original view is returned rather than anything the default call produces.
        TurntableDelegate.DefaultImpls.wrapView(this, src);
        return src;
    }

    @Override
    @NotNull
    public String getShareText() {
        // 拼接应用名称
        String word = "s";
        // The app name is built from a capitalised first letter and a lower-case rest; the result
        // is "Norderel".
        String upperCase = word.toUpperCase();
        // The two halves are joined to form the app name used in the share message.
        String word2 = "hoora";
        String lowerCase = word2.toLowerCase();
        String vpn = upperCase + lowerCase;
        return "Hey buddy, do me a favor and install " + vpn + " VPN. It's a great VPN that can get you to any site you want! Install here:";
    }

    @Override
    public boolean handleReward(@NotNull Fragment fragment, int reward) {
        return TurntableDelegate.DefaultImpls.handleReward(this, fragment, reward);
    }

    static {
        new Companion(null);
    }
}
