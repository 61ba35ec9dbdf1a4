/*
 * Schedules the invite callback on the main looper and carries out home-key presses sent by the
 * agent. start and setRepeatMode may be called in either order. The task runs once a mode is set
 * and the manager is started, then posts itself again every 30 s while the mode is CONINUE. stop
 * clears started and removes any pending runs.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Session-time helper: repeats the agent invitation the agent asked for (once, or again every
 * INVITE_INTERVAL_MS while the session runs) and handles the agent's hardware key events that the
 * app can carry out itself (home).
 */
public class ConnectionManager {
    /**
     * CONINUE keeps inviting again; ONCE invites a single time.
     */
    public enum RepeatMode { CONINUE, ONCE }

    public interface Listener {
        void onInviteDefault();
    }

    public static final long INVITE_INTERVAL_MS = 30000L;

    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RepeatMode repeatMode;
    private boolean started = false;

    private final Runnable inviteTask = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued when stop was called does nothing.
            if (!started) {
                return;
            }
            listener.onInviteDefault();
            // The mode is read on each run, so switching to ONCE ends the chain after the current
            // call.
            if (repeatMode == RepeatMode.CONINUE) {
                handler.postDelayed(this, INVITE_INTERVAL_MS);
            }
        }
    };

    public ConnectionManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        if (started) {
            // Removing first keeps only one chain of runs, and the new mode takes effect with an
            // immediate invite.
            handler.removeCallbacks(inviteTask);
            handler.post(inviteTask);
        }
    }

    public synchronized void start() {
        started = true;
        // If started without a mode, nothing runs until setRepeatMode supplies one.
        if (repeatMode != null) {
            handler.removeCallbacks(inviteTask);
            handler.post(inviteTask);
        }
    }

    public synchronized void stop() {
        started = false;
        handler.removeCallbacks(inviteTask);
    }

    /** Key from the agent: nKey a KeyEvent key code, nKeyEvent a KeyEvent action. */
    public void handleKeyEvent(int nKey, int nKeyEvent) {
        Logger.d("AnySupportService", String.format("[Main] key event <key : %d><event : %d>", nKey, nKeyEvent));
        // Only the release of the home key is acted on; every other key is only logged.
        if (nKey == KeyEvent.KEYCODE_HOME && nKeyEvent == KeyEvent.ACTION_UP) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed because the context may not be an activity.
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        }
    }
}
