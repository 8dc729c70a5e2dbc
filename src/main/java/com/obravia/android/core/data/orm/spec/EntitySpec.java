/*
 * Builds a description of an entity class by reflection: its table name, repository class,
 * lifecycle hook methods and column specs. fromEntityClass first reads the Entity annotation, then
 * collects annotated methods declared on the class, then gathers Column fields from the class and
 * each superclass up to Object, keyed by field name. Finally it copies the collected specs into
 * columns and scans them for the primary key. The result exposes public mutable fields that
 * callers read directly.
 */
package com.obravia.android.core.data.orm.spec;

import com.obravia.android.core.data.orm.annotation.Column;
import com.obravia.android.core.data.orm.annotation.Entity;
import com.obravia.android.core.data.orm.annotation.PostLoad;
import com.obravia.android.core.data.orm.annotation.PrePersist;
import com.obravia.android.core.data.orm.annotation.PreUpdate;
import com.obravia.android.core.data.orm.base.BaseEntity;
import com.obravia.android.core.data.orm.base.BaseRepository;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class EntitySpec {
	public String name;
	public List<ColumnSpec> columns;
	/**
	 * Stays null when no column spec has primaryKey set; if several do, the last one reached in
	 * map iteration wins.
	 */
	public ColumnSpec primaryKey = null;
	public Class<? extends BaseRepository<?>> repositoryClass;
	
	/**
	 * Each hook list stays null until a matching method is found, so an entity with no such
	 * methods leaves it null rather than empty.
	 */
	public List<Method> prePersists = null;
	public List<Method> preUpdates = null;
	public List<Method> postLoads = null;
	
	public static EntitySpec fromEntityClass(Class<? extends BaseEntity> entityClass) throws Exception {

		EntitySpec entitySpec = new EntitySpec();

		Annotation[] annotations = entityClass.getAnnotations();
		for (Annotation a : annotations) {
			if (a instanceof Entity) {
				Entity entityAnnotation = (Entity) a;
				entitySpec.name = entityAnnotation.name();
				// An empty annotation name falls back to the simple class name as written, e.g.
				// Invoice stays Invoice, while the unannotated case below lowercases it to
				// invoice.
				if ("".equals(entitySpec.name)) {
					entitySpec.name = entityClass.getSimpleName();
				}
                entitySpec.repositoryClass = entityAnnotation.repositoryClass();
			}
		}
		
		if (entitySpec.name == null) {
			entitySpec.name = entityClass.getSimpleName().toLowerCase();
		}

		// getDeclaredMethods covers only methods declared on this class, so hooks in superclasses
		// are not collected. One method carrying several hook annotations lands in each matching
		// list, and setAccessible lets private hooks be invoked later.
		for (Method m : entityClass.getDeclaredMethods()) {
			PrePersist prepersist = m.getAnnotation(PrePersist.class);
			if (prepersist != null) {
				if (entitySpec.prePersists == null) {
					entitySpec.prePersists = new Vector<Method>();
				}
				m.setAccessible(true);
				entitySpec.prePersists.add(m);
			}
			PreUpdate preupdate = m.getAnnotation(PreUpdate.class);
			if (preupdate != null) {
				if (entitySpec.preUpdates == null) {
					entitySpec.preUpdates = new Vector<Method>();
				}
				m.setAccessible(true);
				entitySpec.preUpdates.add(m);
			}
			PostLoad postload = m.getAnnotation(PostLoad.class);
			if (postload != null) {
				if (entitySpec.postLoads == null) {
					entitySpec.postLoads = new Vector<Method>();
				}
				m.setAccessible(true);
				entitySpec.postLoads.add(m);
			}
		}
		
		// Column names are field names; the map keeps one spec per name, and columnnames records
		// names already seen so superclass fields can be matched against them.
		Vector<String> columnnames = new Vector<String>();
		HashMap<String,ColumnSpec> columnspecs = new HashMap<String,ColumnSpec>();
		HashMap<String,Column> columnannotations = new HashMap<String,Column>();

		Field[] fields = entityClass.getDeclaredFields();
		for (Field f : fields) {
			Column column = f.getAnnotation(Column.class);
			if (column != null) {
				String columnname = f.getName();
				columnnames.add(columnname);
				columnspecs.put(columnname, ColumnSpec.fromAnnotationAndField(entityClass, column, f));
				columnannotations.put(columnname, column);
			}
		}
		
		// Walks every ancestor up to Object. A superclass field whose name matches a known column
		// is rebuilt from that ancestor's field with the earliest recorded Column annotation, so
		// the highest ancestor declaring the name supplies the field while the subclass annotation
		// is kept.
		Class<?> superClass = entityClass;
		while (superClass.getSuperclass() != null) {
			superClass = superClass.getSuperclass();
			try {
				Class<? extends BaseEntity> entitySuperClass = (Class<? extends BaseEntity>)superClass;
				
				Field[] superFields = entitySuperClass.getDeclaredFields();
				for (Field f : superFields) {
					String columnname = f.getName();
					if (columnnames.contains(columnname)) {
						columnspecs.put(columnname, ColumnSpec.fromAnnotationAndField(entitySuperClass, columnannotations.get(columnname), f));
					} else {
						Column column = f.getAnnotation(Column.class);
						if (column != null) {
							columnnames.add(columnname);
							// A column found only on an ancestor is built with entityClass, not
							// with the ancestor that declares the field.
							columnspecs.put(columnname, ColumnSpec.fromAnnotationAndField(entityClass, column, f));
							columnannotations.put(columnname, column);
						}
					}
				}
			} catch(ClassCastException ex) {
				// ignore
			}
		}
		
		// Column order follows HashMap iteration, not field declaration order, so callers cannot
		// rely on it.
		entitySpec.columns = new Vector<ColumnSpec>();
		for(ColumnSpec spec : columnspecs.values()) {
			entitySpec.columns.add(spec);
			if(spec.primaryKey) {
				entitySpec.primaryKey = spec;
			}
		}

		return entitySpec;
	}
}
