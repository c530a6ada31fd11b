/*
 * Drives the whole app in Robolectric through an AppHost. It taps views by id name, feeds requests
 * to pages, waits and reads the top activity's fragment. The server is started once for the class
 * and stopped after it. Each test gets its own host, which is closed when the test ends. Most
 * tests build on register(), and then poll up to a fixed number of 100 ms waits for the expected
 * activity before asserting.
 */
package jp.co.belsabex.mybeaconlauncher.oem4guardiantech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bridge.AccountManager;
import app.bridge.BrowserFragment;
import app.bridge.EulaFragment;
import app.bridge.HubeaAppManager;
import app.bridge.WalkthroughFragment;
import jp.co.belsabex.hubea.devkit.HUIBrowserActivity;
import jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsActivity;
import jp.co.belsabex.hubea.devkit.Screen.Settings.HUISettingsFragment;

/**
 * The program's own start, from the launcher: EULA, walkthrough, registration, home; then the
 * screens the home page and a notification tap reach through the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test object for each test, so every test gets its own AppHost.
     */
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /**
     * Runs before every test, after the shared server is up, so no test starts from another test's
     * registration.
     */
    @Before
    public void freshInstall() throws Exception {
        AppHost.freshInstall();
    }

    /**
     * Runs after every test, so activities from one test are not left open for the next.
     */
    @After
    public void closeApp() {
        host.close();
    }

    /**
     * Reads from whichever activity is on top at the moment of the call, so the same helper
     * follows the app into HUIBrowserActivity. It gives null when that container holds no
     * fragment.
     */
    Fragment screen() {
        return host.top().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The order matters: start_app is tapped only after eula_agree (see firstStartShowsTheEula).
     * Then come three nextButton taps, 300 ms apart. The last poll waits at most 200 × 100 ms = 20
     * s and does not fail on timeout, so callers assert the result themselves.
     */
    void register() throws Exception {
        host.launch();
        host.tap("eula_agree");
        host.tap("start_app");
        for (int page = 0; page < 3; page++) {
            host.tap("nextButton");
            host.waitFor(300);
        }
        for (int t = 0; t < 200 && !(screen() instanceof BrowserFragment); t++) host.waitFor(100);
    }

    @Test
    public void firstStartShowsTheEula() {
        host.launch();
        assertTrue(screen() instanceof EulaFragment);
        // Before eula_agree is tapped, the start button is disabled.
        assertTrue(!host.top().findViewById(R.id.start_app).isEnabled());
    }

    @Test
    public void acceptingTheEulaShowsTheWalkthrough() {
        host.launch();
        host.tap("eula_agree");
        host.tap("start_app");
        assertTrue(screen() instanceof WalkthroughFragment);
    }

    @Test
    public void registeringOnTheLastPageShowsTheHomePage() throws Exception {
        register();
        // A completed registration leaves authResult at 1;
        // aSecondStartOfTheSameDataGoesStraightHome resets it to 0 before reloading.
        assertEquals(1, AccountManager.getInstance().authResult);
        assertTrue(screen() instanceof BrowserFragment);
        WebView webView = ((BrowserFragment) screen()).getWebView();
        assertEquals("http://platform.idservice.example/bcnapp/web_apps/home", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageAskingForTheInAppBrowserGetsItThroughTheLauncher() throws Exception {
        register();
        // Feeds a hubea-native-if request whose JSON names the page to open. The loop then waits
        // at most 300 × 100 ms = 30 s.
        host.step("hubea-native-if://app.startWebView:8/{\"url\":\"http://platform.idservice.example/bcnapp/web_apps/service_list\",\"scenarioId\":101}");
        for (int t = 0; t < 300 && !(host.top() instanceof HUIBrowserActivity); t++) host.waitFor(100);
        assertTrue(host.top() instanceof HUIBrowserActivity);
        // screen() now reads the HUIBrowserActivity's container, so this is the in-app browser's
        // WebView, not the home page's.
        WebView webView = ((BrowserFragment) screen()).getWebView();
        assertEquals("http://platform.idservice.example/bcnapp/web_apps/service_list", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageAskingForSettingsGetsTheSettingsScreen() throws Exception {
        register();
        host.step("hubea-native-if://system.activity.start:9/{\"url\":\"https://screens.platform.example/app_scrs/settings\"}");
        for (int t = 0; t < 300 && !(host.top() instanceof HUISettingsActivity); t++) host.waitFor(100);
        assertTrue(host.top() instanceof HUISettingsActivity);
        // The settings screen keeps its fragment in fragment_settings, not fragment_container.
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.fragment_settings) instanceof HUISettingsFragment);
    }

    @Test
    public void tappingAnOpenUrlNotificationOpensTheUrlInTheAppBrowser() throws Exception {
        register();
        Bundle userInfo = new Bundle();
        userInfo.putString("uri", "http://platform.idservice.example/bcnapp/web_apps/service_list");
        userInfo.putBoolean("uriInAppView", true);
        userInfo.putBoolean("uriCanJumpAlways", true);
        HubeaAppManager.showNotification(userInfo, "A service is near", "jp.co.belsabex.hubea.action.OPEN_URL");
        NotificationManager nm = (NotificationManager) host.top().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, the one just shown.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // Opens the intent saved in the notification's PendingIntent, as a tap on it would.
        host.open(shadowOf(notification.contentIntent).getSavedIntent());
        for (int t = 0; t < 300 && !(host.top() instanceof HUIBrowserActivity); t++) host.waitFor(100);
        assertTrue(host.top() instanceof HUIBrowserActivity);
        // Once the notification has been opened, none are left posted.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aSecondStartOfTheSameDataGoesStraightHome() throws Exception {
        register();
        // Ends the registered activity the way the system does: pause, then stop, then destroy.
        host.stack.remove(0).pause().stop().destroy();
        // What a new process holds before it reads the stored account.
        AccountManager account = AccountManager.getInstance();
        account.authResult = 0;
        account.installId = null;
        account.accessToken = null;
        // This must run after the fields are cleared, so the account comes from stored data alone.
        account.loadAccount();
        host.launch();
        // No wait here: the home fragment must be there right after launch, with no EULA.
        assertTrue(screen() instanceof BrowserFragment);
    }
}
