package com.norderel.feature.feedback.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * faq界面
 *
 */
public final class FAQActivity extends AppCompatActivity {
}
