/*
 * Serializer base whose stored form is a Double value.
 */
package com.obravia.android.core.data.orm.serializer.core;

public abstract class SerializableRealFieldType<Type> extends SerializableFieldType<Type, Double> {

}
