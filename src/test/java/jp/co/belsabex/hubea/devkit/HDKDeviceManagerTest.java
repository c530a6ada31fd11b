/*
 * Drives the device manager through Robolectric shadows to check three things: that a location
 * simulated on the LocationManager becomes its current fix, that a later move is posted to
 * NotificationCenter observers, and that a Bluetooth state broadcast updates its static flag. A
 * fourth test checks that a custom push handled by its Firebase messaging service posts a
 * notification. setUp resets the static singleton and the started-activity map, so each test's
 * getInstance wires a new manager to this test's application. Location tests grant fine location,
 * enable GPS and wait on the app executor before idling the main looper, because the location
 * client is built on that executor and reports on the main looper.
 */
package jp.co.belsabex.hubea.devkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.bridge.AppConfig;
import app.bridge.HubeaAppManager;
import app.geo.GeoPoint;
import app.geo.NotificationCenter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HDKDeviceManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.context = app;
        // Without this reset, getInstance would return a manager bound to an earlier test's
        // application.
        HDKDeviceManager.instance = null;
        // With an empty map, no activity is recorded as running, which the push test depends on.
        HubeaAppManager.startedActivities = new ConcurrentHashMap<>();
    }

    @Test
    public void currentFixIsTheLocationSetOnTheDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location is simulated before getInstance, so the fix must come from what the device
        // already holds, not from a later update.
        shadowOf(locationManager).simulateLocation(location);

        HDKDeviceManager manager = HDKDeviceManager.getInstance();
        // The client is built and connected on the app executor; the connection reports on the main looper.
        HubeaAppManager.executor.submit(new Runnable() {
            // The test waits on an empty task run on the app executor; get throws if it does not
            // finish within 30 s, failing the test.
            @Override
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        GeoPoint fix = manager.getCurrentFix();
        assertNotNull(fix);
        assertEquals(35.6812, fix.latitude, 1e-9);
        assertEquals(139.7671, fix.longitude, 1e-9);
        // lastLocation keeps the raw Location: the simulated latitude of 35.6812 appears both
        // there and in the GeoPoint fix.
        assertEquals(35.6812, manager.lastLocation.getLatitude(), 1e-9);
    }

    /** Observer of "jp.co.belsabex.hubea.device.location" (NotificationCenter calls it by name). */
    public static class LocationObserver {
        /**
         * The count is one, so await returns true after the first call to onLocation.
         */
        final CountDownLatch posted = new CountDownLatch(1);
        /**
         * volatile, so a value written by the thread that posts is visible to the test thread
         * after await.
         */
        volatile Object point;

        /**
         * The posted object arrives as the first argument, and the test reads it as a GeoPoint.
         */
        public void onLocation(Object self, Object userInfo) {
            point = self;
            posted.countDown();
        }
    }

    @Test
    public void aMoveOfTheDeviceIsPostedToLocationObservers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HDKDeviceManager.getInstance();
        HubeaAppManager.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        LocationObserver observer = new LocationObserver();
        // The observer is registered by method name "onLocation" under the location notification
        // name.
        NotificationCenter.defaultCenter.addObserver(observer, "onLocation", "jp.co.belsabex.hubea.device.location");
        try {
            Location moved = new Location(LocationManager.GPS_PROVIDER);
            moved.setLatitude(34.7025);
            moved.setLongitude(135.4959);
            moved.setAccuracy(8f);
            moved.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(moved);
            shadowOf(Looper.getMainLooper()).idle();

            // await returns false if nothing is posted within 30 s, so a missing post fails here
            // instead of hanging.
            assertTrue(observer.posted.await(30, TimeUnit.SECONDS));
            assertEquals(34.7025, ((GeoPoint) observer.point).latitude, 1e-9);
            assertEquals(135.4959, ((GeoPoint) observer.point).longitude, 1e-9);
        } finally {
            // defaultCenter is static, so removing the observer in finally keeps it from receiving
            // later tests' posts even when an assertion fails.
            NotificationCenter.defaultCenter.removeObserver(observer, "jp.co.belsabex.hubea.device.location");
        }
    }

    @Test
    public void bluetoothSwitchedOffIsSeenByTheManager() {
        HDKDeviceManager.getInstance();
        // The flag is set to true first, so the false read at the end can only come from the
        // STATE_OFF broadcast.
        HDKDeviceManager.bluetoothEnabled = true;
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HDKDeviceManager.bluetoothEnabled);
    }

    @Test
    public void customPushPostsANotificationWhileNoActivityRuns() throws Exception {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // "from" and "google.message_id" are reserved keys; the test checks that neither reaches
        // the tap's payload.
        push.putExtra("from", "1234567890");
        push.putExtra("google.message_id", "0:1");
        push.putExtra("cmd", HDKDeviceManager.CMD_CUSTOM_MESSAGE);
        push.putExtra("message", "A new service is nearby");
        // create then startCommand hands the push intent to the service as Android would.
        Robolectric.buildService(HDKDeviceManager.FcmPushMessageReceiver.class, push).create().startCommand(0, 1);

        ShadowNotificationManager notifications =
                shadowOf(app.getSystemService(NotificationManager.class));
        // The service handles the message on its worker thread.
        long deadline = System.currentTimeMillis() + 30000;
        // Polling stops at the first notification or after 30 s, so the size check below fails
        // cleanly if nothing is posted.
        while (notifications.size() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("A new service is nearby",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification must go to the app's own channel.
        assertEquals("hubea_notification_channel", notification.getChannelId());
        // A tap hands the message's payload, without the reserved keys, to the launcher activity.
        Bundle userInfo = shadowOf(notification.contentIntent).getSavedIntent()
                .getBundleExtra("jp.co.belsabex.hubea.extra.USER_INFO");
        assertEquals(HDKDeviceManager.CMD_CUSTOM_MESSAGE, userInfo.getString("cmd"));
        assertFalse(userInfo.containsKey("from"));
        assertFalse(userInfo.containsKey("google.message_id"));
    }
}
