/*
 * Builds a session engine whose sendEvent is overridden to decode each outgoing event into a
 * command and queue it, so tests can read exactly what the app sent. In the other direction it
 * builds agent commands and dispatches their bytes through a callback registry, as if the engine
 * had received them. The sender is started in the constructor and must be stopped with stop after
 * each test.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jallanor.anysupport.Native.NativeAnySupport;

/**
 * For the chat and transfer tests: a NativeSender over a session engine whose sends are kept
 * (decoded) instead of going to the relay, and the agent's side of a message.
 */
public class ChatTestSupport {
    /**
     * It is written by whichever thread calls sendEvent and read by the test with timed polls,
     * which is why it is a thread-safe blocking queue.
     */
    public final LinkedBlockingQueue<NativeCommand> sent = new LinkedBlockingQueue<>();
    public final NativeSender sender;
    public final CallbackRegistry registry = new CallbackRegistry();

    public ChatTestSupport(Context context) {
        NativeAnySupport engine = new NativeAnySupport(context) {
            @Override
            public void sendEvent(SupportEvent e) {
                sent.add(NativeCommand.fromBytes(e.getData()));
            }
        };
        sender = new NativeSender(engine);
        sender.start();
    }

    /** The next message the app sent with this code (others are skipped), or null after 5 s. */
    public NativeCommand next(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        NativeCommand c;
        do {
            // Each poll waits only for what is left of the 5 s. The 1 ms floor keeps the wait
            // positive once time is up, so the loop ends at the first empty poll.
            c = sent.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (c != null && c.getCommand() != code);
        return c;
    }

    /** Whatever the app sends within 300 ms, or null. */
    public NativeCommand any() throws InterruptedException {
        return sent.poll(300, TimeUnit.MILLISECONDS);
    }

    /** The agent's message as the engine hands it up: keys and values alternate. */
    public void agentSends(int code, int agentId, Object... fields) {
        NativeCommand c = new NativeCommand(code);
        c.setAgentId(agentId);
        // Fields come in key/value pairs: an Integer value is stored with putInt and any other
        // value is cast to String. For example, agentSends(code, 2, KEY_TEXT, "hi") stores one
        // string field. An odd count fails on the last key.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof Integer) {
                c.putInt((Integer) fields[i], (Integer) fields[i + 1]);
            } else {
                c.putString((Integer) fields[i], (String) fields[i + 1]);
            }
        }
        // The serialised bytes go to the registry, which hands the command to whichever listener
        // the test registered.
        registry.dispatch(c.toBytes());
    }

    public void stop() {
        sender.stop();
    }
}
