/*
 * Runs a remote session manager for the service's lifetime. onCreate builds the manager and then
 * the Messenger over its message handler, which binding clients receive. It also registers screen
 * and package receivers and, when the foreground mode is off, holds a full wake lock. onDestroy
 * undoes this through shutdown and then reports the stop. Both inner receivers and
 * onConfigurationChanged forward events to the manager and ignore them while it is null.
 * onStartCommand moves the service to the foreground only in foreground mode.
 */
package net.jallanor.anysupport.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;

import unnamed.ActivityHelper;
import unnamed.InterWorkManager;
import unnamed.NotificationHelper;
import unnamed.Logger;
import unnamed.AnySupportUtils;
import unnamed.RemoteSessionManager;

public class AnySupportMainService extends Service {

    public RemoteSessionManager controller;

    public Messenger messenger;
    public Handler handler;
    public ScreenStateReceiver screenStateReceiver;
    public PackageChangeReceiver packageChangeReceiver;

    /**
     * Held only when the foreground mode is off; null means no lock is held, and shutdown releases
     * it and resets it to null.
     */
    public PowerManager.WakeLock wakeLock = null;

    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (controller == null) {
                return;
            }

            String action = intent.getAction();
            // The filter also delivers ACTION_BATTERY_CHANGED, which matches neither branch and is
            // ignored.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                controller.setBlackScreen(true);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                controller.setBlackScreen(false);
            }
        }
    }

    public class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (controller == null) {
                return;
            }

            String action = intent.getAction();
            // A package broadcast carries a package: URI, so "package:com.example.app" gives
            // "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            controller.onPackageChanged(action, packageName);
        }
    }

    /**
     * The manager is released first, and a failure to dismiss the notification is only logged, so
     * the wake lock and receivers are still cleaned up. The receivers must have been registered by
     * initialize, because unregisterReceiver throws for receivers it does not know.
     */
    public final void shutdown() {
        if (controller != null) {
            controller.release();
        }

        try
        {
            NotificationHelper.dismissConnectionNotification(this);
        }
        catch(Exception e)
        {
            Logger.debug("AnySupportService", String.format("[Main] Anysupport dismissConnectionNotification error <error : %s>",  e.toString()));
        }

        if(ActivityHelper.useForegroundService() == false)
        {
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        unregisterReceivers();
    }

    public final void initialize() {
        handler = new Handler();
        // The Handler binds to the calling thread's Looper, which is the main thread when called
        // from onCreate. The manager must exist before the Messenger wraps its handler.
        controller = new RemoteSessionManager(this, this, handler);
        controller.initialize(this.getApplicationContext());

        // Init Communication Messenger
        messenger = new Messenger(controller.getMessageHandler());

        registerReceivers();


        if(ActivityHelper.useForegroundService() == false)
        {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // FULL_WAKE_LOCK keeps the screen and keyboard fully bright until shutdown
                // releases it.
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
                wakeLock.acquire();
            }
        }

    }

    public final void registerReceivers() {
        // Screen Status Receivre
        screenStateReceiver = new ScreenStateReceiver();
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStateReceiver, screenFilter);

        // Package Update Status Receiver
        packageChangeReceiver = new PackageChangeReceiver();
        final IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI; without this scheme the filter would not
        // match them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageChangeReceiver, packageFilter);
    }

    public final void unregisterReceivers() {
        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(packageChangeReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("AnySupportService", "[Main] Anysupport Service onBind");
        // The system calls onCreate, which builds the messenger, before onBind, so the messenger
        // is set here.
        return messenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (controller == null) {
            return;
        }

        // Reads orientation from the current resources rather than newConfig, and pairs it with
        // the display rotation in degrees.
        final int orientation = getResources().getConfiguration().orientation;
        final int rotation = AnySupportUtils.getRotationDegrees(this);

        controller.updateRotation(orientation, rotation);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("AnySupportService", "[Main] Anysupport Service Create");
        initialize();
    }


    @Override
    public void onDestroy() {
        Logger.debug("AnySupportService", "[Main] Anysupport Service Destroy");

        shutdown();


        // The call sits inside the log message, so it runs on every destroy and its result is only
        // logged.
        Logger.debug("AnySupportService", "setRemoteStatusMonitorPropertiesOff : " + ActivityHelper.setRemoteStatusMonitorPropertiesOff(this));
        InterWorkManager.getInstance().sendStoppedEvents(getApplicationContext());

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug("AnySupportService", "[Main] Anysupport Service onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(ActivityHelper.useForegroundService() == true) {
            NotificationHelper.startForegroundNotification(this, startId);
        }
        // START_NOT_STICKY: once the service is killed, the system recreates it only if new start
        // intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("AnySupportService", "[Main] Anysupport Service onUnbind");
        return super.onUnbind(intent);
    }

}
