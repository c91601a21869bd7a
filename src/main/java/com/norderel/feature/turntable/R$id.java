/*
 * Names the view identifiers for the turntable, redeem, sign-in and ad layouts as static final int
 * constants with no behavior. No two fields here share a value, even across the unsorted entries
 * at the end. Being constant variables, they are copied into each reading class when that class is
 * compiled.
 */
package com.norderel.feature.turntable;

public final class R$id {
    /**
     * The ad_ group runs from 2131230796 to 2131230808 with gaps; for example, 2131230800 to
     * 2131230802 are absent between ad_choices_container and ad_container.
     */
    public static final int ad_app_icon = 2131230796;
    public static final int ad_body = 2131230797;
    public static final int ad_call_to_action = 2131230798;
    public static final int ad_choices_container = 2131230799;
    public static final int ad_container = 2131230803;
    public static final int ad_headline = 2131230805;
    public static final int ad_native = 2131230808;
    public static final int banner_sign_in = 2131230834;
    public static final int bg_card = 2131230839;
    public static final int bg_top = 2131230840;
    public static final int btn_action = 2131230882;
    public static final int btn_action_left = 2131230883;
    public static final int btn_action_right = 2131230884;
    public static final int btn_back = 2131230885;
    public static final int btn_cancel = 2131230886;
    public static final int btn_close = 2131230887;
    public static final int btn_get_chances = 2131230888;
    public static final int btn_invite_friend = 2131230889;
    public static final int btn_no = 2131230890;
    public static final int btn_pointer = 2131230891;
    public static final int btn_redeem = 2131230892;
    public static final int btn_sign_in = 2131230893;
    public static final int btn_watch_video = 2131230894;
    public static final int credits_anim = 2131230933;
    public static final int credits_value = 2131230934;
    /**
     * day_1 to day_7 are consecutive, 2131230937 to 2131230943, so day_n equals 2131230936 plus n;
     * day_4 gives 2131230940.
     */
    public static final int day_1 = 2131230937;
    public static final int day_2 = 2131230938;
    public static final int day_3 = 2131230939;
    public static final int day_4 = 2131230940;
    public static final int day_5 = 2131230941;
    public static final int day_6 = 2131230942;
    public static final int day_7 = 2131230943;
    public static final int day_text = 2131230944;
    public static final int describe_text = 2131230952;
    public static final int divider = 2131230964;
    public static final int function_card = 2131230999;
    /**
     * The three guideline ids are adjacent, 2131231009 to 2131231011.
     */
    public static final int guideline = 2131231009;
    public static final int guideline_32 = 2131231010;
    public static final int guideline_75 = 2131231011;
    public static final int img_banner = 2131231068;
    public static final int img_icon = 2131231069;
    public static final int img_invite_friend = 2131231070;
    public static final int img_oval = 2131231071;
    public static final int img_wallet = 2131231075;
    public static final int img_watch_video = 2131231076;
    public static final int img_wheel_back = 2131231078;
    public static final int main_content = 2131231147;
    public static final int nativeAdView = 2131231160;
    public static final int particle_view = 2131231184;
    public static final int product_describe = 2131231198;
    public static final int product_price = 2131231199;
    public static final int product_title = 2131231200;
    public static final int products_list = 2131231201;
    public static final int remain_count = 2131231217;
    /**
     * reward_1 to reward_7 are likewise consecutive from 2131231219, so reward_n is 2131231218
     * plus n; reward_7 gives 2131231225. The day and reward runs have the same length, seven each.
     */
    public static final int reward_1 = 2131231219;
    public static final int reward_2 = 2131231220;
    public static final int reward_3 = 2131231221;
    public static final int reward_4 = 2131231222;
    public static final int reward_5 = 2131231223;
    public static final int reward_6 = 2131231224;
    public static final int reward_7 = 2131231225;
    public static final int reward_text = 2131231226;
    public static final int sign_animator = 2131231262;
    public static final int sign_guide_space = 2131231263;
    public static final int sign_layout = 2131231264;
    public static final int space = 2131231272;
    public static final int svg_animator = 2131231300;
    public static final int test_text = 2131231313;
    public static final int title_container = 2131231356;
    public static final int title_layout = 2131231357;
    public static final int top_banner_container = 2131231363;
    public static final int tv_content = 2131231385;
    /**
     * The tv_ text ids run in declared order from 2131231385 to 2131231394, skipping 2131231389
     * between tv_invite_friend and tv_redeem_credits.
     */
    public static final int tv_credits = 2131231386;
    public static final int tv_get_chances = 2131231387;
    public static final int tv_invite_friend = 2131231388;
    public static final int tv_redeem_credits = 2131231390;
    public static final int tv_success_invited = 2131231391;
    public static final int tv_title = 2131231392;
    public static final int tv_watch_video = 2131231393;
    public static final int tv_watch_video_reward = 2131231394;
    public static final int video_loading = 2131231413;
    /**
     * The entries from here on break numeric order. layout_content is 2131231118 yet follows
     * video_loading at 2131231413, and img_ring at 2131231073 comes last, so declaration order
     * carries no meaning for the values.
     */
    public static final int layout_content = 2131231118;
    public static final int img_shop = 2131231074;
    public static final int img_wheel = 2131231077;
    public static final int layout_coins = 2131231117;
    /**
     * img_reward_status (2131231072) and img_ring (2131231073) fill the gap just after img_oval at
     * 2131231071.
     */
    public static final int img_reward_status = 2131231072;
    public static final int layout_wallet = 2131231119;
    /**
     * iv_surprise, at 2131231092, is the only id with the iv_ prefix.
     */
    public static final int iv_surprise = 2131231092;
    public static final int img_ring = 2131231073;
}
