/*
 * Builds JFreeChart panels that plot scores on an axis set around 40..120. There is a bar chart
 * for one set of group scores, a grouped bar chart comparing sessions, and an XY chart of baseline
 * and challenge scores against age. Scores outside 40..120 are pinned to 39 or 121 and flagged
 * with a triangle, either by a shape renderer keyed by item index or by drawing it directly.
 * Validity flags go to private renderers that paint invalid items with a fully transparent color.
 * Every chart gets reference lines at 80 and 85.
 */
package com.beldevia.reports.tova;

import com.beldevia.reports.Group;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ExtendedCategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.Layer;
import org.jfree.util.ShapeUtilities;

/**
 * Creates tova chart panels for standard scores, session comparisons and
 * treatment comparisons by age. The charts use different colors and appearances
 * to represent separate sessions (treatment comparison reports) and invalid
 * scores.
 */
public class TovaChartFactory {
	
	/**
	 * Bounds of the displayed score range, shared by the three chart builders and by the triangle
	 * checks in TovaCompareBarRenderer.drawItem.
	 */
	private static int MIN = 40;
	private static int MAX = 120;
	
    /**
     * Each of r1 and v1 must be at least as long as ages1, and likewise r2 and v2 for ages2.
     */
    public static ChartPanel makeComparisonTreatmentChart(String title, List<Double>ages1, List<Integer> r1, List<Boolean> v1, List<Double> ages2, List<Integer> r2, List<Boolean> v2) {
    	// setRangeWithMargins widens 40..120 by the axis margins, which leaves room for the
    	// clipped values 39 and 121.
    	ValueAxis v = new NumberAxis();
        v.setRangeWithMargins(MIN, MAX);
    
        ValueAxis d;
        double minAge, maxAge;
        // The age axis spans the youngest and oldest age across both lists. An empty list is left
        // out because Collections.min and Collections.max throw on an empty collection.
        if (ages1.size() > 0 && ages2.size() > 0) {
            minAge = Math.min(Collections.min(ages1), Collections.min(ages2));
            maxAge = Math.max(Collections.max(ages1), Collections.max(ages2));
        } else if (ages1.size() > 0) {
            minAge = Collections.min(ages1);
            maxAge = Collections.max(ages1);
        } else if (ages2.size() > 0) {
            minAge = Collections.min(ages2);
            maxAge = Collections.max(ages2);
        } else {
            // No usable test (e.g. no norms): the age axis keeps its automatic range.
            minAge = maxAge = Double.NaN;
        }
        d = new NumberAxis();
        if (!Double.isNaN(minAge))
            d.setRangeWithMargins(minAge, maxAge);
        d.setLabel("Age");
        
        // FORWARD order draws series 0 first, so a later series is painted over it.
        XYPlot p = new XYPlot();
        p.setRangeAxis(v);
        p.setDomainAxis(d);
        p.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);

        DefaultXYDataset dataset = new DefaultXYDataset();
        // One renderer serves both series. Its validity list and excession map use one running
        // index, with baseline entries first and challenge entries after, so the two loops below
        // must fill them in that order.
        TovaXYShapeRenderer r = new TovaXYShapeRenderer();

        if (ages1.size() > 0) {
            // Row 0 holds the x values (ages) and row 1 the y values (scores), which is the array
            // layout DefaultXYDataset takes.
            double[][] baseline = new double[2][ages1.size()];
            for (int i = 0; i < ages1.size(); ++i) {
                baseline[0][i] = ages1.get(i);
                baseline[1][i] = clipScore(r1.get(i), r, i);
                r.addValidity(v1.get(i));
            }
            dataset.addSeries("Baseline", baseline);
        }
        
        if (ages2.size() > 0) {
            double[][] challenge = new double[2][ages2.size()];
            // Challenge item i maps to validity index ages1.size() + i, so with 3 baseline ages
            // challenge item 1 uses index 4. With no baseline the offset is 0 and the challenge
            // data becomes series 0, so lookups still land on index i.
            r.setChallengeIndex(ages1.size());
            for (int i = 0; i < ages2.size(); ++i) {
                challenge[0][i] = ages2.get(i);
                challenge[1][i] = clipScore(r2.get(i), r, ages1.size() + i);
                r.addValidity(v2.get(i));
            }
            dataset.addSeries("Challenge", challenge);
        }
        
        p.setDataset(dataset);
        p.setRenderer(r);
        
        // Reference lines at 80 (black) and 85 (gray). Here they go on the plot's default layer,
        // while addMarkers puts the category charts' lines in the background.
        Marker m = new ValueMarker(80);
        m.setPaint(Color.BLACK);
        m.setStroke(new BasicStroke(1));
        p.addRangeMarker(m);
        
