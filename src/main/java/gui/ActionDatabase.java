package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

/**
 * Actions of the window by name. The listener getAction hands out looks its action up when the
 * event fires, so a menu can ask for an action before the window registers it.
 */
public class ActionDatabase {

	protected static ActionDatabase _instance = null;

	protected HashMap<String, ActionListener> actions = new HashMap<String, ActionListener>();

	public void addAction(String name, ActionListener action) {
		actions.put(name, action);
	}

	public ActionListener getAction(final String name) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ActionListener action = actions.get(name);
				if (action != null)
					action.actionPerformed(ae);
			}
		};
	}

	public static ActionDatabase getInstance() {
		if (_instance == null)
			_instance = new ActionDatabase();
		return _instance;
	}
}
