package modules;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import types.Message;
import types.ModulType;
import types.StreamID;

public class NetworkCommunication implements Communication {

	private int MESSAGE_BUFFER_SIZE = 100;

	private ServerSocket tcpServerSocket;
	private ConcurrentHashMap<StreamID, TCPClientListener> tcpClientListeners;
	private UDPListener udpListener;

	private boolean exit = false;

	HashMap<ModulType, ArrayBlockingQueue<Message>> storage;
	private DataStorage dataStorage = DataStorage.getInstance();

	public NetworkCommunication() throws IOException {
		this.storage = new HashMap<ModulType, ArrayBlockingQueue<Message>>();
		for (ModulType m : ModulType.values()) {
			storage.put(m, new ArrayBlockingQueue<Message>(MESSAGE_BUFFER_SIZE, true));
		}

		// Erstelle UDP-Listener
		this.udpListener = new UDPListener(dataStorage, storage, dataStorage.myPort());

		// Erstelle das serverSocket an dem eingehende Verbindungen entgegen genommen werden sollen
		this.tcpServerSocket = new ServerSocket(dataStorage.myPort());

		// Diese Liste enthaelt alle fuer die jeweilige ID existierenden Streams
		this.tcpClientListeners = new ConcurrentHashMap<StreamID, TCPClientListener>();
	}

	public void removeListener(StreamID streamID) {
		this.tcpClientListeners.remove(streamID);
	}

	public void run() {
		// Lasse denn UDP-listener in einem eigenem Thread laufen
		(new Thread(udpListener)).start();

		// Starte alle weiteren Tcp-Listener und den Main-Listerner in einem
		// eigenem Thread da accept Blockt
		while (!exit) {
			// Warte auf Verbindungen zu TCP-ServerSocket
			try {
				Socket clientSocket = tcpServerSocket.accept();

				// Erzeuge einen neuen Listener fuer diesen Stream
				StreamID newStreamID = dataStorage.generateNewStreamID();
				TCPClientListener newListener = new TCPClientListener(dataStorage, storage, this, clientSocket,
																	  newStreamID);
				// Fuege den Listener in die Liste der Verbindungen ein, bevor er enden und sich entfernen kann
				tcpClientListeners.put(newStreamID, newListener);
				Thread t = new Thread(newListener);
				t.start();
			} catch (IOException e) {
			}

		}

		// Beende alle Listener
		try {
			tcpServerSocket.close();
		} catch (IOException e) {
		}
		udpListener.exit();
		for (TCPClientListener c : tcpClientListeners.values()) {
			c.exit();
		}

	}

	public void exit() {
		this.exit = true;

		// Beende accept()
		try {
			tcpServerSocket.close();
		} catch (IOException e) {
		}

	}

	public Message receiveMessage(ModulType targetModule) throws InterruptedException {
		// Blockiere, bis eine Nachricht fuer das entsprechende Module eingeht
		return storage.get(targetModule).take();
	}

	public Message receiveMessage(ModulType targetModule, long timeout, TimeUnit unit) throws InterruptedException {
		// Blockiere, bis eine Nachricht fuer das entsprechende Module eingeht
		return storage.get(targetModule).poll(timeout, unit);
	}

	public void sendMessage(Message msg) throws IOException {
		byte raw[] = msg.getBytes();

		if (msg.streamID == null) {
			// UDP
			// DatagramPacket erzeugen
			DatagramPacket outPacket = new DatagramPacket(raw, 0, raw.length);
			outPacket.setAddress(msg.remotePeer.ip());
			outPacket.setPort(msg.remotePeer.port());

			// Sende
			udpListener.udpSocket().send(outPacket);
		} else {
			// TCP
			// StreamID existiert bereits?
			if (!tcpClientListeners.containsKey(msg.streamID)) {
				// StreamID existiert noch nicht; neuer Stream
				// Baue TCP-Verbindung auf
				Socket clientSocket;

				clientSocket = new Socket(msg.remotePeer.ip(), msg.remotePeer.port());
				// Erzeuge neuen Listener fuer diese Verbindung
				TCPClientListener newListener = new TCPClientListener(dataStorage, storage, this, clientSocket,
																		msg.streamID, msg.targetModule());
				// Fuege den Listener in die Liste der Verbindungen ein, bevor er enden und sich entfernen kann
				tcpClientListeners.put(msg.streamID, newListener);
				Thread t = new Thread(newListener);
				t.start();
			}

			// Pruefe, ob das Socket noch offen ist
			Socket s = tcpClientListeners.get(msg.streamID).tcpSocket();
			if (!s.isClosed()) {
				// Falls ausgehender Stream geschlossen werden soll, nutze Half-Open-TCP
				if (msg.streamClosed) {
					// Schliesse den Output-Stream dieses TCP-Sockets
					s.shutdownOutput();
					return;
				}

				// Sende die gesamte Nachricht
				s.getOutputStream().write(raw);
			} else {
				// Fehler
				dataStorage.raiseError("WARNING: trying to use closed socket.");
				TCPClientListener tmp = tcpClientListeners.get(msg.streamID);
				if (tmp != null) {
					tmp.exit();
				}
				tcpClientListeners.remove(msg.streamID);
				return;
			}
		}
	}

}
