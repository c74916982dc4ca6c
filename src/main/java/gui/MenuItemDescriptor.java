package gui;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Describes one item of the menu bar for MenuManager; component is the item once it is built.
 */
public class MenuItemDescriptor {
	public int id;
	public MenuItemDescriptor parent = null;
	public ActionListener action = null;
	public String icon_name = null;
	public String name_to_show = null;
	public int hotkey = -1; /* negative: no mnemonic */
	public String tooltip = null;
	public boolean is_checkbox = false;
	public boolean separator_before_me = false;
	public KeyStroke shortcut = null;
	public JMenuItem component = null;

	public MenuItemDescriptor() {
	}

	public MenuItemDescriptor(MenuItemDescriptor other) {
		id = other.id;
		parent = other.parent;
		action = other.action;
		icon_name = other.icon_name;
		name_to_show = other.name_to_show;
		hotkey = other.hotkey;
		tooltip = other.tooltip;
		is_checkbox = other.is_checkbox;
		separator_before_me = other.separator_before_me;
		shortcut = other.shortcut;
		component = other.component;
	}
}
