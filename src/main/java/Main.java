/*
 * Reads the arguments ("gui" picks the window, any other argument must parse as the port number),
 * loads the shared and downloaded file lists, starts each module on its own thread, then runs the
 * interface on the main thread.
 */
import modules.DataStorage;
import modules.FinalizingThread;
import modules.GUIModule;
import modules.Module;

import terminalui.TerminalUI;

/**
 * Starts the client: Main [gui] [port]
 */
public class Main {
	public static void main(String[] args) {
		boolean gui = false;
		for (String arg : args)
			if ("gui".equals(arg))
				gui = true;
			else
				DataStorage.setPort(Integer.parseInt(arg));

		DataStorage ds = DataStorage.getInstance();
		Runtime.getRuntime().addShutdownHook(new FinalizingThread());
		ds.SharedFiles().init();
		ds.DownloadedFiles().init();

		// the user interface observes errors and debug messages from the start
		Runnable ui = gui ? new GUIModule() : new TerminalUI();
		Module[] modules = { ds.getCommunicationInstance(), ds.getPeerManagementInstance(), ds.getSearchInstance(),
				ds.getSearchAnswerInstance(), ds.getDownloadInstance(), ds.getUploadInstance() };
		for (Module m : modules)
			new Thread(m).start();

		ui.run();
		// Exits explicitly so that module threads still looping cannot keep the process alive;
		// exiting also runs the registered shutdown hook.
		System.exit(0);
	}
}
