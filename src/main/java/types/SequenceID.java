/*
 * A message sequence identifier with value equality, read from four bytes at an offset. Replies
 * reuse it so they can be matched to requests.
 */
package types;

import auxiliary.Convert;

public class SequenceID extends ID {
	public SequenceID(int value) {
		super();
		this.value = value;
	}

	public boolean equals(Object other) {
		if (!(other instanceof SequenceID)) {
			return false;
		}
		SequenceID otherSequenceID = (SequenceID) other;
		return value == otherSequenceID.value();
	}

	public static SequenceID sequenceIDfromBytes(byte[] bytes, int startByte) {
		if (bytes == null) {
			return null;
		}
		// A null result is returned when fewer than four bytes remain after startByte.
		if (bytes.length < 4 + startByte) {
			return null;
		}
		return new SequenceID(Convert.bytesToInt(bytes, startByte));
	}
}
