// Stand-in for the maker's in-house ad mediation SDK (loader side): only the members the app calls.
package app.lib.sdk.ads.core.api;

/** The banner size a request asks for. */
public enum AdSize {
    BANNER
}