        m = new ValueMarker(85);
        m.setPaint(Color.GRAY);
        m.setStroke(new BasicStroke(1));
        p.addRangeMarker(m);

        // false turns the legend off, and a null background paint leaves the chart background
        // unfilled.
        JFreeChart c = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, p, false);
        c.setBackgroundPaint(null);
        return new TovaChartPanel(c);
    }

    /**
     * Pins an out-of-range score just past the axis edge and marks it with a triangle at the given
     * validity index.
     */
    private static double clipScore(int score, TovaXYShapeRenderer r, int index) {
        // For example, 35 becomes 39 with a down triangle stored at the index, and 130 becomes 121
        // with an up triangle. In-range scores store no entry, so the renderer's default shape is
        // used for them.
        if (score < MIN) { r.setExcession(index, down); return MIN - 1; }
        if (score > MAX) { r.setExcession(index, up); return MAX + 1; }
        return score;
    }

    /**
     * @param title title for the chart
     * @param scores scores mapped by subgroup. All groups must be present and
     * in the same order for all maps.
     * @param validity validity, in the same order as the scores.
     * @return Panel containing the chart
     */
    public static ChartPanel makeComparisonScoreChart(String title,
            List<Map<Group, Integer>> scores, List<Map<Group, Boolean>> validity) {
    	ValueAxis v = new NumberAxis();
        v.setRangeWithMargins(MIN, MAX);
        CategoryAxis d = new CategoryAxis("");

    	CategoryPlot p = new CategoryPlot();
    	p.setRangeAxis(v);
    	p.setDomainAxis(d);
    	
    	DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    
    	int series = 0;
    	// Each map is one session, with row keys "session0", "session1" and so on, and each group
    	// is a column. The renderer's paint and triangle logic both read the row as the session
    	// and the column as the group.
    	for (Map<Group, Integer> s : scores) {
    		String rowKey = "session" + (series++);
    		for (Group g : s.keySet()) {
    			Integer value = s.get(g);
        
    			// Clipping to 39 or 121 here is what lets TovaCompareBarRenderer.drawItem
    			// recognise these values by comparing against MIN and MAX.
    			if (value < MIN) {
                    value = MIN - 1;
                }

    			if (value > MAX) {
                    value = MAX + 1;
                }
    			dataset.addValue(value, rowKey, g.name());
    		}
    	}
    	p.setDataset(dataset);
    	// validity needs one map per session in the same order as scores, because the renderer
    	// looks it up by row index.
    	p.setRenderer(new TovaCompareBarRenderer(validity));

        addMarkers(p);

    	JFreeChart c = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, p, false);
    	c.setBackgroundPaint(null);
    	return new TovaChartPanel(c);
    }
    
    /**
     * Colors bars by session and validity and draws a red triangle on clipped bars, with no
     * separate shape renderer.
     */
    private static class TovaCompareBarRenderer extends BarRenderer {
        private final List<Map<Group,Boolean>> validity;
        private final Object []groups;
        /**
         * Column order comes from the key order of the first validity map. It matches the
         * dataset's columns only when every map iterates its groups in the same order as the score
         * maps.
         */
        public TovaCompareBarRenderer(List<Map<Group,Boolean>> validity) {
            this.validity = validity;
            groups = validity.get(0).keySet().toArray();
            setItemMargin(0.1);
        }
        private Group itemToGroup(int item) {
            return (Group)groups[item];
        }
        @Override
        public Paint getItemPaint(int s, int i) {
            // The flag is unboxed directly, so each session's map needs an entry for every group
            // shown.
            Boolean val = validity.get(s).get(itemToGroup(i));
            if (!val) {
                return invalidFill;
            } else {
                // Session 0 is black, 1 dark gray, 2 gray and 3 light gray. An invalid bar gets
                // the transparent paint whatever its session.
                return validFill[s];
            }
        }
        @Override
        public void drawItem(Graphics2D g, CategoryItemRendererState state, Rectangle2D dataArea,
                             CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                             CategoryDataset dataset, int row, int col, int pass) {
            // The bar is drawn first so that the triangle lands on top of it.
            super.drawItem(g, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, col, pass);
            if (dataset.getValue(row, col) == null) return;
            int value = dataset.getValue(row, col).intValue();
            Shape s = null;
            double y = 0;
            // Only the clipped values 121 and 39 pass these tests. The up triangle sits 6 units
            // below the top of the data area and the down triangle 6 units above its bottom.
            if (value > MAX) {
                s = ShapeUtilities.createUpTriangle(6);
                y = dataArea.getMinY()+6;
            } else if (value < MIN) {
                s = ShapeUtilities.createDownTriangle(6);
                y = dataArea.getMaxY()-6;
            }
            if (s != null) {
                // calculateBarW0 gives the bar's starting x for this row and column, and adding
                // half the bar width centres the triangle on the bar.
                double x = calculateBarW0(plot, PlotOrientation.VERTICAL, dataArea, domainAxis, state, row, col);
                x += state.getBarWidth()/2;
                g.setPaint(Color.RED);
                g.fill(ShapeUtilities.createTranslatedShape(s, x, y));
            }
        }
    }

    /**
     * Returns the same session colors that TovaCompareBarRenderer uses for valid bars. An index
     * outside 0..3 gets the transparent paint.
     */
    public static Paint comparisonPaint(int i) {
        if (i >= 0 && i < validFill.length) {
            return validFill[i];
        } else {
            return invalidFill;
        }
    }

    /**
     * Make a bar chart for standard scores.
     * If any of the scores are outside the displayed range, they are clipped
     * and a shape renderer is added to mark these scores.
     * @param title Title for the chart
     * @param rangeLabel label for the score axis, or null for none
     * @param scores scores mapped by subgroup
     * @param validity validity mapped by subgroup
     * @return Panel containing the chart
     */
    public static ChartPanel makeStandardScoreChart(String title, String rangeLabel, Map<Group, Integer> scores, Map<Group, Boolean> validity) {
    	NumberAxis v = new NumberAxis();
    	v.setRangeWithMargins(MIN, MAX);
    	v.setTickUnit(new NumberTickUnit(10));
        if (rangeLabel != null) v.setLabel(rangeLabel);
    	// ExtendedCategoryAxis prints a sub-label under each group name: the score, or "<40" or
    	// ">120" when it was clipped.
    	ExtendedCategoryAxis d = new ExtendedCategoryAxis("");
    	
    	CategoryPlot c1 = new CategoryPlot();
    	c1.setRangeAxis(v);
    	c1.setDomainAxis(d);

    	// Bars and clip triangles come from two renderers that read one dataset. Both receive a
    	// validity flag per item in the loop, in item order.
    	TovaBarRenderer tbr = new TovaBarRenderer();
    	TovaShapeRenderer tsr = new TovaShapeRenderer();
    	tsr.setLinesVisible(false);
    	// Caps each bar at a tenth of the available width.
    	tbr.setMaximumBarWidth(0.1);
        
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        boolean clipped = false;
        // item counts columns in the map's iteration order, which is also the dataset's column
        // order. This keeps setLow, setHigh, hide and addValidity aligned with column indices.
        int item = 0;
        for (Group g : scores.keySet()) {
            Integer value = scores.get(g);
            Boolean valid = validity.get(g);
            
            if (value < MIN) {
            	tsr.setLow(item);
            	clipped = true;
                value = MIN - 1;
                d.addSubLabel(g.name(), "<" + MIN);
            } else if (value > MAX) {
            	tsr.setHigh(item);
            	clipped = true;
                value = MAX + 1;
                d.addSubLabel(g.name(), ">" + MAX);
            } else {
            	// An in-range item gets an empty polygon, so the shape renderer draws nothing for
            	// it.
            	tsr.hide(item);
                d.addSubLabel(g.name(), value.toString());
            }
            item++;

            // All scores share one row, so there is a single series with one column per group.
            dataset.addValue(value, "quarters", g.name());
            tbr.addValidity(valid);
            tsr.addValidity(valid);
        }
        // When anything was clipped, the shape renderer takes dataset index 0 and the bars move to
        // index 1; otherwise the bars alone sit at index 0. One score of 130 gives two renderer
        // slots, while all scores in range give one.
        int series = 0;
        if (clipped) {
        	c1.setDataset(series, dataset);
        	c1.setRenderer(series, tsr);
        	series++;
        }
        c1.setDataset(series, dataset);
        c1.setRenderer(series, tbr);

        addMarkers(c1);
        
        JFreeChart c = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, c1, false);
        c.setBackgroundPaint(null);
        return new TovaChartPanel(c);
    }
    
    /**
     * Puts the 80 and 85 lines on the background layer, so the bars and shapes are drawn over
     * them.
     */
    private static void addMarkers(CategoryPlot c) {
    	Marker m = new ValueMarker(80);
		m.setPaint(Color.BLACK);
		m.setStroke(new BasicStroke(1));
		c.addRangeMarker(m, Layer.BACKGROUND);
		
		m = new ValueMarker(85);
		m.setPaint(Color.GRAY);
		m.setStroke(new BasicStroke(1));
		c.addRangeMarker(m, Layer.BACKGROUND);
    }

    /**
     * Implemented by renderers that take one validity flag per item, appended in item order.
     */
    private interface ValidityRenderer {
        void addValidity(boolean v);
    }

    /**
     * Single-series bar renderer. Item i is transparent when its flag is false and dark gray
     * otherwise, and an item with no flag counts as valid.
     */
    private static class TovaBarRenderer extends BarRenderer implements ValidityRenderer {
        private final List<Boolean> valid = new ArrayList<>();
        public void addValidity(boolean v) { valid.add(v); }
        @Override public Paint getItemPaint(int s, int i) {
            if (i < valid.size() && !valid.get(i)) {
                return invalidFill;
            } else {
                return validFill[1];
            }
        }
    }

    /**
     * empty hides an item's shape. up and down are 12-unit triangles centred on the origin, which
     * the renderer moves to each data point.
     */
    private static final Shape empty = new Polygon();
    private static final Shape up;
    private static final Shape down;

    static {
        // Java2D y grows downward, so an apex at y = -6 points the up triangle up and an apex at y
        // = 6 points the down triangle down.
        int[] upX = {0,6,-6}, upY = {-6,6,6};
        int[] dnX = {-6,6,0}, dnY = {-6,-6,6};
        up = new Polygon(upX, upY, 3);
        down = new Polygon(dnX, dnY, 3);
    }

    /**
     * Draws only the clip markers for the standard score chart. The caller turns lines off, and
     * each column's shape comes from the excession map.
     */
    private static class TovaShapeRenderer extends LineAndShapeRenderer implements ValidityRenderer {
        private final List<Boolean> valid = new ArrayList<>();
        private final Map<Integer,Shape> excessions = new TreeMap<>();
        public void addValidity(boolean v) { valid.add(v); }
        public void setHigh(int item) { excessions.put(item, up); }
        public void setLow(int item) { excessions.put(item, down); }
        public void hide(int item) { excessions.put(item, empty); }
        /**
         * An invalid item gets an outline-only shape and a valid one a filled shape. Items beyond
         * the validity list fall back to the default.
         */
        @Override public boolean getItemShapeFilled(int s, int i) {
            if (i < valid.size()) {
                return valid.get(i);
            } else {
                return super.getItemShapeFilled(s, i);
            }
        }
        @Override public Shape getItemShape(int row, int col) {
            // Keyed by column alone, because this chart has a single row.
            Shape s = excessions.get(col);
            if (s != null) {
                return s;
            } else {
                return super.getItemShape(row, col);
            }
        }
    }

    /**
     * Renderer for the age chart. Validity and excession entries share one flat index: baseline
     * items start at 0 and challenge items at challengeIndex.
     */
    private static class TovaXYShapeRenderer extends XYLineAndShapeRenderer implements ValidityRenderer {
        private final List<Boolean> valid = new ArrayList<>();
        private int challengeIndex;

        public void setChallengeIndex(int index) {
            this.challengeIndex = index;
        }

        /**
         * Keyed by validity index, like the validity list.
         */
        private final Map<Integer,Shape> excessions = new TreeMap<>();
        public void setExcession(int index, Shape s) { excessions.put(index, s); }

        @Override public Shape getItemShape(int series, int item) {
            // With challengeIndex 3, challenge item 0 looks up key 3, while series 0 uses the item
            // index unchanged.
            Shape s = excessions.get(series > 0 ? item + challengeIndex : item);
            return s != null ? s : super.getItemShape(series, item);
        }

        public void addValidity(boolean v) { valid.add(v); }

        /**
         * Invalid points get the transparent paint, and valid points keep the series paint the
         * renderer would normally pick.
         */
        @Override public Paint getItemPaint(int series, int item) {
            int validityIndex = item;
            // challenge validity entries follow the baseline entries
            if (series > 0) validityIndex += challengeIndex;
            if (validityIndex < valid.size() && !valid.get(validityIndex)) {
                return invalidFill;
            } else {
                return super.getItemPaint(series, item);
            }
        }
    }

    /**
     * Color(0, true) is ARGB 0, which is fully transparent, so items painted with it do not show.
     */
    private static final Paint invalidFill = new Color(0, true);
    /**
     * Shades indexed by session number; TovaBarRenderer always uses index 1.
     */
    private static Paint[] validFill = { Color.black, Color.darkGray, Color.gray, Color.lightGray };

}
