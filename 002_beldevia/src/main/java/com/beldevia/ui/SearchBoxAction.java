package com.beldevia.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Search-box action working on the table models. It shows the panel's status label and sets the
 * term on both models, with the selected tab's model first; index 0 is Subjects.
 */
final class SearchBoxAction extends AbstractAction {
    SearchBoxAction(SearchPanel panel, JTextField searchBox, JTabbedPane tabs, SubjectTableModel subjectTableModel,
            SessionTableModel sessionTableModel) {
        super();
        this.searchPanel = panel;
        this.searchBox = searchBox;
        this.tabs = tabs;
        this.subjectTableModel = subjectTableModel;
        this.sessionTableModel = sessionTableModel;
    }

    final SearchPanel searchPanel;

    private final JTextField searchBox;

    private final JTabbedPane tabs;

    private final SubjectTableModel subjectTableModel;

    private final SessionTableModel sessionTableModel;

    public void actionPerformed(ActionEvent evt)
    {
      // Trimmed, so input of only spaces counts as empty and shows "Loading...".
      String terms = searchBox.getText().trim();
      if(terms.length()==0) {
        searchPanel.getSearchStatus().setText("Loading...");
      } else {
        searchPanel.getSearchStatus().setText("Searching...");
      }
      searchPanel.getSearchStatus().setVisible(true);
      // Run the search of the selected tab first.
      if(tabs.getSelectedIndex()==0) {
        subjectTableModel.setSearchTerm(terms);
        sessionTableModel.setSearchTerm(terms);
        sessionTableModel.notifyDone(searchPanel);
      } else {
        sessionTableModel.setSearchTerm(terms);
        subjectTableModel.setSearchTerm(terms);
        subjectTableModel.notifyDone(searchPanel);
      }
    }
  }
