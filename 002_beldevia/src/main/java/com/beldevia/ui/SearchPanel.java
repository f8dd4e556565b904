/*
 * Builds the main browsing view: a search box above a tabbed pane holding a subjects table and a
 * flat sessions table. Each subjects row expands into a SubjectBox of that subject's sessions.
 * Buttons and keys are wired to actions over Selection objects. On the subjects tab, each
 * CompositeAction pairs a subject action with a session action for the sessions picked in expanded
 * boxes, and two listeners keep those selections mutually exclusive. Tabs start titled
 * "Loading..." and notifyDone, called back by the query models, restores the plain titles.
 * Dropping a session onto a subject row reassigns the session after the user confirms.
 */
package com.beldevia.ui;

import com.jgoodies.binding.PresentationModel;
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
	
	private static final Logger logger =
		Logger.getLogger(SearchPanel.class);

	private JTabbedPane tabs = new JTabbedPane();

	private SubjectQueryModel subjectSearch;
	
	/** The underlying list model. */
	private SessionQueryModel sessionSearch;
	
	/**
	 * Mnemonics are skipped on Mac. The same action is returned so calls can wrap constructors
	 * inline.
	 */
	public static AbstractAction mnemonic(int vk, AbstractAction action) {
		if (!Platform.isMac()){
			action.putValue(Action.MNEMONIC_KEY, vk);
		}
		return action;
	}
	
	/**
	 * subjectSearch must exist before the table model and child factory below use it. Both query
	 * models receive this panel so they can call notifyDone.
	 */
	public SearchPanel() {
		super(new BorderLayout());
		final Prefs prefs = Prefs.getPrefs();
		PresentationModel<Prefs> prefsModel = new PresentationModel<Prefs>(prefs);
    	
    	// create search models that will load data as it becomes available
    	subjectSearch = new SubjectQueryModel(this);
		
		// Shared by every SubjectBox built in getChild, so the h-prefixed session actions act on
		// sessions picked inside expanded subject rows.
		final CompositeSelection<TestInfo> hSessionsSelection = new CompositeSelection<TestInfo>();

		final AbstractAction viewHSessionAction = mnemonic(KeyEvent.VK_V, new ViewSessionAction("View", hSessionsSelection));
		final AbstractAction compareHSessionsAction = mnemonic(KeyEvent.VK_M, new CompareSessionAction("Compare", hSessionsSelection));
		final CompositeAction compositeViewAction = new CompositeAction(viewHSessionAction, compareHSessionsAction);

		final AbstractAction deleteHSessionsAction = mnemonic(KeyEvent.VK_D, new DeleteSessionAction("Delete", hSessionsSelection));
		
		// subject table springs a box of session tables
		final HierarchicalChildModel<SubjectBox> subjectBoxes = new HierarchicalChildModel<SubjectBox>() {
			// Builds a new box on each call and gives its table the same Delete-key and
			// double-click handling as the main tables.
			public SubjectBox getChild(int row) {
				SubjectBox box = new SubjectBox(subjectSearch.getElementAt(row), hSessionsSelection);
				JTable tests = box.getTable();
				// make the Delete key delete sessions
				addDeleteHandler(tests, deleteHSessionsAction);
				// make double-click open the session
				tests.addMouseListener(new DoubleClickAdapter(compositeViewAction));
				return box;
			}
			
			// Clears the hidden box's table so a collapsed box keeps no selected rows.
			public void hideChild(SubjectBox box) {
				box.getTable().clearSelection();
			}
		};

		
		// create master table to hold the subjects
		final CustomTableModel<SubjectInfo> subjectTableModel = new CustomTableModel<SubjectInfo>(
				subjectSearch,
				prefsModel.getModel("subjectColumns"), prefs.getSubjectColumnWidths());
		// set a children factory for the master table 
		final SubjectsTable subjects = new SubjectsTable(subjectBoxes, subjectTableModel, subjectTableModel.getColumnModel());
		// set up default row sorting for the subject table
		final TableRowSorter<?> subjectsRowSorter = (TableRowSorter<?>)subjects.getRowSorter();
		// Re-sorts as the query model delivers more rows.
		subjectsRowSorter.setSortsOnUpdates(true);
		// setSortKeys throws IllegalArgumentException when column 0 does not exist, which happens
		// when no subject columns are chosen in preferences. The error is reported and
		// construction carries on unsorted.
		try {
			subjectsRowSorter.setSortKeys(
				Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
		
		} catch (IllegalArgumentException e){
			// at least one column should be included in preferences to show the list
			new ErrorDialog(e, "No subject columns are selected.", true);
		}
		
		// Given the sorter and model, the holder can map selected view rows to subjects in
		// subjectSearch.
		Selection<SubjectInfo> subjectsSelection = 
			new SelectionHolder<SubjectInfo>(subjects.getSelectionModel(), 
					subjectsRowSorter, subjectSearch);
		
		final Action newSubjectAction = mnemonic(KeyEvent.VK_S, new AbstractAction("New Subject...") {
			public void actionPerformed(ActionEvent event) {
				new EditSubjectDialog(SubjectsFrame.getMainWindow(), 
						new SubjectInfo()).setLocationRelativeTo(SearchPanel.this);
			}});
		
		// Shares VK_N with newTestSessionAction because the two are paired on a single button, one
		// for each selection source.
		final AbstractAction newTestAction = mnemonic(KeyEvent.VK_N, new SingleSelectionAction<SubjectInfo>("New Session...", subjectsSelection) {
			protected void perform(SubjectInfo subject) {
				NewTestAction.newTestFor(subject);
			}
		});

		final AbstractAction newTestSessionAction = mnemonic(KeyEvent.VK_N, new NewTestAction("New Session...", hSessionsSelection));

		final AbstractAction editSubjectAction = mnemonic(KeyEvent.VK_E, new EditSubjectAction("Edit", subjectsSelection));
		final AbstractAction editHSessionAction = mnemonic(KeyEvent.VK_E, new EditSessionAction("Edit", hSessionsSelection));		

		final AbstractAction deleteSubjectAction = mnemonic(KeyEvent.VK_D, new DeleteSubjectAction("Delete", subjectsSelection));
		addDeleteHandler(subjects, deleteSubjectAction);

		final AbstractAction exportSubjectsAction = mnemonic(KeyEvent.VK_X, new ExportSubjectsAction("Export...", subjectsSelection));
		final AbstractAction exportHSessionsAction = mnemonic(KeyEvent.VK_X, new ExportSessionsAction("Export...", hSessionsSelection));
		
		// dropping a session on a subject reassigns the session to that subject
		subjects.setDropMode(DropMode.ON);
		subjects.setTransferHandler(new TransferHandler(){

			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				// Only payloads carrying the session flavor are accepted. The target row is
				// checked only when the drop happens.
				return support.isDataFlavorSupported(TransferSession.SESSION_FLAVOR);
			}
			
			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				try {
					Transferable t = support.getTransferable();
					SessionInfo session = (SessionInfo)t.getTransferData(TransferSession.SESSION_FLAVOR);
					JTable.DropLocation l = (JTable.DropLocation)support.getDropLocation();
					// The drop row is a view index, so it is converted through the sorter before
					// looking up the subject in subjectSearch.
					SubjectInfo subject = subjectSearch.getElementAt(subjects.convertRowIndexToModel(l.getRow()));
					String srcName = session.getSubject().getName();
					// A subject with an empty name is shown as "subject #" followed by its number.
					// The same fallback is used for the destination below.
					if (srcName.length() == 0){
						srcName = "subject #" + session.getSubject().getSubjectNumber();
					}
					String testDate = DateFormat.getDateTimeInstance().format(session.getDate().getTime());
					String destName = subject.getName();
					if (destName.length() == 0){
						destName = "subject #" + subject.getSubjectNumber();
					}
					int result = JOptionPane.showConfirmDialog(null, 
							"Are you sure you want to reassign the test of " + srcName + " given on " + testDate + " to " + destName + "?", 
							"Reassign Session", JOptionPane.YES_NO_OPTION);
					// Short-circuit evaluation means reassign runs only after the user answers
					// Yes. Any other answer, or any exception, makes the drop return false.
					if (result == JOptionPane.YES_OPTION && reassign(subject, session)){
						return true;
					}
					
				} catch (Exception e){
					logger.error("drop failed", e);
				}
				return false;
			}
			
			@Transactional
			private boolean reassign(SubjectInfo subject, SessionInfo test){
				// Loads the session and moves it to the target subject. This method always returns
				// true, so importData's result depends only on the dialog answer and on
				// exceptions.
				test.load().setSubject(subject);							
				return true;
			}
			
		});
		
		JPanel subjectsButtons = new JPanel();
		subjectsButtons.add(new JButton(newSubjectAction));
		subjectsButtons.add(new JButton(new CompositeAction(newTestAction, newTestSessionAction)));
		subjectsButtons.add(new JButton(compositeViewAction));
		subjectsButtons.add(new JButton(new CompositeAction(editSubjectAction, editHSessionAction)));
		subjectsButtons.add(new JButton(new CompositeAction(deleteSubjectAction, deleteHSessionsAction)));
		subjectsButtons.add(new JButton(new CompositeAction(exportSubjectsAction, exportHSessionsAction)));
		// Selecting subjects clears the session selection, and the listener below does the
		// reverse. Because each side clears the other only when its own selection is non-empty,
		// the clear it triggers fires an empty change and stops there.
		subjectsSelection.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (!subjectsSelection.getSelection().isEmpty()) hSessionsSelection.clearSelection();
			}
		});
		hSessionsSelection.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (!hSessionsSelection.getSelection().isEmpty()) subjectsSelection.clearSelection();
			}
		});
		

		
		
		
		// create search model that will load data as it becomes available
		sessionSearch = new SessionQueryModel(this);

		final CustomTableModel<SessionInfo> sessionTableModel = new CustomTableModel<SessionInfo>(
				sessionSearch,
				prefsModel.getModel("sessionColumns"), prefs.getSessionColumnWidths());		
		final JTable sessions = new JTable(sessionTableModel, sessionTableModel.getColumnModel());
		// set up default row sorting for the session table
		sessions.setAutoCreateRowSorter(true);
		final TableRowSorter<?> sessionsRowSorter = (TableRowSorter<?>)sessions.getRowSorter();
		// Keeps the table sorted as rows arrive. Its sort key defaults to column 0, descending.
		sessionsRowSorter.setSortsOnUpdates(true);
		// Fails like the subjects case when no session columns are configured in preferences.
		try {
			sessionsRowSorter.setSortKeys(
				Arrays.asList(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			
		} catch (IllegalArgumentException e){
			// at least one column should be included in preferences to show the list
			new ErrorDialog(e, "No session columns are selected.", true);
		}
		
		Selection<TestInfo> sessionsSelection = new SelectionHolder<TestInfo>(sessions.getSelectionModel(), sessionsRowSorter, sessionSearch);

		// Mnemonics here are set with putValue directly rather than through mnemonic(), so they
		// apply on Mac as well.
		final Action newSessionAction = new NewTestAction("New...", sessionsSelection);
		newSessionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
		
		AbstractAction showSessionAction = new ViewSessionAction("View", sessionsSelection);
		showSessionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);

		final AbstractAction compareSessionsAction = new CompareSessionAction("Compare", sessionsSelection);
		compareSessionsAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
		
		final CompositeAction viewCompareSessionAction = new CompositeAction(showSessionAction, compareSessionsAction);
		
		final Action editSessionAction = new EditSessionAction("Edit", sessionsSelection);
		editSessionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
		
		Action deleteSessionAction = new DeleteSessionAction("Delete", sessionsSelection);
		addDeleteHandler(sessions, deleteSessionAction);
		deleteSessionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);

		final Action exportSessionAction = new ExportSessionsAction( "Export...", sessionsSelection);
		exportSessionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
		
		JPanel sessionsButtons = new JPanel();
		sessionsButtons.add(new JButton(newSessionAction));
		sessionsButtons.add(new JButton(viewCompareSessionAction));
		sessionsButtons.add(new JButton(editSessionAction));
		sessionsButtons.add(new JButton(deleteSessionAction));
		sessionsButtons.add(new JButton(exportSessionAction));
		
        sessions.addMouseListener(new DoubleClickAdapter(viewCompareSessionAction));
        
        // The search box receives the same tabs and models, and retitles tabs by index.
        add(new SearchBoxPanel(tabs, subjectSearch, sessionSearch), BorderLayout.NORTH);
		
		// Tab order is fixed: index 0 is subjects and index 1 is sessions. SearchBoxPanel and
		// notifyDone both rely on those indices.
		tabs.add("Loading Subjects...", makeTablePanel("Subjects", subjectsButtons, subjects));
		tabs.add("Loading Sessions...", makeTablePanel("Sessions", sessionsButtons, sessions));
		// With noShowAllDB set no full list is loading, so the titles start plain, matching
		// SearchBoxPanel's empty-term case.
		if (Prefs.getPrefs().getNoShowAllDB()){
			tabs.setTitleAt(0, "Subjects");
			tabs.setTitleAt(1, "Sessions");
		}
		// Tab mnemonics are skipped on Mac, just as mnemonic() skips action mnemonics there.
		if (!Platform.isMac()){
			tabs.setMnemonicAt(0, KeyEvent.VK_U);
			tabs.setMnemonicAt(1, KeyEvent.VK_O);
		}
		add(tabs);
	}
	
	/**
	 * Compares by identity against the two models. Any other source changes nothing.
	 */
	public void notifyDone(Object source){
		if (source == subjectSearch){
			tabs.setTitleAt(0, "Subjects");
		}
		if (source == sessionSearch){
			tabs.setTitleAt(1, "Sessions");
		}
	}	
	/** Make component's Delete/Backspace key invoke action. */
	private static void addDeleteHandler(JComponent component, Action action){
		// Both Backspace and Delete map to the same action name. The default input map only fires
		// while the component itself has focus.
		String name = "delete";
		InputMap map = component.getInputMap();
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), name);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), name);
		component.getActionMap().put(name, action);
	}
}
