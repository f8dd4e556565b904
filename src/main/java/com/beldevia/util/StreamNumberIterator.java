package com.beldevia.util;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Presents an iterator interface over the numbers of a {@code StreamTokenizer}.
 * Iteration ends at the end of the stream, at a read error, or at the first
 * token that is not a number. {@code remove()} is not supported.
 */
public class StreamNumberIterator implements Iterator<Double> {
	private final StreamTokenizer tokens;

	private Double next;
	private boolean done;

	public StreamNumberIterator(StreamTokenizer tokens) {
		this.tokens = tokens;
	}

	@Override
	public boolean hasNext() {
		// Reads one token ahead and caches it in next, so repeated hasNext() calls consume nothing
		// more. A non-number, end of stream or IOException sets done for good.
		for (; !done && next == null;) {
			try {
				switch (tokens.nextToken()) {
				case StreamTokenizer.TT_NUMBER: {
					next = tokens.nval;
					return true;
				}
				}
			}
			catch (IOException e) {}

			done = true;
		}

		return !done;
	}

	@Override
	public Double next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		final Double last = next;

		next = null;

		return last;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
