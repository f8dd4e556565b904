/*
 * Builds a JFreeChart marker from a marker element's attributes and rejects any child element. The
 * value attribute is required; an optional range turns the single-line ValueMarker into an
 * IntervalMarker band. A non-empty label is anchored at the top right, and a color sets the paint,
 * plus either a thin stroke for a line or translucency for a band.
 */
package com.beldevia.xml.chart;

import com.beldevia.xml.ObjectHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.List;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XMLMarker represents a chart marker element. It handles the subtree
 * of the element and returns an appropriately configured instance of the
 * Marker.
 * No children are allowed -- any child generates an exception.
 */
public class XMLMarker implements ObjectHandler {

    @Override
    public String getURI() {
        return "http://thetovacompany.com/";
    }

    @Override
    public String getLocalName() {
        return "marker";
    }

    @Override
    public Object handle(Attributes atts, List<?> children, Locator loc) throws SAXException {
        // we don't support children at this point
        if (!children.isEmpty()) {
            throw new SAXParseException("child elements not allowed", loc);
        }

        Double value = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "value", loc);
        if (value == null) {
            throw new SAXParseException("marker tag requires value attribute", loc);
        }

        // With a range, the band spans value to value plus range, so a value of 300 with a range
        // of 50 shades from 300 to 350.
        Double range = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "range", loc);

        Marker marker;
        if (range == null) {
            marker = new ValueMarker(value);
        } else {
            marker = new IntervalMarker(value, value + range);
        }

        String label = atts.getValue("http://thetovacompany.com/", "label");
        // An empty label is treated the same as an absent one, so no label or anchors are set.
        if (label != null && label.length() > 0) {
            marker.setLabel(label);
            marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
        }

        // set the paint and stroke
        String color = atts.getValue("http://thetovacompany.com/", "color");
        if (color != null) {
            marker.setPaint(Color.decode(color));
            // A line marker gets a 1-unit stroke, while a band is drawn at 25% opacity so that the
            // data behind it stays visible.
            if (marker instanceof ValueMarker) {
                marker.setStroke(new BasicStroke(1f));
            } else {
                marker.setAlpha(0.25f);
            }
        }

        return marker;
    }

}
