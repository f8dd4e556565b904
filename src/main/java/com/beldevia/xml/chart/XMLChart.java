/*
 * Turns a chart element, meaning its TOVA_URI attributes and its already-built child objects, into
 * a JFreeChart and draws it into a new SVG DOM through Batik, returning the SVG root element.
 * handle picks one of three plot builders from the type attribute and then sizes the canvas from
 * the width, height and scale attributes, using the units table and length2px. The builders share
 * the instance fields numDatasets and showLegend, which handle resets on each call, so calls to
 * handle on one instance must not overlap. The category builder works through its children in
 * document order, and a later validity dataset changes the renderers added for earlier datasets.
 */
package com.beldevia.xml.chart;

import com.beldevia.xml.ObjectHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.batik.svggen.SVGGraphics2D;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.ExtendedCategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLChart implements ObjectHandler
{
	public static final String SVG_URI = "http://www.w3.org/2000/svg";
	public static final String TOVA_URI = "http://thetovacompany.com/";

	/**
	 * Pixels per unit at 72 dpi, keyed by a two-letter suffix: in gives 72, cm about 28.35, mm
	 * about 2.835, pt 1, pc 12 and px 1.
	 */
	private static final Map<String, Double> units = new HashMap<String, Double>();
	static
	{
		int dpi = 72;
		units.put("cm", dpi/2.54);
		units.put("mm", dpi/25.4);
		units.put("in", (double) dpi);
		units.put("pt", dpi/72.0);
		units.put("pc", dpi*12/72.0);
		units.put("px", 1.0);
	}
	
	private final DOMImplementation domimpl;
	/**
	 * Next free dataset and renderer index in the plot being built; after building, its value
	 * decides whether a legend is shown.
	 */
	private int numDatasets = 0;
	/**
	 * Set by the builders when more than one dataset is drawn, then passed to the JFreeChart
	 * constructor.
	 */
	private boolean showLegend = false;
	
	/**
	 * Replacement point shapes for out-of-range values: up has its apex at y=-6, which is the top
	 * because Java2D y grows downward, down points the other way, and empty has no points, so its
	 * item draws nothing.
	 */
	private static final Shape up;
	private static final Shape down;
	private static final Shape empty;
	
	static
	{
		empty = new Polygon();
		
		int x[] = { 0, 6, -6 };
		int y[] = { -6, 6, 6 };
		
		up = new Polygon(x, y, x.length);
		
		x = new int[] { -6, 6, 0 };
		y = new int[] { -6, -6, 6 };
		down = new Polygon(x, y, x.length);
	}
	
	/**
	 * Used to create a fresh SVG document for every chart that handle draws.
	 */
	public XMLChart(DOMImplementation domimpl)
	{
		this.domimpl = domimpl;
	}

	
	/**
	 * Together with getLocalName, this names the element this handler serves: the local name chart
	 * in the TOVA_URI namespace.
	 */
	public String getURI()
	{
		return TOVA_URI;
	}

	
	public String getLocalName()
	{
		return "chart";
	}
	
	
	/**
	 * Builds an XY plot with one dataset and renderer per child, indexed by numDatasets, and
	 * rejects any unrecognised child. The wrapper types are tested before the plain XYDataset
	 * fallback. HistogramDataset is itself an XYDataset, so its test must stay ahead of the
	 * fallback or it would be drawn as a black line.
	 */
	private Plot handleHistogram(
		Attributes atts,
		List<?> children,
		Locator loc
	) throws SAXException
	{
		ValueAxis domainAxis =
			new NumberAxis(atts.getValue(TOVA_URI, "domainLabel"));
		ValueAxis rangeAxis =
			new NumberAxis(atts.getValue(TOVA_URI, "rangeLabel"));
		XYPlot plot = new XYPlot(null, domainAxis, rangeAxis, null);
		
		// The optional second range axis is hidden. Area, curve and plain XY datasets are mapped
		// to it so they scale apart from the bars; histogram and colored bar datasets stay on axis
		// 0.
		String range2Label = atts.getValue(TOVA_URI, "range2Label");
		if (range2Label != null)
		{
			ValueAxis range2Axis = new NumberAxis(range2Label);
			plot.setRangeAxis(1, range2Axis);
			plot.setRangeAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
			range2Axis.setVisible(false);
		}
		
		// An empty child list is rejected here, so any plot returned holds at least one dataset.
		Iterator<?> i = children.iterator();
		if (!i.hasNext())
		{
			throw new SAXParseException("expected histogram dataset", loc);
		}
		while (i.hasNext())
		{
			Object child = i.next();
			if (child instanceof HistogramDataset)
			{
				plot.setDataset(numDatasets, (HistogramDataset) child);
				XYBarRenderer r = new XYBarRenderer();
				r.setDrawBarOutline(false);
				plot.setRenderer(numDatasets, r);
				numDatasets++;
			}
			else if (child instanceof XMLDataset.ColoredDataset)
			{
				XMLDataset.ColoredDataset cd = (XMLDataset.ColoredDataset) child;
				plot.setDataset(numDatasets, cd.data);
				XYBarRenderer r = new XYBarRenderer();
				r.setDrawBarOutline(false);
				r.setPaint(cd.color);
				plot.setRenderer(numDatasets, r);
				numDatasets++;
			}
			else if (child instanceof XMLDataset.AreaDataset)
			{
				XMLDataset.AreaDataset ad = (XMLDataset.AreaDataset) child;
				plot.setDataset(numDatasets, ad.data);
				if (range2Label != null)
				{
					plot.mapDatasetToRangeAxis(numDatasets, 1);
				}
				XYAreaRenderer r = new XYAreaRenderer();
				r.setPaint(ad.color);
				plot.setRenderer(numDatasets, r);
				numDatasets++;
			}
			else if (child instanceof XMLDataset.CurveDataset)
			{
				XMLDataset.CurveDataset cd = (XMLDataset.CurveDataset) child;
				plot.setDataset(numDatasets, cd.data);
				if (range2Label != null)
				{
					plot.mapDatasetToRangeAxis(numDatasets, 1);
				}
				XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
				r.setLinesVisible(true);
				r.setShapesVisible(false);
				r.setPaint(Color.BLACK);
				if (cd.stroke != null)
				{
					r.setStroke(cd.stroke);
				}
				plot.setRenderer(numDatasets, r);
				numDatasets++;
			}
			else if (child instanceof XYDataset)
			{
				plot.setDataset(numDatasets, (XYDataset) child);
				if (range2Label != null)
				{
					plot.mapDatasetToRangeAxis(numDatasets, 1);
				}
				XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
				r.setLinesVisible(true);
				r.setShapesVisible(false);
				r.setPaint(Color.BLACK);
				plot.setRenderer(numDatasets, r);
				numDatasets++;
			}
			else
			{
				throw new SAXParseException("expected histogram dataset", loc);
			}
		}
		
		// For example, two histogram datasets plus a curve leave numDatasets at 3 and turn the
		// legend on; a single dataset shows none.
		if (numDatasets > 1)
		{
			showLegend = true;
		}
		
		return plot;
	}
	

	/**
	 * Uses only the first child, which must be an XYSeriesCollection drawn as steps; any further
	 * children are ignored. An empty list or another type reaches the exception at the end.
	 * numDatasets and showLegend are left untouched, so no legend is shown.
	 */
	private Plot handleExtinctionPlot(
		Attributes atts,
		List<?> children,
		Locator loc
	) throws SAXException
	{
		Iterator<?> i = children.iterator();
		if (i.hasNext()) 
		{
			Object child = i.next();
			if (child != null && child instanceof XYSeriesCollection)
			{
				ValueAxis domainAxis = new NumberAxis(
						atts.getValue(TOVA_URI, "domainLabel"));
				NumberAxis rangeAxis = new NumberAxis(
						atts.getValue(TOVA_URI, "rangeLabel"));
				
				// The set holds a single unit of 162, so domain ticks fall on multiples of 162
				// whatever the data range.
				TickUnits quarters = new TickUnits();
				quarters.add(new NumberTickUnit(162));
				domainAxis.setStandardTickUnits(quarters);
				// With no upper margin, the axis ends exactly at the largest x value.
				domainAxis.setUpperMargin(0.0);
				
				// use a fixed range only when both bounds are given
				Double lowerRange = getDoubleValue(atts, TOVA_URI, "lowerRange", loc);
				Double upperRange = getDoubleValue(atts, TOVA_URI, "upperRange", loc);
				// Without both bounds the axis auto-ranges without forcing zero in, so values from
				// 40 to 60 fill the plot instead of being drawn from 0 to 60.
				if (lowerRange!=null && upperRange!=null) 
					rangeAxis.setRange(lowerRange, upperRange);
				else
					rangeAxis.setAutoRangeIncludesZero(false);
				
				XYItemRenderer r = new XYStepRenderer();
				
				return new XYPlot((XYDataset) child, domainAxis, rangeAxis, r);
			}
		}
		throw new SAXParseException("expected extinction dataset", loc);
	}		

	
	/**
	 * Builds a category plot from CategoryDataset and Marker children in order; any other child
	 * fails. Each dataset is routed by its row keys: a validity row marks renderers already added,
	 * a zscore row is skipped, a dataset without a clipped row only supplies sub-labels, and a
	 * dataset with a clipped row is drawn. It fails if nothing was drawn.
	 */
	private Plot handleCategoryPlot(
		Attributes atts,
		List<?> children,
		Locator loc
	) throws SAXException
	{
		ExtendedCategoryAxis domainAxis = new ExtendedCategoryAxis(
			atts.getValue(TOVA_URI, "domainLabel")
		);
		ValueAxis rangeAxis = new NumberAxis(
			atts.getValue(TOVA_URI, "rangeLabel")
		);
		
		Double lowerRange = getDoubleValue(atts, TOVA_URI, "lowerRange", loc);
		Double upperRange = getDoubleValue(atts, TOVA_URI, "upperRange", loc);
		if (lowerRange != null && upperRange != null)
		{
			// Unlike setRange, this widens the bounds by the axis margins, so points lying exactly
			// on a limit are not drawn on the plot edge.
			rangeAxis.setRangeWithMargins(lowerRange, upperRange);
		}
		
		// Only the exact text false hides the axis; any other value, or no value, keeps it.
		String rangeLabels = atts.getValue(TOVA_URI, "rangeLabels");
		if (rangeLabels != null && rangeLabels.equals("false"))
		{
			rangeAxis.setTickLabelsVisible(false);
			rangeAxis.setAxisLineVisible(false);
			rangeAxis.setTickMarksVisible(false);
		}
		
		String domainLabels = atts.getValue(TOVA_URI, "domainLabels");
		if (domainLabels != null && domainLabels.equals("false"))
		{
			domainAxis.setTickLabelsVisible(false);
			domainAxis.setAxisLineVisible(false);
			domainAxis.setTickMarksVisible(false);
		}
		
		CategoryPlot plot = new CategoryPlot();
		plot.setRangeAxis(rangeAxis);
		plot.setDomainAxis(domainAxis);
		
		Iterator<?> i = children.iterator();
		numDatasets = 0;
		while (i.hasNext())
		{
			Object child = i.next();
			if (child instanceof CategoryDataset)
			{
				CategoryDataset data = (CategoryDataset) child;
				// A validity dataset must come after the data it describes. Renderer numDatasets-1
				// is the last one added, and numDatasets-2 the one before it. In bar mode with an
				// overlay, those are the shape overlay and its bar renderer, so both get the
				// flags. A non-zero value means valid, and each column appends one flag.
				int row = data.getRowIndex("validity");
				if (row != -1)
				{
					ValidityRenderer r =
						(ValidityRenderer) plot.getRenderer(numDatasets-1);
					for (int col = 0; col < data.getColumnCount(); col++)
					{
						r.addValidity(data.getValue(row, col).intValue() != 0);
					}
					
					if (numDatasets > 1)
					{
						r =
							(ValidityRenderer) plot.getRenderer(numDatasets-2);
						for (int col = 0; col < data.getColumnCount(); col++)
						{
							r.addValidity(data.getValue(row, col).intValue() != 0);
						}
					}
				}
				else if ((row = data.getRowIndex("zscore")) != -1)
				{
					// z-score rows are not rendered
				}
				else if ((row = data.getRowIndex("clipped")) == -1)
				{
					// Sub-labels come from row 0: each column gets the truncated integer of its
					// value under its category label, so 12.7 gives 12.
					for (int col = 0; col < data.getColumnCount(); col++)
					{
						Comparable<?> key = data.getColumnKey(col);
						Number n = data.getValue(0, col);
						domainAxis.addSubLabel(key, Integer.toString(n.intValue()));
					}
				}
				else
				{
					// With more than 10 categories, the labels are rotated 90 degrees.
					if (data.getColumnCount() > 10)
					{
						domainAxis.setCategoryLabelPositions(
							CategoryLabelPositions.UP_90
						);
					}
					
					plot.setDataset(numDatasets, data);
					// The chart's own type attribute, line or bar as chosen in handle, picks the
					// renderer. Only row 0 is compared with the bounds.
					String type = atts.getValue(TOVA_URI, "type");
					if (type != null && type.equals("line"))
					{
						// In line mode the same renderer marks out-of-range columns, replacing
						// their point with an up or down triangle.
						TovaShapeRenderer r = new TovaShapeRenderer();
						if (upperRange != null && lowerRange != null)
						{
							for (int col = 0; col < data.getColumnCount(); col++)
							{
								Number n = data.getValue(0, col);
								if (n.doubleValue() > upperRange)
								{
									r.setHigh(col);
								}
								else if (n.doubleValue() < lowerRange)
								{
									r.setLow(col);
								}
							}
						}
						// The post-increment puts the renderer at the dataset's index and then
						// moves numDatasets to the next free slot.
						plot.setRenderer(numDatasets++, r);
						if (numDatasets > 1)
							showLegend = true;
					}
					else
					{
						// narrow the bars to a quarter of the default maximum width
						BarRenderer br = new TovaBarRenderer();
						br.setMaximumBarWidth(br.getMaximumBarWidth()/4);
						plot.setRenderer(numDatasets++, br);
						
						// Bar mode overlays a second copy of the data using a shape renderer with
						// lines off: out-of-range columns get a triangle, and all others get the
						// empty shape. For example, bounds 0 to 100 with values 50 and 120 give
						// nothing at column 0 and an up triangle at column 1. The overlay is added
						// only when some column is out of range.
						if (upperRange != null && lowerRange != null)
						{
							boolean needed = false;
							TovaShapeRenderer r = new TovaShapeRenderer();
							r.setLinesVisible(false);
							for (int col = 0; col < data.getColumnCount(); col++)
							{
								Number n = data.getValue(0, col);
								if (n.doubleValue() > upperRange)
								{
									needed = true;
									r.setHigh(col);
								}
								else if (n.doubleValue() < lowerRange)
								{
									needed = true;
									r.setLow(col);
								}
								else
								{
									r.hide(col);
								}
							}
							
							if (needed)
							{
								plot.setDataset(numDatasets, data);
								plot.setRenderer(numDatasets++, r);
							}
						}
					}
				}
			}
			else if (child instanceof Marker)
			{
				// Markers are drawn in the background layer, behind the data.
				plot.addRangeMarker((Marker) child, Layer.BACKGROUND);
			}
			else
			{
				throw new SAXParseException("expected marker", loc);
			}
		}
		
		// A child list holding only markers, sub-label datasets or z-score datasets ends here.
		if (numDatasets == 0)
		{
			throw new SAXParseException("expected category dataset", loc);
		}
		
		return plot;
	}
	

	/**
	 * Resets the shared state, builds the plot for the type attribute (a missing type means
	 * histogram) and wraps it in a chart titled by the name attribute. It then draws the chart
	 * into a new SVG document sized by getSize and returns that document's root element.
	 */
	public Object handle(
		Attributes atts,
		List<?> children,
		Locator loc
	) throws SAXException
	{
		numDatasets = 0;
		showLegend = false;
		
		Plot plot;
		
		String type = atts.getValue(TOVA_URI, "type");
		if (type == null || type.equals("histogram"))
		{
			plot = handleHistogram(atts, children, loc);
		}
		else if (type.equals("line") || type.equals("bar"))
		{
			plot = handleCategoryPlot(atts, children, loc);
		}
		else if (type.equals("extinction"))
		{
			plot = handleExtinctionPlot(atts, children, loc);
		}
		else
		{
			throw new SAXParseException(
				"unsupported chart type: " + type, loc
			);
		}
		
		String name = atts.getValue(TOVA_URI, "name");
		
		JFreeChart chart = new JFreeChart(
			name,
			JFreeChart.DEFAULT_TITLE_FONT,
			plot,
			showLegend
		);
		
		// A null background paint leaves the chart area unfilled in the SVG output.
		chart.setBackgroundPaint(null);
		
		Dimension size = getSize(atts, loc);
		
		Document document = domimpl.createDocument(SVG_URI, "svg", null);
		SVGGraphics2D g = new SVGGraphics2D(document);
		// The canvas and the drawing rectangle both start at the origin with the same size, so the
		// chart fills the whole SVG.
		g.setSVGCanvasSize(size);
		chart.draw(g, new Rectangle(size));
		Element root = g.getRoot();
		
		return root;
	}
	

	/**
	 * Returns null when the attribute is absent, so callers can tell that it was not given. Text
	 * that Double.valueOf rejects becomes a parse exception naming the attribute and the text.
	 */
	static Double getDoubleValue(
		Attributes atts,
		String uri,
		String name,
		Locator loc
	) throws SAXException
	{
		String value = atts.getValue(uri, name);
		if (value == null)
		{
			return null;
		}
		try
		{
			return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			throw new SAXParseException(
				"numeric value required for \"" + name +
				"\": got \"" + value + "\"",
				loc
			);
		}
	}
	
	
	/**
	 * Width and height may use any unit in the units table; they are converted to pixels,
	 * multiplied by the optional scale and truncated. If only one side is given, the canvas is
	 * square. For example, width 2in with scale 1.5 gives 144 px, then 216, for a 216x216 canvas.
	 * With neither side given, the result is 300x300, and scale does not apply.
	 */
	static Dimension getSize(
		Attributes atts,
		Locator loc
	) throws SAXException
	{
		Integer width = getSizeAttribute(atts, "width", loc);
		Integer height = getSizeAttribute(atts, "height", loc);
		
		Double scale = getDoubleValue(atts, TOVA_URI, "scale", loc);
		if (scale != null)
		{
			if (width != null)
			{
				width = (int) (width * scale);
			}
			
			if (height != null)
			{
				height = (int) (height * scale);
			}
		}
		
		if (width != null && height != null)
		{
			return new Dimension(width, height);
		}
		else if (width != null)
		{
			return new Dimension(width, width);
		}
		else if (height != null)
		{
			return new Dimension(height, height);
		}
		else
		{
			return new Dimension(300, 300); // default is 300x300
		}
	}
	
	
	/**
	 * Returns null when absent; an unparsable length becomes a parse exception naming the
	 * attribute.
	 */
	private static Integer getSizeAttribute(
		Attributes atts,
		String name,
		Locator loc
	) throws SAXException
	{
		String value = atts.getValue(TOVA_URI, name);
		if (value == null)
		{
			return null;
		}
		else
		{
			try
			{
				return length2px(value);
			}
			catch (NumberFormatException e)
			{
				throw new SAXParseException(
					"illegal " + name + ": " + value,
					loc
				);
			}
		}
	}

	
	/**
	 * The last two characters count as a unit only if they are a key in units; otherwise the whole
	 * string is taken as pixels. The result is rounded to the nearest int. For example, 2.54cm
	 * gives 72 and 100 gives 100, while 10em throws NumberFormatException because em is not a
	 * unit.
	 */
	private static int length2px(String length)
		throws NumberFormatException
	{
		Double factor = length.length() < 2 ? null : units.get(
			length.substring(length.length() - 2)
		);
		
		if (factor != null)
		{
			length = length.substring(0, length.length() - 2);
		}
		else
		{
			factor = 1.0;
		}
		return (int) Math.round(Double.parseDouble(length) * factor);
	}
	
	
	/**
	 * Lets the category builder pass per-column validity flags to either renderer type. Flags are
	 * appended, so the nth call describes column n.
	 */
	private interface ValidityRenderer
	{
		public void addValidity(boolean valid);
	}
	
	
	private class TovaShapeRenderer
		extends LineAndShapeRenderer
		implements ValidityRenderer
	{
		/**
		 * Flags in column order; columns beyond the list keep the default fill behaviour.
		 */
		private final List<Boolean> valid = new ArrayList<Boolean>();
		/**
		 * Maps a column index to its override shape. It is keyed by column only, so it applies to
		 * every series row.
		 */
		private final Map<Integer, Shape> excessions = new TreeMap<Integer, Shape>();
		
		public void addValidity(boolean valid)
		{
			this.valid.add(valid);
		}
		
		public void setHigh(int item)
		{
			excessions.put(item, up);
		}
		
		public void setLow(int item)
		{
			excessions.put(item, down);
		}
		
		public void hide(int item)
		{
			excessions.put(item, empty);
		}
		
		/**
		 * Valid columns draw filled shapes and invalid ones unfilled ones.
		 */
		public boolean getItemShapeFilled(int series, int item)
		{
			if (item < valid.size())
			{
				return valid.get(item);
			}
			else
			{
				return super.getItemShapeFilled(series, item);
			}
		}
		/**
		 * Columns marked high, low or hidden use the stored triangle or empty polygon; all others
		 * keep the default shape.
		 */
		@Override
		public Shape getItemShape(int row, int col)
		{
			Shape s = excessions.get(col);
			if (s != null)
			{
				return s;
			}
			else
			{
				return super.getItemShape(row, col);
			}
		}
	}
	
	
	private class TovaBarRenderer
		extends BarRenderer
		implements ValidityRenderer
	{
		private final List<Boolean> valid = new ArrayList<Boolean>();
		/**
		 * Fully transparent, so the bar of an invalid column does not show; valid bars and columns
		 * without a flag are dark gray in every series.
		 */
		private final Paint invalidFill = new Color(0, 0, 0, 0);
		private final Paint validFill = Color.DARK_GRAY;

		public void addValidity(boolean valid)
		{
			this.valid.add(valid);
		}
		
		public Paint getItemPaint(int series, int item)
		{
			if (item < valid.size() && !valid.get(item))
			{
				return invalidFill;
			}
			else
			{
				return validFill;
			}
		}
	}
}
