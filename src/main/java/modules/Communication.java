package modules;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import types.Message;
import types.ModulType;

public interface Communication extends Module {

	/**
	 * sends a message to the target specified in the message
	 */
	void sendMessage(Message message) throws IOException;

	/**
	 * Waits for a message meant for the given module type; the second form bounds the wait by
	 * timeout and unit.
	 */
	public Message receiveMessage(ModulType responseModulType)
	throws InterruptedException;
	
	public Message receiveMessage(ModulType responseModulType, long timeout, TimeUnit timeUnit)
	throws InterruptedException;

}
