/*
 * Keeps the list of files still being downloaded, saved in its own file under the config directory
 * and indexed by each file's target checksum. init loads the list and then each descriptor's saved
 * state; backup saves each descriptor before writing the list file.
 */
package modules;

import auxiliary.SHA1;

import types.DownloadedFileDescriptor;
import types.SharedFileDescriptor;

public class DownloadedFilesDatabase extends SharedFilesDatabase {

	/** Internal ID */
	private static final long serialVersionUID = 4576631124415549982L;
	
	@Override
	public String configPath() {
		return DataStorage.getInstance().configPath() +
				DataStorage.down_db_init_file;
	}
	
	@Override
	public boolean add(SharedFileDescriptor dd) {
		// The checksum index is updated only when data.add accepts the descriptor, so a rejected
		// add leaves the index unchanged.
		if (data.add(dd)) {
			indexByChecksum.put(dd.getTargetChecksum(), dd);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean addDescriptor(String fname, String fpath, SHA1 fsha) {
		// Entries read from file are built as DownloadedFileDescriptor, the type that init, backup
		// and getTotalProgress cast every entry to.
		return add(new DownloadedFileDescriptor(fname, fpath, fsha));
	}
	
	@Override
	public void init() {
		synchronized(this) {
			// load db itself
			loadFromFile(configPath());
			
			// load all descriptors
			for(SharedFileDescriptor sfd: data) {
				( (DownloadedFileDescriptor)sfd ).load();
			}
		}
	}
	
	@Override
	public boolean backup() {
		synchronized (this) {
			for(SharedFileDescriptor sfd: data) {
				( (DownloadedFileDescriptor)sfd ).backup();
			}
			return backupToFile(configPath());
		}
	}
	
	/**
	 * Finished files count as 1; for example, one finished file and one at 0.5 give 0.75. With no
	 * files left, every download has finished: 1.
	 */
	public double getTotalProgress() {
		double total=0.;
		for(SharedFileDescriptor sfd: data)
			if(( (DownloadedFileDescriptor)sfd ).finished())
				total+=1.;
			else
				total+=( (DownloadedFileDescriptor)sfd ).getProgress();
		
		return data.isEmpty() ? 1. : total/data.size();
	}
}
