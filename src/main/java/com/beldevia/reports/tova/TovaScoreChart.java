/*
 * Draws a Swing bar chart of standard scores for groups Q1 to Q4 on a fixed 40–120 axis, with
 * solid and dashed reference lines at 80 and 85. paintComponent lays out the title, an optional
 * rotated range label and the axis labels, then stores the plot rectangle in chart. scoreToY and
 * drawBar read that rectangle, so bars are only correct once chart.setBounds has run in the same
 * paint. drawBar clamps each score to the axis, marks out-of-range scores with a red arrow, and
 * prints the group name, score and optional percentile under the bar.
 */
package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.util.Erfc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

public class TovaScoreChart extends JPanel {

	private static final Font titleBase  =
		new Font("SansSerif", Font.BOLD, 14);
	private static final Font axisBase  =
		new Font("SansSerif", Font.PLAIN, 10);
	private Font titleFont, axisFont;
	private final String title, rangeLabel;
	private final Norms norm;
	private final Interpretation interp;
	private final boolean showPercentile;

	public TovaScoreChart(String title, String rangeLabel, Norms norm, Interpretation interpretation) {
		this.title      = title;
		this.rangeLabel = rangeLabel;
		this.norm       = norm;
		this.interp     = interpretation;
		// Controls both the "%ile" axis caption and the percentile row under each bar.
		this.showPercentile = norm==Norms.RESPONSE || norm==Norms.VARIABILITY;
	}
	
	/* Constants and variables to control positioning.
	 * Axis 'height' is scores 40 to 120, with margin added.
	 */
	private static final double MIN = 40.0;
	private static final double MAX = 120.0;
	private static final double MARGIN = 5.0;
	private Rectangle chart = new Rectangle();
	private int inset;
	
	private int scoreToY(double score) {
		// Maps linearly over 90 points (80 plus a 5-point margin at each end), and higher scores
		// give smaller y. With chart.y=30 and height=180, a score of 120 maps to 30+180*5/90=40,
		// and 40 maps to 30+180*85/90=200.
		return chart.y + (int) (chart.height * (MAX - score + MARGIN) / (MAX - MIN + 2 * MARGIN) + 0.5);
	}
	
	static float dashes[] = {2f,2f};
	/**
	 * Triangles centred on the origin, translated later to the bar top: up for scores above MAX,
	 * down for scores below MIN.
	 */
	private static final Shape
		up   = new Polygon(new int [] {  0, 6, -6 }, new int [] { -6,  6, 6 }, 3),
		down = new Polygon(new int [] { -6, 6, 0  }, new int [] { -6, -6, 6 }, 3);

