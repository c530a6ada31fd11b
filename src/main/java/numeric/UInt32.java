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
  public static final UInt32 MAX_VALUE = new UInt32(-1);
  public final int value;
  
  public static UInt32 fromLong(long paramLong)
  {
    int i = (0xFFFFFFFFL & paramLong) == paramLong ? 1 : 0;
    if (i == 0) {
      String template = "value (%s) is outside the range for an unsigned integer value";
      Object arg = Long.valueOf(paramLong);
      try {
        arg = String.valueOf(arg);
      } catch (Exception e) {
        String id = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
        Logger.getLogger("com.google.common.base.Strings")
                .log(Level.WARNING, "Exception during lenientFormat for " + id, e);
        arg = "<" + id + " threw " + e.getClass().getName() + ">";
      }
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
    return new UInt32((int)paramLong);
  }
  
  public final double doubleValue()
  {
    return longValue();
  }
  
  public final boolean equals(Object paramObject)
  {
    boolean bool = false;
    if ((paramObject instanceof UInt32))
    {
      UInt32 other = (UInt32)paramObject;
      if (value == other.value) {
        bool = true;
      }
    }
    else
    {
      return false;
    }
    return bool;
  }
  
  public final float floatValue()
  {
    return longValue();
  }
  
  public final int hashCode()
  {
    return value;
  }
  
  public final int compareTo(Object paramObject)
  {
    UInt32 other = (UInt32)paramObject;
    other.getClass();
    int i = value;
    int j = other.value;
    if ((i ^ 0x80000000) < (j ^ 0x80000000)) {
      return -1;
    }
    return i == j ? 0 : 1;
  }
  
  public final int intValue()
  {
    return value;
  }
  
  public final long longValue()
  {
    return value & 0xFFFFFFFFL;
  }
  
  public final String toString()
  {
    return Long.toString(value & 0xFFFFFFFFL, 10);
  }
  
  public UInt32(int paramInt)
  {
    value = (-1 & paramInt);
  }
}
