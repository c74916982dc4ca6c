/*
 * Keeps the known peers in two synchronized sorted collections that are changed together: a set of
 * PeerInfo in PeerInfo's own order, and a map from address and port to that PeerInfo, so each
 * address has at most one entry. addPeer and removePeerByAddress update both collections, the
 * array getters copy the set in its order, and loadFromFile and saveToFile read and write plain
 * text pairs of host and port.
 */
package modules;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import types.PeerID;
import types.PeerInfo;

/*
 * Verwaltet alle bekannten Peers
 */
public class PeerList {
	
	/**
	 * Address and port used as a sorted key; the ordering defined below is also what the TreeMap
	 * and TreeSet holding these keys use to decide equality.
	 */
	static class IPAddress implements Comparable<Object>{
		public InetAddress addr;
		public int port;
		
		IPAddress(InetAddress addr,int port) {
			this.addr=addr;
			this.port=port;
		}
		
		public boolean equals(Object oth) {
			if (!(oth instanceof IPAddress)) throw new ClassCastException();
			return compareTo(oth)==0;
		}
		
		public int compareTo(Object oth) {
			if (!(oth instanceof IPAddress)) throw new ClassCastException();
			if (!addr.equals(((IPAddress)oth).addr)) {
				byte[] a1=addr.getAddress(),a2=((IPAddress)oth).addr.getAddress();
				for (int i=0;i<4;i++) if (a1[i]!=a2[i]) return a1[i]-a2[i];
			}
			if (port<((IPAddress)oth).port) return -1;
			if (port>((IPAddress)oth).port) return 1;
			
			return 0;
		}
	};
	
	SortedSet<PeerInfo> list;
	SortedMap<IPAddress, PeerInfo> addrLookup;
	
	public PeerList() {

		this.list = Collections.synchronizedSortedSet(new TreeSet<PeerInfo>());
		this.addrLookup = Collections.synchronizedSortedMap(new TreeMap<IPAddress,PeerInfo>());
	}
	
	/**
	 * All four bytes are -128, the smallest value under the signed byte order above, so this
	 * address is the lowest possible address in tailSet probes.
	 */
	private static InetAddress minInetAddress() throws UnknownHostException{
		byte addr[]=new byte[4];
		for (int i=0;i<4;i++) addr[i]=(byte)-128;
		return InetAddress.getByAddress(addr);
	}
	
	public synchronized void addPeer(PeerInfo info){
		if (info==null) throw new NullPointerException();
		
		IPAddress key=new IPAddress(info.ip(),info.port());
		// Removing the old entry first also takes its PeerInfo out of the set, so re-adding an
		// address with a new id leaves no stale set entry behind.
		if(addrLookup.containsKey(key)) {
			removePeerByAddress(key);
		}
		
		list.add(info);
		addrLookup.put(key,info);
	}

	public synchronized boolean removePeerByAddress(IPAddress info){
		if(!addrLookup.containsKey(info))
			return false;
		
		list.remove(addrLookup.get(info));
		addrLookup.remove(info);
		
		return true;
	}

	public synchronized void removeAll(){
		list.clear();
		addrLookup.clear();
	}

	public synchronized PeerInfo[] getPeerList() {
		PeerInfo inf[]=new PeerInfo[list.size()];
		Iterator<PeerInfo> iter=list.iterator();
		for (int i=0;i<list.size();i++) {
			inf[i]=iter.next();
		}
		return inf;
	}

	public synchronized PeerInfo[] getActivePeers() {
		try {
			// Takes the tail of the set from a probe built from the smallest PeerID value, the
			// minimal address and the minimal port; which peers fall into it depends on PeerInfo's
			// ordering.
			SortedSet<PeerInfo> act=list.tailSet(new PeerInfo(new PeerID(Integer.MIN_VALUE),minInetAddress(),Integer.MIN_VALUE));
			Iterator<PeerInfo> i=act.iterator();
			PeerInfo inf[]=new PeerInfo[act.size()];
			for(int k=0;k<act.size();k++) {
				inf[k]=i.next();
			}
			return inf;
		} catch (UnknownHostException e) {
			return new PeerInfo[0];
		}
	}

	public synchronized void loadFromFile(String filename,boolean delOld) throws IOException {
		Scanner in = new Scanner(new BufferedReader(new FileReader(filename)));
		
		
		if(delOld)
			removeAll();
		
		try {
			// Tokens alternate host and port, and each pair becomes a peer with no id. A
			// non-numeric port makes nextInt throw, which leaves the earlier pairs added and the
			// scanner closed by finally.
			while(in.hasNext()) {
				String name=in.next();
				InetAddress adr=InetAddress.getByName(name);
				int port=in.nextInt();
				addPeer(new PeerInfo(null, adr, port));
			}
		} finally {
			in.close();
		}
	}

	public synchronized void saveToFile(String filename) throws IOException {
		PrintWriter out =new PrintWriter(new BufferedWriter(new FileWriter(filename)));
		for(PeerInfo inf: list) {
			// Only address and port are written, one peer per line, in the format loadFromFile
			// reads back; peer ids are not saved.
			out.println(inf.ip().getHostAddress()+" "+(new Integer(inf.port())).toString());
		}
		out.close();
	}

	public synchronized boolean updatePeerID(PeerInfo old, PeerID newid){
		PeerInfo newInf=new PeerInfo(newid,old.ip(),old.port());
		// Presence is checked before addPeer, because addPeer replaces the entry for this address
		// with the new id.
		boolean existed=addrLookup.containsKey(new IPAddress(old.ip(),old.port()));
		addPeer(newInf);
		return existed;
	}

	public synchronized PeerInfo findPeerByID(PeerID id){
		// The first element of the tail is returned only if its id matches. Any exception, such as
		// one from a null id, is reported through raiseError and yields null.
		try {
		    //TODO: Sorted Set, check wheater equal or compareTo == 0
			SortedSet<PeerInfo> matches=list.tailSet(new PeerInfo(id,minInetAddress(),Integer.MIN_VALUE));
			//first element has to equal our id
			if(matches.iterator().hasNext() && matches.iterator().next().id().equals(id)) {
				return matches.iterator().next();
			}else {
				return null;
			}
		}catch(Exception e) {
		    DataStorage.getInstance().raiseError("*** Couldn't find peer by ID; A null value was supplied instead of the id. ***");
			return null;
		}
	}
}
