/*
 * Builds the child component for each subject row of a hierarchical view. Each child is a
 * SubjectBox over that row's subject, whose table gets delete and double-click handlers wired to
 * the shared actions. Hiding a child clears its table's selection.
 */
package com.beldevia.ui;

import com.beldevia.data.SubjectInfo;
import com.beldevia.db.SubjectQueryModel;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.JTable;

final class SubjectBoxChildModel implements HierarchicalChildModel {
    SubjectBoxChildModel(SearchPanel panel, SubjectQueryModel subjectSearch, CompositeSelection hSessionsSelection, AbstractAction deleteHSessionsAction,
            CompositeAction compositeViewAction) {
        super();
        this.searchPanel = panel;
        this.subjectSearch = subjectSearch;
        this.hSessionsSelection = hSessionsSelection;
        this.deleteHSessionsAction = deleteHSessionsAction;
        this.compositeViewAction = compositeViewAction;
    }

    final SearchPanel searchPanel;

    private final SubjectQueryModel subjectSearch;

    /**
     * The same instance is handed to every box built here, so all boxes share one selection.
     */
    private final CompositeSelection hSessionsSelection;

    private final AbstractAction deleteHSessionsAction;

    private final CompositeAction compositeViewAction;

    /**
     * Each call creates a new box and new listeners, and nothing is cached.
     */
    public Component getChild(int row) {
      SubjectBox box = new SubjectBox(subjectSearch.getElementAt(row),
          hSessionsSelection);
      JTable tests = box.getTable();
      SearchPanel.addDeleteHandler(tests, deleteHSessionsAction);
      tests.addMouseListener(new DoubleClickAdapter(compositeViewAction));
      return box;
    }

    /**
     * The child must be one returned by getChild; any other Component type throws
     * ClassCastException.
     */
    public void hideChild(Component child) {
      ((SubjectBox) child).getTable().clearSelection();
    }
  }
