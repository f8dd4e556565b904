/*
 * Builds the second page of a comparison report from a list of test sessions. The sessions are
 * first sorted by date, earliest first. The page then stacks a per-session legend, a key
 * explaining the two marker styles, and a 2x2 grid of charts for four norm measures. A session
 * counts as baseline when none of its medications has a type other than 0. That split decides both
 * the legend marker for a session and which chart series its score goes into. The marker shapes
 * and paints are read once from the treatment chart drawing supplier and are shared by every
 * legend graphic.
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

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Rectangle;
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
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.title.LegendGraphic;

/**
 * Comparison report page 2: a legend of the sessions and a 2x2 grid of comparison charts.
 * 
 */
public class ComparisonPage2 extends ReflowableBox
{
	/**
	 * One shared formatter, short date and short time in the default locale, used for every legend
	 * line.
	 */
	private static DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Constructor ComparisonPage2
	 */
	public ComparisonPage2(List<TestInfo> tests, boolean protect) throws IOException
	{
		// Sorts the caller's list in place, so the session legend, and each chart series built
		// from it, follows date order.
		Collections.sort(tests, new Comparator<TestInfo>()
		{
			@Override
			public int compare(TestInfo t1, TestInfo t2)
			{
				return t1.getDate().compareTo(t2.getDate());
			}
		});

		this.add(legend(tests));
		this.add(Box.createVerticalStrut(5));
		// The key for the two marker styles, centred between glue, placed after the per-session
		// list.
		this.add(legend());
		this.add(Box.createVerticalStrut(10));

		// Fixed grid order: variability and response time on top, commission and omission errors
		// below.
		JPanel charts = new JPanel(new GridLayout(2, 2));
		charts.add(comparisonChart("RT Variability", Norms.VARIABILITY, tests));
		charts.add(comparisonChart("Response Time", Norms.RESPONSE, tests));
		charts.add(comparisonChart("Commission Errors", Norms.COMMISSION, tests));
		charts.add(comparisonChart("Omission Errors", Norms.OMISSION, tests));
		this.add(charts);

	}

  /**
     * A session is baseline only if all its medications have type 0.
     */
    private static boolean isBaseline(TestInfo t) 
    { 
      // A session with no medications also counts as baseline, because the loop never runs and the
      // method returns true.
      for (Medication m : t.getMedications()) { 
        if (m.getType() != 0) return false; 
      } 
      return true; 
    } 
    
  
	/**
	 * Returns the first medication of type 1, with its dosage if one is set.
	 */
	private static String getChallengeMed(TestInfo t)
	{
		for (Medication m : t.getMedications())
		{
			// Only the first type-1 medication is named. A non-baseline session whose medications
			// are all of other non-zero types gets no medication text.
			if (m.getType() == 1)
			{
				if (m.getDosage() > 0)
					return m.getName() + "(" + m.getDosage() + "mg)";
				else
					return m.getName();
			}
		}
		// Null tells legendText to leave out the medication part.
		return null;
	}

	private static String legendText(TestInfo t)
	{
		StringBuilder sb = new StringBuilder();
		// Builds "date, medication, modality", for example a short date-time, then "name(dosage
		// mg)" only if a type-1 medication exists, then Visual or Auditory.
		sb.append(date.format(t.getDate().getTime())).append(", ");
		String chal = getChallengeMed(t);
		if (chal != null)
			sb.append(chal).append(", ");
		sb.append(t.isVisual() ? "Visual" : "Auditory");
		return sb.toString();
	}

	private static Component legend(List<TestInfo> tests)
	{
		Box b = new ReflowableBox();
		b.setBorder(TovaStyle.getBorder());
		for (TestInfo t : tests)
		{
			Box line = Box.createHorizontalBox();

			// A non-baseline session gets the second marker, index 1; a baseline session gets the
			// first, index 0.
			line.add(new LegendGraphicComponent(!isBaseline(t)));

			// The gap between marker and text is half the detail font size.
			line.add(Box.createHorizontalStrut(TovaStyle.detailFont.getSize() / 2));

			line.add(new Text(new AttributedString(legendText(t), TovaStyle.detail()).getIterator(),
					Alignment.LEFT));
			line.add(Box.createHorizontalGlue());
			b.add(line);
		}
		return b;
	}

