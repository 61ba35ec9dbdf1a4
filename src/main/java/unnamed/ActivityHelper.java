package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import net.jallanor.anysupport.core.AnySupportApplication;
import net.jallanor.anysupportMobile.R;

/**
 * 화면 공통 설정과 제품별 동작 선택 (SupportConfig 의 설정과 세션 설정 비트에서 읽는다)
 */
public class ActivityHelper {

    /** 화면 꺼짐 방지 */
    public static void applyWindowSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 시스템이 다시 만든 다이얼로그(회전, 프로세스 복원 뒤)는 빌더의 값과 리스너를 잃었으므로 띄우지 않고 닫는다.
     * 그 다이얼로그를 띄운 화면이 필요하면 새로 띄운다. onCreate 에서 부른다.
     */
    public static void closeRecreatedDialog(DialogFragment dialog, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dialog.setShowsDialog(false);
            dialog.dismissAllowingStateLoss();
        }
    }

    /** 세로 고정 설정이면 세로 화면으로 */
    public static void applyDisplaySettings(Activity activity) {
        if (activity == null) {
            return;
        }
        if (shouldForcePortrait(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /** 설정 화면에서 서버 URL 을 바꿀 수 있는지: URL scheme 으로 서버 URL 을 받은 경우는 불가 */
    public static boolean canSaveServerUrl(Context context) {
        String override = SupportConfig.getInstance().urlAddrOverride;
        return override == null || override.isEmpty();
    }

    /** 애드온 앱 안에서 도는 모드 */
    public static boolean isAddonMode() {
        return SupportConfig.getInstance().addonMode;
    }

    /** 세션 중 앱 화면(채팅 버튼 등)을 보이지 않는 모드 */
    public static boolean isUiHidden() {
        return SupportConfig.getInstance().uiHidden;
    }

    public static boolean isHelpMenuHidden() {
        return SupportConfig.getInstance().helpMenuHidden;
    }

    /** 접속 번호 4자리 다이얼러 */
    public static boolean isFourDigitDialer() {
        return SupportConfig.getInstance().fourDigitDialer;
    }

    /** KMS 큰 패킷(214 byte) 규격 */
    public static boolean isLargePacketMode() {
        return SupportConfig.getInstance().largePacketMode;
    }

    /** KMS 문자열 UTF-8 규격 */
    public static boolean isUtf8Mode() {
        return SupportConfig.getInstance().utf8Mode;
    }

    /** AP2P(중계) 주소로 KMS 서버 주소를 쓸지 */
    public static boolean useServerIpForAp2p() {
        return SupportConfig.getInstance().serverIpForAp2p;
    }

    /** Android 8.0 이상은 foreground service 로 동작 (그 아래는 wake lock) */
    public static boolean useForegroundService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** 앱 화면이 지금 사용자에게 보이는지 */
    public static boolean isAppVisible() {
        AnySupportApplication app = AnySupportApplication.getInstance();
        return app != null && app.isAnyActivityResumed();
    }

    /** screenOrientation 설정이 세로(1)이면 큰 화면도 세로 고정 */
    public static boolean shouldForcePortrait(Context context) {
        return context.getResources().getInteger(R.integer.screenOrientation) == 1;
    }

    /** 세션 시작: 원격 상태 감시를 켠 것으로 기록한다 */
    public static boolean setRemoteStatusMonitorProperties(Context context) {
        return context.getApplicationContext().getSharedPreferences(SupportConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("REMOTE_STATUS_MONITOR", true).commit();
    }

    /** 세션 끝: 원격 상태 감시를 끈 것으로 기록한다 */
    public static boolean setRemoteStatusMonitorPropertiesOff(Context context) {
        return context.getApplicationContext().getSharedPreferences(SupportConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("REMOTE_STATUS_MONITOR", false).commit();
    }
}
