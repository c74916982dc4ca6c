/*
 * Round-trip tests for Convert. Each test encodes a value and decodes it at offset 0, expecting
 * the value back, for int, short and long at zero, a small positive, a small negative and both
 * extremes. The alpha-hex tests check single bytes, whole strings, and the length-taking variant
 * of alphaHexStringToBytes.
 */
package tests;

import auxiliary.Convert;

import junit.framework.TestCase;

public class ConvertTest extends TestCase {
	
	public void testBytesToInt_zero() {
		int x = 0;
		// If the decoded value differs from the original, the encode/decode pair lost or misplaced
		// bits, including the sign.
		if(x != Convert.bytesToInt(Convert.intToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToInt_positive() {
		int x = 678;
		if(x != Convert.bytesToInt(Convert.intToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToInt_negative() {
		int x = -324;
		if(x != Convert.bytesToInt(Convert.intToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToInt_minValue() {
		int x = Integer.MIN_VALUE;
		if(x != Convert.bytesToInt(Convert.intToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToInt_maxValue() {
		int x = Integer.MAX_VALUE;
		if(x != Convert.bytesToInt(Convert.intToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToShort_zero() {
		short x = 0;
		if(x != Convert.bytesToShort(Convert.shortToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToShort_positive() {
		short x = 678;
		if(x != Convert.bytesToShort(Convert.shortToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesShort_negative() {
		short x = -324;
		if(x != Convert.bytesToShort(Convert.shortToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToShort_minValue() {
		short x = Short.MIN_VALUE;
		if(x != Convert.bytesToShort(Convert.shortToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToShort_maxValue() {
		short x = Short.MAX_VALUE;
		if(x != Convert.bytesToShort(Convert.shortToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToLong_zero() {
		long x = 0;
		if(x != Convert.bytesToLong(Convert.longToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToLong_positive() {
		long x = 678;
		if(x != Convert.bytesToLong(Convert.longToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToLong_negative() {
		long x = -324;
		if(x != Convert.bytesToLong(Convert.longToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToLong_minValue() {
		long x = Long.MIN_VALUE;
		if(x != Convert.bytesToLong(Convert.longToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testBytesToLong_maxValue() {
		long x = Long.MAX_VALUE;
		if(x != Convert.bytesToLong(Convert.longToBytes(x), 0)) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_maxValue() {
		
		byte b = Byte.MAX_VALUE;
		// Prints each byte from -128 to 126 with its encoding and decoding. The loop ends when b
		// reaches 127, so the check below tests Byte.MAX_VALUE.
		for(b = Byte.MIN_VALUE;b<Byte.MAX_VALUE;++b) {
			System.out.println("" + b + " " + Convert.byteToAlphaHex(b) + " " + Convert.alphaHexToByte(Convert.byteToAlphaHex(b)));
		}
		if(b != Convert.alphaHexToByte(Convert.byteToAlphaHex(b))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_minValue() {
		byte b = Byte.MIN_VALUE;
		System.out.print(b);
		System.out.println(" " + Convert.byteToAlphaHex(b));
		if(b != Convert.alphaHexToByte(Convert.byteToAlphaHex(b))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_1() {
		// 22 characters here; strings that decode to bytes must re-encode to the identical text.
		String s = "abbcc1d1fe516cfd156318";
		
		if(!s.equals(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes(s)))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_2() {
		String s = "";
		
		if(!s.equals(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes(s)))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_3() {
		String s = "0000000000000000000000";
		
		if(!s.equals(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes(s)))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_4() {
		String s = "a0bf1238ec849e49bc31ef8a9b13ce89b46f463d1bc0";
		
		if(!s.equals(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes(s)))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_5() {
		System.out.println(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes("", 10)));
		// With a length of 10, the empty input comes back as 20 zero characters, so the result is
		// padded to the requested byte count at two characters per byte.
		if(!"00000000000000000000".equals(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes("", 10)))) {
			fail();
		}
	}
	
	public void testAlphaHexToByte_6() {

		// With a length of 2, the 16-character input is cut to two bytes, and the expected text
		// equals its first four characters.
		if(!"0000".equals(Convert.bytesToAlphaHexString(Convert.alphaHexStringToBytes("0000abcefbc124f8", 2)))) {
			fail();
		}
	}

}
