/*
 * Gives fixed int identifiers for the turntable feature's images, icons and backgrounds, covering
 * the wheel, pointer, coins, sign-in, ribbons and status marks. The class holds only static final
 * int constants, which other classes read by name. As constant variables, these values are
 * compiled into every class that reads them, so a change here needs those classes rebuilt.
 */
package com.norderel.feature.turntable;

public final class R$drawable {
    public static final int bg_btn_ad_action = 2131165303;
    public static final int bg_btn_cancel = 2131165305;
    public static final int bg_btn_turntable = 2131165307;
    public static final int bg_credits = 2131165316;
    public static final int bg_dialog_sign_in = 2131165320;
    public static final int bg_function_item = 2131165321;
    public static final int bg_redeem_top = 2131165333;
    public static final int bg_sign_in_item_stroke = 2131165336;
    public static final int bg_sign_in_item_top = 2131165337;
    public static final int bg_sign_loading = 2131165338;
    public static final int bg_wheel_bottom = 2131165344;
    public static final int dialog_round_white = 2131165382;
    /**
     * ic_pointer_selector (2131165458) lies well below the turntable_ic_ block, so names that
     * share a theme do not share a numeric range.
     */
    public static final int ic_pointer_selector = 2131165458;
    public static final int selectable_item_background = 2131165549;
    public static final int turntable_bg_reward_done = 2131165559;
    public static final int turntable_ic_ad_tag = 2131165560;
    public static final int turntable_ic_back = 2131165561;
    public static final int turntable_ic_coins = 2131165562;
    public static final int turntable_ic_coins_more = 2131165564;
    public static final int turntable_ic_coins_s = 2131165565;
    public static final int turntable_ic_dialog_close = 2131165566;
    public static final int turntable_ic_invite = 2131165568;
    public static final int turntable_ic_loading = 2131165569;
    /**
     * The normal and pressed pointer entries are adjacent: 2131165570 and 2131165571.
     */
    public static final int turntable_ic_pointer = 2131165570;
    public static final int turntable_ic_pointer_press = 2131165571;
    public static final int turntable_ic_reward_video = 2131165572;
    public static final int turntable_ic_sign_in_close = 2131165578;
    public static final int turntable_ic_signed = 2131165580;
    public static final int turntable_ic_unsign = 2131165583;
    public static final int turntable_ic_video = 2131165584;
    public static final int turntable_ic_wallet = 2131165585;
    public static final int turntable_img_background = 2131165586;
    public static final int turntable_img_oval = 2131165587;
    public static final int turntable_img_shop_decoration = 2131165588;
    public static final int turntable_img_sign_in = 2131165589;
    public static final int turntable_img_surprise = 2131165590;
    public static final int turntable_img_wheel = 2131165591;
    public static final int turntable_img_wheel_back = 2131165592;
    public static final int turntable_img_wheel_front = 2131165593;
    /**
     * From here the declarations fall out of numeric order. turntable_ic_coins_less is 2131165563,
     * which sits between turntable_ic_coins at 2131165562 and turntable_ic_coins_more at
     * 2131165564, so reading order here says nothing about value order.
     */
    public static final int turntable_ic_coins_less = 2131165563;
    public static final int turntable_ic_finish = 2131165567;
    /**
     * The five ribbon entries are consecutive, 2131165573 to 2131165577, so ribbon n equals
     * 2131165572 plus n; for n = 3 that gives 2131165575.
     */
    public static final int turntable_ic_ribbon_1 = 2131165573;
    public static final int turntable_ic_ribbon_2 = 2131165574;
    public static final int turntable_ic_ribbon_3 = 2131165575;
    public static final int turntable_ic_ribbon_4 = 2131165576;
    public static final int turntable_ic_ribbon_5 = 2131165577;
    public static final int turntable_ic_sign_in_done = 2131165579;
    public static final int turntable_ic_status_done = 2131165581;
    public static final int turntable_ic_status_error = 2131165582;
    /**
     * ic_sign_status_selector is 2131165463, below every turntable_ic_ value even though it is
     * declared last.
     */
    public static final int ic_sign_status_selector = 2131165463;
}
