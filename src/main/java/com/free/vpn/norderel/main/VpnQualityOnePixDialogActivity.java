package com.free.vpn.norderel.main;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import com.free.vpn.library.base.BaseActivity;

/**
 * Transparent relay activity whose only job is to launch the quality dialog and then close itself.
 */
public final class VpnQualityOnePixDialogActivity extends BaseActivity {
    @Override
    public void initViews() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hideSystemUiForFullscreen();
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setStatusBarColor(0);
        Resources resources = getResources();
        // Only open the dialog when not in landscape.
        if (resources.getConfiguration().orientation != 2) {
            startActivity(new Intent(this, VpnQualityDialogActivity.class));
        }
        // Finishes whether or not the dialog was started.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    public VpnQualityOnePixDialogActivity() {
        super(com.free.fast.swift.vpn.status.R.layout.activity_vpn_quality_one_pix);
    }
}
