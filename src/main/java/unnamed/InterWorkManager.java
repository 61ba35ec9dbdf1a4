/*
 * The shared instance keeps the server URL and scheme chosen by setServerUrl, which also decides
 * whether the host is the configured default domain. fetchInterWorkInfo runs only for that host.
 * It POSTs the access code and device fields as a form, parses the JSON reply and stores the
 * method and package names in interWorkStore. The send methods broadcast to whatever package names
 * the store then holds, so calls go setServerUrl, then fetchInterWorkInfo, then the send methods.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import net.jallanor.anysupport.core.AnySupportApplication;
import net.jallanor.anysupportMobile.R;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Fetches inter-work information (the method and the related app package names) from the server
 * and sends started / stopped events by broadcast to those packages.
 */

public class InterWorkManager {

    public final String logTag = "AnySupport";
    public String url;
    public InterWorkStore interWorkStore = new InterWorkStore();
    public boolean useHttps = false;
    /**
     * True only when the host of url equals default_server_domain, ignoring case. While it is
     * false, including before setServerUrl is ever called, fetchInterWorkInfo returns false
     * without connecting.
     */
    public boolean trustedServer = false;

    public static volatile InterWorkManager instance = null;

    /**
     * Creates the shared instance lazily with double-checked locking. The volatile field makes a
     * fully built instance visible to threads that skip the synchronized block.
     */
    public static InterWorkManager getInstance() {
        if(instance == null) {
            synchronized (InterWorkManager.class) {
                if(instance == null) {
                    instance = new InterWorkManager();
                }
            }
        }
        return instance;
    }

    public InterWorkManager() {
    }


