/*
 * Builds a report page that plots each test section's response times as scatter charts, with a
 * text blurb above and a legend below. The constructor splits the test into two halves (format
 * above 4) or four quarters and makes one chart per section. All charts read from one shared
 * PostCommissionIterator, so each chart picks up where the previous one stopped. makeRawChart
 * sorts each response into a series by kind, gathers labels for omission runs and markers for
 * error or interrupt trials, then layers the series in one XYPlot with a renderer each. RawLegend
 * draws the same static shapes and colours the charts use, so the key matches the plots.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.PostCommissionIterator;
import com.beldevia.data.Response;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.FontComponent;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.ShapeUtilities;

/**
 * Page displaying the "raw" responses from the test as a XY graph of response
 * times.
 */
@SuppressWarnings("serial")
public class RawDataGraphsPage extends ReflowableBox {

	/**
	 * Blurb shown above the graphs in the detail text style.
	 */
	private static String TEXT = "This page graphically displays the subject's responses. "
			+ "Black squares mark correct responses and correct nonresponses. "
			+ "Red 'X's mark commision and anticipatory errors. Red 'X's with underlines "
			+ "mark omission errors. The light gray region represents the normal "
			+ "range of responses from the T.O.V.A. normative study. "
			+ "Commission errors and post-commission-error correct responses are "
			+ "linked by a line: A positive slope (light gray) indicates a normal slowdown "
			+ "associated with making an error, while a negative slope (black) "
			+ "indicates an unusual reaction of either a slow commission error "
			+ "or an speedup after an error. ";

	/**
	 * normRt may be null, or may lack an entry for a section; that chart is then drawn without the
	 * normal-range band.
	 */
	public RawDataGraphsPage(TestInfo test, Map<Group, MeanVariance> normRt) {

		// Add the blurb text above the individual graphs
		this
				.add(new Text(new AttributedString(TEXT, TovaStyle.detail())
						.getIterator(), Alignment.JUSTIFY));
		this.add(Box.createVerticalStrut(5));
		
		Set<Group> quarters;
		// EnumSet iterates in enum declaration order, so sections are charted as H1, H2 or as Q1
		// through Q4.
		if (test.getFormat() > 4) {
			quarters = EnumSet.of(Group.H1, Group.H2);
		} else {
			quarters = EnumSet.range(Group.Q1, Group.Q4);
		}

		List<Response> responses = test.getResponses();
		TestPattern pattern = TestPattern.getForTest(test);
		// A single iterator is shared by every chart: each makeRawChart call consumes up to its
		// count of responses, so the charts must be built in section order.
		PostCommissionIterator pci = new PostCommissionIterator(responses.iterator(), pattern);
		
		int quarterStart = 0;
		int quarterSize = pattern.sectionSize();
		
		for (Group q : quarters) {
			// Clamping to the response count shortens the last section of a short test. For
			// example, with 300 responses and a section size of 162, the first chart gets 162 and
			// the second gets 138, and the loop then stops, so no rows appear for Q3 or Q4.
			int quarterEnd = Math.min(quarterStart + quarterSize, responses.size());

			JPanel row = new JPanel(new BorderLayout());
			
			// Add a block label with piece of vertical padding to line up with the graph's plot 
			Box labelBox = Box.createVerticalBox();
			// The 40 pixel strut pushes the section label down to roughly the top of the plot
			// area.
			labelBox.add(Box.createVerticalStrut(40));
			labelBox.add(new JLabel(q.name()));
			row.add(labelBox, BorderLayout.WEST);
			
			// Make the graph in the CENTER
			MeanVariance normQ = normRt == null ? null : normRt.get(q);
			row.add(makeRawChart(test, pci, quarterEnd - quarterStart, normQ));
			this.add(row);

			// Short test?
			if (quarterEnd == responses.size())
				break;

			quarterStart = quarterEnd;
		}

		this.add(Box.createVerticalStrut(5));
		// The legend comes after every section row, so it explains all charts at once.
		this.add(new RawLegend());
	}

