/*
 * Client for a JSON-over-POST web API. Each public call builds a body from buildBaseRequest or
 * ClientInfo, adds its own top-level fields, and passes it to sendRequest. sendRequest may encrypt
 * and sign the body, sends it, decodes the reply, and retries once when the server reports a clock
 * mismatch. getInstance creates the singleton and fills the static endpoint URLs that the static
 * calls read, so it must run before those calls. Most instance calls then run flushUnsentLogs,
 * which replays stored log files on a background thread. Return codes: 0 means success, -1 means
 * missing credentials or arguments, -10 is a generic failure, and some server codes are passed
 * through unchanged.
 */
package app.bridge;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.AdvertisingInfo;
import app.beacon3.MessageOptions;
import app.crypto.AesCipher;
import app.geo.GeoPoint;
import app.geo.NotificationCenter;
import app.geo.RawData;
import app.geo.Timestamp;
import app.geo.UuidValue;

/**
 * Holds the endpoint table, the list of pending log files, and the per-id handler threads used by
 * callWebApp and runWebApiRequest.
 */
public final class BeaconWebApi extends ManagerBase {
    /**
     * Set only by getInstance, which is synchronized, so at most one instance is created through
     * that path.
     */
    public static BeaconWebApi instance;
    /**
     * Besides prefixing every endpoint, sendRequest uses it in two ways: it prepends it to targets
     * that begin with "/", and it strips it from full URLs before signing.
     */
    public static String baseUrl;
    /**
     * A file URL into the bundled assets, derived from screensUrl in createInstance.
     */
    public static String assetBaseUrl;
    public static String installUrl;
    public static String notifyPushedTokenUrl;
    public static String registerDeviceTokenUrl;
    public static String registerDeviceTokenSyncUrl;
    public static String getScenarioPreferencesUrl;
    public static String setScenarioPreferencesUrl;
    public static String downloadSettingsUrl;
    public static String versionsUrl;
    public static String i18nIdsUrl;
    public static String scenarioIdsUrl;
    public static String settingIdsUrl;
    public static String announceBeaconsUrl;
    public static String isEnabledUrl;
    public static String validateBeaconsUrl;
    public static String fireScriptUrl;
    public static String jm1ProductUrl;
    public static String zoneInfoUrl;
    public static String translateUrl;
    public static String offlineContentUrl;
    public static String accessLogUrl;
    public static String serviceListUrl;
    public static String registerDeveloperUrl;
    public static String screensUrl;
    public static String appUpdateUrl;
    public static String serviceHistoryUrl;
    /**
     * Copied from AppConfig.serverHost in createInstance and sent only in the userAgent block
     * built by buildBaseRequest.
     */
    public static String clientApplicationCode;
    /**
     * Cached by getAdvertisingId; once non-null it is returned as is for the life of the process.
     */
    public static String advertisingId;
    /**
     * Non-null while a flush thread is running. flushUnsentLogs checks it so that only one flush
     * thread runs at a time, and the thread sets it back to null when it ends.
     */
    public static Runnable pendingFlush;
    /**
     * Ends with a slash, so flushUnsentLogs can build a file path by appending a bare file name.
     */
    public static String unsentLogsDir;
    /**
     * Keyed by the boxed int id that callWebApp and runWebApiRequest receive. Both methods share
     * this map, so the same id reuses one HandlerThread and its queue.
     */
    public final ConcurrentHashMap handlerThreads = new ConcurrentHashMap();
    /**
     * Held while looking up or creating a HandlerThread, so two callers with the same new id
     * cannot both start a thread.
     */
    public final Object handlerLock = new Object();
    private final static String NEED_APP_UPDATE = "needAppUpdate";

    /**
     * Overwritten from the response's needAppUpdate flag by translateTexts and getJm1Product.
     */
    public boolean needsAppUpdate = false;
    /**
     * Ids already announced by notifyAppUpdateNeeded. Guarded by pendingLock.
     */
    public final ArrayList<Integer> pendingAppUpdateIds = new ArrayList<Integer>();
    public final Object pendingLock = new Object();

    /**
     * File names of unsent logs, newest first when loaded. flushUnsentLogs also uses the array
     * itself as a monitor around its length checks and removals.
     */
    public static JSONArray unsentLogs;
    /**
     * 8 seconds converted to milliseconds, which is 8000.
     */
    private final static long REQUEST_TIMEOUT = TimeUnit.MILLISECONDS.convert(8, TimeUnit.SECONDS);
    /**
     * 2048-bit key / 8 = 256 bytes, which is the size of each RSA ciphertext block.
     */
    private final static int RSA_KEY_BYTE_LENGTH = 2048 / Byte.SIZE;
    private final static int RSA_PADDING_BYTE_LENGTH = 11;
    /**
     * PKCS#1 v1.5 padding takes 11 bytes, so each block can carry at most 256 - 11 = 245 plaintext
     * bytes.
     */
    private final static int RSA_UNIT_DATA_MAX_BYTE_LENGTH = RSA_KEY_BYTE_LENGTH - RSA_PADDING_BYTE_LENGTH;
    /**
     * Together with ANDROID_ASSET_DIR, lets isTrustedUrl accept file URLs whose first path segment
     * is the asset directory.
     */
    private final static String PROTOCOL_PREFIX = "file";
    private final static String ANDROID_ASSET_DIR = "android_asset";
    /**
     * Host suffixes accepted by isTrustedUrl. A host must end with one of these on whole
     * dot-separated labels.
     */
    public static final String[] trustedDomains = { "idservice.example", "platform.example", "vendor.co.example" };
    /**
     * isTrustedUrl compares only against the first entry of this array.
     */
    public static final String[] excludedDomains = { "contents.platform.example" };
    private final static Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Wraps a JSON object that gets a "userAgent" block when populate runs. encodedClientInfo and
     * getJm1Product add their own fields beside that block. Compared with buildBaseRequest, the
     * block has the same fields except clientApplicationCode.
     */
    public static final class ClientInfo {

        public final JSONObject json;

        public ClientInfo() {
            super();
            json = new JSONObject();
        }

        /**
         * Builds the block in a local object and attaches it only at the end. An exception partway
         * through therefore leaves json without "userAgent". Calling it again replaces the earlier
         * block.
         */
        public final void populate() throws JSONException {
            JSONObject _json = new JSONObject();
            GeoPoint loc = null;
            // Location is included only in debug mode, and only when the device manager has a
            // current fix.
            if (AppConfig.debugMode) {
                loc = HDKDeviceManager.getInstance().getCurrentFix();
            }
            if (loc != null) {
                JSONObject jl = new JSONObject().put("latitude", loc.latitude).put("longitude", loc.longitude)
                        .put("altitude", loc.altitude).put("accuracy", loc.accuracy).put("timestamp", loc.time.format());
                _json.put("location", jl);
            }
            _json.put("os", "Android").put("model", Build.MODEL).put("fingerprint", Build.FINGERPRINT)
                    .put("systemVersion", Build.VERSION.SDK_INT)
                    .put("appVersion", AppConfig.deviceToken)
                    .put("buildNumber", AppConfig.userId)
                    .put("advertisingId", getAdvertisingId())
                    .put("versionCode", 3);
            Locale locale = AppConfig.context.getResources().getConfiguration().locale;
            _json.put("lang", locale.getLanguage()).put("locale", locale.toString());
            json.put("userAgent", _json);
        }

    }

