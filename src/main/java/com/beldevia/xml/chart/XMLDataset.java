/*
 * Turns a dataset element's attributes and its already-built child objects into a chart dataset.
 * handle reads the name (empty when absent) and the type attribute, then dispatches: no type gives
 * a category dataset, while histogram and extinction consume the children, each of which must be
 * an XMLValue.Value or a parse error is thrown. The gaussian and exgaussian types ignore the
 * children and instead sample a density built from the mu, sigma and tau attributes over 0 to
 * 1800. Optional color or stroke attributes wrap the result in one of the small holder classes at
 * the end of the file.
 */
package com.beldevia.xml.chart;

import com.beldevia.util.ExGaussianDistribution;
import com.beldevia.xml.ObjectHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.NormalDistributionFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XMLDataset represents a dataset element. It parses the
 * subtree of the element and returns an appropriately configured instance of
 * the dataset as specified.
 */
public class XMLDataset implements ObjectHandler {

    @Override
    public String getURI() {
        return "http://thetovacompany.com/";
    }

    @Override
    public String getLocalName() {
        return "dataset";
    }

    /**
     * Builds a descending step series: it starts at (1, 648), each child's numeric value becomes
     * an x coordinate whose y is one lower than the previous point, and it closes at x 648; for
     * values 200 and 350 the points are (1,648), (200,647), (350,646), (648,646).
     */
    private Object handleExtinction(String name, Attributes atts, List<?> children, Locator loc) throws SAXException {
        XYSeries series = new XYSeries(name);

        // adjust the count outputs to look like extinction curves
        double y = 648;
        series.add(1, y);
        for (Object child: children) {
            if (!(child instanceof XMLValue.Value)) {
                throw new SAXParseException("expected dataset value", loc);
            }
            XMLValue.Value v = (XMLValue.Value) child;
            y -= 1;
            series.add(v.y.doubleValue(), y);
        }
        // Holds the last y out to x 648 so the curve ends flat; with no children the series is
        // just (1,648) and (648,648).
        series.add(648, y);

        return new XYSeriesCollection(series);
    }

    private Object handleHistogram(String name, Attributes atts, List<?> children, Locator loc) throws SAXException {
        // the values are binned as they are, without normalization
        double data[] = new double[children.size()];
        int i = 0;
        for (Object child: children) {
            if (!(child instanceof XMLValue.Value)) {
                throw new SAXParseException("expected dataset value", loc);
            }
            XMLValue.Value v = (XMLValue.Value) child;
            // Unboxing is safe here because XMLValue.handle throws when the value attribute is
            // missing, so every Value carries a non-null y.
            data[i++] = v.y;
        }

        HistogramDataset dataset = new HistogramDataset();
        // 36 bins across 0 to 1800 make each bin 50 wide, so a value of 425 is counted in the 400
        // to 450 bin.
        dataset.addSeries(name, data, 36, 0, 1800);

        String color = atts.getValue("http://thetovacompany.com/", "color");
        if (color != null) {
            // Color.decode accepts decimal, octal or hex forms such as #FF0000 and throws
            // NumberFormatException on anything else, which is not turned into a parse error.
            return new ColoredDataset(Color.decode(color), dataset);
        } else {
            return dataset;
        }
    }

    private Object handleCategory(String name, Attributes atts, List<?> children, Locator loc) throws SAXException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (Object child: children) {
            if (!(child instanceof XMLValue.Value)) {
                throw new SAXParseException("expected dataset value", loc);
            }
            XMLValue.Value v = (XMLValue.Value) child;
            // The dataset name is the row key and each value's name the column key; a repeated
            // column name replaces the earlier value rather than adding a second bar.
            dataset.addValue(v.y, name, v.x);
        }

