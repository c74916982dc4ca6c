/*
 * Checks the rows that the peer, share, search and download views hand to TerminalIO, without
 * drawing them. rows flattens each view's items into "row:text" lines, one cell per line. Each
 * test then looks in that string for an expected run of consecutive cells, so the order of a row's
 * cells matters as well as their row numbers.
 */
package terminalui;

import auxiliary.SHA1;

import java.io.File;
import java.net.InetAddress;

import junit.framework.TestCase;

import modules.DataStorage;

import testmodules.DataStorageTestingSubclass;

import types.DownloadedFileDescriptor;
import types.PeerID;
import types.PeerInfo;
import types.SearchResult;
import types.SharedFileDescriptor;

/**
 * The rows of the full-screen tables (the drawing itself needs a terminal).
 */
public class ViewsTest extends TestCase {
	private DataStorage ds = DataStorageTestingSubclass.getInstance();

	/** "row:text" for every item of the view */
	private String rows(TerminalIO.FSInputContainer view) {
		StringBuilder shown = new StringBuilder();
		for (TerminalIO.FSInput item : view.getData())
			shown.append(item.row).append(':').append(item.text).append('\n');
		return shown.toString();
	}

	public void testPeerViews() throws Exception {
		ds.addPeer(new PeerInfo(new PeerID(7), InetAddress.getByName("127.0.0.1"), 4800));
		ds.addPeer(new PeerInfo(null, InetAddress.getByName("127.0.0.2"), 4801));
		PeerCommand active = new PeerCommand();
		active.parseArgs(new String[] { "peer" }, new String[] { "-a" });
		String shown = rows(active);
		// In the active view the header sits on row 0, and peer 7 has its id, address and port as
		// three cells on row 3; the peer without an id does not appear.
		assertTrue(shown, shown.startsWith("0:Active peers\n") && shown.contains("3:7\n3:127.0.0.1\n3:4800\n"));
		assertFalse(shown, shown.contains("4801"));

		PeerCommand all = new PeerCommand();
		all.parseArgs(new String[] { "peer", "-a" }, new String[] { "-a" });
		shown = rows(all);
		// With -a as an argument, the peer of unknown id shows "unknown" with its cells on row 3,
		// and peer 7 moves to row 4.
		assertTrue(shown, shown.contains("3:unknown\n3:127.0.0.2\n3:4801\n4:7\n"));
	}

	public void testShareSearchAndDownloadViews() throws Exception {
		File file = File.createTempFile("view", ".txt");
		SHA1 hash = SHA1.getFileHash(file.getPath());
		ds.SharedFiles().add(new SharedFileDescriptor(file.getName(), file.getParent(), hash));
		// A share row is the file name, its full path and its checksum, in that order.
		assertTrue(rows(new ShareCommand()).contains("3:" + file.getName() + "\n3:" + file.getPath() + "\n3:" + hash + "\n"));

		ds.addSearchResult(new SearchResult(new PeerID(5), "found.txt", 123, hash));
		String shown = rows(new SearchCommand());
		// Row 1 holds the count 1; the result row is index 0, name, size with its unit, peer id
		// and checksum.
		assertTrue(shown, shown.contains("1:1\n") && shown.contains("4:0\n4:found.txt\n4:123 B\n4:5\n4:" + hash + "\n"));

		ds.DownloadedFiles().add(new DownloadedFileDescriptor("partial.bin", file.getParent(), hash));
		// A new download shows index, name and 0 percent; the expected text is built with
		// String.format in the default locale, so it matches whatever decimal mark the view prints
		// there.
		assertTrue(rows(new DownloadCommand()).contains("3:0\n3:partial.bin\n3:" + String.format("%.2f", 0.0) + "%\n"));
		file.delete();
	}
}
