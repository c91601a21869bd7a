package com.norderel.feature.feedback.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * feedback界面
 *
 */
public final class FeedbackActivity extends AppCompatActivity {
}
