/*
 * Resolves transform URIs by finding href as a system class path resource, ignoring base.
 */
package com.beldevia.reports;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

final class TovaPDFReport$1 implements URIResolver{
    public Source resolve(String href, String base)
    {
        // A missing resource yields null here, so toString throws NullPointerException.
        String path = ClassLoader.getSystemResource(href).toString();

        return new StreamSource(path);
    }
}
