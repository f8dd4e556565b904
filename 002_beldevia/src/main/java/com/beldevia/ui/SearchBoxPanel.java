/*
 * Search field that feeds both the subject and the session query models. Pressing Enter trims the
 * text, retitles tabs 0 and 1 to show progress, and then passes the term to both models, starting
 * with the one whose tab is selected. It also listens to the noShowAllDB preference and replays
 * that same action whenever the box is empty, so the lists reload. SearchPanel.notifyDone later
 * restores the plain tab titles.
 */
package com.beldevia.ui;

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

/** Panel with a search box for searching subjects and sessions.
 */
public class SearchBoxPanel extends JPanel {

	private final JTextField searchBox = new JTextField();
	
	public SearchBoxPanel(final JTabbedPane tabs, 
			final SubjectQueryModel subjectSearch,
			final SessionQueryModel sessionSearch) {
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		
		add(new JLabel("Search: "), BorderLayout.WEST);
		add(searchBox, BorderLayout.CENTER);
		// The action's ActionEvent is never read, which lets the preference listener call it with
		// null.
		searchBox.setAction(new AbstractAction(){

			public void actionPerformed(ActionEvent e) {
				String terms = searchBox.getText().trim();
				if (terms.length() > 0){
					tabs.setTitleAt(0, "Searching Subjects...");
					tabs.setTitleAt(1, "Searching Sessions...");
				} else if (!Prefs.getPrefs().getNoShowAllDB()){
					tabs.setTitleAt(0, "Loading Subjects...");
					tabs.setTitleAt(1, "Loading Sessions...");
				}
				// start the search in the currently selected tab first
				if (tabs.getSelectedIndex() == 0){
					subjectSearch.setSearchTerm(terms);
					sessionSearch.setSearchTerm(terms);
				} else {
					sessionSearch.setSearchTerm(terms);
					subjectSearch.setSearchTerm(terms);
				}
			}
			
		});
		
		// phiListener is already set here, because field initializers run before the constructor
		// body even though the field is declared below.
		Prefs.getPrefs().addPropertyChangeListener("noShowAllDB", phiListener);
	}

	private final PropertyChangeListener phiListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			String terms = searchBox.getText().trim();
			// reload the lists after the noShowAllDB preference changes if no search is active
			if (terms.length() == 0){
				// Reuses the search box action with an empty term, so the lists reload under the
				// new preference.
				searchBox.getAction().actionPerformed(null);
			}
		}
		
	};

}
