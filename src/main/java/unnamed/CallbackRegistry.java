/*
 * Takes the raw messages the native session engine hands up, decodes each into a NativeCommand and
 * picks the thread it will run on. route then sends it by code range to one of six listener
 * fields, which the setters fill and which may each be null, in which case that range's messages
 * are simply dropped. Within the session range, the input codes 21-31 bypass the service listener
 * and go to its capture manager instead. The two private helpers turn numbered fields into typed
 * calls, passing 0 as the fallback to getInt.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Parses each message the session engine hands up (a NativeCommand) and routes it by code:
 * 1-99 session (the service listener), 100-149 chat text, 150-199 chat overlay, 200-279 file
 * transfer requests, 280-299 file transfer, 300-499 consent, screen and status requests.
 * Messages the engine hands up on its own thread are routed on the main thread, where the
 * listeners' views, dialogs and capture readers live; those that may end the session run on a
 * thread of their own, since the cleanup joins the engine's thread and waits for the end screen,
 * which the main thread shows.
 */
public class CallbackRegistry {
    // Session codes sent by the agent or by the engine itself (field keys in brackets).
    public static final int CMD_CONNECTED = 1;          // [1 mobile setting]
    public static final int CMD_DISCONNECTED = 2;
    public static final int CMD_SESSION_CLOSED = 3;
    public static final int CMD_CONNECTION_CLOSED = 4;
    public static final int CMD_RECONNECT_FAILED = 5;
    public static final int CMD_CONNECT_FAIL = 6;
    public static final int CMD_SESSION_STATUS = 7;     // [1 status]
    public static final int CMD_SCREEN_ROTATE = 8;      // [1 client id, 2 rotate type 1 right/2 left/3 absolute/4 refresh, 3 degree]
    public static final int CMD_SESSION_LOST = 9;       // sent by the engine when the relay drops
    public static final int CMD_INVITE_REQUEST = 10;    // [1 connection type, 2 wait time]
    public static final int CMD_SCREEN_REQUEST = 11;    // [1 client id]
    public static final int CMD_SCREEN_REFRESH = 12;    // [1 client id]
    public static final int CMD_INPUT_EVENT = 13;       // [1 key, 2 key event]
    public static final int CMD_INVITE_FAIL = 14;       // [1 errno]
    public static final int CMD_VIEWER_SIZE = 15;       // [1 width, 2 height]
    public static final int CMD_SET_BLOCK = 16;         // [1 block 0/1]
    public static final int CMD_CTOS_READY = 17;
    public static final int CMD_INVITE_DEFAULT = 18;
    public static final int CMD_SEGMENT_FAIL = 19;
    public static final int CMD_MAIN_SERVER_DISCONNECTED = 20;
    // the agent's input, to the session's capture manager (CaptureListener); coordinates in the captured image
    public static final int CMD_KEY_DOWN_UP = 21;       // [1 key]
    public static final int CMD_KEY_LONG_PRESS = 22;    // [1 key]
    public static final int CMD_KEY_TEXT = 23;          // [1 text]
    public static final int CMD_KEY_PASTE = 24;         // [1 text]
    public static final int CMD_KEY_CAPITAL = 25;       // [1 capital]
    public static final int CMD_TOUCH = 26;             // [1 pressed 0/1, 2 x, 3 y]
    public static final int CMD_SCREEN_SIZE = 27;       // [1 step, 2 width, 3 height]
    public static final int CMD_MULTI_TOUCH = 28;       // [1 action, 2 x1, 3 y1, 4 x2, 5 y2]
    public static final int CMD_SWIPE = 29;             // [1 direction, 2 dx, 3 dy]
    public static final int CMD_FORCE_UPDATE = 30;      // [1 width, 2 height]
    public static final int CMD_SIGNAL = 31;            // [1 signal]

    /**
     * Each listener is a single field: a second call to its setter replaces the first listener,
     * and null switches off routing for that range.
     */
    private NativeEventListener serviceListener;
    private ChatSession chatSessionListener;
    private ChatManager chatListener;
    private TransferManager transferListener;
    private FileTransferManager fileTransferListener;
    private EventsManager eventsListener;

