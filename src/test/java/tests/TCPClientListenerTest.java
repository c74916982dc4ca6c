/*
 * Drives TCPClientListener over real TCP connections on a fixed local port. startListener binds a
 * ServerSocket on a background thread, accepts one connection and runs a TCPClientListener on it.
 * That listener places each decoded Message into the queue in ms for its target module, and the
 * tests connect, write encoded messages and poll those queues. The listener and server fields are
 * shared by that thread and the test thread. stopListener must end each test, safefail included,
 * so the next test can bind the port again.
 */
package tests;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import modules.DataStorage;
import modules.TCPClientListener;

import types.Message;
import types.ModulType;
import types.PeerID;
import types.PeerInfo;
import types.SequenceID;
import types.StreamID;

public class TCPClientListenerTest extends TestCase {
	private int TIMEOUT = 500;
	private int recvPort = 4747;
	private StreamID sid = new StreamID(47);

	/**
	 * Volatile because the accept thread writes these fields and the test thread reads them.
	 */
	private volatile TCPClientListener listener;
	private volatile ServerSocket server;
	private DataStorage ds = new DataStorage();
	/**
	 * One queue of capacity 100 per module; the constructor fills one for every ModulType, so
	 * ms.get never returns null.
	 */
	private HashMap<ModulType, ArrayBlockingQueue<Message>> ms
			= new HashMap<ModulType, ArrayBlockingQueue<Message>>();

	public TCPClientListenerTest() {

		for (ModulType type : ModulType.values())
			ms.put(type, new ArrayBlockingQueue<Message>(100));
	}

	public void testExit() {
		try {
			// The listener wraps a socket that never connected; after exit it must close that
			// socket, and its thread must end within TIMEOUT.
			listener = new TCPClientListener(ds, ms, null, new Socket(), sid);
			Thread t = new Thread(listener);
			t.start();

			Thread.sleep(TIMEOUT);
			listener.exit();
			Thread.sleep(TIMEOUT);

			if (!listener.tcpSocket().isClosed())
				fail();
			if (t.isAlive())
				fail();
			
		} catch (Exception e) {
			fail();
		}
	}

	public void testRecieveMessage_shouldRecieve() {
		startListener();

		// Type 5 routes to DOWNLOAD, so that is the queue polled.
		sendTCPMessage((byte) 0x5, false, false, 1024);

		try {
			Message msg = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
			if (msg == null)
				safefail();
			if (msg.dataLength != 1024)
				safefail();

		} catch (InterruptedException e) {
			safefail();
		}
		
		stopListener();
	}

	public void testRecieveMessage_shouldRecieveConnectionClosed() {
		startListener();

		sendTCPMessage((byte) 0x5, false, false, 1024);

		try {
			Message msg = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
			if (msg == null)
				safefail();
			
			// sendTCPMessage closes its socket right after writing, so a second message,
			// announcing the closure, follows the data message.
			msg = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
			if (msg == null)
				safefail();	
			
		} catch (InterruptedException e) {
			safefail();
		}
		
		stopListener();
	}

	public void testValidMessageRecieved_sourceID() {
		startListener();

		sendTCPMessage((byte) 0x5, false, false, 1024);

		try {
			Message msg = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
			// sendTCPMessage sets both IDs to ds.myPeerID(), so the received source must match it.
			if (msg == null || !ds.myPeerID().equals(msg.sourceID))
				safefail();
			
		} catch (InterruptedException e) {
			safefail();
		}
		
		stopListener();
	}
	
	public void testValidMessageRecieved_targetID() {
		startListener();
		
		sendTCPMessage((byte) 0x5, false, false, 1024);
		
		try {
			Message msg = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
			if (msg == null || !ds.myPeerID().equals(msg.targetID))
				safefail();
		}
		catch (InterruptedException e) { safefail(); }
		
		stopListener();
	}

	public void testValidMessageRecieved_remotePeer() {
		startListener();
		
		sendTCPMessage((byte) 0x5, false, false, 1024);
		
		try {
			Message msg = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
			
			PeerInfo pi = msg.remotePeer;
			// If no message arrived, msg is null and this access throws; the catch turns that into
			// a failure.
			if (!ds.myPeerID().equals(pi.id()))
				safefail();
			if (!InetAddress.getLocalHost().equals(pi.ip()))
				safefail();
			
		} catch (Exception e) { safefail(); }
		
		stopListener();
	}


