/*
 * Routes the agent's requests to the user and sends the user's answers back. onCommand drops
 * everything once release has run. It forwards codes 400-499 to the status monitor, maps 300-304
 * to a dialog type, and starts DialogActivity carrying that type, the requesting agent id and the
 * agree type. The dialog later calls a reply method with that agent id, which builds a
 * NativeCommand holding the reply code and a result field and queues it through NativeSender. The
 * capture prompt's result goes through onScreenCaptureResult, which hands a grant to the listener
 * before replying.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import net.jallanor.anysupport.ui.DialogActivity;

/**
 * The agent's requests that need the user's consent about the screen (codes 300-399): each one
 * opens DialogActivity with its dialogType, and the user's answer (a reply method, called by
 * DialogActivity) goes back to the agent that asked. Device status requests (400-499) are handed
 * to RemoteStatusMonitor.
 */
public class EventsManager {
    // Agent -> app requests, with the dialogType each one opens.
    public static final int REQ_SCREEN_FREEZE_OFF = 300;   // dialogType 0
    public static final int REQ_CAPTURE_REQUEST = 301;     // dialogType 1
    public static final int REQ_SCREEN_CAPTURE = 302;      // dialogType 2 (system capture prompt)
    public static final int REQ_SCREEN_INVITE = 303;       // dialogType 11
    public static final int REQ_SCREEN_RECORD = 304;       // dialogType 12, [KEY_AGREE_TYPE]
    // App -> agent answers (request code + 40).
    public static final int REPLY_SCREEN_FREEZE_OFF = 340; // [KEY_RESULT 1 allow / 0 refuse]
    public static final int REPLY_CAPTURE_REQUEST = 341;   // [KEY_RESULT 1 continue / 2 once / 0 reject]
    public static final int REPLY_SCREEN_CAPTURE = 342;    // [KEY_RESULT 1 granted / 0 not]
    public static final int REPLY_SCREEN_INVITE = 343;     // [KEY_RESULT 1 allow / 0 refuse]
    public static final int REPLY_SCREEN_RECORD = 344;     // [KEY_AGREE_TYPE, KEY_RESULT 1 agree / 2 refuse]

    // Field keys.
    public static final int KEY_RESULT = 1;
    /**
     * Read from every request for the dialog, defaulting to 0 when absent, and written back by
     * replyScreenRecord beside the result.
     */
    public static final int KEY_AGREE_TYPE = 2;

    public Context context;
    public NativeSender sender;
    public RemoteStatusMonitor statusMonitor;
    public EventsListener listener;
    /**
     * volatile so a release made on one thread is seen by onCommand running on another.
     */
    public volatile boolean released = false;

    public EventsManager(Context context, Handler handler, NativeSender sender, ChatSession chatSession, RemoteStatusMonitor statusMonitor, EventsListener listener) {
        this.context = context;
        this.sender = sender;
        this.statusMonitor = statusMonitor;
        this.listener = listener;
    }

    /**
     * After release the agent's requests are no longer taken.
     */
    public void release() {
        released = true;
    }

    /**
     * Only starts the dialog and returns; the answer reaches the agent later, through a reply
     * method called with the same agent id.
     */
    public void onCommand(NativeCommand command) {
        if (released) {
            return;
        }
        int code = command.getCommand();
        // Status codes skip the dialog entirely, and without a status monitor they are dropped
        // with no log.
        if (code >= 400 && code < 500) {
            if (statusMonitor != null) {
                statusMonitor.onCommand(command);
            }
            return;
        }
        int dialogType;
        switch (code) {
            case REQ_SCREEN_FREEZE_OFF: dialogType = 0; break;
            case REQ_CAPTURE_REQUEST: dialogType = 1; break;
            case REQ_SCREEN_CAPTURE: dialogType = 2; break;
            case REQ_SCREEN_INVITE: dialogType = 11; break;
            case REQ_SCREEN_RECORD: dialogType = 12; break;
            // Any other code, including 305-399 and codes below 300, is logged and ignored, and
            // the agent gets no reply.
            default:
                Logger.d("AnySupport", String.format("[Native->Main] unknown event command <%d>", code));
                return;
        }
        Intent intent = new Intent(context, DialogActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialogType", dialogType);
        intent.putExtra("agentID", command.getAgentId());
        // Requests without field 2, or with a non-numeric string in it, pass 0.
        intent.putExtra("cusAgreeType", command.getInt(KEY_AGREE_TYPE, 0));
        context.startActivity(intent);
    }

    /**
     * Shared by the simple replies: one KEY_RESULT field addressed to agentId; while NativeSender
     * is stopped the reply is dropped there.
     */
    public void reply(int code, int agentId, int result) {
        NativeCommand reply = new NativeCommand(code);
        reply.setAgentId(agentId);
        reply.putInt(KEY_RESULT, result);
        sender.sendCommand(reply);
    }

    public void replyScreenInvite(boolean accept, int agentId) {
        reply(REPLY_SCREEN_INVITE, agentId, accept ? 1 : 0);
    }

    public void replyScreenFreezeOff(boolean accept, int agentId) {
        reply(REPLY_SCREEN_FREEZE_OFF, agentId, accept ? 1 : 0);
    }

    /**
     * Unlike reply, this also carries the agree type; answer is passed through unchecked, so its 1
     * or 2 meaning rests on the caller.
     */
    public void replyScreenRecord(int agentId, int agreeType, int answer) {
        NativeCommand reply = new NativeCommand(REPLY_SCREEN_RECORD);
        reply.setAgentId(agentId);
        reply.putInt(KEY_AGREE_TYPE, agreeType);
        reply.putInt(KEY_RESULT, answer);
        sender.sendCommand(reply);
    }

    /**
     * The answer is forwarded as given, e.g. 2 for capture once.
     */
    public void replyCaptureRequest(int answer, int agentId) {
        reply(REPLY_CAPTURE_REQUEST, agentId, answer);
    }

    /**
     * The system capture prompt's result: a grant starts the capture through the session
     * (onActivityResult with the screen density); either way the agent is told.
     */
    public void onScreenCaptureResult(int resultCode, Intent data, int agentId) {
        // RESULT_OK with no data Intent counts as refused, so the listener is never handed a null
        // Intent.
        boolean granted = resultCode == Activity.RESULT_OK && data != null;
        if (granted) {
            listener.onActivityResult(resultCode, data, context.getResources().getDisplayMetrics().densityDpi);
        }
        // Sent after the listener call, so the agent hears of a grant only once the capture start
        // has been requested.
        reply(REPLY_SCREEN_CAPTURE, agentId, granted ? 1 : 0);
    }
}
