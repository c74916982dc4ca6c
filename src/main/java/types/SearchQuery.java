/*
 * A search request holding keywords, the initiating peer and a TTL. getBytes writes the TTL,
 * initiator ID, address and port as four bytes each, forming a 16-byte header, then each keyword
 * as UTF-8 followed by a space. querryWithBytes reverses this layout, and parseKeywords builds a
 * query from user text.
 */
package types;

import auxiliary.Convert;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeSet;

import modules.DataStorage;

public class SearchQuery {

	// G E N E R A L

	public static int HEADER_SIZE = 4 + 4 + 4 + 4;
	/**
	 * A TreeSet, so keywords are sorted and duplicates collapse, e.g. "b a b" holds a and b.
	 */
	public TreeSet<String> keywords;
	public PeerInfo initiator;
	public int ttl;

	public static SearchQuery parseKeywords(String keywords) {
		if (keywords == null) {
			DataStorage.getInstance().raiseError("*** Wrong keywords to parse***");
			return null;
		}

		SearchQuery search = new SearchQuery();
		search.keywords = new TreeSet<String>();
		// Splits on single spaces, so "a  b" also yields an empty keyword.
		String[] splittedKeys = keywords.split(" ");
		for (String key : splittedKeys) {
			search.keywords.add(key);
		}
		return search;
	}

	public byte[] getBytes() {
		if (initiator == null)
			return null;
		// Any missing initiator part returns null instead of a truncated header.
		if (initiator.id() == null)
			return null;
		if (initiator.ip() == null)
			return null;

		ArrayList<Byte> plain = new ArrayList<Byte>();

		byte[] c = Convert.intToBytes(ttl);
		for (byte b : c)
			plain.add(b);
		c = initiator.id().getBytes();
		for (byte b : c)
			plain.add(b);
		// The address bytes go straight into the header, and the parser reads back exactly four of
		// them.
		c = initiator.ip().getAddress();
		for (byte b : c)
			plain.add(b);
		c = Convert.intToBytes(initiator.port());
		for (byte b : c)
			plain.add(b);

		if (keywords != null) {
			for (String key : keywords) {
				// Each keyword gets a trailing space, including the last, e.g. {a, b} encodes as
				// "a b ".
				key += ' ';
				c = key.getBytes(Charset.forName("UTF-8"));
				for (byte b : c)
					plain.add(b);
			}
		}

		byte[] ret = new byte[plain.size()];
		for (int i = 0; i < plain.size(); i++)
			ret[i] = plain.get(i);
		return ret;
	}

	public static SearchQuery querryWithBytes(byte[] bytes) {
		if (bytes == null)
			return null;
		if (bytes.length < HEADER_SIZE)
			return null;

		SearchQuery ret = new SearchQuery();
		ret.ttl = Convert.bytesToInt(bytes, 0);
		PeerID pID = PeerID.peerIDfromBytes(bytes, 4);
		byte[] ip = new byte[4];
		for (int i = 0; i < 4; i++) {
			ip[i] = bytes[8 + i];
		}
		InetAddress address;
		try {
			address = InetAddress.getByAddress(ip);
		} catch (UnknownHostException e) {
			return null;
		}
		int port = Convert.bytesToInt(bytes, 12);
		ret.initiator = new PeerInfo(pID, address, port);

		// A payload of exactly 16 bytes leaves keywords null, not empty.
		if (bytes.length == HEADER_SIZE)
			return ret;

		ret.keywords = new TreeSet<String>();
		byte[] rawKeywords = new byte[bytes.length - HEADER_SIZE];
		for (int i = HEADER_SIZE; i < bytes.length; i++) {
			rawKeywords[i - HEADER_SIZE] = bytes[i];
		}

		String words = new String(rawKeywords, Charset.forName("UTF-8"));
		// split drops trailing empty strings, so the final space from getBytes adds no empty
		// keyword.
		String[] splitWords = words.split(" ");
		for (String word : splitWords) {
			ret.keywords.add(word);
		}

		return ret;
	}
}