	/**
	 * A 64 KiB part arriving in pieces, its header split too, is still one whole message.
	 */
	public void testRecieveMessage_inPieces() throws Exception {
		startListener();
		Message msg = new Message();
		msg.messageType = 5;
		msg.sourceID = msg.targetID = ds.myPeerID();
		msg.identifier = new SequenceID(0);
		msg.data = new byte[65536];
		// The last byte is set to 9 so the check shows that the tail of the payload arrived.
		msg.data[65535] = 9;
		msg.dataLength = msg.data.length;
		byte[] bytes = msg.getBytes();

		Socket sock = new Socket(InetAddress.getLocalHost(), recvPort);
		OutputStream out = sock.getOutputStream();
		// The first piece is 10 bytes, shorter than the header, which reaches at least offset 20;
		// the second ends inside the payload; the sleep after each flush spaces the pieces out in
		// time.
		for (int[] piece : new int[][] { { 0, 10 }, { 10, 30000 }, { 30000, bytes.length } }) {
			out.write(bytes, piece[0], piece[1] - piece[0]);
			out.flush();
			Thread.sleep(TIMEOUT);
		}
		Message received = ms.get(ModulType.DOWNLOAD).poll(1000L, TimeUnit.MILLISECONDS);
		sock.close();
		// The listener stops before the asserts so a failing assert cannot leave the port bound.
		stopListener();
		assertEquals(65536, received.data.length);
		assertEquals(9, received.data[65535]);
	}

	/**
	 * The module answers the closure by shutting our half (as its echo does, a moment later): the
	 * closure is announced once, not again after the listener's wait.
	 */
	public void testRecieveMessage_answeredClosureAnnouncedOnce() throws Exception {
		startListener();
		sendTCPMessage((byte) 0x5, false, false, 1024);
		ArrayBlockingQueue<Message> queue = ms.get(ModulType.DOWNLOAD);
		queue.poll(1000L, TimeUnit.MILLISECONDS);
		Message closed = queue.poll(1000L, TimeUnit.MILLISECONDS);
		Thread.sleep(TIMEOUT / 2);
		// Shuts the listener's own sending half after the closure was announced; waiting three
		// TIMEOUTs then catches any repeated announcement.
		listener.tcpSocket().shutdownOutput();
		Message again = queue.poll(3 * TIMEOUT, TimeUnit.MILLISECONDS);
		stopListener();
		assertTrue(closed.streamClosed);
		assertNull(again);
	}

	/**
	 * A connection reset (the other side gone without closing it) ends the stream as its end
	 * does: the closure is announced.
	 */
	public void testRecieveMessage_resetAnnouncedAsClosure() throws Exception {
		startListener();
		Socket sock = new Socket(InetAddress.getLocalHost(), recvPort);
		Thread.sleep(TIMEOUT);
		// SO_LINGER with a zero timeout makes close reset the connection instead of ending it
		// normally.
		sock.setSoLinger(true, 0);
		sock.close();
		// No message was sent on this connection, and the closure is expected in the UNKNOWN
		// queue.
		Message closed = ms.get(ModulType.UNKNOWN).poll(1000L, TimeUnit.MILLISECONDS);
		stopListener();
		assertTrue(closed != null && closed.streamClosed);
	}

	private void startListener() {
		class Listener implements Runnable {

			@Override
			public void run() {
				try {
					server = new ServerSocket(recvPort);
					Socket sock = server.accept();

					if (sock == null)
						safefail();

					listener = new TCPClientListener(ds, ms, null, sock, sid);
					Thread t = new Thread(listener);
					t.start();

				} catch (IOException e) {
					safefail();
				}

			}
		}

		Thread t = new Thread(new Listener());
		t.start();
		
		try {
			// Gives the background thread time to bind the port before the test connects.
			Thread.sleep(TIMEOUT);
		} catch (InterruptedException e) {
			safefail();
		}
	}
	
	private void stopListener() {
		// The null checks cover a test that stopped before any connection was accepted.
		if (listener != null)
			listener.exit();
		
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			fail();
		}
	}

	private void sendTCPMessage(byte type, boolean invalidTarget, boolean invalidLength, int dataLen) {
		Message msg = new Message();
		msg.messageType = type;
		msg.sourceID = ds.myPeerID();
		// invalidTarget uses the local ID plus one, and invalidLength declares ten bytes more than
		// are sent; every call in this file passes false for both.
		msg.targetID = invalidTarget ? new PeerID(ds.myPeerID().value() + 1) : ds.myPeerID();
		msg.identifier = new SequenceID(0);
		msg.dataLength = invalidLength ? (dataLen + 10) : dataLen;
		msg.data = new byte[dataLen];

		byte[] bytes = msg.getBytes();

		try {
			Socket sock = new Socket(InetAddress.getLocalHost(), recvPort);
			OutputStream out = sock.getOutputStream();
			out.write(bytes);
			sock.close();
			

		} catch (Exception e) {
			e.printStackTrace();
			safefail();
		}
	}
	
	/**
	 * Stops the listener first, because fail throws and the rest of the test, including its own
	 * stopListener, would not run.
	 */
	private void safefail() {
		stopListener();
		fail();
	}

}