	private Component legend()
	{
		Box c = Box.createHorizontalBox();
		c.add(Box.createHorizontalGlue());

		JPanel b = new JPanel();
		b.setBorder(TovaStyle.getBorder());

		int size = TovaStyle.normalFont.getSize();

		b.add(new LegendGraphicComponent(false));
		b.add(new Text(new AttributedString("Baseline session (no treatment noted)", TovaStyle.normal())
				.getIterator(), Alignment.LEFT));

		b.add(Box.createHorizontalStrut(size * 2));

		b.add(new LegendGraphicComponent(true));
		b
				.add(new Text(new AttributedString("Session with/after treatment", TovaStyle.normal())
						.getIterator(), Alignment.LEFT));

		c.add(b);
		c.add(Box.createHorizontalGlue());
		return c;
	}

	static class LegendGraphicComponent extends JComponent
	{
		/**
		 * Index 0 holds the baseline marker and index 1 the treatment marker. Both are filled by
		 * the static block below, in the order the supplier hands out shapes and paints.
		 */
		static Shape[] shapes = new Shape[2];

		static Paint[] fills = new Paint[2];
		static 
		{
		
			DrawingSupplier dds = TovaChartFactory.makeTreatmentChartDrawingSupplier(true);
			shapes[0] = dds.getNextShape();
			fills[0] = dds.getNextPaint();
			shapes[1] = dds.getNextShape();
			fills[1] = dds.getNextPaint();
		}

		private LegendGraphic lg;

		public LegendGraphicComponent(boolean challenge)
		{
			int i = challenge ? 1 : 0;
			lg = new LegendGraphic(shapes[i], fills[i]);
			int size = TovaStyle.detailFont.getSize();
			Dimension dim = new Dimension(size, size);
			setPreferredSize(dim);
			// The maximum size equals the preferred size, a square one detail-font-size wide, so
			// the box layouts cannot stretch the graphic.
			setMaximumSize(dim);
		}

		/*
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			// Draws the JFreeChart legend graphic scaled into the component's whole current
			// bounds.
			lg.draw(g2, new Rectangle(getSize()));
		}
	}

	private static ChartPanel comparisonChart(String name, Norms norm, List<TestInfo> tests)
			throws IOException
	{

		List<Double> baselineAges = new ArrayList<Double>();
		List<Integer> baselineScores = new ArrayList<Integer>();
		List<Boolean> baselineValidity = new ArrayList<Boolean>();

		List<Double> challengeAges = new ArrayList<Double>();
		List<Integer> challengeScores = new ArrayList<Integer>();
		List<Boolean> challengeValidity = new ArrayList<Boolean>();

		for (TestInfo test : tests)
		{
			// Each session's responses are analysed per group with the fixed value 150.
			Map<Group, Analysis> blocks = Analysis.analyze(TestPattern.getForTest(test), test
					.getResponses(), 150); // TODO don't hardcode 150
			Map<Norms, Map<Group, MeanVariance>> norms = test.getNorms();
			Interpretation interpret = new Interpretation(test, norms, blocks);
			// Sessions the interpretation rejects are left out of both series.
			if (!interpret.isUsable())
				continue;
			if (isBaseline(test))
			{
				baselineAges.add(test.getAge());
				// Age, score and validity are appended together, so the three lists stay
				// index-aligned per series and keep the date order of the sorted input. The score
				// is taken for group T.
				baselineScores.add(interpret.standardScore(Group.T, norm));
				baselineValidity.add(blocks.get(Group.T).isValid());
			}
			else
			{
				challengeAges.add(test.getAge());
				challengeScores.add(interpret.standardScore(Group.T, norm));
				challengeValidity.add(blocks.get(Group.T).isValid());
			}
		}

		return TovaChartFactory.makeComparisonTreatmentChart(name, baselineAges, baselineScores,
				baselineValidity, challengeAges, challengeScores, challengeValidity);
	}

}
