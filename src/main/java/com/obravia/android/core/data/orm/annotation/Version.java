package com.obravia.android.core.data.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks version metadata of an entity field.
 * 
 */
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
	/**
	 * Version is used for database updates and denotes version since which this
	 * column is available.
	 * 
	 * @return value of the first version that should contain column in
	 *         database.
	 */
	int since() default 1;

	/**
	 * Default value of the field for existing rows in database.
	 * 
	 * @return String representation of default value of field.
	 */
	String defaultValue() default "";
	
	/**
	 * True when column/field is defaulted to null.
	 * 
	 * @return true when default is null
	 */
	boolean defaultNull() default false;
}
