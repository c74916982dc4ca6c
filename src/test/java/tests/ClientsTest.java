package tests;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import junit.framework.TestCase;

/**
 * Clients started as the README starts them (Main from a copy of target/classes, one folder each)
 * and driven through their command prompt, one command at a time.
 */
public class ClientsTest extends TestCase {

	private ArrayList<Path> folders = new ArrayList<Path>();
	private ArrayList<Process> processes = new ArrayList<Process>();

	@Override
	protected void tearDown() throws IOException {
		for (Process p : processes)
			p.destroy();
		for (Path folder : folders)
			try (Stream<Path> files = Files.walk(folder)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	class Client {
		Process process;
		OutputStream in;
		StringBuffer out = new StringBuffer();
		File folder;

		Client(File folder, int port) throws IOException {
			this.folder = folder;
			String classpath = new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					new File(folder, "classes") + File.pathSeparator + classpath, "Main", "" + port)
					.directory(folder).redirectErrorStream(true).start();
			processes.add(process);
			in = process.getOutputStream();
			final InputStream stdout = process.getInputStream();
			new Thread() {
				public void run() {
					try {
						for (int c; (c = stdout.read()) >= 0;)
							out.append((char) c);
					} catch (IOException e) {
					}
				}
			}.start();
			assertTrue(out.toString(), waitFor(0, "TazUP > "));
		}

		boolean waitFor(int from, String text) {
			for (int i = 0; i < 600; i++) {
				if (out.indexOf(text, from) >= 0)
					return true;
				sleep(100);
			}
			return false;
		}

		/** types the command and returns what it printed up to the next prompt */
		String type(String command) throws IOException {
			int from = out.length();
			in.write((command + "\n").getBytes());
			in.flush();
			assertTrue(command, waitFor(from, "TazUP > "));
			return out.substring(from, out.indexOf("TazUP > ", from));
		}

		/** retypes the command until it prints the text */
		void typeUntil(String command, String text) throws IOException {
			String printed = type(command);
			for (int i = 0; i < 60 && !printed.contains(text); i++, sleep(500))
				printed = type(command);
			assertTrue(command + " printed " + printed, printed.contains(text));
		}

		void exit() throws Exception {
			in.write("exit\n".getBytes());
			in.flush();
			assertTrue(out.toString(), process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		}

		File config(String name) {
			return new File(folder, "classes/config/" + name);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** a client folder, its name with a space, holding a copy of the compiled classes without their config */
	private File clientFolder(String name) throws IOException {
		Path folder = Files.createTempDirectory("client " + name);
		folders.add(folder);
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path relative = classes.relativize(p);
				if (!relative.startsWith("config"))
					Files.copy(p, folder.resolve("classes").resolve(relative.toString()));
			}
		}
		return folder.toFile();
	}

	private File makeFile(File folder, String name, int size) throws IOException {
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		File file = new File(folder, name);
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Start binds UDP and TCP on the port and shows the prompt; exit saves shared.ini and down.ini
	 * and ends the process; the next start, from a folder whose name has a space, reads the shared
	 * files back.
	 */
	public void testStartShareExitAndRestart() throws Exception {
		File folder = clientFolder("A");
		makeFile(folder, "kept.txt", 100);
		Client a = new Client(folder, 47471);
		try {
			new DatagramSocket(47471).close();
			fail("UDP port not bound");
		} catch (IOException e) {
		}
		try {
			new ServerSocket(47471).close();
			fail("TCP port not bound");
		} catch (IOException e) {
		}
		assertTrue(a.type("share kept.txt").contains("kept.txt: added"));
		a.exit();
		assertTrue(new String(Files.readAllBytes(a.config("shared.ini").toPath())).contains("kept.txt"));
		assertTrue(a.config("down.ini").exists());

		a = new Client(folder, 47471);
		// lines that arrive at once are all run; the end of the input ends the client as exit does
		int from = a.out.length();
		a.in.write("status\ndebug on\ndebug\n".getBytes());
		a.in.close();
		assertTrue(a.out.toString(), a.waitFor(from, "Shared files:     1") && a.waitFor(from, "debug active"));
		assertTrue(a.process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, a.process.exitValue());
	}

	/**
	 * B knows A from its peer list backup and finds it active; B searches and downloads files in
	 * 64 KiB parts from A, quits a download and resumes it.
	 */
	public void testFindSearchDownloadQuitAndResume() throws Exception {
		File folderA = clientFolder("A");
		File folderB = clientFolder("B");
		File[] files = { makeFile(folderA, "small-e2e.txt", 1000), makeFile(folderA, "parts-e2e.bin", 5 * 65536 + 7),
				makeFile(folderA, "large-e2e.bin", 100 * 1024 * 1024) };
		new File(folderB, "classes/config").mkdir();
		Files.write(new File(folderB, "classes/config/peerlistA.txt").toPath(), "127.0.0.1 47472\n".getBytes());

		Client a = new Client(folderA, 47472);
		Client b = new Client(folderB, 47473);
		assertTrue(a.type("share small-e2e.txt parts-e2e.bin large-e2e.bin").contains("large-e2e.bin: added"));
		b.typeUntil("status", "Active peers:     1");
		// B contacted A, so A knows B too and backs it up
		a.typeUntil("status", "Active peers:     1");
		String backups = "";
		for (int i = 0; i < 100 && !backups.contains("47473"); i++, sleep(100))
			backups = new String(Files.readAllBytes(a.config("peerlistA.txt").toPath()))
					+ new String(Files.readAllBytes(a.config("peerlistB.txt").toPath()));
		assertTrue(backups, backups.contains("127.0.0.1 47473"));

		for (int i = 0; i < 3; i++) {
			b.type("search " + files[i].getName());
			b.typeUntil("download 0", "initiated download of file " + files[i].getName());
			if (i < 2) {
				waitForFile(folderB, files[i]);
				b.typeUntil("status", "Active downloads: 0");
			}
		}
		assertTrue(b.type("download quit 0").contains("download of large-e2e.bin ended"));
		b.typeUntil("status", "Active downloads: 0");
		assertTrue(new File(folderB, "large-e2e.bin.tfp").exists());
		assertFalse(new File(folderB, "large-e2e.bin").exists());

		b.typeUntil("download 0", "initiated download of file large-e2e.bin");
		waitForFile(folderB, files[2]);
		b.typeUntil("status", "Shared files:     3");
		b.exit();
		a.exit();
	}

	private void waitForFile(File folder, File original) throws IOException {
		File copy = new File(folder, original.getName());
		for (int i = 0; i < 600 && !copy.exists(); i++)
			sleep(100);
		assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath())));
	}
}
