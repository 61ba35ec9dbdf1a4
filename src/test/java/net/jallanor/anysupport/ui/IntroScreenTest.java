package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.UiTestSupport.click;
import static net.jallanor.anysupport.ui.UiTestSupport.idle;
import static net.jallanor.anysupport.ui.UiTestSupport.launch;
import static net.jallanor.anysupport.ui.UiTestSupport.open;
import static net.jallanor.anysupport.ui.UiTestSupport.settle;
import static net.jallanor.anysupport.ui.UiTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.drawerlayout.widget.DrawerLayout;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupport.ui.fragment.IntroFragment;
import net.jallanor.anysupportMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroScreenTest {

    @Test
    public void startShowsWarningWhoseButtonsOpenPageAndDialer() {
        MainActivity a = launch(null);
        // the add-on's accessibility service is on, so OK goes straight to the dialer
        Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "net.jallanor.anysupport.addon.universal/net.jallanor.anysupport.addon.AddonAccessibilityService");
        String page = a.getString(R.string.msg_content_voice_phishing_url);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "standin.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);

        show(a, FragmentType.FRAGMENT_INTRO);
        click(a.introFragment, R.id.intro_btn_ok);
        Dialog warning = a.introFragment.warningDialog.requireDialog();
        assertTrue(warning.isShowing());

        warning.findViewById(R.id.button_detail).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());

        warning.findViewById(R.id.button_ok).performClick();
        idle();
        assertFalse(warning.isShowing());
        assertEquals(FragmentType.FRAGMENT_DIALER, a.currentFragmentId);
    }

    @Test
    public void menuOpensDrawerWhoseItemsOpenHelpVersionAndSettings() {
        MainActivity a = launch(null);
        IntroFragment intro = a.introFragment;
        show(a, FragmentType.FRAGMENT_INTRO);
        DrawerLayout drawer = intro.drawerLayout;

        click(intro, R.id.btn_menu);
        settle(drawer);
        assertTrue(open(drawer));
        a.onBackPressed();
        settle(drawer);
        assertFalse("back closes the drawer first", open(drawer));
        assertFalse(a.isFinishing());

        click(intro, R.id.menu_item_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(a.getString(R.string.help_url), help.getDataString());
        shadowOf(a.getApplication()).checkActivities(true); // no browser on the device
        click(intro, R.id.menu_item_help);
        shadowOf(a.getApplication()).checkActivities(false);
        assertFalse("nothing opens, nothing fails", a.isFinishing());

        click(intro, R.id.menu_item_version);
        assertEquals(FragmentType.FRAGMENT_SETTING_INFO, a.currentFragmentId);
        show(a, FragmentType.FRAGMENT_INTRO);
        click(intro, R.id.menu_item_settings);
        assertEquals(FragmentType.FRAGMENT_SETTING, a.currentFragmentId);

        show(a, FragmentType.FRAGMENT_INTRO);
        a.onBackPressed();
        assertTrue("back with the drawer closed leaves the app", a.isFinishing());
    }
}
