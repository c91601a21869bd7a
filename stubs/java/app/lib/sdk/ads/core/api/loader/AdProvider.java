// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api.loader;

/** Gives the loader for a platform ("facebook", "admob") and format, or null. */
public interface AdProvider {
    AdLoader createLoader(String platform, String format);
}
