/*
 * Reads framed messages from one TCP stream and hands each to processMessage, tagged with the
 * stream ID and remote address. When the peer ends its input side, the loop instead passes on a
 * stream-closed message for the connected module. That message is repeated every TIMEOUT ms until
 * the output side is also shut down. Once both halves are shut, the stream ID is returned to
 * dataStorage and the listener stops. On leaving the loop, it closes the socket and unregisters
 * itself from parent by stream ID.
 */
package modules;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import types.Message;
import types.ModulType;
import types.PeerInfo;
import types.StreamID;

public class TCPClientListener extends NetworkListener {
	// constants
	private int            TIMEOUT = 1000; // ms

	// attributes
	private Thread         thread     = null;
	private Socket         tcpSocket;
	private StreamID       streamID;
	/**
	 * Module this stream belongs to. If it is UNKNOWN at construction, it is taken from the target
	 * module of the first processed message.
	 */
	private ModulType      connectedModule = ModulType.UNKNOWN;
	private NetworkCommunication  parent;
	/**
	 * Set once the first stream-closed message has been passed on; later ones are then spaced
	 * TIMEOUT ms apart.
	 */
	private boolean        closureAnnounced = false;
	
	private boolean        exit = false;
	
	// constructor
	
	public TCPClientListener(
			DataStorage dataStorage,
			HashMap<ModulType, ArrayBlockingQueue<Message>> msgStorage,
			NetworkCommunication parent,
			Socket tcpSocket,
			StreamID streamID
	) {
		this.dataStorage = dataStorage;
		this.msgStorage  = msgStorage;
		
		this.parent    = parent;
		this.tcpSocket = tcpSocket;
		this.streamID  = streamID;
	}
	
	public TCPClientListener(
			DataStorage dataStorage,
			HashMap<ModulType, ArrayBlockingQueue<Message>> msgStorage,
			NetworkCommunication parent,
			Socket tcpSocket,
			StreamID streamID,
			ModulType connectedModule
	) {
		this.dataStorage = dataStorage;
		this.msgStorage  = msgStorage;
		
		this.parent    = parent;
		this.tcpSocket = tcpSocket;
		this.streamID  = streamID;
		
		this.connectedModule = connectedModule;
	}
	
	public Socket tcpSocket() {
		return this.tcpSocket;
	}

	@Override
	public void exit() {
		this.exit = true;
		
		try {
			// Closing the socket makes a blocked read in run() fail with an IOException, and the
			// interrupt wakes the sleep between closure messages.
			this.tcpSocket.close();
			if (this.thread != null)
				this.thread.interrupt();
		} catch (IOException e) { }
	}
	
	@Override
	public void run() {
		Message msg;
		this.thread = Thread.currentThread();
		
		while (!this.exit) {
			
			// connection is closed for both directions
			if (this.tcpSocket.isInputShutdown() && this.tcpSocket.isOutputShutdown()) {
				// free stream id
				this.dataStorage.returnUsedStreamID(streamID);
				// exit() only sets the flag and closes the socket; the loop ends at its next
				// check.
				exit();
			}
			
			// read message
			if (!this.tcpSocket.isInputShutdown()) {
				try {
					msg = readMessageFromStream(this.tcpSocket.getInputStream());
				} catch (IOException e) {
					// a broken (reset) connection ends the input as the end of the stream does
					try { this.tcpSocket.shutdownInput(); } catch (IOException e2) { exit(); }
					continue;
				}
				
				// if the message was invalid continue
				if (msg == null)
					continue;
				
			} else {
				// wait before repeating the stream closed message
				if (this.closureAnnounced) {
					try {
						Thread.sleep(this.TIMEOUT);
			        } catch (InterruptedException e) {
			        	continue;
			        }
					// our half was closed meanwhile: the closure was answered
					if (this.tcpSocket.isOutputShutdown())
						continue;
				}
        			
				msg = Message.streamClosedMessage(this.connectedModule);
				if (msg == null)
					continue;
				
				this.closureAnnounced = true;
			}
			
			msg.streamID = this.streamID;
			// The peer ID comes from the message itself, while the address and port come from the
			// socket.
			msg.remotePeer = new PeerInfo(msg.sourceID, this.tcpSocket.getInetAddress(), this.tcpSocket.getPort());
			processMessage(msg);
			
			// set connectedModule on first received message
			if (this.connectedModule == ModulType.UNKNOWN)
				this.connectedModule = msg.targetModule();			
		}
		
		try { this.tcpSocket.close(); } catch (IOException e) {
			this.dataStorage.raiseError("IO exception while closing TCP socket");
		}
		this.parent.removeListener(this.streamID);
	}
	
	private Message readMessageFromStream(InputStream is) throws IOException {
		byte[] data = new byte[Message.HEADER_SIZE];
		Message returnMsg;
		int l;
		
		// read header
		if ((l = is.readNBytes(data, 0, data.length)) == 0) {
			// readNBytes blocks until the header is complete or the stream ends. Zero bytes means
			// the peer closed, so input is shut down and run() switches to passing on closure
			// messages. A partial header only drops the message.
			this.dataStorage.debugMessage("TCPListener: end of stream reached");
			
			this.tcpSocket.shutdownInput();
			return null;
		} else if (l != data.length) {
			this.dataStorage.debugMessage("TCPListener: message length problem");
			return null;
		}
		
		// parse message
		returnMsg = Message.messageHeaderFromBytes(data);
		
		if (returnMsg == null) {
			this.dataStorage.debugMessage("TCPListener: message header from bytes failed");
			return null;
		}
		
		// message types 0 to 3 are not allowed on a stream
		if (returnMsg.messageType != 0 && returnMsg.messageType != 1
				&& returnMsg.messageType != 2 && returnMsg.messageType != 3) {
			// The negative length is rejected before reading, because readNBytes(int) throws
			// IllegalArgumentException for negative lengths.
			if (returnMsg.dataLength < 0) {
				this.dataStorage.debugMessage("TCPListener: data length wrong");
				return null;
			}
			// the array grows with the bytes that arrive, not with the length the header claims
			returnMsg.data = is.readNBytes(returnMsg.dataLength);
			// A shorter array means the stream ended in the middle of the body.
			if (returnMsg.data.length != returnMsg.dataLength) {
				this.dataStorage.debugMessage("TCPListener: data length wrong");
				return null;
			}
			return returnMsg;
		}
		
		this.dataStorage.debugMessage("TCPListener: wrong message type");
		return null;
	}
}
