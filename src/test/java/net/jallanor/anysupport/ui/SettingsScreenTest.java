/*
 * Checks the settings and version-info screens of MainActivity under Robolectric. It covers the
 * chat-save checkbox and its stored value, the URL check, the uninstall and website intents, and
 * where back leads. Package signatures are planted through the shadow package manager and compared
 * with the Base64 SHA-1 text the info screen shows. Started activities are read from the shadow's
 * queue rather than launched.
 */
package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.UiTestSupport.click;
import static net.jallanor.anysupport.ui.UiTestSupport.launch;
import static net.jallanor.anysupport.ui.UiTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Base64;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupportMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void chatCheckboxUrlCheckUninstallAndBack() {
        MainActivity a = launch(null);
        // Intro first, so settings has intro as the screen to return to.
        show(a, FragmentType.FRAGMENT_INTRO);
        show(a, FragmentType.FRAGMENT_SETTING);
        CheckBox save = a.settingFragment.requireView().findViewById(R.id.screen_option_settings_chatcheck);
        // Checked when nothing is stored yet.
        assertTrue(save.isChecked());
        // Unchecks it; reopening settings later shows that the choice was kept.
        save.performClick();

        EditText url = a.findViewById(R.id.screen_option_settings_urledit);
        // The space makes the address fail the check, which shows a one-button dialog with the
        // gosetting_check text.
        url.setText("http://not a url");
        click(a.settingFragment, R.id.screen_option_settings_urlbtn);
        TextView msg = a.settingFragment.dialog.requireDialog().findViewById(R.id.dialog_single_button_message);
        assertEquals(a.getString(R.string.gosetting_check), msg.getText().toString());

        click(a.settingFragment, R.id.screen_option_settings_delprogrambtn);
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The uninstall intent targets the app's own package.
        assertEquals("package:net.jallanor.anysupportMobile", delete.getDataString());

        a.onBackPressed();
        UiTestSupport.idle();
        assertEquals("back to the screen settings came from", FragmentType.FRAGMENT_INTRO, a.currentFragmentId);

        show(a, FragmentType.FRAGMENT_SETTING);
        // Looked up again from the fragment's current view rather than reusing the old reference.
        save = a.settingFragment.requireView().findViewById(R.id.screen_option_settings_chatcheck);
        assertFalse("stored choice shown again", save.isChecked());

        // With init as the pending screen, back has no earlier screen to return to and finishes
        // the activity instead.
        a.settingFragment.setPendingScreen(FragmentType.FRAGMENT_INIT);
        a.onBackPressed();
        assertTrue("opened from init, back finishes", a.isFinishing());
    }

    /**
     * Base64 text of the SHA-1 digest of the raw bytes; new Signature(bytes) holds those bytes, so
     * this gives the expected text for a planted signature.
     */
    static String sha1(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(data));
    }

    @Test
    public void versionInfoShowsSignaturesAndOpensWebsite() throws Exception {
        MainActivity a = launch(null);
        // Arbitrary bytes, used only as signature contents.
        byte[] app = {1, 2, 3, 4};
        byte[] addon = {5, 6, 7};
        // Replaces the installed app's signatures so the app line has a known value.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[] {new Signature(app)};
        PackageInfo addonInfo = new PackageInfo();
        addonInfo.packageName = "net.jallanor.anysupport.addon.universal";
        addonInfo.signatures = new Signature[] {new Signature(addon)};
        // Installs a package under the universal addon name so the info screen finds a second
        // signature.
        shadowOf(a.getPackageManager()).installPackage(addonInfo);

        show(a, FragmentType.FRAGMENT_SETTING_INFO);
        TextView appVer = a.findViewById(R.id.screen_option_info_appver);
        TextView addonVer = a.findViewById(R.id.screen_option_info_addonver);
        assertEquals(sha1(app), appVer.getText().toString());
        assertEquals(sha1(addon), addonVer.getText().toString());

        click(a.settingInfoFragment, R.id.button_option_info_web);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.website_url), web.getDataString());
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent; the second click must handle that and leave the screen in place.
        shadowOf(a.getApplication()).checkActivities(true); // no browser on the device
        click(a.settingInfoFragment, R.id.button_option_info_web);
        assertEquals(FragmentType.FRAGMENT_SETTING_INFO, a.currentFragmentId);
    }
}
