/*
 * Reports the AD_SERVICES SDK extension version, or 0 below Android R. The SdkExtensions call sits
 * in the nested class and is reached only after the R check.
 */
package unnamed;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkVersionHelper {
    public static final SdkVersionHelper INSTANCE = new SdkVersionHelper();

    public final int getSdkExtensionVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        return SdkExtensionApi.INSTANCE.getExtensionVersion();
    }

    public static final class SdkExtensionApi {
        public static final SdkExtensionApi INSTANCE = new SdkExtensionApi();

        public final int getExtensionVersion() {
            return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        }
    }
}
