/*
 * The first test runs a whole session through SessionHarness and reads what the agent console
 * receives. The second drives the consent flow through DialogActivity on a CaptureTestSupport
 * session. Both use grantedProjection, which wraps a dynamic-proxy IMediaProjection in a Binder
 * under the extra key a consent result carries. Every call the proxy receives is recorded in
 * projectionCalls, so tests can see the projection start and stop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import standin.AgentConsole;

/**
 * Screen sharing after the agent asks and the user grants capture, as far as Robolectric goes: the
 * projection, the virtual display's reader at the scaled size, frames reaching the agent console
 * through the session engine, resizing on rotation, the viewer's scale, and the stop at session
 * end. Robolectric's ImageReader gives no pixel planes, so frames are put in the reader's buffer.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {
    /**
     * Method names received by the fake projection, in the order they arrived.
     */
    private final List<String> projectionCalls = new ArrayList<>();

    /** The MediaProjection grant the system's consent screen returns. */
    private Intent grantedProjection() {
        final Binder binder = new Binder();
        // asBinder returns the binder and the capability checks answer true.
        // applyVirtualDisplayFlags hands the flags back unchanged and getTaskId gives -1. Any
        // other method returns false or null.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "canProjectVideo": case "isValid": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // attachInterface makes the binder's local interface query return impl, so code that turns
        // the binder back into an IMediaProjection gets the proxy in-process.
        binder.attachInterface(impl, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    @Test
    public void grantedCaptureSendsScaledFramesToTheAgentUntilTheSessionEnds() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowDisplay display = shadowOf(((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY));
        // At scale 2.0, a 1080x2340 screen gives the 540x1170 capture asserted below.
        display.setRealWidth(1080);
        display.setRealHeight(2340);
        SessionHarness h = new SessionHarness().start();
        try {
            h.config.captureMode = SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP;
            h.config.screenCaptureScale = 2.0;
            h.connect();
            ScreenCaptureManager manager = (ScreenCaptureManager) h.session.coreManager;
            assertEquals(540, manager.mScreenParams.width);

            // The user's consent, as DialogActivity hands it to the session.
            h.config.eventsManager.onScreenCaptureResult(Activity.RESULT_OK, grantedProjection(), 7);
            assertTrue(projectionCalls.contains("start"));
            assertTrue(h.config.screenCaptureStarted);
            assertEquals(540, manager.mSreenImageReader.getWidth());
            assertEquals(1170, manager.mSreenImageReader.getHeight());

            // Robolectric's ImageReader has no pixel planes, so the frame is put where processImage
            // leaves it (rows of 544 pixels); the agent's refresh sends it again.
            manager.mHwBuffer = new byte[544 * 1170 * 4];
            manager.mHwBufferWidth = 544;
            manager.onForceUpdate(0, 0);
            ByteBuffer frame = ByteBuffer.wrap(h.awaitFrame(AgentConsole.F_SCREEN).payload);
            assertEquals(540, frame.getInt());
            assertEquals(1170, frame.getInt());
            assertEquals(544, frame.getInt());
            assertEquals(544 * 1170 * 4, frame.remaining());

            // The viewer matches the capture size, and the reported 50 is 540 out of the
            // 1080-pixel width as a percentage.
            h.agent.send(CallbackRegistry.CMD_VIEWER_SIZE, 540, 1170);
            assertEquals(50, h.awaitFrame(AgentConsole.F_SCALE).intValue());

            // Turned to landscape, the capture follows at the new size.
            display.setRotation(Surface.ROTATION_90);
            display.setRealWidth(2340);
            display.setRealHeight(1080);
            // the agent's rotation refresh, handed up on the engine's thread
            h.agent.send(CallbackRegistry.CMD_SCREEN_ROTATE, 0, 4, 0);
            assertEquals(270, h.awaitFrame(AgentConsole.F_ROTATION).intValue());
            assertEquals(1170, manager.mSreenImageReader.getWidth());
            assertEquals(540, manager.mSreenImageReader.getHeight());

            // Disconnecting ends the session, which stops the projection and clears
            // screenCaptureStarted.
            h.agent.send(CallbackRegistry.CMD_DISCONNECTED);
            h.awaitEndScreen();
            assertTrue(projectionCalls.contains("stop"));
            assertFalse(h.config.screenCaptureStarted);
        } finally {
            h.stop();
        }
    }

    @Test
    public void agentCaptureRequestAndConsentStartTheProjection() {
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP);
        t.prepare();
        // An agent request carrying agent id 7 makes the service start DialogActivity with
        // dialogType 2. Confirming there opens the system consent prompt, whose result the test
        // supplies itself.
        NativeCommand request = new NativeCommand(EventsManager.REQ_SCREEN_CAPTURE);
        request.setAgentId(7);
        t.session.remoteControlEventsRegistry.dispatch(request.toBytes());
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, dialog.getIntExtra("dialogType", -1));
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AnySupportCustomDialogFragment confirm = activity.customDialog;
        confirm.primaryButton.performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the fake grant as the prompt's result; the activity passes it to the session
        // and finishes.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, grantedProjection());
        ScreenCaptureManager manager = (ScreenCaptureManager) t.session.coreManager;
        assertNotNull(manager.mMediaProjection);
        assertTrue(t.config.screenCaptureStarted);
        assertTrue(activity.isFinishing());
    }
}
