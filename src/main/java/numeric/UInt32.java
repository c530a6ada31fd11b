/*
 * Wraps 32 raw bits and reads them as an unsigned number from 0 to 4294967295. fromLong checks a
 * long against that range, while the constructor takes any int as bits. The Number, comparison and
 * text methods mask or reorder the bits, so negative ints count as values of 2^31 and above.
 */
package numeric;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unsigned 32-bit integer value.
 */
public final class UInt32
  extends Number
  implements Comparable
{
  public static final UInt32 ZERO = new UInt32(0);
  public static final UInt32 ONE = new UInt32(1);
  /**
   * All 32 bits set, read as 4294967295.
   */
  public static final UInt32 MAX_VALUE = new UInt32(-1);
  public final int value;
  
  /**
   * Accepts only 0 to 4294967295, because masking leaves the value unchanged only when no higher
   * bit is set: 4294967295 passes, while -1 and 4294967296 throw IllegalArgumentException.
   */
  public static UInt32 fromLong(long rawValue)
  {
    int inRange = (0xFFFFFFFFL & rawValue) == rawValue ? 1 : 0;
    if (inRange == 0) {
      String template = "value (%s) is outside the range for an unsigned integer value";
      Object arg = Long.valueOf(rawValue);
      try {
        arg = String.valueOf(arg);
      } catch (Exception e) {
        String id = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
        Logger.getLogger("com.google.common.base.Strings")
                .log(Level.WARNING, "Exception during lenientFormat for " + id, e);
        arg = "<" + id + " threw " + e.getClass().getName() + ">";
      }
      // Each %s in the template takes the next argument in turn, so for -1 the message reads
      // "value (-1) is outside the range for an unsigned integer value".
      Object[] args = new Object[] { arg };
      StringBuilder builder = new StringBuilder(template.length() + 16);
      int argIndex = 0;
      int start = 0;
      for (; argIndex < args.length; argIndex++) {
        int placeholder = template.indexOf("%s", start);
        if (placeholder == -1) {
          break;
        }
        builder.append(template, start, placeholder);
        builder.append(args[argIndex]);
        start = placeholder + 2;
      }
      builder.append(template, start, template.length());
      // Arguments without a placeholder are appended in square brackets
      if (argIndex < args.length) {
        builder.append(" [");
        builder.append(args[argIndex]);
        for (int rest = argIndex + 1; rest < args.length; rest++) {
          builder.append(", ");
          builder.append(args[rest]);
        }
        builder.append(']');
      }
      throw new IllegalArgumentException(builder.toString());
    }
    // The cast keeps the low 32 bits, e.g. 4294967295 becomes int -1.
    return new UInt32((int)rawValue);
  }
  
  public final double doubleValue()
  {
    return longValue();
  }
  
  public final boolean equals(Object obj)
  {
    boolean equal = false;
    if (obj instanceof UInt32)
    {
      UInt32 other = (UInt32)obj;
      if (value == other.value) {
        equal = true;
      }
    }
    else
    {
      return false;
    }
    return equal;
  }
  
  public final float floatValue()
  {
    return longValue();
  }
  
  public final int hashCode()
  {
    return value;
  }
  
  public final int compareTo(Object obj)
  {
    UInt32 other = (UInt32)obj;
    // Throws NullPointerException for a null argument; a non-UInt32 argument has already failed
    // the cast with ClassCastException.
    other.getClass();
    int thisValue = value;
    int otherValue = other.value;
    // Flipping the sign bit turns unsigned order into signed order: -1 (4294967295) becomes
    // 0x7FFFFFFF and 0 becomes Integer.MIN_VALUE, so MAX_VALUE sorts above ONE.
    if ((thisValue ^ 0x80000000) < (otherValue ^ 0x80000000)) {
      return -1;
    }
    return thisValue == otherValue ? 0 : 1;
  }
  
  public final int intValue()
  {
    return value;
  }
  
  public final long longValue()
  {
    // Masking drops the sign extension, e.g. value -1 gives 4294967295.
    return value & 0xFFFFFFFFL;
  }
  
  public final String toString()
  {
    return Long.toString(value & 0xFFFFFFFFL, 10);
  }
  
  public UInt32(int bits)
  {
    value = -1 & bits;
  }
}
