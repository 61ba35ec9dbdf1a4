/*
 * Runs the startup checks behind the splash screen and tells the host activity when the app may
 * continue. onStart starts LicenseCheckTask, which loads device information and the capture mode
 * in the background and then goes through the dedicated-app, main-app-update and add-on checks.
 * Samsung capture modes also ask for a Knox license; InitBroadcastReceiver handles the result,
 * retries, and races a two-minute TimeoutRunnable on the shared handler. All steps read and write
 * the SupportConfig held in state, and every dead end either finishes the activity or sends the
 * host to the settings screen.
 */
package net.jallanor.anysupport.ui.fragment;

import static unnamed.SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG;
import static unnamed.SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM;
import static unnamed.SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM_OLD;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;

import net.jallanor.anysupport.ui.AnySupportCustomContextMenu;
import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.Logger;
import unnamed.AnySupportUtils;
import unnamed.SupportConfig;
import unnamed.SupportConfig.CaptureMode;
import unnamed.ScreenCaptureManager;

/**
 * The host activity must implement InitHost, because onAttach casts to it; all navigation goes
 * through that callback.
 */
public class InitFragment extends Fragment implements View.OnClickListener {
    private final String logTag = "AnySupport"; // 디버깅로그 태그

    /**
     * These request codes are used as switch labels in onActivityResult, so they must stay
     * compile-time constant values.
     */
    private final int deviceAdminRequestCode = 1;
    private final int mainAppUpdateRequestCode = 2;
    private final int addonUpdateRequestCode = 3;
    private final int overlayRequestCode = 4;
    private final int resultOk = Activity.RESULT_OK;

    /**
     * Used as the fallback when a license broadcast has no error-code extra, so a missing code
     * counts as an error because it is non-zero.
     */
    private int defaultLicenseError = -1;
    /**
     * Numbers passed to checkSamsungElm: 0 chooses the license call from the capture mode, and 1
     * to 3 choose one call directly on retries.
     */
    private final int modeAuto = 0;
    private final int modeElmPrimary = 1;
    private final int modeElmSecondary = 2;
    private final int modeElmTertiary = 3;

    /**
     * Shared with the rest of the code through getInstance; captureMode is read here, and
     * controlScale and usePrescaledCoord are written by the splash touch listener.
     */
    private SupportConfig state = null;            //단말 및 화면캡처 모드 정보
    /**
     * Makes onStart run the checks once per attach; onAttach clears it, and onStop clears it when
     * it cancels a running task.
     */
    private boolean started = false;                    //InitFragment 시작여부
    private AnySupportCustomDialogFragment dialog = null;
    private AnySupportCustomContextMenu contextMenu = null;

    private LicenseCheckTask checkTask = null;
    /**
     * Registered in onResume and unregistered in onPause, so license results arrive only while the
     * fragment is resumed.
     */
    private InitBroadcastReceiver licenseReceiver = new InitBroadcastReceiver();
    /**
     * Carries the license timeout and the posted retry calls, so a retry runs after onReceive has
     * returned.
     */
    private Handler handler = new Handler();
    private TimeoutRunnable timeoutRunnable = new TimeoutRunnable();

    /**
     * Shared by both license actions: two failed results lead to two more requests, and a third
     * failure finishes the activity.
     */
    private int retryCount = 2;
    /**
     * Set only by checkSamsungElm mode 1 and never cleared here; a successful Knox result then
     * chains into mode 2 instead of entering the main screen.
     */
    private boolean useElmMode = false;
    /**
     * Set to true by cancelTimeout as soon as a result is taken, so the receiver ignores later
     * broadcasts until a retry or a chained request clears it again.
     */
    private boolean elmActivateFailed = false;

    private InitHost host;

    /**
     * onInitComplete is called when all checks pass; navigateTo switches the host to settings,
     * version info or the intro screen.
     */
    public interface InitHost {
        //MainActivity 가 구현하고 여기서 호출하는 Call back..
        void onInitComplete();
        void navigateTo(final MainActivity.FragmentType fType);
    }

