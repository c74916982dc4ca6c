/*
 * Holds a peer's ID, IP address and port, compared for equality on all three. Its ordering sorts
 * by ID value first, then places peers without an ID before peers with one, then compares address
 * bytes, then port.
 */
package types;

import java.net.InetAddress;

public class PeerInfo implements Comparable<Object> {
	private PeerID id;
	private InetAddress ip;
	private int port;

	public PeerInfo(PeerID id, InetAddress ip, int port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}

	public PeerID id() {
		return id;
	}

	public InetAddress ip() {
		return ip;
	}

	public int port() {
		return port;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PeerInfo)) {
			return false;
		}
		PeerInfo peer = (PeerInfo) other;

		// A null ID matches only another null ID. ip is dereferenced, so it must be non-null on
		// this side.
		if (id == null && peer.id() == null || id != null && id.equals(peer.id())) {
			if (ip.equals(peer.ip())) {
				return port == peer.port();
			}
		}
		return false;
	}

	public int compareTo(Object peerObject) {
		if (!(peerObject instanceof PeerInfo)) {
			throw new ClassCastException();
		}
		PeerInfo otherPeer = (PeerInfo) peerObject;

		// Case both objects have ids
		if (id != null && otherPeer.id() != null) {
			// First compare ids
			if (id.value() < otherPeer.id().value()) {
				return -1;
			} else if (id.value() > otherPeer.id().value()) {
				return 1;
			}
		}

		// One of the objects has no id
		if ((id != null) != (otherPeer.id() != null)) {
			if (id == null) {
				return -1;
			} else {
				return 1;
			}
		}

		// Only the first four address bytes are compared, as a signed difference, e.g. 10 against
		// 200 (stored as -56) gives 66.
		if (!ip.equals(otherPeer.ip())) {
			byte[] ownAddress = ip.getAddress();
			byte[] otherAddress = otherPeer.ip().getAddress();
			for (int i = 0; i < 4; i++) {
				if (ownAddress[i] != otherAddress[i]) {
					return ownAddress[i] - otherAddress[i];
				}
			}
		}

		// Equal ID, address and port give 0, consistent with equals.
		if (port < otherPeer.port()) {
			return -1;
		} else if (port > otherPeer.port()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PeerInfo id: ");
		sb.append((this.id == null? "null" : this.id.value));
		sb.append(" ip: ");
		sb.append((this.ip == null? "null" : this.ip.getHostAddress()));
		sb.append(" port: ");
		sb.append(this.port);
		return sb.toString();
	}
}
