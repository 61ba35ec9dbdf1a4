package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the support server (KMS): the server side of KmsConnection's handshake and
 * keep-alive on a loopback port. The app's RSA public key comes first (u16 length + Base64 DER);
 * the server answers with a fresh AES-128 key under it (RSA-OAEP with SHA-1, u16 length + Base64),
 * and every packet after that is a record: u32 length | 12-byte nonce | AES-GCM(packet).
 * Numbers in packets are big-endian.
 *
 * Handshake: 860/867 -> 861; 862 + access code -> 863 (accepted) or the refusal code (865 unless
 * set); 824 (IP, device) -> 832 (agent name and phone), 835 (server number, one NAT address),
 * 841 (that address); 842 -> 851; 421 -> 430 (keep connection); 432 -> 443 with the relay's
 * address at 22 and port at 38. Afterwards 430/470 rounds (sendKeepAlive, or every
 * keepAliveMillis) are answered by the app's 432 and get the 443 again; 472 is a plain notice;
 * 802 from the app closes the connection.
 */
public class KmsServer {
    private static final int NONCE_SIZE = 12;

    private final ServerSocket server;
    private final Set<Integer> accessCodes = new HashSet<>();
    private final List<Conn> conns = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean stopped = false;

    private volatile String agentName = "Stand-in Agent";
    private volatile String agentPhone = "010-0000-0000";
    private volatile int serverNum = 7;
    private volatile String relayHost = "127.0.0.1";
    private volatile int relayPort = 0;
    private volatile short refusalCode = 865;
    private volatile long keepAliveMillis = 0;

    private int handshakes = 0;
    private int keepAliveAnswers = 0;
    private int disconnects = 0;

    /** Listens on the loopback port (0 = any free port) and accepts the given access codes. */
    public KmsServer(int port, int... codes) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (int code : codes) {
            accessCodes.add(code);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public KmsServer setAgent(String name, String phone) {
        agentName = name;
        agentPhone = phone;
        return this;
    }

    public KmsServer setServerNum(int num) {
        serverNum = num;
        return this;
    }

    /** The relay address the app is told to join (the session's relay). */
    public KmsServer setRelay(String host, int port) {
        relayHost = host;
        relayPort = port;
        return this;
    }

    /** The answer to a code that is not accepted: 865 (permission) or any other. */
    public KmsServer setRefusalCode(int code) {
        refusalCode = (short) code;
        return this;
    }

    /** 0 = keep-alive rounds only through sendKeepAlive. */
    public KmsServer setKeepAliveMillis(long millis) {
        keepAliveMillis = millis;
        return this;
    }

    public KmsServer start() {
        Thread t = new Thread(this::acceptLoop, "kms-accept");
        t.setDaemon(true);
        t.start();
        System.out.println("[kms] listening on 127.0.0.1:" + getPort() + " codes " + accessCodes);
        return this;
    }

    public void stop() {
        stopped = true;
        closeQuietly(server);
        synchronized (this) {
            for (Conn c : conns) {
                closeQuietly(c.socket);
            }
            conns.clear();
            notifyAll();
        }
    }

    /** Sends one keep-alive packet (430, 470 or 472) to every app that completed the handshake. */
    public void sendKeepAlive(int code) {
        List<Conn> ready;
        synchronized (this) {
            ready = new ArrayList<>(conns);
        }
        for (Conn c : ready) {
            if (c.ready) {
                try {
                    c.send(packet(c.large ? 214 : 72, code));
                } catch (IOException e) {
                    closeQuietly(c.socket);
                }
            }
        }
    }

    public synchronized int getHandshakes() {
        return handshakes;
    }

    /** Waits until counter (handshakes, keep-alive answers or disconnects) passes seen. */
    public synchronized int await(String counter, int seen, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (count(counter) <= seen) {
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) break;
            wait(left);
        }
        return count(counter);
    }

    private int count(String counter) {
        switch (counter) {
            case "handshakes": return handshakes;
            case "keepalives": return keepAliveAnswers;
            case "disconnects": return disconnects;
            default: throw new IllegalArgumentException(counter);
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Thread t = new Thread(() -> serve(new Conn(s)), "kms-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) System.out.println("[kms] accept error " + e);
            }
        }
    }

