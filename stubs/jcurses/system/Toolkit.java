/*
 * Stand-in for the JCurses library's jcurses.system.Toolkit (no registry serves JCurses): only the
 * members the client calls, handing the terminal work on to lanterna's Screen. The redraw loop and
 * the key thread use it at once, so drawing is synchronized and reading keys is not.
 */
package jcurses.system;

import java.io.IOException;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.graphics.TextGraphics;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.ansi.UnixTerminal;

public class Toolkit {
	private static final TextColor[] COLORS = { TextColor.ANSI.BLACK, TextColor.ANSI.RED, TextColor.ANSI.GREEN,
			TextColor.ANSI.YELLOW, TextColor.ANSI.BLUE, TextColor.ANSI.MAGENTA, TextColor.ANSI.CYAN,
			TextColor.ANSI.WHITE };

	private static volatile TerminalScreen screen = null;

	/** takes over the terminal: full screen, keys unbuffered */
	public static synchronized void init() {
		if (screen != null)
			return;
		try {
			screen = new TerminalScreen(new UnixTerminal() {
				// a resize at the prompt must not make lanterna query the terminal: each full
				// screen takes the size anew
				@Override
				protected void registerTerminalResizeListener(Runnable onResize) {
				}
			});
			screen.startScreen();
			screen.setCursorPosition(null);
		} catch (IOException e) {
			throw new RuntimeException("Terminal cannot be initialized", e);
		}
	}

	/** gives the terminal back as it was; does nothing when init was not called */
	public static synchronized void shutdown() {
		if (screen == null)
			return;
		try {
			screen.stopScreen();
			screen.getTerminal().close();
		} catch (IOException e) {
		}
		screen = null;
	}

	public static synchronized void clearScreen(CharColor color) {
		if (screen != null)
			screen.clear();
	}

	public static synchronized int getScreenWidth() {
		return screen == null ? 80 : screen.getTerminalSize().getColumns();
	}

	public static synchronized int getScreenHeight() {
		return screen == null ? 24 : screen.getTerminalSize().getRows();
	}

	/** prints the text wrapped into the box of width x height at column x, row y */
	public static synchronized void printString(String text, int x, int y, int width, int height, CharColor color) {
		if (screen == null || width <= 0)
			return;
		TextGraphics g = screen.newTextGraphics();
		g.setBackgroundColor(COLORS[color.background]);
		g.setForegroundColor(COLORS[color.foreground]);
		TerminalSize size = screen.getTerminalSize();
		for (int line = 0; line < height && line * width < text.length() && y + line < size.getRows(); line++)
			g.putString(x, y + line, text.substring(line * width, Math.min(text.length(), (line + 1) * width)));
		try {
			screen.refresh();
		} catch (IOException e) {
		}
	}

	/** blocks until a key is pressed */
	public static InputChar readCharacter() {
		TerminalScreen s = screen;
		KeyStroke key = null;
		try {
			if (s != null)
				key = s.readInput();
		} catch (IOException e) {
		}
		if (key == null || key.getKeyType() == KeyType.EOF)
			return new InputChar('q', false);
		if (key.getKeyType() == KeyType.Character)
			return new InputChar(key.getCharacter(), false);
		if (key.getKeyType() == KeyType.ArrowUp)
			return new InputChar(259, true);
		if (key.getKeyType() == KeyType.ArrowDown)
			return new InputChar(258, true);
		return new InputChar(-1, true);
	}
}
