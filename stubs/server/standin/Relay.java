package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the support server's session relay: the app's session engine (stubs/native/
 * anysupport.c) and the agent's console each join it over TCP, and it passes every frame from one
 * side to the other. Frames: u32 length (big-endian, type byte + payload) | u8 type | payload; the
 * first frame of a connection is HELLO (type 1) with "app" or "agent". One app and one agent at a
 * time; a later join of the same side replaces the earlier one. Frames for a side that is not
 * joined are dropped.
 */
public class Relay {
    public static final int F_HELLO = 1;
    public static final int MAX_FRAME = 64 * 1024 * 1024;

    private final ServerSocket server;
    private volatile boolean stopped = false;
    private Socket app;
    private Socket agent;

    /** Listens on the loopback port (0 = any free port). */
    public Relay(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Relay start() {
        Thread t = new Thread(this::acceptLoop, "relay-accept");
        t.setDaemon(true);
        t.start();
        System.out.println("[relay] listening on 127.0.0.1:" + getPort());
        return this;
    }

    public void stop() {
        stopped = true;
        closeQuietly(server);
        synchronized (this) {
            closeQuietly(app);
            closeQuietly(agent);
            app = null;
            agent = null;
            notifyAll();
        }
    }

    /** Drops the app's connection, as a network loss would. */
    public synchronized void dropApp() {
        closeQuietly(app);
        app = null;
    }

    public synchronized boolean isAppJoined() {
        return app != null;
    }

    /** Waits until an agent is joined; returns whether one is. */
    public synchronized boolean awaitAgent(long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (agent == null) {
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) break;
            wait(left);
        }
        return agent != null;
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Thread t = new Thread(() -> serve(s), "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) System.out.println("[relay] accept error " + e);
            }
        }
    }

    private void serve(Socket s) {
        boolean isApp;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] hello = readFrame(in);
            if (hello == null || hello[0] != F_HELLO) {
                closeQuietly(s);
                return;
            }
            String role = new String(hello, 1, hello.length - 1, StandardCharsets.UTF_8);
            isApp = role.equals("app");
            synchronized (this) {
                if (isApp) {
                    closeQuietly(app);
                    app = s;
                } else {
                    closeQuietly(agent);
                    agent = s;
                }
                notifyAll();
            }
            System.out.println("[relay] " + role + " joined");
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                Socket to;
                synchronized (this) {
                    to = isApp ? agent : app;
                }
                if (to == null) continue;
                try {
                    synchronized (to) {
                        writeFrame(to.getOutputStream(), frame);
                    }
                } catch (IOException e) {
                    // the other side went away; its own reader cleans up
                }
            }
        } catch (IOException e) {
            // connection ended
        }
        synchronized (this) {
            if (app == s) app = null;
            if (agent == s) agent = null;
        }
        closeQuietly(s);
    }

    /** Reads one frame (type byte + payload); null at the end of the stream. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int len;
        try {
            len = in.readInt();
        } catch (java.io.EOFException e) {
            return null;
        }
        if (len < 1 || len > MAX_FRAME) throw new IOException("bad frame length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** Writes one frame (type byte + payload). */
    public static void writeFrame(OutputStream out, byte[] frame) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(frame.length);
        d.write(frame);
        d.flush();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
