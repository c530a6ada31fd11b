package app.beacon;

import app.ble.DeviceIdHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import util.ByteArrays;

public final class FrameCrypto
{
  static
  {
    int i = DeviceIdHelper.seed;
  }
  
  public FrameCrypto(ScanService paramScanService)
  {
    paramScanService.getClass();
  }
  
  /**
   * CRC-16 with reflected polynomial 0x8408 and initial value 0xFFFF.
   */
  public static int crc16(byte[] paramArrayOfByte)
  {
    int n = 65535;
    for (byte b : paramArrayOfByte)
    {
      int data = b & 0xFF;
      for (int j = 0; j < 8; j++)
      {
        int k = (n ^ data) & 0x1;
        n >>= 1;
        if (k != 0) {
          n ^= 0x8408;
        }
        data >>= 1;
      }
    }
    return n & 0xFFFF;
  }
  
  /**
   * Frame layout: 16-byte initial counter block, then the AES counter-mode encrypted
   * block of 2-byte length, data, 2-byte CRC and zero padding.
   */
  @Deprecated
  public static byte[] decrypt(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    byte[] arrayOfByte = null;
    int i;
    if ((paramArrayOfByte1 == null) || (paramArrayOfByte2 == null)) {
      throw null;
    }
    if ((paramArrayOfByte1.length >= 16) && (paramArrayOfByte2.length == 16))
    {
      byte[] arrayOfByte2 = ByteArrays.slice(0, paramArrayOfByte1, 16);
      byte[] body = ByteArrays.slice(16, paramArrayOfByte1, paramArrayOfByte1.length);
      byte[] arrayOfByte1 = ByteArrays.concat(null, body);
      for (int block = 0; block < body.length / 16; block++)
      {
        byte[] arrayOfByte3 = ByteArrays.concat(null, arrayOfByte2);
        int j = Integer.parseInt(String.format("%02X", new Object[] { Byte.valueOf(arrayOfByte3[15]) }), 16) + block;
        if (j > 255) {
          arrayOfByte3[14] |= 0x1;
        }
        arrayOfByte3[15] = ((byte)j);
        byte[] keyStream;
        try
        {
          Cipher localCipher = Cipher.getInstance("AES/ECB/NoPadding");
          localCipher.init(1, new SecretKeySpec(paramArrayOfByte2, "AES/ECB/NoPadding"));
          keyStream = localCipher.doFinal(arrayOfByte3);
        }
        catch (NoSuchAlgorithmException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (NoSuchPaddingException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (InvalidKeyException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (IllegalBlockSizeException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (BadPaddingException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        for (j = 0; j < 16; j++) {
          arrayOfByte1[block * 16 + j] ^= keyStream[j];
        }
      }
      int m = arrayOfByte1.length < 2 ? arrayOfByte1.length : (arrayOfByte1[0] << 8 & 0xFF00 | arrayOfByte1[1] & 0xFF);
      if (m + 1 >= arrayOfByte1.length)
      {
        arrayOfByte = new byte[0];
        i = -11;
      }
      else
      {
        int storedCrc = arrayOfByte1[m] << 8 & 0xFF00 | arrayOfByte1[m + 1] & 0xFF;
        int computedCrc = crc16(ByteArrays.slice(0, arrayOfByte1, m));
        int k = m + 2;
        int rest = k % 16;
        int padding = rest == 0 ? 0 : 16 - rest;
        arrayOfByte = ByteArrays.slice(2, arrayOfByte1, m);
        if ((storedCrc == computedCrc) && (body.length == k + padding)) {
          i = 0;
        } else {
          i = -11;
        }
      }
    }
    else
    {
      i = -3;
    }
    if (i == -3) {
      throw new IllegalArgumentException();
    }
    if (i == -11) {
      return null;
    }
    return arrayOfByte;
  }
  
  @Deprecated
  public static byte[] encrypt(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    byte[] arrayOfByte = null;
    int i;
    if ((paramArrayOfByte1 == null) || (paramArrayOfByte2 == null)) {
      throw null;
    }
    if ((paramArrayOfByte1.length != 0) && (paramArrayOfByte1.length <= 65533) && (paramArrayOfByte2.length == 16))
    {
      byte[] arrayOfByte2 = new SecureRandom().generateSeed(16);
      int length = paramArrayOfByte1.length + 2;
      byte[] framed = ByteArrays.concat(new byte[] { (byte)(length >> 8 & 0xFF), (byte)(length & 0xFF) }, paramArrayOfByte1);
      int k = crc16(framed);
      framed = ByteArrays.concat(framed, (byte)(k >> 8 & 0xFF), (byte)(k & 0xFF));
      k = framed.length % 16;
      if (k == 0) {
        k = 0;
      } else {
        k = 16 - k;
      }
      framed = ByteArrays.concat(framed, new byte[k]);
      for (int block = 0; block < framed.length / 16; block++)
      {
        byte[] arrayOfByte1 = ByteArrays.concat(null, arrayOfByte2);
        k = Integer.parseInt(String.format("%02X", new Object[] { Byte.valueOf(arrayOfByte1[15]) }), 16) + block;
        if (k > 255) {
          arrayOfByte1[14] |= 0x1;
        }
        arrayOfByte1[15] = ((byte)k);
        byte[] keyStream;
        try
        {
          Cipher localCipher = Cipher.getInstance("AES/ECB/NoPadding");
          localCipher.init(1, new SecretKeySpec(paramArrayOfByte2, "AES/ECB/NoPadding"));
          keyStream = localCipher.doFinal(arrayOfByte1);
        }
        catch (NoSuchAlgorithmException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (NoSuchPaddingException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (InvalidKeyException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (IllegalBlockSizeException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        catch (BadPaddingException e)
        {
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        for (k = 0; k < 16; k++) {
          framed[block * 16 + k] ^= keyStream[k];
        }
      }
      arrayOfByte = ByteArrays.concat(arrayOfByte2, framed);
      i = 0;
    }
    else
    {
      i = -3;
    }
    if (i == -3) {
      throw new IllegalArgumentException();
    }
    return arrayOfByte;
  }
}
