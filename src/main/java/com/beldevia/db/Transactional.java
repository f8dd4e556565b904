/*
 * Runtime-retained marker for methods run inside a database transaction; readonly defaults to
 * false.
 */
package com.beldevia.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention (RetentionPolicy.RUNTIME)
public @interface Transactional {
	boolean readonly() default false;
}
