package com.free.vpn.shoora.main.conn_anim;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view that shows the connection state on the home screen and in the speed-up dialog:
 * 0 unconnected, 1 connecting, 2 connected.
 */
public abstract class ConnectAnimInterface extends FrameLayout {

    /**
     * This is the only constructor, so every subclass must pass attrs and defStyleAttr through it.
     */
    public ConnectAnimInterface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setConnectState(int state);

    public abstract void startConnectingAnim();

    public abstract void stopConnectingAnim();

    public abstract void showConnectedAnim();

    public abstract void resetAnim();

    /** True when the view needs a moment before its animation starts. */
    public abstract boolean needsDelay();

    public abstract void startAnim();

    public abstract void stopAnim();
}
