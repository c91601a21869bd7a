/*
 * Builds the connection animation view for a given context and hands it back only as
 * ConnectAnimInterface, so callers such as ConnectingDialog depend on the interface and not on the
 * concrete view class.
 */
package app.connect.anim;

import android.content.Context;

import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface;
import com.free.vpn.shoora.main.conn_anim.ConnectStateView;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectAnimFactory {

    public static final ConnectAnimFactory INSTANCE = new ConnectAnimFactory();

    /**
     * Rejects a null context before building anything, and makes a new view on each call, so a
     * caller that needs one instance must keep it, as ConnectingDialog does with its lazy field.
     */
    public final ConnectAnimInterface createView(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        ConnectStateView view;
        // Picks the animation view by build flavor; every flavor uses the same view here.
        switch ("norderel".hashCode()) {
            case -903151644:
                view = new ConnectStateView(context, null, 0, 6, null);
                break;
            default:
                view = new ConnectStateView(context, null, 0, 6, null);
                break;
        }
        return view;
    }
}
