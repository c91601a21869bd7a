package com.free.vpn.norderel.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.free.vpn.library.base.BaseActivity;
import com.free.vpn.norderel.R;
import com.free.vpn.norderel.VpnApplication;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.analytics.events.GenericEventLogger;
import app.packages.AppBaseConfig;
import base.util.ClickListenerFactory;

/**
 * Full-screen connection-quality prompt whose buttons and back key are ignored until a configured
 * hold time has passed since creation.
 */
public final class VpnQualityDialogActivity extends BaseActivity {
    // Creation time; buttons and back only act once the configured hold time has passed.
    public long holdTime;

    public VpnQualityDialogActivity() {
        super(com.free.fast.swift.vpn.status.R.layout.activity_vpn_quality_dialog);
    }

    @Override
    public void initViews() {
        ((TextView) findViewById(R.id.btnIgnore)).setOnClickListener(ClickListenerFactory.create(new IgnoreClickAction()));
        ((TextView) findViewById(R.id.btnCheck)).setOnClickListener(ClickListenerFactory.create(new CheckClickAction()));
        // Logs that the prompt was shown each time the views are built.
        GenericEventLogger.instance.track("connect_quality", TuplesKt.to("page", "cq_out_window_show"));
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during the hold time. For example, with a 3000 ms hold, a press 2000 ms
        // after creation does nothing.
        if (System.currentTimeMillis() - this.holdTime > AppBaseConfig.INSTANCE.getNetworkAlertHoldTime()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the fullscreen flags apply before the window is set up.
        hideSystemUiForFullscreen();
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#80000000"));
        // Starts the hold timer that the button and back handlers compare against.
        this.holdTime = System.currentTimeMillis();
        Intent intent = new Intent("com.free.vpn.norderel.VPN_SERVICE_RECEIVER");
        intent.putExtra("key_cmd", "dialog_create");
        // Sent through the application context so the broadcast does not depend on this activity's
        // lifetime.
        VpnApplication.Companion.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always closes the prompt, so it never lingers behind other apps.
        finish();
    }

    public final class CheckClickAction extends Lambda<Unit> implements Function0<Unit> {
        public CheckClickAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            invokeAction();
            return Unit.INSTANCE;
        }

        public final void invokeAction() {
            // Logged on every tap, even when the hold time has not yet passed and nothing else
            // happens.
            GenericEventLogger.instance.track("connect_quality", TuplesKt.to("page", "cq_out_window_act"), TuplesKt.to("result", "check"));
            if (System.currentTimeMillis() - VpnQualityDialogActivity.this.holdTime > AppBaseConfig.INSTANCE.getNetworkAlertHoldTime()) {
                // Finished before MainActivity starts, so this prompt is not left on the back
                // stack.
                VpnQualityDialogActivity.this.finish();
                Intent intent = new Intent(VpnQualityDialogActivity.this, MainActivity.class);
                // The action tells MainActivity that the user chose to check.
                intent.setAction("check");
                VpnQualityDialogActivity.this.startActivity(intent);
            }
        }
    }

    public final class IgnoreClickAction extends Lambda<Unit> implements Function0<Unit> {
        public IgnoreClickAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            invokeAction();
            return Unit.INSTANCE;
        }

        public final void invokeAction() {
            // Logged on every tap, even during the hold time.
            GenericEventLogger.instance.track("connect_quality", TuplesKt.to("page", "cq_out_window_act"), TuplesKt.to("result", "ignore"));
            if (System.currentTimeMillis() - VpnQualityDialogActivity.this.holdTime > AppBaseConfig.INSTANCE.getNetworkAlertHoldTime()) {
                VpnQualityDialogActivity.this.finish();
            }
        }
    }
}
