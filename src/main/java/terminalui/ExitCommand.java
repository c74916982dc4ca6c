/*
 * Ends the command loop by returning EXIT, unless the first word is help; extra words are accepted
 * and ignored.
 */
package terminalui;

/**
 * Konci CLI
 *
 */
public class ExitCommand extends Command {
	public CmdReturn execute(String[] cmd_args) {
		if(!parseArgs(cmd_args,new String[]{"help"})){
			return CmdReturn.INVALID_SYNTAX;
		}
		if(flags.contains("help")){
			return displayHelp();
		} else {
			return CmdReturn.EXIT;
		}
	}
	
	public void help(){
		TEXT.out("    Closes TazUP client.\n");
	}
}
