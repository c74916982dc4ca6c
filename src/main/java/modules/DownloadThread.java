package modules;

import auxiliary.Convert;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import types.DownloadedFileDescriptor;
import types.Message;
import types.SequenceID;

/**
 * Thread downloading some part from a sender.
 * 
 * After establishing the connection we ask for all needed part of this file.
 */
public class DownloadThread implements Runnable {

	/**
	 * Give number of maximum parts which we can ask for without receiving
	 * responses
	 */
	public static final int max_requested_not_received_parts = 20;

	/**
	 * Give number to make backup of downloaded file after each backup_each_parts parts
	 */
	public static final int backup_each_parts = 100;

	/** descriptor of downloaded file */
	private DownloadedFileDescriptor dd;

	/** uploader descriptor */
	private DownloadedFileDescriptor.Uploader ud;

	/**
	 * download modul to send messages to
	 */
	private DownloadModul parent;

	/**
	 * Was this thread already started
	 */
	private volatile boolean started = false;

	/** was this stopped */
	private volatile boolean stoped = false;

	/** Data parts which should be serialized */
	private ArrayBlockingQueue<Message> partsToReceive = new ArrayBlockingQueue<Message>(
			max_requested_not_received_parts);

	/** count last number of requested parts for which no answer were received yet */
	private int requested_minus_received = 0;

	/**
	 * get sequence_id
	 * 
	 * @return
	 */
	public SequenceID getSequenceId() {
		// Null only when no uploader descriptor was given.
		if (ud != null)
			return ud.sequence_id;
		else
			return null;
	}

	/**
	 * Initialize thread for obtaining part of this file from sender
	 * 
	 * @param parent
	 *            parent DownloadModul
	 * @param dd
	 *            descriptor of downloaded file
	 * @param ud
	 *            file on other peer
	 */
	public DownloadThread(DownloadModul parent, DownloadedFileDescriptor dd,
			DownloadedFileDescriptor.Uploader ud) {
		this.dd = dd;
		this.ud = ud;

		DataStorage.getInstance().debugMessage(
				"Created thread SeqID: " + ud.sequence_id);

		this.parent = parent;
		started = false;
		stoped = false;
	}

	/**
	 * fills some common fields for all kind of message.
	 * 
	 * @param message
	 * @return
	 */
	private boolean setMessageFromUploaderDescriptor(Message message) {
		// All fields are filled before the peer checks, so the message is populated even when
		// false is returned.
		message.identifier = ud.sequence_id;
		message.sourceID = this.parent.getSourceId(); // symbolic source
														// address
		message.streamID = ud.stream_id; // symbolic stream address
		message.targetID = ud.peer_id; // symbolic target address
		message.remotePeer = parent.getPeerInfoFromPeerID(ud.peer_id); // real
																		// target
																		// address

		if (message.remotePeer == null) {
			DataStorage.getInstance().debugMessage(
					"remotePeer for " + ud.peer_id
							+ " is null.\nActive peers: ");
			return false;
		}

		if (message.remotePeer.id() == null) {
			DataStorage.getInstance().debugMessage("remote peer is inactive");
			return false;
		}
		return true;
	}

	/* table of methods to send messages for download */

	/**
	 * send a download init to server
	 */
	public void initDownload() {
		DataStorage.getInstance().debugMessage("initDownload");

		DownloadMessage m = new DownloadMessage();
		// No init is sent when the target cannot be resolved, so started stays false.
		if (!setMessageFromUploaderDescriptor(m))
			return;

		DownloadMessage.InitMessage im = m.new InitMessage();
		m.representation = im;
		im.init_sha = dd.getChecksum();
		im.init_type = DownloadMessage.InitType.REQUEST;

		parent.sendMessage(m);
	}

	/**
	 * download message response
	 */
	public void initResponse(Message m) {
		DataStorage.getInstance().debugMessage("initResponse");

		DownloadMessage.InitMessage im = (DownloadMessage.InitMessage) m.representation;
		if (im.init_type == DownloadMessage.InitType.OK) {
			// if we are trying to restart it, we cannot reinitialize new file
			synchronized (this) {
				// A repeated OK must not allocate the file a second time.
				if (started)
					return;

				// File is ready for download. Download can be performed
				DataStorage.getInstance().debugMessage(
						"Response ok for file: " + dd.getFilepath()
								+ " fileSize=" + im.file_size);

				// If allocation fails, started stays false and run keeps waiting.
				if (!dd.allocate(im.file_size)) {
					DataStorage.getInstance()
							.debugMessage(
									"File: " + dd.getFilepath()
											+ " not allocated.");
					return;
				}

				started = true;
				DataStorage.getInstance().debugMessage("Thread.started = true");
			}
		}

		// get a new sequence id and request the download again
		if (im.init_type == DownloadMessage.InitType.REGEN) {
			// REGEN: obtain a replacement sequence id from the parent, then send the init request
			// again.
			ud.sequence_id = parent.changeSequenceId(ud.sequence_id);
			initDownload();
		}

		// exit also sets started, which releases the wait loop in run.
		if (im.init_type == DownloadMessage.InitType.CANCEL)
			exit();
	}

	/**
	 * add file part to received parts (and make it to serialize)
	 * 
	 * @param m
	 */
	public void addPartToRespond(Message m) {
		DataStorage.getInstance().debugMessage(
				"DT add message of part to respond: "
						+ Convert.bytesToInt(m.data, 0));
		// add throws IllegalStateException once 20 parts are queued. This holds only while
		// arrivals stay within the request window of the same size.
		partsToReceive.add(m);
	}

	/**
	 * ask for a missing part
	 */
	private void partDownload() throws IOException {
		synchronized (this) {
			// The finished check and the request run under the same lock as initResponse and
			// finish.
			if (finished())
				return;

			partDownload(dd.getMissingPart());
		}
	}

