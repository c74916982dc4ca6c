/*
 * Builds the application's menu bar from descriptors stored by integer id. The constructor runs
 * loadMenuDescriptors, which fills one reusable MenuItemDescriptor and stores it under each id,
 * linking children to the stored parent entry; fields not reset between ids carry over to later
 * items. createJMenuBar then turns each stored descriptor into a Swing component, building parents
 * before children, making a JMenu of any descriptor that has children and a plain or checkbox item
 * of the rest. The built component is kept in its descriptor, and a descriptor that already has
 * one is skipped.
 */
package gui;

import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/* generates JMenu */

public class MenuManager {

	/*
	 * Four kinds of items are constructed:
	 * 
	 * 1. JMenuBar, that is actually the object we need to return
	 * 2. JMenu, when an item has child items in the menu
	 * 3. JMenuItem, when an item does not have any children
	 * 4. JCheckBoxMenuItem, when we want more than just a menu item
	 */
	
	protected MenuManager() {
		loadMenuDescriptors();
	}
	
	protected static MenuManager _instance = null;
	
	/**
	 * Maps an item id to its stored descriptor; parent links point at these stored entries.
	 */
	HashMap<Integer, MenuItemDescriptor> data =
		new HashMap<Integer, MenuItemDescriptor>();
	
	protected void add(MenuItemDescriptor bd) {
		// A second descriptor with the same id replaces the first, as HashMap.put overwrites.
		data.put(bd.id, new MenuItemDescriptor(bd));
	}
	
	/* adds a copy of the descriptor under the already added item with the given id */
	protected void add(MenuItemDescriptor bd, int parent) {
		// An unknown parent id adds the item with whatever parent the descriptor already holds,
		// null giving a top-level menu.
		if (! data.containsKey(parent)) {
			add(bd);
			return;
		}
		// The stored parent is set only while add runs and then restored, so the caller's
		// descriptor keeps its old parent.
		MenuItemDescriptor tmpBD = bd.parent;
		bd.parent = data.get(parent);
		add(bd);
		bd.parent = tmpBD;
	}
	
	/**
	 * Each descriptor builds its own component once; parents built during a child's visit are
	 * skipped when the loop reaches them, and a second call finds everything built and adds
	 * nothing to the new bar.
	 */
	public JMenuBar createJMenuBar() {
		
		JMenuBar mb = new JMenuBar();
		
		/* add empty menu items */
		for (MenuItemDescriptor md : data.values())
			 createMenuComponent(mb, md);
				
		return mb;
	}
	
	/**
	 * A linear scan comparing parent references by identity, so it only works because children
	 * link to the stored parent entries.
	 */
	protected boolean hasChild(MenuItemDescriptor bd) {
		for (MenuItemDescriptor tbd : data.values())
			if (bd == tbd.parent)
				return true;
		return false;
	}
	
	protected void createMenuComponent(JMenuBar mb, MenuItemDescriptor bd) {
		
		//if has been created already, return
		if (bd.component != null)
			return;
		
		//if parent exists and not created, create parent
		if (bd.parent != null)
			if (bd.parent.component == null)
				createMenuComponent(mb, bd.parent);
		
		//create current component
		if (hasChild(bd))
			bd.component = new JMenu(bd.name_to_show);
		else {
			JMenuItem bmi;
			if (bd.is_checkbox)
				bmi = new JCheckBoxMenuItem(bd.name_to_show,
						
						new ImageIcon(IconDatabase.getInstance().getIcon(bd.icon_name))
						
						);				
			else
				bmi = new JMenuItem(bd.name_to_show,
						
						new ImageIcon(IconDatabase.getInstance().getIcon(bd.icon_name))
						
						);							
			bd.component = bmi;
		}
		
		//add current component to parent
		if (bd.parent == null)
			mb.add(bd.component);
		else {
			// A parent reached here has this child, so hasChild made it a JMenu and the separator
			// is added before the child.
			if (bd.separator_before_me && bd.parent != null)
				if (bd.parent.component instanceof JMenu)
					((JMenu)bd.parent.component).addSeparator();
			bd.parent.component.add(bd.component);
		}
		
		//other attributes
		if (bd.hotkey >= 0)
			bd.component.setMnemonic(bd.hotkey);
		if (bd.tooltip != null)
			bd.component.setToolTipText(bd.tooltip);
		// The accelerator is set only together with an action, so a shortcut alone has no effect.
		if (bd.action != null)
			bd.component.addActionListener(bd.action);
		if (bd.action != null && bd.shortcut != null)
			bd.component.setAccelerator(bd.shortcut);
	}
	
