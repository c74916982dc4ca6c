package tests;

import auxiliary.SHA1;

import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import modules.Communication;
import modules.DataStorage;
import modules.DownloadMessage;
import modules.DownloadModul;

import testmodules.DataStorageTestingSubclass;

import types.DownloadedFileDescriptor;
import types.Message;
import types.ModulType;
import types.PeerID;
import types.SearchResult;

/**
 * The download side alone, with the test playing the uploader on the mirrored UPLOAD queue.
 */
public class DownloadModulTest extends TestCase {
	private DataStorage ds = DataStorageTestingSubclass.getInstance();
	private Communication comm = ds.getCommunicationInstance();
	private DownloadModul dm = ds.getDownloadInstance();

	/** the next message the download side sent, parsed as the upload module parses it */
	private Message uploaderReceives() throws InterruptedException {
		Message m = comm.receiveMessage(ModulType.UPLOAD, 5, TimeUnit.SECONDS);
		DownloadModul.messageTypeForParse(m);
		DownloadMessage.parse(m);
		return m;
	}

	public void testRefusalsRegenAndQuit() throws Exception {
		new Thread(dm).start();
		SHA1 sha = SHA1.getHashOfString("remote file");
		// the owner is not an active peer
		assertFalse(dm.startDownloadFile(new SearchResult(new PeerID(ds.myPeerID().value() + 1), "f.bin", 10, sha)));
		SearchResult sr = new SearchResult(ds.myPeerID(), "f.bin", 10, sha);
		assertTrue(dm.startDownloadFile(sr));
		// the file is already coming from that peer
		assertFalse(dm.startDownloadFile(sr));

		// the uploader already serves this sequence id and asks for another one
		Message init = uploaderReceives();
		DownloadMessage.InitMessage im = (DownloadMessage.InitMessage) init.representation;
		assertEquals(DownloadMessage.InitType.REQUEST, im.init_type);
		assertEquals(sha, im.init_sha);
		Message regen = init.getDefaultReply();
		im.init_type = DownloadMessage.InitType.REGEN;
		regen.encode();
		DownloadModul.messageTypeForDownload(regen);
		comm.sendMessage(regen);
		Message again = uploaderReceives();
		assertFalse(init.identifier.equals(again.identifier));
		assertTrue(again.representation instanceof DownloadMessage.InitMessage);

		// download quit: the thread ends and tells the uploader; the file stays for a resume
		dm.finishDownload((DownloadedFileDescriptor) ds.DownloadedFiles().getDescriptorByChecksum(sha));
		Message cancel = uploaderReceives();
		assertEquals(again.identifier, cancel.identifier);
		assertTrue(cancel.representation instanceof DownloadMessage.CancelMessage);
		assertEquals(0, dm.activeThreads());
		assertEquals(1, ds.DownloadedFiles().size());
		assertTrue(dm.startDownloadFile(sr));
		assertEquals(1, ds.DownloadedFiles().size());
		dm.exit();
	}
}
