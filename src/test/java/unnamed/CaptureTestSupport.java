/*
 * Each instance resets the SupportConfig singleton by reflection, so tests do not share config
 * state, and builds a RemoteSessionManager on the main looper. It registers a client with message
 * 1, whose reply Messenger copies every message the session broadcasts. prepare must be called
 * after construction, since the session only replies to a registered client.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A RemoteSessionManager with a registered client that records the messages it broadcasts. */
class CaptureTestSupport {
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Message> replies = new ArrayList<>();
    final SupportConfig config;
    final RemoteSessionManager session;

    CaptureTestSupport(SupportConfig.CaptureMode mode) {
        ReflectionHelpers.setStaticField(SupportConfig.class, "instance", null);
        config = SupportConfig.getInstance();
        config.captureMode = mode;
        session = new RemoteSessionManager(ctx, null, new Handler(Looper.getMainLooper()));
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original once handleMessage
                // returns.
                replies.add(Message.obtain(msg));
            }
        });
        session.dispatchMessage(register);
    }

    /** The init screen's prepare request (message 3); returns the prepared flags of the message 4 answers. */
    List<Integer> prepare() {
        // Clearing first means only this request's answers are counted.
        replies.clear();
        session.dispatchMessage(Message.obtain(null, 3));
        // The answers are posted to the main looper, so they arrive only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> prepared = new ArrayList<>();
        for (Message m : replies)
            if (m.what == 4)
                prepared.add(m.arg1);
        return prepared;
    }
}
