/*
 * Exposes native app functions to web pages in a WebView as named commands. evaluateHubeaJs turns
 * a command name into a reflective call of the public method with the same name, with dots
 * replaced by underscores. Commands answer through a Callback that carries the command id, a
 * result, a success flag and the caller's cookie. Commands arrive either directly or as
 * hubea-native-if URLs: for URLs, the CommandIds constant of the same name decides how the URL
 * path is parsed, and the result is posted back to the page as a hubea.event.post script on the
 * main thread. Many commands only queue a task on the BeaconManager callback handler and answer
 * later from there, while others answer synchronously. The bridge keeps per-instance maps of open
 * sockets and audio players, plus a static map of scheduled notification intents, and pagehide
 * closes and clears the sockets.
 */
package app.bridge;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.hubea.devkit.HUIActivity;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsActivity;
import jp.co.belsabex.hubea.ioskit.UIApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.beacon3.BeaconActionManager;
import app.beacon3.BeaconDevice;
import app.beacon3.BeaconManager;
import app.beacon3.BeaconRegionKey;
import app.beacon3.BeaconScanner;
import app.beacon3.BeaconEvent;
import app.geo.DefaultRawData;
import app.geo.GeoPoint;
import app.geo.LatLngPair;
import app.geo.NotificationCenter;
import app.geo.RawData;
import app.geo.Timestamp;
import app.localdata.LocalDataManager;

import app.text.AddressFormat;
import app.util.EventTypeMapper;

/**
 *
 * JavaScript経由でHUBeA APIを実装します。
 *
 */
public final class HubeaJsBridge {
    /**
     * Static, so every bridge instance shares it. system_notification_register stores each
     * scheduled PendingIntent under a fresh UUID string, and system_notification_cancel removes it
     * and cancels the alarm, even when the cancel comes through a different bridge than the
     * register.
     */
    public static final HashMap<String, PendingIntent> notificationIntents = new HashMap<String, PendingIntent>();

    /**
     * Open TCP connections keyed by the random socket id that system_net_socket_open returns. The
     * close, write and read commands look entries up here, and pagehide closes every entry and
     * clears the map. Entries are added on the main looper.
     */
    public final HashMap<String, Connection> sockets = new HashMap<String, Connection>();

    /**
     * The int value of each field is used as an argument kind, not an id. evaluateHubeaJs(String)
     * looks the field up by command name and uses its value to decide how the URL path becomes the
     * argument: 2 passes the text, 3 parses JSON (an array if it starts with '[', otherwise an
     * object), 4 parses a Boolean, and 1 or any other value passes null. A command without a field
     * here cannot be called through a URL, even if its method exists.
     */
    public static final class CommandIds {
        public static final int _afterReady = 1;

        public static final int _beforeReady = 1;

        public static final int _domInitialized = 1;

        public static final int appUpdate = 1;

        public static final int areYouHubea = 1;

        public static final int model_getScenario = 1;

        public static final int model_getActiveSetting = 1;

        public static final int model_getFutureSettings = 1;

        public static final int service_localStorage_clear = 1;

        public static final int service_localStorage_removeItem = 2;

        public static final int service_localStorage_getItem = 2;

        public static final int service_localStorage_setItem = 3;

        public static final int service_localStorage_queryKeys = 3;

        public static final int deviceGetInfo = 1;

        public static final int deviceConnect = 3;

        public static final int deviceDisconnect = 3;

        public static final int deviceSend = 3;

        public static final int sendBlockData = 3;

        public static final int closeDigitalOut = 3;
        public static final int writeDigitalOut = 3;

        public static final int openDigitalOut = 3;
        public static final int writeValuesToDigitalOut = 3;

        /**
         * listenBeaconRanging is the only kind-4 entry, so its path text goes through
         * Boolean.valueOf: "true" in any letter case gives true, and any other text gives false.
         */
        public static final int listenBeaconRanging = 4;

        public static final int showScenarioDetail = 3;

        public static final int system_activity_back = 3;
        public static final int system_activity_start = 3;
        public static final int system_activity_finish = 3;
        public static final int system_activity_load = 3;
        public static final int system_activity_getParams = 1;
        public static final int system_activity_getResult = 1;
        public static final int system_activity_showAlertDialog = 3;

        public static final int system_setIframeMode = 1;

        public static final int system_getUserAgent = 1;

        public static final int system_getFailureInfo = 3;

        public static final int system_getNearbyBeacons = 3;

        public static final int system_getLatestFireDate = 1;

        public static final int system_net_getNetworkInfo = 1;

        public static final int system_net_socket_open = 3;

        public static final int system_net_socket_close = 3;

        public static final int system_net_socket_write = 3;

        public static final int system_net_socket_read = 3;

        public static final int system_picker_pickAudio = 3;

        public static final int system_notification_register = 3;

        public static final int system_notification_cancel = 3;

        public static final int demoOpenAudio = 3;

        public static final int demoPlayAudio = 3;

        public static final int demoCloseAudio = 3;

        public static final int jm1_device_deleteAllLocalKeys = 3;

        public static final int jm1_device_getLocalKey = 3;

        public static final int jm1_device_setNewLocalKey = 3;

        public static final int jm1_device_release = 3;

        public static final int jm1_device_startRegistration = 3;

        public static final int jm1_device_startCommunication = 3;

        public static final int jm1_device_stopCommunication = 3;

        public static final int jm1_device_startDeviceRegistration = 3;

        public static final int jm1_device_switchCommunication = 3;

        public static final int jm1_device_getDigitalOutput = 3;

        public static final int jm1_device_getDataBlockSender = 3;

        public static final int jm1_device_getDataBlockReceiver = 3;

        public static final int jm1_device_getHandle = 3;

        public static final int jm1_device_inRange = 3;

        public static final int jm1_dataBlockSender_send = 3;

        public static final int jm1_dataBlockSender_release = 3;

        public static final int jm1_dataBlockReceiver_getReceivedData = 3;

        public static final int jm1_dataBlockReceiver_release = 3;

        public static final int jm1_digitalOutput_setState = 3;

        public static final int jm1_digitalOutput_release = 3;

        public static final int jm1_dataEncoder_encodeData = 3;

        public static final int jm1_dataEncoder_decodeData = 3;

        public static final int jm1_commandGenerator_generateCommand = 3;

        public static final int jm1_commandGenerator_parseRawCommand = 3;

        public static final int jm1_getDevice = 3;

        public static final int jm1_getJm1Infos = 3;

        public static final int jm1_getNearbyJm1s = 3;

        public static final int jm1_getNearbyMemberAssignmentServices = 3;

        /**
         * Kind 1, so a URL call passes no argument; the method reads the id from the fragment's
         * user info instead.
         */
        public static final int jm1_getTouchedDeviceId = 1;

        public static final int jm1_registerKnownDevice = 3;

        public static final int jm1_unregisterKnownDevice = 3;

        public static final int jm1_registerLocalPathloss = 3;

        public static final int jm1_getLocalPathlossTable = 1;

        public static final int jm1_getReceivedBelsabexNotifications = 3;

        public static final int jm1_pauseDeviceTouchEvent = 3;

        public static final int getServiceUuid = 1;

        public static final int service_hubeaService_postMessage = 3;

        public static final int pagehide = 1;

        public static final int security_createAuthHeaders = 3;

        public static final int service_social_facebook_share = 3;

        public static final int service_social_twitter_share = 3;

        public static final int getInstallId = 1;

        public static final int app_startWebView = 3;

        public static final int app_showServiceMap = 3;

        public static final int app_showInformationList = 3;

        /**
         * canOpenUrl and openUrl are kind 2: the raw path text is passed, and both methods cast it
         * to String and parse it as an intent URI.
         */
        public static final int canOpenUrl = 2;

        public static final int openUrl = 2;

        public static final int model_getSettingSounds = 3;

        public static final int fireJm1 = 3;

        /**
         * Kind 2, because the log method casts its argument to String; a JSON kind here would make
         * that cast throw.
         */
        public static final int log = 2;

        public static final int getCurrentPosition = 3;

        public static final int setJm1TouchEnabled = 3;

        public static final int getLocalLogs = 3;

        public static final int removeLocalLogs = 3;
    }

    public static interface Callback {
        /**
         * コマンドの実行結果を返します。
         *
         * @param commandId 実行をリクエストしたコマンドに指定されていたコマンドIDです。
         * @param result このパラメーターの実際の型はコマンド実行結果によって異なります。
         *      <code>success == false</code> の場合はエラー情報です。
         * @param success コマンドが成功した場合<code>true</code>
         * @param cookie コマンドに埋め込まれていたcookieです。
         */
        public void onResult(int commandId, Object result, boolean success, Object cookie);
    }


    /**
     * Wraps a numeric code as an error object. Its code is "LOC: " followed by
     * AddressFormat.format(code), and its message is the empty string. The catch is empty, and the
     * object is returned in every case.
     */
    public static JSONObject buildLocError(int code) {
        JSONObject j = new JSONObject();
        try {
            j.put("code", "LOC: ".concat(AddressFormat.format(code)));
            j.put("message", "");
        } catch (JSONException ex) {
        }

        return j;
    }

    /**
     * Builds the {code, message} error object that failed commands return. A null message leaves
     * out the message key instead of storing null, so the page must treat message as optional.
     */
    public static JSONObject buildError(String code, String message) {
        JSONObject r = new JSONObject();

        try {
            r.put("code", code);
            if (message != null) {
                r.put("message", message);
            }
        } catch (JSONException ex) {
        }

        return r;
    }

    /**
     * The fragment hosting the WebView; it stays null after the no-argument constructor. Some
     * commands check for null and answer with an error. Others, such as model_getScenario and
     * system_activity_back, call it without a check and so require it to be set.
     */
    public BrowserFragment webViewRef;

