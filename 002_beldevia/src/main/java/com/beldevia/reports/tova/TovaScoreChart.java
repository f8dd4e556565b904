package com.beldevia.reports.tova;

import com.beldevia.data.Norms;
import com.beldevia.reports.Group;
import com.beldevia.reports.Interpretation;
import com.beldevia.reports.layout.FontComponent;
import com.beldevia.util.Erfc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A bar chart of the standard scores of a TOVA test result, one bar per
 * group, with the normal-limit (80) and borderline (85) lines drawn over
 * the bars.
 */
public class TovaScoreChart extends JPanel {
    public static final Font titleBase = new Font("SansSerif", Font.BOLD, 14);
    private static final Font axisBase = new Font("SansSerif", Font.PLAIN, 10);
    private static final Font subLabelBase = new Font("SansSerif", Font.BOLD, 10);
    private Font titleFont, axisFont, tickFont, subLabelFont;

    private final String title,            // The main title of the chart
                         rangeLabel,       // Long label used on main Y-axis
                         subLabel;         // Optional yet another label,
                                           // nudged up against the X-axis
    private final Norms norm;
    private final Interpretation interp;
    private Group whichGroups;
    private final boolean showPercentile;
    private final boolean showCount;
    private static final int MIN = 40, MAX = 140;
    /**
     * Padding in score points above MAX and below MIN, so bars and lines at 40 or 140 do not sit
     * on the frame.
     */
    private static final double MARGIN = 5.0;

    private int inset;

    public TovaScoreChart(String title, String rangeLabel, Norms norm,
    		Interpretation interpretation, String sublabel, Group g)
    {
        this.title = title;
        this.rangeLabel = rangeLabel;
        this.subLabel = sublabel;
        this.norm = norm;
        this.interp = interpretation;
        this.whichGroups = g;

        // Which norms should have percentiles indicated?
        showPercentile = norm == Norms.RESPONSE || norm == Norms.VARIABILITY;
        showCount = norm == Norms.COMMISSION || norm == Norms.OMISSION;
    }
    
    // Location and position of the chart within the component
    private Rectangle chart = new Rectangle();

    // Return the y-pos on the chart for the given score
    private int scoreToY(double score)
    {
        // Maps scores 35..145 (MIN - MARGIN to MAX + MARGIN, a span of 110) onto the chart height,
        // top to bottom, rounding to the nearest pixel. For example, with height 220, score 140
        // gives chart.y + 10, score 80 gives chart.y + 130, and score 40 gives chart.y + 210.
        return chart.y + (int)(chart.height 
                                 * (MAX - score + MARGIN) / (MAX + (MARGIN * 2 - MIN)) 
                                 + 0.5);
    }

    // Where to draw bars within chart
    private static final double Q1pos = 0.125,
                                Q2pos = 0.375,
                                Q3pos = 0.625,
                                Q4pos = 0.875,
                                T_pos = 0.500,
                                H1pos = 0.25,
                                H2pos = 0.75;

    // Width of each bar, as a fraction of the chart width
    private static final double barWidth = 0.1;

    /**
     * Two units on, two off. This is shared by the grid, the borderline line and the legend, so
     * the legend marker matches the chart.
     */
    static float[] dashes = {2, 2};

