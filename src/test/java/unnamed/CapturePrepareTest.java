/*
 * Each test sends the init screen's prepare request through CaptureTestSupport and reads the arg1
 * of the message 4 answers: 1 means prepared, 0 means not. The tests check which capture manager
 * the session holds for a given mode and how unusable modes fall back. Knox mode without the
 * permission becomes Samsung projection with the injector. Add-on mode with an add-on that cannot
 * be bound becomes SCREEN_CAPTURE_NOT_PERMITTED with a NoCaptureManager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The capture preparation the init screen asks the service for, and its fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class CapturePrepareTest {

    @Test
    public void projectionModePreparesOnceAndReportsReady() {
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP);
        assertEquals(Collections.singletonList(1), t.prepare());
        CaptureBase manager = t.session.coreManager;
        assertTrue(manager instanceof ScreenCaptureManager);
        assertTrue(manager.isPrepared());
        // A second request only reports the prepared state again.
        assertEquals(Collections.singletonList(1), t.prepare());
        // The same manager instance remains, so a repeated request does not rebuild it.
        assertSame(manager, t.session.coreManager);
    }

    @Test
    public void samsungKnoxModeWithoutLicenceFallsBackToProjection() {
        ShadowBuild.setManufacturer("samsung");
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM);
        assertEquals(Collections.singletonList(1), t.prepare());
        assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG, t.config.captureMode);
        assertTrue(t.session.coreManager instanceof ScreenCaptureManager);
        assertTrue(((ScreenCaptureManager) t.session.coreManager).m_bUseInjector);
        // The reported capture type is the ordinal of the mode it fell back to, not the one
        // requested.
        assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG.ordinal(), t.session.coreManager.getCaptureType());
    }

    @Test
    public void addonModeWithoutAddonFallsBackToNoCapture() {
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_ADDON_SERVICE);
        // Makes binding the configured add-on component fail.
        shadowOf((Application) t.ctx).declareComponentUnbindable(
                new ComponentName(t.config.getAddonPackage(), t.config.getAddonServiceClass()));
        // The fallback happens during this request, so its answer is 0 even though a manager now
        // exists.
        assertEquals(Collections.singletonList(0), t.prepare());
        assertEquals(SupportConfig.CaptureMode.SCREEN_CAPTURE_NOT_PERMITTED, t.config.captureMode);
        assertTrue(t.session.coreManager instanceof NoCaptureManager);
        // The next request prepares the no-capture manager, which is ready at once.
        assertEquals(Arrays.asList(1), t.prepare());
    }
}
