/*
 * Builds and reads "text,code" device strings: `compose(7, "abc")` gives "abc,7", and `parse`
 * turns that back into service text "abc" and type code 7. Only `parse` sets `rawText`.
 */
package app.beacon3;

public final class Jm1DeviceId {
	public final String serviceUuid;
	public final int typeCode;
	public String rawText;

	public Jm1DeviceId(String deviceText, int typeRef) {
		if (deviceText == null) {
			throw new IllegalArgumentException();
		} else {
			serviceUuid = deviceText;
			typeCode = typeRef;
		}
	}

	public static String compose(int code, String deviceText) {
		if (deviceText == null || code < 0)
			return null;
		else
			return new StringBuilder(deviceText).append(",").append(code)
					.toString(); 
	}

	public static Jm1DeviceId parse(String str) {
		if (str == null)
			return null;
		String as[] = str.split(",");
		Jm1DeviceId jm1id = null;
		// Accepts two or three comma parts and ignores a third; other counts return null, and a
		// non-numeric code throws `NumberFormatException`.
		if (as.length < 2 || 4 <= as.length) {
		} else {
			jm1id = null;
			jm1id = new Jm1DeviceId(as[0], Integer.parseInt(as[1]));
			jm1id.rawText = str;
		}
		return jm1id;
	}

	@Override
	public final String toString() {
		return (new StringBuilder("HDKJM1ID: deviceID:"))
				.append(rawText).append(", serviceUUID:")
				.append(serviceUuid).append(", jm1Type:")
				.append(typeCode).append(", jm1UniqueID:null").toString();
	}
}
