/*
 * Resolves a package name to the label the system PackageManager holds for it, using one static
 * helper with no state of its own.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfoUtils {

    // The app's label as the launcher shows it; the package name when it is not installed.
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 asks for no extra metadata; a package that is not installed makes this call
            // throw NameNotFoundException, which the catch below turns into the fallback.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
