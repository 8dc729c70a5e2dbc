/*
 * Converts field values of Type to a stored SerializedType and back; canSerialize picks a
 * converter by field class.
 */
package com.obravia.android.core.data.orm.serializer.core;

public abstract class SerializableFieldType<Type, SerializedType> {

	public abstract boolean canSerialize(Class<?> clazz);
	
	public abstract SerializedType serialize(Object instance);
	
	public abstract Type deserialize(SerializedType serialized);
}
