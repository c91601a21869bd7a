package app.config2;

import kotlin.text.StringsKt;

/**
 * Central source of the API base URL and the CDN URL.
 */
public final class ApiUrls {

    public static final ApiUrls INSTANCE = new ApiUrls();

    private ApiUrls() {}

    private static final String DEV_BASE_URL = "https://backend.example/sdk_v1/";

    // CDN
    private static final String CDN_BASE_URL = "https://cdn-assets.example";

    private static String cachedBaseUrl;

    /**
     * When set (system property vpn.localServer, e.g. "http://127.0.0.1:8080"), every request goes
     * to this server, over its scheme and port, whatever host it names (BaseUrlInterceptor,
     * ProtectedDns); the fixed hosts stay the default.
     */
    public static String localServer = System.getProperty("vpn.localServer");

    // ===== Base URL =====
    public final String getBaseUrl() {
        final String cached = cachedBaseUrl;
        // A cached value is reused only if it still starts with the dev base.
        if (cached != null && cached.startsWith(DEV_BASE_URL)) return cached;

        final StringBuilder base = new StringBuilder(DEV_BASE_URL);

        // đảm bảo luôn kết thúc bằng '/'
        if (!StringsKt.endsWith(base, "/", false)) base.append("/");

        final String result = base.toString();
        // The cache is unsynchronized; concurrent callers may both compute it, and they get the
        // same result.
        cachedBaseUrl = result;
        return result;
    }

    // ===== CDN =====
    public final String getCdnUrl() {
        return CDN_BASE_URL;
    }
}
