/*
 * Matches rows whose column holds a value, with no placeholder to bind.
 */
package com.obravia.android.core.data.orm.util.filter;

public class IsNotNullFilter implements IFilter {

    private String mColumnName;


    public IsNotNullFilter(String columnName) {
        mColumnName = columnName;
    }

    @Override
    public String getSelectionString() {
        return mColumnName + " IS NOT NULL";
    }

    @Override
    public Object[] getValues() {
        // There are no placeholders, so null is returned instead of an array.
        return null;
    }
}
