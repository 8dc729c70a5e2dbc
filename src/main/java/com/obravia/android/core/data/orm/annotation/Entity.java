package com.obravia.android.core.data.orm.annotation;

import com.obravia.android.core.data.orm.base.BaseRepository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an entity stored in its own table.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {
	/**
	 * Name of the table; empty means the simple class name.
	 * 
	 * @return table name
	 */
	String name() default "";

	/**
	 * Repository class that serves this entity; it needs a constructor taking a
	 * BaseDatabaseManager.
	 * 
	 * @return repository class
	 */
	Class<? extends BaseRepository<?>> repositoryClass();
}