	protected void paintComponent (Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		Stroke oldStroke = g2d.getStroke();
		Color col = g2d.getColor();
		
		// Get the component dimensions
		final int width = getWidth(), height = getHeight();
		
		// Do some set-up
		if (titleFont == null) {
			// titleFont is set only here, so fonts and inset follow the width of the first paint
			// and ignore later resizes.
			if (width < 200) {
				axisFont  =  axisBase.deriveFont(AffineTransform.getScaleInstance(0.75,0.75));
				titleFont = titleBase.deriveFont(AffineTransform.getScaleInstance(0.75,0.75));
				inset = 3; // Slightly smaller inset when area is small
			} else {
				axisFont  = axisBase;
				titleFont = titleBase;
				inset = 6;
			}
		}
				
		// Get some basic dimensions
		TextLayout maxLabel = new TextLayout("120", axisFont, g2d.getFontRenderContext());
		final int labelWidth  =   (int) maxLabel.getBounds().getWidth();
		final int labelHeight =   (int) maxLabel.getBounds().getHeight();
		TextLayout titleLayout = new TextLayout(title, titleFont, g2d.getFontRenderContext());
		final int titleHeight =   (int) (titleLayout.getAscent() + titleLayout.getDescent() + 2 * titleLayout.getLeading());
		
		// Draw the title and compute positions
		titleLayout.draw(g2d, (labelWidth + width - titleLayout.getAdvance())/2, titleLayout.getAscent()); 
		// Starts the plot to the right of the widest axis label, "120".
		int x = labelWidth + inset;
		int y = titleHeight + inset;

		// Add range description and SS axis label
		if (rangeLabel != null) {
			Font rotated = axisFont.deriveFont(AffineTransform.getRotateInstance(-Math.PI/2));
			TextLayout range = new TextLayout(rangeLabel, rotated, g2d.getFontRenderContext());
			// Moves the plot right by one rotated line height so the vertical range label does not
			// overlap the axis labels.
			x += (int) (range.getLeading() + range.getAscent() + range.getDescent());			
			range.draw(g2d, range.getAscent(), (height + range.getAdvance())/2);
			
			// Add "SS" (score scale) axis label
			TextLayout l = new TextLayout("SS", axisFont, g2d.getFontRenderContext());
			float yy = height - inset/2;
			// Lifts "SS" to line up with the value row printed under the bars, right-aligned to
			// the plot's left edge.
			yy -= l.getLeading() + l.getAscent() + 2 * l.getDescent();
			l.draw(g2d, x - l.getAdvance(), yy);
			
			// Add second line for percent axis labels
			if (showPercentile) {
				l = new TextLayout("%ile", axisFont, g2d.getFontRenderContext());
				yy += l.getLeading() + l.getAscent() + l.getDescent();
				l.draw(g2d, x - l.getAdvance(), yy);
			}
		}
		
		// Compute rest of vertical position
		final int ssMargin = (int) (2 * maxLabel.getLeading() + 3 * (maxLabel.getAscent() + maxLabel.getDescent()));
		// Reserves room below the plot for up to three text rows under each bar (name, value,
		// percentile).
		int h = height - y - ssMargin - inset;

		// Save drawing area dimensions
		chart.setBounds(x, y, width - x - inset, h);
		
		// Draw axis labels
		g2d.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, dashes, 0));
		// Draws nine labels from 120 down to 40. The gridline at 80 is skipped because a solid
		// black line is drawn there after the bars.
		for (int i = 120; i >= MIN; i-=10) {
			TextLayout l = new TextLayout(Integer.toString(i), axisFont, g2d.getFontRenderContext());
			y = scoreToY(i);
			g2d.setPaint(Color.BLACK);
			// Right-aligns each label half an inset left of the plot, and offsets it by half the
			// label height to centre it on its gridline.
			l.draw(g2d, chart.x - l.getAdvance() - inset/2, y + labelHeight/2);
			g2d.setPaint(Color.LIGHT_GRAY);
			if (i != 80) g2d.drawLine(chart.x, y, chart.x + chart.width, y);
		}
		
		// Draw box
		g2d.setStroke(oldStroke);
		g2d.setColor(Color.GRAY);
		g2d.drawRect(chart.x, chart.y, chart.width, chart.height);
				
		// Draw bars
		drawBar(g2d, Group.Q1, 0.125, 0.1, Color.DARK_GRAY);
		drawBar(g2d, Group.Q2, 0.375, 0.1, Color.DARK_GRAY);
		drawBar(g2d, Group.Q3, 0.625, 0.1, Color.DARK_GRAY);
		drawBar(g2d, Group.Q4, 0.875, 0.1, Color.DARK_GRAY);
		
		// Draw the reference lines at scores 80 and 85
		g2d.setStroke(oldStroke);
		y = scoreToY(80);
		g2d.setColor(Color.BLACK);
		g2d.drawLine(chart.x, y, chart.x + chart.width, y);
		y = scoreToY(85);
		g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, dashes, 0));
		g2d.drawLine(chart.x, y, chart.x + chart.width, y);
		
		// Restore the original stroke and color
		g2d.setStroke(oldStroke);
		g2d.setColor(col);
	
	}
	
	private void drawBar(Graphics2D g2d, Group g, double percentX, double percentWidth, Color fill) {
		// Groups with no analysis, or an unusable one, get no bar and no labels.
		if (interp.analysis(g) == null || !interp.analysis(g).isUsable()) return;
		
		double actual = interp.standardScore(g, norm);
		double s = (actual > MAX) ? MAX : (actual < MIN) ? MIN : actual; 
		int y = scoreToY(s);
		// Bar runs from its top down to one pixel above the bottom edge. With chart.y=30,
		// height=180 and s=100: y=30+180*25/90=80, so h=180-80-1+30=129.
		int h = chart.height - y - 1 + chart.y;
		int centerX = chart.x + (int) (chart.width * percentX + 0.5);
		int w = (int) (chart.width * percentWidth + 0.5);
		int x = centerX - w/2;
		
		// An invalid analysis is drawn as a white bar, and its arrow is outlined instead of
		// filled.
		g2d.setColor(interp.analysis(g).isValid() ? fill : Color.WHITE);
		g2d.fillRect(x, y, w, h);
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.setStroke(new BasicStroke(0.5f));
		g2d.drawRect(x, y, w, h);
		
		// Arrow marks scores outside the displayed range
		if (MIN > actual || actual > MAX) {
			Shape arrow = (actual > MAX) ? up : down;
			// Halves the arrow on plots narrower than 200 pixels.
			if (chart.width < 200) {
				AffineTransform small = AffineTransform.getScaleInstance(0.5,0.5); 
				arrow = small.createTransformedShape(arrow);
			}
			arrow = AffineTransform.getTranslateInstance(centerX, y).createTransformedShape(arrow);
			g2d.setColor(Color.RED);
			g2d.setStroke(new BasicStroke());
			if (interp.analysis(g).isValid()) g2d.fill(arrow); else g2d.draw(arrow);
		}

		// Add group name, value, and perhaps percent below bars
		g2d.setColor(new Color(fill.getRGB()-0x404040));
		TextLayout l = new TextLayout(g.name(), axisFont, g2d.getFontRenderContext());
		float yy = chart.y + chart.height + inset/2 + l.getAscent();
		l.draw(g2d, centerX - l.getAdvance()/2, yy);
		// Out-of-range scores are shown as ">120" or "<40", and all others are rounded to the
		// nearest integer.
		l = new TextLayout(actual>MAX ? ">120" : actual<MIN ? "<40" : Integer.toString((int) (actual+0.5)), axisFont, g2d.getFontRenderContext());
		yy += l.getLeading() + l.getAscent() + l.getDescent();
		l.draw(g2d, centerX - l.getAdvance()/2, yy);
		if (showPercentile) {
			// Uses the unclamped score, turned into a z value with mean 100 and SD 15 (for example
			// 115 gives z=1), then scaled by 100 and rounded.
			l = new TextLayout((Integer.toString(
					(int) (100 * Erfc.percentile((actual-100)/15) + 0.5)
			)) + "%", axisFont, g2d.getFontRenderContext());
			yy += l.getLeading() + l.getAscent() + l.getDescent();
			l.draw(g2d, centerX - l.getAdvance()/2, yy);
		}
	}
	
}
