package tests;

import auxiliary.SHA1;

import gui.ActionDatabase;
import gui.DownloadPanel;
import gui.IconDatabase;
import gui.MenuManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import junit.framework.TestCase;

import modules.DataStorage;

import types.DownloadedFileDescriptor;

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

	/**
	 * Where the icon palette can't be read (the window started from another folder), the icons
	 * are blank.
	 */
	public void testIconsWithoutPalette() {
		IconDatabase icons = new IconDatabase() {
			{
				palette = null;
			}
		};
		assertNotNull(icons.getIcon("exit"));
	}

	/**
	 * The download panel shows one row per downloaded file however often it is updated.
	 */
	public void testDownloadPanelRows() {
		DataStorage.getInstance().DownloadedFiles().add(new DownloadedFileDescriptor("f.bin", "", SHA1.getHashOfString("f")));
		Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		DownloadPanel.getInstance().update(g);
		DownloadPanel.getInstance().update(g);
		assertEquals(1, DownloadPanel.getInstance().getComponentCount());
	}
}
