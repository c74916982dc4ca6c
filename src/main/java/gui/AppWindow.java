/*
 * Builds the main client window: a search field and button, a results table, a download button and
 * a progress bar, all placed by fixed bounds on one panel. The window registers itself with the
 * shared DataStorage as receiver of search messages and progress signals; receiveSearchMessage
 * reloads the table from the storage's results sorted by time, and receiveProgressSignal moves the
 * bar. Each button handler is first stored in ActionDatabase under a name ("exit", "search",
 * "download") and then fetched by that name for its button. The field currentResults is read both
 * by the table model and by the download handler, so table rows and download rows share one index.
 */
package gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import modules.DataStorage;

import types.ProgressSignalReceiver;
import types.SearchQuery;
import types.SearchResult;
import types.SearchResultReceiver;

public class AppWindow extends JFrame implements SearchResultReceiver, ProgressSignalReceiver {

	private static final long serialVersionUID = 4245246633629876362L;
	
	/**
	 * Field initializers run inside the constructor, so this holds the thread that created the
	 * window.
	 */
	private Thread thisThread = Thread.currentThread(); 
	public Thread thisThread() {
		return thisThread;
	}
	
	private final JTable resultsTable;
    private final JProgressBar progressBar;
    private DataStorage data;
    /**
     * Starts as an empty array, so the table shows no rows until results arrive.
     */
    private SearchResult[] currentResults;
    
    private JFrame thisFrame = this;
    
    /**
     * Called once from the constructor and by DataStorage after each search message; installing a
     * new model makes the JTable rebuild its columns and rows.
     */
    public void receiveSearchMessage() {
    	
    	currentResults = data.getSearchResultsSortedByTime();
    	
        AbstractTableModel tableModel;
        tableModel = new AbstractTableModel() {
            public int getColumnCount() { return 4; }
            public String getColumnName(int c) {
            	switch (c) {
            	case 0: return "ID";
            	case 1: return "Filename";
            	case 2: return "Size";
            	case 3: return "Hash";
            	}
            	return null;
            }
            // The model reads the outer field on each call, not a stored copy of the array.
            public int getRowCount() { return currentResults.length; }
            public Object getValueAt(int row, int col) {
            	switch (col) {
                	case 0: return new Integer(currentResults[row].peer().value());
                	case 1: return currentResults[row].filename();
                	// The size goes through its decimal string into a BigInteger, e.g. 1048576
                	// becomes BigInteger 1048576.
                	case 2: return new BigInteger(Long.toString(currentResults[row].filesize()));
                	case 3: return currentResults[row].checksum().toString();
                }
            	return null;
            }
        };
        
        resultsTable.setModel(tableModel);
    }
    
    public void receiveProgressSignal(double ratio) {
    	// Scales the ratio to the bar's 0..1000 range, truncating: 0.4567 gives 456, -0.1 is
    	// clamped to 0 and 1.2 to 1000.
    	int percent = new Double(ratio * 1000).intValue();
    	if (percent < 0) percent = 0;
    	if (percent > 1000) percent = 1000;
    	progressBar.setValue(percent);
    	// The dialog opens on every signal that reaches 1000, including clamped ratios above 1.
    	if (percent == 1000)
    		JOptionPane.showMessageDialog(null, "Download completed.");
    }
    
