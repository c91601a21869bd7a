/*
 * Holds int identifiers for three attributes, which R$styleable reuses in its SignInItemView
 * array.
 */
package com.norderel.feature.turntable;

public final class R$attr {
    public static final int dayText = 2130903253;
    public static final int rewardText = 2130903585;
    public static final int status = 2130903638;
}
