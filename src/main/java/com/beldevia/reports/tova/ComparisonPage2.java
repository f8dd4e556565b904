/*
 * Compares baseline and challenge tests by plotting each test's total-group standard score against
 * age. The constructor sorts the caller's list by date, then builds a legend and a 2×2 grid of
 * four charts from that order. A test counts as a challenge test if it has any challenge
 * medication. The legend marks challenge tests with a second shape and paint only when at least
 * one baseline test exists. Each chart analyses every test again on its own.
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

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Shape;
import java.io.IOException;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.title.LegendGraphic;

/* A page of charts that compare baseline and challenge tests' standard scores */
public class ComparisonPage2 extends ReflowableBox {

	private static DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/** Creates a legend and charts that compare analyzed data across tests, sorted by date */
	public ComparisonPage2(List<TestInfo> tests, boolean protect) throws IOException {

		// Sorts the caller's list in place, so the list must be mutable; the legend and charts
		// both use this order.
		Collections.sort(tests, new Comparator<TestInfo>() {
			@Override
			public int compare(TestInfo t1, TestInfo t2) {
				return t1.getDate().compareTo(t2.getDate());
			}
		});

		add(legend(tests));
		add(Box.createVerticalStrut(10));
		Container charts = new JPanel(new GridLayout(2, 2)); {
			charts.add(comparisonChart("RT Variability", Norms.VARIABILITY, tests));
			charts.add(comparisonChart("Response Time", Norms.RESPONSE, tests));
			charts.add(comparisonChart("Commission Errors", Norms.COMMISSION, tests));
			charts.add(comparisonChart("Omission Errors", Norms.OMISSION, tests));
		}
		add(charts);
	}

	/** Whether the test has a challenge medication (type 1) */
	private static boolean isChallenge(TestInfo test) {
		for (Medication m: test.getMedications()) if (m.getType() == Medication.CHALLENGE_MED) {
			return true;
		}
		return false;
	}
	
	/** Whether there are any baseline tests */
	private static boolean hasBaseline(List<TestInfo> tests) {
		// Stops at the first test without a challenge medication; an empty list gives false.
		for (TestInfo t: tests) if (!isChallenge(t)) return true;
		return false;
	}

	/** Returns the challenge medication (type 1) with its dosage, or null if there is none */
	private static String getChallengeMed(TestInfo t) {
		for (Medication m: t.getMedications()) if (m.getType() == Medication.CHALLENGE_MED) {
			if (m.getDosage() > 0) return m.getName()+"("+m.getDosage()+"mg)";
			else return m.getName();
		}
		return null;
	}

	/** Returns test metadata text */
	private static String legendText(TestInfo test) {
		StringBuilder sb = new StringBuilder();
		sb.append(date.format(test.getDate().getTime())).append(", ");
		String s = getChallengeMed(test);
		if (s != null) sb.append(s).append(", ");
		sb.append(test.isVisual()?"Visual":"Auditory");
		return sb.toString();
	}

	/** Generates the legend for the test comparison page */
	private Component legend(List<TestInfo> tests) {
		Box b = new ReflowableBox();
		b.setBorder(TovaStyle.getBorder());

		// Takes the first two shapes and paints from a fresh supplier's default sequence: index 0
		// for baseline and index 1 for challenge.
		DefaultDrawingSupplier dds = new DefaultDrawingSupplier();
		final Shape[] shapes = new Shape[2];
		final Paint[] fills = new Paint[2];
		shapes[0] = dds.getNextShape();
		fills[0] = dds.getNextPaint();
		shapes[1] = dds.getNextShape();
		fills[1] = dds.getNextPaint();

		final boolean hasBaseline = hasBaseline(tests);
		for (final TestInfo t: tests) {
			Box line = Box.createHorizontalBox();
			JComponent c = new JComponent() {
				private LegendGraphic lg;
				{
					// Tests [baseline, challenge] get indexes 0 and 1. Tests [challenge,
					// challenge] both get 0, because without a baseline the challenge tests use
					// the first marker.
					int i = (hasBaseline && isChallenge(t)) ? 1 : 0;
					lg = new LegendGraphic(shapes[i], fills[i]);
				}
				@Override
				public void paintComponent(Graphics g) {
					Graphics2D g2d = (Graphics2D) g;
					lg.draw(g2d, getBounds());
				}
			};
			// The fixed 12×12 preferred and maximum size keeps the marker from being stretched by
			// the box.
			c.setPreferredSize(new Dimension(12, 12));
			c.setMaximumSize(new Dimension(12, 12));
			line.add(c);
			line.add(Box.createHorizontalStrut(6));
			line.add(new Text(new AttributedString(legendText(t), TovaStyle.normal()).getIterator(), Alignment.LEFT));
			line.add(Box.createHorizontalGlue());
			b.add(line);
		}
		return b;
	}

	/** Builds one chart of total standard scores by age, split into baseline and challenge tests */
	private static ChartPanel comparisonChart(String name, Norms norm, List<TestInfo> tests) throws IOException {
		// Two series of three parallel lists each, where one index is one test, in date order.
		List<Double> baselineAges = new ArrayList<Double>();
		List<Integer> baselineScores = new ArrayList<Integer>();
		List<Boolean> baselineValidity = new ArrayList<Boolean>();

		List<Double> challengeAges = new ArrayList<Double>();
		List<Integer> challengeScores = new ArrayList<Integer>();
		List<Boolean> challengeValidity = new ArrayList<Boolean>();

		for (TestInfo test: tests) {
			Map<Group,Analysis> blocks = Analysis.analyze(TestPattern.getForTest(test), test.getResponses(), SessionSettings.DEFAULT_ANTICIPATORY_TIME);
			Map<Norms,Map<Group,MeanVariance>> norms = test.getNorms();
			Interpretation interpret = new Interpretation(test, norms, blocks);
			// Tests whose interpretation is not usable appear in neither series, though they still
			// appear in the legend.
			if (!interpret.isUsable()) continue;
			if (isChallenge(test)) {
				challengeAges.add(test.getAge());
				// Only the total group is scored, so blocks must contain Group.T for every usable
				// test.
				challengeScores.add(interpret.standardScore(Group.T, norm));
				challengeValidity.add(blocks.get(Group.T).isValid());
			} else {
				baselineAges.add(test.getAge());
				baselineScores.add(interpret.standardScore(Group.T, norm));
				baselineValidity.add(blocks.get(Group.T).isValid());
			}
		}
		return TovaChartFactory.makeComparisonTreatmentChart(name,
				baselineAges, baselineScores, baselineValidity,
				challengeAges, challengeScores, challengeValidity);
	}

}
