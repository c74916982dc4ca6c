/*
 * Starts network searches from keywords and shows the stored results on a full-screen page.
 * execute routes on the first word that parseArgs puts in flags; otherwise every remaining word
 * becomes a keyword. The result page numbers its entries in the same time-sorted order that
 * DownloadCommand indexes.
 */
package terminalui;

import java.util.ArrayList;
import java.util.TreeSet;

import modules.DataStorage;

import types.SearchQuery;
import types.SearchResult;
import types.SearchResultReceiver;

/**
 * 
 * Tento command slouží pro vyhledávání souborů v síti a zobrazení jejích výsledků.
 *
 */
public class SearchCommand extends Command implements TerminalIO.FSInputContainer,SearchResultReceiver{

	public CmdReturn execute(String[] cmd_args) {
		// Only a leading word counts as a subcommand: "search foo results" searches for the
		// keywords foo and results. Any word starting with a dash fails parsing.
		if (!parseArgs(cmd_args,new String[] {"results","help"})){
			return CmdReturn.INVALID_SYNTAX;
		}
		if(flags.contains("help")){
			return displayHelp();
		} else if (flags.contains("results")){
			return searchResults();
		} else {
			return searchKeywords();
		}
		
		
	}
	
	public void help(){
		TEXT.out("    Used for searching files in TazUP network.\n");
		TEXT.out("USAGE\n");
		TEXT.out("    search [<subcommand>] [<options>] [<keyword> [...]]\n");
		TEXT.out("SUBCOMMANDS\n");
		TEXT.out("    help     displays help for this command\n");
		TEXT.out("    results  displays actual search result.\n");
		TEXT.out("\n    Without subcommand searches for files in network matching keywords specified.\n");
		TEXT.out("OPTIONS\n");
		TEXT.out("    none\n");
		TEXT.out("KEYWORDS\n");
		TEXT.out("    Without subcommand at least one keyword must be specified.\n");
	}
	
	/**
	 * Zapne uživatelské rozhraní pro vypsání výsledků
	 * @return - neplatná syntaxe
	 */
	private CmdReturn searchResults(){
		if (args.length!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		startFullScreen(this);
		return CmdReturn.SUCCESS;
	}
	
	/**
	 * Vytvoří searchQuery z nastavených keywordů a spustí hledání
	 */
	private CmdReturn searchKeywords(){
		if (args.length==0){
			return CmdReturn.MISSING_ARGUMENT;
		}
		
		SearchQuery q = new SearchQuery();
		// A TreeSet sorts the keywords and drops duplicates, so "search b a b" sends keywords {a,
		// b}.
		q.keywords = new TreeSet<String>();
		for(String i:args){
			q.keywords.add(i);
		}
		
		// SEARCHING
		DataStorage.getInstance().getSearchInstance().search(q);
		TEXT.out("search initiated..\n");
		return CmdReturn.SUCCESS;
	}
	
	/*
	 * Sem patří metody a proměnné starající se o výpis celoobrazovkového stavu
	 */
	 
	FSInput[] input=null;
	public FSInput[] getData() {
		// Once built, the array is kept in input and returned on every later call on this object,
		// so results stored afterwards do not appear on it.
		if(input!=null){
			return input;
		}
		ArrayList<FSInput> in = new ArrayList<FSInput>();
		SearchResult[] sr = DataStorage.getInstance().getSearchResultsSortedByTime();
		in.add(new FSInput("Search result",FSColor.GREEN,0,0));
		
		in.add(new FSInput("Results: ",FSColor.SYSTEM,0,1));
		// The result count sits beside its label on row 1, at offset 15.
		in.add(new FSInput(""+sr.length,FSColor.TEXT,15,1));

		in.add(new FSInput("No.",FSColor.SYSTEM,0,3));
		in.add(new FSInput("File name",FSColor.SYSTEM,10,3));
		in.add(new FSInput("File size",FSColor.SYSTEM,30,3));
		in.add(new FSInput("PeerID",FSColor.SYSTEM,50,3));
		in.add(new FSInput("File Hash",FSColor.SYSTEM,70,3));
		// Row 4+i carries result i, which is the index that download takes; sizes are printed in
		// bytes with a B suffix.
		for(int i=0; i<sr.length;i++){
			SearchResult _sr=sr[i];
			in.add(new FSInput(""+i,FSColor.TEXT,0,4+i));
			in.add(new FSInput(_sr.filename(),FSColor.TEXT,10,4+i));
			in.add(new FSInput(""+(_sr.filesize())+" B",FSColor.TEXT,30,4+i));
			in.add(new FSInput(_sr.peer().toString(),FSColor.TEXT,50,4+i));
			in.add(new FSInput(_sr.checksum().toString(),FSColor.TEXT,70,4+i));
					
			
		}
		input=new FSInput[in.size()];
		input= in.toArray(input);
		
		return input;
	}

	public void receiveSearchMessage() {}
}