    /**
     * Joins the entries as key=value pairs separated by "&", with each side URL-encoded in UTF-8.
     * For example, {"a":"1","b":"x y"} yields "a=1&b=x+y" or "b=x+y&a=1", since the order follows
     * HashMap iteration. An empty map gives an empty string.
     */
    public static String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    //
    // fetch inter-work information from server
    //
    public boolean fetchInterWorkInfo(Context context, int shortKey)
    {
        if(!trustedServer) return false;

        URL requestUrl;
        HttpURLConnection conn = null;
        BufferedInputStream is = null;
        BufferedReader in = null;

        try {
            requestUrl = new URL(url);

            if(useHttps) {
                // Replaces the process-wide default SSL socket factory before the connection is
                // opened, so the new HttpsURLConnection picks it up.
                installDefaultSslSocketFactory();

                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) requestUrl.openConnection();
                // The custom verifier is set only when the URL's host is the default server domain.
                // Other HTTPS hosts keep the connection's own verifier.
                if(AnySupportApplication.getInstance().getString(R.string.default_server_domain).equalsIgnoreCase(requestUrl.getHost())) {
                    httpsURLConnection.setHostnameVerifier(serverVerifier);
                }
                conn = httpsURLConnection;
            } else {
                conn = (HttpURLConnection) requestUrl.openConnection();
            }
            // The 5000 ms limit applies to establishing the connection. doOutput lets the POST
            // carry a body.
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            HashMap<String, String> params = new HashMap<String,String>();

            int appVer;
            String modelNumber;
            String manufacturer;

            appVer = AnySupportUtils.getAppVersionCode(context, context.getPackageName());
            modelNumber = android.os.Build.MODEL;
            // Null Build fields become empty strings, because URLEncoder.encode in buildQuery
            // throws on a null value.
            if ( modelNumber == null ) {
                modelNumber = "";
            }
            manufacturer = android.os.Build.MANUFACTURER;
            if ( manufacturer == null ) {
                manufacturer = "";
            }

            params.put("accesscode", Integer.toString(shortKey));
            params.put("appver", Integer.toString(appVer));
            params.put("modelnumber", modelNumber);
            params.put("manufacturer", manufacturer);

            // Writes the form body and closes the stream before any response is read. The
            // getResponseCode call in the log below then sends the request and waits for the
            // status.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            String query = buildQuery(params);
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            Logger.d(logTag,
                    String.format("[Main<->Web] getInterWorkInfo <url : %s><shortkey : %s><status : %d>",
                            requestUrl, Integer.toString(shortKey), conn.getResponseCode()));

            is = new BufferedInputStream(conn.getInputStream());
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String bufferPage = "";
            String inputLine;
            // Lines are joined without separators, so a multi-line reply is parsed as one string.
            while((inputLine = in.readLine()) != null) {
                bufferPage += inputLine;
            }
            bufferPage.trim();

            Logger.d(logTag,
                    String.format("[Main<->Web] getInterWorkInfo <bufferPage : %s>", bufferPage));

            // The reply must hold {"mobile":{"result", "accesscode", "adid",
            // "interworks":[{"method", "packagelist":[...]}]}}. A missing key or malformed text
            // throws JSONException, and the catch turns that into false. The log call needs
            // accesscode and adid even when result is not true.
            JSONObject json = new JSONObject(bufferPage);

            JSONObject mobileInfos = json.getJSONObject("mobile");

            String resultCode;
            String method;
            JSONObject interWork;
            ArrayList<String> packageList = new ArrayList<String>();

            resultCode = mobileInfos.getString("result");
            Logger.d(logTag,
                        String.format("[Main<->Web] getInterWorkInfo <resultcode : %s><accesscode : %s><adid : %s>",
                                mobileInfos.getString("result"),
                                mobileInfos.getString("accesscode"),
                                mobileInfos.getString("adid")));

            // Only a result of "true", in any letter case, updates interWorkStore, and only the
            // first element of interworks is read. Any other result leaves the store as it was,
            // yet the method still returns true.
            if ( resultCode.equalsIgnoreCase("true") ) {
                interWork = mobileInfos.getJSONArray("interworks").getJSONObject(0);

                method = interWork.getString("method");
                interWorkStore.setMethod(method);
                Logger.d(logTag,
                            String.format("[Main<->Web] getInterWorkInfo <method : %s>", method));

                JSONArray packageInfos = interWork.getJSONArray("packagelist");
                int totalPackageNumber = packageInfos.length();

                for (int i = 0; i < totalPackageNumber; i++) {
                    String packageName = packageInfos.getString(i);
                    Logger.d(logTag,
                            String.format("[Main<->Web] getInterWorkInfo <pacakageName : %s>", packageName));
                    packageList.add(packageName);
                }
                // The store gets a new list in packagelist order. An empty packagelist stores an
                // empty list.
                interWorkStore.setPackageList(packageList);
            }

        } catch (Exception e) {
            // Any failure, including a connection error or an HTTP error status thrown by
            // getInputStream, ends here with false. The finally block still disconnects and closes
            // the reader and stream.
            Logger.d(logTag, String.format("[Main<->Web] getInterWorkInfo <error : %s>", e.toString()));
            return false;
        } finally {
            if ( conn != null ) {
                conn.disconnect();
            }

            if ( in != null ) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.d(logTag, String.format("[Main<->Web] getInterWorkInfo <error : %s>", e.toString()));
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logger.d(logTag, String.format("[Main<->Web] getInterWorkInfo <error : %s>", e.toString()));
                }
            }

        }
        // True means the request was sent and the reply parsed, not that interWorkStore changed.
        return true;
    }




    /**
     * Sends one broadcast per stored package, targeted with setPackage so only that app receives
     * it. Always returns true.
     */
    public  boolean sendStartedEvents(Context context) {
        for(String packageName : interWorkStore.getPackageList()) {
            Intent intent = new Intent("net.jallanor.anysupportMobile.RCEvent_Started");
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
            Logger.d(logTag, "net.jallanor.anysupportMobile.RCEvent_Started" + " -->" + packageName);
        }
        return true;
    }

    /**
     * Mirrors sendStartedEvents with the Stopped action: one broadcast per stored package, and it
     * always returns true.
     */
    public  boolean sendStoppedEvents(Context context) {
        for(String packageName : interWorkStore.getPackageList()) {
            Intent intent = new Intent("net.jallanor.anysupportMobile.RCEvent_Stopped");
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
            Logger.d(logTag, "net.jallanor.anysupportMobile.RCEvent_Stopped" + " -->" + packageName);
        }
        return true;
    }

    /**
     * Null key and trust managers make the TLS context use the platform defaults, and the factory
     * becomes the HttpsURLConnection default for the whole process. A failure is only printed and
     * leaves the previous default in place.
     */
    public final void installDefaultSslSocketFactory() {
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setServerUrl(String serverAddress) {
        if( serverAddress.startsWith("http://") ) {
            useHttps = false;
        } else if (serverAddress.startsWith("https://")) {
            useHttps = true;
        } else {
            useHttps = true;
            serverAddress = "https://" + serverAddress;
        }

        url = serverAddress + "/_system/getinterworkinfo.php";

        // Recomputed on every call, so switching to another host turns fetching off.
        if (AnySupportApplication.getInstance().getString(R.string.default_server_domain).equalsIgnoreCase(Uri.parse(url).getHost())) {
            trustedServer = true;
        } else {
            trustedServer = false;
        }
    }

    /**
     * Accepts a hostname only if it equals default_server_domain, ignoring case, and then still
     * requires the platform's default verifier to accept the session for it. Every other hostname
     * is rejected.
     */
    public static final HostnameVerifier serverVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            if (hostname.equalsIgnoreCase(AnySupportApplication.getInstance().getString(R.string.default_server_domain))) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            } else {
                return false;
            }
        }
    };

}
