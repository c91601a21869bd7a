/*
 * Supplies a fixed message for the case where the reply is null.
 */
package com.miderex.core.dns

object ReplyNullMessage : () -> Any by { "reply is null" }