	/**
	 * 150 ms spacing matches the time axis lower bound of -150.
	 */
	static NumberTickUnit timeTicks = new NumberTickUnit(150);
	static TickUnits stimTicks = new TickUnits();	
	{
		// Candidate tick spacings for the trial axis, which NumberAxis chooses among: 40, 81, 121
		// and 162. The largest equals the trial axis upper bound.
		stimTicks.add(new NumberTickUnit(1 * 40));
		stimTicks.add(new NumberTickUnit(2 * 40 + 1));
		stimTicks.add(new NumberTickUnit(3 * 40 + 1));
		stimTicks.add(new NumberTickUnit(4 * 40 + 2));
	}
	/**
	 * The 2x2 square is centred on the origin, because both the renderer and the legend place
	 * shapes by their origin.
	 */
	static Shape shapeSquare = new Rectangle(-1, -1, 2, 2);
	static Shape shapeX;
	static GeneralPath shapeOmission;
	static {
		// The polygon runs out to each corner and back to the centre, so its outline traces an X
		// centred on the origin.
		int[] xPoints = { -2, 0, 2, 0, 2, 0, -2, 0 };
		int[] yPoints = { -2, 0, -2, 0, 2, 0, 2, 0 };
		shapeX = new Polygon(xPoints, yPoints, xPoints.length);
		// Omission marker: the X plus a 4x1 bar two pixels below it, which shows as an underline
		// because screen y grows downward.
		shapeOmission = new GeneralPath(shapeX);
		shapeOmission
				.append(new Rectangle(-2, 4, 4, 1), false);
	}
	/**
	 * Triangle drawn near the top of a chart for responses slower than the time axis can show.
	 */
	static Shape upArrow = ShapeUtilities.createUpTriangle(3);