        return dataset;
    }

    private Object handleGaussian(String name, Attributes atts, Locator loc) throws SAXException {
        Double mu = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "mu", loc);
        Double sigma = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "sigma", loc);

        Function2D distribution = new NormalDistributionFunction2D(mu, sigma);
        // Samples the normal density at 200 evenly spaced points including both ends, a step of
        // 1800/199, about 9.05.
        XYDataset data = DatasetUtilities.sampleFunction2D(distribution, 0, 1800, 200, name);

        String color = atts.getValue("http://thetovacompany.com/", "color");
        if (color != null) {
            return new AreaDataset(Color.decode(color), data);
        } else {
            return data;
        }
    }

    private Object handleExGaussian(String name, Attributes atts, Locator loc) throws SAXException {
        Double mu = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "mu", loc);
        Double sigma = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "sigma", loc);
        Double tau = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "tau", loc);

        // Wraps the ex-Gaussian density as a Function2D so it can be sampled the same way as the
        // normal curve; the parameters are copied into an array once, in the order mu, sigma, tau.
        Function2D distribution = new Function2D() {
            private final double[] parameters = { mu, sigma, tau };

            @Override
            public double getValue(double x) {
                return ExGaussianDistribution.pdf(x, parameters);
            }
        };
        XYDataset data = DatasetUtilities.sampleFunction2D(distribution, 0, 1800, 200, name);

        String strokeName = atts.getValue("http://thetovacompany.com/", "stroke");
        Stroke stroke = null;
        // No stroke attribute returns the bare dataset; "dotted" uses 2-unit dashes with 2-unit
        // gaps and "dashed" 6-unit dashes with 2-unit gaps, while any other name still yields a
        // CurveDataset whose stroke is null.
        if (strokeName == null) { return data; }
        else if (strokeName.equals("dotted")) {
            stroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, 10.0f, new float[] {2f, 2f},
                    0.0f);
        }
        else if (strokeName.equals("dashed")) {
            stroke = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, 10.0f, new float[] {6f, 2f},
                    0.0f);
        }

        return new CurveDataset(stroke, data);
    }

    @Override
    public Object handle(Attributes atts, List<?> children, Locator loc) throws SAXException {
        // A missing name becomes the empty string so that every handler receives a non-null series
        // key.
        String name = atts.getValue("http://thetovacompany.com/", "name");
        if (name == null) {
            name = "";
        }

        String type = atts.getValue("http://thetovacompany.com/", "type");
        if (type == null) {
            return this.handleCategory(name, atts, children, loc);
        }

        if (type.equals("histogram")) {
            return this.handleHistogram(name, atts, children, loc);
        }
        else if (type.equals("extinction")) {
            return this.handleExtinction(name, atts, children, loc);
        }
        else if (type.equals("gaussian")) {
            return this.handleGaussian(name, atts, loc);
        }
        else if (type.equals("exgaussian")) {
            return this.handleExGaussian(name, atts, loc);
        }
        else {
            // An unrecognized type returns null instead of raising a parse error.
            return null;
        }
    }



    /**
     * This is a colored version of a HistogramDataset.
     */
    public static class ColoredDataset {
        /**
         * Paint for the histogram series, decoded from the color attribute.
         */
        public final Color color;
        public final HistogramDataset data;

        public ColoredDataset(Color color, HistogramDataset data) {
            this.color = color;
            this.data = data;
        }
    }


    /**
     * AreaDataset is a colored version of an XYDataset.
     */
    public static class AreaDataset {
        /**
         * Fill color for the sampled normal curve.
         */
        public final Color color;
        public final XYDataset data;

        public AreaDataset(Color color, XYDataset data) {
            this.color = color;
            this.data = data;
        }
    }

    /**
     * CurveDataset is a version of an XYDataset with a stroke.
     */
    public static class CurveDataset {
        /**
         * Line style chosen from the stroke attribute; may be null for unrecognized names.
         */
        public final Stroke stroke;
        public final XYDataset data;

        public CurveDataset(Stroke stroke, XYDataset data) {
            this.stroke = stroke;
            this.data = data;
        }
    }

}
