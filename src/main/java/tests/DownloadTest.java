package tests;

import junit.framework.TestCase;

import modules.Communication;
import modules.DataStorage;
import modules.DownloadModul;
import modules.DownloadedFilesDatabase;
import modules.SharedFilesDatabase;
import modules.UploadModul;

import testmodules.DataStorageTestingSubclass;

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
	
	/**
	 * JUnit 3 builds one instance per test method, so this setup runs for each test. All runs
	 * share the DataStorage singleton.
	 */
	public DownloadTest() {
		super();
		System.out.println("Construct");
		// Must be the first getInstance call so the mirror communication and local-peer fallback
		// are in effect.
		ds = DataStorageTestingSubclass.getInstance();
		comm = ds.getCommunicationInstance();
		dm = ds.getDownloadInstance();
		um = ds.getUploadInstance();
		sfd = ds.SharedFiles();
		dfd = ds.DownloadedFiles();
		
		shared_file = new SharedFileDescriptor("share/file1.txt");
		sfd.add(shared_file);
		
		System.out.println("File shared: " + shared_file.getTargetChecksum());
		
		(new Thread(dm)).start();
		(new Thread(um)).start();
	}
	
	public void testInit() {
		String filenameToSave = "file1down.txt";
		// The source peer is this node, so the download is served by this node's own upload module
		// through the mirror queues.
		SearchResult sr = new SearchResult(ds.myPeerID(), filenameToSave, 0L, shared_file.getTargetChecksum());
		dm.startDownloadFile(sr);
	
		try {
			// No assertion follows. The test passes if nothing throws within this one-second
			// window.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		dm.exit();
		um.exit();
		System.out.println("Finalize");
	}
	
	@Override
	protected void finalize() {
	}
}