    private void serve(Conn c) {
        synchronized (this) {
            conns.add(c);
        }
        Thread ticker = null;
        try {
            if (handshake(c)) {
                if (keepAliveMillis > 0) {
                    ticker = new Thread(() -> tick(c), "kms-keepalive");
                    ticker.setDaemon(true);
                    ticker.start();
                }
                while (true) {
                    byte[] p = c.receive();
                    int code = ByteBuffer.wrap(p).getShort(0);
                    if (code == 432) {
                        synchronized (this) {
                            keepAliveAnswers++;
                            notifyAll();
                        }
                        c.send(streamInfo(c.large));
                    } else if (code == 802) {
                        System.out.println("[kms] app disconnected (802)");
                        synchronized (this) {
                            disconnects++;
                            notifyAll();
                        }
                        break;
                    }
                }
            }
        } catch (java.io.EOFException e) {
            System.out.println("[kms] app closed the connection");
        } catch (IOException | RuntimeException e) {
            System.out.println("[kms] connection ended: " + e);
        }
        if (ticker != null) ticker.interrupt();
        closeQuietly(c.socket);
        synchronized (this) {
            conns.remove(c);
        }
    }

    private void tick(Conn c) {
        try {
            while (!c.socket.isClosed()) {
                Thread.sleep(keepAliveMillis);
                c.send(packet(c.large ? 214 : 72, 430));
            }
        } catch (InterruptedException | IOException e) {
            // connection gone
        }
    }

    private boolean handshake(Conn c) throws IOException {
        c.exchangeKey();

        short request = ByteBuffer.wrap(c.receive()).getShort(0);
        if (request != 860 && request != 867) {
            System.out.println("[kms] unexpected request " + request);
            return false;
        }
        c.send(packet(2, 861));

        ByteBuffer auth = ByteBuffer.wrap(c.receive());
        int code = auth.getInt(2);
        if (auth.getShort(0) != 862 || !isAccepted(code)) {
            System.out.println("[kms] access code " + code + " refused (" + refusalCode + ")");
            c.send(packet(2, refusalCode));
            return false;
        }
        c.send(packet(2, 863));

        byte[] hello = c.receive();
        c.large = hello.length == 68;
        int nameLen = c.large ? 32 : 20;
        String ip = text(hello, 2, 16);
        String device = text(hello, 18, nameLen);
        System.out.println("[kms] code " + code + " accepted: ip " + ip + " device " + device);

        byte[] info;
        if (c.large) {
            info = packet(214, 832);
            int space = agentName.indexOf(' ');
            put(info, 130, 32, space < 0 ? agentName : agentName.substring(0, space));
            put(info, 162, 32, space < 0 ? "" : agentName.substring(space + 1));
            put(info, 194, 20, agentPhone);
        } else {
            info = packet(147, 832);
            put(info, 32, 30, agentName);
            put(info, 62, 15, agentPhone);
        }
        c.send(info);

        byte[] server = packet(52, 835);
        ByteBuffer.wrap(server).putInt(2, serverNum).putInt(6, 1);
        c.send(server);
        byte[] nat = packet(c.large ? 214 : 72, 841);
        put(nat, 22, 16, relayHost);
        c.send(nat);

        if (code(c.receive()) != 842) return false;
        c.send(packet(52, 851));

        byte[] session = c.receive();
        if (code(session) != 421 || ByteBuffer.wrap(session).getInt(2) != serverNum) return false;
        c.send(packet(c.large ? 214 : 72, 430));

        if (code(c.receive()) != 432) return false;
        c.send(streamInfo(c.large));

        c.ready = true;
        synchronized (this) {
            handshakes++;
            notifyAll();
        }
        System.out.println("[kms] handshake done: relay " + relayHost + ":" + relayPort);
        return true;
    }

    private synchronized boolean isAccepted(int code) {
        return accessCodes.contains(code);
    }

