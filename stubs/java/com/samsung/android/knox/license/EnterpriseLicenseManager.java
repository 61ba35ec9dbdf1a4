/*
 * Stand-in for the Samsung Knox SDK class com.samsung.android.knox.license.EnterpriseLicenseManager
 * (the real SDK is not available here). Licence activation always refuses: every activateLicense call
 * answers with the licence-status broadcast carrying a failure result and error code.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE";
    public static final int ERROR_NONE = 0;
    /** The licence key is not valid. */
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        // The key is never checked: activation always fails with ERROR_INVALID_LICENSE, while the
        // Knox SDK validates the key and reports success for a valid one.
        refuse(context, ACTION_LICENSE_STATUS, EXTRA_LICENSE_STATUS, EXTRA_LICENSE_ERROR_CODE, EXTRA_LICENSE_RESULT_TYPE);
    }

    /**
     * packageName is ignored too.
     */
    public void activateLicense(String licenseKey, String packageName) {
        refuse(context, ACTION_LICENSE_STATUS, EXTRA_LICENSE_STATUS, EXTRA_LICENSE_ERROR_CODE, EXTRA_LICENSE_RESULT_TYPE);
    }

    /**
     * Activation is refused: the status broadcast (this manager's or the Knox manager's action and
     * extras) is sent asynchronously, as the SDK does.
     */
    static void refuse(final Context context, String action, String statusExtra, String errorExtra, String typeExtra) {
        final Intent intent = new Intent(action);
        intent.putExtra(statusExtra, "fail");
        intent.putExtra(errorExtra, ERROR_INVALID_LICENSE);
        intent.putExtra(typeExtra, LICENSE_RESULT_TYPE_ACTIVATION);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(intent);
            }
        });
    }
}
