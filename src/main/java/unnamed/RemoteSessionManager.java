/*
 * Runs one remote-support session on the device and links a native engine, a signalling
 * connection, screen capture, chat, file transfer and status helpers that it builds and wires
 * together. Control comes in three ways: client Messengers send numbered requests that
 * MessageHandler passes to dispatchMessage, the native engine reports through CallbackRegistry,
 * and the connection and capture helpers call the listener methods implemented here. A session
 * goes from startNativeSession through onConnected to startRemoteSession, and cleanRemoteSession
 * ends it. If the link is lost, SessionRestoreThread retries the handshake first. Cross-thread
 * state lives mostly in SupportConfig's atomic flags (sessionRunning, connected,
 * sessionRestoring), and results reach clients through broadcast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import net.jallanor.anysupport.Native.NativeAnySupport;
import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the listener for capture, native, connection, app-lock and
 * connection-manager callbacks. Every callback therefore shares the same fields, and the
 * synchronized methods lock this instance.
 */
public class RemoteSessionManager implements CaptureBase.CaptureOptions, EventsListener, AppAccessController.LockListener, ConnectionManager.Listener, ConnectionListener, NativeEventListener {
    /**
     * Reply Messengers of registered clients. dispatchMessage and broadcast both lock the list
     * itself, because registration and broadcasts can happen on different threads.
     */
    public ArrayList<Messenger> clientMessengers;
    /**
     * Null until initCoreEventManager runs, and swapped for a NoCaptureManager when preparing
     * fails. startNativeSession, onViewerSizeChanged, startRemoteSession and cleanRemoteSession
     * use it without a null check, so the capture must be prepared before a session starts.
     */
    public CaptureBase coreManager;
    public Context ctx;
    public FileTransferManager fileTransferManager;
    public Handler handler;
    public ChatManager imChatManager;
    public ChatSession imSessionManager;
    /**
     * Angle last passed to the native engine by updateRotation. It is -1 before the first call and
     * is reset to -1 whenever the agent's rotation changes.
     */
    public int lastRotationAngle = -1;
    public AppAccessController appAccessController;
    /**
     * Rotation type last sent, or -1. updateRotation sends a type only when it differs from this
     * value, so resetting it to -1 forces the next type to be sent again.
     */
    public int lastRotationType = -1;
    public ConnectionManager mConnectionManager;
    /**
     * Agent rotation that updateRotation last applied. It starts at 0, so an agent rotation of 0
     * never triggers the offset branch.
     */
    public int mLastRotationByAgent = 0;
    public MessageHandler msgHandler;
    public NativeAnySupport nativeService;
    public NativeSender nativeSender;
    /**
     * Reconnect budget. onSessionLost sets it to 3 and each onReconnectFailed uses one attempt.
     */
    public int nConnectionRetry = 0;
    /**
     * Signalling connection. Message 4 replaces it with a fresh instance, so other code must read
     * the field again and not keep an old reference.
     */
    public KmsConnection proxy;
    public EventsManager remoteControlEventsManager;
    public CallbackRegistry remoteControlEventsRegistry;
    public RemoteStatusMonitor remoteStatusMonitor;
    /**
     * Viewer scale last computed by onViewerSizeChanged. It is 100 until the first viewer size
     * arrives.
     */
    public int scalePercent = 100;
    public AnySupportMainService service;
    public SupportConfig settings;
    public SessionRestoreThread restoreThread;
    public TransferManager transferManager;

    /**
     * Posted at the end of startRemoteSession, so the overlay calls run on the thread that
     * msgHandler is bound to, not on the caller's thread.
     */
    class ShowSessionUiTask implements Runnable {
        ShowSessionUiTask() {
        }

        @Override
        public void run() {
            // The floating button and chat view also need non-add-on mode and visible UI; the
            // status bar and border depend only on isSessionUiHidden.
            if (!RemoteSessionManager.this.settings.isSessionUiHidden() && !ActivityHelper.isAddonMode() && !ActivityHelper.isUiHidden()) {
                RemoteSessionManager.this.imChatManager.showFloatingButton();
                RemoteSessionManager.this.imChatManager.showChatView();
            }
            if (!RemoteSessionManager.this.settings.isSessionUiHidden()) {
                RemoteSessionManager.this.imChatManager.showStatusBar();
                RemoteSessionManager.this.imChatManager.showBorder();
            }
        }
    }

    /**
     * Posted by showRestoringFragment, which is called from the restore thread, so hiding the
     * status bar is handed off to msgHandler's thread.
     */
    class HideStatusBarTask implements Runnable {
        HideStatusBarTask() {
        }

        @Override
        public void run() {
            if (!RemoteSessionManager.this.settings.isSessionUiHidden()) {
                RemoteSessionManager.this.imChatManager.hideStatusBar();
            }
        }
    }

    /**
     * Static, and holds the manager only weakly, so queued messages do not keep the manager alive.
     * A message that arrives after the manager has been collected is dropped. The no-argument
     * Handler constructor binds it to the Looper of the thread that creates it.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<RemoteSessionManager> owner;

        public MessageHandler(RemoteSessionManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            RemoteSessionManager remoteSessionManager = this.owner.get();
            if (remoteSessionManager != null) {
                remoteSessionManager.dispatchMessage(msg);
            }
        }
    }

    /**
     * Retries the handshake every 100 ms after a lost session. It stops when a handshake succeeds,
     * when 120 s have passed, or when it is interrupted.
     */
    public class SessionRestoreThread extends Thread {
        /**
         * Time when run began, in milliseconds. Both deadline checks measure from it, and it stays
         * 0 until run starts.
         */
        public long start = 0L;

        public SessionRestoreThread() {
        }

        /**
         * 120000 ms is two minutes, after which restoring gives up.
         */
        public final boolean isRestoreTimedOut() {
            return System.currentTimeMillis() - this.start > 120000L;
        }

