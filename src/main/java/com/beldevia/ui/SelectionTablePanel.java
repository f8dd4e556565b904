/*
 * Builds two tabs over database query models: a subject table whose rows expand into per-subject
 * session boxes, and a flat, sortable session table. Selections from the subject table, from the
 * boxes (collected in one CompositeSelection) and from the session table are each wrapped as a
 * Selection. The active tab decides which of them answer the session queries. On the first tab,
 * selected sessions are the boxes' picks plus every test of each selected subject, fetched through
 * DB.query. On any other tab only the flat table's selection counts. Tab titles read "Loading..."
 * until the matching query model calls notifyDone.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DB;
import com.beldevia.db.DoneListener;
import com.beldevia.db.SessionQueryModel;
import com.beldevia.db.SubjectQueryModel;
import com.beldevia.db.Transactional;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/** two tabbed tables providing subject/test selection */
public class SelectionTablePanel extends TablePanel implements DoneListener {
	
	private final Selection<SubjectInfo> subjectSelection;
	private final CompositeSelection<TestInfo> nestedSessionSelection;
	/** test selection if the flattened view tab is active */
	private final Selection<TestInfo> sessionSelection;

	/** holds tabs, activates the flattened view when the second is selected */
	private final JTabbedPane tabs = new JTabbedPane();

	/** down-casting field for accessing subclass-specific features */
	private SubjectQueryModel subjectSearch;
	/** down-casting field for accessing subclass-specific features */
	private SessionQueryModel sessionSearch;

	public SelectionTablePanel() {
		super(new BorderLayout());
		
		Prefs prefs = Prefs.getPrefs();
		PresentationModel prefsModel = new PresentationModel(prefs);

		// Search for subjects
		subjectSearch = new SubjectQueryModel(this);

		nestedSessionSelection = new CompositeSelection<TestInfo>();

		HierarchicalChildModel<SubjectBox> children = new HierarchicalChildModel<SubjectBox>() {
			public SubjectBox getChild(int row) {
				return new SubjectBox(subjectSearch.getElementAt(row), nestedSessionSelection);
			}
			public void hideChild(SubjectBox child) {
				// clear selection to prevent hidden children being selected
				child.getTable().clearSelection();
			}
		};
		CustomTableModel<SubjectInfo> subjectTableModel = new CustomTableModel<SubjectInfo>(subjectSearch,
				prefsModel.getModel("subjectColumns"),
				prefs.getSubjectColumnWidths());
		SubjectsTable subjects = new SubjectsTable(children, subjectTableModel, subjectTableModel.getColumnModel());
		TableRowSorter subjectsRowSorter = (TableRowSorter)subjects.getRowSorter();
		
		// Makes the sorter re-sort when rows are updated, not only when rows are inserted or
		// deleted.
		subjectsRowSorter.setSortsOnUpdates(true);
		
		try {
			// setSortKeys throws IllegalArgumentException when column 0 does not exist, as when
			// the preferences list no columns. The panel is still built, just unsorted.
			subjectsRowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
		} catch (IllegalArgumentException iae) {
			new ErrorDialog(iae, "No subject columns are selected.", true);
		}
		
		// The sorter lets selected view rows be converted to subjectSearch indexes.
		subjectSelection = new SelectionHolder<SubjectInfo>(subjects.getSelectionModel(), subjectsRowSorter, subjectSearch);
		
		// Search for sessions
		sessionSearch = new SessionQueryModel(this);
		TableModel sessionTableModel = 
			new CustomTableModel<TestInfo>(sessionSearch, prefsModel.getModel("sessionColumns"), prefs.getSessionColumnWidths());
		JTable sessions = new JTable(sessionTableModel, ((CustomTableModel)sessionTableModel).getColumnModel()); 
		sessions.setAutoCreateRowSorter(true);
		TableRowSorter sessionsRowSorter = (TableRowSorter)sessions.getRowSorter();

		sessionsRowSorter.setSortsOnUpdates(true);
		
		try {
			// Sessions start sorted by their first column descending, subjects ascending.
			sessionsRowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
		} catch (IllegalArgumentException iae) {
			new ErrorDialog(iae, "No subject columns are selected.", true);
		}

		sessionSelection = new SelectionHolder<TestInfo>(sessions.getSelectionModel(), sessionsRowSorter, sessionSearch);

		tabs.add("Loading Subjects...", makeTablePanel("Subjects", new JPanel(), subjects));

		tabs.add("Loading Sessions...", makeTablePanel("Sessions", new JPanel(), sessions));

		add(new SearchBoxPanel(tabs, subjectSearch, sessionSearch), BorderLayout.NORTH);
		add(tabs);
	}
	
	public void notifyDone(Object source) {
		// Titles change only when the source is one of the two query models; any other source is
		// ignored.
		if (source == subjectSearch) { tabs.setTitleAt(0, "Subjects"); }
		if (source == sessionSearch) { tabs.setTitleAt(1, "Sessions"); }
	}

	public boolean areAnySessionsSelected() {
		// Index 0 is the subjects tab; any other index means the flat sessions tab is active.
		if (tabs.getSelectedIndex() != 0) { return !sessionSelection.getSelection().isEmpty(); }
		if (!nestedSessionSelection.getSelection().isEmpty()) { return true; }
		// Matches getSelectedSessions, which adds all tests of each selected subject. No query
		// runs here, so a subject with no tests still gives true.
		return !subjectSelection.getSelection().isEmpty();
	}

	public List<SubjectInfo> getSelectedSubjects() {
		return subjectSelection.getSelection();
	}

	public List<TestInfo> getSelectedSessions() {
		if (tabs.getSelectedIndex() != 0) { return sessionSelection.getSelection(); }
		// The HashSet merges tests picked in a box that are also fetched for their selected
		// subject, so the returned list has no defined order.
		Set<TestInfo> tests = new HashSet<TestInfo>(nestedSessionSelection.getSelection());
		Collection<SubjectInfo> subjects = subjectSelection.getSelection();
		if (!subjects.isEmpty()) {
			// Builds subject = s1 OR subject = s2 and so on, one clause per selected subject. It
			// is skipped when no subject is selected.
			Junction or = Restrictions.disjunction();
			for (SubjectInfo subject : subjects) { or.add(Restrictions.eq("subject", subject)); }
			tests.addAll(getTests(or));
		}
		return new ArrayList<TestInfo>(tests);
	}

	@Transactional
	private static List<TestInfo> getTests(Junction or) {
		// fetch all tests of the selected subjects
		return DB.query(TestInfo.class, or);
	}
	
	public void clearSelections() {
		// All three are cleared, whichever tab is active.
		subjectSelection.clearSelection();
		nestedSessionSelection.clearSelection();
		sessionSelection.clearSelection();
	}
}