    // The arrows that indicate a score out of range on top/bottom of a bar
    private static final Shape up = new Polygon(new int[]{0, 6, -6}, new int[]{-6, 6, 6}, 3),
                               down = new Polygon(new int[]{-6, 6, 0}, new int[]{-6, -6, 6}, 3);

    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D) g;
        // The stroke and colour are restored at the end because they are changed on the caller's
        // Graphics.
        Stroke oldStroke = g2d.getStroke();
        Color oldColor = g2d.getColor();

        int width = getWidth(), height = getHeight();
        
        // Set fonts depending on size of graph
        if (titleFont == null)
            if (width < 200)
            {
                axisFont = axisBase.deriveFont(AffineTransform.getScaleInstance(0.75, 0.75));
                tickFont = axisBase.deriveFont(AffineTransform.getScaleInstance(0.5, 0.5));
                titleFont = titleBase.deriveFont(AffineTransform.getScaleInstance(0.75, 0.75));
                subLabelFont = subLabelBase.deriveFont(AffineTransform.getScaleInstance(0.75, 0.75));
                inset = 3;
            } else
            { 
                axisFont = axisBase;
                tickFont = axisBase;
                titleFont = titleBase;
                subLabelFont = subLabelBase;
                inset = 6;
            }

        // "120" sets the width of the tick-label column, so every tick label must be at most three
        // digits wide. Its height is also used to centre each label on its grid line.
        TextLayout maxLabel = new TextLayout("120", tickFont, g2d.getFontRenderContext());
        int labelWidth = (int)maxLabel.getBounds().getWidth(),
            labelHeight = (int)maxLabel.getBounds().getHeight();

        // Determine the layout of the chart, leaving at least inset around it.
        int x = inset, y = inset;

        if (title != null)
        {
            // Centered above the chart
            TextLayout titleLayout = new TextLayout(title, titleFont, g2d.getFontRenderContext());
            int titleHeight = (int)(titleLayout.getAscent() + titleLayout.getDescent() +
                    2 * titleLayout.getLeading());
            // Centres the title over the area to the right of the tick-label column.
            titleLayout.draw(g2d, (labelWidth + width - titleLayout.getAdvance()) / 2f,
                    titleLayout.getAscent());
            y += titleHeight;
        }

        x += labelWidth;

        if (rangeLabel != null)
        {
            // Rotated -90 degrees so the label reads bottom to top. The draw point is the baseline
            // start, so adding the advance to height centres it vertically.
            Font rotated = axisFont.deriveFont(AffineTransform.getRotateInstance(-Math.PI / 2));
            TextLayout rangeLayout = new TextLayout(rangeLabel, rotated, g2d.getFontRenderContext());
            x += (int)(rangeLayout.getLeading() + rangeLayout.getAscent() + rangeLayout.getDescent());
            rangeLayout.draw(g2d, rangeLayout.getAscent(), (height + rangeLayout.getAdvance()) / 2f);
        }

        if (subLabel != null)
        {
            // "SS" sits one line above subLabel, and both are right-aligned against the chart's
            // left edge.
            TextLayout label = new TextLayout("SS", subLabelFont, g2d.getFontRenderContext());
            float yb = height - inset / 2;
            yb -= label.getLeading() + label.getAscent() + 2 * label.getDescent();
            label.draw(g2d, x - label.getAdvance(), yb);
            // Label1 advance may be different from label2 advance (but
            // typically will only be a pixel)
            label = new TextLayout(subLabel, subLabelFont, g2d.getFontRenderContext());
            yb = height - inset / 2 - label.getDescent();
            label.draw(g2d, x - label.getAdvance(), yb);
        }

        // Reserve space below the chart for three lines of bar labels
        TextLayout sampleLayout = new TextLayout("Q1", axisFont, g2d.getFontRenderContext());
        // Space for three label lines under each bar: the group name, the score, and the
        // percentile or count.
        int bottomHeight = (int)(2 * sampleLayout.getLeading()
                + 3 * (sampleLayout.getAscent() + sampleLayout.getDescent()));

        // The chart takes what remains after the title, the left labels, the bottom label band and
        // the inset.
        chart.setBounds(x, y, width - x - inset, height - y - bottomHeight - inset);

        // Draw lines and labels on chart
        g2d.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, dashes, 0f));

        for (int score = MAX; score >= MIN; score -= 10)
        {
            y = scoreToY(score);
            // Label the major lines
            if (score % 10 == 0)
            {
                TextLayout label = new TextLayout(Integer.toString(score), tickFont, g2d.getFontRenderContext());
                g2d.setPaint(Color.BLACK);
                label.draw(g2d, chart.x - label.getAdvance() - inset / 2, y + 3 * labelHeight / 4);
            }

            // Skip the grid line at 80; it is drawn in red later.
            g2d.setPaint(Color.LIGHT_GRAY);
            // The 80 line is skipped here so the red line drawn after the bars is not overlapped
            // by grey.
            if (score != 80)
                g2d.drawLine(chart.x, y, chart.x + chart.width, y);
        }
        g2d.setStroke(oldStroke);

        // Draw the bars
        Color color = Color.DARK_GRAY;

        if (whichGroups == Group.Q1 && interp.analysis(Group.Q1) != null)
        {
            drawBar(g2d, Group.Q1, Q1pos, barWidth, color);
            drawBar(g2d, Group.Q2, Q2pos, barWidth, color);
            drawBar(g2d, Group.Q3, Q3pos, barWidth, color);
            drawBar(g2d, Group.Q4, Q4pos, barWidth, color);
        }
        else if (whichGroups == Group.H1 && interp.analysis(Group.H1) != null)
        {
            drawBar(g2d, Group.H1, H1pos, barWidth, color);
            drawBar(g2d, Group.H2, H2pos, barWidth, color);
        }
        else if (whichGroups == Group.H2 && interp.analysis(Group.H1) != null)
        {
            drawBar(g2d, Group.H1, Q1pos, barWidth, color);
            drawBar(g2d, Group.H2, Q2pos, barWidth, color);
            drawBar(g2d, Group.T, Q4pos, barWidth, color);
        }
        else
               drawBar(g2d, Group.T, T_pos, barWidth, color);

        g2d.setStroke(oldStroke);

        // 80 (Normal) & 85 (Borderline) lines are darker and above the bars
        y = scoreToY(80.0);
        g2d.setColor(Color.RED);
        g2d.drawLine(chart.x, y, chart.x + chart.width, y);
        y = scoreToY(85.0);

        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, dashes, 0f));
        g2d.drawLine(chart.x, y, chart.x + chart.width, y);
        g2d.setStroke(oldStroke);

        // Draw axis over lines
        g2d.setColor(Color.GRAY);
        g2d.drawRect(chart.x, chart.y, chart.width, chart.height);

        g2d.setStroke(oldStroke);
        g2d.setColor(oldColor);
    }

    /** Draw a bar and the labels for the bar centered at percentX within
     * the chartRect.
     */
    private void drawBar(Graphics2D g2d, Group g, double percentX,
                         double percentWidth, Color fill)
    {
    	// Groups with no analysis, or one that is not usable, get no bar and no labels.
    	if (interp.analysis(g) == null || !interp.analysis(g).isUsable()) 
    		return; // skip empty groups
    	  
        double score = interp.standardScore(g,norm);

        // Keep score within chart bounds
        double clipped = score > MAX ? MAX : (score < MIN ? MIN : score);

        // Top of bar is clipped value, but is drawn with a strong
        // arrow outside the chart bounds. Bottom of bar is bottom
        // of chart
        int y = scoreToY(clipped),
            height = chart.height - y - 1 + chart.y;
        int x = chart.x + (int)(chart.width * percentX + 0.5),
            width = (int)(chart.width * percentWidth + 0.5);
        // x is the center, but drawRect wants upper left corner.
        int xb = x - width / 2;

        // Draw the bar in the fill color. If the analysis is not valid,
        // just draw a white rect
        g2d.setColor(interp.analysis(g).isValid() ? fill : Color.WHITE);
        g2d.fillRect(xb, y, width, height);

        g2d.setColor(interp.analysis(g).isValid() ? Color.LIGHT_GRAY : Color.BLACK);
        g2d.setStroke(new BasicStroke(0.5f));
        g2d.drawRect(xb, y, width, height);

        // Indicate out of bounds, by drawing strong arrow indicating what direction
        // scores is that direction
        if (MIN > score || score > MAX)
        {
            Shape arrow = score > MAX ? up : down;
            // Shrinks the arrow when the chart area itself is narrow. This tests chart.width, not
            // the component width used for fonts.
            if (chart.width < 200)
                arrow = AffineTransform.getScaleInstance(0.5, 0.5).createTransformedShape(arrow);
            // The arrow is centred on the bar's top edge at x.
            arrow = AffineTransform.getTranslateInstance(x, y).createTransformedShape(arrow);

            g2d.setColor(Color.RED);
            g2d.setStroke(new BasicStroke());
            if (interp.analysis(g).isValid())
                g2d.fill(arrow);
            else
                g2d.draw(arrow);
        }

        // Label bars, whether valid or not, with the group name
        // and the rounded score, in darker shade of fill.
        g2d.setColor(new Color(fill.getRGB() - 0x404040));

        TextLayout label = new TextLayout(g.name(), axisFont, g2d.getFontRenderContext());
        float yb = chart.y + chart.height + inset / 2 + label.getAscent();
        label.draw(g2d, x - label.getAdvance() / 2f, yb);

        // These texts match MAX and MIN. The rounding adds 0.5 and truncates, which rounds half up
        // for the positive scores shown here.
        label = new TextLayout(score > MAX ? ">140" :
                               score < MIN ? "<40" :
                               Integer.toString((int)(score + 0.5)), axisFont, g2d.getFontRenderContext());
        yb += label.getLeading() + label.getAscent() + label.getDescent();
        label.draw(g2d, x - label.getAdvance() / 2f, yb);

        label = null;
        // Draw percentile for Response bars, and for variability.
        if (showPercentile)
        {
            label = new TextLayout(
            		Integer.toString((int)(Erfc.percentile((score - 100) / 15) * 100 + 0.5))  + "%",
                axisFont, g2d.getFontRenderContext());
        }
        // Draw raw count for Omission & Commission
        else if (showCount)
        {
            int count = 0;
            // The commission response count is cast to int for display.
            if (norm.equals(Norms.COMMISSION)) count = (int) interp.analysis(g).getCommissionTimes().getResponseCount();
            else if (norm.equals(Norms.OMISSION)) count =  interp.analysis(g).getOmission();
            label = new TextLayout(Integer.toString(count), axisFont, g2d.getFontRenderContext());
        }

        if(label != null) {
	            yb += label.getLeading() + label.getAscent() + label.getDescent();
	            label.draw(g2d, x - label.getAdvance() / 2f, yb);
        }
    }

    // Legend placed below chart
    public static class ChartLegend extends JComponent implements FontComponent
    {
        private final int gap = 16;

        private final Font font = new Font("SansSerif", Font.PLAIN, 8);
        private TextLayout above, below, borderline, nwnl, valid, invalid;

        public ChartLegend()
        {
            setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        }

        /**
         * All legend text layouts are created only here, so this must be called before the legend
         * is painted. The component is fixed to the computed size.
         */
        @Override
        public void setFontRenderContext(FontRenderContext frc)
        {
            above = new TextLayout("Above graph", font, frc);
            below = new TextLayout("Below graph", font, frc);
            borderline = new TextLayout("Borderline", font, frc);
            nwnl = new TextLayout("Not within normal limits", font, frc);
            valid = new TextLayout("Valid quarter", font, frc);
            invalid = new TextLayout("Interrupted quarter", font, frc);
            Dimension size = new Dimension();
            // Each of the six entries is preceded by one gap that holds its marker. The sum is
            // their advances plus 6 * gap + 4.
            size.width = (int)(gap * 6 + 4 + above.getAdvance() + below.getAdvance()
                            + borderline.getAdvance() + nwnl.getAdvance()
                            + valid.getAdvance() + invalid.getAdvance());
            size.height = 6 + (int)(above.getAscent()
                                    + above.getDescent()
                                    + above.getLeading());

            setMinimumSize(size);
            setPreferredSize(size);
            setMaximumSize(size);
        }

        @Override
        public void paintComponent(Graphics graphics)
        {
            // Draws on a copy so stroke and colour changes do not affect the caller's Graphics.
            Graphics2D gc = (Graphics2D)graphics.create();

            // Successively draw each element, drawing the textlayout at x,y,
            // which is width+gap+size away from the last
            int height = getHeight();
            Insets insets = getInsets();
            
            int x = insets.left + gap;
            // Text baselines sit one pixel below the top inset plus the rounded-up ascent. Markers
            // are centred on ys.
            int y = insets.top + (int)(Math.ceil(above.getAscent()) + 1);
            int ys = insets.top + height / 2;

            // Above graph, drawn like the arrow in the charts
            Shape arrow = AffineTransform.getScaleInstance(0.5, 0.5).createTransformedShape(TovaScoreChart.up);
            // Centres the half-size arrow in the gap before the text, on the vertical middle ys.
            arrow = AffineTransform.getTranslateInstance(x - height / 2, ys).createTransformedShape(arrow);
            gc.setColor(Color.RED);
            gc.setStroke(new BasicStroke());
            gc.fill(arrow);
            gc.setColor(Color.BLACK);

            above.draw(gc, x, y);

            // Below graph
            x = (int)(x + (above.getAdvance() + gap));
            arrow = AffineTransform.getScaleInstance(0.5, 0.5).createTransformedShape(TovaScoreChart.down);
            arrow = AffineTransform.getTranslateInstance(x - height / 2, ys).createTransformedShape(arrow);
            gc.setColor(Color.RED);
            gc.setStroke(new BasicStroke());
            gc.fill(arrow);
            gc.setColor(Color.BLACK);
            below.draw(gc, x, y);

            // Borderline
            x = (int)(x + (below.getAdvance() + gap));
            gc.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f, dashes, 0f));
            gc.drawLine(x - 9, ys, x - 2, ys);
            borderline.draw(gc, x, y);

            // Not within normal limits
            x = (int)(x + (borderline.getAdvance() + gap));
            gc.setColor(Color.RED);
            gc.setStroke(new BasicStroke(1));
            gc.drawLine(x - 9, ys, x - 2, ys);
            gc.setColor(Color.BLACK);
            nwnl.draw(gc, x, y);

            // Valid quarter
            x = (int)(x + (nwnl.getAdvance() + gap));
            gc.setColor(Color.DARK_GRAY);
            gc.fillRect(x - 9, ys - 4, 6, 8);
            gc.setColor(Color.LIGHT_GRAY);
            gc.setStroke(new BasicStroke(0.5f));
            gc.drawRect(x - 9, ys - 4, 6, 8);
            gc.setColor(Color.BLACK);
            valid.draw(gc, x, y);

            // Interrupted quarter
            x = (int)(x + (valid.getAdvance() + gap));
            gc.setStroke(new BasicStroke(0.5f));
            gc.drawRect(x - 9, ys - 4, 6, 8);
            invalid.draw(gc, x, y);
            gc.dispose();
        }
    }
}