    public void setServiceListener(NativeEventListener l) {
        serviceListener = l;
    }

    public void setChatSessionListener(ChatSession l) {
        chatSessionListener = l;
    }

    public void setChatListener(ChatManager l) {
        chatListener = l;
    }

    public void setTransferListener(TransferManager l) {
        transferListener = l;
    }

    public void setFileTransferListener(FileTransferManager l) {
        fileTransferListener = l;
    }

    public void setEventsListener(EventsManager l) {
        eventsListener = l;
    }

    /**
     * Bound to the main looper, so every posted route runs on the UI thread, whichever thread
     * dispatch is called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void dispatch(byte[] data) {
        // Parsing happens on the caller's thread before any hand-off, so only the decoded, final
        // command crosses threads.
        final NativeCommand command = NativeCommand.fromBytes(data);
        int code = command.getCommand();
        // On the main thread the command is routed at once, whatever its code, and any exception
        // from a listener reaches the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            route(command);
        } else if (code == CMD_DISCONNECTED || code == CMD_CONNECTION_CLOSED || code == CMD_RECONNECT_FAILED
                || code == CMD_SESSION_LOST || code == CMD_SEGMENT_FAIL) {
            // A fresh thread per ending message, so the main thread stays free; an exception from
            // route here is not caught and ends only that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    route(command);
                }
            }).start();
        } else {
            // All other messages from the engine's thread are queued on the main looper in arrival
            // order, behind work already queued there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        route(command);
                    } catch (Exception e) {
                        // A listener's exception is logged and swallowed, so it stops only this
                        // one message, and later queued messages still run.
                        Logger.log("AnySupport", String.format("[Native->Main] Event Process Error <error : %s>", e.toString()));
                    }
                }
            });
        }
    }

    private void route(NativeCommand command) {
        int code = command.getCommand();
        // Every routed message is logged with its code before the range checks, including the ones
        // no listener takes.
        Logger.d("AnySupport", String.format("[Native->Main] command <%d>", code));
        // The ranges are half-open: code 149 goes to the chat session, 150 to the chat listener;
        // 0, negative codes and codes of 500 or more reach the unknown-command log.
        if (code >= 1 && code < 100) {
            // For example, code 26 (CMD_TOUCH) falls in 21-31 and goes to the capture manager; if
            // the service listener is not a RemoteSessionManager whose coreManager implements
            // CaptureListener, the message is dropped without a log.
            if (code >= CMD_KEY_DOWN_UP && code <= CMD_SIGNAL) {
                if (serviceListener instanceof RemoteSessionManager
                        && ((RemoteSessionManager) serviceListener).coreManager instanceof CaptureListener) {
                    onInputCommand((CaptureListener) ((RemoteSessionManager) serviceListener).coreManager, command);
                }
            } else if (serviceListener != null) onSessionCommand(serviceListener, command);
        } else if (code >= 100 && code < 150) {
            // Codes 100-149 are handed over whole, so the chat session listener parses its own
            // fields.
            if (chatSessionListener != null) chatSessionListener.onCommand(command);
        } else if (code >= 150 && code < 200) {
            if (chatListener != null) chatListener.onCommand(command);
        } else if (code >= 200 && code < 280) {
            if (transferListener != null) transferListener.onCommand(command);
        } else if (code >= 280 && code < 300) {
            if (fileTransferListener != null) fileTransferListener.onCommand(command);
        } else if (code >= 300 && code < 500) {
            // The widest range, 300-499, goes to one listener, which must tell consent, screen and
            // status requests apart by their code.
            if (eventsListener != null) eventsListener.onCommand(command);
        } else {
            Logger.d("AnySupport", String.format("[Native->Main] unknown command <%d>", code));
        }
    }

    /**
     * Field keys start at 1 and follow the bracket notes on the constants; a missing integer field
     * gives 0.
     */
    private static void onInputCommand(CaptureListener l, NativeCommand c) {
        switch (c.getCommand()) {
            case CMD_KEY_DOWN_UP: l.onKeyDownUp(c.getInt(1, 0)); break;
            case CMD_KEY_LONG_PRESS: l.onKeyLongPress(c.getInt(1, 0)); break;
            case CMD_KEY_TEXT: l.onKeyText(c.getString(1)); break;
            case CMD_KEY_PASTE: l.onKeyPaste(c.getString(1)); break;
            case CMD_KEY_CAPITAL: l.onKeyCapital(c.getInt(1, 0)); break;
            // The pressed field counts as pressed for any non-zero value, so both 1 and 2 mean
            // pressed.
            case CMD_TOUCH: l.onTouch(c.getInt(1, 0) != 0, c.getInt(2, 0), c.getInt(3, 0)); break;
            case CMD_SCREEN_SIZE: l.onScreenSize(c.getInt(1, 0), c.getInt(2, 0), c.getInt(3, 0)); break;
            case CMD_MULTI_TOUCH: l.onMultiTouch(c.getInt(1, 0), c.getInt(2, 0), c.getInt(3, 0), c.getInt(4, 0), c.getInt(5, 0)); break;
            case CMD_SWIPE: l.onSwipe(c.getInt(1, 0), c.getInt(2, 0), c.getInt(3, 0)); break;
            case CMD_FORCE_UPDATE: l.onForceUpdate(c.getInt(1, 0), c.getInt(2, 0)); break;
            // Only code 31 can arrive here, since route sends just 21-31 to this method; a new
            // code added to that range without its own case would also land in onSignal.
            default: l.onSignal(c.getInt(1, 0)); break;
        }
    }

