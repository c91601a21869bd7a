/*
 * Handles a native ad's action result for LeaveAdDialog: on failure it hides the ad container, and
 * in either case it then closes the dialog.
 */
package app.connect.dialog;

import android.view.View;

import com.norderel.feature.ad.mediator.publish.NativeAdView;

import kotlin.jvm.internal.Intrinsics;

public final class LeaveAdListener implements NativeAdView.OnAdActionListener {
    public final View layoutAd;
    public final LeaveAdDialog dialog;

    public LeaveAdListener(View view, LeaveAdDialog leaveAdDialog) {
        this.layoutAd = view;
        this.dialog = leaveAdDialog;
    }

    @Override
    public final void onAdAction(boolean success) {
        if (!success) {
            View view = this.layoutAd;
            Intrinsics.checkExpressionValueIsNotNull(view, "layoutAd");
            view.setVisibility(View.GONE);
        }
        // Runs on success too, so any ad action ends the dialog; only the hiding of the container
        // depends on the result.
        this.dialog.dismiss();
    }
}
