/*
 * Exposes a single shared instance; the class declares no other members.
 */
package com.miderex.core.util;

public final class NotificationUtils {
    public static final NotificationUtils INSTANCE = new NotificationUtils();
}
