/*
 * Checks the live chat screen while a session runs. What the user types goes out as a chat-text
 * command through the test engine's sender. Agent commands dispatched through the registry become
 * rows on screen and typed messages in the session. The session keeps its messages while the
 * screen is closed, so a reopened screen replays them. setUp puts this session on the shared
 * config and marks it connected before any screen opens, and tearDown undoes both because the
 * config is a singleton shared by all tests.
 */
package unnamed;

import static unnamed.ChatSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The live chat screen during a session, with the agent's side at the engine boundary. */
@RunWith(RobolectricTestRunner.class)
public class ChatLiveTest {
    private Context ctx;
    private ChatTestSupport engine;
    private ChatSession chat;
    private final SupportConfig config = SupportConfig.getInstance();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        engine = new ChatTestSupport(ctx);
        chat = new ChatSession(engine.sender, ctx, new Handler(Looper.getMainLooper()));
        engine.registry.setChatSessionListener(chat);
        config.chatSession = chat;
        config.connected.set(true);
        // Starting the session here means every test begins in the middle of a running session.
        chat.onSessionStarted();
        // The chat screen's host binds the session service; here a messenger that takes anything.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, AnySupportMainService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    @After
    public void tearDown() {
        engine.stop();
        config.chatSession = null;
        config.connected.set(false);
    }

    /**
     * setup takes the screen through create, start and resume; the controller is returned so a
     * test can later pause, stop and destroy it.
     */
    private ActivityController<MainActivity> openChat() {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("fragmentID", MainActivity.FragmentType.FRAGMENT_CHAT.ordinal());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Drains the main looper first, so rows posted by dispatched agent commands exist before the
     * layout is returned.
     */
    private static LinearLayout rows(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.layout_chat_window);
    }

    private static String text(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.text_chat_message)).getText().toString();
    }

    /**
     * Indexes the session's own message list, not the rows on screen.
     */
    private ChatMessage message(int i) {
        return chat.getMessages().get(i);
    }

    @Test
    public void userMessageReachesAgentAndEmptyIsNotSent() throws Exception {
        MainActivity activity = openChat().get();
        EditText edit = activity.findViewById(R.id.chat_edit);
        edit.setText("hello");
        activity.findViewById(R.id.button_send).performClick();
        // next skips commands with other codes and waits up to 5 seconds, so it tolerates both
        // unrelated sends and delivery on another thread.
        NativeCommand sent = engine.next(CMD_CHAT_TEXT);
        assertEquals("hello", sent.getString(KEY_TEXT));
        assertEquals(TYPE_SENT, message(0).getType());

        // An empty field sends nothing: any waits 300 ms and must see no command, and neither the
        // screen nor the session gains a second message.
        edit.setText("");
        activity.findViewById(R.id.button_send).performClick();
        assertNull(engine.any());
        assertEquals(1, rows(activity).getChildCount());
        assertEquals(1, chat.getMessages().size());
    }

    @Test
    public void agentMessagesShowAndAreReplayedOnReopen() {
        ActivityController<MainActivity> first = openChat();
        // Both commands carry agent id 2; the text becomes a received message and the notice an
        // agent message, in arrival order.
        engine.agentSends(CMD_CHAT_TEXT, 2, KEY_TEXT, "how can I help?");
        engine.agentSends(CMD_CHAT_NOTICE, 2, KEY_TEXT, "agent joined");
        LinearLayout rows = rows(first.get());
        assertEquals(2, rows.getChildCount());
        assertEquals("how can I help?", text(rows, 0));
        assertEquals(TYPE_RECEIVED, message(0).getType());
        assertEquals(TYPE_AGENT, message(1).getType());
        // The screen is torn down fully, so the next agent line arrives while no screen exists.
        first.pause().stop().destroy();

        // Closed screen: the line is kept, and the reopened screen replays everything.
        engine.agentSends(CMD_CHAT_TEXT, 2, KEY_TEXT, "still there?");
        rows = rows(openChat().get());
        assertEquals(3, rows.getChildCount());
        // Index 2 is the line sent while the screen was closed, so the replay keeps arrival order.
        assertEquals("still there?", text(rows, 2));
    }

    @Test
    public void systemMessageShowsAsLogRow() {
        MainActivity activity = openChat().get();
        // A system message goes straight to the session with no engine command and is stored as a
        // log message.
        chat.showSystemMessage("App started: Maps");
        LinearLayout rows = rows(activity);
        assertEquals("App started: Maps", text(rows, 0));
        assertEquals(TYPE_LOG, message(0).getType());
    }
}
