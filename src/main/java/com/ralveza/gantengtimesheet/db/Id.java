/*
 * Runtime-retained marker for the entity field that holds the database-generated key.
 */
package com.ralveza.gantengtimesheet.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME) public @interface Id {  
}
