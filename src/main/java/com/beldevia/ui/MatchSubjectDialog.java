/*
 * Asks the user whether a subject read from a device is an existing database subject or a new one,
 * and returns the choice through selectSubject. The top table shows only the incoming subject. The
 * bottom table first lists candidate matches from ResolveDuplicateSubjects and switches to a
 * SubjectQueryModel when there are none or when the user presses Different Subject. The button
 * actions store the result in selectedSubject and dispose the dialog, and selectSubject then reads
 * that field.
 */
package com.beldevia.ui;

import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.IndirectListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.Columns;
import com.beldevia.data.Prefs;
import com.beldevia.data.SubjectInfo;
import com.beldevia.db.SubjectQueryModel;
import com.beldevia.db.Transactional;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;

/** Choose how to match a subject from a devices with the DB */
public class MatchSubjectDialog extends TDialog {

	private static final int tableButtonWidth = 90;
	/**
	 * Shared by both tables: an empty inset of 10, 20, 10 and 10 pixels around an etched line.
	 */
	private static final Border TABLE_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10),
																																BorderFactory.createEtchedBorder());
	private final IndirectListModel<SubjectInfo> dupSubjects = new IndirectListModel<SubjectInfo>();
	private final IndirectListModel<SubjectInfo> othersModel = new IndirectListModel<SubjectInfo>();
	/**
	 * Stays null unless Select Subject or a successful New Subject sets it, so Cancel and closing
	 * the window both yield null.
	 */
	private SubjectInfo selectedSubject;

	/**
	 * Needed because the match list comes back as a raw List.
	 */
	@SuppressWarnings("unchecked")
	private MatchSubjectDialog(TFrame parent, final SubjectInfo subject) {
		super(parent, "Find subject for test", true);
		List othersList = getMatchingSubjectsList(subject);
		
		Box box;
		add(box = Box.createVerticalBox());
		box.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		box.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JPanel panel = new JPanel(new BorderLayout());
		JLabel label;
		panel.add(label = new JLabel("Is the subject retrieved from the device:"), BorderLayout.WEST);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(panel);
		
		JPanel imported = new JPanel(new BorderLayout());
		// The extra 90-pixel right inset on top of TABLE_BORDER gives the top table 100 pixels of
		// right margin against 10 for the lower table.
		imported.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0,0,0,tableButtonWidth),
																													TABLE_BORDER));
		// The top table uses this fixed set of five columns, while the lower table follows the
		// column list and widths stored in Prefs.
		ValueModel subjectColumns = new ValueHolder(new Columns.ColumnSpec[] { Columns.SubjectColumns.subject,
				Columns.SubjectColumns.lastName, Columns.SubjectColumns.firstName, Columns.SubjectColumns.male,
				Columns.SubjectColumns.birthDate });
		CustomTableModel<SubjectInfo> dupTableModel = new CustomTableModel<SubjectInfo>(dupSubjects, subjectColumns);
		JTable dup = new JTable(dupTableModel, dupTableModel.getColumnModel());
		dup.setAlignmentX(Component.LEFT_ALIGNMENT);
		JTableHeader tableHeader;
		imported.add(tableHeader = dup.getTableHeader(), BorderLayout.NORTH);
		tableHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
		imported.add(dup, BorderLayout.CENTER);
		imported.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(imported, BorderLayout.NORTH);
		panel = new JPanel(new BorderLayout());
		panel.add(label = new JLabel("the same as an existing subject:"), BorderLayout.WEST);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(panel, BorderLayout.CENTER);

		final JButton differentBtn = new JButton("Different Subject");
		// The incoming subject is shown as a one-row list.
		dupSubjects.setList(Collections.singletonList(subject));
		// A null or empty match list falls back to the query model and hides Different Subject,
		// since that button would only make the same swap.
		if (othersList != null && othersList.size() > 0)
			othersModel.setList(othersList);
		else {
			othersModel.setListModel(new SubjectQueryModel());
			differentBtn.setVisible(false);
		}
		JPanel existing = new JPanel(new BorderLayout());
		existing.setBorder(TABLE_BORDER);
		Prefs prefs = Prefs.getPrefs();
		CustomTableModel<SubjectInfo> othersTableModel = 
			new CustomTableModel<SubjectInfo>(othersModel, 
			              new PropertyAdapter<Prefs>(prefs, "subjectColumns"), 
			              prefs.getSubjectColumnWidths());
		final JTable others = new JTable(othersTableModel, othersTableModel.getColumnModel());
		existing.add(tableHeader = others.getTableHeader(), BorderLayout.NORTH);
		others.setBorder(BorderFactory.createEmptyBorder(0,0,0,tableButtonWidth));
		// Single selection means Select Subject always takes exactly one row.
		others.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
		others.setAlignmentX(Component.LEFT_ALIGNMENT);
		existing.add(new JScrollPane(others), BorderLayout.CENTER);
		existing.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(existing, BorderLayout.CENTER);
		
		Box box2 = Box.createHorizontalBox();
		box2.add(label = new JLabel("or is this a new or different subject?"), BorderLayout.WEST);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		box2.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(box2, BorderLayout.CENTER);
		
		Box bPanel = Box.createHorizontalBox();
		JButton b;
		bPanel.add(b = new JButton(new AbstractAction("Select Subject") { // Select From Existing
			public void actionPerformed(ActionEvent e) {
				int row = others.getSelectedRow();
				if (row < 0)
					return;
				// The view row is used directly as a model index, which holds because no row
				// sorter is installed on this table.
				selectedSubject = othersModel.getElementAt(row);
				MatchSubjectDialog.this.dispose();
			}
		}));
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Swaps the match list for a SubjectQueryModel and hides the button, so it can only be
		// used once.
		differentBtn.setAction(new AbstractAction("Different Subject") {
			@Transactional
			public void actionPerformed(ActionEvent e) {
				othersModel.setListModel(new SubjectQueryModel());
				differentBtn.setVisible(false);
			}
		});
		differentBtn.setMnemonic(KeyEvent.VK_D);
		differentBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
		bPanel.add(differentBtn);
		bPanel.add(b = new JButton(new AbstractAction("New Subject") {
			public void actionPerformed(ActionEvent e) {
				// If the new-subject dialog returns null, this dialog stays open so the user can
				// choose again.
				selectedSubject = EditSubjectDialog.newSubject(MatchSubjectDialog.this, subject);
				if (selectedSubject != null)
					MatchSubjectDialog.this.dispose();
			}
		}));
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		bPanel.add(b = new JButton(new DisposeAction(this, "Cancel")));
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		bPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 0));
		bPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.add(bPanel);
		
		JLabel progress = new JLabel();
		box.add(progress, BorderLayout.SOUTH);
		progress.setAlignmentX(Component.LEFT_ALIGNMENT);

		pack();
		setLocationRelativeTo(null);
		// Closing the window disposes the dialog just as Cancel does, leaving selectedSubject
		// null.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public static SubjectInfo selectSubject(TFrame owner, SubjectInfo subject) {
		MatchSubjectDialog dialog = new MatchSubjectDialog(owner, subject);
		// Reading selectedSubject right after this call requires setVisible to block until the
		// dialog is disposed.
		dialog.setVisible(true);
		return dialog.selectedSubject;
	}
	
	@Transactional
	public static List<SubjectInfo> getMatchingSubjectsList(SubjectInfo subject) {
		return ResolveDuplicateSubjects.getMatchingSubjectsList(subject, false);
	}
}
