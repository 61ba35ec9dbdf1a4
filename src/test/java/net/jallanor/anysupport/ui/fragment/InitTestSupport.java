package net.jallanor.anysupport.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.function.BooleanSupplier;

import standin.WebServer;
import unnamed.SupportConfig;

/** Shared set-up for the init/settings/inter-work tests: web server stand-in, service binding, app start. */
final class InitTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton the app uses, so what a test sets here is what the app reads.
     */
    final SupportConfig config = SupportConfig.getInstance();
    /**
     * Not final: tests stop it or point the app elsewhere.
     */
    WebServer web;
    /**
     * Set by launch; close destroys it unless a test has already done so and cleared it.
     */
    ServiceController<AnySupportMainService> service;
    ActivityController<MainActivity> controller;

    InitTestSupport() throws Exception {
        // Port 0 lets the system pick a free port; getUrl reports it.
        web = new WebServer(0).start();
        // Cleared so the saved URL, not a leftover override, is used.
        config.urlAddrOverride = "";
        config.saveServerUrl(app, web.getUrl());
        // Granted up front so no permission request interrupts the checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the app from its launcher (splash, then init) with the service bound. */
    MainActivity launch() {
        // A real service, created but not started; its onBind binder is handed to the activity.
        service = Robolectric.buildService(AnySupportMainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnySupportMainService.class),
                service.get().onBind(new Intent(app, AnySupportMainService.class)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    void idle() {
        // Runs only what is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post to it); at most 10 s. */
    boolean await(BooleanSupplier condition) throws InterruptedException {
        // Real time rather than the looper's clock, since the server and check threads run in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives background threads time to post their results.
            Thread.sleep(20);
        }
        // Returns false instead of failing, so the caller's assertion decides.
        return false;
    }

    AnySupportCustomDialogFragment dialog() {
        // Returns the first added custom dialog; null when none is showing.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AnySupportCustomDialogFragment && f.isAdded()) {
                return (AnySupportCustomDialogFragment) f;
            }
        }
        return null;
    }

    /** Waits for a dialog whose message is the given string resource. */
    AnySupportCustomDialogFragment awaitDialog(int messageId) throws InterruptedException {
        String message = app.getString(messageId);
        // A timeout is ignored here; the check below decides.
        await(() -> dialog() != null && message.equals(dialog().message));
        AnySupportCustomDialogFragment d = dialog();
        // Null when no dialog with that message appeared in time.
        return d != null && message.equals(d.message) ? d : null;
    }

    boolean awaitScreen(MainActivity.FragmentType type) throws InterruptedException {
        return await(() -> controller.get().currentFragmentId == type);
    }

    void close() {
        // Capture mode is shared state; resetting it keeps later tests on the default path.
        config.captureMode = SupportConfig.CaptureMode.SCREEN_CAPTURE_NOT_PERMITTED;
        ShadowSettings.setCanDrawOverlays(false);
        if (controller != null) {
            try {
                // Throws when a test has already finished or destroyed the activity.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        if (service != null) {
            // Only when the test has not destroyed the service itself.
            service.destroy();
        }
        try {
            web.stop();
        } catch (RuntimeException e) {
            // stopped by the test
        }
    }
}
