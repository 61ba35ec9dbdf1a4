package net.jallanor.anysupport.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.SupportConfig;

/** The init screen's checks against the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InitChecksTest {
    /**
     * New for each test, so each test gets its own server and port.
     */
    private InitTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new InitTestSupport();
    }

    @After
    public void tearDown() {
        // Stops the server and tears down the activity and service even when a test fails.
        t.close();
    }

    @Test
    public void supportedDevice_passesChecksAndShowsIntro() throws Exception {
        MainActivity activity = t.launch();
        assertTrue(t.awaitScreen(FragmentType.FRAGMENT_INTRO));
        // With no capture rule and no Samsung features, the default capture mode is chosen.
        assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP, t.config.captureMode);
        String request = t.web.getRequests().get(0);
        // The request text is the assertion message, so a failure shows what was sent.
        assertTrue(request, request.contains("sdk=35") && request.contains("packagename=" + activity.getPackageName()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leftDuringTheChecks_checksRunAgainOnReturn() throws Exception {
        // A bound port that never answers: the check connects and then waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Bounds accept at ten seconds so the test cannot hang if the check never connects.
            silent.setSoTimeout(10000);
            t.config.saveServerUrl(t.app, "http://localhost:" + silent.getLocalPort());
            t.launch();
            // Once the check has connected, the activity leaves the foreground mid-check and the
            // URL is pointed at the working server.
            try (Socket check = silent.accept()) {
                t.controller.pause().stop();
                t.config.saveServerUrl(t.app, t.web.getUrl());
            }
        }
        // Closing the silent socket ended the first check; coming back must start the checks
        // again, and this time they reach the intro.
        t.controller.start().resume();
        assertTrue(t.awaitScreen(FragmentType.FRAGMENT_INTRO));
    }

    @Test
    public void serverUnreachable_networkDialogSettingsButtonOpensSettings() throws Exception {
        // Stopped before launch, so the first request fails.
        t.web.stop();
        t.launch();
        // In this dialog the cancel button is the one that leads to settings.
        t.awaitDialog(R.string.dialog_network_unavailable).cancelButton.performClick();
        assertTrue(t.awaitScreen(FragmentType.FRAGMENT_SETTING));
    }

    @Test
    public void serverUnreachable_networkDialogOkFinishes() throws Exception {
        t.web.stop();
        MainActivity activity = t.launch();
        t.awaitDialog(R.string.dialog_network_unavailable).primaryButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderAppVersion_updateDialogOpensStoreAndFinishes() throws Exception {
        // The server reports version 99, newer than the app, without forcing the update.
        t.web.setLatestAppVersion(99, false);
        MainActivity activity = t.launch();
        t.awaitDialog(R.string.dialog_msg_update_confirm).primaryButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The primary button opens the app's own store page.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderAppVersion_cancelContinuesToIntro() throws Exception {
        t.web.setLatestAppVersion(99, false);
        MainActivity activity = t.launch();
        t.awaitDialog(R.string.dialog_msg_update_confirm).cancelButton.performClick();
        assertTrue(t.awaitScreen(FragmentType.FRAGMENT_INTRO));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forcedUpdate_cancelFinishes() throws Exception {
        // The update is forced, so cancelling does not continue to the intro.
        t.web.setLatestAppVersion(99, true);
        MainActivity activity = t.launch();
        t.awaitDialog(R.string.dialog_msg_update_confirm).cancelButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldAddon_addonDialogOpensStoreForAddon() throws Exception {
        PackageInfo addon = new PackageInfo();
        addon.packageName = "net.jallanor.anysupport.addon.vendor";
        // Installed at version 3 while the server asks for 4.
        addon.versionCode = 3;
        shadowOf(t.app.getPackageManager()).installPackage(addon);
        // The rule for this device's model selects addon capture.
        t.web.setCaptureRule(Build.MODEL, "addon").setAddon(addon.packageName, "x.AddonService", 4, false);
        MainActivity activity = t.launch();
        t.awaitDialog(R.string.dialog_msg_addon_install_confirm).primaryButton.performClick();
        assertEquals("market://details?id=" + addon.packageName, shadowOf(activity).getNextStartedActivity().getDataString());
        // The capture mode stays addon after the store is opened.
        assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_ADDON_SERVICE, t.config.captureMode);
    }

    @Test
    public void missingUniversalAddon_whenNeeded_forcedAddonDialogFinishes() throws Exception {
        // The universal addon is required but not installed.
        t.web.setUniversalAddonNeeded(true).setAddon("net.jallanor.anysupport.addon.universal", "x.S", 1, true);
        MainActivity activity = t.launch();
        t.awaitDialog(R.string.dialog_msg_addon_install_confirm).cancelButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void samsungKnox_licenceRefusedRetriedThenFinishes() throws Exception {
        // The manufacturer and the feature flag together make the device count as Samsung, which
        // selects ELM capture.
        ShadowBuild.setManufacturer("samsung");
        shadowOf(t.app.getPackageManager()).setSystemFeature("com.samsung.feature.samsung_experience_mobile", true);
        MainActivity activity = t.launch();
        // Waits for the finish that the refused licences lead to.
        assertTrue(t.await(activity::isFinishing));
        assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM, t.config.captureMode);
        List<String> answers = new ArrayList<>();
        // Collects the licence-status broadcasts in order, each with a non-zero error code.
        for (Intent i : shadowOf(t.app).getBroadcastIntents()) {
            if (i.getAction().contains("LICENSE_STATUS")) {
                answers.add(i.getAction().contains("KNOX") ? "klm" : "elm");
                assertTrue(i.getIntExtra(i.getAction().contains("KNOX")
                        ? "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE"
                        : "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0) != 0);
            }
        }
        // Expects a KLM answer, then ELM, then KLM again.
        assertEquals(List.of("klm", "elm", "klm"), answers);
        // No other screen was opened before finishing.
        assertTrue(activity.currentFragmentId == FragmentType.FRAGMENT_INIT);
    }
}
