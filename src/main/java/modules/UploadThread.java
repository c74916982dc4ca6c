package modules;

import auxiliary.SHA1;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ArrayBlockingQueue;

import types.DownloadedFileDescriptor;
import types.Message;
import types.SequenceID;
import types.SharedFileDescriptor;

/**
 * Tato třída obsluhuje jeden upload, načítá data ze souborů a připravuje je k odeslání.
 *
 */
public class UploadThread implements Runnable{
	/**
	 * parts are queued here until sent; the queue holds at most 1024 part IDs.
	 */
	private static int blocking_queue_size=1024; //Prvek jeve velikost fronty pro požadované ID částí, které se dalí odesílají.
	
	private RandomAccessFile in = null; //odkaz k žádanému souboru
	
	private ArrayBlockingQueue<Integer> partsToSend = null; //Fronta na ID částí, které se pak mají poslat.
	private Message default_reply = null; //Výchozí odpověď
	
	private UploadModul parent = null;
	
	private boolean finished = false; //Kontroluje, že má dojít k ukončení
	public SequenceID getSequenceId(){
		if(default_reply!=null){
			return default_reply.identifier;
		}
		return null;
	}
	
	public UploadThread(UploadModul parent,SHA1 sha,Message default_reply){
		partsToSend = new ArrayBlockingQueue<Integer>(blocking_queue_size);
		this.default_reply = default_reply;
		this.parent = parent;
		
		SharedFileDescriptor descriptor = DataStorage.getInstance().SharedFiles().getDescriptorByChecksum(sha);
		if(descriptor==null){
			DataStorage.getInstance().debugMessage("UploadThread "+this.default_reply.identifier+" not initialized - uploaded file not found.");
			// With no file, run() skips the loop and calls finishUpload at once.
			this.finished = true;
			return;
		}
		
		try {
			in = new RandomAccessFile(descriptor.getFilepath(), "r");
		} catch (FileNotFoundException e) {
			DataStorage.getInstance().debugMessage("");
			e.printStackTrace();
			this.finished = true;
		}
		
	}
	
	private byte[] getPart(int part_id){
		DataStorage.getInstance().debugMessage("getPart :"+part_id);
		// každá část má 64 KiB
		byte[] buff = new byte[DownloadedFileDescriptor.part_size];
		try {
			// The long cast keeps the offset in range: part 3 starts at byte 196608, and int
			// arithmetic would overflow from part 32768 on.
			in.seek((long)DownloadedFileDescriptor.part_size*part_id);
			in.read(buff);
		} catch (IOException e) {
			return null;
		}
		return buff;
	}
	
	public long fileSize(){
		try {
			return in.length();
		} catch (IOException e) {
			return 0;
		}
	}
	
	public void run(){
		
		DownloadMessage downloadMSG = new DownloadMessage();
		while(!finished){
			
			int part_id = 0;
			try {
				// Blocks until a part ID arrives; finished is checked only between parts, so after
				// exit() the loop ends after the next queued part is sent (without data, as exit
				// closes the file) or when the thread is interrupted.
				part_id = partsToSend.take();
				
			} catch (InterruptedException e) {
				continue;
			}
			
			DownloadMessage.PartMessage pm = downloadMSG.new PartMessage();
			pm.part_id = part_id;
			pm.part_data = getPart(part_id);
			
			// One reply message is reused; each part replaces its representation before sending.
			default_reply.representation = pm;
			
			parent.sendMessage(default_reply);
			
		}
			
		parent.finishUpload(getSequenceId());
		
	}
	
	/**
	 * Tato metoda naplánuje odeslaní dané části
	 */
	public void addToSend(int part_id){
		DataStorage.getInstance().debugMessage("UT add part to up: "+part_id);
		// add throws IllegalStateException if 1024 IDs are already queued.
		partsToSend.add(part_id);
	}
	
	public void exit(){
		finished = true;
		try {
			if (in != null)
				in.close();
		} catch (IOException e) { }
	}
}
