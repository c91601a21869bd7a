/*
 * Holds int identifiers for the animated dialog style and its exit variant.
 */
package com.norderel.feature.turntable;

public final class R$style {
    public static final int animate_dialog = 2131624454;
    public static final int animate_dialog_exit = 2131624455;
}
