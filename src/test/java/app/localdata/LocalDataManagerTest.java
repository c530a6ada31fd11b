/*
 * Checks that the local data manager keeps one string value per scenario number and key, and that
 * resolveUrl fills a local-data service URL from that store. Each test starts with the static
 * singleton cleared and AppConfig.context set to the Robolectric application before getInstance is
 * called, so every test builds a new manager.
 */
package app.localdata;

import static org.junit.Assert.*;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bridge.AppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalDataManagerTest {
    private LocalDataManager manager;

    @Before
    public void setUp() {
        // Clearing the static singleton makes getInstance build a new manager rather than reuse
        // one from an earlier test.
        LocalDataManager.instance = null;
        AppConfig.context = RuntimeEnvironment.getApplication();
        manager = LocalDataManager.getInstance(AppConfig.context);
    }

    @Test
    public void storesValuesPerScenario() {
        assertTrue(manager.putStorage(1, "color", "red"));
        assertTrue(manager.putStorage(1, "color", "blue"));
        assertTrue(manager.putStorage(2, "color", "green"));
        assertEquals("blue", manager.getStorage(1, "color").value);
        assertEquals("green", manager.getStorage(2, "color").value);
        assertFalse(manager.getStorage(3, "color").found);
        // The pattern "col%" matches only "color" among scenario 1's keys.
        assertArrayEquals(new String[] {"color"}, manager.getStorageKeys(1, "col%"));
        // An empty key is refused: putStorage reports false.
        assertFalse(manager.putStorage(1, "", "x"));
    }

    @Test
    public void resolvesLocalDataUrlsWithDefault() {
        manager.putStorage(5, "page", "a b");
        // The stored value comes back unchanged, space included, rather than the default.
        assertEquals("a b", LocalDataManager.resolveUrl(5, "hubea://service/localdata?key=page&default=none"));
        // Scenario 6 holds no "page" key, so the URL's default parameter is returned.
        assertEquals("none", LocalDataManager.resolveUrl(6, "hubea://service/localdata?key=page&default=none"));
        // A URL that is not a local-data service URL is returned as given.
        assertEquals("http://x/", LocalDataManager.resolveUrl(5, "http://x/"));
    }
}
