/*
 * Runs the real session service under Robolectric against a local relay, KMS and agent console,
 * and gives tests a client's view of it. start() must come before connect(). start() opens the
 * servers on free ports, resets the SupportConfig singleton and points it at the KMS, builds the
 * service, and registers a reply messenger whose messages collect in toClient. Main-looper work
 * runs only when idle() is called, so every send and every wait loop calls it, and waits poll
 * against a 10 s limit. stop() closes the servers, destroys the service and resets the singleton
 * again.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.jallanor.anysupport.service.AnySupportMainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.AgentConsole;
import standin.KmsServer;
import standin.Relay;

/** The session service run against the KMS, relay and agent stand-ins, for the Session*Test classes. */
final class SessionHarness {
    /**
     * The same code is given to the KMS and sent in arg1 of the connect message.
     */
    static final int ACCESS_CODE = 246810;

    Relay relay;
    KmsServer kms;
    AgentConsole agent;
    ServiceController<AnySupportMainService> controller;
    AnySupportMainService service;
    RemoteSessionManager session;
    SupportConfig config;
    /**
     * Copies are kept because Android recycles a Message once handleMessage returns.
     */
    final List<Message> toClient = new CopyOnWriteArrayList<>();

    /** Starts the stand-ins and the service, and registers a client as MainActivity does. */
    SessionHarness start() throws Exception {
        // Port 0 picks a free port; the relay's real port is then given to the KMS and to the
        // agent.
        relay = new Relay(0).start();
        kms = new KmsServer(0, ACCESS_CODE).setRelay("127.0.0.1", relay.getPort()).start();
        agent = new AgentConsole(relay.getPort(), System.out);
        // Fails fast if the agent has not joined the relay within 5 s.
        if (!relay.awaitAgent(5000)) throw new AssertionError("agent did not join");
        // A fresh session state for each test (the config is a process-wide singleton).
        ReflectionHelpers.setStaticField(SupportConfig.class, "instance", null);
        config = SupportConfig.getInstance();
        config.serverIp = "127.0.0.1";
        config.serverPort = kms.getPort();
        // startCommand takes the flags and the start id.
        controller = Robolectric.buildService(AnySupportMainService.class).create().startCommand(0, 1);
        service = controller.get();
        session = service.controller;
        // MainActivity binds the service; Robolectric hands it this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AnySupportMainService.class), service.messenger.getBinder());
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                toClient.add(Message.obtain(msg));
            }
        });
        // toService idles the looper, so the registration has been handled before start() returns.
        toService(register);
        return this;
    }

    /** Dialer to session: prepares capture (3), connects with the access code (4), agent connects. */
    SessionHarness connect() throws Exception {
        toService(Message.obtain(null, 3));
        Message connect = Message.obtain(null, 4);
        connect.arg1 = ACCESS_CODE;
        toService(connect);
        // The app joining the relay shows that the handshake and connect went through; only then
        // does the agent report its connection.
        waitUntil(() -> relay.isAppJoined());
        agent.send(CallbackRegistry.CMD_CONNECTED, 0);
        // The first screen info sent to the agent marks the session as started.
        awaitAgent(NativeSender.CMD_SCREEN_INFO);
        return this;
    }

    void toService(Message m) throws Exception {
        service.messenger.send(m);
        // send only queues the message on the main looper; idling runs it, so its effect is
        // visible when toService returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10 s deadline; running past it fails the test with an AssertionError instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling on each round lets main-looper work posted by background threads run while
            // the test waits.
            idle();
            Thread.sleep(20);
        }
        // One last idle also runs work queued just as the condition became true.
        idle();
    }

    /** The next message with this code that the app sent the agent. */
    NativeCommand awaitAgent(int code) throws InterruptedException {
        // The one-element array carries the result out of the lambda. Each poll waits up to 20 ms,
        // and waitUntil repeats it for up to 10 s.
        NativeCommand[] got = new NativeCommand[1];
        waitUntil(() -> {
            try {
                got[0] = agent.awaitReceived(code, 20);
            } catch (InterruptedException e) {
                // BooleanSupplier can't throw checked exceptions, so an interrupt becomes an
                // assertion failure.
                throw new AssertionError(e);
            }
            return got[0] != null;
        });
        return got[0];
    }

    /** The next engine frame of this type (AgentConsole.F_...) that reached the agent. */
    AgentConsole.Received awaitFrame(int type) throws InterruptedException {
        AgentConsole.Received[] got = new AgentConsole.Received[1];
        waitUntil(() -> {
            try {
                got[0] = agent.awaitFrame(type, 20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return got[0] != null;
        });
        return got[0];
    }

    /**
     * Checks only what and arg1, and removes nothing, so any earlier matching message counts.
     */
    boolean clientGot(int what, int arg1) {
        for (Message m : toClient) {
            if (m.what == what && m.arg1 == arg1) return true;
        }
        return false;
    }

    /** Waits for the end screen to be opened, then lets the cleanup go on as EndFragment does. */
    Intent awaitEndScreen() throws InterruptedException {
        Intent[] end = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity consumes each intent, so other activities started in the
            // meantime are skipped over for good.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The default of -1 makes intents without the fragmentID extra never match.
            if (i != null && i.getIntExtra("fragmentID", -1)
                    == net.jallanor.anysupport.ui.customize.MainActivity.FragmentType.FRAGMENT_END.ordinal()) {
                end[0] = i;
            }
            return end[0] != null;
        });
        // EndFragment lets the waiting cleanup go on; here the test does, until the service stops.
        waitUntil(() -> {
            // notifyAll needs the monitor. It is repeated on every poll because the cleanup may
            // only start waiting after an earlier notify.
            synchronized (config.endFragmentLock) {
                config.endFragmentLock.notifyAll();
            }
            // Done once the service has stopped itself.
            return shadowOf(service).isStoppedBySelf();
        });
        assertNotNull(end[0]);
        return end[0];
    }

    void stop() throws Exception {
        // Null checks because stop runs from @After even when start or connect failed partway.
        if (session != null && session.nativeService != null) {
            session.nativeService.stopAnySupport();
            session.nativeService.stopNativeThread();
            session.stopSessionRestoreThread();
        }
        if (agent != null) agent.close();
        if (kms != null) kms.stop();
        if (relay != null) relay.stop();
        if (session != null && session.settings != null) {
            session.settings.sessionRunning.set(false);
        }
        if (controller != null) {
            controller.destroy();
        }
        idle();
        // Clearing the singleton makes the next getInstance build a new config.
        ReflectionHelpers.setStaticField(SupportConfig.class, "instance", null);
    }
}
