/*
 * Something that pushes its content as SAX events into a given handler.
 */
package com.beldevia.xml;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface SimpleSAXReader {

    void parse(ContentHandler handler) throws IOException, SAXException;
}
