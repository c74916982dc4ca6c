/*
 * Holds the descriptors of locally shared files in a set, plus a map from target checksum to
 * descriptor, and saves them to shared.ini in the config folder. init() loads the file and
 * backup() writes it back. add() and remove() update the set and the map together, and add()
 * refuses a checksum already present. Lookups by checksum go through the map, while lookups by
 * name, keywords or path scan the whole set.
 */
package modules;

import auxiliary.Convert;
import auxiliary.SHA1;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;

import types.SharedFileDescriptor;

/**
 * Encapsulates the shared.ini file in an class instance.
 *
 */

public class SharedFilesDatabase {
	
	private static final long serialVersionUID = -6352569767246599722L;
	private static final String ini_file_delimiter = "\n";
	
	/**
	 * Set of descriptors that add and remove update together with indexByChecksum; getFiles
	 * returns this set itself rather than a copy.
	 */
	HashSet<SharedFileDescriptor> data = new HashSet<SharedFileDescriptor>();
	protected HashMap<SHA1, SharedFileDescriptor> indexByChecksum = new HashMap<SHA1, SharedFileDescriptor>();
	
	/**
	 * Entries whose files don't exist or whose checksum is already contained
	 * are not added to the database.
	 */
	public boolean add(SharedFileDescriptor sfd) {
		
		// The checks run in order: the file must exist on disk, then its checksum must be new. A
		// descriptor the set already holds also makes add return false.
		if (!new File(sfd.getFilepath()).exists())
			return false;
		
		if (containsChecksum(sfd.getTargetChecksum())) {
			DataStorage.getInstance().debugMessage(
				"Checksum " + sfd.getTargetChecksum() + 
				" of file " + sfd.getFilepath() + " is already contained in the database."
			);
			return false;
		}
		
		if (data.add(sfd)) {
			indexByChecksum.put(sfd.getTargetChecksum(), sfd);
			return true;
		}
		
		return false;
	}
	
	public boolean remove(SharedFileDescriptor sfd) {
		if (data.remove(sfd)) {
			// Dropping the checksum key allows the same checksum to be added again later.
			indexByChecksum.remove(sfd.getTargetChecksum());
			return true;
		}
		return false;
	}
	
	public int size() {
		return data.size();
	}
	
	public boolean contains(SharedFileDescriptor sfd) {
		return data.contains(sfd);
	}

	public boolean containsChecksum(SHA1 checksum) {
		return indexByChecksum.containsKey(checksum);
	}
	
	public HashSet<SharedFileDescriptor> getFiles() {
		return data;
	}
	
	protected boolean addDescriptor(String filename, String folder, SHA1 sha) {
		return add(new SharedFileDescriptor(filename, folder, sha));
	}
		
	public String configPath() {
		return DataStorage.getInstance().configPath() + "shared.ini";
	}
	
	protected boolean loadFromFile(String path) {
		
		// A missing file is created empty and false is returned, so a first start leaves an empty
		// database. If creating the file fails, only a debug message is logged.
		if (!new File(path).exists()) {
			try {
				new File(path).createNewFile();
			} catch (IOException e) {
				DataStorage.getInstance().debugMessage("Couldn't load shared.ini file: " + path);
			}
			return false;
		}
		
		synchronized(this) {
			try (Scanner sc = new Scanner(new BufferedReader(new FileReader(path)))) {
				sc.useDelimiter(ini_file_delimiter);
				
				// entry count, then filename, folder and checksum per entry
				for (int sz = sc.nextInt(), i = 0; i < sz; ++i) {
					// Each entry goes through add(), so an entry naming a missing file or a
					// repeated checksum is read and skipped while the three-line rhythm is kept.
					addDescriptor(sc.next(), sc.next(), new SHA1(Convert.alphaHexStringToBytes(sc.next())));
				}
			}
			catch (FileNotFoundException e) {
				DataStorage.getInstance().debugMessage("Couldn't find shared.ini file: " + path);
				return false;
			}
			catch (Exception e) {
	            DataStorage.getInstance().debugMessage("Corrupted shared.ini file: " + path);
	            return false;	
			}
		}
		
		DataStorage.getInstance().debugMessage("ini.file (should be) successfully loaded: " + path);
		return true;
	}
	
