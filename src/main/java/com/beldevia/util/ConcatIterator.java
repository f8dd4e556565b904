/*
 * Yields the elements of each inner iterator in turn, taking the next inner iterator from base
 * only when the current one runs out.
 */
package com.beldevia.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ConcatIterator<A> implements Iterator<A> {
    private final Iterator<Iterator<A>> base;
    private Iterator<A> current = Collections.<A>emptyList().iterator();
    private Iterator<A> last = current;

    public ConcatIterator(Iterator<Iterator<A>> base) {this.base = base;}

    public boolean hasNext() {
        // Empty inner iterators are skipped, so true means an element is ready.
        while(! current.hasNext()) {
            if(! base.hasNext()) return false;
            current = base.next();
        }
        return true;
    }

    public A next() {
        if(! hasNext()) throw new NoSuchElementException();
        // Remembers the source of the returned element, so remove works on it even after hasNext
        // has moved current on.
        last = current;
        return current.next();
    }

    public void remove() { last.remove(); }
}
