/*
 * Supplies a fixed message saying that resolution failed.
 */
package com.miderex.core.dns

object ResolveErrorMessage : () -> Any by { "resolve error" }
