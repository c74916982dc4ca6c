/*
 * Serves file uploads: run() takes messages from the UPLOAD queue, and serializeMessage() handles
 * each by its parsed kind. An init request for a shared checksum starts an UploadThread keyed by
 * the message's sequence ID and answers OK with the file size. A repeated ID gets REGEN, and an
 * unknown checksum gets CANCEL. Part requests queue a part ID on the matching thread, cancel
 * requests stop and remove it, and sendMessage() encodes outgoing messages.
 */
package modules;

import java.io.IOException;
import java.util.HashMap;

import types.Message;
import types.ModulType;
import types.SequenceID;

public class UploadModul implements Module {
	
	private Communication comm;
	private DataStorage data;
	
	private boolean running = true;
	private Thread myThread;
	
	/**
	 * One upload thread per sequence ID. Entries leave the map only through finishUpload; exit()
	 * stops each thread but keeps the entries.
	 */
	private HashMap<SequenceID, UploadThread> threads;
	
	public UploadModul() {
		data = DataStorage.getInstance();
		comm = data.getCommunicationInstance();
		threads = new HashMap<SequenceID, UploadThread>();	
	}
	
	public void finishUpload(SequenceID id) {
		if (id == null)
			return;
		
		if (!threads.containsKey(id))
			return;

		threads.get(id).exit();		
		threads.remove(id);
	}
	
	public void sendMessage(Message m) {

		// Stream-closed messages are sent as they are. Others are encoded, and dataLength is
		// recomputed from the new data (0 when null) before the download message type is set.
		if (!m.streamClosed) {
			m.encode();
			m.dataLength = m.data == null? 0 : m.data.length;
			DownloadModul.messageTypeForDownload(m);
		}
		
		try {
			comm.sendMessage(m);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void serializeMessage(Message m) {
		// Stream-closed messages are forwarded without being parsed.
		if (m.streamClosed) {
			sendMessage(m);
			return;
		}

		DownloadModul.messageTypeForParse(m);
		
		DownloadMessage.parse(m);
		
		if (m.representation instanceof DownloadMessage.InitMessage) {
			
			DownloadMessage.InitMessage im = (DownloadMessage.InitMessage) m.representation;
			
			// check if we even have this shared file @ shared.ini
			if (null == DataStorage.getInstance().SharedFiles().getFilenameByChecksum(im.init_sha)) {
				DataStorage.getInstance().debugMessage(
					"Shared file: " + im.init_sha + " not contained."
				);
				im.init_type = DownloadMessage.InitType.CANCEL;
			}
			else
			// check if an upload with this sequence id is already running
			if (threads.containsKey(m.identifier)) {
				im.init_type = DownloadMessage.InitType.REGEN;
			}
			else {
				// The upload thread gets the init message's default reply, which gives it the
				// return route for the parts it sends.
				UploadThread ut_this = new UploadThread(this, im.init_sha, m.getDefaultReply()); 
				threads.put(m.identifier, ut_this);
				
				Thread t_ut_this = new Thread(ut_this);
				t_ut_this.start();
				
				im.init_type = DownloadMessage.InitType.OK;
				im.file_size = ut_this.fileSize(); 
			}
			
			// Send reply
			Message out = m.getDefaultReply();
			// The reply carries the same representation object, whose init_type, and file size on
			// OK, was just set above.
			out.representation = m.representation;
			sendMessage(out);
			
			return;
		}
		
		if (m.representation instanceof DownloadMessage.CancelMessage) {
			DownloadMessage.CancelMessage cm = (DownloadMessage.CancelMessage) m.representation;
			DataStorage.getInstance().debugMessage(
				"Upload thread SeqID " + m.identifier + " terminated because " + cm.cancelReason()
			);
			finishUpload(m.identifier);
			return;
		}
		
		if (m.representation instanceof DownloadMessage.PartMessage) {
			// A part request for an unknown sequence ID is dropped with only a debug message.
			if (!threads.containsKey(m.identifier)) {
				DataStorage.getInstance().debugMessage(
					"Not found thread with seq_id="+ m.identifier + " at UM.serializeMessage.PartMessage"
				);
				return;
			}
			
			threads.get(m.identifier).addToSend(((DownloadMessage.PartMessage)m.representation).part_id);
			return;
		}
		
		DataStorage.getInstance().debugMessage("Unhandled message in UploadModul: " + m.toString());
	}
	
	@Override
	public void run() {
		myThread = Thread.currentThread();
		while (running) {
			Message m = null;
			try {
				m = comm.receiveMessage(ModulType.UPLOAD);
			} catch (InterruptedException ie) {
				continue;
			}
			
			serializeMessage(m);
		}
	}

	@Override
	public void exit() {
		data.debugMessage("UM exit()");
		
		for (UploadThread ut : threads.values()) {
			ut.exit();
		}
		
		running = false;
		
		if (myThread != null)
			myThread.interrupt();
	}
	
	public int activeThread() {
		return threads.size();
	}
	
}
