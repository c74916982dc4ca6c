/*
 * Prints a summary of client counters, or hands one detailed view to the matching command. Flags
 * are tested in a fixed order (help, then -p, -d, -f, -s), so the first one present wins, and with
 * none of them the summary is shown. Each detailed view builds a new command and runs it with an
 * argument array whose first element is that command's name, just as a typed line would produce.
 */
package terminalui;

import modules.DataStorage;

public class StatusCommand extends Command {
    @Override
    public CmdReturn execute(String[] args) {
        if(!parseArgs(args, new String[] { "-d", "-p", "-a", "-f", "-s", "help" })) {
            return CmdReturn.INVALID_SYNTAX;
        }
        if(flags.contains("help")) return displayHelp();
        if(flags.contains("-p")) return showPeerStatus();
        if(flags.contains("-d")) return showDownloadStatus();
        if(flags.contains("-f")) return showSharedFiles();
        if(flags.contains("-s")) return showSearchResult();
        // The summary is also reached when only -a is given, but any filename argument is still
        // rejected.
        return showGeneralStatus();
    }

    @Override
    public void help() {
        TEXT.out("    Used for displaying status of TazUP client.\n");
        TEXT.out("USAGE\n");
        TEXT.out("    status [<options>]\n");
        TEXT.out("SUBCOMMANDS\n");
        TEXT.out("    help     displays help for this command\n");
        TEXT.out("OPTIONS\n");
        TEXT.out("    -p       show active peers. Same as peer\n");
        TEXT.out("    -d       show download status. Same as download status\n");
        TEXT.out("    -f       show shared files. Same as share\n");
        TEXT.out("    -s       show search results. Same as search results\n");
        TEXT.out("    -a       show all. Default in all except -p\n");

    }
    private CmdReturn showGeneralStatus() {
        if(this.args.length!=0) return CmdReturn.INVALID_SYNTAX;
        DataStorage data = DataStorage.getInstance();
        // The active peer count is followed by the total peer count in parentheses.
        TEXT.out("Active peers:     "+data.getActivePeerCount()+" ("+data.getPeerCount()+")\n");
        TEXT.out("Shared files:     "+data.SharedFiles().size()+"\n");
        TEXT.out("Active downloads: "+data.activeDownloads()+"\n");
        TEXT.out("Active uploads:   "+data.activeUploads()+"\n");
        return CmdReturn.SUCCESS;
    }
    private CmdReturn showDownloadStatus() {
        if(this.args.length!=0) return CmdReturn.INVALID_SYNTAX;
        // Only this flag, optionally with -a, is allowed: "status -d -a" passes, while "status -d
        // -f" has two flags without -a and is rejected.
        if(this.flags.size()!=(flags.contains("-a") ? 2 : 1)) return CmdReturn.INVALID_SYNTAX;
        Command cmd = new DownloadCommand();
        return cmd.execute(new String[] {"download", "status"});
    }
    private CmdReturn showSharedFiles() {
        if(this.args.length!=0) return CmdReturn.INVALID_SYNTAX;
        if(this.flags.size()!=(flags.contains("-a") ? 2 : 1)) return CmdReturn.INVALID_SYNTAX;
        Command cmd = new ShareCommand();
        return cmd.execute(new String[] {"share"});
    }
    private CmdReturn showSearchResult() {
        if(this.args.length!=0) return CmdReturn.INVALID_SYNTAX;
        if(this.flags.size()!=(flags.contains("-a") ? 2 : 1)) return CmdReturn.INVALID_SYNTAX;
        Command cmd = new SearchCommand();
        return cmd.execute(new String[] {"search", "results"});
    }
    private CmdReturn showPeerStatus() {
        if(this.args.length!=0) return CmdReturn.INVALID_SYNTAX;
        if(this.flags.size()!=(flags.contains("-a") ? 2 : 1)) return CmdReturn.INVALID_SYNTAX;
        Command cmd = new PeerCommand();
        // The array is sized by the flag count. The check above limits that count to one slot for
        // "peer" plus a second slot filled with "-a" only when -a is present.
        String[] _args = new String[this.flags.size()];
        _args[0]="peer";
        if(flags.contains("-a")) _args[1]="-a";
        return cmd.execute(_args);

    }
    
}
