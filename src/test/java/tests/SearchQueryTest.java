/*
 * Serialises a SearchQuery with getBytes, parses it back with querryWithBytes and checks that ttl
 * and the keyword set survive; the initiator is set but not compared.
 */
package tests;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TreeSet;

import junit.framework.TestCase;

import types.PeerID;
import types.PeerInfo;
import types.SearchQuery;

public class SearchQueryTest extends TestCase {
	
	public void testConversion() {
		SearchQuery sq = new SearchQuery();
		sq.ttl = 10;
		
		try {
			sq.initiator = new PeerInfo(new PeerID(0), 
					InetAddress.getLocalHost(), 
					4747);
		} 
		catch (UnknownHostException e) { this.fail(); }
		
		sq.keywords = new TreeSet<String>();
		sq.keywords.add("string");
		sq.keywords.add("strang");
		sq.keywords.add("strung");
		
		byte[] bytes = sq.getBytes();
		
		SearchQuery nsq = SearchQuery.querryWithBytes(bytes);
		
		if (nsq == null)
			this.fail();
		if (sq.ttl != nsq.ttl)
			this.fail();
		if (nsq.keywords == null)
			this.fail();
		// With equal sizes, every decoded keyword being found in the original means the two sets
		// match.
		if (nsq.keywords.size() != sq.keywords.size())
			this.fail();
		
		for (String s : nsq.keywords)
			if (!sq.keywords.contains(s))
				this.fail();
	}
}
