/*
 * Manages the shared-file database from the terminal: it adds readable files together with their
 * SHA1 hash, removes entries by bare file name or by full path, and otherwise shows all entries in
 * full-screen mode. execute picks one handler from the parsed flags. The listing runs through
 * startFullScreen, which calls back getData on each redraw until the user quits. getData builds
 * its rows on the first call and returns the same array on later calls.
 */
package terminalui;

import auxiliary.SHA1;

import java.io.File;
import java.util.ArrayList;

import modules.DataStorage;
import modules.SharedFilesDatabase;

import types.SharedFileDescriptor;

public class ShareCommand extends Command implements TerminalIO.FSInputContainer {
    @Override
    public CmdReturn execute(String[] args) {
            // Only the add, rm and help subcommands are accepted, and a rejected argument list
            // ends the command with INVALID_SYNTAX before any handler runs.
            if(!parseArgs(args, new String[] { "add", "rm", "help" })) {
            return CmdReturn.INVALID_SYNTAX;
            }
            // The order matters: help wins over add and rm, and add wins over rm. With no
            // subcommand, any filename means add, so "share a.txt" adds the file and a bare
            // "share" lists the files.
            if(flags.contains("help")) return displayHelp();
            if(flags.contains("add")) return addFiles();
            if(flags.contains("rm")) return deleteFiles();
            if(this.args.length>0) return addFiles();
            return showFiles();

    }

    @Override
    public void help() {
        TEXT.out("    Used for shared file list management.\n");
        TEXT.out("USAGE\n"); 
        TEXT.out("    share [<subcommand>] [<options>] [<filename> [...]]\n");
        TEXT.out("SUBCOMMANDS\n");
        TEXT.out("    help     displays help for this command\n");
        TEXT.out("    add      adding files for sharing. Default if filename specified.\n");
        TEXT.out("    rm       removing files for sharing\n");
        TEXT.out("\n    Without subcommand and filename displays shared files list.\n");
        TEXT.out("OPTIONS\n");
        TEXT.out("    none\n");
        TEXT.out("FILENAMES\n");
        TEXT.out("    At least one filename must be specified.\n");
        TEXT.out("    When removing, if only filename (not entire path) is specifed, all matching files are removed.\n");
    }
    private CmdReturn addFiles() {
        if(args.length == 0)
            return CmdReturn.MISSING_ARGUMENT;
        // Each argument is handled on its own, and an unreadable path is reported and skipped
        // without stopping the loop.
        for(String arg : args) {
            File file = new File(arg);
            if(!file.canRead()) {
                TEXT.out(arg+": no such file\n");
            } else {
                SharedFilesDatabase db = DataStorage.getInstance().SharedFiles();
                TEXT.out(arg+": computing hash\n");
                // The hash covers the whole file content and is computed before the database is
                // touched, which is why progress is printed first.
                SHA1 hash = SHA1.getFileHash(file.getPath());
                // A null hash ends the loop here, so later arguments are not processed, and the
                // command still returns SUCCESS.
                if(hash == null) {
                    TEXT.out(arg+": error addinig file\n");
                    return CmdReturn.SUCCESS;
                }
                // The descriptor keeps the name, the parent directory and the hash separately. A
                // false result from add means the database refused the entry.
                if(db.add(new SharedFileDescriptor(file.getName(), file.getParent(), hash)))
                    TEXT.out(arg+": added\n");
                else
                    TEXT.out(arg+": not added (probably already in the database)\n");
            }
        }
        return CmdReturn.SUCCESS;
    }
    private CmdReturn deleteFiles() {
        if(args.length == 0)
            return CmdReturn.MISSING_ARGUMENT;
        SharedFilesDatabase db = DataStorage.getInstance().SharedFiles();
        ArrayList<SharedFileDescriptor> files = new ArrayList<SharedFileDescriptor>();
        for(String arg : args) {
            // The separator test picks the lookup: "notes.txt" matches every shared file with that
            // name in any directory, while a path containing the separator matches at most one
            // entry.
            if(!arg.contains(File.separator)) {
                SharedFileDescriptor[] found = db.filesByFilename(arg);
                for(SharedFileDescriptor file : found)
                    files.add(file);
            } else {
                SharedFileDescriptor file = db.fileByFilePath(arg);
                if(file != null) files.add(file);
            }
        }
        // Removal starts only after all lookups are done, so every lookup sees the database
        // unchanged.
        for(SharedFileDescriptor file : files)
            db.remove(file);
        TEXT.out("Removed "+files.size()+" files\n");
        
        return CmdReturn.SUCCESS;
    }
    private CmdReturn showFiles() {
        // The listing takes no filenames.
        if(args.length != 0)
            return CmdReturn.INVALID_SYNTAX;
        // This blocks until the user presses q in full-screen mode.
        this.startFullScreen(this);
        return CmdReturn.SUCCESS;
    }
    
    /* -------------------------------------------------------------------------------------------
                                FULLSCREEN DATA DISPLAY 
    ---------------------------------------------------------------------------------------------*/

    TerminalIO.FSInput[] input = null;

    @Override
    public TerminalIO.FSInput[] getData() {
        // Once built, the array is reused on every redraw, so the rows show the database as it was
        // on the first call for this object.
        if(input != null) return input;
        SharedFilesDatabase db = DataStorage.getInstance().SharedFiles();
        ArrayList<TerminalIO.FSInput> inputList = new ArrayList<TerminalIO.FSInput>();
        // The title sits on row 0, the headers on row 2, and the columns start at 0, 20 and 50.
        // File rows begin at row 3, one per file, so two files take rows 3 and 4.
        inputList.add(new TerminalIO.FSInput("Shared Files", TerminalIO.FSColor.GREEN, 0, 0));
        inputList.add(new TerminalIO.FSInput("Filename", TerminalIO.FSColor.SYSTEM, 0, 2));
        inputList.add(new TerminalIO.FSInput("File path", TerminalIO.FSColor.SYSTEM, 20, 2));
        inputList.add(new TerminalIO.FSInput("Hash", TerminalIO.FSColor.SYSTEM, 50, 2));
        int row = 3;
        for(SharedFileDescriptor file : db.getFiles()) {
            inputList.add(new TerminalIO.FSInput(file.getFilename(), TerminalIO.FSColor.TEXT, 0, row));
            inputList.add(new TerminalIO.FSInput(file.getFilepath(), TerminalIO.FSColor.TEXT, 20, row));
            inputList.add(new TerminalIO.FSInput(file.getTargetChecksum().toString(), TerminalIO.FSColor.TEXT, 50, row));
            row++;
        }
        input = new TerminalIO.FSInput[inputList.size()];
        input = inputList.toArray(input);
        return input;
    }
    
}
