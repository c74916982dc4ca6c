/*
 * Shows the downloaded files as a vertical stack of rows, one label per file name, rebuilt from
 * DataStorage's downloaded-files store on every update call. getInstance creates one shared panel
 * on first call and returns it afterwards.
 */
package gui;

import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import modules.DataStorage;
import modules.DownloadedFilesDatabase;

import types.SharedFileDescriptor;

public class DownloadPanel extends JPanel {

	private static final long serialVersionUID = 2890178349343322712L;
	private static DownloadPanel _instance = null;
	private DownloadedFilesDatabase db;
	
	protected DownloadPanel() {
		// The Y axis stacks each file row below the previous one.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}
	
	/**
	 * Each call replaces the rows with one row per downloaded file.
	 */
	public void update(Graphics g) {
		
		/* add a row for each downloaded file */
		removeAll();
		for (SharedFileDescriptor file : DataStorage.getInstance().DownloadedFiles().getFiles()) {
			JPanel filePanel = new JPanel();
			filePanel.setLayout(new FlowLayout());
			filePanel.add(new JLabel(file.getFilename()));		
			add(filePanel);
		}
		
		// Paints after the rows have been rebuilt, so the stack matches the current file list.
		super.update(g);
	}
	
	public static DownloadPanel getInstance() {
		if (_instance == null)
			_instance = new DownloadPanel();
		return _instance;
	}
}
