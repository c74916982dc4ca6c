/*
 * Round-trips each download message through the steps the live modules take. transmit encodes the
 * message and, for an answer, lowers its type from 20–22 to 4–6. It then fills in peer and
 * sequence ids, converts the message to bytes and back, checks which module it is addressed to,
 * restores the type and parses. The tests cover init and part messages as request and answer, a
 * cancel, and data that must not parse.
 */
package tests;

import auxiliary.Convert;
import auxiliary.SHA1;

import junit.framework.TestCase;

import modules.DownloadMessage;
import modules.DownloadModul;

import types.Message;
import types.ModulType;
import types.PeerID;
import types.SequenceID;

/**
 * The download protocol through its encoders and the wire form: the download side's messages reach
 * the UPLOAD module, the answers the DOWNLOAD module, and both parse back.
 */
public class DownloadMessageTest extends TestCase {

	/** encodes as the sending module does, sends the bytes and parses as the receiving module does */
	private Message transmit(DownloadMessage m, boolean answer) {
		m.encode();
		// Only answers carry 4 to 6, which messageFromBytes addresses to DOWNLOAD; requests keep
		// 20 to 22 and go to UPLOAD, as the assert below checks.
		if (answer)
			DownloadModul.messageTypeForDownload(m);
		m.sourceID = new PeerID(1);
		m.targetID = new PeerID(2);
		m.identifier = new SequenceID(3);
		byte[] bytes = m.getBytes();
		Message received = Message.messageFromBytes(bytes, bytes.length);
		assertEquals(answer ? ModulType.DOWNLOAD : ModulType.UPLOAD, received.targetModule());
		// For a request the type is already 20 or more, so this call leaves it unchanged.
		DownloadModul.messageTypeForParse(received);
		DownloadMessage.parse(received);
		return received;
	}

	public void testInitRequestAndAnswer() {
		DownloadMessage m = new DownloadMessage();
		DownloadMessage.InitMessage im = m.new InitMessage();
		im.init_type = DownloadMessage.InitType.REQUEST;
		im.init_sha = SHA1.getHashOfString("file");
		m.representation = im;
		DownloadMessage.InitMessage got = (DownloadMessage.InitMessage) transmit(m, false).representation;
		assertEquals(DownloadMessage.InitType.REQUEST, got.init_type);
		assertEquals(im.init_sha, got.init_sha);

		im.init_type = DownloadMessage.InitType.OK;
		// 5 × Integer.MAX_VALUE exceeds the int range, so this checks that the full 8-byte file
		// size survives the trip.
		im.file_size = 5L * Integer.MAX_VALUE;
		got = (DownloadMessage.InitMessage) transmit(m, true).representation;
		assertEquals(DownloadMessage.InitType.OK, got.init_type);
		assertEquals(5L * Integer.MAX_VALUE, got.file_size);
	}

	public void testPartRequestAndAnswer() {
		DownloadMessage m = new DownloadMessage();
		DownloadMessage.PartMessage pm = m.new PartMessage();
		// 70000 is above 65535, so the part id needs more than two of its four bytes.
		pm.part_id = 70000;
		m.representation = pm;
		Message request = transmit(m, false);
		assertEquals(70000, ((DownloadMessage.PartMessage) request.representation).part_id);

		pm.part_data = new byte[65536];
		// Setting the last of the 65536 bytes to -1 shows that the copy reaches the end of the
		// part and keeps the byte's value.
		pm.part_data[65535] = -1;
		Message answer = transmit(m, true);
		// the download thread reads the part id from the payload's first four bytes
		assertEquals(70000, Convert.bytesToInt(answer.data, 0));
		DownloadMessage.PartMessage got = (DownloadMessage.PartMessage) answer.representation;
		assertEquals(65536, got.part_data.length);
		assertEquals(-1, got.part_data[65535]);
	}

	public void testCancelAndMalformed() {
		DownloadMessage m = new DownloadMessage();
		DownloadMessage.CancelMessage cm = m.new CancelMessage();
		cm.cancel_type = DownloadMessage.CancelType.FINISHED;
		m.representation = cm;
		DownloadMessage.CancelMessage got = (DownloadMessage.CancelMessage) transmit(m, false).representation;
		assertEquals(DownloadMessage.CancelType.FINISHED, got.cancel_type);
		assertFalse(got.cancelReason().equals(m.new CancelMessage().cancelReason()));

		Message bad = new Message();
		bad.messageType = 20;
		// Five bytes are not the 4 + 20 + 8 = 32 that an init message needs, so parse rejects
		// them.
		bad.data = new byte[5];
		DownloadMessage.parse(bad);
		assertNull(bad.representation);
		bad.messageType = 22;
		// These four bytes name no CancelType, so parse refuses them.
		bad.data = new byte[] { 0, 0, 0, 9 };
		DownloadMessage.parse(bad);
		assertNull(bad.representation);
		// Type 2 lies outside 20 to 22, so parse tries no representation at all.
		bad.messageType = 2;
		bad.data = new byte[4];
		DownloadMessage.parse(bad);
		assertNull(bad.representation);
	}
}
