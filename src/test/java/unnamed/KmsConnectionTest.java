/*
 * Runs the connection client against a local test key server that listens on a free port. It
 * checks the handshake with an accepted code and with a refused code, and what the accepted
 * handshake writes into the shared settings. It also checks how the server's keep-alives turn into
 * listener events, and that a background connect reports its status, or stays silent after a stop
 * request. The listener only appends event names to a synchronized list, because callbacks arrive
 * on the connection's threads while the test polls that list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.ServerSocket;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import net.jallanor.anysupport.network.kms.JniRSA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KmsServer;

@RunWith(RobolectricTestRunner.class)
public class KmsConnectionTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private KmsServer kms;
    private KmsConnection conn;
    private SupportConfig settings;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A relay port above 32767 checks that the port at 38 is read unsigned.
        kms = new KmsServer(0, 123456).setAgent("Kim Agent", "010-1234-5678").setServerNum(42)
                .setRelay("127.0.0.1", 45678).start();
        context = RuntimeEnvironment.getApplication();
        settings = SupportConfig.getInstance();
        // The client takes its server address from the shared settings, so these fields are set
        // before any connect.
        settings.serverIp = "127.0.0.1";
        settings.serverPort = kms.getPort();
        conn = new KmsConnection(context);
        conn.setListener(new ConnectionListener() {
            @Override
            public void onSessionStatus(int status) {
                events.add("status " + status);
            }

            @Override
            public void onMainServerDisconnected() {
                events.add("lost");
            }

            @Override
            public void onCTOSReady() {
                events.add("notice");
            }

            @Override
            public void onInviteDefault() {
                events.add("stream");
            }
        });
    }

    @After
    public void tearDown() {
        conn.disconnect();
        kms.stop();
    }

    /**
     * Polls every 50 ms for up to 100 rounds, about 5 s, and reports whether the event arrived.
     */
    private boolean awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
        return events.contains(event);
    }

    @Test
    public void validCodeCompletesHandshakeAndKeepAlivesAreAnswered() throws Exception {
        // 0 is the successful result; after it, the agent details, server number and relay address
        // from the reply are in the settings, and the agent name is also stored as a preference.
        assertEquals(0, conn.handshake(123456, false));
        assertTrue(conn.isConnected());
        assertEquals("Kim Agent", settings.agentName);
        assertEquals("010-1234-5678", settings.agentPhone);
        assertEquals("Kim Agent", settings.getStringPrefOrEmpty(context, "AGENT_NAME"));
        assertEquals(42, settings.serverNum);
        assertEquals("127.0.0.1", settings.ap2pServerIp);
        assertEquals(45678, settings.ap2pServerPort);
        JniRSA rsa = new JniRSA();
        rsa.generateKeyPair();
        // Decodes the base64 public key as X.509 with the standard RSA KeyFactory, so its modulus
        // length can be checked.
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(rsa.getPublicKey())));
        assertEquals("the session key pair's size", 2048, key.getModulus().bitLength());

        // The server must see exactly one answer to keep-alive 430, and the listener must get the
        // stream event; keep-alive 472 must raise the notice event.
        kms.sendKeepAlive(430);
        assertEquals(1, kms.await("keepalives", 0, 5000));
        assertTrue(awaitEvent("stream"));
        kms.sendKeepAlive(472);
        assertTrue(awaitEvent("notice"));

        // A client-side disconnect must reach the server once and also be reported to the listener
        // as a loss.
        conn.disconnect();
        assertEquals(1, kms.await("disconnects", 0, 5000));
        assertTrue(awaitEvent("lost"));
    }

    @Test
    public void refusedCodeIsThePermissionError() {
        // A refused code gives result 4. The server then counts no completed handshake, and the
        // client no longer holds a socket.
        assertEquals(4, conn.handshake(999999, false));
        assertEquals(0, kms.getHandshakes());
        assertNull("the refused attempt's socket is closed", conn.socket);
    }

    @Test
    public void noServerReportsConnectionFailure() throws Exception {
        // Binding port 0 and closing the socket at once yields a port number with nothing
        // listening on it, so the connect fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            settings.serverPort = closed.getLocalPort();
        }
        conn.startConnect(123456, false);
        // The connect runs on connectThread, and joining it with a 10 s cap makes the event list
        // final before the check; failure must produce status 1 and nothing else.
        conn.connectThread.join(10000);
        assertEquals(Collections.singletonList("status 1"), events);
    }

    @Test
    public void requestStopSuppressesTheResult() throws Exception {
        conn.startConnect(123456, false);
        // Stopping right after the start still lets the handshake reach the server, but the
        // listener must hear nothing.
        conn.requestStop();
        conn.connectThread.join(10000);
        assertEquals(1, kms.await("handshakes", 0, 5000));
        assertTrue(events.isEmpty());

        conn.disconnect();
        // Clearing the events and connecting again shows the stop applied only to the earlier
        // attempt, because the new attempt reports status 0.
        events.clear();
        conn.startConnect(123456, false);
        conn.connectThread.join(10000);
        assertEquals("a later attempt reports again", Collections.singletonList("status 0"), events);
    }
}
