/*
 * Builds a report page that plots each test section's responses as a scatter chart of reaction
 * time in milliseconds against trial number, with a legend at the end. The constructor walks the
 * test's groups in the set's iteration order and passes one shared PostCommissionIterator to
 * makeRawChart for each group. Each chart therefore consumes the next block of responses, so the
 * calls must stay in that order. makeRawChart sorts each response into a series by whether it has
 * times, is anticipatory, is on a target trial or follows a commission error, and gives each
 * series its own renderer, shape and color. RawLegend draws the same static shapes and colors by
 * hand, so its key matches the charts.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.PostCommissionIterator;
import com.beldevia.data.Response;
import com.beldevia.data.SessionSettings;
import com.beldevia.data.TestInfo;
import com.beldevia.data.TestPattern;
import com.beldevia.reports.Group;
import com.beldevia.reports.layout.Alignment;
import com.beldevia.reports.layout.FontComponent;
import com.beldevia.reports.layout.ReflowableBox;
import com.beldevia.reports.layout.Text;
import com.beldevia.util.MeanVariance;

import java.awt.BasicStroke;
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

public class RawDataGraphsPage extends ReflowableBox
{
	/**
	 * Shown justified at the top of the page; its description of marks and colors has to stay in
	 * step with the renderers in makeRawChart and with RawLegend.
	 */
	private static String TEXT = "This page graphically displays the subject's responses. "
			+ "Black squares mark correct responses and correct nonresponses. Red 'X's mark commission errors and "
			+ "anticipatory responses. Red 'X's with underlines mark omission errors. The light gray region represents "
			+ "the normal range of responses from the T.O.V.A. normative study. "
			+ "Commission errors and post-commission-error correct responses are linked by a line: "
			+ "A positive slope (light gray) indicates a normal slowdown associated with making an error, "
			+ "while a negative slope (black) indicates an unusual reaction of either a slow commission error or an speedup after an error. ";

	/**
	 * groupNorms may be null or may lack a group; that group's chart then has no normal-range
	 * band.
	 */
	public RawDataGraphsPage(TestInfo test, Map<Group, MeanVariance> groupNorms)
	{
		// stimTicks is static, so these units go into the collection shared by every page; they
		// sit near a quarter, half, three quarters and all of the 162-trial axis (162/4 = 40.5,
		// 162/2 = 81).
		stimTicks.add( new NumberTickUnit(40.0) );
		stimTicks.add( new NumberTickUnit(81.0) );
		stimTicks.add( new NumberTickUnit(121.0) );
		stimTicks.add( new NumberTickUnit(162.0) );
		add(new Text(new AttributedString(TEXT, TovaStyle.detail()).getIterator(), Alignment.JUSTIFY));
		add(Box.createVerticalStrut(5));

		Set<Group> quarters = test.getGroups();
		List<Response> responses = test.getResponses();
		TestPattern pattern = TestPattern.getForTest(test);
		PostCommissionIterator pci = new PostCommissionIterator(responses.iterator(), pattern);
		// offset and limit bound the slice of responses for the current group; with 200 responses
		// and a section size of 162, the first chart gets 162, the second gets 38, and the loop
		// then stops.
		int offset = 0;
		int size = pattern.sectionSize();
		// The loop breaks once the responses run out, so later groups get no row; any responses
		// beyond the last group are not charted.
		for (Group group: quarters){
			int limit = Math.min(offset+size, responses.size());
			JPanel row = new JPanel(new BorderLayout());
			Box labels = Box.createVerticalBox();
			// The strut pushes the group name down from the top of its row.
			labels.add( Box.createVerticalStrut(40) );
			labels.add( new JLabel( group.name() ) );
			row.add(labels, BorderLayout.WEST);
			MeanVariance norm = groupNorms == null ? null : groupNorms.get(group);
			// makeRawChart advances pci by limit-offset responses, which leaves it at the next
			// group's first response.
			row.add(makeRawChart(test, pci, limit-offset, norm));
			add(row);
			if (limit == responses.size()) break;
			offset = limit;
		}
		add(Box.createVerticalStrut(5));
		add(new RawLegend());
	}

	/** Regular spacing between gridlines */
	static NumberTickUnit timeTicks = new NumberTickUnit(150.0);
	/** Tick units for x axis showing trial numbers/stimuli presented */
	static TickUnits stimTicks = new TickUnits();
	/**
	 * Marker shapes are centred on the origin, so the renderers and RawLegend can place them by
	 * translating to the point.
	 */
	static Shape shapeSquare = new Rectangle(-1,-1,2,2);
	static Shape shapeX;
	static GeneralPath shapeOmission;
	static Shape upArrow = ShapeUtilities.createUpTriangle(3);

	static
	{
		// Two diagonals crossing at the origin
		shapeX = new Polygon(new int[]{-2,0,2,0,2,0,-2,0}, new int[]{-2,0,-2,0,2,0,2,0}, 8);
		// The omission marker is the X plus a bar 4 units wide and 1 thick, 4 units below the
		// centre in screen coordinates, which draws the X underlined.
		shapeOmission = new GeneralPath(shapeX);
		shapeOmission.append( new Rectangle(-2,4,4,1), false );
	}

	/**
	 * Length of the current run of consecutive unanswered target trials; a field, reset at the
	 * start of each makeRawChart call.
	 */
	private int omissionRunCount;

	/**
	 * Reads at most count responses from pci and returns a chart panel for them; trial numbers
	 * restart at 1 for each chart.
	 */
	private Component makeRawChart(TestInfo test, PostCommissionIterator pci, int count, MeanVariance norm)
	{
		// The time axis tops out at 1800 ms for test formats above 4 and at 1050 ms otherwise, and
		// off-scale points are clamped relative to this value.
		double timeRange = test.getFormat()>4 ? 1800.0 : 1050.0;
		ValueAxis stim = new NumberAxis("Trial #");
		stim.setLowerBound(0);
		stim.setUpperBound(162.0);
		stim.setStandardTickUnits(stimTicks);
		NumberAxis ms = new NumberAxis("Milliseconds");
		// The axis starts below zero so that points plotted at 0 and the omission-run labels at 30
		// ms stay clear of the bottom edge.
		ms.setLowerBound(-150);
		ms.setAutoRangeStickyZero(true);
		ms.setUpperBound(timeRange);
		ms.setTickUnit(timeTicks);
		XYSeries correct = new XYSeries("Correct response");
		XYSeries pcLineUp = new XYSeries("slower");
		XYSeries pcLineDown = new XYSeries("quicker");
		XYSeries postCommission = new XYSeries("Post-commission response");
		XYSeries error = new XYSeries("Commission or Anticipatory error");
		XYSeries omission = new XYSeries("Ommission error");
		XYSeries outOfRange = new XYSeries("Out of range");
		XYSeries outOfRangeError = new XYSeries("Out of range error");
		XYSeries outOfRangePostComm = new XYSeries("Out of range post-comm");

		// isi is the x value, the 1-based trial number within this chart; lastCommissionIsi of 0.0
		// means no commission error has been seen yet in this chart, because isi never takes that
		// value.
		double isi = 1.0, lastCommissionIsi = 0.0, lastCommissionTime = 0.0;
		List<XYAnnotation> annotations = new ArrayList<XYAnnotation>();
		double omissionRunStart = 0.0;
		List<Double> interrupts = new ArrayList<Double>();
		omissionRunCount = 0;
		// count is decremented only while pci still has responses, and the loop ends at whichever
		// runs out first.
		while (pci.hasNext() && count-- >0)
		{
			Response response = pci.next();
			if (response.hasTimes())
			{
				double time = response.getTimeMs();
				// This test comes first, so an anticipatory response is plotted as an error on
				// target and non-target trials alike, is never clamped to the plot top, and never
				// becomes the commission a later post-commission line starts from.
				if ( response.isAnticipatory(SessionSettings.DEFAULT_ANTICIPATORY_TIME) ) {
					error.add(isi, time);
				} else if ( !pci.isTarget() ) {
					if (time > timeRange) {
						// For example, a 1300 ms commission on a 1050 ms axis is drawn as an
						// outlined arrow at 1025.
						outOfRangeError.add(isi, timeRange-25.0); // just below the plot edge
					} else error.add(isi, time);
					lastCommissionIsi = isi;
					lastCommissionTime = time;
				} else if ( pci.isPostCommission() ) {
					if (time > timeRange) {
						outOfRangePostComm.add(isi, timeRange-25.0);
					} else postCommission.add(isi, time);
					if ( lastCommissionIsi != 0.0 ) {
						// The slope picks the series: a 480 ms post-commission response after a
						// 350 ms commission rises and goes to pcLineUp.
						XYSeries pcLine = time > lastCommissionTime ? pcLineUp : pcLineDown;
						// Every pair goes into the same series, and the renderer joins consecutive
						// points; the null-y point before each commission breaks that join, so
						// each pair is drawn as a separate segment.
						pcLine.add(lastCommissionIsi-0.5, null); // hack to produce a break in the line
						pcLine.add(lastCommissionIsi, lastCommissionTime);
						pcLine.add(isi, time);
					}
				} else {
					if (time > timeRange) {
						outOfRange.add(isi, timeRange-25.0);
					} else correct.add(isi, time);
				}
				// A timed response ends any omission run, and a run of three or more gets a red
				// count label centred over it; omissions on trials 10, 11 and 12 followed by a
				// response on 13 give the label "3" at x = (10 + 12) / 2 = 11.
				if (omissionRunCount >= 3 && isi-1.0 - omissionRunStart > 1.0) {
					XYTextAnnotation label = new XYTextAnnotation(Integer.toString(omissionRunCount), (omissionRunStart + isi-1.0)/2, 30.0);
					label.setPaint(Color.RED);
					label.setTextAnchor(TextAnchor.BOTTOM_CENTER);
					annotations.add(label);
				}
				omissionRunCount = 0; // keep track of omissions in a row
			} else if ( pci.isTarget() ) {
				omission.add(isi, 0.0);
				if (omissionRunCount++ == 0) omissionRunStart = isi;
			} else correct.add(isi, 0.0);
			// Errors and interruptions are collected for red vertical markers, whether or not the
			// response had times.
			if ( response.isError() || response.isInterrupt() ) {
				interrupts.add(isi);
			}
			isi++;
		}
		// A run still open when the loop ends is labelled here; isi-1.0 is then the last trial
		// read.
		if (omissionRunCount >= 3) {
			XYTextAnnotation label = new XYTextAnnotation(Integer.toString(omissionRunCount), (omissionRunStart + isi-1.0)/2, 30.0);
			label.setPaint(Color.RED);
			label.setTextAnchor(TextAnchor.BOTTOM_CENTER);
			annotations.add(label);
		}

		XYDataset correctDataset = new XYSeriesCollection(correct);
		XYDataset omissionDataset = new XYSeriesCollection(omission);
		XYDataset errorDataset = new XYSeriesCollection(error);
		XYDataset postCommissionUpDataset = new XYSeriesCollection(pcLineUp);
		XYDataset postCommissionDownDataset = new XYSeriesCollection(pcLineDown);
		XYDataset postCommissionDataset = new XYSeriesCollection(postCommission);
		XYDataset outOfRangeDataset = new XYSeriesCollection(outOfRange);
		XYDataset outOfRangeErrorDataset = new XYSeriesCollection(outOfRangeError);
		XYDataset outOfRangePostCommDataset = new XYSeriesCollection(outOfRangePostComm);

		// The arguments (false, true) mean shapes without lines; the post-commission link
		// renderers below use (true, false).
		XYLineAndShapeRenderer correctRenderer = new XYLineAndShapeRenderer(false, true);
		correctRenderer.setSeriesShape(0, shapeSquare);
		correctRenderer.setSeriesPaint(0, Color.BLACK);

		XYLineAndShapeRenderer errorRenderer = new XYLineAndShapeRenderer(false, true);
		errorRenderer.setSeriesShape(0, shapeX);
		errorRenderer.setSeriesPaint(0, Color.RED);
		XYLineAndShapeRenderer omissionRenderer = new XYLineAndShapeRenderer(false, true);
		omissionRenderer.setSeriesShape(0, shapeOmission);
		omissionRenderer.setSeriesPaint(0, Color.RED);
		XYLineAndShapeRenderer pcUpRenderer = new XYLineAndShapeRenderer(true, false);
		pcUpRenderer.setSeriesPaint(0, Color.LIGHT_GRAY);
		XYLineAndShapeRenderer pcDownRenderer = new XYLineAndShapeRenderer(true, false);
		pcDownRenderer.setSeriesPaint(0, Color.BLACK);
		XYLineAndShapeRenderer pcRenderer = new XYLineAndShapeRenderer(false, true);
		pcRenderer.setSeriesShape(0, shapeSquare);
		pcRenderer.setSeriesPaint(0, Color.GREEN);

		XYLineAndShapeRenderer outOfRangeRenderer = new XYLineAndShapeRenderer(false, true);
		outOfRangeRenderer.setSeriesShape(0, upArrow);
		outOfRangeRenderer.setSeriesPaint(0, Color.BLACK); // fill color
		outOfRangeRenderer.setSeriesOutlineStroke(0, new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		outOfRangeRenderer.setSeriesShapesFilled(0, true);
		XYLineAndShapeRenderer outOfRangeErrorRenderer = new XYLineAndShapeRenderer(false, true);
		outOfRangeErrorRenderer.setSeriesShape(0, upArrow);
		outOfRangeErrorRenderer.setSeriesOutlinePaint(0, Color.RED);
		outOfRangeErrorRenderer.setSeriesOutlineStroke(0, new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		outOfRangeErrorRenderer.setSeriesShapesFilled(0, false);
		XYLineAndShapeRenderer outOfRangePostCommRenderer = new XYLineAndShapeRenderer(false, true);
		outOfRangePostCommRenderer.setSeriesShape(0, upArrow);
		outOfRangePostCommRenderer.setSeriesPaint(0, Color.GREEN);
		outOfRangePostCommRenderer.setSeriesOutlineStroke(0, new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		outOfRangePostCommRenderer.setSeriesShapesFilled(0, true);

		// Each dataset index is paired with the renderer of the same index, so the two lists must
		// stay aligned.
		XYPlot plot = new XYPlot(correctDataset, stim, ms, correctRenderer);
		plot.setRangeZeroBaselineVisible(true);
		plot.setDataset(1, postCommissionUpDataset);
		plot.setDataset(2, postCommissionDownDataset);
		plot.setDataset(3, postCommissionDataset);
		plot.setDataset(4, omissionDataset);
		plot.setDataset(5, errorDataset);
		plot.setDataset(6, outOfRangeDataset);
		plot.setDataset(7, outOfRangeErrorDataset);
		plot.setDataset(8, outOfRangePostCommDataset);
		plot.setRenderer(1, pcUpRenderer);
		plot.setRenderer(2, pcDownRenderer);
		plot.setRenderer(3, pcRenderer);
		plot.setRenderer(4, omissionRenderer);
		plot.setRenderer(5, errorRenderer);
		plot.setRenderer(6, outOfRangeRenderer);
		plot.setRenderer(7, outOfRangeErrorRenderer);
		plot.setRenderer(8, outOfRangePostCommRenderer);

		if (norm != null) {
			// The band spans the mean plus or minus 4/3 standard deviations; a mean of 400 and a
			// deviation of 90 give a band from 280 to 520 ms.
			double mu = norm.getMean(), sigma43 = norm.getStddev() * 4./3.;
			Marker normMarker = new IntervalMarker(mu-sigma43, mu+sigma43);
			normMarker.setPaint(Color.GRAY);
			normMarker.setAlpha(0.25f);
			// The band goes in the background layer so the points are drawn over it.
			plot.addRangeMarker(normMarker, Layer.BACKGROUND);
		}
		for (Double interrupt: interrupts) {
			Marker interruptMarker = new ValueMarker(interrupt);
			interruptMarker.setPaint(Color.RED);
			plot.addDomainMarker(interruptMarker);
		}
		for (XYAnnotation ann: annotations) {
			plot.addAnnotation(ann);
		}
		// The chart has no title or legend of its own, because the page's single RawLegend serves
		// every chart, and it fills no background.
		JFreeChart chart = new JFreeChart(null, null, plot, false);
		chart.setBackgroundPaint(null);
		ChartPanel chartPanel = new TovaChartPanel(chart);
		// Below this size the panel draws the chart at 648 by 162 and scales it down.
		chartPanel.setMinimumDrawWidth(648);
		chartPanel.setMinimumDrawHeight(162);
		return chartPanel;
	}

	/**
	 * setFontRenderContext must run before layout or painting, because it creates every TextLayout
	 * and sets the sizes; paintComponent uses the layouts without checking them.
	 */
	private class RawLegend extends JComponent implements FontComponent
	{
		private final Font font = new Font("SansSerif", Font.PLAIN, 8);
		private TextLayout correct, errors, omissions, postcommission, offscale, reasonable, unusual, normal, interruption;

		public RawLegend()
		{
			setBorder( BorderFactory.createLineBorder(Color.BLACK, 1) );
		}

		/**
		 * This line height is used for row spacing and for centring the markers.
		 */
		private float getHeight(TextLayout layout) {
			return layout.getAscent() + layout.getDescent() + layout.getLeading();
		}
		public void setFontRenderContext(FontRenderContext context)
		{
			correct = new TextLayout("Correct response", font, context);
			errors = new TextLayout("Commission error or anticipatory response", font, context);
			omissions = new TextLayout("Omission error", font, context);
			postcommission = new TextLayout("Post-commission-error correct response", font, context);
			offscale = new TextLayout("Off-scale response/error", font, context);
			reasonable = new TextLayout("Reasonable commission reaction", font, context);
			unusual = new TextLayout("Unusual commission reaction", font, context);
			normal = new TextLayout("Normal range", font, context);
			interruption = new TextLayout("Interruption", font, context);
			Dimension size = new Dimension();
			// Width fits the wider of the two rows as paintComponent draws them, with their
			// markers, gaps and the border.
			size.width = getInsets().left + getInsets().right + (int)Math.ceil(Math.max(
				76 + correct.getAdvance() + errors.getAdvance() + omissions.getAdvance() + offscale.getAdvance() + normal.getAdvance(),
				64 + postcommission.getAdvance() + reasonable.getAdvance() + unusual.getAdvance() + interruption.getAdvance() ));
			// The height is two text rows plus 10 pixels, which covers the 5-pixel row gap that
			// paintComponent adds.
			size.height = 10 + (int)Math.ceil( getHeight(errors)+getHeight(reasonable) );
			setMinimumSize(size);
			setPreferredSize(size);
			// The height is fixed while the width may stretch.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
		}

		public void paintComponent(Graphics graphics)
		{
			// Drawing goes to a copy of the graphics, disposed at the end, so translations and
			// paints do not carry back to the caller.
			Graphics2D gc = (Graphics2D) graphics.create();
			int height = (int)getHeight(errors);
			Insets insets = getInsets();
			// x is the text start of the current entry, y the text baseline, and ys the vertical
			// centre for markers; each marker is drawn height/2 to the left of its text.
			int x = insets.left+12, y = insets.top + (int)Math.ceil(correct.getAscent()), ys = insets.top + height/2 + 1;
			AffineTransform orig = gc.getTransform();

			gc.setPaint(Color.BLACK);
			// After each marker the saved transform is restored, so the next translation starts
			// again from the component origin.
			gc.translate(x-height/2, ys);
			gc.fill(shapeSquare);
			gc.setTransform(orig);
			correct.draw(gc, x, y);
			x += correct.getAdvance() + 12;

			gc.setPaint(Color.RED);
			gc.translate(x-height/2, ys);
			gc.draw(shapeX);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			errors.draw(gc, x, y);
			x += errors.getAdvance() + 12;

			gc.setPaint(Color.RED);
			gc.translate(x-height/2, ys);
			gc.draw(shapeOmission);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			omissions.draw(gc, x, y);
			x += omissions.getAdvance() + 12;

			// The off-scale entry shows a filled black arrow and, 8 pixels to its right, an
			// outlined red one; the text moves right by 8 and the advance adds 16 more to clear
			// them.
			gc.setPaint(Color.BLACK);
			gc.translate(x-height/2, ys);
			gc.fill(upArrow);
			gc.draw(upArrow);
			gc.setPaint(Color.RED);
			gc.translate(8,0);
			gc.draw(upArrow);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			offscale.draw(gc, x+8, y);
			x += offscale.getAdvance() + 12 + 16;

			// A translucent gray swatch with alpha 0x40, drawn left of the text, stands for the
			// normal-range band.
			gc.setPaint(new Color(0x40808080, true));
			gc.fillRect(x-15, ys-3, 12, 6);
			gc.setPaint(Color.BLACK);
			normal.draw(gc, x, y);

			// The second row starts back at the left edge, one line height plus 5 pixels lower.
			x = insets.left+12;
			y += height + 5;
			ys += height+5;

			// The green square matches pcRenderer's post-commission points.
			gc.setPaint(Color.GREEN);
			gc.translate(x-height/2, ys);
			gc.fill(shapeSquare);
			gc.setTransform(orig);
			gc.setPaint(Color.BLACK);
			postcommission.draw(gc, x, y);
			x += postcommission.getAdvance() + 20;

			// A rising light gray segment and then a falling black one mirror pcUpRenderer and
			// pcDownRenderer; entries in this row are spaced 20 pixels apart to fit the
			// 9-pixel-wide lines.
			gc.setPaint(Color.LIGHT_GRAY);
			gc.drawLine(x-12, ys+3, x-3, ys-3);
			gc.setPaint(Color.BLACK);
			reasonable.draw(gc, x, y);
			x += reasonable.getAdvance() + 20;

			gc.drawLine(x-12, ys-3, x-3, ys+3);
			unusual.draw(gc, x, y);
			x += unusual.getAdvance() + 12;

			gc.setPaint(Color.RED);
			// A short red vertical tick stands for the interruption markers on the charts.
			gc.drawLine(x-4, ys+3, x-4, ys-3);
			gc.setPaint(Color.BLACK);
			interruption.draw(gc, x, y);
			gc.dispose();
		}
	}
}
