package modules;

import java.util.HashSet;
import java.util.Iterator;

/**
 * simple generator for unique IDs
 * 
 * when an ID was returned, it could be reused again.
 */
public class IDGenerator {
	// maximum number of returned ids kept for reuse
	private static final int MAX_REUSE=150;
	
	private int current;
	private HashSet<Integer> returned;
	
	/**
	 * constructor
	 */
	public IDGenerator() {
		this.current=0;
		this.returned=new HashSet<Integer>();
	}
	
	/**
	 * an id could be reused by us
	 * @param id
	 */
	synchronized
	public void returnUsedID(int id) {
		// we only store up to MAX_REUSE returned IDs and don't accept
		// more entries.
		if (id<current && returned.size()<MAX_REUSE)
			returned.add(new Integer(id));
	}
	
	/**
	 * generate a new id, reusing a returned one if available
	 * @return
	 */
	synchronized
	public int generateNewID() {
		if (returned.isEmpty())
			return current++;
		
		// Reuse order follows HashSet iteration, so it is unspecified.
		Iterator<Integer> it=returned.iterator();
		Integer res=it.next();
		returned.remove(res);
		return res.intValue();
	}
}
