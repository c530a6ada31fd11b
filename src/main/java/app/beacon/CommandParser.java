package app.beacon;

import app.ble.BluetoothUtils;
import numeric.UInt32;

import util.ByteArrays;

import java.util.Arrays;

public final class CommandParser
{
  public final ScanService session;
  
  public CommandParser(ScanService paramScanService)
  {
    paramScanService.getClass();
    session = paramScanService;
  }
  
  @Deprecated
  public final CommandParser.Command parse(byte[] paramArrayOfByte)
  {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length < 10)) {
      return null;
    }
    CommandParser.Command command = new CommandParser.Command(paramArrayOfByte);
    long l1 = session.getTimestamp();
    long l2 = command.functionNumber;
    if (l2 != l1) {
      throw new IllegalArgumentException("value of the function number is invalid:function nuber=" + l2);
    }
    UInt32 counter = command.counter;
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
    
    public Command(long paramLong1, long paramLong2, byte[] paramArrayOfByte)
    {
      extended = true;
      commandCode = -1;
      toDevice = true;
      counter = UInt32.fromLong(paramLong1);
      functionNumber = paramLong2;
      payload = paramArrayOfByte;
    }
    
    public Command(byte[] paramArrayOfByte)
    {
      if (paramArrayOfByte.length < 10) {
        throw new IllegalArgumentException("length of rawCommand is smaller than 10");
      }
      extended = true;
      boolean bool;
      if (paramArrayOfByte[0] == 0) {
        bool = true;
      } else {
        bool = false;
      }
      toDevice = bool;
      String localObject = String.format("%02X%02X%02X%02X", new Object[] { Byte.valueOf(paramArrayOfByte[1]), Byte.valueOf(paramArrayOfByte[2]), Byte.valueOf(paramArrayOfByte[3]), Byte.valueOf(paramArrayOfByte[4]) });
      localObject.getClass();
      long l = Long.parseLong(localObject, 16);
      if ((0xFFFFFFFFL & l) != l) {
        throw new NumberFormatException("Input " + localObject
                + " in base 16 is not in the range of an unsigned integer");
      }
      counter = new UInt32((int)l);
      commandCode = paramArrayOfByte[5];
      localObject = String.format("%02X%02X%02X%02X", new Object[] { Byte.valueOf(paramArrayOfByte[6]), Byte.valueOf(paramArrayOfByte[7]), Byte.valueOf(paramArrayOfByte[8]), Byte.valueOf(paramArrayOfByte[9]) });
      functionNumber = Long.valueOf(localObject, 16).longValue();
      payload = ByteArrays.slice(10, paramArrayOfByte, paramArrayOfByte.length);
    }
    
    public Command()
    {
      throw null;
    }
    
    public final byte[] encode()
    {
      byte[] arrayOfByte2 = payload;
      if (arrayOfByte2 == null) {
        return null;
      }
      int j = arrayOfByte2.length;
      byte[] arrayOfByte1;
      int total;
      if (extended) {
        total = j + 10;
      } else {
        total = j + 6;
      }
      arrayOfByte1 = new byte[total];
      boolean bool = toDevice;
      int i = 0;
      arrayOfByte1[0] = ((byte)(bool ? 0 : 1));
      long l1 = counter.longValue();
      arrayOfByte1[1] = ((byte)(int)(l1 >> 24));
      arrayOfByte1[2] = ((byte)(int)((l1 & 0xFF0000) >> 16));
      arrayOfByte1[3] = ((byte)(int)((l1 & 0xFF00) >> 8));
      arrayOfByte1[4] = ((byte)(int)(l1 & 0xFF));
      arrayOfByte1[5] = commandCode;
      int k = 6;
      if (extended)
      {
        l1 = functionNumber;
        arrayOfByte1[6] = ((byte)(int)(l1 >> 24));
        arrayOfByte1[7] = ((byte)(int)((0xFF0000 & l1) >> 16));
        arrayOfByte1[8] = ((byte)(int)((l1 & 0xFF00) >> 8));
        arrayOfByte1[9] = ((byte)(int)(l1 & 0xFF));
        k = 10;
      }
      while (i < j)
      {
        arrayOfByte1[(i + k)] = arrayOfByte2[i];
        i++;
      }
      return arrayOfByte1;
    }
    
    public final boolean equals(Object paramObject)
    {
      boolean bool2 = paramObject instanceof Command;
      boolean bool1 = false;
      if (!bool2) {
        return false;
      }
      Command other = (Command)paramObject;
      byte b = other.commandCode;
      if ((commandCode == b) && (toDevice == other.toDevice) && (functionNumber == other.functionNumber) && (counter.equals(other.counter))) {
        return Arrays.equals(payload, other.payload);
      }
      return bool1;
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
