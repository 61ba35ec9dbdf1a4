/*
 * Tests session start. The service is already in the foreground before connecting. Connecting
 * marks the session running and stores the start time and agent name in the config and in
 * preferences, and a MainActivity opened later shows those values. Pause and resume messages
 * become remote-control commands to the agent. setUp only starts the harness, so each test
 * connects itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.widget.Chronometer;
import android.widget.TextView;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    private SessionHarness h;

    @Before
    public void setUp() throws Exception {
        h = new SessionHarness().start();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void agentConnectStartsTheSessionInTheForeground() throws Exception {
        // The foreground notification is posted at start, before any connect.
        assertNotNull(shadowOf(h.service).getLastForegroundNotification());
        // Taken before connecting, so it is a lower bound on the session start time.
        long before = System.currentTimeMillis();
        h.connect();
        // Waits for client message what 2, arg1 0, which follows the connect.
        SessionHarness.waitUntil(() -> h.clientGot(2, 0));
        assertTrue(h.clientGot(1, 0)); // handshake result for the dialer
        assertTrue(h.config.sessionRunning.get());
        assertTrue(h.config.sessionStartTime >= before);
        // The config and the saved preference hold the same start time.
        assertEquals(h.config.sessionStartTime, h.config.getLongPref(h.service, "START_TIME"));
        assertEquals("Stand-in Agent", h.config.agentName);
        assertEquals("Stand-in Agent", h.config.getStringPrefOrEmpty(h.service, "AGENT_NAME"));

        // Reopening the app shows the main screen: timer from the session start, agent name and phone.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        SessionHarness.idle();
        MainActivity activity = app.get();
        // The chronometer's base is the session start time, so the timer counts from the session
        // start, not from when the activity opened.
        assertEquals(h.config.sessionStartTime, ((Chronometer) activity.findViewById(R.id.screen_main_text_time)).getBase());
        assertEquals("Stand-in Agent", ((TextView) activity.findViewById(R.id.screen_main_text_name)).getText().toString());
        assertEquals("010-0000-0000", ((TextView) activity.findViewById(R.id.screen_main_text_phone)).getText().toString());
        app.pause().stop().destroy();
    }

    @Test
    public void pauseAndResumeAreToldToTheAgent() throws Exception {
        h.connect();
        Message pause = Message.obtain(null, 7);
        pause.arg1 = 1;
        // Code 7 with arg1 1 pauses; the agent then receives field 1 = 1.
        h.toService(pause);
        assertEquals(1, h.awaitAgent(NativeSender.CMD_REMOTE_CONTROL).getInt(1, -1));
        // The same code with arg1 left at 0 resumes, and field 1 = 0 follows.
        h.toService(Message.obtain(null, 7));
        assertEquals(0, h.awaitAgent(NativeSender.CMD_REMOTE_CONTROL).getInt(1, -1));
    }
}
