package com.beldevia.xml.chart;

import com.beldevia.xml.ObjectHandler;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XMLValue represents a document value element. It has no children.
 * It parses the attributes and returns an instance of Value.
 * Since we don't know what data structure the parent element (DataSet) will
 * wish to use to render the data, we must leave it just containing a series
 * of the abstract values.
 */
public class XMLValue implements ObjectHandler {

    @Override
    public String getURI() {
        return "http://thetovacompany.com/";
    }

    @Override
    public String getLocalName() {
        return "value";
    }

    @Override
    public Object handle(Attributes atts, List<?> children, Locator loc) throws SAXException {
        // we don't support children at this point
        if (!children.isEmpty()) {
            throw new SAXParseException("child elements not allowed", loc);
        }

        // The name attribute becomes the label and may be null. Only category datasets read it, as
        // the column key.
        String x = atts.getValue("http://thetovacompany.com/", "name");
        // The value is required. Histogram and extinction datasets use only this number.
        Double y = XMLChart.getDoubleValue(atts, "http://thetovacompany.com/", "value", loc);
        if (y == null) {
            throw new SAXParseException("a value is required", loc);
        }

        return new Value(x, y);
    }


    /**
     * Value is a labeled value, used to build series.
     */
    public static class Value {
        public final String x;
        public final Double y;

        public Value(String x, Double y) {
            this.x = x;
            this.y = y;
        }
    }
}
