/*
 * Exercises BeaconWebApi against a local web API server loaded from a data file. setUp gives the
 * base URL a fixed host, routes HTTP through the server with the JVM proxy properties, sets the
 * app context and a storage root in a temporary folder, and clears the singletons so each test
 * builds fresh ones. register() performs install and device-token registration. The tests then
 * load a scenario and fire its server-side script twice, check that a bad signature is refused
 * after one retry, and check that an over-long text is translated in a batch of its own.
 */
package app.bridge;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import app.geo.RawData;
import app.geo.UuidValue;
import server.WebApiServer;

/**
 * BeaconWebApi against the web API replacement (stubs/server), reached the way a run reaches it:
 * the base URL keeps its host, and the JVM's proxy setting sends the requests to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconWebApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the port actually used is read back with port() for the proxy
        // setting.
        server = new WebApiServer(0, new File("stubs/server/data.json"));
        server.start();
        System.setProperty("hubea.baseUrl", "http://platform.idservice.example/bcnapp");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        AppConfig.context = RuntimeEnvironment.getApplication();
        // SecureStore derives its key from ANDROID_ID, which a device always has and Robolectric leaves unset
        Settings.Secure.putString(AppConfig.context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c1e7b3d4a60");
        // appKey is set to the temporary folder path with a trailing separator, so records stored
        // in one test are not seen by the next.
        AppConfig.appKey = folder.getRoot().getPath() + "/";
        // Clearing these instances makes every getInstance call rebuild them with this test's
        // properties and context; BeaconWebApi is created last, after the others are cleared.
        BeaconWebApi.instance = null;
        ScenarioManager2.instance = null;
        AccountManager.instance = null;
        ResourceStore.instance = null;
        ScenarioPreferenceStore.instance = null;
        BeaconWebApi.getInstance();
    }

    @After
    public void tearDown() {
        // The properties are cleared after each test so later HTTP does not go to the stopped
        // server.
        System.clearProperty("hubea.baseUrl");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * install fills the install id and a first token; registration must issue a different access
     * token, and the pair returned is the install id with that access token.
     */
    private String[] register() {
        String[] install = new String[2];
        assertEquals(0, BeaconWebApi.install(install));
        String[] access = new String[1];
        assertEquals(0, BeaconWebApi.registerDeviceTokenSync(install[0], install[1], null, access));
        assertNotEquals(install[1], access[0]);
        return new String[] { install[0], access[0] };
    }

    /**
     * Fixes the arguments the tests do not vary; the UUID is sent without dashes and with the
     * current date.
     */
    private static int fire(int actionId, String uuid, int major, int minor, String installId, String token, byte[] data, HashMap out) throws Exception {
        return BeaconWebApi.fireScript(BeaconWebApi.getInstance(), installId, token, actionId, 0, UuidValue.stripDashes(uuid),
                major, minor, 1, 1, 0.5, -60, true, new Date(), null, data, 0, null, out, null);
    }

    @Test
    public void installsRegistersDownloadsTheScenarioAndFiresItsScript() throws Exception {
        String[] account = register();
        // the account goes through SecureStore's encrypted record, as after a real registration
        assertTrue(AccountManager.saveAccount(1, account[0], account[1]));
        // Dropping the instance makes loadAccount read the saved encrypted record back instead of
        // reusing the account in memory.
        AccountManager.instance = null;
        AccountManager.getInstance().loadAccount();
        assertEquals(account[1], AccountManager.getInstance().accessToken);

        ScenarioManager2 scenarios = ScenarioManager2.getInstance();
        assertEquals(0, scenarios.loadScenarioSync(101, 0));
        assertTrue(scenarios.hasScenario(101));
        // its sound was pre-downloaded: a binary reply to a signed hce1 request
        assertNotNull(ResourceStore.getInstance().loadResource(0, scenarios.settings.get(1001).sounds.get(0).uri));
        // Action 3004 needs server processing, which is why it is fired through fireScript.
        ScenarioManager2.BeaconAction script = scenarios.actions.get(3004);
        assertTrue(script.needServerProc);
        ScenarioManager2.Beacon b = script.beacon;

        // hce1 both ways: the body is encrypted with the access token, and so is the reply
        HashMap out = new HashMap();
        assertEquals(0, fire(3004, b.uuid, b.major, b.minor, account[0], account[1], null, out));
        assertEquals("Stamp 1 of 3 collected.", out.get("message"));
        RawData card = (RawData) out.get("data");
        HashMap again = new HashMap();
        // The card data returned by the first call is sent back with the second, which moves the
        // stamp count from 1 to 2.
        assertEquals(0, fire(3004, b.uuid, b.major, b.minor, account[0], account[1], card.data, again));
        assertEquals("Stamp 2 of 3 collected.", again.get("message"));
    }

    @Test
    public void refusesABadSignatureAfterOneRetryWithTheServersDate() throws Exception {
        String[] account = register();
        HashMap out = new HashMap();
        // Appending "x" to the token spoils the signature: the call returns -3, fills nothing, and
        // the server counts two refusals, the first request and one retry.
        assertEquals(-3, fire(3004, "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5", 1, 1, account[0], account[1] + "x", null, out));
        assertTrue(out.isEmpty());
        assertEquals(2, server.refusals("/actions/fireScript"));
    }

    @Test
    public void aTextOverTheBatchLimitIsTranslatedInABatchOfItsOwn() throws Exception {
        String[] account = register();
        AccountManager.getInstance().installId = account[0];
        AccountManager.getInstance().accessToken = account[1];
        // 10000 copies of 'a', over the batch limit, so it is sent in its own batch and "b" in
        // another; both must come back in their own slots.
        String longText = new String(new char[10000]).replace('\0', 'a');
        String[] results = new String[2];
        int[] code = { -99 };
        // translateTexts runs on its own thread with a 20 s join; code starts at -99, so a call
        // that never returns fails the assertion.
        Thread translation = new Thread(() -> code[0] = BeaconWebApi.getInstance().translateTexts("ja", "en", new String[] { longText, "b" }, results));
        translation.start();
        translation.join(20000);
        assertEquals(0, code[0]);
        assertEquals(longText, results[0]);
        assertEquals("b", results[1]);
    }
}
