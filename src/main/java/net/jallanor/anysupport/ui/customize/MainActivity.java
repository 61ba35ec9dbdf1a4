/*
 * Hosts the app's screens as one reused fragment per screen in a single container, and links them
 * to AnySupportMainService through Messengers. showFragment swaps the container and records the
 * current and previous screen. Back presses, dialer keys and service replies are routed by the
 * current screen. Fragments reach the activity through the listener interfaces it implements, and
 * most of those calls become numbered messages sent by SendMessageToService. Replies arrive on
 * MainHandler and go to handleServiceMessage, which passes them to a fragment only while that
 * fragment is on screen. onCreate applies link parameters to SupportConfig, picks the first screen
 * and starts or binds the service; onDestroy unbinds and then either stops the service or
 * unregisters from SupportConfig.
 */
package net.jallanor.anysupport.ui.customize;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.fragment.AppAccessibleFragment;
import net.jallanor.anysupport.ui.fragment.ChatFragment;
import net.jallanor.anysupport.ui.fragment.ChatListContentFragment;
import net.jallanor.anysupport.ui.fragment.ChatListFragment;
import net.jallanor.anysupport.ui.fragment.ConnectedFragment;
import net.jallanor.anysupport.ui.fragment.DialerFragment;
import net.jallanor.anysupport.ui.fragment.EndFragment;
import net.jallanor.anysupport.ui.fragment.InitFragment;
import net.jallanor.anysupport.ui.fragment.IntroFragment;
import net.jallanor.anysupport.ui.fragment.MainFragment;
import net.jallanor.anysupport.ui.fragment.SessionRestoreFragment;
import net.jallanor.anysupport.ui.fragment.SettingFragment;
import net.jallanor.anysupport.ui.fragment.SettingInfoFragment;
import net.jallanor.anysupport.ui.fragment.SplashFragment;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.AnySupportUtils;
import unnamed.Logger;
import unnamed.SupportConfig;

/**
 * Implements every fragment callback interface, so navigation and service requests from any screen
 * end up in showFragment or SendMessageToService here.
 */
