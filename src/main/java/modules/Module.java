package modules;

/**
 * Runnable where the exit method stops the run somehow
 */
public interface Module extends Runnable {
	/**
	 * This should make run return; GUIModule's implementation does nothing.
	 */
	public void exit();
}