	/**
	 * Generates a raw data graph for the given test. The graph shows the
	 * subject's response times indexed by each trial in the test (i.e. x-axis
	 * is trial number and y-axis is response time in ms).
	 * 
	 * @param test
	 *            TestInfo object for the test
	 * @param count
	 *            Number of responses to chart
	 * @param responseNorm
	 *            Statistics for the "Normative Rt" marker range
	 */
	private Component makeRawChart(TestInfo test, PostCommissionIterator pci, int count, MeanVariance responseNorm) {
		// Taller time axis for tests with format above 4.
		double timeAxisMax = test.getFormat() > 4 ? 1800 : 1050;
        ValueAxis stimAxis = new NumberAxis("Trial #");
        stimAxis.setLowerBound(0);
        // The trial axis is fixed at 0 to 162 whatever count is, so a shortened last section
        // leaves empty space on the right.
        stimAxis.setUpperBound(162);
        stimAxis.setStandardTickUnits(stimTicks);
        NumberAxis timeAxis = new NumberAxis("Milliseconds");
        // The negative lower bound leaves room below zero, where omissions and nonresponses are
        // plotted at 0 ms.
        timeAxis.setLowerBound(-1 * 150);
        timeAxis.setAutoRangeStickyZero(true);
        timeAxis.setUpperBound(timeAxisMax);
        timeAxis.setTickUnit(timeTicks);

        XYSeries correctSeries = new XYSeries("Correct response");
        XYSeries postCommissionLineUpSeries = new XYSeries("slower");
        XYSeries postCommissionLineDownSeries = new XYSeries("quicker");
        XYSeries postCommissionSeries = new XYSeries("Post-commission response");
        XYSeries errorSeries = new XYSeries("Commission or Anticipatory error");
        XYSeries omitionSeries = new XYSeries("Ommission error");
        XYSeries offScaleSeries = new XYSeries("Out of range");

        /*
         * Scan through all our responses, count numbers, and assign correct, incorrect, and off-scale values
         * to the appropriate series. Also keep the trial numbers of any interrupted trials (error or manual
         * interruption), so we can mark them after the series have been plotted.
         */
        double x = 1;         // X-axis counter (Trial #)
        // 0 means no commission error seen yet; trial numbers start at 1, so 0 never names a real
        // trial.
        double errorX = 0;    // Trial # of last commission error
        double errorTime = 0; // RT of last commission error
        List<XYAnnotation> annotations = new ArrayList<>();
        // Start trial and length of the current run of consecutive target omissions.
        double omissionRunX = 0;
        int omissionRunCount = 0;
        List<Double> interruptions = new ArrayList<>();
        // hasNext is tested first, so the chart ends early if responses run out before count is
        // reached.
        while (pci.hasNext() && count-- > 0) {
        	Response r = pci.next();
            if (r.hasTimes()) {

                // Record any off-scale response (must remain visible on graph if for no other reason).
                double rt = r.getTimeMs();
                // The response is still added at its true time to its own series, which falls off
                // the axis. The arrow at 20 ms below the maximum keeps it visible; for example,
                // with a 1050 ms axis, a 1200 ms response gets an arrow at 1030.
                if (rt > timeAxisMax)
                    offScaleSeries.add(x, timeAxisMax - 20);
                
                // This check comes before the target check, so a response flagged by
                // isAnticipatory(150) is plotted as an error whether or not its trial is a target.
                if (r.isAnticipatory(150)) {
                    errorSeries.add(x, rt);
        		} else if (pci.isTarget()) {
	                // Correct target responses that follow a commission error go to the green
	                // series instead of the black one.
	                if (pci.isPostCommission()) {
	                    postCommissionSeries.add(x, rt);
	                    
	                    // Draw colored line showing change in reaction time
	                    if (errorX != 0) {
	                        // The null point at errorX - 0.5 breaks the line, so each
	                        // error/follow-up pair forms its own segment within one series.
	                        // Example: an error at trial 10 with 300 ms and a post-commission
	                        // response at trial 12 with 420 ms add (9.5, null), (10, 300), (12,
	                        // 420) to the light gray up series; an equal time counts as a speedup.
	                        XYSeries useSeries = (rt > errorTime) ? postCommissionLineUpSeries : postCommissionLineDownSeries;
	                       	useSeries.add(errorX - 0.5, null);
	                        useSeries.add(errorX, errorTime);
	                        useSeries.add(x, rt);
	                    }
	                } else {
	                    correctSeries.add(x, rt);
	                }
        		} else {
                    // A response on a non-target trial is a commission error; its trial and time
                    // are kept for the next post-commission link.
                    errorSeries.add(x, rt);
                    errorX = x;
                    errorTime = rt;
        		}
                
                // Mark end of omission run
                if (omissionRunCount >= 3) {
                    // Label and mark the omission run
                    XYTextAnnotation omissionText= new XYTextAnnotation(Integer.toString(omissionRunCount), (omissionRunX + x - 1) / 2, 30);
                    omissionText.setPaint(Color.RED);
                    omissionText.setTextAnchor(TextAnchor.BOTTOM_CENTER);
                    annotations.add(omissionText);
                }
                // Any timed response ends an omission run, even a non-target or anticipatory one;
                // runs shorter than three are dropped without a label.
                omissionRunCount = 0;
            } else {
            	// No response available
            	if (pci.isTarget()) {
            		// Target with no response is an omission, plotted at 0 ms.
            		omitionSeries.add(x, 0);
                    // Only the first omission of a run records where the run starts.
                    if (omissionRunCount++ == 0) {
                        omissionRunX = x;
                    }
            	} else {
            		// A non-target with no response is a correct nonresponse, shown as a black
            		// square at 0 ms.
            		correctSeries.add(x, 0.0);
            	}
            }

            // Is this marker interesting for any reason?
            if (r.isError() || r.isInterrupt())
                interruptions.add(x);
            
            // One step per response, so trial numbers restart at 1 in each chart.
            x++;
        }

        // Label an omission run that reaches the end of this chart
        if (omissionRunCount >= 3) {
            // x is already one past the last trial here, so the label sits midway between the
            // run's first and last trials. For example, a run starting at 20 with x at 24 is
            // labelled "4" at 21.5, 30 ms up.
            XYTextAnnotation omissionText= new XYTextAnnotation(Integer.toString(omissionRunCount), (omissionRunX + x - 1) / 2, 30);
            omissionText.setPaint(Color.RED);
            omissionText.setTextAnchor(TextAnchor.BOTTOM_CENTER);
            annotations.add(omissionText);
        }
        
        /*
         * Construct the appropriate datasets and renderers for our series and create the plot.
         */
        XYDataset correctRt = new XYSeriesCollection(correctSeries);
        XYDataset omissionRt = new XYSeriesCollection(omitionSeries);
        XYDataset errorRt = new XYSeriesCollection(errorSeries);
        XYDataset postCommissionRtUp = new XYSeriesCollection(postCommissionLineUpSeries);
        XYDataset postCommissionRtDown = new XYSeriesCollection(postCommissionLineDownSeries);
        XYDataset postCommissionRt = new XYSeriesCollection(postCommissionSeries);
        XYDataset offScaleData = new XYSeriesCollection(offScaleSeries);

        // (false, true) means shapes only and no connecting lines; the two post-commission line
        // renderers use the reverse.
        XYLineAndShapeRenderer rt_correct = new XYLineAndShapeRenderer(false, true);
        rt_correct.setSeriesShape(0, shapeSquare);
        rt_correct.setSeriesPaint(0, Color.BLACK);
        XYLineAndShapeRenderer rt_error = new XYLineAndShapeRenderer(false, true);
        rt_error.setSeriesShape(0, shapeX);
        rt_error.setSeriesPaint(0, Color.RED);
        XYLineAndShapeRenderer rt_omission = new XYLineAndShapeRenderer(false, true);
        rt_omission.setSeriesShape(0, shapeOmission);
        rt_omission.setSeriesPaint(0, Color.RED);
        XYLineAndShapeRenderer rt_pcLineUp = new XYLineAndShapeRenderer(true, false);
        rt_pcLineUp.setSeriesPaint(0, Color.LIGHT_GRAY);
        XYLineAndShapeRenderer rt_pcLineDown = new XYLineAndShapeRenderer(true, false);
        rt_pcLineDown.setSeriesPaint(0, Color.BLACK);
        XYLineAndShapeRenderer rt_pc = new XYLineAndShapeRenderer(false, true);
        rt_pc.setSeriesShape(0, shapeSquare);
        rt_pc.setSeriesPaint(0, Color.GREEN);
        XYLineAndShapeRenderer rt_offScale = new XYLineAndShapeRenderer(false, true);
        rt_offScale.setSeriesShape(0, upArrow);
        rt_offScale.setSeriesOutlinePaint(0, Color.RED);
        rt_offScale.setSeriesShapesFilled(0, true);

        // XYPlot draws datasets in reverse index order by default, so off-scale arrows are drawn
        // first and correct squares (index 0) end up on top.
        XYPlot plot = new XYPlot(correctRt, stimAxis, timeAxis, rt_correct);
        plot.setRangeZeroBaselineVisible(true);
        plot.setDataset(1, postCommissionRtUp);
        plot.setDataset(2, postCommissionRtDown);
        plot.setDataset(3, postCommissionRt);
        plot.setDataset(4, omissionRt);
        plot.setDataset(5, errorRt);
        plot.setDataset(6, offScaleData);
        plot.setRenderer(1, rt_pcLineUp);
        plot.setRenderer(2, rt_pcLineDown);
        plot.setRenderer(3, rt_pc);
        plot.setRenderer(4, rt_omission);
        plot.setRenderer(5, rt_error);
        plot.setRenderer(6, rt_offScale);

        // Mark the typical range of response times if we have norms available
        if (responseNorm != null) {
            double mean = responseNorm.getMean();
            double sd = responseNorm.getStddev();
            // The band spans mean ± 4/3 standard deviations. For example, a mean of 400 and a
            // deviation of 90 give 280 to 520 ms.
            double range = sd * 4.0 / 3.0;
            Marker m4 = new IntervalMarker(mean - range, mean + range);
            m4.setPaint(Color.GRAY);
            m4.setAlpha(0.25f);
            // Background layer keeps the band behind the plotted points.
            plot.addRangeMarker(m4, Layer.BACKGROUND);
        }
        
        // Mark interesting points on the timeline
        for (Double interruption : interruptions) {
        	// A red vertical line marks each trial whose response reported an error or interrupt.
        	Marker marker = new ValueMarker(interruption);
        	marker.setPaint(Color.RED);
        	plot.addDomainMarker(marker);
        }
        
        // Add the text label for any omission runs
        for (XYAnnotation annotation : annotations) {
        	plot.addAnnotation(annotation);
        }
        
        // No title and no built-in legend, since RawLegend supplies the key; the null background
        // lets the page show through.
        JFreeChart chart = new JFreeChart(null, null, plot, false);
        chart.setBackgroundPaint(null);
        
        ChartPanel cp = new TovaChartPanel(chart);
        // ChartPanel scales the chart down rather than lay it out below these sizes.
        cp.setMinimumDrawWidth(648);
        cp.setMinimumDrawHeight(162);
        
        return cp;
    }
	
