/*
 * Robolectric tests of how EventsManager turns an agent's screen requests into a DialogActivity
 * consent prompt and answers the agent. Each test injects a request through ChatTestSupport and
 * checks the started intent's dialogType. It then builds the activity, acts on the dialog as the
 * user would and reads the reply that has the matching REPLY_ code. The EventsManager is
 * registered with the engine's registry and is also stored in the SupportConfig singleton.
 * tearDown clears that reference so later tests do not see this test's manager.
 */
package unnamed;

import static unnamed.EventsManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.jallanor.anysupport.ui.DialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The agent's screen requests that need the user's consent, answered through DialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class TransferConsentTest {
    /**
     * Agent id sent with every request; result() checks that each reply is addressed back to this
     * same id.
     */
    private static final int AGENT = 4;
    private Application app;
    private ChatTestSupport engine;
    /**
     * Stays null until Session receives the screen-capture grant.
     */
    private Intent captureData;

    /** The session's side: records the capture grant. */
    private class Session implements EventsListener {
        /**
         * Keeps only the grant Intent; resultCode and density are ignored, and received data is
         * dropped.
         */
        @Override public void onActivityResult(int resultCode, Intent resultData, int density) { captureData = resultData; }
        @Override public void onDataReceived(byte[] data) { }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new ChatTestSupport(app);
        Handler handler = new Handler(Looper.getMainLooper());
        EventsManager events = new EventsManager(app, handler, engine.sender, null, new RemoteStatusMonitor(app, engine.sender), new Session());
        engine.registry.setEventsListener(events);
        SupportConfig.getInstance().eventsManager = events;
    }

    @After
    public void tearDown() {
        engine.stop();
        SupportConfig.getInstance().eventsManager = null;
    }

    private ActivityController<DialogActivity> request(int code, int dialogType, Object... fields) {
        engine.agentSends(code, AGENT, fields);
        // getNextStartedActivity removes the intent it returns, so each request must have started
        // exactly one activity; if none was started, the null intent fails on getComponent().
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(dialogType, intent.getIntExtra("dialogType", -1));
        // setup() takes the activity through create, start, resume and visible. Idling the main
        // looper then runs any posted work, such as showing the dialog, before the test clicks its
        // buttons.
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private int result(int code) throws Exception {
        NativeCommand reply = engine.next(code);
        assertEquals(AGENT, reply.getAgentId());
        // 9 is only a default for a missing KEY_RESULT, so a reply without a result fails the
        // check against 0, 1 or 2 instead of passing by chance.
        return reply.getInt(KEY_RESULT, 9);
    }

    @Test
    public void screenInviteAllowedReachesAgent() throws Exception {
        DialogActivity activity = request(REQ_SCREEN_INVITE, 11).get();
        // Dialog type 11 is expected to open in a full-screen window.
        assertTrue("full screen", (activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
        activity.customDialog.primaryButton.performClick();
        assertEquals(1, result(REPLY_SCREEN_INVITE));
    }

    @Test
    public void leavingWithHomeRefusesFreezeOff() throws Exception {
        // userLeaving() stands for the user pressing Home; the test expects that to count as a
        // refusal, so the reply carries result 0.
        request(REQ_SCREEN_FREEZE_OFF, 0).userLeaving();
        assertEquals(0, result(REPLY_SCREEN_FREEZE_OFF));
    }

    @Test
    public void screenRecordAgreeCarriesAgreeType() throws Exception {
        // The agree type sent with the request (1) must come back in the reply next to result 1.
        request(REQ_SCREEN_RECORD, 12, KEY_AGREE_TYPE, 1).get().customDialog.primaryButton.performClick();
        NativeCommand reply = engine.next(REPLY_SCREEN_RECORD);
        assertEquals(1, reply.getInt(KEY_AGREE_TYPE, 0));
        assertEquals(1, reply.getInt(KEY_RESULT, 0));
    }

    @Test
    public void captureRequestOnceReachesAgent() throws Exception {
        // For a capture request the neutral button is expected to give result 2, a value separate
        // from the primary button's 1.
        request(REQ_CAPTURE_REQUEST, 1).get().customDialog.neutralButton.performClick();
        assertEquals(2, result(REPLY_CAPTURE_REQUEST));
    }

    @Test
    public void grantedCaptureStartsSessionCapture() throws Exception {
        DialogActivity activity = request(REQ_SCREEN_CAPTURE, 2).get();
        activity.customDialog.primaryButton.performClick();
        // The primary button is expected to start an activity for a result; its intent is needed
        // to route the fake answer back to the same request.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent grant = new Intent("grant");
        // Delivers RESULT_OK with the grant Intent as if the user had agreed. The test expects
        // reply 1 and that same Intent handed to Session.onActivityResult.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, grant);
        assertEquals(1, result(REPLY_SCREEN_CAPTURE));
        assertNotNull(captureData);
        assertEquals("grant", captureData.getAction());
    }
}
