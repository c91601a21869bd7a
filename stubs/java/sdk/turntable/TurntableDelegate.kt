// Stand-in for the maker's lucky-wheel library (sdk.turntable): what the app hands the wheel
// (its config, ads, products, screens), with the library's defaults where the app keeps them.
package sdk.turntable

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import sdk.ads.loader.AdWrapper
import sdk.turntable.model.Product

interface TurntableDelegate {
    val config: TurntableConfig
    val products: List<Product>
    val shareText: String

    fun init() {
    }

    fun hasAfterSpinAd(): Boolean

    /** The wheel's native ad; none is loaded by default. */
    fun getAdWrapper(): AdWrapper? = null

    fun showSpinInterstitial(): Boolean

    fun showAfterSpinAd()

    fun openTurntable(activity: Activity, from: String)

    fun openProducts(activity: Activity, from: String)

    fun redeemProduct(all: List<Product>, product: Product, callback: (List<Product>) -> Unit)

    fun onClose(fragment: Fragment)

    fun onExit(fragment: Fragment)

    fun wrapView(src: View): View = src

    /** Whether the app handled the reward itself; by default the wheel does. */
    fun handleReward(fragment: Fragment, reward: Int): Boolean = false
}

/** Where the app hands the library its delegate, which the library's screens then call. */
object Turntable {
    var delegate: TurntableDelegate? = null
        private set

    fun init(delegate: TurntableDelegate) {
        this.delegate = delegate
        delegate.init()
    }
}
