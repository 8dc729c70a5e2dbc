/*
 * Serializer base whose stored form is a Float value.
 */
package com.obravia.android.core.data.orm.serializer.core;

public abstract class SerializableFloatFieldType<Type> extends SerializableFieldType<Type, Float> {

}
