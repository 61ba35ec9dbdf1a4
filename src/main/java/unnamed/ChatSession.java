/*
 * Holds the current session's chat lines in a locked list and sends each one on. onSessionStarted
 * clears the list and records the start time. Incoming CallbackRegistry commands and
 * showSystemMessage both store a line and then notify the listener on the handler's thread. The
 * chat screen stores the user's own lines itself after sendMessage. onSessionEnded takes a copy of
 * the list and passes it to ChatHistory.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The chat of the running session. Every line (log, received, sent, agent) is kept with its time
 * so that a reopened chat screen can replay it; the user's lines go to the agent through the
 * NativeSender, and the agent's lines reach the open chat screen through the listener. At the
 * session's end the chat is saved to ChatHistory when chat saving is on.
 */
public class ChatSession {
    // Message types, as the chat screens draw them.
    public static final int TYPE_LOG = 1;
    public static final int TYPE_RECEIVED = 2;
    public static final int TYPE_SENT = 3;
    public static final int TYPE_AGENT = 4;

    // Chat codes (100-149). CHAT_TEXT goes both ways: the agent's chat line to the app, and the
    // user's line to the agent. CHAT_NOTICE is an agent (admin) notice to the app.
    public static final int CMD_CHAT_TEXT = 100;
    public static final int CMD_CHAT_NOTICE = 101;

    // Field keys.
    public static final int KEY_TEXT = 1;

    public NativeSender sender;
    public Context context;
    public Handler handler;
    /**
     * Volatile because the chat screen sets it on the UI thread while engine callbacks read it.
     */
    public volatile ChatMessageListener listener;
    /**
     * Guarded by synchronizing on the list itself, never on this; both the engine and the UI
     * threads reach it.
     */
    public final ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * 0 until onSessionStarted; onSessionEnded treats 0 as an unknown start.
     */
    public long startTime;

    public ChatSession(NativeSender sender, Context context, Handler handler) {
        this.sender = sender;
        this.context = context;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public void setListener(ChatMessageListener listener) {
        this.listener = listener;
    }

    /**
     * A copy of the lines so far, safe to walk while new ones arrive.
     */
    public List<ChatMessage> getMessages() {
        synchronized (messages) {
            // The copy is made under the lock, so a line added at the same time cannot break
            // iteration over the result.
            return new ArrayList<>(messages);
        }
    }

    /**
     * Sends the user's line to the agent. The line is not stored here: the chat screen stores it
     * with addMessage.
     */
    public void sendMessage(String text, int agentId) {
        NativeCommand command = new NativeCommand(CMD_CHAT_TEXT);
        command.putString(KEY_TEXT, text);
        command.setAgentId(agentId);
        sender.sendCommand(command);
    }

    public void addMessage(String text, int type) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on several threads.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        synchronized (messages) {
            messages.add(new ChatMessage(text, time, type));
        }
    }

    /**
     * A line from the app itself (e.g. an app started during the session), shown as a log row.
     */
    public void showSystemMessage(String text) {
        addMessage(text, TYPE_LOG);
        // The line is stored before it is posted, so it is already in the replay list when any
        // screen hears of it.
        notifyListener(TYPE_LOG, text);
    }

    public void onSessionStarted() {
        synchronized (messages) {
            // Lines from an earlier session are dropped before the new one starts.
            messages.clear();
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * Saves the session's chat when chat saving is on and there is something to save.
     */
    public void onSessionEnded() {
        ArrayList<ChatMessage> lines;
        synchronized (messages) {
            lines = new ArrayList<>(messages);
        }
        // Nothing is saved for an empty chat or when the chat-saving setting is off.
        if (lines.isEmpty() || !SupportConfig.getInstance().getSaveChat(context)) {
            return;
        }
        // Without a recorded start, the start is taken as now, so the saved duration is about
        // zero.
        long start = startTime != 0 ? startTime : System.currentTimeMillis();
        try {
            new ChatHistory(context).saveChat(start, System.currentTimeMillis(), lines);
        } catch (Exception e) {
            Logger.log("AnySupport", String.format("[Main] save chat <error : %s>", e.toString()));
        }
    }

    /**
     * The agent's chat lines, handed up by CallbackRegistry.
     */
    public void onCommand(NativeCommand command) {
        String text = command.getString(KEY_TEXT);
        // A command without text is dropped before its code is checked, so it is not logged as
        // unknown either.
        if (text == null) {
            return;
        }
        switch (command.getCommand()) {
            case CMD_CHAT_TEXT:
                // Agent chat text is stored as a received line; notices are stored as agent lines.
                addMessage(text, TYPE_RECEIVED);
                notifyListener(TYPE_RECEIVED, text);
                break;
            case CMD_CHAT_NOTICE:
                addMessage(text, TYPE_AGENT);
                notifyListener(TYPE_AGENT, text);
                break;
            default:
                Logger.d("AnySupport", String.format("[Native->Main] unknown chat command <%d>", command.getCommand()));
                break;
        }
    }

    /**
     * The chat screen open when the line came (if any) is told on the handler's thread; a screen
     * opened later shows the line from getMessages instead.
     */
    public void notifyListener(final int type, final String text) {
        // The listener is read once, so the line goes to the screen that was set when it arrived,
        // even if the listener is replaced before the post runs.
        final ChatMessageListener l = listener;
        if (l == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onMessage(type, text);
            }
        });
    }
}
