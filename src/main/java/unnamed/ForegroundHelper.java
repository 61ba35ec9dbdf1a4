/*
 * Static helpers that raise a service into the foreground with the connection notification while
 * the screen is captured, and take it down again. start, stop and clear all use the same
 * notification id, so clear removes a notification that stop did not.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

/**
 * 화면 캡처(MediaProjection) 동안 서비스를 foreground 로 둔다.
 */
public class ForegroundHelper {
    public static final int NOTIFICATION_ID = 0x4153;

    /** 화면 캡처 시작 전에 서비스를 media projection 유형의 foreground 로 올린다 */
    public static void start(Service service) {
        if (service == null) {
            return;
        }
        // From Android Q the media-projection service type is given to startForeground; older
        // releases have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, NotificationHelper.buildConnectionNotification(service),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            service.startForeground(NOTIFICATION_ID, NotificationHelper.buildConnectionNotification(service));
        }
    }

    /** foreground 해제 */
    public static void stop(Service service) {
        if (service == null) {
            return;
        }
        // STOP_FOREGROUND_REMOVE also removes the notification posted by start.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    /** 남은 캡처 알림을 지운다 */
    public static void clear(Context context) {
        // Unlike start and stop, this has no null check and expects a context.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