    /**
     * 생성자
     */
    public InitFragment() {
        // Resolved at construction, so every callback below works on this same SupportConfig
        // object.
        state = SupportConfig.getInstance();
    }

    /**
     * 삼성 라이센스 상태 수신 BroadcastReceiver
     */
    class InitBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.d(logTag, String.format("[Main] InitFragment <action : %s><mElmActivateFailed : %b>", action, elmActivateFailed));
            // Knox license result. On success it either chains into enterprise activation (mode 2)
            // or enters the main screen; on failure it retries with mode 3, then mode 0, then
            // finishes.
            if(action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {//라이센스 상태 메세지가 오면...
                if(!elmActivateFailed) {
                    timeoutRunnable.cancelTimeout();//타임아웃 해제
                    // Cancelling the timeout first also sets elmActivateFailed, so a duplicate
                    // broadcast for the same request is dropped.
                    int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultLicenseError);
                    Logger.d(logTag, String.format("[Main] KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS <errorcode : %d>", errorCode));
                    if(0 == errorCode) {
                        if(useElmMode) {
                            elmActivateFailed = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkSamsungElm(2); //ELM 모드 다시 호출
                                }
                            });
                        } else {
                            enterMainScreen();
                        }
                    } else { //라이센스 에러처리 부분
                        Logger.d(logTag, String.format("[Main] Samsung Klm Result <errorCode : %d>", errorCode));
                        if(retryCount > 0) {
                            elmActivateFailed = false;
                            retryCount--;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // retryCount is read when the posted task runs, after the
                                    // decrement. The first failure lowers it from 2 to 1, which
                                    // selects mode 3; the second lowers it to 0, which selects
                                    // mode 0.
                                    if(1 == retryCount ) {
                                        checkSamsungElm(3);
                                    } else {
                                        checkSamsungElm(0);
                                    }
                                }
                            });
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            } else if(action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {//라이센스 상태 메세지가 오면...
                // A result has already been handled and no new request has cleared the flag, so
                // this broadcast is ignored.
                if(elmActivateFailed  ) {
                   return;
                }else {
                    timeoutRunnable.cancelTimeout();
                    // Enterprise license result: success always enters the main screen, whichever
                    // request was sent before.
                    int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", defaultLicenseError);
                    Logger.d(logTag, String.format("[Main] EnterpriseLicenseManager.ACTION_LICENSE_STATUS <errorcode : %d>", errorCode));
                    if(0 == errorCode) { //Error 없이 바로 메인 화면으로 진입하는 부분
                        enterMainScreen();
                    } else {
                        Logger.d(logTag, String.format("[Main] Samsung Elm Result <errorCode : %d>", errorCode));
                        if(retryCount > 0) {
                            elmActivateFailed = false;
                            retryCount--;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The same counter as the Knox branch, but the first retry
                                    // here uses mode 1. That sets useElmMode, so a later Knox
                                    // success goes on to mode 2.
                                    if(1 == retryCount ) {
                                        checkSamsungElm(1);
                                    } else {
                                        checkSamsungElm(0);
                                    }
                                }
                            });
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * 부모 activity에 붙을 때 호출된다. 호스트를 저장하고 시작여부를 초기화한다.
     * @param context 호스트 activity
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement InitHost.
        host = (InitHost) context;
        // Cleared on every attach so that a fragment attached again runs the whole check sequence
        // again.
        started = false;
    }

    /**
     * 처음 시작될 때 지원 여부를 확인하고 체크 작업을 실행한다.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Guards against running the checks again on each return to the foreground; only onAttach
        // or a cancelled task in onStop lets them run once more.
        if(!started) {
            started = true;
            if(!SupportConfig.isOsSupported()) { //지원하지 않는 경우 에러 다이얼로그 출력
                showUnsupportedOsDialog();
                return;
            }
            // A new task is created each time because an AsyncTask instance can be executed only
            // once.
            checkTask = new LicenseCheckTask();
            checkTask.execute();
        }
    }

    /**
     * 라이센스 상태 수신용 BroadcastReceiver 등록
     */
    @Override
    public void onResume() {
        if(null != getActivity()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
            intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
            // From TIRAMISU on, the registration takes an explicit export flag; EXPORTED lets
            // broadcasts sent by other apps reach licenseReceiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 13 이상 버전이면
                getActivity().registerReceiver(licenseReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(licenseReceiver, intentFilter);
            }
        }
        super.onResume();
    }

    /**
     * 라이센스 상태 수신용 BroadcastReceiver 해제
     */
    @Override
    public void onPause() {
        // Pairs with the registration in onResume. A result sent while paused is lost, but the
        // timeout keeps running until onStop removes it.
        getActivity().unregisterReceiver(licenseReceiver);
        super.onPause();
    }

    /**
     * 타임아웃 제거 및 체크 작업 취소
     */
    @Override
    public void onStop() {
        // Stops a pending license timeout from showing its dialog after the fragment has stopped.
        handler.removeCallbacks(timeoutRunnable);
        if(null != checkTask) {
            // A check cut short here runs again at the next onStart.
            if(checkTask.cancel(true)) {
                started = false;
            }
        }
        super.onStop();
    }

    /**
     * 퍼미션 결과 로그 출력
     * @param requestCode 요청 코드
     * @param permissions 요청한 퍼미션
     * @param grantResults 허용하느냐 거부하느냐 결과값
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        // Only logs; no permission result changes the flow.
        Logger.d(logTag, "[Main] ");
    }

    /**
     * 화면 초기 세팅 및 메뉴 버튼 이벤트 등록
     * @param view 생성된 View
     * @param savedInstanceState 이전 저장된 DATA
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {//onCreateView() 실행 후 호출된다
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, so the window and display settings are applied again
        // after a view is recreated.
        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());
        Button btnMenu = (Button)view.findViewById(R.id.btn_menu);
        if(null != btnMenu) {
            //메뉴 이벤트 등록
            btnMenu.setOnClickListener(this);
        }
    }

    /**
     * 메뉴 버튼 클릭 이벤트
     * @param v 클릭된 View
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.btn_menu) {
            showMenu(); // 메뉴아이템 추가, click 이벤트 리스너 등록 후 표시
        }
    }

    /**
     * 요청 코드와 결과 코드를 기반으로 각 요청에 따라 다른 작업을 수행하는 역할 즉 deviceAdminRequestCode 값이
     * 오면 삼성관련 함수를 실행 mainAppUpdateRequestCode이 들어오면 checkMainAppUpdate 함수 실행 등
     * @param requestCode 요청 코드
     * @param resultCode 결과 코드
     * @param data 결과 데이터
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(logTag, String.format("[Main] onActivityResult <requestCode : %d><resultCode : %d>", requestCode, resultCode));
        switch (requestCode) {
            // The device-admin screen was started by checkSamsungElmOld; on approval the flow
            // continues with the automatic license request, and a refusal finishes the activity.
            case deviceAdminRequestCode:
                if (resultOk == resultCode) {
                    Logger.d(logTag, "[Main] DEVICE_ADMIN_RESULT_OK");
                    checkSamsungElm(modeAuto);
                } else {
                    Logger.d(logTag, "[Main] DEVICE_ADMIN_RESULT_FALE");
                    getActivity().finish();
                }
                break;
            // After returning from an update screen, both update codes run the whole version check
            // again from the main app, so a declined or failed update is caught again.
            case mainAppUpdateRequestCode:
                if (resultOk == resultCode) {
                    checkMainAppUpdate();
                } else {
                    getActivity().finish();
                }
                break;
            case addonUpdateRequestCode:
                if (resultOk == resultCode) {
                    checkMainAppUpdate();
                } else {
                    getActivity().finish();
                }
                break;
            // Only logs the overlay permission result; the startup flow does not wait on it.
            case overlayRequestCode:
                if (resultOk == resultCode) {
                    Logger.d(logTag, "[Main] SYSTEM_ALERT_WINDOW Permission is allowd");
                } else {
                    Logger.d(logTag, "[Main] SYSTEM_ALERT_WINDOW Permission is not allowd");
                }
                break;
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }







    /**
     * Shown when this package is not the dedicated app for the device. Both buttons finish the
     * activity, and the primary one first opens the store page for the dedicated package.
     */
    private void showDedicatedAppDialog() {
        // 전용 앱 설치 안내 메세지 출력
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder().setMessage(getResources().getString(R.string.dialog_msg_dedicated_app_confirm))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                        AnySupportUtils.openPlayStore(getActivity(), state.getDevicePackageName(getActivity()));
                        getActivity().finish();
                    }
                }).setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                        getActivity().finish();
                    }
                }).build();
        dialog.setCancelable(false);
        if (getActivity() != null) dialog.show(getActivity().getSupportFragmentManager(), "");
    }
    /**
     * Used for network failure, for an unsupported device and for the license timeout. OK finishes
     * the activity, and the second button goes to the settings screen.
     */
    private void showNetworkUnavailableDialog() {
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder().setMessage(getResources().getString(R.string.dialog_network_unavailable))
                .setPrimaryButton(getResources().getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                }).setCancelButton(getResources().getString(R.string.intro_menu_setting), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss throws if the activity has already saved its state, so the code
                        // falls back to dismissAllowingStateLoss.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            dialog.dismissAllowingStateLoss();
                        }
                        host.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING);
                    }
                }).build();
        dialog.setCancelable(false);
        if (getActivity() != null) dialog.show(getActivity().getSupportFragmentManager(), "");
    }
    /**
     * The only button finishes the activity, so the checks never start on an unsupported OS.
     */
    private void showUnsupportedOsDialog() {
        // 지원안하는 OS 버전 에러 메세지 출력
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder().setMessage(getResources().getString(R.string.dialog_msg_unsupported_os_version))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                }).build();
        dialog.setCancelable(false);
        if (getActivity() != null) dialog.show(getActivity().getSupportFragmentManager(), "");
    }
    /**
     * Cancel goes on to the add-on check unless the main app update is forced, in which case the
     * activity finishes.
     */
    private void showUpdateDialog() {
        // 최신 버전이 아닐 때 업데이트 메세지 출력
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder().setMessage(getResources().getString(R.string.dialog_msg_update_confirm))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                        AnySupportUtils.openPlayStore(getActivity(), getActivity().getPackageName());
                        getActivity().finish();
                    }
                }).setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                        if(state.isMainForceUpdate(getActivity())) {
                            getActivity().finish();
                        } else {
                            checkAddonAppUpdate();
                        }
                    }
                }).build();
        dialog.setCancelable(false);
        if (getActivity() != null) dialog.show(getActivity().getSupportFragmentManager(), "");
    }
    /**
     * Both buttons are used by two capture modes: an add-on that is missing or out of date leads
     * here.
     */
    private void showAddonInstallDialog() {
        // 애드온 설치 메세지 출력
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder().setMessage(getResources().getString(R.string.dialog_msg_addon_install_confirm))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the store for the add-on and closes the dialog without advancing;
                        // the flow stays on this screen.
                        AnySupportUtils.openPlayStore(getActivity(), state.getAddonPackage());
                        dialog.dismissAllowingStateLoss();
                    }
                }).setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping is allowed only when the add-on update is not forced; the main
                        // screen is then entered without the add-on.
                        if(state.isAddonForceUpdate(getActivity())) {
                            getActivity().finish();
                        } else {
                            enterMainScreen();
                        }
                    }
                }).build();
        dialog.setCancelable(false);
        if (getActivity() != null) dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * screenOrientation 설정값에 따라 스플래시 레이아웃을 만들고 터치 리스너를 등록한다.
     * @param inflater 레이아웃 inflater
     * @param container 부모 View
     * @param savedInstanceState 이전 저장된 DATA
     * @return 해당 View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        //screenOrientation 값에 따라 레이아웃을 다르게 설정
        int screenMode = getResources().getInteger(R.integer.screenOrientation);
        // The layout is chosen from a resource integer, not from the current rotation, so a
        // landscape build always gets the landscape splash.
        if (screenMode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {//가로 모드
            view = inflater.inflate(R.layout.screen_splash_land, container, false);
        } else {
            view = inflater.inflate(R.layout.screen_splash, container, false);
        }

        Logger.d(logTag, "[Main]setOnTouchListener");
        // Also receives the test touch injected by checkCompleteAndMoveNextPage, and uses where it
        // lands to choose the control scale for remote input.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only Samsung injection modes calibrate; in every other mode a touch-down
                        // changes nothing.
                        if (state.captureMode == SCREEN_CAPTURE_SAMSUNG_ELM
                                || state.captureMode == SCREEN_CAPTURE_SAMSUNG_ELM_OLD
                                || state.captureMode == SCREEN_CAPTURE_LOLLIPOP_SAMSUNG) {
                            float x = event.getX();
                            float y = event.getY();
                            // 주입된 테스트 터치(100)가 그대로 들어오면 화면 배율을 제어 배율로 사용한다.
                            if (state.captureMode == SCREEN_CAPTURE_LOLLIPOP_SAMSUNG) {
                                //pointer는 이벤트의 좌표점 개수, ToolType은 좌표점을 만든 도구 종류
                                if (event.getPointerCount() == 1 && event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN) {
                                    // Example: with screenScale 0.5, a touch arriving at x 100
                                    // sets controlScale to 0.5; any other x asks isRealCoordUsable
                                    // whether real coordinates still work.
                                    if (x == 100.0f) {
                                        state.usePrescaledCoord = false;
                                        state.controlScale = state.screenScale;
                                    } else {
                                        // If the real coordinate cannot be used, coordinates are
                                        // treated as already scaled and controlScale becomes 1.0,
                                        // so no second scaling is applied.
                                        if (ScreenCaptureManager.isRealCoordUsable(getActivity(), (int) x)) {
                                            state.usePrescaledCoord = false;
                                            state.controlScale = state.screenScale;
                                        } else {
                                            state.usePrescaledCoord = true;
                                            state.controlScale = 1.0d;
                                        }
                                    }
                                }
                            } else {
                                // Outside LOLLIPOP_SAMSUNG, any touch-down is measured with no
                                // pointer or tool-type filter: x 100 uses screenScale and anything
                                // else uses 1.0.
                                if (x == 100.0f) {
                                    state.controlScale = state.screenScale;
                                } else {
                                    state.controlScale = 1.0d;
                                }
                            }
                            Logger.d(logTag, String.format("[Main] set control scale <controlScale : %f><x : %f><y : %f><screenScale : %f><mUsePrescaledCoord : %b>",
                                    state.controlScale, x, y, state.screenScale, state.usePrescaledCoord));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Passes the finished gesture on as a click for accessibility, since the
                        // listener consumes the raw events.
                        v.performClick();
                        break;
                    default:
                        break;
                }
                // Returning true for every event keeps this view as the gesture target, so the up
                // event reaches it after the down.
                return true;
            }
        });
        return view;
    }






    /**
     * 체크 완료된 경우 호스트에 알려 메인 화면 이동
     */
    private void enterMainScreen() {
        // The host is told first; the orientation change below then applies to whatever screen the
        // host shows.
        host.onInitComplete();
        // XLarge 타입일 경우 화면 회전 가능하게..
        if (AnySupportUtils.isXLargeScreen(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }
    /**
     * Path for SCREEN_CAPTURE_SAMSUNG_ELM_OLD: device admin must be granted before the license
     * request, and onActivityResult continues the flow.
     */
    private void checkSamsungElmOld() {

        Logger.d(logTag, "checkSamsungElmOld");
        // A false return means no admin screen was started, so the license is requested at once in
        // automatic mode.
        if (!AnySupportUtils.registerDeviceAdmin(this, deviceAdminRequestCode)) {
            Logger.d(logTag, "checkSamsungElmOld - direct request Elm");
            checkSamsungElm(0);
        }
    }

    /**
     * 삼성 라이센스 활성화 요청 후 타임아웃을 건다.
     * @param mode 0 : 캡처 모드에 따라 자동 선택, 1~3 : 재시도용 요청 방식
     */
    private void checkSamsungElm(int mode) {
        // Each request arms the two-minute timeout below; the timeout is cleared only by a license
        // broadcast, by onStop, or by showing the network dialog when it fires.
        Logger.d(logTag, String.format("checkSamsungElm <mode : %d>", mode));
        // Mode 1 marks useElmMode so that a successful Knox result goes on to mode 2 instead of
        // finishing the checks.
        if (mode == 1) {
            useElmMode = true;
            AnySupportUtils.activateKnoxLicense(getActivity());
        } else if (mode == 2) {
            AnySupportUtils.activateEnterpriseLicense(getActivity(), false);
        } else if (mode == 3) {
            AnySupportUtils.activateEnterpriseLicenseAlt(getActivity(), false);
        } else { // auto mode //default mode
            // Automatic mode: the old ELM mode uses the alternative call with true; the newer
            // Samsung modes use the Knox call when the API level is supported, and otherwise the
            // alternative call with false.
            if (state.captureMode == SCREEN_CAPTURE_SAMSUNG_ELM_OLD) {
                AnySupportUtils.activateEnterpriseLicenseAlt(getActivity(), true);
            } else if (state.captureMode == SCREEN_CAPTURE_SAMSUNG_ELM || state.captureMode == SCREEN_CAPTURE_LOLLIPOP_SAMSUNG) {
                if(SupportConfig.isApiLevelSupported( ) ) {
                    AnySupportUtils.activateKnoxLicense(getActivity());
                } else {
                    AnySupportUtils.activateEnterpriseLicenseAlt(getActivity(), false);
                }
            }
        }
        timeoutRunnable.scheduleTimeout();
    }

    /**
     * 앱 애드온 업데이트 체크
     */
    private void checkAddonAppUpdate() { // 애드온 업데이트가 필요한가 아닌가 확인하는 부분
        // Decides the next step from the capture mode set by the background task: enter at once,
        // check the add-on, or start Samsung licensing.
        switch (state.captureMode) {
            case SCREEN_CAPTURE_SAMSUNG_DEDIACATED_APP:
                Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_SAMSUNG_DEDIACATED_APP");
                enterMainScreen();
                break;
            case SCREEN_CAPTURE_NOT_PERMITTED:
                Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_NOT_PERMITTED");
                enterMainScreen();
                break;
            // The add-on must be both installed and up to date; if either check fails, the install
            // dialog is shown.
            case SCREEN_CAPTURE_ADDON_SERVICE:
                Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_ADDON_SERVICE");
                if (state.isAddonInstalled(getActivity()) && state.isAddonUpToDate(getActivity())) {
                    enterMainScreen();
                } else {
                    showAddonInstallDialog();
                }
                break;
            case SCREEN_CAPTURE_LOLLIPOP:
                Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_LOLLIPOP");
                // The Lollipop mode needs the add-on only when isUniversalAddonNeeded says so.
                if (state.isUniversalAddonNeeded()) {
                    if (state.isAddonInstalled(getActivity()) && state.isAddonUpToDate(getActivity())) {
                        Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_LOLLIPOP(prepareScreenCaptureRequest)");
                        enterMainScreen();
                    } else {
                        Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_LOLLIPOP(showAddonUpdateDialog)");
                        showAddonInstallDialog();
                    }
                } else {
                    Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_LOLLIPOP(prepareScreenCaptureRequest)");
                    enterMainScreen();
                }
                break;
            // Both Samsung modes share the automatic license request; from here the flow continues
            // in InitBroadcastReceiver or in TimeoutRunnable.
            case SCREEN_CAPTURE_LOLLIPOP_SAMSUNG:
            case SCREEN_CAPTURE_SAMSUNG_ELM:
                Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_SAMSUNG_ELM");
                checkSamsungElm(modeAuto);
                break;
            case SCREEN_CAPTURE_SAMSUNG_ELM_OLD:
                Logger.d(logTag, "checkMainAppUpdate ScreenCaptureMethod - SCREEN_CAPTURE_SAMSUNG_ELM_OLD");
                checkSamsungElmOld();
                break;
        }
    }

    /**
     * Entry to the version chain: an out-of-date main app shows the update dialog, and otherwise
     * the add-on check follows.
     */
    private void checkMainAppUpdate() {
        Logger.d(logTag, "checkMainAppUpdate");
        if (!state.isMainUpToDate(getActivity())) {//현재앱의 버전이 최신 버전이 아닌경우
            Logger.d(logTag, "checkMainAppUpdate - showUpdateDialog");
            showUpdateDialog();//업데이트 다이얼 로그를 출력한다.
        } else {
            Logger.d(logTag, "checkMainAppUpdate -> checkAddonAppUpdate");
            checkAddonAppUpdate();
        }
    }
    private void checkDedicatedApp() {
        // Package names are compared ignoring case; the dialog appears only when the device needs
        // a dedicated app and this package is not it.
        if (state.isSamsungDedicatedApp(getActivity()) && !getActivity().getPackageName().equalsIgnoreCase(state.getDevicePackageName(getActivity()))) {
            //전용 앱 대상인데 현재 패키지가 전용 앱이 아닌 경우 (대소문자 무시)
            showDedicatedAppDialog();
        } else {
            checkMainAppUpdate();
        }
    }

    /**
     * Public hook with no caller in this class; it closes whichever dialog is current before
     * continuing. The enabled flag is not read.
     */
    public void onScreenCaptureDone(boolean enabled) {
        if (dialog != null) dialog.dismissAllowingStateLoss();
        checkCompleteAndMoveNextPage();
    }
    /**
     * For Samsung injection modes, injects a test tap 100 pixels right of and below the decor
     * view's screen origin, so the splash touch listener can calibrate controlScale; all modes
     * then go to the intro screen.
     */
    private void checkCompleteAndMoveNextPage() {
        CaptureMode captureType = state.captureMode;
        if(captureType == SCREEN_CAPTURE_SAMSUNG_ELM
                || captureType == SCREEN_CAPTURE_SAMSUNG_ELM_OLD
                || captureType == SCREEN_CAPTURE_LOLLIPOP_SAMSUNG) {
            try {
                RemoteInjection remoteInjection = EnterpriseDeviceManager.getInstance(getActivity().getApplicationContext()).getRemoteInjection();
                // The offset of 100 is the x value the touch listener compares against to decide
                // whether injected coordinates arrive unchanged.
                Point point = AnySupportUtils.getViewLocationOnScreen(getActivity().getWindow().getDecorView());
                long downTime = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(
                        downTime,
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        (float) point.x + 100,
                        (float) point.y + 100,
                        0
                );
                remoteInjection.injectPointerEvent(event,false );
                // The up event keeps the down's downTime and is stamped 51 ms later, so the pair
                // forms one tap.
                event = MotionEvent.obtain(
                        downTime,
                        SystemClock.uptimeMillis() + 51,
                        MotionEvent.ACTION_UP,
                        (float) point.x + 100,
                        (float) point.y + 100,
                        0
                );
                remoteInjection.injectPointerEvent(event,false);
                Logger.d(logTag, String.format("[Main] test control scale <scale : %f><x : %f><y : %f>",
                        state.controlScale,
                        (float) point.x + 100,
                        (float) point.y + 100
                ));
                // Blocks the calling thread for one second before the intro screen is requested.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Logger.d(logTag, "checkCompleteAndMoveNextPage : error" + ie.toString());
                ie.printStackTrace();
            } catch (Exception e) {
                Logger.d(logTag, "checkCompleteAndMoveNextPage : error" + e.toString());
                e.printStackTrace();
            }
        }
        host.navigateTo(MainActivity.FragmentType.FRAGMENT_INTRO);
    }

    /**
     * A new menu is built on every button press, and the help item is added only when it is not
     * hidden.
     */
    private void showMenu() {
        contextMenu = new AnySupportCustomContextMenu(getActivity());
        if (!ActivityHelper.isHelpMenuHidden()) {
            // Each item's third argument is an IntroMenuItem ordinal, the same number onItemClick
            // uses to index values().
            contextMenu.addItem(getResources().getString(R.string.intro_menu_help), R.drawable.menu_help,
                    IntroFragment.IntroMenuItem.MENU_ITEM_HELP.ordinal());
        }
        contextMenu.addItem(getResources().getString(R.string.intro_menu_verinfo), R.drawable.menu_help,
                IntroFragment.IntroMenuItem.MENU_ITEM_VER_INFO.ordinal());
        contextMenu.addItem(getResources().getString(R.string.intro_menu_setting), R.drawable.menu_setting,
                IntroFragment.IntroMenuItem.MENU_ITEM_SETTING.ordinal());
        contextMenu.setItemClickListener(new MenuItemSelectionListener());
        if (getActivity() != null) contextMenu.show(getActivity().getSupportFragmentManager(), "");
    }
    private class MenuItemSelectionListener implements AnySupportCustomContextMenu.ItemClickListener {
        @Override
        public void onItemClick(final int position) {// values 는 선언된 순서대로 나열된 array 를 반환해줌
            // values() is indexed directly, so an int outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            IntroFragment.IntroMenuItem menuItem = IntroFragment.IntroMenuItem.values()[position];
            switch (menuItem) {
                case MENU_ITEM_SETTING:
                    host.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING);
                    break;
                case MENU_ITEM_HELP:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anf) {
                        // No app can open the link: nothing opens.
                    }
                    break;
                case MENU_ITEM_VER_INFO:
                    host.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING_INFO);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Loads device information off the main thread and then starts the check chain on the main
     * thread; onStop cancels it.
     */
    private class LicenseCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step; cancelling here turns
            // doInBackground into a no-op, and the network dialog stands in for an
            // unsupported-device message.
            if(!AnySupportUtils.isSupportedDevice(getActivity())) {
                cancel(true);
                showNetworkUnavailableDialog();
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                // updateCaptureMode runs even when the fetch fails, so captureMode is set before
                // onPostExecute reads it.
                boolean networkResult = state.fetchMobileInfo(getActivity());
                state.updateCaptureMode(getActivity());
                return networkResult;
            }
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            Logger.d(logTag, "[Main] CheckAsyncTask - onPostExecute");
            // A false result, meaning the fetch failed, shows the network dialog; otherwise a
            // device with dedicated apps enabled is checked for the right package first.
            if (!isCancelled()) {
                if (!result) {
                    showNetworkUnavailableDialog();
                } else {
                    if (state.dedicatedAppEnabled) {
                        checkDedicatedApp();
                    } else {
                        checkMainAppUpdate();
                    }
                }
            }
        }
    }
    /**
     * Timer for ELM activation timeout.
     */
    private class TimeoutRunnable implements Runnable {
        /**
         * 120 * 1000 ms is two minutes per license request.
         */
        private final int timeoutMillis = 120 * 1000;

        public void scheduleTimeout() {
            // Earlier posts are not removed, so each request adds its own pending timeout to the
            // handler.
            handler.postDelayed(this, timeoutMillis);
        }
        public void cancelTimeout() {
            // Doubles as the marker that a license result was consumed, which the receiver checks
            // before handling a broadcast.
            elmActivateFailed = true;
            handler.removeCallbacks(this);
        }

        public void run() {
            // Runs on the handler's thread when no license result arrives in time; the user can
            // then only finish the activity or go to settings.
            showNetworkUnavailableDialog();
        }
    }
}
