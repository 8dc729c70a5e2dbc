package com.obravia.android.autocomplete;

/**
 * An object which implements this should be able to
 * indicate if it contains a certain character sequence.
 * This interface is going to be used to filter objects in the given data using the given compare directive.
 */
public interface IFilterable {
    boolean contains(CharSequence compare);
}
