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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ExtendedCategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.Layer;
import org.jfree.util.ShapeUtilities;

/**
 * This is a utility class for building JFreeChart arrangements of TOVA scores.
 * 
 * @see org.jfree.chart.JFreeChart
 */
@SuppressWarnings("serial")
public class TovaChartFactory {

	/**
	 * Lowest score for score charts (anything below this just shows up at the bottom)
	 */
	private static int MIN = 40;

	/**
	 * Highest score for score charts (anything above this just shows up at the top)
	 */
	private static int MAX = 120;

	/**
	 * Build a chart comparing 1 or more test sessions. Scores and validity are given as a list of maps. The domainAxis
	 * labels (group categories) are taken from the map keys. The iteration over the list is assumed to be
	 * consistent between the score <code>Map</code> and the corresponding validity <code>Map</code>. Returns a
	 * <code>ChartPanel</code> displaying the given scores.
	 * 
	 * @param title
	 *            the chart title
	 * @param scores
	 *            a <code>List</code> of <code>Maps</code> of group to score values plotted
	 * @param validity
	 *            a <code>List</code> of <code>Maps</code> of group to validation status of each column of the
	 *            corresponding score <code>Map</code>
	 * @return a <code>ChartPanel</code> displaying the scores
	 */
	public static ChartPanel makeComparisonScoreChart(String title, List<Map<Group, Integer>> scores,
			List<Map<Group, Boolean>> validity) {
		final NumberAxis rangeAxis = new NumberAxis();
		// Fixes the score axis at MIN to MAX. The added margins keep the pinned values MIN-1 and
		// MAX+1 inside the plot, near its edges.
		rangeAxis.setRangeWithMargins(MIN, MAX);

		final CategoryAxis domainAxis = new CategoryAxis("");

		final CategoryPlot plot = new CategoryPlot();
		plot.setRangeAxis(rangeAxis);
		plot.setDomainAxis(domainAxis);

		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		int series = 0;
		for (Map<Group, Integer> s : scores) {
			// Row keys are "session0", "session1" and so on, in list order. The row index is the
			// series index that the renderer uses to look up validity and fill, so the scores and
			// validity lists must line up entry for entry.
			String rowKey = "session" + series++;
			// Column order comes from each map's key iteration. The renderer maps a column back to
			// a group through the first validity map's key order, so every map must iterate its
			// groups in the same order.
			for (Group g : s.keySet()) {
				Integer value = s.get(g);
				// Out-of-range scores are pinned just outside the band, e.g. 30 becomes 39 and 150
				// becomes 121. drawItem recognises these values and adds a red triangle. A null
				// score fails on unboxing.
				if (value < MIN)
					value = MIN - 1;
				if (value > MAX)
					value = MAX + 1;
				dataset.addValue(value, rowKey, g.name());
			}
		}

		plot.setDataset(dataset);
		// The renderer looks up validity by series and by column, so it needs one validity map per
		// scores entry.
		final TovaCompareBarRenderer renderer = new TovaCompareBarRenderer(validity);
		plot.setRenderer(renderer);
		addMarkers(plot);

		final JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		// A null background leaves the chart unpainted, so the panel shows through.
		chart.setBackgroundPaint(null);

		return new TovaChartPanel(chart);
	}

	/**
	 * A special renderer for comparison charts, drawing a <code>BarRenderer</code> and some icons
	 */
	private static class TovaCompareBarRenderer extends BarRenderer {

		private final List<Map<Group, Boolean>> validity;
		private final Object[] groups;

		public TovaCompareBarRenderer(List<Map<Group, Boolean>> validity) {
			this.validity = validity;
			// Snapshot of the group order, indexed by column. The validity list must not be empty.
			this.groups = validity.get(0).keySet().toArray();
			// Leaves a gap of 10% of the category width between the bars of one group.
			this.setItemMargin(0.1);
		}

		private Group itemToGroup(int item) {
			return (Group) groups[item];
		}

		@Override
		public Paint getItemPaint(int series, int item) {
			// Every group needs an entry in every validity map, since a missing one fails on
			// unboxing. validFill has four colours, so there can be at most four sessions.
			if (validity.get(series).get(itemToGroup(item))) {
				return validFill[series];
			} else
				return invalidFill;
		}

