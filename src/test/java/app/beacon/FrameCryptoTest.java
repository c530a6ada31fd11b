/*
 * Round-trip and rejection cases for FrameCrypto.encrypt and decrypt, using one fixed 16-byte
 * ASCII key and deterministic data.
 */
package app.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Frame crypto: AES counter mode over [length][data][CRC-16][padding], behind a 16-byte counter block. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameCryptoTest {
    static final byte[] KEY = "0123456789abcdef".getBytes();

    static byte[] data(int n) {
        byte[] d = new byte[n];
        // Byte i is i*7+1 cut to 8 bits, so two calls with the same n give equal arrays to
        // compare.
        for (int i = 0; i < n; i++) d[i] = (byte) (i * 7 + 1);
        return d;
    }

    @Test
    public void framesRoundTripAtEveryPaddingBoundary() {
        // 12 data bytes fill one block exactly; 13 and 300 need padding and several counter blocks
        for (int n : new int[]{1, 12, 13, 300}) {
            byte[] frame = FrameCrypto.encrypt(data(n), KEY);
            // The body is the data plus 4 bytes, rounded up to 16: n 1 gives 16, 12 gives 16, 13
            // gives 32 and 300 gives 304; the 16-byte counter block comes on top.
            int body = (n + 4 + 15) / 16 * 16;
            assertEquals(16 + body, frame.length);
            assertArrayEquals(data(n), FrameCrypto.decrypt(frame, KEY));
        }
    }

    @Test
    public void alteredFrameIsRejected() {
        byte[] frame = FrameCrypto.encrypt(data(20), KEY);
        // Flipping one bit of the body's sixth byte must make decrypt return null.
        frame[16 + 5] ^= 0x01;
        assertNull(FrameCrypto.decrypt(frame, KEY));
        // A 20-byte frame needs a 32-byte body; cutting it to one body block leaves less data than
        // its length field names.
        byte[] cut = Arrays.copyOf(FrameCrypto.encrypt(data(20), KEY), 16 + 16);
        assertNull(FrameCrypto.decrypt(cut, KEY));
        // a counter block with no body, or a body too short to hold its length
        assertNull(FrameCrypto.decrypt(new byte[16], KEY));
        assertNull(FrameCrypto.decrypt(new byte[17], KEY));
    }

    @Test
    public void keysOtherThan16BytesAndEmptyDataAreRefused() {
        // Each call must throw IllegalArgumentException; fail() marks the case where it returns
        // normally.
        try {
            FrameCrypto.encrypt(data(4), new byte[15]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            FrameCrypto.encrypt(new byte[0], KEY);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            FrameCrypto.decrypt(new byte[32], new byte[8]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
