package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.AppHost;

/**
 * Offline content: the start-up fetch of a new install downloads the error pages, unpacks them under
 * LC/, and a page that fails to load shows the package's error page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class LocalContentTest {
    AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @After
    public void closeApp() {
        host.close();
    }

    @Test
    public void aNewerPackageIsUnpackedAndServesTheErrorPage() throws Exception {
        // A new process (the app's singletons outlive a test under Robolectric): start-up runs again,
        // and so does the scenario manager whose first run start-up waits for before the fetch (a
        // manager an earlier test started would not run again, and the fetch would wait its 30 s).
        ScenarioManager old = ScenarioManager.instance;
        if (old != null) {
            app.geo.NotificationCenter.defaultCenter.removeObserver(old, null);
            AppLifecycleManager.getInstance().listeners.remove(old);
            old.updateThread.quitSafely();
            old.touchThread.quitSafely();
        }
        ScenarioManager.instance = null;
        ScenarioManager.started = false;
        LocalContentManager.instance = null;
        HubeaAppManager.getInstance().started = false;
        // A new install holds no content yet: it asks for the error pages from version 0 (the server has version 2).
        File lc = new File(AppConfig.appKey, "LC");
        new File(lc, "version.json").delete();
        JsBridgeTest.startToHome(host);
        File page = new File(lc, "ErrorPages/NSURLErrorDomain.html");
        // (the fetch follows the scenario start, which may wait up to 30 s)
        for (int t = 0; t < 600 && !page.exists(); t++) host.waitFor(100);
        host.waitFor(200);
        assertTrue(page.exists());
        assertEquals(2, LocalContentManager.readJsonFile(LocalContentManager.getInstance(), new File(lc, "version.json")).getInt("ErrorPages"));

        WebView webView = ((BrowserFragment) JsBridgeTest.home(host)).getWebView();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED",
                "http://platform.idservice.example/bcnapp/web_apps/home");
        String shown = shadowOf(webView).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("file://" + page.getPath() + "?code=-2"));
    }

    @Test
    public void zoneRectsAreTheBoundsFiledUnderTheirSetting() throws Exception {
        ZoneInfoCache zones = new ZoneInfoCache();
        zones.loadZones(new app.geo.GeoBounds(35.69, 35.67, 139.78, 139.76), new org.json.JSONArray(
                "[{\"settingId\":1001,\"scenarioId\":101,\"north\":35.6815,\"south\":35.6805,\"east\":139.7675,\"west\":139.7665},"
                        + "{\"settingId\":1002,\"scenarioId\":102,\"north\":35.6715,\"south\":35.6705,\"east\":139.7675,\"west\":139.7665}]"));
        assertEquals(1, zones.getZoneRects(1001).size());
        app.geo.GeoBounds rect = (app.geo.GeoBounds) zones.getZoneRects(1001).get(0);
        assertEquals(35.6815, rect.north, 0);
        assertEquals(139.7665, rect.west, 0);
        assertEquals(102, zones.getScenarioId(1002));
        assertNull(zones.getZoneRects(1003));
    }
}
