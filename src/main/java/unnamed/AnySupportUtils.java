/*
 * Static Android helpers for a remote-support client. They cover screen size and rotation queries;
 * launching system screens such as the camera, uninstaller, browser and store; URL checks and
 * reachability probes; package lookups and signature hashing; device-admin registration; Knox
 * license activation with keys from LicenseKeyStore; speakerphone control; and accessibility and
 * Samsung platform checks. The methods share no mutable state. The one shared value is
 * serverHostnameVerifier, which isUrlReachable attaches to HTTPS connections aimed at the app's
 * default server domain, after first calling installDefaultSslSocketFactory. Most lookups log
 * failures and return a fallback such as 0, -1, null, "" or false instead of throwing.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;

import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import net.jallanor.anysupport.core.AnySupportApplication;
import net.jallanor.anysupport.core.AnySupportDeviceAdminReceiver;
import net.jallanor.anysupportMobile.R;

/**
 * Declared abstract so it is not instantiated; every member is static.
 */
public abstract class AnySupportUtils {

    /**
     * Shared by every HTTPS probe in isUrlReachable whose URL contains the default server domain.
     */
    public static final HostnameVerifier serverHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Passes only when the hostname equals the default_server_domain string resource,
            // ignoring case. Any other name fails, including a subdomain of that domain. The
            // session is not examined.
            if (hostname.equalsIgnoreCase(AnySupportApplication.getInstance().getString(R.string.default_server_domain)))
                return true;
            else
                return false;
        }
    };

    /**
     * Scales by the display density, e.g. 10dp at density 2.0 gives 20.0f pixels.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Uses getMetrics, whose size can leave out system decorations such as the navigation bar;
     * getRealScreenSize gives the full display size.
     */
    public static Point getScreenSize(Context activity)
    {
        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = w.getDefaultDisplay();
        display.getMetrics(metrics);

        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Returns the view's top-left corner in screen coordinates, or (0,0) if the lookup throws.
     */
    public static Point getViewLocationOnScreen(View view)
    {
        Point location = new Point(0,0);

        try{
            int[] locationOnScreen = new int[2];
            view.getLocationOnScreen(locationOnScreen);
            location.x = locationOnScreen[0];
            location.y = locationOnScreen[1];
        }
        catch (Exception e){
            location.x = 0;
            location.y = 0;
        }
        return location;
    }

    /**
     * Full size of the default display, system bars included, filled in place by getRealSize.
     */
    public static Point getRealScreenSize(Context activity) {
        Point point = new Point();
        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();
        display.getRealSize(point);

        return point;
    }

    /**
     * Turns the display rotation into degrees with 90 and 270 swapped: ROTATION_90 gives 270 and
     * ROTATION_270 gives 90. Any other value stays 0. getScreenOrientationType relies on this
     * mapping.
     */
    public static int getRotationDegrees(Context activity) {
        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();

        int degree = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 270;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 90;
                break;
        }
        return degree;
    }

    /**
     * Infers the device's natural orientation by comparing the current rotation with the current
     * configuration.
     */
    public static int getDefaultOrientation(Context activity) {
        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = activity.getResources().getConfiguration();
        int rotation = w.getDefaultDisplay().getRotation();

        // An unrotated or upside-down display that is still landscape, or a display turned a
        // quarter that is portrait, means landscape is natural. Every other mix, including an
        // undefined configuration orientation, falls through to portrait.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT))
            return Configuration.ORIENTATION_LANDSCAPE;

        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Looks up the framework dimen by name. getIdentifier returns 0 when the dimen is absent, and
     * the method then returns 0.
     */
    public static int getNavigationBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Same lookup as getNavigationBarHeight, for the framework's navigation_bar_width dimen.
     */
    public static int getNavigationBarWidth(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0)
            result = resources.getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Reads the framework boolean config_showNavigationBar; false when the resource does not
     * exist.
     */
    public static boolean hasSoftwareNavigationBar(Resources resources) {
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return (resourceId > 0 && resources.getBoolean(resourceId));
    }

    /**
     * Encodes orientation and rotation as 1-4, or -1 when the configuration orientation is neither
     * portrait nor landscape. Degrees come from getRotationDegrees, so ROTATION_270 counts as 90.
     * Example: portrait at ROTATION_270 gives 90 degrees and code 1, while portrait at ROTATION_90
     * gives 270 degrees and code 3.
     */
    public static int getScreenOrientationType(Context activity) 	{
        int orientation = activity.getResources().getConfiguration().orientation;
        int degrees = getRotationDegrees(activity);
        int screenType = -1;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (degrees == 0 || degrees == 90)
                screenType = 1;
            else
                screenType = 3;
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (degrees == 0 || degrees == 90)
                screenType = 2;
            else
                screenType = 4;
        }

        return screenType;
    }

    /**
     * Compares the screenLayout bits with the XLARGE size value.
     */
    public static boolean isXLargeScreen(Context context){
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a service.
     */
    public static void openCamera(Context activity){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(cameraIntent);
    }

    /**
     * Opens the system uninstall prompt for packageName through a "package:" data URI. The flags
     * allow a non-Activity caller and reuse an existing instance at the top of the task.
     */
    public static void uninstallPackage(Context context, String packageName){
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }

    /**
     * Parses with java.net.URL first, so input it rejects (for example text with no scheme) is
     * only logged and starts nothing. Input it accepts is handed to ACTION_VIEW.
     */
    public static void openUrl(Context context, String inputUrl){
        try {
            URL url = new URL(inputUrl);
            Uri urlUri = Uri.parse(url.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW, urlUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (MalformedURLException e){
            Logger.debug("AnySupport", String.format("[Main] url is invalid <url : %s>", inputUrl));
        }
    }

    /**
     * Tries the market: scheme first. If starting that throws, for instance because no app handles
     * it, it opens the Play Store web page for the same package instead.
     */
    public static void openPlayStore(Context context, String packageName){
        try{
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreIntent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(playStoreIntent);
        }
        catch (Exception e){
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Searches only this app's own tasks from getAppTasks for one whose base intent's component
     * belongs to packageName. The first match is brought to the front.
     */
    public static void bringAppToFront(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.RecentTaskInfo taskInfo = null;
        for (ActivityManager.AppTask task : am.getAppTasks()){
            if(task.getTaskInfo().baseIntent.getComponent().getPackageName().equals(packageName)){
                taskInfo = task.getTaskInfo();
                break;
            }
        }
        // RecentTaskInfo.id is -1 when the task is not running. Such a task is left alone, and a
        // running one is moved by its persistentId.
        if(taskInfo != null && taskInfo.id > -1)
            am.moveTaskToFront(taskInfo.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
    }

    /**
     * True when the text is non-empty and either matches Patterns.WEB_URL or is an http/https URL
     * that java.net.URL accepts. Empty or null input returns false at once.
     */
    public static boolean isValidUrl(CharSequence url){
        if (TextUtils.isEmpty(url))
            return false;

        boolean isValid = Patterns.WEB_URL.matcher(url).matches();
        if (!isValid){
            // Turns the CharSequence into a String for URLUtil and URL.
            String urlString = url + "";
            if (!URLUtil.isNetworkUrl(urlString))
                isValid = false;
            else{
                try{
                    new URL(urlString);
                    isValid = true;
                }
                catch(Exception e){
                }
            }
        }
        return isValid;
    }

    /**
     * Returns true when the server sends back any HTTP response code. Returns false for empty
     * input and for any exception, such as a timeout, DNS or TLS failure, or a malformed URL.
     * Input without a scheme is tried as https. The connection is always disconnected in the
     * finally block.
     */
    public static boolean isUrlReachable(String inputUrl) {
        if (inputUrl.isEmpty() || inputUrl.equals(""))
            return false;

        boolean isHttps = false;
        if (inputUrl.startsWith("http://"))
            isHttps = false;
        else if (inputUrl.startsWith("https://"))
            isHttps = true;
        else {
            inputUrl = "https://" + inputUrl;
            isHttps = true;
        }

        HttpURLConnection connection = null;
        try{
            URL url = new URL(inputUrl);
            if (isHttps){
                // Swaps the process-wide default socket factory before the connection is opened,
                // so this connection gets the fresh TLS context.
                installDefaultSslSocketFactory();
                HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();
                // Uses contains, so any URL that includes the domain text gets the custom
                // verifier, whatever its real host.
                if (inputUrl.contains(AnySupportApplication.getInstance().getString(R.string.default_server_domain)))
                    httpsConn.setHostnameVerifier(serverHostnameVerifier);

                connection = httpsConn;
            }
            else
                connection = (HttpURLConnection)url.openConnection();

            // Only the connect phase is limited to 3000 ms; reading the response uses the
            // connection's default read timeout.
            connection.setConnectTimeout(3000);         //set timeout to 3 seconds
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The getResponseCode call inside this log sends the request, so an unreachable host
            // throws here and control goes to the catch.
            Logger.debug("AnySupport", String.format("[Main<->Web] Url Check <url : %s><status : %d>", url, connection.getResponseCode()));
            // Any response at all counts as reachable
            connection.getResponseCode();
            return true;
        }
        catch (Exception e){
            Logger.debug("AnySupport", String.format("[Main] Url Check <error : %s>", e.toString()));
            return false;
        }
        finally{
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Builds a TLS SSLContext with the default key and trust managers (the nulls) and installs it
     * as the default factory for every later HttpsURLConnection in the process. Any failure is
     * only printed.
     */
    public static void installDefaultSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the package's versionCode, or -1 when the package is not installed.
     */
    public static int getAppVersionCode (Context context, String packageName) {
        int versionCode = -1;
        PackageInfo pInfo;
        PackageManager manager = context.getPackageManager();

        try{
            pInfo = manager.getPackageInfo(packageName, 0);
            if (pInfo != null)
                versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e){
            Logger.debug("AnySupport", String.format("[Main] check application version <error : %s>", e.toString()));
        }

        return versionCode;
    }

    /**
     * Returns the package's versionName, or null when the package is not installed.
     */
    public static String getAppVersionName (Context context, String packageName) {
        String versionName = null;
        PackageInfo pInfo;
        PackageManager manager = context.getPackageManager();

        try{
            pInfo = manager.getPackageInfo(packageName, 0);
            if (pInfo != null)
                versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            Logger.debug("AnySupport", String.format("[Main] check application version <error : %s>", e.toString()));
        }

        return versionName;
    }

    /**
     * Compares package names ignoring case against every installed application and stops at the
     * first match. Logs both outcomes.
     */
    public static boolean isPackageInstalled(Context context, String packageName){
        boolean isInstalled = false;
        Logger.debug("AnySupport", String.format("[Main] checkApplicationInstall start <packageName : %s>", packageName));

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packageList) {
            if (applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                isInstalled = true;
                Logger.debug("AnySupport",
                        String.format("[Main] Application has been Installed <packageName : %s>", packageName));
                break;
            }
        }

        if (!isInstalled)
            Logger.debug("AnySupport", String.format("[Main] Application has not been Installed <packageName : %s>", packageName));

        return isInstalled;
    }

    /**
     * Calls the hidden StatusBarManager.expandNotificationsPanel by reflection on the "statusbar"
     * system service. Returns true only when the invoke completes, and false when the service is
     * null or any caught reflection error occurs.
     */
    public static boolean expandStatusBar(Context context){
        boolean expandResult = false;
        Object statusbarService = context.getSystemService("statusbar");
        try{
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Logger.debug("AnySupport", "statusbarManager != null");

            if(statusbarService != null)
                Logger.debug("AnySupport", "sbservice != null");
            else
                Logger.debug("AnySupport", "sbservice == null");

            if(statusbarService != null){
                Method expand = statusbarManager.getMethod("expandNotificationsPanel");
                // Logs every declared method of StatusBarManager; this has no effect on the
                // result.
                Method[] methods = statusbarManager.getDeclaredMethods();
                for (int i=0; i<methods.length; i++)
                    Logger.debug("AnySupport", "statusbarManager/methods : " + methods[i].toString());

                if(expand != null)
                    Logger.debug("AnySupport", "expandNotificationsPanel != null");
                else
                    Logger.debug("AnySupport", "expandNotificationsPanel == null");

                expand.setAccessible(true);
                expand.invoke(statusbarService);
                expandResult = true;
            }
        }
        catch(ClassNotFoundException e1){
            Logger.debug("AnySupport", String.format("[Main] statusbarDown <error : %s>", e1.toString()));
        }
        catch(NoSuchMethodException e2){
            Logger.debug("AnySupport", String.format("[Main] statusbarDown <error : %s>", e2.toString()));
        }
        catch (IllegalArgumentException e3){
            Logger.debug("AnySupport", String.format("[Main] statusbarDown <error : %s>", e3.toString()));
        }
        catch (IllegalAccessException e4){
            Logger.debug("AnySupport", String.format("[Main] statusbarDown <error : %s>", e4.toString()));
        }
        catch (InvocationTargetException e5){
            Logger.debug("AnySupport", String.format("[Main] statusbarDown <error : %s>", e5.toString()));
            e5.printStackTrace();
        }

        return expandResult;
    }

    /**
     * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS from the application context to close the
     * notification shade and other system dialogs. Any exception is logged as an error.
     */
    public static void collapseStatusBar(Context context){
        try{
            Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.getApplicationContext().sendBroadcast(closeIntent);
        }
        catch(Exception e){
            Logger.error("AnySupport", String.format("[Main] statusbarUp <error : %s>", e.toString()));
        }
    }

    /**
     * Requires the fragment to be attached, since getActivity supplies both the component context
     * and the system service. If the app's admin receiver is not active, it opens the system
     * add-admin screen with the explanation string and returns true. The result arrives in the
     * fragment's onActivityResult under requestCode. Returns false when the admin is already
     * active.
     */
    public static boolean registerDeviceAdmin(Fragment fragment, int requestCode){
        ComponentName componentName = new ComponentName(fragment.getActivity(), AnySupportDeviceAdminReceiver.class);
        DevicePolicyManager tempScreenDPM = (DevicePolicyManager) fragment.getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (!tempScreenDPM.isAdminActive(componentName)){
            Intent dpmIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            dpmIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            dpmIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, fragment.getResources().getString(R.string.device_admin_explanation));
            fragment.startActivityForResult(dpmIntent, requestCode);
            Logger.debug("AnySupport", "[Main] registerDeviceAdmin");

            return true;
        }
        else
            return false;
    }

    /**
     * Removes the app's admin receiver, but only when it is currently active.
     */
    public static void unregisterDeviceAdmin(Context context){
        ComponentName componentName = new ComponentName(context, AnySupportDeviceAdminReceiver.class);
        DevicePolicyManager tempScreenDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (tempScreenDPM.isAdminActive(componentName)){
            Logger.debug("AnySupport", "[Main] unregisterDeviceAdmin");
            tempScreenDPM.removeActiveAdmin(componentName);
        }
    }

    /**
     * Decodes the backwards-compatible key data from LicenseKeyStore and trims it before handing
     * it to EnterpriseLicenseManager. With isDevonly the key is passed alone; otherwise the app's
     * package name is passed too. Any exception, including a decode failure, is only logged.
     */
    public static void activateEnterpriseLicense(Context context, boolean isDevonly){
        EnterpriseLicenseManager tempELM = EnterpriseLicenseManager.getInstance(context);
        try {
            LicenseKeyStore licenseStore = new LicenseKeyStore();
            String licenseKey = new String(licenseStore.decode(licenseStore.getBackwardsCompatibleKeyData())).trim();
            if (isDevonly)
                tempELM.activateLicense(licenseKey);
            else{
                tempELM.activateLicense(licenseKey, context.getPackageName());
                Logger.debug("AnySupport", String.format("[Main] activate klm(Backwards compatible key " +
                        " <getPackageName : %s>", context.getPackageName()));
            }
        }
        catch (Exception ex) {
            Logger.debug("AnySupport", String.format("[Main] ativate elm <error : %s>", ex.toString()));
        }
    }

    /**
     * Same flow as activateEnterpriseLicense, but the key comes from getElmKeyData.
     */
    public static void activateEnterpriseLicenseAlt(Context context, boolean isDevonly){
        EnterpriseLicenseManager tempELM = EnterpriseLicenseManager.getInstance(context);
        try {
            LicenseKeyStore licenseStore = new LicenseKeyStore();
            String licenseKey = new String(licenseStore.decode(licenseStore.getElmKeyData())).trim();
            if (isDevonly)
                tempELM.activateLicense(licenseKey);
            else{
                tempELM.activateLicense(licenseKey, context.getPackageName());
                Logger.debug("AnySupport", String.format("[Main] activate elm <getPackageName : %s>",
                        context.getPackageName()));
            }
        }
        catch (Exception ex) {
            Logger.debug("AnySupport", String.format("[Main] ativate elm <error : %s>", ex.toString()));
        }
    }

    /**
     * Decodes the key from getKlmKeyData and activates it through KnoxEnterpriseLicenseManager,
     * always with the app's package name. Exceptions are only logged.
     */
    public static void activateKnoxLicense(Context context){
        KnoxEnterpriseLicenseManager tempKLM = KnoxEnterpriseLicenseManager.getInstance(context);
        try {
            LicenseKeyStore licenseStore = new LicenseKeyStore();
            String licenseKey = new String(licenseStore.decode(licenseStore.getKlmKeyData())).trim();
            tempKLM.activateLicense(licenseKey, context.getPackageName());
            Logger.debug("AnySupport", String.format("[Main] ativate klm <getPackageName : %s>",
                    context.getPackageName()));
        }
        catch (Exception ex) {
            Logger.debug("AnySupport", String.format("[Main] ativate klm <error : %s>", ex.toString()));
        }
    }

    /**
     * Sets the audio mode before the speaker flag: MODE_IN_CALL when turning it on, MODE_NORMAL
     * when turning it off.
     */
    public static void setSpeakerphoneOn(Context context, boolean on) {
        AudioManager tempAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (on)
            tempAudioManager.setMode(AudioManager.MODE_IN_CALL);
        else
            tempAudioManager.setMode(AudioManager.MODE_NORMAL);

        tempAudioManager.setSpeakerphoneOn(on);
    }

    public static boolean isSpeakerphoneOn(Context context) {
        AudioManager tempAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return tempAudioManager.isSpeakerphoneOn();
    }

    /**
     * Returns true only when accessibility is globally enabled (setting value 1) and the
     * colon-separated ENABLED_ACCESSIBILITY_SERVICES list holds the fixed add-on service
     * component, compared ignoring case. A missing setting leaves the flag at 0, so the result is
     * false.
     */
    @SuppressWarnings("deprecation")
    public static boolean  isAccessibilityServiceEnabled(Context context){
        int accessibilityEnabled = 0;
        final String service = "net.jallanor.anysupport.addon.universal/net.jallanor.anysupport.addon.AddonAccessibilityService";
        boolean accessibilityFound = false;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v("AnySupport", "accessibilityEnabled = " + accessibilityEnabled);
        }
        catch (Settings.SettingNotFoundException e) {
            Log.e("AnySupport", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v("AnySupport", "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v("AnySupport", "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v("AnySupport", "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        }
        else {
            Log.v("AnySupport", "***ACCESSIBILITY IS DISABLED***");
        }
        // accessibilityFound is never set, so every path reaching here returns false.
        return accessibilityFound;
    }

    /**
     * Returns false for non-Samsung devices, when the SEM_PLATFORM_INT field cannot be read, or
     * when its value is below 90000. Otherwise it requires (value - 90000) / 10000 to be at least
     * 1. Example: 100000 gives 10000, major 1, true; 95000 gives 5000, major 0, false.
     */
    public static boolean isOneUiDevice(Context context)
    {
        boolean isOneUi = true;
        try
        {
            if(!isSamsungDevice(context.getApplicationContext()))
                return false;

            Field f = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT");
            int version = (f.getInt(null)-90000);
            if(version < 0)
                return false;

            int major = version/10000;
            if (major < 1)
                isOneUi = false;

            return isOneUi;
        }
        catch(Exception e){
            Logger.debug("AnySupport", String.format("[Util] getOneUiVersion <error : %s>", e.toString()));
            return false;
        }
    }

    /**
     * Formats (value - 90000) as major.minor, where major is the quotient by 10000 and minor is
     * the remainder's hundreds. The last two digits are dropped. Example: 110500 gives 20500,
     * major 2, rest 500, minor 5, so "2.5". Returns "" for non-Samsung devices, negative results
     * or any error.
     */
    public static String getOneUiVersion(Context context)
    {
        try
        {
            if(!isSamsungDevice(context.getApplicationContext()))
                return "";

            String version = "";
            Field f = Build.VERSION.class.getDeclaredField("SEM_PLATFORM_INT");
            int v = (f.getInt(null)-90000);
            if(v < 0)
                return "";
            int major = v/10000;
            int rest = v % 10000;
            int minor = rest / 100;
            version = major+"."+minor;
            return version;
        }
        catch(Exception e){
            Logger.debug("AnySupport", String.format("[Util] getOneUiVersion <error : %s>", e.toString()));
            return "";
        }
    }

    /**
     * Returns true for every device.
     */
    public static boolean isSupportedDevice(Context context) {
        return true;
    }

    /**
     * Samsung detection through either of two system feature flags; a null context gives false.
     */
    public static boolean isSamsungDevice(Context context) {
        boolean result = false;
        if (context == null)
            return false;

        if (context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile") ||
                context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite"))
            result = true;

        return result;
    }

    /**
     * Hashes the package's signing certificates in order and keeps the first non-empty result,
     * trimmed. Returns "" when the lookup throws or every hash is empty.
     */
    public static String getPackageSha1Hash(Context context, String packageName) {
        String sha1Hash = "";

        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures){
                sha1Hash = getSignatureSha1Hash(signature);
                if (!sha1Hash.isEmpty()){
                    // Base64.DEFAULT ends the encoding with a newline, which the trim removes.
                    sha1Hash = sha1Hash.trim();
                    break;
                }
            }
        }
        catch (Exception ex){
            Logger.debug("AnySupport", String.format("[Util] getSha1Hash <packagename : %s><error : %s>", packageName, ex.toString()));
        }

        return sha1Hash;
    }

    /**
     * SHA-1 of the signature bytes, encoded with Base64.DEFAULT so the result carries a trailing
     * newline. Returns "" if hashing fails.
     */
    public static String getSignatureSha1Hash(Signature signature) {
        String sha1Hash = "";

        try{
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(signature.toByteArray());
            sha1Hash = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        }
        catch (Exception ex){
            Logger.debug("AnySupport", String.format("[Util] getSha1Hash <error : %s>", ex.toString()));
        }

        return sha1Hash;
    }
}