public class MainActivity extends AppCompatActivity implements SplashFragment.SplashNavigator, InitFragment.InitHost,
        IntroFragment.Navigator, SettingInfoFragment.SettingInfoListener, SettingFragment.SettingNavigator, AppAccessibleFragment.BackListener,
        ChatListFragment.ChatListListener, ChatListContentFragment.BackListener,
        DialerFragment.DialerCallback, MainFragment.MainNavigator, EndFragment.EndCallback, ChatFragment.NavigationListener,
        SessionRestoreFragment.SessionEndListener {

    private static final String TAG = "AnySupport";

    /**
     * Drives onBackPressed, dispatchKeyEvent, the animation choice in showFragment and whether a
     * service reply reaches a fragment.
     */
    public FragmentType currentFragmentId;
    /**
     * The screen that onBack returns to; showFragment sets it to the screen being left.
     */
    public FragmentType previousFragmentId;

    /**
     * Each screen is one instance created with the activity, and showFragment puts the same object
     * back each time, so values set on a fragment (such as the chat history in openChat) stay on
     * it between visits.
     */
    public SplashFragment splashFragment = new SplashFragment();
    public InitFragment initFragment = new InitFragment();
    public IntroFragment introFragment = new IntroFragment();
    public SettingFragment settingFragment = new SettingFragment();
    public SettingInfoFragment settingInfoFragment = new SettingInfoFragment();
    public AppAccessibleFragment appAccessibleFragment = new AppAccessibleFragment();
    public DialerFragment dialerFragment = new DialerFragment();
    public ConnectedFragment connectedFragment = new ConnectedFragment();
    public MainFragment mainFragment = new MainFragment();
    public ChatListFragment chatListFragment = new ChatListFragment();
    public ChatListContentFragment chatListContentFragment = new ChatListContentFragment();
    public ChatFragment chatFragment = new ChatFragment();
    public EndFragment endFragment = new EndFragment();
    public SessionRestoreFragment sessionRestoreFragment = new SessionRestoreFragment();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; SendMessageToService
     * treats null as a lost service.
     */
    public Messenger serviceMessenger;
    public MainHandler mainHandler = new MainHandler(this);
    /**
     * Sent as replyTo on outgoing messages so the service can post replies to mainHandler on this
     * activity's thread.
     */
    public Messenger replyMessenger = new Messenger(mainHandler);
    public ServiceConnector serviceConnector = new ServiceConnector();
    /**
     * Set as soon as bindService is called, not when the connection succeeds, so unbindMainService
     * pairs exactly one unbindService with each bind.
     */
    public boolean serviceBound = false;

    /**
     * Process-wide singleton holding the connection flags, capture mode and link overrides that
     * onCreate and onDestroy read.
     */
    public SupportConfig supportConfig = SupportConfig.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 액티비티 => 타이틀 바 없음
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 꺼짐 방지 RUN
        setContentView(R.layout.screen_base);

        // 디스플레이 컷아웃 영역 사용 안 함
        if (!AnySupportUtils.isOneUiDevice(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);

        }
        // API 26 에서는 화면 방향을 고정하지 않음
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Portrait is forced when the helper asks for it; an xlarge screen whose default
            // orientation is landscape is locked to sensor landscape; an xlarge screen with a
            // portrait default gets no request; every other device gets sensor portrait.
            if (ActivityHelper.shouldForcePortrait(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (AnySupportUtils.isXLargeScreen(this)) {
                if (AnySupportUtils.getDefaultOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        // Paired with unregisterActivity in onDestroy.
        supportConfig.registerActivity(this);
        // maxMemory is the heap limit in bytes for this process and is only logged.
        long availableMemory = Runtime.getRuntime().maxMemory();
        Logger.d(TAG, "[Main] maxMemory:" + Long.toString(availableMemory));

        // url scheme intent 처리
        Intent intent = getIntent();

        if (intent != null) {

            Uri receivedata = intent.getData();

            // Only launches through a URI carry query parameters; a plain launch skips straight to
            // choosing the screen.
            if (receivedata != null) {

                String accessCode = receivedata.getQueryParameter("accessCode");
                String kmsAddr = receivedata.getQueryParameter("kmsAddr");
                String kmsPort = receivedata.getQueryParameter("kmsPort");
                String ap2pAddr = receivedata.getQueryParameter("ap2pAddr");
                String ap2pPort = receivedata.getQueryParameter("ap2pPort");
                String urlAddr = receivedata.getQueryParameter("urlAddr");

                // Missing parameters become empty strings so the isEmpty and equalsIgnoreCase
                // checks below never see null.
                if (accessCode == null) accessCode = "";
                if (kmsAddr == null) kmsAddr = "";
                if (kmsPort == null) kmsPort = "";
                if (ap2pAddr == null) ap2pAddr = "";
                if (ap2pPort == null) ap2pPort = "";
                if (urlAddr == null) urlAddr = "";

                Logger.d(TAG, String.format("[Main] MainActivity onCreate <UrlScheme receivedata : %s>", receivedata.toString()));
                Logger.d(TAG, String.format("[Main] MainActivity onCreate <UrlScheme AccessCode : %s><kmsAddr : %s><kmsPort : %s><ap2pAddr : %s><ap2pPort : %s><urlAddr : %s>"
                        , accessCode, kmsAddr, kmsPort, ap2pAddr, ap2pPort, urlAddr));

                // Server addresses are taken only on the trusted server domain: a link that names
                // another host leaves the configured server, relay and URL in place.
                String trustedDomain = getString(R.string.default_server_domain);
                // Any non-empty access code replaces the configured one; ports are applied
                // whenever present, with no host check.
                if (!accessCode.isEmpty()) supportConfig.accessCodeOverride = accessCode;
                // The check compares the whole value with the domain string, ignoring case, so the
                // only value this can ever store is that domain itself; any other host leaves
                // serverIpOverride untouched.
                if (trustedDomain.equalsIgnoreCase(kmsAddr)) supportConfig.serverIpOverride = kmsAddr;
                if (!kmsPort.isEmpty()) supportConfig.serverPortOverride = Integer.parseInt(kmsPort);
                if (trustedDomain.equalsIgnoreCase(ap2pAddr)) supportConfig.ap2pIp = ap2pAddr;
                if (!ap2pPort.isEmpty()) supportConfig.ap2pPort = Integer.parseInt(ap2pPort);
                // The host of urlAddr is compared, but the full URL is stored; an empty urlAddr
                // parses to a URI with a null host, which equalsIgnoreCase treats as no match.
                if (trustedDomain.equalsIgnoreCase(Uri.parse(urlAddr).getHost())) supportConfig.urlAddrOverride = urlAddr;
            }
        }


        // 현재 화면 설정
        FragmentType fragmentID = FragmentType.values()[intent.getIntExtra("fragmentID", (supportConfig.connected.get()) ? FragmentType.FRAGMENT_MAIN.ordinal() : FragmentType.FRAGMENT_SPLASH.ordinal())];

        Logger.d(TAG, String.format("[Main] MainActivity onCreate <connected : %b><fragmentID : %d>",
                supportConfig.connected.get(), fragmentID.ordinal()));

        // 미연결 상태에서 MAIN 으로 넘어 오는경우 방지
        if (fragmentID == FragmentType.FRAGMENT_MAIN && !supportConfig.connected.get()) {
            fragmentID = FragmentType.FRAGMENT_SPLASH;
        }

        // 세션이 유지 중이면 MAIN 화면으로 이동
        if (supportConfig.sessionRestoring.get()) {
            // A restoring session overrides both the extra and the guard above it.
            fragmentID = FragmentType.FRAGMENT_MAIN;
        }

        // Both start equal, so previousFragmentId is never null and an immediate onBack shows the
        // same screen again.
        previousFragmentId = fragmentID;
        currentFragmentId = fragmentID;
        showFragment(fragmentID);

        // Not connected, not restoring and not on the splash means the service has nothing to
        // resume; the screen is marked as END without showing the end fragment, so the bind below
        // is skipped and onDestroy leaves the service alone. From the splash while disconnected,
        // the service is started first so the bind below has something to connect to.
        if (!supportConfig.connected.get() && !supportConfig.sessionRestoring.get() && currentFragmentId != FragmentType.FRAGMENT_SPLASH) {
            currentFragmentId = FragmentType.FRAGMENT_END;
        } else if (!supportConfig.connected.get() && currentFragmentId == FragmentType.FRAGMENT_SPLASH) {
            startMainService();
        }

        if (currentFragmentId != FragmentType.FRAGMENT_END) {
            // bindMainService binds without auto-create, so this connects only to a service
            // already running, either the one just started or one kept alive by a connected
            // session.
            bindMainService();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 액티비티 종료시 콜백 메소드

    @Override
    public void onDestroy() {
        Logger.d(TAG, "[Main] onDestroy");

        // Only the older Samsung capture mode registered a device admin, so only that mode removes
        // it here.
        if (supportConfig.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM_OLD) {
            AnySupportUtils.unregisterDeviceAdmin(this);
        }
        // Unbinding first sends the detach message while serviceMessenger is still set.
        unbindMainService();
        // A disconnected exit from any screen but END stops the service; after a session or from
        // the end screen the service is left running and only this activity is unregistered.
        if (supportConfig.connected.get() == false && currentFragmentId != FragmentType.FRAGMENT_END) {
            Logger.d(TAG, "[Main] Stop");
            stopMainService();
        } else {
            Logger.d(TAG, "[Main] End");
            supportConfig.unregisterActivity(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each screen decides its own back behaviour; SPLASH and CONNECTED fall through to the
        // default system back.
        switch (currentFragmentId) {
            case FRAGMENT_INTRO: {
                introFragment.handleBackPress();
                break;
            }
            case FRAGMENT_SETTING: {
                settingFragment.goBack();
                break;
            }
            case FRAGMENT_SETTING_INFO: {
                settingInfoFragment.goBack();
                break;
            }
            case FRAGMENT_APP_ACCESS_CONTROL: {
                appAccessibleFragment.handleBack();
                break;
            }
            case FRAGMENT_CHAT: {
                chatFragment.navigateToMain();
                break;
            }
            case FRAGMENT_CHAT_LIST_CONTENT: {
                chatListContentFragment.onBack();
                break;
            }
            case FRAGMENT_CHAT_LIST: {
                chatListFragment.navigateToSettings();
                break;
            }
            case FRAGMENT_MAIN: {
                mainFragment.onQuitRequested();
                break;
            }
            case FRAGMENT_DIALER: {
                dialerFragment.onBackPressed();
                break;
            }
            case FRAGMENT_SESSION_RESTORE: {
                sessionRestoreFragment.onQuitRequested();
                break;
            }
            case FRAGMENT_INIT:
                // Back on the init screen closes the activity without notifying the service.
                finish();
                break;
            case FRAGMENT_END: {
                endFragment.exitApp();
                break;
            }
            default: {
                super.onBackPressed();
                break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Only key-up events are consumed, and only on the dialer; key-down events and all
            // other keys still reach the default dispatch.
            if (event.getAction() == KeyEvent.ACTION_UP && currentFragmentId == FragmentType.FRAGMENT_DIALER) {
                int keyCode = event.getKeyCode();
                // KEYCODE_0 to KEYCODE_9 are consecutive constants, so the range test covers the
                // ten digit keys.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
                    dialerFragment.handleKeyCode(keyCode);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 초기화 요청 (Callback) 메소드

    @Override
    public void onInitComplete() {
        // When the message cannot be sent, SendMessageToService has already stopped the service
        // (and may have shown END), and the activity then closes.
        if (!SendMessageToService(Message.obtain(null, 3))) {
            finish();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Service Connect / Disconnect 메소드

    public class ServiceConnector implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder returned by the service is wrapped so messages can be sent to it.
            serviceMessenger = new Messenger(iBinder);
            // The first message carries replyTo so the service learns where to send its replies.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            SendMessageToService(msg);
            // The splash screen waits for this point before moving on.
            if (MainActivity.this.currentFragmentId == FragmentType.FRAGMENT_SPLASH) {
                splashFragment.waitForService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the messenger makes later sends stop the service and show END instead of
            // using a dead binder.
            serviceMessenger = null;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 백그라운드 서비스 Bind 요청

    public final void bindMainService() {
        Intent intent = new Intent(this, AnySupportMainService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so binding never creates the service; onServiceConnected
        // fires only once the service is running.
        bindService(intent, serviceConnector, 0);
        serviceBound = true;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 서비스에서 Message 수신

    public static class MainHandler extends Handler {
        /**
         * A weak reference lets the activity be collected even while messages for this handler are
         * still queued.
         */
        public final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {activityRef = new WeakReference<>(activity);}

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone are dropped.
            if (activity != null) {
                activity.handleServiceMessage(msg);
            }
        }
    }

    public final void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Receiving what 3 calls onInitComplete, which sends what 3 back to the service.
                onInitComplete();

                // let the sensor decide the orientation on xlarge devices
                if (AnySupportUtils.isXLargeScreen(this)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                // bring anySupport to the front
                AnySupportUtils.bringAppToFront(this, this.getPackageName());
                Logger.d(TAG, "[Service -> Main] Addon Installed");
                break;
            case 1:
                // Replies for the dialer, main and init screens are ignored when another screen is
                // current, so a reply that arrives after navigation is lost.
                if (currentFragmentId == FragmentType.FRAGMENT_DIALER) {
                    dialerFragment.onConnectResult(msg.arg1);
                }
                break;
            case 2:
                if (currentFragmentId == FragmentType.FRAGMENT_DIALER) {
                    dialerFragment.onConnectError(msg.arg1);
                }
                break;
            case 5:
                // what 5 shows END whatever the current screen is.
                showFragment(FragmentType.FRAGMENT_END);
                break;
            case 6:
                if (currentFragmentId == FragmentType.FRAGMENT_MAIN) {
                    mainFragment.finishSession();
                }
                break;
            case 4:
                if (currentFragmentId == FragmentType.FRAGMENT_INIT) {
                    // arg1 is read as a boolean: any non-zero value means true.
                    initFragment.onScreenCaptureDone(msg.arg1 != 0);
                }
                break;
            case 12:
                // Only arg1 equal to 1 updates the main screen; every other value is ignored.
                if (currentFragmentId == FragmentType.FRAGMENT_MAIN && msg.arg1 == 1) {
                    mainFragment.showRunningState();
                }
                break;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 서비스로 Message 송신

    public final boolean SendMessageToService(Message msg) {
        // Returns true only when the message was handed to the service's messenger.
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send stops the service but stays on the current screen; only the
                // no-messenger path below also shows END.
                stopMainService();
                Logger.d(TAG, String.format("[Main -> Service] Send to Service <error : %s>", e.toString()));
                return false;
            }
            return true;
        }
        // With no messenger, the service is stopped and the END screen is shown.
        stopMainService();
        showFragment(FragmentType.FRAGMENT_END);
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 백그라운드 서비스 시작 요청 메소드

    public final void startMainService() {
        Logger.d(TAG, "[Main] startAnySupportService");

        Intent intent = new Intent(this, AnySupportMainService.class);
        // A started service outlives this activity's binding, which lets a session continue after
        // the activity is destroyed.
        startService(intent);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 백그라운드 서비스 종료 요청 메소드

    public final void stopMainService() {
        // stopService is wrapped so a failure is logged instead of aborting onDestroy.
        try {
            Intent intent = new Intent(this, AnySupportMainService.class);
            stopService(intent);
        } catch (Exception e) {
            Logger.d(TAG, String.format("[Main<->Web] stopService <error : %s>", e.toString()));
        }
    }

    public final void unbindMainService() {
        // The detach message, carrying replyTo, is sent only while the messenger is still live.
        if (serviceMessenger != null) {
            Message msg = Message.obtain(null, 2);
            msg.replyTo = replyMessenger;
            SendMessageToService(msg);
        }
        // Unbound even when the service never connected or has disconnected.
        if (serviceBound) {
            unbindService(serviceConnector);
            serviceBound = false;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 화면 이동 메소드

    public final void showFragment(FragmentType fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // An unknown type leaves the screen and both ids unchanged; the transaction that was begun
        // is never committed.
        if (getFragment(fragment) == null) return;

        // 이전 화면과 다음 화면에 따라 슬라이드 방향 결정
        if (currentFragmentId == FragmentType.FRAGMENT_DIALER && fragment == FragmentType.FRAGMENT_INTRO) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

        } else if (currentFragmentId == FragmentType.FRAGMENT_CHAT || currentFragmentId == FragmentType.FRAGMENT_SETTING_INFO) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

        } else if (currentFragmentId == FragmentType.FRAGMENT_CHAT_LIST_CONTENT) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

        } else if (currentFragmentId == FragmentType.FRAGMENT_APP_ACCESS_CONTROL) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

        } else if (currentFragmentId == FragmentType.FRAGMENT_SETTING) {
            // From settings, the chat list and app access screens slide in from the right; any
            // other target, such as intro, slides back the other way.
            if (fragment ==FragmentType.FRAGMENT_CHAT_LIST || fragment == FragmentType.FRAGMENT_APP_ACCESS_CONTROL) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

            } else {
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            }

        } else if (currentFragmentId == FragmentType.FRAGMENT_CHAT_LIST) {
            if (fragment == FragmentType.FRAGMENT_CHAT_LIST_CONTENT) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            }

        } else if (fragment == FragmentType.FRAGMENT_INTRO || fragment == FragmentType.FRAGMENT_DIALER || fragment == FragmentType.FRAGMENT_SETTING || fragment == FragmentType.FRAGMENT_SETTING_INFO || fragment == FragmentType.FRAGMENT_CHAT) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

        }

        // The same fragment object is looked up twice; getFragment returns a field, so both calls
        // give the same instance.
        transaction.replace(R.id.layout_parent, getFragment(fragment));
        // commitAllowingStateLoss does not throw when called after onSaveInstanceState, which
        // service replies can trigger; the change can then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();

        if (fragment == FragmentType.FRAGMENT_SETTING) {
            // Runs before currentFragmentId is updated, so settings receives the screen it was
            // opened from.
            settingFragment.setPendingScreen(currentFragmentId);
        }

        // Example: going from SETTING to CHAT_LIST leaves previous SETTING and current CHAT_LIST;
        // onBack then shows SETTING and previous becomes CHAT_LIST, so repeated onBack calls
        // switch between the two screens.
        this.previousFragmentId = currentFragmentId;
        this.currentFragmentId = fragment;
    }

    @Override
    public void navigateTo(FragmentType fragment) {
        showFragment(fragment);
    }

    /**
     * Maps each type to its field; a type added to FragmentType without a case here makes
     * getFragment return null, and showFragment then ignores the request.
     */
    public final Fragment getFragment(FragmentType type) {
        switch (type) {
            case FRAGMENT_SPLASH: return splashFragment;
            case FRAGMENT_INIT: return initFragment;
            case FRAGMENT_INTRO: return introFragment;
            case FRAGMENT_SETTING: return settingFragment;
            case FRAGMENT_SETTING_INFO: return settingInfoFragment;
            case FRAGMENT_APP_ACCESS_CONTROL: return appAccessibleFragment;
            case FRAGMENT_DIALER: return dialerFragment;
            case FRAGMENT_CONNECTED: return connectedFragment;
            case FRAGMENT_MAIN: return mainFragment;
            case FRAGMENT_CHAT_LIST: return chatListFragment;
            case FRAGMENT_CHAT_LIST_CONTENT: return chatListContentFragment;
            case FRAGMENT_CHAT: return chatFragment;
            case FRAGMENT_END: return endFragment;
            case FRAGMENT_SESSION_RESTORE: return sessionRestoreFragment;
        }
        Logger.d(TAG, "[Main] get fragment error");
        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 화면 이동 (Callback) 메소드

    @Override
    public void onBack() {
        // Goes back only one step, because showFragment overwrites previousFragmentId on every
        // call.
        showFragment(previousFragmentId);
    }

    @Override
    public void openChat(ArrayList historyItems, String otherName) {
        // The history and title are set on the reused fragment before it is shown, so it shows the
        // new conversation.
        chatListContentFragment.setHistoryItems(historyItems);
        chatListContentFragment.setChatTitle(otherName);
        showFragment(FragmentType.FRAGMENT_CHAT_LIST_CONTENT);
    }

    @Override
    public void endSession() {
        SendMessageToService(Message.obtain(null, 6));
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 서비스 요청 (Callback) 메소드

    @Override
    public void onCancel() {
        Message msg = Message.obtain(null, 5);
        SendMessageToService(msg);
    }

    @Override
    public void connect(int accessCode) {
        // The access code is sent as arg1 of message 4; the result arrives later as message 1 or 2
        // and goes to the dialer.
        Message msg = Message.obtain(null, 4);
        msg.arg1 = accessCode;
        SendMessageToService(msg);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // 일시정지 설정 메소드

    @Override
    public void setAppPaused(boolean flag) {
        Message msg = Message.obtain(null, 7);
        // The flag is sent as arg1, 1 for true and 0 for false.
        msg.arg1 = (flag ? 1 : 0);
        SendMessageToService(msg);
    }

    /**
     * The order is part of the intent contract: onCreate turns the fragmentID extra into a value
     * by ordinal, so reordering or inserting values changes which screen an existing intent opens.
     */
    public enum FragmentType {
        FRAGMENT_SPLASH,
        FRAGMENT_INIT,
        FRAGMENT_INTRO,
        FRAGMENT_SETTING,
        FRAGMENT_SETTING_INFO,
        FRAGMENT_APP_ACCESS_CONTROL,
        FRAGMENT_DIALER,
        FRAGMENT_MAIN,
        FRAGMENT_CONNECTED,
        FRAGMENT_CHAT_LIST,
        FRAGMENT_CHAT_LIST_CONTENT,
        FRAGMENT_CHAT,
        FRAGMENT_END,
        FRAGMENT_SESSION_RESTORE
    }
}
