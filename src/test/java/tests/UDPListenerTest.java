/*
 * Exercises UDPListener over the local host. Each message test starts a listener on port 4747 in
 * its own thread, sends one serialized Message from port 4748, then polls the per-module queues in
 * ms to see where it was delivered or forwarded. Variants change the target ID, the declared data
 * length and the message type. Polls last 100 ms where nothing should arrive and 1000 ms where
 * something should. safefail stops the listener before failing, so the fixed ports are released.
 */
package tests;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import modules.DataStorage;
import modules.UDPListener;

import types.Message;
import types.ModulType;
import types.PeerID;
import types.PeerInfo;
import types.SequenceID;

public class UDPListenerTest extends TestCase {
	private int TIMEOUT = 500;
	private int recvPort = 4747;
	private int sendPort = 4748;
	private UDPListener listener;
	private Thread thread;
	/**
	 * Shared by the listener and by sendUDPMessage, so both sides see the same myPeerID.
	 */
	private DataStorage ds = new DataStorage();
	/**
	 * One bounded queue of capacity 100 per ModulType, filled in the constructor, serving as the
	 * inboxes the listener posts to.
	 */
	private HashMap<ModulType, ArrayBlockingQueue<Message>> ms = 
		new HashMap<ModulType, ArrayBlockingQueue<Message>>();

	public UDPListenerTest() {
		for (ModulType type : ModulType.values()) {
			ms.put(type, new ArrayBlockingQueue<Message>(100));			
		}
	}
	
	/**
	 * A port already taken is expected to be refused, which shows up as an IOException from the
	 * constructor.
	 */
	public void testConstructor_invalidPort() throws IOException {
		DatagramSocket taken = new DatagramSocket();
		try {
			new UDPListener(null, null, taken.getLocalPort());
		} catch (IOException e) { return; }
		finally { taken.close(); }
		fail();
	}

	/**
	 * Closes the socket right away so port 4747 is free for later tests. The null check after
	 * closing only confirms that the listener kept a socket reference.
	 */
	public void testConstructor_validInput(){
		try {
			UDPListener listener = new UDPListener(null, null, recvPort);
			listener.udpSocket().close();			// free port
			if (listener.udpSocket() == null)		// test port
				fail();
		} catch (IOException e) { fail(); }
	}

	/**
	 * Expects exit to close the socket and end the listener thread within 500 ms.
	 */
	public void testExit(){
		try {
			UDPListener listener = new UDPListener(null, null, recvPort);
			Thread t = new Thread(listener);
			t.start();
			Thread.sleep(TIMEOUT);
			listener.exit();
			Thread.sleep(TIMEOUT);
			if (listener.udpSocket().isClosed() == false)
				fail();
			if (t.isAlive() == true)
				fail();
		} catch (Exception e) { fail(); }
	}

