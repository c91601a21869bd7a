// Stand-in for Google Mobile Ads' AdActivity (the full-screen ad screen; the ad SDK stand-ins fill
// no ad, so it is never shown): the splash only checks whether the top activity is one.
package com.google.android.gms.ads

import android.app.Activity

class AdActivity : Activity()
