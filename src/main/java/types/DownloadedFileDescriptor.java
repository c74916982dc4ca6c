/*
 * Tracks a download split into 65536-byte parts. allocate sizes a buffer file "<path>.tdp",
 * addPart writes each received part at its offset, and a list of Boolean flags records which parts
 * are present. backup stores the indices of present parts in "<path>.tfp", so a later allocate can
 * restore progress through load and loadParts. getMissingPart hands out absent indices in turn,
 * and completize, once every part is saved, renames the buffer to the target path and checks its
 * SHA1. allocate must run before addPart, getMissingPart or backup, because they rely on the flag
 * list and the open buffer.
 */
package types;

import auxiliary.Convert;
import auxiliary.SHA1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import modules.DataStorage;

public class DownloadedFileDescriptor extends SharedFileDescriptor {

	/**
	 * Every part except possibly the last spans this many bytes, and part i starts at byte offset
	 * i * 65536.
	 */
	public final static int part_size = 65536;
	
	/**
	 * Pairs a remote peer with sequence and stream identifiers. equals compares only peer_id,
	 * which lets getUploaderByPeerIdValue find an entry with a probe that holds nothing but the
	 * peer.
	 */
	public class Uploader {
		public PeerID peer_id = null;
		public SequenceID sequence_id = null;
		public StreamID stream_id = null;
		
		public Uploader () { ; } 
		public Uploader (PeerID peer_id) {
			this();
			this.peer_id = peer_id;
		}
		@Override
		public boolean equals(Object other) {
			if (other instanceof DownloadedFileDescriptor.Uploader)
				return ((DownloadedFileDescriptor.Uploader)other).peer_id.equals(this.peer_id);
			return false;
		}
	};
	
	/**
	 * Byte length of the target file, which drives getPartsCount. allocate sets it, and
	 * openBufferFile overwrites it with the buffer file's real length.
	 */
	private long file_size = 0;
	/**
	 * Set only after completize finds matching checksums, so later completize calls return true at
	 * once.
	 */
	private boolean is_completized = false;
	/**
	 * Buffer file opened in "rws" mode, so content and metadata are written through synchronously.
	 * It stays null until openBufferFile succeeds.
	 */
	private RandomAccessFile out = null;
	/**
	 * One flag per part, where the list index is the part number.
	 */
	private ArrayList<Boolean> parts = null;
	/**
	 * Count of parts written or restored. -1 means nothing has been allocated yet, which
	 * getProgress reports as zero.
	 */
	private int parts_saved = -1;
	
	public ArrayList<Uploader> uploaders = null;
	
	public DownloadedFileDescriptor(String filename, String filepath, SHA1 target_checksum) {
		super(filename, filepath, target_checksum);
		this.out = null;
		this.parts = null;
		
		this.uploaders = new ArrayList<DownloadedFileDescriptor.Uploader>();
	}
	
	public int getPartsCount() {
		// Ceiling division. A 150000-byte file gives (150000 + 65535) / 65536 = 3 parts, exactly
		// 131072 bytes gives 2, and 0 bytes gives 0.
		return (int) ((file_size + part_size - 1) / part_size);
	}
	
	public SHA1 getChecksum () {
		return (this.target_checksum);
	}
	
	/**
	 * Returns the fraction of parts saved, from 0.0 to 1.0; for example, 1 of 3 parts gives about
	 * 0.333. Before allocation, or with a negative counter, it returns 0.0.
	 */
	public double getProgress() {
		if (parts == null || parts.isEmpty())
			return (0.0);
		if (getPartsCount() == 0 || parts_saved < 0)
			return (0.0);
		return ((double)parts_saved / (double)getPartsCount());
	}
	
	public int getDownloadedPartsCount() {
		return (parts_saved);
	}

	public boolean finished() {
		// Compares counters instead of scanning the flags. Before allocation -1 never matches,
		// while a zero-length allocation counts as finished at once because both sides are 0.
		return (parts_saved == getPartsCount());
	}

