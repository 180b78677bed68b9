/*
 * Runtime-retained marker that maps an entity field to a named table column for reflection-based
 * SQL.
 */
package com.ralveza.gantengtimesheet.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME) public @interface Column {
    String name();
    boolean nullable() default true;
}
