package com.norderel.feature.feedback.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.free.fast.swift.vpn.status.R;
import com.norderel.feature.feedback.FeedbackFeature;

import feature.feedback.api.FeedbackConfig;

/**
 * The FAQ: each question opens its answer on a tap; the button below opens the feedback form.
 */
public final class FAQFragment extends FeedbackBaseFragment {

    /**
     * Static, so it applies to every FAQ screen until set again. It is "" by default.
     */
    private static String from = "";

    public static void setFrom(String value) {
        from = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout list = view.findViewById(R.id.faqList);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        // 12 dp in pixels: at density 2.0 this is 24 px.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        // The answers array must have at least as many entries as the questions array, or
        // answers[i] throws.
        for (int i = 0; i < questions.length; i++) {
            TextView question = new TextView(requireContext());
            question.setText(questions[i]);
            question.setTypeface(Typeface.DEFAULT_BOLD);
            question.setPadding(padding, padding, padding, padding / 2);
            TextView answer = new TextView(requireContext());
            answer.setText(answers[i]);
            answer.setPadding(padding, 0, padding, padding);
            // GONE rather than INVISIBLE, so a closed answer takes no space.
            answer.setVisibility(View.GONE);
            question.setOnClickListener(v -> answer.setVisibility(
                    answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            list.addView(question);
            list.addView(answer);
        }
        view.findViewById(R.id.faqFeedback).setOnClickListener(v -> {
            FeedbackConfig config = FeedbackFeature.getConfig();
            // With no config registered, the button does nothing.
            if (config != null) {
                config.openFeedback(from);
            }
        });
    }
}
