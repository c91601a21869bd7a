// Stand-in for the maker's lucky-wheel library (sdk.turntable): a product bought with coins.
package sdk.turntable.model

import androidx.annotation.DrawableRes

data class Product(val id: String, @DrawableRes val icon: Int, val title: String, val price: Int)
