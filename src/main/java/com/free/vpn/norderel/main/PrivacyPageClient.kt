/*
 * Page-load callbacks for the privacy WebView; both overrides are empty and handle nothing.
 */
package com.free.vpn.norderel.main

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class PrivacyPageClient: WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    }

}
