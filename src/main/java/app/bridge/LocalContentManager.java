/*
 * Keeps offline content packages under AppConfig.appKey + "LC/" and builds local file URLs to
 * their error pages. getInstance creates the directory and a starting version.json, ContentUpdater
 * keeps that file current, and buildErrorPageUrl turns an error record plus user info into a query
 * string on ErrorPages/<name>.html.
 */
package app.bridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

import org.json.JSONObject;

import app.geo.NameCount;

public final class LocalContentManager extends ManagerBase {
    /**
     * Eight seconds expressed in milliseconds, 8000, used by ContentUpdater for its connect and
     * read timeouts.
     */
    public static final int TIMEOUT_MS = ((int) TimeUnit.MILLISECONDS.convert(8, TimeUnit.SECONDS));
    public static LocalContentManager instance;
    public String baseDir;
    /**
     * ContentUpdater sets this back to null when its run ends.
     */
    public ExecutorService executor;
    public boolean ready;

    /**
     * The first call creates the instance and makes sure the "LC/" directory under
     * AppConfig.appKey exists, holding a version.json. AppConfig.appKey must be set before then.
     */
    public static LocalContentManager getInstance() {
        if (instance == null) {
            instance = new LocalContentManager();
            LocalContentManager localContentManager = instance;
            localContentManager.baseDir = AppConfig.appKey + "LC/";
            File baseDir = new File(localContentManager.baseDir);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            // A new install asks for every package at version 0; ErrorPages is the one the app names.
            File version = new File(localContentManager.baseDir + "version.json");
            if (!version.exists()) {
                HubeaAppManager.writeFileText("{\"ErrorPages\":0}", version);
            }
        }
        return instance;
    }

    /**
     * Reads the whole file into memory in 256-byte chunks, decodes it as UTF-8 and parses it. A
     * missing file, a read error or invalid JSON returns null; a failure only in closing still
     * returns the parsed object.
     */
    public static JSONObject readJsonFile(LocalContentManager owner, File file) {
        JSONObject jsonObject = null;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            while (true) {
                int n = in.read(buf, 0, buf.length);
                if (-1 != n) {
                    outputStream.write(buf, 0, n);
                } else {
                    jsonObject = new JSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
                    try {
                        in.close();
                        break;
                    } catch (Exception e) {
                        return jsonObject;
                    }
                }
            }
        } catch (Exception e2) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e4) {
                }
            }
            throw th;
        }
        return jsonObject;
    }

    public static String formatQueryParam(JSONObject json, String key, String label) {
        // optString gives "" for an absent key, and "".endsWith(s) is true only for an empty s, so
        // only a non-empty value is added. That value must parse as an int: {"major":"7"} with
        // label "&major" gives "&major=7", while "abc" throws NumberFormatException.
        if (json.optString(key) != null && (json.optString(key) == null || !"".endsWith(json.optString(key)))) {
            return String.format("%s=%d", label, Integer.valueOf(Integer.parseInt(json.optString(key))));
        }
        return "";
    }

    public String buildErrorPageUrl(NameCount item, JSONObject userInfo) {
        try {
            String query = String.format("?code=%d%s%s%s&lang=%s%s%s%s%s&os=Android", item.count,
                    formatQueryParam(userInfo, "scenarioId", "&scenarioId"),
                    formatQueryParam(userInfo, "settingId", "&settingId"),
                    formatQueryParam(userInfo, "actionId", "&actionId"),
                    HDKDeviceManager.getInstance().language,
                    buildUuidParam(userInfo),
                    formatQueryParam(userInfo, "major", "&major"),
                    formatQueryParam(userInfo, "minor", "&minor"),
                    formatQueryParam(userInfo, "proximity", "&proximity"));
            return "file://" + this.baseDir + "ErrorPages/" + item.name + ".html" + query;
        } catch (Exception e) {
            // Any failure, such as a non-integer ID parameter, makes the result null.
            return null;
        }
    }

    private String buildUuidParam(JSONObject userInfo) {
        // Uses the same non-empty test as formatQueryParam, but the UUID goes in as text without
        // being parsed.
        if (userInfo.optString("proximityUUID") != null && (userInfo.optString("proximityUUID") == null || !"".endsWith(userInfo.optString("proximityUUID")))) {
            return String.format("%s=%s", "&uuid", userInfo.optString("proximityUUID"));
        }
        return "";
    }
}
