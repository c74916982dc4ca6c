/*
 * Checks two ways of building a SearchResult. One encodes a result into a Message's data and
 * parses it back with fromMessage, which must give an equal result. The other derives a result
 * from a SharedFileDescriptor of a temporary file, which must copy its name, size and checksum.
 */
package tests;

import auxiliary.SHA1;

import java.io.File;

import junit.framework.TestCase;

import types.Message;
import types.PeerID;
import types.SearchResult;
import types.SharedFileDescriptor;

public class SearchResultTest extends TestCase {

	public void testMessageParsing() {
		byte[] hash = new byte[SHA1.SHA1_LENGTH];
		for (byte i = 0; i < SHA1.SHA1_LENGTH; ++i)
			hash[i] = i;
		SearchResult sr = new SearchResult(new PeerID(0), "filename", 12345678L, new SHA1(hash));
		
		Message msg = new Message();
		msg.data = sr.getBytes();
		msg.messageType = 3;
		msg.sourceID = new PeerID(0);
		
		SearchResult nsr = SearchResult.fromMessage(msg);
		
		if (!sr.equals(nsr))
			fail();
	}
	
	public void testFromSharedFileDescriptor() {
		try {
			// createTempFile makes an empty file, so the expected size is zero; deleteOnExit
			// removes the file when the JVM ends.
			File f = File.createTempFile("test", null);
			f.deleteOnExit();
			
			SharedFileDescriptor sfd = new SharedFileDescriptor(
					f.getName(),
					f.getParent(),
					SHA1.getFileHash(f.getPath()));
			
			SearchResult sr = SearchResult.fromSharedFileDescriptor(sfd);
			
			if (sr == null)
				fail();
			if (!f.getName().equals(sr.filename()))
				fail();
			if (f.length() != sr.filesize())
				fail();
			if (!sfd.getTargetChecksum().equals(sr.checksum()))
				fail();	
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
}
