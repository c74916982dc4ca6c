/*
 * Stand-in for the JCurses library's jcurses.system.InputChar (no registry serves JCurses): one
 * key read by Toolkit.readCharacter. Special keys carry curses key codes (258 arrow down, 259 arrow
 * up), other keys their character.
 */
package jcurses.system;

public class InputChar {
	private int code;
	private boolean special;

	InputChar(int code, boolean special) {
		this.code = code;
		this.special = special;
	}

	public boolean isSpecialCode() {
		return special;
	}

	public char getCharacter() {
		return (char) code;
	}

	public int getCode() {
		return code;
	}
}
