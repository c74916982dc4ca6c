package modules;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Random;

import types.PeerID;
import types.PeerInfo;
import types.ProgressSignalReceiver;
import types.SearchResult;
import types.SearchResultReceiver;
import types.StreamID;

/**
 * Singleton object DataStorage
 * 
 * the shared instance is obtained through getInstance
 * 
 * in the DataStorage, all save data should be stored. This includes: settings
 * (like the port) and meta data (like currently known peers)
 */
public class DataStorage {
	/**
	 * if true, the program should give additional information
	 */
	private boolean debugActive = false;

	// module instances, created lazily by the get...Instance methods
	protected Communication communication;
	protected SearchModul searchModule;
	protected SearchAnswerModul searchAnswerModule;
	protected DownloadModul downloadModul;
	protected UploadModul uploadModul;
	protected PeerManagementModul peerManagementModul;

	/**
	 * The port is static so setPort can run before the singleton exists; the constructor reads it
	 * only once.
	 */
	private static int DEFAULT_PORT = 4747;
	private static int port;
	private static boolean portSet = false;

	private int myPort;

	// metadata
	private PeerList peerList;
	private IDGenerator streamIDGenerator;
	private PeerID myPeerID;

	private SearchResultList resultList;

	// other utilities
	private ErrorCollector errorCollector;
	private DebugCollector debugCollector;

	// backup of the peerlist
	private boolean lastPeerListBackup;
	private static final String peerFile1 = "peerlistA.txt";
	private static final String peerFile2 = "peerlistB.txt";

	// random number generator
	private Random random;

	private File configDir;
	
	/**
	 * a list of recently deleted peers, used to make sure that no deleted peer
	 * gets readded to the active peers again (by the peer management module).
	 */
	private RecentlyDeletedList rdList;
	
	// managed all downloaded files
	private DownloadedFilesDatabase down_files_db;
	public static final String down_db_init_file = "down.ini";
	
	// manages all shared files
	private SharedFilesDatabase shared_files_db;
	public static final String shared_db_ini_file = "shared.ini";
	
	// signal download progress
	private ProgressSignalReceiver currentProgressSignalReceiver = null;

	/*
	 * ***********************************************************************
	 * 
	 * initialization
	 */

	/**
	 * constructor
	 */
	public DataStorage() {
		// The port is fixed at construction, so setPort calls made after the first getInstance
		// don't change myPort.
		this.myPort = portSet ? port : DEFAULT_PORT;
		this.peerList = new PeerList();
		this.streamIDGenerator = new IDGenerator();
		
		this.random = new Random();
		// A fresh Random gives a new peer id on every construction; nothing in this class persists
		// it.
		this.myPeerID = new PeerID(random.nextInt());

		this.resultList = new SearchResultList();

		// Start with A: false means the next backupPeerList writes peerFile1.
		this.lastPeerListBackup = false; // next backup will be A

		// create config dir
		configDir = new File(URI.create(this.getClass().getResource(".").toString()).getPath()
				+ "../config/");
		// mkdir returns false when the directory already exists, so only report when it is neither
		// created nor present.
		if (!configDir.mkdir() && !configDir.exists())
			System.out.println("*** Error creating the configuration directory. ***");

		// Create both backup files so loadPeerListBackup finds them on a first run; createNewFile
		// leaves existing files untouched.
		try {
			new File(configPath() + peerFile1).createNewFile();
			new File(configPath() + peerFile2).createNewFile();
		} catch (IOException e) {
			System.out.println("*** Error creating the peerlist backup files. ***");
		}

		// This needs peerList and configDir already set. The error collector is not created yet,
		// so load failures only go to System.out.
		this.loadPeerListBackup();

		this.errorCollector = new ErrorCollector();
		this.debugCollector = new DebugCollector();

		this.down_files_db = new DownloadedFilesDatabase();
		this.shared_files_db = new SharedFilesDatabase();
		
		this.rdList = new RecentlyDeletedList();
	}

