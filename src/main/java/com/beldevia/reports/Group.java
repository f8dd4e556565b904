/*
 * Lists the seven analysis groups; reports nest Q pairs within H1/H2 within T.
 */
package com.beldevia.reports;

public enum Group {
	Q1, Q2, Q3, Q4, H1, H2, T;
}
