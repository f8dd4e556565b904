/*
 * Builds one SAX element: chained attr calls collect attributes, then start sends startElement to
 * a ContentHandler and returns an EndElement holding the same names to close it.
 */
package com.beldevia.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Element {

    private final AttributesImpl attrs = new AttributesImpl();
    private final String nsuri;
    private final String nsname;
    private final String name;

    public Element(String nsuri, String nsname, String name) {
        this.nsuri = nsuri;
        this.nsname = nsname;
        this.name = name;
    }

    public Element attr(String name, Object value) {
        // A null value adds no attribute at all, rather than an empty one.
        if (null != value) {
            attrs.addAttribute("", name, name, "CDATA", value.toString());
        }
        return this;
    }

    public Element attr(String name, boolean flag) {
        attrs.addAttribute("", name, name, "CDATA", flag ? "true" : "false");
        return this;
    }

    public EndElement start(ContentHandler handler) throws SAXException {
        // An empty prefix gives the bare local name; prefix "x" with name "item" gives "x:item".
        String qName = "".equals(nsname) ? name : nsname + ":" + name;
        handler.startElement(nsuri, name, qName, attrs);
        return new EndElement(handler, nsuri, name, qName);
    }
}
