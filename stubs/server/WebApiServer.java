/*
 * Stands in for the app's web API server (the service under BeaconWebApi.baseUrl,
 * https://platform.idservice.example/bcnapp), which cannot be reached from here. JDK only
 * (com.sun.net.httpserver), in one file, so it also starts on its own:
 *
 *     java stubs/server/WebApiServer.java [port] [data file]     (defaults: 8080, stubs/server/data.json)
 *
 * The app reaches it with -Dhubea.baseUrl=http://platform.idservice.example/bcnapp
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: the host name stays (the app trusts it), the
 * JVM's proxy setting brings the request here, and the request path is /bcnapp/...
 *
 * What it does:
 * - issues installIds and tokens: /users/install gives an installId and an install token,
 *   /users/registerDeviceTokenSync (signed with the install token) an access token,
 *   /users/registerDeviceToken keeps the device token and makes the token a push would carry, which
 *   /users/notifyPushedAccessToken (signed with it) turns into the access token;
 * - checks content-md5, x-hubea-date and the x-hubea-auth signature of every other request against
 *   the tokens it issued, and refuses with result -3 (the app then signs once more with this
 *   server's Date header);
 * - reads hce1 bodies with the token that signed them and answers them in hce1; hce2 bodies are RSA
 *   to a key this server does not hold, so those requests are answered from their headers alone;
 * - keeps device tokens, scenario preferences, beacon tokens, access logs and script state;
 * - serves scenarios, settings, i18n ids, announce beacons, zone info, offline-content versions
 *   and translations from the data file beside it, and answers isEnabled, validateBeacons,
 *   getJm1Product, fireScript and beacon_access_logs from that data and from what it received;
 * - serves the pages the app opens (home, service list, register developer, app update, setting
 *   and action pages) as plain HTML, the sounds the scenario names (a generated tone) and the
 *   offline-content zips (built from the data file).
 * Strings in the data file may hold "{base}", which becomes the base URL the request came to.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WebApiServer {
    static final String BASE_PATH = "/bcnapp";
    static final long DATE_WINDOW_SECONDS = 15 * 60;
    static final long BEACON_TOKEN_SECONDS = 5 * 60;

    /** One installation, as the server knows it. */
    static final class Device {
        final String installId;
        final String advertisingId;
        String installToken;
        String accessToken;
        String pushToken;
        String registrationId;
        boolean developer;
        final Map<Integer, Integer> preferences = new HashMap<>();
        final Map<String, Long> beaconTokens = new HashMap<>();
        final List<Map<String, Object>> accessLogs = new ArrayList<>();
        final Map<Integer, Integer> completedScripts = new HashMap<>();

        Device(String installId, String advertisingId) {
            this.installId = installId;
            this.advertisingId = advertisingId;
        }
    }

    /** What the signature check found. */
    static final class Auth {
        Device device;
        String token;
        int result;
    }

    final Map<String, Object> data;
    final HttpServer http;
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Integer> refusals = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    public WebApiServer(int port, File dataFile) throws IOException {
        data = asMap(Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        WebApiServer server = new WebApiServer(port, file);
        server.start();
        System.out.println("web API replacement on 127.0.0.1:" + server.port() + BASE_PATH + " with " + file);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** How many requests to this path (e.g. "/actions/fireScript") were refused with -3. */
    public synchronized int refusals(String path) {
        Integer n = refusals.get(path);
        return n == null ? 0 : n;
    }

    // ---------------------------------------------------------------- dispatch

    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            if (path == null || !path.startsWith(BASE_PATH + "/")) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            String api = path.substring(BASE_PATH.length());
            String host = uri.getHost() != null ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                    : ex.getRequestHeaders().getFirst("Host");
            String base = (uri.getScheme() != null ? uri.getScheme() : "http") + "://" + host + BASE_PATH;
            byte[] body = readAll(ex.getRequestBody());
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, api, uri.getRawQuery(), base);
            } else if ("POST".equals(ex.getRequestMethod())) {
                post(ex, api, body, base);
            } else {
                send(ex, 405, "text/plain", "GET or POST".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    void post(HttpExchange ex, String api, byte[] body, String base) throws Exception {
        if (api.startsWith("/resources/")) {
            Auth auth = authenticate(ex, "POST", api, body, null, false);
            if (auth.result != 0) {
                reply(ex, error(auth.result, "request refused"), null);
            } else {
                resource(ex, api);
            }
            return;
        }
        Map<String, Object> out;
        String encoding = ex.getRequestHeaders().getFirst("x-hubea-content-encoding");
        if ("/users/install".equals(api)) {
            out = install(parseBody(body));
            reply(ex, out, null);
            return;
        }
        Map<String, Object> script = api.startsWith("/scripts/") ? scriptOf(api) : null;
        String contentService = script == null ? null : str(asMap(asMap(script.get("callNative")).get("hubeaAuth")), "contentService");
        Auth auth = authenticate(ex, "POST", api, body, contentService, api.startsWith("/users/registerDeviceToken")
                || "/users/notifyPushedAccessToken".equals(api));
        if (auth.result != 0) {
            synchronized (this) {
                refusals.merge(api, 1, Integer::sum);
            }
            reply(ex, error(auth.result, "signature, date or content-md5 refused"), null);
            return;
        }
        Map<String, Object> req = null;
        if ("hce2".equals(encoding)) {
            req = null; // RSA to the app maker's key: not readable here
        } else if ("hce1".equals(encoding)) {
            byte[] plain = aes(false, auth.token, body);
            req = plain == null ? null : parseBody(plain);
            if (req == null) {
                reply(ex, error(-1, "hce1 body could not be read with the token that signed it"), null);
                return;
            }
        } else {
            req = parseBody(body);
            if (req == null) {
                reply(ex, error(-1, "body is not a JSON object"), null);
                return;
            }
        }
        if (req == null && !"/users/registerDeviceTokenSync".equals(api)) {
            reply(ex, error(-1, "hce2 body cannot be read by this server"), null);
            return;
        }
        synchronized (this) {
            Device d = auth.device;
            switch (api) {
                case "/users/registerDeviceTokenSync": out = registerSync(d, auth.token); break;
                case "/users/registerDeviceToken": out = registerDeviceToken(d, req); break;
                case "/users/notifyPushedAccessToken": out = notifyPushed(d, auth.token); break;
                case "/users/getScenarioPreferences": out = getPreferences(d, req); break;
                case "/users/setScenarioPreferences": out = setPreferences(d, req); break;
                case "/settings/download": out = download(req, base); break;
                case "/settings/getVersions": out = versions(req); break;
                case "/settings/geti18nIds": out = i18nIds(req); break;
                case "/settings/getScenarioIds": out = scenarioIds(req); break;
                case "/settings/getSettingIds": out = settingIds(req); break;
                case "/settings/getAnnounceBeacons": out = announceBeacons(); break;
                case "/actions/isEnabled": out = isEnabled(req); break;
                case "/actions/validateBeacons": out = validateBeacons(d, req); break;
                case "/actions/fireScript": out = fireScript(d, req, base); break;
                case "/actions/getJm1Product": out = jm1Product(req); break;
                case "/locations/getzoneinfo": out = zoneInfo(req); break;
                case "/texts/translate": out = translate(req); break;
                case "/webs/getOfflineContent": out = offlineContent(req, base); break;
                case "/beacon_access_logs/add": out = accessLog(d, req); break;
                default:
                    if (script != null) {
                        out = scriptStep(d, api, script, req);
                        break;
                    }
                    send(ex, 404, "text/plain", ("no such endpoint: " + api).getBytes(StandardCharsets.UTF_8), null);
                    return;
            }
        }
        reply(ex, out, "hce1".equals(encoding) ? auth.token : null);
    }

    // ---------------------------------------------------------------- authentication

    /**
     * Checks content-md5, x-hubea-date and x-hubea-auth. installCall: the call is made with the
     * install token or a pushed token; every other call must use the access token.
     */
    synchronized Auth authenticate(HttpExchange ex, String method, String path, byte[] body, String contentService, boolean installCall) {
        Auth auth = new Auth();
        auth.result = -3;
        String authHeader = ex.getRequestHeaders().getFirst("x-hubea-auth");
        String date = ex.getRequestHeaders().getFirst("x-hubea-date");
        String md5 = ex.getRequestHeaders().getFirst("content-md5");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (authHeader == null || date == null || md5 == null || authHeader.indexOf(':') < 0) {
            return auth;
        }
        if (!md5.equals(md5Token(body))) {
            return auth;
        }
        try {
            long skew = Math.abs(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
                    - System.currentTimeMillis() / 1000);
            if (skew > DATE_WINDOW_SECONDS) {
                return auth;
            }
        } catch (Exception e) {
            return auth;
        }
        String installId = authHeader.substring(0, authHeader.indexOf(':'));
        String signature = authHeader.substring(authHeader.indexOf(':') + 1);
        Device d = devices.get(installId);
        if (d == null) {
            return auth;
        }
        String[] tokens = installCall ? new String[] { d.installToken, d.pushToken } : new String[] { d.accessToken };
        for (String token : tokens) {
            if (token != null && signature.equals(sign(token, method, md5, type == null ? "" : type, date, path, contentService))) {
                auth.device = d;
                auth.token = token;
                auth.result = 0;
            }
        }
        return auth;
    }

    static String sign(String token, String method, String md5, String type, String date, String path, String contentService) {
        String message = method + "\n" + md5 + "\n" + type + "\n" + date + "\n" + path + (contentService != null ? "\n" + contentService : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    static String md5Token(byte[] body) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)).substring(0, 16);
        } catch (Exception e) {
            return null;
        }
    }

    /** The hce1 cipher: AES/CBC/PKCS5, IV in front; a key that is no AES length is hashed with SHA-256. */
    static byte[] aes(boolean encrypt, String token, byte[] data) {
        try {
            byte[] key = token.getBytes(StandardCharsets.UTF_8);
            if (key.length != 16 && key.length != 24 && key.length != 32) {
                key = MessageDigest.getInstance("SHA-256").digest(key);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (encrypt) {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, 16 + body.length);
                System.arraycopy(body, 0, out, 16, body.length);
                return out;
            }
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return null;
        }
    }

    String newToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** 48 characters: four groups of 11 (the app shows them apart), each closed by a check character. */
    String newInstallId() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < 4; g++) {
            int sum = 0;
            for (int i = 0; i < 11; i++) {
                int c = random.nextInt(chars.length());
                sum += c * (i + 1);
                sb.append(chars.charAt(c));
            }
            sb.append(chars.charAt(sum % chars.length()));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- /users

    synchronized Map<String, Object> install(Map<String, Object> req) {
        if (req == null || !(req.get("userAgent") instanceof Map)) {
            return error(-1, "userAgent missing");
        }
        // the same advertising id gets its installId (and what is kept for it) back, with a new install token
        String advertisingId = str(asMap(req.get("userAgent")), "advertisingId");
        Device d = null;
        for (Device known : devices.values()) {
            if (advertisingId != null && advertisingId.equals(known.advertisingId)) {
                d = known;
            }
        }
        if (d == null) {
            d = new Device(newInstallId(), advertisingId);
            devices.put(d.installId, d);
        }
        d.installToken = newToken(32);
        Map<String, Object> out = ok();
        out.put("installId", d.installId);
        out.put("accessToken", d.installToken);
        out.put("needAppUpdate", needAppUpdate(req) ? 1 : 0);
        return out;
    }

    Map<String, Object> registerSync(Device d, String token) {
        if (!token.equals(d.installToken)) {
            return error(-3, "registerDeviceTokenSync is signed with the install token");
        }
        d.accessToken = newToken(32);
        Map<String, Object> out = ok();
        out.put("accessToken", d.accessToken);
        return out;
    }

    Map<String, Object> registerDeviceToken(Device d, Map<String, Object> req) {
        String registrationId = str(req, "registrationId");
        if (registrationId == null || registrationId.isEmpty()) {
            return error(-1, "registrationId missing");
        }
        d.registrationId = registrationId;
        // the token a push "renew" would carry; this server has no push channel to send it
        d.pushToken = newToken(32);
        return ok();
    }

    Map<String, Object> notifyPushed(Device d, String token) {
        if (!token.equals(d.pushToken)) {
            return error(-3, "not the pushed token");
        }
        d.accessToken = d.pushToken;
        d.pushToken = null;
        return ok();
    }

    Map<String, Object> getPreferences(Device d, Map<String, Object> req) {
        List<Object> ids = list(req, "scenarioIds");
        if (ids == null) {
            return error(-1, "scenarioIds missing");
        }
        List<Object> prefs = new ArrayList<>();
        for (Object id : ids) {
            int scenarioId = toInt(id, 0);
            if (scenario(scenarioId) != null) {
                Integer n = d.preferences.get(scenarioId);
                prefs.add(obj("scenarioId", scenarioId, "notification", n != null ? n : toInt(data.get("defaultNotification"), 0)));
            }
        }
        Map<String, Object> out = ok();
        out.put("preferences", prefs);
        return out;
    }

    Map<String, Object> setPreferences(Device d, Map<String, Object> req) {
        List<Object> prefs = list(req, "preferences");
        if (prefs == null || prefs.isEmpty()) {
            return error(-1, "preferences missing");
        }
        Map<Integer, Integer> accepted = new HashMap<>();
        for (Object o : prefs) {
            Map<String, Object> p = asMap(o);
            int scenarioId = toInt(p.get("scenarioId"), 0);
            int notification = toInt(p.get("notification"), -1);
            if (scenario(scenarioId) == null) {
                return error(-2, "unknown scenario " + scenarioId);
            }
            if (notification < 0 || notification > 2) {
                return error(-1, "notification must be 0, 1 or 2");
            }
            accepted.put(scenarioId, notification);
        }
        d.preferences.putAll(accepted);
        return ok();
    }

    // ---------------------------------------------------------------- /settings

    Map<String, Object> download(Map<String, Object> req, String base) {
        if (!req.containsKey("scenarioId")) {
            return error(-1, "scenarioId missing");
        }
        Map<String, Object> scenario = scenario(toInt(req.get("scenarioId"), 0));
        if (scenario == null) {
            return error(-2, "unknown scenario");
        }
        Map<String, Object> out = ok();
        out.put("scenario", withBase(scenario, base));
        return out;
    }

    Map<String, Object> versions(Map<String, Object> req) {
        List<Object> latest = new ArrayList<>();
        List<Object> ids = list(req, "scenarioIds");
        boolean update = needAppUpdate(req);
        if (ids != null) {
            for (Object o : ids) {
                Map<String, Object> s = scenario(toInt(asMap(o).get("scenarioId"), 0));
                if (s != null) {
                    latest.add(obj("scenarioId", s.get("scenarioId"), "scenarioVersion", s.get("scenarioVersion"), "needAppUpdate", update ? 1 : 0));
                }
            }
        }
        Map<String, Object> out = ok();
        out.put("latestVersions", latest);
        return out;
    }

    Map<String, Object> i18nIds(Map<String, Object> req) {
        List<Object> ids = list(req, "settingIds");
        if (ids == null) {
            return error(-1, "settingIds missing");
        }
        Map<String, Object> ua = asMap(req.get("userAgent"));
        String locale = str(ua, "locale");
        String lang = str(ua, "lang");
        List<Object> settings = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> setting = setting(toInt(id, 0));
            if (setting == null) {
                continue;
            }
            Map<String, Object> s = obj("settingId", setting.get("settingId"));
            Integer active = activeI18n(list(setting, "i18ns"), locale, lang);
            if (active != null) {
                s.put("activeI18nId", active);
            }
            List<Object> beacons = new ArrayList<>();
            for (Object b : listOrEmpty(setting, "beacons")) {
                List<Object> actions = new ArrayList<>();
                for (Object a : listOrEmpty(asMap(b), "actions")) {
                    Map<String, Object> act = obj("actionId", asMap(a).get("actionId"));
                    Integer activeAction = activeI18n(list(asMap(a), "i18ns"), locale, lang);
                    if (activeAction != null) {
                        act.put("activeI18nId", activeAction);
                    }
                    actions.add(act);
                }
                beacons.add(obj("actions", actions));
            }
            s.put("beacons", beacons);
            settings.add(s);
        }
        Map<String, Object> out = ok();
        out.put("settings", settings);
        return out;
    }

    /** The i18n entry whose locale is the device's locale, else its language; null when none fits. */
    static Integer activeI18n(List<Object> i18ns, String locale, String lang) {
        if (i18ns == null) {
            return null;
        }
        Integer byLang = null;
        for (Object o : i18ns) {
            String l = str(asMap(o), "locale");
            if (l == null) {
                continue;
            }
            if (l.equalsIgnoreCase(locale)) {
                return toInt(asMap(o).get("i18nId"), 0);
            }
            if (byLang == null && lang != null && l.toLowerCase().startsWith(lang.toLowerCase())) {
                byLang = toInt(asMap(o).get("i18nId"), 0);
            }
        }
        return byLang;
    }

    Map<String, Object> scenarioIds(Map<String, Object> req) {
        if (!req.containsKey("scenarioType")) {
            return error(-1, "scenarioType missing");
        }
        int type = toInt(req.get("scenarioType"), 0);
        List<Object> ids = new ArrayList<>();
        for (Object o : listOrEmpty(data, "scenarios")) {
            Map<String, Object> s = asMap(o);
            if (toInt(s.get("scenarioType"), 0) == type && toInt(s.get("scenarioStatus"), 0) != 3 && !ended(str(s, "scenarioEndDate"))) {
                ids.add(s.get("scenarioId"));
            }
        }
        Map<String, Object> out = ok();
        out.put("scenarioIds", ids);
        return out;
    }

    Map<String, Object> settingIds(Map<String, Object> req) {
        if (!req.containsKey("settingStatus")) {
            return error(-1, "settingStatus missing");
        }
        int status = toInt(req.get("settingStatus"), 0);
        boolean update = needAppUpdate(req);
        List<Object> settings = new ArrayList<>();
        for (Object o : listOrEmpty(data, "scenarios")) {
            Map<String, Object> s = asMap(o);
            for (Object st : listOrEmpty(s, "settings")) {
                Map<String, Object> setting = asMap(st);
                if (toInt(setting.get("settingStatus"), 0) == status && !ended(str(setting, "settingEndDate"))) {
                    settings.add(obj("settingId", setting.get("settingId"), "scenarioId", s.get("scenarioId"), "needAppUpdate", update ? 1 : 0));
                }
            }
        }
        Map<String, Object> out = ok();
        out.put("settings", settings);
        return out;
    }

    Map<String, Object> announceBeacons() {
        List<Object> beacons = new ArrayList<>();
        for (Object o : listOrEmpty(data, "announceBeacons")) {
            Map<String, Object> b = asMap(o);
            Map<String, Object> s = scenario(toInt(b.get("scenarioId"), 0));
            if (s != null && toInt(s.get("scenarioStatus"), 0) != 3) {
                beacons.add(b);
            }
        }
        Map<String, Object> out = ok();
        out.put("announceBeacons", beacons);
        return out;
    }

    // ---------------------------------------------------------------- /actions

    Map<String, Object> isEnabled(Map<String, Object> req) {
        Map<String, Object>[] found = action(toInt(req.get("actionId"), 0));
        if (found == null) {
            return error(-2, "unknown action");
        }
        Map<String, Object> action = found[2];
        boolean enabled = beaconMatches(found, str(req, "uuid"), toInt(req.get("major"), -1), toInt(req.get("minor"), -1))
                && withinTime(action) && toInt(found[0].get("scenarioStatus"), 0) != 3
                && toInt(found[1].get("settingStatus"), 0) != 3 && !ended(str(found[1], "settingEndDate"));
        Map<String, Object> out = ok();
        out.put("enabled", enabled ? 1 : 0);
        out.put("needAppUpdate", needAppUpdate(req) ? 1 : 0);
        return out;
    }

    Map<String, Object> validateBeacons(Device d, Map<String, Object> req) {
        List<Object> ranged = listOrEmpty(req, "rangedBeacons");
        List<Object> detections = list(req, "jm1RSSIs");
        if (detections == null) {
            return error(-1, "jm1RSSIs missing");
        }
        Map<String, Object> beacon = ranged.isEmpty() ? null : asMap(ranged.get(0));
        List<Object> results = new ArrayList<>();
        for (Object o : detections) {
            String master = str(asMap(o), "masterUUID");
            Map<String, Object> device = jm1Device("serviceUuid", master);
            Map<String, Object> r = obj("masterUUID", master);
            Map<String, Object>[] found = beacon == null ? null : action(toInt(beacon.get("actionId"), 0));
            if (device == null) {
                r.put("result", "NotFound");
            } else if (found == null) {
                r.put("result", "NoMatchType");
            } else if (!beaconMatches(found, str(beacon, "uuid"), toInt(beacon.get("major"), -1), toInt(beacon.get("minor"), -1))) {
                r.put("result", "NoMatchBeacon");
            } else if (toInt(beacon.get("proximity"), 99) > toInt(found[2].get("proximity"), 1)) {
                r.put("result", "NoMatchProximity");
            } else {
                String token = newToken(24);
                d.beaconTokens.put(token, System.currentTimeMillis() / 1000 + BEACON_TOKEN_SECONDS);
                r.put("result", "OK");
                r.put("token", token);
                r.put("isTimeCounter", Boolean.TRUE.equals(device.get("isTimeCounter")));
                r.put("tokenId", device.get("jm1UniqueId"));
            }
            results.add(r);
        }
        Map<String, Object> out = ok();
        out.put("beacons", results);
        return out;
    }

    /**
     * Runs the action's script from the data file: a stamp card kept in the app's user data (the
     * "data" the app sends back each time). Each firing adds a stamp, the app may not fire again
     * for nextFireSeconds, and the last stamp hands the app a native call whose answer comes back
     * to /scripts/<actionId>/...
     */
    Map<String, Object> fireScript(Device d, Map<String, Object> req, String base) {
        int actionId = toInt(req.get("actionId"), 0);
        Map<String, Object>[] found = action(actionId);
        Map<String, Object> beacon = asMap(req.get("beacon"));
        if (found == null) {
            return error(-2, "unknown action");
        }
        if (!beaconMatches(found, str(beacon, "uuid"), toInt(beacon.get("major"), -1), toInt(beacon.get("minor"), -1))) {
            return error(-15, "beacon does not belong to this action");
        }
        if (toInt(found[2].get("legitimateness"), 0) > 0) {
            Long until = d.beaconTokens.remove(str(beacon, "token"));
            if (until == null || until < System.currentTimeMillis() / 1000) {
                return error(-16, "no valid beacon token");
            }
        }
        Map<String, Object> script = asMap(asMap(data.get("scripts")).get(String.valueOf(actionId)));
        if (script.isEmpty()) {
            return error(-2, "no script for this action");
        }
        Map<String, Object> card = userData(str(req, "data"));
        int target = toInt(script.get("stamps"), 1);
        int stamps = toInt(card.get("stamps"), 0) + 1;
        Map<String, Object> out = ok();
        out.put("nextFireSeconds", toInt(script.get("nextFireSeconds"), 0));
        out.put("notifyLocally", true);
        if (stamps >= target) {
            out.put("message", String.format(str(script, "completeMessage"), target));
            out.put("callNative", withBase(asMap(script.get("callNative")), base));
            stamps = target;
        } else {
            out.put("message", String.format(str(script, "stepMessage"), stamps, target));
        }
        card.put("stamps", stamps);
        card.put("lastBeacon", str(beacon, "uuid") + "/" + beacon.get("major") + "/" + beacon.get("minor"));
        out.put("data", Base64.getEncoder().encodeToString(Json.write(card).getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    /** The answer to a native call of a script: success closes the card, failure keeps it full. */
    Map<String, Object> scriptStep(Device d, String api, Map<String, Object> script, Map<String, Object> req) {
        int actionId = toInt(api.split("/")[2], 0);
        Map<String, Object> card = userData(str(req, "data"));
        Map<String, Object> out = ok();
        if (req.containsKey("onSuccess") && api.endsWith("/complete")) {
            int done = d.completedScripts.merge(actionId, 1, Integer::sum);
            card.put("stamps", 0);
            card.put("completed", toInt(card.get("completed"), 0) + 1);
            out.put("completedCards", done);
        }
        out.put("data", Base64.getEncoder().encodeToString(Json.write(card).getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    Map<String, Object> scriptOf(String api) {
        String[] parts = api.split("/");
        if (parts.length != 4) {
            return null;
        }
        Object s = asMap(data.get("scripts")).get(parts[2]);
        return s == null ? null : asMap(s);
    }

    static Map<String, Object> userData(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Object> m = asMap(Json.parse(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8)));
            return new LinkedHashMap<>(m);
        } catch (Exception e) {
            return new LinkedHashMap<>(); // user data written by something else starts a new card
        }
    }

    Map<String, Object> jm1Product(Map<String, Object> req) {
        Map<String, Object> device = req.containsKey("jm1UniqueId") ? jm1Device("jm1UniqueId", str(req, "jm1UniqueId"))
                : jm1Device("serviceUuid", str(req, "serviceUuid"));
        if (device == null) {
            return error(-2, "unknown device");
        }
        Map<String, Object> out = ok();
        out.put("jm1ProductCode", device.get("jm1ProductCode"));
        out.put("jm1ProductDesc", device.get("jm1ProductDesc"));
        out.put("needAppUpdate", needAppUpdate(req) ? 1 : 0);
        return out;
    }

    // ---------------------------------------------------------------- the rest

    /** Zones within the data file's radius of the location; the bounds are those of the answer. */
    Map<String, Object> zoneInfo(Map<String, Object> req) {
        Map<String, Object> loc = asMap(req.get("location"));
        if (!(loc.get("latitude") instanceof Number) || !(loc.get("longitude") instanceof Number)) {
            return error(-1, "location missing");
        }
        double lat = ((Number) loc.get("latitude")).doubleValue();
        double lon = ((Number) loc.get("longitude")).doubleValue();
        double radius = toDouble(data.get("zoneRadiusDegrees"), 0.05);
        double north = lat + radius, south = lat - radius, east = lon + radius, west = lon - radius;
        List<Object> rects = new ArrayList<>();
        List<Object> settings = new ArrayList<>();
        for (Object o : listOrEmpty(data, "zones")) {
            Map<String, Object> z = asMap(o);
            if (toDouble(z.get("south"), 0) <= north && toDouble(z.get("north"), 0) >= south
                    && toDouble(z.get("west"), 0) <= east && toDouble(z.get("east"), 0) >= west) {
                rects.add(z);
                settings.add(obj("settingId", z.get("settingId"), "scenarioId", z.get("scenarioId")));
            }
        }
        Map<String, Object> out = ok();
        out.put("north", north);
        out.put("south", south);
        out.put("east", east);
        out.put("west", west);
        out.put("rects", rects);
        out.put("settings", settings);
        return out;
    }

    /** Word list translation from the data file; a text it has no entry for comes back as it is. */
    Map<String, Object> translate(Map<String, Object> req) {
        List<Object> texts = list(req, "texts");
        if (texts == null || str(req, "langFrom") == null || str(req, "langTo") == null) {
            return error(-1, "langFrom, langTo and texts are needed");
        }
        Map<String, Object> words = asMap(asMap(data.get("translations")).get(str(req, "langFrom") + ">" + str(req, "langTo")));
        List<Object> translated = new ArrayList<>();
        for (Object t : texts) {
            Object w = words.get(String.valueOf(t));
            translated.add(w != null ? w : t);
        }
        Map<String, Object> out = ok();
        out.put("translated", translated);
        out.put("needAppUpdate", needAppUpdate(req) ? 1 : 0);
        return out;
    }

    Map<String, Object> offlineContent(Map<String, Object> req, String base) {
        Map<String, Object> content = offline(str(req, "type"));
        if (content == null) {
            return error(-2, "unknown content type");
        }
        int latest = toInt(content.get("version"), 0);
        Map<String, Object> out = ok();
        out.put("status", latest > toInt(req.get("version"), 0) ? 1 : 0);
        out.put("version", latest);
        if (latest > toInt(req.get("version"), 0)) {
            out.put("uri", base + "/webs/offline/" + content.get("type") + "/" + latest + ".zip");
        }
        return out;
    }

    Map<String, Object> accessLog(Device d, Map<String, Object> req) {
        if (!req.containsKey("actionId") || !req.containsKey("localId")) {
            return error(-1, "actionId and localId are needed");
        }
        for (Map<String, Object> log : d.accessLogs) {
            if (String.valueOf(log.get("localId")).equals(String.valueOf(req.get("localId")))) {
                return ok(); // sent again after a lost reply: kept once
            }
        }
        Map<String, Object> log = new LinkedHashMap<>(req);
        log.remove("userAgent");
        log.put("receivedAt", System.currentTimeMillis());
        d.accessLogs.add(log);
        return ok();
    }

    // ---------------------------------------------------------------- GET

    void get(HttpExchange ex, String api, String rawQuery, String base) throws Exception {
        Map<String, String> query = query(rawQuery);
        Map<String, Object> body = query.containsKey("body") ? parseBody(query.get("body").getBytes(StandardCharsets.UTF_8)) : null;
        String installId = body != null ? str(body, "installId") : query.get("installId");
        Device device;
        synchronized (this) {
            device = installId == null ? null : devices.get(installId);
            if (device == null && ex.getRequestHeaders().getFirst("x-hubea-auth") != null) {
                Auth auth = authenticateGet(ex, api + (rawQuery != null ? "?" + rawQuery : ""));
                device = auth.device;
            }
        }
        if (api.startsWith("/resources/")) {
            resource(ex, api);
            return;
        }
        if (api.startsWith("/webs/offline/")) {
            String[] parts = api.split("/");
            Map<String, Object> content = parts.length == 5 ? offline(parts[3]) : null;
            if (content == null || !parts[4].equals(content.get("version") + ".zip")) {
                send(ex, 404, "text/plain", "no such content".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(zip)) {
                for (Map.Entry<String, Object> f : asMap(content.get("files")).entrySet()) {
                    zos.putNextEntry(new ZipEntry(f.getKey()));
                    zos.write(String.valueOf(f.getValue()).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
            }
            send(ex, 200, "application/zip", zip.toByteArray(), null);
            return;
        }
        StringBuilder html = new StringBuilder();
        synchronized (this) {
            if (!page(html, api, base, device, body, query)) {
                send(ex, 404, "text/html; charset=utf-8", "<html><body><p>No such page.</p></body></html>".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title(api)) + "</title></head><body>\n" + html + "</body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    /** A signed page load (x-hubea-auth over "GET\n\n\n<date>\n<path>"). */
    Auth authenticateGet(HttpExchange ex, String path) {
        Auth auth = new Auth();
        String authHeader = ex.getRequestHeaders().getFirst("x-hubea-auth");
        String date = ex.getRequestHeaders().getFirst("x-hubea-date");
        if (authHeader == null || date == null || authHeader.indexOf(':') < 0) {
            return auth;
        }
        Device d = devices.get(authHeader.substring(0, authHeader.indexOf(':')));
        if (d != null && d.accessToken != null
                && authHeader.substring(authHeader.indexOf(':') + 1).equals(sign(d.accessToken, "GET", "", "", date, path, null))) {
            auth.device = d;
        }
        return auth;
    }

    static String title(String api) {
        switch (api) {
            case "/web_apps/home": return "Home";
            case "/web_apps/service_list": return "Services";
            case "/users/register_developer": return "Register as developer";
            case "/apps/update": return "App update";
            default: return "Service";
        }
    }

    boolean page(StringBuilder h, String api, String base, Device device, Map<String, Object> body, Map<String, String> query) {
        String ids = device == null ? "" : "?installId=" + device.installId;
        switch (api) {
            case "/web_apps/home": {
                h.append("<h1>Home</h1>\n");
                h.append(device == null ? "<p>This device is not registered yet.</p>\n"
                        : "<p>Device " + esc(device.installId) + "</p>\n");
                h.append("<ul>\n");
                for (Object o : listOrEmpty(data, "scenarios")) {
                    for (Object st : listOrEmpty(asMap(o), "settings")) {
                        Map<String, Object> s = asMap(st);
                        h.append("<li><a href=\"").append(esc(base + "/web_apps/setting/" + s.get("settingId") + ids)).append("\">")
                                .append(esc(str(s, "settingName"))).append("</a></li>\n");
                    }
                }
                h.append("</ul>\n<p><a href=\"").append(esc(base + "/web_apps/service_list" + ids)).append("\">All services</a> | <a href=\"")
                        .append(esc(base + "/apps/update" + ids)).append("\">App update</a></p>\n");
                return true;
            }
            case "/web_apps/service_list": {
                h.append("<h1>Services</h1>\n<table>\n<tr><th>Service</th><th>Period</th><th>Notifications</th></tr>\n");
                String[] modes = { "all", "silent", "none" };
                for (Object o : listOrEmpty(data, "scenarios")) {
                    Map<String, Object> sc = asMap(o);
                    int sid = toInt(sc.get("scenarioId"), 0);
                    Integer pref = device == null ? null : device.preferences.get(sid);
                    int mode = pref != null ? pref : toInt(data.get("defaultNotification"), 0);
                    for (Object st : listOrEmpty(sc, "settings")) {
                        Map<String, Object> s = asMap(st);
                        h.append("<tr><td><a href=\"").append(esc(base + "/web_apps/setting/" + s.get("settingId") + ids)).append("\">")
                                .append(esc(str(s, "settingName"))).append("</a></td><td>").append(esc(period(s)))
                                .append("</td><td>").append(modes[Math.max(0, Math.min(2, mode))]).append("</td></tr>\n");
                    }
                }
                h.append("</table>\n");
                return true;
            }
            case "/users/register_developer": {
                h.append("<h1>Register as developer</h1>\n");
                if (device == null) {
                    h.append("<p>This device is not registered yet; start the app once first.</p>\n");
                } else {
                    if ("1".equals(query.get("confirm"))) {
                        device.developer = true;
                    }
                    h.append("<p>Install id: ").append(esc(device.installId)).append("</p>\n");
                    h.append(device.developer ? "<p>This device is registered as a developer device.</p>\n"
                            : "<p><a href=\"" + esc(base + "/users/register_developer?installId=" + device.installId + "&confirm=1")
                                    + "\">Register this device</a></p>\n");
                }
                return true;
            }
            case "/apps/update": {
                Map<String, Object> app = asMap(data.get("app"));
                String current = body != null ? str(asMap(body.get("userAgent")), "appVersion") : null;
                h.append("<h1>App update</h1>\n<p>Latest version: ").append(esc(str(app, "latestVersion"))).append("</p>\n");
                if (current == null) {
                    h.append("<p>Your version is not known.</p>\n");
                } else if (compareVersions(current, str(app, "latestVersion")) < 0) {
                    h.append("<p>Your version ").append(esc(current)).append(" is older: please update the app.</p>\n");
                } else {
                    h.append("<p>Your version ").append(esc(current)).append(" is up to date.</p>\n");
                }
                return true;
            }
            default:
                break;
        }
        if (api.startsWith("/web_apps/setting/")) {
            Map<String, Object> s = setting(toInt(api.substring("/web_apps/setting/".length()), -1));
            if (s == null) {
                return false;
            }
            h.append("<h1>").append(esc(str(s, "settingName"))).append("</h1>\n<p>").append(esc(str(s, "settingDescription")))
                    .append("</p>\n<p>").append(esc(period(s))).append("</p>\n");
            if (device != null) {
                h.append("<p>Stamp cards completed on this device: ");
                int done = 0;
                for (int n : device.completedScripts.values()) {
                    done += n;
                }
                h.append(done).append("</p>\n");
            }
            return true;
        }
        // an action's page: the page a URL action of the data file points at
        for (Object o : listOrEmpty(data, "scenarios")) {
            for (Object st : listOrEmpty(asMap(o), "settings")) {
                for (Object b : listOrEmpty(asMap(st), "beacons")) {
                    for (Object a : listOrEmpty(asMap(b), "actions")) {
                        String uri = str(asMap(a), "uri");
                        if (uri != null && uri.replace("{base}", "").split("\\?")[0].equals(api)) {
                            h.append("<h1>").append(esc(str(asMap(st), "settingName"))).append("</h1>\n<p>")
                                    .append(esc(str(asMap(a), "message") != null ? str(asMap(a), "message") : str(asMap(st), "settingDescription")))
                                    .append("</p>\n");
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    static String period(Map<String, Object> s) {
        String from = str(s, "settingStartDate"), to = str(s, "settingEndDate");
        return (from == null ? "" : from.substring(0, Math.min(10, from.length()))) + " - " + (to == null ? "" : to.substring(0, Math.min(10, to.length())));
    }

    /** A sound the scenario names: a short tone, its pitch taken from the file name. */
    void resource(HttpExchange ex, String api) throws IOException {
        String name = api.substring("/resources/".length());
        if (!name.endsWith(".wav")) {
            send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        int rate = 8000, samples = rate / 2;
        double freq = 440 + Math.abs(name.hashCode() % 440);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + samples * 2, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        le(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            double fade = 1.0 - (double) i / samples;
            le(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 12000 * fade), 2);
        }
        send(ex, 200, "audio/wav", out.toByteArray(), null);
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    // ---------------------------------------------------------------- data lookups

    Map<String, Object> scenario(int scenarioId) {
        for (Object o : listOrEmpty(data, "scenarios")) {
            if (toInt(asMap(o).get("scenarioId"), 0) == scenarioId) {
                return asMap(o);
            }
        }
        return null;
    }

    Map<String, Object> setting(int settingId) {
        for (Object o : listOrEmpty(data, "scenarios")) {
            for (Object s : listOrEmpty(asMap(o), "settings")) {
                if (toInt(asMap(s).get("settingId"), 0) == settingId) {
                    return asMap(s);
                }
            }
        }
        return null;
    }

    /** {scenario, setting, action, beacon} of an action id, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object>[] action(int actionId) {
        for (Object o : listOrEmpty(data, "scenarios")) {
            for (Object s : listOrEmpty(asMap(o), "settings")) {
                for (Object b : listOrEmpty(asMap(s), "beacons")) {
                    for (Object a : listOrEmpty(asMap(b), "actions")) {
                        if (toInt(asMap(a).get("actionId"), 0) == actionId) {
                            return new Map[] { asMap(o), asMap(s), asMap(a), asMap(b) };
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The beacon seen is the action's beacon: same uuid (dashes and case aside), and major/minor where set. */
    static boolean beaconMatches(Map<String, Object>[] found, String uuid, int major, int minor) {
        Map<String, Object> b = found[3], a = found[2];
        String want = str(b, "uuid");
        if (uuid == null || want == null || !want.replace("-", "").equalsIgnoreCase(uuid.replace("-", ""))) {
            return false;
        }
        int wantMajor = toInt(a.get("major"), -1) >= 0 ? toInt(a.get("major"), -1) : toInt(b.get("major"), -1);
        int wantMinor = toInt(a.get("minor"), -1) >= 0 ? toInt(a.get("minor"), -1) : toInt(b.get("minor"), -1);
        return (wantMajor < 0 || wantMajor == major) && (wantMinor < 0 || wantMinor == minor);
    }

    /** The action's "HH:mm:ss" window, by this server's clock; no window means always. */
    static boolean withinTime(Map<String, Object> action) {
        String from = str(action, "startTime"), to = str(action, "endTime");
        if (from == null || to == null) {
            return true;
        }
        int now = java.time.LocalTime.now().toSecondOfDay();
        int start = java.time.LocalTime.parse(from).toSecondOfDay(), end = java.time.LocalTime.parse(to).toSecondOfDay();
        return start <= end ? now >= start && now <= end : now >= start || now <= end;
    }

    static boolean ended(String date) {
        if (date == null) {
            return false;
        }
        try {
            return java.time.LocalDateTime.parse(date.replace(' ', 'T')).isBefore(java.time.LocalDateTime.now());
        } catch (Exception e) {
            return false;
        }
    }

    Map<String, Object> jm1Device(String key, String value) {
        if (value == null) {
            return null;
        }
        for (Object o : listOrEmpty(data, "jm1Devices")) {
            String v = str(asMap(o), key);
            if (v != null && v.replace("-", "").equalsIgnoreCase(value.replace("-", ""))) {
                return asMap(o);
            }
        }
        return null;
    }

    Map<String, Object> offline(String type) {
        for (Object o : listOrEmpty(data, "offlineContents")) {
            if (type != null && type.equals(str(asMap(o), "type"))) {
                return asMap(o);
            }
        }
        return null;
    }

    /** The app's version (userAgent.appVersion) is older than the data file's minimumVersion. */
    boolean needAppUpdate(Map<String, Object> req) {
        String version = str(asMap(req.get("userAgent")), "appVersion");
        String minimum = str(asMap(data.get("app")), "minimumVersion");
        return version != null && minimum != null && compareVersions(version, minimum) < 0;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? toInt(x[i].replaceAll("\\D", ""), 0) : 0, q = i < y.length ? toInt(y[i].replaceAll("\\D", ""), 0) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> ok() {
        return obj("result", 0);
    }

    static Map<String, Object> error(int code, String message) {
        return obj("result", code, "message", message);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o instanceof List ? (List<Object>) o : null;
    }

    static List<Object> listOrEmpty(Map<String, Object> m, String key) {
        List<Object> l = list(m, key);
        return l == null ? new ArrayList<>() : l;
    }

    static String str(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o == null ? null : String.valueOf(o);
    }

    static int toInt(Object o, int def) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return o == null ? def : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double toDouble(Object o, double def) {
        return o instanceof Number ? ((Number) o).doubleValue() : def;
    }

    /** A copy with "{base}" in every string replaced by the base URL the request came to. */
    @SuppressWarnings("unchecked")
    static <T> T withBase(T o, String base) {
        if (o instanceof String) {
            return (T) ((String) o).replace("{base}", base);
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                m.put(e.getKey(), withBase(e.getValue(), base));
            }
            return (T) m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) o) {
                l.add(withBase(x, base));
            }
            return (T) l;
        }
        return o;
    }

    static Map<String, Object> parseBody(byte[] body) {
        try {
            Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
            return o instanceof Map ? asMap(o) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON reply; with a token, hce1-encrypted with it. */
    static void reply(HttpExchange ex, Map<String, Object> out, String hce1Token) throws IOException {
        byte[] json = Json.write(out).getBytes(StandardCharsets.UTF_8);
        if (hce1Token != null) {
            send(ex, 200, "application/octet-stream", aes(true, hce1Token, json), "hce1");
        } else {
            send(ex, 200, "application/json; charset=utf-8", json, null);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String encoding) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (encoding != null) {
            ex.getResponseHeaders().set("x-hubea-content-encoding", encoding);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Plain JSON reading and writing (objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double). */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) {
                throw new IllegalArgumentException("trailing text at " + j.i);
            }
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            }
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object o) {
            if (o == null) {
                return "null";
            }
            if (o instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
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
            if (o instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object x : (List<Object>) o) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(write(x));
                }
                return sb.append(']').toString();
            }
            return String.valueOf(o);
        }
    }
}
