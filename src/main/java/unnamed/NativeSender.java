/*
 * Turns typed session values into NativeCommands, serializes each to JSON bytes with its agent id
 * as a SupportEvent, and puts it on a queue. One daemon worker takes events in order and passes
 * each to the native service's sendEvent, so callers never wait on the engine. start and stop are
 * synchronized and control the running flag. stop clears the queue and interrupts the worker, so
 * anything queued but not yet written is lost.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.util.concurrent.LinkedBlockingQueue;

import net.jallanor.anysupport.Native.NativeAnySupport;

/**
 * Sends the app's session messages to the agent through the session engine. Messages are queued
 * and written by one sender thread between start() and stop(); messages sent while it is stopped
 * are dropped.
 */
public class NativeSender {
    // Session codes sent by the app (1-99 range, agent side). Field keys are per message.
    public static final int CMD_SCREEN_INFO = 50;       // 1 width, 2 height, 3 dpi, 4 rotation, 5 refresh (0/1)
    public static final int CMD_ROTATION_TYPE = 51;     // 1 rotation type (1-4, -1 unknown)
    public static final int CMD_INPUT_BLOCK = 52;       // 1 block (0/1)
    public static final int CMD_REMOTE_CONTROL = 53;    // 1 paused (0/1)
    public static final int CMD_BLACK_SCREEN = 54;      // 1 screen off (1) / on (0)
    public static final int CMD_PACKAGE_REMOVED = 55;   // 1 package name
    public static final int CMD_DATA = 56;              // 1 data, Base64

    /**
     * Generic field keys; what each means depends on the command, as listed beside each code
     * above.
     */
    public static final int KEY_1 = 1;
    public static final int KEY_2 = 2;
    public static final int KEY_3 = 3;
    public static final int KEY_4 = 4;
    public static final int KEY_5 = 5;

    private final NativeAnySupport nativeService;
    /**
     * Unbounded, so offer always succeeds and a slow engine lets the queue grow.
     */
    private final LinkedBlockingQueue<SupportEvent> queue = new LinkedBlockingQueue<>();
    private Thread worker;
    /**
     * volatile because start and stop write it under the lock while sendCommand and the worker
     * read it without the lock.
     */
    private volatile boolean running = false;

    public NativeSender(NativeAnySupport nativeService) {
        this.nativeService = nativeService;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        // Drops anything left over before the new worker starts taking.
        queue.clear();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        SupportEvent e = queue.take();
                        // Checked again after the blocking take, so an event taken after stop is
                        // not sent.
                        if (!running) {
                            break;
                        }
                        nativeService.sendEvent(e);
                    }
                } catch (InterruptedException e) {
                    // stop() interrupts the wait
                }
            }
        }, "NativeSender");
        // Daemon so a waiting take never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        running = false;
        queue.clear();
        if (worker != null) {
            // The interrupt ends the worker's blocking take; the reference is dropped without
            // waiting for the thread to finish.
            worker.interrupt();
            worker = null;
        }
    }

    public void sendCommand(NativeCommand command) {
        // Messages sent while stopped are only logged and are never queued for later.
        if (!running) {
            Logger.d("AnySupport", "[Main->Native] dropped (sender stopped) " + command);
            return;
        }
        // The agent id goes beside the bytes as well as inside the JSON, e.g. -1 when none was
        // set.
        queue.offer(new SupportEvent(command.getAgentId(), command.toBytes()));
    }

    /**
     * Single-value commands put their value under KEY_1.
     */
    private void sendValue(int cmd, int value) {
        NativeCommand c = new NativeCommand(cmd);
        c.putInt(KEY_1, value);
        sendCommand(c);
    }

    public void sendScreenInfo(Context context, int width, int height, boolean refresh) {
        NativeCommand c = new NativeCommand(CMD_SCREEN_INFO);
        c.putInt(KEY_1, width);
        c.putInt(KEY_2, height);
        // Density and rotation are read from the context at send time rather than passed by the
        // caller.
        c.putInt(KEY_3, context.getResources().getDisplayMetrics().densityDpi);
        c.putInt(KEY_4, AnySupportUtils.getRotationDegrees(context));
        c.putInt(KEY_5, refresh ? 1 : 0);
        sendCommand(c);
    }

    public void sendRotationType(byte type) {
        // The byte widens to int with its sign, so -1 for unknown arrives as -1.
        sendValue(CMD_ROTATION_TYPE, type);
    }

    public void sendInputBlock(byte block) {
        sendValue(CMD_INPUT_BLOCK, block);
    }

    public void sendRemoteControlState(boolean paused) {
        sendValue(CMD_REMOTE_CONTROL, paused ? 1 : 0);
    }

    public void sendBlackScreen(byte screenOff) {
        sendValue(CMD_BLACK_SCREEN, screenOff);
    }

    public void sendData(byte[] data) {
        NativeCommand c = new NativeCommand(CMD_DATA);
        // NO_WRAP keeps the Base64 on one line, and its characters need no JSON escaping; e.g.
        // three bytes become four characters.
        c.putString(KEY_1, Base64.encodeToString(data, Base64.NO_WRAP));
        sendCommand(c);
    }

    public void sendPackageRemoved(String packageName, Context context) {
        NativeCommand c = new NativeCommand(CMD_PACKAGE_REMOVED);
        c.putString(KEY_1, packageName);
        sendCommand(c);
    }
}
