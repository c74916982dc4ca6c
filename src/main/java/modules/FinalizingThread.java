package modules;

import jcurses.system.Toolkit;

/**
 * a finalizing thread shuts every modul down, 
 * so the program can end cleanly
 */
public class FinalizingThread extends Thread {

	@Override
	public void run() {
		DataStorage ds=DataStorage.getInstance();
		
		// Databases are backed up before any module exits. Each get...Instance call creates its
		// module if it doesn't exist yet.
		ds.SharedFiles().backup();
		ds.DownloadedFiles().backup();
		
		// exit all moduls
		ds.getPeerManagementInstance().exit();
		ds.getCommunicationInstance().exit();
		ds.getSearchInstance().exit();
		ds.getSearchAnswerInstance().exit();
		ds.getDownloadInstance().exit();
		ds.getUploadInstance().exit();
		
		// The terminal toolkit is shut down last, after all modules have exited.
		Toolkit.shutdown();
		
	}
}