	/**
	 * get a network communication object
	 * 
	 * @return
	 */
	public Communication getCommunicationInstance() {
		// The module is created on the first request. A failing network setup surfaces as an
		// unchecked RuntimeException.
		if (communication == null)
			try {
				communication = new NetworkCommunication();
			} catch (IOException e) {
				throw new RuntimeException("Network initialization failed");
			}
		return communication;
	}

	/**
	 * get a search answer modul
	 * 
	 * @return
	 */
	public SearchAnswerModul getSearchAnswerInstance() {
		if (searchAnswerModule == null)
			searchAnswerModule = new SearchAnswerModul();
		return searchAnswerModule;
	}

	/**
	 * get a search modul
	 * 
	 * @return
	 */
	public SearchModul getSearchInstance() {
		if (searchModule == null)
			searchModule = new SearchModul();
		return searchModule;
	}

	/**
	 * get a download modul
	 * @return
	 */
	public DownloadModul getDownloadInstance() {
		if (downloadModul == null)
			downloadModul = new DownloadModul();
		return downloadModul;
	}

	/**
	 * get a upload modul
	 * @return
	 */
	public UploadModul getUploadInstance() {
		if (uploadModul == null)
			uploadModul = new UploadModul();
		return uploadModul;
	}

	public PeerManagementModul getPeerManagementInstance() {
		if (peerManagementModul == null)
			peerManagementModul = new PeerManagementModul();
		return peerManagementModul;
	}
	

	/*
	 * ***********************************************************************
	 * 
	 * settings
	 */

	/**
	 * returns the unique id of this peer
	 * 
	 * @return
	 */
	public PeerID myPeerID() {
		return myPeerID;
	}

	/**
	 * returns our local port
	 * 
	 * @return
	 */
	public int myPort() {
		return myPort;
	}

	/*
	 * ***********************************************************************
	 * 
	 * peerlist management
	 */

	/**
	 * add a peer to the peerlist, can be empty peer info
	 * 
	 * @param peer
	 */
	public void addPeer(PeerInfo peer) {
		peerList.addPeer(peer);
	}

	/**
	 * returns whether a peer was successfull removed from the peerlist
	 * 
	 * @param peer
	 * @return
	 */
	synchronized
	public boolean removePeer(PeerInfo peer) {
		// Peers are matched by IP and port, not by id. A removed address goes into the recently
		// deleted list so peer management won't re-add it.
		PeerList.IPAddress a = new PeerList.IPAddress(peer.ip(), peer.port());
		if (peerList.removePeerByAddress(a)) {
			rdList.addToList(a);
			return true;
		}
		else
			return false;
	}

	/**
	 * remove the peer specified by ip and port. peer need not exist.
	 * 
	 * @param address
	 * @param port
	 * @return
	 */
	public boolean removePeerByAddress(InetAddress address, int port) {
		// Only IP and port are read by removePeer, so the peer id can be null here.
		return removePeer(new PeerInfo(null, address, port));
	}

	/**
	 * remove all peers
	 */
	synchronized
	public void removeAllPeers() {
		// Snapshot, recording and clearing happen under one lock on peerList, so every removed
		// address is also put in the recently deleted list.
		PeerInfo[] all;
		synchronized (peerList) {
			all = this.getPeerList();
			
			for (int i=0; i<all.length; i++)
				rdList.addToList(new PeerList.IPAddress(all[i].ip(), all[i].port()));
			
			peerList.removeAll();
		}
	}

	/**
	 * returns all known peers
	 * 
	 * @return a list of all peers
	 */
	public PeerInfo[] getPeerList() {
		return peerList.getPeerList();
	}

	/**
	 * returns how many peers are known
	 * 
	 * @return
	 */
	public int getPeerCount() {
		// This counts a full array fetched from the peer list, not a stored counter.
		return peerList.getPeerList().length;
	}

	/**
	 * returns all known peers that are active
	 * 
	 * @return
	 */
	public PeerInfo[] getActivePeers() {
		return peerList.getActivePeers();
	}

	/**
	 * returns how many peers are known to be active
	 */
	public int getActivePeerCount() {
		return peerList.getActivePeers().length;
	}

	/**
	 * save the peerlist to the specified file
	 * 
	 * @param filepath
	 */
	public void savePeersToFile(String filepath) throws IOException {
		peerList.saveToFile(filepath);
	}

