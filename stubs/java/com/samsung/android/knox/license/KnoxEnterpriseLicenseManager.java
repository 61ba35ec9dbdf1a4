/*
 * Stand-in for the Samsung Knox SDK class com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
 * (the real SDK is not available here). Licence activation always refuses: every activateLicense call
 * answers with the Knox licence-status broadcast carrying a failure result and error code.
 */
package com.samsung.android.knox.license;

import android.content.Context;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    public static final int ERROR_NONE = 0;
    /** The licence key is not valid. */
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey, String packageName) {
        // Refuses whatever key and package are given, unlike the Knox SDK, which can activate a
        // valid key.
        EnterpriseLicenseManager.refuse(context, ACTION_LICENSE_STATUS, EXTRA_LICENSE_STATUS,
                EXTRA_LICENSE_ERROR_CODE, EXTRA_LICENSE_RESULT_TYPE);
    }
}
