/*
 * Collects a snapshot of running processes and overall CPU, memory and disk load on Android and
 * turns it into JSON strings. refresh fills the shared processes list: it lists processes (through
 * ProcessLister on Lollipop MR1 and later, otherwise ActivityManager), reads each pid's
 * /proc/<pid>/stat for memory and a CPU-tick baseline, and samples /proc/stat before and after a
 * 100 ms pause through updateCpuUsage. It then rereads each pid's ticks to get its share of
 * totalTimeDelta. On Lollipop MR1 and later, a non-empty UsageStats query replaces that list with
 * package-only entries. getProcessListJson and getMemoryInfoJson read the resulting state, so
 * refresh has to run first, and readProcessMemory must precede updateProcessCpu for the same
 * ProcessInfo. The static helpers look up, check and request kills of processes by pid.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessMonitor {

    /**
     * Assigned on each refresh call, and used only there.
     */
    public ActivityManager activityManager;

    // JSON 키: "name" (processName), "label" (appLabel), "mem" (memoryText)
    public static class ProcessInfo {
        /**
         * Entries built from UsageStats use pid 0 and leave the memory, CPU and name fields at
         * their defaults.
         */
        public ProcessInfo(int pid) {
            this.pid = pid;
        }

        public int pid;
        /**
         * Resident set size in pages, from the rss field of /proc/<pid>/stat.
         */
        public long rssPages;
        public String memoryText;
        /**
         * User plus system clock ticks from /proc/<pid>/stat. prevTotalTime holds the earlier
         * reading that updateProcessCpu subtracts from it.
         */
        public long totalTime;
        public long prevTotalTime;
        /**
         * Share of the system-wide tick delta, clamped to 0..100.
         */
        public int cpuPercent;
        public String appLabel;  // 변환된 앱 이름
        public String processName;
        public String packageName; // UsageStats path only
        public String icon;
        /**
         * Set when updateProcessCpu fails, for example because the pid has exited.
         * getProcessListJson skips such entries.
         */
        public boolean stale = false;
    }

    /**
     * Holds ProcessInfo objects only, and is cleared and rebuilt on every refresh.
     */
    public ArrayList processes = new ArrayList();
    /**
     * refresh sets this to true when DeviceInfo.getNetworkType returns 1, and nothing in this
     * class sets it back to false.
     */
    public boolean includeIcons = false; // 기본적으로 아이콘 미포함

    /**
     * The deltas are the change between two consecutive updateCpuUsage samples. They stay 0 until
     * a second sample exists.
     */
    public long prevTotalTime, totalTimeDelta;
    public long prevBusyTime, busyTimeDelta;
    /**
     * System-wide busy percentage from updateCpuUsage. Only maintained on O_MR1 and older.
     */
    public int cpuPercent;

    /**
     * On Lollipop MR1 and later, returns true only if the pid is gone one second
     * after the kill request. On older versions only background, service or empty importance is
     * targeted, and anything else returns false without a request.
     */
    public static boolean killProcess(Context context, int pid) {
        int processImportance;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // If the pid isn't listed, this is "" and the kill request is still sent with it.
            String processName = getProcessName(context, pid);
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            activityManager.killBackgroundProcesses(processName);

            try {
                // Gives the system a second to act before the pid is looked up again.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching the exception clears the thread's interrupt status, and the kill is
                // reported as failed.
                return false;
            }

            if (isProcessRunning(context, pid)) {
                return false;
            }
        } else {
            // An unlisted pid reads as IMPORTANCE_FOREGROUND here, so it takes the false branch
            // below.
            processImportance = getProcessImportance(context, pid);

            //It can only kill when importance is higher than IMPORTANCE_VISIBLE
            // 만약 Service가 Foreground 가 아닌 Background에서 실행될 때
            if(processImportance ==  ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                    ||
                    processImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                    ||
                    processImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY){
                String processName = getProcessName(context, pid);
                ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.killBackgroundProcesses(processName);
            }else{
                return false;
            }
        }

        // On the older branch, true means only that a request was made. Nothing checks that the
        // process ended.
        return true;
    }

    /**
     * Explain : Process Name Result by Process ID
     */
    public static String getProcessName(Context context, int pID) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            runningAppProcesses = ProcessLister.getRunningAppProcesses(
                    context);
        } else {
            runningAppProcesses = activityManager.getRunningAppProcesses();
        }

        for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses){
            if(processInfo.pid == pID){
                // Returns the first entry whose pid matches.
                return processInfo.processName;
            }
        }
        // A missing pid gives an empty string, never null.
        return "";
    }

    /**
     * Explain : Process of Importance Result by Process ID
     */
    public static int getProcessImportance(Context context, int pID){
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            runningAppProcessInfo = ProcessLister.getRunningAppProcesses(
                    context);
        } else {
            runningAppProcessInfo = activityManager.getRunningAppProcesses();
        }

        for (ActivityManager.RunningAppProcessInfo processInfo :
                runningAppProcessInfo) {

            if(processInfo.pid == pID){
                return processInfo.importance;
            }
        }
        // Treating an unknown pid as foreground makes killProcess refuse it on older versions.
        return ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }


    /**
     * Explain : If there is a Process that is currently running
     */
    public static boolean isProcessRunning(Context context, int pID){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            runningAppProcessInfoList = ProcessLister.getRunningAppProcesses(context);
        else
            runningAppProcessInfoList = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
            if (processInfo.pid == pID) {
                // "Running" means only that the pid is present in the current process list.
                return true;
            }
        }

        return false;
    }

    /**
     * Parses /proc/<pid>/stat after the last ')', because the command name in parentheses may
     * itself hold spaces or ')'. Token 0 is then the state field, so tokens 11, 12 and 21 are
     * utime, stime and rss (fields 14, 15 and 24 of the line). If fewer than 22 tokens follow, rss
     * stays null and Long.parseLong throws. The catch below swallows that, leaving memoryText
     * unset.
     */
    public static void readProcessMemory(Context context, ProcessInfo info) {
        InputStream in = null;
        try {
            in = new FileInputStream("/proc/" + info.pid + "/stat");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            String contents = out.toString();
            if (contents != null) {
                contents = contents.trim();
                int index = contents.lastIndexOf(')');
                if (index != -1) {
                    contents = contents.substring(index + 1).trim();
                    String utime = null, stime = null, rss = null;
                    int i = 0;
                    StringTokenizer tokens = new StringTokenizer(contents);
                    while (tokens.hasMoreTokens()) {
                        String str = tokens.nextToken();
                        if (i == 11) {
                            utime = str;
                        } else if (i == 12) {
                            stime = str;
                        } else if (i == 21) {
                            rss = str;
                        }
                        // Stops reading tokens once rss is found, since no later field is used.
                        if (rss != null) break;
                        i++;
                    }

                    if (utime != null) {
                        info.totalTime = Long.parseLong(utime);
                    }

                    if (stime != null) {
                        info.totalTime += Long.parseLong(stime);
                    }
                    // Records the baseline that updateProcessCpu later subtracts from its fresh
                    // reading.
                    info.prevTotalTime = info.totalTime;

                    long rssPages = Long.parseLong(rss);
                    // An object created by refresh starts with memoryText null, so the first call
                    // always formats the text.
                    if (info.rssPages != rssPages || info.memoryText == null) {
                        info.rssPages = rssPages;
                        // Treats each page as 4096 bytes, so 2560 pages become 10,485,760 bytes
                        // before formatting.
                        info.memoryText = Formatter.formatFileSize(context, rssPages * 4096);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Above O_MR1, the result is the average ratio of current to maximum clock frequency across
     * cores, not utilization. For example, ratios 0.5, 1.0, 0.25 and 0.75 give 50+100+25+75 = 250,
     * and 250/4 = 62. On older versions it returns the cpuPercent field last set by
     * updateCpuUsage.
     */
    public int getCpuPercent() {

        int cpu = 0;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            // getCpuCount is evaluated again on each iteration and once more below, and each
            // evaluation starts a cat process. Each core's percentage is truncated to an int
            // before summing, so 0.333 adds 33.
            for (int coreIndex = 0; coreIndex < getCpuCount(); coreIndex++) {
                cpu += (int) (getCoreFrequencyRatio(coreIndex) * 100);
            }
            return cpu / getCpuCount();
        } else {
            return cpuPercent;
        }
    }


    public final int getCpuCount() {
        try {
            // waitFor blocks until cat exits, and only then is its one line of output read.
            Process p = Runtime.getRuntime().exec( "cat /sys/devices/system/cpu/present" );
            p.waitFor();

            BufferedReader rdr = new BufferedReader( new InputStreamReader(p.getInputStream()) );
            String str = rdr.readLine();
            p.destroy();
            rdr.close();

            // present reads like "0-7", and the part after '-' plus one gives 8. A single "0" has
            // no '-', so the whole string is parsed and gives 1. With no output, or on I/O,
            // interruption or parse failure, the VM's processor count is used instead.
            int reVal = str != null ? Integer.parseInt(str.substring(str.indexOf("-") + 1)) + 1 : Runtime.getRuntime().availableProcessors();

            return reVal;

        } catch (IOException | InterruptedException | NumberFormatException e){
            e.printStackTrace();
            return Runtime.getRuntime().availableProcessors();
        }

    }

    /**
     * Both sysfs values are divided by 1000 in integer arithmetic before the ratio is taken. A
     * current value of 1200000 and a maximum of 2400000 give 1200/2400 = 0.5. A missing or empty
     * maximum leaves maxFreq at 0, which returns 0.5. A non-numeric value throws
     * NumberFormatException, which this method does not catch.
     */
    public final float getCoreFrequencyRatio(int coreIndex) {

        int curFreq = 0, maxFreq = 0;

        try {
            Process p = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/scaling_cur_freq");
            BufferedReader cur = new BufferedReader(new InputStreamReader(p.getInputStream()));

            Process maxProcess = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/cpuinfo_max_freq");
            BufferedReader max = new BufferedReader(new InputStreamReader(maxProcess.getInputStream()));

            String str = cur.readLine();
            if(str != null)
                curFreq = Integer.parseInt(str)/1000;

            str = max.readLine();
            if(str != null)
                maxFreq = Integer.parseInt(str)/1000;

            p.destroy();
            cur.close();
            maxProcess.destroy();
            max.close();

        } catch (IOException e) {

            // The exception is swallowed here, so the 0.5 fallback below applies.
            e.getMessage();
        }

        return maxFreq != 0 ? curFreq/(float) maxFreq : 0.5f;
    }


    /**
     * Explain : Return Memory "JSON" string
     */
    public String getMemoryInfoJson(Context context){
        DeviceInfo deviceInfo = new DeviceInfo();
        String reVal = null;
        // DeviceInfo and PacketCodec values are used as returned. Only the array indices chosen
        // here decide which sizes are subtracted.
        long[] memorySizes = deviceInfo.getStorageSizes(context, 0);
        long[] diskSizes = deviceInfo.getStorageSizes(context, 2);

        long memoryUsageSize = 0;
        int memoryUsagePercentage = 0;
        long diskUsageSize = 0;
        int diskUsagePercentage = 0;
        int cpuPercentage = 0;

        memoryUsageSize = PacketCodec.convertSize((memorySizes[0]) - (memorySizes[2]));
        // The division is done on longs, so it truncates, and a converted total of 0 throws
        // ArithmeticException, which is not caught here.
        memoryUsagePercentage = (int)(100 * memoryUsageSize / PacketCodec.convertSize(memorySizes[0]));
        // Above O_MR1 this starts sysfs reader processes, and otherwise it reports the last
        // updateCpuUsage value.
        cpuPercentage = getCpuPercent();

        diskUsageSize = PacketCodec.convertSize(diskSizes[0] - diskSizes[1]);
        // The division is done on doubles: a usage of 30 out of 120 gives 25. A total of 0 gives
        // NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE) instead of throwing.
        diskUsagePercentage = (int)((double)(100L * diskUsageSize) / PacketCodec.convertSize(diskSizes[0]));

        Logger.d("AnySupport", String.format("[Main] get Memory Info <diskUsage : %d><disk[0] : %d><disk[1] : %d><diskPercentage :%d>", diskUsageSize, diskSizes[0], diskSizes[1], diskUsagePercentage));

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("MemoryUsage", memoryUsageSize);
            jsonObject.put("MemoryPercentage", memoryUsagePercentage);
            jsonObject.put("CPUPercentage", cpuPercentage);
            jsonObject.put("DiskUsage", diskUsageSize);
            jsonObject.put("DiskPercentage", diskUsagePercentage);
            reVal = jsonObject.toString();
        }catch (JSONException e){
            Logger.d("AnySupport", String.format("[Main] get Memory Info <error : %s>", e.toString()));
        }



        // Null if building the JSON threw.
        return reVal;
    }

    /**
     * Returns JSON array strings, one per chunk, and an empty list when processes is empty. Keys
     * whose value is null, such as name and mem on UsageStats entries, are left out of the object
     * by JSONObject.put.
     */
    public ArrayList getProcessListJson() {
        ArrayList reVal = new ArrayList();

        if(processes.size() > 0) {
            JSONArray jsonArray = new JSONArray();

            for(Object obj : processes){
                ProcessInfo tmpInfo = (ProcessInfo)obj;

                try {
                    // This continue also skips the chunk-size check below for that entry.
                    if(tmpInfo.stale) continue;
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("pid", tmpInfo.pid);
                    jsonObj.put("mem", tmpInfo.memoryText);
                    jsonObj.put("label", tmpInfo.appLabel);
                    jsonObj.put("cpu", tmpInfo.cpuPercent);
                    jsonObj.put("name", tmpInfo.processName);
                    if (includeIcons) {
                        jsonObj.put("icon", tmpInfo.icon);
                    }
                    jsonArray.put(jsonObj);
                } catch(JSONException e) {
                    Logger.d("AnySupport", "jdoe" + "[Main] get Process Json Data " +  e.toString() );
                }

                // The whole array is serialized again after each entry. Once it passes 30,000,000
                // characters it is emitted as a chunk, so each emitted chunk exceeds the limit by
                // at most its last entry.
                if(jsonArray.toString().length() > 30000000){
                    reVal.add(jsonArray.toString());
                    jsonArray = new JSONArray();
                }
            }

            // The last array is always added, so a list whose entries are all stale yields a
            // single "[]".
            reVal.add(jsonArray.toString());
        }

        return reVal;
    }

    /**
     * A name that PackageManager does not know as a package, such as a process name that differs
     * from its package, is returned unchanged.
     */
    public final String getAppLabel(String packageName, PackageManager pm) {
        String label = packageName;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label = pm.getApplicationLabel(appInfo).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            // Ignore.
        }
        return label;
    }

    /**
     * Reads only the first line of /proc/stat. The prefix "cpu " with a trailing space matches the
     * aggregate line and not cpu0 and the other per-core lines. Of the first seven values, the
     * fourth (idle) is kept apart and the rest are summed. For example, "cpu 100 10 50 800 20 5 5"
     * returns {190, 800}. Any other first line, or an error, returns null.
     */
    public final long[] readCpuTimes() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 256);
            String line = reader.readLine();
            if (line != null) {
                if (line.startsWith("cpu ")) {
                    // Removes the "cpu" label so that only the numbers are tokenized.
                    String stats = line.substring(3).trim();
                    StringTokenizer tokens = new StringTokenizer(stats);
                    long total = 0;
                    long idle = 0;
                    int count = 0;
                    while (tokens.hasMoreTokens() && count < 7) {
                        String token = tokens.nextToken();
                        if (count == 3) {
                            idle = Long.parseLong(token);
                        } else {
                            total += Long.parseLong(token);
                        }
                        count++;
                    }
                    return new long[] { total, idle };
                }
            }
        }
        catch (Exception e) {
            Logger.log(ProcessMonitor.class.getName(), e.getLocalizedMessage() + e.toString());
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    Logger.log(ProcessMonitor.class.getName(), e.getLocalizedMessage() + e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Rereads utime plus stime and divides its growth since readProcessMemory by the system-wide
     * totalTimeDelta. For example, 5 ticks against 50 gives 10. Returns true whenever the file was
     * read without an exception, even if no ')' was found, and false if the pid's stat file can't
     * be opened. Unlike readProcessMemory, it leaves prevTotalTime unchanged.
     */
    public final boolean updateProcessCpu(ProcessInfo info) {
        boolean reVal = false;
        InputStream in = null;
        try {
            in = new FileInputStream("/proc/" + info.pid + "/stat");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            String contents = out.toString();
            if (contents != null) {
                contents = contents.trim();
                int index = contents.lastIndexOf(')');
                if (index != -1) {
                    contents = contents.substring(index + 1).trim();
                    String utime = null, stime = null;
                    int i = 0;
                    StringTokenizer tokens = new StringTokenizer(contents);
                    while (tokens.hasMoreTokens()) {
                        String str = tokens.nextToken();
                        if (i == 11) {
                            utime = str;
                        } else if (i == 12) {
                            stime = str;
                        }
                        i++;
                    }
                    if (utime != null) {
                        info.totalTime = Long.parseLong(utime);
                    }
                    if (stime != null) {
                        info.totalTime += Long.parseLong(stime);
                    }

                    long delta = 0;
                    // With no baseline recorded, the process is counted as using 0 ticks.
                    if (info.prevTotalTime != 0) {
                        delta = info.totalTime - info.prevTotalTime;
                    }
                    // This class sets totalTimeDelta only in updateCpuUsage, on O_MR1 and older.
                    // On newer versions it stays 0 here, so every process share is 0.
                    info.cpuPercent = (int) (totalTimeDelta != 0 ? (delta * 100) / totalTimeDelta : 0);
                    if (info.cpuPercent < 0) {
                        info.cpuPercent = 0;
                    } else if (info.cpuPercent > 100) {
                        info.cpuPercent = 100;
                    }
                }
            }
            reVal = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return reVal;
    }

    public void refresh(Context context) {
        /*
        네트워크 유형에 따라 아이콘 포함 여부 결정
         */
        if(DeviceInfo.getNetworkType(context) == 1)
            includeIcons = true;

        // First of two /proc/stat samples. The second, after the list is built and the 100 ms
        // pause, makes totalTimeDelta cover that window, as long as an earlier sample exists.
        updateCpuUsage();

        List procList = null;
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            procList = ProcessLister.getRunningAppProcesses(
                    context);
        } else {
            procList =  activityManager.getRunningAppProcesses();
        }
        processes.clear();
        if (procList != null && procList.size()>0) {

            for(Object obj : procList){
                ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo)obj;

                // Entries with pid 0 are skipped, because they have no /proc/<pid> directory to
                // read.
                if(processInfo.pid == 0) continue;
                ProcessInfo info = new ProcessInfo(processInfo.pid);
                // Sets memoryText and the tick baseline that updateProcessCpu compares against.
                readProcessMemory(context, info);
                try {
                    info.appLabel = getAppLabel(processInfo.processName, pm);
                } catch (Exception e) {
                    info.appLabel = processInfo.processName;
                }
                info.processName = processInfo.processName;
                // Icons are never filled in here, so "icon" is absent from the JSON even when
                // includeIcons is true.
                info.icon = null;
                processes.add(info);
            }

        }

        try{
            // Widens the sampling window so that the tick deltas are more than noise.
            Thread.sleep(100);
        }catch(Exception e){
            e.printStackTrace();
        }

        updateCpuUsage();

        for(Object item : processes){
            ProcessInfo info = (ProcessInfo)item;
            if(updateProcessCpu(info) == false) {
                // Marks processes whose stat file could no longer be read so that the JSON skips
                // them.
                info.stale = true;
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                final long end = System.currentTimeMillis();
                // The window is 1,000,000 ms, about 16.7 minutes, and the query returns daily
                // buckets that overlap it.
                final long begin = end - 1000000;
                final List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
                if (usageStatsList != null && usageStatsList.size() > 0) {

                    // Only a non-null, non-empty result replaces the pid-based list. Otherwise the
                    // entries built above stay in place.
                    processes.clear();
                    final ArrayList<UsageStats> usageStatsSorted = new ArrayList<>(usageStatsList);
                    // Sorted by last-used time, so iteration runs oldest first. Packages sharing a
                    // timestamp all stay, in the query result's order.
                    Collections.sort(usageStatsSorted, (a, b) -> Long.compare(a.getLastTimeUsed(), b.getLastTimeUsed()));
                    if (!usageStatsSorted.isEmpty()) {
                        for (UsageStats usageStats : usageStatsSorted) {
                            Logger.log("AnySupport", "[Main] " + usageStats.getLastTimeUsed() + " => " + usageStats);
                            ProcessInfo info = new ProcessInfo(0);
                            info.packageName = usageStats.getPackageName();
                            try {

                                ApplicationInfo ai = pm.getApplicationInfo(info.packageName, PackageManager.GET_META_DATA);
                                // If the label is not a String, the cast throws and the package
                                // name is used instead.
                                info.appLabel = (String)pm.getApplicationLabel(ai);
                            } catch (Exception e) {
                                info.appLabel = info.packageName;
                            }
                            processes.add(info);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Does nothing above O_MR1. A null read counts as total 0, and the next read then only sets a
     * new baseline. For example, busy 1000 and idle 9000 followed by busy 1030 and idle 9070 give
     * a total delta of 100 and a busy delta of 30, so cpuPercent is 30.
     */
    public final void updateCpuUsage() {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            long[] times = readCpuTimes();
            long total = times != null ? (times[0] + times[1]) : 0;
            // On the first sample only the baseline is stored, and the deltas keep their previous
            // values.
            if (prevTotalTime != 0) {
                totalTimeDelta = total - prevTotalTime;
            }
            prevTotalTime = total;
            long busy = times != null ? (times[0]) : 0;
            if (prevBusyTime != 0) {
                busyTimeDelta = busy - prevBusyTime;
            }
            prevBusyTime = busy;
            cpuPercent = (int) (totalTimeDelta != 0 ? (busyTimeDelta * 100) / totalTimeDelta : 0);
            if (cpuPercent < 0) {
                cpuPercent = 0;
            } else if (cpuPercent > 100) {
                cpuPercent = 100;
            }
        }



    }
}
