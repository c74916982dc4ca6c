/*
 * Checks Message's routing and its byte encoding. targetModule maps messageType to a ModulType.
 * getBytes writes the 'tzp' magic in bytes 0 to 2, the type at 3, the source and target peer IDs
 * at 4 and 8, the sequence ID at 12 and the declared data length at 16, then appends the data.
 * messageHeaderFromBytes and messageFromBytes parse that layout back and return null on bad input.
 * messageHeaderFromMessage copies a parsed header into a new object.
 */
package tests;

import auxiliary.Convert;

import java.net.InetAddress;
import java.util.Random;

import junit.framework.TestCase;

import modules.DataStorage;

import types.Message;
import types.ModulType;
import types.PeerID;
import types.PeerInfo;
import types.SequenceID;

public class MessageTest extends TestCase {
	
	/**
	 * Types 0 and 1 both go to PEER_MANAGEMENT and 4 to 6 all to DOWNLOAD; 7 is the first value
	 * expected to map to UNKNOWN.
	 */
	public void testTargetModule() {
		// Only messageType changes between the checks below, so each expected module must follow
		// from the type alone.
		Message msg = new Message();
		
		msg.messageType = 0;
		if (!ModulType.PEER_MANAGEMENT.equals(msg.targetModule()))
			fail();
				
		msg.messageType = 1;
		if (!ModulType.PEER_MANAGEMENT.equals(msg.targetModule()))
			fail();
		
		msg.messageType = 2;
		if (!ModulType.SEARCH_ANSWER.equals(msg.targetModule()))
			fail();
		
		msg.messageType = 3;
		if (!ModulType.SEARCH.equals(msg.targetModule()))
			fail();
		
		msg.messageType = 4;
		if (!ModulType.DOWNLOAD.equals(msg.targetModule()))
			fail();
		
		msg.messageType = 5;
		if (!ModulType.DOWNLOAD.equals(msg.targetModule()))
			fail();
		
		msg.messageType = 6;
		if (!ModulType.DOWNLOAD.equals(msg.targetModule()))
			fail();		
		
		msg.messageType = 7;
		if (!ModulType.UNKNOWN.equals(msg.targetModule()))
			fail();			
	}
	
	/**
	 * A closed stream is announced to the module that used it.
	 */
	public void testStreamClosedMessage() {
		// Whichever module is given to streamClosedMessage must come back as the message's own
		// target, for both DOWNLOAD and UPLOAD.
		for (ModulType module : new ModulType[] { ModulType.DOWNLOAD, ModulType.UPLOAD })
			assertEquals(module, Message.streamClosedMessage(module).targetModule());
	}

	/**
	 * A reply goes to the peer that sent the message.
	 */
	public void testDefaultReplyGoesToSender() {
		DataStorage ds = DataStorage.getInstance();
		// The sender's ID is the local ID plus one, so it differs from the local peer; a local 5
		// gives a sender of 6. It is registered with port 4800.
		PeerInfo sender = new PeerInfo(new PeerID(ds.myPeerID().value() + 1), InetAddress.getLoopbackAddress(), 4800);
		ds.addPeer(sender);
		Message msg = new Message();
		msg.sourceID = sender.id();
		msg.targetID = ds.myPeerID();
		// The message carries only IDs and no remotePeer, so the port 4800 checked on the reply
		// can only come from the peer registered above.
		Message reply = msg.getDefaultReply();
		assertEquals(sender.id(), reply.targetID);
		assertEquals(4800, reply.remotePeer.port());
	}

	public void testGetBytes_nullParams() {
		Message msg = new Message();

		// getBytes returns null until targetID, sourceID, identifier and data are all set; the
		// fields are added one at a time, and only the last makes encoding succeed.
		if (msg.getBytes() != null)
			fail();
		
		msg.targetID = new PeerID(0);
		if (msg.getBytes() != null)
			fail();
		
		msg.sourceID = new PeerID(0);
		if (msg.getBytes() != null)
			fail();
		
		msg.identifier = new SequenceID(0);
		if (msg.getBytes() != null)
			fail();
				
		// An empty array counts as set data.
		msg.data = new byte[0];
		if (msg.getBytes() == null)
			fail();
	}
	
