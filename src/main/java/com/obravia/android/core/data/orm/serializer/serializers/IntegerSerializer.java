/*
 * Passes Integer fields through unchanged in both directions.
 */
package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableIntegerFieldType;

public class IntegerSerializer extends SerializableIntegerFieldType<Integer> {

	@Override
	public Integer deserialize(Integer serialized) {
		return serialized;
	}

	@Override
	public Integer serialize(Object instance) {
		return (Integer)instance;
	}

	@Override
	public boolean canSerialize(Class<?> classType) {
		// Matches only the boxed Integer class, so a field declared as primitive int is not
		// accepted here.
		return (Integer.class.equals(classType));
	}

}