        /**
         * Becomes true once 10 s have passed. run uses it to show the restoring screen a single
         * time.
         */
        public final boolean isRestoreWarning() {
            return System.currentTimeMillis() - this.start > 10000L;
        }

        /**
         * Returns true only when handshake returns 0. If proxy or settings is null it returns
         * false without trying; release nulls settings.
         */
        public final boolean tryRestoreSession() {
            if (RemoteSessionManager.this.proxy == null || RemoteSessionManager.this.settings == null) {
                return false;
            }
            int ret = RemoteSessionManager.this.proxy.handshake(RemoteSessionManager.this.settings.serverId, true);
            Logger.d("AnySupportService", String.format("[Main] Session Restore <result : %d>", ret));
            if (ret == 0) {
                return true;
            }
            return false;
        }

        @Override
        public void run() {
            this.start = System.currentTimeMillis();
            // sessionRestoring tells startRemoteSession that this start is a restore, so it keeps the stored
            // START_TIME and skips onSessionStarted. stopSessionRestoreThread or the timeout clears it again.
            RemoteSessionManager.this.settings.sessionRestoring.set(true);
            boolean warningShown = false;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if (isRestoreTimedOut()) {
                        Logger.d("AnySupportService", "[Main] SessionRestoreThread <error : timeout>");
                        // Passing true for bReconnecting forces the cleanup even though
                        // onSessionLost already cleared sessionRunning. It also skips
                        // stopSessionRestoreThread, which would otherwise interrupt this very
                        // thread and join it for up to 3 s, so sessionRestoring is cleared here
                        // before the end screen opens.
                        RemoteSessionManager.this.settings.sessionRestoring.set(false);
                        RemoteSessionManager.this.cleanRemoteSession(true, false, false);
                        return;
                    } else if (tryRestoreSession()) {
                        // Reconnect flag 1 tells the engine this is a restore. sessionRestoring is
                        // still set, so startRemoteSession later keeps the stored start time.
                        RemoteSessionManager.this.startNativeSession(true);
                        return;
                    } else {
                        // If the thread is interrupted during sleep, an InterruptedException ends
                        // the loop through the catch. The isInterrupted check catches interrupts
                        // that arrive between sleeps.
                        Thread.sleep(100);
                        // Example: failed attempts repeat about every 100 ms; the first failure
                        // after 10,000 ms opens the restoring screen, and warningShown stops it
                        // from opening again on later failures.
                        if (isRestoreWarning() && !warningShown) {
                            RemoteSessionManager.this.showRestoringFragment();
                            warningShown = true;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Reached when stopSessionRestoreThread interrupts the thread. The thread ends
                // without any cleanup of its own, because that caller does the teardown.
                Logger.d("AnySupportService", String.format("[Main] SessionRestoreThread <error : %s>", e.toString()));
            }
        }
    }

    public RemoteSessionManager(Context context, AnySupportMainService service, Handler handler) {
        this.ctx = context;
        this.service = service;
        this.handler = handler;
        // Created before initialize so that it exists before any helper or client can post to it.
        this.msgHandler = new MessageHandler(this);
        initialize(context);
    }

    /**
     * Build order matters: nativeSender needs nativeService; chat session, status monitor and
     * nativeSender must exist before EventsManager and TransferManager, which take them. After
     * that, native events flow into the registry, which passes them to this object and to the
     * file-transfer, chat, chat-session, events and transfer helpers.
     */
    public void initialize(Context context) {
        this.settings = SupportConfig.getInstance();
        this.clientMessengers = new ArrayList<>();
        // Given the application context, not the caller's context.
        this.nativeService = new NativeAnySupport(context.getApplicationContext());
        this.remoteControlEventsRegistry = new CallbackRegistry();
        this.nativeSender = new NativeSender(this.nativeService);
        this.proxy = new KmsConnection(this.ctx);
        this.remoteStatusMonitor = new RemoteStatusMonitor(this.ctx, this.nativeSender);
        this.imSessionManager = new ChatSession(this.nativeSender, this.ctx, this.handler);
        this.remoteControlEventsManager = new EventsManager(this.ctx, this.handler, this.nativeSender, this.imSessionManager, this.remoteStatusMonitor, this);
        this.imChatManager = new ChatManager(this.ctx, this.handler);
        this.transferManager = new TransferManager(this.ctx, this.nativeSender, this.imSessionManager);
        this.fileTransferManager = new FileTransferManager(this.ctx, this.remoteStatusMonitor, this.handler);
        this.appAccessController = new AppAccessController(this.ctx, this);
        this.mConnectionManager = new ConnectionManager(this.ctx, this);
        this.proxy.setListener(this);
        this.nativeService.setEventHandler(this.remoteControlEventsRegistry);
        this.remoteControlEventsRegistry.setServiceListener(this);
        this.remoteControlEventsRegistry.setFileTransferListener(this.fileTransferManager);
        this.remoteControlEventsRegistry.setChatListener(this.imChatManager);
        this.remoteControlEventsRegistry.setChatSessionListener(this.imSessionManager);
        this.remoteControlEventsRegistry.setEventsListener(this.remoteControlEventsManager);
        this.remoteControlEventsRegistry.setTransferListener(this.transferManager);
        // These assignments publish the managers through the shared config for other components to
        // read.
        this.settings.eventsManager = this.remoteControlEventsManager;
        this.settings.appAccessController = this.appAccessController;
        this.settings.chatSession = this.imSessionManager;
        this.settings.transferManager = this.transferManager;
        this.settings.fileTransferManager = this.fileTransferManager;
        // Crypt and dedicated-app settings are loaded here, before any session can start.
        this.settings.loadCryptSetting(this.ctx);
        this.settings.loadDedicatedAppSetting(this.ctx);
        if (this.remoteStatusMonitor != null) {
            this.remoteStatusMonitor.start();
        }
    }

