/*
 * Overlays every test on shared charts instead of using one column per test. The constructor
 * analyses each test into three parallel lists, adds a legend with one coloured swatch per test,
 * and then adds a 2×2 grid of four charts. Each chart is built from one score map per test, in
 * list order. The swatch colour is chosen by that same index.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Medication;
import com.beldevia.data.Norms;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/* A page of charts that compare several tests' standard scores */
public class ComparisonPage1 extends ReflowableBox {

	/**
	 * Medium date with short time, shared by all instances.
	 */
	private static DateFormat date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	/** The subject's name is omitted if protect == true */
	private boolean protect;

	/** Creates a legend and charts that compare analyzed data across tests */
	public ComparisonPage1(List<TestInfo> tests, boolean protect) throws IOException {
		this.protect = protect;

		// Filled in step with tests, including tests without norms, so index i is the same test
		// across the lists and the legend.
		List<Interpretation> interpretations = new ArrayList<Interpretation>(tests.size());
		List<Set<Group>> quarters = new ArrayList<Set<Group>>(tests.size());
		List<Map<Group,Boolean>> validity = new ArrayList<Map<Group,Boolean>>(tests.size());

		for (TestInfo test: tests) {
			Map<Group, Analysis> blocks = Analysis.analyze(TestPattern.getForTest(test), test.getResponses(), SessionSettings.DEFAULT_ANTICIPATORY_TIME);
			Map<Norms, Map<Group, MeanVariance>> norms = test.getNorms();
			interpretations.add(new Interpretation(test, norms, blocks));
			Set<Group> groups = test.getGroups();
			quarters.add(groups);
			Map<Group,Boolean> v = new TreeMap<Group,Boolean>();
			for (Group g: groups) {
				v.put(g, blocks.get(g).isValid());
			}
			validity.add(v);
		}

		add(legend(tests));

		add(Box.createVerticalStrut(10));
		// GridLayout fills row by row: variability top-left, response time top-right, commission
		// bottom-left, omission bottom-right.
		Container charts = new JPanel(new GridLayout(2, 2)); {
			charts.add(standardScoreChart("RT Variability", Norms.VARIABILITY, interpretations, quarters, validity));
			charts.add(standardScoreChart("Response Time", Norms.RESPONSE, interpretations, quarters, validity));
			charts.add(standardScoreChart("Commission Errors", Norms.COMMISSION, interpretations, quarters, validity));
			charts.add(standardScoreChart("Omission Errors", Norms.OMISSION, interpretations, quarters, validity));
		}
		add(charts);
	}

	/** Returns the challenge medication (type 1) with its dosage, or null if there is none */
	private static String getChallengeMed(TestInfo t) {
		for (Medication m: t.getMedications()) if (m.getType() == Medication.CHALLENGE_MED) {
			if (m.getDosage() > 0) return m.getName()+"("+m.getDosage()+"mg)";
			else return m.getName();
		}
		// Returns null, not a placeholder, so legendText can leave the medication part out.
		return null;
	}

	/** Returns test metadata text */
	private static String legendText(TestInfo test, boolean protect) {
		// A full entry reads "name, date, medication(10mg), Visual". The name part is dropped when
		// protect is set or the name is null or empty, the medication part is dropped when none is
		// found, and the text always ends with Visual or Auditory.
		StringBuilder sb = new StringBuilder();
		String s = test.getSubject().getName();
		if (!protect) if (s != null && !s.isEmpty()) sb.append(s).append(", ");
		sb.append(date.format(test.getDate().getTime())).append(", ");
		s = getChallengeMed(test);
		if (s != null) sb.append(s).append(", ");
		sb.append(test.isVisual()?"Visual":"Auditory");
		return sb.toString();
	}

	/** Generates the legend for the test comparison page */
	private Component legend(List<TestInfo> tests) {
		Box b = new ReflowableBox();
		b.setBorder(TovaStyle.getBorder());
		int i = 0;
		for (TestInfo t: tests) {
			Box line = Box.createHorizontalBox();
			// Fills only the area inside the insets. With the 3 px border on each side, the 12×12
			// component shows a 6×6 square of its background colour.
			JComponent c = new JComponent() {
				@Override
				public void paintComponent(Graphics g) {
					Insets in = getInsets();
					g.setColor(getBackground());
					g.fillRect(in.left, in.top, getWidth()-in.right-in.left, getHeight()-in.bottom-in.top);
				}
			};
			c.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			// i++ gives each test the next comparison colour. The cast requires comparisonPaint to
			// return a Color.
			c.setBackground((Color) TovaChartFactory.comparisonPaint(i++));
			c.setOpaque(true);
			// Setting the maximum as well as the preferred size stops the horizontal box from
			// stretching the swatch.
			c.setPreferredSize(new Dimension(12, 12));
			c.setMaximumSize(new Dimension(12, 12));
			line.add(c);
			line.add(Box.createHorizontalStrut(6));
			line.add(new Text(new AttributedString(legendText(t, protect), TovaStyle.normal()).getIterator(), Alignment.LEFT));
			line.add(Box.createHorizontalGlue());
			b.add(line);
		}
		return b;
	}

	/** Builds one chart comparing the given norm's standard scores across all tests */
	private static Component standardScoreChart(String name, Norms norm, List<Interpretation> interpretation, List<Set<Group>> quarters, List<Map<Group,Boolean>> validity) {
		// One map per test, in list order, which may be empty.
		List<Map<Group, Integer>> scoresList = new ArrayList<Map<Group, Integer>>();
		for (int i = 0; i < interpretation.size(); i++) {
			Map<Group, Integer> scores = new TreeMap<Group, Integer>();
			for (Group q: quarters.get(i)) {
				// Unusable quarters, and tests without norms, are left out of the scores but still
				// appear in the validity map.
				if (interpretation.get(i).analysis(q).isUsable() && interpretation.get(i).groupNorm(q, norm) != null) {
					scores.put(q, interpretation.get(i).standardScore(q, norm));
				}
			}
			scoresList.add(scores);
		}
		return TovaChartFactory.makeComparisonScoreChart(name, scoresList, validity);
	}

}
