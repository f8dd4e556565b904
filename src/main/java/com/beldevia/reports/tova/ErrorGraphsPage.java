/*
 * Builds a report page of explanatory text above a two-by-two grid of step charts that trace
 * errors across the test. The constructor walks the responses once. It classifies each response
 * against the test pattern, appends a point to each matching descending series, and records
 * interrupt positions in the interrupts list. Only then does it build the charts, because each
 * chart reads that list for its red markers and reads quarters and pattern for its axes and norm
 * lines. The commission and omission charts also get gray expected-path segments computed per
 * quarter from normative means and standard deviations.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ErrorGraphsPage extends ReflowableBox {

    private final Set<Group> quarters;

    private final TestPattern pattern;

    /**
     * Stimulus positions of error or interrupt responses, 1-based like the x of the error points;
     * filled by the constructor and read by every chart built after it.
     */
    List<Double> interrupts = new ArrayList<>();

    private static String TEXT = "This page graphically presents the errors over the course of the " +
            "T.O.V.A. test. The line descends one unit for each error that occurs, and moves one unit to the " +
            "right with every stimulus presentation. In the Omission and Commission error graphs, the light gray " +
            "lines indicate the lower boundary of the expected path of performance in that quarter (based on the " +
            "T.O.V.A. normative study). For these expected paths, only the slopes of the lines should be compared " +
            "to the subject's performance, not the total number of errors. " +
            "Red vertical lines indicate user interrupts or hardware errors.";

    public ErrorGraphsPage(TestInfo test, Map<Norms, Map<Group, MeanVariance>> norms) {
        add(new Text((
                new AttributedString(TEXT, TovaStyle.detail()).getIterator()),
                Alignment.JUSTIFY));

        XYSeries commission = new XYSeries("Commission Errors");
        XYSeries anticipatory = new XYSeries("Anticipatory Responses");
        XYSeries omission = new XYSeries("Omission Errors");
        XYSeries all = new XYSeries("All Errors");

        quarters = test.getGroups();
        pattern = TestPattern.getForTest(test);
        int max = pattern.size();
        int isi = 0;

        // Each series starts at (0, max). The y of every later error point is max minus the points
        // already in the series, and this first point counts too. So the first error plots at max
        // - 1, the second at max - 2, and so on.
        commission.add(0, max);
        anticipatory.add(0, max);
        omission.add(0, max);
        all.add(0, max);

        for (Response r : test.getResponses()) {
            Set<Response.Type> err = r.errors(SessionSettings.DEFAULT_ANTICIPATORY_TIME, pattern.isTarget(isi));
            // Incremented after the target lookup but before plotting, so the pattern is indexed
            // from 0 while the first response plots at x = 1.
            isi++;
            if (err.contains(Response.Type.COMMISSION))
                commission.add(isi, max - commission.getItemCount());
            if (err.contains(Response.Type.ANTICIPATORY))
                anticipatory.add(isi, max - anticipatory.getItemCount());
            if (err.contains(Response.Type.OMISSION))
                omission.add(isi, max - omission.getItemCount());
            // A response with several error types still lowers All Errors by only one step.
            if (!err.isEmpty())
                all.add(isi, max - all.getItemCount());

            // Checked apart from the error types above, so an interrupted response can get a red
            // marker without lowering any series.
            if (r.isError() || r.isInterrupt())
                interrupts.add((double) isi);
        }

        // When the responses cover the whole pattern, each series gets a closing point at x = max,
        // level with its last point, so the step runs to the right edge. With the start point and
        // two errors the count is 3, and the tail sits at max - 3 + 1 = max - 2. With fewer
        // responses the lines stop at their last error.
        if (isi == max) {
            commission.add(max, max - commission.getItemCount() + 1);
            anticipatory.add(max, max - anticipatory.getItemCount() + 1);
            omission.add(max, max - omission.getItemCount() + 1);
            all.add(max, max - all.getItemCount() + 1);
        }

        Container charts = new JPanel(new GridLayout(2, 2));

        // A null norms map, or no entry for that norm, passes null and leaves the chart without
        // expected-path lines; the last two charts never get them.
        charts.add(makeErrorDescentChart("Commission Errors", max, commission, norms == null ? null : norms.get(Norms.COMMISSION), true));
        charts.add(makeErrorDescentChart("Omission Errors", max, omission, norms == null ? null : norms.get(Norms.OMISSION), false));
        charts.add(makeErrorDescentChart("Anticipatory Responses", max, anticipatory, null, false));
        charts.add(makeErrorDescentChart("All Errors", max, all, null, false));

        add(charts);
    }

    /**
     * Turns a normative percentage into an error count for one quarter, taken over the quarter's
     * non-targets: 120 non-targets give 1.2 errors per percent.
     */
    private double commissionPercentToCount(Group g) {
        int nontargets = pattern.sectionSize() - pattern.targets(g.ordinal());
        return ((double) nontargets) / 100;
    }

    private double omissionPercentToCount(Group g) {
        int targets = pattern.targets(g.ordinal());
        return ((double) targets) / 100;
    }

    /**
     * Returns the height in force at x: the y of the last point whose x is at most x, or the start
     * height pattern.size() if there is none. The early break relies on points being ordered by x,
     * as the constructor adds them.
     */
    private double findYforX(XYSeries data, int x) {
        double y = pattern.size();
        for (int i = 0; i < data.getItemCount(); ++i) {
            if (data.getX(i).intValue() <= x) {
                y = data.getY(i).doubleValue();
            } else {
                break;
            }
        }
        return y;
    }

    /**
     * Makes one gray segment per quarter, each quarter sectionSize stimuli long in the set's
     * iteration order. Each segment starts at the subject's own height at the quarter start and
     * falls by the mean count plus 4/3 of the standard-deviation count by the quarter end, so only
     * its slope is comparable.
     */
    private XYDataset makeNormDataset(XYSeries data, Map<Group, MeanVariance> norms, boolean commission) {
        XYSeries abnormal = new XYSeries("Abnormal");
        int isi = 0;
        double r, n, a;

        for (Group g : quarters) {
            r = commission ?
                    commissionPercentToCount(g) :
                    omissionPercentToCount(g);
            n = norms.get(g).getMean() * r;
            a = norms.get(g).getStddev() * r * 4 / 3;
            // The null y breaks the line so the previous quarter's end is not joined to this
            // start.
            abnormal.add(isi, null);
            double base = findYforX(data, isi);
            abnormal.add(isi, base);
            isi += pattern.sectionSize();
            abnormal.add(isi, base - n - a);
        }

        return new XYSeriesCollection(abnormal);
    }

    private Component makeErrorDescentChart(String name, int max, XYSeries data,
                                            Map<Group, MeanVariance> norms, boolean commission) {

        ValueAxis domainAxis = new NumberAxis("");
        NumberAxis rangeAxis = new NumberAxis("Correct Responses");
        TickUnits quarterTicks = new TickUnits();
        // One tick unit of sectionSize puts gridlines on quarter boundaries; quarter names come
        // from the symbol axis instead of tick labels.
        quarterTicks.add(new NumberTickUnit(pattern.sectionSize()));
        domainAxis.setStandardTickUnits(quarterTicks);
        domainAxis.setUpperBound(max);
        domainAxis.setUpperMargin(0);
        domainAxis.setTickLabelsVisible(false);
        // Shows one quarter's worth of descent below the start height plus two units of headroom;
        // lines that drop further leave the visible range.
        rangeAxis.setRange(pattern.size() - pattern.sectionSize(), pattern.size() + 2);

        XYItemRenderer r = new XYStepRenderer();
        XYPlot plot = new XYPlot(new XYSeriesCollection(data), domainAxis, rangeAxis, r);

        if (norms != null) {
            XYLineAndShapeRenderer line = new XYLineAndShapeRenderer(true, false);
            line.setPaint(Color.lightGray);
            plot.setDataset(1, makeNormDataset(data, norms, commission));
            plot.setRenderer(1, line);
        }

        for (Double interrupt : interrupts) {
            Marker interruptMarker = new ValueMarker(interrupt);
            interruptMarker.setPaint(Color.RED);
            plot.addDomainMarker(interruptMarker);
        }

        String[] names = new String[quarters.size()];
        int i = 0;
        for (Group g : quarters) {
            names[i++] = g.name();
        }

        SymbolAxis quarterAxis = new SymbolAxis("", names);
        // The top axis labels quarters by name, in the same set order that makeNormDataset walks.
        plot.setDomainAxis(1, quarterAxis);
        plot.setDomainAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
        JFreeChart chart = new JFreeChart(name, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(null);
        return new TovaChartPanel(chart);
    }
}
