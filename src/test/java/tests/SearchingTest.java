/*
 * Exercises searching through the DataStorage from DataStorageTestingSubclass and its
 * Communication. One test checks that SearchModul.search puts a message in the SEARCH_ANSWER queue
 * within TIMEOUT milliseconds. The other shares two temporary files, runs a SearchModul and a
 * SearchAnswerModul on their own threads and expects both files as results of a keyword search.
 * Timing rests on sleeps of TIMEOUT between starting the threads, searching and stopping them.
 */
package tests;

import auxiliary.SHA1;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import modules.Communication;
import modules.DataStorage;
import modules.SearchAnswerModul;
import modules.SearchModul;
import modules.SharedFilesDatabase;

import testmodules.DataStorageTestingSubclass;

import types.Message;
import types.ModulType;
import types.SearchQuery;
import types.SharedFileDescriptor;

public class SearchingTest extends TestCase {
	private long TIMEOUT = 1000;
	DataStorage ds = DataStorageTestingSubclass.getInstance();
	Communication comm = ds.getCommunicationInstance();
	
	
	public void testSearch_querySent() {
		SearchModul sm = ds.getSearchInstance();
		SearchQuery sq = makeQuery("blabla");
		sm.search(sq);
		
		try {
			Message msg = comm.receiveMessage(ModulType.SEARCH_ANSWER, TIMEOUT, TimeUnit.MILLISECONDS);
			if (msg == null)
				fail();
		} 
		catch (InterruptedException e) { this.fail(); }
	}
	
	public void testSearch_gotAnswer() {
		try {
			System.out.println("--------");
			
			// createTempFile adds a unique part after the prefix, so both names start with test
			// yet differ, and the search for test should find both.
			addSharedFile("test");
			addSharedFile("test");
			
			SearchModul sm = new SearchModul();
			SearchAnswerModul sa = new SearchAnswerModul();
			Thread search = new Thread(sm);
			Thread answer = new Thread(sa);
			
			search.start();
			answer.start();
			// Gives both threads time to start before the query is sent.
			Thread.sleep(TIMEOUT);
			
			
			sm.search(makeQuery("test"));
			Thread.sleep(TIMEOUT);
			
			sm.exit();
			sa.exit();
			
			if (ds.getSearchResults().length != 2)
				fail();
		} 
		catch (InterruptedException e) { } 
	}
	
	
	
	private SearchQuery makeQuery(String keyword) {
		SearchQuery sq = new SearchQuery();
		sq.keywords = new TreeSet<String>();
		sq.keywords.add(keyword);
		return sq;
	}
	
	private void addSharedFile(String prefix) {
		try {
			File f = File.createTempFile(prefix, null);
			FileOutputStream fs = new FileOutputStream(f);
			// Each file holds its own absolute path, so the two contents differ, and so do their
			// SHA-1 hashes.
			fs.write(f.getAbsolutePath().getBytes());
			fs.close();
			
			SharedFilesDatabase db = ds.SharedFiles();
			SharedFileDescriptor sfd = new SharedFileDescriptor(f.getName(), f.getParent(), SHA1.getFileHash(f.getPath()));
			db.add(sfd);
		} 
		catch (Exception e) { 
			e.printStackTrace();
			fail(); 
		}
	}
	
}
