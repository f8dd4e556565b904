/*
 * Walks the user through imported sessions whose subject may already exist, one at a time. A
 * producer calls addProblem for each session with its candidate matches, then calls finished; the
 * queue and the volatile flags let those calls come from another thread, and screen updates are
 * posted to the event thread. The head of the queue is the problem on screen: "Same As" attaches
 * the session to the chosen existing subject, and "Different Subject" saves the imported subject
 * as new, both through save, which removes that head. When showProblem is used directly, without
 * addProblem, both buttons just close the frame. candidateMatches supplies the matching rules.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.jgoodies.binding.list.ArrayListModel;
import com.beldevia.data.SessionInfo;
import com.beldevia.data.SubjectInfo;
import com.beldevia.data.TestInfo;
import com.beldevia.db.Transactional;
import com.beldevia.db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.hibernate.Session;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class ResolveDuplicatesFrame extends JFrame {
	
	private static final DateFormat dateFormat = 
		DateFormat.getDateInstance(DateFormat.SHORT);
	
	private final Box tables;
	private final JTable dup = new JTable();
	private final JTable others = new JTable();
	private final JLabel progress = new JLabel();
	
	/**
	 * single stays true until addProblem is called, and it switches the buttons from closing the
	 * frame to resolving queued problems; finished records that no more problems will arrive.
	 */
	volatile boolean single = true, finished = false;

	/**
	 * One imported session paired with the existing subjects it may duplicate.
	 */
	private class DuplicateSubjects {
		public final SessionInfo test;
		public final List<SubjectInfo> matches;
		public DuplicateSubjects(SessionInfo test, List<SubjectInfo> matches) {
			this.test = test;
			this.matches = matches;
		}
	}
	
	/**
	 * Concurrent because addProblem may enqueue while the event thread polls; the head is always
	 * the problem currently displayed.
	 */
	private final Queue<DuplicateSubjects> problems =
		new ConcurrentLinkedQueue<DuplicateSubjects>();
	
	private static String[] columns = {
		"Subject ID", "Last", "First", "Gender", "Birthdate" };
	
	public class SimpleSubjectTableModel 
	extends AbstractTableAdapter<SubjectInfo> {

		public SimpleSubjectTableModel(List<SubjectInfo> subjects) {
			super(new ArrayListModel<SubjectInfo>(subjects), columns);
		}

		public Object getValueAt(int row, int col) {
			SubjectInfo s = getRow(row);
			switch (col) {
			case 0:	return s.getSubjectNumber();
			case 1:	return s.getLastName();
			case 2: return s.getFirstName();
			case 3: return s.isMale() ? "Male" : "Female";
			case 4: return dateFormat.format(s.getBirthDate().getTime());
			default: return null;
			}
		}
		
	}
		
	public ResolveDuplicatesFrame() {
		this(null);
	}
	
	public ResolveDuplicatesFrame(final Runnable runDifferent) {
		super("Resolve Duplicates");
		
		tables = Box.createVerticalBox();
		tables.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		tables.add(new JLabel("Is the imported subject:"));
		Box imported = Box.createVerticalBox();
		// A left inset equal to the button column width lines the imported subject's columns up
		// with the data columns of the table below.
		imported.setBorder(BorderFactory.createEmptyBorder(0, tableButtonWidth, 0, 0));
		imported.add(dup.getTableHeader());
		imported.add(dup);
		tables.add(imported);
		tables.add(new JLabel("the same as the existing subject:"));
		JPanel existing = new JPanel(new BorderLayout());
		existing.add(others.getTableHeader(), "North");
		existing.add(others);
		tables.add(existing);
		add(tables, "North");

		JPanel bottom = new JPanel();
		// Runs the optional callback first, then either closes the frame or records the imported
		// subject as new and moves on.
		bottom.add(new JButton(new AbstractAction("Different Subject") {
			public void actionPerformed(ActionEvent e) {
				if (runDifferent != null) {
					runDifferent.run();
				}
				if (single) {
					ResolveDuplicatesFrame.this.dispose();					
				} else {
					nextProblem(null);
				}
			}
		}));
		add(bottom, "South");
		
		add(progress);

		pack();
		setLocationRelativeTo(null);
	}
	
	/**
	 * Enqueues right away, but the progress label and first display are posted to the event
	 * thread; the frame is shown only if it is hidden, so an on-screen problem is not replaced.
	 */
	public void addProblem(TestInfo test, List<SubjectInfo> subjects) {
		single = false;
		
		problems.add(new DuplicateSubjects(test, subjects));
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			progress.setText(problems.size() + " to resolve");	
			if (!isVisible()) {
				showTest();
				setVisible(true);
			}
		}});
	}
	
	/**
	 * With nothing left, the frame is disposed; otherwise closing the window will dispose it
	 * instead of the default close behaviour.
	 */
	public void finished() {
		finished = true;
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if (problems.isEmpty()) {
				ResolveDuplicatesFrame.this.dispose();
			} else {
				setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			}		
		}});
	}
	
	
	/**
	 * Assumes the queue is not empty: peek returns null otherwise, and reading its test would
	 * throw.
	 */
	private void showTest() {
		DuplicateSubjects problem = problems.peek();
		showProblem(problem.test.getSubject(), problem.matches);
	}
	

	/**
	 * Buttons in the leading column; the clicked row picks the existing subject that the displayed
	 * problem's session is assigned to.
	 */
	private final RowAction action = new RowAction() {
		public void configure(int row, JButton comp) {
			comp.setText("Same As");
		}
		public void actionPerformed(int row) {
			if (single) {
				ResolveDuplicatesFrame.this.dispose();
			} else {
				nextProblem(problems.peek().matches.get(row));
			}
		}		
	};
	
	private static int tableButtonWidth = 90;
	
	/**
	 * Replaces both table models, and so the columns, then adds a fixed-width button column that
	 * has no header.
	 */
	public void showProblem(SubjectInfo subject, List<SubjectInfo> subjects) {
		dup.setModel(new SimpleSubjectTableModel(
				Collections.singletonList(subject)));
		
		others.setModel(new RowActionTableModel(
				new SimpleSubjectTableModel(subjects)));

		TableColumnModel columnModel = others.getColumnModel();
		CellActionRenderer renderer = new CellActionRenderer(action);
		CellActionEditor editor     = new CellActionEditor(action);
		// Model index -1 means no table model column backs this one; the renderer and editor draw
		// the row's button.
		TableColumn buttonColumn = new TableColumn(-1, 0, renderer, editor);
		buttonColumn.setHeaderRenderer(null);
		buttonColumn.setMinWidth(tableButtonWidth);
		buttonColumn.setPreferredWidth(tableButtonWidth);
		buttonColumn.setMaxWidth(tableButtonWidth);
		// Put the button column first
		columnModel.addColumn(buttonColumn);
		columnModel.moveColumn(columnModel.getColumnCount()-1, 0);
		
		pack();
	}
	
	/**
	 * The frame is hidden rather than disposed while the producer may still add problems, and
	 * addProblem shows it again.
	 */
	private void nextProblem(SubjectInfo resolution) {
		save(resolution);
		if (problems.isEmpty()) {
			if (finished) {
				dispose();
			} else {
				setVisible(false);
			}
		} else {
			progress.setText(problems.size() + " to resolve");			
			showTest();
		}
	}
	
	/**
	 * Polls the head, so it must run while the resolved problem is still first; a null subject
	 * saves the imported subject as new, otherwise the session is pointed at the chosen one.
	 */
	@Transactional
	private void save(SubjectInfo subject) {
		Session session = TransactionalAspect.getCurrentSession();
		SessionInfo test = problems.poll().test;
		if (subject == null) {
			session.save(test.getSubject());
		} else {
			test.setSubject(subject);
		}
		session.save(test);		
	}
	
	public static List<SubjectInfo> candidateMatches(SubjectInfo subject) {
		return candidateMatches(subject.getId(), subject.getBirthDate(), subject.isMale(),
				subject.getFirstName(), subject.getLastName());
	}
	
	/**
	 * Needs equal birth date (or both null) and equal gender, plus either name matching
	 * case-insensitively, or just the last name if the first is null, excluding the subject
	 * itself; e.g. Ann Lee matches ANN Smith with the same birth date and gender.
	 */
	public static List<SubjectInfo> candidateMatches(
			Long id, Calendar birthDate, boolean male, String firstName, String lastName) {
		Junction j = Restrictions.conjunction()
			.add(birthDate == null ? Restrictions.isNull("birthDate") : Restrictions.eq("birthDate", birthDate))
			.add(Restrictions.eq("male", male));
		if (firstName != null && lastName != null) {
			j.add(Restrictions.disjunction()
					.add(Restrictions.ilike("firstName", firstName))
					.add(Restrictions.ilike("lastName", lastName)));
		} else if (lastName != null) {
			j.add(Restrictions.ilike("lastName", lastName));
		}
		if (id != null) {
			j.add(Restrictions.not(Restrictions.idEq(id)));
		}
		return TransactionalAspect.query(SubjectInfo.class, j);
	}
}