    /**
     * Sets static state as it goes, so it is meant to be reached through getInstance. It loads the
     * names of pending log files, registers for foreground notifications, and builds every
     * endpoint URL from baseUrl.
     */
    public static BeaconWebApi createInstance() {
        BeaconWebApi api = new BeaconWebApi();

        // Any earlier list is discarded. Names are reloaded only from the files now present in the
        // directory.
        unsentLogs = new JSONArray();
        unsentLogsDir = AppConfig.appKey + "unsent_fire_logs/";
        File logsDir = new File(BeaconWebApi.unsentLogsDir);
        if (logsDir.exists()) {
            try {
                ArrayList<File> logs = new ArrayList<File>();
                // listFiles returns null on an I/O error. The loop then throws, the empty catch
                // below swallows it, and unsentLogs stays empty.
                for (File file : logsDir.listFiles()) {
                    logs.add(file);
                }
                if (logs.size() > 0) {
                    // newest first
                    Collections.sort(logs, new Comparator() {
                        public int compare(Object a, Object b) {
                            long modifiedA = ((File)a).lastModified();
                            long modifiedB = ((File)b).lastModified();
                            // Descending by modification time. For example, a modified at 200 and
                            // b at 100 gives -1, so a comes first.
                            return modifiedA > modifiedB ? -1 : (modifiedA < modifiedB ? 1 : 0);
                        }
                    });
                    for (File file : logs) {
                        unsentLogs.put(file.getName());
                    }
                }
            } catch (Exception e) {  }
        } else {
            // When the directory is absent it is created here, and no names are loaded.
            logsDir.mkdirs();
        }

        // The method name given here matches onUIApplicationWillEnterForegroundNotification below,
        // which flushes pending logs each time the app returns to the foreground.
        NotificationCenter.defaultCenter.addObserver(api, "onUIApplicationWillEnterForegroundNotification", "UIApplicationWillEnterForegroundNotification");

        // The system property overrides the default base, but only if it is set before the first
        // getInstance call. After that the derived URLs below are fixed.
        BeaconWebApi.baseUrl = System.getProperty("hubea.baseUrl", "https://platform.idservice.example/bcnapp");
        BeaconWebApi.screensUrl = "https://screens.platform.example/app_scrs";

        // Each endpoint is baseUrl plus a fixed path, so every one of them follows the base URL.
        BeaconWebApi.installUrl =                       baseUrl + "/users/install";
        BeaconWebApi.notifyPushedTokenUrl =             baseUrl + "/users/notifyPushedAccessToken";
        BeaconWebApi.registerDeviceTokenUrl =           baseUrl + "/users/registerDeviceToken";
        BeaconWebApi.registerDeviceTokenSyncUrl =       baseUrl + "/users/registerDeviceTokenSync";
        BeaconWebApi.getScenarioPreferencesUrl =        baseUrl + "/users/getScenarioPreferences";
        BeaconWebApi.setScenarioPreferencesUrl =        baseUrl + "/users/setScenarioPreferences";
        BeaconWebApi.downloadSettingsUrl =              baseUrl + "/settings/download";
        BeaconWebApi.versionsUrl =                      baseUrl + "/settings/getVersions";
        BeaconWebApi.i18nIdsUrl =                       baseUrl + "/settings/geti18nIds";
        BeaconWebApi.scenarioIdsUrl =                   baseUrl + "/settings/getScenarioIds";
        BeaconWebApi.settingIdsUrl =                    baseUrl + "/settings/getSettingIds";
        BeaconWebApi.announceBeaconsUrl =               baseUrl + "/settings/getAnnounceBeacons";
        BeaconWebApi.isEnabledUrl =                     baseUrl + "/actions/isEnabled";
        BeaconWebApi.validateBeaconsUrl =               baseUrl + "/actions/validateBeacons";
        BeaconWebApi.fireScriptUrl =                    baseUrl + "/actions/fireScript";
        BeaconWebApi.jm1ProductUrl =                    baseUrl + "/actions/getJm1Product";
        BeaconWebApi.zoneInfoUrl =                      baseUrl + "/locations/getzoneinfo";
        BeaconWebApi.translateUrl =                     baseUrl + "/texts/translate";
        BeaconWebApi.offlineContentUrl =                baseUrl + "/webs/getOfflineContent";
        BeaconWebApi.accessLogUrl =                     baseUrl + "/beacon_access_logs/add";
        BeaconWebApi.serviceListUrl =                   baseUrl + "/web_apps/service_list";
        BeaconWebApi.registerDeveloperUrl =             baseUrl + "/users/register_developer";
        BeaconWebApi.appUpdateUrl =                     baseUrl + "/apps/update";

        // the screens are bundled as assets under the host and path of the screens URL
        Uri uri = Uri.parse(BeaconWebApi.screensUrl);
        BeaconWebApi.assetBaseUrl = "file:///android_asset/" + BeaconWebApi.screensUrl.substring(uri.getScheme().length() + 3);
        BeaconWebApi.serviceHistoryUrl = BeaconWebApi.assetBaseUrl + "/service_history/service_history.html";

        // Stored statically because buildBaseRequest is static and reads it on every request.
        BeaconWebApi.clientApplicationCode = AppConfig.serverHost;
        return api;
    }

    /**
     * Lazy singleton. synchronized makes concurrent first calls share one createInstance run.
     */
    synchronized public static BeaconWebApi getInstance() {
        if(BeaconWebApi.instance == null) {
            BeaconWebApi.instance = createInstance();
        }
        return BeaconWebApi.instance;
    }

    /**
     * Accepts two kinds of URL. The first is file URLs whose first path segment is the asset
     * directory. The second is http-style URLs whose host ends, on whole labels, with a trusted
     * domain and never passes through the excluded domain. Null, malformed, and unmatched URLs
     * give false.
     */
    public static boolean isTrustedUrl(String url) {
        if(url == null) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            if(PROTOCOL_PREFIX.equalsIgnoreCase(uri.getScheme())) {
                List<String> pathSegments = uri.getPathSegments();
                // The scheme and directory checks ignore case, but the host comparisons below use
                // equals and are case-sensitive.
                if(pathSegments.size() > 0 && ANDROID_ASSET_DIR.equalsIgnoreCase(pathSegments.get(0))) {
                    return true;
                }
            }
            // A file URL outside the asset directory reaches this line with an empty host.
            // "".split gives one label, so the label-count check below rejects it.
            String host = new URL(url).getHost();
            if(host == null) {
                return false;
            }
            String[] hostNames = host.split("\\.", 0);
            int numHostNames = hostNames.length;
            // A single-label host such as "localhost" can never match a dotted trusted domain.
            if(2 > numHostNames) {
                return false;
            }
            for(String domain : BeaconWebApi.trustedDomains) {
                String[] domainNames = domain.split("\\.", 0);
                int numDomainNames = domainNames.length;
                if(numDomainNames > numHostNames) {
                    continue;
                }
                // Rebuilds the host's last numDomainNames labels. For the host "a.b.c" and the
                // domain "b.c", hp becomes "b.c".
                String hp = hostNames[numHostNames - 1];
                for(int i = 2; i <= numDomainNames; ++i) {
                    hp = hostNames[numHostNames - i] + "." + hp;
                }
                // Requiring an exact match of whole labels means a host like "xb.c" does not match
                // the domain "b.c".
                if(!hp.equals(domain)) {
                    continue;
                }
                // Extends hp one label to the left at a time and rejects the host if any suffix
                // equals the excluded domain. For "a.b.c", this checks "a.b.c".
                for(int i = numDomainNames + 1; i <= numHostNames; ++i) {
                    hp = hostNames[numHostNames - i] + "." + hp;
                    if(hp.equals(BeaconWebApi.excludedDomains[0])) {
                        return false;
                    }
                }
                // The first trusted domain that matches decides the result, so later entries are
                // not tried.
                return true;
            }
        } catch(MalformedURLException e) {
        }

