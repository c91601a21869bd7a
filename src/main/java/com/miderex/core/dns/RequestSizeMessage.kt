/*
 * When invoked, reports the byte length of the new request packet.
 */
package com.miderex.core.dns

internal class RequestSizeMessage(private val packet: ByteArray) : () -> Any by { "new dns request size=${packet.size}" }