	/**
	 * Both side files are derived from getFilepath, so changing the target path also changes where
	 * resumable state is searched for.
	 */
	public String getFilePartsFilepath() {
		return (getFilepath() + ".tfp");
	}
	public String getBufferFilepath() {
		return (getFilepath() + ".tdp");
	}
	
	/**
	 * Closes any open handle first so only one RandomAccessFile refers to the buffer, then reopens
	 * it and takes file_size from its length. Opening in "rws" creates a missing file, in which
	 * case file_size becomes 0.
	 */
	protected boolean openBufferFile() {
		if (out != null)
			saveBufferFile();
		try {
			out = new RandomAccessFile(getBufferFilepath(), "rws");
		} catch (FileNotFoundException e) {
			DataStorage.getInstance().debugMessage( getBufferFilepath() + " - cannot open buffer file.");
			return (false);
		}
		try {
			file_size = out.length();
		} catch (IOException e) {
			return (false);
		}
		return (true);
	}
	
	/**
	 * Closes the handle without clearing out, so any later write needs openBufferFile first.
	 */
	public boolean saveBufferFile() {
		try {
			out.close();
		} catch (IOException e) {
			return (false);
		}
		
		return (true);
	}

	/**
	 * Returns the live flag list itself, so callers see later changes made by addPart.
	 */
	public ArrayList<Boolean> getFileParts () {
		return (parts);
	}

	/**
	 * Inserts "(n)" before the last dot, trying n = 2, 3 and so on until no file exists.
	 * "movie.avi" becomes "movie(2).avi", and "README" becomes "README(2)".
	 */
	public static String generateNotExistingFilepath (String filepath) {
		if (new File(filepath).exists() == false)
			return (filepath);
		
		String fixedPath;
		String prefix;
		String suffix;
		Integer number = 2;
		int idx;
		
		// Prefix and suffix are recomputed from the unchanged input each round, so numbers replace
		// one another rather than pile up. The second try is "movie(3).avi", not
		// "movie(2)(3).avi".
		while (true) {
			// split filepath to prefix and suffix
			idx = filepath.lastIndexOf('.');
			if (idx < 0)
				idx = filepath.length();
			prefix = filepath.substring(0, idx);
			suffix = (idx >= filepath.length()) ? "" : filepath.substring(idx);

			// fix path
			fixedPath = prefix + "(" + number.toString() + ")" + suffix;

			// try exists again
			if (new File(fixedPath).exists() == false)
				return (fixedPath);
			number++;
		}
	}

	/**
	 * Builds a probe Uploader for the peer and returns the stored entry that equals it, or null
	 * when that peer has no entry.
	 */
	public Uploader getUploaderByPeerIdValue (int peer_id_value) {
		synchronized (this) {
			int idx = this.uploaders.indexOf(new Uploader(new PeerID(peer_id_value)));
			if (idx < 0)
				return (null);

			return (this.uploaders.get(idx));
		}
	}
	
	/**
	 * Replaces the flag list with total_count false entries. parts_saved is left alone, so callers
	 * must reset or recompute it.
	 */
	private void allocateParts(int total_count) {
		synchronized (this) {
			parts = new ArrayList<Boolean> (total_count);
			for (int i = 0; i < total_count; i++)
				parts.add(false);
		}
	}

	/**
	 * Position where the next getMissingPart scan starts. -1 means nothing is left to hand out,
	 * and 0 restarts from the first part.
	 */
	private int last_missing_part = 0;
	
