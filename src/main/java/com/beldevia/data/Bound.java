/*
 * Declares an annotation type with no elements, usable only as a marker.
 */
package com.beldevia.data;

public @interface Bound {
}
