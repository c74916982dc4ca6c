/*
 * Parses the debug command line and either switches the debug setting held by the DataStorage
 * instance or reports its state. execute hands the tokens to parseArgs, where on, off and help
 * land in flags only when they come first, so routing depends on flags and any later words stay in
 * args.
 */
package terminalui;

import modules.DataStorage;

/**
 * Umožňuje zapínat/vypínat modul pro výpis ladících hlášek 
 * nebo zobrazuje jeho aktuální stav.
 *
 */
public class DebugCommand extends Command {
	public CmdReturn execute(String[] cmd_args) {
		if(!parseArgs(cmd_args,new String[] {"on","off","help"})){
			return CmdReturn.INVALID_SYNTAX;
		}
		if(flags.contains("help")){
			return displayHelp();
		} else if (flags.size()!=0){
			return setDebug();
		} else {
			return debugStatus();
		}
		
	}
	
	public void help(){
		TEXT.out("    Used for switching debug mode.\n");
		TEXT.out("USAGE\n");
		TEXT.out("    debug <subcommand> \n");
		TEXT.out("SUBCOMMANDS\n");
		TEXT.out("    help     displays help for this command\n");
		TEXT.out("    on       turn on debug mode\n");
		TEXT.out("    off      turn off debug mode\n");
		TEXT.out("\n    Without subcommand displays debug mode.\n");
		TEXT.out("OPTIONS\n");
		TEXT.out("    none\n");
	}
	
	/**
	 * Zjistí a zpráví uživateli zda je modul zapnutý. 
	 * @return - neplatná syntaxe
	 */
	private CmdReturn debugStatus(){
		// A stray word such as "debug foo" arrives here with empty flags and args {foo}, and is
		// refused.
		if (args.length!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		if (flags.size()!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		if(DataStorage.getInstance().isDebugActive()){
			TEXT.out("debug active\n");
			
		}else{
			TEXT.out("debug inactive\n");
		}
		return CmdReturn.SUCCESS;
	}
	/**
	 * Zapne respektive vypne modul
	 * @return neplatná syntaxe
	 */
	private CmdReturn setDebug(){
		if (args.length!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		if (flags.size()!=1){
			return CmdReturn.INVALID_SYNTAX;
		}
		if (flags.contains("on")){
			DataStorage.getInstance().setDebug(true);
		}else if(flags.contains("off")){
			DataStorage.getInstance().setDebug(false);
		}else{
			return CmdReturn.INVALID_SYNTAX;
		}
		return CmdReturn.SUCCESS;
	}
}
