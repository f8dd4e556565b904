package com.beldevia.ui;

import com.beldevia.data.AdminPrefs;
import com.beldevia.data.Prefs;
import com.beldevia.db.SessionQueryModel;
import com.beldevia.db.SubjectQueryModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Keeps the tab titles and both query models in step with the search text and the database
 * preferences.
 */
@SuppressWarnings("serial")
public class SearchBoxPanel extends JPanel {
	private final JTextField searchBox = new JTextField();
	private JTabbedPane tabs;
	private SubjectQueryModel subjectSearch;
	private SessionQueryModel sessionSearch;
	
	public void refresh() {
		String terms = searchBox.getText().trim();
		
		// only change the tab names if we have search terms
		// or if we are not explicitly wiping out the std loading messages for PHI-free
		if (terms.length() > 0) {
			// Tab 0 is subjects and tab 1 is sessions; the pane needs at least two tabs.
			tabs.setTitleAt(0, "Searching Subjects...");
			tabs.setTitleAt(1, "Searching Sessions...");
		} else if (!Prefs.getPrefs().getNoShowAllDB()) {
			tabs.setTitleAt(0, "Loading Subjects...");
			tabs.setTitleAt(1, "Loading Sessions...");
		}
		
		// The model of the selected tab gets the new term first, then the other one.
		if (tabs.getSelectedIndex() == 0) {
			subjectSearch.setSearchTerm(terms);
			sessionSearch.setSearchTerm(terms);
		} else {
			sessionSearch.setSearchTerm(terms);
			subjectSearch.setSearchTerm(terms);
		}
	}
	
	private final PropertyChangeListener refreshListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			refresh();
		}
	};
	
	private final PropertyChangeListener phiListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// no search terms + a change of the PHI-free setting forces refresh
			String terms = searchBox.getText().trim();
			// With search terms present, a change of the PHI-free setting is ignored.
			if (terms.length() == 0)
				refresh();
		}
	};
	
	/**
	 * Make a new search box to control the subject and session query models.
	 * This listens to the DB path, database type and PHI-free preferences, so there is no need
	 * to have an additional refresh listener in your code. If one of them changes,
	 * the search box will automatically refresh the models.
	 * @param tabs the tabbed pane managed by the search box
	 * @param subjectSearch the subject query model controlled by the search box
	 * @param sessionSearch the session query model controlled by the search box
	 */
	public SearchBoxPanel(JTabbedPane tabs, SubjectQueryModel subjectSearch, SessionQueryModel sessionSearch) {
		this.tabs = tabs;
		this.subjectSearch = subjectSearch;
		this.sessionSearch = sessionSearch;		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		add(new JLabel("Search: "), BorderLayout.WEST);
		add(searchBox, BorderLayout.CENTER);
		
		// hitting return will automatically refresh the list
		searchBox.setAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});

		// These listeners are registered on shared preference objects and are not removed here.
		Prefs prefs = Prefs.getPrefs();
		prefs.addPropertyChangeListener("noShowAllDB", phiListener);
		prefs.addPropertyChangeListener("separateDBPath", refreshListener);
		
		AdminPrefs adminPrefs = AdminPrefs.getPrefs();
		adminPrefs.addPropertyChangeListener("sharedDBPath", refreshListener);
		adminPrefs.addPropertyChangeListener("databaseType", refreshListener);
	}
}
