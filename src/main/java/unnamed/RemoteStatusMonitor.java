package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Answers the agent's device status requests (codes 400-499, handed over by EventsManager) and,
 * while started, sends the memory, CPU and disk use to the agent every USAGE_INTERVAL ms during a
 * session. The work runs on the monitor's own thread, as refreshing the processes and killing one
 * take time.
 */
public class RemoteStatusMonitor {

    // Agent -> app requests and app -> agent answers; USAGE goes out unasked.
    public static final int REQUEST_DEVICE_INFO = 400;
    public static final int DEVICE_INFO = 401;
    public static final int USAGE = 402;
    public static final int REQUEST_PROCESS_LIST = 403;
    public static final int PROCESS_LIST = 404;
    public static final int REQUEST_KILL_PROCESS = 405;
    public static final int KILL_PROCESS_RESULT = 406;

    // Field keys: answers carry the JSON in 1 (a process list chunk also its number in 2 of the
    // count in 3); the kill request and its result carry the pid in 1, the result (1 killed, 0 not)
    // in 2.
    public static final int KEY_JSON = 1;
    public static final int KEY_INDEX = 2;
    public static final int KEY_COUNT = 3;
    public static final int KEY_PID = 1;
    public static final int KEY_RESULT = 2;

    public static final long USAGE_INTERVAL = 2000L;

    public final Context context;
    public final NativeSender nativeSender;
    public final ProcessMonitor processMonitor;
    public ScheduledExecutorService executor;

    public RemoteStatusMonitor(Context context, NativeSender nativeSender) {
        this.context = context;
        this.nativeSender = nativeSender;
        this.processMonitor = new ProcessMonitor();
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = new ScheduledThreadPoolExecutor(1);
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // An exception here would cancel the schedule, so it is only logged.
                try {
                    if (SupportConfig.getInstance().sessionRunning.get()) {
                        sendUsage();
                    }
                } catch (Exception e) {
                    Logger.error("AnySupport", String.format("[Main] send usage <error : %s>", e.toString()));
                }
            }
        }, USAGE_INTERVAL, USAGE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor == null) {
            return;
        }
        executor.shutdownNow();
        try {
            executor.awaitTermination(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
    }

    public synchronized void onCommand(final NativeCommand command) {
        if (executor == null) {
            Logger.d("AnySupport", String.format("[Main] status request %d while stopped", command.getCommand()));
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleCommand(command);
            }
        });
    }

    public void handleCommand(NativeCommand command) {
        int agentId = command.getAgentId();
        try {
            switch (command.getCommand()) {
                case REQUEST_DEVICE_INFO:
                    sendDeviceInfo(agentId);
                    break;
                case REQUEST_PROCESS_LIST:
                    sendProcessList(agentId);
                    break;
                case REQUEST_KILL_PROCESS:
                    killProcess(agentId, command.getInt(KEY_PID, -1));
                    break;
                default:
                    Logger.d("AnySupport", String.format("[Main] unknown status request %d", command.getCommand()));
                    break;
            }
        } catch (Exception e) {
            Logger.error("AnySupport", String.format("[Main] status request %d <error : %s>", command.getCommand(), e.toString()));
        }
    }

    public void sendDeviceInfo(int agentId) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.collectDeviceInfo(context);
        NativeCommand reply = new NativeCommand(DEVICE_INFO);
        reply.setAgentId(agentId);
        reply.putString(KEY_JSON, deviceInfo.toJson());
        nativeSender.sendCommand(reply);
    }

    // To every agent of the session.
    public void sendUsage() {
        String json = processMonitor.getMemoryInfoJson(context);
        if (json == null) {
            return;
        }
        NativeCommand usage = new NativeCommand(USAGE);
        usage.putString(KEY_JSON, json);
        nativeSender.sendCommand(usage);
    }

    // One message per chunk, numbered by KEY_INDEX out of KEY_COUNT; an empty list is sent as "[]".
    public void sendProcessList(int agentId) {
        processMonitor.refresh(context);
        ArrayList chunks = processMonitor.getProcessListJson();
        if (chunks.isEmpty()) {
            chunks.add("[]");
        }
        for (int i = 0; i < chunks.size(); i++) {
            NativeCommand reply = new NativeCommand(PROCESS_LIST);
            reply.setAgentId(agentId);
            reply.putString(KEY_JSON, (String) chunks.get(i));
            reply.putInt(KEY_INDEX, i);
            reply.putInt(KEY_COUNT, chunks.size());
            nativeSender.sendCommand(reply);
        }
    }

    public void killProcess(int agentId, int pid) {
        boolean killed = pid > 0 && ProcessMonitor.killProcess(context, pid);
        NativeCommand reply = new NativeCommand(KILL_PROCESS_RESULT);
        reply.setAgentId(agentId);
        reply.putInt(KEY_PID, pid);
        reply.putInt(KEY_RESULT, killed ? 1 : 0);
        nativeSender.sendCommand(reply);
    }
}
