/*
 * Runs typed lines through Command.commandFromString and execute with System.out redirected into a
 * buffer, so each test checks both the CmdReturn code and the printed text. setUp installs the
 * buffer before every test and tearDown restores the saved stream. run clears the buffer first, so
 * it returns only what that one line printed. A line is split on single spaces: the first word
 * picks the command, and the whole array, command word included, goes to execute.
 */
package tests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.InetAddress;

import junit.framework.TestCase;

import modules.DataStorage;

import terminalui.CmdReturn;
import terminalui.Command;
import terminalui.TerminalUI;

import testmodules.DataStorageTestingSubclass;

/**
 * The typed commands as TerminalUI runs them: Command.commandFromString(word).execute(words).
 */
public class CommandTest extends TestCase {
	private DataStorage ds = DataStorageTestingSubclass.getInstance();
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout = System.out;

	@Override
	protected void setUp() {
		System.setOut(new PrintStream(printed, true));
	}

	@Override
	protected void tearDown() {
		System.setOut(stdout);
	}

	/** runs the command line and returns what it printed */
	private String run(String line, CmdReturn expected) {
		printed.reset();
		String[] words = line.split(" ");
		assertEquals(line, expected, Command.commandFromString(words[0]).execute(words));
		return printed.toString();
	}

	public void testHelp() {
		assertTrue(run("help", CmdReturn.SUCCESS).contains("download"));
		assertTrue(run("help share", CmdReturn.SUCCESS).contains("shared file list management"));
		assertTrue(run("share help", CmdReturn.SUCCESS).contains("shared file list management"));
		assertTrue(run("help nothing", CmdReturn.SUCCESS).contains("no such command"));
		run("nothing", CmdReturn.INVALID);
		run("share help add", CmdReturn.INVALID_SYNTAX);
	}

	public void testDebugMessagesOnlyWhileOn() {
		// Creating a TerminalUI registers the observer that prints debug messages and errors;
		// without it nothing below would print.
		new TerminalUI();
		run("debug on", CmdReturn.SUCCESS);
		assertTrue(run("debug", CmdReturn.SUCCESS).contains("debug active"));
		ds.debugMessage("first");
		// debugMessage prints outside run, so the buffer is read directly; it still holds output
		// from the last run onward.
		assertTrue(printed.toString().contains("Debug message: first"));
		run("debug off", CmdReturn.SUCCESS);
		assertTrue(run("debug", CmdReturn.SUCCESS).contains("debug inactive"));
		ds.debugMessage("second");
		assertFalse(printed.toString().contains("second"));
		// Errors are printed even while debug output is off.
		ds.raiseError("broken");
		assertTrue(printed.toString().contains("Internal error: broken"));
		run("debug on off", CmdReturn.INVALID_SYNTAX);
		run("debug -a", CmdReturn.INVALID_SYNTAX);
	}

	public void testPeerAddAndRemove() throws Exception {
		run("peer add 127.0.0.1 4800", CmdReturn.SUCCESS);
		run("peer add 127.0.0.1 4801", CmdReturn.SUCCESS);
		assertEquals(2, ds.getPeerCount());
		run("peer rm 127.0.0.1 4800", CmdReturn.SUCCESS);
		// After 4800 is removed, 4801 is left as the first entry.
		assertEquals(InetAddress.getByName("127.0.0.1"), ds.getPeerList()[0].ip());
		assertEquals(4801, ds.getPeerList()[0].port());
		// Removing a peer that is absent still returns SUCCESS and only prints the reason.
		assertTrue(run("peer rm 127.0.0.1 4800", CmdReturn.SUCCESS).contains("no such peer"));
		run("peer rm -a", CmdReturn.SUCCESS);
		assertEquals(0, ds.getPeerCount());

		// A bad address or port also returns SUCCESS with a printed reason and adds no peer; 65536
		// is one past the highest port, 65535.
		assertTrue(run("peer add 300.0.0.1 4800", CmdReturn.SUCCESS).contains("is not valid IP address"));
		assertTrue(run("peer add 127.0.0.1 65536", CmdReturn.SUCCESS).contains("is not valid port"));
		assertTrue(run("peer add 127.0.0.1 port", CmdReturn.SUCCESS).contains("is not valid port"));
		assertEquals(0, ds.getPeerCount());
		run("peer add 127.0.0.1", CmdReturn.MISSING_ARGUMENT);
		run("peer add 127.0.0.1 1 2", CmdReturn.INVALID_SYNTAX);
		run("peer foo", CmdReturn.INVALID_SYNTAX);
	}

	public void testShareAddRemoveAndStatus() throws Exception {
		File file = File.createTempFile("shared", ".txt");
		FileWriter w = new FileWriter(file);
		w.write("content");
		w.close();
		assertTrue(run("share " + file.getPath(), CmdReturn.SUCCESS).contains(": added"));
		// Sharing the same path again through the explicit add form is refused with "not added".
		assertTrue(run("share add " + file.getPath(), CmdReturn.SUCCESS).contains("not added"));
		assertTrue(run("share /no/such/file", CmdReturn.SUCCESS).contains("no such file"));
		assertTrue(run("status", CmdReturn.SUCCESS).contains("Shared files:     1"));
		assertEquals("040f06fd774092478d450774f5ba30c5da78acc8",
				ds.SharedFiles().getFiles().iterator().next().getTargetChecksum().toString());

		// share rm matches the file name rather than the path; the second removal finds nothing,
		// so it reports 0.
		assertTrue(run("share rm " + file.getName(), CmdReturn.SUCCESS).contains("Removed 1 files"));
		assertTrue(run("share rm " + file.getName(), CmdReturn.SUCCESS).contains("Removed 0 files"));
		assertTrue(run("status", CmdReturn.SUCCESS).contains("Shared files:     0"));
		run("share rm", CmdReturn.MISSING_ARGUMENT);
		run("status foo", CmdReturn.INVALID_SYNTAX);
		file.delete();
	}

	public void testDownloadAndSearchMistakes() {
		run("download", CmdReturn.MISSING_ARGUMENT);
		run("download quit", CmdReturn.MISSING_ARGUMENT);
		run("search", CmdReturn.MISSING_ARGUMENT);
		// An index that parses but names no entry, and one that does not parse, both print the
		// reason and return SUCCESS.
		assertTrue(run("download 0", CmdReturn.SUCCESS).contains("0: index out of bounds"));
		assertTrue(run("download x", CmdReturn.SUCCESS).contains("x: not valid index"));
		assertTrue(run("download quit 0", CmdReturn.SUCCESS).contains("0: index out of bounds"));
		run("download status x", CmdReturn.INVALID_SYNTAX);
	}

	public void testExit() {
		// exit alone returns EXIT; followed by help, it only prints help and returns SUCCESS.
		run("exit", CmdReturn.EXIT);
		run("exit help", CmdReturn.SUCCESS);
	}
}
