package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.jallanor.anysupportMobile.R;

/**
 * 원격 지원 서비스의 연결 알림 (foreground service 알림)
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "anysupport_connection";
    private static int lastNotificationId = 0;

    /** 알림 채널을 만들고 연결 알림을 만든다 */
    static Notification buildConnectionNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** 서비스를 foreground 로 올리고 연결 알림을 띄운다 (id 는 알림 번호) */
    public static void startForegroundNotification(Service service, int id) {
        int notificationId = (id == 0) ? 1 : id;
        service.startForeground(notificationId, buildConnectionNotification(service));
        lastNotificationId = notificationId;
    }

    /** 연결 알림을 지운다 */
    public static void dismissConnectionNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (lastNotificationId != 0) {
            manager.cancel(lastNotificationId);
            lastNotificationId = 0;
        }
        if (context instanceof Service) {
            ((Service) context).stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }
}
