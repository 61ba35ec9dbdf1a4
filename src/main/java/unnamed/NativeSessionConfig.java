package unnamed;

/**
 * What the session engine is started with: the relay address and port the KMS gave, the session
 * kind and the capture in use. Built by RemoteSessionManager.startNativeSession, read by
 * NativeAnySupport.StartAnySupportThread.
 */
public class NativeSessionConfig {
    public String serverAddress;
    public int serverPort;
    public int serverNum;
    public String libraryDir;
    public int sessionType;
    public int coreType;
    public int rotation;
    public int reconnecting;
    public int useMediaProjection;
    public int useDedicatedCapture;
    public int useCrypt;
    public int securePort;
    public int optionFlag;
    public int webViewerConnected;
    public ScreenParams screenParams = new ScreenParams();
}
