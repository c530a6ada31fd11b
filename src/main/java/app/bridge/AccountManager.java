/*
 * Keeps the install ID, access token, push token and auth result in one shared instance and
 * persists them. saveAccount writes them as a single map to SecureStore and, only if that
 * succeeds, copies version data and install ID pieces to the default SharedPreferences.
 * loadAccount reads that map back into the instance. When no map exists, it migrates an install ID
 * and access token left in preferences through saveAccount, then deletes those entries.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

/**
 * アカウント情報を管理します。
 */
public final class AccountManager extends BaseEntity {
    /**
     * Created on the first call and reused afterwards, so saveAccount and loadAccount fill the
     * same fields.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * 指定のアカウント情報を保存します。<br>
     * 保存に成功すると、Preferences にも記録されます。
     */
    public static boolean saveAccount(int authResult, String installid, String accessToken) {
        AccountManager manager = AccountManager.getInstance();

        // データ整形
        manager.installId = installid;
        manager.accessToken = accessToken;
        manager.authResult = authResult;
        manager.previousToken = HDKDeviceManager.pushToken;
        // Null inputs are stored as empty strings so the map holds no null ID or token; on load,
        // getNonEmptyValue turns an empty string back into null.
        if (installid == null) {
            manager.installId = "";
        }
        if (accessToken == null) {
            manager.accessToken = "";
        }

        // 保存
        SecureStore store = SecureStore.getInstance();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("jp.co.belsabex.hubea.account.installid", manager.installId);
        data.put("jp.co.belsabex.hubea.account.accesstoken", manager.accessToken);
        // The prev.version and prev.buildno keys get AppConfig.deviceToken and AppConfig.userId,
        // the same values saveToPreferences writes as version_number and build_number.
        data.put("jp.co.belsabex.hubea.account.prev.version", AppConfig.deviceToken);
        data.put("jp.co.belsabex.hubea.account.prev.buildno", AppConfig.userId);
        data.put("jp.co.belsabex.hubea.account.prev.token", manager.previousToken);
        data.put("jp.co.belsabex.hubea.account.authResult", String.valueOf(manager.authResult));
        boolean success = false;
        // Because && binds tighter than ||, the test below reads as follows. If a map already
        // exists, success is just the overwrite's result. If none exists, the new map is saved and
        // must then load back non-null. Any exception from the store leaves success false.
        try {
            // 既存データがあれば上書きし、なければ新規に保存して読み戻せることを確認します
            if ((store.loadSecureMap("jp.co.belsabex.hubea.account") != null
                    ? store.saveSecureMap("jp.co.belsabex.hubea.account", data) : false)
                    || (store.loadSecureMap("jp.co.belsabex.hubea.account") != null
                    ? false : store.saveSecureMap("jp.co.belsabex.hubea.account", data))
                    && store.loadSecureMap("jp.co.belsabex.hubea.account") != null) {
                // Preferences are written only after the secure save succeeded, so a failed save
                // leaves them untouched.
                manager.saveToPreferences();
                success = true;
            }
        } catch (Exception ex) {
            // 保存に失敗した場合は false を返します
        }
        return success;
    }

    /**
     * アカウント情報を読み込みます。<br>
     * 記録がない場合は、Preferences に残っているアカウント情報を移行します。
     */
    public final void loadAccount() {
        SecureStore store = SecureStore.getInstance();

        try {
            HashMap<String, String> data = store.loadSecureMap("jp.co.belsabex.hubea.account");
            if (data == null) {
                //　外部データからアカウント情報を読み込みます.
                Context context = AppConfig.context;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String installIDText = prefs.getString(context.getString(R.string.pref_key_install_id), null);
                String ACCESSTokenText = prefs.getString(context.getString(R.string.pref_key_access_token), null);
                // Both values must be present; with only one of them nothing is migrated and the
                // preference entries stay.
                if (installIDText != null && ACCESSTokenText != null) {
                    // 外部データから読み込まれたアカウント情報を保存します.
                    if (saveAccount(2, installIDText, ACCESSTokenText)) {
                        // 保存できたので外部データを削除します.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(context.getString(R.string.pref_key_install_id));
                        editor.remove(context.getString(R.string.pref_key_access_token));
                        editor.commit();
                    }
                }
            } else {
                // アカウントの読み込みが成功しました

                installId = getNonEmptyValue("jp.co.belsabex.hubea.account.installid", data);
                accessToken = getNonEmptyValue("jp.co.belsabex.hubea.account.accesstoken", data);
                getNonEmptyValue("jp.co.belsabex.hubea.account.prev.version", data);
                getNonEmptyValue("jp.co.belsabex.hubea.account.prev.buildno", data);
                previousToken = getNonEmptyValue("jp.co.belsabex.hubea.account.prev.token", data);
                // A missing or non-numeric authResult throws here and the catch below swallows it,
                // leaving installId, accessToken and previousToken already updated but skipping
                // saveToPreferences.
                authResult = Integer.parseInt(data.get("jp.co.belsabex.hubea.account.authResult"));

                // アカウント情報を Preferences にも保存します.
                saveToPreferences();
            }
        } catch (Exception ex) {
            // 読み込みに失敗した場合は何もしません
        }
    }

    /**
     * バージョン情報とインストールIDを Preferences に書き出します。
     */
    public final void saveToPreferences() {
        Context context = AppConfig.context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("version_number", AppConfig.deviceToken);
        editor.putString("build_number", AppConfig.userId);
        // Only a 48-character ID is split; for null or other lengths, the install_id keys keep
        // their old values. The pieces are 11 characters taken from offsets 0, 12, 24 and 36, so
        // install_id_0 gets characters 0 to 10.
        if (installId != null && installId.length() == 48) {
            String id0 = installId.substring(0, 11);
            String id1 = installId.substring(12, 23);
            String id2 = installId.substring(24, 35);
            String id3 = installId.substring(36, 47);
            editor.putString("install_id_0", id0);
            editor.putString("install_id_1", id1);
            editor.putString("install_id_2", id2);
            editor.putString("install_id_3", id3);
        }
        editor.apply();
    }

    /**
     * Returns the stored value only when the key is present and its value is not empty; otherwise
     * returns null.
     */
    public final String getNonEmptyValue(String key, HashMap<String, String> data) {
        if (data.containsKey(key)) {
            String value = data.get(key);
            if (!value.equals("")) {
                return value;
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------

    /** 定義されたインスタンス */
    public static AccountManager instance;

    /** インストールID */
    public String installId;
    /** アクセストークン */
    public String accessToken;
    /** 保存時点の HDKDeviceManager のトークン */
    public String previousToken;
    /** アカウント認証結果 */
    public int authResult;
}
