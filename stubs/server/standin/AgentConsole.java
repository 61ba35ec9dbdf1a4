/*
 * Each relay frame is one type byte followed by the payload, handed to Relay.writeFrame and read
 * back with Relay.readFrame; the first frame sent is F_HELLO carrying "agent". A daemon thread
 * splits each incoming frame and parses F_MSG payloads, and F_MSG_TO payloads after their 4-byte
 * agent id, as NativeCommand JSON. It logs the frame and appends it to received under the object's
 * lock, waking waiters. await scans that list oldest first and replaces a match with null, so each
 * frame is handed out once and the others stay for later waits. writeFrame uses the same lock, so
 * sends from different threads do not interleave.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.NativeCommand;

/**
 * Stand-in for the support agent's console: joins the relay as the agent, sends the agent's side
 * of the session messages (NativeCommand JSON by code, see CallbackRegistry and the other owners'
 * CMD_ constants) and prints what the app sends. Typed or scripted lines:
 *   send CODE [KEY=VALUE ...]   values that are integers go as ints, others as strings
 *   to AGENT CODE [KEY=VALUE ...] the same with an agent id
 *   json {...}                  a raw message
 *   wait CODE [SECONDS]         waits for a message with that code from the app
 *   codes                       lists the codes the app's classes define
 *   quit
 */
public class AgentConsole {
    /** One frame received from the app side. */
    public static final class Received {
        public final int type;
        public final byte[] payload;
        public final NativeCommand command; // for message frames, else null

        Received(int type, byte[] payload, NativeCommand command) {
            this.type = type;
            this.payload = payload;
            this.command = command;
        }

        /** The u32 at the start of the payload (rotation, scale, invite frames). */
        public int intValue() {
            return ByteBuffer.wrap(payload).getInt();
        }
    }

    public static final int F_MSG = 2;
    public static final int F_MSG_TO = 3;
    public static final int F_SCREEN = 4;
    public static final int F_ROTATION = 5;
    public static final int F_SCALE = 6;
    public static final int F_INVITE = 7;
    public static final int F_DUMMY = 8;

    private final Socket socket;
    private final List<Received> received = new ArrayList<>();
    private final PrintStream log;

