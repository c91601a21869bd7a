/*
 * Turns a JSON list of recommended apps into AppInfo entries and acts on taps on those entries.
 * parseAppRecommendList goes through parseJsonArray and parseJson, which share one lazily built
 * Gson JsonParser, and reads each field with getJsonString. onRecommendClick then opens a Play
 * Store link, a deep link or the installed app, or falls back to startDownload, and logs the path
 * it chose. startDownload records the app name in the shared downloading list, and
 * DownloadCallback clears that name when the download fails or completes.
 */
package app.packages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.analytics.events.PageEventLogger;
import app.packages.PackageUtils.AppDescriptor;
import app.packages.PackageUtils.AppInfo;

import com.free.vpn.shoora.impl.VpnDownloaderImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

import lib.common.utils.AppUtils;
import lib.common.utils.ToastUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class AppRecommendManager {
    public static final AppRecommendManager INSTANCE = new AppRecommendManager();
    /**
     * Names of apps with a download in progress, created on first use as an empty mutable list.
     * Entries are compared by app name, not by URL.
     */
    public static final Lazy downloadingAppsLazy = LazyKt.lazy(DownloadingAppsFactory.INSTANCE);
    public static final Lazy jsonParserLazy = LazyKt.lazy(JsonParserFactory.INSTANCE);

    /**
     * Static bridge that DownloadCallback uses to reach the shared list.
     */
    public static final List getDownloadingApps(AppRecommendManager appRecommendManager) {
        return appRecommendManager.getDownloadingApps();
    }

    public final List<String> getDownloadingApps() {
        return (List) downloadingAppsLazy.getValue();
    }

    public final JsonParser getJsonParser() {
        return (JsonParser) jsonParserLazy.getValue();
    }

    public final JsonElement parseJson(String jsonStr) {
        try {
            // Only JsonSyntaxException is turned into null. Any other exception from the parser
            // reaches the caller.
            return getJsonParser().parse(jsonStr);
        } catch (JsonSyntaxException ignored) {
            return null;
        }
    }

    public final List<AppInfo> parseAppRecommendList(String jsonStr) {
        // A fresh mutable list so entries can be added. It comes back empty when the input is not
        // a JSON array.
        List<AppInfo> list = CollectionsKt.toMutableList((Collection) CollectionsKt.emptyList());
        JsonArray jsonArray = parseJsonArray(jsonStr);
        if (jsonArray != null) {
            Iterator it = jsonArray.iterator();
            while (it.hasNext()) {
                JsonElement jsonElement = (JsonElement) it.next();
                // Non-object elements are skipped. Example: [{"name":"X","pkg":"a.b"},5] yields
                // one entry with name X, package a.b and every other field an empty string.
                if (jsonElement.isJsonObject()) {
                    JsonObject asJsonObject = jsonElement.getAsJsonObject();
                    AppRecommendManager appRecommendManager = INSTANCE;
                    String icon = appRecommendManager.getJsonString(asJsonObject, "icon");
                    String name = appRecommendManager.getJsonString(asJsonObject, "name");
                    String deeplink = appRecommendManager.getJsonString(asJsonObject, "deeplink");
                    String gpLink = appRecommendManager.getJsonString(asJsonObject, "gp_link");
                    String apkLink = appRecommendManager.getJsonString(asJsonObject, "apk_link");
                    // Type 2 is the value onRecommendClick requires. The AppDescriptor arguments
                    // are icon, name, deeplink, gp_link, apk_link and pkg, in that order.
                    list.add(new AppInfo(2, "", "", "", 0, null, new AppDescriptor(icon, name, deeplink, gpLink, apkLink, appRecommendManager.getJsonString(asJsonObject, "pkg"))));
                }
            }
        }
        return list;
    }

    public final JsonArray parseJsonArray(String jsonStr) {
        JsonElement parseJson = parseJson(jsonStr);
        return (parseJson == null || !parseJson.isJsonArray()) ? null : parseJson.getAsJsonArray();
    }

    public final String getJsonString(JsonObject jsonObject, String key) {
        String value = "";
        // Only primitive values are read, so numbers and booleans come back as text (7 becomes
        // "7"). Missing keys, JSON null, arrays and objects give an empty string.
        if (jsonObject.has(key) && jsonObject.get(key).isJsonPrimitive()) {
            JsonElement jsonElement = jsonObject.get(key);
            value = jsonElement.getAsString();
        }
        return value;
    }

    public final void onRecommendClick(Context context, AppInfo appInfo, String from) {
        // Ignores entries whose type is not 2, and entries with no descriptor.
        if (appInfo.getType() != 2 || appInfo.getExtra() == null) {
            return;
        }
        AppDescriptor extra = appInfo.getExtra();
        String type = "gp";
        // When the app is not installed or no package is given, the Play Store is preferred if
        // there is a link and Play is installed. Otherwise the APK is downloaded.
        if (TextUtils.isEmpty(extra.getPackageName()) || !AppUtils.isAppInstalled(context, extra.getPackageName())) {
            if (!TextUtils.isEmpty(extra.getPlayStoreLink()) && AppUtils.isGooglePlayInstalled(context)) {
                // The Play link is aimed at the Play Store package, which openDeepLink pins only
                // if that package is installed.
                openDeepLink(context, "com.android.vending", extra.getPlayStoreLink());
            } else {
                startDownload(extra, context);
                type = "apk_dl";
            }
            // The event records "apk_dl" even when startDownload returns early because the APK URL
            // is empty.
            PageEventLogger.instance.trackPageAction("navigation_recmmd_click", "navigation_list", TuplesKt.to("area", from), TuplesKt.to("pkg_name", TextUtils.isEmpty(extra.getPackageName()) ? "" : extra.getPackageName()), TuplesKt.to("app_name", extra.getName()), TuplesKt.to("type", type));
            return;
        }
        // For an installed app, a deep link that opens successfully wins. If the link is empty or
        // fails, the app is launched. The download branch runs only if the second install check
        // fails.
        if (!TextUtils.isEmpty(extra.getDeepLink()) && openDeepLink(context, extra.getPackageName(), extra.getDeepLink())) {
            type = "deeplink";
        } else if (AppUtils.isAppInstalled(context, extra.getPackageName())) {
            AppUtils.launchApp(context, extra.getPackageName());
            type = "activate";
        } else {
            startDownload(extra, context);
            type = "apk_dl";
        }
        PageEventLogger.instance.trackPageAction("navigation_recmmd_click", "navigation_list", TuplesKt.to("area", from), TuplesKt.to("pkg_name", TextUtils.isEmpty(extra.getPackageName()) ? "" : extra.getPackageName()), TuplesKt.to("app_name", extra.getName()), TuplesKt.to("type", type));
    }

    public final void startDownload(AppDescriptor appDescriptor, Context context) {
        if (TextUtils.isEmpty(appDescriptor.getApkUrl())) {
            return;
        }
        // Duplicate check by name. A second tap while the first download is running only shows a
        // toast.
        if (getDownloadingApps().indexOf(appDescriptor.getName()) >= 0) {
            ToastUtils.show(context, "App is already downloading, please wait...");
            return;
        }
        // The name is added before the download starts, so a quick repeat tap is already blocked.
        // DownloadCallback removes it on failure or completion.
        getDownloadingApps().add(appDescriptor.getName());
        VpnDownloaderImpl vpnDownloaderImpl = new VpnDownloaderImpl();
        vpnDownloaderImpl.setListener(new DownloadCallback(appDescriptor));
        vpnDownloaderImpl.download(context, appDescriptor.getName(), appDescriptor.getApkUrl());
    }

    public final boolean openDeepLink(Context context, String packageName, String link) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(link));
            // NEW_TASK lets the activity start from a non-Activity context, such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When the package is not installed, no package is pinned, so the system may pick any
            // handler for the link.
            if (!TextUtils.isEmpty(packageName) && AppUtils.isAppInstalled(context, packageName)) {
                intent.setPackage(packageName);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
