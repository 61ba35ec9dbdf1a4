/*
 * Robolectric tests of rules kept by the SupportConfig singleton and by InterWorkManager. A
 * URL-scheme server URL is expected to beat the saved one and to block saving. The IP and port
 * overrides are expected to feed the KMS address check after name resolution. InterWorkManager is
 * expected to trust a server URL by its exact host. A capture rule served by a local WebServer is
 * expected to end in the projection capture mode. getInstance() returns one shared object, so any
 * field a test changes stays set for later tests unless tearDown resets it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServer;

/**
 * SupportConfig's rules: URL-scheme overrides over settings, and the server's capture method checked on the device;
 * the inter-work server trusted by its host.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportConfigRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SupportConfig config = SupportConfig.getInstance();

    @After
    public void tearDown() {
        // Only the three override fields are reset here; the saved server URL and the serverIp and
        // serverPort copied by checkKmsAddress are left as the last test set them.
        config.urlAddrOverride = "";
        config.serverIpOverride = "";
        config.serverPortOverride = 0;
    }

    @Test
    public void urlSchemeServerUrl_winsOverSavedAndLocksSetting() {
        config.saveServerUrl(app, "http://localhost:1");
        // Saving is allowed while no URL-scheme address is set; the same call must return false
        // once urlAddrOverride is set.
        assertTrue(ActivityHelper.canSaveServerUrl(app));
        config.urlAddrOverride = "http://localhost:2";
        assertEquals("http://localhost:2", config.getServerUrl(app));
        assertFalse(ActivityHelper.canSaveServerUrl(app));
    }

    @Test
    public void kmsAddressCheck_usesUrlSchemeAddressResolved() {
        config.serverIpOverride = "localhost";
        config.serverPortOverride = 4321;
        // The test expects the check to pass and to copy the override into serverIp and
        // serverPort, with the host name turned into an address.
        assertTrue(config.checkKmsAddress(app, 123456));
        // localhost can resolve to the IPv4 or the IPv6 loopback depending on the machine, so both
        // are accepted; the message shows the actual value on failure.
        assertTrue(config.serverIp, config.serverIp.equals("127.0.0.1") || config.serverIp.equals("0:0:0:0:0:0:0:1"));
        assertEquals(4321, config.serverPort);
    }

    @Test
    public void interWorkServer_trustedOnlyWhenItsHostIsTheDefaultDomain() {
        InterWorkManager interWork = new InterWorkManager();
        // A bare host:port with no scheme still counts as the trusted host.
        interWork.setServerUrl("localhost:8443");
        assertTrue(interWork.trustedServer);
        // The host must match exactly: a longer host that only starts with the name fails, and in
        // the next case the name appearing in the path also fails.
        interWork.setServerUrl("http://localhost.example.org");
        assertFalse(interWork.trustedServer);
        interWork.setServerUrl("https://example.org/localhost");
        assertFalse(interWork.trustedServer);
    }

    @Test
    public void samsungMethodOnOtherMaker_fallsBackToProjection() throws Exception {
        // Port 0 lets the system choose a free port; getUrl() then gives the address the app is
        // pointed at.
        WebServer web = new WebServer(0).start();
        try {
            // The rule is keyed by this test device's model, so it applies to this device even
            // though the device's maker differs from the one the method name refers to.
            web.setCaptureRule(android.os.Build.MODEL, "elm");
            config.saveServerUrl(app, web.getUrl());
            assertTrue(config.fetchMobileInfo(app));
            config.updateCaptureMode(app);
            assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP, config.captureMode);
        } finally {
            web.stop();
        }
    }
}
