/*
 * Runs a chat session through its start, one agent line, one sent line and its end, then checks
 * what the saving switch leaves on disk and what the chat list screen shows, opens and deletes.
 * Each test builds a fresh session and registers it on the test engine's callback registry, so
 * agent lines reach it as they would from the engine. The save switch lives in a shared config
 * singleton and is turned off after every test, so no test inherits saving from another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving an ended session's chat, and the chat list screens over the saved chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
    private Context ctx;
    private ChatTestSupport engine;
    private ChatSession chat;
    private ChatHistory history;
    /**
     * A shared singleton, so whatever a test sets here outlives the test; this is why tearDown
     * resets the save switch.
     */
    private final SupportConfig config = SupportConfig.getInstance();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        engine = new ChatTestSupport(ctx);
        chat = new ChatSession(engine.sender, ctx, new Handler(Looper.getMainLooper()));
        // Without this registration agentSends would dispatch into a registry with no chat
        // listener, and the agent's line would never reach the session.
        engine.registry.setChatSessionListener(chat);
        history = new ChatHistory(ctx);
    }

    @After
    public void tearDown() {
        engine.stop();
        config.setSaveChat(ctx, false);
    }

    /**
     * One complete session: start, an agent line, a sent reply, end. Each call adds at most one
     * saved chat, and its two lines are why an opened chat shows two rows.
     */
    private void session(String agentLine) {
        chat.onSessionStarted();
        engine.agentSends(ChatSession.CMD_CHAT_TEXT, 1, ChatSession.KEY_TEXT, agentLine);
        chat.addMessage("thanks", ChatSession.TYPE_SENT);
        chat.onSessionEnded();
    }

    /**
     * Opens the main screen on the chat list fragment, picked by the enum's ordinal in the
     * "fragmentID" extra, then drains the main looper so posted work has run before the test reads
     * any view.
     */
    private MainActivity openList() {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("fragmentID", MainActivity.FragmentType.FRAGMENT_CHAT_LIST.ordinal());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * listFiles returns null when the directory is missing, so the empty array lets the length
     * checks read 0 in both cases.
     */
    private File[] chatFiles() {
        File[] files = new File(ctx.getFilesDir(), ChatHistory.DIR).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void savedChatIsListedShownAndDeleted() {
        config.setSaveChat(ctx, true);
        session("restart the phone");
        ArrayList<ChatListItem> saved = history.getChatList();
        assertEquals(1, saved.size());
        // The saved chat carries the day it was saved, formatted as year-month-day in the default
        // locale.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(today, saved.get(0).getDate());

        MainActivity activity = openList();
        ListView list = activity.findViewById(R.id.chatListView);
        // A null convertView makes the adapter build a fresh row; the click and the delete below
        // both act on this row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(today, ((TextView) row.findViewById(R.id.row_chat_date)).getText().toString());

        // Clicking the row opens that chat, and idling lets the fragment switch finish before the
        // chat window is read.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = activity.findViewById(R.id.layout_chat_window);
        // Two rows, the agent line first and then the sent reply.
        assertEquals(2, rows.getChildCount());
        assertEquals("restart the phone", ((TextView) rows.getChildAt(0).findViewById(R.id.text_chat_message)).getText().toString());

        // One delete on the row must remove both the list entry and the file behind it.
        row.findViewById(R.id.btn_chat_delete).performClick();
        assertTrue(history.getChatList().isEmpty());
        assertEquals(0, chatFiles().length);
    }

    @Test
    public void deleteAllEmptiesTheList() {
        config.setSaveChat(ctx, true);
        session("first");
        // Two sessions give two saved chats, so delete-all is shown to clear more than one.
        session("second");
        assertEquals(2, history.getChatList().size());
        MainActivity activity = openList();
        activity.findViewById(R.id.btn_deleteAll).performClick();
        assertEquals(0, ((ListView) activity.findViewById(R.id.chatListView)).getAdapter().getCount());
        assertTrue(history.getChatList().isEmpty());
        assertEquals(0, chatFiles().length);
    }

    @Test
    public void nothingIsStoredWithSavingOff() {
        config.setSaveChat(ctx, false);
        session("not kept");
        assertTrue(history.getChatList().isEmpty());
        // Passes whether the directory was never created or exists with no files in it.
        assertFalse(new File(ctx.getFilesDir(), ChatHistory.DIR).exists() && chatFiles().length > 0);
    }
}
