/*
 * Opens the Swing window on the event thread and blocks the calling thread until the window's own
 * thread ends.
 */
package modules;

import gui.AppWindow;

import javax.swing.SwingUtilities;

/**
 * main gui class (thread)
 * 
 */
public class GUIModule implements Module {
	
	class GUIRunnable implements Runnable {
		public Thread thisThread = null;
		public void run() {
			AppWindow appWindow = new AppWindow();
			thisThread = appWindow.thisThread();
			appWindow.setVisible(true);
		}
	}
	
	public synchronized void run() {
		try {
			GUIRunnable r = new GUIRunnable();
			SwingUtilities.invokeAndWait(r);
			while(r.thisThread == null);
			r.thisThread.join();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public void exit() { 
		// intentionally does nothing!
	}
}
