/*
 * Keeps search results in two views: a sorted set that orders them and drops equal entries, and a
 * map from arrival index to result that preserves arrival order. Every change notifies all
 * registered SearchResultReceivers. The lookup methods walk the sorted set and treat neighbouring
 * results for which equalFile holds as one file, collapsing or counting such runs. All public
 * methods synchronize on the list, so receiver callbacks run while its lock is held.
 */
package modules;

import auxiliary.SHA1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import types.PeerID;
import types.SearchResult;
import types.SearchResultReceiver;

public class SearchResultList {
	private SortedSet<SearchResult> list;
	/**
	 * Keyed by the set size just before each add, so the first result gets key 0 and the second
	 * gets key 1. getResultsSortedByTime reads keys 0 to size-1.
	 */
	private SortedMap<Integer,SearchResult> timeSorted;
	private ArrayList<SearchResultReceiver> receivers;
	
	public SearchResultList() {
		this.list = Collections.synchronizedSortedSet(new TreeSet<SearchResult>());
		this.timeSorted = Collections.synchronizedSortedMap(new TreeMap<Integer,SearchResult>());
		this.receivers = new ArrayList<SearchResultReceiver>();
	}
	
	public synchronized void addReceiver(SearchResultReceiver x) {
		this.receivers.add(x);
	}
	
	private synchronized void sendMessageToReceivers() {
		for (SearchResultReceiver r : receivers) {
			r.receiveSearchMessage();
		}
	}
	
	public synchronized boolean addResult(SearchResult r) {
		// The put must come before list.add so that list.size() still holds the count before this
		// result is added.
		this.timeSorted.put(list.size(), r);
		boolean return_ = this.list.add(r);
		sendMessageToReceivers();
		return return_;
	}

	public synchronized void removeAll() {
		this.timeSorted.clear();
		this.list.clear();
		sendMessageToReceivers();
	}
	
	/**
	 * Each added result notifies the receivers, and one more notification follows the loop, so
	 * merging three results sends four notifications.
	 */
	public synchronized void mergeWith(SearchResultList other) {
		SearchResult[] results = other.getResults();
		
		for (SearchResult r : results) {
			addResult(r);
		}
		sendMessageToReceivers();
	}
	
	public synchronized SearchResult[] getResults() {
		Iterator<SearchResult> iter = this.list.iterator();
		SearchResult[] result = new SearchResult[this.list.size()];
		
		for (int i = 0; i < this.list.size(); i++) {
			result[i] = iter.next();
		}
		
		return result;
	}
	
	public synchronized SearchResult[] getUniqueResults() {
		Iterator<SearchResult> iter = this.list.iterator();
		SearchResult actual, last;
		
		if (this.list.size() == 0)
			return new SearchResult[0];
		
		// first, count unique results
		int size = 1;
		// The counting pass starts at 1 for the first element and adds one at each element that is
		// not the same file as the current run's first element. For example, files A, A, B, A in
		// set order give 3.
		last = iter.next();
		
		for (int i = 1; i < this.list.size(); i++) {
			actual = iter.next();
			if (!actual.equalFile(last)) {
				size++;
				last = actual;
			}
		}

		SearchResult[] result = new SearchResult[size];
		int cur = 1;
		
		// collect results
		iter = this.list.iterator();
		result[0] = last = iter.next();
		for (int i = 1; i < this.list.size(); i++) {
			actual = iter.next();
			
			if (!actual.equalFile(last)) {
				result[cur++] = actual;
				last = actual;
			}
		}
		
		return result;
	}
	
	public synchronized SearchResult[] findFileByName(String filename) {
		// The probe result built from filename serves only as the lower bound of the tail set.
		// Scanning stops at the first result whose filename differs.
		SortedSet<SearchResult> tail = this.list.tailSet(new SearchResult(new PeerID(0), filename, 0L, new SHA1()));
		
		// count
		Iterator<SearchResult> iter = tail.iterator();
		SearchResult actual, last = tail.isEmpty() ? null : tail.iterator().next();
		int size = 0;
		
		for (int i = 0; i < tail.size(); i++) {
			actual = iter.next();
			if (!actual.filename().equals(filename))
				break;
			if (size <= 0 || !actual.equalFile(last)) {
				size++;
				last = actual;
			}
		}
		
		// add items
		SearchResult[] result = new SearchResult[size];
		iter = tail.iterator();
		
		// When the current result is the same file as the one stored last, i is stepped back, so
		// the slot is filled by a later result. The loop ends after size distinct files have been
		// stored.
		for (int i = 0; i < size; i++) {
			actual = iter.next();
			// skip further owners of the same file
			if (i > 0 && actual.equalFile(result[i-1]))
				i--;
			else
				result[i] = actual;
		}
		
		return result;
	}
	
	public synchronized PeerID[] findAllOwnersOfFile(SearchResult r) {
		// The tail starts at r, or at the next greater result if r is absent. It counts the
		// consecutive results that are the same file as r, and the peers of that run are returned.
		SortedSet<SearchResult> tail = this.list.tailSet(r);
		
		// count
		Iterator<SearchResult> iter = tail.iterator();
		int size = 0;
		
		for (int i = 0; i < tail.size(); i++)
			if (iter.next().equalFile(r))
				size++;
			else
				break;
		
		// add items
		PeerID[] result = new PeerID[size];
		iter = tail.iterator();
		
		for (int i = 0; i < size; i++)
			result[i] = iter.next().peer();
		
		return result;
	}	
	
	public synchronized SearchResult[] getResultsSortedByTime() {
		SearchResult[] result = new SearchResult[this.list.size()];
		for (int i = 0; i < this.list.size(); ++i)
			result[i] = this.timeSorted.get(new Integer(i));
		return result;
	}
}
