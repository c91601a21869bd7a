/*
 * Shows an update prompt as a dialog fragment with a title, description, banner image and optional
 * download and upgrade buttons. Callers configure it through chained setters that store values in
 * fields. onViewCreated later copies those fields into the freshly inflated layout. The download
 * button can also be revealed later, either at once or deferred to the next onStart. Force-update
 * mode hides the close button, makes the dialog non-cancelable and turns dismiss into a no-op,
 * while a dismiss callback reports each dismissal that reaches the fragment.
 */
package com.free.vpn.norderel.main.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatImageView
import app.common.core.feature.tools.image.CornerTransform
import app.stats.sdk.event.report.Tracker
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.R as NorderelR
import me.jessyan.autosize.utils.AutoSizeUtils

class UpdateDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AppCompatDialog(requireContext(), R.style.UpdateDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_update, container, false)


    private var dismissCallback: ((UpdateDialog) -> Unit)? = null
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base class has finished its own dismissal handling, so the callback sees
        // the dialog already closed.
        dismissCallback?.invoke(this)
    }

    /**
     * willShowDownload is a pending request from setDownloadVisible with deferred true;
     * downloadShow records that the button is meant to be visible and is read again in
     * onViewCreated.
     */
    private var willShowDownload = false
    private var downloadShow = false

    override fun onStart() {
        super.onStart()
        // Only a pending request for a button not yet shown counts, so the tracking event fires
        // once; clearing the request makes later onStart calls do nothing.
        if(willShowDownload && !downloadShow) {
            Tracker.track("update_download_dialog")
            downloadShow = true
            willShowDownload = false
            requireView().findViewById<TextView>(NorderelR.id.button_download)?.visibility =
                View.VISIBLE
        }
    }

    private var titleText: String? = null
    private var description: String? = null
    private var imageUrl: String? = null
    private var forceUpdate = false

    /**
     * Optional callback when clicked.
     * Dialog will dismiss when returns true.
     */
    private var downloadClickCallback: ((UpdateDialog) -> Boolean)? = null
    private var upgradeClickCallback: ((UpdateDialog) -> Boolean)? = null

    private var upgradeShow = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (null != titleText) {
            requireView().findViewById<TextView>(NorderelR.id.title).text = titleText
        }

        if (null != description) {
            requireView().findViewById<TextView>(NorderelR.id.content).text = description
        }

        requireView().findViewById<TextView>(NorderelR.id.button_download).setOnClickListener {
            // A missing callback yields null, which is not false, so the dialog dismisses; only an
            // explicit false keeps it open.
            if(downloadClickCallback?.invoke(this) != false) {
                dismiss()
            }
        }

        requireView().findViewById<TextView>(NorderelR.id.button_upgrade).setOnClickListener {
            if(upgradeClickCallback?.invoke(this) != false) {
                dismiss()
            }
        }

        requireView().findViewById<AppCompatImageView>(NorderelR.id.close).setOnClickListener {
            dismiss()
        }

        // TextUtils.isEmpty is true for both null and empty strings, so either loads the bundled
        // placeholder; both branches round only the top corners by 4 dp converted to pixels.
        if(TextUtils.isEmpty(imageUrl)) {
            Glide.with(this)
                .load(R.drawable.placeholder_image)
                .apply(RequestOptions.bitmapTransform(CornerTransform(AutoSizeUtils.dp2px(requireContext(), 4f), CornerTransform.CornerType.TOP)))
                .into(requireView().findViewById<AppCompatImageView>(NorderelR.id.image))
        } else {
            Glide.with(this)
                .load(imageUrl)
                .apply(RequestOptions.bitmapTransform(CornerTransform(AutoSizeUtils.dp2px(requireContext(), 4f), CornerTransform.CornerType.TOP)))
                .into(requireView().findViewById<AppCompatImageView>(NorderelR.id.image))
        }

        // Reapplies the stored flags because the layout is freshly inflated each time the view is
        // created, so an earlier setDownloadVisible(true) survives a recreated view.
        requireView().findViewById<TextView>(NorderelR.id.button_download).visibility =
            if(downloadShow) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(NorderelR.id.button_upgrade).visibility =
            if(upgradeShow) View.VISIBLE else View.GONE

        handleForceUpdate()

    }

    /**
     * Uses the nullable view so it can run from setForceUpdate before inflation; then only
     * isCancelable changes and onViewCreated hides the close button later.
     */
    private fun handleForceUpdate() {
        view?.findViewById<ImageView>(NorderelR.id.close)?.let {
            it.visibility = if(forceUpdate) View.GONE else View.VISIBLE
        }
        isCancelable = !forceUpdate
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setTitle(title: String): UpdateDialog {
        this.titleText = title
        return this
    }

    fun setDescription(desc: String): UpdateDialog {
        this.description = desc
        return this
    }

    fun setBanner(imageUrl: String?): UpdateDialog {
        this.imageUrl = imageUrl
        return this
    }

    fun setDismissCallback(dismissCallback: ((UpdateDialog) -> Unit)?): UpdateDialog {
        this.dismissCallback = dismissCallback
        return this
    }

    fun setDownloadClickCallback(downloadClickCallback: ((UpdateDialog) -> Boolean)?): UpdateDialog {
        this.downloadClickCallback = downloadClickCallback
        return this
    }

    fun setUpgradeClickCallback(upgradeClickCallback: ((UpdateDialog) -> Boolean)?): UpdateDialog {
        this.upgradeClickCallback = upgradeClickCallback
        return this
    }

    // When deferred, the download button is only remembered and shown on the next onStart
    fun setDownloadVisible(visible: Boolean, deferred: Boolean = false): UpdateDialog {
        if(deferred) {
            willShowDownload = visible
        } else {
            requireView().findViewById<TextView>(NorderelR.id.button_download)?.visibility =
                if(visible) View.VISIBLE else View.GONE
            downloadShow = visible
        }
        return this
    }

    /**
     * Same requirement as the immediate download path: the view must already exist. upgradeShow
     * starts true, so the button shows unless hidden here.
     */
    fun setUpgradeVisible(visible: Boolean): UpdateDialog {
        requireView().findViewById<TextView>(NorderelR.id.button_upgrade)?.visibility =
            if(visible) View.VISIBLE else View.GONE
        upgradeShow = visible
        return this
    }

    /**
     * Made before the view is created, the close button is hidden once onViewCreated runs.
     */
    fun setForceUpdate(forceUpdate: Boolean): UpdateDialog {
        this.forceUpdate = forceUpdate
        handleForceUpdate()
        return this
    }

    /**
     * Together with isCancelable being false, this leaves every button path open in force-update
     * mode.
     */
    override fun dismiss() {
        if(forceUpdate) {
            return
        }
        super.dismiss()
    }

}
