/*
 * Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager (the SDK cannot be had here):
 * only what the app calls, a per-process instance handing out the device's RemoteInjection.
 */
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.remotecontrol.RemoteInjection;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager sInstance;

    private final RemoteInjection mRemoteInjection = new RemoteInjection();

    private EnterpriseDeviceManager() {
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EnterpriseDeviceManager();
        return sInstance;
    }

    public RemoteInjection getRemoteInjection() {
        return mRemoteInjection;
    }
}
