/*
 * Keeps every message inside the process. sendMessage puts a message into the bounded queue of its
 * target module, and receiveMessage takes from that module's queue, waiting either indefinitely or
 * up to a timeout. run only parks its thread until exit, and exit interrupts the thread that run
 * recorded, so run must already be running when exit is called.
 */
package testmodules;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import modules.Communication;

import types.Message;
import types.ModulType;

/**
 * Communication modul, ktery zasila vsechny prijate zpravy do prislusneho modulu na stejnem zarizeni
 *
 */
public class MirrorCommunication implements Communication {
	
	private boolean exit = false;
	private int MESSAGE_BUFFER_SIZE = 100;
	
	HashMap<ModulType, ArrayBlockingQueue<Message>> storage = new HashMap<ModulType, ArrayBlockingQueue<Message>>();
	private Thread thread;
	
	public MirrorCommunication() {
		for (ModulType t : ModulType.values()) {
			// Every queue exists from the start, holding up to 100 messages each, so a lookup by
			// any module type finds a queue.
			storage.put(t, new ArrayBlockingQueue<Message>(MESSAGE_BUFFER_SIZE));
		}
	}
	
	@Override
	public Message receiveMessage(ModulType modul) throws InterruptedException {
		Message msg = storage.get(modul).take();
		return msg;
	}

	@Override
	public Message receiveMessage(ModulType modul, long timeout, TimeUnit unit) throws InterruptedException {
		return storage.get(modul).poll(timeout, unit);
	}

	@Override
	public void sendMessage(Message msg) throws IOException {
		boolean put = false;
		// Retries after an interrupt, so on a full queue the sender waits until space frees
		// instead of dropping the message.
		while(!put) {
			try {
				storage.get(msg.targetModule()).put(msg);
				put = true;
			} catch (InterruptedException e) {}
		}
		
	}
	
	@Override
	public void exit() {
		exit = true;
		thread.interrupt();
	}

	@Override
	public void run() {
		thread = Thread.currentThread();
		while(!exit) {
			try {
				Thread.sleep(60*1000);
			} catch (InterruptedException e) {}
		}
	}
	
	
}