	public void testGetBytes_validResult() {
		Message msg = new Message();
		msg.targetID = new PeerID(1);
		msg.sourceID = new PeerID(2);
		msg.identifier = new SequenceID(3);
		msg.messageType = 15;
		// dataLength says 10 while the array holds 32 bytes: the header keeps the declared 10, yet
		// all 32 bytes follow it, giving HEADER_SIZE + 32 bytes in total.
		msg.dataLength = 10;
		msg.data = new byte[32];
		for (int i = 0; i < msg.data.length; ++i)
			msg.data[i] = (byte)i;
		
		byte[] bytes = msg.getBytes();
		if (bytes.length != Message.HEADER_SIZE + msg.data.length)
			fail();
		
		if (bytes[0] != 't' || bytes[1] != 'z' || bytes[2] != 'p')
			fail();
		
		if (bytes[3] != msg.messageType)
			fail();
		
		if (!msg.sourceID.equals(PeerID.peerIDfromBytes(bytes, 4)))
			fail();
		
		if (!msg.targetID.equals(PeerID.peerIDfromBytes(bytes, 8)))
			fail();
		
		if (!msg.identifier.equals(SequenceID.sequenceIDfromBytes(bytes, 12)))
			fail();
		
		if (msg.dataLength != Convert.bytesToInt(bytes, 16))
			fail();
		
		for (int i = 0; i < msg.data.length; ++i) {
			if (msg.data[i] != bytes[Message.HEADER_SIZE + i])
				fail();
		}
	}
	
	public void testMessageHeaderFromBytes_invalidInput() {
		byte[] bytes = new byte[Message.HEADER_SIZE];
		
		Message msg = Message.messageHeaderFromBytes(null);
		if (msg != null)
			fail();
		
		msg = Message.messageHeaderFromBytes(new byte[1]);
		if (msg != null)
			fail();
		
		// A buffer of full header size that lacks the magic is rejected; writing only the three
		// magic bytes makes the same zeroed header accepted.
		msg = Message.messageHeaderFromBytes(bytes);
		if (msg != null)
			fail();
		
		bytes[0] = 't'; bytes[1] = 'z'; bytes[2] = 'p';
		msg = Message.messageHeaderFromBytes(bytes);
		if (msg == null)
			fail();
	}
	
	public void testMessageHeaderFromBytes_validResult() {
		// The fixed seed gives the same random header bytes on every run, so a failure can be
		// repeated.
		Random rnd = new Random(0);
		byte[] bytes = new byte[Message.HEADER_SIZE];
		rnd.nextBytes(bytes);
		
		// The magic overwrites the first random bytes; every other field keeps its random value
		// and must come back unchanged.
		bytes[0] = 't'; bytes[1] = 'z'; bytes[2] = 'p';		
		
		Message msg = Message.messageHeaderFromBytes(bytes);
		if (msg == null)
			fail();
		
		if (msg.messageType != bytes[3])
			fail();
		
		if (!PeerID.peerIDfromBytes(bytes, 4).equals(msg.sourceID))
			fail();
		
		if (!PeerID.peerIDfromBytes(bytes, 8).equals(msg.targetID))
			fail();
		
		if (!SequenceID.sequenceIDfromBytes(bytes, 12).equals(msg.identifier))
			fail();
		
		if (msg.dataLength != Convert.bytesToInt(bytes, 16))
			fail();
	}
	
	public void testMessageHeaderFormMessage_invalidInput() {
		Message msgh = Message.messageHeaderFromMessage(null);
		if (msgh != null)
			fail();
	}
	
