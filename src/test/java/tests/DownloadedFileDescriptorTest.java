/*
 * Exercises DownloadedFileDescriptor on share/file0.txt and share/file1.txt. Before each test,
 * setUp rebuilds both files from their .bck copies. The tests then allocate a download, feed it
 * parts read from the .bck copy, and check the buffer file, the saved parts list, completion, part
 * scheduling and free-name generation. The static helpers read, size, compare and copy whole
 * files, turning I/O errors into test failures or a return value.
 */
package tests;

import auxiliary.SHA1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import junit.framework.TestCase;

import testmodules.TestFiles;

import types.DownloadedFileDescriptor;

public class DownloadedFileDescriptorTest extends TestCase {
	DownloadedFileDescriptor file0;
	DownloadedFileDescriptor file1;
	long file0size;
	long file1size;
	
	/**
	 * Paths are relative to the working directory, and each needs a .bck copy beside it for setUp
	 * to restore from.
	 */
	String file0path = "share/file0.txt";
	String file1path = "share/file1.txt";
	
	/**
	 * fail throws, so the null return is reached only if opening succeeded through no path at all;
	 * it exists to satisfy the compiler.
	 */
	public static RandomAccessFile openFile(String filepath) {
		try {
			return new RandomAccessFile(filepath, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fail();
		}
		return null;
	}
	
	public static boolean fileExists(String filepath) {
		return (new File(filepath)).exists();
	}
	
	/**
	 * Returns -1 instead of throwing when the file cannot be opened or measured.
	 */
	public static long fileSize(String filepath) {
		try (RandomAccessFile file = new RandomAccessFile(filepath, "r")) {
			return file.length();
		} catch(Exception e) {
			return -1L;
		}
	}
	
	/**
	 * The array is sized from fileSize and filled by a single read call.
	 */
	public static byte[] getFileBytes(String filepath) {
		byte[] b = new byte[(int) fileSize(filepath)];
		try (RandomAccessFile file = openFile(filepath)) {
			file.read(b);
		} catch (IOException e) {
			e.printStackTrace();
			fail();
		}
		return b;
	}
	
	public static boolean filesIsContentSame(String filepath1, String filepath2) {
		return Arrays.equals(getFileBytes(filepath1), getFileBytes(filepath2));
	}
	
	/**
	 * Copies one character at a time through a reader and writer pair, and returns false rather
	 * than throwing when an I/O error occurs.
	 */
	public static boolean fileCopy(String filepath1, String filepath2) {
		File inputFile = new File(filepath1);
		File outputFile = new File(filepath2);


		try {
			FileReader in = new FileReader(inputFile);
			FileWriter out = new FileWriter(outputFile);
			int c;

			while ((c = in.read()) != -1)
				out.write(c);

			in.close();
			out.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Every test restores both share files from their .bck copies first and drops the buffer and
	 * parts files of earlier tests, so each test starts from the same content.
	 */
	@Override
	protected void setUp() {
		TestFiles.makeFile1();
		fileCopy(file0path + ".bck", file0path);
		fileCopy(file1path + ".bck", file1path);
		
		// The checksums are taken from the freshly restored files, so each descriptor's target
		// content equals its .bck copy.
		file0 = new DownloadedFileDescriptor("file0.txt", "share", SHA1.getFileHash(file0path));
		file1 = new DownloadedFileDescriptor("file1.txt", "share", SHA1.getFileHash(file1path));
		for (DownloadedFileDescriptor dfd : new DownloadedFileDescriptor[] { file0, file1 }) {
			new File(dfd.getBufferFilepath()).delete();
			new File(dfd.getFilePartsFilepath()).delete();
		}

		// Sizes are read after the restore, so allocate and the part counts use the backup's
		// length.
		file0size = fileSize(file0path);
		file1size = fileSize(file1path);
	}
	
	public void testFilesIsContentSame() {
		if(!filesIsContentSame(file0path, file0path)) {
			fail();
		}
		
	}
	
	public void testFilepath() {
		if(!file0.getFilepath().equals(file0path))
			fail();
		if(!file1.getFilepath().equals(file1path))
			fail();
	}
	
	public void testGenerateNotExistingFilepath() {
		try {
			new File("share/test").createNewFile();
			new File("share/test.txt.tzp").createNewFile();
			
			// A path that does not exist comes back unchanged.
			if( !("share/testdaco".equals(DownloadedFileDescriptor.generateNotExistingFilepath("share/testdaco"))) )
				fail();
			
			System.out.println(DownloadedFileDescriptor.generateNotExistingFilepath("share/test"));
			// For an existing path with no extension, "(2)" is appended.
			if( !("share/test(2)".equals(DownloadedFileDescriptor.generateNotExistingFilepath("share/test"))) )
				fail();
			
			System.out.println(DownloadedFileDescriptor.generateNotExistingFilepath("share/test.txt.tzp"));
			// The counter goes before the last extension only: test.txt.tzp becomes
			// test.txt(2).tzp.
			if( !("share/test.txt(2).tzp".equals(DownloadedFileDescriptor.generateNotExistingFilepath("share/test.txt.tzp"))) )
				fail();
			
			new File("share/test.txt(2).tzp").createNewFile();
			
			// With the (2) name taken as well, the counter rises to (3).
			if( !("share/test.txt(3).tzp".equals(DownloadedFileDescriptor.generateNotExistingFilepath("share/test.txt.tzp"))) )
				fail();
			
			new File("share/test").delete();
			new File("share/test.txt.tzp").delete();
			new File("share/test.txt(2).tzp").delete();
		} catch (IOException e) {
			fail();
		}
	}
	
	/**
	 * Logs and carries on when addPart throws, so the scheduling checks run on whatever parts were
	 * accepted.
	 */
	private void addPart(DownloadedFileDescriptor dfd, int part_id, byte[] data) {
		try {
			dfd.addPart(part_id, data);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parts are 64 KiB blocks. With only part 1 present the missing part is 0, and after 0 and
	 * 1 it is 2.
	 */
	public void testMissingParts() {
		if(!file1.allocate(file1size))
			fail();
		byte[] data = new byte[DownloadedFileDescriptor.part_size];
		addPart(file1, 1, data);
		// getMissingPart returns the lowest part that has neither been added nor already handed
		// out.
		if(file1.getMissingPart() != 0)
			fail();
		addPart(file1, 0, data);
		if(file1.getMissingPart() != 2)
			fail();
		addPart(file1, 2, data);
		if(file1.getMissingPart() != 3)
			fail();
		// parts 4 up to the second last are handed out, then the last one
		for(int i =0; i < file1.getPartsCount()-5; ++i) {
			file1.getMissingPart();
		}
		if(file1.getMissingPart() != file1.getPartsCount()-1)
			fail();
		addPart(file1, 3, data);
		addPart(file1, 4, data);
		addPart(file1, 5, data);
		addPart(file1, 6, data);
		// Once every part has been handed out, the lowest handed-out part not yet added is offered
		// again. Here that is 7, which needs file1 to have at least 8 parts.
		if(file1.getMissingPart() != 7)
			fail();
	}
	
	public void testAllocateFile0() {
		if(!file0.allocate(file0size))
			fail();
		if(!fileExists(file0path))
			fail();
		if(file0size != fileSize(file0path))
			fail();
	}

	public void testPartsCount() {
		if(!file0.allocate(file0size))
			;
		System.out.println("File0 part count: " + file0.getPartsCount());
		System.out.println("File1 part count: " + file1.getPartsCount());
	}
	
	public void testAllocateFile1() {
		// Allocating the download buffer must leave the file at its original size.
		if(!file1.allocate(file1size))
			fail();
		if(!fileExists(file1path))
			fail();
		if(file1size != fileSize(file1path))
			fail();
	}
	
	public void testAddPartFile0() {
		helpTestAddPart(file0);
	}
	
	public void testAddPartFile1() {
		helpTestAddPart(file1);
	}
	
	/**
	 * Allocates the download to the target's current size, then adds every part in order from the
	 * .bck copy. An exception from addPart fails the test.
	 */
	public void helpTestAddPart(DownloadedFileDescriptor dfd) {
		if(!dfd.allocate(fileSize(dfd.getFilepath())))
			fail();
		
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(new File(dfd.getFilepath()+".bck"), "r");
		} catch (FileNotFoundException e) {
			fail();
		}
		for(int i=0; i < dfd.getPartsCount(); ++i) {
			byte[] data = new byte[DownloadedFileDescriptor.part_size];
			
			try {
				// Part i starts at byte i*65536 of the .bck copy. For example, part 2 covers bytes
				// 131072–196607. A short last read leaves the rest of the buffer zero.
				raf.seek(i*DownloadedFileDescriptor.part_size);
				raf.read(data);
			} catch (IOException e) {
				fail();
			}
			try {
				dfd.addPart(i, data);
			} catch (RuntimeException e) {
				fail();
			}
		}
		try {
			raf.close();
		} catch (IOException e) {
			fail();
		}
	}
	
	/**
	 * Two uploaders delivering the same parts at once: each part counts once, so the download
	 * finishes.
	 */
	public void testAddPartTwiceAtOnce() throws InterruptedException {
		Thread other = new Thread(() -> helpTestAddPart(file1));
		other.start();
		helpTestAddPart(file1);
		// Waits for the other thread so that both full passes have finished before counting.
		other.join();
		assertEquals(file1.getPartsCount(), file1.getDownloadedPartsCount());
	}
	
	/**
	 * Descriptors are ordered by their checksums.
	 */
	public void testCompareByChecksum() {
		assertEquals(0, file0.compareTo(new DownloadedFileDescriptor("copy.txt", "share", file0.getTargetChecksum())));
		assertEquals(file0.getTargetChecksum().compareTo(file1.getTargetChecksum()), file0.compareTo(file1));
	}
	
	public void testPartsSaveFile0() {
		helpTestPartsSave(file0);
	}
	
	public void testPartsSaveFile1() {
		helpTestPartsSave(file1);
	}
	
	public void helpTestPartsSave(DownloadedFileDescriptor dfd) {
		helpTestAddPart(dfd);
		
		// With every part added, the buffer file written here must match the target file byte for
		// byte.
		dfd.saveBufferFile();
		if(! filesIsContentSame(dfd.getBufferFilepath(), dfd.getFilepath())) {
			fail();
		}
	}
	
	public void testBackupFile0() {
		helpTestBackup(file0);
	}
	
	public void testBackupFile1() {
		helpTestBackup(file1);
	}
	
	public void helpTestBackup(DownloadedFileDescriptor dfd) {
		helpTestAddPart(dfd);
		// After all parts are added, the parts collection holds one entry per part.
		if(dfd.getFileParts().size() != dfd.getPartsCount())
			fail();
		
		dfd.backup();
		if(!fileExists(dfd.getFilePartsFilepath()))
			fail();
		// Integer.SIZE/8 is 4 bytes per part, so a 5-part file must give a 20-byte parts file.
		if(fileSize(dfd.getFilePartsFilepath()) != (dfd.getPartsCount()*Integer.SIZE/8))
			fail();
		
		DownloadedFileDescriptor dfd2 = new DownloadedFileDescriptor(dfd.getFilename(), dfd.getFolder(), dfd.getTargetChecksum());
	
		// A fresh descriptor with the same name, folder and checksum must rebuild an equal parts
		// collection from the backup.
		if(!dfd2.load())
			fail();
		
		System.out.println(dfd2.getFileParts().toString());
		if(!dfd.getFileParts().equals(dfd2.getFileParts()))
			fail();
	}
	
	public void testCompletizeFile0() {
		helpTestCompletize(file0);
	}
	
	public void testCompletizeFile1() {
		helpTestCompletize(file1);
	}
	
	public void helpTestCompletize(DownloadedFileDescriptor dfd) {
		helpTestAddPart(dfd);
		
		// completize must succeed, leave the target identical to its .bck copy, and remove both
		// the buffer file and the parts file.
		if(!dfd.completize())
			fail();
		
		if(!filesIsContentSame(dfd.getFilepath(), dfd.getFilepath()+".bck"))
			fail();
		
		if(fileExists(dfd.getBufferFilepath()))
			fail();
		
		if(fileExists(dfd.getFilePartsFilepath()))
			fail();
	}
	
}