	/**
	 * A type 2 message addressed to our own ID + 1 must not reach SEARCH_ANSWER within 100 ms.
	 */
	public void testRecievingMessage_invalidTarget() {
		startListener();
		sendUDPMessage((byte)2, true, false, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(100, TimeUnit.MILLISECONDS);
			if (msg != null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	/**
	 * A declared data length 10 bytes larger than the payload must keep the message out of
	 * SEARCH_ANSWER.
	 */
	public void testRecievingMessage_invalidDataLength() {
		startListener();
		sendUDPMessage((byte)2, false, true, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(100, TimeUnit.MILLISECONDS);
			if (msg != null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	/**
	 * A type 5 message must leave the DOWNLOAD queue empty.
	 */
	public void testRecievingMessage_notUDPTargetModule() {
		startListener();
		sendUDPMessage((byte)5, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.DOWNLOAD).poll(100, TimeUnit.MILLISECONDS);
			if (msg != null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	/**
	 * A type 2 message must not also land in SEARCH.
	 */
	public void testRecievingMessage_onlyOneModule() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH).poll(100, TimeUnit.MILLISECONDS);
			if (msg != null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	public void testRecievingMessage_shouldRecieve() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}

	/**
	 * A valid message must also appear in PEER_MANAGEMENT, in addition to its target module's
	 * queue.
	 */
	public void testForwardingMessage_shouldForwardOkMsg() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
			try {
				Message msg = ms.get(ModulType.PEER_MANAGEMENT).poll(1000, TimeUnit.MILLISECONDS);
				if (msg == null)
					safefail();
			} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	/**
	 * A message with the wrong target must still reach PEER_MANAGEMENT.
	 */
	public void testForwardingMessage_shouldForwardInvalidTarget() {
		startListener();
		sendUDPMessage((byte)2, true, false, 1024);
		try {
			Message msg = ms.get(ModulType.PEER_MANAGEMENT).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	
	/**
	 * The forwarded copy and the delivered message are compared by reference and must be distinct
	 * objects.
	 */
	public void testForwardingMessage_forwardedMsgNotSame() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
		try {
			Message msgf = ms.get(ModulType.PEER_MANAGEMENT).poll(1000, TimeUnit.MILLISECONDS);
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null || msgf == null)
				safefail();
			if (msg == msgf)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	public void testForwardingMessage_invalidDataLength() {
		startListener();
		sendUDPMessage((byte)2, false, true, 1024);
		try {
			Message msg = ms.get(ModulType.PEER_MANAGEMENT).poll(100, TimeUnit.MILLISECONDS);
			if (msg != null)
				safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	/**
	 * A type 0 message must produce exactly one PEER_MANAGEMENT entry; a second poll must come
	 * back empty.
	 */
	public void testForwardingMessage_notTwice() {
		startListener();
		sendUDPMessage((byte)0, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.PEER_MANAGEMENT).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null) safefail();
			msg = ms.get(ModulType.PEER_MANAGEMENT).poll(100, TimeUnit.MILLISECONDS);
			if (msg != null) safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	
	public void testValidMessageRecieved_sourceID() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null) safefail();
			if (ds.myPeerID().equals(msg.sourceID) == false) safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	public void testValidMessageRecieved_targetID() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null) safefail();
			if (ds.myPeerID().equals(msg.targetID) == false) safefail();
		} catch (InterruptedException e) { safefail(); }
		stopListener();
	}
	/**
	 * The remote peer must report the local host address and port 4748, the port sendUDPMessage
	 * binds.
	 */
	public void testValidMessageRecieved_remotePeer() {
		startListener();
		sendUDPMessage((byte)2, false, false, 1024);
		try {
			Message msg = ms.get(ModulType.SEARCH_ANSWER).poll(1000, TimeUnit.MILLISECONDS);
			if (msg == null) safefail();
			PeerInfo pi = msg.remotePeer;
			if (ds.myPeerID().equals(pi.id()) == false) safefail();
			if (InetAddress.getLocalHost().equals(pi.ip()) == false) safefail();
			if (pi.port() != sendPort) safefail();
		} catch (Exception e) { safefail(); }
		stopListener();
	}
	
	/**
	 * Pauses 500 ms before binding port 4747 again. Any failure while creating or starting the
	 * listener goes through safefail.
	 */
	private void startListener() {
		try {
			Thread.sleep(TIMEOUT);
			listener = new UDPListener(ds, ms, recvPort);
			thread = new Thread(listener);
			thread.start();
		} catch (Exception e) { safefail(); }
	}
	/**
	 * The port is free only once the listener thread has left receive. Nothing to stop when the
	 * listener could not be made.
	 */
	private void stopListener() {
		if (listener == null)
			return;
		listener.exit();
		try { thread.join(5000); } catch (InterruptedException e) { }
	}

	/**
	 * Builds a Message from our own peer ID. invalidTarget shifts the target to our ID + 1, and
	 * invalidLength declares dataLen + 10 while the payload stays dataLen bytes, so 1034 is
	 * declared against 1024 sent. The socket is bound to 4748 so the listener sees that source
	 * port, and it is closed after each send so the next call can bind the port again.
	 */
	private void sendUDPMessage(byte type, boolean invalidTarget,
			boolean invalidLength, int dataLen) {
		Message msg = new Message();
		msg.messageType = type;
		msg.sourceID = ds.myPeerID();
		msg.targetID = invalidTarget ? new PeerID(ds.myPeerID().value()+1) : ds.myPeerID();
		msg.identifier = new SequenceID(0);
		msg.dataLength = invalidLength ? dataLen+10 : dataLen;
		msg.data = new byte[dataLen];
		byte[] bytes = msg.getBytes();
		try {
			DatagramPacket udpPacket = new DatagramPacket(bytes, 0, bytes.length);
			udpPacket.setAddress(InetAddress.getLocalHost());
			udpPacket.setPort(recvPort);
			DatagramSocket sock = new DatagramSocket(sendPort);
			sock.send(udpPacket);
			sock.close();
		} catch (Exception e) { safefail(); }
	}
	
	/**
	 * fail() throws, which skips the stopListener call at the end of each test, so the listener is
	 * stopped here first.
	 */
	private void safefail() {
		stopListener();
		fail();
	}
}
