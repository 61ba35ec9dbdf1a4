/*
 * Tests the two stages after the relay drops the app while the KMS is stopped. First the main
 * screen opens in a restoring state; then the end screen opens, the session and restore flags are
 * cleared, and the restore thread finishes. open() starts MainActivity with each captured intent,
 * to see which screen it really shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A lost session that can't be restored: the KMS is gone, so every re-handshake fails. The 10 s and
 * 120 s limits are literals, so the test moves the restore thread's start back instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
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
    public void restoringScreenAfter10sAndSessionEndsAfter120s() throws Exception {
        // Consumes intents started earlier, so the next one seen belongs to the restore.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        // The KMS stops first, so every re-handshake after the drop fails.
        h.kms.stop();
        h.relay.dropApp();
        // A non-zero start shows that the restore thread has begun timing.
        SessionHarness.waitUntil(() -> h.session.restoreThread != null && h.session.restoreThread.start != 0);
        RemoteSessionManager.SessionRestoreThread th = h.session.restoreThread;

        // Moving start back by 10 001 ms puts it just past the 10 s limit.
        th.start = System.currentTimeMillis() - 10_001;
        Intent restoring = awaitStarted();
        assertEquals(FragmentType.FRAGMENT_MAIN.ordinal(), restoring.getIntExtra("fragmentID", -1));
        assertFalse(h.config.connected.get());
        assertTrue(h.config.sessionRestoring.get());
        assertEquals(FragmentType.FRAGMENT_MAIN, open(restoring));

        // Moving start back by 120 001 ms puts it just past the 120 s limit.
        th.start = System.currentTimeMillis() - 120_001;
        Intent end = h.awaitEndScreen();
        assertFalse(h.config.sessionRestoring.get());
        assertFalse(h.config.sessionRunning.get());
        assertEquals(FragmentType.FRAGMENT_END, open(end));
        // A bounded join; the thread must have ended by then.
        th.join(5000);
        assertFalse(th.isAlive());
    }

    private static Intent awaitStarted() throws InterruptedException {
        Intent[] got = new Intent[1];
        SessionHarness.waitUntil(() ->
                (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return got[0];
    }

    /** The screen MainActivity shows for this intent. */
    private static FragmentType open(Intent intent) {
        // setup creates, starts and resumes the activity; idling runs its posted work before the
        // shown fragment is read.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        SessionHarness.idle();
        FragmentType shown = app.get().currentFragmentId;
        // Tears the activity down so it doesn't linger into the next stage.
        app.pause().stop().destroy();
        SessionHarness.idle();
        return shown;
    }
}
