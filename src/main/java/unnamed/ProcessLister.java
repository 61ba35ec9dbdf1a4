package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the running app processes. From Android 5.1 ActivityManager reports only the caller's own
 * processes, so the app processes visible under /proc (a name whose part before ':' is an
 * installed package) are added to what ActivityManager reports.
 */
public class ProcessLister {

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> result = new ArrayList<>();
        Set<Integer> pids = new HashSet<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> reported = activityManager.getRunningAppProcesses();
        if (reported != null) {
            for (ActivityManager.RunningAppProcessInfo info : reported) {
                result.add(info);
                pids.add(info.pid);
            }
        }

        PackageManager pm = context.getPackageManager();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return result;
        }
        for (File dir : dirs) {
            int pid;
            try {
                pid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            if (pids.contains(pid)) {
                continue;
            }
            String processName = readProcessName(pid);
            if (processName == null || processName.isEmpty()) {
                continue;
            }
            String packageName = processName.split(":")[0];
            try {
                pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            result.add(new ActivityManager.RunningAppProcessInfo(processName, pid, new String[] { packageName }));
        }
        return result;
    }

    // The process name is the first NUL-terminated entry of /proc/<pid>/cmdline; null if unreadable.
    public static String readProcessName(int pid) {
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            int count = in.read(buffer);
            if (count <= 0) {
                return null;
            }
            int end = 0;
            while (end < count && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