    private byte[] streamInfo(boolean large) {
        byte[] p = packet(large ? 214 : 72, 443);
        put(p, 22, 16, relayHost);
        ByteBuffer.wrap(p).putShort(38, (short) relayPort);
        return p;
    }

    private static short code(byte[] p) {
        return ByteBuffer.wrap(p).getShort(0);
    }

    private static byte[] packet(int size, int code) {
        byte[] p = new byte[size];
        ByteBuffer.wrap(p).putShort(0, (short) code);
        return p;
    }

    /** UTF-8 text into a NUL-padded field, cut at a character boundary. */
    private static void put(byte[] p, int offset, int size, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, size);
        while (n < b.length && n > 0 && (b[n] & 0xc0) == 0x80) n--;
        System.arraycopy(b, 0, p, offset, n);
    }

    private static String text(byte[] p, int offset, int size) {
        int end = offset;
        while (end < offset + size && end < p.length && p[end] != 0) end++;
        return new String(p, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /** One app connection: plain until exchangeKey, then AES-GCM records. */
    private final class Conn {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        SecretKeySpec key;
        volatile boolean large;
        volatile boolean ready;

        Conn(Socket socket) {
            this.socket = socket;
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        void exchangeKey() throws IOException {
            byte[] pub = new byte[in.readUnsignedShort()];
            in.readFully(pub);
            byte[] aes = new byte[16];
            random.nextBytes(aes);
            String sealed;
            try {
                PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(pub)));
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, pk);
                byte[] keyText = Base64.getEncoder().encodeToString(aes).getBytes(StandardCharsets.US_ASCII);
                sealed = Base64.getEncoder().encodeToString(rsa.doFinal(keyText));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new IOException("bad public key: " + e, e);
            }
            byte[] b = sealed.getBytes(StandardCharsets.US_ASCII);
            synchronized (out) {
                out.writeShort(b.length);
                out.write(b);
                out.flush();
            }
            key = new SecretKeySpec(aes, "AES");
        }

        void send(byte[] packet) throws IOException {
            byte[] nonce = new byte[NONCE_SIZE];
            random.nextBytes(nonce);
            byte[] sealed = gcm(Cipher.ENCRYPT_MODE, nonce, packet);
            synchronized (out) {
                out.writeInt(NONCE_SIZE + sealed.length);
                out.write(nonce);
                out.write(sealed);
                out.flush();
            }
        }

        /** The next packet; EOFException at the end of the stream. */
        byte[] receive() throws IOException {
            int len = in.readInt();
            if (len <= NONCE_SIZE || len > 65536) throw new IOException("bad record length " + len);
            byte[] nonce = new byte[NONCE_SIZE];
            in.readFully(nonce);
            byte[] sealed = new byte[len - NONCE_SIZE];
            in.readFully(sealed);
            return gcm(Cipher.DECRYPT_MODE, nonce, sealed);
        }

        private byte[] gcm(int mode, byte[] nonce, byte[] data) throws IOException {
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(mode, key, new GCMParameterSpec(128, nonce));
                return c.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IOException("AES: " + e, e);
            }
        }
    }

    /**
     * Runs alone: KmsServer [port] [code,code,...] [relayHost:relayPort] [agentName] [agentPhone]
     * [keepAliveMillis]. Port 0 picks a free one; it is printed.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        List<Integer> codes = new ArrayList<>();
        if (args.length > 1) {
            for (String s : args[1].split(",")) codes.add(Integer.parseInt(s.trim()));
        }
        int[] c = new int[codes.size()];
        for (int i = 0; i < c.length; i++) c[i] = codes.get(i);
        KmsServer kms = new KmsServer(port, c);
        if (args.length > 2) {
            int colon = args[2].lastIndexOf(':');
            kms.setRelay(args[2].substring(0, colon), Integer.parseInt(args[2].substring(colon + 1)));
        }
        if (args.length > 4) kms.setAgent(args[3], args[4]);
        if (args.length > 5) kms.setKeepAliveMillis(Long.parseLong(args[5]));
        kms.start();
        Thread.currentThread().join();
    }
}
