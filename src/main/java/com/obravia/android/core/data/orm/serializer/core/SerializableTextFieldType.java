/*
 * Serializer base whose stored form is a String value.
 */
package com.obravia.android.core.data.orm.serializer.core;

public abstract class SerializableTextFieldType<Type> extends SerializableFieldType<Type, String> {

}
