/*
 * Draws four standard-score charts in a 2x2 grid, one per norm, each plotting the test's quarters,
 * or its halves for formats above 4. Validity is gathered once for every period and shared by all
 * charts, while each chart collects scores only for the periods that are usable.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.TestInfo;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.ReflowableBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;

public class StandardScoreGraphsPage extends ReflowableBox {
    public StandardScoreGraphsPage(TestInfo test, Interpretation interpretation) {
        Set<Group> quarters;
        if (test.getFormat() > 4)
            quarters = EnumSet.of(Group.H1, Group.H2);
        else
            quarters = EnumSet.range(Group.Q1, Group.Q4);

        // The TreeMap keeps the periods in enum order for the charts.
        Map<Group, Boolean> validity = new TreeMap<Group, Boolean>();
        for (Group q : quarters) {
            validity.put(q, interpretation.analysis(q).isValid());
        }

        // The grid fills row by row, with variability and response time on top and commission and
        // omission below; only the left column carries the "Standard Score" axis label.
        Container charts = new JPanel(new GridLayout(2, 2));
        charts.add(makeStandardScoreChart("RT Variability", "Standard Score",
            Norms.VARIABILITY, interpretation, quarters, validity));
        charts.add(makeStandardScoreChart("Response Time", null,
            Norms.RESPONSE, interpretation, quarters, validity));
        charts.add(makeStandardScoreChart("Commission Errors",
            "Standard Score", Norms.COMMISSION, interpretation, quarters,
            validity));
        charts.add(makeStandardScoreChart("Omission Errors", null,
            Norms.OMISSION, interpretation, quarters, validity));
        add(charts);
    }

    private Component makeStandardScoreChart(String name, String label, Norms norm, Interpretation interpretation, Set<Group> quarters, Map<Group,Boolean> validity) {
        Map<Group, Integer> scores = new TreeMap<Group, Integer>();
        // An unusable period gets no score entry but keeps its validity flag.
        for (Group q : quarters) {
            if (interpretation.analysis(q).isUsable())
                scores.put(q, interpretation.standardScore(q, norm));
        }
        return TovaChartFactory.makeStandardScoreChart(name, label, scores,
            validity);
    }
}
