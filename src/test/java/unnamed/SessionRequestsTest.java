/*
 * Sends the agent's in-session requests from the console and checks what the app does in response.
 * The requests cover screen info, rotation, scale, input block and screen-off state, and package
 * changes. Answers are read either as commands sent to the agent or as engine frames of a given
 * type.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AgentConsole;

@RunWith(RobolectricTestRunner.class)
public class SessionRequestsTest {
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
    public void screenSizeRequestIsAnsweredAsRefresh() throws Exception {
        h.agent.send(CallbackRegistry.CMD_SCREEN_REQUEST, 1);
        NativeCommand info = h.awaitAgent(NativeSender.CMD_SCREEN_INFO);
        // Field 5 set to 1 marks the answer as a refresh; fields 1 and 2 must be positive.
        assertEquals(1, info.getInt(5, -1));
        assertTrue(info.getInt(1, 0) > 0 && info.getInt(2, 0) > 0);
    }

    @Test
    public void rotationByTheAgentTurnsTheScreen() throws Exception {
        h.agent.send(CallbackRegistry.CMD_SCREEN_ROTATE, 1, 3, 450); // absolute
        // An absolute 450 wraps to 450 − 360 = 90.
        assertEquals(90, h.awaitFrame(AgentConsole.F_ROTATION).intValue());
        h.agent.send(CallbackRegistry.CMD_SCREEN_ROTATE, 1, 1, 90); // right
        // Right by 90 from 90 gives 180.
        assertEquals(180, h.awaitFrame(AgentConsole.F_ROTATION).intValue());
        h.agent.send(CallbackRegistry.CMD_SCREEN_ROTATE, 1, 2, 90); // left
        // Left by 90 from 180 gives 90, which is also kept in rotationByAgent.
        assertEquals(90, h.awaitFrame(AgentConsole.F_ROTATION).intValue());
        assertEquals(90, h.config.rotationByAgent);
        h.agent.send(CallbackRegistry.CMD_SCREEN_ROTATE, 1, 2, 180); // left past 0: as right by 180
        // From 90, left by 180 would be −90, which wraps to 270.
        assertEquals(270, h.awaitFrame(AgentConsole.F_ROTATION).intValue());
        assertEquals(270, h.config.rotationByAgent);
        NativeCommand type = null;
        // Drains every rotation-type command and keeps the last; the loop ends when none arrives
        // within 200 ms.
        for (NativeCommand c; (c = h.agent.awaitReceived(NativeSender.CMD_ROTATION_TYPE, 200)) != null; ) type = c;
        assertEquals(4, type.getInt(1, -1));
    }

    @Test
    public void viewerSizeSetsTheScale() throws Exception {
        // A 10 by 10 viewer is far smaller than the screen, so the scale falls between 1 and 99
        // percent.
        h.agent.send(CallbackRegistry.CMD_VIEWER_SIZE, 10, 10);
        int percent = h.awaitFrame(AgentConsole.F_SCALE).intValue();
        assertTrue(percent >= 1 && percent < 100);
        // The session's scalePercent is updated on its own thread, so the test waits for it.
        SessionHarness.waitUntil(() -> h.session.scalePercent == percent);
    }

    @Test
    public void inputBlockAndScreenOffAreToldToTheAgent() throws Exception {
        h.agent.send(CallbackRegistry.CMD_SET_BLOCK, 1);
        // Field 1 carries the block state the agent asked for.
        assertEquals(1, h.awaitAgent(NativeSender.CMD_INPUT_BLOCK).getInt(1, -1));
        h.service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A screen-off broadcast is reported with field 1 = 1, and screen-on with 0.
        assertEquals(1, h.awaitAgent(NativeSender.CMD_BLACK_SCREEN).getInt(1, -1));
        h.service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(0, h.awaitAgent(NativeSender.CMD_BLACK_SCREEN).getInt(1, -1));
    }

    @Test
    public void packageChangesGoToTheAppAndTheAgent() throws Exception {
        String addon = h.config.getAddonPackage();
        h.service.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + addon)));
        // Adding the add-on package is reported to the client as what 3, arg1 0.
        SessionHarness.waitUntil(() -> h.clientGot(3, 0));
        h.service.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        // A removed package goes to the agent with its name in field 1.
        assertEquals("com.example.gone", h.awaitAgent(NativeSender.CMD_PACKAGE_REMOVED).getString(1));
    }
}
