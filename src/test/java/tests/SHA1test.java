package tests;

import auxiliary.SHA1;

import junit.framework.TestCase;

/**
 * Compares with the hashes sha1sum prints. share/file0.txt is resolved against the working
 * directory.
 */
public class SHA1test extends TestCase {
	
	public void testFile0Hash() {
		String hash = SHA1.getFileHash("share/file0.txt").toString();

		assertEquals("6588f1767968ac06bc2844240214f163b51ae2ec", hash);
	}

	public void testStringHash() {
		String s = "HelloWorld!";
		String hash = SHA1.getHashOfString(s).toString();
		
		assertEquals("d735871a64133ee062400659cf91b8234d1c1930", hash);
	}

}
