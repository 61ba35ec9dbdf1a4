package net.jallanor.anysupport.Native;

import java.io.FileDescriptor;

/**
 * 네이티브로 전달하는 파라미터를 담는 데이터 클래스.
 */
public class NativeAnySupportParameter {


    /**
     * 스크린 포맷 정보
     */
    public int[] mScreenFormatData = new int[15];

    /**
     * 서버 정보
     */
    public String mAp2pServerIP;
    public int mAp2pServerPort;
    public int mServerNum;

    /**
     * 현재 회전 상태
     */
    public int mRotation;


    /**
     * Both descriptors are copied from the connection's screen parameters.
     */
    public FileDescriptor mScreenDataFD;
    public FileDescriptor mShareFlagFD;

    public int mUseCrypt;
    public int mReconnectSession;
    public int mConnectionType;
    public int mIsWebViewerConnected;
    /**
     * Always 0, 1 or 2 when set by StartAnySupportThread.
     */
    public int mScreenCaptureMethod;
}
