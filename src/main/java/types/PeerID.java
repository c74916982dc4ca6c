/*
 * A peer identifier compared by value, read from four bytes at a given offset of a buffer.
 */
package types;

import auxiliary.Convert;

public class PeerID extends ID {
	public PeerID(int ID) {
		super();
		value = ID;
	}

	public boolean equals(Object other) {
		if (!(other instanceof PeerID)) {
			return false;
		}
		PeerID otherPeerID = (PeerID) other;
		return this.value == otherPeerID.value();
	}

	public static PeerID peerIDfromBytes(byte[] bytes, int startByte) {
		if (bytes == null) {
			return null;
		}
		// A null result is returned when fewer than four bytes remain after startByte.
		if (bytes.length < 4 + startByte) {
			return null;
		}
		return new PeerID(Convert.bytesToInt(bytes, startByte));
	}
}
