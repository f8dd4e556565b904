/*
 * Draws a horizontal bar for a score on a -10 to 10 scale: a gray-to-white gradient, scale and
 * sample labels along its bottom, and an arrow with the score text above. setFontRenderContext
 * must run before painting. It builds every TextLayout the painter dereferences and sets the
 * component's size from them. Scores outside the scale get a sideways arrow at the nearest edge
 * instead of a position on the bar.
 */
package com.beldevia.reports.tova;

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
 * A gradient bar to show index scores.
 */
public class IndexScoreBar extends JComponent implements FontComponent {

    private static final float BAR_PAD = 2f;
    private static final float ARROW_HEIGHT = 8f;
    private static final float ARROW_WIDTH = 12f;

    private final double scoreValue;

    private final Font smallFont = new Font("SansSerif", Font.PLAIN, 10);
    private final Font bigFont = new Font("SansSerif", Font.PLAIN, 11);

    private TextLayout low;
    private TextLayout mid;
    private TextLayout high;
    private TextLayout adhd;
    private TextLayout normative;
    private TextLayout score;

    public IndexScoreBar(double score) {
        this.scoreValue = score;
    }

    @Override
    public void setFontRenderContext(FontRenderContext context) {
        low = new TextLayout("-10", bigFont, context);
        mid = new TextLayout("0", bigFont, context);
        high = new TextLayout("10", bigFont, context);
        adhd = new TextLayout("ADHD Sample", bigFont, context);
        normative = new TextLayout("Normative Sample", bigFont, context);
        score = new TextLayout(TovaStyle.shortDecimal(scoreValue), smallFont, context);

        Dimension size = new Dimension();
        // Each half of the bar must hold the wider sample label plus the 40-unit offset from the
        // center used when painting; the int cast applies before the doubling.
        size.width = (int) (40 + Math.max(adhd.getAdvance(), normative.getAdvance())) * 2;
        // Stacks the score text, the arrow, the tallest sample label and padding above and below
        // it, the same sum the bar rectangle uses in paintComponent.
        size.height = (int) Math.ceil(getHeight(score) + ARROW_HEIGHT +
                Math.max(getHeight(adhd), getHeight(normative)) + BAR_PAD + BAR_PAD);
        setMinimumSize(size);
        setPreferredSize(size);
        // Width may stretch without limit, but height stays fixed.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
    }

    /**
     * Full line height: the ascent plus the descent and leading that getBaseline returns.
     */
    private static float getHeight(TextLayout layout) {
        return layout.getAscent() + getBaseline(layout);
    }

    private static float getBaseline(TextLayout layout) {
        return layout.getDescent() + layout.getLeading();
    }

    @Override
    public void paintComponent(Graphics graphics) {
        // Works on a copy of the graphics so paint changes do not reach the caller; the copy is
        // disposed at the end.
        Graphics2D gc = (Graphics2D) graphics.create();
        // Fields in layout:
        // ARROW_HEIGHT for the triangle pointing to the score at the top
        // BAR_PAD around the inner bar so that the outer border doesn't chop off the arrow ends
        // score.getHeight() is used to lay out the triangle and score correctly
        // Math.max(adhd.getHeight(), normative.getHeight()) so that the "bottom" of the bar stays in the same place

        float width = getWidth();

        // The gradient is not cyclic, so the left third is solid gray, the right third solid
        // white, and the middle fades between them.
        Paint gradient = new GradientPaint(width / 3, 0, Color.GRAY, 2 * width / 3, 0, Color.WHITE);
        // x = 2 equals BAR_PAD and the width loses both pads, so the arrow ends at the edges are
        // not cut off.
        Rectangle2D.Float bar = new Rectangle2D.Float(2, getHeight(score) + ARROW_HEIGHT,
                width - BAR_PAD - BAR_PAD, Math.max(getHeight(adhd), getHeight(normative)) + BAR_PAD + BAR_PAD);

        // draw the gradient for the bar
        gc.setPaint(gradient);
        gc.fill(bar);
        gc.setPaint(Color.BLACK);
        gc.draw(bar);

        // where to draw the score, nice and middle-aligned above the arrow.
        float scoreHeight = getHeight(score);
        GeneralPath arrow = new GeneralPath();
        float scorePos;
        if (scoreValue < -10) {
            // pointing left
            arrow.moveTo(ARROW_WIDTH / 2, scoreHeight);
            arrow.lineTo(0, scoreHeight + ARROW_HEIGHT / 2);
            arrow.lineTo(ARROW_WIDTH / 2, scoreHeight + ARROW_HEIGHT);
            scorePos = 0;
        } else if (scoreValue > 10) {
            // pointing right
            arrow.moveTo(width - ARROW_WIDTH / 2, scoreHeight);
            arrow.lineTo(width, scoreHeight + ARROW_HEIGHT / 2);
            arrow.lineTo(width - ARROW_WIDTH / 2, scoreHeight + ARROW_HEIGHT);
            scorePos = width;
        } else {
            // pointing down
            float arrowPos = (float) ((scoreValue + 10) * width / 20);
            // The score maps linearly onto the width: -10 at 0, 0 at the center, 10 at the right
            // edge. With width 400 and score 5 the tip is at (5 + 10) * 400 / 20 = 300.
            arrow.moveTo(arrowPos - ARROW_WIDTH / 2, scoreHeight);
            arrow.lineTo(arrowPos, scoreHeight + ARROW_HEIGHT);
            arrow.lineTo(arrowPos + ARROW_WIDTH / 2, scoreHeight);
            scorePos = arrowPos - (score.getAdvance() / 2);
        }
        arrow.closePath();
        gc.setPaint(Color.GRAY);
        gc.fill(arrow);
        gc.setPaint(Color.BLACK);
        gc.draw(arrow);
        // just a triple check so the text stays inside the border
        if (scorePos < 0) {
            scorePos = 0;
        } else if (scorePos > width - score.getAdvance()) {
            scorePos = width - score.getAdvance();
        }
        // Drawing at the ascent puts the top of the score text at y = 0, above the arrow.
        score.draw(gc, scorePos, score.getAscent());

        // The largest descent plus leading of all labels gives one shared baseline that keeps
        // every label above the bar's bottom padding.
        float profileBaseline = Math.max(
                Math.max(Math.max(getBaseline(low), getBaseline(mid)), getBaseline(high)),
                Math.max(getBaseline(adhd), getBaseline(normative))
        );
        profileBaseline = (float) bar.getMaxY() - BAR_PAD - profileBaseline;

        // draw text along the bottom inside the bar
        high.draw(gc,
                (float) bar.getMaxX() - high.getAdvance() - BAR_PAD,
                profileBaseline);
        // The sample labels sit 40 units either side of the center, the offset the preferred width
        // reserves.
        normative.draw(gc,
                (float) bar.getCenterX() + 40,
                profileBaseline);
        mid.draw(gc,
                (float) bar.getCenterX() - mid.getAdvance() / 2,
                profileBaseline);
        // Labels on the gray left side switch to white; the three drawn before use the black set
        // after the arrow.
        gc.setPaint(Color.WHITE);
        adhd.draw(gc,
                (float) bar.getCenterX() - 40 - adhd.getAdvance(),
                profileBaseline);
        low.draw(gc,
                (float) bar.getMinX() + BAR_PAD,
                profileBaseline);

        gc.dispose();
    }
}
