package types;

/*
 * An object that wants to be notified when progress on a activity
 * occurs.
 * 
 * reported progress should be in [0,1]
 */
public interface ProgressSignalReceiver {
	/**
	 * Called with the current fraction done; see the range above.
	 */
	public void receiveProgressSignal(double progress);
}
