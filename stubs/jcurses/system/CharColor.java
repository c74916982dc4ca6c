/*
 * Stand-in for the JCurses library's jcurses.system.CharColor (no registry serves JCurses): only
 * the members the client calls. Toolkit maps the colours onto lanterna's.
 */
package jcurses.system;

public class CharColor {
	public static final short BLACK = 0;
	public static final short RED = 1;
	public static final short GREEN = 2;
	public static final short YELLOW = 3;
	public static final short WHITE = 7;

	short background;
	short foreground;

	public CharColor(short background, short foreground) {
		this.background = background;
		this.foreground = foreground;
	}
}
