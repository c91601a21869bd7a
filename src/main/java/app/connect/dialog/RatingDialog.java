/*
 * Rating dialog built around a star view: choosing stars relabels the right button and logs the
 * chosen rating, and the two buttons decide what follows. Skip logs a skip and closes. The right
 * button opens the store listing for five stars and sends a feedback report for fewer; it also
 * sends one when no star was picked. A picked star sets the hasRateDialogStar preference. Every
 * event goes through trackRatingEvent, and every dismissal, including a back-key cancel, calls
 * onDismiss.
 */
package app.connect.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.free.fast.swift.vpn.status.R;
import com.free.vpn.norderel.main.widget.RateStarView;

import app.analytics.events.DialogEventLogger;
import app.log.StoreLauncher;
import app.log.AppPref;
import app.feedback.FeedbackSender;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

/**
 * 评分弹窗
 */
public final class RatingDialog extends Dialog {
    /**
     * Required: dismiss() invokes it without a null check, after the window is removed.
     */
    public final Function0<Unit> onDismiss;

    /**
     * 构造方法
     *
     * @param context   上下文
     * @param onDismiss 关闭回调
     */
    public RatingDialog(Context context, Function0<Unit> onDismiss) {
        super(context, R.style.ConnectDialogTheme);
        this.onDismiss = onDismiss;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.onDismiss.invoke();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        setContentView(R.layout.dialog_rating);
        window = this.getWindow();
        Display display = null;
        if (window != null) {
            WindowManager windowManager = window.getWindowManager();
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
        }

        window = this.getWindow();
        Integer width = null;
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                if (display != null) {
                    lp.width = display.getWidth();
                } else {
                    lp.width = width;
                }
            }
        }

        // Arity-1 Kotlin lambda given to the star view; invoke() unboxes the Number argument.
        final class RatingChangeHandler extends Lambda implements Function1 {
            public final void onRate(int rating) {
                // The star view's state, not the rating argument, decides the label: five stars
                // gives OK and anything else gives Feedback.
                if (((RateStarView) RatingDialog.this.findViewById(R.id.rateStarView)).isFiveStar()) {
                    TextView okButton = (TextView) RatingDialog.this.findViewById(R.id.btnRight);
                    okButton.setText("OK");
                } else {
                    TextView feedbackButton = (TextView) RatingDialog.this.findViewById(R.id.btnRight);
                    feedbackButton.setText("Feedback");
                }
                RatingDialog.this.trackRatingEvent(
                        TuplesKt.to("result", "star"),
                        TuplesKt.to("clicked_rating", String.valueOf(((RateStarView) RatingDialog.this.findViewById(R.id.rateStarView)).getRateIndex() + 1))
                );
            }

            @Override
            public Object invoke(Object value) {
                this.onRate(((Number) value).intValue());
                return Unit.INSTANCE;
            }

            RatingChangeHandler() {
                super(1);
            }
        }

        ((RateStarView) this.findViewById(R.id.rateStarView)).setRateChange(new RatingChangeHandler());
        ((TextView) this.findViewById(R.id.btnSkip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RatingDialog.this.trackRatingEvent(TuplesKt.to("result", "skip"));
                RatingDialog.this.dismiss();
            }
        });
        ((TextView) this.findViewById(R.id.btnRight)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // -1 means no star has been picked. That case falls to the else branch and logs
                // clicked_rating 0.
                if (((RateStarView) RatingDialog.this.findViewById(R.id.rateStarView)).getRateIndex() != -1) {
                    if (((RateStarView) RatingDialog.this.findViewById(R.id.rateStarView)).isFiveStar()) {
                        StoreLauncher.openStore(RatingDialog.this.getContext(), "com.free.fast.swift.vpn.status");
                        // Logged after the store is opened; the rating is fixed at 5 because only
                        // the five-star state reaches here.
                        RatingDialog.this.trackRatingEvent(
                                TuplesKt.to("result", "ok"),
                                TuplesKt.to("clicked_rating", "5")
                        );
                    } else {
                        RatingDialog.this.trackRatingEvent(
                                TuplesKt.to("result", "feedback"),
                                TuplesKt.to("clicked_rating", String.valueOf(((RateStarView) RatingDialog.this.findViewById(R.id.rateStarView)).getRateIndex() + 1))
                        );
                        FeedbackSender.ReportLogger.report("linkreport", 5);
                    }

                    // Set for any picked rating, five stars or fewer, but not when no star was
                    // chosen.
                    AppPref.INSTANCE.setHasRateDialogStar(true);
                } else {
                    RatingDialog.this.trackRatingEvent(
                            TuplesKt.to("result", "feedback"),
                            TuplesKt.to("clicked_rating", "0")
                    );
                    FeedbackSender.ReportLogger.report("linkreport", 5);
                }
                // Every right-button path ends here, and the dismissal also fires onDismiss.
                RatingDialog.this.dismiss();
            }
        });
    }

    /**
     * Takes varargs of key/value pairs, and Arrays.copyOf hands the logger a new array of the same
     * length. The two empty strings are passed as they stand.
     */
    public final void trackRatingEvent(Pair<String, String>... eventParams) {
        DialogEventLogger.logDialogAction("rating_dialog_confirm", "rating_dialog_show", "", "",
                Arrays.copyOf(eventParams, eventParams.length));
    }
}
