/*
 * Stores Color fields as the integer that getColor returns, and rebuilds a Color from that
 * integer.
 */
package com.obravia.android.core.data.orm.serializer.serializers;

import com.obravia.android.core.data.orm.serializer.core.SerializableIntegerFieldType;
import com.obravia.android.core.util.Color;

public class ColorSerializer extends SerializableIntegerFieldType<Color> {

    @Override
    public Color deserialize(Integer serialized) {
        return new Color(serialized);
    }

    @Override
    public Integer serialize(Object instance) {
        // A null colour is stored as null rather than as an integer.
        return (instance != null) ? ((Color)instance).getColor() : null;
    }

    @Override
    public boolean canSerialize(Class<?> classType) {
        // Matches only the Color class itself, not its subclasses.
        return (Color.class.equals(classType));
    }

}
