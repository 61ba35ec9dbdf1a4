package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen sharing after the user grants capture, as far as Robolectric goes: the projection, the
 * virtual display's reader at the scaled size, resizing on rotation, frames reaching the session
 * side, and the stop at session end. Robolectric's ImageReader gives no pixel planes, so frames
 * are handed to the reader's last buffer here.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {
    private final List<String> projectionCalls = new ArrayList<>();
    private final List<int[]> frames = new ArrayList<>();
    private boolean prepared;

    /** The MediaProjection grant the system's consent screen returns. */
    private Intent grantedProjection() {
        final Binder binder = new Binder();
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
        binder.attachInterface(impl, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    @Test
    public void grantedCaptureSharesTheScaledScreenUntilStopped() {
        Context ctx = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(SupportConfig.class, "instance", null);
        SupportConfig config = SupportConfig.getInstance();
        config.captureMode = SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP;
        config.screenCaptureScale = 2.0;
        ShadowDisplay display = shadowOf(((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY));
        display.setRealWidth(1080);
        display.setRealHeight(2340);
        ScreenCaptureManager manager = new ScreenCaptureManager(ctx, new CaptureBase.CaptureOptions() {
            @Override
            public void onActivityResult(int resultCode, Intent resultData, int density) {
            }

            @Override
            public void onCoreManagerFailed(boolean isPrepared) {
                prepared = isPrepared;
            }

            @Override
            public void onScreenData(byte[] buf, int x, int y, int flag) {
                frames.add(new int[] {buf.length, x, y, flag});
            }
        });
        manager.prepare();
        assertTrue(prepared);
        assertEquals(540, manager.mScreenParams.width);
        assertEquals(540 * 1170 * 4, manager.mScreenParams.bufferSize);

        manager.startScreenCapture(Activity.RESULT_OK, grantedProjection());
        assertNotNull(manager.mMediaProjection);
        assertTrue(projectionCalls.contains("start"));
        assertTrue(config.screenCaptureStarted);
        assertEquals(540, manager.mSreenImageReader.getWidth());
        assertEquals(1170, manager.mSreenImageReader.getHeight());

        // The last captured frame (rows of 544 pixels) is sent again on the agent's refresh.
        manager.mHwBuffer = new byte[544 * 1170 * 4];
        manager.mHwBufferWidth = 544;
        manager.onForceUpdate(0, 0);
        assertArrayEquals(new int[] {544 * 1170 * 4, 540, 1170, 544}, frames.get(0));

        // Turned to landscape, the capture follows at the new size.
        display.setRotation(Surface.ROTATION_90);
        display.setRealWidth(2340);
        display.setRealHeight(1080);
        manager.updateScreenSize();
        assertEquals(270, manager.mCurrentRotation);
        assertEquals(1170, manager.mSreenImageReader.getWidth());
        assertEquals(540, manager.mSreenImageReader.getHeight());

        manager.stopCapture();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(projectionCalls.contains("stop"));
        assertFalse(config.screenCaptureStarted);
    }

    @Test
    public void agentCaptureRequestAndConsentStartTheProjection() {
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP);
        t.prepare();
        NativeCommand request = new NativeCommand(EventsManager.REQ_SCREEN_CAPTURE);
        request.setAgentId(7);
        t.session.remoteControlEventsRegistry.dispatch(request.toBytes());
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, dialog.getIntExtra("dialogType", -1));
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AnySupportCustomDialogFragment confirm = ReflectionHelpers.getField(activity, "customDialog");
        confirm.primaryButton.performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, grantedProjection());
        ScreenCaptureManager manager = (ScreenCaptureManager) t.session.coreManager;
        assertNotNull(manager.mMediaProjection);
        assertTrue(t.config.screenCaptureStarted);
        assertTrue(activity.isFinishing());
    }
}
