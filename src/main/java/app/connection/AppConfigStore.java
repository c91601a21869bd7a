/*
 * Keeps process-wide connection settings in static fields that act as a read-through cache over
 * AppPrefs. Each getter loads its value from preferences while the field is still unset. Each
 * setter updates the field, and for persisted values also writes through to AppPrefs. The server
 * list and its fetch time work with isExpired to decide whether the list needs refreshing, while
 * initialized and enabled are held only in memory. It also exposes a shared Gson from GsonFactory
 * and single-thread coroutine dispatchers, one here and one in AesHelper for native signature
 * checks and decoding.
 */
package app.connection;

import android.content.Context;
import android.os.HandlerThread;

import com.jallero.aesjni.AESEncrypt;
import com.google.gson.Gson;
import com.miderex.sdk.connection.ConnectionConfig;
import com.miderex.sdk.connection.model.AllServers2;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.NonCancellable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppConfigStore {
    /**
     * Null means not yet loaded. getServers fills it from AppPrefs, so if preferences also give
     * null, they are read again on every call.
     */
    public static AllServers2 servers;
    public static Long lastFetchTime;
    public static Boolean cachedExpired;
    public static Boolean premiumEnabled;
    public static ConnectionConfig connectionConfig;
    public static boolean initialized;
    public static final AppConfigStore INSTANCE = new AppConfigStore();
    public static final AppConfigStore holder = INSTANCE;
    public static final Lazy<Gson> gsonLazy = LazyKt.lazy(() -> GsonFactory.companion.getGson());
    /**
     * Resolved when the class loads, so it is the same instance that getGson returns.
     */
    public static final Gson gson = gsonLazy.getValue();
    public static final Lazy<ExecutorCoroutineDispatcher> dispatcherLazy = LazyKt.lazy(() -> {
        ExecutorService service = Executors.newSingleThreadExecutor();
        return ExecutorsKt.from(service);
    });
    /**
     * -1 is the not-loaded sentinel that getVersion checks before reading AppPrefs; the static
     * block sets it.
     */
    public static int cachedVersion;
    public static boolean enabled;

    static {
        // The lazy holder is not kept
        LazyKt.lazy(() -> {
            HandlerThread thread = new HandlerThread("dd");
            thread.start();
            return thread;
        });
        cachedVersion = -1;
        enabled = true;
    }

    public static AllServers2 getServers() {
        if (servers == null) {
            servers = AppPrefs.INSTANCE.getAllServers();
        }
        return servers;
    }

    public static Long getLastFetchTime() {
        if (lastFetchTime == null) {
            lastFetchTime = AppPrefs.INSTANCE.getCacheAllServersUpdateTime();
        }
        return lastFetchTime;
    }

    public static ConnectionConfig getConnectionConfig() {
        if (connectionConfig == null) {
            connectionConfig = AppPrefs.INSTANCE.getCurrentConnectionConfig();
        }
        // The default built here when nothing is stored is persisted by build().
        if (connectionConfig == null) {
            connectionConfig = new ConnectionConfig.Builder(1).build();
        }
        return connectionConfig;
    }

    public static int getVersion() {
        if (cachedVersion == -1) {
            cachedVersion = AppPrefs.INSTANCE.getConnectCount();
        }
        return cachedVersion;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Boolean isPremiumEnabled() {
        if (premiumEnabled == null) {
            premiumEnabled = AppPrefs.INSTANCE.isUsingBypassHost();
        }
        return premiumEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    // Expired when nothing was fetched yet or the last fetch is older than 30 minutes
    public static Boolean isExpired() {
        // Computed on every call, so a fetch or the passing of time shows at once.
        {
            // Epoch milliseconds do not depend on the time zone, so the UTC calendar gives the
            // same instant as the default one.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date date = calendar.getTime();
            long now = date.getTime();
            Long fetchTime = getLastFetchTime();
            Boolean expired;
            // A stored fetch time of exactly 0 counts as expired. Null falls through to the
            // arithmetic, where it is read as 0 and so also expires. Example: fetched at 1,000,000
            // ms with now at 2,900,000 ms gives 1,000,000 + 1,800,000 = 2,800,000 < now, so the
            // list is expired.
            if (fetchTime == null || fetchTime.longValue() != 0L) {
                Long lastTime = getLastFetchTime();
                expired = (lastTime != null ? lastTime.longValue() : 0L) + 30 * 60_000 < now;
            } else {
                expired = Boolean.TRUE;
            }
            cachedExpired = expired;
        }
        return cachedExpired;
    }

    public static void setServers(AllServers2 servers) {
        AppConfigStore.servers = servers;
        // Persisted before the in-memory time is stamped, so the next isExpired sees a fresh fetch
        // without reading preferences again.
        AppPrefs.INSTANCE.setAllServers(servers);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = calendar.getTime();
        // AppPrefs.setAllServers stores the same time with the list.
        lastFetchTime = date.getTime();
    }

    public static void setEnabled(boolean enabled) {
        AppConfigStore.enabled = enabled;
    }

    public static void setConnectionConfig(ConnectionConfig config) {
        // A null config is ignored, leaving both the cached value and the stored value unchanged.
        if (config == null) {
            return;
        }
        connectionConfig = config;
        AppPrefs.INSTANCE.setCurrentConnectionConfig(config);
    }

    public static void setVersion(int version) {
        // Preferences are written only on a change. While the field is still -1, any other value
        // is written, but -1 itself is not.
        if (cachedVersion != version) {
            cachedVersion = version;
            AppPrefs.INSTANCE.setConnectCount(version);
        }
    }

    public static void setInitialized(boolean initialized) {
        AppConfigStore.initialized = initialized;
    }

    public static void setPremiumEnabled(Boolean premium) {
        // Null is ignored and an unchanged value skips the write. While the field is still
        // unloaded, any non-null value is written.
        if (premium != null && !premium.equals(premiumEnabled)) {
            premiumEnabled = premium;
            AppPrefs.INSTANCE.setUsingBypassHost(premium.booleanValue());
        }
    }

    public static Gson getGson() {
        return gsonLazy.getValue();
    }

    public static ExecutorCoroutineDispatcher getDispatcher() {
        return dispatcherLazy.getValue();
    }

    /**
     * Reading the lazy here creates the single-thread executor when the class loads rather than on
     * the first getDispatcher call; both give the same dispatcher.
     */
    public static final ExecutorCoroutineDispatcher dispatcher = dispatcherLazy.getValue();

    /**
     * Has its own single-thread dispatcher, separate from the outer class's, for work done through
     * AESEncrypt.
     */
    public static final class AesHelper {
        public static final AesHelper INSTANCE = new AesHelper();
        public static final ExecutorCoroutineDispatcher dispatcher;

        static {
            ExecutorService service = Executors.newSingleThreadExecutor();
            dispatcher = ExecutorsKt.from(service);
        }

        public static void verifySignature(Object context, Object assetManager, String name, List<Integer> signatures) {
            // Any result other than 1 from the native check throws. The name and signatures only
            // label the message and are not otherwise checked.
            if (AESEncrypt.checkSignature(context, assetManager) != 1) {
                throw new IllegalStateException(name + "-" + signatures + " check signature failed!");
            }
        }

        public static Deferred<String> decodeAsync(Context context, String data, String key) {
            // Starts at once on this helper's single thread, so concurrent decodes run one after
            // another in submission order; the caller awaits the Deferred for the decoded text.
            return BuildersKt.async(GlobalScope.INSTANCE, dispatcher.plus(NonCancellable.INSTANCE), CoroutineStart.DEFAULT,
                    (scope, continuation) -> AESEncrypt.decode(context, data, key));
        }
    }
}
