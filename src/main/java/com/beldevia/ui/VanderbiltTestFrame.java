/*
 * A Swing window for a teacher rating form: 34 behavior items rated 0–3 and 8 performance items
 * rated 1–5. Each item gets its own ValueHolder, bound to a row of radio buttons, and this frame
 * listens to every holder. Score and Save start disabled and are enabled once every holder has a
 * value. score() counts items rated 2 or more in fixed index ranges of the behavior list, checks
 * for any low performance rating and shows the findings in a dialog. The constructor builds the
 * whole layout, then packs and shows the window.
 */
package com.beldevia.ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.beldevia.data.SubjectInfo;
import com.beldevia.ui.binding.SmartCalendarFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class VanderbiltTestFrame extends TFrame implements PropertyChangeListener {

	/**
	 * Order matters: score() counts fixed index ranges 0–8, 9–16, 17–26 and 27–33 of this array.
	 * Inserting, removing or reordering an entry changes which items feed each result. There are
	 * 34 entries.
	 */
	private static String[] behaviorLabels = {
		"Fails to give attention to details or makes careless mistakes in schoolwork",
		"Has difficulty sustaining attention to tasks or activities",
		"Does not seem to listen when spoken to directly",
		"Does not follow through on instruction and fails to finish schoolwork (not due to oppositional behavior or failure to understand)",
		"Has difficulty organizing tasks and activities",
		"Avoids, dislikes, or is reluctant to engage in tasks that require sustaining mental effort",
		"Loses things necessary for tasks or activities (school assignments, pencils, or books)",
		"Is easily distracted by extraneous stimuli",
		"Is forgetful in daily activities",
		"Fidgets with hands or squirms in seat",
		"Leaves seat in classroom or in other situations in which remaining seated is expected",
		"Has difficulty playing or engaging in leisure activities quietly",
		"Is \"on the go\" or often acts as if \"driven by a motor\"",
		"Talks excessively",
		"Blurts out the answers before questions have been completed",
		"Has difficulty waiting in line",
		"Interrupts or intrudes on others (e.g. butts into conversations or games)",
		"Loses temper",
		"Actively defies or refuses to comply with adults' requests or rules",
		"Is angry or resentful",
		"Is spiteful and vidictive",
		"Bullies, threatens, or intimidates others",
		"Initiates physical fights",
		"Lies to obtain goods for favors or to avoid obligations (i.e. \"cons\" others)",
		"Is physically cruel to people",
		"Has stolen items of nontrivial value",
		"Deliberately destroys others' property",
		"Is fearful, anxious, or worried",
		"Is self-conscious or easily embarrassed",
		"Is afraid to try new things for fear of making mistakes",
		"Feels worthless or inferior",
		"Blames self for problems, feels guilty",
		"Feels lonely, unwanted, or unloved; complains that \"no one loves him/her\"",
		"Is sad, unhappy, or depressed",
	};

	/**
	 * Entries 0–2 are listed under Academic Performance and the rest under Classroom Behavioral
	 * Performance; the constructor splits the list at index 3.
	 */
	private static String[] performanceLabels = {
		"Reading",
		"Mathematics",
		"Written expression",
		"Relationships with peers",
		"Following directions/rules",
		"Disrupting class",
		"Assignment completion",
		"Organizational skills"
	};
	
	/**
	 * Filled in label order, so ratings.get(i) belongs to behaviorLabels[i], which is what count()
	 * relies on.
	 */
	private List<ValueModel> ratings = new ArrayList<ValueModel>();
	private List<ValueModel> performances = new ArrayList<ValueModel>();

	private JButton scoreButton;
	private JButton saveButton;
	
	/**
	 * True only when every holder has a non-null value; an empty list counts as finished.
	 */
	private boolean finished(List<ValueModel> ratings) {
		for (ValueModel m : ratings)
			if (m.getValue() == null)
				return false;
		
		return true;
	}
	
	/**
	 * Each holder change lands here. Once both buttons are enabled this does nothing more, and no
	 * shown code disables them again. scoreButton is assigned before the window is shown, so a
	 * user's click never finds it null.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (!scoreButton.isEnabled() && finished(performances) && finished(ratings)) {
			scoreButton.setEnabled(true);
			saveButton.setEnabled(true);
		}
	}
	
	private static final Format dateOnlyFormat = SmartCalendarFormat.getDateInstance(SmartCalendarFormat.MINIMUM_AGE);
	
	public VanderbiltTestFrame(SubjectInfo subject) {
		super("Vanderbilt ADHD Diagnostic Teacher Rating Scale");
		
		Box b = Box.createVerticalBox();
		
		Box h = Box.createHorizontalBox();
		h.add(new JLabel("Name: "));
		h.add(new JLabel(subject.getName()));
		h.add(Box.createHorizontalGlue());
		h.add(new JLabel("Grade: "));
		JTextField grade = new JTextField(3);
		grade.setMaximumSize(new Dimension(50, 50));
		h.add(grade);
		h.add(Box.createHorizontalStrut(30));
		h.add(new JLabel("Age: "));
		h.add(new JLabel(subject.ageString()));
		b.add(h);

		h = Box.createHorizontalBox();
		h.add(new JLabel("Birthdate: "));
		h.add(new JLabel(dateOnlyFormat.format(subject.getBirthDate())));
		h.add(Box.createHorizontalStrut(30));
		h.add(new JLabel("Teacher: "));
		h.add(new JTextField());
		h.add(Box.createHorizontalStrut(30));
		h.add(new JLabel("School: "));
		h.add(new JTextField());
		b.add(h);
		
		b.add(new JLabel("Each rating should be considered in the context of what is appropriate for the age of the children you are rating."));
		b.add(Box.createVerticalStrut(10));
		add(b, BorderLayout.NORTH);

		b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		h = Box.createHorizontalBox();
		h.add(new JLabel("<html><b>Behaviors</b>"));
		h.add(Box.createHorizontalGlue());
		h.add(new JLabel("<html><b>Frequency Code: 0 = Never; 1 = Occasionally; 2 = Often; 3 = Very Often</b>"));
		b.add(h);
		b.add(Box.createVerticalStrut(10));
		// One holder per behavior, with this frame registered before the row is built, so each
		// choice can trigger the completeness check.
		for (String label : behaviorLabels) {
			ValueHolder vh = new ValueHolder();
			vh.addPropertyChangeListener(this);
			ratings.add(vh);
			b.add(makeLine(label, vh, 0, 3));
		}
		
		b.add(Box.createVerticalStrut(30));
		h = Box.createHorizontalBox();
		h.add(new JLabel("<html><b>PERFORMANCE</b>"));
		h.add(new Box.Filler(new Dimension(30, 0), new Dimension(660, 0), new Dimension(800, 0)));
		h.add(new JLabel("<html><b>Problematic</b>"));
		h.add(Box.createHorizontalStrut(30));
		h.add(new JLabel("<html><b>Average</b>"));
		h.add(Box.createHorizontalStrut(20));
		h.add(new JLabel("<html><b>Above Average</b>"));
		b.add(h);

		b.add(Box.createVerticalStrut(10));
		h = Box.createHorizontalBox();
		h.add(new JLabel("<html><b>Academic Performance</b>"));
		b.add(h);
		
		// The first three performance labels go under the academic heading, each rated 1 to 5.
		for (int i = 0; i < 3; i++) {
			ValueHolder vh = new ValueHolder();
			vh.addPropertyChangeListener(this);
			performances.add(vh);
			b.add(makeLine(performanceLabels[i], vh, 1, 5));
		}
		
		b.add(Box.createVerticalStrut(10));
		h = Box.createHorizontalBox();
		h.add(new JLabel("<html><b>Classroom Behavioral Performance</b>"));
		b.add(h);
		
		// The remaining labels from index 3 onward go under the classroom heading, and their
		// holders follow the academic ones in performances.
		for (int i = 3; i < performanceLabels.length; i++) {
			ValueHolder vh = new ValueHolder();
			vh.addPropertyChangeListener(this);
			performances.add(vh);
			b.add(makeLine(performanceLabels[i], vh, 1, 5));
		}
		
		add(new JScrollPane(b));
		
		JPanel buttons = new JPanel();
		buttons.add(scoreButton = new JButton(new AbstractAction("Score") {
			public void actionPerformed(ActionEvent arg0) {
				score();
			}
		}));
		// Disabled until propertyChange finds every item answered.
		scoreButton.setEnabled(false);
		buttons.add(saveButton = new JButton(new AbstractAction("Save") {
			public void actionPerformed(ActionEvent arg0) {
				save();
			}
		}));
		saveButton.setEnabled(false);
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
		add(buttons, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Counts ratings of 2 or 3 between from and to, both ends included; unanswered items count as
	 * not met. count(0, 8) looks at 9 items.
	 */
	private int count(int from, int to) {
		int n = 0;
		for (int i = from; i <= to; i++) {
			Integer x = (Integer)ratings.get(i).getValue();
			if (x != null && x >= 2)
				n++;
		}
		return n;
	}
	
	private void score() {
		// The thresholds are 6 of 9 items (0–8), 6 of 8 (9–16), 3 of 10 (17–26) and 3 of 7
		// (27–33).
		boolean inattentive = count(0, 8) >= 6;
		boolean impulsive = count(9, 16) >= 6;
		boolean defiant = count(17, 26) >= 3;
		boolean anxious = count(27, 33) >= 3;
		boolean slacker = false;
		// A single performance rating of 1 or 2 is enough to report impairment.
		for (ValueModel m : performances) {
			Integer x = (Integer)m.getValue();
			if (x != null && x <= 2) {
				slacker = true;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		// When both counts pass, the combined message replaces the two separate ones. If nothing
		// passes, the dialog shows an empty string.
		if (inattentive && impulsive)
			sb.append("Subject exhibits combined subtype of inattention and hyperactivity (ADHD).\n");
		else if (inattentive)
			sb.append("Subject exhibits inattention.\n");
		else if (impulsive)
			sb.append("Subject exhibits hyperactivity/impulsivity.\n");
		
		if (defiant)
			sb.append("Subject shows symptoms of oppositional, defiant, and conduct disorders.\n");
		
		if (anxious)
			sb.append("Subject shows symptoms of anxiety or depression.\n");
		
		if (slacker)
			sb.append("Subject shows some impairment to classroom performance.");
		
		JOptionPane.showMessageDialog(this, sb.toString());
	}
	
	private void save() {
		JOptionPane.showMessageDialog(this, "Save not implemented");
	}
	
	/**
	 * One counter for every row in both sections, so the gray stripe alternates through the whole
	 * form. setOpaque is needed because a Box does not paint its background otherwise.
	 */
	private int parity = 0;
	private Box makeLine(String behavior, ValueModel rating, int min, int max) {
		Box b = Box.createHorizontalBox();
		if ((parity++ & 1) == 0) {
			b.setBackground(Color.LIGHT_GRAY);
			b.setOpaque(true);
		}
		b.add(new JLabel(behavior));
		b.add(Box.createHorizontalGlue());
		// One radio button per value from min to max inclusive, all bound to the same holder. A
		// chosen button writes its Integer into the holder, and a button shows as selected when
		// the holder equals its value.
		for (int i = min; i <= max; i++) {
			// The choice must be an Integer, because count() and score() cast the stored values to
			// Integer.
			Integer o = new Integer(i);
			JRadioButton r = BasicComponentFactory.createRadioButton(rating, o, o.toString());
			b.add(Box.createHorizontalStrut(30));
			b.add(r);
		}
		
		return b;
	}
}
