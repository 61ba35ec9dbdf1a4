/*
 * Shared helpers for the screen tests. launch resets SupportConfig to defaults and binds
 * MainActivity to a Messenger that records what, arg1 pairs in a static list. It then builds the
 * activity through a controller that tests keep for lifecycle calls. show, click and idle each end
 * by running the main looper, so posted work and animations complete before the next assertion.
 * sentToService searches the recorded pairs.
 */
package net.jallanor.anysupport.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.SupportConfig;

/**
 * For the screen tests: MainActivity bound to a Messenger that stands in for the service's and
 * keeps what the activity sends (what, arg1), so no session engine is started.
 */
final class UiTestSupport {
    /**
     * One what, arg1 pair per message the activity sent; launch clears it, so it holds only the
     * current test's traffic.
     */
    static final List<int[]> sent = new ArrayList<>();
    /**
     * Controller of the last launched activity, for tests that pause, resume or destroy it.
     */
    static ActivityController<MainActivity> controller;

    /** Starts MainActivity (launcher intent when null) with the shared settings at their defaults. */
    static MainActivity launch(Intent intent) {
        SupportConfig cfg = SupportConfig.getInstance();
        cfg.accessCodeOverride = "";
        cfg.serverIpOverride = "";
        cfg.serverPortOverride = 0;
        cfg.urlAddrOverride = "";
        cfg.fourDigitDialer = false;
        cfg.connected.set(false);
        cfg.sessionRestoring.set(false);
        sent.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The callback returns true so each message counts as handled; only what and arg1 are
        // kept.
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            sent.add(new int[] {m.what, m.arg1});
            return true;
        }));
        // Any bindService for the service class now receives this Messenger's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AnySupportMainService.class), service.getBinder());
        // setup runs create, start and resume and makes the activity visible.
        controller = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup();
        idle();
        return controller.get();
    }

    static void show(MainActivity activity, MainActivity.FragmentType screen) {
        activity.navigateTo(screen);
        idle();
    }

    /** Runs what is due and lets the screens' slide animations end. */
    static void idle() {
        // Also advances the clock by one second, enough for the transitions to finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
        idle();
    }

    /** Robolectric does not draw, so the drawer's slide is pumped by hand. */
    static void settle(DrawerLayout drawer) {
        idle();
        // computeScroll moves the drawer one step; the following idle runs whatever that step
        // posts.
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    static boolean open(DrawerLayout drawer) {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * True if any recorded message matches both values, whatever the order or count.
     */
    static boolean sentToService(int what, int arg1) {
        for (int[] m : sent) {
            if (m[0] == what && m[1] == arg1) return true;
        }
        return false;
    }
}
