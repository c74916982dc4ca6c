/*
 * Holds a SHA-1 digest as a value. Factories hash a file or a UTF-8 string with MessageDigest and
 * return null on failure. Equality and hash code follow the array contents, and ordering compares
 * the bytes as unsigned numbers. The constructor keeps the given array itself rather than a copy,
 * so later changes to that array show through.
 */
package auxiliary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A SHA-1 checksum. Checksums are ordered by their bytes taken unsigned, so the all-zero value of
 * SHA1() sorts no higher than any real checksum.
 */
public class SHA1 implements Comparable<Object> {
	public static final int SHA1_LENGTH = 20;

	private byte[] value;

	public SHA1() {
		this(new byte[SHA1_LENGTH]);
	}

	public SHA1(byte[] value) {
		this.value = value;
	}

	public byte[] value() {
		return value;
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public static SHA1 getFileHash(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[65536];
			// The loop stops when read returns -1 at the end of the file, so an empty file yields
			// the digest of zero bytes.
			for (int n; (n = in.read(buffer)) > 0;)
				md.update(buffer, 0, n);
			return new SHA1(md.digest());
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static SHA1 getHashOfString(String s) {
		try {
			return new SHA1(MessageDigest.getInstance("SHA-1").digest(s.getBytes(Charset.forName("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return Convert.bytesToAlphaHexString(value);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SHA1))
			return false;
		return Arrays.equals(value, ((SHA1) other).value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	public int compareTo(Object other) {
		if (!(other instanceof SHA1))
			throw new ClassCastException();
		byte[] o = ((SHA1) other).value;
		for (int i = 0; i < value.length && i < o.length; i++)
			if (value[i] != o[i])
				return (value[i] & 0xff) - (o[i] & 0xff);
		// When one array is a prefix of the other, the shorter array sorts first; equal arrays
		// give 0.
		return value.length - o.length;
	}
}
