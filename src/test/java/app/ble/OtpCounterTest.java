package app.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of the session's 32-bit OTP counters (outgoing counter, incoming acceptance window). */
public class OtpCounterTest {

    @Test
    public void outgoingCounterReturnsThenIncrementsAndWraps() {
        OtpCounter otp = new OtpCounter();
        otp.setCounter(0xFFFFFFFEL);
        assertEquals(0xFFFFFFFEL, otp.nextCounter());
        assertEquals(0xFFFFFFFFL, otp.nextCounter());
        assertEquals(0L, otp.nextCounter());
        assertEquals(1L, otp.nextCounter());
    }

    @Test
    public void incomingCounterMustStayWithinTenOfTheWindow() {
        OtpCounter otp = new OtpCounter();
        otp.resync(1000);
        assertEquals(0, otp.validate(1000));
        // the same counter again is a replay
        assertEquals(-7, otp.validate(1000));
        // the window is now 1001: up to 1011 is accepted, 1012 is too far ahead
        assertEquals(-7, otp.validate(1012));
        assertEquals(0, otp.validate(1011));
        // counters behind the moved window are refused
        assertEquals(-7, otp.validate(1005));
        assertEquals(0, otp.validate(1012));
    }

    @Test
    public void windowWrapsAroundTheTopOfTheRange() {
        OtpCounter otp = new OtpCounter();
        otp.resync(0xFFFFFFFAL);
        // 2 is 8 past 0xFFFFFFFA modulo 2^32
        assertEquals(0, otp.validate(2));
        assertEquals(-7, otp.validate(0xFFFFFFFBL));
        assertEquals(0, otp.validate(3));
    }
}
