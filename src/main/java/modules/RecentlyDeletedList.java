/*
 * Holds addresses of recently deleted peers in a synchronized sorted set, compared by
 * PeerList.IPAddress order, until clearList empties it.
 */
package modules;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class RecentlyDeletedList {

	private Set<PeerList.IPAddress> list;
	
	RecentlyDeletedList() {
		this.list=Collections.synchronizedSet(new TreeSet<PeerList.IPAddress>());
	}
	
	public synchronized void addToList(PeerList.IPAddress adr) {
		list.add(adr);
	}
	
	public synchronized void clearList() {
		list.clear();
	}
	
	public synchronized boolean isInList(PeerList.IPAddress adr) {
		return list.contains(adr);
	}
}
