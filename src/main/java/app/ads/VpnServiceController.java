/*
 * Reacts to the app moving between foreground and background. Going to the background, it reports
 * a page event and warns while a connection is in progress. It then may raise a foreground
 * notification depending on connectionMode, and broadcasts "start_listen" unless disconnected.
 * Coming back to the foreground, it counts the entry, stops the foreground notification, clears
 * vpnRunning and broadcasts "stop_listen". The static volatile flags are shared by the listener,
 * the accessors and the Companion forwarders.
 */
package app.ads;

import android.content.Intent;

import app.log.AppPref;
import app.log.NotificationHelper;
import app.packages.AppBaseConfig;
import app.analytics.events.PageEventLogger;
import com.free.vpn.library.util.ToastUtils;

import com.free.vpn.norderel.VpnApplication;
import com.free.vpn.norderel.main.model.ConnectModel;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VpnServiceController {
   public static final VpnServiceController.Companion companion = new VpnServiceController.Companion((DefaultConstructorMarker)null);
   public static final VpnServiceController INSTANCE = new VpnServiceController();
   /**
    * Volatile because the flags are written from listener callbacks and read through static
    * accessors that may run on other threads.
    */
   public static volatile boolean vpnRunning;
   public static volatile boolean appForeground = true;
   /**
    * Gates reportHomeTrigger; after each background event it is reset to triggerResumed.
    */
   public static volatile boolean triggerEnabled = true;
   /**
    * Example: setTriggerEnabled(false) with triggerResumed true skips exactly one report, and the
    * next background event reports again.
    */
   public static volatile boolean triggerResumed = true;
   /**
    * Stays 1 until registerAppStatusListener maps the badger type; refreshNotification reads it.
    */
   public int connectionMode = 1;

   public static final void setTriggerEnabled(boolean enabled) {
      triggerEnabled = enabled;
   }

   public static final void setTriggerResumed(boolean resumed) {
      triggerResumed = resumed;
   }

   public static final VpnServiceController getInstance() {
      return INSTANCE;
   }

   public final void registerAppStatusListener() {
      // Registration assumes the app is in the foreground until the first background callback.
      appForeground = true;
      VpnApplication.Companion.getInstance().setAppStatusListener(new VpnApplication.AppStatusListener() {
         @Override
         public void onAppForeground() {
            VpnServiceController.companion.setAppForeground(true);
            AppPref prefs = AppPref.INSTANCE;
            // Counts every return to the foreground, not only the first launch.
            prefs.setEnterAppTimes(prefs.getEnterAppTimes() + 1);
            hideNotification();
            // vpnRunning is cleared on each foreground event, so onForegroundChanged always
            // receives false here.
            VpnServiceController.companion.setVpnRunning(false);
            VpnServiceController.companion.onForegroundChanged(false);
            stopListening();
         }

         @Override
         public void onAppBackground() {
            VpnServiceController.companion.setAppForeground(false);
            Companion controllerCompanion = VpnServiceController.companion;
            // Passes the running flag as it stood before this background event.
            controllerCompanion.onForegroundChanged(controllerCompanion.isVpnRunning());
            reportHomeTrigger();
            // The toast appears only while connecting, not when connected or disconnected.
            if (ConnectModel.Companion.getInstance().getState().isConnecting()) {
               ToastUtils.show(VpnApplication.Companion.getInstance(), "Leaving app might lead to a connection failure! Please open app and check");
            }

            refreshNotification();
            // Connected, connecting or any other non-disconnected state starts listening.
            if (!ConnectModel.Companion.getInstance().getState().isDisconnected()) {
               startListening();
            }

         }
      });
      // Maps the configured badger type to the notification mode: yes = 1, no = 2, both = 3, else 0.
      String badgerType = AppBaseConfig.INSTANCE.getDesktopBadgerType();
      int mode = 0;
      if (badgerType != null) {
         // A string switch: each case compares the hash and then calls equals, so a null or
         // unknown type keeps mode 0.
         switch(badgerType.hashCode()) {
         case 3387192:
            if (badgerType.equals("none")) {
               mode = 0;
            }
            break;
         case 3521:
            if (badgerType.equals("no")) {
               mode = 2;
            }
            break;
         case 119527:
            if (badgerType.equals("yes")) {
               mode = 1;
            }
            break;
         case 3029889:
            if (badgerType.equals("both")) {
               mode = 3;
            }
         }
      }

      // The listener is registered before this assignment, so a callback arriving in between uses
      // the previous mode.
      this.connectionMode = mode;
   }

   public final void reportHomeTrigger() {
      if (triggerEnabled) {
         PageEventLogger logger = PageEventLogger.instance;
         String action = "home_home_trigger";
         // The states are checked in the order connecting, disconnected, connected; any other
         // state sends an empty label.
         String label;
         if (ConnectModel.Companion.getInstance().getState().isConnecting()) {
            label = "home_connecting";
         } else {
            if (ConnectModel.Companion.getInstance().getState().isDisconnected()) {
               label = "home_unconnect";
            } else {
               if (ConnectModel.Companion.getInstance().getState().isConnected()) {
                  label = "home_connected";
               } else {
                  label = "";
               }
            }
         }

         logger.trackPageAction(action, label);
      }

      // Reset even when the report was skipped, unless the trigger is not to resume.
      triggerEnabled = triggerResumed;
   }

   public final void startListening() {
      boolean alertEnabled = AppPref.INSTANCE.getNetworkAlertSwitch();
      // Starting is gated on the network alert switch, while stopListening always broadcasts.
      if (alertEnabled) {
         // Command broadcast to the receiver action, with the command in the "key_cmd" extra.
         Intent intent = new Intent("com.free.vpn.norderel.VPN_SERVICE_RECEIVER");
         intent.putExtra("key_cmd", "start_listen");
         VpnApplication.Companion.getInstance().sendBroadcast(intent);
      }

   }

   public final void stopListening() {
      Intent intent = new Intent("com.free.vpn.norderel.VPN_SERVICE_RECEIVER");
      intent.putExtra("key_cmd", "stop_listen");
      VpnApplication.Companion.getInstance().sendBroadcast(intent);
   }

   public final void refreshNotification() {
      // Mode 3 always starts the notification, mode 1 only when connected, mode 2 only when
      // disconnected, and mode 0 never does.
      int mode = this.connectionMode;
      if (mode == 3) {
         NotificationHelper.INSTANCE.startForeground(VpnApplication.Companion.getInstance(), 1);
      } else if (mode == 1 && ConnectModel.Companion.getInstance().getState().isConnected()) {
         NotificationHelper.INSTANCE.startForeground(VpnApplication.Companion.getInstance(), 1);
      } else if (this.connectionMode == 2 && ConnectModel.Companion.getInstance().getState().isDisconnected()) {
         NotificationHelper.INSTANCE.startForeground(VpnApplication.Companion.getInstance(), 1);
      }

   }

   public final void hideNotification() {
      // Called on every foreground event, whether or not a notification was started.
      NotificationHelper.INSTANCE.stopForeground(VpnApplication.Companion.getInstance());
   }

   public static final void onForegroundChanged(boolean isVpnRunning) {
   }

   public static final void onBackgroundChanged(boolean isVpnRunning) {
   }

   public static final boolean isVpnRunning() {
      return vpnRunning;
   }

   public static final void setVpnRunning(boolean running) {
      vpnRunning = running;
   }

   public static final boolean isAppForeground() {
      return appForeground;
   }

   public static final void setAppForeground(boolean foreground) {
      appForeground = foreground;
   }

   /**
    * Forwards each call to the static members, so both access paths share the same flags.
    */
   public static final class Companion {
      public Companion() {
      }

      public final boolean isVpnRunning() {
         return VpnServiceController.isVpnRunning();
      }

      public final void setVpnRunning(boolean running) {
         VpnServiceController.setVpnRunning(running);
      }

      public final boolean isAppForeground() {
         return VpnServiceController.isAppForeground();
      }

      public final void setAppForeground(boolean foreground) {
         VpnServiceController.setAppForeground(foreground);
      }

      public final void setTriggerEnabled(boolean enabled) {
         VpnServiceController.setTriggerEnabled(enabled);
      }

      public final void onForegroundChanged(boolean isVpnRunning) {
         VpnServiceController.onForegroundChanged(isVpnRunning);
      }

      public final void onBackgroundChanged(boolean isVpnRunning) {
         VpnServiceController.onBackgroundChanged(isVpnRunning);
      }

      public final VpnServiceController getInstance() {
         return VpnServiceController.getInstance();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
