package tests;

import gui.ActionDatabase;
import gui.MenuManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import junit.framework.TestCase;

/**
 * The window's menu bar as AppWindow builds it: the exit action is registered after the menu bar
 * is built, and File > Exit must still reach it.
 */
public class WindowTest extends TestCase {

	public void testMenuBarAndExitAction() {
		JMenuBar bar = MenuManager.getInstance().createJMenuBar();
		assertEquals(4, bar.getMenuCount());
		JMenu file = null;
		for (int i = 0; i < bar.getMenuCount(); i++)
			if ("File".equals(bar.getMenu(i).getText()))
				file = bar.getMenu(i);

		JMenu share = null;
		JMenuItem exit = null;
		for (Component c : file.getMenuComponents())
			if (c instanceof JMenu)
				share = (JMenu) c;
			else if (c instanceof JMenuItem)
				exit = (JMenuItem) c;
		assertEquals("Share", share.getText());
		// File, Files, the separator, Directory, Directories
		assertEquals(5, share.getItemCount());
		assertEquals("Directory", share.getItem(3).getText());
		assertNotNull(share.getItem(0).getIcon());
		assertEquals("Exit", exit.getText());
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK), exit.getAccelerator());

		final boolean[] exited = { false };
		ActionDatabase.getInstance().addAction("exit", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				exited[0] = true;
			}
		});
		exit.doClick();
		assertTrue(exited[0]);
	}
}