	/**
	 * Legend to accompany color/shape coded key in raw data graphs.
	 */
	private class RawLegend extends JComponent implements FontComponent {
		
		/**
		 * Fixed 8 point font; the layouts below are measured with it.
		 */
		private final Font font = new Font("SansSerif", Font.PLAIN, 8);

		/**
		 * These stay null until setFontRenderContext runs, which must happen before painting or
		 * sizing the legend.
		 */
		private TextLayout correct, errors, omissions, postcommission, offscale,
			reasonable, unusual, normal, interruption;

		public RawLegend() {
			this.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		}
		
		/**
		 * Full line height of a layout, used as the row height.
		 */
		private float getHeight(TextLayout layout) {
			return layout.getAscent() + layout.getDescent() + layout.getLeading();
		}
		
		@Override
		public void setFontRenderContext(FontRenderContext context) {
			correct = new TextLayout("Correct responses", font, context);
			errors = new TextLayout("Commission or anticipatory errors", font, context);
			omissions = new TextLayout("Omission errors", font, context);
			postcommission = new TextLayout("Post-commission-error correct responses", font, context);
			offscale = new TextLayout("Off scale responses", font, context);
			reasonable = new TextLayout("Reasonable commission reaction", font, context);
			unusual = new TextLayout("Unusual commission reaction", font, context);
			normal = new TextLayout("Normal range", font, context);
			interruption = new TextLayout("Interruption", font, context);
			
			Dimension size = new Dimension();
			// Width is the wider of two rows. The first row has six entries plus 80 px of icon
			// gaps (12 before each, with 8 extra before the normal range entry). The second row
			// has three entries plus 52 px (12 + 20 + 20).
			size.width = this.getInsets().left + this.getInsets().right + (int)Math.ceil(Math.max(80 + correct.getAdvance() + errors.getAdvance() + omissions.getAdvance() + offscale.getAdvance() + normal.getAdvance() + interruption.getAdvance(), 52 + postcommission.getAdvance() + reasonable.getAdvance() + unusual.getAdvance()));
			// Two rows, plus room for the 5 px gap between rows and a little spare.
			size.height = 10 + (int)Math.ceil(getHeight(errors) + getHeight(reasonable));
			this.setMinimumSize(size);
			this.setPreferredSize(size);
			// Height is fixed but width unbounded, so a box layout stretches the legend sideways
			// only.
			this.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
		}

