package auxiliary;

public class Convert {

	/** returns a big-endian byte array representation of
	 * the given integer value
	 */
	public static byte[] intToBytes(int value) {
		// Big-endian: the most significant byte comes first, so 0x01020304 becomes {1, 2, 3, 4}.
		byte[] bytes = new byte[4];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)((value >> ((bytes.length - 1 - i) * 8)) & 0xff);	
		return bytes;
	}
	
	/**
	 * Reads four big-endian bytes from offset to offset + 3, so bytes must hold at least offset +
	 * 4 entries.
	 */
	public static int bytesToInt(byte[] bytes, int offset) {
		int value = 0;
		for (int i = 3; i >= 0; i--) {
			int shift = (3 - i) * 8;
			int b = bytes[i + offset];
			// Maps a negative signed byte to its unsigned value, for example -1 to 255 and -128 to
			// 128. Without it, sign extension would set every higher bit when ORed in.
			if (b < 0) b = (((-b) ^ 0xff) + 1); /* two's complement conversion */
			value |= b << shift;
		}
		return value;
	}
	
	public static byte[] longToBytes(long value) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)((int)(value >> ((bytes.length - 1 - i) * 8)) & 0xff);	
		return bytes;
	}
	
	/**
	 * Reads eight big-endian bytes from offset to offset + 7.
	 */
	public static long bytesToLong(byte[] bytes, int offset) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			int shift = (7 - i) * 8;
			long b = bytes[i + offset];
			if (b < 0) b = (((-b) ^ 0xff) + 1); /* two's complement conversion */
			value |= b << shift;
		}
		return value;
	}
	
	public static byte[] shortToBytes(short value) {
		byte[] bytes = new byte[2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)((value >> ((bytes.length - 1 - i) * 8)) & 0xff);	
		return bytes;
	}
	
	public static short bytesToShort(byte[] bytes, int offset) {
		short value = 0;
		for (int i = 1; i >= 0; i--) {
			int shift = (1 - i) * 8;
			int b = bytes[i + offset];
			if (b < 0) b = (((-b) ^ 0xff) + 1); /* two's complement conversion */
			// The compound OR narrows back to short, so the bytes 0xff 0xff give -1.
			value |= b << shift;
		}
		return value;
	}
	
	
	/* basic alphahex encoding feature */
	
	public static byte alphaHexToByte(char c) {
		// Expects lowercase hex digits; no other input is checked.
		if (c >= 'a' && c <= 'f')
			return (byte)(10 + (c - 'a'));
		else
			return (byte)(c - '0');
	}
	
	public static byte alphaHexToByte(char c1, char c2) {
		// High nibble times 16 plus low nibble: "ff" gives 255, which the cast turns into -1.
		return (byte)(alphaHexToByte(c1) * 16 + alphaHexToByte(c2));
	}
	
	public static byte alphaHexToByte(String hex) {
		return alphaHexToByte(hex.charAt(0), hex.charAt(1));
	}
	
	public static String byteToAlphaHex(byte b) {
		// Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero: 0x0a
		// becomes "10a", then "0a".
		return Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
	}
	
	/** parses string into unsigned byte array.
	 * missing hex values are set to character '0'
	 */
	public static byte[] alphaHexStringToBytes(String hex) {
		return alphaHexStringToBytes(hex, -1);
	}
	
	/** parses string into unsigned byte array,
	 * loads an user defined amount of bytes,
	 * missing hex values are set to character '0'.
	 */
	public static byte[] alphaHexStringToBytes(String hex, int number_of_bytes) {
		
		/* correct the number of bytes */
		if (number_of_bytes < 0)
			number_of_bytes = (hex.length() + 1) / 2;
		
		/* convert the string to a byte array */
		byte[] bytes = new byte[number_of_bytes];
		// An odd-length string pads the last nibble with '0': "abc" gives {0xab, 0xc0}. Extra
		// requested bytes become 0.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = alphaHexToByte(2 * i < hex.length() ? hex.charAt(2 * i) : '0',
							2 * i + 1 < hex.length() ? hex.charAt(2 * i + 1) : '0');
		
		return bytes;
	}
	
	public static String bytesToAlphaHexString(byte[] bytes) {
		StringBuffer padded_string = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			padded_string.append(byteToAlphaHex(bytes[i]));
		return padded_string.toString();
	}

}
