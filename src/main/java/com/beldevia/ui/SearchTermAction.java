package com.beldevia.ui;

import com.beldevia.db.SessionQueryModel;
import com.beldevia.db.SubjectQueryModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Sets the untrimmed box text on both models and leaves the status label alone.
 */
final class SearchTermAction extends AbstractAction {
    SearchTermAction(SearchPanel panel, JTabbedPane tabs, SubjectQueryModel subjectTableModel, JTextField searchBox, SessionQueryModel sessionTableModel)
    {
	super();
        this.searchPanel = panel;
        this.tabs = tabs;
        this.subjectTableModel = subjectTableModel;
        this.searchBox = searchBox;
        this.sessionTableModel = sessionTableModel;
    }

    final SearchPanel searchPanel;

    private final JTabbedPane tabs;

    private final SubjectQueryModel subjectTableModel;

    private final JTextField searchBox;

    private final SessionQueryModel sessionTableModel;

    public void actionPerformed(ActionEvent evt)
    {
      // The subject search runs before the session search only on the first tab.
      if(tabs.getSelectedIndex()==0) {
        subjectTableModel.setSearchTerm(searchBox.getText());
      }
      sessionTableModel.setSearchTerm(searchBox.getText());
      // With an index other than 0 or 1, only the session term is set.
      if(tabs.getSelectedIndex()==1) {
        subjectTableModel.setSearchTerm(searchBox.getText());
      }
    }
  }