    /**
     * Handles codes 1-20; the (short) casts keep only the low 16 bits of the int, so a field value
     * of 65537 arrives as 1.
     */
    private static void onSessionCommand(NativeEventListener l, NativeCommand c) {
        switch (c.getCommand()) {
            case CMD_CONNECTED: l.onConnected((short) c.getInt(1, 0)); break;
            case CMD_DISCONNECTED: l.onDisconnected(); break;
            case CMD_SESSION_CLOSED: l.onSessionClosed(); break;
            case CMD_CONNECTION_CLOSED: l.onConnectionClosed(); break;
            case CMD_RECONNECT_FAILED: l.onReconnectFailed(); break;
            case CMD_CONNECT_FAIL: l.onConnectFail(); break;
            case CMD_SESSION_STATUS: l.onSessionStatus(c.getInt(1, 0)); break;
            case CMD_SCREEN_ROTATE: l.onScreenRotateByAgent((short) c.getInt(1, 0), c.getInt(2, 0), c.getInt(3, 0)); break;
            case CMD_SESSION_LOST: l.onSessionLost(); break;
            case CMD_INVITE_REQUEST: l.onInviteRequest(c.getInt(1, 0), c.getInt(2, 0)); break;
            case CMD_SCREEN_REQUEST: l.onScreenRequest((short) c.getInt(1, 0)); break;
            case CMD_SCREEN_REFRESH: l.onScreenRefresh((short) c.getInt(1, 0)); break;
            case CMD_INPUT_EVENT: l.onInputEvent(c.getInt(1, 0), c.getInt(2, 0)); break;
            case CMD_INVITE_FAIL: l.onInviteFail((short) c.getInt(1, 0)); break;
            case CMD_VIEWER_SIZE: l.onViewerSizeChanged(c.getInt(1, 0), c.getInt(2, 0)); break;
            // The block flag is any non-zero value, the same rule as the touch pressed field.
            case CMD_SET_BLOCK: l.onSetBlock(c.getInt(1, 0) != 0); break;
            case CMD_CTOS_READY: l.onCTOSReady(); break;
            case CMD_INVITE_DEFAULT: l.onInviteDefault(); break;
            case CMD_SEGMENT_FAIL: l.onSegmentFail(); break;
            case CMD_MAIN_SERVER_DISCONNECTED: l.onMainServerDisconnected(); break;
            default:
                // Reached only for codes 32-99, because 1-20 all have cases and 21-31 never get
                // here; such codes are logged but have no effect.
                Logger.d("AnySupport", String.format("[Native->Main] unknown session command <%d>", c.getCommand()));
        }
    }
}