    public HubeaJsBridge() {
    }

    public HubeaJsBridge(BrowserFragment webView) {
        // The fragment is stored as given; URL commands are refused while it is null or has no
        // activity.
        webViewRef = webView;
    }


    /**
     * HubeaJSのメソッドを実行します。
     *
     * @param commandId コマンドに対して指定するID。実行が完了した際の返答のコマンドID
     *                  として使用されます。
     * @param methodName メソッド名。'.' は '_' に置き換えてメソッドを検索します。
     * @param arg コマンドに渡す引数。
     * @param cookie コマンドと共に持つcookie
     * @param callback コマンドの実行完了通知を受け取るコールバックです。
     *                 完了通知を受け取らない場合<code>null</code>を与えることもできます。
     * @return コマンドを実行できた場合<code>true</code>
     */
    public boolean evaluateHubeaJs(int commandId, String methodName, Object arg, Object cookie, Callback callback)
    {
        // A null or empty name is rejected before reflection, and no callback fires in this case.
        if (methodName == null || methodName.length() == 0) {
            return false;
        }

        try {
            // The lookup matches only public methods with exactly the (int, Object, Object,
            // Callback) signature, after every '.' is replaced with '_'. For example,
            // "system.net.socket_open" resolves to system_net_socket_open. The method runs on the
            // calling thread; any later work is up to the method itself.
            Method m = HubeaJsBridge.class.getMethod(methodName.replace('.', '_'), int.class, Object.class, Object.class, Callback.class);

            m.invoke(this, commandId, arg, cookie, callback);
        } catch (InvocationTargetException ex) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", String.valueOf(ex.getCause())), false, cookie);
            }
            return false;
        } catch (NoSuchMethodException | IllegalAccessException ex) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "Unknown command"), false, cookie);
            }
            return false;
        }

        // true only means the method was found and returned without throwing; many commands report
        // their real result later through the callback.
        return true;
    }

    /**
     * <code>hubea-native-if</code> で始まるURLをJSコマンドとして実行します。
     *
     * hostをコマンド名、portをコマンドID、pathを引数として扱い、
     * 実行結果は <code>hubea.event.post</code> でWebViewに返します。
     * 表示中のページが信頼できるURLの場合のみ実行します。
     *
     * @param url 評価するURL
     * @return コマンドを実行できた場合<code>true</code>
     */
    public boolean evaluateHubeaJs(String url)
    {
        // Any URL without the hubea-native-if prefix is left alone and returns false.
        if (url == null || !url.startsWith("hubea-native-if")) {
            return false;
        }

        Uri uri = Uri.parse(url);

        int commandId = uri.getPort();
        // A URL without an explicit port has getPort() == -1 and is rejected, so each URL command
        // must carry its id in the port position.
        if (commandId == -1) {
            return false;
        }

        String method = uri.getHost();
        if (TextUtils.isEmpty(method)) {
            return false;
        }

        Object data = null;
        try {
            // The CommandIds field with the same underscore name must exist. For an unknown name,
            // NoSuchFieldException rejects the whole URL before any method lookup.
            Field f = CommandIds.class.getField(method.replace('.', '_'));

            String value;
            // A non-empty path loses its leading '/', so in the example "/key1" becomes "key1". An
            // empty or missing path is kept as it is.
            if (TextUtils.isEmpty(uri.getPath())) {
                value = uri.getPath();
            } else {
                value = uri.getPath().substring(1);
            }

            // In the example, service_localStorage_getItem holds 2, so data is the plain string
            // "key1". For a kind-3 command the path must be JSON: "/{\"socketId\":\"s\"}" becomes
            // a JSONObject, and malformed JSON throws JSONException, which rejects the URL.
            switch (f.getInt(null)) {
                case 2:
                    data = value;
                    break;

                case 4:
                    data = Boolean.valueOf(value);
                    break;

                case 3:
                    if (value.startsWith("[")) {
                        data = new JSONArray(value);
                    } else {
                        data = new JSONObject(value);
                    }
                    break;

                default:
                    data = null;
                    break;
            }
        } catch (NoSuchFieldException | IllegalAccessException | JSONException ex) {
            return false;
        }

        // The fragment and its activity must both exist; otherwise the command is not run and
        // false is returned.
        BrowserFragment f = webViewRef;
        if (f == null || f.getActivity() == null) {
            return false;
        }

        String reqUrl = f.getCurrentUrl();
        // Commands run only when the page now shown reports a non-empty URL that
        // BeaconWebApi.isTrustedUrl accepts. Otherwise the command is dropped, and the page gets
        // no reply.
        if (!TextUtils.isEmpty(reqUrl) && BeaconWebApi.isTrustedUrl(reqUrl)) {
            return evaluateHubeaJs(commandId, method, data, null, new Callback() {
                @Override
                public void onResult(int commandId, Object result, boolean success, Object cookie) {
                    // A null result (as from _afterReady or log) or command id 0 produces no
                    // script, so the page receives nothing for those.
                    if (result == null || commandId == 0) {
                        return;
                    }

                    String resultString;
                    if (result instanceof String) {
                        // 文字列はJSのリテラルとして安全な形にエスケープする
                        resultString = JSONObject.quote((String) result);
                    } else {
                        // Other results are written with toString. JSONObject and JSONArray give
                        // JSON text, Boolean gives true or false, numbers give their digits, and
                        // JSONObject.NULL gives null; each of these is a valid JavaScript
                        // expression.
                        resultString = result.toString();
                    }

                    // Example: command 12 answering the string v with success gives the script
                    // javascript:hubea.event.post(12, "v", true);.
                    final String script = "javascript:hubea.event.post(" +
                            commandId + ", " + resultString + ", " + (success ? "true" : "false") + ");";
                    // The callback may run on the BeaconManager handler thread or on a worker
                    // thread, but WebView methods must be called on the main thread, so the script
                    // is posted to the main looper.
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // webViewRef is read again when the post runs, and the script is
                            // skipped if the fragment no longer has a WebView by then.
                            WebView v = webViewRef.getWebView();
                            if (v == null) {
                                return;
                            }

                            v.evaluateJavascript(script, null);
                        }
                    });
                }
            });
        }

        // Returns false on every path, including after a command was dispatched; the command's
        // outcome reaches the page only through hubea.event.post.
        return false;
    }

    /**
     * Like the other queued commands below, this does no work itself. It posts a task built from
     * the command id, argument, cookie and callback to BeaconManager's callbackHandler. The task
     * runs on that handler's looper after this method returns, and it alone decides when and how
     * the callback is called.
     */
    public void jm1_commandGenerator_generateCommand(
            int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new RawCommandRequest(commandId, arg, cookie, callback));
    }

    public void jm1_commandGenerator_parseRawCommand(
            int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new RawCommandSender(commandId, arg, cookie, callback));
    }

    public void jm1_dataBlockReceiver_getReceivedData(
            int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new FetchDataTask(commandId, arg, cookie, callback));
    }

    public void jm1_dataBlockReceiver_release(
            int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new ReceiverConnectCheck(commandId, arg, cookie, callback));
    }

    public void jm1_dataBlockSender_release(
            int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new IsConnectedTask(commandId, arg, cookie, callback));
    }

    public void jm1_dataBlockSender_send(
            int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new SendDataTask(commandId, arg, cookie, callback));
    }

    public void jm1_dataEncoder_decodeData(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DataDecryptTask(commandId, arg, cookie, callback));
    }

    public void jm1_dataEncoder_encodeData(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DataEncryptTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_deleteAllLocalKeys(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new AuthenticateTask2(commandId, arg, cookie, callback));
    }

    public void jm1_device_getDataBlockReceiver(int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new ReceiverCheckTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_getDataBlockSender(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new GetSenderIdTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_getDigitalOutput(int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DigitalOutputCheckTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_getHandle(int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new GetDeviceHandleTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_getLocalKey(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new LocalKeyWithCredentialsTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_inRange(int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new CheckInRangeTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_release(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new CheckStatusTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_setNewLocalKey(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new LocalKeyByCredentialsTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_startCommunication(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new RegisterKeyTask(commandId, arg, cookie, callback));
    }


    public void jm1_device_startDeviceRegistration(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new UnpairDeviceTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_startRegistration(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new AuthenticateTask(commandId, arg, cookie, callback));
    }


    public void jm1_device_stopCommunication(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new ConnectDeviceTask(commandId, arg, cookie, callback));
    }

    public void jm1_device_switchCommunication(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new SetLocalKeyTask(commandId, arg, cookie, callback));
    }

    public void jm1_digitalOutput_release(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DigitalOutputCheck(commandId, arg, cookie, callback));
    }

    public void jm1_digitalOutput_setState(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DigitalOutputSetter(commandId, arg, cookie, callback));
    }

    public void jm1_getDevice(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new ResolveDeviceTask(commandId, arg, cookie, callback));
    }

    public void jm1_getJm1Infos(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new GetPathlossTask(commandId, arg, cookie, callback));
    }

    /**
     * SettingsSnapshotTask is built from the callback, id and cookie only, so the argument is not
     * forwarded; this matches the command's kind 1.
     */
    public void jm1_getLocalPathlossTable(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new SettingsSnapshotTask(callback, commandId, cookie));
    }

    public void jm1_getNearbyJm1s(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new ScanDevicesTask(commandId, arg, cookie, callback));
    }

    public void jm1_getNearbyMemberAssignmentServices(int commandId, Object arg, Object cookie, Callback callback)
    {
        BeaconManager b = BeaconManager.getInstance();
        // BeaconListCollector likewise gets no argument, and its constructor takes the callback
        // first.
        b.callbackHandler.post(new BeaconListCollector(callback, commandId, cookie));
    }

    public void jm1_getReceivedBelsabexNotifications(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new GetNotificationsTask(commandId, arg, cookie, callback));
    }

    /**
     * Answers synchronously from the fragment's user info. An id of 36 characters (the length of a
     * canonical UUID string) is returned as serviceUuid, and one of 8 characters as jm1UniqId. Any
     * other length, a missing id or a missing fragment gives an empty object. Success is true in
     * all of these cases.
     */
    public void jm1_getTouchedDeviceId(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            JSONObject j = null;
            BrowserFragment w = webViewRef;
            if (w != null) {
                Bundle b = w.getUserInfo();
                String id = null;
                if (b != null) {
                    id = b.getString("touchedDeviceId", null);
                }
                j = new JSONObject();
                if (id != null) {
                    switch (id.length()) {
                        case 36:
                            try {
                                j.put("serviceUuid", id);
                            } catch (JSONException ignore) {
                                ignore.toString();
                            }
                            break;

                        case 8:
                            try {
                                j.put("jm1UniqId", id);
                            } catch (JSONException ignore) {
                                ignore.toString();
                            }
                            break;
                    }
                }
            }
            if (j == null) {
                j = new JSONObject();
            }

            callback.onResult(commandId, j, true, cookie);
        }
    }

    public void jm1_pauseDeviceTouchEvent(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        // BeaconTimeUpdater also receives this bridge, unlike the other jm1 tasks.
        b.callbackHandler.post(new BeaconTimeUpdater(commandId, arg, cookie, callback, this));
    }

    public void jm1_registerKnownDevice(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DeviceHandleCheck(commandId, arg, cookie, callback));
    }

    public void jm1_registerLocalPathloss(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new SetThresholdsTask(commandId, arg, cookie, callback));
    }

    public void jm1_unregisterKnownDevice(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new DeviceHandleRemover(commandId, arg, cookie, callback));
    }

    /**
     * _afterReady and _beforeReady only acknowledge with a null result, so a URL call to them
     * posts nothing back to the page.
     */
    public void _afterReady(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            callback.onResult(commandId, null, true, cookie);
        }
    }

    public void _beforeReady(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            callback.onResult(commandId, null, true, cookie);
        }
    }

    /**
     * Locks the fragment's toolbar; success is false only when no fragment is attached, and in
     * that case nothing is locked.
     */
    public void _domInitialized(int commandId, Object arg, Object cookie, Callback callback) {
        BrowserFragment w = webViewRef;
        if (w != null) {
            w.toolbarLocked = true;
        }

        if (callback != null) {
            callback.onResult(commandId, null, w == null ? false : true, cookie);
        }
    }

    /**
     * The empty-string result is quoted, so a URL call posts "" to the page. openBodyPage runs
     * after the reply, whether or not a callback was given.
     */
    public void appUpdate(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            callback.onResult(commandId, "", true, cookie);
        }

        HUIBrowserActivity.openBodyPage();
    }

    /**
     * Identifies the host app. versionCode and versionName carry AppConfig.port and
     * AppConfig.deviceToken as stored. clAppVersionCode and clAppVersionName come from the
     * installed package's PackageInfo; if that lookup fails, those two keys are left out and the
     * rest is still returned.
     */
    public void areYouHubea(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            JSONObject j = null;

            try {
                j = new JSONObject();
                j.put("isOnHubea", true);
                j.put("type", "hubea for Android");
                j.put("versionCode", AppConfig.port);
                j.put("versionName", AppConfig.deviceToken);
                try {
                    PackageManager pm = AppConfig.context.getPackageManager();
                    PackageInfo p = pm.getPackageInfo(AppConfig.context.getPackageName(), 0);
                    j.put("clAppVersionCode", p.versionCode);
                    j.put("clAppVersionName", p.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (JSONException ex) {
                // ignore
            }

            callback.onResult(commandId, j, true, cookie);
        }
    }

    public void model_getScenario(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            BrowserFragment f = webViewRef;
            // Requires webViewRef, and answers the fragment's scenario id as a bare int.
            callback.onResult(commandId, f.getScenarioId(), true, cookie);
        }
    }

    public void model_getActiveSetting(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            BrowserFragment f = webViewRef;
            int settingId = 0;
            int scenarioId = f.getScenarioId();
            // A scenario id of 0 or less skips the lookup and answers 0; otherwise the answer is
            // the first setting id that ScenarioManager2 gives for the scenario.
            if (scenarioId > 0) {
                settingId = ScenarioManager2.getInstance().getFirstSettingId(scenarioId);
            }
            callback.onResult(commandId, settingId, true, cookie);
        }
    }

    /**
     * Answers {settingIds: [...]} for the shown scenario. The array is empty, not absent, in each
     * of these cases: there is no scenario, the scenario is unknown, its status is 3, or its end
     * date is not after now.
     */
    public void model_getFutureSettings(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            BrowserFragment f = webViewRef;
            int scenarioId = f.getScenarioId();
            JSONArray r = null;
            if (scenarioId > 0) {
                ScenarioManager2 sm = ScenarioManager2.getInstance();
                r = new JSONArray();
                // The scenario map and its settings are read while holding the ScenarioManager2
                // monitor, the same lock used by the other scenario reads in this class.
                synchronized (sm) {
                    double now = new Timestamp().millis;
                    ScenarioManager2.Scenario scenario = (ScenarioManager2.Scenario) sm.scenarios.get(scenarioId);
                    if (scenario != null && scenario.status != 3 && scenario.endDate.millis > now) {
                        for (ScenarioManager2.ScenarioSetting setting : scenario.settings) {
                            int type = setting.status;
                            // type 1 は常に、type 2 は開始日時が現在以降のものだけを対象にする
                            if (type != 1 && (type != 2 || setting.startDate.millis < now)) {
                                continue;
                            }
                            r.put(setting.settingId);
                        }
                    }
                }
            }

            JSONObject j = new JSONObject();
            if (r == null) {
                r = new JSONArray();
            }
            try {
                j.put("settingIds", r);
            } catch (JSONException ignore) {
            }
            callback.onResult(commandId, j, true, cookie);
        }
    }

    /**
     * The argument must be a JSONObject, and a null one answers false/false. "type" is the post
     * target and "value" is the payload, which may be null. An empty target, or one containing a
     * space, answers false/false without queuing anything. A valid target goes to a PostTask on
     * the BeaconManager handler, which sends the reply.
     */
    public void service_hubeaService_postMessage(int commandId, Object arg, Object cookie, Callback callback) {
        JSONObject a = (JSONObject) arg;
        if (a == null) {
            if (callback != null) {
                callback.onResult(commandId, false, false, cookie);
            }
            return;
        }

        final String url = a.optString("type", null);
        String value = a.optString("value", null);
        if (!TextUtils.isEmpty(url) && !url.contains(" ")) {
            BeaconManager b = BeaconManager.getInstance();
            b.callbackHandler.post(new PostTask(url, value, callback, commandId, cookie));
        } else if (callback != null) {
            callback.onResult(commandId, false, false, cookie);
        }
    }

    public void service_localStorage_clear(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        // The localStorage tasks receive this bridge as their last argument. ClearStorageTask and
        // GetValueTask take the cookie before the argument, unlike the other three, so the order
        // must match each constructor.
        b.callbackHandler.post(new ClearStorageTask(commandId, cookie, arg, callback, this));
    }

    public void service_localStorage_getItem(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new GetValueTask(commandId, cookie, arg, callback, this));
    }

    public void service_localStorage_queryKeys(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new QueryKeysTask(commandId, arg, cookie, callback, this));
    }

    public void service_localStorage_removeItem(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new RemoveItemTask(commandId, arg, cookie, callback, this));
    }

    public void service_localStorage_setItem(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new SetItemTask(commandId, arg, cookie, callback, this));
    }

    public void deviceConnect(int commandId, Object arg, Object cookie, Callback callback) {
        // This and the other unimplemented commands below answer through jsCmdUnImplement, so the
        // page gets a definite failure instead of no reply.
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void deviceDisconnect(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void deviceGetInfo(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void deviceSend(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void sendBlockData(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void service_social_facebook_share(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void service_social_twitter_share(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void closeDigitalOut(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void writeDigitalOut(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void openDigitalOut(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void writeValuesToDigitalOut(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    public void listenBeaconRanging(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId, arg, cookie, callback);
    }

    /**
     * An unset install id is sent as JSONObject.NULL, so a URL call still posts null to the page;
     * a plain null result would suppress the reply.
     */
    public void getInstallId(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            Object installId = AccountManager.getInstance().installId;
            callback.onResult(commandId, installId != null ? installId : JSONObject.NULL, true, cookie);
        }
    }

    /**
     * The id comes from the user-info key "serviceUuid". A missing value answers the empty string
     * with success, and only a missing fragment is an error.
     */
    public void getServiceUuid(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            BrowserFragment w = webViewRef;
            if (w == null) {
                callback.onResult(commandId, buildError("unsupported", "No webview"), false, cookie);
                return;
            }

            Bundle userInfo = w.getUserInfo();
            String serviceUuid = null;
            if (userInfo != null) {
                serviceUuid = userInfo.getString("serviceUuid", null);
            }

            callback.onResult(commandId, serviceUuid == null ? "" : serviceUuid, true, cookie);
        }
    }

    /**
     * Builds signed headers for a request. The argument must have httpVerb, contentMd5,
     * contentType and path, and a missing one throws JSONException; contentService is optional and
     * may be null.
     */
    public void security_createAuthHeaders(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback == null) {
            return;
        }

        try {
            JSONObject a = (JSONObject) arg;
            String httpVerb = a.getString("httpVerb");
            String contentMd5 = a.getString("contentMd5");
            String contentType = a.getString("contentType");
            String path = a.getString("path");
            String contentService = a.optString("contentService", null);

            HubeaSigner signer = HubeaSigner.getInstance();

            // The date string is taken once and used both inside the signature and as
            // x-hubea-date, so the header matches the text that was signed.
            String date = signer.currentHttpDate();

            String sig = signer.signRequest(AccountManager.getInstance().accessToken, httpVerb, contentMd5, contentType, date, path, contentService);
            // x-hubea-auth is "<installId>:<signature>"; for example, install id "abc" and
            // signature "XYZ" give "abc:XYZ".
            String auth = String.format("%s:%s", AccountManager.getInstance().installId, sig);

            JSONObject headers = new JSONObject();
            headers.put("x-hubea-auth", auth);
            headers.put("x-hubea-date", date);
            JSONObject r = new JSONObject();
            r.put("headers", headers);

            callback.onResult(commandId, r, true, cookie);
        } catch (JSONException e) {
            // A JSONException answers with result false but success true.
            callback.onResult(commandId, false, true, cookie);
        }
    }

    /**
     * Answers the "userAgent" object from BeaconWebApi's base request. Any failure, including a
     * missing key, leaves the empty object and still reports success.
     */
    public void system_getUserAgent(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            JSONObject result = new JSONObject();

            try {
                BeaconWebApi b = BeaconWebApi.getInstance();
                JSONObject baseReq = b.buildBaseRequest();
                result = baseReq.getJSONObject("userAgent");
            } catch (Exception e) {
            }

            callback.onResult(commandId, result, true, cookie);
        }
    }

    /**
     * Lists failing device conditions as {code} objects: -2 when the network is not connected, -3
     * when Bluetooth LE is unavailable (unless AppConfig.testMode is set), and -4 without location
     * permission. Example: offline with the permission missing gives infos [{code:-2},{code:-4}].
     * When all conditions hold, the array is empty.
     */
    public void system_getFailureInfo(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            JSONObject result = new JSONObject();

            try {
                JSONArray a = new JSONArray();

                HDKDeviceManager d = HDKDeviceManager.getInstance();
                d.isLocationEnabled();
                if (!HDKDeviceManager.isNetworkConnected()) {
                    JSONObject j = new JSONObject();
                    j.put("code", -2);
                    a.put(j);
                }
                if (!HDKDeviceManager.isBluetoothLeAvailable() && !AppConfig.testMode) {
                    JSONObject j = new JSONObject();
                    j.put("code", -3);
                    a.put(j);
                }
                if (!HDKDeviceManager.hasLocationPermission()) {
                    JSONObject j = new JSONObject();
                    j.put("code", -4);
                    a.put(j);
                }

                result.put("infos", a);
            } catch (JSONException e) {
            }

            callback.onResult(commandId, result, true, cookie);
        }
    }

    /**
     * Lists recent sightings of the beacons configured for the shown scenario's active setting.
     * Each sighting is a {proximityUuid, major, minor, proximity, rssi, lastReceived} object.
     * Every early exit gives an empty array with success: no fragment, no or unknown scenario, no
     * active setting, or no beacon list.
     */
    public void system_getNearbyBeacons(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            JSONArray result = new JSONArray();

            // The do/while(false) lets each failed check break straight to the single reply below.
            do {
                BrowserFragment w = webViewRef;
                if (w == null) {
                    break;
                }

                int scenarioId = w.getScenarioId();
                ScenarioManager2.Scenario sc = null;
                ScenarioManager2 sm = null;
                ScenarioManager2.ScenarioSetting s = null;

                // With a scenario id of 0 or less no setting is looked up, s stays null, and the
                // result is empty.
                if (scenarioId > 0) {
                    sm = ScenarioManager2.getInstance();
                    synchronized (sm) {
                        sc = (ScenarioManager2.Scenario) sm.scenarios.get(scenarioId);
                    }
                    if (sc == null) {
                        break;
                    }

                    Timestamp nau = new Timestamp();
                    // The scenario itself chooses the setting that is active at the current time.
                    s = sc.findActiveSetting(nau);
                }

                int[] uniqIds = null;
                if (s != null && s.beacons != null) {
                    uniqIds = new int[s.beacons.size()];
                    for (int i = 0; i < uniqIds.length; i++) {
                        uniqIds[i] = s.beacons.get(i).beaconId;
                    }
                }

                if (uniqIds == null) {
                    break;
                }

                for (int uniqid : uniqIds) {
                    BeaconScanner scanner = BeaconScanner.getInstance();
                    BeaconEvent[] devices;
                    // Matching entries are copied into an array while holding the notifications
                    // monitor. The JSON is built from that copy after the lock is released.
                    synchronized (scanner.notifications) {
                        // 30秒以内に受信した該当ビーコンだけを集める
                        ArrayList<BeaconEvent> list = new ArrayList<BeaconEvent>();
                        // Example: with the clock at 100000 ms, since is 70000, so an entry
                        // stamped 75000 is kept and one stamped 65000 is dropped.
                        long since = System.currentTimeMillis() - 30000L;
                        // Keys are matched on the prefix "<id>:". The colon keeps id 42 from
                        // matching keys of id 420, because "42:" is not a prefix of "420:".
                        String prefix = String.format("%d:", uniqid);
                        for (Map.Entry<String, BeaconEvent> entry : scanner.notifications.entrySet()) {
                            String key = entry.getKey();
                            BeaconEvent value = entry.getValue();
                            if (key.startsWith(prefix) && value.timestamp > since) {
                                list.add(value);
                            }
                        }
                        devices = list.toArray(new BeaconEvent[0]);
                    }

                    for (BeaconEvent beaconDevice : devices) {
                        JSONObject d = null;
                        try {
                            d = new JSONObject()
                                    .put("proximityUuid", String.valueOf(beaconDevice.uuid))
                                    .put("major", beaconDevice.major)
                                    .put("minor", beaconDevice.minor)
                                    .put("proximity", EventTypeMapper.fromProximity(beaconDevice.proximity))
                                    .put("rssi", beaconDevice.rssi)
                                    .put("lastReceived", beaconDevice.timestamp);
                        } catch (JSONException e) {
                            // beaconDevice の値に JSON に使用できない値は無いので例外は発生しない
                        }
                        result.put(d);
                    }
                }
            } while (false); // break使用の為のdo{}while(false)

            callback.onResult(commandId, result, true, cookie);
        }
    }

    /**
     * Answers latestFireDate as milliseconds for the closest region entry known to
     * BeaconActionManager, or 0 when there is none.
     */
    public void system_getLatestFireDate(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            try {
                BeaconRegionKey.RegionNotifyDate regionKey = null;
                // hasClosestEntry hands the entry back through the one-element array d.
                BeaconRegionKey.RegionNotifyDate[] d = new BeaconRegionKey.RegionNotifyDate[1];
                BeaconActionManager b = BeaconActionManager.getInstance();
                if (b.hasClosestEntry(d)) {
                    regionKey = d[0];
                }

                JSONObject r = new JSONObject();
                // The date is in seconds as a double; multiplying by 1000 and truncating gives
                // milliseconds, so 1.5 s becomes 1500.
                r.put("latestFireDate", regionKey != null ? (long)(regionKey.date.toSeconds() * 1000.0) : 0);
                callback.onResult(commandId, r, true, cookie);
            } catch (Throwable e) {
                e.toString();
            }
        }
    }

    /**
     * GetWifiSsidTask on the BeaconManager handler gathers the network info and sends the reply.
     */
    public void system_net_getNetworkInfo(int commandId, Object arg, Object cookie, Callback onResult) {
        BeaconManager b = BeaconManager.getInstance();
        b.callbackHandler.post(new GetWifiSsidTask(onResult, commandId, cookie));
    }

    /**
     * Opens a TCP connection to {host, port} only while the fragment is resumed and visible to the
     * user. The reply, {socketId} or an error, comes later from a background thread and never from
     * this call.
     */
    public void system_net_socket_open(final int commandId, Object arg, final Object cookie, final Callback callback) {
        BrowserFragment w = webViewRef;
        if (w == null || (!w.resumed || !w.getUserVisibleHint())) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unsupported", "not foreground."), false, cookie);
            }
            return;
        }

        String host = null;
        int port = -1;

        if (arg != null && arg instanceof JSONObject) {
            JSONObject a = (JSONObject) arg;
            host = a.optString("host", null);
            port = a.optInt("port", -1);
        }

        // host and port are both required; a missing port defaults to -1 and is rejected like a
        // missing host.
        if (host == null || port == -1) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json."), false, cookie);
            }
            return;
        }

        final Connection connection = new Connection();
        connection.next = null;
        connection.socket = new Socket();
        connection.host = host;
        connection.port = port;
        // next points at the connection itself, which marks it as live. Close, write, read and
        // pagehide all skip a connection whose next is null.
        connection.next = connection;

        // Connecting blocks, so the whole open sequence runs on a new thread instead of the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // The closed flag is checked and then set before connecting, so within this worker
                // the block runs at most once for the connection.
                if (connection.next != null && !connection.closed) {
                    connection.closed = true;
                    connection.readerThread = new Thread(new SocketConnector(connection));
                    connection.readerThread.start();
                    boolean interrupted = false;
                    try {
                        // The worker waits for the SocketConnector thread. The open succeeds only
                        // when the join was not interrupted and the socket then reports connected.
                        connection.readerThread.join();
                    } catch (InterruptedException ignore) {
                        interrupted = true;
                    } finally {
                        connection.readerThread = null;
                    }

                    if (!interrupted && connection.socket.isConnected()) {
                        // A fresh outgoing buffer is set before the SocketReader thread starts, so
                        // system_net_socket_read has a buffer to swap out.
                        connection.outgoing = new DefaultRawData();
                        Thread reader = new Thread(new SocketReader(connection));
                        reader.start();
                        success = true;
                    }
                }

                if (success) {
                    // The socket id is a random UUID string. The map entry is added on the main
                    // looper, while the reply is sent from this worker thread.
                    final String socketId = UUID.randomUUID().toString();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sockets.put(socketId, connection);
                        }
                    });

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("socketId", socketId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onResult(commandId, result, true, cookie);
                    }
                } else if (callback != null) {
                    // Any failure, including an interrupted wait, is reported as code "LOC: io"
                    // with "open fail.".
                    callback.onResult(commandId, buildError("LOC: io", "open fail."), false, cookie);
                }
            }
        }).start();
    }

    /**
     * Closes and forgets a socket. The entry is removed before closing, so a second close with the
     * same id answers "unknown socketId.".
     */
    public void system_net_socket_close(int commandId, Object arg, Object cookie, Callback callback) {

        String socketId = null;
        if (arg != null && arg instanceof JSONObject) {
            socketId = ((JSONObject) arg).optString("socketId", null);
        }

        if (socketId == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json."), false, cookie);
            }
            return;
        }

        Connection connection = sockets.get(socketId);
        Object result = null;
        boolean isSuccess = false;

        if (connection != null) {
            sockets.remove(socketId);
            if (connection.next != null) {
                // Output is shut down first when connected, then the socket is closed.
                // IOExceptions from either step are ignored, so close reports success whenever the
                // id was known.
                if (connection.socket.isConnected()) {
                    try {
                        connection.socket.shutdownOutput();
                    } catch (IOException ignore) {
                    }
                }
                try {
                    connection.socket.close();
                } catch (IOException ignore) {
                }
            }

            // Without a callback the method returns right after closing, since there is no one to
            // answer.
            if (callback != null) {
                result = JSONObject.NULL;
                isSuccess = true;
            } else {
                return;
            }
        } else if (callback != null) {
            result = buildError("LOC: io", "unknown socketId.");
        } else {
            return;
        }

        callback.onResult(commandId, result, isSuccess, cookie);
    }

    /**
     * Sends base64 "data" over a known socket and waits for the write to finish; for example,
     * "YWJj" is sent as the three bytes of "abc".
     */
    public void system_net_socket_write(int commandId, Object arg, Object cookie, Callback callback) {

        String socketId = null;
        String data = null;
        if (arg != null && arg instanceof JSONObject) {
            JSONObject a = (JSONObject) arg;
            socketId = a.optString("socketId", null);
            data = a.optString("data", null);
        }

        if (socketId == null || data == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json."), false, cookie);
            }
            return;
        }

        Connection connection = sockets.get(socketId);
        boolean isSuccess = false;
        String errReason = "";

        do {
            if (connection == null) {
                if (callback == null) {
                    return;
                } else {
                    errReason = "unknown socketId.";
                    break;
                }
            }

            RawData b = new RawData();
            // Base64.decode throws IllegalArgumentException on malformed input; that propagates
            // out, and evaluateHubeaJs reports it as an "unknown" error.
            byte[] dataBytes = Base64.decode(data, Base64.DEFAULT);
            if (dataBytes != null) {
                b.data = new byte[dataBytes.length];
                System.arraycopy(dataBytes, 0, b.data, 0, b.data.length);
            }

            do {
                // The write is skipped, and the result falls through to "send fail.", when the
                // connection is not live, not connected, or has its output shut down.
                if (connection.next == null || !connection.socket.isConnected()) {
                    break;
                }
                if (connection.socket.isOutputShutdown()) {
                    break;
                }

                // 送信は同期で完了させる
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The write runs on a single-thread executor, and future.get() blocks until the
                // WriteTask returns its Boolean; an exception from the task counts as failure.
                Future<Boolean> future = executor.submit(
                        new Connection.WriteTask(connection.socket, b)
                );

                try {
                    isSuccess = future.get();
                } catch (Exception e) {
                    isSuccess = false;
                } finally {
                    // A new executor is created for each write, and shutdown() in finally lets its
                    // thread end once the task is done.
                    executor.shutdown();
                }
            } while (false);

            // On success the reply is JSONObject.NULL, which a URL call posts as null.
            if (isSuccess) {
                if (callback != null) {
                    callback.onResult(commandId, JSONObject.NULL, true, cookie);
                }
                return;
            }

            if (callback == null) {
                return;
            } else {
                errReason = "send fail.";
                break;
            }
        } while (false);

        // Both failure kinds use code "LOC: io", with the reason "unknown socketId." or "send
        // fail.".
        callback.onResult(commandId, buildError("LOC: io", errReason), isSuccess, cookie);
    }

    /**
     * Answers whatever the socket's reader has collected since the last read, base64 encoded, as
     * {data}.
     */
    public void system_net_socket_read(int commandId, Object arg, Object cookie, Callback callback)
    {
        String socketId = null;
        if (arg != null && arg instanceof JSONObject) {
            socketId = ((JSONObject) arg).optString("socketId", null);
        }

        if (socketId == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json."), false, cookie);
            }
            return;
        }

        Connection conn = sockets.get(socketId);

        RawData r = null;
        // These defaults describe end-of-stream; only the unknown-id case replaces them with "LOC:
        // io".
        String errCode = "LOC: eof";
        String errReason = "recv fail.";
        do {
            if (conn == null) {
                if (callback == null) {
                    return;
                } else {
                    errCode = "LOC: io";
                    errReason = "unknown socketId.";
                    break;
                }
            }

            if (conn.next != null) {
                // Swapping in a fresh buffer under conn.lock takes the collected bytes for this
                // call and leaves an empty buffer in their place.
                synchronized (conn.lock) {
                    r = conn.outgoing;
                    conn.outgoing = new DefaultRawData();
                }

                // A socket stays "connected" once it was; the reader closes it when the peer does.
                if ((r == null || r.data.length <= 0) && conn.socket.isClosed()) {
                    // An empty buffer on a closed socket means end of stream and answers "LOC:
                    // eof". An empty buffer on an open socket still succeeds with data "", and the
                    // page may read again later.
                    r = null;
                }
            }

            if (r != null) {
                if (callback != null) {
                    String data = "";
                    byte[] bytes = r.data;
                    if (bytes.length > 0 && bytes.length > 0) {
                        // Example: the collected bytes of "abc" are answered as "YWJj". NO_WRAP
                        // keeps the text free of line breaks.
                        data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    }

                    JSONObject result = new JSONObject();
                    try {
                        result.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(commandId, result, true, cookie);
                }
                return;
            } else if (callback == null) {
                return;
            } else {
                break;
            }
        } while (false);

        callback.onResult(commandId, buildError(errCode, errReason), false, cookie);
    }

    /**
     * Schedules a local notification at "time" (0 when missing), with an optional title and text.
     * A nonzero sound turns on Notification.DEFAULT_ALL. The reply is a new notification id for
     * system_notification_cancel. The argument must be a JSONObject.
     */
    public void system_notification_register(int commandId, Object arg, Object cookie, Callback callback) {
        JSONObject a = (JSONObject) arg;

        String title = a.optString("title", null);
        String text = a.optString("text", null);
        long time = a.optLong("time", 0);
        int sound = a.optInt("sound", 0);

        Context context = AppConfig.context;
        // The channel named below is ensured first, with the sound choice passed along. On Android
        // 8 and later, a notification appears only on a channel that exists.
        HDKDeviceManager.FcmPushMessageReceiver.ensureNotificationChannel(sound != 0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "hubea_notification_channel");
        // 通知アイコン
        b.setSmallIcon(2131230871);
        if (!TextUtils.isEmpty(title)) {
            b.setContentTitle(title);
            b.setTicker(title);
        }

        if (!TextUtils.isEmpty(text)) {
            b.setContentText(text);
        }

        // setDefaults also sets FLAG_SHOW_LIGHTS when DEFAULT_LIGHTS is among the defaults
        b.setDefaults(sound != 0 ? Notification.DEFAULT_ALL : 0);

        // The same time is shown as the notification's timestamp and passed to
        // scheduleNotification.
        b.setWhen(time);

        UIApplication app = UIApplication.getInstance();
        Notification finished = b.build();
        PendingIntent pendingIntent = app.scheduleNotification(finished, time);
        String notificationId = UUID.randomUUID().toString();
        // The returned PendingIntent is kept so the alarm can be cancelled later, and each
        // registration gets its own random id.
        notificationIntents.put(notificationId, pendingIntent);

        if (callback != null) {
            callback.onResult(commandId, notificationId, true, cookie);
        }
    }

    /**
     * Cancels the alarm for "id" through AlarmManager and forgets the id. The reply is true
     * whether or not the id was known.
     */
    public void system_notification_cancel(int commandId, Object arg, Object cookie, Callback callback) {
        JSONObject a = (JSONObject) arg;

        String notificationId = a.optString("id", null);
        if (notificationId != null) {
            PendingIntent intent = notificationIntents.get(notificationId);
            if (intent != null) {
                notificationIntents.remove(notificationId);
                UIApplication.getInstance();
                ((AlarmManager) AppConfig.context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
            }
        }

        if (callback != null) {
            callback.onResult(commandId, true, true, cookie);
        }
    }

    /**
     * Opens the system document picker for audio files. On success nothing is answered here: the
     * command id is stored in the fragment's callbackId, and the pick returns as the fragment's
     * activity result for request code 1. Only a missing fragment or a missing picker is answered
     * through the callback.
     */
    public void system_picker_pickAudio(int commandId, Object arg, Object cookie, Callback callback)
    {
        BrowserFragment w = webViewRef;
        if (w == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "no such webview"), false, cookie);
            }
            return;
        }

        if (arg != null) {
            ((JSONObject) arg).optString("title", null);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        try {
            w.callbackId = commandId;
            w.startActivityForResult(intent, 1 /* pickAudio */);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "no such ringtone picker"), false, cookie);
            }
        }
    }

    /**
     * Opens the description screen for {scenarioId, settingId}; both keys are required.
     * needAppUpdate is optional and is an int, where any nonzero value means true. The success
     * reply is the string {"result":0}, not an object.
     */
    public void showScenarioDetail(final int commandId, Object arg, final Object cookie, Callback callback) {
        int scenarioId;
        int settingId;
        boolean needAppUpdate;
        try {
            JSONObject a = (JSONObject) arg;
            scenarioId = a.getInt("scenarioId");
            settingId = a.getInt("settingId");
            if (a.has("needAppUpdate")) {
                needAppUpdate = a.getInt("needAppUpdate") != 0;
            } else {
                needAppUpdate = false;
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        // アプリの更新指定がある場合はアプリの更新を行う
        if (needAppUpdate) {
            if (callback != null) {
                JSONObject retv = new JSONObject();
                try {
                    retv.put("result", 0);
                } catch (JSONException ignore) {
                }

                // 結果はJSON文字列にエンコードして返す
                callback.onResult(commandId, retv.toString(), true, cookie);
            }

            // With needAppUpdate set, openBodyPage runs whether or not a callback was given, and
            // the scenario screen is not shown.
            HUIBrowserActivity.openBodyPage();
            return;
        }

        ScenarioManager2 sm = ScenarioManager2.getInstance();

        // シナリオ設定情報が存在しない場合は非同期タスクで処理する
        if (!sm.hasSetting(settingId)) {
            // When the setting is not cached, ShowDescriptionTask runs with (scenarioId,
            // settingId, commandId) and sends the reply itself; this method answers nothing in
            // that case.
            new ShowDescriptionTask(callback, cookie).execute(scenarioId, settingId, commandId);
            return;
        }

        if (callback != null) {
            JSONObject retv = new JSONObject();
            try {
                retv.put("result", 0);
            } catch (JSONException ignore) {
            }
            // 結果はJSON文字列にエンコードして返す
            callback.onResult(commandId, retv.toString(), true, cookie);
        }

        // シナリオ設定画面を表示
        NotificationCenter nc = NotificationCenter.defaultCenter;
        Bundle b = new Bundle();
        b.putInt("scenarioId", scenarioId);
        b.putInt("settingId", settingId);
        // The screen is requested by posting a notification that carries both ids in a Bundle, not
        // by starting an activity here.
        nc.postNotification(b, "jp.co.belsabex.hubea.event.show.service_description");
    }

    /**
     * Navigates back in the hosting activity, passing the optional "result" string. It is accepted
     * only when the activity is an HUIActivity, or an HUIBrowserActivity whose fragment user info
     * has withActivityAppView set to true (as app_startWebView does with asActivity). Otherwise it
     * answers "this activity not started.". A non-null argument and a fragment are required.
     */
    public void system_activity_back(int commandId, Object arg, Object cookie, Callback callback) {
        if (arg == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        JSONObject a = (JSONObject) arg;

        BrowserFragment w = webViewRef;

        boolean isHubeaActivity = false;
        if (w.getActivity() instanceof HUIActivity) {
            isHubeaActivity = true;
        } else if (w.getActivity() instanceof HUIBrowserActivity) {
            // In the HUIBrowserActivity case, the fragment itself is cast to
            // ToolbarBrowserActivity to read its user info.
            ToolbarBrowserActivity a0 = (ToolbarBrowserActivity) w;
            Bundle b = a0.getUserInfo();
            if (b != null) {
                isHubeaActivity = b.getBoolean("withActivityAppView", false);
            }
        }

        if (isHubeaActivity) {
            if (callback != null) {
                callback.onResult(commandId, true, true, cookie);
            }
            BaseActivity act = (BaseActivity) w.getActivity();
            act.goBack(a.optString("result", null));
            // When AppConfig.sibgEnabled is set, the same result string is also posted as
            // XCTestResult under "XCTestHubeaJSTestsResult", with the fragment as sender.
            if (AppConfig.sibgEnabled) {
                Bundle data = new Bundle();
                String result = a.optString("result", null);
                data.putString("XCTestResult", result);
                NotificationCenter nc = NotificationCenter.defaultCenter;
                nc.postNotificationWith(w, "XCTestHubeaJSTestsResult", data);
            }
        } else if (callback != null) {
            callback.onResult(commandId, buildError("unsupported", "this activity not started."), false, cookie);
        }
    }

    /**
     * Uses the same activity check as system_activity_back, but finishes the activity with the
     * optional "result" string.
     */
    public void system_activity_finish(int commandId, Object arg, Object cookie, final Callback callback) {
        if (arg == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        JSONObject a = (JSONObject) arg;

        BrowserFragment w = webViewRef;

        boolean isHubeaActivity = false;
        if (w.getActivity() instanceof HUIActivity) {
            isHubeaActivity = true;
        } else if (w.getActivity() instanceof HUIBrowserActivity) {
            ToolbarBrowserActivity a0 = (ToolbarBrowserActivity) w;
            Bundle b = a0.getUserInfo();
            if (b != null) {
                isHubeaActivity = b.getBoolean("withActivityAppView", false);
            }
        }

        if (isHubeaActivity) {
            if (callback != null) {
                callback.onResult(commandId, true, true, cookie);
            }
            BaseActivity act = (BaseActivity) w.getActivity();
            act.finishWithResult(a.optString("result", null));
            if (AppConfig.sibgEnabled) {
                Bundle data = new Bundle();
                String result = a.optString("result", null);
                data.putString("XCTestResult", result);
                NotificationCenter nc = NotificationCenter.defaultCenter;
                nc.postNotificationWith(w, "XCTestHubeaJSTestsResult", data);
            }
        } else if (callback != null) {
            callback.onResult(commandId, buildError("unsupported", "this activity not started."), false, cookie);
        }
    }

    /**
     * Answers the hosting activity's getPage() under the same activity check, and a null page is
     * sent as JSONObject.NULL. Requires webViewRef.
     */
    public void system_activity_getParams(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            BrowserFragment w = webViewRef;

            boolean isHubeaActivity = false;
            if (w.getActivity() instanceof HUIActivity) {
                isHubeaActivity = true;
            } else if (w.getActivity() instanceof HUIBrowserActivity) {
                ToolbarBrowserActivity a0 = (ToolbarBrowserActivity) w;
                Bundle b = a0.getUserInfo();
                if (b != null) {
                    isHubeaActivity = b.getBoolean("withActivityAppView", false);
                }
            }

            if (isHubeaActivity) {
                BaseActivity act = (BaseActivity) w.getActivity();
                Object result = act.getPage();
                callback.onResult(commandId, result != null ? result : JSONObject.NULL, true, cookie);
            } else {
                callback.onResult(commandId, buildError("unsupported", "this activity not started."), false, cookie);
            }
        }
    }

    /**
     * Unlike the other activity commands, any BaseActivity host qualifies here. The static
     * BaseActivity.result is read under BaseActivity.resultLock and copied into a new String; no
     * result gives JSONObject.NULL.
     */
    public void system_activity_getResult(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            BrowserFragment w = webViewRef;

            if (w.getActivity() instanceof BaseActivity) {
                Object r;
                synchronized (BaseActivity.resultLock) {
                    String result = BaseActivity.result;
                    if (result != null) {
                        r = new String(result);
                    } else {
                        r = null;
                    }
                }
                callback.onResult(commandId, r != null ? r : JSONObject.NULL, true, cookie);
            } else {
                callback.onResult(commandId, buildError("unsupported", "Unsupport command on this activity."), false, cookie);
            }
        }
    }

    /**
     * Loads the required "url", with the optional "param", into the hosting activity under the
     * same activity check. In the sibgEnabled case, a fixed "Success" is posted as XCTestResult.
     */
    public void system_activity_load(int commandId, Object arg, Object cookie, Callback callback) {
        if (arg == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        JSONObject a = (JSONObject) arg;

        String url = a.optString("url", null);
        String param = a.optString("param", null);

        if (url == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        BrowserFragment w = webViewRef;

        boolean isHubeaActivity = false;
        if (w.getActivity() instanceof HUIActivity) {
            isHubeaActivity = true;
        } else if (w.getActivity() instanceof HUIBrowserActivity) {
            ToolbarBrowserActivity a0 = (ToolbarBrowserActivity) w;
            Bundle b = a0.getUserInfo();
            if (b != null) {
                isHubeaActivity = b.getBoolean("withActivityAppView", false);
            }
        }

        if (isHubeaActivity) {
            if (callback != null) {
                callback.onResult(commandId, true, true, cookie);
            }
            BaseActivity act = (BaseActivity) w.getActivity();
            act.load(url, param);
            if (AppConfig.sibgEnabled) {
                Bundle data = new Bundle();
                data.putString("XCTestResult", "Success");
                NotificationCenter nc = NotificationCenter.defaultCenter;
                nc.postNotificationWith(w, "XCTestHubeaJSTestsResult", data);
            }
        } else if (callback != null) {
            callback.onResult(commandId, buildError("unsupported", "this activity not started."), false, cookie);
        }
    }

    /**
     * Shows a confirm dialog with an optional title and message and at least one of the positive
     * and negative button labels. AlertDialogCallback sends the reply once the dialog is answered.
     * The missing-fragment branch calls the callback without a null check, so this command needs a
     * callback.
     */
    public void system_activity_showAlertDialog(int commandId, Object arg, Object cookie, Callback callback) {
        BrowserFragment w = webViewRef;
        if (w == null) {
            callback.onResult(commandId, buildError("unsupported", "No webview"), false, cookie);
            return;
        }

        JSONObject a = (JSONObject) arg;

        // A null argument or an empty object is rejected here; a non-JSONObject argument already
        // fails at the cast above.
        if (arg == null || !(arg instanceof JSONObject) || a.length() == 0) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }

            return;
        }

        String positive = a.optString("positive", null);
        String negative = a.optString("negative", null);

        if (positive == null && negative == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unsupported", "At least one button is required."), false, cookie);
            }

            return;
        }

        String title = a.optString("title", null);
        String message = a.optString("message", null);

        BaseActivity.showConfirmDialog(
                new AlertDialogCallback(callback, commandId, cookie),
                title,
                message,
                positive,
                negative);
    }

    /**
     * Starts a new activity for url with an optional param in a scenario context. When both
     * scenario ids are nonzero they must match. Argument 5 with fragment 7 is rejected, argument 0
     * with fragment 7 starts with 7, and argument 5 with fragment 0 starts with 5.
     */
    public void system_activity_start(int commandId, Object arg, Object cookie, Callback callback) {
        BrowserFragment w = webViewRef;
        if (w == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "no such webview"), false, cookie);
            }
            return;
        }

        JSONObject a = (JSONObject) arg;
        if (a == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        int scenarioId = a.optInt("scenarioId", 0);
        int webViewScenarioId = w.getScenarioId();
        if (scenarioId != 0 && webViewScenarioId != 0 && webViewScenarioId != scenarioId) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unsupported", "Scenario ID fail."), false, cookie);
            }

            return;
        }

        String url = a.optString("url", null);
        String param = a.optString("param", null);

        if (url == null) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
            return;
        }

        if (w.getActivity() instanceof BaseActivity) {
            if (callback != null) {
                callback.onResult(commandId, true, true, cookie);
            }
            BaseActivity act = (BaseActivity) w.getActivity();
            if (scenarioId == 0) {
                scenarioId = webViewScenarioId;
            }

            // The URL is resolved first, and its page type picks the target: "settings" starts
            // HUISettingsActivity, and any other or null type starts HUIActivity. Both get the
            // same url, param and scenarioId extras.
            String resolvedUrl = BaseActivity.resolveUrl(url);
            String pageType = BaseActivity.pageTypeOf(resolvedUrl);
            Intent intent;
            if (pageType != null && pageType.equals("settings")) {
                intent = new Intent(AppConfig.context, HUISettingsActivity.class);
                intent.putExtra("url", resolvedUrl);
                intent.putExtra("param", param);
                intent.putExtra("scenarioId", scenarioId);
            } else {
                intent = new Intent(AppConfig.context, HUIActivity.class);
                intent.putExtra("url", resolvedUrl);
                intent.putExtra("param", param);
                intent.putExtra("scenarioId", scenarioId);
            }
            // The activity is started from the hosting activity, not the application context, so
            // no FLAG_ACTIVITY_NEW_TASK is needed here. The success reply has already been sent.
            act.startActivity(intent);
        } else if (callback != null) {
            callback.onResult(commandId, buildError("unsupported", "Unsupport command on this activity."), false, cookie);
        }
    }

    /**
     * The argument must be a String; in the sibgEnabled case it is forwarded as XCTestResult. The
     * null reply means a URL call posts nothing back.
     */
    public void log(int commandId, Object arg, Object cookie, Callback callback) {
        if (AppConfig.sibgEnabled) {
            Bundle data = new Bundle();
            String result = (String) arg;
            data.putString("XCTestResult", result);
            NotificationCenter nc = NotificationCenter.defaultCenter;
            nc.postNotificationWith(webViewRef, "XCTestHubeaJSTestsResult", data);
        }

        if (callback != null) {
            callback.onResult(commandId, null, true, cookie);
        }
    }

    /**
     * Answers whether any activity can handle an intent: URI. The parsed intent is given the
     * BROWSABLE category and has its component and selector cleared, so only declared intent
     * filters decide the match. A malformed URI answers false, still with success true.
     */
    public void canOpenUrl(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            try {
                PackageManager m = AppConfig.context.getPackageManager();
                Intent i = Intent.parseUri((String) arg, Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                // setFlags replaces any flags parsed from the URI with just NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                List<ResolveInfo> ri = m.queryIntentActivities(i, 0);
                boolean isSuccess = ri.size() > 0;
                callback.onResult(commandId, isSuccess ? Boolean.TRUE : Boolean.FALSE, true, cookie);
            } catch (URISyntaxException ignore) {
                callback.onResult(commandId, Boolean.FALSE, true, cookie);
            }
        }
    }

    /**
     * Launches the intent: URI prepared the same way canOpenUrl checks it. FLAG_ACTIVITY_NEW_TASK
     * is required because the start goes through the application context. A parse error, or no
     * matching activity, answers false with success true.
     */
    public void openUrl(int commandId, Object arg, Object cookie, Callback callback) {
        boolean isSuccess = false;
        try {
            Intent i = Intent.parseUri((String) arg, Intent.URI_INTENT_SCHEME);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            AppConfig.context.startActivity(i);
            isSuccess = true;
        } catch (URISyntaxException | ActivityNotFoundException ignore) {
        }

        if (callback != null) {
            callback.onResult(commandId, isSuccess ? Boolean.TRUE : Boolean.FALSE, true, cookie);
        }
    }

    /**
     * Opens url in a browser screen. Exactly one of the argument's scenarioId and the shown
     * scenario id must be positive. 0 with 7 opens with 7, 5 with 0 opens with 5, and 5 with 7 or
     * 0 with 0 answers false. A JSON-null scenarioId counts as 0.
     */
    public void app_startWebView(int commandId, Object arg, Object cookie, Callback callback) {
        try {
            JSONObject a = (JSONObject) arg;
            int scenarioId = 0;
            if (a.has("scenarioId") && !a.isNull("scenarioId")) {
                scenarioId = a.getInt("scenarioId");
            }

            BrowserFragment w = webViewRef;

            int shownScenarioId = w.getScenarioId();

            // シナリオIDは表示中のシナリオか引数のどちらか一方だけで指定されている必要がある
            if (shownScenarioId > 0 && scenarioId > 0 || shownScenarioId == 0 && scenarioId == 0) {
                if (callback != null) {
                    callback.onResult(commandId, Boolean.FALSE, false, cookie);
                }
                return;
            }

            // "url" is required; an empty url shows nothing but still answers true.
            String url = a.getString("url");
            if (url.length() > 0) {
                if (scenarioId == 0) {
                    scenarioId = shownScenarioId;
                }

                Bundle b = new Bundle();
                b.putInt("scenarioId", scenarioId);
                // asActivity is stored as withActivityAppView, the flag the system_activity_*
                // commands read to accept an HUIBrowserActivity host.
                b.putBoolean("withActivityAppView", a.optBoolean("asActivity", false));
                HUIBrowserActivity.showBrowser(url, b);
            }
            if (callback != null) {
                callback.onResult(commandId, true, true, cookie);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(commandId, Boolean.FALSE, false, cookie);
            }
        }
    }

    public void app_showServiceMap(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback != null) {
            callback.onResult(commandId, true, true, cookie);
        }

        // The argument is passed on unchanged as the notification payload; the true reply goes out
        // before the post.
        NotificationCenter.defaultCenter.postNotification(arg, "jp.co.belsabex.hubea.event.show.services");
    }

    /**
     * Shows the page at the argument's "url" in a browser. A missing key answers false, and an
     * empty url answers true and shows nothing. The reply is sent before the browser is opened.
     */
    public void app_showInformationList(int commandId, Object arg, Object cookie, Callback callback) {
        try {
            String country = ((JSONObject) arg).getString("url");

            if (callback != null) {
                callback.onResult(commandId, true, true, cookie);
            }

            if (country.length() > 0) {
                HUIBrowserActivity.showBrowser(country, null);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(commandId, false, false, cookie);
            }
        }
    }

    /**
     * Lists the sounds of setting "settingId" as [{index, uri, mimeType?}]. It answers
     * JSONObject.NULL when the id is missing, 0 or less, or unknown, or when the setting has no
     * sounds. Example: one sound with index 2, uri u and no MIME type gives
     * [{"index":2,"uri":"u"}].
     */
    public void model_getSettingSounds(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback == null) {
            return;
        }

        BrowserFragment w = webViewRef;
        w.getScenarioId();

        int settingId = 0;
        try {
            JSONObject a = (JSONObject) arg;
            settingId = a.getInt("settingId");
        } catch (JSONException ignore) {
        }

        JSONArray sounds = new JSONArray();
        if (settingId > 0) {
            JSONArray f = new JSONArray();
            ScenarioManager2 sm = ScenarioManager2.getInstance();
            // Sound fields are copied into f while holding the ScenarioManager2 monitor; they are
            // renamed to the reply's key names only after the lock is released.
            synchronized (sm) {
                ScenarioManager2.ScenarioSetting setting = (ScenarioManager2.ScenarioSetting) sm.settings.get(settingId);
                if (setting != null) {
                    List<ScenarioManager2.Sound> soundList = setting.sounds;
                    if (soundList != null) {
                        for (ScenarioManager2.Sound s : soundList) {
                            JSONObject item = new JSONObject();
                            try {
                                item.put("soundIndex", s.index);
                                item.put("soundUri", s.uri);
                                String mimeType = s.mimeType;
                                if (mimeType != null) {
                                    item.put("mimeType", mimeType);
                                }
                                f.put(item);
                            } catch (JSONException ignore) {
                            }
                        }
                    }
                }
            }

            // JSバリッドのキー名を生成します。
            if (f.length() > 0) {
                for (int i = 0; i < f.length(); i++) {
                    JSONObject item = null;
                    try {
                        item = f.getJSONObject(i);
                        JSONObject sound = new JSONObject();

                        sound.put("index", item.getInt("soundIndex"));
                        sound.put("uri", item.getString("soundUri"));

                        if (item.has("mimeType")) {
                            sound.put("mimeType", item.getString("mimeType"));
                        }
                        sounds.put(sound);
                    } catch (JSONException e) {
                        // ここには来ないはず
                    }
                }
            }
        }

        if (sounds.length() > 0) {
            callback.onResult(commandId, sounds, true, cookie);
        } else {
            callback.onResult(commandId, JSONObject.NULL, true, cookie);
        }
    }

    /**
     * Handles the argument's serviceUuid as a touched device when BeaconManager has no state
     * timestamp for its short form, or that timestamp compares as -1 against now. In that case it
     * records the UUID as touchedDeviceId and passes productId with it to
     * ScenarioManager.onUpdate. The reply is null with success either way.
     */
    public void fireJm1(int commandId, Object arg, Object cookie, Callback callback) {
        JSONObject a = (JSONObject) arg;
        String currentDir = null;
        currentDir = a.optString("serviceUuid", null);
        String jm1DirStr = null;
        jm1DirStr = BeaconDevice.toShortUuid(currentDir);
        String productId = a.optString("productId");

        if (jm1DirStr != null) {
            BeaconManager bs = BeaconManager.getInstance();
            Timestamp timestamp = bs.getState(jm1DirStr);
            if (timestamp == null || (timestamp.compare(new Timestamp()) == -1)) {
                BeaconManager mg = BeaconManager.getInstance();
                mg.touchedDeviceId = new String(currentDir);

                productId = a.optString("productId", null);
                ScenarioManager.getInstance().onUpdate(productId, currentDir);
            }
        }

        if (callback != null) {
            callback.onResult(commandId, null, true, cookie);
        }
    }

    public void getCurrentPosition(int commandId, Object arg, Object cookie, Callback callback) {
        // The argument must be a JSONObject.
        JSONObject a = (JSONObject) arg;
        a.optString("timeout");

        JSONObject map = new JSONObject();
        HDKDeviceManager hdkDeviceManager = HDKDeviceManager.getInstance();
        // Answers the current fix as {coords:{latitude, longitude, altitude}, timestamp}, with the
        // timestamp in seconds. Without a fix the reply is an empty object, still with success.
        GeoPoint pt = hdkDeviceManager.getCurrentFix();
        if (pt != null) {
            LatLngPair latLng = pt.point;
            JSONObject obj = new JSONObject();
            try {
                obj.put("latitude", latLng.latitude);
                obj.put("longitude", latLng.longitude);
                obj.put("altitude", pt.altitude);
                map.put("coords", obj);
                Timestamp ts = pt.time;
                if (ts != null) {
                    map.put("timestamp", ts.toSeconds());
                }
            } catch (JSONException e) {
                e.toString();
            }
        }
        if (callback != null) {
            callback.onResult(commandId, map, true, cookie);
        }
    }

    public void setJm1TouchEnabled(int commandId, Object arg, Object cookie, Callback callback) {
        BeaconManager b = BeaconManager.getInstance();
        // SetEnabledTask on the BeaconManager handler does the work and sends the reply.
        b.callbackHandler.post(new SetEnabledTask(commandId, arg, cookie, callback));
    }

    /**
     * Answers stored logs as {localLogs:[...]}. Both "from" and "to" keys must be present. Each
     * value, in the UTC pattern below, bounds its side of the query; "null", "undefined" or
     * unparsable text leaves that side unbounded.
     */
    public void getLocalLogs(int commandId, Object arg, Object cookie, Callback callback) {
        try {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // 'Z' marks UTC (JavaScript's toISOString), so the text is parsed in UTC
            s.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

            JSONObject a = (JSONObject) arg;
            String from = a.getString("from");
            String to = a.getString("to");

            // 文字列 "null" / "undefined" は指定なしとして扱う
            Date fromDate = null;
            if (from != null &&
                    from.compareToIgnoreCase("null") != 0 &&
                    from.compareToIgnoreCase("undefined") != 0) {
                try {
                    fromDate = s.parse(from);
                } catch (ParseException ignore) {
                }
            }

            Date toDate = null;
            if (to != null &&
                    to.compareToIgnoreCase("null") != 0 &&
                    to.compareToIgnoreCase("undefined") != 0) {
                try {
                    toDate = s.parse(to);
                } catch (ParseException ignore) {
                }
            }

            LocalDataManager m = LocalDataManager.getInstance(AppConfig.context);
            // A null array from LocalDataManager is reported as a failure with a plain string, not
            // a {code, message} object. Entries whose toJson() is null are skipped.
            LocalDataManager.LocalLogEntry[] logs = m.getLogs(fromDate, toDate);
            if (logs != null) {
                JSONArray logArray = new JSONArray();
                for (LocalDataManager.LocalLogEntry log : logs) {
                    if (log.toJson() != null) {
                        logArray.put(log.toJson());
                    }
                }

                JSONObject retval = new JSONObject().put("localLogs", logArray);
                if (callback != null) {
                    callback.onResult(commandId, retval, true, cookie);
                }
            } else if (callback != null) {
                callback.onResult(commandId, "fail to getLocalLogs.", false, cookie);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
        }
    }

    /**
     * Deletes stored logs by id, and the argument must be a JSONArray of integers. An empty array
     * deletes nothing and still answers true. A non-integer element stops the method before any
     * deletion, with "invalid json?".
     */
    public void removeLocalLogs(int commandId, Object arg, Object cookie, Callback callback) {
        try {
            JSONArray a = (JSONArray) arg;

            int count = a.length();
            if (count > 0) {
                int[] ids = new int[count];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = a.getInt(i);
                }

                LocalDataManager m = LocalDataManager.getInstance(AppConfig.context);
                m.deleteLogs(ids);
            }

            if (callback != null) {
                callback.onResult(commandId, Boolean.TRUE, true, cookie);
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResult(commandId, buildError("unknown", "invalid json?"), false, cookie);
            }
        }
    }

    /**
     * Prepared MediaPlayer instances keyed by the random ids that demoOpenAudio returns; each
     * stays allocated until demoCloseAudio releases it.
     */
    public final HashMap<String, MediaPlayer> audioPlayers = new HashMap<String, MediaPlayer>();
    /**
     * Prepares a player for "uri" and answers its id; nothing happens without a callback.
     * prepare() runs synchronously on the calling thread.
     */
    public void demoOpenAudio(int commandId, Object arg, Object cookie, Callback callback) {
        if (callback == null) {
            return;
        }

        String uriString;
        try {
            JSONObject a = (JSONObject) arg;
            uriString = a.getString("uri");
            if (uriString == null || uriString.length() == 0) {
                callback.onResult(commandId, buildError("unknown", "invalid json"), false, cookie);
                return;
            }
        } catch (JSONException e) {
            callback.onResult(commandId, buildError("unknown", "invalid json"), false, cookie);
            return;
        }

        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(AppConfig.context, Uri.parse(uriString));
            mediaPlayer.prepare();

            String audioId = UUID.randomUUID().toString();
            audioPlayers.put(audioId, mediaPlayer);
            callback.onResult(commandId, audioId, true, cookie);
        } catch (IOException ignore) {
            // A failed setDataSource or prepare releases the player before the error reply, so its
            // resources are freed.
            mediaPlayer.release();
            callback.onResult(commandId, buildError("unknown", "invalid uri"), false, cookie);
        }
    }

    /**
     * Starts the player for "id" if it exists and is not already playing. No path sends a reply,
     * and errors are swallowed.
     */
    public void demoPlayAudio(int commandId, Object arg, Object cookie, Callback callback) {
        String audioId;
        try {
            audioId = ((JSONObject) arg).getString("id");
            if (audioId == null || audioId.length() == 0) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = audioPlayers.get(audioId);
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Throwable ignore) {
            return;
        }
    }

    /**
     * Removes the player from the map first, stops it if it is playing, and releases it. No reply
     * is sent, and an unknown id does nothing.
     */
    public void demoCloseAudio(int commandId, Object arg, Object cookie, Callback callback) {
        String audioId;
        try {
            audioId = ((JSONObject) arg).getString("id");
            if (audioId == null || audioId.length() == 0) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        try {
            MediaPlayer mediaPlayer = audioPlayers.get(audioId);
            if (mediaPlayer == null) {
                return;
            }
            audioPlayers.remove(audioId);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (Throwable ignore) {
            return;
        }
    }

    /**
     * Unless commandId is -1, a ScanRefresher is queued on the BeaconManager handler. Then every
     * live socket has its output shut down and is closed, and the map is cleared, so socket ids
     * from the page stop working.
     */
    public void pagehide(int commandId, Object arg, Object cookie, Callback onResult) {
        if (commandId != -1) {
            BeaconManager b = BeaconManager.getInstance();
            b.callbackHandler.post(new ScanRefresher());
        }

        if (sockets.size() > 0) {
            // Each connection is handled in its own try block, so one failure does not stop the
            // rest from closing.
            for (Connection connection: sockets.values()) {
                try {
                    if (connection.next == null) {
                        continue;
                    }

                    if (connection.socket.isConnected()) {
                        try {
                            connection.socket.shutdownOutput();
                        } catch (IOException ignore) {
                        }
                    }
                    try {
                        connection.socket.close();
                    } catch (IOException ignore) {
                    }
                } catch (Exception ignore) {
                }
            }
            sockets.clear();
        }

        if (onResult != null) {
            onResult.onResult(commandId, null, true, cookie);
        }
    }

    /**
     * Common reply for commands without an implementation: success false, code "unimplemented" and
     * message "not implement".
     */
    public void jsCmdUnImplement(int commandId, Object arg, Object cookie,Callback callback) {
        if (callback != null) {
            JSONObject j = null;
            try {
                j = new JSONObject();
                j.put("code", "unimplemented");
                j.put("message", "not implement");
            } catch (JSONException ex) {
            }

            callback.onResult(commandId, j, false, cookie);
        }
    }

    /**
     * Answered as unimplemented like the device and social commands.
     */
    public void system_setIframeMode(int commandId, Object arg, Object cookie, Callback callback) {
        jsCmdUnImplement(commandId,arg,cookie,callback);
    }
}