    /** Joins the relay on the loopback port as the agent; prints to log (null = silent). */
    public AgentConsole(int relayPort, PrintStream log) throws IOException {
        this.log = log;
        socket = new Socket(InetAddress.getLoopbackAddress(), relayPort);
        socket.setTcpNoDelay(true);
        writeFrame(Relay.F_HELLO, "agent".getBytes(StandardCharsets.UTF_8));
        Thread t = new Thread(this::readLoop, "agent-console");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // ignore
        }
    }

    private synchronized void writeFrame(int type, byte[] payload) throws IOException {
        byte[] f = new byte[payload.length + 1];
        f[0] = (byte) type;
        System.arraycopy(payload, 0, f, 1, payload.length);
        OutputStream out = socket.getOutputStream();
        Relay.writeFrame(out, f);
    }

    /** Sends a message to the app. */
    public void send(NativeCommand command) throws IOException {
        if (log != null) log.println("[agent ->] " + command);
        writeFrame(F_MSG, command.toBytes());
    }

    /** Sends a raw JSON message to the app. */
    public void send(String json) throws IOException {
        send(NativeCommand.fromBytes(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends message code with int fields 1, 2, 3... in order. */
    public void send(int code, int... values) throws IOException {
        NativeCommand c = new NativeCommand(code);
        for (int i = 0; i < values.length; i++) {
            c.putInt(i + 1, values[i]);
        }
        send(c);
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] f;
            while ((f = Relay.readFrame(in)) != null) {
                int type = f[0];
                byte[] payload = new byte[f.length - 1];
                System.arraycopy(f, 1, payload, 0, payload.length);
                NativeCommand c = null;
                if (type == F_MSG || type == F_MSG_TO) {
                    int off = type == F_MSG_TO ? 4 : 0;
                    byte[] json = new byte[payload.length - off];
                    System.arraycopy(payload, off, json, 0, json.length);
                    try {
                        c = NativeCommand.fromBytes(json);
                    } catch (RuntimeException e) {
                        if (log != null) log.println("[agent <-] bad message " + new String(json, StandardCharsets.UTF_8));
                    }
                }
                if (log != null) log.println("[agent <-] " + describe(type, payload, c));
                synchronized (this) {
                    received.add(new Received(type, payload, c));
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
        if (log != null) log.println("[agent] relay connection ended");
    }

    private static String describe(int type, byte[] payload, NativeCommand c) {
        switch (type) {
            case F_MSG: return "message " + c;
            case F_MSG_TO: return "message to agent " + ByteBuffer.wrap(payload).getInt() + " " + c;
            case F_SCREEN: {
                ByteBuffer b = ByteBuffer.wrap(payload);
                return "screen " + b.getInt() + "x" + b.getInt() + " row width " + b.getInt() + " (" + (payload.length - 12) + " bytes)";
            }
            case F_ROTATION: return "rotation " + ByteBuffer.wrap(payload).getInt();
            case F_SCALE: return "scale percent " + ByteBuffer.wrap(payload).getInt();
            case F_INVITE: return "invite " + ByteBuffer.wrap(payload).getInt();
            case F_DUMMY: return "dummy connection " + ByteBuffer.wrap(payload).getInt();
            default: return "frame type " + type + " (" + payload.length + " bytes)";
        }
    }

    /** Waits for the next not yet awaited message with this code from the app; null on timeout. */
    public NativeCommand awaitReceived(int code, long timeoutMs) throws InterruptedException {
        Received r = await(timeoutMs, x -> x.command != null && x.command.getCommand() == code);
        return r == null ? null : r.command;
    }

    /** Waits for the next not yet awaited frame of this type (F_SCREEN, F_ROTATION...). */
    public Received awaitFrame(int type, long timeoutMs) throws InterruptedException {
        return await(timeoutMs, x -> x.type == type);
    }

    private interface Match {
        boolean test(Received r);
    }

    private synchronized Received await(long timeoutMs, Match m) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (true) {
            for (int i = 0; i < received.size(); i++) {
                Received r = received.get(i);
                if (r != null && m.test(r)) {
                    received.set(i, null); // awaited once
                    return r;
                }
            }
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Runs one typed or scripted line; returns false on quit. */
    public boolean runLine(String line) throws IOException, InterruptedException {
        String[] w = line.trim().split("\\s+");
        if (w.length == 0 || w[0].isEmpty()) return true;
        switch (w[0]) {
            case "quit":
                return false;
            case "codes":
                printCodes();
                return true;
            case "json":
                send(line.trim().substring(4).trim());
                return true;
            case "send":
            case "to": {
                int i = 1;
                int agent = -1;
                if (w[0].equals("to")) agent = Integer.parseInt(w[i++]);
                NativeCommand c = new NativeCommand(Integer.parseInt(w[i++]));
                c.setAgentId(agent);
                for (; i < w.length; i++) {
                    int eq = w[i].indexOf('=');
                    int key = Integer.parseInt(w[i].substring(0, eq));
                    String v = w[i].substring(eq + 1);
                    if (v.matches("-?\\d+")) c.putInt(key, Integer.parseInt(v));
                    else c.putString(key, v);
                }
                send(c);
                return true;
            }
            case "wait": {
                long secs = w.length > 2 ? Long.parseLong(w[2]) : 10;
                NativeCommand c = awaitReceived(Integer.parseInt(w[1]), secs * 1000);
                if (log != null) log.println(c == null ? "[agent] timed out" : "[agent] got " + c);
                return true;
            }
            default:
                if (log != null) log.println("[agent] unknown: " + line + " (send CODE [K=V...] | to AGENT CODE [K=V...] | json {...} | wait CODE [S] | codes | quit)");
                return true;
        }
    }

    /** Lists the message codes the app's classes define (public static final int CMD_... etc.). */
    private void printCodes() {
        String[] owners = {"CallbackRegistry", "NativeSender", "ChatSession", "ChatManager", "TransferManager",
                "FileTransferManager", "EventsManager", "RemoteStatusMonitor"};
        for (String owner : owners) {
            try {
                for (java.lang.reflect.Field f : Class.forName("unnamed." + owner).getFields()) {
                    int m = f.getModifiers();
                    if (f.getType() == int.class && java.lang.reflect.Modifier.isStatic(m) && java.lang.reflect.Modifier.isFinal(m)
                            && f.getName().matches("(CMD|REQ|REQUEST|REPLY)_(?!OFFSET).*|DEVICE_INFO|USAGE|PROCESS_LIST|KILL_PROCESS_RESULT")) {
                        int code = f.getInt(null);
                        if (code >= 1 && code < 500 && log != null) log.println(String.format("%5d  %s.%s", code, owner, f.getName()));
                    }
                }
            } catch (Throwable e) {
                if (log != null) log.println("[agent] codes of " + owner + " not readable here: " + e);
            }
        }
    }

    /** Reads lines (typed or a script) until quit or the end of input. */
    public void runConsole(java.io.InputStream input) throws IOException, InterruptedException {
        BufferedReader r = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            if (!runLine(line)) break;
        }
    }

    /** java standin.AgentConsole RELAY_PORT [SCRIPT_FILE] */
    public static void main(String[] args) throws Exception {
        AgentConsole c = new AgentConsole(Integer.parseInt(args[0]), System.out);
        if (args.length > 1) {
            try (java.io.FileInputStream f = new java.io.FileInputStream(args[1])) {
                c.runConsole(f);
            }
        } else {
            c.runConsole(System.in);
        }
        c.close();
    }
}