	/**
	 * Returns the next absent index at or after the cursor and moves the cursor past it, so
	 * successive calls hand out different parts before any arrive; with three absent parts, the
	 * calls return 0, 1 and 2. When the scan reaches the end while parts are still absent, it
	 * waits a second, rewinds to 0 and searches again, so unfinished parts are offered again. When
	 * every part is present, it returns -1.
	 */
	public int getMissingPart() {
		synchronized (this) {
			if (finished() == true)
				last_missing_part = -1;

			if (last_missing_part < 0)
				return (-1);

			for (int i = last_missing_part; i < parts.size(); i++)
				if (parts.get(i) == false) {
					last_missing_part = i + 1;
					return (i);
				}

			// check for wrapping
			if (isSomeMissingPart() == false) {
				last_missing_part = -1;
				return (-1);
			}

			// happens now and then
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) { ; }
			last_missing_part = 0;

			// The lock is held through the sleep, so addPart cannot fill the part found missing
			// above. This recursive call therefore returns it from the restart at 0.
			return (getMissingPart());
		}
	}

	/**
	 * Linear scan that returns true at the first false flag, and false for an empty list.
	 */
	public boolean isSomeMissingPart() {
		for (int i = 0; i < parts.size(); i++)
			if (parts.get(i) == false)
				return (true);
		return (false);
	}
	
	/**
	 * Writes one part at index * 65536 and marks it present. A part already present returns true
	 * without another write, so duplicate deliveries do not raise parts_saved. Data longer than
	 * the part is cut to size, and shorter data is refused.
	 */
	public boolean addPart(int index, byte data[]) {
		if (data == null) {
			DataStorage.getInstance().debugMessage( "Tried to add null part_id=" + index + " for file " + getFilepath());
			return (false);
		}

		if (parts == null || index < 0 || index >= parts.size()) {
			DataStorage.getInstance().debugMessage( "Part index " + index + " out of range for file " + getFilepath());
			return (false);
		}

		synchronized (this) {
			if (parts.get(index) == true) {
				DataStorage.getInstance().debugMessage( "Part " + index + " already downloaded.");
				return (true);
			}

			byte[] new_part = data;
			// The cast comes before the multiplication so that large offsets do not overflow int;
			// index 40000 gives 2,621,440,000.
			long offset = (long) index * part_size;

			try {
				// The last part's length comes from the buffer's length. For a 150000-byte buffer,
				// index 2 gets 150000 % 65536 = 18928 bytes, and indices 0 and 1 get 65536.
				int real_part_size = (int)((index < getPartsCount()-1) ? part_size : (out.length() % part_size));
				// last part of a file whose size is a multiple of part_size is a full part
				if (real_part_size == 0)
					real_part_size = part_size;
				if (data.length < real_part_size) {
					DataStorage.getInstance().debugMessage( "Part " + index + " of file " + getFilepath() + " is too short (" + data.length + " of " + real_part_size + " bytes).");
					return (false);
				}
				// Trailing extra bytes are dropped, so a write never reaches past the part's end
				// or the allocated buffer length.
				if (data.length != real_part_size) {
					new_part = new byte[real_part_size];
					System.arraycopy(data, 0, new_part, 0, real_part_size);
				}
					
				out.seek(offset);
				out.write(new_part);
			} catch (IOException e) {
				DataStorage.getInstance().debugMessage( "Unable to write part " + index + " of file " + getFilepath());
				return (false);
			}
			// The flag and counter change only after a successful write, so a failed write leaves
			// the part absent and getMissingPart will offer it again.
			parts.set(index, true);
			parts_saved++;

			DataStorage.getInstance().debugMessage( "File part " + index + " of '" + getFilename() + "' is home (" + parts_saved + " parts from "+ getPartsCount() + ")");
			
			return (true);
		}
	}
	
	/**
	 * Does nothing if already allocated. If both side files exist and load succeeds, it resumes
	 * from them. Otherwise it creates the buffer at full length, marks every part absent and opens
	 * the write handle.
	 */
	public boolean allocate(long file_size) {
		synchronized (this) {
			if (this.file_size > 0 && this.out != null && this.parts != null) {
				DataStorage.getInstance().debugMessage( "File " + getFilepath() + " already allocated.");
				return (true);
			}
			
			// On the resume path, load replaces this value with the existing buffer's length.
			this.file_size = file_size;

			// File files already exists
			if (new File(getBufferFilepath()).exists() && new File(getFilePartsFilepath()).exists())
				//try to load them
				if (this.load()) {
					DataStorage.getInstance().debugMessage( "Parts successfull loaded: " + getBufferFilepath());
					return (true);
				}

			DataStorage.getInstance().debugMessage( "New buffer file " + getBufferFilepath() + " allocated");
			
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(getBufferFilepath(), "rw");
				// setLength reserves the full size up front, so writes at any offset land inside
				// the file and openBufferFile reads back the right file_size.
				file.setLength(file_size);
				file.close();
			} catch (FileNotFoundException e) {
				System.out.println("File: " + getBufferFilepath() + " not exists at DFD.alocate()");
				return (false);
			} catch (IOException e) {
				try { file.close(); } catch (IOException e2) { ; }
				System.out.println("File: " + getBufferFilepath() + " cannote be prepared at DFD.alocate()");
				return (false);
			}		

			// setup file-parts info
			this.file_size = file_size;
			this.parts_saved = 0;
			this.last_missing_part = 0;
			// Flags are sized from the new file_size, so 150000 bytes gives three false entries.
			allocateParts(getPartsCount());
			
			// prepare buffed file
			openBufferFile();
			
			return (true);
		}
	}
	
	/**
	 * Requires every part saved. Closes the buffer, renames it to the target path or a free
	 * numbered variant, checks the hash and deletes the parts file if a backup wrote one. On a
	 * checksum mismatch it returns false and is_completized stays false.
	 */
	public boolean completize() {
		synchronized (this) {
			if (is_completized) {
				DataStorage.getInstance().debugMessage( "File " + getFilepath() + " already completized.");
				return (true);
			}
			
			if (finished() == false) {
				DataStorage.getInstance().debugMessage( "Cannot completize download of file " + getFilepath() + " because the download is not yet completed.");
				return (false);
			}

			// _ Rename _ temp Filepath to Filepath

			File fileToRename = null;
			File newFile = null;
			String newFilepath = null;
			
			// Save and close buffer file
			try {
				out.close();	// saved and closed by system (its RWS)
			} catch (IOException e) {
				DataStorage.getInstance().debugMessage( "Buffer file cannot be saved/closed: " + getBufferFilepath());
				return (false);
			}
			
			// Rename buffer file to real one
			fileToRename = new File(getBufferFilepath());
			// An existing file at the target path is never overwritten. The download lands at a
			// numbered variant such as "name(2).ext", and that variant is the file that gets
			// hashed.
			newFilepath = generateNotExistingFilepath(getFilepath());
			newFile = new File(newFilepath);
			if (fileToRename.renameTo(newFile) == false) {
				DataStorage.getInstance().debugMessage( "DownloadedFileDescriptor of " + getFilepath() + " was unable to rename '" + getBufferFilepath() + "' to '" + newFilepath + "'");
				return (false);
			}
			
			// test checksum
			boolean mismatch_checksums = false;
			SHA1 file_checksum = null;
			try {
				// Any exception while hashing leaves file_checksum null, and control falls through
				// to the comparison.
				file_checksum = SHA1.getFileHash(newFilepath);
			} catch (Exception e) {
				// file_checksum cannot be computed == null;
			}

			if (getTargetChecksum().equals(file_checksum) == false) {
				mismatch_checksums = true;
				DataStorage.getInstance().debugMessage( "Checksums not correspond for file=" + getFilepath() + "(\ntarget=" + getTargetChecksum() + "\nfile  =" + file_checksum + "\n)");
			}

			// Remove old files
			fileToRename = new File(getFilePartsFilepath());
			// This runs whether or not the hashes matched. Since the buffer has already been
			// renamed, nothing remains for allocate to resume from.
			if (fileToRename.exists() && fileToRename.delete() != true) {
				DataStorage.getInstance().debugMessage( "Parts file cannot be deleted: " + getFilePartsFilepath());
				return (false);
			}
			
			if (mismatch_checksums == false)
				// set flag isCompleted
				is_completized = true;
			
			return (mismatch_checksums == false);
		}
	}

	/**
	 * Rewrites the .tfp file with the index of every present part, one after another; with parts 0
	 * and 2 present, it holds two entries. It then cycles the buffer handle and returns false if
	 * the flags were never allocated.
	 */
	public boolean backup () {
		synchronized (this) {
			// sanity checks etc
			FileOutputStream file_parts;

			if (parts == null) {
				DataStorage.getInstance().debugMessage( "Parts are null, cannot backup " + getFilepath());
				return (false);
			}

			try {
				file_parts = new FileOutputStream(getFilePartsFilepath());
			} catch (FileNotFoundException e) {
				DataStorage.getInstance().debugMessage( getFilePartsFilepath() + " - cannot open parts for write.");
				return (false);
			}

			for (int i = 0; i < parts.size(); i++)
				if (parts.get(i) == true) {
					try {
						file_parts.write(Convert.intToBytes(i));
					} catch (IOException e) {
						DataStorage.getInstance().debugMessage( getFilePartsFilepath() + " - cannot write part file.");
						try { file_parts.close(); } catch (IOException e2) { ; }
						return (false);
					}
				}

			// close and reopen buffer and parts
			try {
				out.close();
			} catch (IOException e) {
				DataStorage.getInstance().debugMessage( getBufferFilepath() + " - cannot close(save) buffered file.");
				try { file_parts.close(); } catch (IOException e2) { ; }
				return (false);
			}		
			if (openBufferFile() == false) {
				DataStorage.getInstance().debugMessage( getBufferFilepath() + " - cannot reopen buffered file.");
				try { file_parts.close(); } catch (IOException e2) { ; }
				return (false);
			}
			try {
				file_parts.close();
			} catch (IOException e) {
				DataStorage.getInstance().debugMessage( getFilePartsFilepath() + " - cannot close(save) parts file.");
				return (false);
			}

			return (true);
		}
	}
	
	/**
	 * Rebuilds the flags from the .tfp file. It needs a positive file_size, reads the whole file,
	 * and rejects lengths that are not a multiple of 4. Each 4-byte int marks that part present,
	 * while out-of-range indices are logged and skipped but make the result false.
	 */
	protected boolean loadParts() {
		synchronized (this) {
			RandomAccessFile file_parts = null;
			byte[] data;
			boolean errors = false;

			// check buffer file
			if (out == null)
				if (openBufferFile() == false) {
					DataStorage.getInstance().debugMessage( "DFD.allocate(): cannot open buffer file " + getBufferFilepath());
					return (false);
				}

			if (this.file_size <= 0) {
				DataStorage.getInstance().debugMessage( "DFD.allocate(): file_size is small: " + file_size);
				return (false);
			}
			
			// read parts to temp array
			try {
				file_parts = new RandomAccessFile(getFilePartsFilepath(), "r");
			} catch (FileNotFoundException e1) {
				DataStorage.getInstance().debugMessage( "Cannot open fileParts file: " + getBufferFilepath());
				return (false);
			}
			try {
				data = new byte [(int)file_parts.length()];
				file_parts.read(data);
			} catch (IOException e) {
				DataStorage.getInstance().debugMessage( getFilepath() + " - cannot read data.");
				return (false);
			} finally {
				try { file_parts.close(); } catch (IOException e) { ; }
			}

			// check - data.length modulo int should me zero
			if (data.length % 4 != 0) {
				DataStorage.getInstance().debugMessage( getFilepath() + " - corrupted parts_count.");
				return (false);
			}

			// alloc local parts
			allocateParts(getPartsCount());
			
			// parse temp to local parts
			for (int index, i = 0; i < data.length; i += 4) {
				index = Convert.bytesToInt(data, i);
				if (index < 0 || index >= parts.size()) {
					DataStorage.getInstance().debugMessage( getFilepath() + " - part index out of range (at i=" + i + " index=" + index + " parts_count=" + parts.size() + ").");
					errors = true;
					continue;
				}
				parts.set(index, true);
			}

			// setup parts_saved var
			if (errors == false)
				parts_saved = data.length >> 2;

			return (errors == false);
		}
	}

	/**
	 * Opens the buffer, which sets file_size from its length, and then restores the flags. Only
	 * loadParts takes the lock; allocate calls this while already holding it.
	 */
	public boolean load() {
		if (openBufferFile() == false) {
			DataStorage.getInstance().debugMessage( "Cannot openBufferFile in DFD.load() for file: " + getFilepath());
			return (false);
		}

		if (loadParts() == false) {
			DataStorage.getInstance().debugMessage( "Cannot loadParts in DFD.load() for file: " + getFilepath());
			return (false);
		}

		return (true);
	}
	
}
