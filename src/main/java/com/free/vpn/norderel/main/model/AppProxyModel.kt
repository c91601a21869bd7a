/*
 * Holds the installed-app list for proxy settings as one shared instance and exposes it as
 * LiveData. loadAppInfos fills the full list once and derives the proxied list through
 * updateAppList, which also recomputes recommendations. addRecentApp records a package and
 * refreshes recommendations from the same full list. All writes go through LiveData.value, so they
 * run on the main thread, either in viewModelScope or in the caller.
 */
package com.free.vpn.norderel.main.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.log2.Logger
import app.log.AppPref
import app.packages.PackageUtils
import app.packages.PackageUtils.AppInfo
import com.free.vpn.norderel.VpnApplication
import kotlinx.coroutines.launch

class AppProxyModel private constructor() : ViewModel(), Logger {

    companion object {
        private val INSTANCE = AppProxyModel()

        fun getInstance(): AppProxyModel {
            return INSTANCE
        }
    }

    private val allAppInfos = MutableLiveData<List<AppInfo>>()
    private val proxyAppInfos = MutableLiveData<List<AppInfo>>()
    private val recommends = MutableLiveData<List<AppInfo>>()

    val recommendAppData: LiveData<List<AppInfo>>
        get() = recommends

    val proxyAppData: LiveData<List<AppInfo>>
        get() = proxyAppInfos

    val allAppData: LiveData<List<AppInfo>>
        get() = allAppInfos

    fun getAllApps(): List<AppInfo> {
        return allAppInfos.value ?: emptyList()
    }

    fun addRecentApp(packageName: String) {
        viewModelScope.launch {
            PackageUtils.addRecentApp(packageName)

            recommends.value = PackageUtils.recommendList(getAllApps())

        }
    }

    fun loadAppInfos() {
        // An empty earlier result does not block a retry, while a non-empty one turns later calls
        // into no-ops.
        if(proxyAppInfos.value?.isNotEmpty() == true) {
            return
        }
        viewModelScope.launch {
            val packages = try {
                PackageUtils.loadPackageInfos(VpnApplication.getInstance())
            } catch (t: Throwable) {
                log("load app infos", t)
                emptyList()
            }

            allAppInfos.value = packages

            updateAppList()
        }
    }

    /**
     * Filter not-need-to-proxy packages from all
     */
    fun updateAppList() {

        val noProxyAppSet = AppPref.noProxyAppSet

        proxyAppInfos.value = getAllApps().filter {
            // An app is kept when its type is 2 or its package is absent from the no-proxy set;
            // for example, a type 1 app in the set is dropped, while a type 2 app in the set
            // stays.
            !(it.type != 2 && noProxyAppSet.contains(it.packageName))
        }

        // update recommended proxy app list
        viewModelScope.launch {
            recommends.value = PackageUtils.recommendList(getAllApps())
        }

    }

    override val TAG: String = "app-proxy-model"

}
