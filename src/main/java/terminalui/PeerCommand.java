/*
 * Lists, adds and removes the peers kept in DataStorage. execute routes on the first word that
 * parseArgs puts in flags, with -a as the only dash option; the remaining words are an address and
 * a port. The full-screen page built by getData reads the same flags field, so -a from the last
 * parse decides whether it shows all peers or only active ones.
 */
package terminalui;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import modules.DataStorage;

import types.PeerInfo;

/**
 * Tento command zobrazuje informace o peerech, z hlediska jejich nastavení v rámci klienta; příkaz
 * dále umožňuje přidávat a odebírat peery.
 *
 */

public class PeerCommand extends Command implements TerminalIO.FSInputContainer{
	public CmdReturn execute(String[] cmd_args) {
		// Order matters here: "peer rm -a" gives flags {rm, -a} and removes all peers, while "peer
		// -a rm" gives flags {-a} and args {rm}, which displayPeers rejects.
		if(!parseArgs(cmd_args,new String[] {"-a","add","rm","help"})){
			return CmdReturn.INVALID_SYNTAX;
		}
		if(flags.contains("help")){
			return displayHelp();
		} else if (flags.contains("add")){
			return addPeer();
		} else if (flags.contains("rm")&&flags.contains("-a")){
			return removeAllPeers();
		}else if (flags.contains("rm")){
			return removePeer();
		}else {
			return displayPeers();
		}
		
	}
	
	public void help(){
		TEXT.out("    Used for TazUP peers management.\n");
		TEXT.out("USAGE\n");
		TEXT.out("    peer [<subcommand>] [<options>] [...]]\n");
		TEXT.out("SUBCOMMANDS\n");
		TEXT.out("    help     displays help for this command\n");
		TEXT.out("    add      add peer with syntax <ip address> <port>\n");
		TEXT.out("    rm       remove inactive peer with syntax [-a] [<ip address> <port>]\n");
		TEXT.out("\n    Without subcommand displays TazUP peers.\n");
		TEXT.out("OPTIONS\n");
		TEXT.out("    -a       all peers\n");
	}
	
	
	private CmdReturn displayPeers(){
		if (args.length!=0){
			return CmdReturn.INVALID_SYNTAX;
		}
		startFullScreen(this);
		return CmdReturn.SUCCESS;
		
	}
	
	/**
	 * Přidá peera do listu Podporovaných peerů
	 * @return missing_argument/Invalid syntax
	 */
	private CmdReturn addPeer(){
		if (args.length<2){
			return CmdReturn.MISSING_ARGUMENT;
		}
		if (args.length!=2){
			return CmdReturn.INVALID_SYNTAX;
		}
		
		
		InetAddress address = null;
		
		try {
			// getByName accepts a literal IP or a host name, and a host name may trigger a DNS
			// lookup. A failure prints a message but still returns SUCCESS.
			address = InetAddress.getByName(args[0]);
		} catch (UnknownHostException e) {
			TEXT.out(args[0]+" is not valid IP address\n");
			return CmdReturn.SUCCESS;
		}
		
		Integer port = null;
		try{
			port = Integer.parseInt(args[1]);
			// Ports 0 to 65535 are accepted; 70000 becomes a NumberFormatException so that it gets
			// the same "not valid port" message as a non-number.
			if(port>65535 ||port<0){
				throw new NumberFormatException();
			}
		}catch(Exception e){
			TEXT.out(args[1]+" is not valid port\n");
			return CmdReturn.SUCCESS;
		}
		
		// The peer is stored with a null first argument; getData shows a null id as "unknown".
		DataStorage.getInstance().addPeer(new PeerInfo(null, address, port));
		
		return CmdReturn.SUCCESS;
	}
	
	private CmdReturn removePeer(){
		if (args.length<2){
			return CmdReturn.MISSING_ARGUMENT;
		}
		if (args.length!=2){
			return CmdReturn.INVALID_SYNTAX;
		}
		
		
		InetAddress address = null;
		try {
			address = InetAddress.getByName(args[0]);
		} catch (UnknownHostException e) {
			TEXT.out(args[0]+" is not valid IP address\n");
			return CmdReturn.SUCCESS;
		}
		
		Integer port = null;
		try{
			port = Integer.parseInt(args[1]);
			if(port>65535 ||port<0){
				throw new NumberFormatException();
			}
		}catch(Exception e){
			TEXT.out(args[1]+" is not valid port\n");
			return CmdReturn.SUCCESS;
		}
		
		// Address and port are checked exactly as in addPeer before the lookup; a miss only prints
		// a message.
		if(!DataStorage.getInstance().removePeerByAddress(address, port)){
			TEXT.out(args[0]+" "+args[1]+": no such peer\n");
		}
		return CmdReturn.SUCCESS;

	}
	
	private CmdReturn removeAllPeers(){
		// Remaining words are not checked, so "peer rm -a x" also removes every peer.
		DataStorage.getInstance().removeAllPeers();

		return CmdReturn.SUCCESS;
	}
	
	/*
	 * Sem patří metody a proměnné starající se o výpis celoobrazovkového stavu
	 */
	
	public FSInput[] getData() {
		ArrayList<FSInput> in = new ArrayList<FSInput>();
		DataStorage ds = DataStorage.getInstance();
		
		String name=null;
		PeerInfo [] peers=null;
		if(flags.contains("-a")) {
			name = "Peers";
			peers= ds.getPeerList();
		}else{
			name = "Active peers";
			peers = ds.getActivePeers();
		}
		in.add(new FSInput(name,FSColor.GREEN,0,0));
		
		in.add(new FSInput("Peer ID",FSColor.SYSTEM,0,2));
		in.add(new FSInput("IP Address",FSColor.SYSTEM,20,2));
		in.add(new FSInput("Port",FSColor.SYSTEM,40,2));
		// The title is on row 0 and the headings on row 2; each peer takes one row, starting at 3.
		int n=3;
		
		for(PeerInfo pf:peers){
			in.add(new FSInput(pf.id()==null?"unknown":pf.id().toString(),FSColor.TEXT,0,n));
			in.add(new FSInput(pf.ip().getHostAddress(),FSColor.TEXT,20,n));
			in.add(new FSInput(""+pf.port(),FSColor.TEXT,40,n));
			n++;
		}
		return in.toArray(new FSInput[in.size()]);
	}
}
