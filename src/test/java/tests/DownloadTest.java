/*
 * End-to-end download over the mirror communication within one process. The constructor takes the
 * test DataStorage, shares share/file1.txt and starts the download and upload modules on their own
 * threads. testInit asks the download module for that checksum from this peer's own ID and waits
 * up to 60 seconds. It then checks the saved file's hash, the download list, the final progress,
 * and that the shared file is no longer held open.
 */
package tests;

import auxiliary.SHA1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import junit.framework.TestCase;

import modules.Communication;
import modules.DataStorage;
import modules.DownloadModul;
import modules.DownloadedFilesDatabase;
import modules.SharedFilesDatabase;
import modules.UploadModul;

import testmodules.DataStorageTestingSubclass;
import testmodules.TestFiles;

import types.ProgressSignalReceiver;
import types.SearchResult;
import types.SharedFileDescriptor;

public class DownloadTest extends TestCase {

	DataStorage ds;
	Communication comm;
	DownloadModul dm;
	UploadModul um;
	SharedFilesDatabase sfd;
	DownloadedFilesDatabase dfd;
	SharedFileDescriptor shared_file;
	
	public DownloadTest() {
		super();
		System.out.println("Construct");
		// Must run before anything else creates the DataStorage singleton, or the mirror
		// communication and the local-peer fallback are not used.
		ds = DataStorageTestingSubclass.getInstance();
		comm = ds.getCommunicationInstance();
		dm = ds.getDownloadInstance();
		um = ds.getUploadInstance();
		sfd = ds.SharedFiles();
		dfd = ds.DownloadedFiles();
		
		TestFiles.makeFile1();
		shared_file = SharedFileDescriptor.createDescriptorFromFilepath("share/file1.txt");
		sfd.add(shared_file);
		
		System.out.println("File shared: " + shared_file.getTargetChecksum());
		
		(new Thread(dm)).start();
		(new Thread(um)).start();
	}
	
	public void testInit() throws Exception {
		String filenameToSave = "file1down.txt";
		// The source is this peer's own ID, so the request and the reply both travel through the
		// mirror queues of the same process.
		SearchResult sr = new SearchResult(ds.myPeerID(), filenameToSave, 0L, shared_file.getTargetChecksum());
		// A one-element array lets the anonymous receiver store the latest progress where this
		// method can read it.
		final double[] progress = { 0 };
		ds.applyAsProgressSignalReceiver(new ProgressSignalReceiver() {
			public void receiveProgressSignal(double p) {
				progress[0] = p;
			}
		});
		// Deletes a copy left by an earlier run, so the hash check below sees only this run's
		// result.
		new File(filenameToSave).delete();
		assertTrue(dm.startDownloadFile(sr));
	
		try {
			// The download lands in the working directory and must have the shared file's checksum;
			// a finished download leaves DownloadedFiles and signals the whole progress.
			for (int i = 0; i < 600 && (ds.DownloadedFiles().size() > 0 || progress[0] != 1.0); i++)
				Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		assertEquals(shared_file.getTargetChecksum(), SHA1.getFileHash(filenameToSave));
		assertEquals(0, ds.DownloadedFiles().size());
		assertEquals(1.0, progress[0]);
		// the upload ended with the download, and its file is closed
		for (int i = 0; i < 50 && isOpen(new File("share/file1.txt")); i++)
			Thread.sleep(100);
		assertFalse(isOpen(new File("share/file1.txt")));
		new File(filenameToSave).delete();
		dm.exit();
		um.exit();
		System.out.println("Finalize");
	}
	
	/** whether this process holds the file open */
	private static boolean isOpen(File file) throws IOException {
		// Each entry in /proc/self/fd is a symbolic link to a file this process has open. Entries
		// whose link cannot be read are skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
					return true;
			} catch (IOException e) {
			}
		return false;
	}
	
	@Override
	protected void finalize() {
	}
}
