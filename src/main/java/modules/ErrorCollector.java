package modules;

import java.util.ArrayList;

/**
 * little helper class for the data storage, collects error messages
 * and passes them to its observers.
 */
public class ErrorCollector{
	/**
	 * other classes that want errors have to implement this interface and add 
	 * themselves as observer to the error collector
	 */
	public interface ErrorCollectorObserver {
		/**
		 * called when an error is raised
		 */
		public void errorRaised(String msg);
	}
	
	private ArrayList<ErrorCollectorObserver> observers;
	
	/**
	 * ctor
	 */
	public ErrorCollector() {
		observers=new ArrayList<ErrorCollectorObserver>();
	}
	
	/**
	 * raise error
	 * @param errormsg
	 */
	public void raiseError(String errormsg) {
		// Observers run synchronously on the caller's thread in registration order. With no
		// observers the error is dropped.
		for (ErrorCollectorObserver o : observers)
			o.errorRaised(errormsg);
	}
	
	/**
	 * add an error observer
	 * @param observer
	 */
	public void addObserver(ErrorCollectorObserver observer) {
		// Duplicates are not checked, so an observer added twice is called twice.
		observers.add(observer);
	}
}
