// Stand-in for the maker's shared UI library (not in the tree): context and resource helpers
// that BaseFragment and BaseActivity delegate to, over basicContext().
package shared.common.vpn.library.ext

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

interface ContextHelper {
    fun basicContext(): Context

    fun compatColor(@ColorRes colorId: Int): Int = ContextCompat.getColor(basicContext(), colorId)

    fun compatDrawable(@DrawableRes drawableId: Int): Drawable? = ContextCompat.getDrawable(basicContext(), drawableId)

    fun dimen(@DimenRes res: Int): Int = basicContext().resources.getDimensionPixelSize(res)

    fun dip(dpValue: Float): Int = (dpValue * basicContext().resources.displayMetrics.density + 0.5f).toInt()

    fun dip(dpValue: Int): Int = dip(dpValue.toFloat())

    fun px2dip(pxValue: Int): Float = pxValue / basicContext().resources.displayMetrics.density

    fun px2sp(px: Int): Float = px / basicContext().resources.displayMetrics.scaledDensity

    fun sp2px(sp: Float): Float = sp * basicContext().resources.displayMetrics.scaledDensity

    fun sp2px(sp: Int): Float = sp2px(sp.toFloat())

    fun toast(@StringRes message: Int) {
        Toast.makeText(basicContext(), message, Toast.LENGTH_SHORT).show()
    }

    fun toast(message: String) {
        Toast.makeText(basicContext(), message, Toast.LENGTH_SHORT).show()
    }
}
