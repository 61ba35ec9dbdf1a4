package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import net.jallanor.anysupport.addon.AddonNative;

import standin.addon.AddonStandInService;

/** The agent's input reaching the add-on stand-in (over its binder) or Knox's injection stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureInputTest {
    /**
     * Both the Knox event log and the add-on call log live beyond a single test, so setUp clears
     * them before each one.
     */
    private RemoteInjection knox;

    @Before
    public void setUp() {
        AddonStandInService.clearCalls();
        knox = EnterpriseDeviceManager.getInstance(null).getRemoteInjection();
        knox.clearInjectedEvents();
    }

    /**
     * With screenCaptureScale 2.0, agent coordinates are doubled on their way to the device: a
     * touch at (300, 400) reaches the add-on as (600, 800).
     */
    private CaptureTestSupport sessionWithAddon(SupportConfig.CaptureMode mode) {
        CaptureTestSupport t = new CaptureTestSupport(mode);
        t.config.screenCaptureScale = 2.0;
        bindAddon(t);
        return t;
    }

    private static void bindAddon(CaptureTestSupport t) {
        shadowOf((Application) t.ctx).setComponentNameAndServiceForBindService(
                new ComponentName(t.config.getAddonPackage(), t.config.getAddonServiceClass()),
                new AddonStandInService.Binder());
    }

    /**
     * Int fields are numbered from 1, so values[0] becomes field 1. The encoded bytes go through
     * the same dispatch path the engine uses.
     */
    private static void agent(CaptureTestSupport t, int code, int... values) {
        NativeCommand c = new NativeCommand(code);
        for (int i = 0; i < values.length; i++) c.putInt(i + 1, values[i]);
        t.session.remoteControlEventsRegistry.dispatch(c.toBytes());
    }

    @Test
    public void projectionModeSendsInputToTheAddon() {
        CaptureTestSupport t = sessionWithAddon(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP);
        // The private flag is set by reflection so that projection mode also binds the add-on for
        // input.
        ReflectionHelpers.setField(t.config, "universalAddonNeeded", true);
        // A single message 4 answer with arg1 1 means the mode prepared successfully.
        assertEquals(Collections.singletonList(1), t.prepare());
        // the agent's input as the session engine hands it up
        agent(t, CallbackRegistry.CMD_TOUCH, 1, 300, 400);
        agent(t, CallbackRegistry.CMD_KEY_DOWN_UP, KeyEvent.KEYCODE_BACK);
        agent(t, CallbackRegistry.CMD_KEY_LONG_PRESS, KeyEvent.KEYCODE_HOME);
        NativeCommand text = new NativeCommand(CallbackRegistry.CMD_KEY_TEXT);
        text.putString(1, "hi");
        t.session.remoteControlEventsRegistry.dispatch(text.toBytes());
        NativeCommand paste = new NativeCommand(CallbackRegistry.CMD_KEY_PASTE);
        paste.putString(1, "pasted");
        t.session.remoteControlEventsRegistry.dispatch(paste.toBytes());
        agent(t, CallbackRegistry.CMD_KEY_CAPITAL, KeyEvent.KEYCODE_A);
        agent(t, CallbackRegistry.CMD_SWIPE, 1, 10, -20);
        agent(t, CallbackRegistry.CMD_MULTI_TOUCH, 0, 1, 2, 3, 4);
        agent(t, CallbackRegistry.CMD_SCREEN_SIZE, 4, 160, 235);
        // The first three calls come from prepare; 160x235 is the default 320x470 screen halved by
        // the scale. After that, one call per command in order: only the touch is doubled, key
        // codes pass through unchanged (BACK 4, HOME 3, A 29), and the swipe, multi-touch and
        // screen-size values go through as sent.
        assertEquals(Arrays.asList("setAddonMode(2)", "init(160x235)", "registerCallback()",
                "touchEvent(true, 600, 800)", "keyDownUpEvent(4)", "keyLongPressEvent(3)", "keyEvent(hi)",
                "keyEventPaste(pasted)", "keyEventCapital(29)", "swipe(1, 10, -20)",
                "multiTouchEvent(0, 1, 2, 3, 4)", "screenSize(4, 160, 235)"), AddonStandInService.getCalls());
    }

    @Test
    public void addonServiceModeInitsTheAddonWithTheScaledScreen() {
        CaptureTestSupport t = sessionWithAddon(SupportConfig.CaptureMode.SCREEN_CAPTURE_ADDON_SERVICE);
        assertEquals(Collections.singletonList(1), t.prepare());
        // In add-on service mode the add-on fills in mScreenParams during prepare.
        AddonCaptureManager manager = (AddonCaptureManager) t.session.coreManager;
        // The add-on filled in the format: rows of width x 4 bytes.
        assertEquals(manager.mScreenParams.width * 4, manager.mScreenParams.stride);
        // The touch at (5, 7) is doubled to (10, 14). release unregisters the callback, which is
        // the last recorded call.
        manager.onTouch(false, 5, 7);
        manager.release();
        String size = manager.mScreenParams.width + "x" + manager.mScreenParams.height;
        assertEquals(Arrays.asList("setAddonMode(1)", "init(" + size + ")", "registerCallback()",
                "touchEvent(false, 10, 14)", "unregisterCallback()"), AddonStandInService.getCalls());
    }

    @Test
    public void samsungDeviceInjectsThroughKnox() {
        // Reports a Samsung device, the kind this capture mode is meant for.
        ShadowBuild.setManufacturer("samsung");
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG);
        t.config.screenCaptureScale = 2.0;
        assertEquals(Collections.singletonList(1), t.prepare());
        CaptureBase manager = t.session.coreManager;
        // A viewer size change recomputes the control scale (screenCaptureScale here).
        manager.setViewerSize(800, 600);
        CaptureListener input = (CaptureListener) manager;
        // Two presses then a release become DOWN, MOVE and UP at the doubled points. The key press
        // adds a DOWN and an UP KeyEvent, for five events in all.
        input.onTouch(true, 100, 150);
        input.onTouch(true, 110, 160);
        input.onTouch(false, 110, 160);
        input.onKeyDownUp(KeyEvent.KEYCODE_BACK);
        List<InputEvent> events = knox.getInjectedEvents();
        assertEquals(5, events.size());
        assertMotion(events.get(0), MotionEvent.ACTION_DOWN, 200, 300);
        assertMotion(events.get(1), MotionEvent.ACTION_MOVE, 220, 320);
        assertMotion(events.get(2), MotionEvent.ACTION_UP, 220, 320);
        assertEquals(KeyEvent.ACTION_DOWN, ((KeyEvent) events.get(3)).getAction());
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) events.get(4)).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) events.get(4)).getAction());
    }

    @Test
    public void licensedKnoxModeInjectsMultiTouchAndText() {
        ShadowBuild.setManufacturer("samsung");
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM);
        // Grants the Knox remote-control permission. Without it this mode falls back to
        // projection, as CapturePrepareTest shows.
        shadowOf((Application) t.ctx).grantPermissions(SamsungCaptureManager.KNOX_REMOTE_CONTROL);
        assertEquals(Collections.singletonList(1), t.prepare());
        SamsungCaptureManager manager = (SamsungCaptureManager) t.session.coreManager;
        // Two points go down together, so the second injected event is a POINTER_DOWN that carries
        // both pointers, the second at (30, 40).
        manager.onMultiTouch(MotionEvent.ACTION_DOWN, 10, 20, 30, 40);
        manager.onKeyText("Ab");
        List<InputEvent> events = knox.getInjectedEvents();
        MotionEvent second = (MotionEvent) events.get(1);
        assertEquals(MotionEvent.ACTION_POINTER_DOWN, second.getActionMasked());
        assertEquals(2, second.getPointerCount());
        assertEquals(30f, second.getX(1), 0f);
        assertEquals(40f, second.getY(1), 0f);
        StringBuilder typed = new StringBuilder();
        // Text is injected as key events from index 2 on. Only DOWN events that carry a character
        // are collected, which skips events such as modifier keys, so "Ab" should reassemble.
        for (InputEvent e : events.subList(2, events.size()))
            if (((KeyEvent) e).getAction() == KeyEvent.ACTION_DOWN && ((KeyEvent) e).getUnicodeChar() != 0)
                typed.append((char) ((KeyEvent) e).getUnicodeChar());
        assertEquals("Ab", typed.toString());
        assertTrue(manager.isPrepared());
    }

    @Test
    public void addonWithLScreenCaptureCapturesIntoTheReaderSurface() {
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP);
        t.config.screenCaptureScale = 2.0;
        ReflectionHelpers.setField(t.config, "universalAddonNeeded", true);
        // With this vendor add-on package installed at that version, prepare also makes the
        // setDragMinDistance and L screen capture calls seen in the expected list.
        t.config.addonPackageName = "net.jallanor.anysupport.addon.vendor";
        PackageInfo addon = new PackageInfo();
        addon.packageName = t.config.addonPackageName;
        addon.setLongVersionCode(421);
        shadowOf(t.ctx.getPackageManager()).installPackage(addon);
        bindAddon(t);
        // Ready only once the add-on's callback reports the L screen capture result.
        assertEquals(Collections.singletonList(1), t.prepare());
        ScreenCaptureManager manager = (ScreenCaptureManager) t.session.coreManager;
        assertTrue(manager.mLScreenMode);
        // The restart shows up as endLScreenCapture followed by startLScreenCapture; stopCapture
        // then ends it once more.
        manager.restartLScreenCapture(t.session.getMessageHandler());
        shadowOf(Looper.getMainLooper()).idle();
        manager.stopCapture();
        assertEquals(Arrays.asList("setAddonMode(2)", "init(160x235)", "registerCallback()", "setDragMinDistance(15)",
                "initLScreenCapture()", "endLScreenCapture()", "startLScreenCapture(160, 235, 160, 4, true)",
                "endLScreenCapture()"), AddonStandInService.getCalls());
    }

    @Test
    public void tabletNativeAddonTakesTheScaledScreen() {
        ShadowBuild.setManufacturer("samsung");
        CaptureTestSupport t = new CaptureTestSupport(SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG);
        t.config.screenCaptureScale = 2.0;
        t.prepare();
        ScreenCaptureManager manager = (ScreenCaptureManager) t.session.coreManager;
        // One UI tablets load the native add-on in onInit; Robolectric has no One UI version field.
        manager.m_Addon = new AddonNative(t.ctx, manager);
        assertTrue(manager.m_Addon.load(t.ctx));
        // Initialising the add-on sets controlScaleX to the capture scale of 2.0.
        assertTrue(manager.initSamsungAddon());
        assertEquals(2.0, t.config.controlScaleX, 0.0);
        // The landscape scales carry the screen's aspect ratio once the add-on is initialised.
        assertEquals(2.0 * 320 / 470, t.config.controlScaleXLand, 1e-9);
        // A screen too small for the scale gives a zero size, which the add-on refuses.
        t.config.screenCaptureScale = 100000.0;
        assertFalse(manager.initSamsungAddon());
    }

    /**
     * Compares the masked action and the coordinates truncated to ints.
     */
    private static void assertMotion(InputEvent e, int action, int x, int y) {
        MotionEvent m = (MotionEvent) e;
        assertEquals(action, m.getActionMasked());
        assertEquals(x, (int) m.getX());
        assertEquals(y, (int) m.getY());
    }
}
