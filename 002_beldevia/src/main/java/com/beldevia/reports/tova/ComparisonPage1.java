/*
 * Builds a comparison page that overlays several tests on shared charts instead of giving each
 * test its own column. The constructor analyzes each test and collects three parallel lists: an
 * Interpretation, the groups that apply (halves when the format exceeds 4, otherwise quarters) and
 * per-group validity. It then adds a legend with a colored swatch and a description line per test,
 * a 10-pixel gap, and a 2x2 grid of four charts, each built by standardScoreChart for one norm
 * measure. The legend, the lists and the score lists all follow the order of tests.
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
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComparisonPage1 extends ReflowableBox {
    /**
     * Medium date with short time, used in each legend line.
     */
    private static DateFormat date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
    private boolean protect;

    @SuppressWarnings("serial")
	public ComparisonPage1(List<TestInfo> tests, boolean protect) throws IOException {
		this.protect = protect;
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
		        v.put(g, blocks.get(g).isValid());
		    }
		    validity.add(v);
		}

		add(legend(tests));
		add(Box.createVerticalStrut(10));
		Container charts = new JPanel(new GridLayout(2,2));
		charts.add(standardScoreChart("RT Variability", Norms.VARIABILITY, interpretations, quarters, validity));
		charts.add(standardScoreChart("Response Time", Norms.RESPONSE, interpretations, quarters, validity));
		charts.add(standardScoreChart("Commission Errors", Norms.COMMISSION, interpretations, quarters, validity));
		charts.add(standardScoreChart("Omission Errors", Norms.OMISSION, interpretations, quarters, validity));
		add(charts);
    }

    /**
     * Returns null rather than a placeholder when no medication has type 1, which lets legendText
     * leave that part out.
     */
    private static String getChallengeMed(TestInfo t) {
		for (Medication m : t.getMedications()) {
			if (m.getType() == 1)
				return m.getName();
		}
		return null;
    }

    /**
     * Joins the parts with ", ". For a named, unprotected subject with a challenge medication the
     * result is name, date, medication, then Visual or Auditory. Without the name and the
     * medication only the date and the modality remain.
     */
    private static String legendText(TestInfo test, boolean protect) {
    	StringBuilder sb = new StringBuilder();
    	String s = test.getSubject().getName();
    	if (!protect && s!=null && !s.isEmpty()) {
    		sb.append(s).append(", ");
    	}
    	sb.append(date.format(test.getDate().getTime())).append(", ");
		s = getChallengeMed(test);
		if (s != null) {
		    sb.append(s).append(", ");
		}
		sb.append(test.isVisual() ? "Visual" : "Auditory");
    	return sb.toString();
    }

	private Component legend(List<TestInfo> tests) {
		Box b = new ReflowableBox();
		b.setBorder(TovaStyle.getBorder());
		int i=0;
		for (TestInfo t : tests) {
			Box line = Box.createHorizontalBox();
			// Fills only the area inside the insets, so the 3-pixel empty border on a 12x12
			// component leaves a 6x6 colored square.
			JComponent c = new JComponent() {
				public void paintComponent(Graphics g) {
					Insets in = getInsets();
					g.setColor(getBackground());
					g.fillRect(in.left, in.top, getWidth()-in.right-in.left, getHeight()-in.bottom-in.top);
				}
			};
			c.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			// The swatch color is chosen by the test's position i, which is also the index where
			// standardScoreChart puts that test's scores in scoresList.
			c.setBackground((Color)TovaChartFactory.comparisonPaint(i++));
			c.setOpaque(true);
			c.setPreferredSize(new Dimension(12,12));
			c.setMaximumSize(new Dimension(12,12));
			line.add(c);
			line.add(Box.createHorizontalStrut(6));
			line.add(new Text(new AttributedString(legendText(t, protect), TovaStyle.normal()).getIterator(), Alignment.LEFT));
			line.add(Box.createHorizontalGlue());
			b.add(line);
		}
        return b;
    }

	private static Component standardScoreChart(String name, Norms norm, List<Interpretation> interpretation, List<Set<Group>> quarters, List<Map<Group, Boolean>> validity) {
	    List<Map<Group,Integer>> scoresList = new ArrayList<Map<Group,Integer>>();
        for (int i=0; i<interpretation.size(); i++) {
            // Unusable groups are left out of a test's score map, while its full validity map is
            // passed unchanged. A test with no usable groups still adds an empty map, so the
            // positions stay aligned with the legend.
            Map<Group, Integer> scores = new TreeMap<Group, Integer>();
            for (Group q : quarters.get(i)) {
                if (interpretation.get(i).analysis(q).isUsable()) {
                    scores.put(q, interpretation.get(i).standardScore(q, norm));
                }
            }
            scoresList.add(scores);
        }
		return TovaChartFactory.makeComparisonScoreChart(name, scoresList, validity);
    }
}
