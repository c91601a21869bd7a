// Stand-in for the maker's ad mediation SDK (not rebuilt): a loaded native ad that the full-screen ad page shows.
package shared.ads.feature.ad.mediator.loader.publish;

import android.app.Activity;

import com.norderel.feature.ad.mediator.publish.NativeAdView;

public interface AdLoader {
    void show(Activity activity, NativeAdView adView);

    void destroy();
}
