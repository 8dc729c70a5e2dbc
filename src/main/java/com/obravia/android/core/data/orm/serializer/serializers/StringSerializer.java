/*
 * Passes String fields through unchanged in both directions.
 */
package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableTextFieldType;

public class StringSerializer extends SerializableTextFieldType<String> {

	@Override
	public String deserialize(String serialized) {
		return serialized;
	}

	@Override
	public String serialize(Object instance) {
		return (String)instance;
	}

	@Override
	public boolean canSerialize(Class<?> classType) {
		// Exact class match; a field declared as CharSequence or Object is not accepted.
		return (String.class.equals(classType));
	}

}
