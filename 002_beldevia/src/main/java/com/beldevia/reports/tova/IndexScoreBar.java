/*
 * Draws a horizontal scale for the interpretation's API score from -10 to 10: a gradient bar
 * labeled -10, 0, 10 and with two sample names, topped by a gray triangle at the score and the
 * score's text. setFontRenderContext must run before painting, because it builds the text layouts
 * that paintComponent measures and draws and sets the component's sizes. From the top down, the
 * layout stacks the score text, the arrow and then the bar.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.FontComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Draw arrow and scale for interpretive API score.
 */
public class IndexScoreBar extends JComponent implements FontComponent {

	private static final float BAR_PAD = 2;
	private static final float ARROW_HEIGHT = 8;
	private static final float ARROW_WIDTH = 12;

	private final double scoreValue;
	private final Font smallFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
	private final Font bigFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	private TextLayout low, mid, high, adhd, normative, score;

	public IndexScoreBar(Interpretation interpretation) {
		scoreValue = interpretation.getAPI();
	}

	public void setFontRenderContext(FontRenderContext context) {
		low = new TextLayout("-10", bigFont, context);
		mid = new TextLayout("0", bigFont, context);
		high = new TextLayout("10", bigFont, context);
		adhd = new TextLayout("ADHD Sample", bigFont, context);
		normative = new TextLayout("Normative Sample", bigFont, context);
		score = new TextLayout(TovaStyle.shortDecimal(scoreValue), smallFont, context);
		Dimension size = new Dimension();
		// room for the wider sample label on each side of the center
		size.width = (int) (40 + Math.max(adhd.getAdvance(), normative.getAdvance()))*2;
		// The height is the score text, the arrow, the taller sample label and padding above and
		// below it.
		size.height = (int) Math.ceil(getHeight(score) + ARROW_HEIGHT + Math.max(getHeight(adhd), getHeight(normative)) + 2*BAR_PAD);
		setMinimumSize(size);
		setPreferredSize(size);
		setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
	}


	/**
	 * A layout's full height is its ascent plus its descent and leading.
	 */
	private static float getHeight(TextLayout layout) {
		return layout.getAscent() + getBaseline(layout);
	}

	private static float getBaseline(TextLayout layout) {
		return layout.getDescent() + layout.getLeading();
	}

	public void paintComponent(Graphics graphics) {
		Graphics2D gc = (Graphics2D) graphics.create();

		float width = getWidth();
		// The gradient runs from gray at one third of the width to white at two thirds, with solid
		// colors beyond those points.
		Paint gradient = new GradientPaint(
				width/3, 0, Color.GRAY, 
				2*width/3, 0, Color.WHITE);		
		Rectangle2D.Float bar = new Rectangle2D.Float(
				BAR_PAD,
				getHeight(score)+ARROW_HEIGHT,
				width - 2*BAR_PAD,
				Math.max(getHeight(adhd), getHeight(normative)) + 2*BAR_PAD);
		gc.setPaint(gradient);
		gc.fill(bar);
		gc.setPaint(Color.BLACK);
		gc.draw(bar);

		float scoreHeight = getHeight(score);
		float scorePos;
		GeneralPath arrow = new GeneralPath();
		// Scores below -10 or above 10 draw a left- or right-pointing arrow at the bar's edge;
		// other scores draw a downward triangle at their place on the scale.
		if (scoreValue < -10) {
			arrow.moveTo(ARROW_WIDTH/2, scoreHeight);
			arrow.lineTo(0, scoreHeight+ARROW_HEIGHT/2);
			arrow.lineTo(ARROW_WIDTH/2, scoreHeight+ARROW_HEIGHT);
			scorePos = 0;
		} else if (scoreValue > 10) {
			arrow.moveTo(width - ARROW_WIDTH/2, scoreHeight);
			arrow.lineTo(width, scoreHeight + ARROW_HEIGHT/2);
			arrow.lineTo(width - ARROW_WIDTH/2, scoreHeight+ARROW_HEIGHT);
			scorePos = width;
		} else {
			// The range -10..10 maps linearly onto the width: a score of 2.5 on a 400-wide bar
			// sits at 12.5*400/20 = 250.
			float arrowPos = (float) ((10 + scoreValue)*width/20);
			arrow.moveTo(arrowPos - ARROW_WIDTH/2, scoreHeight);
			arrow.lineTo(arrowPos, scoreHeight + ARROW_HEIGHT);
			arrow.lineTo(arrowPos + ARROW_WIDTH/2, scoreHeight);
			scorePos = arrowPos - score.getAdvance()/2f;
		}
		arrow.closePath();
		gc.setPaint(Color.GRAY);
		gc.fill(arrow);
		gc.setPaint(Color.BLACK);
		gc.draw(arrow);

		// put near arrow but boxed
		if (scorePos < 0)
			scorePos = 0;
		else if (scorePos > width - score.getAdvance())
			scorePos = width - score.getAdvance();
		
		// Drawing at the ascent puts the top of the text at y = 0.
		score.draw(gc, scorePos, score.getAscent());

		// draw labels inside bar
		float profileBaseline = Math.max(Math.max(Math.max(getBaseline(low), getBaseline(mid)), getBaseline(high)), Math.max(getBaseline(adhd), getBaseline(normative)));
		profileBaseline = (float) bar.getMaxY() - BAR_PAD - profileBaseline;

		high.draw(gc, (float) bar.getMaxX() - high.getAdvance() - BAR_PAD, profileBaseline);
		// The sample labels sit 40 to the right and left of the center, matching the space
		// reserved in setFontRenderContext.
		normative.draw(gc, (float) bar.getCenterX() + 40, profileBaseline);
		mid.draw(gc, (float) bar.getCenterX() - mid.getAdvance()/2f, profileBaseline);
		// The left labels are drawn in white over the gray end of the gradient.
		gc.setPaint(Color.WHITE);

		adhd.draw(gc, (float) bar.getCenterX() - 40 - adhd.getAdvance(), profileBaseline);
		low.draw(gc, (float) bar.getMinX() + BAR_PAD, profileBaseline);

		gc.dispose();
	}

}