	/**
	 * ask for file part with given id
	 * 
	 * @param id
	 */
	private void partDownload(int id) {
		// Valid part ids are 0 to getPartsCount()-1. A negative id is rejected here without
		// sending anything.
		if (id < 0 || id >= dd.getPartsCount()) {
			// part cannot be requested
			DataStorage.getInstance().debugMessage(
					"Requested non-existing part " + id + " in "
							+ dd.getFilepath());
			return;
		}

		DownloadMessage m = new DownloadMessage();
		setMessageFromUploaderDescriptor(m);

		DownloadMessage.PartMessage pm = m.new PartMessage();
		m.representation = pm;
		pm.part_id = id;
		pm.part_data = null; // no need to fill data for request

		DataStorage.getInstance().debugMessage(
				"partDownload: " + Integer.toString(pm.part_id));
		parent.sendMessage(m);
	}

	/**
	 * Serialization of received file part
	 * 
	 * @param m
	 */
	private void partResponse(Message m) {
		DownloadMessage.PartMessage pm = (DownloadMessage.PartMessage) m.representation;
		boolean invalid = false;
		// A part that addPart rejects is only logged here; nothing is resent from this method.
		if (!dd.addPart(pm.part_id, pm.part_data))
			invalid = true;

		if (invalid) {
			DataStorage.getInstance().debugMessage(
					"Part " + pm.part_id + " of file " + dd.getFilename()
							+ " was not serialized. "
							+ "It was requested once more. Message: \n"
							+ m.toString());
		} else {
			DataStorage.getInstance().debugMessage(
					"partResponse OK: " + pm.part_id);
		}
	}

	/**
	 * class has been canceled from the remote. Stop this download thread
	 */
	public void cancelResponse(Message m) {
		// one of two - maybe the stream was closed
		if (m.streamClosed ||
				m.representation instanceof DownloadMessage.CancelMessage) {
			String reason = "";
			// remote peer closed the stream
			if (m.streamClosed)
				reason = "stream closed message received";
			else
				reason = ((DownloadMessage.CancelMessage) m.representation).cancelReason();

			DataStorage.getInstance().debugMessage("DownloadThread SeqID: " + getSequenceId() + " because "+reason+".");
			exit();
		}
		// message ignored
		else
			DataStorage.getInstance().debugMessage("DownloadThread.cancelResponse message.representation is not instanceof CancelMessage. Message ignored: "+m.toString());
	}

	/**
	 * finish this download
	 */
	public void exit() {
		// Setting started too ends run's initial wait even if no OK ever arrived.
		started = true;
		stoped = true;
	}

	/**
	 * Is download teminated
	 * 
	 * @return
	 */
	public boolean finished() {
		// True when all parts are present or the thread was stopped.
		return dd.finished() || stoped;
	}

	/**
	 * finish this download thread
	 */
	private boolean finish() { 
		String err_msg = null;

		synchronized (this) {
			// uploader already removed from the file: nothing left to finish
			if (!dd.uploaders.contains(ud)) {
				stoped = true;
				return true;
			}

			parent.finishDownload(getSequenceId());
			dd.uploaders.remove(ud);

			// send finish message for uploader so stream will be closed
			// and he will be informed about correctly downloaded file
			DownloadMessage m = new DownloadMessage();
			setMessageFromUploaderDescriptor(m);
			DownloadMessage.CancelMessage dm = m.new CancelMessage();
			dm.cancel_type = DownloadMessage.CancelType.NOT_SPECIFIED;
			m.representation = dm;

			if (!dd.completize())
				err_msg = "Download file cannot be completized";

			if (err_msg == null) {
				// A completed file moves from the downloaded database to the shared one.
				DataStorage.getInstance().SharedFiles().add(dd);
				DataStorage.getInstance().DownloadedFiles().remove(dd);

				DataStorage.getInstance().debugMessage(
						"DownloadThread.finishDownload filepath="
								+ dd.getFilepath() + " successful");
				
				dm.cancel_type = DownloadMessage.CancelType.FINISHED;
			} else {
				// A failed completion keeps its partial state on disk.
				dd.backup();
				DataStorage.getInstance().debugMessage(
						"DownloadModul.finishDownload filepath="
								+ dd.getFilepath() + " NOT successful because "
								+ err_msg);
			}

			parent.sendMessage(m);

			return err_msg == null;
		}
	}

	/**
	 * Data download job
	 */
	@Override
	public void run() {
		initDownload();

		// Poll every 100 ms until initResponse accepts the file or exit is called.
		while (!started)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

		DataStorage.getInstance().debugMessage(
				"DownloadThread " + getSequenceId() + "started.");
		while (!finished()) {
			
			// signal download progress
			DataStorage.getInstance().signalDownloadProgress();
			
			// main download loop
			if (requested_minus_received < max_requested_not_received_parts)
				try {
					partDownload();
					++requested_minus_received;
				} catch (IOException e) {
					continue;
				}

			// take is only called when the queue is non-empty, so it does not block here.
			if (!partsToReceive.isEmpty()) {
				try {
					partResponse(partsToReceive.take());
					--requested_minus_received;
				} catch (InterruptedException e) {
					continue;
				}
			}

			// periodic backup of the downloaded file
			if (dd.getDownloadedPartsCount() % backup_each_parts
					== (backup_each_parts-1))
				dd.backup();
		}

		// turn into shared file
		finish();
		DataStorage.getInstance().signalDownloadProgress();
		DataStorage.getInstance().debugMessage(
				"DownloadThread " + getSequenceId() + " finished.");
	}

	@Override
	public void finalize() {
		if (dd != null && !dd.finished())
			dd.backup();
	}
}
