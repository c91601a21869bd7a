// Stand-in for the maker's feedback library API (feature.common.api): what the app hands the library, as far as the app calls it.
package feature.common.api;

import android.content.Context;

/** Supplies the application context (and optional extras) to the feedback screens. */
public interface ContextProvider {
    ExtraConfig getExtraConfig();

    Context getContext();
}