    /**
     * Chooses the capture implementation from settings.captureMode. Add-on mode overrides the
     * stored mode first. Both LOLLIPOP modes use ScreenCaptureManager, and the three Samsung modes
     * share SamsungCaptureManager.
     */
    public void initCoreEventManager() {
        if (ActivityHelper.isAddonMode()) {
            this.settings.captureMode = SupportConfig.CaptureMode.SCREEN_CAPTURE_ADDON_SERVICE;
        }
        switch (this.settings.captureMode) {
            case SCREEN_CAPTURE_NOT_PERMITTED:
                Logger.d("AnySupportService", "[Main] initCoreEventManager <SCREEN_CAPTURE_NOT_PERMITTED>");
                this.coreManager = new NoCaptureManager(this.ctx, this);
                break;
            case SCREEN_CAPTURE_LOLLIPOP:
                Logger.d("AnySupportService", "[Main] initCoreEventManager <SCREEN_CAPTURE_LOLLIPOP>");
                this.coreManager = new ScreenCaptureManager(this.ctx, this);
                break;
            case SCREEN_CAPTURE_LOLLIPOP_SAMSUNG:
                Logger.d("AnySupportService", "[Main] initCoreEventManager <SCREEN_CAPTURE_LOLLIPOP_SAMSUNG>");
                this.coreManager = new ScreenCaptureManager(this.ctx, this);
                break;
            case SCREEN_CAPTURE_ADDON_SERVICE:
                Logger.d("AnySupportService", "[Main] initCoreEventManager <SCREEN_CAPTURE_ADDON_SERVICE>");
                this.coreManager = new AddonCaptureManager(this.ctx, this);
                break;
            case SCREEN_CAPTURE_SAMSUNG_DEDIACATED_APP:
            case SCREEN_CAPTURE_SAMSUNG_ELM_OLD:
            case SCREEN_CAPTURE_SAMSUNG_ELM:
                Logger.d("AnySupportService", "[Main] initCoreEventManager <SCREEN_CAPTURE_SAMSUNG_ELM>");
                this.coreManager = new SamsungCaptureManager(this.ctx, this);
                break;
            // Any other mode leaves coreManager as it was, which may still be null, and that value
            // is still handed to file transfer below.
            default:
                break;
        }
        // File transfer gets the same capture object, so it must be set again whenever coreManager
        // is replaced.
        this.fileTransferManager.setCoreManager(this.coreManager);
    }

    public MessageHandler getMessageHandler() {
        return this.msgHandler;
    }

