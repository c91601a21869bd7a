// Stand-in for the maker's feedback library API (feature.common.api): extra settings a ContextProvider may hand on.
package feature.common.api;

/** Extra settings for the feedback library; the app hands none. */
public interface ExtraConfig {
}
