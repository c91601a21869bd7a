/*
 * Persists app and connection state in the SharedPreferences obtained from AppEnvironment's
 * instance, as a static facade of getters and setters keyed by fixed strings. Objects and lists
 * become JSON text through the Gson instance from AppConfigStore and are parsed back with matching
 * TypeToken types, so each getter must read the same type its setter wrote. Most writes use apply,
 * which queues the write, while the user-selected server uses commit. Ping results and the server
 * list also store a millisecond timestamp beside the value so readers can tell how old it is.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.miderex.core.model.Proxy;
import com.miderex.core.util.NoLog;
import com.miderex.sdk.connection.ConnectionConfig;
import com.miderex.sdk.connection.model.AllServers2;
import com.miderex.sdk.connection.model.CityWithOneServerVo;

import app.config.AppEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public final class AppPrefs {

    public static final AppPrefs INSTANCE;

    // How long a stored ping result stays valid.
    public static final int CACHE_EXPIRY_MS;

    static {
        INSTANCE = new AppPrefs();
        // 600000 ms is ten minutes; getPingResult compares the age of a stored ping against it.
        CACHE_EXPIRY_MS = 600000;
    }

    public static AllServers2 getAllServers() {
        // The JSON read here is what setAllServers wrote, so the result is null until that setter
        // has run once.
        String json = AppEnvironment.holder.getInstance().getPreferences().getString("allServers2", null);
        if (json != null) {
            return AppConfigStore.holder.getGson().fromJson(json, new TypeToken<AllServers2>() {
            }.getType());
        }
        return null;
    }

    public static long getAssetUpdateTime() {
        // Defaults to -1 so callers can tell that no asset update time has ever been recorded.
        return AppEnvironment.holder.getInstance().getPreferences().getLong("AssetUpdateTime", -1L);
    }

    public static long getCacheAllServersUpdateTime() {
        // Defaults to 0 until setAllServers stores the epoch millisecond time of its last save.
        return AppEnvironment.holder.getInstance().getPreferences().getLong("cacheAllServersUpdateTime2", 0L);
    }

    public static String getUuid() {
        String uuid = AppEnvironment.holder.getInstance().getPreferences().getString("uuid", null);
        if (uuid != null) {
            return uuid;
        }
        return null;
    }

    public static int getConnectCount() {
        // A missing key reads as 1, not 0.
        return AppEnvironment.holder.getInstance().getPreferences().getInt("ConnectCount", 1);
    }

    public static ConnectionConfig getCurrentConnectionConfig() {
        String json = AppEnvironment.holder.getInstance().getPreferences().getString("currentConnectionConfig", null);
        return AppConfigStore.holder.getGson().fromJson(json, new TypeToken<ConnectionConfig>() {
        }.getType());
    }

    public static String getInstallReferrer() {
        return AppEnvironment.holder.getInstance().getPreferences().getString("installReferrer", null);
    }

    public static HashMap<String, List<Integer>> getLastMccList() {
        // setLastMccList skips null or empty maps, so this returns the last non-empty map that was
        // saved.
        String json = AppEnvironment.holder.getInstance().getPreferences().getString("LastMccList", null);
        return AppConfigStore.holder.getGson().fromJson(json,
                new TypeToken<HashMap<String, List<? extends Integer>>>() {
                }.getType());
    }

    public static List<String> getLastNotUsingProxyApps() {
        String json = AppEnvironment.holder.getInstance().getPreferences().getString("LastNotUsingProxyApps", null);
        return AppConfigStore.holder.getGson().fromJson(json, new TypeToken<List<? extends String>>() {
        }.getType());
    }

    public static List<String> getLastUsingProxyApps() {
        String json = AppEnvironment.holder.getInstance().getPreferences().getString("LastUsingProxyApps", null);
        return AppConfigStore.holder.getGson().fromJson(json, new TypeToken<List<? extends String>>() {
        }.getType());
    }

    public static boolean isDaemonNotification() {
        // Defaults to true when nothing has been stored.
        return AppEnvironment.holder.getInstance().getPreferences().getBoolean("daemonNotification", true);
    }

    // Stored as 1 when notifications are disabled, anything else counts as enabled.
    public static boolean isNotificationEnabled() {
        // A missing key reads as 0, so notifications count as enabled until
        // setNotificationEnabled(false) writes 1.
        int value = AppEnvironment.holder.getInstance().getPreferences().getInt("enableNotification", 0);
        return value == 0 || value != 1;
    }

    public static boolean isUsingBypassHost() {
        return AppEnvironment.holder.getInstance().getPreferences().getBoolean("UsingBypassHost", false);
    }

    public static void setNotificationEnabled(boolean enabled) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putInt("enableNotification", !enabled ? 1 : 0).apply();
    }

    public static void setUuid(String uuid) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("uuid", uuid).apply();
    }

    public static void setInstallReferrer(String installReferrer) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("installReferrer", installReferrer).apply();
    }

    public static void setUsingBypassHost(boolean usingBypassHost) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putBoolean("UsingBypassHost", usingBypassHost).apply();
    }

    // Returns -100 when no ping result was stored or it is older than CACHE_EXPIRY_MS.
    public static int getPingResult(String key) {
        AppEnvironment.EnvironmentHolder holder = AppEnvironment.holder;
        // The result and its time live under two keys, the second being the first with
        // "LastPingTime" appended, as written by setPingResult.
        int result = holder.getInstance().getPreferences().getInt(key, -1);
        long pingTime = holder.getInstance().getPreferences().getLong(key + "LastPingTime", -1L);
        // For example, a ping stored at time T and read at T+700000 is 700000 ms old, more than
        // 600000, so -100 is returned; read at exactly T+600000 it is still valid and the stored
        // result comes back.
        return pingTime == -1L || System.currentTimeMillis() - pingTime > CACHE_EXPIRY_MS ? -100 : result;
    }

    public static void setLastUsingProxyApps(List<String> apps) {
        String json = AppConfigStore.holder.getGson().toJson(apps, new TypeToken<List<? extends String>>() {
        }.getType());
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("LastUsingProxyApps", json).apply();
    }

    public static void setAllServers(AllServers2 servers) {
        AppEnvironment.EnvironmentHolder holder = AppEnvironment.holder;
        // The server list and its save time go through separate editors, first the JSON and then
        // the timestamp.
        holder.getInstance().getPreferences().edit()
                .putString("allServers2", AppConfigStore.holder.getGson().toJson(servers)).apply();
        SharedPreferences.Editor editor = holder.getInstance().getPreferences().edit();
        // Date.getTime gives epoch milliseconds whatever time zone the calendar uses, so the
        // stored value is a plain instant.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date time = calendar.getTime();
        editor.putLong("cacheAllServersUpdateTime2", time.getTime()).apply();
    }

    public static void setAssetUpdateTime(long time) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putLong("AssetUpdateTime", time).apply();
    }

    public static void setConnectCount(int count) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        // Each step of the editor chain is null-checked before the value is applied.
        if (editor != null) {
            SharedPreferences.Editor updated = editor.putInt("ConnectCount", count);
            if (updated != null) {
                updated.apply();
            }
        }
    }

    public static void setCurrentConnectionConfig(ConnectionConfig config) {
        String json = AppConfigStore.holder.getGson().toJson(config, new TypeToken<ConnectionConfig>() {
        }.getType());
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        if (editor != null) {
            SharedPreferences.Editor updated = editor.putString("currentConnectionConfig", json);
            if (updated != null) {
                updated.apply();
            }
        }
    }

    public static void setDaemonNotification(boolean daemonNotification) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putBoolean("daemonNotification", daemonNotification).apply();
    }

    public static void setLastMccList(HashMap<String, List<Integer>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        String json = AppConfigStore.holder.getGson().toJson(map, new TypeToken<HashMap<String, List<? extends Integer>>>() {
        }.getType());
        // The full map is logged under the LastMccList tag before it is saved.
        NoLog.e("LastMccList", () -> "last mcc list is = " + String.valueOf(map));
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("LastMccList", json).apply();
    }

    public static void setLastNotUsingProxyApps(List<String> apps) {
        String json = AppConfigStore.holder.getGson().toJson(apps, new TypeToken<List<? extends String>>() {
        }.getType());
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("LastNotUsingProxyApps", json).apply();
    }

    public static void setUserSelectProxy(Proxy proxy) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("UserSelectProxy", AppConfigStore.holder.getGson().toJson(proxy)).apply();
    }

    // Written synchronously so the selection is persisted before returning.
    @SuppressLint("ApplySharedPref")
    public static void setUserSelectServer(CityWithOneServerVo server) {
        SharedPreferences.Editor editor = AppEnvironment.holder.getInstance().getPreferences().edit();
        editor.putString("UserSelectServer2", AppConfigStore.holder.getGson().toJson(server)).commit();
    }

    public static void setPingResult(String key, int result) {
        AppEnvironment.EnvironmentHolder holder = AppEnvironment.holder;
        // The result and its timestamp are written by separate editors; getPingResult treats a
        // missing timestamp as no result, returning -100.
        holder.getInstance().getPreferences().edit().putInt(key, result).apply();
        holder.getInstance().getPreferences().edit().putLong(key + "LastPingTime", System.currentTimeMillis()).apply();
    }
}
