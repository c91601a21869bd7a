// Stand-in for the maker's app-core support library: runs a block on the main thread after a delay.
package app.client.core.base.support;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;

public final class Tasks {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runDelayed(long delayMillis, final Function0<?> block) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                block.invoke();
            }
        }, delayMillis);
    }

    private Tasks() {
    }
}
