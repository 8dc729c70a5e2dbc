/*
 * Stores Boolean fields as integers, writing true as 1 and false as 0.
 */
package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableIntegerFieldType;

public class BooleanSerializer extends SerializableIntegerFieldType<Boolean> {

	@Override
	public Boolean deserialize(Integer serialized) {
		// Only 1 reads back as true; 0 and any other stored integer read back as false.
		return serialized == 1;
	}

	@Override
	public Integer serialize(Object instance) {
		Boolean value = (Boolean)instance;
		return (value ? 1 : 0);
	}

	@Override
	public boolean canSerialize(Class<?> classType) {
		return (Boolean.class.equals(classType));
	}

}
