/*
 * Test version of DataStorage that swaps in a MirrorCommunication, created on first request. When
 * the base class knows no active peers, it reports this process itself (own peer ID, local host,
 * own port) as the only one.
 */
package testmodules;

import java.net.InetAddress;
import java.net.UnknownHostException;

import modules.Communication;
import modules.DataStorage;

import types.PeerInfo;

public class DataStorageTestingSubclass extends DataStorage {
	
	@Override
	public Communication getCommunicationInstance() {
		if(super.communication == null) {
			super.communication = new MirrorCommunication();
		}
		return super.communication;
	}
	
	@Override
	public PeerInfo[] getActivePeers() {
		PeerInfo[] r = super.getActivePeers();
		if(r.length > 0) {
			return r;
		}
		
		r = new PeerInfo[1];
		try {
			r[0] = new PeerInfo(myPeerID(), InetAddress.getLocalHost(), myPort());
			return r;
		} catch (UnknownHostException e) {
			throw new RuntimeException("wtf");
		}
	}
	
	public static DataStorage getInstance() {
		// Has effect only if no instance of any DataStorage class exists yet.
		if(DataStorage._instance == null) {
			DataStorage._instance = new DataStorageTestingSubclass();
		}
		return DataStorage._instance;
	}
	
}
