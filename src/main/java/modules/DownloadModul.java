package modules;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import types.DownloadedFileDescriptor;
import types.Message;
import types.ModulType;
import types.PeerID;
import types.PeerInfo;
import types.SearchResult;
import types.SequenceID;
import types.StreamID;

/**
 * Starts the download threads and hands them the answers of the uploaders.
 */
public class DownloadModul implements Module {

	private Communication comm;
	private DataStorage data;

	private boolean running = true;
	private Thread myThread;

	private IDGenerator sequenceIDs = new IDGenerator();
	private HashMap<SequenceID, DownloadThread> threads = new HashMap<SequenceID, DownloadThread>();
	private HashMap<StreamID, DownloadThread> streams = new HashMap<StreamID, DownloadThread>();

	public DownloadModul() {
		data = DataStorage.getInstance();
		comm = data.getCommunicationInstance();
	}

	/**
	 * downloads the file of the search result from its peer into the folder the client was
	 * started from; a download stopped before resumes with its saved parts.
	 */
	public boolean startDownloadFile(SearchResult sr) {
		if (getPeerInfoFromPeerID(sr.peer()) == null)
			return false;

		DownloadedFileDescriptor dd = (DownloadedFileDescriptor) data.DownloadedFiles().getDescriptorByChecksum(sr.checksum());
		if (dd == null) {
			dd = new DownloadedFileDescriptor(sr.filename(), new File("").getAbsolutePath(), sr.checksum());
			data.DownloadedFiles().add(dd);
		}

		DownloadedFileDescriptor.Uploader ud = dd.new Uploader(sr.peer());
		// this file is already coming from this peer
		if (dd.uploaders.contains(ud))
			return false;
		dd.uploaders.add(ud);
		ud.stream_id = data.generateNewStreamID();
		DownloadThread t;
		synchronized (this) {
			ud.sequence_id = new SequenceID(sequenceIDs.generateNewID());
			t = new DownloadThread(this, dd, ud);
			threads.put(ud.sequence_id, t);
			streams.put(ud.stream_id, t);
		}
		new Thread(t).start();
		return true;
	}

	/**
	 * forget the thread with this sequence id
	 */
	public synchronized void finishDownload(SequenceID id) {
		DownloadThread t = threads.remove(id);
		streams.values().remove(t);
	}

	/**
	 * stop every thread downloading this file
	 */
	public synchronized void finishDownload(DownloadedFileDescriptor dd) {
		for (DownloadedFileDescriptor.Uploader ud : dd.uploaders)
			if (threads.containsKey(ud.sequence_id))
				threads.get(ud.sequence_id).exit();
	}

	/**
	 * a new sequence id for the thread that had the old one
	 */
	public synchronized SequenceID changeSequenceId(SequenceID old) {
		SequenceID id = new SequenceID(sequenceIDs.generateNewID());
		DownloadThread t = threads.remove(old);
		if (t != null)
			threads.put(id, t);
		return id;
	}

	public synchronized int activeThreads() {
		return threads.size();
	}

	public PeerID getSourceId() {
		return data.myPeerID();
	}

	/**
	 * the active peer with this id, or null
	 */
	public PeerInfo getPeerInfoFromPeerID(PeerID id) {
		for (PeerInfo p : data.getActivePeers())
			if (p.id().equals(id))
				return p;
		return null;
	}

	/**
	 * sends the message to the UPLOAD module of the remote peer
	 */
	public void sendMessage(Message m) {
		if (!m.streamClosed)
			m.encode();
		try {
			comm.sendMessage(m);
		} catch (IOException e) {
			data.raiseError("Download message to " + m.remotePeer + " not sent: " + e.getMessage());
		}
	}

	/**
	 * answers to the download side carry 4 to 6
	 */
	public static void messageTypeForDownload(Message m) {
		if (m.messageType >= 20)
			m.messageType -= 16;
	}

	/**
	 * parse reads 20 to 22
	 */
	public static void messageTypeForParse(Message m) {
		if (m.messageType < 20)
			m.messageType += 16;
	}

	@Override
	public void run() {
		myThread = Thread.currentThread();
		while (running) {
			Message m;
			try {
				m = comm.receiveMessage(ModulType.DOWNLOAD);
			} catch (InterruptedException e) {
				continue;
			}

			DownloadThread t;
			if (m.streamClosed) {
				// close our half of the stream too
				sendMessage(m);
				synchronized (this) {
					t = streams.get(m.streamID);
				}
				if (t != null)
					t.cancelResponse(m);
				continue;
			}

			messageTypeForParse(m);
			DownloadMessage.parse(m);
			synchronized (this) {
				t = threads.get(m.identifier);
			}
			if (t == null || m.representation == null) {
				data.debugMessage("Download message for no running download, SeqID: " + m.identifier);
				continue;
			}

			if (m.representation instanceof DownloadMessage.InitMessage)
				t.initResponse(m);
			else if (m.representation instanceof DownloadMessage.PartMessage)
				t.addPartToRespond(m);
			else
				t.cancelResponse(m);
		}
	}

	@Override
	public void exit() {
		data.debugMessage("DM exit()");

		synchronized (this) {
			for (DownloadThread t : threads.values())
				t.exit();
		}

		running = false;

		if (myThread != null)
			myThread.interrupt();
	}
}
