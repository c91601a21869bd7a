/*
 * Bundles the three R$attr identifiers into SignInItemView, indexed by the constants 0 to 2.
 */
package com.norderel.feature.turntable;

public final class R$styleable {
    public static final int[] SignInItemView;
    public static final int SignInItemView_dayText = 0;
    public static final int SignInItemView_rewardText = 1;
    public static final int SignInItemView_status = 2;

    static {
        // The slot order must match the index constants: attrs[0] is 2130903253, which equals
        // R$attr.dayText.
        int[] attrs = new int[3];
        attrs[0] = 2130903253;
        attrs[1] = 2130903585;
        attrs[2] = 2130903638;
        SignInItemView = attrs;
    }
}
