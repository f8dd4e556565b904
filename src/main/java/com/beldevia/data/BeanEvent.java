package com.beldevia.data;

/**
 * Marks a bean property accessor. Like {@link Bound}, no retention is declared;
 * BeanEventAspect fires the property change events on its own.
 */
public @interface BeanEvent {
}