        return false;
    }

    /**
     * Returns the cached id when present. Otherwise it asks the advertising info source and caches
     * the answer.
     */
    public static String getAdvertisingId() {
        if(BeaconWebApi.advertisingId != null) {
            return BeaconWebApi.advertisingId;
        }
        try {
            BeaconWebApi.advertisingId = AdvertisingInfo.fetch(AppConfig.context).id;
        } catch(Exception e) {
            // Fallback when the platform lookup fails: a name-based UUID from the package name and
            // the current time. It is different on each process start, but it stays fixed once
            // cached.
            BeaconWebApi.advertisingId = UUID.nameUUIDFromBytes(String.format("%s%d%d", AppConfig.context.getPackageName(), System.currentTimeMillis(), System.nanoTime()).getBytes()).toString();
        }
        return BeaconWebApi.advertisingId;
    }

    /**
     * loc must be non-null. The timestamp text comes from the fix's own time formatter.
     */
    public static JSONObject locationJson(GeoPoint loc) throws JSONException {
        return new JSONObject()
                .put("latitude",  loc.latitude)
                .put("longitude", loc.longitude)
                .put("altitude",  loc.altitude)
                .put("accuracy",  loc.accuracy)
                .put("timestamp", loc.time.format());
    }

    /**
     * Returns a new object each call with only a "userAgent" block. Callers add their request
     * fields at the top level beside it.
     */
    public static JSONObject buildBaseRequest() throws JSONException {
        Locale locale = AppConfig.context.getResources().getConfiguration().locale;

        JSONObject jobj = new JSONObject();
        JSONObject ua = new JSONObject();
        ua.put("model", Build.MODEL);
        ua.put("systemVersion", Build.VERSION.SDK_INT);
        ua.put("advertisingId", BeaconWebApi.getAdvertisingId());
        ua.put("versionCode", 3);
        ua.put("clientApplicationCode", clientApplicationCode);
        ua.put("appVersion", AppConfig.deviceToken);
        ua.put("buildNumber", AppConfig.userId);
        ua.put("lang", locale.getLanguage());
        ua.put("locale", locale.toString());
        ua.put("os", "Android");
        ua.put("fingerprint", Build.FINGERPRINT);
        // Location is attached only in debug mode with a current fix, the same rule ClientInfo
        // uses.
        if (AppConfig.debugMode) {
            GeoPoint loc = HDKDeviceManager.getInstance().getCurrentFix();
            if(loc != null) {
                ua.put("location", locationJson(loc));
            }
        }
        jobj.put("userAgent", ua);

        return jobj;
    }

    /**
     * Produces the client info plus the account's installId as form-URL-encoded JSON text. Any
     * exception from populate or the encoder goes to the caller.
     */
    public static String encodedClientInfo() throws UnsupportedEncodingException, JSONException {
        ClientInfo ci = new ClientInfo();
        ci.populate();
        JSONObject json = ci.json;
        json.put("installId", AccountManager.getInstance().installId);
        return URLEncoder.encode(json.toString(), "UTF-8");
    }

    /**
     * Central transport used by every call. apiTarget is a full URL or a path beginning with "/".
     * encryption 0 sends JSON, 1 sends AES ("hce1"), and 2 sends RSA ("hce2"). secureKey decodes
     * replies marked "hce2". A JSON reply goes to jresponse[0]. A non-JSON reply is appended to
     * rawResponse when that list is given. Returns 0, or -10, -42 or -43. Other throwables,
     * including I/O failures, propagate unchecked through sneakyThrow.
     */
    public static int sendRequest(final String apiTarget, final String installId, final String accessToken, int encryption, final String secureKey, final JSONObject jobj, final String contentService, ArrayList<byte[]> rawResponse, JSONObject[] jresponse) {
        try {
            int loopCount = 0;
            String signDateStr = null;
            // At most two passes. The second pass happens only when the first JSON reply has
            // result -3 and the server sent a Date header.
            while(loopCount < 2) {
                JSONObject headers = new JSONObject();
                ArrayList<byte[]> responses = new ArrayList<byte[]>(1);
                // The body is serialized again on each pass, so a retry encrypts and signs fresh
                // bytes.
                byte[] byteData = jobj.toString().getBytes(UTF_8);
                int ret;
                if(byteData == null) {
                    ret = -10;
                } else {
                    String contentEncoding;
                    String contentType;
                    String signContentMd5;
                    String signToken;
                    // Encryption and signing apply only when both credentials are present. Without
                    // them, the request is plain unsigned JSON, which is how install is sent.
                    if(installId != null && accessToken != null) {
                        if(encryption > 0) {
                            ByteCodec.getInstance();
                            if (encryption != 2) {
                                // hce1: AES keyed with the access token
                                byte[] bytesKey = accessToken.getBytes(UTF_8);
                                AesCipher cipher = new AesCipher();
                                String keyString = new String(bytesKey, UTF_8);
                                cipher.mode = 1;
                                cipher.key = keyString.getBytes();
                                byteData = cipher.process(byteData, null);
                                contentEncoding = "hce1";
                            } else {
                                // hce2: RSA with the embedded certificate's public key, block by block
                                byte[] encData;
                                try {
                                    byte[] certificate = Base64.decode("MIIDLTCCAhWgAwIBAgIJAJowcaRH5UBPMA0GCSqGSIb3DQEBBQUAMC0xCzAJBgNVBAYTAkpQMQ4wDAYDVQQIDAVUb2t5bzEOMAwGA1UEAwwFaHViZWEwHhcNMTUwMTEwMDUyMzQ3WhcNNDUwMTAyMDUyMzQ3WjAtMQswCQYDVQQGEwJKUDEOMAwGA1UECAwFVG9reW8xDjAMBgNVBAMMBWh1YmVhMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3BrRynaXTXTqv91bOPJnWGz7BgMKJwwUBvaPiXK6eGrCwd3RiBuL+0ljvBjBxwguqrjWTZF1mVXHvjon6iLaTLQBMtAzxiaARoB3kJGbaM64E4j0QRg1HwTHTy2UriSpF6tmkDgoW9Xd8xSbhyFZAMPfN41sZw3Hm5pFskp1pqiPt2kbXAHPx9dwy0T5bD9bFYF/xJma/KShv15OChrNZiWu2w1ps5b0qnBbU+pQB3vfxHUj1UM+vC/pmnOfkmfSylMqZY8wejjc0a1X/jRUGFlOzllBctRzlWxZ6TOnKvETFlITu4qBg9HTY3BrPtyWwXHtT1sw0+T754jTN0RJsQIDAQABo1AwTjAdBgNVHQ4EFgQUXJyKlNJU6oqSnBt/t9gl2RuajQ0wHwYDVR0jBBgwFoAUXJyKlNJU6oqSnBt/t9gl2RuajQ0wDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOCAQEAgJXHhXgIwmkVo1flK7AUxkJgcHUnxyPZ7SzRrFO310PvIko86UfVB/yBWyM5IC7bpjvlCjawGpuYE90nc5ik+Vy1hx1B2b6wZRvUIekAFK4hC2rqw66DJNq5yC0NEnRUhGDi6WDZDInP1Q5GWl2fFt3LB4WpSEmFONZwQ30GZCw4xaria5Ey9xhSX4uqk4gCxmGPfFxUjqGcxUQkz2AYRvLIHt88TD5QGv5ym60uccKRAuBR9ky58sKACAV2UdutVCWNdg5TUImQLVEBlMXb1QfXdl8J0DtlZPb16YbHIhyzUjmRnEvxwTg52qxCfLkdKRdWD6n5SjKsgF1rwOZDqA==",
                                            Base64.NO_WRAP);
                                    RSAPublicKey publicKey = (RSAPublicKey) ((X509Certificate) CertificateFactory.getInstance("X509")
                                            .generateCertificate(new ByteArrayInputStream(certificate))).getPublicKey();
                                    // Initialized once and reused for each block. doFinal resets
                                    // the cipher after each block.
                                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                                    byte[] origData = byteData;
                                    int origLength = origData.length;
                                    // Starting size rounds the input up to a multiple of 256. For
                                    // 500 bytes that gives 512. The 245-byte blocks at 0, 245 and
                                    // 490 then produce 3 × 256 = 768 bytes, so the growth step
                                    // below enlarges the buffer.
                                    encData = new byte[(origLength + RSA_KEY_BYTE_LENGTH - 1) / RSA_KEY_BYTE_LENGTH * RSA_KEY_BYTE_LENGTH];
                                    byte[] unitData = new byte[RSA_UNIT_DATA_MAX_BYTE_LENGTH];
                                    int totalSize = 0;
                                    for (int index = 0; origLength > index; index += RSA_UNIT_DATA_MAX_BYTE_LENGTH) {
                                        // When a block reaches or passes the end, the else branch
                                        // copies the remainder into a zero-filled 245-byte buffer.
                                        // Every block therefore encrypts exactly 245 bytes, and
                                        // the last one carries trailing zeros.
                                        if (index + RSA_UNIT_DATA_MAX_BYTE_LENGTH < origLength) {
                                            System.arraycopy(origData, index, unitData, 0, RSA_UNIT_DATA_MAX_BYTE_LENGTH);
                                        } else {
                                            Arrays.fill(unitData, (byte)0);
                                            System.arraycopy(origData, index, unitData, 0, origLength - index);
                                        }
                                        byte[] resultData = cipher.doFinal(unitData);
                                        if (encData.length < totalSize + resultData.length) {
                                            byte[] tmpEnc = new byte[totalSize + resultData.length];
                                            System.arraycopy(encData, 0, tmpEnc, 0, totalSize);
                                            encData = tmpEnc;
                                        }
                                        System.arraycopy(resultData, 0, encData, totalSize, resultData.length);
                                        totalSize += resultData.length;
                                    }
                                } catch (Exception e) {
                                    // Any failure in certificate parsing or encryption leaves
                                    // byteData null for the steps below.
                                    encData = null;
                                }
                                byteData = encData;
                                contentEncoding = "hce2";
                            }
                            // Both encrypted forms use a binary content type. The encoding header
                            // tells the server which one was used.
                            contentType = "application/octet-stream";
                        } else {
                            contentType = "application/json";
                            contentEncoding = null;
                        }
                        final HubeaSigner signer = HubeaSigner.getInstance();
                        // The digest covers the bytes actually sent, meaning after encryption.
                        signContentMd5 = signer.md5Token(byteData);
                        // On the first pass the signing date is the local clock. On a retry it is
                        // the server's Date header set further down, and this line leaves that
                        // value unchanged.
                        if(signDateStr == null) {
                            signDateStr = signer.currentHttpDate();
                        }
                        // The signature covers the path relative to baseUrl. For example, baseUrl
                        // + "/users/install" is signed as "/users/install". Targets on other hosts
                        // are signed in full.
                        String apiPath = apiTarget == null ? null : apiTarget.startsWith(baseUrl) ? apiTarget.substring(baseUrl.length()) : apiTarget;
                        // The auth value has the form "installId:signature".
                        signToken = String.format("%s:%s", installId, signer.signRequest(accessToken, "POST", signContentMd5, contentType, signDateStr, apiPath, contentService));
                    } else {
                        contentType = "application/json";
                        contentEncoding = null;
                        signContentMd5 = null;
                        signToken = null;
                        // Clearing the date here means no auth headers are sent on the unsigned
                        // path.
                        signDateStr = null;
                    }
                    URL url;
                    // Relative paths are joined onto baseUrl. If that join is malformed, url stays
                    // null and openConnection throws, and the exception propagates unchecked.
                    if (apiTarget.startsWith("/")) {
                        url = null;
                        try {
                            url = new URL(String.format("%s%s", baseUrl, apiTarget));
                        } catch (MalformedURLException e) {
                        }
                    } else {
                        url = new URL(apiTarget);
                    }
                    // 30 seconds, applied as 30000 ms to both the connect and read timeouts.
                    long timeout = (long) 30.0;
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.SECONDS));
                    conn.setReadTimeout((int) TimeUnit.MILLISECONDS.convert(timeout, TimeUnit.SECONDS));
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Empty or null install ids appear as "---" in the User-Agent string.
                    conn.setRequestProperty("User-Agent", String.format("hubea/%s (%s; %s; Android %s)", AppConfig.deviceToken, TextUtils.isEmpty(installId) ? "---" : installId, Build.MODEL, Build.VERSION.RELEASE));
                    conn.setRequestProperty("Content-Type", contentType);
                    // The three values are all non-null only on the signed path, so unsigned
                    // requests carry no auth headers.
                    if(signDateStr != null && signToken != null && signContentMd5 != null) {
                        if(contentEncoding != null) {
                            conn.setRequestProperty("x-hubea-content-encoding", contentEncoding);
                        }
                        conn.setRequestProperty("x-hubea-date", signDateStr);
                        conn.setRequestProperty("x-hubea-auth", signToken);
                        conn.setRequestProperty("content-md5", signContentMd5);
                    }
                    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                    out.write(byteData);
                    out.flush();
                    out.close();
                    int statusCode = conn.getResponseCode();
                    // Any non-200 status ends the pass with -10 without reading the body.
                    if(HttpURLConnection.HTTP_OK != statusCode) {
                        ret = -10;
                    } else {
                        // Reads the whole body in 256-byte chunks. An I/O error partway through
                        // gives an empty body rather than an error.
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] responseData;
                        try {
                            byte[] buf = new byte[256];
                            int len;
                            while((len = in.read(buf)) != -1) {
                                if(len > 0) {
                                    buffer.write(buf, 0, len);
                                }
                            }
                            buffer.flush();
                            responseData = buffer.toByteArray();
                        } catch(IOException e) {
                            responseData = new byte[0];
                        } finally {
                            try {
                                buffer.close();
                                in.close();
                            } catch(IOException e) {
                            }
                        }
                        responses.add(responseData);
                        String sig;
                        try {
                            // Keeps the first value of each header. The null key, which holds the
                            // status line, is skipped. Content-type is stored under "Content-Type"
                            // because the lookup below uses that exact key, whatever case the
                            // server sent.
                            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                                String k = entry.getKey();
                                if(k != null) {
                                    headers.put("content-type".equalsIgnoreCase(k) ? "Content-Type" : k, entry.getValue().get(0));
                                }
                            }
                            headers.put("statusCode", statusCode);
                            // The reply's own encoding header selects the decode key: the access
                            // token for "hce1" and secureKey for "hce2". An unknown value, or a
                            // decode that returns null, leaves the raw body in place.
                            sig = conn.getHeaderField("x-hubea-content-encoding");
                        } catch(Exception e) {
                            sig = null;
                        }
                        if(sig != null) {
                            ByteCodec codec = ByteCodec.getInstance();
                            byte[] bytesData;
                            if("hce1".equals(sig)) {
                                byte[] bytesKey = accessToken.getBytes(UTF_8);
                                bytesData = codec.decode(bytesKey, responseData);
                            } else if("hce2".equals(sig)) {
                                byte[] bytesKey = secureKey.getBytes(UTF_8);
                                bytesData = codec.decode(bytesKey, responseData);
                            } else {
                                bytesData = null;
                            }
                            if(bytesData != null) {
                                responses.set(0, bytesData);
                            }
                        }
                        ret = 0;
                    }
                    conn.disconnect();
                }
                if(ret != 0) {
                    return ret;
                }
                // A 503 maps to -43, and any other non-200 status maps to -42.
                int responseStatus = headers.getInt("statusCode");
                if(responseStatus != HttpURLConnection.HTTP_OK) {
                    String.format("http statuscode:%d", Integer.valueOf(responseStatus));
                    if(responseStatus == HttpURLConnection.HTTP_UNAVAILABLE) {
                        return -43;
                    }
                    return -42;
                }
                // Without a rawResponse list, the body must be JSON. With one, it is treated as
                // JSON only when Content-Type starts with "application/json", which allows a
                // charset suffix.
                Boolean isJson = false;
                if(rawResponse != null) {
                    String responseType = headers.getString("Content-Type");
                    if(responseType != null && responseType.startsWith("application/json")) {
                        isJson = true;
                    }
                } else {
                    isJson = true;
                }
                if(isJson) {
                    // A body that is not valid JSON throws here, and the exception propagates
                    // through sneakyThrow.
                    JSONObject jobjResponse = new JSONObject(new String(responses.get(0)));
                    // on -3 the request is signed once more with the server's Date header
                    if(loopCount == 0 && jobjResponse.getInt("result") == -3) {
                        signDateStr = headers.optString("Date", null);
                        if(signDateStr != null) {
                            ++loopCount;
                            continue;
                        }
                    }
                    // For a JSON reply, a slot the caller pre-filled in rawResponse is cleared, so
                    // stale raw data is not mistaken for this reply.
                    if(rawResponse != null && rawResponse.size() > 0) {
                        try {
                            rawResponse.set(0, null);
                        } catch(Exception e) {
                        }
                    }
                    jresponse[0] = jobjResponse;
                    return 0;
                }
                if(rawResponse != null) {
                    // A non-JSON body is appended for the caller, and jresponse[0] is set to null
                    // to mark that case.
                    rawResponse.add(responses.get(0));
                }
                jresponse[0] = null;
                return 0;
            }
            return -10;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends an unsigned request, since both credentials are null. On result 0 it writes the new
     * installId to responses[0] and the accessToken to responses[1], so responses needs at least
     * two slots. Any exception, including missing reply fields or a non-JSON body, gives -10.
     */
    public static int install(String[] responses) {
        try {
            JSONObject[] jresponse = new JSONObject[1];
            JSONObject jobj = BeaconWebApi.buildBaseRequest();
            int ret = BeaconWebApi.sendPlain(installUrl, null, null, jobj, jresponse);
            if(ret != 0) {
                return ret;
            }
            JSONObject jsonObj = jresponse[0];
            jsonObj.optInt(NEED_APP_UPDATE, 0);
            int result = -10;
            if(jsonObj.has("result")) {
                result = jsonObj.getInt("result");
            }
            // Only -1, -2 and values of 0 or more pass through. Any other negative becomes -10, so
            // a server result of -7 is returned as -10. A reply with no "result" stays at -10.
            if(jsonObj.has("result") && result != -1 && result != -2 && result < 0) {
                result = -10;
            }
            if(result == 0) {
                responses[0] = jsonObj.getString("installId");
                responses[1] = jsonObj.getString("accessToken");
            }
            return result;
        } catch(Exception e) {
            return -10;
        }
    }

    /**
     * No encryption, but the request is still signed whenever both credentials are non-null.
     */
    public static int sendPlain(String apiTarget, String installId, String accessToken, JSONObject jobj, JSONObject[] jresponse) {
        return BeaconWebApi.sendRequest(apiTarget, installId, accessToken, 0, null, jobj, null, null, jresponse);
    }

    /**
     * Same as sendPlain but with the body AES-encrypted under the access token ("hce1").
     */
    public static int sendSecure(String apiTarget, String installId, String accessToken, JSONObject jobj, JSONObject[] jresponse) {
        return BeaconWebApi.sendRequest(apiTarget, installId, accessToken, 1, null, jobj, null, null, jresponse);
    }

    /**
     * Sends only the base request, AES-encrypted and signed with the given credentials. Transport
     * errors are returned as is.
     */
    public static int notifyPushedAccessToken(String installId, String accessToken) {
        if (installId == null || accessToken == null) {
            return -1;
        }
        int ret = -10;
        try {
            JSONObject[] jresponse = new JSONObject[1];
            JSONObject jobj = BeaconWebApi.buildBaseRequest();
            int sent = BeaconWebApi.sendSecure(BeaconWebApi.notifyPushedTokenUrl, installId, accessToken, jobj, jresponse);
            if(sent != 0) {
                return sent;
            }
            JSONObject jsonObj = jresponse[0];
            jsonObj.optInt(NEED_APP_UPDATE, 0);
            int result = -10;
            if (jsonObj.has("result")) {
                result = jsonObj.getInt("result");
            }
            // Keeps -1, -2, -3 and values of 0 or more. Any other negative leaves ret at -10, and
            // a missing "result" also ends as -10.
            if (!jsonObj.has("result") || result == -1 || result == -2 || result == -3 || result >= 0) {
                ret = result;
            }
        } catch (Exception e) {  }

        return ret;
    }

    /**
     * Sends registrationId in an encrypted, signed body. -1, -2 and values of 0 or more pass
     * through, and other codes become -10.
     */
    public static int registerDeviceToken(String installId, String accessToken, String registrationId) {
        if(installId == null || accessToken == null || registrationId == null) {
            return -1;
        }
        int ret = -10;
        try {
            JSONObject[] jresponse = new JSONObject[1];
            JSONObject jobj = BeaconWebApi.buildBaseRequest();
            jobj.put("registrationId", registrationId);
            int sent = BeaconWebApi.sendSecure(BeaconWebApi.registerDeviceTokenUrl, installId, accessToken, jobj, jresponse);
            if(sent != 0) {
                return sent;
            }
            JSONObject jsonObj = jresponse[0];
            int result = -10;
            if(jsonObj.has("result")) {
                result = jsonObj.getInt("result");
            }
            if(!jsonObj.has("result") || result == -1 || result == -2 || result >= 0) {
                ret = result;
            }
        } catch(Exception e) {
        }

        return ret;
    }

    /**
     * Registers a device with an RSA-encrypted body ("hce2"). The body carries a freshly derived
     * key, which sendRequest also uses to decode an "hce2" reply. registrationId is optional. On
     * result 0, -11, -12 or -13 the returned accessToken goes to responses[0].
     */
    public static int registerDeviceTokenSync(final String installId, final String accessToken, final String registrationId, String[] responses) {
        if(installId == null || accessToken == null) {
            return -1;
        }
        try {
            JSONObject[] jresponse = new JSONObject[1];
            JSONObject jobj = BeaconWebApi.buildBaseRequest();
            if(registrationId != null) {
                jobj.put("registrationId", registrationId);
            }
            final HubeaSigner signer = HubeaSigner.getInstance();
            double secondsSinceReferenceDate = new Timestamp().toSeconds();
            byte[] bytes = new byte[8];
            // The current time as seconds from the Timestamp reference date, written as 8
            // little-endian bytes of a double.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putDouble(secondsSinceReferenceDate);
            // the key is md5(sha256(time)) followed by md5(sha256(sha256(time) + random salt))
            byte[] digested = null;
            byte[] saltDigested = null;
            try {
                digested = MessageDigest.getInstance("SHA-256").digest(bytes);
            } catch(Exception e) {
            }
            String devKeyPre = signer.md5Token(digested);
            byte[] appendBytes = new byte[16];
            new SecureRandom().nextBytes(appendBytes);
            // 32 digest bytes plus 16 random bytes give a 48-byte salt input. If SHA-256 were
            // unavailable, digested would be null, this line would throw, and the call would
            // return -10.
            byte[] devKeySalt = new byte[digested.length + 16];
            System.arraycopy(digested, 0, devKeySalt, 0, digested.length);
            System.arraycopy(appendBytes, 0, devKeySalt, digested.length, 16);
            try {
                saltDigested = MessageDigest.getInstance("SHA-256").digest(devKeySalt);
            } catch(Exception e) {
            }
            String devKey = devKeyPre + signer.md5Token(saltDigested);
            jobj.put("key", devKey);
            // Encryption mode 2 makes sendRequest RSA-encrypt the body, which contains the key,
            // with the embedded certificate's public key.
            int ret = BeaconWebApi.sendRequest(BeaconWebApi.registerDeviceTokenSyncUrl, installId, accessToken, 2, devKey, jobj, null, null, jresponse);
            if(ret != 0) {
                return ret;
            }
            JSONObject jsonObj = jresponse[0];
            int result = -10;
            if(jsonObj.has("result")) {
                result = jsonObj.getInt("result");
            }
            // Passes through -1, -2, -3, -11, -12, -13 and values of 0 or more. Any other negative
            // becomes -10.
            if(jsonObj.has("result") && result != -1 && result != -2 && result != -3 && result != -13 && result != -11 && result != -12 && result < 0) {
                result = -10;
            }
            if(result == 0 || result == -13 || result == -11 || result == -12) {
                responses[0] = jsonObj.getString("accessToken");
            }
            return result;
        } catch(Exception e) {
            return -10;
        }
    }

    /**
     * Reports a beacon-triggered action. It requires installId, accessToken and uniqueId, and
     * otherwise returns -1. On result 0 it copies every reply field into output, with "data"
     * turned into RawData. Errors while building the JSON are thrown to the caller, while
     * transport errors propagate unchecked.
     */
    public static int fireScript(BeaconWebApi api, String installId, String accessToken, int actionId, int i18nId, String uniqueId, int major, int minor, int proximity, int direction, double accuracy,
            int rssi, boolean isForeground, Date notificationReset, String token, byte[] data, int notificationType, byte[] customerSpecificData, Map output, String eventOrigin)
            throws JSONException {
        int ret = -1;
        if (installId != null && accessToken != null && uniqueId != null) {
            JSONObject jobj = BeaconWebApi.buildBaseRequest();
            JSONObject beacon = new JSONObject();
            JSONObject app = new JSONObject();
            beacon.put("uuid", uniqueId);
            beacon.put("major", major);
            beacon.put("minor", minor);
            beacon.put("proximity", proximity);
            beacon.put("direction", direction);
            beacon.put("accuracy", accuracy);
            beacon.put("rssi", rssi);
            if (token != null) {
                beacon.put("token", token);
            }
            if (eventOrigin != null) {
                beacon.put("eventOrigin", eventOrigin);
            }
            app.put("isForeground", isForeground ? 1 : 0);
            // Formatted in the device's default time zone, with a numeric zone offset suffix.
            app.put("notificationReset", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(notificationReset));
            jobj.put("actionId", actionId);
            jobj.put("i18nId", i18nId);
            jobj.put("beacon", beacon);
            jobj.put("app", app);
            if (data != null) {
                // Binary payloads travel as Base64 without line breaks, because the body is JSON
                // text.
                jobj.put("data", Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP));
            }
            // The notification block is added only when customer data is present. notificationType
            // is ignored without it.
            if (customerSpecificData != null) {
                JSONObject notification = new JSONObject();
                notification.put("notificationType", notificationType);
                notification.put("customerSpecificData", Base64.encodeToString(customerSpecificData, 0, customerSpecificData.length, Base64.NO_WRAP));
                jobj.put("belsabexNotification", notification);
            }
            JSONObject[] jresponse = new JSONObject[1];
            ret = BeaconWebApi.sendSecure(fireScriptUrl, installId, accessToken, jobj, jresponse);
            if (ret == 0) {
                JSONObject jsonObj = jresponse[0];
                if (jsonObj.has("result")) {
                    ret = jsonObj.getInt("result");
                } else {
                    ret = -10;
                }
                // Keeps -1, -2, -3, -15, -16 and values of 0 or more. Any other negative becomes
                // -10.
                if (jsonObj.has("result") && ret != -1 && ret != -2 && ret != -3 && ret != -15 && ret != -16 && ret < 0) {
                    ret = -10;
                }
                if (ret == 0) {
                    String dataString = jsonObj.optString("data");
                    if (dataString != null) {
                        // The reply's Base64 "data" is replaced in the reply object before the
                        // copy below, so output receives a RawData object instead of text.
                        byte[] decoded = Base64.decode(dataString, Base64.DEFAULT);
                        jsonObj.put("data", new RawData(decoded, decoded.length));
                    }
                    Iterator<String> it = jsonObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        output.put(key, jsonObj.get(key));
                    }
                    // The "fire" marker is added after the reply fields, so it overrides a "fire"
                    // key from the server.
                    if (AppConfig.reportFire) {
                        output.put("fire", new Integer(1));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Asks the server whether an action may run and writes the answer to enables[0]. It requires
     * account credentials and a non-null installId argument, and otherwise returns -1. Each JSON
     * field takes the parameter in the position shown below. The request is signed with the stored
     * account credentials, not with the installId argument.
     */
    public static int isActionEnabled(int resultCode, int actionId, String installId, int i18n, int major, int minor, int proximity, int direction, boolean[] enables) {
        AccountManager acc = AccountManager.getInstance();
        if (acc.installId != null && acc.accessToken != null && installId != null) {
            try {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();
                jobj.put("actionId", resultCode);
                jobj.put("i18nId", actionId);
                jobj.put("uuid", installId);
                jobj.put("major", i18n);
                jobj.put("minor", major);
                jobj.put("proximity", minor);
                jobj.put("direction", proximity);
                jobj.put("actionType", direction);
                GeoPoint geoPoint = null;
                if (AppConfig.debugMode) {
                    geoPoint = HDKDeviceManager.getInstance().getCurrentFix();
                }
                if(geoPoint != null) {
                    jobj.put("location", locationJson(geoPoint));
                }
                int ret = BeaconWebApi.sendPlain(BeaconWebApi.isEnabledUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if (ret != 0) {
                    return ret;
                }
                JSONObject jsonObj = jresponse[0];
                if (!jsonObj.has("result")) {
                    return -10;
                }
                // A non-zero result that is positive is returned as is, and a negative one becomes
                // -10. enables[0] is left untouched in those cases.
                int result = jsonObj.optInt("result", -10);
                if (result != 0) {
                    return result >= 0 ? result : -10;
                }
                // A pending app update forces the action off. Otherwise "enabled" defaults to 1,
                // so a reply of {"result":0} yields true.
                if (jsonObj.optInt(NEED_APP_UPDATE, 0) > 0) {
                    enables[0] = false;
                } else {
                    enables[0] = jsonObj.optInt("enabled", 1) > 0;
                }
                return 0;
            } catch (Exception e) {
                return -10;
            }
        }
        return -1;
    }

    /**
     * Runs one signed plain request on the HandlerThread for threadId and blocks until it
     * finishes. Calling it on that same thread would wait forever, because the posted task would
     * queue behind the caller. Returns -1 without credentials, 0 on a JSON reply, the transport
     * code otherwise, or -10 if the task throws.
     */
    public final int callWebApp(final String url, int threadId, final boolean success, final byte[] data, final Object arguments, final byte[][] outData, final JSONObject options, final JSONObject[] callNative) {
        final AccountManager acc = AccountManager.getInstance();
        if (acc.installId != null && acc.accessToken != null) {
            Handler handler;
            synchronized (handlerLock) {
                HandlerThread handThread = (HandlerThread) handlerThreads.get(threadId);
                if (handThread == null) {
                    String threadName = String.format("jp.co.belsabex.hubea.webapi.%d", Integer.valueOf(threadId));
                    handThread = new HandlerThread(threadName);
                    handThread.start();
                    handlerThreads.put(threadId, handThread);
                }
                // A new Handler is made each call, but it posts to the shared looper, so calls
                // with the same threadId run one after another.
                handler = new Handler(handThread.getLooper());
            }
            final int[] result = {-10};
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject[] jresponse = new JSONObject[1];
                        JSONObject jobj = new JSONObject();
                        // data must be non-null. Otherwise encoding throws inside the task, the
                        // Throwable catch absorbs it, and the call returns -10.
                        jobj.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                        JSONObject callback = new JSONObject();
                        callback.put("arguments", arguments);
                        // Arguments are filed under "onSuccess" or "onFailed" according to the
                        // success flag.
                        jobj.put(success ? "onSuccess" : "onFailed", callback);
                        // The content service from options becomes part of the request signature.
                        String contentService = options != null ? options.optString("contentService") : null;
                        int ret = BeaconWebApi.sendRequest(url, acc.installId, acc.accessToken, 0, null, jobj, contentService, null, jresponse);
                        JSONObject jsonObj = jresponse[0];
                        if (ret == 0 && jsonObj != null) {
                            String dataString = jsonObj.optString("data");
                            if (dataString != null && outData != null) {
                                outData[0] = Base64.decode(dataString, Base64.DEFAULT);
                            }
                            JSONObject nativeObj = jresponse[0].optJSONObject("callNative");
                            // callNative[0] receives the reply's "callNative" object, or null when
                            // the reply has none.
                            if (callNative != null) {
                                callNative[0] = nativeObj;
                            }
                            result[0] = 0;
                        } else {
                            result[0] = ret;
                        }
                    } catch (Throwable t) {
                        t.toString();
                    } finally {
                        // Counting down in finally releases the caller even when the task throws.
                        latch.countDown();
                    }
                }
            });
            try {
                // If the caller is interrupted, it returns the current result[0], typically -10.
                // The task may still finish later and write outData or callNative.
                latch.await();
            } catch (InterruptedException e) {
            }
            flushUnsentLogs();
            return result[0];
        }
        return -1;
    }

    /**
     * Sends the ranged beacons and JM1 signal strengths, encrypted. On result 0 it appends the
     * reply's "beacons" entries to the caller's array. Passes through -1 to -5 and values of 0 or
     * more, and maps any other negative to -10. Logs are flushed on every exit from the try block.
     */
    public final int validateBeacons(JSONArray beaconArray, JSONArray jm1RSSIs, JSONArray beacons) {
        int ret;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null) {
                ret = -1;
            } else {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();
                jobj.put("rangedBeacons", beaconArray);
                jobj.put("jm1RSSIs", jm1RSSIs);
                ret = BeaconWebApi.sendSecure(BeaconWebApi.validateBeaconsUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if(ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    jsonObj.optInt(NEED_APP_UPDATE, 0);
                    int result = -10;
                    if(jsonObj.has("result")) {
                        result = jsonObj.getInt("result");
                    }
                    if(jsonObj.has("result") && result != -1 && result != -2 && result != -3 && result != -4 && result != -5 && result < 0) {
                        result = -10;
                    }
                    if(result == 0) {
                        JSONArray jArray = jsonObj.optJSONArray("beacons");
                        if(jArray != null) {
                            for(int idx = 0; idx < jArray.length(); idx ++) {
                                beacons.put(jArray.optJSONObject(idx));
                            }
                        }
                    }
                    ret = result;
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    /**
     * Posts the app-update notification once per id. Repeated ids are ignored, so observers see
     * each id at most once for the life of the instance.
     */
    public final void notifyAppUpdateNeeded(int id) {
        synchronized (pendingLock) {
            if (!pendingAppUpdateIds.contains(id)) {
                pendingAppUpdateIds.add(Integer.valueOf(id));
                NotificationCenter.defaultCenter.postNotification(null, "jp.co.belsabex.hubea.devkit.webapi_need_app_update_notification");
            }
        }
    }

    /**
     * Requires credentials and a non-empty prefs array, and otherwise returns -1. The server
     * result is returned unchanged, including any negative value. A reply without "result" gives
     * -10.
     */
    public final int setScenarioPreferences(JSONArray prefs) {
        int ret;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null || prefs == null || prefs.length() == 0) {
                ret = -1;
            } else {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();
                jobj.put("preferences", prefs);
                ret = BeaconWebApi.sendPlain(BeaconWebApi.setScenarioPreferencesUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if (ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    int result = -10;
                    if (jsonObj.has("result")) {
                        result = jsonObj.getInt("result");
                    }
                    jsonObj.has("result");
                    ret = result;
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    /**
     * Translates texts in batches and writes each result at the same index in results, so both
     * arrays must be non-empty and of equal length. Otherwise, or without credentials, it returns
     * -1. Missing languages default to "ja" → "en". A failing batch returns at once and leaves the
     * results of earlier batches in place.
     */
    public final int translateTexts(String langFrom, String langTo, String[] texts, String[] results) {
        if (texts.length != 0 && texts.length == results.length) {
            AccountManager acc = AccountManager.getInstance();
            if (acc.installId != null && acc.accessToken != null) {
                String from = TextUtils.isEmpty(langFrom) ? "ja" : langFrom;
                String to = TextUtils.isEmpty(langTo) ? "en" : langTo;
                try {
                    int index = 0;
                    // texts go out in batches of under 2000 entries and 10000 characters
                    while (index < texts.length) {
                        JSONObject[] jresponse = new JSONObject[1];
                        JSONObject jobj = BeaconWebApi.buildBaseRequest();
                        jobj.put("langFrom", from);
                        jobj.put("langTo", to);
                        if (!TextUtils.isEmpty("text/plain")) {
                            jobj.put("textType", "text/plain");
                        }
                        JSONArray batch = new JSONArray();
                        // A text is added while the batch holds fewer than 2000 entries and the
                        // running length plus this text stays under 10000. An empty batch always
                        // takes the next text. For lengths 6000, 3000 and 2000, the first batch
                        // takes two texts (9000 characters) and the third goes in the next batch.
                        // A single text over 10000 characters goes alone.
                        for (int chars = 0; index < texts.length && batch.length() < 2000 && (batch.length() == 0 || texts[index].length() + chars < 10000); chars += texts[index].length(), index++) {
                            batch.put(texts[index]);
                        }
                        jobj.put("texts", batch);
                        int ret = BeaconWebApi.sendPlain(BeaconWebApi.translateUrl, acc.installId, acc.accessToken, jobj, jresponse);
                        if (ret != 0) {
                            return ret;
                        }
                        JSONObject jsonObj = jresponse[0];
                        needsAppUpdate = jsonObj.optInt(NEED_APP_UPDATE, 0) > 0;
                        int result = jsonObj.optInt("result", -10);
                        if (result != 0) {
                            return result >= 0 ? result : -10;
                        }
                        JSONArray translated = jsonObj.optJSONArray("translated");
                        // The reply must hold exactly one translation per text sent. Otherwise the
                        // positions computed below would not line up.
                        if (translated == null || translated.length() != batch.length()) {
                            return -10;
                        }
                        // index has already moved past this batch, so subtracting the batch size
                        // gives the position of its first text.
                        int start = index - translated.length();
                        for (int idx = 0; idx < translated.length(); idx++) {
                            results[start + idx] = translated.getString(idx);
                        }
                    }
                    return 0;
                } catch (Exception e) {
                    return -10;
                }
            }
        }
        return -1;
    }

    /**
     * Starts at most one background thread that sends each pending log file and deletes the file
     * once the server accepts it. It returns immediately when the network is down, nothing is
     * pending, or a flush is already running. synchronized on the instance pairs with the thread's
     * final reset of pendingFlush.
     */
    public final synchronized void flushUnsentLogs() {
        try {
            HDKDeviceManager.getInstance();
            if (!HDKDeviceManager.networkAvailable) {
                return;
            }
            synchronized (unsentLogs) {
                if (unsentLogs.length() == 0) {
                    return;
                }
            }
            if (pendingFlush != null) {
                return;
            }
            pendingFlush = new Runnable() {
                @Override
                public void run() {
                    try {
                        AccountManager acc = AccountManager.getInstance();
                        if (acc.installId != null && acc.accessToken != null) {
                            // length is refreshed after each removal, so the loop bound follows
                            // the shrinking list.
                            int length = unsentLogs.length();
                            for (int i = 0; length > 0 && i < length; i++) {
                                String name = unsentLogs.getString(i);
                                File file = new File(unsentLogsDir + name);
                                if (file.exists()) {
                                    FileInputStream in = new FileInputStream(file);
                                    byte[] bs = new byte[(int) file.length()];
                                    in.read(bs);
                                    in.close();
                                    JSONObject log;
                                    try {
                                        // Files that do not parse as JSON are skipped but kept,
                                        // along with their names, so a later flush tries them
                                        // again.
                                        log = new JSONObject(new String(bs, "UTF-8"));
                                    } catch (JSONException e) {
                                        continue;
                                    }
                                    if (log.length() > 0) {
                                        JSONObject[] jresponse = new JSONObject[1];
                                        JSONObject jobj = BeaconWebApi.buildBaseRequest();
                                        Iterator<String> it = log.keys();
                                        // Log fields are merged into a fresh base request. A log
                                        // key named "userAgent" would replace the generated block.
                                        while (it.hasNext()) {
                                            String key = it.next();
                                            jobj.put(key, log.get(key));
                                        }
                                        int ret = BeaconWebApi.sendSecure(accessLogUrl, acc.installId, acc.accessToken, jobj, jresponse);
                                        JSONObject jsonObj = jresponse[0];
                                        // A log counts as delivered only on transport success with
                                        // a "result" other than -3. The short-circuit keeps
                                        // jsonObj from being read when the transport failed and it
                                        // is null.
                                        if (ret == 0 && jsonObj.length() > 0 && jsonObj.has("result")
                                                && -3 != jsonObj.getInt("result")) {
                                            synchronized (unsentLogs) {
                                                unsentLogs.remove(i);
                                                length = unsentLogs.length();
                                            }
                                            file.delete();
                                            // After removing entry i, the next name shifts down
                                            // into slot i, so the index steps back to read it
                                            // next.
                                            i--;
                                        } else {
                                            HDKDeviceManager.getInstance();
                                            // A failed send while the network is gone stops the
                                            // whole flush. With the network still up, it moves on
                                            // to the next file.
                                            if (!HDKDeviceManager.networkAvailable) {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Clears the marker under the same monitor as flushUnsentLogs, so a flush
                        // requested right after this point can start a new thread.
                        synchronized (BeaconWebApi.this) {
                            pendingFlush = null;
                        }
                    }
                }
            };
            new Thread(pendingFlush).start();
        } catch (Exception e) {
        }
    }

    /**
     * Sends a Base64 payload, encrypted, to the endpoint named by action, which is a full URL or a
     * path beginning with "/". It decodes the reply's "payload" into output[0] when the result is
     * 0 or more, and then returns 0. Negative results are returned unchanged. A uniqueId of
     * "00000000" is rejected with -1.
     */
    public final int sendActionPayload(String action, long i18n, String uniqueId, byte[] payloadData, byte[][] output) {
        int result;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null || action == null || uniqueId == null || payloadData == null || output.length < 1) {
                return -1;
            }
            if (uniqueId.equals("00000000")) {
                return -1;
            }
            JSONObject[] jResponse = new JSONObject[1];
            JSONObject jObj = BeaconWebApi.buildBaseRequest();
            jObj.put("actionId", i18n);
            jObj.put("jm1UniqueId", uniqueId);
            jObj.put("payload", Base64.encodeToString(payloadData, Base64.NO_WRAP));
            int ret = BeaconWebApi.sendSecure(action, acc.installId, acc.accessToken, jObj, jResponse);
            if (ret != 0) {
                return ret;
            }
            if (ret != 0) {
                return ret;
            }
            result = jResponse[0].optInt("result", -10);
            if (result >= 0) {
                output[0] = Base64.decode(jResponse[0].optString("payload"), Base64.DEFAULT);
                return ret;
            }
        } catch(Exception e) {
            e.toString();
            return -10;
        } finally {
            flushUnsentLogs();
        }

        return result;
    }

    /**
     * Registered in createInstance, so pending logs are retried each time the app returns to the
     * foreground.
     */
    public void onUIApplicationWillEnterForegroundNotification(Object sender, Object userInfo) {
        flushUnsentLogs();
    }

    /**
     * Downloads one scenario, checks its structure, and on success stores it under "scenario" in
     * resJson and syncs its notification preference. Codes: -24 for a scenario status outside 0–2
     * or no active setting; -20 for a missing or empty setting, beacon or action list or entry;
     * -21 for an action with no file properties, uri or sound; -23 for a sound-using setting whose
     * sounds lack a soundUri.
     */
    public final int getScenario(int scenarioId, int settingId, JSONObject resJson) {
        int ret;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null) {
                ret = -1;
            } else {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();

                // The current setting id is sent only when it is positive.
                if( settingId > 0 ) {
                    jobj.put("currentSettingId", settingId);
                }

                jobj.put("scenarioId", scenarioId);
                ret = BeaconWebApi.sendPlain(BeaconWebApi.downloadSettingsUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if(ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    jsonObj.optInt(NEED_APP_UPDATE, 0);
                    int result = -10;
                    if(jsonObj.has("result")) {
                        result = jsonObj.getInt("result");
                    }
                    if(jsonObj.has("result") && result != -1 && result != -2 && result < 0) {
                        result = -10;
                    }
                    ret = result;
                    JSONObject scenario = jsonObj.optJSONObject("scenario");
                    if( ret == 0 ) {
                        // A status missing from the reply reads as 0, which is inside the accepted
                        // range 0–2.
                        int scenarioStatus = scenario.optInt("scenarioStatus");
                        if( scenarioStatus < 0 || 3 <= scenarioStatus ) {
                            ret = -24;
                        }
                    }

                    //validate settings
                    if( ret == 0 ) {
                        JSONArray settings = scenario.optJSONArray("settings");
                        if (settings != null && settings.length() > 0 ) {
                            boolean bActive = false;
                            for (int settingsIndex = 0; settingsIndex < settings.length(); ++settingsIndex) {
                                JSONObject setting = settings.optJSONObject(settingsIndex);
                                if( setting == null || setting.length() == 0 ) {
                                    ret = -20;
                                    break;
                                }

                                int settingStatus = setting.optInt("settingStatus");
                                // A setting counts as active when its status is 0, 1 or 2. A
                                // scenario whose only setting has status 5 therefore ends with
                                // -24.
                                if( 0 <= settingStatus && settingStatus < 3 ) {
                                    bActive = true;
                                }

                                boolean hasVideo = false;
                                //validate beacons
                                JSONArray actions = setting.optJSONArray("beacons");
                                if (actions != null && actions.length() > 0 ) {
                                    for (int actionsIndex = 0; actionsIndex < actions.length(); ++actionsIndex) {
                                        JSONObject beaconJson = actions.optJSONObject(actionsIndex);
                                        if( beaconJson == null || beaconJson.length() == 0 ) {
                                            ret = -20;
                                            break;
                                        }

                                        JSONArray actionArray = beaconJson.optJSONArray("actions");
                                        if( actionArray == null || actionArray.length() == 0 ) {
                                            ret = -20;
                                            break;
                                        }

                                        //validate actions
                                        for( int actionsBridgeIndex = 0; actionsBridgeIndex < actionArray.length(); ++actionsBridgeIndex){
                                            JSONObject actionJson = actionArray.optJSONObject(actionsBridgeIndex);
                                            if( actionJson == null || actionJson.length() == 0 ) {
                                                ret = -20;
                                                // This break leaves only the action loop. The check
                                                // after that loop then stops the beacon loop, and
                                                // the check at the end of the setting stops the
                                                // outer loop.
                                                break;
                                            }

                                            //validate movie
                                            JSONArray filePropertyIdArray = actionJson.optJSONArray("filePropertyIds");
                                            // Actions that have file property ids skip the uri and
                                            // sound checks entirely.
                                            boolean hasFileProperty = (( filePropertyIdArray != null ) && (filePropertyIdArray.length() > 0) ? true : false);
                                            if( !hasFileProperty ) {
                                                String uri = actionJson.optString("uri");
                                                String soundSelectUri = actionJson.optString("soundSelectUri");

                                                if( TextUtils.isEmpty(uri) ) uri = null;
                                                if( TextUtils.isEmpty(soundSelectUri) ) soundSelectUri = null;

                                                boolean hasSoundIndex = false;
                                                // A "soundIndex" key or a non-empty soundSelectUri
                                                // marks the setting as one that needs a sound list.
                                                if( actionJson.has("soundIndex") || soundSelectUri != null ) {
                                                    hasSoundIndex = true;
                                                    hasVideo = true;
                                                }

                                                // For example, an action with an empty uri and no
                                                // sound fields fails with -21.
                                                if( uri == null && !hasSoundIndex ) {
                                                    ret = -21;
                                                    break;
                                                }
                                            }
                                        }

                                        if( ret != 0 ) break;
                                    }
                                } else {
                                    ret = -20;
                                }

                                if( ret == 0 && hasVideo ) {
                                    //validate videos
                                    boolean hasFile = true;
                                    JSONArray videoAr = setting.optJSONArray("sounds");
                                    if( videoAr != null && videoAr.length() > 0 ) {
                                        for( int videoArIndex = 0; videoArIndex < videoAr.length(); ++videoArIndex){
                                            JSONObject videoJson = videoAr.optJSONObject(videoArIndex);
                                            if( videoJson == null || TextUtils.isEmpty(videoJson.optString("soundUri")) ) {
                                                hasFile = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        hasFile = false;
                                    }
                                    if( !hasFile ) {
                                        ret = -23;
                                    }
                                }

                                if( ret != 0 ) {
                                    break;
                                }
                            }

                            // no active setting seen so far replaces any other result
                            if( !bActive ) {
                                ret = -24;
                            }
                        } else {
                            ret = -20;
                        }

                        if( ret == 0 ) {
                            resJson.put("scenario", scenario);
                            // Runs only after the scenario passes every check.
                            ScenarioPreferenceStore.getInstance().syncNotification(scenarioId);
                        }
                    }
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    /**
     * Posts a fire-script task for the scenario matched by action.flags onto the HandlerThread
     * keyed by result, and waits for it. The task's first response entry is the return value, or
     * -10 when it added none. Returns -26 when no action summary matches. Like callWebApp, it must
     * not be called on that same handler thread.
     */
    public final int runWebApiRequest(MessageOptions action, int result, HashMap results) {
        ScenarioInfo actionSummary = ScenarioManager2.getInstance().getActionSummary(action.flags);
        if (actionSummary == null) {
            return -26;
        }
        Handler handler;
        synchronized (handlerLock) {
            HandlerThread handThread = (HandlerThread) handlerThreads.get(result);
            if (handThread == null) {
                String threadName = String.format("jp.co.belsabex.hubea.webapi.%d", Integer.valueOf(result));
                handThread = new HandlerThread(threadName);
                handThread.start();
                handlerThreads.put(result, handThread);
            }
            handler = new Handler(handThread.getLooper());
        }
        ArrayList responses = new ArrayList(1);
        CountDownLatch latch = new CountDownLatch(1);
        // The task receives the latch and the responses list. The wait below ends only when the
        // task counts the latch down.
        handler.post(new ScenarioSaveTask.FireScript(this, action, result, actionSummary, results, responses, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int ret = responses.size() > 0 ? ((Integer) responses.get(0)).intValue() : -10;
        responses.clear();
        flushUnsentLogs();
        return ret;
    }

    /**
     * Requests settings for the given ids, sent as "settingIds", and appends the returned entries
     * to settings. Requires credentials and at least one id. A non-zero result maps to itself when
     * positive and to -10 when negative. A result of 0 with no "settings" array still returns 0
     * and adds nothing.
     */
    public final int fetchSettings(ArrayList<Integer> i18nIds, JSONArray settings) {
        AccountManager acc = AccountManager.getInstance();
        if(acc.installId == null || acc.accessToken == null || i18nIds.size() == 0) {
            return -1;
        }
        int ret;
        try {
            JSONObject[] jresponse = new JSONObject[1];
            JSONObject jobj = BeaconWebApi.buildBaseRequest();
            JSONArray jI18nIds = new JSONArray();
            for (Integer i18nid : i18nIds) {
                jI18nIds.put(i18nid.intValue());
            }
            jobj.put("settingIds", jI18nIds);
            ret = BeaconWebApi.sendPlain(BeaconWebApi.i18nIdsUrl, acc.installId, acc.accessToken, jobj, jresponse);
            if(ret == 0) {
                JSONObject jsonObj = jresponse[0];
                if(!jsonObj.has("result")) {
                    ret = -10;
                } else {
                    int result = jsonObj.optInt("result", -10);
                    if(result != 0) {
                        ret = result >= 0 ? result : -10;
                    } else if(jsonObj.has("settings")) {
                        JSONArray jSettingIds = jsonObj.optJSONArray("settings");
                        if(null != jSettingIds) {
                            for (int idx = 0; idx < jSettingIds.length(); idx ++) {
                                settings.put(jSettingIds.get(idx));
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    /**
     * Looks up a product by device id. An 8-character id is sent as jm1UniqueId. A 32- or
     * 36-character id is parsed as a UUID and sent without dashes, and an id that does not parse
     * gives -10. Any other length returns -1 before the try, so no flush runs. On success the code
     * and description go to the first slots of the two arrays, or null when absent.
     */
    public final int getJm1Product(int settingId, String uniqueId, String[] codeString, String[] nameString) {
        AccountManager acc = AccountManager.getInstance();
        int ret = -1;
        if(acc.installId != null && acc.accessToken != null && uniqueId != null) {
            int length = uniqueId.length();
            if(length != 8 && length != 32 && length != 36) {
                return -1;
            }
            try {
                // Built from ClientInfo instead of buildBaseRequest, so this request carries no
                // clientApplicationCode.
                ClientInfo ci = new ClientInfo();
                ci.populate();
                ci.json.put("settingId", settingId);
                if(length == 8) {
                    ci.json.put("jm1UniqueId", uniqueId);
                } else {
                    UUID uuid = UUID.fromString(UuidValue.insertDashes(uniqueId));
                    ci.json.put("serviceUuid", UuidValue.stripDashes(uuid.toString()));
                }
                JSONObject[] jresponse = new JSONObject[1];
                ret = BeaconWebApi.sendPlain(BeaconWebApi.jm1ProductUrl, acc.installId, acc.accessToken, ci.json, jresponse);
                if(ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    needsAppUpdate = jsonObj.optInt(NEED_APP_UPDATE, 0) > 0;
                    int result = jsonObj.optInt("result", -10);
                    if(result != 0) {
                        ret = result >= 0 ? result : -10;
                    } else {
                        codeString[0] = jsonObj.optString("jm1ProductCode", null);
                        nameString[0] = jsonObj.optString("jm1ProductDesc", null);
                    }
                }
            } catch(Exception e) {
                ret = -10;
            } finally {
                flushUnsentLogs();
            }
        }

        return ret;
    }

    /**
     * Sends lang as "type" together with the known version. It copies every reply field into
     * resultJson, whatever the result value. The server result is returned unchanged, or -10 when
     * it is missing.
     */
    public final int getOfflineContent(String lang, int version, JSONObject resultJson) {
        int ret;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null || lang == null) {
                ret = -1;
            } else {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();
                jobj.put("type", lang);
                jobj.put("version", version);
                ret = BeaconWebApi.sendPlain(BeaconWebApi.offlineContentUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if(ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    int result = -10;
                    if(jsonObj.has("result")) {
                        result = jsonObj.getInt("result");
                    }
                    jsonObj.has("result");
                    ret = result;
                    Iterator it = jsonObj.keys();
                    while (it.hasNext()) {
                        String key = (String)it.next();
                        resultJson.put(key, jsonObj.get(key));
                    }
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    /**
     * Fetches the scenario ids for a type into scenarioIdsArray[0]. The slot is set only on result
     * 0 with an id array, and non-numeric entries read as 0. Passes through -1, -2 and values of 0
     * or more, and maps any other negative to -10.
     */
    public final int getScenarioIds(int scenarioType, int[][] scenarioIdsArray) {
        int ret;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null || scenarioIdsArray == null) {
                ret = -1;
            } else {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();
                jobj.put("scenarioType", scenarioType);
                ret = BeaconWebApi.sendPlain(BeaconWebApi.scenarioIdsUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if(ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    jsonObj.optInt(NEED_APP_UPDATE, 0);
                    int result = -10;
                    if(jsonObj.has("result")) {
                        result = jsonObj.getInt("result");
                    }
                    if(jsonObj.has("result") && result != -1 && result != -2 && result < 0) {
                        result = -10;
                    }
                    ret = result;
                    if (result == 0) {
                        JSONArray jScenarioIds = jsonObj.optJSONArray("scenarioIds");
                        if (null != jScenarioIds) {
                            int[] scenarioIds = new int[jScenarioIds.length()];
                            for (int idx = 0; idx < jScenarioIds.length(); idx++) {
                                scenarioIds[idx] = jScenarioIds.optInt(idx);
                            }
                            scenarioIdsArray[0] = scenarioIds;
                        }
                    }
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    /**
     * Requests preferences for the given ids and appends the returned objects to prefs. A null
     * array or a null element throws during unboxing and gives -10. A non-object entry in the
     * reply also gives -10, possibly after earlier entries were added. The result is returned
     * unmapped.
     */
    public final int getScenarioPreferences(Integer[] scenarioIds, JSONArray prefs) {
        int ret;
        try {
            AccountManager acc = AccountManager.getInstance();
            if(acc.installId == null || acc.accessToken == null) {
                ret = -1;
            } else {
                JSONObject[] jresponse = new JSONObject[1];
                JSONObject jobj = BeaconWebApi.buildBaseRequest();
                JSONArray jScenarioIds = new JSONArray();
                for (int id : scenarioIds) {
                    jScenarioIds.put(id);
                }
                jobj.put("scenarioIds", jScenarioIds);
                ret = BeaconWebApi.sendPlain(BeaconWebApi.getScenarioPreferencesUrl, acc.installId, acc.accessToken, jobj, jresponse);
                if(ret == 0) {
                    JSONObject jsonObj = jresponse[0];
                    int result = -10;
                    if(jsonObj.has("result")) {
                        result = jsonObj.getInt("result");
                    }
                    if(jsonObj.has("result") && result == 0) {
                        JSONArray jListPrefs = jsonObj.optJSONArray("preferences");
                        if( jListPrefs != null) {
                            for(int idx = 0; idx < jListPrefs.length(); idx ++) {
                                prefs.put(jListPrefs.getJSONObject(idx));
                            }
                        }
                    }
                    ret = result;
                }
            }
        } catch(Exception e) {
            ret = -10;
        } finally {
            flushUnsentLogs();
        }

        return ret;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is unchecked after
        // erasure. The original checked exception is thrown unchanged, and the RuntimeException
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
