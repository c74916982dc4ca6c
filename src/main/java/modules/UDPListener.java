/*
 * Receives datagrams on the given port and parses each one into a message. It rejects the types
 * reserved for streams and downloads, and passes the rest to processMessage with the sender's
 * address. exit() closes the socket, which makes the blocked receive fail, so the loop sees the
 * flag and stops.
 */
package modules;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import types.Message;
import types.ModulType;
import types.PeerInfo;

public class UDPListener extends NetworkListener {
	// constants
	private int            MAX_UDP_DATAGRAM_LENGTH = 65536;
	
	// attributes
	private DatagramSocket udpSocket;
	
	private boolean        exit = false;
	
	// constructor
	
	public UDPListener(
			DataStorage dataStorage,
			HashMap<ModulType, ArrayBlockingQueue<Message>> msgStorage,
			int port
	) throws IOException {
		this.dataStorage = dataStorage;
		this.msgStorage  = msgStorage;
		
		this.udpSocket = new DatagramSocket(port);
	}
	
	public DatagramSocket udpSocket() {
		return this.udpSocket;
	}

	@Override
	public void exit() {
		this.exit = true;
		this.udpSocket.close();
	}
	
	@Override
	public void run() {
		DatagramPacket packet;
		byte[] buffer;
		
		Message msg;
		
		while (!this.exit) {
			// 65536 bytes is more than any UDP datagram can carry, so no datagram is cut short.
			buffer = new byte[this.MAX_UDP_DATAGRAM_LENGTH];
			packet = new DatagramPacket(buffer, buffer.length);
			
			try {
				udpSocket.receive(packet);
			} catch (IOException e) {
				this.dataStorage.debugMessage("IOException while recieving message");
				continue;
			}
			
			// Only the first packet.getLength() bytes of the buffer belong to this datagram.
			msg = Message.messageFromBytes(buffer, packet.getLength());
			if (msg == null) {
				this.dataStorage.debugMessage("unable to convert message from bytes");
				continue;
			}
			
			// stream and download message types are not allowed over UDP
			if (msg.messageType == 4 || msg.messageType == 5 || msg.messageType == 6
					|| msg.messageType == 20 || msg.messageType == 21 || msg.messageType == 22) {
				this.dataStorage.debugMessage("message type not meant for UDP");
				continue;
			}
			
			msg.streamID = null;
			// Datagram messages carry no stream ID, and the reply address is the packet's source
			// address and port.
			msg.remotePeer = new PeerInfo(msg.sourceID, packet.getAddress(), packet.getPort());
			
			// process message
			processMessage(msg);
		}
		
		this.udpSocket.close();
	}
}
