package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableRealFieldType;

/**
 * Passes Double values through unchanged in both directions, stored in a REAL column.
 */
public class DoubleSerializer extends SerializableRealFieldType<Double> {

	@Override
	public Double deserialize(Double serialized) {
		return serialized;
	}

	@Override
	public Double serialize(Object instance) {
		return (Double)instance;
	}

	@Override
	public boolean canSerialize(Class<?> classType) {
		return (Double.class.equals(classType));
	}

}
