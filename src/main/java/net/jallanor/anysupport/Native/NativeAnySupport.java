package net.jallanor.anysupport.Native;

import android.content.Context;

import unnamed.CallbackRegistry;
import unnamed.Logger;
import unnamed.NativeLibraryLoader;
import unnamed.NativeSessionConfig;
import unnamed.SupportEvent;

/** 네이티브와 인터페이스 하는 클래스 */

public class NativeAnySupport {
    /** 네이티브 라이브러리를 로딩해준다. */
    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method here can be called.
        NativeLibraryLoader.load("anysupport");
    }

    public CallbackRegistry eventHandler;
    public StartAnySupportThread startThread;
    public InviteAgentThread inviteThread;
    public DummyConnectionThread dummyThread;

    /**
     * Context를 받고 네이티브에서 필요로 하는 초기화 작업을 해준다.
     * @param context 네이티브쪽에서 필요로 한다.
     */
    public NativeAnySupport(Context context) {
        inviteThread = null;
        dummyThread = null;
        NativeLibraryLoader.init(context, "anysupport");
    }

    public void sendEvent(SupportEvent e) {
        try {
            // Events without data are dropped without being sent or logged.
            if (e.getData() == null) return;
            // An agent id of -1 selects the call that takes no agent id.
            if (e.getAgentId() == -1) { // 에이전트가 지정되지 않은 경우
                SendMobileExtension(e.getData());
            } else {
                SendMobileExtensionByAgent(e.getAgentId(), e.getData());
            }
        } catch (Exception ex) {
            // Failures from the getters or the native call are logged and not rethrown, so one bad
            // event does not stop the caller.
            Logger.log("AnySupport", String.format("[Main->Native] Unknown Event <error : %s>", ex.toString()));
        }
    }

    /**
     * 네이티브에서 전달받은 메시지를 처리할 핸들러를 등록한다.
     * @param handler 메시지를 전달할 핸들러
     */
    public void setEventHandler(CallbackRegistry handler) {
        eventHandler = handler;
    }

    // 네이티브 쓰레드를 만들어서 시작시킨다.
    public void startNativeThread(NativeSessionConfig info) {
        Logger.log("AnySupport", "[Main] Start Native Thread1");
        // Stops any earlier start thread before the field is replaced, so only one start thread is
        // tracked at a time.
        if(startThread != null) {
            stopNativeThread();
        }
        Logger.log("AnySupport", "[Main] Start Native Thread2");
        startThread = new StartAnySupportThread();
        startThread.setConnectionInfo(info);
        startThread.start();
    }

    // 더미 연결 쓰레드를 시작한다.
    public void startDummyConnection(int sessionKey) {
        if(dummyThread != null) {
            stopDummyConnection();
        }
        dummyThread = new DummyConnectionThread();
        dummyThread.setConnectionId(sessionKey);
        dummyThread.start();
    }

    // 에이전트 초대 쓰레드를 시작한다.
    public void startInviteAgent(int sessionKey) {
        if(inviteThread != null) {
            stopInviteAgent();
        }
        inviteThread = new InviteAgentThread();
        inviteThread.setAgentId(sessionKey);
        inviteThread.start();
    }

    // 네이티브 스레드를 정지시킨다.
    public void stopNativeThread() {
        // stopAnySupport comes first because run() ends only when the native startAnySupport call
        // returns, and interrupt() by itself does not end native code.
        if(startThread != null && startThread.isAlive()) {
            stopAnySupport();
            startThread.interrupt();
            try {
                // Waits at most 3000 ms; if the thread is still alive then, this returns anyway
                // and startThread still refers to it.
                startThread.join(3000);
            } catch (InterruptedException e) {
                Logger.log("AnySupport", String.format("[Main] Stop Native Thread <error : %s>", e.toString()));
            }
        }
    }


    // 아무 동작도 하지 않는다.
    public void stopDummyConnection() {
        ;
    }


    // 아무 동작도 하지 않는다.
    public void stopInviteAgent() {
        ;
    }

    /**
     * 네이티브 쪽에서 전달해오는 바이너리 데이터를 받아 이벤트 핸들러로 전달한다.
     * @param data 바이너리 데이터
     * @param sessionKey 사용하지 않는다.
     */

    public void jniCallbackMessage(byte[] data, int sessionKey)
    {
        try {
            // If no handler has been set, the resulting NullPointerException is caught and logged
            // below.
            eventHandler.dispatch(data);
        } catch(Exception e) {
            Logger.log("AnySupport", String.format("[Native->Main] Event Process Error <error : %s>", e.toString()));
        }
    }

    /**
     * 네이티브로 데이터를 전달한다.
     * @param data 메시지 형태로된 데이터
     */

    public native void SendMobileExtension(byte[] data);
    /**
     * 해당 에이전트로 메시지를 전달한다.
     * @param agentId 에이전트 아이디
     * @param data 전달할 데이터
     */
    public native void SendMobileExtensionByAgent(int agentId, byte[] data);
    /**
     * 네이티브 쪽으로 현재 스크린의 데이터를 전달한다.
     * @param buffer 프레임의 픽셀 버퍼
     * @param width 스크린 가로 사이즈
     * @param height 스크린 세로 사이즈
     * @param bufferWidth 버퍼 한 줄의 픽셀 수
     */
    public native void SetScreenData(byte[] buffer, int width, int height, int bufferWidth);

    /**
     * 전달받은 파라미터로 네이티브 동작을 시작한다.
     * @param info 네이티브에 전달해야 하는 여러 파라미터
     */
    public native void startAnySupport(NativeAnySupportParameter info);

    /**
     * 네이티브 동작을 정지시킨다.
     */
    public native void stopAnySupport();

    /**
     * 회전 값을 네이티브에 전달한다.
     * @param rotation 회전 값
     */
    public native void setRotation(int rotation);

    /**
     * 화면 배율(퍼센트)을 네이티브에 전달한다.
     */
    public native void setScalePercent(int percent);

    /**
     * 더미 연결을 수행한다.
     */
    public native void dummyConnection(int data);

    /**
     * 에이전트를 초대한다.
     * @param agentId 에이전트 아이디
     */
    public native void inviteAgent(int agentId);

    /**
     * 현재 네이티브 쓰레드가 동작 중인지를 확인한다.
     * @return 현재 네이티브가 동작중이면 true, 아니면 false
     */
    public native boolean isRunning();

