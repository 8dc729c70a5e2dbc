/*
 * Matches rows whose column equals a value, through a single "?" placeholder.
 */
package com.obravia.android.core.data.orm.util.filter;

public class EqualsFilter implements IFilter {

    private String mColumnName;
    private String[] mValues;


    public EqualsFilter(String columnName, String[] values) {
        mColumnName = columnName;
        mValues = values;
    }

    @Override
    public String getSelectionString() {
        return mColumnName + " = ?";
    }

    @Override
    public Object[] getValues() {
        // The array is returned as given; with one placeholder in the selection it is expected to
        // hold exactly one value.
        return mValues;
    }


}
