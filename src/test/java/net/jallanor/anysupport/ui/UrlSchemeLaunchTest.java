package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.UiTestSupport.launch;
import static net.jallanor.anysupport.ui.UiTestSupport.sentToService;
import static net.jallanor.anysupport.ui.UiTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SupportConfig;

@RunWith(RobolectricTestRunner.class)
public class UrlSchemeLaunchTest {

    /**
     * launch clears these only at its own start, so they are reset here too, keeping the link
     * values from reaching later test classes.
     */
    @After
    public void reset() {
        SupportConfig cfg = SupportConfig.getInstance();
        cfg.serverIpOverride = "";
        cfg.serverPortOverride = 0;
        cfg.urlAddrOverride = "";
    }

    @Test
    public void viewIntentFillsDialerAndSetsServerOverrides() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("anysupport://connect?accessCode=123456"
                + "&kmsAddr=localhost&kmsPort=40123&urlAddr=http://localhost:40124"));
        // Resolves against the merged manifest, so a missing intent filter fails here, before any
        // launch.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals("the manifest routes the link here", MainActivity.class.getName(), target.activityInfo.name);

        MainActivity a = launch(view);
        SupportConfig cfg = SupportConfig.getInstance();
        assertEquals("http://localhost:40124", cfg.getServerUrl(a));
        // Resolves the KMS host; serverIp and serverPort are read after it.
        assertTrue(cfg.checkKmsAddress(a, 0));
        // localhost may resolve to either the IPv4 or the IPv6 loopback, so both are accepted.
        assertTrue(cfg.serverIp, cfg.serverIp.equals("127.0.0.1") || cfg.serverIp.equals("0:0:0:0:0:0:0:1"));
        assertEquals(40123, cfg.serverPort);

        show(a, FragmentType.FRAGMENT_DIALER);
        // Six digits are shown as two groups of three.
        assertEquals("123 456", a.dialerFragment.numberInput.getText().toString());
        a.findViewById(R.id.button_number_ok).performClick();
        UiTestSupport.idle();
        // OK sends what 4 with the code as arg1.
        assertTrue(sentToService(4, 123456));
    }

    @Test
    public void linkNamingAnotherHostKeepsTheConfiguredServers() {
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("anysupport://connect?accessCode=654321"
                + "&kmsAddr=support.example.org&ap2pAddr=relay.example.org&urlAddr=http://localhost.example.org")));
        SupportConfig cfg = SupportConfig.getInstance();
        // Hosts other than localhost leave the overrides empty and the default URL in use.
        assertEquals("", cfg.serverIpOverride);
        assertEquals("", cfg.ap2pIp);
        assertEquals(a.getString(R.string.default_server_url), cfg.getServerUrl(a));
        show(a, FragmentType.FRAGMENT_DIALER);
        assertEquals("654 321", a.dialerFragment.numberInput.getText().toString());
    }
}
