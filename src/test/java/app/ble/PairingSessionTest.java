/*
 * Runs the JM1 device jobs end to end. setUp gives each test a fresh Jm1Sessions, and most tests
 * open a session through it, call one SDK entry point and check both the callback result and the
 * state the device recorded. tearDown always cancels the session and powers the device off.
 * Results arrive on callbacks, so tests capture them in one-element arrays and poll with
 * Jm1Sessions.waitFor, which idles the main looper. Covered: the handshake and its refusal, local
 * keys (create, read back, use, delete all), registry mode, block transfer both ways with a lost
 * frame, digital outputs and the BM1 setup.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.beacon.ScanService;
import app.beacon3.CountDownCallback;
import app.device.bm1.Bm1Device;
import app.device.bm1.Bm1DeviceFactory;
import app.gatt.GattDevice;
import app.gatt.GattListener;
import link.ByteSource;
import link.LinkListener;
import link.PeripheralLink;

/**
 * The JM1 device jobs, through the SDK's entry points, against the stand-in device (stubs/jm1)
 * and the replacement validation service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairingSessionTest {
    Jm1Sessions jm1;

    @Before
    public void setUp() {
        jm1 = new Jm1Sessions();
    }

    @After
    public void tearDown() {
        jm1.close();
    }

    /**
     * Byte i is 31·i + 7 cut to 8 bits (7, 38, 69, ...); since 31 is odd, all bytes of a block of
     * up to 256 differ, so any reordered or repeated frame changes the result.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (31 * i + 7);
        return b;
    }

    @Test
    public void sessionOpensThroughTheServerHandshake() {
        PairingSession session = jm1.open();
        // the validator's answer named the session
        assertEquals("JM1 under test", session.getName());
        assertTrue(session.supportsAll(new int[]{0xF004, 0xF005, 35, 36}));
        // its listeners stopped and no command running, the session is idle (a switch of keys then keeps it)
        assertEquals(0, session.stateSync());
        assertTrue(session.isIdle());
    }

    @Test
    public void refusedHandshakeIsReportedAsAuthenticationFailure() {
        // the device holds a key the service does not know, so it refuses the service's answer to its challenge
        jm1.device.forgeKey();
        PairingSession session = jm1.find();
        // -7 is the code the test name calls an authentication failure; afterwards the session
        // must not be in progress and the device must not count itself authenticated.
        assertEquals(-7, new Bm1DeviceFactory(jm1.context).checkDevice(session));
        assertFalse(session.isInProgress());
        assertFalse(jm1.device.isAuthenticated());
    }

    @Test
    public void localKeyIsSetReadBackAndOpensTheSession() {
        ScanService session = jm1.open();
        final Object[] made = new Object[2];
        // startRanging is the call that makes local key 3 with the owner's credentials; its
        // callback gets the result code and the key bytes, which must equal what the device stored
        // in slot 3.
        assertEquals(0, session.startRanging(3, "owner", "secret", (code, key) -> {
            made[0] = code;
            made[1] = key;
        }));
        Jm1Sessions.waitFor("the new local key", () -> made[0] != null, 20000);
        assertEquals(0, made[0]);
        assertArrayEquals(jm1.device.localKey(3), (byte[]) made[1]);

        final Object[] read = new Object[2];
        // startBroadcast reads key 3 back; the bytes must match the ones created above.
        assertEquals(0, session.startBroadcast(3, "owner", "secret", (code, key) -> {
            read[0] = code;
            read[1] = key;
        }));
        Jm1Sessions.waitFor("the local key read back", () -> read[0] != null, 20000);
        assertEquals(0, read[0]);
        assertArrayEquals((byte[]) made[1], (byte[]) read[1]);

        // the key now authenticates a session without the server
        session.cancelPairing();
        // The wait ensures the server session is fully gone, so the in-progress check after
        // notifyData can only be satisfied by the new local-key session.
        Jm1Sessions.waitFor("the session to close", () -> jm1.session.worker == null && !session.isInProgress(), 30000);
        // notifyData opens a session with key 3 as read back, without the server; the device's
        // isAuthenticated shows it accepted the key.
        assertEquals(0, session.notifyData(3, (byte[]) read[1]));
        Jm1Sessions.waitFor("the local-key session", session::isInProgress, 30000);
        assertTrue(jm1.device.isAuthenticated());
    }

    @Test
    public void allLocalKeysAreDeleted() {
        ScanService session = jm1.open();
        final Integer[] made = new Integer[1];
        assertEquals(0, session.startRanging(5, "owner", "secret", (code, key) -> made[0] = code));
        Jm1Sessions.waitFor("the new local key", () -> made[0] != null, 20000);
        assertNotNull(jm1.device.localKey(5));
        int[] state = {Integer.MIN_VALUE};
        // setMode is the call that deletes all local keys; CountDownCallback writes its result
        // into state[0], and key 5 must be gone afterwards.
        assertEquals(0, session.setMode(new CountDownCallback(state, new CountDownLatch(1))));
        Jm1Sessions.waitFor("the deletion", () -> state[0] != Integer.MIN_VALUE, 20000);
        assertEquals(0, state[0]);
        assertNull(jm1.device.localKey(5));
    }

    @Test
    public void registryModeIsStarted() {
        ScanService session = jm1.open();
        // getVersion is the call that starts registry mode here, returning 0 on success.
        assertEquals(0, session.getVersion());
        assertTrue(jm1.device.inRegistryMode());
    }

    @Test
    public void dataBlockIsSentInFrames() {
        PairingSession session = jm1.open();
        // getSensor returns the sending channel; its listener's onError receives the final result
        // code, 0 when the block arrived.
        GattDevice sender = session.getSensor();
        final Integer[] result = new Integer[1];
        sender.addListener(new GattListener() {
            @Override
            public void onError(Integer code) {
                result[0] = code;
            }
        });
        byte[] block = bytes(40);
        assertEquals(0, sender.send(block));
        Jm1Sessions.waitFor("the send result", () -> result[0] != null, 20000);
        assertEquals(Integer.valueOf(0), result[0]);
        // The device must hold the 40 bytes as one block, in the original order.
        assertEquals(1, jm1.device.receivedBlocks.size());
        assertArrayEquals(block, jm1.device.receivedBlocks.get(0));
    }

    @Test
    public void dataBlockIsReceivedInFramesAndALostFrameIsAskedAgain() {
        PairingSession session = jm1.open();
        PeripheralLink receiver = session.getPeripheral();
        final byte[][] got = new byte[1][];
        final boolean[] failed = new boolean[1];
        receiver.addListener(new LinkListener() {
            @Override
            public void onData(ByteSource data) {
                got[0] = data.getBytes();
            }

            @Override
            public void onNotify() {
                failed[0] = true;
            }
        });
        assertEquals(0, receiver.connect());
        byte[] block = bytes(50);
        // The device drops one frame of the next block once, so the receiver has to ask for it
        // again; onNotify firing would mark the transfer as failed.
        jm1.device.loseFrameOnce(1);
        assertTrue(jm1.device.sendBlock(block));
        Jm1Sessions.waitFor("the received block", () -> got[0] != null || failed[0], 20000);
        assertFalse(failed[0]);
        assertArrayEquals(block, got[0]);
        // A separate wait, because the device counts the block as delivered only once the
        // completion answer comes, which can follow onData.
        Jm1Sessions.waitFor("the completion answer", () -> jm1.device.blocksDelivered() == 1, 30000);
    }

    @Test
    public void digitalOutputIsSet() {
        PairingSession session = jm1.open();
        CommandQueue outputs = session.getDescriptor();
        final int[] updates = new int[1];
        outputs.listeners.addListener(() -> updates[0]++);
        // Mask 0x0005 covers outputs 0 and 2 and value 0x0004 turns on only output 2, giving
        // 0x0004; each change fires the listener once.
        assertEquals(0, outputs.submitPacket(0x0005, 0x0004));
        Jm1Sessions.waitFor("output 2 on", () -> jm1.device.outputs() == 0x0004 && updates[0] == 1, 30000);
        // ports 8 and 9 travel in the high bytes of mask and value
        assertEquals(0, outputs.submitPacket(0x0300, 0x0100));
        // Mask 0x0300 with value 0x0100 turns output 8 on and 9 off, and output 2 lies outside the
        // mask and stays on: 0x0104.
        Jm1Sessions.waitFor("output 8 on", () -> jm1.device.outputs() == 0x0104 && updates[0] == 2, 30000);
        assertNotNull(session.worker);
    }

    /** setupAsync blocks until its result is posted to the main thread: call it from another thread. */
    static int setUp(Bm1Device bm1, String user, String password) {
        final Integer[] result = new Integer[1];
        // The call runs on its own thread while waitFor idles the main looper on the test thread,
        // which lets the posted result through.
        new Thread(() -> result[0] = bm1.setupAsync(user, password)).start();
        Jm1Sessions.waitFor("the BM1 setup", () -> result[0] != null, 30000);
        return result[0];
    }

    @Test
    public void bm1SetupLoadsTheDeviceAndUploadsItsReply() {
        PairingSession session = jm1.open();
        Bm1DeviceFactory factory = new Bm1DeviceFactory(jm1.context);
        // The wrong password returns -7 and leaves the device unconfigured; the right one then
        // succeeds with a new device object for the same session.
        assertEquals(-7, setUp(factory.getDevice(session), "owner", "wrong"));
        assertFalse(jm1.device.isBm1Configured());
        assertEquals(0, setUp(factory.getDevice(session), "owner", "secret"));
        assertTrue(jm1.device.isBm1Configured());
    }
}
