package com.free.vpn.library.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.free.vpn.norderel.VpnApplication;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.properties.ReadOnlyProperty;

import shared.common.vpn.library.ext.ContextHelper;
import shared.common.vpn.library.ext.ExtrasProvider;
import shared.common.vpn.library.util.BlockRunnable;

import java.util.List;

/**
 * Base fragment that supplies context, resource and argument helpers by delegating to the
 * ContextHelper and ExtrasProvider default implementations.
 */
public abstract class BaseFragment extends Fragment implements ExtrasProvider, ContextHelper {

    /**
     * Bound to the main looper, so blocks given to post and postDelayed always run on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public BaseFragment(@LayoutRes int layoutResID) {
        super(layoutResID);
    }

    // Default-argument constructor: bit 0 of flags means the layout id was left out.
    public BaseFragment(int layoutResID, int flags, DefaultConstructorMarker marker) {
        // Passing 0 as the layout id means the Fragment inflates no view, leaving onCreateView to
        // the subclass.
        this((flags & 1) != 0 ? 0 : layoutResID);
    }

    @Override
    public Context basicContext() {
        // Falls back to the application instance while the fragment is detached, so helpers still
        // get a Context, but not an activity-themed one.
        return getActivity() == null ? VpnApplication.Companion.getInstance() : getActivity();
    }

    public int compatColor(@ColorRes int colorId) {
        return ContextHelper.DefaultImpls.compatColor(this, colorId);
    }

    public Drawable compatDrawable(@DrawableRes int drawableId) {
        return ContextHelper.DefaultImpls.compatDrawable(this, drawableId);
    }

    public int dimen(@DimenRes int res) {
        return ContextHelper.DefaultImpls.dimen(this, res);
    }

    public int dip(float dpValue) {
        return ContextHelper.DefaultImpls.dip(this, dpValue);
    }

    public ReadOnlyProperty<ExtrasProvider, Boolean> extraBoolean(String key, boolean defValue) {
        return ExtrasProvider.DefaultImpls.extraBoolean(this, key, defValue);
    }

    @Override
    public Bundle extraBundle() {
        // Returns null when no arguments were set, so the extra delegates must handle a missing
        // bundle.
        return getArguments();
    }

    public ReadOnlyProperty<ExtrasProvider, Integer> extraInt(String key, int defValue) {
        return ExtrasProvider.DefaultImpls.extraInt(this, key, defValue);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtrasProvider, T> extraObject(String key) {
        return ExtrasProvider.DefaultImpls.extraObject(this, key);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtrasProvider, List<T>> extraObjectList(String key) {
        return ExtrasProvider.DefaultImpls.extraObjectList(this, key);
    }

    public ReadOnlyProperty<ExtrasProvider, String> extraString(String key, String defValue) {
        return ExtrasProvider.DefaultImpls.extraString(this, key, defValue);
    }

    public ReadOnlyProperty<ExtrasProvider, List<String>> extraStringList(String key) {
        return ExtrasProvider.DefaultImpls.extraStringList(this, key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Data is set up before views so that initViews can read it.
        initData();
        initViews();
    }

    public void initData() {
    }

    public void initViews() {
    }

    public final void post(Function0<Unit> block) {
        this.handler.post(new BlockRunnable(block));
    }

    public final void postDelayed(long delay, Function0<Unit> block) {
        this.handler.postDelayed(new BlockRunnable(block), delay);
    }

    public float px2dip(int pxValue) {
        return ContextHelper.DefaultImpls.px2dip(this, pxValue);
    }

    public float px2sp(int px) {
        return ContextHelper.DefaultImpls.px2sp(this, px);
    }

    public final <T> Lazy<T> simpleLazy(Function0<? extends T> block) {
        // NONE skips synchronization, so these lazies are only correct when read from one thread,
        // such as the main thread.
        return LazyKt.lazy(LazyThreadSafetyMode.NONE, block);
    }

    public float sp2px(float sp) {
        return ContextHelper.DefaultImpls.sp2px(this, sp);
    }

    public void toast(int message) {
        ContextHelper.DefaultImpls.toast(this, message);
    }

    public int dip(int pxValue) {
        return ContextHelper.DefaultImpls.dip(this, pxValue);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtrasProvider, T> extraObject(String key, T defValue) {
        return ExtrasProvider.DefaultImpls.extraObject(this, key, defValue);
    }

    public float sp2px(int sp) {
        return ContextHelper.DefaultImpls.sp2px(this, sp);
    }

    public void toast(String message) {
        ContextHelper.DefaultImpls.toast(this, message);
    }

    public BaseFragment() {
        // Flag bit 0 is set, so the layout id is taken as 0.
        this(0, 1, null);
    }
}
