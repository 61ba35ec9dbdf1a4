package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's web server (the app's "server URL" setting), on a loopback port.
 *
 * - any path: answers 200 "OK" (the settings screen's reachability check);
 * - POST /_system/getmobileinfo.php (form: manufacturer, modelnumber, sdk, packagename, appver):
 *   the init checks' device answer, computed from what the app sends and this server's tables:
 *   {"mobile":{"result","capturemode","appver","appforceupdate","addonpackage","addonservice",
 *   "addonver","addonforceupdate","universaladdon","dedicatedapp","dedicateddevice","devicepackage",
 *   "cryptuse","secureport"}};
 * - POST /_system/getinterworkinfo.php (form: accesscode, appver, modelnumber, manufacturer):
 *   {"mobile":{"result","accesscode","adid","interworks":[{"method","packagelist":[...]}]}} with
 *   the apps configured for that access code (or for every code); result "false" when none.
 *
 * Every request is recorded (path and form fields) for tests.
 *
 * java standin.WebServer [port]   (port 0 or none = any free port; stops at end of stdin)
 */
public class WebServer {
    public static final String MOBILE_INFO_PATH = "/_system/getmobileinfo.php";
    public static final String INTERWORK_PATH = "/_system/getinterworkinfo.php";
    /** Access code key meaning "every access code" in the inter-work table. */
    public static final int ANY_ACCESS_CODE = -1;

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    // Device table: model or manufacturer (lower case) -> capture method; models not supported.
    private final Map<String, String> captureRules = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> unsupportedModels = Collections.synchronizedList(new ArrayList<String>());
    // Dedicated apps: model (lower case) -> package.
    private final Map<String, String> dedicatedApps = Collections.synchronizedMap(new HashMap<String, String>());

    private volatile int latestAppVersion = -1;     // -1: the version the app sends is the latest
    private volatile boolean appForceUpdate = false;
    private volatile String addonPackage = "net.jallanor.anysupport.addon.universal";
    private volatile String addonService = "net.jallanor.anysupport.addon.AddonService";
    private volatile int latestAddonVersion = 0;
    private volatile boolean addonForceUpdate = false;
    private volatile boolean universalAddonNeeded = false;
    private volatile boolean dedicatedAppEnabled = false;
    private volatile boolean cryptUse = false;
    private volatile int securePort = 0;

    // Inter-work: access code -> method and packages.
    private final Map<Integer, String> interWorkMethods = Collections.synchronizedMap(new HashMap<Integer, String>());
    private final Map<Integer, List<String>> interWorkPackages = Collections.synchronizedMap(new HashMap<Integer, List<String>>());
    private volatile String agentId = "standin-agent";

    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleRequest(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public WebServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to put in the app's server URL setting. */
    public String getUrl() {
        return "http://localhost:" + getPort();
    }

    // ---- configuration --------------------------------------------------------------------------

    /** Capture method for a model or a manufacturer: elm, elm_old, lollipop_samsung, lollipop, addon, dedicated, none. */
    public WebServer setCaptureRule(String modelOrManufacturer, String method) {
        captureRules.put(modelOrManufacturer.toLowerCase(Locale.ROOT), method);
        return this;
    }

    public WebServer setUnsupportedModel(String model) {
        unsupportedModels.add(model.toLowerCase(Locale.ROOT));
        return this;
    }

    /** The latest app version code (-1: whatever the app sends) and whether updating is forced. */
    public WebServer setLatestAppVersion(int versionCode, boolean force) {
        latestAppVersion = versionCode;
        appForceUpdate = force;
        return this;
    }

    public WebServer setAddon(String packageName, String serviceClass, int latestVersion, boolean force) {
        addonPackage = packageName;
        addonService = serviceClass;
        latestAddonVersion = latestVersion;
        addonForceUpdate = force;
        return this;
    }

    public WebServer setUniversalAddonNeeded(boolean needed) {
        universalAddonNeeded = needed;
        return this;
    }

    public WebServer setDedicatedAppEnabled(boolean enabled) {
        dedicatedAppEnabled = enabled;
        return this;
    }

    public WebServer setDedicatedApp(String model, String packageName) {
        dedicatedApps.put(model.toLowerCase(Locale.ROOT), packageName);
        return this;
    }

    public WebServer setCrypt(boolean use, int port) {
        cryptUse = use;
        securePort = port;
        return this;
    }

    /** Apps to notify at session start/stop for an access code (ANY_ACCESS_CODE: every code). */
    public WebServer setInterWork(int accessCode, String method, List<String> packages) {
        interWorkMethods.put(accessCode, method);
        interWorkPackages.put(accessCode, new ArrayList<String>(packages));
        return this;
    }

    public WebServer setAgentId(String id) {
        agentId = id;
        return this;
    }

    /** Requests received so far, as "PATH key=value&key=value" in arrival order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---- requests --------------------------------------------------------------------------------

    private void handleRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readAll(exchange.getRequestBody());
        Map<String, String> form = parseForm(body);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form.putAll(parseForm(query));
        }
        requests.add(path + " " + body);

        String answer;
        String type = "application/json; charset=utf-8";
        if (MOBILE_INFO_PATH.equals(path)) {
            answer = mobileInfo(form);
        } else if (INTERWORK_PATH.equals(path)) {
            answer = interWorkInfo(form);
        } else {
            answer = "OK";
            type = "text/plain; charset=utf-8";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The device answer: capture method by model, then manufacturer, then defaults. */
    String mobileInfo(Map<String, String> form) {
        String manufacturer = value(form, "manufacturer").toLowerCase(Locale.ROOT);
        String model = value(form, "modelnumber").toLowerCase(Locale.ROOT);
        int sdk = toInt(value(form, "sdk"), 0);
        int appVer = toInt(value(form, "appver"), 0);

        boolean supported = !unsupportedModels.contains(model);
        String method = captureRules.get(model);
        if (method == null) {
            method = captureRules.get(manufacturer);
        }
        if (method == null) {
            if (manufacturer.equals("samsung")) {
                method = "elm";
            } else if (sdk >= 21) {
                method = "lollipop";
            } else {
                method = "none";
            }
        }
        String dedicatedPackage = dedicatedApps.get(model);

        Map<String, Object> mobile = new LinkedHashMap<String, Object>();
        mobile.put("result", supported ? "true" : "false");
        mobile.put("capturemode", supported ? method : "none");
        mobile.put("appver", latestAppVersion < 0 ? appVer : latestAppVersion);
        mobile.put("appforceupdate", appForceUpdate);
        mobile.put("addonpackage", addonPackage);
        mobile.put("addonservice", addonService);
        mobile.put("addonver", latestAddonVersion);
        mobile.put("addonforceupdate", addonForceUpdate);
        mobile.put("universaladdon", universalAddonNeeded);
        mobile.put("dedicatedapp", dedicatedAppEnabled);
        mobile.put("dedicateddevice", dedicatedPackage != null);
        mobile.put("devicepackage", dedicatedPackage != null ? dedicatedPackage : value(form, "packagename"));
        mobile.put("cryptuse", cryptUse);
        mobile.put("secureport", securePort);
        return "{\"mobile\":" + toJson(mobile) + "}";
    }

    /** The inter-work answer for the access code the app sends. */
    String interWorkInfo(Map<String, String> form) {
        String code = value(form, "accesscode");
        int accessCode = toInt(code, Integer.MIN_VALUE);
        String method = interWorkMethods.get(accessCode);
        List<String> packages = interWorkPackages.get(accessCode);
        if (method == null) {
            method = interWorkMethods.get(ANY_ACCESS_CODE);
            packages = interWorkPackages.get(ANY_ACCESS_CODE);
        }

        Map<String, Object> mobile = new LinkedHashMap<String, Object>();
        mobile.put("result", method != null ? "true" : "false");
        mobile.put("accesscode", code);
        mobile.put("adid", agentId);
        List<Object> interworks = new ArrayList<Object>();
        if (method != null) {
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("method", method);
            entry.put("packagelist", new ArrayList<Object>(packages));
            interworks.add(entry);
        }
        mobile.put("interworks", interworks);
        return "{\"mobile\":" + toJson(mobile) + "}";
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static String value(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        if (body == null || body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq < 0) {
                    form.put(URLDecoder.decode(pair, "UTF-8"), "");
                } else {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (Exception e) {
                // a malformed pair is skipped
            }
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(quote(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Object o : (List<Object>) value) {
                if (!first) sb.append(',');
                first = false;
                sb.append(toJson(o));
            }
            return sb.append(']').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return quote(String.valueOf(value));
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        WebServer web = new WebServer(port).start();
        System.out.println("web     " + web.getUrl());
        while (System.in.read() >= 0) {
            // runs until stdin ends
        }
        web.stop();
    }
}
