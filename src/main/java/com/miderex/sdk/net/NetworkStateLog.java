/*
 * Lazily builds the message text for the initial connectivity report; for a true flag, invoke
 * yields "network=true".
 */
package com.miderex.sdk.net;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NetworkStateLog extends Lambda implements Function0 {
	public final boolean connected;

	public NetworkStateLog(final boolean connected) {
		super(0);
		this.connected = connected;
	}

	public final String invoke() {
		return "network=" + this.connected;
	}
}
