/*
 * Holds int identifiers for the dialog enter, dialog exit and rotation animations.
 */
package com.norderel.feature.turntable;

public final class R$anim {
    public static final int dialog_enter_anim = 2130771998;
    public static final int dialog_exit_anim = 2130771999;
    public static final int rotate_360 = 2130772017;
}
