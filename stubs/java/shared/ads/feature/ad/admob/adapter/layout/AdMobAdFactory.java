// Stand-in for the maker's AdMob adapter of its ad mediation SDK (not rebuilt): the layout its full-screen native
// ad page inflates, the app's res/layout/admob_full_ad.xml.
package shared.ads.feature.ad.admob.adapter.layout;

import com.norderel.feature.ad.admob.adapter.R;

public final class AdMobAdFactory {
    public static final int FULL_AD_LAYOUT = R.layout.admob_full_ad;

    private AdMobAdFactory() {
    }
}
