/*
 * Prints help for the command named by the first word, using the object that commandFromString
 * builds, or else lists all command names. Any word starting with a dash fails parsing, and words
 * after the first are ignored.
 */
package terminalui;

/**
 * Vypíše nápovědu pro command zadaný jako jeho argument, případně vypíše seznam všech příkazů.
 *
 */
public class HelpCommand extends Command{
	public CmdReturn execute(String[] cmd_args) {
		if (!parseArgs(cmd_args,new String[] {})){
			return CmdReturn.INVALID_SYNTAX;
		}
		
		if(args.length >= 1){
			return helpForCommand(args[0]);
		} else {
			return commandList();
		}
	}
	
	private CmdReturn helpForCommand(String command){
		Command.commandFromString(command).help();
		return CmdReturn.SUCCESS;
	}
	
	private CmdReturn commandList(){
		SYSTEM.outln("TazUP command list");
		for(String a:Command.commandsToStringArray()){
			TEXT.outln(a);
		}

		return CmdReturn.SUCCESS;
	}
	
	public void help(){
		TEXT.out("You are helpless case. Helpless case. Helpless...\n");
	}

}
