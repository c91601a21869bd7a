/*
 * Supplies a fixed message announcing that the local server is starting.
 */
package com.miderex.core.dns

object StartServerMessage : () -> Any by { "start local dns server" }
