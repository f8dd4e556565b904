/*
 * Adapts a SimpleSAXReader to the XMLReader interface, so that a SAXSource built from it can be
 * handed to code that expects a parser. The handlers and the two namespace features are only
 * stored and returned. parse ignores its argument and runs the wrapped reader against the content
 * handler set most recently, so setContentHandler has to be called before parse. Any other feature
 * name and every property name are rejected as unrecognized.
 */
package com.beldevia.xml;

import java.io.IOException;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;

/**
 * Presents a SimpleSAXReader as an XMLReader, so its events can be the source of a transform.
 * Parsing ignores the input source and lets the reader send its events to the content handler.
 */
public class SimpleXMLReader implements XMLReader {

    /**
     * These two standard SAX feature names are the only ones recognized; getFeature and setFeature
     * throw SAXNotRecognizedException for any other name.
     */
    private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";
    private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

    private final SimpleSAXReader reader;
    private ContentHandler contentHandler;
    private DTDHandler dtdHandler;
    private EntityResolver entityResolver;
    private ErrorHandler errorHandler;
    /**
     * The defaults match what SAX requires of a parser: namespace processing on, prefix attributes
     * off. The values are only reported back and are never passed to the wrapped reader.
     */
    private boolean namespaces = true;
    private boolean namespacePrefixes = false;

    public SimpleXMLReader(SimpleSAXReader reader) {
        this.reader = reader;
    }

    /** A source whose parse runs the given reader. */
    public static SAXSource getSource(SimpleSAXReader reader) {
        // The empty InputSource only satisfies the SAXSource constructor; parse never reads it.
        return new SAXSource(new SimpleXMLReader(reader), new InputSource());
    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException {
        if (NAMESPACES.equals(name)) {
            return namespaces;
        }
        if (NAMESPACE_PREFIXES.equals(name)) {
            return namespacePrefixes;
        }
        throw new SAXNotRecognizedException(name);
    }

    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
        if (NAMESPACES.equals(name)) {
            namespaces = value;
        } else if (NAMESPACE_PREFIXES.equals(name)) {
            namespacePrefixes = value;
        } else {
            throw new SAXNotRecognizedException(name);
        }
    }

    /**
     * No property is supported, so getting or setting any name throws.
     */
    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }

    /**
     * The entity resolver, DTD handler and error handler are kept only for their getters; parse
     * does not pass them to the wrapped reader.
     */
    @Override
    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        contentHandler = handler;
    }

    @Override
    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // The input source is ignored and the events come from the wrapped reader. If no content
        // handler was set, null is passed on.
        reader.parse(contentHandler);
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        // Works like the other overload; the system id is not used.
        reader.parse(contentHandler);
    }
}
