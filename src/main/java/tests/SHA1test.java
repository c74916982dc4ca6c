package tests;

import auxiliary.SHA1;

import junit.framework.TestCase;

/**
 * Prints hashes without asserting anything. share/file0.txt is resolved against the working
 * directory.
 */
public class SHA1test extends TestCase {
	
	public void testFile0Hash() {
		String hash = SHA1.getFileHash("share/file0.txt").toString();

		System.out.println(hash);
	}

	public void testStringHash() {
		String s = "HelloWorld!";
		String hash = SHA1.getHashOfString(s).toString();
		
		System.out.println(hash);
	}

}
