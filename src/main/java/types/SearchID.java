/*
 * A search identifier with value equality and a hashCode equal to its value, so equal IDs hash
 * alike in hash-based collections. It is read from four bytes at a given offset, or null if the
 * buffer is too short.
 */
package types;

import auxiliary.Convert;

public class SearchID extends ID {
	public SearchID(int value) {
		super();
		this.value = value;
	}

	public boolean equals(Object other) {
		if (!(other instanceof SearchID)) {
			return false;
		}
		SearchID otherSearchID = (SearchID) other;
		return value == otherSearchID.value();
	}

	public int hashCode() {
		return value;
	}

	public static SearchID searchIDfromBytes(byte[] bytes, int startByte) {
		if (bytes == null) {
			return null;
		}
		if (bytes.length < 4 + startByte) {
			return null;
		}
		return new SearchID(Convert.bytesToInt(bytes, startByte));
	}
}