	protected void loadMenuDescriptors() {
		
		//initialize constructor values
		MenuItemDescriptor bd = new MenuItemDescriptor();
				
		{
			// Ids 0 to 3 have no parent and become the top-level menus, each a JMenu once a child
			// is added under it.
			bd.id = 0;
			bd.parent = null;
			bd.action = null;
			bd.icon_name = null;
			bd.name_to_show = "File";
			bd.hotkey = KeyEvent.VK_F;
			bd.tooltip = "File options";
			add(bd);
			
			bd.id = 1;
			bd.name_to_show = "View";
			bd.hotkey = KeyEvent.VK_V;
			bd.tooltip = "View options";
			add(bd);
			
			bd.id = 2;
			bd.name_to_show = "Search";
			bd.hotkey = KeyEvent.VK_S;
			bd.tooltip = "Search options";
			add(bd);
			
			bd.id = 3;
			bd.name_to_show = "Help";
			bd.hotkey = KeyEvent.VK_H;
			bd.tooltip = "Find some external help";
			add(bd);
		}
		
		{
			// Tooltip is cleared here, so ids 5 to 9 show none; id 5 sets no hotkey and keeps VK_H
			// from "Help".
			bd.id = 5;
			bd.name_to_show = "SearchBar";
			bd.icon_name = "a";
			bd.tooltip = null;
			// The checkbox flag is raised only around each add and then lowered, so later items
			// are plain.
			bd.is_checkbox = true;
			add(bd, 1);
			bd.is_checkbox = false;
			
			bd.id = 6;
			bd.name_to_show = "PeerList";
			bd.icon_name = "b";
			bd.hotkey = KeyEvent.VK_P;
			bd.is_checkbox = true;
			add(bd, 1);
			bd.is_checkbox = false;
			
			bd.id = 7;
			bd.name_to_show = "Statistics Center";
			bd.icon_name = "c";
			bd.hotkey = KeyEvent.VK_T;
			bd.is_checkbox = true;
			add(bd, 1);
			bd.is_checkbox = false;
			
			bd.id = 8;
			bd.name_to_show = "Online help";
			bd.icon_name = "d";
			bd.hotkey = KeyEvent.VK_O;
			// Id 8 under "Help" (3) and id 9 under "Search" (2) are leaves, built as plain menu
			// items.
			add(bd, 3);
			
			bd.id = 9;
			bd.name_to_show = "Search for peers";
			bd.icon_name = "e";
			bd.hotkey = KeyEvent.VK_P;
			add(bd, 2);
		}
		
		{
			bd.id = 10;
			bd.name_to_show = "Share";
			bd.icon_name = "aa";
			bd.tooltip = "Share some resource";
			bd.hotkey = KeyEvent.VK_S;
			// Id 10 goes under "File" and, having ids 11 to 14 below it, becomes a submenu.
			add(bd, 0);
			
			bd.id = 11;
			bd.name_to_show = "File";
			bd.icon_name = "ab";
			bd.tooltip = "Share one file";
			bd.hotkey = KeyEvent.VK_F;
			add(bd, 10);
			
			bd.id = 12;
			bd.name_to_show = "Files";
			bd.icon_name = "ac";
			bd.tooltip = "Share multiple files";
			bd.hotkey = KeyEvent.VK_G;
			add(bd, 10);
			
			bd.id = 13;
			bd.name_to_show = "Directory";
			bd.icon_name = "ad";
			bd.tooltip = "Share one directory";
			bd.hotkey = KeyEvent.VK_D;
			// The separator flag is lowered after the add, so only "Directory" gets a separator
			// before it.
			bd.separator_before_me = true;
			add(bd, 10);
			bd.separator_before_me = false;
			
			bd.id = 14;
			bd.name_to_show = "Directories";
			bd.icon_name = "ae";
			bd.tooltip = "Share multiple directories";
			bd.hotkey = KeyEvent.VK_S;
			add(bd, 10);
			
			bd.id = 15;
			bd.name_to_show = "Exit";
			bd.icon_name = "exit";
			bd.tooltip = "Exit application";
			bd.hotkey = KeyEvent.VK_W;
			// Ctrl+W, built from the hotkey just set; it takes effect because an action is also
			// set.
			bd.shortcut = KeyStroke.getKeyStroke(bd.hotkey, KeyEvent.CTRL_MASK);
			bd.action = ActionDatabase.getInstance().getAction("exit");
			bd.separator_before_me = true;
			add(bd, 0);
			bd.separator_before_me = false;
			// Clearing the action keeps later descriptors from reusing the exit handler.
			bd.action = null;
		}
	}
	
	public static MenuManager getInstance() {
		if (_instance == null)
			_instance = new MenuManager();
		return _instance;
	}
}
