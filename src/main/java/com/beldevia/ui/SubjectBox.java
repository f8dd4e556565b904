/*
 * Panel showing one subject's sessions in a table backed by a SubjectTestsQueryModel. It switches
 * between a bordered table and a "no sessions" label as the model reports added or removed rows or
 * finishes loading. Row selection goes through a shared CompositeSelection, and rows can be
 * dragged out as a session transfer.
 */
package com.beldevia.ui;

import com.jgoodies.binding.value.ValueHolder;
import com.beldevia.data.Columns;
import com.beldevia.data.Prefs;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.DoneListener;
import com.beldevia.db.SubjectTestsQueryModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SubjectBox extends JPanel implements ListDataListener, DoneListener {

	private final JTable tests;

	public JTable getTable() {
		return tests;
	}

	/**
	 * A single shared instance, so an identity check against it tells whether the table is already
	 * installed.
	 */
	private final static Border SESSIONS_BORDER = BorderFactory.createCompoundBorder(
		BorderFactory.createEmptyBorder(20, 40, 20, 20),BorderFactory.createEtchedBorder()
	);

	/**
	 * The session number column is left out when "Session number" is among the read-only session
	 * fields in Prefs.
	 */
	private static Columns.ColumnSpec[] makeSessionColumns() {
		List<Columns.ColumnSpec> columns = new ArrayList<Columns.ColumnSpec>();
		if ( !(Prefs.getPrefs().getReadOnlySessionFields().contains("Session number")) )
			columns.add(Columns.SessionColumns.session);
		columns.add(Columns.SessionColumns.testType);
		columns.add(Columns.SessionColumns.date);
		columns.add(Columns.SessionColumns.age);
		columns.add(Columns.SessionColumns.tester);
		return columns.toArray(new Columns.ColumnSpec[columns.size()]);
	}

	public void intervalAdded(ListDataEvent e) {
		// Rebuilds only on the first addition; later additions leave the table in place.
		if (getBorder()!=SESSIONS_BORDER) {
			// Clears whatever was shown before, such as the no-sessions label.
			removeAll();
			setBorder(SESSIONS_BORDER);
			add(tests.getTableHeader(), BorderLayout.NORTH);
			add(tests, BorderLayout.CENTER);
		}
	}

	public void contentsChanged(ListDataEvent e) { };
	/**
	 * Removals reuse the empty check, so the label appears once the last row goes.
	 */
	public void intervalRemoved(ListDataEvent e) { this.notifyDone(null); };

	public void notifyDone(Object source) {
		// With rows present, nothing changes.
		if (tests.getRowCount()==0) {
			removeAll();
			setBorder(BorderFactory.createEmptyBorder(0,40,10,20));
			add(new JLabel("<html><i>This subject has no sessions."));
		}
	}

	public SubjectBox(SubjectInfo subject, CompositeSelection<TestInfo> compositeSelection) {
		super(new BorderLayout());
		setOpaque(true);
		setBackground(Color.WHITE);

		// The box is passed to the model as its DoneListener, so the model can call notifyDone on
		// it.
		final SubjectTestsQueryModel testModel = new SubjectTestsQueryModel(subject, this);
		CustomTableModel<TestInfo> testTableModel = new CustomTableModel<TestInfo>(testModel, new ValueHolder(makeSessionColumns()));
		tests = new JTable(testTableModel, testTableModel.getColumnModel());
		// Selection comes from compositeSelection rather than being kept per table.
		tests.setSelectionModel(compositeSelection.getSelectionModel(tests.getRowSorter(), testModel));
    testModel.addListDataListener(this);

		tests.setShowGrid(false);
		tests.setColumnSelectionAllowed(false);
		tests.getTableHeader().setReorderingAllowed(false);

		tests.setDragEnabled(true);
		tests.setTransferHandler(new TransferHandler() {
			public int getSourceActions(JComponent c) {
				return MOVE;
			}
			protected Transferable createTransferable(JComponent c) {
				// Wraps the model element at the selected row index.
				return new TransferSession((SessionInfo)testModel.getElementAt(tests.getSelectedRow()));
			}
			protected void exportDone(JComponent c, Transferable t, int action) {
				// After the export the list is reloaded.
				testModel.updateList();
			}
		});
	}
}
