package net.jallanor.anysupport.ui;

import static net.jallanor.anysupport.ui.DialerKeypadTest.type;
import static net.jallanor.anysupport.ui.UiTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupport.ui.fragment.DialerFragment;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import standin.AgentConsole;
import standin.KmsServer;
import standin.Relay;
import unnamed.CallbackRegistry;
import unnamed.RemoteSessionManager;
import unnamed.SupportConfig;

/** The dialer's connect jobs, run by MainActivity with the real service against the KMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerConnectTest {
    private Relay relay;
    private KmsServer kms;
    private ServiceController<AnySupportMainService> controller;
    private MainActivity a;

    /** Fresh settings aimed at the port, the real service bound, capture prepared, dialer shown. */
    private DialerFragment openDialer(int kmsPort) {
        ReflectionHelpers.setStaticField(SupportConfig.class, "instance", null);
        SupportConfig cfg = SupportConfig.getInstance();
        cfg.serverIpOverride = "127.0.0.1";
        cfg.serverPortOverride = kmsPort;
        controller = Robolectric.buildService(AnySupportMainService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AnySupportMainService.class), controller.get().messenger.getBinder());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        a.SendMessageToService(Message.obtain(null, 3)); // what the init screen asks before the dialer
        a.navigateTo(FragmentType.FRAGMENT_DIALER);
        idle();
        return a.dialerFragment;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            RemoteSessionManager s = controller.get().controller;
            s.nativeService.stopAnySupport();
            s.nativeService.stopNativeThread();
            s.stopSessionRestoreThread();
            s.settings.sessionRunning.set(false);
        }
        if (kms != null) kms.stop();
        if (relay != null) relay.stop();
        if (controller != null) controller.destroy();
        idle();
        ReflectionHelpers.setStaticField(SupportConfig.class, "instance", null);
    }

    /** Runs what is due on the main looper without moving the clock (the connected notice's timer). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    private String dialMessage(DialerFragment d, String code) throws InterruptedException {
        type(d, code);
        click(d, R.id.button_number_ok);
        waitUntil(() -> d.customDialog != null && d.customDialog.getDialog() != null);
        assertFalse("connecting dialog closed", d.progressDialog.isAdded());
        TextView msg = d.customDialog.requireDialog().findViewById(R.id.dialog_single_button_message);
        return msg.getText().toString();
    }

    @Test
    public void validCodeConnectsAndStoresTheAgentSent() throws Exception {
        relay = new Relay(0).start();
        kms = new KmsServer(0, 135790).setAgent("Dial Tester", "010-2468-1357")
                .setRelay("127.0.0.1", relay.getPort()).start();
        DialerFragment d = openDialer(kms.getPort());
        type(d, "135790");
        click(d, R.id.button_number_ok);
        assertTrue("connecting dialog", d.progressDialog.requireDialog().isShowing());

        waitUntil(() -> a.currentFragmentId == FragmentType.FRAGMENT_CONNECTED);
        idle();
        assertEquals(1, kms.getHandshakes());
        assertTrue("connected notice", a.connectedFragment.connectedDialog.requireDialog().isShowing());
        SupportConfig cfg = SupportConfig.getInstance();
        assertEquals("Dial Tester", cfg.agentName);
        assertEquals("010-2468-1357", cfg.agentPhone);
        waitUntil(relay::isAppJoined); // the session goes on to the relay the stand-in named
    }

    /** Whether a thread is waiting with a time-out inside this method. */
    static boolean waitingIn(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getMethodName().equals(method)) return t.getKey().getState() == Thread.State.TIMED_WAITING;
            }
        }
        return false;
    }

    @Test
    public void agentsEndOpensTheEndScreenWhoseNotifyLetsTheServiceStop() throws Exception {
        relay = new Relay(0).start();
        kms = new KmsServer(0, 135790).setRelay("127.0.0.1", relay.getPort()).start();
        AgentConsole agent = new AgentConsole(relay.getPort(), System.out);
        try {
            assertTrue(relay.awaitAgent(5000));
            DialerFragment d = openDialer(kms.getPort());
            type(d, "135790");
            click(d, R.id.button_number_ok);
            waitUntil(relay::isAppJoined);
            agent.send(CallbackRegistry.CMD_CONNECTED, 0);
            waitUntil(() -> SupportConfig.getInstance().sessionRunning.get());
            agent.send(CallbackRegistry.CMD_DISCONNECTED);

            Intent[] end = new Intent[1];
            waitUntil(() -> {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null && i.getIntExtra("fragmentID", -1) == FragmentType.FRAGMENT_END.ordinal()) end[0] = i;
                return end[0] != null;
            });
            // the cleanup waits for the end screen off the main thread, which goes on idling here
            waitUntil(() -> waitingIn("showEndFragment"));
            ShadowService service = shadowOf(controller.get());
            assertFalse("stopped before the end screen", service.isStoppedBySelf());
            Robolectric.buildActivity(MainActivity.class, end[0]).setup();
            waitUntil(service::isStoppedBySelf);
        } finally {
            agent.close();
        }
    }

    @Test
    public void refusedCodeShowsThePermissionFailure() throws Exception {
        kms = new KmsServer(0, 135790).start(); // refuses other codes with 865
        DialerFragment d = openDialer(kms.getPort());
        assertEquals(a.getString(R.string.dialog_msg_authentication_permission_fail), dialMessage(d, "999999"));
        assertEquals("code cleared", "", d.numberInput.getText().toString());
        assertEquals(0, kms.getHandshakes());
    }

    @Test
    public void noServerShowsTheConnectionFailure() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        DialerFragment d = openDialer(port);
        assertEquals(a.getString(R.string.dialog_msg_connection_fail), dialMessage(d, "135790"));
    }

    @Test
    public void cancelStopsTheAttemptAndClearsTheCode() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            DialerFragment d = openDialer(silent.getLocalPort());
            type(d, "135790");
            click(d, R.id.button_number_ok);
            try (Socket app = silent.accept()) { // the attempt now waits for the server's key
                d.progressDialog.requireDialog().findViewById(R.id.button_alert_cancel).performClick();
                idle();
                assertEquals("", d.numberInput.getText().toString());
                RemoteSessionManager s = controller.get().controller;
                assertTrue(s.proxy.stopRequested.get());
                app.setSoTimeout(10000);
                InputStream in = app.getInputStream();
                while (in.read(new byte[512]) != -1) {
                    // the app's public key, then the end: the app closed its socket
                }
                s.proxy.connectThread.join(10000);
                assertFalse(s.proxy.connectThread.isAlive());
            }
            idle();
            assertNull("no result dialog after cancel", d.customDialog);
            assertEquals(FragmentType.FRAGMENT_DIALER, a.currentFragmentId);
        }
    }
}