	public void init() {
		loadFromFile(configPath());
	}
	
	public String getFilenameByChecksum(SHA1 checksum) {
		if (!indexByChecksum.containsKey(checksum))
			return null;
		return indexByChecksum.get(checksum).getFilename();
	}
	
	public SharedFileDescriptor getDescriptorByChecksum(SHA1 checksum) {
		if (!indexByChecksum.containsKey(checksum))
			return null;
		return indexByChecksum.get(checksum);
	}
	
	/**
	 * This is a case-sensitive substring match. A file that matches several keywords appears only
	 * once because it is collected in a set, and the result order follows HashSet iteration. Empty
	 * keywords give an empty array.
	 */
	public SharedFileDescriptor[] filesByKeyWords(Collection<String> keywords) {

		HashSet<SharedFileDescriptor> used = new HashSet<SharedFileDescriptor>();
		
		for (SharedFileDescriptor sfd : this.data) {
			String filename = sfd.getFilename();
			
			for (String keyword : keywords)
				if (filename.contains(keyword))
					used.add(sfd);
		}
		
		SharedFileDescriptor[] result = new SharedFileDescriptor[used.size()];
		
		int i = 0;
		for (SharedFileDescriptor s : used) {
			result[i++] = s;
		}
		return result;
	}
	
	/**
	 * Exact, case-sensitive name match; a null name gives an empty array.
	 */
	public SharedFileDescriptor[] filesByFilename(String filename) {
		if (filename == null)
			return new SharedFileDescriptor[0];

		ArrayList<SharedFileDescriptor> queries = new ArrayList<SharedFileDescriptor>();
		
		for (SharedFileDescriptor sfd : this.data)
			if (filename.equals(sfd.getFilename()))
				queries.add(sfd);
		
		SharedFileDescriptor[] queryArray = new SharedFileDescriptor[queries.size()];
		for (int i = 0; i < queries.size(); ++i)
			queryArray[i] = queries.get(i);
		
		return queryArray;
	}
	
	/**
	 * Linear scan that returns the first descriptor with an equal path, or null when there is none
	 * or the path is null.
	 */
	public SharedFileDescriptor fileByFilePath(String filepath) {
		if (filepath == null)
			return null;
		
		for(SharedFileDescriptor other : this.data)
			if (filepath.equals(other.getFilepath()))
				return other;
		
		return null;
	}
	
	protected boolean backupToFile(String path) {
		PrintWriter out;
		try {
			// FileWriter creates or truncates the file before anything is written.
			out = new PrintWriter(new BufferedWriter(new FileWriter(path)));	
		} catch (IOException e) {
			DataStorage.getInstance().debugMessage("Ini file " + configPath() + " NOT saved.");
			return false;
		}
		
		synchronized(this) {
			// size
			out.write(Integer.valueOf(data.size()).toString());
			out.write(ini_file_delimiter);
			
			for (SharedFileDescriptor sfd : data) { 
				out.write(sfd.getFilename());
				out.write(ini_file_delimiter);
				out.write(sfd.getFolder());
				out.write(ini_file_delimiter);
				// loadFromFile reads this checksum text back with Convert.alphaHexStringToBytes,
				// so the two methods must agree on its form.
				out.write(sfd.getTargetChecksum().toString());
				out.write(ini_file_delimiter);
			}
			
			out.close();
			// PrintWriter throws no IOException, so checkError after close is the only sign that a
			// write or flush failed.
			if (out.checkError()) {
				DataStorage.getInstance().debugMessage("Ini file " + configPath() + " NOT saved.");
				return false;
			}
		}
		
		DataStorage.getInstance().debugMessage("Ini file " + configPath() + " saved.");
		return true;
	}
	
	public boolean backup() {
		return backupToFile(configPath());
	}
	
	@Override
	protected void finalize() {
		backup();
	}
}
