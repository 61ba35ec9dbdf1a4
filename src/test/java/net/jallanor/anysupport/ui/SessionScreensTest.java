/*
 * Drives MainActivity through its in-session screens under Robolectric. UiTestSupport starts the
 * activity against a recording Messenger in place of the service, and it also switches screens and
 * clicks. The tests send what-codes to the activity's replyMessenger as the service would, then
 * read back views, fragment state and the recorded messages. SupportConfig is a shared singleton,
 * so each test sets the fields it needs, and reset() puts the session fields back afterwards.
 */
package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.UiTestSupport.click;
import static net.jallanor.anysupport.ui.UiTestSupport.idle;
import static net.jallanor.anysupport.ui.UiTestSupport.launch;
import static net.jallanor.anysupport.ui.UiTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ChatMessage;
import unnamed.ChatSession;
import unnamed.SupportConfig;

/** The in-session screens open with their layouts, and the service's messages reach them. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

    /**
     * Runs after every test so the next one starts with no chat session and both flags false;
     * launch resets connected but not the chat session or the paused flag.
     */
    @After
    public void reset() {
        SupportConfig.getInstance().chatSession = null;
        SupportConfig.getInstance().appPaused.set(false);
        SupportConfig.getInstance().connected.set(false);
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screensOpenAndServiceMessagesReachMainScreen() throws Exception {
        // Null means the launcher intent.
        MainActivity a = launch(null);
        SupportConfig cfg = SupportConfig.getInstance();
        cfg.agentName = "Agent Kim";
        show(a, FragmentType.FRAGMENT_MAIN);
        assertEquals("Agent Kim", text(a, R.id.screen_main_text_name));
        assertEquals("no capture, no pause button", View.GONE, a.findViewById(R.id.button_main_app_pause).getVisibility());
        // performClick ignores visibility, so the listener runs although the button is GONE; the
        // label then switches to the resume text.
        click(a.mainFragment, R.id.button_main_app_pause);
        assertEquals(a.getString(R.string.screen_main_btn_app_resume), text(a, R.id.text_main_app_pause));
        // what 12 with arg1 1; the test expects the label to go back to the pause text.
        a.replyMessenger.send(Message.obtain(null, 12, 1, 0)); // remote session (re)started
        // send posts to the main looper, so the handler runs only when the looper is idled.
        idle();
        assertEquals(a.getString(R.string.screen_main_btn_app_pause), text(a, R.id.text_main_app_pause));

        cfg.chatSession = new ChatSession(null, a, null);
        // Types 1 through 4 give four lines, one view each in the chat window.
        for (int type = 1; type <= 4; type++) cfg.chatSession.addMessage("line " + type, type);
        show(a, FragmentType.FRAGMENT_CHAT);
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.layout_chat_window)).getChildCount());

        ArrayList<ChatMessage> history = new ArrayList<>();
        history.add(new ChatMessage("hello", "10:00:00", 4));
        // openChat with a one-entry history leaves a single child, so the window is rebuilt from
        // the history rather than appended to.
        a.openChat(history, "Agent Kim");
        idle();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.layout_chat_window)).getChildCount());

        show(a, FragmentType.FRAGMENT_CONNECTED);
        // requireDialog throws if the fragment holds no dialog, so this also fails when the
        // connected dialog was never created.
        assertTrue(a.connectedFragment.connectedDialog.requireDialog().isShowing());
        for (FragmentType t : new FragmentType[] {FragmentType.FRAGMENT_CHAT_LIST, FragmentType.FRAGMENT_APP_ACCESS_CONTROL,
                FragmentType.FRAGMENT_SESSION_RESTORE, FragmentType.FRAGMENT_END}) {
            show(a, t);
            // The type's name is the assertion message, so a failure names the screen that did not
            // resume.
            assertTrue(t.name(), a.getFragment(t).isResumed());
        }

        show(a, FragmentType.FRAGMENT_MAIN);
        // Checked first so the later assertion shows that message 6 caused the finish.
        assertFalse(a.isFinishing());
        a.replyMessenger.send(Message.obtain(null, 6)); // session closed
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void restoreScreensTimeTicksAgainAfterTheUserComesBack() {
        MainActivity a = launch(null);
        show(a, FragmentType.FRAGMENT_SESSION_RESTORE);
        UiTestSupport.controller.pause();
        // Reads Chronometer's private mStarted field; pausing the activity stops the restore
        // screen's timer.
        assertFalse(ReflectionHelpers.<Boolean>getField(a.sessionRestoreFragment.timer, "mStarted"));
        UiTestSupport.controller.resume();
        // Robolectric's windows report no visibility, so the chronometer's ticks themselves do not run here.
        assertTrue(ReflectionHelpers.<Boolean>getField(a.sessionRestoreFragment.timer, "mStarted"));
    }

    @Test
    public void serviceLostBeforeTheEndIsStillUnbound() {
        MainActivity a = launch(null);
        // Simulates losing the service while still bound; null is passed as the component name.
        a.serviceConnector.onServiceDisconnected(null);
        UiTestSupport.controller.pause().stop().destroy();
        // Robolectric records unbindService calls, so this shows destroy still unbinds the
        // connector after the disconnect.
        assertTrue(shadowOf(a.getApplication()).getUnboundServiceConnections().contains(a.serviceConnector));
    }

    @Test
    public void pauseOutlivesTheMainScreensRebuildAndOnePressResumes() {
        MainActivity a = launch(null);
        // With connected true, the rebuilt activity reopens the main screen by itself.
        SupportConfig.getInstance().connected.set(true);
        show(a, FragmentType.FRAGMENT_MAIN);
        click(a.mainFragment, R.id.button_main_app_pause);
        assertTrue(UiTestSupport.sentToService(7, 1));

        // a rotation rebuilds the activity, which reopens the main screen while connected
        MainActivity rebuilt = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The paused flag lives in SupportConfig rather than in the old activity, so the new
        // screen shows the resume label.
        assertEquals(rebuilt.getString(R.string.screen_main_btn_app_resume), text(rebuilt, R.id.text_main_app_pause));
        // Cleared so the next check sees only what the rebuilt screen sends.
        UiTestSupport.sent.clear();
        click(rebuilt.mainFragment, R.id.button_main_app_pause);
        assertTrue(UiTestSupport.sentToService(7, 0));
        // One press both sends arg1 0 and clears the shared flag.
        assertFalse(SupportConfig.getInstance().appPaused.get());
    }
}
