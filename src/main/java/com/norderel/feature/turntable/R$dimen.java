/*
 * Holds the single int identifier for the remaining-count bottom dimension.
 */
package com.norderel.feature.turntable;

public final class R$dimen {
    public static final int dimen_remain_count_bottom = 2131099786;
}