/**
 * 연결 정보로 파라미터를 만들어 네이티브를 시작하는 쓰레드.
 */
    public class StartAnySupportThread extends Thread {
        public NativeSessionConfig info;
        public void setConnectionInfo(NativeSessionConfig info) {
            this.info = info;
        }
        public void run() {
            NativeAnySupportParameter param = new NativeAnySupportParameter();

            // 네이티브 쓰레드에 넘겨야 한다.
            param.mScreenFormatData[0] = this.info.screenParams.width;
            param.mScreenFormatData[1] = this.info.screenParams.height;

            param.mScreenFormatData[2] = this.info.screenParams.bitsPerPixel;
            param.mScreenFormatData[3] = this.info.screenParams.redBits;
            param.mScreenFormatData[4] = this.info.screenParams.greenBits;
            param.mScreenFormatData[5] = this.info.screenParams.blueBits;
            param.mScreenFormatData[6] = this.info.screenParams.alphaBits;
            param.mScreenFormatData[7] = this.info.screenParams.redShift;
            param.mScreenFormatData[8] = this.info.screenParams.greenShift;

            param.mScreenFormatData[9] = this.info.screenParams.blueShift;
            param.mScreenFormatData[10] = this.info.screenParams.alphaShift;

            param.mScreenFormatData[11] = this.info.screenParams.bufferSize;
            param.mScreenFormatData[12] = this.info.screenParams.stride;

            param.mAp2pServerIP = info.serverAddress;
            param.mAp2pServerPort = info.serverPort;
            param.mServerNum = info.serverNum;
            param.mRotation = info.rotation;

            param.mScreenDataFD = info.screenParams.screenDataFd;
            param.mShareFlagFD = info.screenParams.shareFlagFd;

            param.mUseCrypt = info.useCrypt;
            param.mReconnectSession = info.reconnecting;
            param.mConnectionType = info.sessionType;
            param.mIsWebViewerConnected = info.webViewerConnected;

            // useMediaProjection wins over useDedicatedCapture; if neither equals 1, the method is 0.
            if (info.useMediaProjection == 1) {
                param.mScreenCaptureMethod = 1;
            } else if (info.useDedicatedCapture == 1) {
                param.mScreenCaptureMethod = 2;
            } else {
                param.mScreenCaptureMethod = 0;
            }

            // Runs on this thread, so the caller of startNativeThread is not blocked by the native
            // start.
            startAnySupport(param);
        }
    }

    public class InviteAgentThread extends Thread {
        public int agentId;
        public boolean running = false;
        public void setAgentId(int agentId) {this.agentId = agentId;}

        public void run() {
            // running is true only while the native inviteAgent call is in progress.
            running = true;
            // agentId holds the sessionKey given to startInviteAgent.
            inviteAgent(agentId);
            running = false;
        }
    }

    public class DummyConnectionThread extends Thread {
        public int connectionId;
        public boolean running = false;
        public void setConnectionId(int connectionId) {this.connectionId = connectionId;}

        public void run() {
            // running is true only while the native dummyConnection call is in progress.
            running = true;
            dummyConnection(connectionId);
            running = false;
        }
    }
}