	public void testMessageHeaderFromMessage_validResult() {
		Random rnd = new Random(0);
		byte[] bytes = new byte[Message.HEADER_SIZE];
		rnd.nextBytes(bytes);
		
		bytes[0] = 't'; bytes[1] = 'z'; bytes[2] = 'p';		
		
		Message msg = Message.messageHeaderFromBytes(bytes);
		Message msgh = Message.messageHeaderFromMessage(msg);
		
		if (msgh == null)
			fail();
		
		// The copy must be a separate object with equal header fields; its data is not compared.
		if (msgh == msg)
			fail();
		
		if (msgh.messageType != msg.messageType)
			fail();
		
		if (!msg.sourceID.equals(msgh.sourceID))
			fail();
		
		if (!msg.targetID.equals(msgh.targetID))
			fail();
		
		if (!msg.identifier.equals(msgh.identifier))
			fail();
		
		if (msgh.dataLength != msg.dataLength)
			fail();		
	}
	
	public void testMessageFromBytes_invalidInput() {
		byte[] bytes = new byte[Message.HEADER_SIZE + 100];
		
		// The second argument is how many bytes of the buffer are valid; null, a one-byte buffer
		// and a buffer without the magic all yield null.
		Message msg = Message.messageFromBytes(null, 1000);
		if (msg != null)
			fail();
		
		msg = Message.messageFromBytes(new byte[1], 1000);
		if (msg != null)
			fail();
		
		msg = Message.messageFromBytes(bytes, 1000);
		if (msg != null)
			fail();
		
		bytes[0] = 't'; bytes[1] = 'z'; bytes[2] = 'p';
		byte[] dataLen = Convert.intToBytes(1000);
		for (int i = 0; i < 4; ++i)
			bytes[16 + i] = dataLen[i];
		// The header declares 1000 data bytes but only 50 bytes are passed as valid, so the
		// message is incomplete and null is expected.
		msg = Message.messageFromBytes(bytes, 50);
		if (msg != null)
			fail();
		
		// Now the declared length is the 100 bytes after the header and the whole buffer is valid,
		// so parsing succeeds.
		dataLen = Convert.intToBytes(bytes.length - Message.HEADER_SIZE);
		for (int i = 0; i < 4; ++i)
			bytes[16 + i] = dataLen[i];
		
		msg = Message.messageFromBytes(bytes, bytes.length);
		if (msg == null)
			fail();
	}
	
	public void testMessageFromBytes_validResult() {
		Random rnd = new Random(0);
		// The payload length is drawn from 0 to 999 by the seeded generator, so zero-length data
		// is possible.
		byte[] bytes = new byte[Message.HEADER_SIZE + rnd.nextInt(1000)];
		rnd.nextBytes(bytes);
		
		// The magic and the length are written after nextBytes because the random fill would
		// overwrite them; the length at offset 16 must match the payload, or the message counts as
		// incomplete.
		bytes[0] = 't'; bytes[1] = 'z'; bytes[2] = 'p';
		byte[] dataLen = Convert.intToBytes(bytes.length - Message.HEADER_SIZE);
		for (int i = 0; i < 4; ++i)
			bytes[16 + i] = dataLen[i];
		
		Message msg = Message.messageFromBytes(bytes, bytes.length);
		if (msg == null)
			fail();
		
		if (msg.messageType != bytes[3])
			fail();
		
		if (!PeerID.peerIDfromBytes(bytes, 4).equals(msg.sourceID))
			fail();
		
		if (!PeerID.peerIDfromBytes(bytes, 8).equals(msg.targetID))
			fail();
		
		if (!SequenceID.sequenceIDfromBytes(bytes, 12).equals(msg.identifier))
			fail();
		
		if (msg.dataLength != Convert.bytesToInt(bytes, 16))
			fail();	
		
		// Each payload byte after the header must appear at the same index in data, for all
		// dataLength bytes.
		for (int i = 0; i < msg.dataLength; ++i)
			if (bytes[Message.HEADER_SIZE + i] != msg.data[i])
				fail();
	}
}
