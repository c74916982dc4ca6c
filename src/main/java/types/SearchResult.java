/*
 * A file offered by a peer in a search: the source peer, file name, size and SHA1 checksum. The
 * serialized form is the checksum bytes, an 8-byte size and the UTF-8 name. fromMessage parses
 * that form from a type-3 message's payload, taking the peer from the source ID.
 * fromSharedFileDescriptor describes a local file with no peer. The ordering sorts by name, size,
 * checksum and then peer value.
 */
package types;

import auxiliary.Convert;
import auxiliary.SHA1;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class SearchResult implements Comparable<Object> {
	private PeerID peer;
	private String filename;
	private long filesize;
	private SHA1 checksum;

	public SearchResult(PeerID peer, String filename, long filesize, SHA1 checksum) {
		this.peer = peer;
		this.filename = filename;
		this.filesize = filesize;
		this.checksum = checksum;
	}

	public SearchResult(SearchResult result) {
		// Holds the source's lock while copying, so the four fields are read under one lock.
		synchronized (result) {
			this.peer = result.peer();
			this.filename = result.filename();
			this.filesize = result.filesize();
			this.checksum = result.checksum();
		}
	}

	public PeerID peer() {
		return peer;
	}

	public String filename() {
		return filename;
	}

	public long filesize() {
		return filesize;
	}

	public SHA1 checksum() {
		return checksum;
	}

	public boolean equals(Object th) {
		if (!(th instanceof SearchResult)) {
			return false;
		}
		SearchResult other = (SearchResult) th;
		// Every field must match, the peer included. equalFile ignores the peer, and equalName and
		// equalSource check a single field each.
		return peer.equals(other.peer()) && filename.equals(other.filename()) && filesize == other.filesize()
				&& checksum.equals(other.checksum());
	}

	public boolean equalSource(SearchResult other) {
		return peer.equals(other.peer());
	}

	public boolean equalName(SearchResult other) {
		return filename.equals(other.filename());
	}

	public boolean equalFile(SearchResult other) {
		return filename.equals(other.filename()) && filesize == other.filesize() && checksum.equals(other.checksum());
	}

	/**
	 * Sorting groups entries with the same name together, then by size and checksum, so the same
	 * file from several peers ends up adjacent, ordered by peer value.
	 */
	public int compareTo(Object th) {
		if (!(th instanceof SearchResult)) {
			throw new ClassCastException();
		}
		if (filename.compareTo(((SearchResult) th).filename()) != 0) {
			return filename.compareTo(((SearchResult) th).filename());
		}
		if (filesize < ((SearchResult) th).filesize()) {
			return -1;
		}
		if (filesize > ((SearchResult) th).filesize()) {
			return 1;
		}
		if (checksum.compareTo(((SearchResult) th).checksum()) != 0) {
			return checksum.compareTo(((SearchResult) th).checksum());
		}
		if (peer.value() < ((SearchResult) th).peer().value()) {
			return -1;
		}
		if (peer.value() > ((SearchResult) th).peer().value()) {
			return 1;
		}
		return 0;
	}

	// Returns serialized message
	public byte[] getBytes() {
		if (filename == null)
			return null;
		if (checksum == null)
			return null;

		ArrayList<Byte> plain = new ArrayList<Byte>();
		// The peer is not written; a receiver takes it from the message's source ID.
		byte[] c = checksum.value();
		for (byte b : c)
			plain.add(b);

		c = Convert.longToBytes(filesize);
		for (byte b : c)
			plain.add(b);
		c = filename.getBytes(Charset.forName("UTF-8"));
		for (byte b : c)
			plain.add(b);

		byte[] ret = new byte[plain.size()];
		for (int i = 0; i < plain.size(); i++)
			ret[i] = plain.get(i);
		return ret;
	}

	public static SearchResult fromMessage(Message message) {
		if (message == null) {
			return null;
		}

		if (message.messageType != 3) {
			return null;
		}

		if (message.sourceID == null) {
			return null;
		}

		// The minimum is checksum plus size plus one byte, so the name is never empty.
		if (message.data == null || message.data.length < SHA1.SHA1_LENGTH + 8 + 1) {
			return null;
		}

		byte[] checksumBytes = new byte[SHA1.SHA1_LENGTH];
		for (int i = 0; i < SHA1.SHA1_LENGTH; i++) {
			checksumBytes[i] = message.data[i];
		}

		SHA1 checksum = new SHA1(checksumBytes);

		long filesize;
		filesize = Convert.bytesToLong(message.data, SHA1.SHA1_LENGTH);

		// The name is everything after the checksum and size, i.e. payload length − SHA1_LENGTH −
		// 8 bytes.
		byte[] filenameBytes = new byte[message.data.length - SHA1.SHA1_LENGTH - 8];
		for (int i = 0; i < message.data.length - SHA1.SHA1_LENGTH - 8; i++) {
			filenameBytes[i] = message.data[SHA1.SHA1_LENGTH + 8 + i];
		}

		String filename = new String(filenameBytes, Charset.forName("UTF-8"));

		return new SearchResult(message.sourceID, filename, filesize, checksum);
	}

	public static SearchResult fromSharedFileDescriptor(SharedFileDescriptor descriptor) {

		// An unreadable file gives null. Otherwise the size is read from disk now, while the
		// checksum comes from the descriptor.
		File file = new File(descriptor.getFilepath());
		if (!file.canRead()) {
			return null;
		}
		long size = file.length();
		return new SearchResult(null, descriptor.getFilename(), size, descriptor.getTargetChecksum());
	}
}
