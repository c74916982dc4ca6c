/*
 * Handles the download command: it starts downloads of listed search results, stops running
 * downloads or opens a full-screen status page. execute routes on the first word that parseArgs
 * collects, and the remaining words are read as indices. Indices for starting refer to the
 * time-sorted search results that SearchCommand numbers. Indices for quitting and the rows of the
 * status page both follow the iteration order of the downloaded-files database, so a number shown
 * on a page picks the same entry.
 */
package terminalui;

import java.util.ArrayList;

import modules.DataStorage;
import modules.DownloadModul;
import modules.DownloadedFilesDatabase;

import types.DownloadedFileDescriptor;
import types.SearchResult;
import types.SharedFileDescriptor;

/**
 * Tato třída si uchovává a ovládá stahování souboru
 *
 */
public class DownloadCommand extends Command implements TerminalIO.FSInputContainer{
	public CmdReturn execute(String[] cmd_args) {
		// A subcommand is recognised only as the first word; "download status 1" yields flags
		// {status} and args {1}, which displayStatus rejects.
		if (!parseArgs(cmd_args,new String[] {"status","help","quit"})){
			return CmdReturn.INVALID_SYNTAX;
		}
		if(flags.contains("help")){
			return displayHelp();
		} else if (flags.contains("status")){
			return displayStatus();
		} else if(flags.contains("quit")){
			return quitDownload();
		} else {
			return downloadItems();
		}		
	}
	
	public void help(){
		TEXT.out("    Used for downloading files via TazUP.\n");
		TEXT.out("USAGE\n");
		TEXT.out("    download [<subcommand>] [<index> [...]]\n");
		TEXT.out("SUBCOMMANDS\n");
		TEXT.out("    help     displays help for this command\n");
		TEXT.out("    status   displays download status\n");
		TEXT.out("    quit     ends downloads specified by indices\n");
		TEXT.out("\n    Without subcommand initiates download of search results specified.\n");
		TEXT.out("INDICES\n");
		TEXT.out("    Indices (No.) in list coresponding to command.\n");
		TEXT.out("OPTIONS\n");
		TEXT.out("    none\n");		
	}
	
	/**
	 * Vytvoří stahování daného souboru
	 * @return chybějící argument/úspěch
	 */
	private CmdReturn downloadItems(){
		if (args.length==0){
			return CmdReturn.MISSING_ARGUMENT;
		}
		SearchResult[] sr = DataStorage.getInstance().getSearchResultsSortedByTime();
		
		DownloadModul dmod = DataStorage.getInstance().getDownloadInstance();
		
		// Each index is handled on its own: for "download 0 x 9" with two results, 0 starts a
		// download, x prints "not valid index" and 9 prints "index out of bounds". The method
		// still returns SUCCESS.
		for(String arg:args){
			// INDEX PARSING
			int index_i;
			try{
				index_i=Integer.parseInt(arg);
			}catch(Exception e){
				TEXT.out(arg+": not valid index\n");
				continue;
			}
			if(index_i>=0&&index_i<sr.length){
				if(dmod.startDownloadFile(sr[index_i])){
					TEXT.out("initiated download of file "+sr[index_i].filename()+"\n");
				}else{
					TEXT.out("unable to initiate download of file "+sr[index_i].filename()+"\n");
				}
			}else{
				TEXT.out(arg+": index out of bounds\n");
				continue;
			}
		}
		return CmdReturn.SUCCESS;
	}
	
	/*
	 * Sem patří metody a proměnné starající se o výpis celoobrazovkového stavu
	 */
	
	/**
	 * Zapne stránku pro stahování
	 */
	private CmdReturn displayStatus(){
		if (args.length!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		startFullScreen(this);
		return CmdReturn.SUCCESS;
	}
	
	private CmdReturn quitDownload(){
		if (args.length==0){
			return CmdReturn.MISSING_ARGUMENT;
		}
		DownloadModul mod = DataStorage.getInstance().getDownloadInstance();
		DownloadedFilesDatabase db = DataStorage.getInstance().DownloadedFiles();
		// The array is sized from db.size() and filled in getFiles order, so the count must match
		// and every entry must be a DownloadedFileDescriptor; otherwise the store or the cast
		// throws.
		DownloadedFileDescriptor[] descriptors = new DownloadedFileDescriptor[db.size()];
		int i=0;
		for(SharedFileDescriptor d : db.getFiles()){
			descriptors[i++]=(DownloadedFileDescriptor) d;
		}
		
		for(String arg:args){
			// INDEX PARSING
			int index_i;
			try{
				index_i=Integer.parseInt(arg);
			}catch(Exception e){
				TEXT.out(arg+": not valid index\n");
				continue;
			}
			if(index_i>=0&&index_i<descriptors.length){
				mod.finishDownload(descriptors[index_i]);
				TEXT.out("download of "+descriptors[index_i].getFilename()+" ended\n");
			}else{
				TEXT.out(arg+": index out of bounds\n");
				continue;
			}
		}
		return CmdReturn.SUCCESS;
	}
	
	private FSInput[] input;
	public FSInput[] getData() {
		ArrayList<FSInput> in = new ArrayList<FSInput>();
		DownloadedFilesDatabase db = DataStorage.getInstance().DownloadedFiles();
		
		// The two numbers place each cell: the headings share 2 and each download uses 3+i, while
		// 0, 10 and 60 line up the three columns.
		in.add(new FSInput("Download status",FSColor.GREEN,0,0));
		in.add(new FSInput("No.",FSColor.SYSTEM,0,2));
		in.add(new FSInput("File name",FSColor.SYSTEM,10,2));
		in.add(new FSInput("Status",FSColor.SYSTEM,60,2));
		int i=0;
		
		for(SharedFileDescriptor san:db.getFiles()){
			DownloadedFileDescriptor sa = (DownloadedFileDescriptor) san;
			in.add(new FSInput(""+i,FSColor.TEXT,0,3+i));
			in.add(new FSInput(sa.getFilename(),FSColor.TEXT,10,3+i));
			// getProgress is scaled by 100 and printed with two decimals in the default locale, so
			// 0.5 shows as 50.00%.
			in.add(new FSInput(String.format("%.2f",sa.getProgress()*100)+"%",FSColor.TEXT,60,3+i));
			i++;
		}
		input=new FSInput[in.size()];
		input= in.toArray(input);
		return input;
	}

}
