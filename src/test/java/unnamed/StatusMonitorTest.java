/*
 * Gives the service a known battery level and a process list holding only the test process, then
 * tests the agent's status requests: device info, periodic usage, the process list, and killing a
 * process. Answers come back as NativeCommands, with their JSON in the KEY_JSON field. The kill
 * tests read Robolectric's ActivityManager shadow to see which package was asked to be killed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** The agent's device status requests during a session, sent and answered through the agent console. */
@RunWith(RobolectricTestRunner.class)
public class StatusMonitorTest {

    private SessionHarness h;
    private ShadowActivityManager activityManager;
    /**
     * The pid of the JVM running the test, so the single process entry has a real pid.
     */
    private final int selfPid = (int) ProcessHandle.current().pid();

    @Before
    public void setUp() throws Exception {
        h = new SessionHarness().start().connect();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        // Sent sticky so the level can be read whenever the service asks for it; 57 is reported as
        // "57%".
        h.service.sendStickyBroadcast(battery);
        activityManager = shadowOf((ActivityManager) h.service.getSystemService(Context.ACTIVITY_SERVICE));
        // The only running process is this app under the test's pid.
        activityManager.setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(h.service.getPackageName(), selfPid, null)));
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void deviceInfoReachesTheAgent() throws Exception {
        h.agent.send(RemoteStatusMonitor.REQUEST_DEVICE_INFO);
        JSONObject info = new JSONObject(h.awaitAgent(RemoteStatusMonitor.DEVICE_INFO).getString(RemoteStatusMonitor.KEY_JSON));
        assertEquals(Build.MODEL, info.getString("ModelNumber"));
        assertEquals("57%", info.getString("BattLevel"));
        assertTrue(info.getString("Resolution").startsWith("Width : "));
        // Screen size and memory values have fixed text prefixes.
        assertTrue(info.getString("MemUsage").startsWith("Total: "));
        assertTrue(info.has("IP") && info.has("Lang") && info.has("AppSignatureInfo"));
    }

    @Test
    public void usageIsSentWhileTheSessionRunsOnly() throws Exception {
        // Usage reports arrive without a request once the session runs.
        JSONObject usage = new JSONObject(h.awaitAgent(RemoteStatusMonitor.USAGE).getString(RemoteStatusMonitor.KEY_JSON));
        assertTrue(usage.getInt("MemoryPercentage") >= 0 && usage.getInt("MemoryPercentage") <= 100);
        assertTrue(usage.has("CPUPercentage") && usage.has("DiskPercentage"));

        h.agent.send(CallbackRegistry.CMD_DISCONNECTED);
        h.awaitEndScreen();
        // The pause lets reports already under way arrive, and the loop drains them without
        // waiting.
        Thread.sleep(300);
        while (h.agent.awaitReceived(RemoteStatusMonitor.USAGE, 0) != null) {
            // the ones sent before the end
        }
        // Nothing arrives within two report intervals, so the reports stopped with the session.
        assertNull(h.agent.awaitReceived(RemoteStatusMonitor.USAGE, RemoteStatusMonitor.USAGE_INTERVAL * 2));
    }

    @Test
    public void processListThenKill() throws Exception {
        h.agent.send(RemoteStatusMonitor.REQUEST_PROCESS_LIST);
        NativeCommand chunk = h.awaitAgent(RemoteStatusMonitor.PROCESS_LIST);
        assertEquals(0, chunk.getInt(RemoteStatusMonitor.KEY_INDEX, -1));
        // Index 0 of a count of 1: the list fits in one chunk.
        assertEquals(1, chunk.getInt(RemoteStatusMonitor.KEY_COUNT, -1));
        JSONArray processes = new JSONArray(chunk.getString(RemoteStatusMonitor.KEY_JSON));
        assertEquals(1, processes.length());
        assertEquals(selfPid, processes.getJSONObject(0).getInt("pid"));
        // The label must match what AppInfoUtils gives for the package.
        assertEquals(AppInfoUtils.getAppLabel(h.service, h.service.getPackageName()), processes.getJSONObject(0).getString("label"));

        h.agent.send(RemoteStatusMonitor.REQUEST_KILL_PROCESS, selfPid);
        // The process is gone once the system has killed it.
        SessionHarness.waitUntil(() -> h.service.getPackageName().equals(activityManager.getBackgroundPackage()));
        activityManager.setProcesses(Collections.emptyList());
        NativeCommand result = h.awaitAgent(RemoteStatusMonitor.KILL_PROCESS_RESULT);
        assertEquals(selfPid, result.getInt(RemoteStatusMonitor.KEY_PID, -1));
        // Result 1 reports that the process is gone.
        assertEquals(1, result.getInt(RemoteStatusMonitor.KEY_RESULT, -1));
    }

    @Test
    public void recentAppsSharingALastUseTimeAreAllListed() throws Exception {
        UsageStatsManager usm = (UsageStatsManager) h.service.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Both apps get the same last-used time.
        for (String app : new String[] {"com.example.mail", "com.example.maps"}) {
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                    .newBuilder().setPackageName(app).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                    .setLastTimeUsed(now).build());
        }
        h.agent.send(RemoteStatusMonitor.REQUEST_PROCESS_LIST);
        NativeCommand chunk = h.awaitAgent(RemoteStatusMonitor.PROCESS_LIST);
        // Two entries, so the shared last-used time doesn't drop either app.
        assertEquals(2, new JSONArray(chunk.getString(RemoteStatusMonitor.KEY_JSON)).length());
    }

    @Test
    public void killOfAProcessThatStaysReportsFailure() throws Exception {
        // The process list still holds the pid after the kill request, so the result reports 0.
        h.agent.send(RemoteStatusMonitor.REQUEST_KILL_PROCESS, selfPid);
        NativeCommand result = h.awaitAgent(RemoteStatusMonitor.KILL_PROCESS_RESULT);
        assertEquals(0, result.getInt(RemoteStatusMonitor.KEY_RESULT, -1));
    }
}
