/*
 * Each test starts on the settings screen, then types a URL into the settings field, presses the
 * check button, and asserts which dialog follows and what URL the config has saved. A reachable
 * URL is saved, and confirming the restart dialog finishes the activity. On the next launch the
 * app sends its mobile-info request to that server and points InterWorkManager at it. An
 * unreachable URL brings up the go-to-settings dialog and leaves the saved URL unchanged. If the
 * activity is destroyed while the check is running, the late answer is not saved.
 */
package net.jallanor.anysupport.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.EditText;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupport.ui.customize.MainActivity.FragmentType;
import net.jallanor.anysupportMobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Socket;

import standin.WebServer;
import unnamed.InterWorkManager;

/** The settings screen's server URL (validation, save, restart, use on the next run). */
@RunWith(RobolectricTestRunner.class)
public class ServerUrlSettingTest {
    private InitTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new InitTestSupport();
        // Stopping the server before launch makes the saved URL fail during init. Cancelling the
        // network-unavailable dialog that follows is what leads to the settings screen every test
        // starts on.
        t.web.stop(); // the saved URL points at a server that is gone: init offers the settings
        t.launch();
        t.awaitDialog(R.string.dialog_network_unavailable).cancelButton.performClick();
        assertTrue(t.awaitScreen(FragmentType.FRAGMENT_SETTING));
    }

    @After
    public void tearDown() {
        t.close();
    }

    /**
     * Works on the current activity's views. The check runs in the background (urlTask), so
     * callers wait afterwards for a dialog or for the task's status.
     */
    private void tryUrl(String url) {
        MainActivity activity = t.controller.get();
        ((EditText) activity.findViewById(R.id.screen_option_settings_urledit)).setText(url);
        activity.findViewById(R.id.screen_option_settings_urlbtn).performClick();
    }

    @Test
    public void reachableUrl_savedRestartDialogAndNextRunUsesIt() throws Exception {
        // A second server, separate from t.web, so the next launch can be shown to contact this
        // one rather than the original.
        WebServer other = new WebServer(0).start();
        try {
            tryUrl(other.getUrl());
            t.awaitDialog(R.string.restart_check).primaryButton.performClick();
            assertTrue(t.controller.get().isFinishing());
            assertEquals(other.getUrl(), t.config.getServerUrl(t.app));

            // The relaunch reads the newly saved URL. The second server must log the mobile-info
            // request, and the interwork URL must be built on the same base and marked trusted.
            t.launch();
            assertTrue(t.awaitScreen(FragmentType.FRAGMENT_INTRO));
            assertTrue(other.getRequests().toString().contains("/_system/getmobileinfo.php"));
            InterWorkManager interWork = InterWorkManager.getInstance();
            assertEquals(other.getUrl() + "/_system/getinterworkinfo.php", interWork.url);
            assertTrue(interWork.trustedServer);
        } finally {
            other.stop();
        }
    }

    @Test
    public void screenGoneBeforeTheAnswer_answerIsDropped() throws Exception {
        String before = t.config.getServerUrl(t.app);
        SettingFragment setting = t.controller.get().settingFragment;
        WebServer other = new WebServer(0).start();
        try {
            tryUrl(other.getUrl());
            // The activity is torn down while the check is still in flight. The test waits for the
            // task to finish and expects the earlier URL to remain saved.
            t.controller.pause().stop().destroy();
            assertTrue(t.await(() -> setting.urlTask.getStatus() == AsyncTask.Status.FINISHED));
            assertEquals(before, t.config.getServerUrl(t.app));
        } finally {
            other.stop();
        }
    }

    @Test
    public void unreachableUrl_goSettingDialogAndNothingSaved() throws Exception {
        String before = t.config.getServerUrl(t.app);
        // t.web was stopped in setUp, so this URL cannot be reached.
        tryUrl(t.web.getUrl() + "/x");
        assertNotNull(t.awaitDialog(R.string.gosetting_check));
        assertEquals(before, t.config.getServerUrl(t.app));
    }

    @Test
    public void defaultButton_validatesDefaultUrl() throws Exception {
        String def = t.app.getString(R.string.default_server_url);
        // The default server is probed with a one-second TCP connect, because the expected result
        // depends on the network the test runs on. Any failure counts as unreachable. This
        // includes a URL with no explicit port: getPort() then returns -1, which InetSocketAddress
        // rejects.
        boolean reachable;
        try (Socket s = new Socket()) {
            java.net.URL u = new java.net.URL(def);
            s.connect(new InetSocketAddress(u.getHost(), u.getPort()), 1000);
            reachable = true;
        } catch (Exception e) {
            reachable = false;
        }
        t.controller.get().findViewById(R.id.screen_option_settings_urlbtn_default).performClick();
        assertNotNull(t.awaitDialog(reachable ? R.string.restart_check : R.string.gosetting_check));
        // When unreachable, the URL saved before setUp, which is t.web's, stays in place.
        assertEquals(reachable ? def : t.web.getUrl(), t.config.getServerUrl(t.app));
    }
}
