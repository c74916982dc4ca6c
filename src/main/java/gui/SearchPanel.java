/*
 * An empty panel with one shared instance, created by getInstance on first call and reused
 * afterwards.
 */
package gui;

import javax.swing.JPanel;

public class SearchPanel extends JPanel {

	private static final long serialVersionUID = 8616419179529913184L;
	private static SearchPanel _instance = null;
	
	protected SearchPanel() {
		;
	}
	
	public static SearchPanel getInstance() {
		if (_instance == null)
			_instance = new SearchPanel();
		return _instance;
	}
}
