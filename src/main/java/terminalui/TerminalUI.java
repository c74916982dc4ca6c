package terminalui;

import java.util.ArrayList;
import java.util.Scanner;

import jcurses.system.Toolkit;

import modules.DataStorage;
import modules.DebugCollector;
import modules.ErrorCollector;

/**
 * Main interactive loop. It is also the observer that prints internal errors and debug messages
 * when not in fullscreen.
 */
public class TerminalUI extends TerminalIO implements Runnable, ErrorCollector.ErrorCollectorObserver, DebugCollector.DebugCollectorObserver {

    private boolean exit = false;
    private Scanner input = new Scanner(System.in); // one for all commands: it keeps lines read ahead
    protected static boolean fullscreenMode = false; // used for full screen events, error and debug messages
    public TerminalUI() {
        DataStorage.getInstance().addErrorCollectorObserver(this);
        DataStorage.getInstance().addDebugMessagesObserver(this);
    }
    
    @Override
    public void run() {
        if(!compatibilityCheck())
            ERROR.out("Warning: UI may not be displayed corectly");
        startupInfo();
        commandLoop();
    }

    /* ----------------------------
        STARTUP INFO ITSELF
    */
    
    private void startupInfo() {
        GREEN.outln("Starting TazUP client, version 0.5");
    }
    
    /*----------------------------
    COMMAND LOOP FOR USER INITERACTION
    */
    
    private void commandLoop() {
        while(!exit) {
            // Runs until a command returns EXIT.
            proccessCommand(parseCommand(getCommand()));
        }
    }
    private String getCommand() {
        SYSTEM.out("TazUP > ");
        // the end of the input ends the client as exit does
        return input.hasNextLine() ? input.nextLine() : "exit";
    }
    /**
     * Splits on whitespace; a blank line gives an empty array, which proccessCommand ignores.
     */
    private String[] parseCommand(String command) {
        Scanner sc = new Scanner(command);
        ArrayList<String> params = new ArrayList<String>();
        while(sc.hasNext()) {
            params.add(sc.next());
        }
        String[] ret = new String[params.size()];
        params.toArray(ret);
        return ret;
    }
    private void proccessCommand(String[] arg) {
        if(arg.length == 0) return;
        Command cmd = Command.commandFromString(arg[0]);
        // Commands receive the whole array, with their own name still at index 0.
        CmdReturn ret = cmd.execute(arg);
        // SUCCESS and any result not listed print nothing.
        switch(ret) {
            case MISSING_ARGUMENT:
                TEXT.outln("Missing argument for command \""+arg[0]+"\"");
                break;
            case EXIT:
                exit = true;
                break;
            case INVALID:
                TEXT.outln("Command \""+arg[0]+"\" not recognized");
                break;
            case INVALID_SYNTAX:
                TEXT.outln("Invalid syntax");
                break;
        }

    }



    /*
        Part which provides communication with fullscreen mode comes here
    
    */
    @Override
    public void errorRaised(String errorName) {
        // Kept quiet in fullscreen so that output does not land inside the jcurses screen.
        if(!fullscreenMode)
        ERROR.out("Internal error: "+errorName+"\n");
    }

    @Override
    public void messageThrown(String message) {
        // Printed only when debug is on and the screen is not fullscreen.
        if(!fullscreenMode && DataStorage.getInstance().isDebugActive())
        TEXT.out("Debug message: "+message+"\n");
    }
    
    /** makes sure that jcurses resets the terminal to its previous state */
    @Override
    protected void finalize() {
        Toolkit.shutdown();
    }
}
