package terminalui;

import jcurses.system.CharColor;
import jcurses.system.InputChar;
import jcurses.system.Toolkit;

import jlibs.core.lang.Ansi;

/**
 * 
 * Terminal input/output tools<br />
 *
 */
public class TerminalIO {
    protected static Ansi TEXT = new Ansi(null, null, null); //standard color
    protected static Ansi GREEN = new Ansi(null, Ansi.Color.GREEN, null); //command echo
    protected static Ansi SYSTEM = new Ansi(null, Ansi.Color.YELLOW, null); //system messages
    protected static Ansi ERROR = new Ansi(null, Ansi.Color.RED, null); //error messages
    
    /**
     * Whether jlibs reports ANSI colour support on this terminal.
     */
    protected static boolean compatibilityCheck() {
        if(!Ansi.SUPPORTED) return false;
        return true;
    }

    private FSInputContainer container = null;
    private volatile boolean ended; // has fullscreen ended?
    private volatile int offY; // Y axis offset - kept <= 0 while scrolling
    private volatile int minOffY; // lowest offset that scrolling may reach
    private Thread thread;
    
    /**
     * Blocks the calling thread and redraws every 500 ms until the key thread ends fullscreen.
     */
    protected void startFullScreen(FSInputContainer c) {
        container = c;
        thread = Thread.currentThread();
        offY = 0;
        minOffY = 0;
        TerminalUI.fullscreenMode = true;
        Toolkit.init();
        ended = false;
        new Thread(new EventDispatch()).start();
        while(!ended) {
            diplayData();
            try {
            Thread.sleep(500);
            } catch (InterruptedException e) {}
        }
    }
    protected void endFullScreen() {
        Toolkit.shutdown();
        TerminalUI.fullscreenMode = false;
        ended = true;
        if(thread != null)
            thread.interrupt();
    }
    
    private void diplayData() {
        FSInput[] data = container.getData();
        Toolkit.clearScreen(new CharColor(CharColor.BLACK, CharColor.WHITE));
        for(int i = 0; i < data.length; i++) {
            CharColor color = new CharColor(CharColor.BLACK, CharColor.WHITE);
            switch(data[i].color) {
                case GREEN:
                    color = new CharColor(CharColor.BLACK, CharColor.GREEN);
                    break;
                case SYSTEM:
                    color = new CharColor(CharColor.BLACK, CharColor.YELLOW);
                    break;
                case ERROR:
                    color = new CharColor(CharColor.BLACK, CharColor.RED);
                    break;
                case TEXT:
                    color = new CharColor(CharColor.BLACK, CharColor.WHITE);
                    break;
            }
            // Width is the number of columns from the item to the right edge. Height counts
            // wrapped lines: 45 characters at column 50 on an 80-wide screen gives width 30 and
            // height 2. An item at or past the right edge has no width and takes one line.
            int width = Toolkit.getScreenWidth() - data[i].col;
            int height = width > 0 ? data[i].text.length()/width + 1 : 1;
            // Items outside the visible area are not printed, but they still count toward minOffY
            // below.
            if(data[i].row + offY < Toolkit.getScreenHeight() && data[i].row+offY >= 0 && data[i].col < Toolkit.getScreenWidth() && data[i].col >= 0 )             
                Toolkit.printString(data[i].text, data[i].col, data[i].row + offY, width, height, color);
            //for offY purpose
            if( Toolkit.getScreenHeight() - height - data[i].row < minOffY) minOffY =  Toolkit.getScreenHeight() - height - data[i].row;
        }
    }
    
    protected class FSInput {
        public String text;
        public FSColor color;
        public int col, row;
        
        /**
         * FullScreenInput constructor<br />
         * rows: I >= 0<br />
         */
        public FSInput(String text, FSColor color, int col, int row) {
            this.text = text;
            this.color = color;
            this.col = col;
            this.row = row;
        }
    }

    protected static enum FSColor {GREEN, SYSTEM, ERROR, TEXT};
    protected static interface FSInputContainer {
        /**
         * @return data for clients's implementation
         */
        public TerminalIO.FSInput[] getData();
    }
    
    /**
     * Reads keys on its own thread while startFullScreen redraws: 'q' ends fullscreen and the
     * arrow keys move offY.
     */
    private class EventDispatch implements Runnable {
        @Override
        public void run() {
            while(true) {
                InputChar ic = Toolkit.readCharacter();
                if (!ic.isSpecialCode() && (ic.getCharacter() == 'q')) {
                    endFullScreen();
                    break;
                }
                // arrow key codes: 259 scrolls up, 258 scrolls down
                if(ic.getCode() == 259) {
                    offY++;
                } else if(ic.getCode() == 258) {
                    offY--;
                }
                // Keeps offY between minOffY and 0, so the view cannot scroll above row 0 or past
                // the last item.
                if(offY>0) offY = 0;
                if(offY < minOffY) offY = minOffY;
            }
        }
    }
}
