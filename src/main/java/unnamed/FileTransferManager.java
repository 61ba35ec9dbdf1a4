/*
 * Tracks whether a session is running through a flag set by onSessionStarted and cleared by
 * onSessionEnded. It answers agent commands: the cancel code stops every transfer on the
 * TransferManager held by SupportConfig, and other codes are only logged.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * The session side of file transfer: knows whether a session runs and lets the agent cancel the
 * transfer work in progress (code 280), which TransferManager (SupportConfig.transferManager) does.
 */
public class FileTransferManager {
    // Agent -> app (280-299).
    public static final int CMD_TRANSFER_CANCEL = 280;

    public CaptureBase coreManager;
    /**
     * volatile so any thread reading it sees the latest start or end.
     */
    public volatile boolean sessionStarted = false;

    public FileTransferManager(Context context, RemoteStatusMonitor statusMonitor, Handler handler) {
    }

    public void setCoreManager(CaptureBase coreManager) {
        this.coreManager = coreManager;
    }

    public void onSessionStarted() {
        sessionStarted = true;
    }

    public void onSessionEnded() {
        sessionStarted = false;
    }

    public void onCommand(NativeCommand command) {
        if (command.getCommand() == CMD_TRANSFER_CANCEL) {
            TransferManager transferManager = SupportConfig.getInstance().transferManager;
            // Without a transfer manager the cancel does nothing and no reply is sent.
            if (transferManager != null) {
                transferManager.stopAll();
            }
        } else {
            Logger.d("AnySupport", String.format("[Native->Main] unknown file transfer command <%d>", command.getCommand()));
        }
    }
}
