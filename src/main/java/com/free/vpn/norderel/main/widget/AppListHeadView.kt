package com.free.vpn.norderel.main.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.packages.PackageUtils
import app.sdk.kit.ads.mediation.api.model.AdWrapper

/**
 * The head row of the home screen's app grid: the connected native ad, the recommended apps and
 * the button that opens the per-app proxy list.
 */
class AppListHeadView(context: Context) : LinearLayout(context) {

    private var appProxyClick: (() -> Unit)? = null
    private var recommendClick: ((PackageUtils.AppInfo) -> Unit)? = null
    private val adView = SkinNativeAdView(context)
    private val recommendLayout = LinearLayout(context)

    init {
        orientation = VERTICAL
        // The ad row starts hidden and takes no space until showNativeAd supplies an ad.
        adView.visibility = View.GONE
        addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val titleRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Zero width with weight 1 gives the title all the width left over, which pushes the
        // Filter button to the row's end.
        titleRow.addView(TextView(context).apply { text = "Apps" }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        titleRow.addView(TextView(context).apply {
            text = "Filter"
            setPadding(24, 16, 24, 16)
            // The field is read at tap time, so a handler set after construction still applies.
            // Taps before setAppProxyClick do nothing.
            setOnClickListener { appProxyClick?.invoke() }
        })
        addView(titleRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(recommendLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setAppProxyClick(click: () -> Unit) {
        appProxyClick = click
    }

    fun setRecommendClick(click: (PackageUtils.AppInfo) -> Unit) {
        recommendClick = click
    }

    fun setRecommendApps(apps: List<PackageUtils.AppInfo>) {
        // The old row is cleared first, so repeated calls replace the apps rather than append
        // them. An empty list leaves the row empty.
        recommendLayout.removeAllViews()
        apps.forEach { app ->
            recommendLayout.addView(TextView(context).apply {
                text = app.name
                setPadding(16, 16, 16, 16)
                setCompoundDrawablesWithIntrinsicBounds(null, app.icon, null, null)
                // The handler in place at tap time receives this row's app.
                setOnClickListener { recommendClick?.invoke(app) }
            })
        }
    }

    /** Shows [ad] above the list; [fromCache] tells it was picked from the cache. */
    fun showNativeAd(ad: AdWrapper, fromCache: Boolean) {
        // The ad is bound before the row is shown, so the row never appears without content.
        adView.setupAd(ad)
        adView.visibility = View.VISIBLE
    }
}
