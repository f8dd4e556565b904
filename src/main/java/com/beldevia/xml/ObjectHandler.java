package com.beldevia.xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Builds the object for one XML element, named by its namespace URI and local name, from the
 * element's attributes and the objects already built for its child elements.
 */
public interface ObjectHandler {

    String getURI();

    String getLocalName();

    Object handle(Attributes atts, List<?> children, Locator loc) throws SAXException;
}
