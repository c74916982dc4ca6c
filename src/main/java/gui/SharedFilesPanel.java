/*
 * An empty panel kept as one shared instance; getInstance creates it on its first call and returns
 * that same panel afterwards.
 */
package gui;

import javax.swing.JPanel;

public class SharedFilesPanel extends JPanel {

	private static final long serialVersionUID = -2254421042457265104L;
	private static SharedFilesPanel _instance = null;
	
	protected SharedFilesPanel() {
		;
	}
	
	public static SharedFilesPanel getInstance() {
		if (_instance == null)
			_instance = new SharedFilesPanel();
		return _instance;
	}
}
