/*
 * Starts distributed keyword searches and collects the matching results. search() gives the query
 * a fresh random ID and depth, clears the stored results, and sends one copy to each active peer.
 * run() then takes messages from the SEARCH queue, and processMessage() stores only results whose
 * identifier matches the search started last. actualSearch links the two paths, so starting a new
 * search makes replies to the previous one be dropped.
 */
package modules;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import types.Message;
import types.ModulType;
import types.PeerID;
import types.PeerInfo;
import types.SearchID;
import types.SearchQuery;
import types.SearchResult;
import types.SequenceID;

public class SearchModul implements Module {
	// constants
	public static int BRANCH_FACTOR   = 5;
	/**
	 * Copied into query.ttl by search() for every new query.
	 */
	public static int SEARCH_DEPTH    = 5;

	// attributes
	private DataStorage   ds;
	private Communication comm;
	
	private boolean       exit;
	private Thread        thread;
	
	/**
	 * ID of the most recent search, replaced on each call to search() and compared against every
	 * incoming result.
	 */
	private SearchID      actualSearch;
	
	// constructor
	
	public SearchModul() {
		this.exit = false;
		
		ds = DataStorage.getInstance();
		comm     = this.ds.getCommunicationInstance();
	}
	
	public SearchID search(SearchQuery query) {
		if (query == null)
			throw new NullPointerException();
		if (query.keywords == null)
			throw new IllegalArgumentException();
		
		query.ttl = SearchModul.SEARCH_DEPTH;
		
		try {
			query.initiator = new PeerInfo(new PeerID(0), InetAddress.getByName("0.0.0.0"), 0);
		} catch (UnknownHostException e) {
			return null;
		}
		
		// generate new search ID
		Random rnd = new Random();
		// The same random value becomes the message identifier, which is how replies are matched
		// back to this search in processMessage.
		this.actualSearch = new SearchID(rnd.nextInt());
		
		// remove old search results
		this.ds.deleteSearchResults();
	
		// create base message
		Message msg = new Message();
		msg.identifier   = new SequenceID(this.actualSearch.value());
		msg.messageType  = 2;
		msg.sourceID     = this.ds.myPeerID();
		msg.streamClosed = false;
		msg.streamID     = null;
		
		msg.data       = query.getBytes();
		msg.dataLength = msg.data.length;
		
		// send message to active peers
		int sent = 0;
		// Each peer gets its own deep copy because remotePeer and targetID differ per peer. A
		// failed send is skipped, so the search ID is returned even when no peer received the
		// query.
		for (PeerInfo pi : this.ds.getActivePeers()) {
			Message peermsg = msg.deepCopy();
			peermsg.remotePeer = pi;
			peermsg.targetID   = pi.id();
			try {
				this.comm.sendMessage(peermsg);
				
				this.ds.debugMessage("sent query (ttl = " + query.ttl + ") to: " + pi.ip().getHostAddress());
				sent++;
			} catch (IOException e) { }
		}
		
		return this.actualSearch;
	}
	
	public void killSearch(SearchID id) {
	}
	
	// Module interface methods

	@Override
	public void run() {
		this.thread = Thread.currentThread();
		// An InterruptedException caused by exit() only breaks the blocking receive; the loop then
		// rechecks exit and ends.
		while (!this.exit) {
			try {
				Message msg = this.comm.receiveMessage(ModulType.SEARCH);
				processMessage(msg);
			} catch (InterruptedException e) { }
		}
	}

	@Override
	public void exit() {
		this.exit = true;
		
		if (this.thread != null)
			this.thread.interrupt();
	}
	
	// class specific
	
	private void processMessage(Message msg) {
		SearchID        sid = new SearchID(msg.identifier.value());
		// The result is parsed before the ID check, and messages that do not parse as a search
		// result are dropped.
		SearchResult result = SearchResult.fromMessage(msg);
		
		if (result == null) {
			return;
		}
		
		// ignore results that don't belong to the current search
		if (!sid.equals(this.actualSearch))
			return;
		
		// put result on result stack
		this.ds.debugMessage("recieved result from: " + msg.remotePeer.ip().getHostAddress());
		this.ds.addSearchResult(result);
	}
}
