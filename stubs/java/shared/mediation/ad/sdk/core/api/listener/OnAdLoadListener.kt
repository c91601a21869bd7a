// Stand-in for the ad mediation SDK's load listener API: told once a placement's load has finished.
package shared.mediation.ad.sdk.core.api.listener

interface OnAdLoadListener {
    fun onLoaded(result: Boolean)
}
