package com.norderel.feature.feedback.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.free.fast.swift.vpn.status.R;
import com.norderel.feature.feedback.FeedbackFeature;
import com.norderel.feature.feedback.network.FeedbackNetworkManager;

import feature.feedback.api.FeedbackConfig;

/**
 * The feedback form: a description (required) and a contact; sending posts it with the logs.
 */
public final class FeedbackFragment extends FeedbackBaseFragment {

    private static final String KEY_FROM = "from";

    /**
     * The entry point is stored in the arguments and sent along with the feedback.
     */
    public static Bundle createArguments(String from) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_FROM, from);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FeedbackConfig config = FeedbackFeature.getConfig();
        TextView send = view.findViewById(R.id.feedbackSend);
        if (config != null) {
            ((TextView) view.findViewById(R.id.feedbackTitle)).setText(config.getTitle());
            ((TextView) view.findViewById(R.id.feedbackSubtitle)).setText(config.getSubtitle());
            send.setBackground(config.getButtonBackground());
        }
        // 8 dp corner radius in pixels, for example 16 px at density 2.0.
        int radius = Math.round(8 * getResources().getDisplayMetrics().density);
        view.findViewById(R.id.feedbackContent).setBackground(getRectangleShapeDrawable(Color.WHITE, radius));
        view.findViewById(R.id.feedbackContact).setBackground(getRectangleShapeDrawable(Color.WHITE, radius));
        send.setOnClickListener(v -> send(view));
    }

    private void send(View view) {
        String content = ((EditText) view.findViewById(R.id.feedbackContent)).getText().toString().trim();
        // Whitespace-only text counts as empty and nothing is sent.
        if (content.isEmpty()) {
            Toast.makeText(requireContext(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String contact = ((EditText) view.findViewById(R.id.feedbackContact)).getText().toString().trim();
        Bundle arguments = getArguments();
        // Missing arguments or a missing key give "".
        String from = arguments == null ? "" : arguments.getString(KEY_FROM, "");
        FeedbackConfig config = FeedbackFeature.getConfig();
        String tag = config == null ? "" : config.getAppTag();
        View sendButton = view.findViewById(R.id.feedbackSend);
        // Disabled until the reply comes back, so repeated taps cannot send twice.
        sendButton.setEnabled(false);
        view.findViewById(R.id.feedbackProgress).setVisibility(View.VISIBLE);
        FeedbackNetworkManager.send(content, contact, from, tag, feedbackId -> {
            // The reply can come after the fragment is detached. requireContext() would throw
            // then.
            if (!isAdded()) {
                return;
            }
            view.findViewById(R.id.feedbackProgress).setVisibility(View.GONE);
            sendButton.setEnabled(true);
            // A null id means the send failed. The form stays open with the button enabled again.
            if (feedbackId != null) {
                Toast.makeText(requireContext(), R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                requireActivity().finish();
            } else {
                Toast.makeText(requireContext(), R.string.feedback_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
