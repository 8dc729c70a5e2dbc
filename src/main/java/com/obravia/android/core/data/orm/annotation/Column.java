package com.obravia.android.core.data.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an entity class as a column of its table.
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * Name of the column; empty means the field name.
	 * 
	 * @return column name
	 */
	String name() default "";

	/**
	 * False adds NOT NULL to the column.
	 * 
	 * @return whether the column accepts null
	 */
	boolean nullable() default true;

	/**
	 * Version metadata: since which database version the column exists and its default for
	 * existing rows.
	 * 
	 * @return version of the column
	 */
	Version version() default @Version;
}
