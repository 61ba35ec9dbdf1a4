/*
 * Checks that the packages the web server names for the access code receive the session started
 * and stopped broadcasts from the service. The test drives the real service's connect callback
 * once the intro screen shows. It waits for the started broadcast, which is sent from a background
 * fetch. It then destroys the service and expects the stopped broadcast at once. tearDown clears
 * the session flags the service set.
 */
package net.jallanor.anysupport.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.WebServer;

/** The apps the web server names get the session started/stopped broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class InterWorkEventsTest {
    private static final String PARTNER = "com.example.partner";
    private InitTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new InitTestSupport();
        // ANY_ACCESS_CODE makes the rule apply whatever code is used.
        t.web.setInterWork(WebServer.ANY_ACCESS_CODE, "broadcast", Arrays.asList(PARTNER));
    }

    @After
    public void tearDown() {
        // The service sets these during the session; they are cleared so later tests start idle.
        t.config.connected.set(false);
        t.config.sessionRunning.set(false);
        t.config.sessionRestoring.set(false);
        t.close();
    }

    /**
     * Counts only broadcasts addressed to the partner package.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(t.app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && PARTNER.equals(i.getPackage())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sessionStartAndServiceEnd_broadcastToConfiguredApps() throws Exception {
        t.launch();
        assertTrue(t.awaitScreen(FragmentType.FRAGMENT_INTRO));
        // Used as the access code the inter-work request carries.
        t.config.serverId = 123456;
        try {
            t.service.get().controller.onConnected((short) 0);
        } catch (RuntimeException e) {
            // the inter-work fetch runs on its own thread, started before the session start
        }
        // Awaited because the fetch runs on its own thread.
        assertTrue(t.await(() -> sent("net.jallanor.anysupportMobile.RCEvent_Started")));
        assertTrue(t.web.getRequests().toString().contains("accesscode=123456"));

        t.service.destroy();
        // Cleared so close does not destroy the service a second time.
        t.service = null;
        // No wait: the stopped broadcast must already be there when destroy returns.
        assertTrue(sent("net.jallanor.anysupportMobile.RCEvent_Stopped"));
    }
}
