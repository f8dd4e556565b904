/*
 * Builds the main search view as two tabs over query-backed tables: subjects, whose rows expand
 * into per-subject session boxes, and a flat list of sessions. Each table gets a column-hiding
 * model driven by preference values, a sorter with a default sort key, a selection holder and a
 * set of actions bound to buttons, keys and double-clicks. Sessions picked in any subject box
 * share one selection, which is kept exclusive with the subject-row selection. The two query
 * models report back through notifyDone, which swaps the "Loading" tab titles for plain ones.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.Prefs;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DoneListener;
import com.beldevia.db.SessionQueryModel;
import com.beldevia.db.SubjectQueryModel;
import com.beldevia.db.Transactional;
import com.beldevia.util.Platform;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.TransferHandler;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

public class SearchPanel extends TablePanel implements DoneListener {
	private static final Logger logger = Logger.getLogger(SearchPanel.class);
	
	private JTabbedPane tabs = new JTabbedPane();
	private SearchBoxPanel searchBox;
	private SubjectQueryModel subjectSearch;
	private SessionQueryModel sessionSearch;

	// Mnemonics are not set on Macs.
	public static AbstractAction mnemonic(int vk, AbstractAction action) {
		if(!Platform.isMac())
			action.putValue(Action.MNEMONIC_KEY, vk);
		return action;
	}

	/**
	 * The query models are given this panel as their DoneListener, so notifyDone may run for
	 * either source once the constructor has made them.
	 */
	public SearchPanel() {
		super(new BorderLayout());
		Prefs prefs = Prefs.getPrefs();
		PresentationModel<Prefs> prefsModel = new PresentationModel<Prefs>(prefs);
		subjectSearch = new SubjectQueryModel(this);

		// One selection shared by the session tables of all subject boxes, so the View, Compare,
		// Delete, New, Edit and Export actions built on it act on whichever box's sessions are
		// picked.
		final CompositeSelection<TestInfo> hSessions = new CompositeSelection<TestInfo>();

		final AbstractAction viewHSessions = mnemonic(KeyEvent.VK_V, new ViewSessionAction("View", hSessions));
		final AbstractAction compareHSessions = mnemonic(KeyEvent.VK_M, new CompareSessionAction("Compare", hSessions));
		final CompositeAction hSessionsViewCompare = new CompositeAction(viewHSessions, compareHSessions);
		final AbstractAction deleteHSessions = mnemonic(KeyEvent.VK_D, new DeleteSessionAction("Delete", hSessions));
		
		// Builds a SubjectBox on demand for a given row; each new box's table gets the
		// Delete/Backspace keys and a double-click bound to the shared session actions, and hiding
		// a box clears its selection.
		HierarchicalChildModel<SubjectBox> houseBoxes = new HierarchicalChildModel<SubjectBox>() {
			public SubjectBox getChild(int row) {
				// The row passed in is used directly as a model index into the subject query.
				SubjectInfo sub = subjectSearch.getElementAt(row);
				SubjectBox box = new SubjectBox(sub, hSessions);
				JTable tests = box.getTable();
				addDeleteHandler(tests, deleteHSessions);
				tests.addMouseListener(new DoubleClickAdapter(hSessionsViewCompare));
				return box;
			}
			@Override
			public void hideChild(SubjectBox child) {
				child.getTable().clearSelection();
			}
		};
		
		ValueModel hideColumnsModel = prefsModel.getModel("subjectColumns");
		CustomTableModel<SubjectInfo> houseModel = new CustomTableModel<SubjectInfo>(subjectSearch, hideColumnsModel, prefs.getSubjectColumnWidths());
		final SubjectsTable subjects = new SubjectsTable(houseBoxes, houseModel, houseModel.getColumnModel());
		// The cast relies on the sorter of SubjectsTable being a TableRowSorter; setSortsOnUpdates
		// keeps rows in order as the query adds or changes them.
		TableRowSorter<?> subjectSorter = (TableRowSorter<?>) subjects.getRowSorter();
		subjectSorter.setSortsOnUpdates(true);
		
		try {
			// Sorting on column 0 throws IllegalArgumentException when the model has no column 0,
			// for example when every subject column is hidden, so the error is shown instead of
			// failing construction.
			subjectSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
		} catch (IllegalArgumentException e) {
			new ErrorDialog(e, "No subject columns are selected.", true);
			
		}
		// Hiding or showing columns changes the model's structure, so the sorter is told to
		// rebuild its mapping and keys for the new column set.
		hideColumnsModel.addValueChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				RowSorter<?> sorter = subjects.getRowSorter();
				sorter.modelStructureChanged();
			}
		});

		Selection<SubjectInfo> selectionHouse2 = new SelectionHolder<SubjectInfo>(subjects.getSelectionModel(), subjectSorter, subjectSearch);
		
		Action newSubjectAction = mnemonic(KeyEvent.VK_S, new AbstractAction("New Subject...") {
			public void actionPerformed(ActionEvent e) {
				new EditSubjectDialog(SubjectsFrame.getMainWindow(), new SubjectInfo()).setLocationRelativeTo(SearchPanel.this);
			}
		});
		AbstractAction newSessionAction = mnemonic(KeyEvent.VK_N,
				 new SingleSelectionAction<SubjectInfo>("New Session...", selectionHouse2) {
					 protected void perform(SubjectInfo subject) {
						 NewTestAction.newTestFor(subject);
					 }
				});
		AbstractAction newHSession = mnemonic(KeyEvent.VK_N, new NewTestAction("New Session...", hSessions));

		AbstractAction editSubjectAction = mnemonic(KeyEvent.VK_E, new EditSubjectAction("Edit", selectionHouse2));
		AbstractAction editHSession = mnemonic(KeyEvent.VK_E, new EditSessionAction("Edit", hSessions));

		AbstractAction deleteSubjectAction = mnemonic(KeyEvent.VK_D, new DeleteSubjectAction("Delete", selectionHouse2));
		addDeleteHandler(subjects, deleteSubjectAction);

		AbstractAction exportSubjectAction = mnemonic(KeyEvent.VK_X, new ExportSubjectsAction("Export...", selectionHouse2));
		AbstractAction exportHSession = mnemonic(KeyEvent.VK_X, new ExportSessionsAction("Export...", hSessions));
		AbstractAction importDB = mnemonic(KeyEvent.VK_I, new ImportAction("Import..."));
		
		// With DropMode.ON a drop targets an existing row rather than a gap between rows, so the
		// drop location names the subject to receive the session.
		subjects.setDropMode(DropMode.ON);
		// Dropping a session on a subject reassigns the session to that subject.
		subjects.setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				// Only data in the session flavor is accepted; other drags over the subjects table
				// are refused.
				return support.isDataFlavorSupported(TransferSession.SESSION_FLAVOR);
			}

			@Override
			public boolean importData(TransferSupport support) {
				try {
					Transferable t = support.getTransferable();
					SessionInfo session = (SessionInfo) t.getTransferData(TransferSession.SESSION_FLAVOR);
					JTable.DropLocation l = (JTable.DropLocation) support.getDropLocation();
					// The drop row is a view index, so it is converted through the sorter; with
					// the view sorted, view row 0 may be model row 5.
					SubjectInfo subject = subjectSearch.getElementAt(subjects.convertRowIndexToModel(l.getRow()));
					String srcName = session.getSubject().getName();
					// A subject with an empty name is shown in the prompt as "subject #" followed
					// by its number, and the same fallback applies to the target at the next
					// check.
					if(srcName.length() == 0) srcName = "subject #" + session.getSubject().getSubjectNumber();
					String testDate = DateFormat.getDateTimeInstance().format(session.getDate().getTime());
					String destName = subject.getName();
					if(destName.length() == 0) destName = "subject #" + subject.getSubjectNumber();
					int result = JOptionPane.showConfirmDialog(null, "Are you sure you want to reassign the test of " + srcName +
							" given on " + testDate + " to " + destName + "?", "Reassign Session", JOptionPane.YES_NO_OPTION);
					// The import counts as done only when the user answers Yes and reassign
					// returns; No, a closed prompt or any exception (which is logged) returns
					// false.
					if(result == JOptionPane.YES_OPTION && reassign(subject, session)) return true;
				}
				catch(Exception e) {
					logger.error("drop failed", e); 
				}
				return false;
			}
			@Transactional
			private boolean reassign(SubjectInfo subject, SessionInfo test) {
				test.load().setSubject(subject);
				return true;
			}

		});

		JPanel subjectsButtons = new JPanel();
		subjectsButtons.add(new JButton(newSubjectAction));
		// Each composite button pairs the action for the selected subject with the matching action
		// for sessions picked in the subject boxes.
		subjectsButtons.add(new JButton(new CompositeAction(newSessionAction, newHSession)));
		subjectsButtons.add(new JButton(hSessionsViewCompare));
		subjectsButtons.add(new JButton(new CompositeAction(editSubjectAction, editHSession)));
		subjectsButtons.add(new JButton(new CompositeAction(deleteSubjectAction, deleteHSessions)));
		subjectsButtons.add(new JButton(new CompositeAction(exportSubjectAction, exportHSession)));
		subjectsButtons.add(new JButton(importDB));
		
		// Selecting a subject row clears any box sessions and vice versa; the isEmpty checks stop
		// the side that was just cleared from clearing the other in return.
		selectionHouse2.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent e) {
					if(!selectionHouse2.getSelection().isEmpty()) {
						hSessions.clearSelection();
					}
			}
		});
		hSessions.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if(!hSessions.getSelection().isEmpty()) {
					selectionHouse2.clearSelection();
				}
			}
			
		});

		sessionSearch = new SessionQueryModel(this);
		hideColumnsModel = prefsModel.getModel("sessionColumns");
		CustomTableModel<SessionInfo> sessionModel = new CustomTableModel<SessionInfo>(sessionSearch, hideColumnsModel, prefs.getSessionColumnWidths());
		
		JTable sessions = new JTable(sessionModel, sessionModel.getColumnModel());
		// The sessions table uses the standard auto-created TableRowSorter, sorted descending on
		// its first column by default, with the same guard for the case where no columns are
		// visible.
		sessions.setAutoCreateRowSorter(true);
		TableRowSorter<?> sessionSorter = (TableRowSorter<?>) sessions.getRowSorter();
		sessionSorter.setSortsOnUpdates(true);		
		try {
			sessionSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
		} catch (IllegalArgumentException e) {
			new ErrorDialog(e, "No session columns are selected.", true);
		}
		
		hideColumnsModel.addValueChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				RowSorter<?> sorter = sessions.getRowSorter();
				sorter.modelStructureChanged();
			}
		});
		Selection<TestInfo> sessionSelection = new SelectionHolder<TestInfo>(sessions.getSelectionModel(), sessionSorter, sessionSearch);
		Action newSessionAction2 = mnemonic(KeyEvent.VK_N, new NewTestAction("New...", sessionSelection));
		AbstractAction showSession = mnemonic(KeyEvent.VK_V, new ViewSessionAction("View", sessionSelection));
		AbstractAction compareSession = mnemonic(KeyEvent.VK_M, new CompareSessionAction("Compare", sessionSelection));
		CompositeAction sessionShowCompare = new CompositeAction(showSession, compareSession);
		Action editSessionAction = mnemonic(KeyEvent.VK_E, new EditSessionAction("Edit", sessionSelection));
		Action deleteSessionAction = mnemonic(KeyEvent.VK_D, new DeleteSessionAction("Delete", sessionSelection));
		addDeleteHandler(sessions, deleteSessionAction);
		Action exportSessionAction = mnemonic(KeyEvent.VK_X, new ExportSessionsAction("Export...", sessionSelection));

		JPanel sessionsButtons = new JPanel();
		sessionsButtons.add(new JButton(newSessionAction2));
		sessionsButtons.add(new JButton(sessionShowCompare));
		sessionsButtons.add(new JButton(editSessionAction));
		sessionsButtons.add(new JButton(deleteSessionAction));
		sessionsButtons.add(new JButton(exportSessionAction));
		// The same import action instance backs a button in both tabs.
		sessionsButtons.add(new JButton(importDB));

		sessions.addMouseListener(new DoubleClickAdapter(sessionShowCompare));
		
		searchBox = new SearchBoxPanel(tabs, subjectSearch, sessionSearch);
		add(searchBox, BorderLayout.NORTH);
		
		// Tabs start with "Loading" titles that notifyDone replaces; indices 0 and 1 follow this
		// add order, which notifyDone and the mnemonics below rely on.
		tabs.add("Loading Subjects...", makeTablePanel("Subjects", subjectsButtons, subjects));
		tabs.add("Loading Sessions...", makeTablePanel("Sessions", sessionsButtons, sessions));
		
		// With this preference set, the final titles are shown at once rather than waiting for
		// notifyDone.
		if(Prefs.getPrefs().getNoShowAllDB()) {
			tabs.setTitleAt(0, "Subjects");
			tabs.setTitleAt(1, "Sessions");
		}

		// Mnemonics U and O for the subject and session tabs.
		if(!Platform.isMac()) {
			tabs.setMnemonicAt(0, KeyEvent.VK_U);
			tabs.setMnemonicAt(1, KeyEvent.VK_O);
		}

		add(tabs);
	}

	/**
	 * The source is compared by identity with each query model and both checks run, so each model
	 * renames only its own tab.
	 */
	public void notifyDone(Object source) {
		if(source == subjectSearch) {
			tabs.setTitleAt(0, "Subjects");
			logger.debug("Finished loading subjects");
		}
		if(source == sessionSearch) {
			tabs.setTitleAt(1, "Sessions");
			logger.debug("Finished loading sessions");
		}
	}
	
	/**
	 * Backspace and Delete both map to the single "delete" key in the component's focused input
	 * map, so a later call on the same component replaces the bound action.
	 */
	static void addDeleteHandler(JComponent component, Action action) {
		String name = "delete";
		InputMap keyMap = component.getInputMap();
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), name);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), name);
		component.getActionMap().put(name, action);
	}

	/**
	 * Delegates to the search box, which is only assigned near the end of the constructor.
	 */
	public void updateLists() {
		searchBox.refresh();
	}
	
}
