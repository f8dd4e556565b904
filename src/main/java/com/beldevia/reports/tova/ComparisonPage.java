/*
 * Compares up to four tests in columns. Each test is analysed, tests without norms are dropped,
 * and four parallel lists are kept for the rest. A header row gives one column per kept test, and
 * below it a four-column grid gets one row of charts per norm. Empty panels pad every row out to
 * four columns so the columns line up.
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

import java.awt.Container;
import java.awt.GridLayout;
import java.io.IOException;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JPanel;

/* A page that compares up to four tests' standard scores */
public class ComparisonPage extends ReflowableBox {

	/**
	 * A single shared formatter for short date and time in the default locale.
	 */
	private static DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/** The subject's name is omitted if protect == true */
	private boolean protect;

	/** Creates a list of charts that compares analyzed data across up to four tests */
	public ComparisonPage(List<TestInfo> tests, boolean protect) throws IOException {
		this.protect = protect;

		// These lists are filled together, and only for tests that have norms, so index i means
		// the same test in each list.
		List<Interpretation> interpretations = new ArrayList<Interpretation>(tests.size());
		List<Set<Group>> quarters = new ArrayList<Set<Group>>(tests.size());
		List<Map<Group,Boolean>> validity = new ArrayList<Map<Group,Boolean>>(tests.size());
		List<TestInfo> shown = new ArrayList<TestInfo>(tests.size());

		for (TestInfo test: tests) {
			Map<Group, Analysis> blocks = Analysis.analyze(TestPattern.getForTest(test), test.getResponses(), SessionSettings.DEFAULT_ANTICIPATORY_TIME);
			Map<Norms, Map<Group, MeanVariance>> norms = test.getNorms();
			// tests without norms get no charts
			if (norms == null) continue;
			// Only kept tests get a header, so the headers stay aligned with the chart columns.
			shown.add(test);
			interpretations.add(new Interpretation(test, norms, blocks));
			Set<Group> groups = test.getGroups();
			quarters.add(groups);
			// The TreeMap orders groups by their natural order. Every group the test reports must
			// have an entry in blocks.
			Map<Group,Boolean> v = new TreeMap<Group,Boolean>();
			for (Group g: groups) {
				v.put(g, blocks.get(g).isValid());
			}
			validity.add(v);
		}

		addHeaders(shown);

		// With zero rows and four columns, the grid adds a row for every four cells, so each call
		// below fills one row.
		Container charts = new JPanel(new GridLayout(0, 4)); {
			addStandardScoreCharts("RT Variability", Norms.VARIABILITY, interpretations, quarters, validity, charts);
			addStandardScoreCharts("Response Time", Norms.RESPONSE, interpretations, quarters, validity, charts);
			addStandardScoreCharts("Commission Errors", Norms.COMMISSION, interpretations, quarters, validity, charts);
			addStandardScoreCharts("Omission Errors", Norms.OMISSION, interpretations, quarters, validity, charts);
		}
		add(charts);
	}

	/** Returns the challenge medication (type 1) with its dosage, or "No challenge" */
	private String getChallengeMed(TestInfo t) {
		// The first challenge medication found wins. A dosage is appended only when positive: a
		// dosage of 10 gives "name(10mg)", and a dosage of 0 gives just the name.
		for (Medication m: t.getMedications()) if (m.getType() == Medication.CHALLENGE_MED) {
			if (m.getDosage() > 0) return m.getName()+"("+m.getDosage()+"mg)";
			else return m.getName();
		}
		return "No challenge";
	}

	/** Adds a stack of subject name, date, visual/auditory and challenge medication per test */
	private void addHeaders(List<TestInfo> tests) {
		Container headers = new JPanel(new GridLayout(1, 4)); {
			// i counts filled columns so the loop below can pad the header row to four.
			int i = 0;
			for (TestInfo test: tests) {
				Box b = Box.createVerticalBox();
				String name = test.getSubject().getName();
				// The name line is left out when protect is set or the name is empty; the other
				// three lines always appear.
				if (!protect && name.length() > 0)
					b.add(new Text(new AttributedString(name, TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
				b.add(new Text(new AttributedString(date.format(test.getDate().getTime()), TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
				b.add(new Text(new AttributedString(test.isVisual()?"Visual":"Auditory", TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
				b.add(new Text(new AttributedString(getChallengeMed(test), TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
				headers.add(b);
				i++;
			}
			for (; i < 4; i++) headers.add(new JPanel());
		} add(headers);
	}

	/** Adds a set of score charts for each of up to four results to the comparison page */
	private void addStandardScoreCharts(String name, Norms norm, List<Interpretation> interpretation, List<Set<Group>> quarters, List<Map<Group,Boolean>> validity, Container charts) {
		int i;
		// Quarters that are not usable get no score but keep their entry in the validity map
		// passed to the chart.
		for (i = 0; i < interpretation.size(); i++) {
			Map<Group, Integer> scores = new TreeMap<Group, Integer>();
			for (Group q: quarters.get(i)) {
				if (interpretation.get(i).analysis(q).isUsable()) {
					scores.put(q, interpretation.get(i).standardScore(q, norm));
				}
			}
			charts.add(TovaChartFactory.makeStandardScoreChart(name, null, scores, validity.get(i)));
		}
		// Pads the row to four cells so charts for fewer tests keep the same column width.
		for (; i < 4; i++)
			charts.add(new JPanel());

	}

}