	/**
	 * load the peerlist from the specified file. ADDS the peers infos to the
	 * current known ones, does not overwrite
	 * 
	 * @param filepath
	 */
	public void loadPeersFromFile(String filepath) throws IOException {
		peerList.loadFromFile(filepath, true);
	}

	/**
	 * backup to one of the backup files. if last one was A, the new one will be
	 * B. if one of the new ones was already B, the new one will be A.
	 */
	public boolean backupPeerList() {
		// Files alternate A, B, A. The flag toggles only after a successful save, so a failed
		// write retries the same file next time.
		try {
			if (!lastPeerListBackup) {
				// this is backup A
				savePeersToFile(configPath() + peerFile1);
			} else {
				savePeersToFile(configPath() + peerFile2);
			}

			// toggle last backup
			lastPeerListBackup = !lastPeerListBackup;

			return true;
		} catch (IOException e) {
		}

		return false;
	}

	/**
	 * try to load peerlist from backup files
	 */
	public boolean loadPeerListBackup() {
		// If reading A throws, B is never read. B is loaded second with the flag false, unlike A.
		try {
			// try to read file A
			peerList.loadFromFile(configPath() + peerFile1, true);
			peerList.loadFromFile(configPath() + peerFile2, false);
		} catch (IOException e) {
			System.out.println("*** Error loading peerlist from file. ***");
			return false;
		}

		return true;
	}

	/**
	 * one peer had changed his id. the peerlist is updated accordingly.
	 * 
	 * @param info
	 *            the peer that should be added or modified
	 * @param id
	 *            ID is the peers ID.
	 */
	public boolean updatePeerID(PeerInfo info, PeerID id) {
		return peerList.updatePeerID(info, id);
	}

	/**
	 * search our local peerlist after this peer
	 * 
	 * @param id
	 * @return
	 */
	public PeerInfo findPeerByID(PeerID id) {
		return peerList.findPeerByID(id);
	}

	/*
	 * ***********************************************************************
	 * 
	 * search result management
	 */

	/**
	 * gui register for any search message and calls one of the guis methods
	 * with these entries. used with this method
	 * 
	 * @param receiver
	 */
	public void receiveSearchMessages(SearchResultReceiver receiver) {
		resultList.addReceiver(receiver);
	}

	/**
	 * add a single search result
	 * 
	 * @param file
	 */
	public boolean addSearchResult(SearchResult file) {
		return resultList.addResult(file);
	}

	/**
	 * add a search result list
	 * 
	 * @param results
	 */
	public void addSearchResults(SearchResultList results) {
		resultList.mergeWith(results);
	}

	/**
	 * delete all recent search results
	 */
	public void deleteSearchResults() {
		resultList.removeAll();
	}

	/**
	 * return all known files (may contain duplicate entries with different
	 * owners, for this use 'getUniqueSearchResults')
	 * 
	 * @return
	 */
	public SearchResult[] getSearchResults() {
		return resultList.getResults();
	}

	/**
	 * return all different search results (one entry for evtl. many owners)
	 * 
	 * @return
	 */
	public SearchResult[] getUniqueSearchResults() {
		return resultList.getUniqueResults();
	}

	/**
	 * find all files with the given filename
	 * 
	 * @param filename
	 */
	public SearchResult[] findResultsByFilename(String filename) {
		return resultList.findFileByName(filename);
	}

	/**
	 * find all known owners from a given file
	 * 
	 * @return
	 */
	public PeerID[] findOwnersOfFile(SearchResult file) {
		return resultList.findAllOwnersOfFile(file);
	}

	/**
	 * search result by time
	 * 
	 * @return
	 */
	public SearchResult[] getSearchResultsSortedByTime() {
		return resultList.getResultsSortedByTime();
	}

	/*
	 * ***********************************************************************
	 * 
	 * stream id management
	 */

	/**
	 * returns a new streamID
	 * 
	 * @return
	 */
	public StreamID generateNewStreamID() {
		// May hand out an id returned earlier through returnUsedStreamID.
		return new StreamID(streamIDGenerator.generateNewID());
	}

