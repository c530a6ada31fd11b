package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the chunked messages the session's channels exchange (16-byte chunks, at most 15). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChunkedTransferTest {

    @Test
    public void messagesAreCutIntoAtMostFifteenChunksAndReadBackInOrder() {
        Jm1Sessions jm1 = new Jm1Sessions();
        try {
            PairingSession session = jm1.open();
            KeyManager keys = (KeyManager) session.channels[2];
            // 241 bytes would need 16 chunks: refused before anything is written
            assertEquals(-1, keys.sendMessage(0xF010, new byte[241]));
            // three chunks go out; the device refuses the content at the last one (status 3)
            assertEquals(-10, keys.sendMessage(0xF010, new byte[40]));
            // the refusal also goes to the records channel (registered under 0xF010 too): let it pass
            // before readRecords opens that channel's exchange, or it is taken as readRecords' answer
            jm1.device.settle();
            // records 2 and 7 come back as a two-chunk message: [2][16][id], [7][1][tx power]
            SparseArray<byte[]> records = new SparseArray<>();
            assertEquals(0, session.readRecords(new byte[]{0x42}, records));
            assertArrayEquals(jm1.device.id, records.get(2));
            assertArrayEquals(new byte[]{(byte) jm1.device.txPower}, records.get(7));
        } finally {
            jm1.close();
        }
    }

    @Test
    public void nothingIsSentBeforeCommunicationStarts() {
        PairingSession session = new PairingSession(RuntimeEnvironment.getApplication(), null, new byte[16], "x");
        try {
            session.channels[2].sendMessage(0xF011, new byte[4]);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
