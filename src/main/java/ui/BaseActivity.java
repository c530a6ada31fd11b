package ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import app.bridge.AccountManager;
import app.bridge.EulaFragment;
import app.bridge.HubeaAppManager;
import app.bridge.ScenarioPlayer;
import app.bridge.WalkthroughFragment;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

/**
 * Base of the launcher activity. Its layout holds R.id.fragment_container, where the subclass
 * shows the EULA until it is accepted, then the walkthrough until the device is registered, then
 * the home page. It also routes the intents sent to the launcher: a browser page to show
 * (VIEW_BROWSER) and notification taps (OPEN_URL, CUSTOM_PUSH).
 */
public abstract class BaseActivity extends app.bridge.BaseActivity
        implements EulaFragment.EulaListener, WalkthroughFragment.AuthListener {
    /** Default-preferences key that records the accepted EULA. */
    public static final String EULA_ACCEPTED = "jp.co.belsabex.hubea.eula.accepted";

    public abstract void onPrepare();
    public abstract void onCleanup();
    public abstract void showEula(EulaFragment eulaFragment);
    public abstract void showWalkthrough(WalkthroughFragment walkthroughFragment);
    public abstract void showHome();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The status overlay (toasts of scenario actions, alerts, stop-sound button), as in every Hubea activity.
        addContentView(new app.bridge.ListenerSnapshot(this), new android.widget.FrameLayout.LayoutParams(-1, -1));
        onPrepare();
        // After a recreation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(EULA_ACCEPTED, false)) {
                showEula(new EulaFragment());
            } else {
                showRegisteredOrWalkthrough();
            }
            route(getIntent());
        } else if (0 != AccountManager.getInstance().authResult) {
            // A process restored with its screens still needs the services (started once).
            HubeaAppManager.getInstance().startInitialization();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    @Override
    public void onDestroy() {
        onCleanup();
        super.onDestroy();
    }

    /** EulaListener: the user declined. */
    @Override
    public void onExit() {
        finish();
    }

    /** EulaListener: the user accepted. */
    @Override
    public void onStartApp() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(EULA_ACCEPTED, true).apply();
        showRegisteredOrWalkthrough();
    }

    /** AuthListener: registration succeeded (called on a NotificationCenter thread). */
    @Override
    public void onAuthenticated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHome();
            }
        });
    }

    private void showRegisteredOrWalkthrough() {
        if (0 == AccountManager.getInstance().authResult) {
            showWalkthrough(new WalkthroughFragment());
        } else {
            HubeaAppManager.getInstance().startInitialization();
            showHome();
        }
    }

    private void route(Intent intent) {
        if (null == intent) {
            return;
        }
        Bundle browserArgs = intent.getBundleExtra("jp.co.belsabex.hubea.extra.VIEW_BROWSER");
        if (null != browserArgs) {
            startActivity(new Intent(this, HUIBrowserActivity.class).putExtra("args", browserArgs));
        }
        String action = intent.getAction();
        if ("jp.co.belsabex.hubea.action.OPEN_URL".equals(action)
                || "jp.co.belsabex.hubea.action.CUSTOM_PUSH".equals(action)) {
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("jp.co.belsabex.hubea.extra.NOTIFICATION_ID", 0));
            final Bundle userInfo = intent.getBundleExtra("jp.co.belsabex.hubea.extra.USER_INFO");
            if ("jp.co.belsabex.hubea.action.CUSTOM_PUSH".equals(action)) {
                HubeaAppManager.getInstance().dispatchBundle(userInfo);
            } else if (null != userInfo) {
                // The jump check asks the server, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ScenarioPlayer.isUriJumpAllowed(userInfo)) {
                            ScenarioPlayer.openUri(userInfo);
                        }
                    }
                }).start();
            }
        }
    }
}
