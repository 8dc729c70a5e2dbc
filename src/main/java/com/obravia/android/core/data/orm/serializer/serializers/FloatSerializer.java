package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableRealFieldType;

/**
 * Stores Float in a REAL column; BaseRepository reads and writes REAL values as Double.
 */
public class FloatSerializer extends SerializableRealFieldType<Float> {

	@Override
	public Float deserialize(Double serialized) {
		return serialized.floatValue();
	}

	@Override
	public Double serialize(Object instance) {
		return ((Float)instance).doubleValue();
	}

	@Override
	public boolean canSerialize(Class<?> classType) {
		return (Float.class.equals(classType));
	}

}
