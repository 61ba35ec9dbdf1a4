package unnamed;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

/**
 * Tells which app is in the foreground from the usage events (needs usage access). Each call reads
 * the events since the previous one, so the last app moved to the foreground is kept between calls.
 */
public class UsageReader {

    // How far back the first call looks.
    public static final long FIRST_WINDOW = 60000L;

    public long lastQueryTime;
    public String foregroundPackage;

    public String getForegroundPackage(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long end = System.currentTimeMillis();
        long begin = lastQueryTime != 0 ? lastQueryTime : end - FIRST_WINDOW;
        UsageEvents events = usageStatsManager.queryEvents(begin, end);
        lastQueryTime = end;
        if (events == null) {
            return foregroundPackage;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                foregroundPackage = event.getPackageName();
            }
        }
        return foregroundPackage;
    }
}
