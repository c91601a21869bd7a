/*
 * Lets the user choose which apps go through the VPN tunnel. initModels observes the app list in
 * the shared AppProxyModel, and each emission rebuilds the adapter rows; an app is shown selected
 * unless its package is in the saved no-proxy set. The bottom bar toggles select-all and saves.
 * Unselected apps become the split-tunnel exclusion list, stored in both VpnManager and AppPref,
 * and then an analytics event is sent and the screen closes. An alphabet index bar scrolls the
 * list to the first item for a chosen letter.
 */
package com.free.vpn.norderel.main

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.R
import com.free.vpn.norderel.main.adapter.AppProxyAdapter
import com.free.vpn.norderel.main.model.AppProxyModel
import com.free.vpn.norderel.main.widget.AlphabetIndexBar

import base.util.ClickListenerFactory
import app.analytics.events.PageEventLogger
import app.packages.PackageUtils
import app.log.AppPref
import app.log2.VpnManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppProxyActivity : BaseActivity(com.free.fast.swift.vpn.status.R.layout.activity_app_proxy) {

    companion object {
        const val SOURCE_SETTINGS = "settings"
        const val SOURCE_APP_LIST = "navigation_list"

        const val EXTRA_SOURCE = "EXTRA_SOURCE"
        fun start(context: Context, source: String) {
            val starter = Intent(context, AppProxyActivity::class.java)
            starter.putExtra(EXTRA_SOURCE, source)
            context.startActivity(starter)
        }
    }

    /**
     * Falls back to SOURCE_APP_LIST when the launching intent has no EXTRA_SOURCE. It is used only
     * as page_from in the page-view event.
     */
    private val source by extraString(EXTRA_SOURCE, SOURCE_APP_LIST)

    private val adapter by simpleLazy { AppProxyAdapter(this) }

    private val appModel: AppProxyModel = AppProxyModel.getInstance()

    override fun initViews() {
        setActionBar(com.free.fast.swift.vpn.status.R.string.app_proxy)
        initListView()
        initBottomLayout()
    }

    override fun onResume() {
        super.onResume()
        PageEventLogger.instance.trackPageView("vpn_filters_list", "page_from" to source)
    }

    private fun initBottomLayout() {
        // clicks on the bottom bar itself do nothing
        findViewById<FrameLayout>(R.id.layoutBottom).setOnClickListener { }
        // The toggle direction comes from adapter.isAllSelect, not from the icon state. A full
        // rebind follows because every row's check mark may change.
        findViewById<LinearLayout>(R.id.layoutSelectAll).setOnClickListener {
            if (!adapter.isAllSelect) {
                adapter.selectAll()
                findViewById<ImageView>(R.id.imageSelectAll).isSelected = true
            } else {
                adapter.unSelectAll()
                findViewById<ImageView>(R.id.imageSelectAll).isSelected = false
            }
            adapter.notifyDataSetChanged()
        }

        findViewById<TextView>(R.id.btnSave).setOnClickListener {
            onSaveClick()
        }
    }

    private fun initListView() {
        // After any row toggle, the select-all icon is updated to show whether every item is now
        // selected.
        adapter.setItemSelectClick { _, _ ->
            findViewById<ImageView>(R.id.imageSelectAll).isSelected = adapter.isAllSelect
        }

        val layoutManager = LinearLayoutManager(this)

        findViewById<AlphabetIndexBar>(R.id.indexBar).apply {
            // Starts hidden and becomes visible only once updateAppList receives a non-empty list.
            visibility = View.GONE
            setOnTagSelect {
                // Searches by the tag's first character. A result of -1 (no item for that letter)
                // scrolls to the top, and offset 0 aligns the found row with the top edge.
                val alphaItemPosition = adapter.findItemByAlphabet(it[0])
                if (alphaItemPosition == -1) {
                    layoutManager.scrollToPositionWithOffset(0, 0)
                } else {
                    layoutManager.scrollToPositionWithOffset(alphaItemPosition, 0)
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = layoutManager
            adapter = this@AppProxyActivity.adapter
        }
    }

    private fun onSaveClick() {
        // A Set makes the contains checks below fast. Fewer than 5 selections, for example 4,
        // shows the toast and saves nothing.
        val selectItems = adapter.selectItems().toSet()
        if (selectItems.size < 5) {
            toast("Please select at least 5 apps")
            return
        }
        val allApps = appModel.getAllApps()
        // The complement of the selection over all known apps is what leaves the tunnel. For
        // example, 40 apps with 35 selected gives 5 excluded packages.
        val diffApps = allApps.filter { !selectItems.contains(it) }

        val noProxyApps: List<String> = diffApps.map { it.packageName }
        log("save select: ${selectItems.size} block: ${noProxyApps.size}")
        // The exclusion list goes to the VPN layer and AppPref before any UI work, so it takes
        // effect even if the coroutine below is cancelled.
        VpnManager.setSplitTunnelApps(ArrayList(noProxyApps))
        AppPref.noProxyAppSet = noProxyApps.toSet()
        appModel.updateAppList()
        lifecycleScope.launch {
            findViewById<ProgressBar>(R.id.layoutLoading).visibility = View.VISIBLE
            // Built on the dispatcher from ClickListenerFactory. More than 10 excluded apps sends
            // an empty string; otherwise it produces a form like {a.b;c.d;}.
            val blockAppsList = withContext(ClickListenerFactory.getDispatcher()) {
                if (diffApps.size > 10) {
                    ""
                } else {
                    buildString {
                        append('{')
                        diffApps.map { "${it.packageName};" }.forEach { append(it) }
                        append('}')
                    }
                }
            }

            PageEventLogger.instance.trackPageAction(
                "save_click",
                "vpn_filters_list",
                "block_list" to blockAppsList,
                "block_size" to "${diffApps.size}"
            )

            // Keeps the progress bar up for 100 ms before hiding it and closing. Because it runs
            // in lifecycleScope, this step is cancelled if the activity is destroyed first.
            delay(100)
            findViewById<ProgressBar>(R.id.layoutLoading).visibility = View.GONE
            finish()
        }
    }

    /**
     * Reads the saved no-proxy set on every call, so a list emitted after a save reflects the new
     * choices.
     */
    private fun updateAppList(dataList: List<PackageUtils.AppInfo>) {
        val noProxyAppSet = AppPref.noProxyAppSet
        if (dataList.isNotEmpty()) {
            findViewById<AlphabetIndexBar>(R.id.indexBar).visibility = View.VISIBLE
        }
        val appList: List<AppProxyAdapter.AppItem> = dataList
            .filter {
                it.type == ApplicationInfo.FLAG_SYSTEM
            }
            .map {
                AppProxyAdapter.AppItem(
                    it.name,
                    it.icon,
                    !noProxyAppSet.contains(it.packageName),
                    it
                )
            }


        // The adapter receives the new items before rows rebind; the select-all icon is then
        // synced to the fresh data.
        adapter.setData(appList)

        adapter.notifyDataSetChanged()
        findViewById<ImageView>(R.id.imageSelectAll).isSelected = adapter.isAllSelect
    }

    override fun initModels() {

        // The observer is tied to this activity's lifecycle, and null emissions are ignored.
        appModel.allAppData.observe(this, Observer { dataList ->
            dataList?.apply {
                updateAppList(dataList)
            }
        })
    }

}
