/*
 * Builds a log line that names a host and lists its IP strings, separated by single spaces.
 */
package com.miderex.core.dns

class GoogleAdsHostLog(val adsHost:String, val ips:ArrayList<String>): ()->String{
    override fun invoke(): String {
        // Passing StringIdentity as the transform leaves each element unchanged.
        return "google ads host is = $adsHost"+" ips = "+ips.joinToString(" ", transform = StringIdentity)
    }
}