		@Override
		public void paintComponent(Graphics g1) {
			// Works on a copy of the Graphics, disposed at the end, so paint and transform changes
			// don't leak to the caller.
			Graphics2D gc = (Graphics2D) g1.create();
			
			int height = (int)getHeight(errors);
			int x, y, ys;

			Insets insets = this.getInsets();
			x = insets.left + 12;
			// ys is each icon's vertical centre and y is the text baseline; x is where each
			// label's text starts, and icons are centred half a row height before it, inside the
			// gap.
			ys = insets.top + height / 2 + 1;
			y = insets.top + (int)Math.ceil(correct.getAscent());
			AffineTransform orig = gc.getTransform();
			gc.setPaint(Color.BLACK);

			// Each icon is drawn by moving the origin to its centre, then restoring the saved
			// transform before the text is drawn.
			gc.translate(x - height / 2, ys);
			gc.fill(shapeSquare);
			gc.setTransform(orig);

			correct.draw(gc, x, y);
			x += correct.getAdvance() + 12;
			gc.setPaint(Color.RED);

			gc.translate(x - height / 2, ys);
			gc.draw(shapeX);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			errors.draw(gc, x, y);
			x += errors.getAdvance() + 12;
			gc.setPaint(Color.RED);

			gc.translate(x - height / 2, ys);
			gc.draw(shapeOmission);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			omissions.draw(gc, x, y);
			x += omissions.getAdvance() + 12;
			gc.setPaint(Color.RED);

			gc.translate(x - height / 2, ys);
			gc.fill(upArrow);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			offscale.draw(gc, x, y);
			x += offscale.getAdvance() + 12 + 8;

			// Translucent gray swatch imitating the normal-range band; the extra 8 px from above
			// make room for it.
			gc.setPaint(new Color(0x40808080, true));
			gc.fillRect(x - 15, ys - 3, 12, 6);
			gc.setPaint(Color.BLACK);
			normal.draw(gc, x, y);
			x += normal.getAdvance() + 12;
			gc.setPaint(Color.RED);
			// Short red vertical stroke imitating the interruption markers.
			gc.drawLine(x - 4, ys + 3, x - 4, ys - 3);
			gc.setPaint(Color.BLACK);
			interruption.draw(gc,x,y);

			// Second row: post-commission entries, one row height plus 5 px lower.
			x = insets.left + 12;
			y += height + 5;
			ys += height + 5;

			gc.setPaint(Color.GREEN);
			gc.translate(x - height / 2, ys);
			gc.fill(shapeSquare);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			postcommission.draw(gc, x, y);
			x += postcommission.getAdvance() + 20;

			gc.setPaint(Color.LIGHT_GRAY);
			// A rising light gray stroke matches the slowdown series.
			gc.drawLine(x - 12, ys + 3, x - 3, ys - 3);
			gc.setPaint(Color.BLACK);
			reasonable.draw(gc, x, y);
			x += reasonable.getAdvance() + 20;
			// Paint is still black here, so this falling stroke matches the speedup series.
			gc.drawLine(x - 12, ys - 3, x - 3, ys + 3);
			unusual.draw(gc, x, y);
			gc.dispose();
		}
	}
}
