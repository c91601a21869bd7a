// Stand-in for the maker's in-house ad mediation SDK (app side), which is not rebuilt: only the members the app
// calls. It fills no ad: every load reports failure on the main thread, and nothing is ever cached, ready or shown.
package app.sdk.kit.ads.control.core.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Interstitials by placement id. */
public final class AdManager {
    public static final Loader loader = new Loader();

    public static void load(String placementId, boolean force) {
        loader.load(placementId);
    }

    public static void load$default(String placementId, boolean force, int mask, Object marker) {
        load(placementId, false);
    }

    /** Shows the placement's ad if one is ready (never here); onClosed would run when it closes. */
    public static boolean show(String placementId, Object from, boolean force, Function0<Unit> onClosed) {
        return false;
    }

    public static boolean show$default(String placementId, boolean force, int mask, Object marker) {
        return show(placementId, null, false, null);
    }

    public static boolean isReady(String placementId, boolean force) {
        return false;
    }

    public static boolean isReady$default(String placementId, boolean force, int mask, Object marker) {
        return isReady(placementId, false);
    }

    /** Loads placements and tells each placement's listener the result. */
    public static final class Loader {
        private final Map<String, Function1<? super Boolean, Unit>> listeners = new ConcurrentHashMap<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void setSerial(boolean serial) {
        }

        public void setLoadListener(String placementId, Function1<? super Boolean, Unit> listener) {
            listeners.put(placementId, listener);
        }

        public void loadSerial(List<String> placementIds) {
            for (String placementId : placementIds) {
                load(placementId);
            }
        }

        void load(final String placementId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Function1<? super Boolean, Unit> listener = listeners.get(placementId);
                    if (listener != null) {
                        listener.invoke(false);
                    }
                }
            });
        }
    }

    private AdManager() {
    }
}
