package terminalui;

/**
 * Výchozí Command. Neprovádí nic jiného než:
 * příkaz neexistuje
 *
 */

public class InvalidCommand extends Command {	
	public CmdReturn execute(String[] cmd_args) {
		// Arguments are never parsed; every call returns INVALID.
		return CmdReturn.INVALID;
	}
	
	public void help(){
		TEXT.outln("no such command");
	}
}