    /**
     * Handles client requests by number: 1 and 2 register and unregister msg.replyTo, 3 prepares
     * capture, 4 connects, 5 shuts down native, 6 closes the session, 7 sets remote-control state,
     * 9 starts native, 10 invites, 11 opens a dummy connection. Other numbers are ignored.
     * Outgoing broadcasts reuse some of these numbers with other meanings.
     */
    public final void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Logger.d("AnySupportService", "[Main] register client");
                synchronized (this.clientMessengers) {
                    this.clientMessengers.add(msg.replyTo);
                }
                return;
            case 2:
                Logger.d("AnySupportService", "[Main] unregister client");
                synchronized (this.clientMessengers) {
                    this.clientMessengers.remove(msg.replyTo);
                }
                return;
            case 3:
                Logger.d("AnySupportService", "[Main] MSG_REQ_PREPARE_SCREEN_CAPTURE");
                // An already prepared capture reports success at once through
                // onCoreManagerInitResult(true), which broadcasts message 4 with arg1 1. Otherwise
                // the capture is rebuilt from the current mode and prepared.
                if (this.coreManager != null) {
                    Logger.d("AnySupportService", "[Main] CoreManager is not null");
                    if (this.coreManager.isPrepared()) {
                        Logger.d("AnySupportService", "[Main] CoreManager is already prepared");
                        onCoreManagerInitResult(true);
                        return;
                    }
                }
                Logger.d("AnySupportService", "[Main] CoreManager is not prepared");
                initCoreEventManager();
                this.coreManager.prepare();
                return;
            case 4:
                // A new connection object needs its listener set again before startConnect, or its
                // events would not reach this manager.
                this.proxy = new KmsConnection(this.ctx);
                this.proxy.setListener(this);
                this.proxy.startConnect(msg.arg1, false);
                return;
            case 5:
                shutdownNative();
                return;
            case 6:
                cleanRemoteSession(false, false, true);
                return;
            case 7:
                // Any nonzero arg1 counts as true.
                this.nativeSender.sendRemoteControlState(msg.arg1 != 0);
                return;
            case 9:
                // Server address, port and session type are stored before startNativeSession,
                // which copies them into its config.
                this.settings.ap2pServerIp = (String) msg.obj;
                this.settings.ap2pServerPort = msg.arg1;
                this.settings.sessionType = msg.arg2;
                startNativeSession(false);
                return;
            case 10:
                int connectionType = msg.arg1;
                Logger.d("AnySupportService", String.format("[Main] SDK->Service : MSG_INVITE_AGENT recved <connectionType : %d>", connectionType));
                startInviteAgent(connectionType);
                return;
            case 11:
                int dummyConnectionType = msg.arg1;
                Logger.d("AnySupportService", String.format("[Main] SDK->Service : MSG_DUMMY_CONNECTION recved <connectionType : %d>", dummyConnectionType));
                startDummyConnection(dummyConnectionType);
                return;
            default:
                return;
        }
    }

    /**
     * Casts coreManager to ScreenCaptureManager, which initCoreEventManager builds only for the
     * two LOLLIPOP modes. ForegroundHelper.start runs before capture begins.
     */
    @Override
    public void onActivityResult(int resultCode, Intent resultData, int density) {
        ForegroundHelper.start(this.service);
        ((ScreenCaptureManager) this.coreManager).startScreenCapture(resultCode, resultData);
    }

    @Override
    public void onSessionClosed() {
        // Passed on to clients as message 6.
        broadcast(Message.obtain(null, 6));
    }

    /**
     * This is a normal cleanup, so it has effect only while sessionRunning is set. In add-on mode,
     * clients also get message 8 with arg1 1, the same message requestStopSession sends.
     */
    @Override
    public void onDisconnected() {
        Logger.d("AnySupportService", "[Native -> Main] disconnected");
        cleanRemoteSession(false, false, false);
        if (ActivityHelper.isAddonMode()) {
            Message m = Message.obtain(null, 8);
            m.arg1 = 1;
            broadcast(m);
        }
    }

    @Override
    public void onConnectionClosed() {
        cleanRemoteSession(false, false, false);
    }

    /**
     * Example: onSessionLost sets the budget to 3. Three failures then restart the restore thread
     * with 2, 1 and 0 left, and the fourth failure goes to cleanRemoteSession.
     */
    @Override
    public void onReconnectFailed() {
        int retry = this.nConnectionRetry;
        if (retry == 0) {
            cleanRemoteSession(false, false, false);
        } else {
            retry--;
            this.nConnectionRetry = retry;
            startSessionRestoreThread();
        }
    }

    @Override
    public void onConnectFail() {
        Logger.d("AnySupportService", "[Native -> Main] connect fail (single connection is processing)");
        // A failure while the native engine is still running is only logged. Otherwise the engine
        // is stopped and clients are told.
        if (this.nativeService.isRunning()) {
            Logger.d("AnySupportService", "[Native -> Main] connect fail (anothrer connection is processing");
        } else {
            requestStopSession();
        }
    }

    /**
     * Every status goes to clients as message 1. Status 0 also starts the native session with the
     * reconnect flag 0.
     */
    @Override
    public void onSessionStatus(int status) {
        Message msg = Message.obtain(null, 1);
        msg.arg1 = status;
        broadcast(msg);
        if (status == 0) {
            startNativeSession(false);
        }
    }

    @Override
    public void onConnected(short mobileSetting) {
        Logger.d("AnySupportService", String.format("[Native -> Main] connected <mobileSetting : %d>", mobileSetting));
        // Stores the value sent at connect time as featureFlags.
        this.settings.featureFlags = mobileSetting;
        // The interwork fetch and the started events run on a new thread, so the callback thread
        // is not held up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InterWorkManager workMgr = InterWorkManager.getInstance();
                workMgr.fetchInterWorkInfo(RemoteSessionManager.this.ctx, RemoteSessionManager.this.settings.serverId);
                workMgr.sendStartedEvents(RemoteSessionManager.this.ctx);
            }
        }).start();
        Logger.d("AnySupportService", "setRemoteStatusMonitorProperties : " + ActivityHelper.setRemoteStatusMonitorProperties(this.ctx));
        startRemoteSession();
    }

    /**
     * Updates settings.rotationByAgent from the agent's request, then recomputes the rotation.
     * Type 3 sets an absolute angle, 2 turns left, 1 turns right and 4 only refreshes. Any other
     * type still reaches updateRotation.
     */
    @Override
    public void onScreenRotateByAgent(short clientID, int rotateType, int degree) {
        Logger.d("AnySupportService", String.format("[Native -> Main] onScreenRotateByAgent <clientId : %d><rotateType : %d><angle : %d>", clientID, rotateType, degree));
        if (rotateType == 3) {
            this.settings.rotationByAgent = degree;
            // The assignment inside the format arguments is what wraps the value with %, so
            // removing this log line would drop the wrap. Example: absolute 450 is stored as 90.
            Logger.d("AnySupportService", String.format("[Native -> Main] onScreenRotateByAgent - ROTATE_ABSOLUTE <RotationByAgent : %d>", this.settings.rotationByAgent = degree % 360));
        } else if (rotateType == 2) {
            this.settings.rotationByAgent = this.settings.rotationByAgent - degree;
            // floorMod keeps the result in 0..359 after subtracting. Example: 90 turned left by
            // 180 gives -90, stored as 270.
            Logger.d("AnySupportService", String.format("[Native -> Main] onScreenRotateByAgent - ROTATE_LEFT <RotationByAgent : %d>", this.settings.rotationByAgent = Math.floorMod(this.settings.rotationByAgent, 360)));
        } else if (rotateType == 1) {
            this.settings.rotationByAgent = this.settings.rotationByAgent + degree;
            // Example: 270 turned right by 180 gives 450, stored as 90.
            Logger.d("AnySupportService", String.format("[Native -> Main] onScreenRotateByAgent - ROTATE_RIGHT <RotationByAgent : %d>", this.settings.rotationByAgent = this.settings.rotationByAgent % 360));
        } else if (rotateType == 4) {
            Logger.d("AnySupportService", "[Native -> Main] onScreenRotateByAgent - ROTATE_REFRESH");
        }
        // Uses the current configuration orientation and the display rotation in degrees.
        updateRotation(this.ctx.getResources().getConfiguration().orientation, AnySupportUtils.getRotationDegrees(this.ctx));
    }

    @Override
    public void onSessionLost() {
        // Add-on mode has no restore path, so a lost session is handled as a disconnect.
        if (ActivityHelper.isAddonMode()) {
            onDisconnected();
            return;
        }
        // Clearing sessionRunning here means a repeated loss won't start a second restore thread. Cleanup
        // then runs only when it is forced.
        this.settings.connected.set(false);
        // The retry budget is reset on every loss, whether or not a restore thread is started.
        this.nConnectionRetry = 3;
        if (this.settings.sessionRunning.get()) {
            this.settings.sessionRunning.set(false);
            startSessionRestoreThread();
            return;
        }
    }

    /**
     * Type 1 sets continuous repeat and type 2 a single run. Other types and waitTime do nothing.
     */
    @Override
    public void onInviteRequest(int connectionType, int waitTime) {
        if (connectionType == 1) {
            this.mConnectionManager.setRepeatMode(ConnectionManager.RepeatMode.CONINUE);
        } else if (connectionType == 2) {
            this.mConnectionManager.setRepeatMode(ConnectionManager.RepeatMode.ONCE);
        }
    }

    @Override
    public void onScreenRequest(short clientID) {
        Point screenSize = AnySupportUtils.getRealScreenSize(this.ctx);
        // Sends the real screen size with flag true. startRemoteSession sends the same size with
        // false.
        this.nativeSender.sendScreenInfo(this.ctx, screenSize.x, screenSize.y, true);
    }

    @Override
    public void onScreenRefresh(short clientID) {
        Logger.d("AnySupportService", String.format("[Native -> Main] onScreenRefreshByAgent <clientId : %d>", clientID));
        InterWorkManager.getInstance().sendStartedEvents(this.ctx);
    }

    @Override
    public void onScreenData(byte[] buffer, int width, int height, int bufferWidth) {
        this.nativeService.SetScreenData(buffer, width, height, bufferWidth);
    }

    @Override
    public void onInputEvent(int nKey, int nKeyEvent) {
        // Key events from the native side go to the connection manager.
        this.mConnectionManager.handleKeyEvent(nKey, nKeyEvent);
    }

    @Override
    public void onInviteFail(short errno) {
        Logger.d("AnySupportService", "[Native -> Main] Session Invite Connect Fail");
    }

    @Override
    public void onViewerSizeChanged(int width, int height) {
        int tempScalePercent;
        int scaledHeight;
        // The viewer scale is worked out from the screen size divided by screenScale. Example: 1080 x
        // 2400 with screenScale 2.0 gives 540 x 1200. coreManager must be set.
        Point screenSize = AnySupportUtils.getRealScreenSize(this.ctx);
        int scaledWidth = (int) (screenSize.x / this.settings.screenScale);
        scaledHeight = (int) (screenSize.y / this.settings.screenScale);
        // Only coreManager decides the percent. The result goes to the native engine and into
        // scalePercent, and then the capture learns the viewer size.
        tempScalePercent = this.coreManager.calculateScalePercent(scaledWidth, scaledHeight, width, height);
        Logger.d("AnySupportService", String.format("[Native -> Main] Viewer Size Changed <width : %d><height : %d><scalePercent : %d>", width, height, tempScalePercent));
        this.nativeService.setScalePercent(tempScalePercent);
        this.scalePercent = tempScalePercent;
        this.coreManager.setViewerSize(width, height);
    }

    @Override
    public void onSetBlock(boolean block) {
        // Sends the block state as byte 1 or 0.
        this.nativeSender.sendInputBlock((byte) (block ? 1 : 0));
    }

    @Override
    public void onCTOSReady() {
        Logger.d("AnySupportService", "[Native -> Main] onCTOSReady");
    }

    @Override
    public void onDataReceived(byte[] data) {
        // Passed to nativeSender unchanged.
        this.nativeSender.sendData(data);
    }

    /**
     * On failure, the three Samsung modes get one retry with LOLLIPOP_SAMSUNG. That mode is not
     * among the three, so a second failure falls through to NOT_PERMITTED. Other modes go straight
     * to a NoCaptureManager. Clients get message 4 only after the final outcome.
     */
    @Override
    public void onCoreManagerInitResult(boolean isPrepared) {
        if (!isPrepared) {
            final SupportConfig.CaptureMode captureMode = this.settings.captureMode;
            if (captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_DEDIACATED_APP || captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM_OLD || captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM) {
                // Posted instead of run inline, so the new capture manager is built after the
                // current callback has returned. The return below skips the broadcast, because the
                // retry will report its own result.
                this.msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("AnySupportService", "[Main] CoreManager  Preparing is Failed, Change ScreenCapture Method <SCREEN_CAPTURE_LOLLIPOP_SAMSUNG>");
                        Logger.d("AnySupportService", "[Main] Remotecontrol Start <SCREEN_CAPTURE_LOLLIPOP_SAMSUNG>");
                        RemoteSessionManager.this.settings.captureMode = SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG;
                        RemoteSessionManager.this.initCoreEventManager();
                        RemoteSessionManager.this.coreManager.prepare();
                    }
                });
                return;
            } else {
                this.settings.captureMode = SupportConfig.CaptureMode.SCREEN_CAPTURE_NOT_PERMITTED;
                this.coreManager = new NoCaptureManager(this.ctx, this);
            }
        }
        broadcastFlag(isPrepared);
    }

    /**
     * Combines the display angle with the agent's rotation. The offset and the orientation swap
     * apply only on a call where rotationByAgent differs from mLastRotationByAgent; later calls
     * with an unchanged agent rotation use angle as given. Example: angle 90, agent 90 after 0
     * gives 180, and portrait becomes landscape.
     */
    public void updateRotation(int orientation, int angle) {
        int rotationType = -1;
        int iPhoneAngle = angle;
        if (this.settings.rotationByAgent != this.mLastRotationByAgent) {
            iPhoneAngle = (angle + this.settings.rotationByAgent) % 360;
            if (this.settings.rotationByAgent == 90 || this.settings.rotationByAgent == 270) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                }
            }
            Logger.d("AnySupportService", String.format("mRotationByAgent : %d, mOldRotationByAgent : %d, mOldRotation : %d, newRotation : %d", this.settings.rotationByAgent, this.mLastRotationByAgent, this.lastRotationAngle, iPhoneAngle));
            this.mLastRotationByAgent = this.settings.rotationByAgent;
            this.lastRotationType = -1;
            this.lastRotationAngle = -1;
        }
        // Portrait with angle 0 or 90 maps to type 1, otherwise 3. Landscape with 0 or 90 maps to
        // type 2, otherwise 4. Any other orientation leaves -1, which is not sent if the last type
        // was also -1.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (iPhoneAngle == 0 || iPhoneAngle == 90) {
                    rotationType = 1;
                } else {
                    rotationType = 3;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (iPhoneAngle == 0 || iPhoneAngle == 90) {
                    rotationType = 2;
                    break;
                }
                rotationType = 4;
                break;
        }
        // The type is sent and the capture size refreshed only when the type changes. The cast is
        // limited to the two modes for which ScreenCaptureManager is built.
        if (this.lastRotationType != rotationType) {
            if (this.nativeSender != null) {
                this.nativeSender.sendRotationType((byte) rotationType);
            }
            if (this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP || this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG) {
                if (this.coreManager != null) {
                    ((ScreenCaptureManager) this.coreManager).updateScreenSize();
                }
            }
        }
        // The angle goes to the native engine and the config on every call, even when the type is
        // unchanged.
        this.nativeService.setRotation(iPhoneAngle);
        this.settings.screenRotation = iPhoneAngle;
        this.lastRotationType = rotationType;
        this.lastRotationAngle = iPhoneAngle;
    }

    @Override
    public void onInviteDefault() {
        // Passes the fixed value 443 as the connection type.
        startInviteAgent(443);
    }

    /**
     * Builds a JSON object holding the app's label and sends it as a native command, then shows a
     * localized system message in chat. If put throws, the object stays empty and is still sent.
     */
    @Override
    public void onAllowedAppOpened(String packageName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("app_name", AppInfoUtils.getAppLabel(this.ctx, packageName));
        } catch (JSONException e) {
            Logger.d("AnySupportService", String.format("[Main] start Application <error : %s>", e.toString()));
        }
        NativeCommand writeCommand = new NativeCommand(-1);
        writeCommand.putString(2, obj.toString());
        this.nativeSender.sendCommand(writeCommand);
        String systemMsg = String.format(this.ctx.getResources().getString(R.string.system_message_start_app), AppInfoUtils.getAppLabel(this.ctx, packageName));
        this.imSessionManager.showSystemMessage(systemMsg);
    }

    @Override
    public void onSegmentFail() {
        Logger.d("AnySupportService", "[Native -> Main] onSegmentFail");
        // An active session ends through cleanup. Without one, only the native engine is stopped
        // and clients are told.
        if (this.settings.sessionRunning.get()) {
            cleanRemoteSession(false, true, false);
        } else {
            requestStopSession();
        }
    }

    @Override
    public void onMainServerDisconnected() {
        Logger.d("AnySupportService", "[KMS -> Main] Main Server Connection Disconnected");
    }

    public void startDummyConnection(int connectionType) {
        Logger.d("AnySupportService", String.format("[Main] session Dummy Connection Thread is started <connectionType : %d>", connectionType));
        this.nativeService.startDummyConnection(connectionType);
    }

    public void startInviteAgent(int connectionType) {
        Logger.d("AnySupportService", String.format("[Main] session Invite Thread is started <connectionType : %d>", connectionType));
        this.nativeService.startInviteAgent(connectionType);
    }

    /**
     * An added package that matches the configured add-on is announced to clients as message 3. A
     * removed package is reported through nativeSender. Other actions are ignored, and a null
     * action throws.
     */
    public void onPackageChanged(String action, String data) {
        if (action.equals("android.intent.action.PACKAGE_ADDED")) {
            if (data.equals(this.settings.getAddonPackage())) {
                broadcast(Message.obtain(null, 3));
            }
        } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
            this.nativeSender.sendPackageRemoved(data, this.ctx);
        }
    }

    public void setBlackScreen(boolean enable) {
        if (enable) {
            // Sends the state as byte 1 or 0.
            this.nativeSender.sendBlackScreen((byte) 1);
        } else {
            this.nativeSender.sendBlackScreen((byte) 0);
        }
    }

    /**
     * Tears down the long-lived helpers. stopSessionRestoreThread reads settings, so it must run
     * before settings is set to null. After this, any method that reads settings throws, except
     * tryRestoreSession, which checks for null.
     */
    public void release() {
        if (this.coreManager != null && this.coreManager.isPrepared()) {
            this.coreManager.release();
        }
        if (this.remoteStatusMonitor != null) {
            this.remoteStatusMonitor.stop();
        }
        if (this.imChatManager != null) {
            this.imChatManager.hideFloatingButton();
            this.imChatManager.hideBorder();
            this.imChatManager.hideChatView();
            this.imChatManager.hideStatusBar();
        }
        if (this.remoteControlEventsManager != null) {
            this.remoteControlEventsManager.release();
        }
        stopSessionRestoreThread();
        this.settings = null;
    }

    /**
     * Synchronized on this instance together with cleanRemoteSession, shutdownNative,
     * requestStopSession and startNativeSession, so a start and a teardown cannot overlap.
     */
    public final synchronized void startRemoteSession() {
        Logger.d("AnySupportService", "startRemoteSession1");
        // sessionRunning true means a session is already running, so only the screen info is sent again.
        if (this.settings.sessionRunning.get()) {
            Logger.d("AnySupportService", "startRemoteSession1.5");
            Point realScreenSize = AnySupportUtils.getRealScreenSize(this.ctx);
            this.nativeSender.sendScreenInfo(this.ctx, realScreenSize.x, realScreenSize.y, false);
        } else {
            Logger.d("AnySupportService", "startRemoteSession2");
            // Clients get message 12 before the flags below are changed.
            notifyRemoteStatusChanged();
            this.settings.sessionEnding.set(false);
            // sessionRunning set here is the value that cleanRemoteSession later checks before it
            // tears anything down.
            this.settings.sessionRunning.set(true);
            this.settings.connected.set(true);
            // On a restore (sessionRestoring set), the original start time and chat start are kept.
            if (!this.settings.sessionRestoring.get()) {
                this.settings.sessionStartTime = System.currentTimeMillis();
                this.settings.putLongPref(this.ctx, "START_TIME", this.settings.sessionStartTime);
                this.imSessionManager.onSessionStarted();
            } else {
                this.settings.sessionRestoring.set(false);
            }
            Logger.d("AnySupportService", "startRemoteSession2.1");
            this.fileTransferManager.onSessionStarted();
            Logger.d("AnySupportService", "startRemoteSession2.2");
            // The LOLLIPOP mode restarts its projection capture with msgHandler, and only when
            // coreManager is set. Every other mode, including LOLLIPOP_SAMSUNG, calls
            // startCapture, which requires a non-null coreManager.
            if (this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP) {
                if (this.coreManager != null) {
                    ((ScreenCaptureManager) this.coreManager).restartLScreenCapture(this.msgHandler);
                }
            } else {
                this.coreManager.startCapture();
            }
            Logger.d("AnySupportService", "startRemoteSession2.3");
            this.nativeSender.start();
            Logger.d("AnySupportService", "startRemoteSession2.4");
            if (this.settings.isAppAccessControlEnabled()) {
                this.appAccessController.startMonitor();
            }
            Logger.d("AnySupportService", "startRemoteSession2.5");
            this.mConnectionManager.start();
            Point realScreenSize = AnySupportUtils.getRealScreenSize(this.ctx);
            Logger.d("AnySupportService", "startRemoteSession3");
            this.nativeSender.sendScreenInfo(this.ctx, realScreenSize.x, realScreenSize.y, false);
            Logger.d("AnySupportService", "startRemoteSession3.1");
            // Message 2 with arg1 0 tells clients the session is up.
            Message msg = Message.obtain(null, 2);
            msg.arg1 = 0;
            broadcast(msg);
            Logger.d("AnySupportService", "startRemoteSession4");
            this.msgHandler.post(new ShowSessionUiTask());
        }
    }

    /**
     * Runs only while a session is active (sessionRunning) or when forced by bReconnecting or
     * isSessionClose. Everything sits in one try block, so an exception stops the remaining
     * teardown steps.
     */
    public final synchronized void cleanRemoteSession(boolean bReconnecting, boolean bShowEnd, boolean isSessionClose) {
        try {
            // Every caller except the restore thread's timeout passes false for bReconnecting;
            // only message 6 passes true for isSessionClose.
            if (this.settings.sessionRunning.get() || bReconnecting || isSessionClose) {
                this.settings.connected.set(false);
                this.settings.sessionRunning.set(false);
                this.settings.sessionEndTime = System.currentTimeMillis();
                // The end time is written to preferences next to START_TIME.
                this.settings.putLongPref(this.ctx, "END_TIME", this.settings.sessionEndTime);
                this.imSessionManager.onSessionEnded();
                if (this.settings.isAppAccessControlEnabled()) {
                    this.appAccessController.stopMonitor();
                }
                if (!bReconnecting) {
                    stopSessionRestoreThread();
                }
                Logger.d("AnySupportService", "cleanRemoteSession1");
                this.mConnectionManager.stop();
                Logger.d("AnySupportService", "cleanRemoteSession2");
                this.fileTransferManager.onSessionEnded();
                Logger.d("AnySupportService", "cleanRemoteSession3");
                // coreManager must be set here. If it throws, the catch below skips nativeSender,
                // the native engine and the remaining steps.
                this.coreManager.stopCapture();
                Logger.d("AnySupportService", "cleanRemoteSession4");
                this.transferManager.stopAll();
                Logger.d("AnySupportService", "cleanRemoteSession5");
                this.nativeSender.stop();
                Logger.d("AnySupportService", "cleanRemoteSession6");
                this.nativeService.stopAnySupport();
                Logger.d("AnySupportService", "cleanRemoteSession7");
                this.settings.closeDialogs();
                this.nativeService.stopNativeThread();
                Logger.d("AnySupportService", "cleanRemoteSession8");
                // In add-on mode the signalling connection stays open.
                if (!ActivityHelper.isAddonMode()) {
                    this.proxy.disconnect();
                }
                Logger.d("AnySupportService", "cleanRemoteSession9");
                // Foreground state and overlays are cleared on msgHandler's thread. The hide
                // conditions match those in ShowSessionUiTask, so only views that were shown get
                // hidden.
                this.msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ActivityHelper.isAddonMode()) {
                            ForegroundHelper.stop(RemoteSessionManager.this.service);
                            ForegroundHelper.clear(RemoteSessionManager.this.ctx);
                        }
                        if (!RemoteSessionManager.this.settings.isSessionUiHidden() && !ActivityHelper.isAddonMode() && !ActivityHelper.isUiHidden()) {
                            RemoteSessionManager.this.imChatManager.hideFloatingButton();
                            RemoteSessionManager.this.imChatManager.hideChatView();
                        }
                        if (!RemoteSessionManager.this.settings.isSessionUiHidden()) {
                            RemoteSessionManager.this.imChatManager.hideStatusBar();
                            RemoteSessionManager.this.imChatManager.hideBorder();
                        }
                    }
                });
                Logger.d("AnySupportService", "setRemoteStatusMonitorPropertiesOff : " + ActivityHelper.setRemoteStatusMonitorPropertiesOff(this.ctx));
                // Only message 6 passes true, which skips the wait for the end screen.
                showEndFragment(isSessionClose);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches ask the connection to stop and then disconnect. The native engine is stopped
     * only while the connection reports that it is connected.
     */
    public final synchronized void shutdownNative() {
        if (this.proxy.isConnected()) {
            this.proxy.requestStop();
            this.proxy.disconnect();
            this.nativeService.stopAnySupport();
            this.nativeService.stopNativeThread();
        } else {
            this.proxy.requestStop();
            this.proxy.disconnect();
        }
    }

    /**
     * Called from the restore thread after 10 s. Outside add-on mode, open activities are finished
     * and the main screen is opened. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from a non-activity context.
     */
    public final void showRestoringFragment() {
        Logger.d("AnySupportService", "[Main] showRemotesessionRestroing");
        this.msgHandler.post(new HideStatusBarTask());
        if (!ActivityHelper.isAddonMode()) {
            this.settings.finishAllActivities();
            Intent intent = new Intent(this.service.getApplication(), MainActivity.class);
            intent.putExtra("fragmentID", MainActivity.FragmentType.FRAGMENT_MAIN.ordinal());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.ctx.startActivity(intent);
        }
    }

    /**
     * Stops any recorded thread first, which also clears sessionRestoring until the new thread
     * sets it again. Transfers are stopped, and their exceptions are logged so they do not stop
     * the restore.
     */
    public final void startSessionRestoreThread() {
        if (this.restoreThread != null) {
            stopSessionRestoreThread();
        }
        this.restoreThread = new SessionRestoreThread();
        this.restoreThread.start();
        try {
            this.transferManager.stopAll();
        } catch (Exception e) {
            Logger.d("AnySupportService", String.format("[Main] startSessionRestoreThread - FileTransferManager <error : %s>", e.toString()));
        }
    }

    /**
     * Waits at most 3 s for the thread to end. restoreThread is cleared only if the thread was still alive.
     */
    public final void stopSessionRestoreThread() {
        // Cleared even when no thread is alive, so a later startRemoteSession takes the normal
        // start path.
        this.settings.sessionRestoring.set(false);
        if (this.restoreThread != null && this.restoreThread.isAlive()) {
            // The interrupt either wakes the thread from sleep or is seen by its loop check, and
            // join then waits for it to finish.
            this.restoreThread.interrupt();
            try {
                this.restoreThread.join(3000);
            } catch (InterruptedException e) {
                Logger.d("AnySupportService", String.format("[Main] Stop Reconnect Thread <error : %s>", e.toString()));
            }
            this.restoreThread = null;
        }
    }

    /**
     * Outside add-on mode it opens the end screen and stops the service. In add-on mode it
     * releases the capture instead, and the service keeps running.
     */
    public final void showEndFragment(boolean bSessionClose) {
        if (!ActivityHelper.isAddonMode()) {
            this.settings.finishAllActivities();
            Intent intent = new Intent(this.service.getApplication(), MainActivity.class);
            intent.putExtra("fragmentID", MainActivity.FragmentType.FRAGMENT_END.ordinal());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.ctx.startActivity(intent);
            if (!bSessionClose) {
                try {
                    // Waits up to 5 s for a notify on endFragmentLock before stopping the service. This runs
                    // inside cleanRemoteSession, so the manager's lock is held for that time.
                    synchronized (this.settings.endFragmentLock) {
                        this.settings.endFragmentLock.wait(5000);
                    }
                } catch (InterruptedException e) {
                    Logger.d("AnySupportService", String.format("[Main] EndFragment Wait <error : %s>", e.toString()));
                }
            }
        }
        Logger.d("AnySupportService", "cleanRemoteSession10");
        if (ActivityHelper.isAddonMode()) {
            this.coreManager.release();
        }
        if (!ActivityHelper.isAddonMode()) {
            this.service.stopSelf();
        }
        Logger.d("AnySupportService", "cleanRemoteSession11");
    }

    /**
     * Each client gets its own Message copied from the pool, because a Message belongs to the
     * queue once it is sent and cannot be sent twice. obj is shared by reference. A
     * RemoteException removes that client, other exceptions keep it, and an empty list sends
     * nothing.
     */
    public final void broadcast(Message msg) {
        synchronized (this.clientMessengers) {
            Iterator<Messenger> it = this.clientMessengers.iterator();
            while (it.hasNext()) {
                try {
                    Messenger messenger = it.next();
                    Message copy = Message.obtain(null, msg.what, msg.arg1, msg.arg2);
                    copy.obj = msg.obj;
                    messenger.send(copy);
                } catch (RemoteException e) {
                    it.remove();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Message 4 carries the prepare result as 1 or 0.
     */
    public final void broadcastFlag(boolean isPrepared) {
        Message msg = Message.obtain(null, 4);
        msg.arg1 = isPrepared ? 1 : 0;
        broadcast(msg);
    }

    /**
     * Stops only the native engine and tells clients with message 8, arg1 1. Session flags,
     * capture and UI are left as they are.
     */
    public final synchronized void requestStopSession() {
        this.nativeService.stopAnySupport();
        this.nativeService.stopNativeThread();
        Message msg = Message.obtain(null, 8);
        msg.arg1 = 1;
        broadcast(msg);
    }

    /**
     * Copies the session settings into one config for the native thread. The two LOLLIPOP modes
     * set useMediaProjection, while add-on and the three Samsung modes set useDedicatedCapture.
     * NOT_PERMITTED sets neither. coreManager must be set, because its capture type is read.
     */
    public final synchronized void startNativeSession(boolean isReconnecting) {
        NativeSessionConfig config = new NativeSessionConfig();
        config.serverAddress = this.settings.ap2pServerIp;
        config.serverPort = this.settings.ap2pServerPort;
        config.libraryDir = this.ctx.getApplicationInfo().nativeLibraryDir;
        config.sessionType = this.settings.sessionType;
        config.coreType = this.coreManager.getCaptureType();
        config.rotation = AnySupportUtils.getRotationDegrees(this.ctx);
        // 1 when called from the restore thread, 0 for a fresh start from message 9 or session
        // status 0.
        config.reconnecting = isReconnecting ? 1 : 0;
        config.useMediaProjection = (this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP || this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG) ? 1 : 0;
        config.useDedicatedCapture = 0;
        if (this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_ADDON_SERVICE || this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_DEDIACATED_APP || this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM || this.settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM_OLD) {
            config.useDedicatedCapture = 1;
        }
        config.useCrypt = this.settings.cryptUse ? 1 : 0;
        config.securePort = this.settings.secureServerPort;
        config.optionFlag = this.settings.optionFlag ? 1 : 0;
        // The capture's screen format goes to the engine; a capture without one leaves the empty default.
        if (this.coreManager.mScreenParams != null) {
            config.screenParams = this.coreManager.mScreenParams;
        }
        this.nativeService.startNativeThread(config);
    }

    /**
     * Message 12 with arg1 1, sent by startRemoteSession before it changes any session flags.
     */
    public final void notifyRemoteStatusChanged() {
        Message msg = Message.obtain(null, 12);
        msg.arg1 = 1;
        broadcast(msg);
    }
}
