package types;

import auxiliary.SHA1;

import java.io.File;

import modules.DataStorage;

/*
 * Describes a shared file by its folder, its filename and the
 * checksum it had when it was shared (target_checksum). Hashing and
 * comparison use the target_checksum.
 */

public class SharedFileDescriptor implements Comparable<Object> {
	/*
	 * Strings corresponding to folder and filename
	 */
	protected String folder;
	protected String filename;

	protected SHA1 target_checksum;

	/*
	 * Creates a descriptor with the current checksum of the file as
	 * target_checksum. Returns null if the file does not exist.
	 */
	public static SharedFileDescriptor createDescriptorFromFilepath(String filepath) {
		// check if the file still exists
		if (!new File(filepath).exists()) {
			DataStorage.getInstance()
					.debugMessage("File " + filepath + " is no longer shared.");
			return null;
		}

		// Splits at the last separator, so with "/" as separator "dir/a.txt" gives folder "dir"
		// and name "a.txt". With no separator, folder is "" and the whole path is the name.
		int seperatorPos = filepath.lastIndexOf(File.separator);
		String filename = filepath.substring(seperatorPos + 1);
		String folder = seperatorPos < 0 ? "" : filepath.substring(0, seperatorPos);
		// The checksum is taken now and kept as target_checksum.
		SHA1 checksum = SHA1.getFileHash(filepath);

		if (folder == null) {
			folder = "";
		}
		if (filename == null) {
			filename = "";
		}

		return new SharedFileDescriptor(filename, folder, checksum);
	}

	public SharedFileDescriptor(String filename, String folder, SHA1 checksum) {
		this.filename = filename;
		this.folder = folder;
		this.target_checksum = checksum;
	}

	public SHA1 getTargetChecksum() {
		return target_checksum;
	}

	public String getFilepath() {
		// An empty folder yields the bare filename, matching how createDescriptorFromFilepath
		// splits it.
		if (folder == null || folder.isEmpty()) {
			return filename;
		} else {
			return getFolder() + File.separator + filename;
		}
	}

	public String getFolder() {
		return (folder == null ? "" : folder);
	}

	public String getFilename() {
		return (filename == null ? "" : filename);
	}

	/**
	 * Hashes the file as it is now, for comparison with target_checksum.
	 */
	public SHA1 generateChecksum() {
		return SHA1.getFileHash(getFilepath());
	}

	public int hashCode() {
		// target_checksum must be non-null here.
		return target_checksum.hashCode();
	}

	// Compares our target_checksum to the other descriptor's
	@Override
	public int compareTo(Object other) {
		return target_checksum.compareTo(((SharedFileDescriptor) other).target_checksum);
	}
}
