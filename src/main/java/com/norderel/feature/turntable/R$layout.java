/*
 * Maps the feature's screen, dialog and list-item layout names to thirteen fixed int identifiers,
 * held as static final constants.
 */
package com.norderel.feature.turntable;

public final class R$layout {
    public static final int ad_item_turntable = 2131427373;
    /**
     * The seven dialog_ layouts span 2131427401 to 2131427412 with gaps, so their values cannot be
     * derived from one another by a fixed offset.
     */
    public static final int dialog_lucky_bag = 2131427401;
    public static final int dialog_reach_limit = 2131427406;
    public static final int dialog_redeem_confirm = 2131427407;
    public static final int dialog_sign_in = 2131427408;
    public static final int dialog_turntable_loading = 2131427410;
    public static final int dialog_turntable_reward = 2131427411;
    public static final int dialog_turntable_status = 2131427412;
    public static final int fragment_redeem = 2131427422;
    public static final int fragment_turntable = 2131427424;
    public static final int item_redeem_product = 2131427426;
    public static final int layout_dialog_sign_in_item = 2131427433;
    public static final int layout_sign_in = 2131427445;
}
