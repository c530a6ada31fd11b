/*
 * Encodes and decodes beacon commands that use a fixed 10-byte header. parse turns raw bytes into
 * a Command, then checks it against the ScanService held in session: the function number must
 * equal session.getTimestamp(), and session.validate on the counter must not return -7. Command's
 * byte-array constructor and encode use the same big-endian field layout, so each is the inverse
 * of the other for well-formed input.
 */
package app.beacon;

import app.ble.BluetoothUtils;
import numeric.UInt32;

import util.ByteArrays;

import java.util.Arrays;

public final class CommandParser
{
  public final ScanService session;
  
  public CommandParser(ScanService scanService)
  {
    // getClass() throws NullPointerException for a null service, so session is never null once
    // construction succeeds.
    scanService.getClass();
    session = scanService;
  }
  
  @Deprecated
  public final CommandParser.Command parse(byte[] rawCommand)
  {
    // Null or short input returns null here instead of reaching the Command constructor, which
    // would throw for the same case.
    if ((rawCommand == null) || (rawCommand.length < 10)) {
      return null;
    }
    CommandParser.Command command = new CommandParser.Command(rawCommand);
    // Any function number other than the session's current getTimestamp() value is rejected with
    // IllegalArgumentException.
    long expectedFunctionNumber = session.getTimestamp();
    long functionNumber = command.functionNumber;
    if (functionNumber != expectedFunctionNumber) {
      throw new IllegalArgumentException("value of the function number is invalid:function nuber=" + functionNumber);
    }
    UInt32 counter = command.counter;
    // Only the result -7 rejects the counter; every other return value from validate accepts it.
    if (session.validate(counter.longValue()) == -7) {
      throw new IllegalArgumentException("value of the counter is invalid:counter=" + counter.longValue());
    }
    return command;
  }
  
  public static final class Command
  {
    public final byte commandCode;
    public final boolean extended;
    public final long functionNumber;
    public final UInt32 counter;
    public final byte[] payload;
    public final boolean toDevice;
    
    /**
     * Builds an outgoing command that is always addressed to the device, always has commandCode -1
     * and always carries the 4-byte function field.
     */
    public Command(long counterValue, long function, byte[] data)
    {
      extended = true;
      commandCode = -1;
      toDevice = true;
      counter = UInt32.fromLong(counterValue);
      functionNumber = function;
      payload = data;
    }
    
    public Command(byte[] rawCommand)
    {
      if (rawCommand.length < 10) {
        throw new IllegalArgumentException("length of rawCommand is smaller than 10");
      }
      extended = true;
      boolean isToDevice;
      // Byte 0 equal to 0 marks a command to the device; any other value means it came from the
      // device.
      if (rawCommand[0] == 0) {
        isToDevice = true;
      } else {
        isToDevice = false;
      }
      toDevice = isToDevice;
      // Bytes 1 to 4 form the big-endian unsigned counter, because %02X prints a negative byte as
      // its unsigned two-digit value; for example, bytes 00 00 01 FF give "000001FF", which is
      // 511.
      String hex = String.format("%02X%02X%02X%02X", new Object[] { Byte.valueOf(rawCommand[1]), Byte.valueOf(rawCommand[2]), Byte.valueOf(rawCommand[3]), Byte.valueOf(rawCommand[4]) });
      hex.getClass();
      long counterValue = Long.parseLong(hex, 16);
      if ((0xFFFFFFFFL & counterValue) != counterValue) {
        throw new NumberFormatException("Input " + hex
                + " in base 16 is not in the range of an unsigned integer");
      }
      counter = new UInt32((int)counterValue);
      // Byte 5 is the command code, bytes 6 to 9 are the big-endian function number, and
      // everything from byte 10 on is the payload.
      commandCode = rawCommand[5];
      hex = String.format("%02X%02X%02X%02X", new Object[] { Byte.valueOf(rawCommand[6]), Byte.valueOf(rawCommand[7]), Byte.valueOf(rawCommand[8]), Byte.valueOf(rawCommand[9]) });
      functionNumber = Long.valueOf(hex, 16).longValue();
      payload = ByteArrays.slice(10, rawCommand, rawCommand.length);
    }
    
    /**
     * Throws NullPointerException on every call, so usable instances come only from the other two
     * constructors.
     */
    public Command()
    {
      throw null;
    }
    
    /**
     * Returns null when there is no payload; otherwise it writes the header followed by the
     * payload bytes.
     */
    public final byte[] encode()
    {
      byte[] data = payload;
      if (data == null) {
        return null;
      }
      int length = data.length;
      byte[] encoded;
      int total;
      // The header is 10 bytes when the function field is present and 6 bytes without it.
      if (extended) {
        total = length + 10;
      } else {
        total = length + 6;
      }
      encoded = new byte[total];
      int i = 0;
      // For example, counter 0x0102, code 5, function 7 and payload AA encode as 00 00 00 01 02 05
      // 00 00 00 07 AA; toDevice true is written as 0 and false as 1.
      encoded[0] = (byte)(toDevice ? 0 : 1);
      long value = counter.longValue();
      encoded[1] = (byte)(value >> 24);
      encoded[2] = (byte)((value & 0xFF0000) >> 16);
      encoded[3] = (byte)((value & 0xFF00) >> 8);
      encoded[4] = (byte)(value & 0xFF);
      encoded[5] = commandCode;
      int offset = 6;
      if (extended)
      {
        value = functionNumber;
        encoded[6] = (byte)(value >> 24);
        encoded[7] = (byte)((0xFF0000 & value) >> 16);
        encoded[8] = (byte)((value & 0xFF00) >> 8);
        encoded[9] = (byte)(value & 0xFF);
        offset = 10;
      }
      while (i < length)
      {
        encoded[i + offset] = data[i];
        i++;
      }
      return encoded;
    }
    
    /**
     * Every field except extended is compared, and the payload is compared by content, which
     * matches the fields hashed in hashCode.
     */
    public final boolean equals(Object obj)
    {
      if (!(obj instanceof Command)) {
        return false;
      }
      Command other = (Command)obj;
      if ((commandCode == other.commandCode) && (toDevice == other.toDevice) && (functionNumber == other.functionNumber) && (counter.equals(other.counter))) {
        return Arrays.equals(payload, other.payload);
      }
      return false;
    }
    
    public final int hashCode()
    {
      return Arrays.hashCode(new Object[] { Byte.valueOf(commandCode), Boolean.valueOf(toDevice), Long.valueOf(functionNumber), counter, Arrays.hashCode(payload) });
    }
    
    public final String toString()
    {
      return "commandCode=" + commandCode + ",toDevice=" + toDevice + ",functionNumber=" + functionNumber + ",counter=" + counter + ",payload=" + BluetoothUtils.bytesToHex(payload);
    }
  }
}
