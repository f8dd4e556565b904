/*
 * Swing action that copies the search box text into both query models. Unlike SearchBoxAction, it
 * does not trim the text and does not change the tab titles. It orders the two calls by the
 * selected tab, so the visible tab's model gets its term first.
 */
package com.beldevia.ui;

import com.beldevia.db.SessionQueryModel;
import com.beldevia.db.SubjectQueryModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

final class SearchTermAction extends AbstractAction {
    SearchTermAction(SearchPanel panel, JTabbedPane tabs, SubjectQueryModel subjectSearch, JTextField searchBox, SessionQueryModel sessionSearch)
    {
	super();
        this.searchPanel = panel;
        this.tabs = tabs;
        this.subjectSearch = subjectSearch;
        this.searchBox = searchBox;
        this.sessionSearch = sessionSearch;
    }

    final SearchPanel searchPanel;

    private final JTabbedPane tabs;

    private final SubjectQueryModel subjectSearch;

    private final JTextField searchBox;

    private final SessionQueryModel sessionSearch;

    public void actionPerformed(ActionEvent evt)
    {
      // The subject search runs before the session search only on the first tab.
      if(tabs.getSelectedIndex()==0) {
        subjectSearch.setSearchTerm(searchBox.getText());
      }
      sessionSearch.setSearchTerm(searchBox.getText());
      // With index 1 selected, the subject term is set last. Any other index, such as -1 when no
      // tab is selected, leaves the subject term unchanged.
      if(tabs.getSelectedIndex()==1) {
        subjectSearch.setSearchTerm(searchBox.getText());
      }
    }
  }
