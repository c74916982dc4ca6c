package terminalui;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Předek všech příkazů, implementujících CLI.
 *
 */
public class Command extends TerminalIO{
	String[] args; //zbývající argumenty
	TreeSet<String> flags; //zadané přepínače
	
	public CmdReturn execute(String[] cmd_args){return CmdReturn.INVALID;}
	public void help(){
		TEXT.outln("No such command");
	}
	
	/**
	 * Nápověda jednotlivého příkazu
	 */
	public CmdReturn displayHelp(){
		// Succeeds only for the help subcommand alone, with no other flag or argument.
		if(flags.size()!=1){
			return CmdReturn.INVALID_SYNTAX;
		} else if(args.length!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		help();
		return CmdReturn.SUCCESS;
	}
	
	/**
	 * Vytvoří příkaz podle jeho názvu
	 */
	public static Command commandFromString(String s){
		Command r;

		if("exit".equals(s)){
			r=new ExitCommand();
		}else if("help".equals(s)){
			r=new HelpCommand();
		}else if("status".equals(s)){
			r=new StatusCommand();
		}else if("search".equals(s)){
			r=new SearchCommand();
		}else if("download".equals(s)){
			r=new DownloadCommand();
		}else if("share".equals(s)){
			r=new ShareCommand();
		}else if("peer".equals(s)){
			r=new PeerCommand();
		}else if("debug".equals(s)){
			r=new DebugCommand();
		}else{
			r=new InvalidCommand();
		}
		return r;
	}
	
	public static String[] commandsToStringArray(){
		ArrayList<String> sa = new ArrayList<String>();
		// Names for the help listing; keep them in step with commandFromString.
		sa.add("debug");sa.add("help");sa.add("exit");sa.add("download");sa.add("peer");sa.add("search");sa.add("share");sa.add("status");
		return sa.toArray(new String[sa.size()]);
	}
	
	/**
	 * Tato metoda provede kontrolu a parsování argumentů
	 * nepovinné argumenty -a 
	 * @return Pokud úspěšně provedlo, jinak vrací chybu
	 */
	protected boolean parseArgs(String[] cmd_args,String[] possible_args){
		// Index 0 is the command name and is skipped. A listed word without a dash becomes a flag
		// only if nothing came before it; later ones are plain arguments, so "debug on off" gives
		// flags {on} and args {off}.
		boolean afterArgs=false;
		boolean afterCmd_flag=false;
		flags = new TreeSet<String>();
		TreeSet<String> possible = new TreeSet<String>();
		for(String s:possible_args){
			possible.add(s);
		}
		ArrayList<String> a = new ArrayList<String>();
		for(int i=1;i<cmd_args.length;i++){
			String arg=cmd_args[i];
			if(!possible.contains(arg)&&arg.charAt(0)!='-'){ 
				// běžný argument, případné uvozovky se odstraní
				afterCmd_flag=true;
				afterArgs=true;
				// Quotes are removed only when the token starts and ends with one.
				if(arg.charAt(0)=='"'&&arg.charAt(arg.length()-1)=='"'){
					a.add(arg.substring(1,arg.length()-1));
				}else{
					a.add(arg);
				}
				
			}else if(arg.charAt(0)=='-'){
				// A lone dash fails, as does a dash group after a plain argument; "-ax" splits
				// into -a and -x, each of which must be listed.
				if(arg.length()==1){
					return false;
				}
				// is FLAG section
				// flags always start with "-" if command has arguments after it(flags can contain more than one option(eg. -aux == -a -u -x)) 
				if(afterArgs){
					// flag section after arguments
					return false;
				}
				afterCmd_flag=true;
				// parse flag section
				String singleFlag=null;
				for(int k=1;k<arg.length();k++){
					singleFlag="-"+arg.charAt(k);

					if(possible.contains(singleFlag)){
						flags.add(singleFlag);
					}else{
						return false;
					}
				}
				
				
			}else{
				// podpříkaz; pokud už nějaký argument předcházel, bere se jako běžný argument
				if(afterCmd_flag){
					a.add(arg);
				}else{
					flags.add(arg);
				}
				afterCmd_flag=true;
			}
		}
		args= new String[a.size()];
		args=a.toArray(args);
		
		return true;
	}
}
