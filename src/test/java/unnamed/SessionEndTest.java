/*
 * Tests how a connected session ends or survives: a quit message from the client, a disconnect
 * command from the agent, and a relay drop that the session restores. Every test starts from a
 * harness that has already connected, and stops it afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
    private SessionHarness h;

    @Before
    public void setUp() throws Exception {
        h = new SessionHarness().start().connect();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void quitEndsTheSessionAndShowsTheEndScreen() throws Exception {
        // Message code 6 is the client's quit request, sent through the service's messenger.
        h.toService(Message.obtain(null, 6));
        h.awaitEndScreen();
        assertFalse(h.config.sessionRunning.get());
        long start = h.config.getLongPref(h.service, "START_TIME");
        // The stored end time is no earlier than the stored start time.
        assertTrue(h.config.getLongPref(h.service, "END_TIME") >= start);
        // The native service stops on its own thread, so the test polls instead of asserting at
        // once.
        SessionHarness.waitUntil(() -> !h.session.nativeService.isRunning());
    }

    @Test
    public void agentEndingTheSessionShowsTheEndScreen() throws Exception {
        h.agent.send(CallbackRegistry.CMD_DISCONNECTED);
        h.awaitEndScreen();
        assertFalse(h.config.sessionRunning.get());
        assertFalse(h.session.nativeService.isRunning());
    }

    @Test
    public void relayDropIsRestoredWithTheSameStartTime() throws Exception {
        long start = h.config.sessionStartTime;
        h.relay.dropApp();
        // A restore re-handshakes with the KMS, so a second handshake plus the app rejoining the
        // relay show that the restore has happened.
        SessionHarness.waitUntil(() -> h.kms.getHandshakes() >= 2 && h.relay.isAppJoined());
        h.agent.send(CallbackRegistry.CMD_CONNECTED, 0);
        h.awaitAgent(NativeSender.CMD_SCREEN_INFO);
        assertTrue(h.config.sessionRunning.get());
        // The restored session keeps its original start time rather than taking a new one.
        assertEquals(start, h.config.sessionStartTime);
    }
}
