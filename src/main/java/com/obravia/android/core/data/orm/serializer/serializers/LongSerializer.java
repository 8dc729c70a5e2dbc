/*
 * Stores Long fields as decimal text and parses them back.
 */
package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableTextFieldType;

public class LongSerializer extends SerializableTextFieldType<Long> {

	@Override
	public Long deserialize(String serialized) {
		// Long.parseLong throws NumberFormatException for text that is not a decimal long.
		return Long.parseLong(serialized);
	}

	@Override
	public String serialize(Object instance) {
		// String concatenation gives decimal text, e.g. 42L becomes "42".
		return "" + instance;
	}

	@Override
	public boolean canSerialize(Class<?> classType) {
		return (Long.class.equals(classType));
	}

}