		@Override
		public void drawItem(Graphics2D g, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
				CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
			// The bar is drawn first so the triangle paints over it.
			super.drawItem(g, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
			if (dataset.getValue(row, column) == null)
				return;
			final int val = dataset.getValue(row, column).intValue();
			Shape s = null;
			double y = 0;
			// Only the pinned values MAX+1 and MIN-1 get a marker: an up triangle 6 px below the
			// top of the data area, or a down triangle 6 px above the bottom.
			if (val > MAX) {
				s = ShapeUtilities.createUpTriangle(6);
				y = dataArea.getMinY() + 6;
			} else if (val < MIN) {
				s = ShapeUtilities.createDownTriangle(6);
				y = dataArea.getMaxY() - 6;
			}
			if (s != null) {
				// calculateBarW0 gives the bar's left edge; adding half the bar width centres the
				// triangle on the bar.
				double x = calculateBarW0(plot, PlotOrientation.VERTICAL, dataArea, domainAxis, state, row, column);
				x += (state.getBarWidth() / 2);
				g.setPaint(Color.RED);
				g.fill(ShapeUtilities.createTranslatedShape(s, x, y));
			}
		}

	}

	/**
	 * Alpha 0, so invalid items get no visible fill.
	 */
	private final static Paint invalidFill = new Color(0, true);
	/**
	 * Session fills by series index, black through light gray. The single-session chart uses index
	 * 1.
	 */
	private static Paint[] validFill = { Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.LIGHT_GRAY };
	/**
	 * A polygon with no points, so a column given this shape draws nothing.
	 */
	private final static Shape empty = new Polygon();
	private final static Shape up;
	private final static Shape down;
	static {
		// Java2D y grows downward. up has its apex at (0,-6) and a 12 px base at y=6; down mirrors
		// it with the apex at (0,6).
		int[] x = { 0, 6, -6 };
		int[] y = { -6, 6, 6 };
		up = new Polygon(x, y, 3);
		y = new int[] { -6, -6, 6 };
		x = new int[] { -6, 6, 0 };
		down = new Polygon(x, y, 3);
	}

	/**
	 * A paint suitable to associate with a data set series drawn on a comparison chart. This is exposed for drawing
	 * key panel components that shows the same fill colors as the chart.
	 * 
	 * @param series
	 *            the data set series
	 * @return a Paint for the series
	 */
	public static Paint comparisonPaint(int series) {
		// A series outside 0..3 gets the transparent fill.
		if (series >= 0 && series < validFill.length)
			return validFill[series];
		else
			return invalidFill;
	}

	private static interface ValidityRenderer {
		void addValidity(boolean valid);
	}

