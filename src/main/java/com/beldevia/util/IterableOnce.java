/*
 * Lets one iterator feed a single for-each; iterator() throws on a second call.
 */
package com.beldevia.util;

import java.util.Iterator;

public class IterableOnce<T> implements Iterable<T> {
    private Iterator<T> once;
    public IterableOnce(Iterator<T> once) { this.once = once; }
    public Iterator<T> iterator() {
        if(once == null) throw new RuntimeException("can't re-iterate");
        try { return once; }
        finally { once = null; }
    }
}