    public AppWindow() {
    	data = DataStorage.getInstance();
        currentResults = new SearchResult[0];
        
        // Registers this window as the storage's receiver of search messages and progress signals.
        data.receiveSearchMessages(this);
        data.applyAsProgressSignalReceiver(this);
        
        setTitle("Tazup client");
        setSize(500, 330);
        setLocationRelativeTo(null);
        // Closing by the title bar ends the whole program, while the "exit" action only disposes
        // the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImage(IconDatabase.getInstance().getIcon("tazup"));
        setJMenuBar(MenuManager.getInstance().createJMenuBar());
        
        // Inside the anonymous listener, this would be the listener, so the frame is reached
        // through this alias.
        final AppWindow frame = this;
        ActionDatabase actions = ActionDatabase.getInstance();
        actions.addAction("exit", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				/* Close the application window */
				frame.dispose();
			}
		});
        
        JPanel panel = new JPanel();
        add(panel);
        
        /* Set options; this is essential for setBounds() to do something. */
        panel.setLayout(null);
        panel.setToolTipText("Tazup is the future of file sharing");
        
        /* A layout coordinate system starts from the top-left corner */
        
        JButton button = new JButton("QUIT");
        button.setBounds(390, 10, 100, 20);
        // Works because "exit" was stored just above.
        button.addActionListener(ActionDatabase.getInstance().getAction("exit"));
        button.setToolTipText("Button component");
        panel.add(button);
        
        // A range of 0..1000 gives steps of a tenth of a percent; the fixed string replaces the
        // painted percentage.
        progressBar = new JProgressBar(0, 1000);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setBounds(10, 250, 480, 20);
        progressBar.setString("Download progress");
        panel.add(progressBar);
        
        // Final so the "search" listener can read its text when clicked.
        final JTextField searchField = new JTextField();
        searchField.setBounds(140, 10, 100, 20);
        searchField.setToolTipText("Type the search keywords here.");
        panel.add(searchField);
        
        resultsTable = new JTable();
        resultsTable.setToolTipText("Search results");

        resultsTable.setPreferredScrollableViewportSize(new Dimension(480, 140));
        resultsTable.setFillsViewportHeight(true);
        resultsTable.getTableHeader().setReorderingAllowed(false);
        
        // Installs the first, empty model; resultsTable must already be assigned here.
        this.receiveSearchMessage();
        
        JScrollPane scrollPane = new JScrollPane(resultsTable);
        scrollPane.setBounds(10, 70, 480, 140);
        panel.add(scrollPane);
        
        final JLabel infoTextSearch = new JLabel("Search keyword:");
        infoTextSearch.setLabelFor(searchField);
        infoTextSearch.setBounds(10, 10, 140, 20);
        panel.add(infoTextSearch);
        
        actions.addAction("search", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Keywords are parsed from the field's text at click time; the table changes only
				// when receiveSearchMessage runs.
				SearchQuery sq = SearchQuery.parseKeywords(searchField.getText());
				data.getSearchInstance().search(sq);
			}
		});
        
        JButton buttonSearch = new JButton("Search");
        buttonSearch.setBounds(250, 10, 100, 20);
        buttonSearch.addActionListener(ActionDatabase.getInstance().getAction("search"));
        buttonSearch.setToolTipText("Search for this keyword");
        panel.add(buttonSearch);
        
        final JLabel infoTextSearchResults = new JLabel("Search results are to be listed here:");
        infoTextSearchResults.setLabelFor(resultsTable);
        infoTextSearchResults.setBounds(10, 40, 340, 20);
        panel.add(infoTextSearchResults);
        
        actions.addAction("download", new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				 // Resets the bar, then starts one download per selected row; a failed start shows
				 // its own dialog, so two failures give two dialogs.
				 progressBar.setValue(0);
				 /* check all rows, if they are to be downloaded */
				 for (int row = 0; row < currentResults.length; row++)
				 if (resultsTable.getSelectionModel().isSelectedIndex(row))
			 		if (! data.getDownloadInstance().startDownloadFile(currentResults[row])) 
						JOptionPane.showMessageDialog(null, "Unable to start the download.");
			}
		});
        
        JButton buttonDownload = new JButton("Download");
        buttonDownload.setBounds(340, 220, 150, 20);
        buttonDownload.setToolTipText("Download the selected file from the list.");
        buttonDownload.addActionListener(ActionDatabase.getInstance().getAction("download"));
        panel.add(buttonDownload);
        
        final JLabel infoTextDownload = new JLabel("Select a file from the list and click download.");
        infoTextDownload.setBounds(10, 220, 330, 20);
        infoTextDownload.setLabelFor(buttonDownload);
        panel.add(infoTextDownload);
    }
}
