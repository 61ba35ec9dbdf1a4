/*
 * Wraps one blocking TCP connection in buffered data streams and frames traffic in two phases:
 * plain fixed-length reads and writes, then AES-GCM records once cryptInit installs a key. Both
 * ends must switch at the same point, since send and receive pick the framing only by whether
 * aesKey is set. send is synchronized so concurrent senders cannot interleave records; receive is
 * not.
 */
package unnamed;

import net.jallanor.anysupport.network.kms.JniRSA;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * TCP socket to the KMS. Numbers go in network byte order, as PacketCodec writes them.
 * Until cryptInit runs, each send writes the packet's bytes as they are and receive reads
 * buf.length bytes. cryptInit(BLASTSOCK_CRYPT_RECVAESKEY) sends the app's RSA public key
 * (a 2-byte length and the key string from JniRSA), receives the AES key encrypted under it
 * (a 2-byte length and the encrypted string) and decrypts it with the private key. From then on
 * every packet is one record: a 4-byte length, a 12-byte nonce, and the packet under AES-GCM.
 */
public class KmsSocket {

    /**
     * Standard GCM nonce length; a fresh random nonce goes in front of every record.
     */
    private static final int NONCE_SIZE = 12;
    /**
     * Full 16-byte authentication tag, so each sealed packet is 16 bytes longer than its
     * plaintext.
     */
    private static final int TAG_BITS = 128;
    /**
     * Upper bound on a received record's length field, nonce included, checked before anything is
     * allocated.
     */
    private static final int MAX_RECORD = 65536;

    public enum CryptMode {
        BLASTSOCK_CRYPT_RECVAESKEY
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final SecureRandom random = new SecureRandom();
    /**
     * Null until cryptInit succeeds; whether it is set decides the framing of send and receive.
     */
    private SecretKeySpec aesKey;

    public KmsSocket(String host, int port) throws IOException {
        socket = new Socket(host, port);
        // Disables Nagle so small handshake and control packets go out at once.
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public String getLocalIp() {
        return socket.getLocalAddress().getHostAddress();
    }

    public void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    /**
     * Returns 0 once the AES key is in force; a failed exchange throws.
     */
    public int cryptInit(CryptMode mode) throws IOException {
        JniRSA rsa;
        try {
            rsa = new JniRSA();
            rsa.generateKeyPair();
        } catch (LinkageError e) {
            throw new IOException("crypt library: " + e, e);
        }
        if (rsa.getPublicKey().isEmpty()) {
            throw new IOException("RSA key pair not generated");
        }
        // writeText writes to the stream directly, not through send, so the key exchange always
        // travels unframed.
        writeText(rsa.getPublicKey());

        String encryptedKey = readText();
        // The reply is the AES key encrypted under the public key just sent; the matching private
        // key decrypts it to Base64 text of the raw key.
        String keyText = rsa.RSADecrypt(encryptedKey, rsa.getPrivateKey());
        if (keyText == null) {
            throw new IOException("AES key not decrypted");
        }
        byte[] key;
        try {
            key = Base64.getDecoder().decode(keyText);
        } catch (IllegalArgumentException e) {
            throw new IOException("AES key malformed", e);
        }
        // Only 16, 24 or 32-byte keys are accepted, e.g. 32 bytes selects AES-256.
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IOException("AES key of " + key.length + " bytes");
        }
        // Set last, so any failure above leaves the socket in plain mode.
        aesKey = new SecretKeySpec(key, "AES");
        return 0;
    }

    /**
     * The two bytes go through send, so after cryptInit even one short becomes a full encrypted
     * record.
     */
    public void sendShort(short value) throws IOException {
        byte[] buf = new byte[2];
        PacketCodec.putShort(buf, 0, value);
        send(buf);
    }

    public short readShort() throws IOException {
        // Reads the first two bytes of whatever array receive returns, which under AES may be a
        // new one.
        byte[] buf = receive(new byte[2]);
        return PacketCodec.getShort(buf, 0);
    }

    /**
     * Synchronized so records from two threads cannot interleave on the stream.
     */
    public synchronized void send(byte[] buf) throws IOException {
        if (aesKey == null) {
            out.write(buf);
        } else {
            // A new random nonce per record, because GCM must never reuse a nonce under the same
            // key.
            byte[] nonce = new byte[NONCE_SIZE];
            random.nextBytes(nonce);
            byte[] sealed = crypt(Cipher.ENCRYPT_MODE, nonce, buf);
            // The length counts the nonce and the ciphertext with its tag: a 10-byte packet gives
            // 12 + 10 + 16 = 38.
            out.writeInt(NONCE_SIZE + sealed.length);
            out.write(nonce);
            out.write(sealed);
        }
        // The stream is buffered, so every packet is flushed or it could wait in the buffer.
        out.flush();
    }

    /**
     * Reads the next packet into buf and returns buf. Under AES a packet of another length than
     * buf comes back as its own array.
     */
    public byte[] receive(byte[] buf) throws IOException {
        if (aesKey == null) {
            in.readFully(buf);
            return buf;
        }
        int length = in.readInt();
        // A record needs at least one byte after the nonce and at most MAX_RECORD in all; an
        // altered or cut body fails tag checking in crypt and surfaces as IOException.
        if (length <= NONCE_SIZE || length > MAX_RECORD) {
            throw new IOException("bad record length " + length);
        }
        byte[] nonce = new byte[NONCE_SIZE];
        in.readFully(nonce);
        byte[] sealed = new byte[length - NONCE_SIZE];
        in.readFully(sealed);
        byte[] packet = crypt(Cipher.DECRYPT_MODE, nonce, sealed);
        // Callers must use the returned array, since on a length mismatch buf is left untouched.
        if (packet.length != buf.length) {
            return packet;
        }
        System.arraycopy(packet, 0, buf, 0, packet.length);
        return buf;
    }

    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            Logger.d("AnySupport", "[KMS] close <error : " + e + ">");
        }
    }

    private byte[] crypt(int cipherMode, byte[] nonce, byte[] data) throws IOException {
        try {
            // A new Cipher per call, so send and receive never share cipher state.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(cipherMode, aesKey, new GCMParameterSpec(TAG_BITS, nonce));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("AES: " + e, e);
        }
    }

    /**
     * Used only by cryptInit; writes a 2-byte length and the ASCII bytes whatever aesKey holds.
     */
    private void writeText(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.writeShort(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private String readText() throws IOException {
        // readUnsignedShort gives 0-65535, so this buffer never exceeds 64 KiB.
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
