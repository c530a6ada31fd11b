/*
 * Sets up process-wide state when the application starts. It fills AppConfig with the context, the
 * cache and temp directory paths, fixed identifiers and resource-driven flags. It then checks the
 * stored endpoint record in SecureStore, clearing stored data when the record names a nonzero
 * endpoint type and writing a type of 0 where needed. It finishes by loading the account and
 * registering the HubeaAppManager singleton for activity lifecycle callbacks.
 */
package jp.co.belsabex.mybeaconlauncher.oem4guardiantech;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

import app.bridge.AccountManager;
import app.bridge.AppConfig;
import app.bridge.HubeaAppManager;
import app.bridge.SecureStore;

public class MyApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        HubeaAppManager.getInstance();
        Context applicationContext = getApplicationContext();
        // A fresh, empty concurrent map is in place before lifecycle callbacks are registered at
        // the end.
        HubeaAppManager.startedActivities = new ConcurrentHashMap<>();
        boolean writeDefaultEndpoint = true;
        try {
            // Set first inside the try, so later uses of AppConfig.context still have it if a
            // following step throws. Any exception in this block silently skips the remaining
            // AppConfig settings.
            AppConfig.context = applicationContext;
            applicationContext.getDir("Documents", 0).getAbsolutePath();
            File sdkCacheDir = new File(applicationContext.getCacheDir(), "jp.co.belsabex.hubea.devkit");
            if (!sdkCacheDir.exists()) {
                sdkCacheDir.mkdirs();
            }
            // Paths end with a slash so file names can be appended directly.
            AppConfig.appKey = sdkCacheDir.getAbsolutePath() + "/";
            File tmpDir = new File(applicationContext.getCacheDir(), "tmp");
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            AppConfig.tempDir = tmpDir.getAbsolutePath() + "/";
            AppConfig.deviceToken = "2.10.13";
            AppConfig.userId = "0";
            AppConfig.port = 121;
            AppConfig.serverHost = "oem4guardiantech";
            applicationContext.getResources().getString(R.string.hubeaProperty_hubeaHomeUrl);
            // Reads the first entry of the typed array as a resource id and loads the int array it
            // points to. A missing entry yields id 0, which makes getIntArray throw into the
            // catch.
            AppConfig.flags = applicationContext.getResources()
                    .getIntArray(applicationContext.getResources()
                    .obtainTypedArray(R.array.hubeaProperty_hubeaRegularScenarioIds).getResourceId(0, 0));
            try {
                // Test mode is on when the test case class can be loaded.
                Class.forName("jp.co.belsabex.hubea.devkit.hubeaTestCase");
                AppConfig.testMode = true;
            } catch (Exception e) {
            }
            AppConfig.debugMode = applicationContext.getResources().getBoolean(R.bool.hubeaProperty_hubeaSendLocation);
            // True only for builds whose fingerprint starts with "generic" (an emulator).
            AppConfig.loggingEnabled = Build.FINGERPRINT.startsWith("generic");
        } catch (Exception e) {
        }
        AppConfig.context.getPackageName();
        AppConfig.context.getString(R.string.app_name);
        Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
        HDKDeviceManager deviceManager = HDKDeviceManager.getInstance();
        BluetoothAdapter.getDefaultAdapter();
        double latitude = deviceManager.getCachedFix().latitude;
        double longitude = deviceManager.getCachedFix().longitude;
        long freeMemoryKb = Runtime.getRuntime().freeMemory() / 1024L;
        SecureStore.getInstance();
        try {
            // No stored map leaves writeDefaultEndpoint true. A stored type of 0 sets it false. A
            // nonzero type clears stored data and keeps it true. A missing, empty or non-numeric
            // value throws, and the catch sets it false, so nothing is written.
            HashMap map = SecureStore.loadSecureMap("jp.co.belsabex.hubea.endpoint");
            if (map != null) {
                String lastEndpointType = (String) map.get("lastEndpointType");
                if (Integer.parseInt(lastEndpointType.equals("") ? null : lastEndpointType) != 0) {
                    HubeaAppManager.clearStoredData();
                } else {
                    writeDefaultEndpoint = false;
                }
            }
        } catch (Exception e) {
            writeDefaultEndpoint = false;
        }
        if (writeDefaultEndpoint) {
            try {
                HashMap defaults = new HashMap<>();
                defaults.put("lastEndpointType", Integer.toString(0));
                // If a map still exists, the defaults overwrite it and saveFailed reflects that
                // save. If none exists, saveFailed is true, so the check below writes the
                // defaults.
                boolean saveFailed = SecureStore.loadSecureMap("jp.co.belsabex.hubea.endpoint") != null
                        ? !SecureStore.saveSecureMap("jp.co.belsabex.hubea.endpoint", defaults)
                        : true;
                // Store the defaults again when nothing has been stored yet.
                if (saveFailed && SecureStore.loadSecureMap("jp.co.belsabex.hubea.endpoint") == null) {
                    SecureStore.saveSecureMap("jp.co.belsabex.hubea.endpoint", defaults);
                }
            } catch (Exception e) {
            }
        }
        AccountManager.getInstance().loadAccount();
        // Registered last, so lifecycle callbacks begin only after all of the state above is set.
        registerActivityLifecycleCallbacks(HubeaAppManager.getInstance());
    }
}
