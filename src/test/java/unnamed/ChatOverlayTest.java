/*
 * Checks the overlay windows a session draws over other apps: a floating button, a chat view, a
 * status bar and a border. They are added to the window manager only when overlay drawing is
 * allowed. The overlay manager is registered as the chat listener on the test engine's registry,
 * so an overlay-text command from the agent reaches it. Robolectric's window manager shadow
 * supplies the list of views currently added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

import net.jallanor.anysupport.ui.customize.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The overlays drawn over other apps during a session. */
@RunWith(RobolectricTestRunner.class)
public class ChatOverlayTest {
    private Application app;
    private ChatTestSupport engine;
    private ChatManager overlays;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new ChatTestSupport(app);
        overlays = new ChatManager(app, new Handler(Looper.getMainLooper()));
        engine.registry.setChatListener(overlays);
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    private List<View> windows() {
        // The shadow records every view added to the application's window manager, which is how
        // the tests tell what is on screen.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private void showAll() {
        overlays.showFloatingButton();
        overlays.showChatView();
        overlays.showStatusBar();
        overlays.showBorder();
    }

    @Test
    public void sessionOverlaysShowOpenChatAndGo() {
        ShadowSettings.setCanDrawOverlays(true);
        showAll();
        // Showing everything twice must not add any overlay twice: each of the four views is
        // matched once among the windows, so shown comes to exactly 4 and not 8.
        showAll();
        View[] views = {overlays.floatingButton, overlays.chatView, overlays.statusBar, overlays.border};
        int shown = 0;
        for (View v : windows()) {
            for (View o : views) {
                if (v == o) shown++;
            }
        }
        assertEquals(4, shown);

        engine.agentSends(ChatManager.CMD_OVERLAY_TEXT, 1, ChatManager.KEY_TEXT, "Look at the top bar");
        // The text reaches the view through the main-thread handler, so the looper is drained
        // before the chat view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlays.chatView.getVisibility());
        assertEquals("Look at the top bar", overlays.chatView.getText().toString());

        overlays.floatingButton.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing "fragmentID" extra fail the comparison instead of
        // matching by accident.
        assertEquals(MainActivity.FragmentType.FRAGMENT_CHAT.ordinal(), started.getIntExtra("fragmentID", -1));

        overlays.hideFloatingButton();
        overlays.hideChatView();
        overlays.hideStatusBar();
        overlays.hideBorder();
        // After its hide call, each overlay must be gone from the window manager.
        for (View o : views) {
            assertFalse(windows().contains(o));
        }
    }

    @Test
    public void nothingIsDrawnWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        // With permission off, none of the four show calls may add a window.
        showAll();
        assertTrue(windows().isEmpty());
    }
}
