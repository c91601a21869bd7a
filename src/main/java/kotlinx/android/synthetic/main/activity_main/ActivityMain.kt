// The views of layout activity_main as properties of the activity, in place of the Kotlin Android
// Extensions plugin that once generated this package: each is a lookup of its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.main.widget.FingerGuideAnimView
import com.free.vpn.norderel.main.widget.ServerSelectView
import com.free.vpn.norderel.main.widget.SkinNativeAdView

/**
 * Each read is a fresh findViewById with nothing cached, so keep the view in a local where it is
 * used repeatedly. When the current layout lacks the id, the getter fails rather than yielding
 * null.
 */
val Activity.mainLayout: ViewGroup get() = findViewById(R.id.mainLayout)
val Activity.btnSetting: View get() = findViewById(R.id.btnSetting)
val Activity.reddotIv: ImageView get() = findViewById(R.id.reddotIv)
val Activity.btnSpeedTest: View get() = findViewById(R.id.btnSpeedTest)
val Activity.btnTurntable: View get() = findViewById(R.id.btnTurntable)
/**
 * The declared type must match the view the layout puts under this id, or reading the property
 * fails.
 */
val Activity.serverView: ServerSelectView get() = findViewById(R.id.serverView)
val Activity.layoutTestTv: TextView get() = findViewById(R.id.layoutTestTv)
val Activity.layoutTest: View get() = findViewById(R.id.layoutTest)
val Activity.btnConnect: TextView get() = findViewById(R.id.btnConnect)
val Activity.btnStop: View get() = findViewById(R.id.btnStop)
val Activity.connectAnimViewContainer: FrameLayout get() = findViewById(R.id.connectAnimViewContainer)
val Activity.appListView: RecyclerView get() = findViewById(R.id.appListView)
val Activity.boostingIv: ImageView get() = findViewById(R.id.boostingIv)
val Activity.uploadIv: ImageView get() = findViewById(R.id.uploadIv)
val Activity.downloadIv: ImageView get() = findViewById(R.id.downloadIv)
val Activity.fingerGuideView: FingerGuideAnimView get() = findViewById(R.id.fingerGuideView)
val Activity.clickGuideLayout: View get() = findViewById(R.id.clickGuideLayout)
val Activity.layoutConnectButton: View get() = findViewById(R.id.layoutConnectButton)
val Activity.layoutSpeed: View get() = findViewById(R.id.layoutSpeed)
val Activity.viewDivider: View get() = findViewById(R.id.viewDivider)
val Activity.imageConnectedBg: View get() = findViewById(R.id.imageConnectedBg)
val Activity.textConnectTime: TextView get() = findViewById(R.id.textConnectTime)
val Activity.bannerAdLayout: SkinNativeAdView get() = findViewById(R.id.bannerAdLayout)
val Activity.connectProgressLayout: View get() = findViewById(R.id.connectProgressLayout)
val Activity.connectProgressTitle: TextView get() = findViewById(R.id.connectProgressTitle)
val Activity.connectProgressDesc: TextView get() = findViewById(R.id.connectProgressDesc)
val Activity.textUploadSpeed: TextView get() = findViewById(R.id.textUploadSpeed)
val Activity.textDownloadSpeed: TextView get() = findViewById(R.id.textDownloadSpeed)
