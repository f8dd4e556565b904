/*
 * Lays out a comparison page for a list of tests, with one column per test. The constructor
 * analyzes each test's responses against its pattern, wraps the result in an Interpretation, and
 * records the groups that apply and whether each group's block is valid. Halves are used when the
 * format exceeds 4, and four quarters otherwise. It then adds a header row from addHeaders and a
 * four-column chart grid, which four addStandardScoreCharts calls fill with one measure each. The
 * header row and each chart row are padded with blank panels to four cells.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Medication;
import com.beldevia.data.Norms;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JPanel;

public class ComparisonPage extends ReflowableBox {
    private static DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
    private boolean protect;

    public ComparisonPage(List<TestInfo> tests, boolean protect) throws IOException {
		this.protect = protect;
		// The three lists are filled in the order of tests, so index i in each one refers to the
		// same test.
		List<Interpretation> interpretations = new ArrayList<Interpretation>(tests.size());
		List<Set<Group>> quarters = new ArrayList<Set<Group>>(tests.size());
		List<Map<Group,Boolean>> validity = new ArrayList<Map<Group,Boolean>>(tests.size());
		for (TestInfo test : tests) {
		    Map<Group, Analysis> blocks =
		        Analysis.analyze(TestPattern.getForTest(test), test.getResponses(), 150);
		    Map<Norms,Map<Group,MeanVariance>> norms = test.getNorms();
		    interpretations.add(new Interpretation(test, norms, blocks));
		    Set<Group> groups;
		    if (test.getFormat()>4) {
		        groups = EnumSet.of(Group.H1, Group.H2);
		    } else {
		        groups = EnumSet.range(Group.Q1, Group.Q4);
		    }
		    quarters.add(groups);
		    Map<Group, Boolean> v = new TreeMap<Group,Boolean>();
		    for (Group g : groups) {
		        // Validity is recorded for every group of the test, whether or not its block is
		        // usable, because scoring filters on usability separately.
		        v.put(g, blocks.get(g).isValid());
		    }
		    validity.add(v);
		}

		addHeaders(tests);
		// With zero rows and four columns the grid fills row by row. Each call below adds four
		// cells when there are up to four tests, so each measure gets its own row under the
		// matching header column.
		Container charts = new JPanel(new GridLayout(0,4));
		addStandardScoreCharts("RT Variability", Norms.VARIABILITY, interpretations, quarters, validity, charts);
		addStandardScoreCharts("Response Time", Norms.RESPONSE, interpretations, quarters, validity, charts);
		addStandardScoreCharts("Commission Errors", Norms.COMMISSION, interpretations, quarters, validity, charts);
		addStandardScoreCharts("Omission Errors", Norms.OMISSION, interpretations, quarters, validity, charts);
		add(charts);
    }

    /**
     * Returns the name of the first medication whose type is 1, or the fixed text "No challenge",
     * so every header has a fourth line.
     */
    private String getChallengeMed(TestInfo t) {
		for (Medication m : t.getMedications()) {
		    if (m.getType() == 1)
		        return m.getName();
		}
		return "No challenge";
    }

	private void addHeaders(List<TestInfo> tests) {
		Container headers = new JPanel(new GridLayout(1,4));
		int i=0;
		for (TestInfo test : tests) {
			Box b = Box.createVerticalBox();
			String name = test.getSubject().getName();
			// The subject's name is left out when protect is set or the name is empty. The date,
			// modality and challenge lines are always added.
			if (!protect && name.length()>0) {
				b.add(new Text(new AttributedString(name, TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
			}
			b.add(new Text(new AttributedString(date.format(test.getDate().getTime()), TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
			b.add(new Text(new AttributedString(test.isVisual() ? "Visual" : "Auditory", TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
			b.add(new Text(new AttributedString(getChallengeMed(test), TovaStyle.rowHeader()).getIterator(), Alignment.CENTER));
			headers.add(b);
			i++;
		}
		// i carries on from the number of tests, so with two tests two empty panels fill the
		// remaining columns.
		for (; i<4; i++) {
		    headers.add(new JPanel());
		}
        add(headers);
    }

    private void addStandardScoreCharts(String name, Norms norm, List<Interpretation> interpretation, List<Set<Group>> quarters, List<Map<Group, Boolean>> validity, Container charts) {
        int i;
        for (i=0; i<interpretation.size(); i++) {
            // Only groups whose analysis is usable get a score, so an unusable group is missing
            // from this map but still present in the validity map passed with it.
            Map<Group, Integer> scores = new TreeMap<Group, Integer>();
            for (Group q : quarters.get(i)) {
                if (interpretation.get(i).analysis(q).isUsable()) {
                    scores.put(q, interpretation.get(i).standardScore(q, norm));
                }
            }
            charts.add(TovaChartFactory.makeStandardScoreChart(name, null, scores, validity.get(i)));
        }
        for (; i<4; i++)
            charts.add(new JPanel());
    }

}
