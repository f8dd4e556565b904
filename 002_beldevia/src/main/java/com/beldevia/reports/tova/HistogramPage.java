/*
 * Builds a report page that stacks a justified note, a reaction-time chart and a table of
 * ExGaussian parameters per group, ending with a NothingBar. The chart overlays several datasets
 * on one XYPlot, each at its own index with its own renderer: a dashed ExGaussian curve for group
 * T's correct responses, three histograms from a single pass over the test's responses and, when
 * norms are given, a gray normative area. Each curve is a density multiplied by a response count
 * and by 50, so it is read on the same responses-per-50-ms-bin scale as the histograms.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.data.PostCommissionIterator;
import com.beldevia.data.Response;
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
import java.awt.Paint;
import java.awt.Stroke;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;

public class HistogramPage extends ReflowableBox {

	/**
	 * blocks must hold Group.T, since its analysis is dereferenced directly; norms may be null,
	 * but if given it must map RESPONSE and OMISSION to maps that hold Group.T.
	 */
	public HistogramPage(TestInfo test, Map<Group,Analysis> blocks, Map<Norms, Map<Group,MeanVariance>> norms) {

		add(new Text(new AttributedString(TEXT,TovaStyle.detail()).getIterator(), Alignment.JUSTIFY));

		// Each dataset and renderer pair takes the next index, so no series replaces another on
		// the shared plot.
		int numDatasets = 0;
		ValueAxis domainAxis = new NumberAxis("Reaction time (ms)"); 
		ValueAxis rangeAxis = new NumberAxis("Number of responses");
		XYPlot plot = new XYPlot(null, domainAxis, rangeAxis, null);

		// A density integrates to 1, so multiplying it by the response count and by 50 gives
		// counts per 50 ms bin: with 300 correct responses and a density of 0.002 at 400 ms the
		// curve reads 300*50*0.002 = 30.
		addExGaussian(plot, numDatasets++, "ExGaussian fit", blocks.get(Group.T).getExGaussianCorrect(), blocks.get(Group.T).getCorrectResponse().getResponseCount());
		List<Double> postComm = new ArrayList<Double>();
		List<Double> commission = new ArrayList<Double>();
		List<Double> correct = new ArrayList<Double>();
		PostCommissionIterator pci = new PostCommissionIterator(test.getResponses().iterator(), TestPattern.getForTest(test));
		while (pci.hasNext()) {
			Response r = pci.next();
			// Responses without times, errors, interrupts and those flagged by isAnticipatory(150)
			// are left out of all three histograms.
			if (!r.hasTimes() || r.isError() || r.isInterrupt() || r.isAnticipatory(150)) continue;
			double time = r.getTimeMs();
			// This test is separate from the target test below, so a post-commission response is
			// also counted as a commission or a correct response, and the histograms overlap.
			if (pci.isPostCommission()) {
				postComm.add(time);
			}
			if (!pci.isTarget()) {
				commission.add(time);
			} else {
				correct.add(time);
			}
		}
		addHistogram(plot, numDatasets++, "Post-commission", new Color(0,128,0), postComm);
		addHistogram(plot, numDatasets++, "Commission Errors", new Color(128,0,0), commission);
		addHistogram(plot, numDatasets++, "Correct Responses", new Color(128,128,128), correct);

		if (norms != null) {
			MeanVariance norm = norms.get(Norms.RESPONSE).get(Group.T);
			MeanVariance om = norms.get(Norms.OMISSION).get(Group.T);
			// The normal curve uses the normative mean and widens the standard deviation by 4/3,
			// so a stddev of 90 becomes 120.
			NormalDistributionFunction2D d = new NormalDistributionFunction2D(
					norm.getMean(), 
					norm.getStddev()*4/3.0);
			// scale the density to the expected number of responses per 50 ms bin
			double scale = (test.getFormat() > 4 ? 162 : 324) * (1-om.getMean()/100d) * 50f;
			// The expected response count is 162 when the format is above 4 and 324 otherwise,
			// reduced by the mean omission percentage: with format 3 and a 4 percent omission
			// mean, the factor is 324*0.96*50 = 15552.
			Function2D scaled = new ScaledFunction2D(d, scale);

			// The curve is sampled at 200 points over 0 to 1800 ms, the same range as the
			// histograms.
			XYDataset data = DatasetUtilities.sampleFunction2D(
					scaled, 0, 1800f, 200, "Norm");
			plot.setDataset(numDatasets, data);
			XYAreaRenderer r = new XYAreaRenderer();
			r.setPaint(Color.LIGHT_GRAY);
			plot.setRenderer(numDatasets, r);
		}
		numDatasets++;
		JFreeChart chart = new JFreeChart("Reaction Time Histogram",
				JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		// A null background paint leaves the chart background unfilled.
		chart.setBackgroundPaint(null);
		add(new TovaChartPanel(chart));

		add(Box.createVerticalStrut(10));
		// Mu, Sigma and Tau read elements 0, 1 and 2 of each analysis's ExGaussian array, the same
		// order passed to the fitted curve.
		add(new CopyableTable(new QuarterTable("ExGaussian Parameters", blocks, new QuarterTable.AnalysisField[] {
			new AbstractField("Mu") { public double getValue(Analysis a) { return a.getExGaussianCorrect()[0]; }	},
			new AbstractField("Sigma") { public double getValue(Analysis a) { return a.getExGaussianCorrect()[1]; }	},
			new AbstractField("Tau") { public double getValue(Analysis a) { return a.getExGaussianCorrect()[2]; }	}
		})));

		add(new NothingBar());
	}

	/**
	 * Scales the values of another function by a constant factor.
	 */
	private class ScaledFunction2D implements Function2D {

		private Function2D base;
		private double scale;

		public ScaledFunction2D(Function2D base, double scale) {
			this.base = base;
			this.scale = scale;
		}

		/**
		 * Multiplies the wrapped function's value at x by the fixed factor.
		 */
		public double getValue(double x) {
			return scale * base.getValue(x);
		}
	}
	
	/**
	 * muSigmaTau is passed unchanged to ExGaussianDistribution.pdf for every sample, and the curve
	 * is scaled by correct*50 in the same way as the normative area.
	 */
	void addExGaussian(XYPlot plot, int n, String name, final double[] muSigmaTau, long correct) {
		Function2D d= new Function2D() {
			public double getValue(double x) {
				return ExGaussianDistribution.pdf(x, muSigmaTau);
			}
		};
		Function2D scaled = new ScaledFunction2D(d, correct*50L);
		XYDataset data = DatasetUtilities.sampleFunction2D(
				scaled, 0.0, 1800f, 200, name);
		plot.setDataset(n, data);

		XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
		r.setLinesVisible(true);
		r.setShapesVisible(false);
		r.setPaint(Color.BLACK);
		// A 2-pixel line drawn 6 units on and 2 off keeps the fit readable over the bars.
		Stroke dashed = new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, 1.0f, new float[] { 6.0f, 2.0f }, 0.0f);
		r.setStroke(dashed);
		plot.setRenderer(n, r);
	}

	void addHistogram(XYPlot plot, int n, String name, Paint color, List<Double> data) {
		double[] d = new double[data.size()];
		int i=0;
		// Unboxes each value into a primitive array, in list order, for HistogramDataset.
		for (Double dd : data) d[i++] = dd;

		HistogramDataset dataset = new HistogramDataset();
		// bin each 50 ms.
		dataset.addSeries(name, d, 36, 0, 1800);
		plot.setDataset(n, dataset);
		XYBarRenderer r = new XYBarRenderer();
		r.setDrawBarOutline(false);
		r.setPaint(color);
		plot.setRenderer(n, r);
	}

	private static String TEXT = 
		"This page is intended for researchers and advanced T.O.V.A. users. " +
		"Clinical interpretation guidelines for the exGaussian parameters will be provided in a future version of the T.O.V.A. " +
		"For more information on interpreting the T.O.V.A. reaction time histograms and the exGaussian distribution parameters, please see the T.O.V.A. Clinical Manual.";
	
	private abstract static class AbstractField implements QuarterTable.AnalysisField {
		/**
		 * The pattern rounds to a whole number and adds " ms", so 412.6 prints as "413 ms".
		 */
		private static NumberFormat statFormat = new DecimalFormat("0 ms");
		private final String name;

		protected abstract double getValue(Analysis a);

		public AbstractField(String name) {
			this.name  = name;
		}

		public Component getHeader() {
			return new Text(new AttributedString(name,TovaStyle.normal()).getIterator(), Alignment.LEFT);
		}

		/**
		 * The group is not used; each column's value comes from the analysis alone.
		 */
		public String getField(Group group, Analysis a) {
			return statFormat.format(getValue(a));
		}

	}

}
