/*
 * Draws four step charts showing how errors build up over a test: commission, omission,
 * anticipatory and all errors. The constructor walks the responses once. Each response moves x on
 * by one stimulus, and each error type present appends a point one unit lower, so every series
 * descends from the pattern size. It also records interrupt positions before building the charts.
 * makeErrorDescentChart reads the interrupts, quarters and pattern fields, so these must be set
 * before it is called. For commission and omission, makeNormDataset adds a gray band between the
 * expected descent and the abnormal descent, both derived from per-group norm means and standard
 * deviations.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.Response;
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
import java.util.EnumSet;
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
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ErrorGraphsPage extends ReflowableBox {
    private final EnumSet<Group> quarters;
    private final TestPattern pattern;
	/**
	 * Positions at which a response was flagged as an error or an interrupt. The list is filled in
	 * the constructor before any chart is made, and each chart draws every entry as a red marker.
	 */
	List<Double> interrupts = new ArrayList<Double>();
    private static String TEXT =
        "This page graphically presents the errors over the course of the T.O.V.A. test. "
        + "The line descends one unit for each error that occurs, and moves one unit to the right "
        + "with every stimulus presentation. "
        + "Gray areas indicate the expected path of performance for Commission and Omission Errors. "
        + "Red vertical lines indicate user interrupts or hardware errors.";

    public ErrorGraphsPage(TestInfo test, Map<Norms,Map<Group,MeanVariance>> norms) {
		add(new Text(new AttributedString(TEXT, TovaStyle.detail()).getIterator(), Alignment.JUSTIFY));

		XYSeries commission = new XYSeries("Commission Errors");
		XYSeries anticipatory = new XYSeries("Anticipatory Responses");
		XYSeries omission = new XYSeries("Omission Errors");
		XYSeries all = new XYSeries("All Errors");

		// Formats above 4 are split into two halves and the others into four quarters. This set
		// drives the steps of the norm band and the labels on the top axis.
		if (test.getFormat()>4) {
            quarters = EnumSet.range(Group.H1, Group.H2);
        } else {
            quarters = EnumSet.range(Group.Q1, Group.Q4);
        }
        pattern = TestPattern.getForTest(test);
		int max = pattern.size();
		int isi=0;
		// Every series starts at (0, max), so the descent is measured from the total stimulus
		// count.
		commission.add(0, max);
		anticipatory.add(0, max);
		omission.add(0, max);
		all.add(0, max);
		for (Response r : test.getResponses()) {
			Set<Response.Type> err = r.errors(150, pattern.isTarget(isi));
			isi++;
			// getItemCount already includes the starting point. A first commission error at
			// response 5 is therefore plotted at (5, max-1), and the k-th error at max-k.
			if (err.contains(Response.Type.COMMISSION)) {
				commission.add(isi, max-commission.getItemCount());
			}
			if (err.contains(Response.Type.ANTICIPATORY)) {
				anticipatory.add(isi, max-anticipatory.getItemCount());
			}
			if (err.contains(Response.Type.OMISSION)) {
				omission.add(isi, max-omission.getItemCount());
			}
			if (!err.isEmpty()) {
				all.add(isi, max-all.getItemCount());
			}
			if (r.isError() || r.isInterrupt())
				interrupts.add((double)isi);
		}
		// This runs only when the response count equals the pattern size. After k errors a series
		// holds k+1 points and its last y is max-k. Adding max-(k+1)+1 = max-k at x=max extends
		// the line flat to the right edge without another step down.
		if (isi == max) {
		    // Avoid chopping off the right end of the chart in case the last error was an omission error.
			commission.add(max, max-commission.getItemCount()+1);
			anticipatory.add(max, max-anticipatory.getItemCount()+1);
			omission.add(max, max-omission.getItemCount()+1);
			all.add(max, max-all.getItemCount()+1);
		}

		Container charts = new JPanel(new GridLayout(2,2));
		charts.add(makeErrorDescentChart("Commission Errors", max, commission, norms==null ? null: norms.get(Norms.COMMISSION), true));
		charts.add(makeErrorDescentChart("Omission Errors", max, omission, norms==null ? null : norms.get(Norms.OMISSION), false));
		charts.add(makeErrorDescentChart("Anticipatory Responses", max, anticipatory, null, false));
		charts.add(makeErrorDescentChart("All Errors", max, all, null, false));
		add(charts);
    }

    /**
     * Returns the factor that turns a commission percentage for group g into a count: the
     * section's non-targets divided by 100. For example, a section of 160 with 40 targets gives
     * 120/100, so a 5 percent mean becomes 6 errors.
     */
    private double commissionPercentToCount(Group g) {
    	// commission = percent of non-targets * total non-targets / 100
        int nontargets = pattern.sectionSize() - pattern.targets(g.ordinal());
		return ((double)nontargets)/100.0;
	}
    /**
     * The same factor for omission, using the targets in the section. The group's enum ordinal
     * selects the section.
     */
    private double omissionPercentToCount(Group g) {
    	// omission = percent of targets * total targets / 100
    	int targets = pattern.targets(g.ordinal());
		return ((double)targets)/100.0;
	}

    /**
     * Steps through the groups and moves x on by one section each time. The norm line drops by the
     * mean converted to a count. The abnormal line drops by that amount plus four thirds of the
     * converted standard deviation, so it falls faster. Both lines start at the pattern size like
     * the error series, and the totals accumulate across groups.
     */
    private XYDataset makeNormDataset(Map<Group,MeanVariance> norms, boolean commission) {
        XYSeries norm = new XYSeries("Norm");
        XYSeries abnormal = new XYSeries("Abnormal");

        int isi = 0;
        double n;
        double normCumulative = pattern.size();
        double abnormalCumulative = pattern.size();
        norm.add(0, pattern.size());
        abnormal.add(0, pattern.size());
        for (Group g : quarters) {
        	isi += pattern.sectionSize();
        	double r = commission ? commissionPercentToCount(g) : omissionPercentToCount(g);
        	n = norms.get(g).getMean() * r;
        	double a = norms.get(g).getStddev() * r * 4.0/3.0;
        	normCumulative -= n;
        	norm.add(isi, normCumulative);
        	abnormalCumulative -= (n+a);
        	abnormal.add(isi, abnormalCumulative);
        }


        XYSeriesCollection normSeries = new XYSeriesCollection();
        normSeries.addSeries(norm);
        normSeries.addSeries(abnormal);
        return normSeries;
    }

    private Component makeErrorDescentChart(String name, int max, XYSeries data, Map<Group,MeanVariance> norms, boolean commission) {
        ValueAxis domainAxis = new NumberAxis("");
        NumberAxis rangeAxis = new NumberAxis("Correct Responses");

        TickUnits quarterTicks = new TickUnits();
        // One tick per section, so the gridlines mark group boundaries. The numeric labels are
        // hidden, and the symbol axis added below names the groups instead.
        quarterTicks.add(new NumberTickUnit(pattern.sectionSize()));
        domainAxis.setStandardTickUnits(quarterTicks);
        domainAxis.setUpperBound(max);
        domainAxis.setUpperMargin(0);
        domainAxis.setTickLabelsVisible(false);

        // The vertical range runs from one section below the pattern size to two above it, so any
        // descent deeper than one section's worth of stimuli falls below the visible area.
        rangeAxis.setRange(pattern.size()-pattern.sectionSize(), pattern.size()+2);

        XYItemRenderer r = new XYStepRenderer();
        XYPlot plot = new XYPlot(new XYSeriesCollection(data), domainAxis, rangeAxis, r);

        if (norms != null) {
            // Shades the area between the norm and abnormal series in light gray. It sits on
            // dataset index 1, so the error series on index 0 keeps the step renderer.
            XYDifferenceRenderer diff = new XYDifferenceRenderer(Color.lightGray, Color.lightGray, false);
        	diff.setPaint(Color.GRAY);
            plot.setDataset(1, makeNormDataset(norms, commission));
            plot.setRenderer(1, diff);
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
        // Secondary axis, placed on top, labelled with the names of the groups in quarters, in set
        // order.
        SymbolAxis quarterAxis = new SymbolAxis("", names);
        plot.setDomainAxis(1, quarterAxis);
        plot.setDomainAxisLocation(1, AxisLocation.TOP_OR_RIGHT);

        JFreeChart chart = new JFreeChart(name, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        chart.setBackgroundPaint(null);
        return new TovaChartPanel(chart);
    }
}
