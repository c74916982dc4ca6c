package modules;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * little helper class for the data storage, collects debug messages
 * and passes them to its observers.
 */
public class DebugCollector {
	/**
	 * other classes that want debug messages have to implement this interface and add 
	 * themselves as observer to the debug collector
	 */
	public interface DebugCollectorObserver {
		/**
		 * called when a debug message is thrown
		 */
		public void messageThrown(String msg);
	}
	
	// modules throw messages from their own threads while observers are added
	private CopyOnWriteArrayList<DebugCollectorObserver> observers = new CopyOnWriteArrayList<DebugCollectorObserver>();
	
	/**
	 * throw a debug message
	 * @param msg
	 */
	public void throwMessage(String msg) {
		for (DebugCollectorObserver o : observers)
			o.messageThrown(msg);
	}
	
	/**
	 * add a debug message observer
	 * @param observer
	 */
	public void addObserver(DebugCollectorObserver observer) {
		observers.add(observer);
	}
}
