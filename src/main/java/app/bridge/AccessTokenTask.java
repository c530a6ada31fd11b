/*
 * Sends a pushed access token, passed as the first argument, to the web API in the background
 * together with the account's install id; the task's result is always null.
 */
package app.bridge;

import android.os.AsyncTask;

import app.geo.NotificationCenter;

public final class AccessTokenTask extends AsyncTask<String, Integer, Object> {
    public final String tag;

    public AccessTokenTask(String tag) {
        this.tag = tag;
    }

    @Override
    public final Object doInBackground(String[] args) {
        AccountManager account = AccountManager.getInstance();
        String token = args[0];
        // Each step runs only if the one before succeeded: an API result of 0, then a successful
        // account save, then the config flag before the notification tagged with this task's tag
        // is posted.
        if (BeaconWebApi.getInstance().notifyPushedAccessToken(account.installId, token) == 0) {
            if (AccountManager.saveAccount(2, account.installId, token)) {
                if (AppConfig.sibgEnabled) {
                    NotificationCenter.defaultCenter.postNotificationWith(tag, "jp.co.belsabex.hubea.xctest.access_token", null);
                }
            }
        }
        return null;
    }
}
