/*
 * Matches rows whose column is greater than the given value, bound as a String argument through
 * one placeholder.
 */
package com.obravia.android.core.data.orm.util.filter;

public class HigherThanFilter implements IFilter {

    private String mColumnName;
    private String mValue;


    public HigherThanFilter(String columnName, String value) {
        mColumnName = columnName;
        mValue = value;
    }

    @Override
    public String getSelectionString() {
        return mColumnName + " > ?";
    }

    @Override
    public Object[] getValues() {
        // Wrapped in an array so it can be merged with other filters' values in AND and OR
        // filters.
        return new String[]{mValue};
    }

}
