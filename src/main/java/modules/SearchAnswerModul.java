/*
 * Answers and relays search queries sent to SEARCH_ANSWER. The run loop takes each message, drops
 * identifiers seen within the last hour, and parses the payload as a SearchQuery. It then sends
 * one type-3 answer per matching shared file, and while ttl is above 0 forwards the query as type
 * 2 to the active peers except the sender. Seen identifiers and their arrival times are kept in a
 * map used only by the run thread.
 */
package modules;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import types.Message;
import types.ModulType;
import types.PeerInfo;
import types.SearchID;
import types.SearchQuery;
import types.SearchResult;
import types.SequenceID;
import types.SharedFileDescriptor;

/*
 * Wird genutzt um im Netzwerk Suchanfragen zu beantworten
 */
public class SearchAnswerModul implements Module {

	/**
	 * 3,600,000 ms: an identifier stays blocked for one hour after it is remembered.
	 */
	private static long BLOCKING_TIME = 1000*60*60; // blockiere querys 1 Stunde

	private DataStorage ds;
	private Communication comm;
	private boolean exit = false;
	private Thread thread;

	private HashMap<SearchID, Long> searches;

	public SearchAnswerModul() {
		this.ds = DataStorage.getInstance();
		this.comm = ds.getCommunicationInstance();
		this.searches = new HashMap<SearchID, Long>();
	}

	@Override
	public void run() {
		this.thread = Thread.currentThread();
		while(!exit) {
			try {
				Message received = comm.receiveMessage(ModulType.SEARCH_ANSWER);
				processMessage(received);
			} catch (InterruptedException e) { }
		}
	}

	@Override
	public void exit() {
		this.exit = true;
		if(thread != null)
			thread.interrupt();
	}

	private void processMessage(Message received) {
		// Wurde die Anfrage schon bearbeitet?
		SearchID query = new SearchID(received.identifier.value());
		// Duplicates are detected by identifier only. A payload that fails to parse returns before
		// rememberQuery, so a later copy with the same identifier is processed again.
		if(isQueryRedundant(query)) return;

		// Processe Query
		SearchQuery deserialized = SearchQuery.querryWithBytes(received.data);
		if(deserialized == null) return;
		ds.debugMessage("recieved query (ttl = " + deserialized.ttl + ") from " + received.remotePeer.ip().getHostAddress());

		// Merke dir, dass Query  processed wurde
		rememberQuery(query);

		answerQuery(deserialized, received);

		// Leite Query weiter
		if(deserialized.ttl > 0) {
			forwardQuery(deserialized, query, received.remotePeer);
		}
	}

	private void answerQuery(SearchQuery query, Message received) {
		// Suche nach Keywords
		SharedFileDescriptor[] result = ds.SharedFiles().filesByKeyWords(query.keywords);
		for(SharedFileDescriptor fd: result) {
			SearchResult sr = SearchResult.fromSharedFileDescriptor(fd);
			if(sr != null) {
				Message answer = new Message();

				answer.identifier = received.identifier;
				answer.messageType = 3;
				// Port 0 means no relay has set the initiator yet (forwardQuery sets it), so the
				// direct sender is answered; otherwise the answer goes straight to the recorded
				// initiator.
				if(query.initiator.port() == 0) {
					answer.remotePeer = received.remotePeer;
				} else {
					answer.remotePeer = query.initiator;
				}

				answer.sourceID = ds.myPeerID();
				answer.targetID = answer.remotePeer.id();
				answer.streamClosed = false;
				answer.streamID = null;

				// Antwort
				answer.data = sr.getBytes();
				if(answer.data != null) {
					answer.dataLength = answer.data.length;
					try {
						ds.debugMessage("sent answer to " + answer.remotePeer.ip().getHostAddress());
						comm.sendMessage(answer);
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private void forwardQuery(SearchQuery query, SearchID id, PeerInfo from) {
		// Only the first relay fills in the initiator. For example, a query received with ttl 2 is
		// answered and sent on with ttl 1; the next peer answers and sends ttl 0; the third peer
		// answers without forwarding.
		query.ttl--;

		if(query.initiator.port() == 0) {
			query.initiator = from;
		}

		Message message = new Message();
		message.identifier = new SequenceID(id.value());
		message.messageType = 2;
		message.sourceID = ds.myPeerID();
		message.streamClosed = false;
		message.streamID = null;

		message.data = query.getBytes();
		message.dataLength = message.data.length;

		int dis = 0;
		for(PeerInfo p: ds.getActivePeers()) {
			// Skips peers whose id equals the sender's; each remaining peer gets its own deep copy
			// carrying its address and id.
			if(!p.id().equals(from.id())) {
				Message copy = message.deepCopy();

				copy.remotePeer = p;
				copy.targetID = p.id();
				try {
					ds.debugMessage("query (ttl = " + query.ttl + ") forwarded to " + p.ip().getHostAddress());
					comm.sendMessage(copy);
					dis++;
				} catch (IOException e) {
				}
			}
		}
	}

	private boolean isQueryRedundant(SearchID query) {
		clearOldSearches();
		if(!searches.containsKey(query))
			return false;
		
		return true;
	}

	private void rememberQuery(SearchID query) {
		searches.put(query, System.currentTimeMillis());
	}
	
	private void clearOldSearches() {
		long now = System.currentTimeMillis();
		
		// Entferne alles  historie was vor mehr als BLOCKING_TIME startete
		for(Iterator<Map.Entry<SearchID, Long>> i = searches.entrySet().iterator(); i.hasNext();) {
			// An entry is dropped once its time plus BLOCKING_TIME is before now. For example, an
			// entry remembered at t=0 is removed on the first check after t=3,600,000 ms.
			if(i.next().getValue() + BLOCKING_TIME < now) {
				i.remove();
			}
		}
	}

}
