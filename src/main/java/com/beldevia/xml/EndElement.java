/*
 * Carries the names of an element already started, so text can be sent into it and the matching
 * endElement issued to the same handler.
 */
package com.beldevia.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class EndElement {

    private final ContentHandler handler;
    private final String nsuri;
    private final String localName;
    private final String qName;

    public EndElement(ContentHandler handler, String nsuri, String localName, String qName) {
        this.handler = handler;
        this.nsuri = nsuri;
        this.localName = localName;
        this.qName = qName;
    }

    public EndElement characters(char[] ch) throws SAXException {
        // Sends the whole array as one characters event.
        handler.characters(ch, 0, ch.length);
        return this;
    }

    public void end() throws SAXException {
        handler.endElement(nsuri, localName, qName);
    }
}
