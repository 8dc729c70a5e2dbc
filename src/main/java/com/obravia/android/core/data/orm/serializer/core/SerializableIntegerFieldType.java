/*
 * Serializer base whose stored form is an Integer value.
 */
package com.obravia.android.core.data.orm.serializer.core;

public abstract class SerializableIntegerFieldType<Type> extends SerializableFieldType<Type, Integer>{

}
