/*
 * Shows the set-user-location fragment in a bare activity and checks the screen's flow. Once the
 * map is ready, a tap on the map places a marker and enables Update. Update stores the marker's
 * position as the device manager's cached fix, and the activity finishes after the camera move. A
 * second test checks that Cancel closes the screen even before the map is ready. Setup resets the
 * device manager singleton and attaches the fragment synchronously, so its views exist when each
 * test begins.
 */
package jp.co.belsabex.hubea.devkit.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.bridge.AppConfig;
import app.geo.GeoPoint;
import jp.co.belsabex.hubea.devkit.HDKDeviceManager;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HUISetUserLocationFragmentTest {
    Activity activity;
    HUISetUserLocationFragment fragment;

    @Before
    public void showTheFragment() {
        AppConfig.context = RuntimeEnvironment.getApplication();
        // A new device manager ensures the cached fix read later comes from this test's Update.
        HDKDeviceManager.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new HUISetUserLocationFragment();
        // commitNow attaches the fragment immediately, so getView and the fragment's fields are
        // usable right away.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Test
    public void aPointPickedOnTheMapBecomesTheDeviceFix() {
        // Idling the main looper lets the map become ready, which sets fragment.map.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.map);
        // Update stays disabled until a point has been picked.
        assertFalse(fragment.updateButton.isEnabled());

        // A tap on the map places the marker and enables Update.
        fragment.mapView.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        fragment.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250f, 150f, 0));
        fragment.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 250f, 150f, 0));
        assertNotNull(fragment.marker);
        assertTrue(fragment.updateButton.isEnabled());
        LatLng picked = fragment.marker.getPosition();

        fragment.updateButton.performClick();
        // The cached fix must equal the marker's position exactly, within 1e-9 degrees.
        GeoPoint fix = HDKDeviceManager.getInstance().getCachedFix();
        assertEquals(picked.latitude, fix.latitude, 1e-9);
        assertEquals(picked.longitude, fix.longitude, 1e-9);
        // The screen closes once the camera has moved there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelBeforeTheMapIsReadyClosesTheScreen() {
        // The looper has not been idled yet, so the map is still null when Cancel is clicked.
        assertNull(fragment.map);

        fragment.getView().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
