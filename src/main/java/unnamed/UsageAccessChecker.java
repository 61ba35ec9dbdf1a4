package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

public class UsageAccessChecker {
    /** 사용 기록 접근(Usage access) 권한이 허용되어 있는지 확인 */
    public static boolean isUsageAccessGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
