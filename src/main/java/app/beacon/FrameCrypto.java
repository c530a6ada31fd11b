/*
 * Seals and opens byte frames using AES-128 in counter mode with a CRC-16 integrity check. encrypt
 * prefixes the data with a 2-byte length, appends crc16 of that prefix and data, and zero-pads the
 * result to a multiple of 16. It then XORs each block with a keystream derived from a fresh random
 * 16-byte counter and prepends that counter. decrypt reverses these steps and returns the data
 * only when both the CRC and the padded size match. Bad sizes raise IllegalArgumentException, and
 * null arguments raise NullPointerException.
 */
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
    // The service is only checked for null and is not kept.
    paramScanService.getClass();
  }
  
  /**
   * CRC-16 with reflected polynomial 0x8408 and initial value 0xFFFF.
   */
  public static int crc16(byte[] bytes)
  {
    int crc = 65535;
    for (byte b : bytes)
    {
      int data = b & 0xFF;
      for (int j = 0; j < 8; j++)
      {
        // Bits are taken least significant first; when the CRC's low bit differs from the data
        // bit, the shifted CRC is XORed with 0x8408, and an empty array returns 0xFFFF.
        int lowBit = (crc ^ data) & 0x1;
        crc >>= 1;
        if (lowBit != 0) {
          crc ^= 0x8408;
        }
        data >>= 1;
      }
    }
    return crc & 0xFFFF;
  }
  
  /**
   * Frame layout: 16-byte initial counter block, then the AES counter-mode encrypted
   * block of 2-byte length, data, 2-byte CRC and zero padding.
   */
  @Deprecated
  public static byte[] decrypt(byte[] frame, byte[] key)
  {
    byte[] result = null;
    int status;
    if ((frame == null) || (key == null)) {
      throw null;
    }
    // A frame must hold at least the 16-byte initial counter, and the key must be 16 bytes;
    // otherwise status -3 leads to IllegalArgumentException.
    if ((frame.length >= 16) && (key.length == 16))
    {
      byte[] initialCounter = ByteArrays.slice(0, frame, 16);
      byte[] body = ByteArrays.slice(16, frame, frame.length);
      byte[] plain = ByteArrays.concat(null, body);
      // Only whole 16-byte blocks are XORed; a trailing partial block stays as it is, and the size
      // check below then rejects the frame, because a valid body is always a multiple of 16.
      for (int block = 0; block < body.length / 16; block++)
      {
        byte[] counterBlock = ByteArrays.concat(null, initialCounter);
        // The counter block is the initial counter with block added to its last byte. For example,
        // last byte 0xFE and block 3 give 0x101, so byte 15 becomes 0x01 and the low bit of byte
        // 14 is set.
        int j = Integer.parseInt(String.format("%02X", new Object[] { Byte.valueOf(counterBlock[15]) }), 16) + block;
        if (j > 255) {
          counterBlock[14] |= 0x1;
        }
        counterBlock[15] = (byte)j;
        byte[] keyStream;
        try
        {
          // ENCRYPT_MODE is used for decryption too, because counter mode XORs the same keystream
          // in both directions.
          Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
          cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES/ECB/NoPadding"));
          keyStream = cipher.doFinal(counterBlock);
        }
        catch (NoSuchAlgorithmException e)
        {
          e.printStackTrace();
          // Each checked crypto exception is printed and then rethrown as an unchecked
          // IllegalStateException.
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
          plain[block * 16 + j] ^= keyStream[j];
        }
      }
      // The first two bytes give, big-endian, the length of the header plus the data; the CRC is
      // stored right after, at [length] and [length+1], and the check below keeps both CRC bytes
      // inside plain.
      int length = plain.length < 2 ? plain.length : (plain[0] << 8 & 0xFF00 | plain[1] & 0xFF);
      if (length + 1 >= plain.length)
      {
        result = new byte[0];
        status = -11;
      }
      else
      {
        int storedCrc = plain[length] << 8 & 0xFF00 | plain[length + 1] & 0xFF;
        // For example, 5 data bytes give length 7 and 9 unpadded bytes, so padding is 7 and the
        // body must be exactly 16 bytes.
        int computedCrc = crc16(ByteArrays.slice(0, plain, length));
        int unpaddedLength = length + 2;
        int rest = unpaddedLength % 16;
        int padding = rest == 0 ? 0 : 16 - rest;
        result = ByteArrays.slice(2, plain, length);
        if ((storedCrc == computedCrc) && (body.length == unpaddedLength + padding)) {
          status = 0;
        } else {
          status = -11;
        }
      }
    }
    else
    {
      status = -3;
    }
    // Status -3 becomes an exception, while status -11 (a bad length, CRC or size) returns null.
    if (status == -3) {
      throw new IllegalArgumentException();
    }
    if (status == -11) {
      return null;
    }
    return result;
  }
  
  @Deprecated
  public static byte[] encrypt(byte[] data, byte[] key)
  {
    byte[] result = null;
    int status;
    if ((data == null) || (key == null)) {
      throw null;
    }
    // The limit keeps data length plus 2 within the 16-bit length field: 65533 + 2 = 65535.
    if ((data.length != 0) && (data.length <= 65533) && (key.length == 16))
    {
      // A new random initial counter is drawn for each call and sent unencrypted as the first 16
      // bytes of the output.
      byte[] initialCounter = new SecureRandom().generateSeed(16);
      int length = data.length + 2;
      byte[] framed = ByteArrays.concat(new byte[] { (byte)(length >> 8 & 0xFF), (byte)(length & 0xFF) }, data);
      int k = crc16(framed);
      framed = ByteArrays.concat(framed, (byte)(k >> 8 & 0xFF), (byte)(k & 0xFF));
      // Pads to the next multiple of 16; for example, 9 framed bytes get 7 zero bytes.
      k = framed.length % 16;
      if (k == 0) {
        k = 0;
      } else {
        k = 16 - k;
      }
      framed = ByteArrays.concat(framed, new byte[k]);
      for (int block = 0; block < framed.length / 16; block++)
      {
        byte[] counterBlock = ByteArrays.concat(null, initialCounter);
        k = Integer.parseInt(String.format("%02X", new Object[] { Byte.valueOf(counterBlock[15]) }), 16) + block;
        if (k > 255) {
          counterBlock[14] |= 0x1;
        }
        counterBlock[15] = (byte)k;
        byte[] keyStream;
        try
        {
          Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
          cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES/ECB/NoPadding"));
          keyStream = cipher.doFinal(counterBlock);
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
      // The output is the counter followed by the ciphertext, the layout decrypt expects.
      result = ByteArrays.concat(initialCounter, framed);
      status = 0;
    }
    else
    {
      status = -3;
    }
    if (status == -3) {
      throw new IllegalArgumentException();
    }
    return result;
  }
}
