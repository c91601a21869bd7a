package com.norderel.feature.turntable;

/**
 * Maps color names used by the turntable, credits, redeem, sign-in and dialog screens to fixed int
 * identifiers. The class has no methods, only static final int fields. Each field is a constant
 * variable, so Java copies its value into any class that reads it, and a changed value takes
 * effect there only after that class is compiled again.
 */
public final class R$color {
    public static final int color_btn_action_left = 2131034206;
    public static final int color_btn_action_right = 2131034207;
    /**
     * Top and bottom shades come in pairs with adjacent values. Here bottom is 2131034214 and top
     * is 2131034215, one above it, and the item, redeem and turntable page pairs follow the same
     * pattern.
     */
    public static final int color_credits_bg_bottom = 2131034214;
    public static final int color_credits_bg_top = 2131034215;
    public static final int color_item_bg_bottom = 2131034231;
    public static final int color_item_bg_top = 2131034232;
    public static final int color_redeem_page_bottom = 2131034240;
    public static final int color_redeem_page_top = 2131034241;
    public static final int color_sign_item_disable = 2131034254;
    public static final int color_sign_item_normal = 2131034255;
    public static final int color_sign_item_selected_bottom = 2131034256;
    public static final int color_sign_item_selected_top = 2131034257;
    public static final int color_solid_ad_action = 2131034258;
    public static final int color_solid_btn_disable = 2131034259;
    public static final int color_stroke_btn_cancel = 2131034277;
    public static final int color_stroke_credits_bg = 2131034278;
    public static final int color_text_credits = 2131034279;
    public static final int color_text_describe_normal = 2131034280;
    public static final int color_text_describe_selected = 2131034281;
    public static final int color_text_dialog_cancel = 2131034282;
    public static final int color_text_dialog_sign_normal = 2131034283;
    public static final int color_text_dialog_sign_selected = 2131034284;
    public static final int color_text_home_sign_normal = 2131034285;
    public static final int color_text_home_sign_selected = 2131034286;
    public static final int color_turntable_page_bottom = 2131034287;
    public static final int color_turntable_page_top = 2131034288;
    public static final int color_white = 2131034295;
    /**
     * The three selector entries sit apart from the plain colors, at 2131034390 through
     * 2131034392.
     */
    public static final int selector_product_des = 2131034390;
    public static final int selector_sign_day = 2131034391;
    public static final int selector_sign_reward = 2131034392;
}
