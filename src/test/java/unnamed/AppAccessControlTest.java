/*
 * The controller watches which app is in front by reading UsageStatsManager events, and covers a
 * locked app with a lock screen offering one-time, this-session, always and cancel choices. setUp
 * installs a fake "Game" package, turns the lock on in the SupportConfig singleton, and registers
 * a controller whose callback records each allowed app it reports as opened. Tests push
 * ACTIVITY_RESUMED events into the shadow usage stats. They then either run the check by hand or
 * let the monitor thread find the event, and drive the main looper so the lock screen's UI work
 * takes effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jallanor.anysupportMobile.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app lock during a session: lock screen choices and the allowed-app callback. */
@RunWith(RobolectricTestRunner.class)
public class AppAccessControlTest {

    private static final String GAME = "com.example.game";

    private Application ctx;
    /**
     * Filled by the controller's callback. It stays empty for one-time and cancel choices, and
     * holds GAME after this-session or always.
     */
    private final List<String> opened = new ArrayList<>();
    private AppAccessController controller;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(ctx.getPackageManager()).installPackage(game);
        SupportConfig.getInstance().appLockEnabled = true;
        controller = newController();
    }

    @After
    public void tearDown() {
        controller.stopMonitor();
    }

    /**
     * Also stores the controller in SupportConfig, so after a replacement the new instance is the
     * registered one.
     */
    private AppAccessController newController() {
        AppAccessController c = new AppAccessController(ctx, opened::add);
        SupportConfig.getInstance().appAccessController = c;
        return c;
    }

    // The app comes to the front; the check then runs as the monitor thread runs it.
    private void bringToFront(String packageName) throws InterruptedException {
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        // The short sleep lets the clock move past the event's timestamp before the check queries
        // the recent events.
        Thread.sleep(2);
        controller.checkForegroundApp();
        // Runs the main-thread work the check posted, such as adding or removing the lock screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click's effects are posted to the main thread, so the looper is idled before the caller
     * asserts anything.
     */
    private void choose(int button) {
        controller.lockScreen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockScreenShowsTheAppAndOneTimeLetsItOpenOnce() throws Exception {
        // Here the real monitor thread finds the event. The loop waits up to five seconds, idling
        // the main looper every 50 ms so that a lock screen the thread asked for actually gets
        // shown.
        controller.startMonitor();
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        long deadline = System.currentTimeMillis() + 5000;
        while (controller.lockScreen == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(controller.lockScreen);
        assertEquals("Game", ((TextView) controller.lockScreen.findViewById(R.id.application_name)).getText().toString());
        // The monitor thread is stopped before choosing, so the rest of the test drives each check
        // by hand without the thread interfering.
        controller.monitorThread.interrupt();
        controller.monitorThread.join(3000);

        choose(R.id.button_check_app_one);
        assertNull(controller.lockScreen);
        assertTrue(SupportConfig.getInstance().lockScreenClosed.get());
        // The app stays open while it is in front; opened again later, it is locked again.
        controller.checkForegroundApp();
        assertNull(controller.lockScreen);
        bringToFront(ctx.getPackageName());
        bringToFront(GAME);
        assertNotNull(controller.lockScreen);
        assertTrue(opened.isEmpty());
    }

    @Test
    public void thisSessionAllowsUntilTheSessionEnds() throws Exception {
        bringToFront(GAME);
        choose(R.id.button_check_app_this);
        bringToFront(ctx.getPackageName());
        bringToFront(GAME);
        assertNull(controller.lockScreen);
        assertEquals(Arrays.asList(GAME), opened);

        // Stopping the monitor ends the session, so the this-session allowance no longer applies.
        controller.stopMonitor();
        bringToFront(ctx.getPackageName());
        bringToFront(GAME);
        assertNotNull(controller.lockScreen);
    }

    @Test
    public void alwaysIsStoredForLaterSessions() throws Exception {
        bringToFront(GAME);
        choose(R.id.button_check_app_always);
        // "Always" is written to AccessibleAppStore. A newly built controller reads it back, so
        // the game opens unlocked and is reported.
        assertEquals(Arrays.asList(GAME), new AccessibleAppStore(ctx).getAllowed());

        controller = newController();
        bringToFront(GAME);
        assertNull(controller.lockScreen);
        assertEquals(Arrays.asList(GAME), opened);
    }

    @Test
    public void allowedAppOpenedDuringASessionTellsTheAgent() throws Exception {
        new AccessibleAppStore(ctx).add(GAME);
        // Brings a session up as the client would: message 3, then message 4 with the access code,
        // then the agent's connected command. Waiting for the screen info the service sends the
        // agent ensures the session is live before the app comes to the front.
        SessionHarness h = new SessionHarness().start();
        try {
            h.toService(Message.obtain(null, 3));
            Message connect = Message.obtain(null, 4);
            connect.arg1 = SessionHarness.ACCESS_CODE;
            h.toService(connect);
            SessionHarness.waitUntil(() -> h.relay.isAppJoined());
            h.agent.send(CallbackRegistry.CMD_CONNECTED, 0x08);
            h.awaitAgent(NativeSender.CMD_SCREEN_INFO);

            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            shadowOf(usm).addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
            // The next command to the agent carries the opened app's details as JSON in its field
            // 2. The session also adds a system chat message naming the app.
            JSONObject app = new JSONObject(h.awaitAgent(-1).getString(2));
            assertEquals("Game", app.getString("app_name"));
            SessionHarness.waitUntil(() -> !h.session.imSessionManager.getMessages().isEmpty());
            ChatMessage shown = h.session.imSessionManager.getMessages().get(0);
            assertEquals(ctx.getString(R.string.system_message_start_app, "Game"), shown.getText());
        } finally {
            // The session started this controller's monitor, so it is stopped here before the
            // harness shuts down.
            h.session.appAccessController.stopMonitor();
            h.stop();
        }
    }

    @Test
    public void cancelGoesHome() throws Exception {
        bringToFront(GAME);
        choose(R.id.button_check_app_cancel);
        // Cancel starts a home intent. The lock screen goes away only after main-looper time
        // passes, so the looper is advanced by 500 ms before checking.
        Intent home = shadowOf(ctx).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(controller.lockScreen);
        assertTrue(opened.isEmpty());
    }

    @Test
    public void lockIsOffWhenTheFeatureIsOff() throws Exception {
        // The flag is read at check time; the controller was built while the flag was true.
        SupportConfig.getInstance().appLockEnabled = false;
        bringToFront(GAME);
        assertNull(controller.lockScreen);
    }
}
