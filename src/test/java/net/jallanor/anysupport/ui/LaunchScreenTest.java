package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.UiTestSupport.click;
import static net.jallanor.anysupport.ui.UiTestSupport.idle;
import static net.jallanor.anysupport.ui.UiTestSupport.launch;
import static net.jallanor.anysupport.ui.UiTestSupport.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.fragment.SplashFragment;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
    static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};

    @After
    public void reset() {
        ShadowSettings.setCanDrawOverlays(false);
    }

    /** The system's answer to the last permission request, as Activity receives it. */
    static void answer(MainActivity a, int result) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
                Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void grantedPermissionsAndOverlayLeadToInit() {
        MainActivity a = launch(null);

        assertSame(a.splashFragment, a.getSupportFragmentManager().findFragmentById(R.id.layout_parent));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AnySupportMainService.class.getName(), started.getComponent().getClassName());
        assertTrue("registered with the service", UiTestSupport.sentToService(1, 0));
        // Android 13+: phone state and notifications are asked for
        assertArrayEquals(PERMS, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        assertArrayEquals("none missing without a context", new String[0], SplashFragment.filterMissingPermissions(null, PERMS));
        answer(a, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:net.jallanor.anysupportMobile", overlay.intent.getDataString());
        assertEquals(MainActivity.FragmentType.FRAGMENT_SPLASH, a.currentFragmentId);

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(MainActivity.FragmentType.FRAGMENT_INIT, a.currentFragmentId);
    }

    @Test
    public void deniedPermissionShowsRetryDialog() {
        MainActivity a = launch(null);
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        answer(a, PackageManager.PERMISSION_DENIED);

        Dialog d = a.splashFragment.dialog.requireDialog();
        assertEquals(a.getString(R.string.dialog_single_fail_permissions),
                ((TextView) d.findViewById(R.id.dialog_double_button_message)).getText().toString());
        TextView retry = d.findViewById(R.id.button_ok);
        assertEquals(a.getString(R.string.dialog_single_retry_permissions), retry.getText().toString());
        retry.performClick();
        idle();
        assertNotSame("asked again", first, shadowOf(a).getLastRequestedPermission());
        assertFalse(d.isShowing());

        answer(a, PackageManager.PERMISSION_DENIED);
        a.splashFragment.dialog.requireDialog().findViewById(R.id.button_cancel).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void dialogsShownAtARotationCloseInTheRebuiltActivity() {
        answer(launch(null), PackageManager.PERMISSION_DENIED);
        assertRebuiltWithoutDialogs();

        MainActivity a = launch(null);
        show(a, MainActivity.FragmentType.FRAGMENT_INTRO);
        click(a.introFragment, R.id.intro_btn_ok);
        assertRebuiltWithoutDialogs();

        a = launch(null);
        show(a, MainActivity.FragmentType.FRAGMENT_DIALER);
        a.dialerFragment.numberInput.setText("123 456");
        click(a.dialerFragment, R.id.button_number_ok);
        assertRebuiltWithoutDialogs();
    }

    /** The system rebuilds the activity, and its dialogs without their listeners. */
    private static void assertRebuiltWithoutDialogs() {
        assertTrue(UiTestSupport.controller.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment));
        UiTestSupport.controller.recreate();
        idle();
        for (Fragment f : UiTestSupport.controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(f.getClass().getSimpleName(), f instanceof DialogFragment);
        }
    }
}