	/**
	 * the specified streamID was closed and can be reused.
	 * 
	 * @param streamID
	 */
	public void returnUsedStreamID(StreamID streamID) {
		// Return an id only once its stream is closed, otherwise the same id can be given to two
		// live streams.
		streamIDGenerator.returnUsedID(streamID.value());
	}

	/*
	 * ***********************************************************************
	 * 
	 * error methods
	 */

	/**
	 * raise an error
	 * 
	 * @param errorDescription
	 */
	public void raiseError(String errorDescription) {
		errorCollector.raiseError(errorDescription);
	}

	/**
	 * add an observer
	 * 
	 * @param observer
	 */
	public void addErrorCollectorObserver(ErrorCollector.ErrorCollectorObserver observer) {
		errorCollector.addObserver(observer);
	}

	/*
	 * ***********************************************************************
	 * 
	 * debug methods
	 */

	/**
	 * write a debug message to the debug messages console.
	 * 
	 * @param msg
	 */
	public void debugMessage(String msg) {
		debugCollector.throwMessage(msg);
	}

	/**
	 * add an observer to the debug Message Collector
	 * 
	 * @param observer
	 */
	public void addDebugMessagesObserver(DebugCollector.DebugCollectorObserver observer) {
		debugCollector.addObserver(observer);
	}
	
	public DownloadedFilesDatabase DownloadedFiles() {
		return down_files_db;
	}
	
	public SharedFilesDatabase SharedFiles() {
		return shared_files_db;
	}
	
	public int activeDownloads() {
		return getDownloadInstance().activeThreads();
	}
	
	public int activeUploads() {
		return getUploadInstance().activeThread();
	}
	
	/*
	 * ***********************************************************************
	 * 
	 * static instance stuff
	 */

	protected static DataStorage _instance = null;

	/**
	 * clients should call this method to get a dataStorage object
	 */
	public static DataStorage getInstance() {
		// The first call constructs the instance, which also creates config files and loads the
		// peer backups.
		if (_instance == null)
			_instance = new DataStorage();
		return _instance;
	}
	
	
	/**
	 * set the port on which the datastorage listens for connections (if not the
	 * default port). if the port was set previously, this call has no effect.
	 * 
	 * @param p
	 */
	public static void setPort(int p) {
		// The first call wins; later calls are ignored.
		if (portSet)
			return;

		port = p;
		portSet = true;
	}
	
	
	/**
	 * get random byte
	 * @return
	 */
	public byte getRandomByte() {
		// nextInt(256) yields 0..255; the cast maps 128..255 to -128..-1.
		return (byte)random.nextInt(256);
	}
	
	
	/**
	 * return the config path
	 * @return
	 */
	public String configPath() {
		// The trailing slash lets callers append a file name directly.
		return configDir.toString()+"/";
	}
	
	
	/**
	 * clear entries in the recently-deleted-list
	 */
	public void clearRecentlyDeleted() {
		rdList.clearList();
	}
	
	
	/**
	 * check if the given peer has recently been deleted (i.e., the function
	 * returns "true" for IP addresses and ports of the machine specified
	 * by the PeerInfo).
	 */
	public boolean wasRecentlyDeleted(PeerInfo peer) {
		return rdList.isInList(new PeerList.IPAddress(peer.ip(), peer.port()));
	}
	
	
	/**
	 * set the debugmode to on or off (by default it is off)
	 */
	public void setDebug(boolean value) {
		debugActive = value;
	}
	
	
	/**
	 * report, whether the system is in debug mode
	 */
	public boolean isDebugActive() {
		return debugActive;
	}
	
	/**
	 * allows to apply a progress signal receiver
	 * @param psr
	 */
	public void applyAsProgressSignalReceiver(ProgressSignalReceiver psr) {
		currentProgressSignalReceiver = psr;
	}
	
	/**
	 * called when downloaded progress changed
	 */
	public void signalDownloadProgress() {
		// With no receiver registered the signal is dropped. Otherwise it reports the
		// downloaded-files average progress.
		if (currentProgressSignalReceiver != null)
			currentProgressSignalReceiver.receiveProgressSignal(down_files_db.getTotalProgress());
	}
}
