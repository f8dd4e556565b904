package com.beldevia.db;

/**
 * An interface for returning the i-th row of a sequence of
 * objects of class <i>E</i>.  Used mainly to implement ListModels
 * in cases where an List or ListModel is not necessary or is inefficient.
 */
public interface Rows<E>
{
	/**
	 * Returns the i-th row of the sequence.  Note that
	 * i is zero based.
	 */
	public E getRow(int i);
}
