package com.beldevia.ui;

import com.beldevia.db.SessionQueryModel;
import com.beldevia.db.SubjectQueryModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Search-box action working on the query models. It shows the search in the tab titles and sets the
 * term on both models, with the selected tab's model first; index 0 is Subjects.
 */
final class SearchBoxAction extends AbstractAction {
    SearchBoxAction(SearchPanel panel, JTextField searchBox, JTabbedPane tabs, SubjectQueryModel subjectSearch,
            SessionQueryModel sessionSearch) {
        super();
        this.searchPanel = panel;
        this.searchBox = searchBox;
        this.tabs = tabs;
        this.subjectSearch = subjectSearch;
        this.sessionSearch = sessionSearch;
    }

    final SearchPanel searchPanel;

    private final JTextField searchBox;

    private final JTabbedPane tabs;

    private final SubjectQueryModel subjectSearch;

    private final SessionQueryModel sessionSearch;

    public void actionPerformed(ActionEvent evt)
    {
      // Trimmed, so input of only spaces counts as empty and shows "Loading ...".
      String terms = searchBox.getText().trim();
      if(terms.length()==0) {
        tabs.setTitleAt(0, "Loading Subjects...");
        tabs.setTitleAt(1, "Loading Sessions...");
      } else {
        tabs.setTitleAt(0, "Searching Subjects...");
        tabs.setTitleAt(1, "Searching Sessions...");
      }
      // Run the search of the selected tab first.
      if(tabs.getSelectedIndex()==0) {
        subjectSearch.setSearchTerm(terms);
        sessionSearch.setSearchTerm(terms);
      } else {
        sessionSearch.setSearchTerm(terms);
        subjectSearch.setSearchTerm(terms);
      }
    }
  }
