/*
 * Holds the single int identifier named angle_rtl_180, with no other members.
 */
package com.norderel.feature.turntable;

public final class R$integer {
    public static final int angle_rtl_180 = 2131296258;
}
