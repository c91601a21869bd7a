/*
 * A single hook that starts a monitor's delivery of network callbacks.
 */
package app.network;

import android.content.Context;

public interface NetworkRegistrar {

  void register(final Context context);
}
