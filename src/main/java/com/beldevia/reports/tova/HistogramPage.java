/*
 * Builds a report page with text, one reaction-time chart and a table of ex-Gaussian parameters
 * per quarter. The chart layers several datasets on one XYPlot: a dashed ex-Gaussian curve fitted
 * to the Group.T correct responses, an optional shaded normal curve from norms, and three
 * histograms of response times. A single pass of PostCommissionIterator sorts the times into those
 * histograms. Each curve is scaled by a count times 50, the ms width of each of the 36 bins over 0
 * to 1800 ms. This turns densities into responses per bin, so the curves line up with the bars.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.PostCommissionIterator;
import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Analysis;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.CopyableTable;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.ExGaussianDistribution;
import com.beldevia.util.MeanVariance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

public class HistogramPage extends ReflowableBox {

    private static String TEXT = "This page is intended for researchers and advanced T.O.V.A. users. " +
            "Clinical interpretation guidelines for the exGaussian parameters will be provided in a future " +
            "version of the T.O.V.A. For more information on interpreting the T.O.V.A. reaction time " +
            "histograms and the exGaussian distribution parameters, please see the T.O.V.A. Clinical Manual.";

    public HistogramPage(TestInfo test, Map<Group, Analysis> blocks, Map<Norms, Map<Group, MeanVariance>> norms) {

        add(new Text((
                new AttributedString(TEXT, TovaStyle.detail()).getIterator()),
                Alignment.JUSTIFY));

        // Running dataset index; each layer takes the next slot, and the norms slot is used up
        // even when norms is null, so the histograms always sit at 2, 3 and 4.
        int numDatasets = 0;

        ValueAxis domainAxis = new NumberAxis("Reaction time (ms)");
        ValueAxis rangeAxis = new NumberAxis("Number of responses");
        XYPlot plot = new XYPlot(null, domainAxis, rangeAxis, null);

        // The fit and its count come from the Group.T analysis; if blocks lacks that entry, get
        // returns null and this line throws.
        addExGaussian(plot, numDatasets++, "ExGaussian fit", blocks.get(Group.T).getExGaussianCorrect(), blocks.get(Group.T).getCorrectResponse().getResponseCount());

        List<Double> postComm = new ArrayList<>();
        List<Double> commission = new ArrayList<>();
        List<Double> correct = new ArrayList<>();
        PostCommissionIterator pci = new PostCommissionIterator(test.getResponses().iterator(), TestPattern.getForTest(test));
        while (pci.hasNext()) {
            Response r = pci.next();
            // Responses without times, error or interrupt responses, and anticipatory ones are
            // left out of every histogram.
            if (!r.hasTimes() || r.isError() || r.isInterrupt() || r.isAnticipatory(SessionSettings.DEFAULT_ANTICIPATORY_TIME))
                continue;
            double time = r.getTimeMs();
            // Not paired with the next test: a post-commission response is also counted below as a
            // commission or correct response, so the histograms overlap.
            if (pci.isPostCommission())
                postComm.add(time);
            // A kept response to a non-target is a commission error; a response to a target is a
            // correct hit.
            if (!pci.isTarget())
                commission.add(time);
            else
                correct.add(time);
        }

        if (norms != null) {
            MeanVariance norm = norms.get(Norms.RESPONSE).get(Group.T);
            MeanVariance om = norms.get(Norms.OMISSION).get(Group.T);
            // The normal curve uses the normative mean and 4/3 of the normative standard deviation
            // as its spread.
            NormalDistributionFunction2D d = new NormalDistributionFunction2D(norm.getMean(), norm.getStddev() * 4 / 3);
            // Expected count: a count chosen by test format times the share not omitted under the
            // norm, then times 50 for the bin width. A 5% mean omission rate keeps 0.95 of the
            // count.
            double scale = (test.getFormat() > 4 ? 162 : 324) * (1 - (om.getMean() / 100));
            scale *= 50;
            Function2D scaled = new ScaledFunction2D(d, scale);
            // Sampled at 200 points over the same 0 to 1800 ms span as the bins.
            XYDataset data = DatasetUtilities.sampleFunction2D(scaled, 0, 1800, 200, "Norms");
            plot.setDataset(numDatasets, data);
            XYAreaRenderer r = new XYAreaRenderer();
            Color c = new Color(96, 96, 96, 128);
            r.setPaint(c);
            plot.setRenderer(numDatasets, r);
        }
        numDatasets++;

        addHistogram(plot, numDatasets++, "Post-commission", new Color(0, 128, 0), postComm);
        addHistogram(plot, numDatasets++, "Commission Errors", new Color(128, 0, 0), commission);
        addHistogram(plot, numDatasets++, "Correct Responses", new Color(128, 128, 128), correct);

        JFreeChart chart = new JFreeChart("Reaction Time Histogram", JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        chart.setBackgroundPaint(null);
        // Shrinks the legend text by two points and adds two units of left padding beside each
        // legend graphic.
        LegendTitle legend = chart.getLegend();
        Font titleFont = legend.getItemFont();
        float smaller = titleFont.getSize2D() - 2f;
        legend.setItemFont(titleFont.deriveFont(smaller));
        RectangleInsets p = legend.getLegendItemGraphicPadding();
        legend.setLegendItemGraphicPadding(new RectangleInsets(p.getTop(), p.getLeft() + 2,
                p.getBottom(), p.getRight()));
        add(new TovaChartPanel(chart));

        add(Box.createVerticalStrut(10));

        // Each field becomes a row across the quarters in blocks. Mu, Sigma and Tau read entries
        // 0, 1 and 2 of the correct-response fit, and Tau's margin of 6 leaves a gap before Skew.
        add(new CopyableTable(new QuarterTable(blocks,
                new QuarterTable.AnalysisField[]{
                        new AbstractField("Mu") {
                            @Override
                            public double getValue(Analysis a) {
                                return a.getExGaussianCorrect()[0];
                            }
                        },
                        new AbstractField("Sigma") {
                            @Override
                            public double getValue(Analysis a) {
                                return a.getExGaussianCorrect()[1];
                            }
                        },
                        new AbstractField("Tau", 6) {
                            @Override
                            public double getValue(Analysis a) {
                                return a.getExGaussianCorrect()[2];
                            }
                        },
                        new AbstractField("Skew") {
                            @Override
                            public double getValue(Analysis a) {
                                return a.getSkew();
                            }

                            // Skew has no unit, so its header drops the ms label and its cells use
                            // shortDecimal rather than the whole-number format.
                            @Override
                            public Component getHeader() {
                                Box box = Box.createHorizontalBox();
                                box.add(new Text(new AttributedString("Skew", TovaStyle.normal()).getIterator(), Alignment.LEFT));
                                box.add(Box.createHorizontalGlue());
                                return box;
                            }

                            @Override
                            public Component getField(Group group, Analysis a) {
                                return new Text(new AttributedString(
                                        TovaStyle.shortDecimal(getValue(a)), TovaStyle.normal()).getIterator(),
                                        Alignment.CENTER);
                            }
                        }})));

        add(new NothingBar());
    }

    /**
     * Multiplies every value of the wrapped function by a fixed factor; it turns probability
     * densities into expected counts per bin.
     */
    private class ScaledFunction2D implements Function2D {
        private Function2D base;
        private double scale;

        public ScaledFunction2D(Function2D base, double scale) {
            this.base = base;
            this.scale = scale;
        }

        @Override
        public double getValue(double x) {
            return scale * base.getValue(x);
        }
    }

    /**
     * Plots the ex-Gaussian density for the given mu, sigma and tau as a dashed black line scaled
     * by correct * 50, sampled at 200 points between 0 and 1800 ms.
     */
    void addExGaussian(XYPlot plot, int n, String name, final double[] muSigmaTau, long correct) {
        Function2D f = new Function2D() {
            @Override
            public double getValue(double x) {
                return ExGaussianDistribution.pdf(x, muSigmaTau);
            }
        };
        Function2D scaled = new ScaledFunction2D(f, correct * 50);
        XYDataset data = DatasetUtilities.sampleFunction2D(scaled, 0, 1800, 200, name);
        plot.setDataset(n, data);
        XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
        r.setLinesVisible(true);
        r.setShapesVisible(false);
        r.setPaint(Color.BLACK);
        // Width 2 with round caps and joins, dashes of 6 on and 2 off.
        Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                1f, new float[]{6, 2}, 0);
        r.setStroke(stroke);
        plot.setRenderer(n, r);
    }

    /**
     * Copies the boxed times into the primitive array HistogramDataset takes, then bins them into
     * 36 bars of 50 ms over 0 to 1800 ms, drawn without outlines.
     */
    void addHistogram(XYPlot plot, int n, String name, Paint color, List<Double> data) {
        double[] d = new double[data.size()];
        int i = 0;
        for (Double dd : data) {
            d[i++] = dd;
        }

        HistogramDataset dataset = new HistogramDataset();
        dataset.addSeries(name, d, 36, 0, 1800);
        plot.setDataset(n, dataset);

        XYBarRenderer r = new XYBarRenderer();
        r.setDrawBarOutline(false);
        r.setPaint(color);
        plot.setRenderer(n, r);
    }

    /**
     * Table row with the name on the left and ms on the right of its header. Its cells show
     * getValue rounded to whole numbers, and each subclass supplies getValue.
     */
    abstract static class AbstractField implements QuarterTable.AnalysisField {

        /**
         * Pattern 0 prints no decimals, so 412.6 shows as 413.
         */
        private static NumberFormat msecFormat = new DecimalFormat("0");
        private final String name;
        private final int bottomMargin;

        protected abstract double getValue(Analysis a);

        public AbstractField(String name) {
            this.name = name;
            this.bottomMargin = 0;
        }

        public AbstractField(String name, int margin) {
            this.name = name;
            this.bottomMargin = margin;
        }

        private AttributedString ms = new AttributedString(" ms", TovaStyle.normal());

        @Override
        public Component getHeader() {
            Box box = Box.createHorizontalBox();
            box.add(new Text(new AttributedString(name, TovaStyle.normal()).getIterator(), Alignment.LEFT));
            box.add(Box.createHorizontalGlue());
            box.add(new Text(ms.getIterator(), Alignment.RIGHT));
            // Only a positive margin adds empty space, and only below the header.
            if (bottomMargin > 0)
                box.setBorder(BorderFactory.createEmptyBorder(0, 0, bottomMargin, 0));
            return box;
        }

        @Override
        public Component getField(Group group, Analysis a) {
            return new Text(new AttributedString(
                    msecFormat.format(getValue(a)), TovaStyle.normal()).getIterator(),
                    Alignment.CENTER);
        }
    }
}
