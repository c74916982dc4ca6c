/*
 * An empty panel with one shared instance, which getInstance creates on its first call and returns
 * afterwards.
 */
package gui;

import javax.swing.JPanel;

public class PeerListPanel extends JPanel {

	private static final long serialVersionUID = 4750475693000582820L;
	private static PeerListPanel _instance = null;
	
	protected PeerListPanel() {
	}
	
	public static PeerListPanel getInstance() {
		if (_instance == null)
			_instance = new PeerListPanel();
		return _instance;
	}
}
