package modules;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import types.Message;
import types.ModulType;

public abstract class NetworkListener implements Module {

	// Dieses Objekt ist im Prinzip der communication-layer, da es zwischen
	// Listern und Modulen als - in beide Richtungen - Vermittler fungiert

	protected DataStorage dataStorage;
	protected HashMap<ModulType, ArrayBlockingQueue<Message>> msgStorage;

	protected void processMessage(Message msg) {
		// Erzeuge Fehler bei einer Nullpointernachricht
		if (msg == null) throw new NullPointerException();

		// Nachrichten, die einen Stream schliessen, gehen nicht an peerManagement
		boolean filtered = false;
		if (msg.streamClosed && (msg.streamID != null)) filtered = true;

		// pruefe, ob peerManagement das Zielmodul ist
		boolean peerManagementIsTarget = ModulType.PEER_MANAGEMENT.equals(msg.targetModule());
		// nur an uns adressierte (oder gefilterte) Nachrichten gehen an das Zielmodul
		boolean forTargetModule = dataStorage.myPeerID().equals(msg.targetID) || filtered;

		// sende Nachricht an das Zielmodule
		boolean msgStored = false;
		if (forTargetModule) {
			storeMessage(msg, msg.targetModule());
			msgStored = true;
		}
		
		// sende ggf. an peerManagement, falls es die Nachricht nicht schon erhalten hat
		if ((!peerManagementIsTarget || !forTargetModule) && !filtered) {
			// nur kopf
			Message onlyHeader = Message.messageHeaderFromMessage(msg);
			if(onlyHeader.messageType == 2) {
				// kopiere zusaetzlich auch Daten
				onlyHeader.data = msg.data.clone();
			}
			// speichere
			storeMessage(onlyHeader, ModulType.PEER_MANAGEMENT);
			msgStored = true;
		}

		if (!msgStored) dataStorage.debugMessage("impossible !");
	}

	private void storeMessage(Message msg, ModulType target) {
		// Speichere nachricht in MSG-Store
		boolean finish = false;
		while (!finish) {
			try {
				msgStorage.get(target).put(msg);
				finish = true;
			} catch (InterruptedException e) {
				finish = false;
			}
		}
	}

}
