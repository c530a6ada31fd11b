/*
 * Caches remote resources as files in a resourceStore directory, naming each file with a random
 * UUID that SharedPreferences maps from the resource URL. loadResource returns the cached file
 * when it exists. Otherwise, for modes 1 and 2, it downloads the bytes, writes them to a temporary
 * file and renames that into place. Mode 2 fetches through BeaconWebApi.sendRequest and mode 1
 * through a plain HttpURLConnection GET, and both need AccountManager to hold an installId and
 * accessToken. The single instance is created lazily by the synchronized getInstance, whose
 * constructor also creates the directory.
 */
package app.bridge;

import android.content.SharedPreferences;

import app.geo.RawData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public final class ResourceStore {

    public static ResourceStore instance;
    /**
     * The directory sits under the path named by AppConfig.appKey; downloads are first written as
     * temp files in that parent and then renamed into here.
     */
    public final File storeDir = new File(AppConfig.appKey, "resourceStore");
    public final SharedPreferences prefs;

    public ResourceStore() {
        if (!storeDir.exists()) {
            storeDir.mkdirs();
        }
        // Maps each resource URL to the UUID that serves as its file name in storeDir.
        prefs = AppConfig.context.getSharedPreferences("jp.co.belsabex.hubea.devkit.resourceStore", 0);
    }

    /**
     * シングルトンインスタンスの取得
     * @return シングルトンインスタンス
     */
    public static synchronized ResourceStore getInstance() {
        if (instance == null) {
            instance = new ResourceStore();
        }
        return instance;
    }

    /**
     * リソースURLからパスを取得する
     * @param mode 取得モード（1または2）
     * @param url リソースURL
     * @return リソースコンテンツのパス。取得できなかった場合はnull
     */
    public final File loadResource(int mode, String url) {
        // URLからキーを検索
        if (url != null && url.length() != 0) {
            String key;
            // For an unknown URL with any other mode the call ends here and records nothing. Modes
            // 1 and 2 record a new UUID first, so the mapping exists even if the download below
            // fails, and a later call reuses the same file name.
            if ((key = prefs.getString(url, null)) == null) {
                if (mode != 1 && mode != 2) {
                    return null;
                }
                key = UUID.randomUUID().toString();
                SharedPreferences.Editor editor;
                editor = this.prefs.edit();
                editor.putString(url, key);
                editor.apply();
            }

            // キーが一致するリソースファイルを検索する
            File file;
            // A file that is already present is returned for any mode, including modes other than
            // 1 and 2, without contacting the network.
            if ((file = new File(this.storeDir, key)).exists()) {
                return file;
            }
            if (mode != 1 && mode != 2) {
                return null;
            }

            // リソースファイルを読み込む
            RawData rawData = new RawData();
            int result = -1;
            // Mode 2 requests through BeaconWebApi and mode 1 uses a plain GET. Both need installId
            // and accessToken; without them result stays -1 and null is returned.
            if (mode != 1) {
                BeaconWebApi api = BeaconWebApi.getInstance();
                try {
                    AccountManager login = AccountManager.getInstance();
                    if (login.installId != null && login.accessToken != null) {
                        JSONObject[] responses = new JSONObject[1];
                        JSONObject params = BeaconWebApi.buildBaseRequest();
                        // The code below expects either a JSON object in responses[0] or, when
                        // that is null, the raw body as a byte array in contents.get(0).
                        ArrayList contents = new ArrayList<>(1);
                        result = BeaconWebApi.sendRequest(url, login.installId, login.accessToken, 1, null, params, null, contents, responses);
                        if (result == 0) {
                            JSONObject response = responses[0];
                            if (response != null) {
                                // 応答がJSONの場合は結果コードを採用する
                                int code = response.has("result") ? response.getInt("result") : -10;
                                // Trace: a reply without "result" gives -10; "result": 3 gives 3;
                                // "result": -2 gives -2; "result": -5 gives -10.
                                result = !response.has("result") || code == -1 || code == -2 || code == -3
                                        || code >= 0 ? code : -10;
                            } else {
                                // Copies the body into rawData so the save step below can write
                                // it.
                                byte[] data = (byte[]) contents.get(0);
                                rawData.data = new byte[data.length];
                                System.arraycopy(data, 0, rawData.data, 0, data.length);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from reading the JSON reply, becomes -10.
                    result = -10;
                } finally {
                    // flushUnsentLogs runs whether the request returned or threw.
                    api.flushUnsentLogs();
                }
            } else {
                // Only the singleton is obtained here; the request itself goes over
                // HttpURLConnection.
                BeaconWebApi.getInstance();
                try {
                    AccountManager login = AccountManager.getInstance();
                    if (login.installId != null && login.accessToken != null) {
                        URL resourceUrl = new URL(url);
                        HttpURLConnection httpUrlConnection = null;
                        InputStream input = null;
                        ByteArrayOutputStream output = null;
                        int responseCode = 0;
                        byte[] contents = null;
                        try {
                            httpUrlConnection = (HttpURLConnection) resourceUrl.openConnection();
                            httpUrlConnection.setAllowUserInteraction(false);
                            httpUrlConnection.setInstanceFollowRedirects(true);

                            httpUrlConnection.setRequestMethod("GET");
                            // Only the connect timeout is set; reads use the connection's default.
                            httpUrlConnection.setConnectTimeout(30000);
                            httpUrlConnection.connect();
                            responseCode = httpUrlConnection.getResponseCode();
                            int contentLength = httpUrlConnection.getContentLength();
                            // A body is read only when the server declares a positive
                            // Content-Length. A missing length (-1) or a zero length leaves
                            // contents null, which becomes -42 below even on a 200 reply.
                            if (contentLength > 0) {
                                input = httpUrlConnection.getInputStream();
                                // The declared length only sizes the initial buffer; reading
                                // continues until the end of the stream regardless of it.
                                output = new ByteArrayOutputStream(contentLength);
                                byte[] buffer = new byte[8192];

                                while (true) {
                                    int read;
                                    if (-1 == (read = input.read(buffer))) {
                                        break;
                                    }

                                    output.write(buffer, 0, read);
                                }

                                contents = output.toByteArray();
                            }
                        } catch (Exception e) {
                            // 取得に失敗した場合は内容なしとして扱う
                            contents = null;
                        } finally {
                            // An IOException thrown by close here escapes this try and is caught
                            // by the outer handler as -10.
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                            if (httpUrlConnection != null) {
                                httpUrlConnection.disconnect();
                            }
                        }

                        // Success needs both HTTP 200 and a body. For example, a 404 with content,
                        // or a 200 without Content-Length, both give -42.
                        if (200 == responseCode && contents != null) {
                            rawData.data = new byte[contents.length];
                            System.arraycopy(contents, 0, rawData.data, 0, contents.length);
                            result = 0;
                        } else {
                            result = -42;
                        }
                    }
                } catch (Exception e) {
                    result = -10;
                }
            }

            if (result == 0) {
                String absolutePath = file.getAbsolutePath();
                FileOutputStream stream = null;
                boolean saved;

                try {
                    // Writing to a temp file and then renaming it means storeDir never holds a
                    // partly written file under the resource's name.
                    File tempFile = File.createTempFile("$$$", ".tmp", new File(AppConfig.appKey));
                    // With an empty body nothing is written, yet the empty temp file is still
                    // renamed into place and returned.
                    if (rawData.data.length > 0) {
                        stream = new FileOutputStream(tempFile);
                        stream.write(rawData.data);
                        stream.flush();
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // Clearing stream stops the finally block from closing it again after
                            // a failed close.
                            stream = null;
                        }
                    }

                    // 一時ファイルを保存先へ移動する
                    if (tempFile.renameTo(new File(absolutePath))) {
                        saved = true;
                    } else {
                        // A failed rename deletes the temp file, and the method falls through to
                        // null, leaving no file for this key.
                        tempFile.delete();
                        saved = false;
                    }
                } catch (IOException e) {
                    saved = false;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            // 既に閉じている場合は無視する
                        }
                    }
                }

                if (saved) {
                    return file;
                }
            }
        }
        // Reached for a null or empty URL, for an unknown URL with another mode, or after any
        // failed download or save.
        return null;
    }
}
