/*
 * Collects text pieces with optional attribute maps and produces an AttributedString. The base
 * attributes cover all the text, and each piece's attributes cover its own span.
 */
package com.beldevia.reports.layout;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;
import java.util.TreeMap;

/**
 * Assembly of an AttributedString out of simple Strings and associated attributes.
 */
public class AttributedStringBuilder {
    private final StringBuilder str = new StringBuilder();
    private final Map<java.text.AttributedCharacterIterator.Attribute,Object> baseAttrs;
    /**
     * Keys are the end offset of each appended piece in str, and values are its attributes or
     * null. The TreeMap keeps keys ascending, so spans can be rebuilt in order.
     */
    private final TreeMap<Integer,Map<AttributedCharacterIterator.Attribute,Object>> runs =
            new TreeMap<Integer,Map<AttributedCharacterIterator.Attribute,Object>>();
    public AttributedStringBuilder(Map<AttributedCharacterIterator.Attribute,Object> attr) { this.baseAttrs = attr; }
    public AttributedStringBuilder(String s, Map<AttributedCharacterIterator.Attribute, Object> attr) {
        this(attr);
        append(s);
    }

    public AttributedStringBuilder append(String s) { return append(s,null); }
    public AttributedStringBuilder append(String s, Map<AttributedCharacterIterator.Attribute,Object> attr) {
        // Null and empty strings are skipped, so no zero-length span is recorded.
        if (s!=null && !s.isEmpty()) {
            str.append(s);
            runs.put(str.length(),attr);
        }
        return this;
    }

    public int length() { return str.length(); }

    /**
     * Each span runs from the previous key to its own. For example, appending "ab" with map A and
     * then "cde" with null gives keys 2 and 5, so A covers offsets 0 to 2 and the rest carries
     * only the base attributes.
     */
    public AttributedString toAttributedString() {
        AttributedString astr = new AttributedString(str.toString(),baseAttrs);
        Integer start = 0;
        for (Map.Entry<Integer,Map<AttributedCharacterIterator.Attribute,Object>> run: runs.entrySet()) {
            Map<java.text.AttributedCharacterIterator.Attribute,Object> attr = run.getValue();
            Integer end = run.getKey();
            if (attr != null)
                astr.addAttributes(attr,start,end);
            start = end;
        }
        return astr;
    }
}
