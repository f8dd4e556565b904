package com.beldevia.util;

import java.util.Iterator;

/**
 * Iterator that transforms each element from an existing iterator.
 * @param <A> Elemental type of iterator this one is built on top of.
 * @param <B> Elemental type of this iterator.
 */
public abstract class MapIterator<A,B> implements Iterator<B> {
    private final Iterator<A> base;
    public MapIterator(Iterator<A> base) { this.base = base; }
    public boolean hasNext() { return base.hasNext(); }
    public abstract B map(A element);
    public B next() { return map(base.next()); }
    public void remove() { base.remove(); }
}