	/**
	 * Build a chart of the TOVA scores and validity of a single test session. Scores and validity are given as maps.
	 * Returns a ChartPanel displaying the given scores.
	 * 
	 * @param title
	 *            the chart title
	 * @param rangeLabel
	 *            the label of the Score (range) axis of the graph, or null for none
	 * @param scores
	 *            a <code>Map</code> of group to score values plotted
	 * @param validity
	 *            a <code>Map</code> of group to validation status of each column of the score <code>Map</code>
	 * @return a <code>ChartPanel</code> displaying the scores
	 */
	public static ChartPanel makeStandardScoreChart(String title, String rangeLabel, Map<Group, Integer> scores,
			Map<Group, Boolean> validity) {
		final NumberAxis rangeAxis = new NumberAxis();
		rangeAxis.setRangeWithMargins(MIN, MAX);
		if (rangeLabel != null)
			rangeAxis.setLabel(rangeLabel);
		// The extended axis prints a sub-label under each group: the score, or "<40" / ">120" when
		// clipped.
		final ExtendedCategoryAxis domainAxis = new ExtendedCategoryAxis("");

		final CategoryPlot plot = new CategoryPlot();
		plot.setRangeAxis(rangeAxis);
		plot.setDomainAxis(domainAxis);

		final TovaBarRenderer tbr = new TovaBarRenderer();
		final TovaShapeRenderer tsr = new TovaShapeRenderer();
		// Shapes only, with no connecting lines.
		tsr.setLinesVisible(false);
		// Caps each bar at 10% of the data area width.
		tbr.setMaximumBarWidth(0.1);

		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		boolean clipped = false;
		int item = 0;
		// item counts keys in the same order as the columns are added, so the shape index and
		// validity index match the column.
		for (Group g : scores.keySet()) {
			Integer value = scores.get(g);
			// Every score key needs a validity entry, because addValidity unboxes it.
			Boolean valid = validity.get(g);
			if (value < MIN) {
				tsr.setLow(item);
				clipped = true;
				value = MIN - 1;
				domainAxis.addSubLabel(g.name(), "<" + MIN);
			} else if (value > MAX) {
				tsr.setHigh(item);
				clipped = true;
				value = MAX + 1;
				domainAxis.addSubLabel(g.name(), ">" + MAX);
			} else {
				// In-range columns hide the shape so that only the bar shows.
				tsr.hide(item);
				domainAxis.addSubLabel(g.name(), value.toString());
			}
			item++;
			dataset.addValue(value, "quarters", g.name());
			tbr.addValidity(valid);
			tsr.addValidity(valid);
		}

		// The shape layer is added only when something was clipped. Both renderers share the same
		// dataset.
		int series = 0;
		if (clipped) {
			plot.setDataset(series, dataset);
			plot.setRenderer(series, tsr);
			series++;
		}
		plot.setDataset(series, dataset);
		plot.setRenderer(series, tbr);
		addMarkers(plot);

		final JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBackgroundPaint(null);

		return new TovaChartPanel(chart);
	}

	private static void addMarkers(final CategoryPlot plot) {
		// Reference lines at 80 (black) and 85 (gray), drawn behind the data.
		Marker m = new ValueMarker(80);
		m.setPaint(Color.BLACK);
		m.setStroke(new BasicStroke(1));
		plot.addRangeMarker(m, Layer.BACKGROUND);
		m = new ValueMarker(85);
		m.setPaint(Color.GRAY);
		m.setStroke(new BasicStroke(1));
		plot.addRangeMarker(m, Layer.BACKGROUND);
	}

	/**
	 * A special renderer for TOVA scores, specifically to render validity on the bar charts.
	 */
	private static class TovaBarRenderer extends BarRenderer implements ValidityRenderer {

		private final List<Boolean> valid = new ArrayList<Boolean>();

		@Override
		public void addValidity(boolean v) {
			valid.add(v);
		}

		@Override
		public Paint getItemPaint(int series, int item) {
			// Columns with no recorded validity count as valid and get the same dark gray as
			// comparisonPaint(1).
			if (item < valid.size() && !valid.get(item))
				return invalidFill;
			else
				return validFill[1];
		}

	}

	/**
	 * A special renderer for TOVA scores that can produce different shapes for a column: a high icon drawn at the
	 * top, a low icon drawn at the bottom, nothing for data in between, or the default shape otherwise.
	 */
	private static class TovaShapeRenderer extends LineAndShapeRenderer implements ValidityRenderer {

		private final List<Boolean> valid = new ArrayList<Boolean>();
		/**
		 * Shape per column. The standard chart sets one for every column, so the default shape
		 * applies only to columns never set.
		 */
		private final Map<Integer, Shape> excessions = new TreeMap<Integer, Shape>();

		@Override
		public void addValidity(boolean v) {
			valid.add(v);
		}

		public void setHigh(int item) {
			excessions.put(item, up);
		}

		public void setLow(int item) {
			excessions.put(item, down);
		}

		public void hide(int item) {
			excessions.put(item, empty);
		}

		@Override
		public boolean getItemShapeFilled(int series, int item) {
			// Invalid items are drawn as outlines and valid items filled.
			if (item < valid.size())
				return valid.get(item);
			return super.getItemShapeFilled(series, item);
		}

		@Override
		public Shape getItemShape(int row, int col) {
			// Looked up by column only; the single row is ignored.
			Shape s = excessions.get(col);
			if (s != null)
				return s;
			return super.getItemShape(row, col);
		}

	}

}
