/*
 * Stand-in for the JM1 device validation service (the maker's web service behind
 * app.ble.ValidationHttp's endpoint table and app.device.bm1.WebApi), which cannot be reached from
 * here. A JDK HttpServer on a free loopback port answers the JSON POSTs the app makes:
 * validateDevices, getPathloss, getChallenge, verifyResponse, getPairingRequest, generateLocalKey,
 * decryptLocalKey, getDeleteLocalKeyData, getRegistryModeData and the BM1 setup/load calls, plus
 * the BM1 upload (octet-stream, path /bm1/0). Each reply is computed from the request and the
 * registered device: the service holds each device's factory key (shared with the stand-in
 * device, Jm1Device) and the challenges and BM1 loads it has issued.
 */
package jm1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationService {
    static final String[] PROXIMITIES = {"Touch", "Immediate", "Near", "Far"};

    /** What the service knows of one device: registration data and the work in flight. */
    static final class Record {
        final byte[] id;
        final byte[] key;
        final String name;
        final int protocolNumber;
        final Set<Integer> types;
        final int[] pathloss;
        final long functionNumber;
        final String user, password;
        final Set<String> openChallenges = ConcurrentHashMap.newKeySet();
        volatile byte[] loadNonce;
        volatile Long systemClock;

        Record(Jm1Device d) {
            id = d.id.clone();
            key = d.factoryKey.clone();
            name = d.name;
            protocolNumber = d.protocolNumber;
            types = new HashSet<>(d.types);
            pathloss = d.pathloss.clone();
            functionNumber = d.functionNumber;
            user = d.bm1User;
            password = d.bm1Password;
        }
    }

    final HttpServer server;
    final Map<String, Record> devices = new ConcurrentHashMap<>();

    public ValidationService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jm1-validation");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Registers a device as it leaves the factory: its id, key and catalogue data. */
    public void register(Jm1Device device) {
        devices.put(device.masterUuid(), new Record(device));
    }

    public void stop() {
        server.stop(0);
    }

    // =================================================================== HTTP

    void handle(HttpExchange ex) throws IOException {
        int code;
        byte[] body;
        try {
            byte[] in = readAll(ex.getRequestBody());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                body = new byte[0];
            } else if (contentType.startsWith("application/octet-stream")) {
                Object[] r = upload(in);
                code = (Integer) r[0];
                body = (byte[]) r[1];
            } else {
                Object[] r = dispatch(new JSONObject(new String(in, StandardCharsets.UTF_8)));
                code = (Integer) r[0];
                body = (byte[]) r[1];
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            body = new byte[0];
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Object[] reply(int code, Object body) {
        byte[] bytes = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        return new Object[]{code, bytes};
    }

    Object[] dispatch(JSONObject req) throws JSONException {
        String request = req.getString("request");
        switch (request) {
            case "validateDevices":
                return validateDevices(req);
            case "getPathloss":
                return getPathloss(req);
            case "getChallenge":
                return getChallenge(req);
            case "verifyResponse":
                return verifyResponse(req);
            case "getPairingRequest": {
                Record r = known(req);
                return reply(200, Jm1Crypto.pairingRequest(r.key, req.getString("central")));
            }
            case "generateLocalKey": {
                Record r = known(req);
                int keyId = req.getInt("keyId");
                if (keyId < 1 || keyId > 15) return reply(400, null);
                return reply(200, Jm1Crypto.seal(r.key, Jm1Crypto.SET_KEY, keyId, Jm1Crypto.random(10),
                        Jm1Crypto.random(16)));
            }
            case "decryptLocalKey": {
                Record r = known(req);
                byte[] plain = Jm1Crypto.open(r.key, Jm1Crypto.READ_KEY,
                        Base64.getDecoder().decode(req.getString("data")));
                if (plain == null || plain.length != 32) return reply(400, null);
                return reply(200, new JSONObject()
                        .put("key", Base64.getEncoder().encodeToString(Arrays.copyOfRange(plain, 16, 32)))
                        .put("keyId", Jm1Crypto.keyIdOf(plain)));
            }
            case "getDeleteLocalKeyData": {
                Record r = known(req);
                return reply(200, Jm1Crypto.seal(r.key, Jm1Crypto.DELETE_KEYS, req.getInt("keyId"),
                        Jm1Crypto.random(10), new byte[0]));
            }
            case "getRegistryModeData": {
                Record r = known(req);
                return reply(200, Jm1Crypto.seal(r.key, Jm1Crypto.REGISTRY, 0, Jm1Crypto.random(10), new byte[0]));
            }
            case "setup":
                return bm1Setup(req);
            case "load":
                return bm1Load(req);
            default:
                return reply(400, null);
        }
    }

    /** The record for the request's masterUUID; an unknown device is a bad request. */
    Record known(JSONObject req) throws JSONException {
        Record r = devices.get(req.getString("masterUUID").replace("-", "").toUpperCase());
        if (r == null) throw new IllegalArgumentException("unknown device");
        return r;
    }

    // ---- validation ----

    Object[] validateDevices(JSONObject req) throws JSONException {
        JSONObject option = req.optJSONObject("validateOption");
        String wanted = option == null ? null : option.optString("proximity", null);
        Set<Integer> wantedTypes = new HashSet<>();
        JSONArray t = option == null ? null : option.optJSONArray("types");
        for (int i = 0; t != null && i < t.length(); i++) wantedTypes.add(t.getInt(i));

        JSONArray results = new JSONArray();
        JSONArray list = req.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            String uuid = d.getString("masterUUID");
            JSONObject out = new JSONObject().put("masterUUID", uuid);
            Record r = devices.get(uuid.replace("-", "").toUpperCase());
            if (r == null) {
                results.put(out.put("result", "NotFound"));
                continue;
            }
            String proximity = null;
            if (d.has("CoreBluetoothRSSI") && d.has("TxPower")) {
                int loss = d.getInt("TxPower") - d.getInt("CoreBluetoothRSSI");
                proximity = "Unknown";
                for (int p = 0; p < 4; p++) {
                    if (loss <= r.pathloss[p]) {
                        proximity = PROXIMITIES[p];
                        break;
                    }
                }
            }
            String result;
            if (!wantedTypes.isEmpty() && java.util.Collections.disjoint(wantedTypes, r.types)) {
                result = "NoMatchType";
            } else if (wanted == null) {
                result = "OK";
            } else {
                int need = Arrays.asList(PROXIMITIES).indexOf(wanted);
                int loss = proximity == null ? Integer.MAX_VALUE
                        : d.getInt("TxPower") - d.getInt("CoreBluetoothRSSI");
                result = need >= 0 && loss <= r.pathloss[need] ? "OK" : "NoMatchProximity";
            }
            out.put("result", result)
                    .put("protocolNumber", r.protocolNumber)
                    .put("deviceName", r.name)
                    .put("pathloss", pathloss(r))
                    .put("functionNumber", r.functionNumber)
                    .put("types", new JSONArray(r.types));
            if (proximity != null) out.put("CoreBluetoothProximity", proximity);
            results.put(out);
        }
        return reply(200, new JSONObject().put("results", results));
    }

    static JSONObject pathloss(Record r) throws JSONException {
        return new JSONObject().put("touch", r.pathloss[0]).put("immediate", r.pathloss[1])
                .put("near", r.pathloss[2]).put("far", r.pathloss[3]);
    }

    /** jm1 unique ids are bytes 7, 10, 11 and 12 of the device id in hex. */
    Object[] getPathloss(JSONObject req) throws JSONException {
        JSONArray ids = req.getJSONArray("jm1UniqueIds");
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Record found = null;
            for (Record r : devices.values()) {
                String shortId = Jm1Crypto.hex(new byte[]{r.id[7], r.id[10], r.id[11], r.id[12]});
                if (shortId.equalsIgnoreCase(ids.getString(i))) found = r;
            }
            if (found == null) return reply(400, null);
            out.put(pathloss(found));
        }
        return reply(200, new JSONObject().put("pathloss", out));
    }

    // ---- challenge handshake ----

    Object[] getChallenge(JSONObject req) throws JSONException {
        Record r = known(req);
        byte[] deviceChallenge = Jm1Crypto.unhex(req.getString("deviceChallenge"));
        if (deviceChallenge.length < 16) return reply(400, null);
        byte[] serverChallenge = Jm1Crypto.random(16);
        r.openChallenges.add(Jm1Crypto.hex(serverChallenge));
        return reply(200, new JSONObject()
                .put("serverResponse", Jm1Crypto.hex(Jm1Crypto.answer(r.key, deviceChallenge)))
                .put("serverChallenge", Jm1Crypto.hex(serverChallenge)));
    }

    Object[] verifyResponse(JSONObject req) throws JSONException {
        Record r = known(req);
        String challenge = req.getString("serverChallenge").toUpperCase();
        byte[] response = Jm1Crypto.unhex(req.getString("deviceResponse"));
        boolean issued = r.openChallenges.remove(challenge);
        boolean ok = issued && Arrays.equals(response, Jm1Crypto.answer(r.key, Jm1Crypto.unhex(challenge)));
        return reply(200, new JSONObject().put("result", ok ? "OK" : "NG"));
    }

    // ---- BM1 ----

    Record bm1Account(JSONObject req, int[] refusal) throws JSONException {
        Record r = devices.get(req.getString("masterUUID").toUpperCase());
        if (r == null) {
            refusal[0] = 403;
            return null;
        }
        if (!r.user.equals(req.getString("id")) || !r.password.equals(req.getString("password"))) {
            refusal[0] = 401;
            return null;
        }
        return r;
    }

    Object[] bm1Setup(JSONObject req) throws JSONException {
        int[] refusal = new int[1];
        Record r = bm1Account(req, refusal);
        if (r == null) return reply(refusal[0], null);
        JSONObject setup = req.optJSONObject("JM1Setup");
        if (setup == null || !setup.has("systemClock")) return reply(400, null);
        r.systemClock = setup.getLong("systemClock");
        return reply(200, new JSONObject().put("result", "OK"));
    }

    Object[] bm1Load(JSONObject req) throws JSONException {
        int[] refusal = new int[1];
        Record r = bm1Account(req, refusal);
        if (r == null) return reply(refusal[0], null);
        byte[] nonce = Jm1Crypto.random(10);
        String settings = "clock=" + r.systemClock + ";extensions=" + req.optBoolean("includeAllExtensions");
        byte[] text = settings.getBytes(StandardCharsets.UTF_8);
        byte[] body = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
        r.loadNonce = nonce;
        return reply(200, Jm1Crypto.seal(r.key, Jm1Crypto.BM1_CONFIG, 0, nonce, body));
    }

    /** Body: the 16-byte device id, then the reply the device gave to the loaded settings. */
    Object[] upload(byte[] in) {
        if (in.length < 32) return reply(406, null);
        Record r = devices.get(Jm1Crypto.hex(Arrays.copyOf(in, 16)));
        if (r == null) return reply(403, null);
        byte[] plain = Jm1Crypto.open(r.key, Jm1Crypto.BM1_REPLY, Arrays.copyOfRange(in, 16, in.length));
        byte[] nonce = r.loadNonce;
        if (plain == null || nonce == null || !Arrays.equals(Arrays.copyOfRange(plain, 6, 16), nonce)) {
            return reply(406, null);
        }
        r.loadNonce = null;
        return reply(200, null);
    }
}
