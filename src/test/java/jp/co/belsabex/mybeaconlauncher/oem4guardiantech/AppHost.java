package jp.co.belsabex.mybeaconlauncher.oem4guardiantech;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.beacon2.BeaconDispatcherTest;
import jm1.Jm1Device;
import jm1.Jm1Host;
import server.WebApiServer;

/**
 * The host of the app on this machine (not a test): boots MyApplication and MainActivity under
 * Robolectric as Android would, and plays what the machine lacks, from the lines of a script
 * (-Dscript=FILE): "tap ID" clicks the view with that id name (the user), a line holding a
 * hubea-native-if: URL goes through the page's WebViewClient as the page's navigation would (the
 * web page; the hubea.event.post(...) scripts that come back are printed, and "$name" in the line is that field of
 * the latest reply), "wait MS" runs the
 * loopers that long (time), "restart" closes the app and opens it again, "home" sends it to the background,
 * "notification" taps the newest notification, "beacon UUID MAJOR MINOR RSSI" has an iBeacon advertise nearby,
 * "push {json}" delivers a push message with that data, "content" prints the offline content the app holds
 * ("jm1 ..." below). The services the app starts run and are listed as running. After each line it prints
 * what the screen shows. It first starts the
 * web API replacement (stubs/server) unless -Dhttp.proxyPort names one already running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class AppHost {
    static WebApiServer server;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The stand-in JM1 devices of "jm1" lines, by id (hex, upper case). */
    public final java.util.Map<String, Jm1Device> jm1 = new java.util.HashMap<>();
    /** The notifications posted so far, oldest first, and how many of them the screen has shown. */
    final List<Notification> notifications = new ArrayList<>();
    int notificationsShown;
    /** The hubea.event.post(...) scripts the page got, oldest first. */
    final List<String> replies = new ArrayList<>();
    /** The services the app started, by class name: created once, as Android does. */
    final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.LinkedHashMap<>();
    boolean away;

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("http.proxyPort") == null) {
            server = new WebApiServer(0, new File("stubs/server/data.json"));
            server.start();
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        if (System.getProperty("http.proxyHost") == null) System.setProperty("http.proxyHost", "127.0.0.1");
        if (System.getProperty("hubea.baseUrl") == null) System.setProperty("hubea.baseUrl", "http://platform.idservice.example/bcnapp");
    }

    @AfterClass
    public static void stopServer() {
        if (server == null) return;
        server.stop();
        server = null;
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("hubea.baseUrl");
    }

    /**
     * A new install, in a process whose singletons outlive a test under Robolectric: the hourly token refresh that an
     * earlier start-up ends with is not due (it would register on its own, racing this install's registration), the
     * authentications already queued have run, no account is kept, and the web API client reads its settings anew.
     */
    public static void freshInstall() throws Exception {
        app.bridge.HubeaAppManager.lastFetchTime = new app.geo.Timestamp().toAppleReferenceSeconds();
        app.bridge.HubeaAppManager.executor.submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        app.bridge.HubeaAppManager.clearStoredData();
        app.bridge.BeaconWebApi.instance = null;
        endEarlierScans();
    }

    /**
     * Ends the JM1 scans of earlier applications in this process, which a late foreground notification may start again
     * after their test: their polls of the connected devices would otherwise go on, each switching the session registry
     * to its own application.
     */
    public static void endEarlierScans() {
        Application now = RuntimeEnvironment.getApplication();
        for (java.util.Map.Entry<Context, java.lang.ref.WeakReference<app.ble.BleScanner2>> scan
                : new ArrayList<>(app.core.AppContainer.getInstance().sessions.cache.entrySet())) {
            app.ble.BleScanner2 scanner = scan.getValue().get();
            if (scanner != null && scan.getKey().getApplicationContext() != now) scanner.sessionManager.stop(0);
        }
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        Assume.assumeNotNull(script);
        List<String> lines = Files.readAllLines(Paths.get(script));
        // A run with JM1 devices or beacons has Bluetooth on from the start.
        if (lines.stream().anyMatch(l -> l.startsWith("jm1 ") || l.startsWith("beacon "))) Jm1Host.enableBluetooth();
        launch();
        System.out.println(screen());
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line.trim());
            System.out.println(screen());
        }
    }

    /** Starts the launcher activity as a tap on the app icon does (the user allows the permissions). */
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Every device has an ANDROID_ID (the app derives its storage key from it); Robolectric's has none.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        }
        // The device plays any sound (Robolectric's MediaPlayer throws on a source it was not told about).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        settle();
    }

    public void step(String line) throws Exception {
        if (line.startsWith("tap ")) {
            tap(line.substring(4).trim());
        } else if (line.startsWith("wait ")) {
            waitFor(Long.parseLong(line.substring(5).trim()));
        } else if (line.equals("restart")) {
            // The user closes the app and opens it again; its data stays.
            while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
            launch();
        } else if (line.startsWith("jm1 ")) {
            jm1(line.substring(4).trim().split("\\s+"));
        } else if (line.equals("home")) {
            // The user leaves the app; its activities stop and it runs on in the background.
            stack.get(stack.size() - 1).pause().stop();
            away = true;
        } else if (line.equals("notification")) {
            // The user taps the newest notification still shown.
            List<Notification> active = collectNotifications();
            for (int i = notifications.size() - 1; i >= 0; i--) {
                if (active.contains(notifications.get(i))) {
                    notifications.get(i).contentIntent.send();
                    break;
                }
            }
        } else if (line.startsWith("beacon ")) {
            String[] f = line.split("\\s+");
            advertise(java.util.UUID.fromString(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
        } else if (line.equals("content")) {
            // What the app holds of its offline content: the package versions and the files unpacked under LC/.
            java.nio.file.Path lc = Paths.get(app.bridge.LocalContentManager.getInstance().baseDir);
            System.out.println("  content: " + new String(Files.readAllBytes(lc.resolve("version.json")), java.nio.charset.StandardCharsets.UTF_8));
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(lc)) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("  content file: " + lc.relativize(f)));
            }
        } else if (line.startsWith("push ")) {
            push(new org.json.JSONObject(line.substring(5).trim()));
        } else if (line.contains("hubea-native-if:")) {
            String url = line.substring(line.indexOf("hubea-native-if:"));
            // "$name" is the value of that field in the latest reply that held one, as the page passes a reply's value on
            java.util.regex.Matcher field = java.util.regex.Pattern.compile("\\$(\\w+)").matcher(url);
            while (field.find()) url = url.replace(field.group(), lastReplyValue(field.group(1)));
            WebView webView = find(top().getWindow().getDecorView(), WebView.class);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        } else {
            System.out.println("? unknown line");
        }
        settle();
    }

    /**
     * "jm1 ID [TYPE...]" puts a stand-in JM1 device with this 16-byte id (hex) and catalogue types (default 91) on the
     * air, its factory key known to the validation replacement; "jm1 ID send TEXT" has it send TEXT as a data block,
     * "jm1 ID rssi DBM" sets the signal it is received with, "jm1 ID off" powers it off, "jm1 ID state" prints
     * what the device holds (connection, output bits, BM1 setup, local key 3, pairing, data blocks received);
     * "jm1 ID protocol NUMBER [TYPE...]" puts a device of that protocol number on the air.
     */
    public void jm1(String[] args) {
        String id = args[0].toUpperCase();
        Jm1Device device = jm1.get(id);
        String verb = args.length > 1 ? args[1] : "";
        if (device != null && verb.equals("send")) {
            String text = String.join(" ", java.util.Arrays.asList(args).subList(2, args.length));
            System.out.println("  jm1 sent: " + device.sendBlock(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } else if (device != null && verb.equals("rssi")) {
            device.rssi = Integer.parseInt(args[2]);
        } else if (device != null && verb.equals("off")) {
            device.powerOff();
        } else if (device != null && verb.equals("state")) {
            StringBuilder blocks = new StringBuilder();
            for (byte[] b : device.receivedBlocks) blocks.append(" \"").append(new String(b, java.nio.charset.StandardCharsets.UTF_8)).append('"');
            System.out.println("  jm1 " + id + ": connected " + device.isConnected() + ", outputs 0x" + Integer.toHexString(device.outputs())
                    + ", BM1 set up " + device.isBm1Configured() + ", local key 3 " + (device.localKey(3) != null) + ", paired " + device.isPaired()
                    + ", blocks received" + blocks);
        } else {
            boolean protocol = verb.equals("protocol");
            int first = protocol ? 3 : 1;
            Integer[] types = new Integer[Math.max(1, args.length - first)];
            types[0] = 91;
            for (int i = first; i < args.length; i++) types[i - first] = Integer.parseInt(args[i]);
            byte[] bytes = new byte[16];
            for (int i = 0; i < 16; i++) bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
            Jm1Host.enableBluetooth();
            jm1.put(id, Jm1Host.device(bytes, protocol ? Integer.valueOf(args[2]) : null, "JM1", types));
        }
    }

    /**
     * An iBeacon (measured power -59 at 1 m) advertising: scan results every 100 ms to the app's scans, as Robolectric
     * delivers them, for 2 s of scanning (the app's scans pause 2 s in every 6 s).
     */
    public void advertise(java.util.UUID uuid, int major, int minor, int rssi) throws Exception {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        int sent = 0;
        for (int t = 0; t < 8000 && sent < 20; t += 100) {
            android.bluetooth.le.ScanResult result = BeaconDispatcherTest.scanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                    BeaconDispatcherTest.iBeaconRecord(uuid, major, minor, -59), rssi);
            List<android.bluetooth.le.ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
            for (android.bluetooth.le.ScanCallback scan : scans) scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            if (!scans.isEmpty()) sent++;
            waitFor(100);
        }
        if (sent == 0) System.out.println("  (no scan running)");
    }

    /** A push message: its data as Firebase hands it to the app's messaging service. */
    public void push(org.json.JSONObject data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "hubea");
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        Robolectric.buildService(jp.co.belsabex.hubea.devkit.HDKDeviceManager.FcmPushMessageReceiver.class, intent).create().startCommand(0, 1);
        waitFor(500);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Clicks the view with this id name in the dialog shown, else in the top activity. */
    public void tap(String idName) {
        Context context = top();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        if (id == 0) id = context.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) view = top().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        view.performClick();
        settle();
    }

    /**
     * Closes every activity of this host, top first, as the user leaving the app does: what they
     * registered (e.g. a walkthrough's observers) then answers nothing of a later test.
     */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run for this long. */
    public void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Runs what is due on the main looper and starts the activities the app asked for. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /**
     * Runs a service the app started and lists it as running, as Android does (Robolectric does neither): created the
     * first time, then given the intent.
     */
    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                System.out.println("no such service: " + intent);
                return;
            }
            List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (String s : services.keySet()) {
                android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
                info.service = new android.content.ComponentName(intent.getComponent().getPackageName(), s);
                running.add(info);
            }
            Application app = RuntimeEnvironment.getApplication();
            shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
        services.get(name).withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    void open(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        if (away) {
            away = false;
            stack.get(stack.size() - 1).restart().resume();
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("no such activity: " + intent);
            return;
        }
        for (int i = 0; i < stack.size(); i++) {
            // The launcher is singleTask: it comes to the front (the activities above it end) and gets the intent.
            if (stack.get(i).get().getClass() == cls && cls == MainActivity.class) {
                boolean covered = stack.size() > i + 1;
                while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                // (stopped while covered: it starts again, gets the intent, then resumes)
                if (covered) stack.get(i).restart();
                stack.get(i).newIntent(intent);
                if (covered) stack.get(i).resume();
                return;
            }
        }
        if (top().getClass() == cls && !top().isFinishing() && cls != MainActivity.class) {
            stack.get(stack.size() - 1).newIntent(intent);
            return;
        }
        stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** What the screen shows: activity, fragment, WebView URL, dialog, new notifications, scripts run. */
    public String screen() {
        Activity activity = top();
        StringBuilder sb = new StringBuilder("  activity: ").append(activity.getClass().getSimpleName());
        String fragment = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment) && f.isVisible()) fragment = f.getClass().getSimpleName();
        }
        if (fragment != null) sb.append("\n  fragment: ").append(fragment);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        if (webView != null) sb.append("\n  webview: ").append(shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            sb.append("\n  dialog: ").append(dialog.getClass().getSimpleName()).append(message != null ? " " + message.getText() : "");
        }
        collectNotifications();
        for (; notificationsShown < notifications.size(); notificationsShown++) {
            sb.append("\n  notification: ").append(notifications.get(notificationsShown).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) sb.append("\n  js: ").append(s);
            replies.addAll(RecordingWebView.scripts);
            RecordingWebView.scripts.clear();
        }
        return sb.toString();
    }

    /**
     * Adds the notifications posted since the last call to {@link #notifications}, by their post time (Robolectric
     * keeps them in no order), and returns those still shown.
     */
    List<Notification> collectNotifications() {
        StatusBarNotification[] active = ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        java.util.Arrays.sort(active, java.util.Comparator.comparingLong(StatusBarNotification::getPostTime));
        List<Notification> shown = new ArrayList<>();
        for (StatusBarNotification n : active) {
            if (!notifications.contains(n.getNotification())) notifications.add(n.getNotification());
            shown.add(n.getNotification());
        }
        return shown;
    }

    String lastReplyValue(String name) {
        java.util.regex.Pattern value = java.util.regex.Pattern.compile("\"" + name + "\":\"([^\"]*)\"");
        for (int i = replies.size() - 1; i >= 0; i--) {
            java.util.regex.Matcher m = value.matcher(replies.get(i));
            if (m.find()) return m.group(1).replace("\\/", "/");
        }
        return "";
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Robolectric's WebView, keeping every hubea.event.post(...) script the app runs in a page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            if (script.contains("hubea.event.post(")) scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
